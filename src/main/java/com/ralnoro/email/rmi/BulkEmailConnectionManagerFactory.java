/*
 * Holds one static connection manager, a SimpleManagerImpl created at class load;
 * setConnectionManager replaces it for later calls, null included.
 */
package com.ralnoro.email.rmi;

import com.ralnoro.email.rmi.login.SimpleManagerImpl;

public class BulkEmailConnectionManagerFactory
{
	private static BulkEmailConnectionManager m_manager = null;

	static
	{
		m_manager = new SimpleManagerImpl();
	}

	public static BulkEmailConnectionManager getConnectionManager()
	{
		return m_manager;
	}

	public static void setConnectionManager(BulkEmailConnectionManager manager)
	{
		m_manager = manager;
	}
}
