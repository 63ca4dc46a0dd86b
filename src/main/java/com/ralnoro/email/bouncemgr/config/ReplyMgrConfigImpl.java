/*
 * Loads the bounce-manager settings from an XML file in the config directory into mail-server,
 * JDBC, JMS and category fields, and writes the same settings back out as XML. The constructor
 * opens replymgr.xml, or bouncemgr.xml if the first cannot be opened, then finds the root element
 * and hands each known section to a parse method. The returnedMail section yields CategoryImpl
 * objects whose rules and forward lists are filled by parseCategory, parseBounceRule and
 * parseForwardList. After parsing, the constructor makes one subdirectory per category under the
 * bounce directory and sets maxId one past the highest rule ID seen, which getNewRuleId hands out.
 * The static write method serializes any BulkEmailBounceConfig using the element names the parse
 * methods expect, so a written file reads back through the constructor.
 */
package com.ralnoro.email.bouncemgr.config;

import com.ralnoro.email.bouncemgr.ClassificationRuleImpl;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.bouncemgr.category.CategoryImpl;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are built only from the XML file; there is no constructor taking values, so callers
 * adjust settings afterwards with the setters.
 */
public class ReplyMgrConfigImpl implements BulkEmailBounceConfig {

	private static final long serialVersionUID = 1L;
	private String m_host = "";
	private String m_user = "";
	private String m_password = "";
	private String m_folder = "INBOX";
	private String m_connection_name = "";
	private String m_jdbc_driver = "com.ralnoro.net.sharenet.ShareNetDriver";
	private String m_jdbc_uri = "";
	private String m_jdbc_user = "";
	private String m_jdbc_pass = "";
	private String m_jdbc_table = "bounces";
	/**
	 * Stays -1 when the file has no non-empty port element; write then emits <port>-1</port>,
	 * which parses back to the same value.
	 */
	private int m_port = -1;
	private boolean m_jms_enabled = false;
	private String m_jms_factory = "";
	private String m_jms_topic = "";
	private String m_jms_queue = "";
	private String m_jms_uri = "";
	private String m_jndi_context = "";
	private String m_jms_user = "";
	private String m_jms_password = "";

	private String m_protocol = "pop3";
	/**
	 * Taken from BulkEmailUtils when the object is created; the constructor makes the category
	 * subdirectories under this directory.
	 */
	private File m_bounce_dir = BulkEmailUtils.getBounceDir();

	/**
	 * Raw Vector of BounceCategory objects in file order; the lookups below compare by exact
	 * getCategory name and act on the first match, or on every match.
	 */
	private Vector m_categoryList = new Vector();

	// Used to generate ids for new rules.
	private int maxId = 0;

