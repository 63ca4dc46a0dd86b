/*
 * Named user group that keeps its members in a Vector, which can hold user names or nested
 * UserGroup objects. Name uniqueness is checked through the BulkEmailServerSecurityMgr at
 * construction and in setName. Member names are compared case-insensitively through toString.
 * getAllUsers flattens nested groups depth-first, and isMember searches that flattened list.
 * Groups sort by name, ignoring case.
 */
package com.ralnoro.email.rmi;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserGroupImpl implements UserGroup, Comparable
{
  private Vector m_members = new Vector();
  private String m_name = "";
  private BulkEmailServerSecurityMgr m_mgr = null;
  
  /**
   * Any exception from the lookup counts as "no such group", so construction goes ahead. The
   * members Vector is stored as given, not copied, so the caller and this group share it.
   */
  public UserGroupImpl(BulkEmailServerSecurityMgr mgr, Vector members, String name) throws Exception
  {
    m_mgr = mgr;
    UserGroup g = null;
    try { g = m_mgr.getUserGroup(name); } catch (Exception e) {}
  	if (g != null)
  	  throw new Exception("User Group \"" + name + "\" already exists");
    m_members = members;
    m_name = name;
  }
  
  public void removeMember(String member) throws Exception
  {
    boolean found = false;
    for (int i = 0; i < m_members.size(); ++i)
    {
      if (member.toString().equalsIgnoreCase(m_members.get(i).toString()))
      {
        m_members.remove(m_members.get(i));
        found = true;
      }
    }
    if (!found)
      throw new Exception("Group member \"" + member + "\" does not exist.");
  }
  
  /**
   * Duplicates are detected by toString, ignoring case, so adding "Bob" after "bob" throws.
   */
  public void addMember(Object member) throws Exception
  {
  	for (int i = 0; i < m_members.size(); ++i)
  	{
  	  if (member.toString().equalsIgnoreCase(m_members.get(i).toString()))
  	  {
  	  	throw new Exception("Group member \"" + member.toString() + "\" already exists.");
  	  }
  	}
    m_members.add(member);
  }
  
  public Vector getMembers()
  {
    return m_members;
  }
  
  public String getName()
  {
    return m_name;
  }
  
  public void setMembers(Vector members)
  {
    m_members = members;
  }
  
  /**
   * A RemoteException from the lookup lets the rename proceed, while any other exception
   * propagates. A group found under the new name is rejected unless it is this same object,
   * compared by reference.
   */
  public void setName(String name) throws Exception
  {
  	UserGroup eg = null;
  	try
  	{ 
  	  eg = m_mgr.getUserGroup(name); 
  	}
  	catch (RemoteException re)
  	{ 
  	  m_name = name; 
  	}
  	if (eg != null && eg != this)
  	  throw new Exception("User Group \"" + name + "\" already exists");
    m_name = name;
  }
  
  public String toString()
  {
    return m_name;
  }
  
  public BulkEmailServerSecurityMgr getSecurityManager()
  {
    return m_mgr;
  }
  
  // Collects user names from nested groups, skipping groups already visited
  private void expandUsers(UserGroup g, Hashtable users, Hashtable visited)
  {
    // Groups are tracked by name, so a cycle such as A containing B and B containing A stops on
    // the second visit to A.
    if (visited.get(g.getName()) != null)
      return;
    
    visited.put(g.getName(), "");
    Vector members = g.getMembers();
    for (int i = 0; i < members.size(); ++i)
    {
      Object o1 = members.get(i);
      if (o1 instanceof UserGroup)
      {
        expandUsers((UserGroup)o1, users, visited);
      }
      else
      {
        // Non-group members are recorded by toString in a Hashtable, so names equal in exact case
        // are kept only once. For A = ["u1", B] and B = ["u2", A], the result is u1 and u2.
        users.put(o1.toString(), "");
      }
    }
  }
  
  /**
   * The order of the returned names follows the Hashtable's key enumeration, not member order.
   */
  public Vector getAllUsers() throws Exception
  {
    Hashtable users = new Hashtable();
    Hashtable visited = new Hashtable();
    expandUsers(this, users, visited);
    
    Enumeration e = users.keys();
    Vector ul = new Vector();
    for(;e.hasMoreElements();)
    {
      String key = e.nextElement().toString();
      ul.add(key);
    }
    return ul;
  }
  
  /**
   * Matching ignores case; if expansion throws, the list stays empty and the result is false.
   */
  public boolean isMember(String user)
  {
    Vector all = new Vector();
    try
    {
      all = getAllUsers();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    for (int i = 0; i < all.size(); ++i)
    {
      if (all.get(i).toString().equalsIgnoreCase(user))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Compares uppercased names with the other object's toString, which for UserGroupImpl is its
   * name; "alpha" against "Beta" compares "ALPHA" with "BETA" and gives a negative result.
   */
  public int compareTo(Object o)
  {
    return m_name.toUpperCase().compareTo(o.toString().toUpperCase());
  }
  
  private static final long serialVersionUID = 1L;
}
