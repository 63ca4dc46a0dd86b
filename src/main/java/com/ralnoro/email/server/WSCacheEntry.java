package com.ralnoro.email.server;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.WorkspaceFactory;

import java.util.Properties;

/**
 * Holds one cached workspace connection and the bind key it was made with. bind sets m_locked to
 * mark the entry in use, and unlock clears it.
 */
public class WSCacheEntry {

	private static WorkspaceFactory m_factory = new WorkspaceFactory();

	private boolean m_locked = false;
	private String m_bind_str = "";
	private long m_last_access = 0;

	private IWorkspace m_workspace = null;

	public WSCacheEntry() {
		
	}

	public boolean isLocked() {

		return m_locked;
	}

	public void lock() throws Exception {

		m_locked = true;
	}

	/**
	 * The access time is stamped on release, and both bind and the reaper measure staleness from
	 * it.
	 */
	public void unlock() throws Exception {

		m_locked = false;
		m_last_access = System.currentTimeMillis();
		synchronized (this) {
			notifyAll();
		}
	}

	public IWorkspace bind(Properties props) throws Exception {

		// The key joins host, port, protocol, user and password with "_". With all defaults it is
		// "localhost_8591_bridge__". A different key, compared ignoring case, forces a new
		// connection.
		String newBindStr = props.getProperty("host", "localhost") + "_" + props.getProperty("port", "8591") + "_" + props.getProperty("protocol", "bridge") + "_"
				+ props.getProperty("userName", "") + "_" + props.getProperty("password", "");

		// get number of seconds to keep a connection in cache before throwing it away
		long maxAge = Long.parseLong(System.getProperty("MaximumConnectionAge", "600"));
		// Seconds to milliseconds: the default 600 becomes 600000 ms. A fresh entry has
		// m_last_access 0, so its first bind always creates a connection.
		maxAge = maxAge * 1000;

		// Math.abs makes a clock that moved backwards count by its distance rather than as a
		// negative age.
		if (Math.abs(System.currentTimeMillis() - m_last_access) <= maxAge && 
				m_workspace != null &&
				m_bind_str.equalsIgnoreCase(newBindStr)) {

			try {
				
				// check one thing to see if the connection is still live
				m_workspace.Utilities();
			} catch (Exception e) {

				e.printStackTrace();
				// The unresponsive workspace is closed and then replaced.
				try {
					m_workspace.Close();
				} catch (Exception ce) {

					ce.printStackTrace();
				}
				m_workspace = m_factory.createWorkspaceByServer(props);
				m_bind_str = newBindStr;
				m_locked = true;
				return m_workspace;
			}

			// return the cached workspace
			if (WSCacheManager.m_debug)
				System.out.println("NOTE: Found a cached workspace connection.");
			m_locked = true;
			return m_workspace;
		}

		// if the object is 'stale' or was made with a different key, close it.
		if ((Math.abs(System.currentTimeMillis() - m_last_access) > maxAge ||
				!m_bind_str.equalsIgnoreCase(newBindStr)) &&
				m_workspace != null) {

			// close the workspace in use
			try {
				m_workspace.Close();
			} catch (Exception e) {

				e.printStackTrace();
			}
			if (WSCacheManager.m_debug)
				System.out.println("NOTE: Found a 'stale' workspace connection.");
		}
		// return a new workspace
		m_workspace = m_factory.createWorkspaceByServer(props);
		m_bind_str = newBindStr;
		if (WSCacheManager.m_debug)
			System.out.println("NOTE: Created a new workspace connection.");
		m_locked = true;
		return m_workspace;
	}

	public IWorkspace getWorkspace() {

		return m_workspace;
	}

	public void Close() {

		// A locked entry is left open. Only idle connections are released here.
		if (m_workspace != null && !m_locked) {

			try {
				m_workspace.Close();
			} catch (Exception e) {

				e.printStackTrace();
			}
			m_workspace = null;
		}
	}

	public long getLastAccessTime() {

		return m_last_access;
	}
}
