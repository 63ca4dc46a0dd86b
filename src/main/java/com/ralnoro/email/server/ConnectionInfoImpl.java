/*
 * Holds a fixed description of one client connection to the server, set once in the constructor
 * and read back through the getters: server host, client host, user, connect time and port.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;

public class ConnectionInfoImpl implements BulkEmailServerConnectionInfo
{
	private static final long serialVersionUID = 1L;
	private static double m_version = 1.0;
	private String m_server = null;
	private String m_client = null;
	private String m_user = null;
	private long m_time = 0L;
	/**
	 * The 9221 default is always replaced by the constructor argument.
	 */
	private long m_port = 9221L;//DEFAULT
	
	public ConnectionInfoImpl(String server, String client, String user, long time, long port)
	{
		m_server = server;
		m_client = client;
		m_user = user;
		m_time = time;
		m_port = port;
	}
	
	public double getVersion()
	{
		return m_version;
	}
	
	public String getServerHost()
	{
		return m_server;
	}
	
	public String getClientHost()
	{
		return m_client;
	}
	
	public String getClientUser()
	{
		return m_user;
	}
	
	public long getConnectTime()
	{
		return m_time;
	}

	public long getPort() {
		return m_port;
	}
}
