package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

/**
 * When called through RMI, the Vector and Properties arguments and results are serialized copies.
 * Changing a returned Vector affects only the caller's copy until it is sent back through setUsers
 * or setUserGroups.
 */
public interface BulkEmailServerSecurityMgr extends Remote
{
	// authentication
	public BulkEmailServerUserContext login(String id,String pw) throws RemoteException;
	/**
	 * Used to add user to security context system.
	 * @param id user id
	 * @param pw password
	 * @param auth authorization level
	 * @return A BulkEmailServerUserContext object
	 * @throws java.rmi.RemoteException
	 */
	public BulkEmailServerUserContext addUser(String id,String pw,int auth) throws RemoteException;
	/**
	 * Same parameters as addUser, and also returns a user context.
	 */
	public BulkEmailServerUserContext newUser(String id,String pw,int auth) throws RemoteException;
	public void removeUser(String id) throws RemoteException;
	public void modifyUser(String id,String pw,int auth) throws RemoteException;
	public Vector getUsers() throws RemoteException;
	public void setUsers(Vector v) throws RemoteException;
	public boolean canEdit() throws RemoteException;
	public int getType() throws RemoteException;
	/**
	 * Accessor to return the installation parameters for this security manager.  This
	 * will allow objects to serialize these parameters and build a second integration
	 * based upon these parameters.
	 * @return the parameters backing this security manager.
	 */
	public Properties getProperties() throws RemoteException;
	
	/**
	 * Mutator to set the parameters used by the security manager.  This will
	 * allow a secondary security manager should be built which relies on
	 * the parameters here.
	 * @param props the parameters backing this security manager.
	 * @throws RemoteException
	 */
	public void setProperties(Properties props) throws RemoteException;
	
	/**
	 * Retrieves list of user groups
	 * @return list of user groups
	 * @throws RemoteException
	 */
	public Vector getUserGroups() throws RemoteException;
	
	/**
	 * Allow security system access to persist or refresh user groups.
	 * @param userGroups list of user groups
	 * @throws RemoteException
	 */
	public void setUserGroups(Vector userGroups) throws RemoteException;
	
	/**
	 * Creates/fetches a User Group object
	 * @param userGroup Name of the user group
	 * @return the user group
	 * @throws RemoteException
	 */
	public UserGroup newUserGroup(String userGroup) throws RemoteException;
	
	/**
	 * Retrieves UserGroup object of the specified user group
	 * @param userGroup Name of the user group
	 * @return the user group
	 * @throws RemoteException
	 */
	public UserGroup getUserGroup(String userGroup) throws RemoteException;
	
	/**
	 * Retrieves all the users for OMR/Base user name.
	 * A base username mapping is preferred; if none is present, the omr-specific
	 * username mapping is used. If neither is found, the userID passed to the
	 * getUserName function is used as the user name.
	 * @return BulkEmailServerUsers object with the user ID-name map
	 * @throws RemoteException
	 */
	public BulkEmailServerUsers getAllBulkEmailServerUsers() throws RemoteException;
}
