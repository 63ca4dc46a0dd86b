package com.ralnoro.email.security;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.rmi.UserGroupImpl;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Basic security: the server keeps its own users and user groups in users.xml in the config
 * directory.
 *
 * <pre>
 * &lt;users&gt;
 *   &lt;user id="admin" password="(encoded)" level="4"/&gt;
 *   &lt;groups&gt;
 *     &lt;group name="marketing"&gt;
 *       &lt;members&gt;
 *         &lt;member type="user"&gt;jo&lt;/member&gt;
 *         &lt;member type="group"&gt;other group&lt;/member&gt;
 *       &lt;/members&gt;
 *     &lt;/group&gt;
 *   &lt;/groups&gt;
 * &lt;/users&gt;
 * </pre>
 *
 * Passwords are stored encoded (SecurityUtils.encodePassword) and held in clear text in memory.
 * The file is read again when it changed since it was last read, so edits made by the
 * configuration tool apply to the next login.
 */
public class BasicSecurityMgr extends UnicastRemoteObject implements BulkEmailServerSecurityMgr {

	private static final long serialVersionUID = 1L;

	/** Server Properties */
	private Properties m_props = null;

	private File m_users_file = null;

	private long m_loaded_time = -1;

	/** BulkEmailServerUser objects */
	private Vector m_users = new Vector();

	/** UserGroup objects */
	private Vector m_user_groups = new Vector();

	private BulkEmailServerUser m_sastrust = null;

	public BasicSecurityMgr(String usersFile) throws Exception {
		m_props = BulkEmailUtils.getProperties();
		m_users_file = new File(usersFile);
		load();
	}

