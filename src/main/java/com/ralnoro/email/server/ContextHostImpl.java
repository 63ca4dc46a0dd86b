package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServerContextHost;

public class ContextHostImpl implements BulkEmailServerContextHost
{
	/**
	 * Serialization ID for this class
	 * 
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Internal member var for the host name
	 * 
	 */
	private String m_host = null;
	
	/**
	 * Internal member var for the user id
	 * 
	 */
	private String m_user = null;

	/**
	 * Internal member var for the password
	 * 
	 */
	private String m_password = null;

	/**
	 * Public constructor
	 * 
	 * @param host		Host name of the context
	 * @param user		User ID of the context
	 * @param password	Password of the context
	 */
	public ContextHostImpl(String host, String user, String password)
	{
		m_host = host;
		m_user = user;
		m_password = password;
	}
	
	/**
	 * Public accessor for the host name
	 * 
	 * @return Name of the context host
	 */
	public String getHost()
	{
		return m_host;
	}

	/**
	 * Public accessor for the user id
	 * 
	 * @return User ID of the context host
	 */
	public String getUserId()
	{
		return m_user;
	}

	/**
	 * Public accessor for the context password
	 * 
	 * @return Password of the context host
	 */	
	public String getPassword()
	{
		return m_password;
	}
	
	/**
	 * Public mutator for the name of the host
	 * 
	 * @param host Name of the new/changed host
	 */
	public void setHost(String host)
	{
		m_host = host;
	}
}
