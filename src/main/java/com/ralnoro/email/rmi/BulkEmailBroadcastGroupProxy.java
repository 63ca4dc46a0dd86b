/*
 * Serializable snapshot of a broadcast group whose getters throw no RemoteException, with a link
 * back to the remote group and its sub-group proxies.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

public interface BulkEmailBroadcastGroupProxy extends Serializable
{

	public long getMemberCount();

	public Properties getProperties();

	public String getName();

	public String getGroupPath();

	public long getLastModified();

	public BulkEmailBroadcastGroup getRemoteGroup();

	public Vector getSubGroupProxies();
}
