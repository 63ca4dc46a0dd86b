package com.ralnoro.email.rmi.login;

import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManager;

import java.util.Vector;
import java.util.prefs.Preferences;

/**
 * Keeps the saved server connections of the current user in the user preferences, one child node
 * per connection under "connections" (name, server, user, password, default flag), in list order.
 * When none are saved yet, the list holds one connection to localhost for the current user, so it
 * is never empty.
 */
public class SimpleManagerImpl implements BulkEmailConnectionManager
{
	private Preferences m_prefs = Preferences.userNodeForPackage(SimpleManagerImpl.class);
	private Vector m_connections = null;

	public SimpleManagerImpl()
	{
		m_connections = load();
		if (m_connections.size() == 0)
		{
			BulkEmailConnection c = newConnection();
			c.setConnectionName("localhost");
			m_connections.add(c);
		}
	}

	/**
	 * The live list: callers add to or remove from it and then pass it to setConnections.
	 */
	public Vector getConnections()
	{
		return m_connections;
	}

	/**
	 * Replaces the list and writes it to the preferences.
	 */
	public void setConnections(Vector list) throws Exception
	{
		m_connections = list;
		save();
	}

	/**
	 * Names are compared trimmed and ignoring case.
	 */
	public boolean connectionExists(String name)
	{
		if (name == null)
			return false;
		for (int i = 0; i < m_connections.size(); i++)
		{
			BulkEmailConnection c = (BulkEmailConnection)m_connections.get(i);
			if (c.getConnectionName() != null && c.getConnectionName().trim().equalsIgnoreCase(name.trim()))
				return true;
		}
		return false;
	}

	/**
	 * A connection to localhost for the current user, not yet in the list.
	 */
	public BulkEmailConnection newConnection()
	{
		SimpleConnection c = new SimpleConnection();
		c.setConnectionName("");
		c.setServer("localhost");
		c.setUser(System.getProperty("user.name", ""));
		c.setPassword("");
		c.setDefault(false);
		return c;
	}

	/**
	 * Makes the connection the only default one and saves; null leaves none default. A failed
	 * save is printed.
	 */
	public void makeDefaultConnection(BulkEmailConnection connection)
	{
		for (int i = 0; i < m_connections.size(); i++)
		{
			BulkEmailConnection c = (BulkEmailConnection)m_connections.get(i);
			c.setDefault(c == connection);
		}
		try
		{
			save();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The first default connection, or null.
	 */
	public BulkEmailConnection getDefaultConnection()
	{
		for (int i = 0; i < m_connections.size(); i++)
		{
			BulkEmailConnection c = (BulkEmailConnection)m_connections.get(i);
			if (c.isDefault())
				return c;
		}
		return null;
	}

	private Vector load()
	{
		Vector v = new Vector();
		try
		{
			if (!m_prefs.nodeExists("connections"))
				return v;
			Preferences list = m_prefs.node("connections");
			int count = list.getInt("count", 0);
			for (int i = 0; i < count; i++)
			{
				Preferences p = list.node(Integer.toString(i));
				SimpleConnection c = new SimpleConnection();
				c.setConnectionName(p.get("name", ""));
				c.setServer(p.get("server", ""));
				c.setUser(p.get("user", ""));
				c.setPassword(p.get("password", ""));
				c.setDefault(p.getBoolean("default", false));
				v.add(c);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return v;
	}

	private void save() throws Exception
	{
		if (m_prefs.nodeExists("connections"))
			m_prefs.node("connections").removeNode();
		Preferences list = m_prefs.node("connections");
		list.putInt("count", m_connections.size());
		for (int i = 0; i < m_connections.size(); i++)
		{
			BulkEmailConnection c = (BulkEmailConnection)m_connections.get(i);
			Preferences p = list.node(Integer.toString(i));
			p.put("name", nn(c.getConnectionName()));
			p.put("server", nn(c.getServer()));
			p.put("user", nn(c.getUser()));
			p.put("password", nn(c.getPassword()));
			p.putBoolean("default", c.isDefault());
		}
		m_prefs.flush();
	}

	private static String nn(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * One saved connection; it shows as its name.
	 */
	static class SimpleConnection implements BulkEmailConnection
	{
		private static final long serialVersionUID = 1L;

		private String m_name = "";
		private String m_server = "";
		private String m_user = "";
		private String m_password = "";
		private boolean m_default = false;

		public String getConnectionName() { return m_name; }
		public String getServer() { return m_server; }
		public String getUser() { return m_user; }
		public String getPassword() { return m_password; }
		public boolean isDefault() { return m_default; }
		public void setConnectionName(String name) { m_name = name; }
		public void setServer(String server) { m_server = server; }
		public void setUser(String user) { m_user = user; }
		public void setPassword(String password) { m_password = password; }
		public void setDefault(boolean isdefault) { m_default = isdefault; }

		public String toString()
		{
			return m_name;
		}
	}
}
