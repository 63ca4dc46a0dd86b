/*
 * Defines the callbacks a client exports to receive server events. These cover pause, resume and
 * stop; the job lifecycle; group and broadcast changes; summary views; connections; scheduling;
 * property updates; generic notifications; and test emails. Because it extends Remote, an exported
 * implementation reaches BulkEmailServer.addServerListener as a stub, and each callback runs as an
 * RMI call from the server back into the client. Every method therefore declares RemoteException,
 * which the calling side receives if the client cannot be reached.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;
import java.util.Properties;

public interface BulkEmailServerListener extends Remote, EventListener {
    /* Server Events */
    public void onPause(String user) throws RemoteException;
    public void onResume(String user) throws RemoteException;
    public void onStop(String user) throws RemoteException;

    /* Job Events */
    public void onJobExecute(BulkEmailJob job) throws RemoteException;
    public void onJobPreview(BulkEmailJob job) throws RemoteException;
    public void onJobComplete(BulkEmailJob job) throws RemoteException;
    public void onJobQueue(BulkEmailJob job) throws RemoteException;
    /**
     * Job events pass the BulkEmailJob, and only onJobCancel also names a user.
     */
    public void onJobCancel(String user, BulkEmailJob job) throws RemoteException;

    /* Group Events */
    public void onGroupMove(String user, BulkEmailBroadcastGroup group, BulkEmailBroadcastGroup newParent) throws RemoteException;
    /**
     * Receives both the renamed group and oldGroup, so a listener can compare the two. onGroupMove
     * instead receives the new parent.
     */
    public void onGroupRename(String user, BulkEmailBroadcastGroup group, BulkEmailBroadcastGroup oldGroup) throws RemoteException;
    public void onGroupCreate(String user, BulkEmailBroadcastGroup group) throws RemoteException;
    public void onGroupRemove(String user, BulkEmailBroadcastGroup group) throws RemoteException;

    /* Broadcast Events */
    public void onBroadcastCreate(BulkEmailBroadcast broadcast) throws RemoteException;
    /**
     * Broadcast events carry no user argument, unlike the group events above. onBroadcastMove
     * gives the source group, target group and broadcast in that order.
     */
    public void onBroadcastMove(BulkEmailBroadcastGroup fromGroup, BulkEmailBroadcastGroup toGroup, BulkEmailBroadcast broadcast) throws RemoteException;
    public void onBroadcastRemove(BulkEmailBroadcast broadcast) throws RemoteException;
    public void onBroadcastUpdate(BulkEmailBroadcast broadcast) throws RemoteException;

    /* View Events */
    public void onSummaryUpdate(String user, EmailSummaryView view) throws RemoteException;

    /* Connection Events */
    public void onConnectionStart(BulkEmailServerConnectionInfo info) throws RemoteException;
    public void onConnectionStop(BulkEmailServerConnectionInfo info) throws RemoteException;
    
    /* Scheduling Events */
    public void onSchedulingUpdate(String user) throws RemoteException;

	public void onSchedulingRemove(String user, ScheduledBroadcast broadcast) throws RemoteException;
	
    public void onSchedulingAdd(String user, ScheduledBroadcast broadcast) throws RemoteException;
    
    /* Server Update properties*/
    
    public void onServerPropertyUpdate() throws RemoteException;
    
    /* Server Notifications */
    public void onServerNotify(String notificationType, Properties objectProperties) throws RemoteException;
    
    /* Test complete notification */
    public void onTestNotifyEmail(String properties) throws RemoteException;
}
