/*
 * Serves the server's version over Java RMI; each constructor exports the object through
 * UnicastRemoteObject, on an anonymous port, a given port, or a port with custom socket factories.
 * Callers get a fixed short number or a longer text from a message template filled with the build
 * string from BuildInfo.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailVersionDaemon;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class VersionDeamon extends UnicastRemoteObject implements BulkEmailVersionDaemon {
	
	/**
	 * Make the compiler happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @throws RemoteException
	 */
	public VersionDeamon () throws RemoteException {
		super();
	}


	/**
	 * 
	 * @param port
	 * @throws RemoteException
	 */
	public VersionDeamon(int port) throws RemoteException {
		super(port);
	}

	
	/**
	 * 
	 * @param port
	 * @param csf
	 * @param ssf
	 * @throws RemoteException
	 */
	public VersionDeamon(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException {
		super(port, csf, ssf);
	}


	public double getServerVersionShort() throws RemoteException {
		return 5.1;
	}

	
	public String getServerVersionLong() throws RemoteException {
		try {
			// When the manifest has no version, getBuildDate returns its fallback text, so a
			// string is still formatted.
			return BulkEmailUtils.formatMessage("VersionNumber.txt", String.valueOf(BuildInfo.getBuildDate()));
		}catch (Exception e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RemoteException(e.getMessage());
		}
	}
			
}
