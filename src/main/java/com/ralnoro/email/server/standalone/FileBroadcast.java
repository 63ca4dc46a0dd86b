/*
 * Extends the broadcast contract with the file path that backs a broadcast and setters for its
 * creating and last-modifying users.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

public interface FileBroadcast extends BulkEmailBroadcast {

  public void setCreatedUser(String user);

  public void setLastModifiedUser(String user);

  public String getPath();

  public void setPath(String path);

}
