/*
 * Declares how the server stores and finds broadcasts, broadcast groups and distribution lists,
 * leaving the storage itself to each implementation. Every method takes the caller's user context
 * first and may throw RemoteException. Broadcasts are looked up by moniker, by path and moniker,
 * or by key, and groups by string id. Lists come back as untyped Vectors.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

/**
 *  BroadcastFactory abstracts how broadcast objects and groups are stored
 *  and looked up.
 *
 */
public interface BroadcastFactory {

    /**
     * Finds a broadcast by its moniker alone; the overload below also narrows the search by path.
     */
    public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext ctx,
                    String moniker) throws RemoteException;

    public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext ctx,
                    String path, String moniker) throws RemoteException;

    public void registerBroadcast(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcastGroup g, BulkEmailBroadcast b)
                    throws RemoteException;

    public void updateBroadcast(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcast b) throws RemoteException;

    public void removeBroadcast(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcast b) throws RemoteException;

    public boolean broadcastExists(BulkEmailServerUserContext ctx, String key)
                    throws RemoteException;

    public String getBroadcastPath(BulkEmailServerUserContext ctx, String key)
                    throws RemoteException;

    public BulkEmailBroadcast getBulkEmailBroadcast(
                    BulkEmailServerUserContext ctx, String key)
                    throws RemoteException;

    /**
     * The signature does not fix the element type of the Vector, so callers must cast each
     * element.
     */
    public Vector getSubGroups(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcastGroup parent) throws RemoteException;

    public BulkEmailBroadcastGroup createSubGroup(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcastGroup parent, String id)
                    throws RemoteException;

    /**
     * Selects the group by a numeric id, while lookupGroup takes a string id.
     */
    public Vector getEmailBroadcastObjects(BulkEmailServerUserContext ctx, long gid)
                    throws RemoteException;

    public Vector getRootMembers(BulkEmailServerUserContext ctx)
                    throws RemoteException;

    public BulkEmailBroadcast newBulkEmailBroadcast(
                    BulkEmailServerUserContext ctx, int state)
                    throws RemoteException;

    /**
     * Returns a broadcast instead of void, so callers get the object in its new group back from
     * the call.
     */
    public BulkEmailBroadcast moveBroadcast(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcastGroup dst, BulkEmailBroadcast b)
                    throws RemoteException;

    public void moveGroup(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcastGroup src, BulkEmailBroadcastGroup dst)
                    throws RemoteException;

    public BulkEmailBroadcastGroup lookupGroup(BulkEmailServerUserContext ctx,
                    String id) throws RemoteException;

    /**
     * Takes the user name as a separate argument, apart from the user context.
     */
    public void lockBroadcast(BulkEmailServerUserContext ctx,
                    BulkEmailBroadcast b, String user) throws RemoteException;

    public Vector getDistributionLists(BulkEmailServerUserContext ctx)
                    throws RemoteException;

    public void setDistributionLists(BulkEmailServerUserContext ctx,
                    Vector lists) throws RemoteException;

    /**
     * Returns a group, which callers can use in place of the group they passed in.
     */
    public BulkEmailBroadcastGroup setGroupProperties(
                    BulkEmailServerUserContext ctx, BulkEmailBroadcastGroup g,
                    Properties p) throws RemoteException;

}
