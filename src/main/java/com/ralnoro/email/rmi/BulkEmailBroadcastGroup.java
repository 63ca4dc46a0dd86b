/*
 * Declares a broadcast folder as a remote object. It exposes name, full path and parent path, the
 * parent group, properties, description, moniker, creation and modification times, last modifying
 * user, a long member count and a FolderMemberCount.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface BulkEmailBroadcastGroup extends Remote
{

	public String getName() throws RemoteException;

	public String getGroupPath() throws RemoteException;

	public String getParentGroupPath() throws RemoteException;

	public long getLastModified() throws RemoteException;

	public BulkEmailBroadcastGroup getParentGroup() throws RemoteException;

	public Properties getProperties() throws RemoteException;

	public String getDescription() throws RemoteException;

	public String getMoniker() throws RemoteException;

	public long getCreationTime() throws RemoteException;

	public String getLastModifiedUser()	throws RemoteException;

	public long getMemberCount() throws RemoteException;

	public FolderMemberCount getFolderMemberCount()	throws RemoteException;
}
