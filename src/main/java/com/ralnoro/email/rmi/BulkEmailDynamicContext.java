/*
 * Remote control over running work: start it, ask whether it is complete, pause, resume or kill
 * it, and add or remove thread listeners. Every call can throw RemoteException.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BulkEmailDynamicContext extends Remote {

	void start() throws RemoteException;

	boolean complete() throws RemoteException;
	
	/**
	 * Terminate the processing at the next available opportunity
	 */
	void kill() throws RemoteException;

	void pause() throws RemoteException;

	void resume() throws RemoteException;

	void addThreadListener(BulkEmailServerThreadListener listener) throws RemoteException;

	void removeThreadListener(BulkEmailServerThreadListener listener) throws RemoteException;

}
