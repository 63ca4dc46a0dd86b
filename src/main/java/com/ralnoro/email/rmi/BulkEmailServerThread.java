/*
 * Serializable description of one server work thread, so it can travel by value to thread
 * listeners in another JVM.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;

public interface BulkEmailServerThread
	extends Serializable
{
	public String getId();
	public String getController(); // such as user id
	public String getHost();
	public long getStartTime();
	public long getStopTime();
	public String getDesc();
	public int getBlockSize();
	public String getGroup();
	public long getTotal();
}
