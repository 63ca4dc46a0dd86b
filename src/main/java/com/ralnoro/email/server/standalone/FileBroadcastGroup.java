/*
 * Adds to the internal group contract a directory path for file-backed groups and a check for a
 * same-named broadcast already in the group.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.server.InternalGroup;

import java.rmi.RemoteException;

public interface FileBroadcastGroup extends InternalGroup {

  public void setPath(String groupPath) throws RemoteException;

  public String getPath() throws RemoteException;

  public void checkForExistance(BulkEmailBroadcast broadcast) throws RemoteException;

}
