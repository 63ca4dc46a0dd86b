/*
 * Contract for the saved connection list: read or replace it (replacing may throw), test a name,
 * create an entry, and choose the default.
 */
package com.ralnoro.email.rmi;

import java.util.Vector;

public interface BulkEmailConnectionManager
{
	public Vector getConnections();
	public void setConnections(Vector list) throws Exception;
	public boolean connectionExists(String name);
	public BulkEmailConnection newConnection();
	public void makeDefaultConnection(BulkEmailConnection connection);
	public BulkEmailConnection getDefaultConnection();
}
