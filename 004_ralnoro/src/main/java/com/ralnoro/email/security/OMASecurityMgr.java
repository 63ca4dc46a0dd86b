/*
 * Authenticates RMI clients and keeps the server's user groups, using two files in the
 * configuration directory: omasec.properties and user_groups.xml. The constructor loads both
 * files. Login tries a fixed credential pair first, then the root user named in the properties,
 * then a connection to the metadata server with the supplied credentials. Groups live in one
 * shared Vector: parseGroup fills it at start-up, getUserGroup searches it, and setUserGroups
 * replaces it and rewrites the file through writeGroups. The user-editing methods are not
 * supported and throw SecurityException or RemoteException.
 */
package com.ralnoro.email.security;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.rmi.UserGroupImpl;
import com.ralnoro.email.security.metadata.PlatformServicesUtility;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.metadata.MetadataUtil;
import com.ralnoro.metadata.MetadataWorkspace;
import com.ralnoro.metadata.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OMASecurityMgr extends java.rmi.server.UnicastRemoteObject
		implements BulkEmailServerSecurityMgr {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor loads this from omasec.properties, and login reads it on every call;
	 * setProperties replaces it and writes it back with its password entries encoded.
	 */
	Properties m_props = new Properties();
	File m_oma_cfg = null;
	/**
	 * Built on the first matching fixed-credential login and then returned for every later one.
	 */
	private BulkEmailServerUser m_sastrust = null;
	/**
	 * Holds UserGroup objects in file order; getUserGroups, getUserGroup and writeGroups all use
	 * this same list.
	 */
	private Vector m_user_groups = new Vector();
	/**
	 * Path of user_groups.xml, set by the constructor and used again by writeGroups when groups
	 * are saved.
	 */
	private String m_group_file = null;
	
	private static Log log; 
	static {
		log = LoggingService.getInstance().getLog(OMASecurityMgr.class);
	}

	public OMASecurityMgr() throws Exception {
		File configDir = BulkEmailUtils.getConfigDir();
		m_oma_cfg = new File(BulkEmailUtils.joinPath(configDir
				.getAbsolutePath(), "omasec.properties"));
		// A missing or unreadable properties file is only printed, so m_props stays empty and
		// later lookups fall back to their defaults.
		try {
			FileInputStream stream = new FileInputStream(m_oma_cfg);
			try {
				m_props.load(stream);
			} finally {
				stream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			File parentFile = m_oma_cfg.getParentFile();
			m_group_file = BulkEmailUtils.joinPath(parentFile.getAbsolutePath(),
					"user_groups.xml");

			// Only top-level elements named "groups" (any case) count; if there are several, the
			// children of the last one are scanned.
			m_user_groups.clear();
			FileInputStream fstream = new FileInputStream(m_group_file);
			Document doc = BulkEmailUtils.parseXML(fstream);
			fstream.close();
			NodeList myNodeList = null;
			NodeList pNodeList = doc.getChildNodes();
			for (int i = 0; i < pNodeList.getLength(); i++) {
				Node node = pNodeList.item(i);
				switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (node.getNodeName().equalsIgnoreCase("groups")) {
						myNodeList = node.getChildNodes();
					}
					break;
				}
			}
			// Each "group" element becomes one UserGroup appended to m_user_groups, and text nodes
			// such as whitespace are skipped. A failure here is only printed, and the manager
			// still starts with the groups added before it.
			for (int i = 0; i < myNodeList.getLength(); i++) {
				Node node = myNodeList.item(i);
				switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (node.getNodeName().equalsIgnoreCase("group")) {
						parseGroup(node);
					}
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The three checks run in order and the first match sets the user's level; an exception from
	 * decoding or from the metadata server becomes a SecurityException carrying its message.
	 */
	public BulkEmailServerUserContext login(String userId, String password)
			throws SecurityException {

		// Check if we are logging in as sastrust. If so, return
		// the trusted user.
		if (userId.equals("2232812D1364BEFE2C70EF13353366BD")
				&& password.equals("1BE2EDB293C1658CCA4609AAE06D11BCC98DDD95D8D2571F")) {
			// The same user object is reused; it holds an empty password and level 1.
			if (m_sastrust == null) {
				m_sastrust = new BulkEmailServerUser("sastrust", "",
						1);
			}
			return m_sastrust;
		}

		// Check if we are logging in as the administrator
		// account named in omasec.properties.
		try {
			// If rootUser is unset, root is null and userId.equals(root) is false, so control
			// moves on to the metadata-server check.
			String root = m_props.getProperty("rootUser");
			String rootpass = m_props.getProperty("rootPassword", "");
			// Both the stored and the supplied password are decoded, so a value prefixed with
			// "{sas001}" or "{base64}" matches its plain-text form on either side.
			rootpass = SecurityUtils.decodePassword(rootpass);
			password = SecurityUtils.decodePassword(password);
			if (userId.equals(root) && password.equals(rootpass)) {
				BulkEmailServerUser user = new BulkEmailServerUser(userId,
						password, 4);
				return user;
			}

			// Otherwise verify the credentials by connecting to the
			// metadata server and listing its repositories.
			String serverName = m_props.getProperty("metadataServer",
					"localhost");
			String serverPort = m_props.getProperty("metadataPort", "8561");
			String serverUser = userId;
			String serverPass = password;
			MetadataWorkspace workspace = MetadataWorkspace.getWorkspace();
			workspace.makeOMRConnection(serverName, serverPort, serverUser,
					serverPass);
			try {
				// Silences the metadata utility's log and output for the duration of the probe
				// call.
				Util.setLogToNull();
				Util.setOutputToNull();
				MetadataUtil.getRepositories(workspace.getCMRHandle());
			} finally {
				workspace.closeOMRConnection();
			}
			// The returned user holds the decoded password and level 3.
			BulkEmailServerUser user = new BulkEmailServerUser(userId, password,
					3);
			return user;
		} catch (Exception ex) {
			throw new SecurityException(ex.getMessage());
		}
	}

	public BulkEmailServerUserContext addUser(String username, String password,
			int authLevel) throws SecurityException {
		throw new SecurityException("Unsupported method.");
	}

	public void removeUser(String username)
			throws SecurityException {
		throw new SecurityException("Unsupported method.");
	}

	public void modifyUser(String username, String password, int authLevel)
			throws SecurityException {
		throw new SecurityException("Unsupported method.");
	}

	public Vector getUsers() throws SecurityException {
		throw new SecurityException("Unsupported method.");
	}

	/**
	 * Reports that users can't be edited here, consistent with the user methods above that all
	 * throw.
	 */
	public boolean canEdit() throws SecurityException {
		return false;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.getType().
	 */
	public int getType() throws java.rmi.RemoteException {
		return 13;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.setUsers().
	 */
	public void setUsers(Vector users) throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.newUser().
	 */
	public BulkEmailServerUserContext newUser(String username, String password,
			int authLevel) throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.getProperties().
	 */
	public Properties getProperties() throws java.rmi.RemoteException {
		// Returns the same object login reads; no copy is made here.
		return this.m_props;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.setProperties().
	 */
	public void setProperties(Properties p) throws java.rmi.RemoteException {
		// Login uses the new properties at once, even if the file write below fails. Both password
		// entries are encoded in place before store, and encodePassword returns a value that
		// already starts with "{sas001}" unchanged, so saving twice does not encode twice.
		this.m_props = p;
		try {
			FileOutputStream stream = new FileOutputStream(m_oma_cfg);
			try {
				String pw = m_props.getProperty("rootPassword", "");
				m_props.setProperty("rootPassword", SecurityUtils
						.encodePassword(pw));
				pw = m_props.getProperty("rootPasswordConfirm", "");
				m_props.setProperty("rootPasswordConfirm", SecurityUtils
						.encodePassword(pw));
				m_props.store(stream, "");
			} finally {
				stream.close();
			}
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}
	
	/*
	 * Implementation of BulkEmailServerSecurityMgr.getUserGroups();
	 */
	public Vector getUserGroups() throws java.rmi.RemoteException {
		return m_user_groups;
	}
	
	/*
	 * Implementation of BulkEmailServerSecurityMgr.setUserGroups();
	 */
	public void setUserGroups(Vector groups) throws java.rmi.RemoteException {
		try {
			// The list is swapped in before writing, so on a write error the in-memory groups are
			// already replaced while the error goes back as a RemoteException.
			m_user_groups = groups;
			writeGroups(this);
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}
	
	/*
	 * Implementation of BulkEmailServerSecurityMgr.newUserGroup();
	 */
	public UserGroup newUserGroup(String groupName)
			throws java.rmi.RemoteException {
		try {
			// The new group starts with no members and is not added to m_user_groups; it is kept
			// only if a caller adds it, as parseGroup does.
			return new UserGroupImpl(this, new Vector(), groupName);
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}
	
	/*
	 * Implementation of BulkEmailServerSecurityMgr.getUserGroup();
	 */
	public UserGroup getUserGroup(String groupName)
			throws java.rmi.RemoteException {
		// Matches each group's toString ignoring case, and the first match wins; for example
		// "Sales" finds a group whose toString is "sales".
		for (int i=0;i<m_user_groups.size();i++) {
			if (m_user_groups.get(i).toString().equalsIgnoreCase(groupName))
				return (UserGroup)m_user_groups.get(i);
		}
		throw new RemoteException("User group "+ groupName+
									" does not exist.");
	}
	
	/**
	 * Rewrites the whole file from m_user_groups in UTF-8, in the layout the constructor reads
	 * back: a "groups" root holding one "group" with a "members" list per entry. String members
	 * are written with type "user" and UserGroup or GroupStub members with type "group", both by
	 * toString; members of any other type are dropped.
	 */
	private void writeGroups(BulkEmailServerSecurityMgr mgr) throws Exception {
		OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(this.m_group_file),"UTF-8");
		PrintWriter fstream = new PrintWriter(writer);
		fstream.write("<?xml version='1.0' encoding='utf-8'?>\n");
		fstream.write("<!-- \n");
		fstream.write("\n");
		fstream.write("SAS Digital Marketing Server User Group Definition File (Basic Security Mode) \n");
		fstream.write("\n");
		fstream.write("--> \n");
		fstream.write(" \n ");
		fstream.write("<groups> \n");
		fstream.write("\n");
		UserGroup groupObject = null;
		for (int i = 0; i < m_user_groups.size(); i++) {
			groupObject = (UserGroup) m_user_groups.get(i);
			fstream.write("\t<group name=\""
					+ escape(groupObject.getName()) + "\">\n");
			fstream.write("\t\t<members>\n");
			Vector members = groupObject.getMembers();
			for (int j = 0; j < members.size(); j++) {
				Object member = members.get(j);
				if (member instanceof String) {
					fstream.write("\t\t\t<member type=\"user\">"
							+ escape(member.toString())
							+ "</member>\n");
				} else if (member instanceof UserGroup || member instanceof GroupStub) {
					fstream.write("\t\t\t<member type=\"group\">"
							+ escape(member.toString())
							+ "</member>\n");
				}
			}
			fstream.write("\t\t</members>\n");
			fstream.write("\t</group>");
		}
		fstream.write("</groups> \n");
		fstream.write("\n");
		// Closing the PrintWriter also closes the writer and the file stream beneath it.
		fstream.close();
	}

	/**
	 * Reads the group's name attribute, then builds and appends a UserGroup for each "members"
	 * child; if one group can't be built, the error is printed and loading goes on.
	 */
	private void parseGroup(Node node) throws Exception {
		NamedNodeMap myAttrList = node.getAttributes();
		if (myAttrList == null) {
			return;
		}
		String name = null;

		for (int i = 0; i < myAttrList.getLength(); i++) {
			Node child = myAttrList.item(i);
			name = null;

			switch (child.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				if (child.getNodeName().equalsIgnoreCase("name")) {
					name = child.getNodeValue();
				}
				break;
			}
		}

		NodeList myNodeList = node.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node child = myNodeList.item(i);

			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (child.getNodeName().equalsIgnoreCase("members")) {
					Vector memlist = parseMembers(child);
					try {
						UserGroup group = newUserGroup(name);
						group.setMembers(memlist);
						m_user_groups.add(group);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
		}
	}

	/**
	 * Keeps the members in document order and skips any "member" element that parseMember turns
	 * into null.
	 */
	private Vector parseMembers(Node node) {
		Vector members = new Vector();

		NodeList myNodeList = node.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node child = myNodeList.item(i);

			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (child.getNodeName().equalsIgnoreCase("member")) {
					Object member = parseMember(child);
					if (member != null)
						members.add(member);
				}
				break;
			}
		}

		return members;
	}

	/**
	 * Uses the type attribute to decide how to wrap the member's text: "user" returns the text as
	 * a String, while "group" wraps it in a GroupStub so writeGroups can tell the two kinds apart.
	 */
	private Object parseMember(Node node) {
		NamedNodeMap myAttrList = node.getAttributes();
		if (myAttrList == null) {
			return null;
		}

		String type = null;

		for (int i = 0; i < myAttrList.getLength(); i++) {
			Node child = myAttrList.item(i);
			type = null;

			switch (child.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				if (child.getNodeName().equalsIgnoreCase("type")) {
					type = child.getNodeValue();
				}
				break;
			}
		}

		if (type.equalsIgnoreCase("user")) {
			Object value = node.getChildNodes().item(0).getNodeValue();
			return value;
		} else if (type.equalsIgnoreCase("group")) {
			Object value = node.getChildNodes().item(0).getNodeValue();
			return new GroupStub(value.toString());
		}

		return null; // otherwise, it is an unexpected result

	}
	
	/**
	 * "&" is replaced first so that entities added by later steps are not escaped again; "a<b&c"
	 * becomes "a&amp;" after the first step and ends as "a&lt;b&amp;c". A null input gives "".
	 */
	private String escape(String t) {
		if (t == null) {
			return "";
		}
		String out = t.replaceAll("&", "&amp;");
		out = out.replaceAll("\"", "&quot;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}
	
	/**
	 * Refers to a nested group by name only, as read from the file; toString returns that name, so
	 * writeGroups saves it unchanged.
	 */
	private class GroupStub {
		String m_value = null;
		
		public GroupStub(String s) {
			m_value = s;
		}
		
		public String toString() {
			return m_value;
		}
	}
	
	/**
	 * Returns all user names from the platform services utility together with the metadata host. A
	 * host of "localhost" (any case, trimmed) is replaced by this machine's host name and
	 * canonical name. If that lookup fails, the error is logged and any name not yet resolved
	 * keeps the host value.
	 */
	public BulkEmailServerUsers getAllBulkEmailServerUsers() {
		Map<String, String> userMap = PlatformServicesUtility.getAllUserNames();
		String omrHost = PlatformServicesUtility.getMetadataHost();
		String omrHostName = omrHost;
		String omrHostCanonicalName =omrHost;
		if(omrHost!=null && omrHost.toLowerCase().trim().equals("localhost")){
			try{
				omrHostName = InetAddress.getLocalHost().getHostName();
				omrHostCanonicalName = InetAddress.getLocalHost().getCanonicalHostName();
			} catch(UnknownHostException ex){
				log.error("Exception occurred while fetching the host name and canonical host name. ", ex);
			}
		}
		return new BulkEmailServerUsers(userMap, omrHostName, omrHostCanonicalName);
	}
}
