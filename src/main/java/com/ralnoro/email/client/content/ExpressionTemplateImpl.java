package com.ralnoro.email.client.content;

import com.ralnoro.email.rmi.ExpressionTemplate;

/**
 * This class implements the interface to the ExpressionTemplate.
 */
public class ExpressionTemplateImpl implements ExpressionTemplate, Comparable {
	private static final long serialVersionUID = 1L;

	/** Members that contain the contents of the template plus a name
	 * that can be referenced by the user
	 */
	private String m_name = "";
	private String m_content = "";
	
	/**
	 *  This flag allows us to determine if the expression can be edited or not.
	 */
	private boolean m_editable = false;
	
	/**
	 * An ID of the template
	 */
	private long m_id = 0;
	
	/**
	 * Constructor that sets the name, content and id.
	 * @param name
	 * @param content
	 * @param id
	 */
	public ExpressionTemplateImpl(String name, String content, long id) {
		// The id has no setter, so it is fixed once the template is built.
		super();
		m_name = name;
		m_content = content;
		m_id = id;
	}
	
	/**
	 * return the name attribute
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}
	
	public void setName(String name) {
		m_name=name;
	}
	
	/**
	 * return the contents of the template
	 * @return the contents
	 */
	public String getContents() {
		return m_content;
	}
	
	public void setContents(String contents) {
		m_content = contents;
	}
	
	/**
	 * determine if the template is modifiable.
	 * @return true if the template is editable
	 */
	public boolean isEditable() {
		return m_editable;
	}
	
	public void setEditable(boolean editable) {
		m_editable = editable;
	}
	
	public long getId() {
		return m_id;
	}
	
	@Override
	public String toString() {
		return(m_name);
	}
	
	/**
	 * Implementation of the compareTo for the Comparable interface.
	 * 
	 * Names are compared alphabetically, but editable templates get a TAG
	 * added to the front of their name (for the compare only) so that they
	 * sort to the bottom of the list.
	 */
	@Override
	public int compareTo(Object o) {
		// o must be an ExpressionTemplateImpl; any other type throws ClassCastException.
		ExpressionTemplateImpl t = (ExpressionTemplateImpl) o;
		String s1 = m_name;
		// This is the other template's name, because toString returns m_name.
		String s2 = o.toString();
		// Only the sort key gets the prefix; the name itself is unchanged. The comparison is
		// case-sensitive. The prefix moves editable names behind names that sort before "Z", so a
		// non-editable "Beta" comes before an editable "Alpha".
		if (m_editable) 
			s1 = "ZZZZZZZZZZZZZZZZZ_" + s1;
		if (t.isEditable())
			s2 = "ZZZZZZZZZZZZZZZZZ_" + s2;
		return s1.compareTo(s2);
	}
}
