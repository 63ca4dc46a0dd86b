/*
 * Extends a job with kill and pause state, an opt-out data provider and table, and a log setter,
 * which alone may throw RemoteException.
 */
package com.ralnoro.email.rmi;

import java.rmi.RemoteException;

public interface BulkEmailInternalJob extends BulkEmailJob {
	
	boolean isDead();
	void kill();
	
	void setPaused(boolean v);
	boolean isPaused();
	
	void setOptOutProvider(BulkEmailDataProvider p);
	String getOptOutTable();
	void setOptOutTable(String table);
	BulkEmailDataProvider getOptOutProvider();
	boolean processingOptOuts();
	
	void setLog(BulkEmailServerLog log)throws RemoteException;

}
