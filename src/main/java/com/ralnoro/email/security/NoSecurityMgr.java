/*
 * Implements the security-manager interface with no checks: login accepts any user ID and password
 * and returns a user at AUTH_LEVEL4. User and group editing is either rejected with
 * RemoteException or silently ignored. The query methods return an empty list, null or a fixed
 * type. The constructor loads the server properties, but no method here reads them.
 */
package com.ralnoro.email.security;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.server.BulkEmailUtils;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class NoSecurityMgr extends
		java.rmi.server.UnicastRemoteObject implements
		BulkEmailServerSecurityMgr {
	
	private static final long serialVersionUID = 1L;
	
	// Server Properties
	Properties m_props = null;

	/**
	 * Nothing here ever fills this, so getUsers always returns this same empty Vector.
	 */
	Vector user_list = new Vector();

	public NoSecurityMgr() throws Exception {
		m_props = BulkEmailUtils.getProperties();
	}

	/**
	 * Nothing is verified; the password is only kept in the returned user, and each call builds a
	 * new user object.
	 */
	public BulkEmailServerUserContext login(String userId, String password)
			throws java.rmi.RemoteException {
		// every user is logged in as an administrator
		BulkEmailServerUser user = new BulkEmailServerUser(userId, password,
				BulkEmailConstants.AUTH_LEVEL4);
		return user;
	}

	public BulkEmailServerUserContext addUser(String username, String password,
			int authLevel) throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	public void removeUser(String username) throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	public void modifyUser(String username, String password, int authLevel)
			throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	public Vector getUsers() throws java.rmi.RemoteException {
		return this.user_list;
	}

	public boolean canEdit() throws java.rmi.RemoteException {
		return false;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.getType().
	 */
	public int getType() throws java.rmi.RemoteException {
		return BulkEmailConstants.SECURITY_NONE;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.setUsers().
	 */
	public void setUsers(Vector users) throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.newUser().
	 */
	public BulkEmailServerUserContext newUser(String username, String password,
			int authLevel) throws java.rmi.RemoteException {
		throw new java.rmi.RemoteException("Unsupported method.");
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.getProperties().
	 */
	public Properties getProperties() throws java.rmi.RemoteException {
		// Returns null rather than the properties the constructor loaded, so callers get no
		// properties from this manager.
		return null;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.setProperties().
	 */
	public void setProperties(Properties p) throws java.rmi.RemoteException {
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.getUserGroups();
	 */
	public Vector getUserGroups() throws java.rmi.RemoteException {
		// A new empty Vector on each call, so changes a caller makes to it are not kept.
		return new Vector();
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.setUserGroups();
	 */
	public void setUserGroups(Vector groups) throws java.rmi.RemoteException {
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.newUserGroup();
	 */
	public UserGroup newUserGroup(String groupName)
			throws java.rmi.RemoteException {
		// Returns null, as getUserGroup below does, so no group object ever comes from this
		// manager.
		return null;
	}

	/*
	 * Implementation of BulkEmailServerSecurityMgr.getUserGroup();
	 */
	public UserGroup getUserGroup(String groupName)
			throws java.rmi.RemoteException {
		return null;
	}
	
	public BulkEmailServerUsers getAllBulkEmailServerUsers() throws java.rmi.RemoteException {
		// An empty user map with null host name and canonical name.
		return new BulkEmailServerUsers(new HashMap<String, String>(), null, null);
	}
}
