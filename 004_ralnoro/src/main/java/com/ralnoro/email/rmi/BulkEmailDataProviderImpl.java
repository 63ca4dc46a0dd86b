package com.ralnoro.email.rmi;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.util.Properties;

/**
 * Connection settings for a JDBC data source. Fields start as empty strings, so a null user or
 * password passed to a constructor reads back as "". m_props stays null unless a constructor or
 * setProperties supplies it.
 */
public class BulkEmailDataProviderImpl implements BulkEmailDataProvider {
    private static final long serialVersionUID = 1L; 
	String m_connectionName = "";
	String m_uri = "";
	String m_driver = "";
	/**
	 * Held in encoded form; getPassword decodes it on every call.
	 */
	String m_password = "";
	String m_userid = "";
	Properties m_props = null;

	public BulkEmailDataProviderImpl(String driver, String uri, String user, String password) {
		m_uri = uri;
		m_driver = driver;
		if (password != null)		
		  m_password = password;
		if (user != null)
		  m_userid = user;
	}

	public BulkEmailDataProviderImpl(String driver, String uri, String user, String password, Properties props) {
		m_uri = uri;
		m_driver = driver;
		if (password != null)		
		  m_password = password;
		if (user != null)
		  m_userid = user;
			m_props = props;
	}

	/**
	 * Only the URI is given: the driver defaults to com.ralnoro.net.sharenet.ShareNetDriver, user and
	 * password stay "" and properties stay null.
	 */
	public BulkEmailDataProviderImpl(String uri) {
		m_uri = uri;
		m_driver = "com.ralnoro.net.sharenet.ShareNetDriver";
	}

	public BulkEmailDataProviderImpl(String name, String driver, String uri, String user, String password, Properties props) {
		m_connectionName = name;
		m_uri = uri;
		m_driver = driver;
		if (password != null)		
		  m_password = password;
		if (user != null)
		  m_userid = user;
			m_props = props;
	}

	public BulkEmailDataProviderImpl(String name, String driver, String uri, String user, String password) {
		m_connectionName = name;
		m_uri = uri;
		m_driver = driver;
		if (password != null)		
		  m_password = password;
		if (user != null)
		  m_userid = user;
	}
	/**
	 * Returns the connectionName.
	 * @return String
	 */
	public String getConnectionName() {
		return m_connectionName;
	}

	/**
	 * Returns the uri.
	 * @return String
	 */
	public String getURI() {
		return m_uri;
	}
	
	/**
	 * Returns the driver.
	 * @return String.
	 */
	public String getDriver() {
		return m_driver;
	}
	
	/**
	 * Returns the userID.
	 * @return String
	 */
	public String getUserID() {
		return m_userid;
	}

	/**
	 * Returns the decoded password, or an empty string if it cannot be decoded.
	 * @return String
	 */
	public String getPassword() {
		try {
		  // Any exception from decoding yields "", so callers never see a decode error.
		  return JDBCUtils.decodePassword(m_password);
		} catch (Exception e) { return "";}
	}
	/**
	 * Returns the properties.
	 * @return Properties
	 */
	public Properties getProperties() {
		return m_props;
	}
	/**
	 * Sets the connectionName.
	 * @param v The connectionName to set
	 */
	public void setConnectionName(String v) {
		m_connectionName = v;
	}

	/**
	 * Sets the uri.
	 * @param v The uri to set
	 */
	public void setURI(String v) {
		m_uri = v;
	}
	
	/**
	 * Sets the driver.
	 * @param v The driver to set
	 */
	public void setDriver(String v) {
		m_driver = v;
	}
	
	/**
	 * Sets the userID.
	 * @param v The userID to set
	 */
	public void setUserID(String v) {
		m_userid = v;
	}
	
	/**
	 * Sets the password.
	 * @param v The password to set
	 */
	public void setPassword(String v) {
		// The value should already be encoded, because getPassword decodes it. Unlike the
		// constructors, null is stored as given.
		m_password = v;
	}
	/**
	 * Sets the properties.
	 * @param v The properties to set
	 */
	public void setProperties(Properties v) {
		m_props = v;
	}

}
