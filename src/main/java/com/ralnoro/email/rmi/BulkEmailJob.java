/*
 * Serializable view of a job: its broadcast, queued and start times, executing and queued flags,
 * status, mode, preview address, user ID and job ID. Only getLog declares RemoteException.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.rmi.RemoteException;

public interface BulkEmailJob extends Serializable {
	BulkEmailBroadcast getBroadcast();
	long getQueuedTime();
	void setQueuedTime(long time);	
	long getStartTime();	
	void setStartTime(long time);
	boolean isExecuting();
	boolean isQueued();
	String getStatusString();
	int getMode();
	String getPreviewAddress();
    String getUserId();
    String getJID();
    BulkEmailServerLog getLog()throws RemoteException;
}
