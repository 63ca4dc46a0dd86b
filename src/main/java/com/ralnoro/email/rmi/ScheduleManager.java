/*
 * Remote interface through which a client manages scheduled broadcast jobs on a server, so every
 * call can fail with RemoteException. It lists, creates, adds and removes jobs, reads and replaces
 * the scheduler's properties, and turns a job into a BulkEmailBroadcast. It also reports which
 * recurrence kinds are supported and sends a test notification to an address.
 */
package com.ralnoro.email.rmi;

public interface ScheduleManager extends java.rmi.Remote
{
  public java.util.Vector getScheduledBroadcasts() throws java.rmi.RemoteException;
  public void addScheduledBroadcast(ScheduledBroadcast job) throws java.rmi.RemoteException;  
  /**
   * Gives a fresh job object from the server; adding it to the schedule is a separate call to
   * addScheduledBroadcast.
   */
  public ScheduledBroadcast newScheduledBroadcast() throws java.rmi.RemoteException;
  public void removeScheduledBroadcast(ScheduledBroadcast job) throws java.rmi.RemoteException;
  public void setProperties(java.util.Properties p) throws java.rmi.RemoteException;
  public java.util.Properties getProperties() throws java.rmi.RemoteException;
  public BulkEmailBroadcast resolveScheduledBroadcast(ScheduledBroadcast job) throws java.rmi.RemoteException;
  public boolean isOnceSupported() throws java.rmi.RemoteException;
  public boolean isDailySupported() throws java.rmi.RemoteException;
  public boolean isWeeklySupported() throws java.rmi.RemoteException;
  public boolean isMonthlySupported() throws java.rmi.RemoteException;
  public void testEmailNotification(String eaddress) throws java.rmi.RemoteException;  
}
