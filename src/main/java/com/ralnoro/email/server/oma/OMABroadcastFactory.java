package com.ralnoro.email.server.oma;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.server.BroadcastFactory;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public class OMABroadcastFactory implements BroadcastFactory {

    public OMABroadcastFactory() throws RemoteException {
        
        throw new RemoteException("OMA Broadcast Support not implemented yet.");
    }
    
    /**
     * lookup a Broadcast by Moniker
     * @param moniker String moniker of email broadcast
     * @return the Email Broadcast with that moniker
     */
    public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext userContext, String moniker) throws RemoteException {
        
        return null;
    }
    
    /**
     * lookup a Broadcast by Moniker
     * @param moniker String moniker of email broadcast
     * @param groupPath String path of group containing broadcast
     * @return the Email Broadcast with that moniker
     */
    public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext userContext, String moniker, String groupPath) throws RemoteException {
        
        return null;
    }
    
    
/**
     * get the Distribution Lists 
     */ 
    public Vector getDistributionLists(BulkEmailServerUserContext ctxt) throws RemoteException {
        
        return null;
    }

    /**
     * set the Distribution Lists
     */
    public void setDistributionLists(BulkEmailServerUserContext ctxt, Vector lists) throws RemoteException {
        
    }

    /**
     * registerBroadcast
     * @param broadcast a BulkEmailBroadcast
     */
    public void registerBroadcast(BulkEmailServerUserContext userContext, BulkEmailBroadcastGroup group, BulkEmailBroadcast broadcast) throws RemoteException {

    }

    /**
     * update a broadcast
     * @param broadcast a BulkEmailBroadcast
     */
    public void updateBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast) throws RemoteException {
         
    }

    /**
     * remove broadcast from Server
     * @param broadcast a BulkEmailBroadcast
     */
    public void removeBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast) {
        
    }
    
    /**
     * check to see if a Broadcast exists for given Moniker
     * @param moniker a String moniker 
     * @return boolean value
     */
    public boolean broadcastExists(BulkEmailServerUserContext userContext, String moniker) {
        
        return false;
    }
    
    /**
     * given a Broadcast moniker, return the path of the group of the Broadcast
     * @param moniker String value for broadcast moniker
     * @return String value
     */
    public String getBroadcastPath(BulkEmailServerUserContext userContext, String moniker) throws java.rmi.RemoteException {
        
        return null;
    }
    
    /**
     * get a BulkEmailBroadcast by its moniker
     * @param moniker a String moniker 
     * @return a BulkEmailBroadcast instance
     */
    public BulkEmailBroadcast getBulkEmailBroadcast(BulkEmailServerUserContext ctxt, String moniker) throws RemoteException {

        return lookupBroadcast(ctxt, moniker);
    }
    
    /**
     * Get a Vector of BulkEmailBroadcast objects since the given period.
     * @param fromPeriod the period to start from
     * @return a Vector of BulkEmailBroadcasts
     */
    public Vector getEmailBroadcastObjects(BulkEmailServerUserContext ctxt, long fromPeriod) throws RemoteException {
        
        return null;
    }
    
    /**
     * create a new BulkEmailBroadcast from the desired Class
     * @param classID the broadcast class ID
     * @return a BulkEmailBroadcast
     */
    public BulkEmailBroadcast newBulkEmailBroadcast(BulkEmailServerUserContext ctxt, int classID) throws RemoteException {
        
        return null;
    }
    
    /**
     * get BulkEmailBroadcastGroup array of sub groups of specified group
     * @param group a BulkEmailBroadcastGroup
     * @return a Vector of BulkEmailBroadcastGroups
     * @exception RemoteException if an Error occurs
     */
    public Vector getSubGroups(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup group) throws RemoteException {
        
        return null;
    }
    
    /**
     * create a sub group of a BulkEmailBroadcastGroup
     * @param parent BulkEmailBroadcastGroup a parent broadcast group
     * @param nonExNewGroupName the plain text name of the new group (not necessarily the externalized name)
     * @return new BulkEmailBroadcastGroup
     */
    public BulkEmailBroadcastGroup createSubGroup(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup parent, String nonExNewGroupName) throws RemoteException {
        
        return null;
    }
    
    /**
     * get Root level members of Group tree (organizers and non organizers)
     * @return a vector of group and brodcast members
     */
    public Vector getRootMembers(BulkEmailServerUserContext ctxt) throws RemoteException {
        
        return null;
    }
    
    /**
     * move a broadcast into a group
     * @param bulkEmailBroadcastGroup the group to move it into
     * @param rec the broadcast to be moved
     * @return the updated broadcast
     */
    public BulkEmailBroadcast moveBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup bulkEmailBroadcastGroup,BulkEmailBroadcast rec) throws RemoteException  {
        
        return rec;
    }
    
    /**
     * move a group into another group
     * @param userContext BulkEmailServerUserContext user context
     * @throws RemoteException error occurred while performing this operation
     */
    public void moveGroup(BulkEmailServerUserContext userContext, BulkEmailBroadcastGroup groupToMove, BulkEmailBroadcastGroup destinationGroup) throws RemoteException {
        
    }
    
    /**
     * lookup a Group by path
     * @param groupPath String value
     * @return BulkEmailBroadcastGroup
     */
    public BulkEmailBroadcastGroup  lookupGroup(BulkEmailServerUserContext ctxt, String groupPath) throws RemoteException {
        
        return null;
    }
    
    /**
     * lock a Broadcast
     * @param broadcast the Broadcast to lock
     * @param theuser the user Name of user doing the locking
     * @throws RemoteException error occurred while performing this operation
     */
    public void lockBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast, String theuser) throws RemoteException {
        
    }
     
    /**
     * set properties for Group
     * @param ctxt BulkEmailServerUserContext
     * @param group    the Group to update
     * @param props register the properties in the Group
     * @return the group
     * @throws RemoteException when it encounters an error
     */
    public BulkEmailBroadcastGroup setGroupProperties(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup group, Properties props) throws RemoteException {
        
        return null;
    }
}
