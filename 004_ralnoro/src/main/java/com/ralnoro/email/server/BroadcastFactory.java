/*
 * Declares the server-side operations on broadcasts, broadcast groups and distribution lists that
 * a factory implementation must provide. Every operation takes a BulkEmailServerUserContext as its
 * first argument and declares RemoteException, so callers must handle a remote failure on each
 * call. The interface itself holds no state and fixes no order of calls.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public interface BroadcastFactory
{
	public BulkEmailBroadcast lookupBroadcast( 
		BulkEmailServerUserContext ctx, 
		String moniker
	) throws RemoteException;
	public void  registerBroadcast(
		BulkEmailServerUserContext ctx, 
		BulkEmailBroadcastGroup parent, 
		BulkEmailBroadcast def
	) throws RemoteException;
	public void updateBroadcast(
		BulkEmailServerUserContext ctx,
		BulkEmailBroadcast def
	) throws RemoteException;
	public void removeBroadcast(
		BulkEmailServerUserContext ctx,
		BulkEmailBroadcast def
	) throws RemoteException;
	public boolean broadcastExists(
		BulkEmailServerUserContext ctx, 
		String moniker
	) throws RemoteException;
	public BulkEmailBroadcast getBulkEmailBroadcast(
		BulkEmailServerUserContext ctx, 
		String moniker
	) throws RemoteException;
	/**
	 * The collections here and in getEmailBroadcastObjects, getRootMembers and
	 * getDistributionLists are raw Vectors, so the compiler does not enforce their element types
	 * and callers must cast what they read.
	 */
	public Vector getSubGroups(
		BulkEmailServerUserContext ctx,
		BulkEmailBroadcastGroup group
	) throws RemoteException;
	public BulkEmailBroadcastGroup createSubGroup(
		BulkEmailServerUserContext ctx,
		BulkEmailBroadcastGroup parent, 
		String name
	) throws RemoteException;
	public Vector getEmailBroadcastObjects(
		BulkEmailServerUserContext ctx,
		long id
	) throws RemoteException;
	public Vector getRootMembers(
		BulkEmailServerUserContext ctx
	) throws RemoteException;
    public BulkEmailBroadcast newBulkEmailBroadcast(
    	BulkEmailServerUserContext ctx, 
    	int type
    ) throws RemoteException;
    /**
     * The argument order differs between the two move operations: moveBroadcast takes the source
     * group before the broadcast and returns a broadcast, while moveGroup takes the group being
     * moved before the source group and returns nothing.
     */
    public BulkEmailBroadcast moveBroadcast(
    	BulkEmailServerUserContext ctx, 
    	BulkEmailBroadcastGroup srcGroup,
    	BulkEmailBroadcast broadcast
    ) throws RemoteException;
    public void moveGroup(
    	BulkEmailServerUserContext ctx,
    	BulkEmailBroadcastGroup group,
    	BulkEmailBroadcastGroup srcGroup
    ) throws RemoteException;
    /**
     * Groups are looked up by a String id here, while getEmailBroadcastObjects takes a long id.
     */
    public BulkEmailBroadcastGroup lookupGroup(
    	BulkEmailServerUserContext ctx,
    	String id
    ) throws RemoteException;
    public void lockBroadcast(
    	BulkEmailServerUserContext ctx,
    	BulkEmailBroadcast broadcast,
    	String user
    ) throws RemoteException;
    public Vector getDistributionLists(BulkEmailServerUserContext ctx)
    	throws RemoteException;
    public void setDistributionLists(
    	BulkEmailServerUserContext ctx,
    	Vector list
    ) throws RemoteException;
	public BulkEmailBroadcastGroup setGroupProperties(
		BulkEmailServerUserContext ctx,
		BulkEmailBroadcastGroup group,
		Properties props
	) throws RemoteException;
}
