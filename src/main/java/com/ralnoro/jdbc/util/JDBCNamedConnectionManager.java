package com.ralnoro.jdbc.util;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Because this extends Remote, every method may throw RemoteException. The factory passes that on
 * to its callers as Exception, including from getName and getDescription during de-duplication.
 */
public interface JDBCNamedConnectionManager
extends Remote
{
  /**
   * Get a Vector of JDBCNamedConnection objects.
   */
  public Vector getConnections() throws RemoteException;

  /**
   * Store the list of connections.
   */
  public void setConnections(Vector connections) throws RemoteException;

  /**
   * Are the connections managed by this connection manager editable.
   */
  public boolean connectionsEditable() throws RemoteException;

  /**
   * Get a JDBCNamedConnection implementation.
   */
  public JDBCNamedConnection getNewConnection(String driver, 
                                              String driverProvider,
                                              String uri, 
                                              String userid, 
                                              String password) throws RemoteException;
  /**
   * Get a description of this manager.
   */
  public String getDescription() throws RemoteException;
  /**
   * Get the name of this manager.
   */
  public String getName() throws RemoteException;
  /**
   * Get the icon for the manager.
   */
  public byte[] getIcon() throws RemoteException;

  /**
   * Refresh the vector of JDBCNamedConnection objects.
   */
  public void refresh() throws RemoteException;

}
