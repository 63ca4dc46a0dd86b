/*
 * Serializable saved connection entry: a name, server, user, password and default flag, each with
 * a getter and setter.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;

public interface BulkEmailConnection extends Serializable
{
	public String getConnectionName();
	public String getServer();
	public String getUser();
	public String getPassword();
	public boolean isDefault();
	public void setConnectionName(String name);
	public void setServer(String server);
	public void setUser(String user);
	public void setPassword(String password);
	public void setDefault(boolean isdefault);
}
