package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.util.Properties;

/**
 * Holds a driver, URI, credentials and optional properties for one connection. The password field
 * keeps the stored form, which is decoded only when read.
 */
public class JDBCDataProviderImpl implements JDBCDataProvider
{
	private static final long serialVersionUID = 1L;
	String m_connectionName = "";
	String m_uri = "";
	String m_driver = "";
	String m_provider = "";
	String m_password = "";
	String m_userid = "";
	Properties m_props=null;
	
	public JDBCDataProviderImpl(String driver,
								String uri,
								String user,
								String password)
	{
		m_uri = uri;
		m_driver = driver;
		// A null user or password keeps the empty-string default, so getUserID and getPassword
		// never return null after construction. Driver and URI are stored as given and may be
		// null.
		if (password != null)
			m_password = password;
		if (user != null)
			m_userid = user;
	}
	public JDBCDataProviderImpl(String driver,
								String uri,
								String user,
								String password,
								java.util.Properties props)
	{
		m_uri = uri;
		m_driver = driver;
		if (password != null)
			m_password = password;
		if (user != null)
			m_userid = user;
		// Stored by reference; later changes to props show through getProperties.
		m_props = props;
	}
	public JDBCDataProviderImpl(String connectionName,
								String driver,
								String uri,
								String user,
								String password,
								java.util.Properties props)
	{
		m_connectionName = connectionName;
		m_uri = uri;
		m_driver = driver;
		if (password != null)
			m_password = password;
		if (user != null)
			m_userid = user;
		m_props = props;
	}
	
	public JDBCDataProviderImpl(String driver,
								String provider,
								String uri,
								String user,
								String password)
	{
		m_uri = uri;
		m_driver = driver;
		m_provider = provider;
		if (password != null)
			m_password = password;
		if (user != null)
			m_userid = user;
	}
	
	public JDBCDataProviderImpl(String connectionName,
			String driver,
			String provider,
			String uri,
			String user,
			String password,
			java.util.Properties props)
	{
		m_connectionName = connectionName;
		m_uri = uri;
		m_driver = driver;
		m_provider = provider;
		if (password != null)
			m_password = password;
		if (user != null)
			m_userid = user;
		m_props = props;
	}
	
	/** Create a new JDBCDataProviderImpl
	 * @param uri
	 */
	public JDBCDataProviderImpl(String uri)
	{
		m_uri = uri;
		// This constructor also fixes the driver and the driver provider; the constructors that
		// take no provider leave it empty.
		m_driver = "com.ralnoro.net.sharenet.ShareNetDriver";
		setDriverProvider("SAS Share");
		
	}
	public String getConnectionName() {
		return m_connectionName;
	}
	public String getURI() {
		return m_uri;
	}

	public String getDriver() {
		return m_driver;
	}

	public String getUserID() {
		return m_userid;
	}

	public String getPassword() {
		try
		{
			// The stored value goes through decodePassword on every read, so constructors and
			// setPassword receive the encoded form.
			return JDBCUtils.decodePassword(m_password);
		}
		catch (Exception ex)
		{
			// an undecodable password is reported as empty
		}
		return "";
	}

	public java.util.Properties getProperties() {
		return m_props;
	}
	/**
	 * @param v The connectionName to set.
	 */
	public void setConnectionName(String v) {
		m_connectionName = v;
	}
	/**
	 * @param v The uri to set.
	 */
	public void setURI(String v) {
		m_uri = v;
	}
	/**
	 * @param v The driver to set.
	 */
	public void setDriver(String v) {
		m_driver = v;
	}
	/**
	 * @param v The userid to set.
	 */
	public void setUserID(String v) {
		m_userid = v;
	}
	/**
	 * @param v The password to set.
	 */
	public void setPassword(String v) {
		// Stored as given, with no null check, unlike the constructors.
		m_password = v;
	}
	/**
	 * @param v The props to set.
	 */
	public void setProperties(java.util.Properties v) {
		m_props = v;
	}
	public String getDriverProvider() {
		return m_provider;
	}
	public void setDriverProvider(String p)
	{
		m_provider = p;
	}	
}
