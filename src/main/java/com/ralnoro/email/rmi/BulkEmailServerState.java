package com.ralnoro.email.rmi;

import java.util.Vector;

/**
 * This interface does not extend Remote, and its methods declare no RemoteException.
 */
public interface BulkEmailServerState
{
	/**
	 * @return overall server state
	 */
	public int getState();
	
	/**
	 * @return printable state string
	 */
	public String getPrintableState();
	
	/**
	 * @return Vector of BulkEmailJob objects currently active in the broadcasting server.
	 */
	public Vector getCurrentJobs();
	
	
	/**
	 * Element types of the returned Vectors are not declared, so callers cast.
	 */
	public Vector getJobQueue();
}
