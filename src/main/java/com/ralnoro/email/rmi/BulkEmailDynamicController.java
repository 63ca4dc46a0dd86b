/*
 * Remote interface that hands out stream blocks, the broadcast log and the job, and offers pause,
 * resume and cleanup.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BulkEmailDynamicController extends Remote {
  BulkEmailServerRemoteStream getBlock()throws RemoteException;
  BulkEmailServerLog getBroadcastLog()throws RemoteException;
  BulkEmailJob getJob()throws RemoteException;
  void pause()throws RemoteException;
  void resume()throws RemoteException;
  void cleanup()throws RemoteException;
}
