package com.ralnoro.email.rmi;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.util.Properties;

/**
 * Holds the connection settings (name, uri, driver, userid, password and properties) for a BulkEmail data connection.<br> <br>
 * 
 * The connection can be an external RDBMS or use ShareNet for internal JDBC connections.<br> <br>
 * 
 */
public class BulkEmailDataProviderImpl implements BulkEmailDataProvider {
	private static final long serialVersionUID = 1L;
	String m_connectionName = "";
	String m_uri = "";
	String m_driver = "";
	String m_password = "";
	String m_userid = "";
	/**
	 * Stays null unless a constructor with properties or setProperties supplies them.
	 */
	Properties m_props = null;

	/**
	 * Creates an instance of the BulkEmail DataProviderImp class
	 */
	public BulkEmailDataProviderImpl(String driver, String uri, String user, String password) {
		// A null user or password is stored as an empty string. The uri and driver are kept
		// exactly as passed.
		m_uri = uri;
		m_driver = driver;
		if (password != null) {
			m_password = password;
		}
		if (user != null) {
			m_userid = user;
		}

	}

	/**
	 * Creates an instance of the BulkEmail DataProviderImp class
	 */
	public BulkEmailDataProviderImpl(String driver, String uri, String user, String password, Properties props) {
		m_uri = uri;
		m_driver = driver;
		if (password != null) {
			m_password = password;
		}
		if (user != null) {
			m_userid = user;
		}
		// The caller's Properties object itself is kept, so later changes to it show here.
		m_props = props;
	}

	/**
	 * Creates an instance of the BulkEmail DataProviderImp class
	 */
	public BulkEmailDataProviderImpl(String uri) {
		// Uses the ShareNet driver, with an empty user and password and no properties.
		m_uri = uri;
		m_driver = "com.ralnoro.net.sharenet.ShareNetDriver";
	}

	/**
	 * Creates an instance of the BulkEmail DataProviderImp class with named connection
	 */
	public BulkEmailDataProviderImpl(String connectionName, String driver, String uri, String user, String password, Properties props) {
		m_connectionName = connectionName;
		m_uri = uri;
		m_driver = driver;
		if (password != null) {
			m_password = password;
		}
		if (user != null) {
			m_userid = user;
		}
		m_props = props;
	}

	/**
	 * Creates an instance of the BulkEmail DataProviderImp class
	 */
	public BulkEmailDataProviderImpl(String connectionName, String driver, String uri, String user, String password) {
		m_connectionName = connectionName;
		m_uri = uri;
		m_driver = driver;
		if (password != null) {
			m_password = password;
		}
		if (user != null) {
			m_userid = user;
		}
	}

	/**
	 * Return the connection-name, if specified
	 */
	public String getConnectionName() {
		return m_connectionName;
	}

	/**
	 * Return the uri of the connection
	 */
	public String getURI() {
		return m_uri;
	}

	/**
	 * Return the driver used for the connection
	 */
	public String getDriver() {
		return m_driver;
	}

	/**
	 * Return the userid for the connection
	 */
	public String getUserID() {
		return m_userid;
	}

	/**
	 * Return the JDBC password for the connection
	 */
	public String getPassword() {
		// The stored value is passed through JDBCUtils.decodePassword, and any exception there
		// returns an empty string.
		try {
			return JDBCUtils.decodePassword(m_password);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Return the JDBC properties for the connection
	 */
	public java.util.Properties getProperties() {
		return m_props;
	}

	/**
	 * Set the connection name
	 */
	public void setConnectionName(String v) {
		this.m_connectionName = v;
	}

	/**
	 * Set the uri
	 */
	public void setURI(String v) {
		this.m_uri = v;
	}

	/**
	 * Set the driver
	 */
	public void setDriver(String v) {
		this.m_driver = v;
	}

	/**
	 * Set the userid
	 */
	public void setUserID(String v) {
		// Unlike the constructors, this setter and setPassword accept null.
		this.m_userid = v;
	}

	/**
	 * Set the password
	 */
	public void setPassword(String v) {
		this.m_password = v;
	}

	/**
	 * Set the properties
	 */
	public void setProperties(java.util.Properties v) {
		this.m_props = v;
	}

	@Override
	public java.lang.String toString() {
		// Lists only the name, URI, driver and user; the password and properties are left out.
		StringBuilder builder = new StringBuilder("[Connection Name: ");
		builder.append(getConnectionName());
		builder.append(", URI: ");
		builder.append(getURI());
		builder.append(", Driver: ");
		builder.append(getDriver());
		builder.append(", UserId: ");
		builder.append(getUserID());
		builder.append("]");
		return builder.toString();
	}

}
