/*
 * Remote callback told which user locked or unlocked a broadcast; the broadcast is Serializable,
 * so the listener receives a copy.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

public interface BroadcastLockListener extends Remote, EventListener
{
    public void onBroadcastLock(String user, BulkEmailBroadcast broadcast) throws RemoteException;
    public void onBroadcastUnLock(String user, BulkEmailBroadcast broadcast) throws RemoteException;
}
