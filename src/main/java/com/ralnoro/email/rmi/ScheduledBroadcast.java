/*
 * Serializable description of one scheduled broadcast, so a job can be passed by value across RMI
 * calls such as those in ScheduleManager. It holds the job's name, description, start time and
 * type. It also holds the connection user, password and server, the source tables and data
 * provider, and the subject and WAP URL.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;

public interface ScheduledBroadcast extends Serializable
{
  public String getName();
  public String getUser();
  public String getPassword();
  public String getServer();
  /**
   * Parameters, command line and id can only be read here; this interface declares no setter for
   * them.
   */
  public String getParameters();
  public String getDescription();
  public long getStartTime();
  public int getType();
  public String getMoniker();
  public String getTable();
  public String getResponseTable();
  public BulkEmailDataProvider getProvider();
  public String getCommandLine();
  public String getWapUrl();
  public String getSubject();  
  public void setStartTime(long ts);
  public void setType(int tp);
  public void setMoniker(String m);
  public void setTable(String t);
  public void setName(String n);
  public void setDescription(String d);
  public void setProvider(BulkEmailDataProvider prov);
  public void setUser(String u);
  public void setPassword(String p);
  public void setServer(String s);
  public void setResponseTable(String r);
  public void setWapUrl(String wap);
  public void setSubject(String sub);
  public java.lang.String getId();
  /**
   * The temp-table flag is a plain boolean pair with setUsingTempTable, independent of the table
   * name.
   */
  public boolean isUsingTempTable();
  public void setUsingTempTable(boolean val);
  public void setAppId(String id);
  public String getAppId();
}
