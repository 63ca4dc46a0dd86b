/*
 * Implements BroadcastFactory with fixed results and no state. The constructor throws a
 * RemoteException, so creating this factory with new ends in that exception rather than an object.
 * lookupBroadcast, getDistributionLists, getEmailBroadcastObjects, newBulkEmailBroadcast,
 * getSubGroups, createSubGroup, getRootMembers, lookupGroup and setGroupProperties return null,
 * and broadcastExists returns false. setDistributionLists, registerBroadcast, updateBroadcast,
 * removeBroadcast, moveGroup and lockBroadcast return without effect. moveBroadcast hands back its
 * argument, and getBulkEmailBroadcast passes through to lookupBroadcast.
 */
package com.ralnoro.email.server.oma;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.server.BroadcastFactory;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public class OMABroadcastFactory implements BroadcastFactory {
	
	/**
	 * Throws on every call, so any code that constructs this factory must handle the
	 * RemoteException and cannot obtain an instance this way.
	 */
	public OMABroadcastFactory() throws RemoteException {
		throw new RemoteException("OMA Broadcast Support not implemented yet.");
	}
	
	public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext ctxt, 
											  String moniker) throws RemoteException {
		return null;
	}											  

	public Vector getDistributionLists(BulkEmailServerUserContext ctxt) throws RemoteException {
		return null;
	}
	
	public void setDistributionLists(BulkEmailServerUserContext ctxt, Vector lists) throws RemoteException {
		
	}
	
	public void registerBroadcast(BulkEmailServerUserContext ctxt, 
			BulkEmailBroadcastGroup grp, BulkEmailBroadcast broadcast) throws RemoteException {
				
	}
	
	public void updateBroadcast(BulkEmailServerUserContext ctxt, 
			BulkEmailBroadcast broadcast) throws RemoteException {
		
	}	
	
	public void removeBroadcast(BulkEmailServerUserContext ctxt, 
			BulkEmailBroadcast broadcast) {
		
	}
	
	public boolean broadcastExists(BulkEmailServerUserContext ctxt, 
			String moniker) {
		// Reports false for every moniker, whatever the user context holds.
		return false;
	}
	
	/**
	 * Delegates to lookupBroadcast.
	 */
	public BulkEmailBroadcast getBulkEmailBroadcast(BulkEmailServerUserContext ctxt, 
							String moniker) throws RemoteException {
		// The result is whatever lookupBroadcast gives, so changing lookupBroadcast changes this
		// method too; it is currently null for every moniker.
		return lookupBroadcast(ctxt, moniker);
	}
	
	public Vector getEmailBroadcastObjects(BulkEmailServerUserContext ctxt, long since) throws RemoteException {
		return null;
	}
	
	public BulkEmailBroadcast newBulkEmailBroadcast(BulkEmailServerUserContext ctxt, int type) throws RemoteException {
		return null;
	}
	
	public Vector getSubGroups(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup parent) throws RemoteException {
		return null;
	}
	
	public BulkEmailBroadcastGroup createSubGroup(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup parent, String name) throws RemoteException {
		return null;
	}
	
	public Vector getRootMembers(BulkEmailServerUserContext ctxt) throws RemoteException {
		return null;
	}
	
	public BulkEmailBroadcast moveBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup parent, 
			BulkEmailBroadcast broadcast) throws RemoteException {
		// Returns the same broadcast object it was given; the target parent group is not read.
		return broadcast;
	}
	
	public void moveGroup(BulkEmailServerUserContext userContext, BulkEmailBroadcastGroup oldparent, 
			BulkEmailBroadcastGroup newparent) throws RemoteException {
		
	}
	
	public BulkEmailBroadcastGroup lookupGroup(BulkEmailServerUserContext ctxt, String path) throws RemoteException {
		return null;
	}
	
	public void lockBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast, String userid) throws RemoteException {
       
	}
  
	public BulkEmailBroadcastGroup setGroupProperties (BulkEmailServerUserContext userContext, 
	        BulkEmailBroadcastGroup group, Properties props) throws RemoteException {
	    // Returns null rather than the group it was given, so a caller that keeps the result loses
	    // its reference to the group.
	    return null;
	}
}
