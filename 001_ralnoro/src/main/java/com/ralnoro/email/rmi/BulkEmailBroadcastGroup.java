/*
 * Declares a remote interface, with RemoteException on every call, that describes a named group.
 * Its members cover the group's path and parent, properties, description, moniker, creation and
 * modification times, last modifying user, and member count.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface BulkEmailBroadcastGroup extends Remote
{
	String getName() throws RemoteException;
	
	String getGroupPath() throws RemoteException;
	
	String getParentGroupPath() throws RemoteException;

	long getLastModified() throws RemoteException;

	BulkEmailBroadcastGroup getParentGroup() throws RemoteException;

	Properties getProperties() throws RemoteException;
	
	String getDescription() throws RemoteException;
	
	String getMoniker() throws RemoteException;
	
	long getCreationTime() throws RemoteException;
	
	String getLastModifiedUser() throws RemoteException;
	
	long getMemberCount() throws RemoteException;
}
