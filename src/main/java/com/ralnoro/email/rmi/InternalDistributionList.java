/*
 * Adds checks to DistributionList that decide whether a given server user context may read or
 * write the list.
 */
package com.ralnoro.email.rmi;

import java.rmi.RemoteException;

public interface InternalDistributionList extends DistributionList 
{

	public boolean canRead(BulkEmailServerUserContext user) throws RemoteException;

	
	public boolean canWrite(BulkEmailServerUserContext user) throws RemoteException;
}
