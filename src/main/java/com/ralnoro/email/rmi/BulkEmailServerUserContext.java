package com.ralnoro.email.rmi;

import java.io.Serializable;

/**
 * Serializable so it can be returned by value from remote login, addUser and newUser calls.
 */
public interface BulkEmailServerUserContext
	extends Serializable
{
	/**
	 * @return domain qualified user id
	 */
  public String getUserId();
  /**
   * has matching class with the securitymanager
   * @return authorization level
   */
  public int getAuthLevel();
  public String getPassword();
  public void setUserId(String s);
  public void setAuthLevel(int a);
  public void setPassword(String p);

}
