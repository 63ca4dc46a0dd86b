/*
 * An RMI remote object that reports the server's version to clients. One method returns a numeric
 * short version read from the bulk email properties. The other builds a text message from a
 * template and the build date. The constructors only choose how the object is exported: anonymous
 * port, fixed port or custom socket factories.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailVersionDaemon;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class VersionDeamon extends UnicastRemoteObject implements BulkEmailVersionDaemon {
	
	private static final long serialVersionUID = 1L;

	public VersionDeamon() throws RemoteException{
		
		super();
	}

  	public VersionDeamon(int port) throws RemoteException {
  		
		super(port);
	}

	public VersionDeamon(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException {
		
		super(port, csf, ssf);
	}

	/**
	 * Returns the version number of the server for comparison against the client.
	 */
	public double getServerVersionShort() throws RemoteException {
		
		String ver = BulkEmailUtils.getProperties().getProperty("ServerVersionNumberShort.txt");
		// Whitespace around the property value is trimmed first; a missing or non-numeric value
		// raises an unchecked exception, not RemoteException.
		return Double.valueOf(ver.trim()).doubleValue();
	}
    
    /**
     * Returns the formatted version message of the server, including its build date.
     */
    public String getServerVersionLong() throws RemoteException {
    	
    	try {
			return BulkEmailUtils.formatMessage("VersionNumber.txt", String.valueOf(BuildInfo.getBuildDate()));
		} catch (Exception e) {
			
			// Any failure reaches the client as a RemoteException carrying only the message text.
			throw new RemoteException(e.getMessage());
		}
    }
}
