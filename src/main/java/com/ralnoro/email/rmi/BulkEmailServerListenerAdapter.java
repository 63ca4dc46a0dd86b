/*
 * Lets a remote server deliver listener events to a local BulkEmailServerListener by wrapping it
 * in an exported RMI object. Because the class extends UnicastRemoteObject, constructing it also
 * exports it, so the server can hold a stub whose calls arrive here on RMI runtime threads. Each
 * callback passes its arguments unchanged to the wrapped listener and does nothing else. Any
 * exception the listener throws, including RemoteException, travels back to the remote caller.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

public class BulkEmailServerListenerAdapter extends UnicastRemoteObject 
										  implements Remote , BulkEmailServerListener{

	private static final long serialVersionUID = 1;

	/**
	 * Receives every forwarded event. Only the constructor assigns it, and each method
	 * dereferences it without a null check.
	 */
	private BulkEmailServerListener m_localObject = null;
	
	/**
	 * The implicit UnicastRemoteObject super() call exports this object on an anonymous port
	 * before the body runs, which is why the constructor declares RemoteException.
	 */
	public BulkEmailServerListenerAdapter(BulkEmailServerListener bs) throws RemoteException{
		m_localObject = bs;
	}

	public void onPause(String user) throws RemoteException {
		m_localObject.onPause(user);
	}

	public void onResume(String user) throws RemoteException {
		m_localObject.onResume(user);
	}

	public void onStop(String user) throws RemoteException {
		m_localObject.onStop(user);
	}

	public void onJobExecute(BulkEmailJob job) throws RemoteException {
		
		m_localObject.onJobExecute(job);
	}

	public void onJobPreview(BulkEmailJob job) throws RemoteException {
		
		m_localObject.onJobPreview(job);
	}

	public void onJobComplete(BulkEmailJob job) throws RemoteException {
		
		m_localObject.onJobComplete(job);
	}

	public void onJobQueue(BulkEmailJob job) throws RemoteException {
		
		m_localObject.onJobQueue(job);
	}

	/**
	 * Forwards the user ID before the job, in the same order it was received.
	 */
	public void onJobCancel(String userID, BulkEmailJob job) throws RemoteException {
		m_localObject.onJobCancel(userID,job);
	}

	/**
	 * The group callbacks all take the caller string first, followed by the groups involved.
	 */
	public void onGroupMove(String c, BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup) throws RemoteException {
		
		m_localObject.onGroupMove(c, oldgroup, newgroup);
	}

	public void onGroupRename(String c, BulkEmailBroadcastGroup gOld,
			BulkEmailBroadcastGroup gNew) throws RemoteException {
		m_localObject.onGroupRename(c, gOld, gNew);
	}

	public void onGroupCreate(String c, BulkEmailBroadcastGroup g) throws RemoteException {
		m_localObject.onGroupCreate(c, g);
	}

	public void onGroupRemove(String c, BulkEmailBroadcastGroup g) throws RemoteException {
		m_localObject.onGroupRemove(c, g);
	}

	public void onBroadcastCreate(BulkEmailBroadcast c) throws RemoteException {
		
		m_localObject.onBroadcastCreate(c);
	}

	/**
	 * Unlike the group callbacks, this one takes no caller string, and the moved broadcast comes
	 * last. The argument order is kept exactly as received.
	 */
	public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast c) throws RemoteException {
		
		m_localObject.onBroadcastMove(oldgroup, newgroup, c);
	}

	public void onBroadcastRemove(BulkEmailBroadcast c) throws RemoteException {
		
		m_localObject.onBroadcastRemove(c);
	}

	public void onBroadcastUpdate(BulkEmailBroadcast c) throws RemoteException {
		
		m_localObject.onBroadcastUpdate(c);
	}

	public void onSummaryUpdate(String userName, EmailSummaryView view) throws RemoteException {
		
		m_localObject.onSummaryUpdate(userName, view);
	}

	public void onConnectionStart(BulkEmailServerConnectionInfo c) throws RemoteException {
		
		m_localObject.onConnectionStart(c);
	}

	public void onConnectionStop(BulkEmailServerConnectionInfo c) throws RemoteException {
		m_localObject.onConnectionStop(c);
	}

	public void onSchedulingUpdate(String user) throws RemoteException {
		m_localObject.onSchedulingUpdate(user);
	}

	public void onServerPropertyUpdate() throws RemoteException{
		m_localObject.onServerPropertyUpdate();
	}
	public void onSchedulingAdd(String caller, ScheduledBroadcast sb)
			throws RemoteException {
			m_localObject.onSchedulingAdd(caller,sb);
	}
	public void onSchedulingRemove(String caller, ScheduledBroadcast sb)
			throws RemoteException {
			m_localObject.onSchedulingRemove(caller,sb);
	}

	/**
	 * Neither notificationId nor the properties are inspected here; both are handed on untouched.
	 */
	public void onServerNotify(String notificationId, Properties properties) throws RemoteException {
		m_localObject.onServerNotify(notificationId, properties);
	}

	public void onTestNotifyEmail(String user) throws RemoteException {
		m_localObject.onTestNotifyEmail(user);
	}

}
