package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * SBE implements multiple levels of security.  Some of these levels are tied to
 * login credentials while others are tied to specific job operations.  For example,
 * multiple users may have view rights, but only one user may have execute rights.
 * @see com.ralnoro.email.rmi.BulkEmailServerUserContext
 * @see com.ralnoro.email.rmi.BulkEmailServerSecurityMgr
 *
 */
public interface BulkEmailServerLogin extends Remote{
/**
 * This method is used to initiate the connection to the bulk email server application.
 * The application requires the following four parameters:
 * 
 * 
 * @param userId - The user name entered by the user on the GUI during login like "administrator"
 * @param password -  The password as entered by the user on the GUI
 * @param domain - The domain name as entered by the user on the GUI
 * @param clientCallBackReg - The application uses this parameter to register it's self to the server.
 * @return The applications use this remote object to utilize data and callbacks.
 */
  public BulkEmailServer getServerInterface(String userId,String password,String domain, String clientCallBackReg) throws RemoteException;
  
  /**
   * This method is used to test the loopback interface to ensure connectivity.
   * @return true/false
   * @throws RemoteException
   */
  public boolean test() throws RemoteException;
  		
  /**
   * This method allows the user to request an RMI stub to all of the dynamic execution services.  As such this
   * method will download the proxy stubs and object connections locally for the user to work with.  Server side
   * context of the execution is set based upon login name and password.
   * 
   * @param userId - the user name 
   * @param password - password
   * @param clientHost - the originating host
   * @param stream - remote input stream
   * @param controller - dynamic execution controller
   * @param log - receiver of job log information
   * @param config - server configuration
   * @return BulkEmailDynamicContext object.
   * @throws RemoteException
   */
 public BulkEmailDynamicContext getExecutionContext(String userId,String password,String clientHost,BulkEmailServerRemoteStream stream, BulkEmailDynamicController controller, BulkEmailServerLog log, BulkEmailServerConfig config) throws RemoteException;
  	
}
