/*
 * Caches each server's Properties in a static table keyed by the server object, so repeated
 * lookups skip a remote fetch. getProperties fills the cache lazily from getServerProperties.
 * close or reset drops a server's entry, and setProperties writes to the server and then drops the
 * entry so the next read fetches fresh values. The Direct variants bypass the cache and ask the
 * server on every call. Debug messages print only when the system property sem.debug is "true".
 */
package com.ralnoro.email.rmi;

import java.util.Hashtable;
import java.util.Properties;

public class ServerProperties
{
  /**
   * Shared by all callers in the JVM; entries stay until close or reset removes them for that
   * server.
   */
  private static Hashtable m_prop_table = new Hashtable();

  public static void close(BulkEmailServer server)
  {
    try
    {
      if (Boolean.getBoolean("sem.debug"))
        System.out.println("NOTE: Closing cached properties.");
      if (server != null)
        m_prop_table.remove(server);
      else
        if (Boolean.getBoolean("sem.debug")) 
          System.out.println("NOTE: Server is null for cached properties.");
    }
    catch (Exception e) { e.printStackTrace(); }  
  }
    
  public static void reset(BulkEmailServer server)
  {
  	close(server);
  }
  
  /**
   * Returns defvalue when the key is absent, but returns null if reading the properties throws.
   */
  public static String getProperty(BulkEmailServer server, String prop, String defvalue)
  {
    try
    {
      Properties p = ServerProperties.getProperties(server);
      return p.getProperty(prop, defvalue);
    }
    catch (Exception e) { e.printStackTrace(); }
    return null;
  }

  public static String getPropertyDirect(BulkEmailServer server, String prop, String defvalue)
  {
    try
    {
      return server.getServerProperty(prop, defvalue);
    }
    catch (Exception e) { e.printStackTrace(); }
    return null;
  }
  
  /**
   * Only a value equal to "true", ignoring case, gives true; a missing key falls back to "false".
   */
  public static boolean getBoolean(BulkEmailServer server, String prop)
  {
    try
    {
      String value = ServerProperties.getProperty(server, prop, "false");
      return Boolean.valueOf(value).booleanValue();
    }
    catch (Exception e) { e.printStackTrace(); }
    return false;
  }

  public static boolean getBooleanDirect(BulkEmailServer server, String prop)
  {
    try
    {
      String value = server.getServerProperty(prop, "false");
      return Boolean.valueOf(value).booleanValue();
    }
    catch (Exception e) { e.printStackTrace(); }
    return false;
  }

  /**
   * A null server gets an empty, uncached Properties. If getServerProperties throws or returns
   * null, the null makes Hashtable.put throw. Either way the catch returns an empty Properties and
   * caches nothing, so the next call tries the server again.
   */
  public static Properties getProperties(BulkEmailServer server)
  {
    if (Boolean.getBoolean("sem.debug"))
      System.out.println("NOTE: Getting cached properties.");
    if (server == null)
      return new Properties();
    try
    {
      Properties p = (Properties)m_prop_table.get(server);
      if (p != null)
        return p;
      if (Boolean.getBoolean("sem.debug"))
        System.out.println("NOTE: Building cache from server.getProperties()");
      p = server.getServerProperties();
      m_prop_table.put(server, p);
      return p;
    }
    catch (Exception e) { e.printStackTrace(); }
    return new Properties();
  }
  
  public static void setProperties(BulkEmailServer server, Properties p) throws Exception 
  {
    // The cache entry is dropped only after the server accepts the new values; if
    // setServerProperties throws, the old cached copy stays.
    server.setServerProperties(p);
    ServerProperties.reset(server);   
  }
  
}
