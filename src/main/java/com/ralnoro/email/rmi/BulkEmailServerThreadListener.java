/*
 * Remote callbacks that report when a server thread starts and finishes; each call delivers a
 * serialized copy of the thread's description.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

public interface BulkEmailServerThreadListener 
	extends Remote,EventListener
{
	
	public void onStartThread(BulkEmailServerThread thread) throws RemoteException;
	public void onFinishThread(BulkEmailServerThread thread) throws RemoteException;
	
}