	/**
	 * Throws if neither config file can be opened, if parsing fails, if no replymgr or bouncemgr
	 * root element exists, or if a port value is not an integer.
	 */
	public ReplyMgrConfigImpl() throws Exception {

		File appHome = BulkEmailUtils.getConfigDir();
		String configFile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),
				"replymgr.xml");
		FileInputStream fstream = null;
		// A failure to open the second name is not caught, so it propagates out of the
		// constructor.
		try {
			fstream = new FileInputStream(configFile);
		} catch (Exception e) {
			configFile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),
					"bouncemgr.xml");
			fstream = new FileInputStream(configFile);
		}

		Document doc;
		try {
			doc = BulkEmailUtils.parseXML(fstream);
		} finally {
			fstream.close();
		}

		NodeList myNodeList = null;

		NodeList pNodeList = doc.getChildNodes();
		// Only element children of the document are checked, with the root name matched
		// case-insensitively, so both file names' roots are accepted.
		for (int i = 0; i < pNodeList.getLength(); i++) {
			Node n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("replymgr")
						|| n.getNodeName().equalsIgnoreCase("bouncemgr")) {
					myNodeList = n.getChildNodes();
				}
			}
		}
		if (myNodeList == null) {
			throw new Exception("replymgr element not found in replymgr.xml");
		}
		// Unknown sections are ignored; a section that appears twice is parsed twice, so later
		// values overwrite earlier ones and a second returnedMail appends its categories again.
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node n = myNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("emailserver")) {
					parseEmailServer(n);
				} else if (n.getNodeName().equalsIgnoreCase("jdbc")) {
					parseJDBC(n);
				} else if (n.getNodeName().equalsIgnoreCase("returnedMail")) {
					parseReturnedMail(n);
				} else if (n.getNodeName().equalsIgnoreCase("jms")) {
					parseJMS(n);
				}
			}
		}

		File subFile = null;
		// mkdir's result is not checked, and construction continues whether or not the directory
		// could be made.
		for (int j = 0; j < m_categoryList.size(); j++) {
			BounceCategory b = ((BounceCategory) m_categoryList.get(j));
			String subdir = BulkEmailUtils.joinPath(
					m_bounce_dir.getAbsolutePath(), b.getCategory());
			subFile = new File(subdir);
			if (!subFile.exists()) {
				subFile.mkdir();
			}
		}

		// trim vector to needed size
		Object[] ary = m_categoryList.toArray();
		// Copying out, clearing, shrinking capacity and re-adding leaves the same elements in the
		// same order, with capacity equal to size.
		if (ary != null) {
			m_categoryList.clear();
			m_categoryList.trimToSize();
			for (int i = 0; i < ary.length; i++) {
				m_categoryList.add(ary[i]);
			}
		}
		// parseBounceRule left maxId at the highest rule ID read, or 0 if there were none; adding
		// one gives the next unused ID, e.g. IDs 3 and 7 give 8.
		maxId++;
	}

	/**
	 * Reads host, folder, port, protocol, user and password from the emailserver children,
	 * matching names case-insensitively and trimming each text value; absent or empty elements
	 * keep the field defaults.
	 */
	private void parseEmailServer(Node n) {
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				// An element with no child nodes, such as <host/>, has no text to read and is
				// skipped.
				if (cn.getChildNodes().item(0) == null)
					continue;
				if (cn.getNodeName().equalsIgnoreCase("host")) {
					m_host = cn.getChildNodes().item(0).getNodeValue();
					m_host = m_host.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("folder")) {
					m_folder = cn.getChildNodes().item(0).getNodeValue();
					m_folder = m_folder.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("port")) {
					String temp = cn.getChildNodes().item(0).getNodeValue();
					temp = temp.trim();
					// This is not inside a try, so a non-numeric port throws NumberFormatException
					// out of the constructor.
					m_port = Integer.parseInt(temp);
				} else if (cn.getNodeName().equalsIgnoreCase("protocol")) {
					m_protocol = cn.getChildNodes().item(0).getNodeValue();
					m_protocol = m_protocol.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("user")) {
					m_user = cn.getChildNodes().item(0).getNodeValue();
					m_user = m_user.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("password")) {
					m_password = cn.getChildNodes().item(0).getNodeValue();
					m_password = m_password.trim();
					try {
						// If decoding throws, the stack trace is printed and m_password keeps the
						// trimmed text as stored in the file.
						m_password = SecurityUtils.decodePassword(m_password);
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				}

			} // end node type
		} // end for
	}

	/**
	 * Same pattern as parseEmailServer for the jdbc section; the driver and table fields keep
	 * their initial values unless the file sets them.
	 */
	private void parseJDBC(Node n) {
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (cn.getChildNodes().item(0) == null)
					continue;

				if (cn.getNodeName().equalsIgnoreCase("connectionname")) {
					m_connection_name = cn.getChildNodes().item(0)
							.getNodeValue();
					m_connection_name = m_connection_name.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("driver")) {
					m_jdbc_driver = cn.getChildNodes().item(0).getNodeValue();
					m_jdbc_driver = m_jdbc_driver.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("uri")) {
					m_jdbc_uri = cn.getChildNodes().item(0).getNodeValue();
					m_jdbc_uri = m_jdbc_uri.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("user")) {
					m_jdbc_user = cn.getChildNodes().item(0).getNodeValue();
					m_jdbc_user = m_jdbc_user.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("password")) {
					m_jdbc_pass = cn.getChildNodes().item(0).getNodeValue();
					m_jdbc_pass = m_jdbc_pass.trim();
					try {
						// As with the mail password, a decode failure leaves the trimmed file text
						// in place.
						m_jdbc_pass = SecurityUtils.decodePassword(m_jdbc_pass);
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				} else if (cn.getNodeName().equalsIgnoreCase("table")) {
					m_jdbc_table = cn.getChildNodes().item(0).getNodeValue();
					m_jdbc_table = m_jdbc_table.trim();
				}

			} // end node type
		} // end for
	}

	/**
	 * Reads the jms section; the JMS password is kept as written, with no decoding step, which
	 * matches write, where it is escaped but not encoded.
	 */
	private void parseJMS(Node n) {
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (cn.getChildNodes().item(0) == null)
					continue;

				if (cn.getNodeName().equalsIgnoreCase("enabled")) {
					// Only the exact trimmed text true enables JMS; TRUE or yes set it to false.
					if (cn.getChildNodes().item(0).getNodeValue().trim()
							.equals("true")) {
						m_jms_enabled = true;
					} else {
						m_jms_enabled = false;
					}
				} else if (cn.getNodeName().equalsIgnoreCase("factory")) {
					m_jms_factory = cn.getChildNodes().item(0).getNodeValue();
					m_jms_factory = m_jms_factory.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("topic")) {
					m_jms_topic = cn.getChildNodes().item(0).getNodeValue();
					m_jms_topic = m_jms_topic.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("queue")) {
					m_jms_queue = cn.getChildNodes().item(0).getNodeValue();
					m_jms_queue = m_jms_queue.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("uri")) {
					m_jms_uri = cn.getChildNodes().item(0).getNodeValue();
					m_jms_uri = m_jms_uri.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("context")) {
					m_jndi_context = cn.getChildNodes().item(0).getNodeValue();
					m_jndi_context = m_jndi_context.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("user")) {
					m_jms_user = cn.getChildNodes().item(0).getNodeValue();
					m_jms_user = m_jms_user.trim();
				} else if (cn.getNodeName().equalsIgnoreCase("password")) {
					m_jms_password = cn.getChildNodes().item(0).getNodeValue();
					m_jms_password = m_jms_password.trim();
				}
			} // end node type
		} // end for
	}

	/**
	 * Builds one CategoryImpl per Category child and appends it to m_categoryList after applying
	 * label and description overrides from ReplyManagerUtils properties.
	 */
	private void parseReturnedMail(Node n) {

		// get properties and update category fields as necessary
		Properties m_props = ReplyManagerUtils.getProperties();

		try {
			NodeList myNodeList = n.getChildNodes();

			// loop through children
			for (int i = 0; i < myNodeList.getLength(); i++) {
				Node cn = myNodeList.item(i);
				switch (cn.getNodeType()) {
				case Node.ELEMENT_NODE:
					// A Category element needs at least one child node, whitespace included, to be
					// parsed; a self-closing <Category Type="x"/> is skipped.
					if (cn.getChildNodes().item(0) == null)
						continue;
					if ((cn.getNodeName().equalsIgnoreCase("Category"))) {
						BounceCategory category = new CategoryImpl(this);
						// parseCategory catches its own exceptions, so a category with a bad value
						// is still added with whatever was set before the failure.
						parseCategory(cn, category);

						// The key is the label plus .txt, e.g. label Hard looks up Hard.txt;
						// without that key the label stays unchanged.
						String value = m_props.getProperty(
								category.getLabel() + ".txt",
								category.getLabel());
						category.setLabel(value);

						// This key is built from the category name, not the label: name bounce
						// looks up bounceDesc.txt, falling back to the parsed description.
						value = m_props.getProperty(category.getCategory()
								+ "Desc.txt", category.getDescription());
						category.setDescription(value);

						m_categoryList.add(category);
					}
				}
			}
		} catch (Exception e) {
			// A failure from CategoryImpl or a setter ends the loop, so later Category elements
			// are not read; categories already added stay in the list.
			e.printStackTrace();
		}
	}

	/**
	 * Only an attribute named Type, in any letter case, is used, and its value is not trimmed;
	 * without one the category keeps the name CategoryImpl starts with, and any exception is
	 * ignored.
	 */
	private void parseCategoryAttributes(Node n, BounceCategory category) {
		NamedNodeMap myAttrList = n.getAttributes();
		if (myAttrList == null)
			return;
		try {
			for (int i = 0; i < myAttrList.getLength(); i++) {
				Node cn = myAttrList.item(i);

				switch (cn.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
					if (cn.getNodeName().equalsIgnoreCase("Type"))
						category.setCategory(cn.getNodeValue());
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills a category from its child elements; the attributes are read first so the Type name is
	 * set before rules are attached.
	 */
	private void parseCategory(Node n, BounceCategory category) {
		try {
			// check attributes
			parseCategoryAttributes(n, category);
			NodeList myNodeList = n.getChildNodes();
			// loop through children
			for (int i = 0; i < myNodeList.getLength(); i++) {
				Node cn = myNodeList.item(i);
				switch (cn.getNodeType()) {
				case Node.ELEMENT_NODE:

					if (cn.getChildNodes().item(0) == null)
						continue;

					// The rule is added only after parseBounceRule returns; if that throws, the
					// rule is dropped and the catch below ends parsing of the rest of this
					// category.
					if (cn.getNodeName().equalsIgnoreCase("BounceRule")) {
						BounceClassificationRule rule = new ClassificationRuleImpl();
						// parse rule
						parseBounceRule(cn, category, rule);
						category.addRule(rule);
					} else if (cn.getNodeName().equalsIgnoreCase("ForwardList")) {
						parseForwardList(cn, category);
					}

					else if (cn.getNodeName().equalsIgnoreCase(
							"CategoryLabel")) {
						category.setLabel(cn.getChildNodes().item(0)
								.getNodeValue().trim());
					} else if (cn.getNodeName()
							.equalsIgnoreCase("Description")) {
						category.setDescription(cn.getChildNodes().item(0)
								.getNodeValue().trim());
					} else if (cn.getNodeName().equalsIgnoreCase(
							"SaveExpiration")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						// A non-integer here, or in AutoThreshold, throws, and the outer catch
						// stops reading this category's remaining child elements without any
						// message.
						category.setSaveExpiration(Integer.parseInt(v));
					} else if (cn.getNodeName().equalsIgnoreCase("Saving")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						// Boolean.valueOf yields true only for true in any letter case; any other
						// text gives false.
						category.setSavingReplies(Boolean.valueOf(v));
					} else if (cn.getNodeName().equalsIgnoreCase("Scan")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						category.setScan(Boolean.valueOf(v));
					} else if (cn.getNodeName().equalsIgnoreCase(
							"AutoThreshold")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						category.setAutoOptOutThreshold(Integer
								.parseInt(v));
					} else if (cn.getNodeName().equalsIgnoreCase("IsMAFilter")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						category.setIsMaFilter(Boolean.valueOf(v));
					} else if (cn.getNodeName().equalsIgnoreCase(
							"IsMAFailedContact")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						category.setIsMaFailedContact(Boolean.valueOf(v));
					} else if (cn.getNodeName().equalsIgnoreCase("IsMAResponse")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						category.setIsMaResponse(Boolean.valueOf(v));
					} else if (cn.getNodeName().equalsIgnoreCase("AutoOptOut")) {
						String v = cn.getChildNodes().item(0).getNodeValue()
								.trim();
						category.setAutoOptOuts(Boolean.valueOf(v));
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Copies ID, Sender, SubjectMatchString, BodyMatchString and Priority into the rule as trimmed
	 * strings.
	 */
	private void parseBounceRule(Node n, BounceCategory category,
			BounceClassificationRule rule) {
		NodeList myNodeList = n.getChildNodes();

		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (cn.getChildNodes().item(0) == null)
					continue;
				if (cn.getNodeName().equalsIgnoreCase("ID")) {
					String id = cn.getChildNodes().item(0).getNodeValue()
							.trim();
					rule.setId(id);
					// The ID must be a decimal integer; setId has already run, so a bad ID throws
					// after the string is stored and the caller drops the rule. maxId keeps the
					// largest ID seen across all categories.
					int idint = Integer.valueOf(id).intValue();
					if (idint > maxId) {
						maxId = idint;
					}
				} else if (cn.getNodeName().equalsIgnoreCase("Sender")) {
					rule.setSender(cn.getChildNodes().item(0).getNodeValue()
							.trim());
				} else if (cn.getNodeName().equalsIgnoreCase(
						"SubjectMatchString")) {
					rule.setSubjectMatch(cn.getChildNodes().item(0)
							.getNodeValue().trim());
				} else if (cn.getNodeName().equalsIgnoreCase("BodyMatchString")) {
					rule.setBodyMatch(cn.getChildNodes().item(0).getNodeValue()
							.trim());
				} else if (cn.getNodeName().equalsIgnoreCase("Priority")) {
					rule.setPriority(cn.getChildNodes().item(0).getNodeValue()
							.trim());
				}
			}
		}
	}

	/**
	 * Appends each non-empty Forwardee's trimmed text to the category's forward list; a failed add
	 * is printed and the loop goes on.
	 */
	private void parseForwardList(Node n, BounceCategory category) {
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (cn.getChildNodes().item(0) == null)
					continue;
				if (cn.getNodeName().equalsIgnoreCase("Forwardee")) {
					String address = cn.getChildNodes().item(0).getNodeValue()
							.trim();
					try {
						category.getForwardList().add(address);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public String getEmailServer() {
		return m_host;
	}

	public String getEmailUser() {
		return m_user;
	}

	public String getEmailPassword() {
		return m_password;
	}

	public String getEmailFolder() {
		return m_folder;
	}

	public String getEmailProtocol() {
		return m_protocol;
	}

	public int getEmailPort() {
		return m_port;
	}

	public String getConnectionName() {
		return m_connection_name;
	}

	public String getJDBCDriver() {
		return m_jdbc_driver;
	}

	public String getJDBCUser() {
		return m_jdbc_user;
	}

	public String getJDBCPassword() {
		return m_jdbc_pass;
	}

	public String getJDBCTable() {
		return m_jdbc_table;
	}

	public String getJDBCUri() {
		return m_jdbc_uri;
	}

	public File getBounceDir() {
		return m_bounce_dir;
	}

	/**
	 * Calls dump on each category in order; an exception from one category is ignored and the next
	 * is still dumped.
	 */
	public void DumpCategoryList() {
		for (int i = 0; i < m_categoryList.size(); i++) {
			BounceCategory b = ((BounceCategory) m_categoryList.get(i));
			try {
				b.dump();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Linear search by exact, case-sensitive category name; returns the first match, or null when
	 * none matches or the list is empty.
	 */
	public BounceCategory getCategory(String categoryName) {
		BounceCategory b = null;
		for (int i = 0; i < m_categoryList.size(); i++) {
			b = ((BounceCategory) m_categoryList.get(i));
			try {
				if (b.getCategory().equals(categoryName)) {
					return b;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the field's own Vector reference, so callers that add or remove entries change this
	 * configuration's list directly.
	 */
	public Vector getCategoryList() {
		return m_categoryList;
	}

	/**
	 * Returns the rule list of the first category with this exact name, or null when none matches.
	 */
	public Vector getCategoryRulesList(String categoryName) {
		Vector rulesList = null;
		for (int i = 0; i < m_categoryList.size(); i++) {
			BounceCategory b = ((BounceCategory) m_categoryList.get(i));
			try {
				if (b.getCategory().equals(categoryName)) {
					return b.getBounceRuleList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rulesList;
	}

	/**
	 * Matches by category name rather than object identity, so every list entry with that name
	 * gets removeRule; the result is false in every case, whether or not a rule was removed.
	 */
	public boolean removeRule(BounceCategory category,
			BounceClassificationRule rule) {
		for (int i = 0; i < m_categoryList.size(); i++) {
			BounceCategory b = ((BounceCategory) m_categoryList.get(i));
			try {
				if (category.getCategory().equals(b.getCategory())) {
					b.removeRule(rule);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The target comes from rule.getCategory(); maxId rises by one per matching entry, so after
	 * adding to one category getNewRuleId returns a number one higher than before. Returns false
	 * in every case.
	 */
	public boolean addRule(BounceClassificationRule rule) {
		String category = rule.getCategory();
		for (int i = 0; i < m_categoryList.size(); i++) {
			BounceCategory b = ((BounceCategory) m_categoryList.get(i));
			try {
				if (category.equals(b.getCategory())) {
					b.addRule(rule);
					maxId++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Finds categories by old_rule's name and passes the replacement to each entry with that name;
	 * returns false in every case.
	 */
	public boolean updateRule(BounceClassificationRule old_rule,
			BounceClassificationRule new_rule) {
		String category = old_rule.getCategory();
		for (int i = 0; i < m_categoryList.size(); i++) {
			BounceCategory b = ((BounceCategory) m_categoryList.get(i));
			try {
				if (category.equals(b.getCategory())) {
					b.updateRule(old_rule, new_rule);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Serializes any BulkEmailBounceConfig to replymgr.xml in the config directory, replacing an
	 * existing file; the root element is bouncemgr, which the constructor also accepts, so the
	 * file reads back into the same fields.
	 */
	public static void write(BulkEmailBounceConfig c) throws Exception {
		File cfgDir = BulkEmailUtils.getConfigDir();
		String configFile = BulkEmailUtils.joinPath(cfgDir.getAbsolutePath(),
				"replymgr.xml");
		// Explicit UTF-8 matches the encoding declared in the XML header written next.
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(
				configFile), "UTF-8");
		PrintWriter fstream = new PrintWriter(w);

		fstream.println("<?xml version='1.0' encoding='utf-8'?>");
		fstream.write("<!-- \n");
		fstream.write("\n");
		fstream.write("Bounce Management Config File \n");
		fstream.write("\n");
		fstream.write("--> \n");
		fstream.write(" \n ");
		fstream.write("<bouncemgr> \n");
		fstream.write("\n");
		fstream.write("\t<!--  \n");
		fstream.write(" \n");
		fstream.write("\tEmail Server and account to receive bounces from.\n");
		fstream.write(" \n");
		fstream.write("\t--> \n");
		fstream.write("\t \n");
		fstream.write("\t<emailserver> \n");
		fstream.write("\t\t<host>" + c.getEmailServer() + "</host>\n");
		fstream.write("\t\t<user>"
				+ ReplyManagerUtils.escape(c.getEmailUser()) + "</user>\n");
		// If encoding throws, the trace is printed and the password element is left out, so a
		// reload keeps m_password empty.
		try {
			fstream.write("\t\t<password>"
					+ ReplyManagerUtils.escape(SecurityUtils
							.encodePassword(c.getEmailPassword())) + "</password>\n");
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		fstream.write("\t\t<port>" + c.getEmailPort() + "</port>\n");
		fstream.write("\t\t<folder>" + c.getEmailFolder() + "</folder>\n");
		fstream.write("\t\t<protocol>" + c.getEmailProtocol() + "</protocol>\n");
		fstream.write("\t</emailserver> \n");
		fstream.write("\t \n");
		fstream.write("\t<!-- \n");
		fstream.write(" \n");
		fstream.write("\tJMS queue/topic to publish bounce information into.\n");
		fstream.write(" \n");
		fstream.write("\t--> \n");
		fstream.write("\t<jms> \n");
		// Written as lowercase true or false, the only form parseJMS treats as enabled.
		if (c.getJmsEnabled()) {
			fstream.write("\t\t<enabled>true</enabled>\n");
		} else {
			fstream.write("\t\t<enabled>false</enabled>\n");
		}
		fstream.write("\t\t<factory>"
				+ ReplyManagerUtils.escape(c.getJmsFactory())
				+ "</factory>\n");
		fstream.write("\t\t<queue>"
				+ ReplyManagerUtils.escape(c.getJmsQueue())
				+ "</queue>\n");
		fstream.write("\t\t<topic>"
				+ ReplyManagerUtils.escape(c.getJmsTopic()) + "</topic>\n");
		fstream.write("\t\t<uri>"
				+ ReplyManagerUtils.escape(c.getJmsUri()) + "</uri>\n");
		fstream.write("\t\t<context>"
				+ ReplyManagerUtils.escape(c.getJndiContext())
				+ "</context>\n");
		fstream.write("\t\t<user>"
				+ ReplyManagerUtils.escape(c.getJmsUser()) + "</user>\n");
		fstream.write("\t\t<password>"
				+ ReplyManagerUtils.escape(c.getJmsPassword())
				+ "</password>\n");
		fstream.write("\t</jms> \n");
		fstream.write("  \n");
		fstream.write("\t<!-- \n");
		fstream.write(" \n");
		fstream.write("\tJDBC table to write bounce information into.\n");
		fstream.write(" \n");
		fstream.write("\t--> \n");
		fstream.write("  \n");
		fstream.write("\t<jdbc> \n");
		fstream.write("\t\t<connectionname>"
				+ ReplyManagerUtils.escape(c.getConnectionName())
				+ "</connectionname>\n");
		fstream.write("\t\t<driver>" + c.getJDBCDriver() + "</driver>\n");
		fstream.write("\t\t<uri>"
				+ ReplyManagerUtils.escape(c.getJDBCUri()) + "</uri>\n");
		fstream.write("\t\t<user>"
				+ ReplyManagerUtils.escape(c.getJDBCUser()) + "</user>\n");
		try {
			fstream.write("\t\t<password>"
					+ ReplyManagerUtils.escape(SecurityUtils
							.encodePassword(c.getJDBCPassword()))
					+ "</password>\n");
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		fstream.write("\t\t<table>" + c.getJDBCTable() + "</table>\n");
		fstream.write("\t</jdbc> \n");
		fstream.write("  \n");
		fstream.write("\t \n");
		fstream.write("\t<!-- \n");
		fstream.write(" \n");
		fstream.write("\tBounce types and rules.\n");
		fstream.write(" \n");
		fstream.write("\t--> \n");
		fstream.write(" \n");
		fstream.write("\t<returnedMail> \n");

		// Write out the categories
		Vector categories = c.getCategoryList();
		BounceClassificationRule rule = null;
		// Each category becomes a Category element with its name in the Type attribute, its scalar
		// settings, one ForwardList, then one BounceRule per rule, the layout parseCategory reads.
		for (int i = 0; i < categories.size(); i++) {
			BounceCategory cat = ((BounceCategory) categories.get(i));
			Vector rules = cat.getBounceRuleList();
			fstream.write("\t\t<Category Type=\""
					+ ReplyManagerUtils.escape(cat.getCategory()) + "\">\n");
			fstream.write("\t\t<CategoryLabel>"
					+ ReplyManagerUtils.escape(cat.getLabel())
					+ "</CategoryLabel>\n");
			fstream.write("\t\t<Description>"
					+ ReplyManagerUtils.escape(cat.getDescription())
					+ "</Description>\n");
			fstream.write("\t\t<SaveExpiration>"
					+ cat.getSaveExpiration() + "</SaveExpiration>\n");
			// Boolean values are concatenated as the text true or false, which Boolean.valueOf
			// reads back.
			fstream.write("\t\t<Saving>" + cat.getSavingReplies() + "</Saving>\n");
			fstream.write("\t\t<Scan>" + cat.getScan() + "</Scan>\n");
			fstream.write("\t\t<AutoOptOut>" + cat.getAutoOptOuts()
					+ "</AutoOptOut>\n");
			fstream.write("\t\t<AutoThreshold>"
					+ cat.getAutoOptOutThreshold() + "</AutoThreshold>\n");
			fstream.write("\t\t<IsMAFilter>"
					+ cat.isMaFilter() + "</IsMAFilter>\n");
			fstream.write("\t\t<IsMAFailedContact>"
					+ cat.isMaFailedContact()
					+ "</IsMAFailedContact>\n");
			fstream.write("\t\t<IsMAResponse>"
					+ cat.isMaResponse()
					+ "</IsMAResponse>\n");

			// Write out the forward list
			Vector forward_list = cat.getForwardList();
			fstream.write("\t\t\t<ForwardList>\n");
			// Blank or whitespace-only addresses are skipped; on reload parseForwardList trims the
			// surrounding newline and tabs, leaving the address text.
			for (int j = 0; j < forward_list.size(); j++) {
				String v = (forward_list.get(j)).toString();
				if (v != null && v.trim().length() != 0) {
					fstream.write("\t\t\t\t<Forwardee>\n");
					fstream.write(v);
					fstream.write("\t\t\t\t</Forwardee>\n");
				}
			}
			fstream.write("\t\t\t</ForwardList>\n");

			for (int j = 0; j < rules.size(); j++) {
				fstream.write("\t\t\t<BounceRule>\n");
				rule = (BounceClassificationRule) rules.get(j);
				fstream.write("\t\t\t\t<ID>" + rule.getId() + "</ID>\n");
				fstream.write("\t\t\t\t<Sender>"
						+ ReplyManagerUtils.escape(rule.getSender())
						+ "</Sender>\n");
				fstream.write("\t\t\t\t<SubjectMatchString>"
						+ ReplyManagerUtils.escape(rule.getSubjectMatch())
						+ "</SubjectMatchString>\n");
				fstream.write("\t\t\t\t<BodyMatchString>"
						+ ReplyManagerUtils.escape(rule.getBodyMatch())
						+ "</BodyMatchString>\n");
				fstream.write("\t\t\t\t<Priority>" + rule.getPriority()
						+ "</Priority>\n");
				fstream.write("\t\t\t</BounceRule>\n");
			}
			fstream.write("\t\t</Category>\n");
		}

		// close out xml file
		fstream.write("\t</returnedMail> \n");
		fstream.write("</bouncemgr> \n\n");
		// Closing the PrintWriter flushes and closes the underlying writer and file stream.
		fstream.close();
	}

	/* Setters */

	public void setEmailServer(String v) {
		m_host = v;
	}

	public void setEmailUser(String v) {
		m_user = v;
	}

	public void setEmailPassword(String p) {
		m_password = p;
	}

	public void setEmailFolder(String f) {
		m_folder = f;
	}

	public void setEmailProtocol(String p) {
		m_protocol = p;
	}

	public void setEmailPort(int p) {
		m_port = p;
	}

	public void setConnectionName(String d) {
		m_connection_name = d;
	}

	public void setJDBCDriver(String d) {
		m_jdbc_driver = d;

	}

	public void setJDBCUser(String u) {
		m_jdbc_user = u;
	}

	public void setJDBCPassword(String p) {
		m_jdbc_pass = p;
	}

	public void setJDBCTable(String t) {
		m_jdbc_table = t;
	}

	public void setJDBCUri(String uri) {
		m_jdbc_uri = uri;
	}

	/**
	 * This one-argument overload assigns the bounce directory; subdirectories made by the
	 * constructor are not recreated under the new path.
	 */
	public void getBounceDir(File f) {
		m_bounce_dir = f;
	}

	/**
	 * Replaces the list reference itself; later lookups and write use the caller's Vector.
	 */
	public void setCategoryList(Vector v) {
		m_categoryList = v;
	}

	/**
	 * Next rule ID as tracked by the constructor, addRule and setNewRuleId; reading it does not
	 * advance it.
	 */
	public int getNewRuleId() {
		return maxId;
	}

	public void setNewRuleId(int ruleid) {
		maxId = ruleid;
	}

	/**
	 * The new category uses the name as its label and description too and is appended with no
	 * duplicate-name check; no subdirectory is made for it. Returns null if CategoryImpl or a
	 * setter throws.
	 */
	public BounceCategory addCategory(String name) {
		try{
			BounceCategory category = new CategoryImpl(this);
			category.setCategory(name);
			category.setDescription(name);
			category.setLabel(name);
			m_categoryList.add(category);
			return category;
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes every entry whose name, description and label all equal the given category's; i--
	 * keeps the index on the element that shifted into the removed slot, so adjacent matches are
	 * both removed. A null name, description or label on the argument throws, which is printed and
	 * ends the scan.
	 */
	public void removeCategory(BounceCategory category) {
		try{
			for (int i = 0; i < m_categoryList.size(); i++) {
				BounceCategory b = ((BounceCategory) m_categoryList.get(i));
				if (category.getCategory().equals(b.getCategory())
						&& category.getDescription().equals(b.getDescription())
						&& category.getLabel().equals(b.getLabel())) {
					m_categoryList.remove(i);
					i--;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * @param v the m_jms_enabled to set
	 */
	public void setJmsEnabled(boolean v) {
		m_jms_enabled = v;
	}

	/**
	 * @param v the m_jms_factory to set
	 */
	public void setJmsFactory(String v) {
		// A null argument is ignored, so the field keeps its value and write never receives null
		// from it; the other JMS string setters follow the same rule.
		if (v != null)
			m_jms_factory = v;
	}

	/**
	 * @param v the m_jms_queue to set
	 */
	public void setJmsQueue(String v) {
		if (v != null)
			m_jms_queue = v;
	}

	/**
	 * @param v the m_jms_topic to set
	 */
	public void setJmsTopic(String v) {
		if (v != null)
			m_jms_topic = v;
	}

	/**
	 * @return the m_jms_enabled
	 */
	public boolean getJmsEnabled() {
		return m_jms_enabled;
	}

	/**
	 * @return the m_jms_factory
	 */
	public String getJmsFactory() {
		return m_jms_factory;
	}

	/**
	 * @return the m_jms_queue
	 */
	public String getJmsQueue() {
		return m_jms_queue;
	}

	/**
	 * @return the m_jms_topic
	 */
	public String getJmsTopic() {
		return m_jms_topic;
	}

	/**
	 * @param v the m_jms_uri to set
	 */
	public void setJmsUri(String v) {
		if (v != null)
			m_jms_uri = v;
	}

	/**
	 * @return the m_jms_uri
	 */
	public String getJmsUri() {
		return m_jms_uri;
	}

	/**
	 * @param v the m_jndi_context to set
	 */
	public void setJndiContext(String v) {
		if (v != null)
			m_jndi_context = v;
	}

	/**
	 * @return the m_jndi_context
	 */
	public String getJndiContext() {
		return m_jndi_context;
	}

	/**
	 * @param v the m_jms_user to set
	 */
	public void setJmsUser(String v) {
		if (v != null)
			m_jms_user = v;
	}

	/**
	 * @return the m_jms_user
	 */
	public String getJmsUser() {
		return m_jms_user;
	}

	/**
	 * @param v the m_jms_password to set
	 */
	public void setJmsPassword(String v) {
		if (v != null)
			m_jms_password = v;
	}

	/**
	 * @return the m_jms_password
	 */
	public String getJmsPassword() {
		return m_jms_password;
	}
}