	public synchronized BulkEmailServerUserContext login(String userId, String password)
			throws RemoteException {
		// the internal trusted account, as in the metadata security manager
		if ("2232812D1364BEFE2C70EF13353366BD".equals(userId)
				&& "1B7EC0181E76CD48C12BCB909504E5BD22C0CF2EC8E3B746".equals(password)) {
			if (m_sastrust == null)
				m_sastrust = new BulkEmailServerUser("sastrust", "", BulkEmailConstants.AUTH_LEVEL1);
			return m_sastrust;
		}

		try {
			if (m_users_file.lastModified() != m_loaded_time)
				load();
			String clear = decode(password);
			BulkEmailServerUser u = findUser(userId);
			if (u != null && u.getPassword().equals(clear))
				return new BulkEmailServerUser(u.getUserId(), u.getPassword(), u.getAuthLevel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new SecurityException(m_props.getProperty("GenericLoginFailure.txt"));
	}

	public synchronized BulkEmailServerUserContext addUser(String userId, String password, int authLevel)
			throws RemoteException {
		if (findUser(userId) != null)
			throw new RemoteException(BulkEmailUtils.formatMessage("DuplicateName.txt", userId));
		BulkEmailServerUser u = new BulkEmailServerUser(userId, decode(password), authLevel);
		m_users.add(u);
		save();
		return u;
	}

	/**
	 * A user object that is not stored; addUser or setUsers stores it.
	 */
	public BulkEmailServerUserContext newUser(String userId, String password, int authLevel)
			throws RemoteException {
		return new BulkEmailServerUser(userId, password, authLevel);
	}

	public synchronized void removeUser(String userId) throws RemoteException {
		BulkEmailServerUser u = findUser(userId);
		if (u == null)
			throw new RemoteException(m_props.getProperty("UserName.txt") + " " + userId);
		m_users.remove(u);
		save();
	}

	public synchronized void modifyUser(String userId, String password, int authLevel)
			throws RemoteException {
		BulkEmailServerUser u = findUser(userId);
		if (u == null)
			throw new RemoteException(m_props.getProperty("UserName.txt") + " " + userId);
		u.setPassword(decode(password));
		u.setAuthLevel(authLevel);
		save();
	}

	/**
	 * Copies of the stored users, so the caller's edits change nothing until setUsers.
	 */
	public synchronized Vector getUsers() throws RemoteException {
		Vector v = new Vector();
		for (int i = 0; i < m_users.size(); i++) {
			BulkEmailServerUser u = (BulkEmailServerUser) m_users.get(i);
			v.add(new BulkEmailServerUser(u.getUserId(), encode(u.getPassword()), u.getAuthLevel()));
		}
		return v;
	}

	public synchronized void setUsers(Vector users) throws RemoteException {
		Vector v = new Vector();
		for (int i = 0; i < users.size(); i++) {
			BulkEmailServerUserContext u = (BulkEmailServerUserContext) users.get(i);
			v.add(new BulkEmailServerUser(u.getUserId(), decode(u.getPassword()), u.getAuthLevel()));
		}
		m_users = v;
		save();
	}

	public boolean canEdit() throws RemoteException {
		return true;
	}

	public int getType() throws RemoteException {
		return BulkEmailConstants.SECURITY_BASIC;
	}

	public Properties getProperties() throws RemoteException {
		return new Properties();
	}

	public void setProperties(Properties props) throws RemoteException {
	}

	public synchronized Vector getUserGroups() throws RemoteException {
		return m_user_groups;
	}

	public synchronized void setUserGroups(Vector groups) throws RemoteException {
		m_user_groups = (groups == null) ? new Vector() : groups;
		save();
	}

	public UserGroup newUserGroup(String name) throws RemoteException {
		try {
			return new UserGroupImpl(this, new Vector(), name);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public synchronized UserGroup getUserGroup(String name) throws RemoteException {
		UserGroup g = findGroup(m_user_groups, name);
		if (g == null)
			throw new RemoteException("User group " + name + " does not exist.");
		return g;
	}

	/**
	 * Every user id, lower-cased, mapped to itself: basic security has no display names.
	 */
	public synchronized BulkEmailServerUsers getAllBulkEmailServerUsers() throws RemoteException {
		Map<String, String> userMap = new HashMap<String, String>();
		for (int i = 0; i < m_users.size(); i++) {
			String id = ((BulkEmailServerUser) m_users.get(i)).getUserId();
			userMap.put(id.toLowerCase(), id);
		}
		return new BulkEmailServerUsers(userMap, null, null);
	}

	private BulkEmailServerUser findUser(String userId) {
		if (userId == null)
			return null;
		for (int i = 0; i < m_users.size(); i++) {
			BulkEmailServerUser u = (BulkEmailServerUser) m_users.get(i);
			if (u.getUserId().equalsIgnoreCase(userId))
				return u;
		}
		return null;
	}

	private static UserGroup findGroup(Vector groups, String name) {
		if (name == null)
			return null;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).toString().equalsIgnoreCase(name.trim()))
				return (UserGroup) groups.get(i);
		}
		return null;
	}

	private static String encode(String password) throws RemoteException {
		try {
			return SecurityUtils.encodePassword(password == null ? "" : password);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	private static String decode(String password) throws RemoteException {
		try {
			return SecurityUtils.decodePassword(password == null ? "" : password);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Reads users.xml; no file means no users and no groups yet. Group members naming a group are
	 * replaced by that group once all groups are read.
	 */
	private synchronized void load() throws RemoteException {
		Vector users = new Vector();
		Vector groups = new Vector();
		if (m_users_file.exists()) {
			long modified = m_users_file.lastModified();
			Document doc = null;
			try {
				FileInputStream in = new FileInputStream(m_users_file);
				try {
					doc = BulkEmailUtils.parseXML(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new RemoteException(e.getMessage(), e);
			}

			Vector groupNodes = new Vector();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if (n.getNodeName().equalsIgnoreCase("user")) {
					Element e = (Element) n;
					int level = 1;
					try {
						level = Integer.parseInt(e.getAttribute("level").trim());
					} catch (Exception ex) {
					}
					users.add(new BulkEmailServerUser(e.getAttribute("id"), decode(e.getAttribute("password")), level));
				} else if (n.getNodeName().equalsIgnoreCase("groups")) {
					NodeList gl = n.getChildNodes();
					for (int j = 0; j < gl.getLength(); j++) {
						Node g = gl.item(j);
						if (g.getNodeType() == Node.ELEMENT_NODE && g.getNodeName().equalsIgnoreCase("group"))
							groupNodes.add(g);
					}
				}
			}

			// make the groups (UserGroupImpl checks the name against the groups made so far),
			// then fill in their members
			m_user_groups = groups;
			Vector made = new Vector();
			for (int i = 0; i < groupNodes.size(); i++) {
				Element g = (Element) groupNodes.get(i);
				if (findGroup(groups, g.getAttribute("name")) != null)
					continue;
				groups.add(newUserGroup(g.getAttribute("name")));
				made.add(g);
			}
			for (int i = 0; i < made.size(); i++) {
				Vector members = new Vector();
				NodeList ml = ((Element) made.get(i)).getElementsByTagName("member");
				for (int j = 0; j < ml.getLength(); j++) {
					Element m = (Element) ml.item(j);
					String value = m.getTextContent().trim();
					if (m.getAttribute("type").equalsIgnoreCase("group")) {
						UserGroup member = findGroup(groups, value);
						if (member != null)
							members.add(member);
					} else {
						members.add(value);
					}
				}
				((UserGroup) groups.get(i)).setMembers(members);
			}
			m_loaded_time = modified;
		}
		m_users = users;
		m_user_groups = groups;
	}

	private synchronized void save() throws RemoteException {
		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_users_file), "UTF-8"));
			out.write("<?xml version='1.0' encoding='utf-8'?>\n");
			out.write("<users>\n");
			for (int i = 0; i < m_users.size(); i++) {
				BulkEmailServerUser u = (BulkEmailServerUser) m_users.get(i);
				out.write("\t<user id=\"" + escape(u.getUserId()) + "\" password=\""
						+ escape(SecurityUtils.encodePassword(u.getPassword())) + "\" level=\"" + u.getAuthLevel()
						+ "\"/>\n");
			}
			out.write("\t<groups>\n");
			for (int i = 0; i < m_user_groups.size(); i++) {
				UserGroup g = (UserGroup) m_user_groups.get(i);
				out.write("\t\t<group name=\"" + escape(g.getName()) + "\">\n");
				out.write("\t\t\t<members>\n");
				Vector members = g.getMembers();
				for (int j = 0; members != null && j < members.size(); j++) {
					Object o = members.get(j);
					String type = (o instanceof UserGroup) ? "group" : "user";
					out.write("\t\t\t\t<member type=\"" + type + "\">" + escape(o.toString()) + "</member>\n");
				}
				out.write("\t\t\t</members>\n");
				out.write("\t\t</group>\n");
			}
			out.write("\t</groups>\n");
			out.write("</users>\n");
			out.close();
			m_loaded_time = m_users_file.lastModified();
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private static String escape(String in) {
		if (in == null)
			return "";
		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("\"", "&quot;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}
}
