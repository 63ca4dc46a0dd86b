package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BounceClassificationRule;

import java.util.regex.Pattern;

/**
 * A rule that assigns a bounced email to a category by matching its sender,
 * subject and body, with a priority.
 * <p>
 * Implementation of BounceClassificationRule.
 * 
 * @see com.ralnoro.email.rmi.BounceClassificationRule
 * 
 */
public class ClassificationRuleImpl implements BounceClassificationRule {
	private static final long serialVersionUID = 1L;

	private String m_category;
	private String m_id;
	private String m_sender;
	private String m_subjectMatch;
	private String m_bodyMatch;
	private String m_priority;

	private Pattern m_subject_pattern = null;
	private Pattern m_sender_pattern = null;
	private Pattern m_body_pattern = null;

	/**
	 * Every field starts as "". The other constructor stores its arguments as given, including
	 * null.
	 */
	public ClassificationRuleImpl() {
		m_category = "";
		m_id = "";
		m_sender = "";
		m_subjectMatch = "";
		m_bodyMatch = "";
		m_priority = "";
	}

	public ClassificationRuleImpl(String category, String id, String sender, String subjectMatch, String bodyMatch, String priority) {
		m_category = category;
		m_id = id;
		m_sender = sender;
		m_subjectMatch = subjectMatch;
		m_bodyMatch = bodyMatch;
		m_priority = priority;
	}

	public void setCategory(String category) {
		m_category = category;
	}

	public String getCategory() {
		return m_category;
	}

	public void setId(String id) {
		m_id = id;
	}

	public String getId() {
		return m_id;
	}

	public void setSender(String sender) {
		m_sender = sender;
		m_sender_pattern = null;
	}

	public String getSender() {
		return m_sender;
	}

	public void setSubjectMatch(String subject) {
		m_subjectMatch = subject;
		m_subject_pattern = null;
	}

	public String getSubjectMatch() {
		return m_subjectMatch;
	}

	public void setBodyMatch(String body) {
		m_bodyMatch = body;
		m_body_pattern = null;
	}

	public String getBodyMatch() {
		return m_bodyMatch;
	}

	public void setPriority(String priority) {
		m_priority = priority;
	}

	public String getPriority() {
		return m_priority;
	}

	/**
	 * shows value of the attributes
	 */
	public void dump() {
		System.out.println("Id           : [" + m_id + "]");
		System.out.println("Sender       : [" + m_sender + "]");
		System.out.println("Subject Match: [" + m_subjectMatch + "]");
		System.out.println("Body Match   : [" + m_bodyMatch + "]");
		System.out.println("Priority     : [" + m_priority + "]");
	}

	/**
	 * Returns the pattern matcher for body
	 */
	public Pattern getBodyMatchPattern() {
		// "*" means any body and yields null, so callers must treat null as no constraint. An
		// invalid expression or a null field also yields null, after printing the error.
		try {
			if (m_bodyMatch.equalsIgnoreCase("*")) {
				return null;
			} else if (m_body_pattern == null) {
				m_body_pattern = Pattern.compile(m_bodyMatch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_body_pattern;
	}

	/**
	 * Returns the pattern matcher for subject
	 */
	public Pattern getSubjectMatchPattern() {
		try {
			// Same rules as the body pattern: "*" or an invalid expression yields null, and
			// setSubjectMatch clears the cached pattern.
			if (m_subjectMatch.equalsIgnoreCase("*")) {
				return null;
			} else if (m_subject_pattern == null) {
				m_subject_pattern = Pattern.compile(m_subjectMatch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_subject_pattern;
	}

	/**
	 * Returns the pattern matcher for sender
	 */
	public Pattern getSenderPattern() {
		try {
			// Same rules as the body pattern: "*" or an invalid expression yields null, and
			// setSender clears the cached pattern.
			if (m_sender.equalsIgnoreCase("*")) {
				return null;
			} else if (m_sender_pattern == null) {
				m_sender_pattern = Pattern.compile(m_sender);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_sender_pattern;
	}
}
