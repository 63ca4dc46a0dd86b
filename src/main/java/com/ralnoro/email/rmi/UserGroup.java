/*
 * Contract for a named, serializable group whose members may be user names or other groups.
 * getAllUsers is expected to resolve the nested groups into a flat list of user names.
 */
package com.ralnoro.email.rmi;

import java.util.Vector;

public interface UserGroup extends java.io.Serializable
{
  public Vector getMembers();
  public String getName();
  public void setMembers(Vector members);
  public void setName(String name) throws Exception;  
  public void addMember(Object member) throws Exception;
  public void removeMember(String member) throws Exception;
  public Vector getAllUsers() throws Exception;
  public boolean isMember(String user);
}
