/*
 * Server-side view of a broadcast group with the operations the server needs internally. These
 * cover listing members and subgroups, creating, moving, renaming and removing groups, adding or
 * moving broadcasts, and editing description and properties. It also checks read and write access
 * for a user context.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public interface InternalGroup
	extends BulkEmailBroadcastGroup
{

	public Vector getMembers()
		throws RemoteException;

	public Vector getSubGroups()
		throws RemoteException;

	public Vector getSubGroupProxies()
		throws RemoteException;

	/**
	 * Creating, renaming and moving groups take the acting user context; removeGroup and the
	 * setters do not.
	 */
	public BulkEmailBroadcastGroup newSubGroup( String name, BulkEmailServerUserContext userContext )
		throws RemoteException;

	public BulkEmailBroadcast moveBroadcast( BulkEmailBroadcast b ) 
		throws RemoteException;

	public void addBroadcast( BulkEmailBroadcast b ) 
		throws RemoteException;

	public void removeGroup()
		throws RemoteException;

	public void renameGroup( String name, BulkEmailServerUserContext userContext )
		throws RemoteException;
	
	public void moveGroup( BulkEmailBroadcastGroup dest, BulkEmailServerUserContext userContext )
		throws RemoteException;

	public void setGroupDescription( String desc )
		throws RemoteException;

	public void setLastModifiedUser( String user )
		throws RemoteException;

	/**
	 * Unlike the other setters, this returns a group object rather than void.
	 */
	public BulkEmailBroadcastGroup setGroupProperties( Properties gp )
		throws RemoteException;

	public boolean canRead( BulkEmailServerUserContext userContext )
		throws RemoteException;

	public boolean canWrite( BulkEmailServerUserContext userContext )
		throws RemoteException;
		
	public File getGroupFile()
		throws RemoteException;

	public long getMemberCount()
		throws RemoteException;	
}
