/*
 * Serializable set of data source connection settings: name, URI, driver, user id, password and
 * extra Properties, each with a getter and setter.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Properties;

public interface BulkEmailDataProvider extends Serializable
{
	public String getConnectionName();
	public String getURI();
	public String getDriver();
	public String getUserID();
	public String getPassword();
	public Properties getProperties();

	public void setConnectionName(String name);
	public void setURI(String uri);
	public void setDriver(String driver);
	public void setUserID(String userId);
	public void setPassword(String pass);
	public void setProperties(Properties props);
}
