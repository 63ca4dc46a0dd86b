package com.ralnoro.email.rmi;

import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 *  The Bulk Mail Server remote API
 * 
 *  This remote API provides a remote interface to control the execution of a
 *  Bulk Mail server. This interface contains methods to access the content of
 *  the Broadcast Groups.
 * 
 *  It also provides two methods to execute an individual Broadcast Object or
 *  fully qualified named group of Broadcast Objects. The execution of a
 *  Broadcast or group of Broadcasts is always asynchronous in nature. This
 *  means that each of these methods immediately returns an email job object.
 *  Listeners MAY be attached to this object to monitor the progress of on
 *  broadcast.
 * 
 *  All server objects have a user identifier. This user identifier MUST be
 *  the same in order for a client session to be able to use a server object.
 *  The blocking marker is also a user identifer. Setting the blocking marker
 *  prevents all other clients, even those with a matching identifier, from
 *  using the server.
 * 
 */
public interface BulkEmailServer extends Remote
{

  /**
   * Create new email broadcast
   * 
   * @param lockuid the uid requested to lock the object
   */
  public BulkEmailBroadcast newEmailBroadcast( int lockuid ) throws RemoteException;
  
  
  /**
   * Remove a broadcast group
   * 
   * @param group the broadcast group to remove
   */
  public void removeGroup( BulkEmailBroadcastGroup group ) throws RemoteException;
  
  
  /**
   * Move a broadcast from its current group to a new group
   * 
   * @param newgroup the new broadcast group
   * @param bb the broadcast to move
   */
  public void moveBroadcast( BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast bb ) 
    throws RemoteException;
  
  
  /**
   *  Move a broadcast group to a new group
   * 
   * @param ng the new parent broadcast group
   * @param group the broadcast group to move
   */
  public void moveGroup( BulkEmailBroadcastGroup ng, BulkEmailBroadcastGroup group ) 
    throws RemoteException;
  
  
  /**
   *  Rename a broadcast group
   * 
   * @param newname the new group name
   * @param bbg the original group to change
   */
  public void renameGroup( BulkEmailBroadcastGroup bbg, String newname )
    throws RemoteException;
  
  /**
   *  Create a new broadcast group under a group
   * 
   * @param parent the parent group
   * @param groupname the new group name
   */
  public BulkEmailBroadcastGroup createGroup( BulkEmailBroadcastGroup parent, String groupname )
    throws RemoteException;
  
  
  /**
   * Get the complete list of all groups at the bottom layer on the server
   * 
   */
  public java.util.Vector getAllGroups() throws RemoteException;
  
  
   /**
   *  Get the list of all the broadcast groups the bottom layer from the given level
   * 
   * @param group the top level group to search
   */
  public java.util.Vector getSubGroups(BulkEmailBroadcastGroup group) throws RemoteException;
  
  
  /**
   *  Create a group containment hierarchy (ala ldap)
   * 
   * @param group the containing group
   */
  public java.util.Vector getSubGroupProxies( BulkEmailBroadcastGroup group ) 
    throws RemoteException;
  
  
   /**
   * Create a list containing all the groups and folders in the email server.
   * This is designed to support client side browsing of the entire server
   * without having to make an large number of remote calls
   */
  public List getAllGroupsAndBroadcasts() throws RemoteException;
  
  
  /**
   * Create a new Broadcast Object under the given broadcast group
   * 
   * @param group_in_moniker broadcast group object
   * @param bb broadcast object
   */
  public String createEmailBroadcast( BulkEmailBroadcastGroup group_in_moniker, 
                                      BulkEmailBroadcast bb ) 
    throws RemoteException;
  
   /**
   * Removes a wrapped email broadcast object.
   * 
   * @param broadcast_moniker the broadcast moniker
   */
  public int removeEmailBroadcast( String broadcast_moniker ) throws RemoteException;
  
  
  
  /**
   * Test to see if a broadcast exists on the server
   */
  public boolean broadcastExists( String broadcast_moniker ) throws RemoteException;
  
  
  /**
   * Test to see if an RSS feed exists on the server
   */
  public boolean feedExists( String broadcast_moniker ) throws RemoteException;
  

  /**
   * Test to see if a broadcast exists in a group
   */
  public boolean broadcastExists( BulkEmailBroadcastGroup group, String broadcast ) 
    throws RemoteException;

  
  
  /**
   * Get a list of all the email broadcasts on the server.
   * 
   * <p>
   * This method returns an Vector object containing a
   * collection of monikers which represent the email 
   * broadcasts that are stored on the server.
   * </p>
   */
  public Vector getEmailBroadcasts() throws RemoteException;

  
  
   /**
   * Get a list of all the broadcasts on the server since
   * a given date.
   * 
   * <p>
   * This method returns an Vector object containing a
   * collection of BulkEmailBroadcast that contain 
   * been updated since the given date.
   * </p>
   */
  public Vector getEmailBroadcasts( long updated_since ) throws RemoteException;
  
  

  
  /**
   * get email broadcasts inside of the 
   * given broadcast group
   */
  public java.util.Vector getGroupMembers( BulkEmailBroadcastGroup bbg )
    throws RemoteException;

  
  
  /**
   * Execute a specific broadcast call. 
   * <p>
   * This is the synchronous method that executes
   * the entire broadcast. BulkEmailServerThreads are
   * still used to run the thread, but the 
   * client will never know if the broadcast is running, or
   * even if it has sucessfully ran. This is a
   * 'fire-and-forget' Broadcast execution.
   * </p>
   * 
   * <p>
   * BulkEmailServerConfig must be initialized
   * before this call. To initialize the config,
   * get a BulkEmailServerConfig object. Then get
   * the BulkEmailSMTPServer from that object. From
   * that BulkEmailSMTPServer, add the smtp server
   * UI, or parse text.
   * </p>
   * 
   * @param broadcast local (not remote) broadcast object
   * @param rstream local (not remote) stream to initialize
   */
  public void executeEmailBroadcast( BulkEmailBroadcast broadcast,
                                     BulkEmailServerRemoteStream rstream ) 
    throws RemoteException;


  /**
   * Preview a specific broadcast call. 
   * 
   * <p>
   * This method creates uses the processPreview method
   * of the broadcast object, which may over-ride the 
   * BulkEmailBroadcast.processPreview if necessary. It
   * provides the emails that would be used for processing,
   * instead of actually send to the emails.
   * </p>
   * 
   * <p>
   * The entire stream is sent in streams of 500 address
   * objects at a time. This method creates the headers
   * for those address objects, sends them, then sets
   * another thread to send the stream.
   * </p>
   * 
   * <p>
   * After sending the stream, this thread waits in lockstep
   * for the thread to stop.
   * </p>
   * 
   * @param broadcast broadcast object
   * @param pluginname name of the plugin
   * @param rstream local (not remote) stream to initialize
   */
  public void previewEmailBroadcast( BulkEmailBroadcast broadcast,
                                     String pluginname,
                                     BulkEmailServerRemoteStream rstream ) 
    throws RemoteException;
  
  
   /**
   * Preview a specific broadcast call. 
   * 
   * <p>
   * This method creates uses the processPreview method
   * of the broadcast object, which may over-ride the 
   * BulkEmailBroadcast.processPreview if necessary. It
   * provides the emails that would be used for processing,
   * instead of actually send to the emails.
   * </p>
   * 
   * <p>
   * The entire stream is sent in streams of 500 address
   * objects at a time. This method creates the headers
   * for those address objects, sends them, then sets
   * another thread to send the stream.
   * </p>
   * 
   * <p>
   * After sending the stream, this thread waits in lockstep
   * for the thread to stop.
   * </p>
   * 
   * @param broadcast broadcast object
   * @param pluginname name of the plugin
   * @param rstream local (not remote) stream to initialize
   * @param max_rows maximum number of rows
   */
  public void previewEmailBroadcast( BulkEmailBroadcast broadcast,
                                     String pluginname,
                                     BulkEmailServerRemoteStream rstream,
                                     int max_rows ) 
    throws RemoteException;
  
  
  /**
   * Preview a specific broadcast call. Called from the web client
   * 
   * <p>
   * This method creates uses the processPreview method
   * of the broadcast object, which may over-ride the 
   * BulkEmailBroadcast.processPreview if necessary. It
   * provides the emails that would be used for processing,
   * instead of actually send to the emails.
   * </p>
   * 
   * <p>
   * The entire stream is sent in streams of 500 address
   * objects at a time. This method creates the headers
   * for those address objects, sends them, then sets
   * another thread to send the stream.
   * </p>
   * 
   * <p>
   * After sending the stream, this thread waits in lockstep
   * for the thread to stop.
   * </p>
   * 
   * @param broadcast_name name of the broadcast
   * @param pluginname name of the plugin
   * @param rstream local (not remote) stream to initialize
   */
  public void previewEmailBroadcast( String broadcast_name,
                                     String pluginname,
                                     BulkEmailServerRemoteStream rstream ) 
    throws RemoteException;
  
  
  
  /**
   * Preview a specific broadcast call.  Called from the web client
   * 
   * <p>
   * This method creates uses the processPreview method
   * of the broadcast object, which may over-ride the 
   * BulkEmailBroadcast.processPreview if necessary. It
   * provides the emails that would be used for processing,
   * instead of actually send to the emails.
   * </p>
   * 
   * <p>
   * The entire stream is sent in streams of 500 address
   * objects at a time. This method creates the headers
   * for those address objects, sends them, then sets
   * another thread to send the stream.
   * </p>
   * 
   * <p>
   * After sending the stream, this thread waits in lockstep
   * for the thread to stop.
   * </p>
   * 
   * @param broadcast_name name of the broadcast
   * @param plugin_name name of the plugin
   * @param rstream local (not remote) stream to initialize
   * @param max_rows maximum number of rows
   */
  public void previewEmailBroadcast( String broadcast_name,
                                     String plugin_name,
                                     BulkEmailServerRemoteStream rstream,
                                     int max_rows ) 
    throws RemoteException;
  
 
  
  /**
   * Execute a specific broadcast call in a stand alone thread
   * @param broadcast local (not remote) broadcast object
   */
  public BulkEmailJob executeEmailBroadcast( String broadcast ) 
    throws RemoteException;
  
  

  /**
   * Execute a specific broadcast call 
   * @param broadcast local (not remote) broadcast object
   */
  public BulkEmailJob executeEmailBroadcast( BulkEmailBroadcast broadcast ) 
    throws RemoteException;
  
  
  /**
   * Preview a specific broadcast call on a local thread
   * 
   * @param broadcast the broadcast name
   * @param pugin local (not remote) plugin
   */
  public BulkEmailJob previewEmailBroadcast( String broadcast, String pugin ) 
    throws RemoteException;
  
  /**
   * Preview a specific broadcast call on a local thread
   * 
   * @param broadcast local (not remote) broadcast object
   * @param pugin local (not remote) plugin
   */
  public BulkEmailJob previewEmailBroadcast( BulkEmailBroadcast broadcast, String pugin )
    throws RemoteException;
  
  
  /**
   * Preview a specific broadcast call on a local thread
   * 
   * @param broadcast local (not remote) broadcast object
   * @param pugin local (not remote) plugin
   * @param maxcount maximum numbers of rows in preview request
   */
  public BulkEmailJob previewEmailBroadcast( BulkEmailBroadcast broadcast, String pugin, int maxcount )
    throws RemoteException;
  
  
  /**
   * Cancel a specific broadcast from sending
   * <p>
   * Always returns 0
   * </p>
   * @param job the job to cancel
   */
  public int cancelEmailBroadcast( BulkEmailJob job )
    throws RemoteException;
  
  
  /**
   * Pause the bulk email server
   * <p>
   * The return value is the actual server state.
   * The semantics are:
   * <ul>
   * <li>1 : server is pausing</li>
   * <li>2 : server is paused</li>
   * </ul>
   * </p>
   */
  public int pauseServer() throws RemoteException;

  
  /**
   * Resume the bulk email server
   * <p>
   * The return value is the actual server state.
   * The semantics are:
   * <ul>
   * <li>3 : server is resuming</li>
   * <li>4 : server is running</li>
   * </ul>
   * </p>
   */
  public int resumeServer() throws RemoteException;
  
  
  /**
   * Stop the bulk email server
   * <p>
   * The return value is the actual server state.
   * The semantics are:
   * <ul>
   * <li>5 : server is stopping</li>
   * <li>6 : server is stopped</li>
   * </ul>
   * </p>
   */
  public int stopServer() throws RemoteException;
  
  
  /**
   * Returns the server state. A server can be in one 
   * of the following 6 states.
   * <ul>
   * <li> 1 - Pausing</li>
   * <li> 2 - Paused</li>
   * <li> 3 - Resuming</li>
   * <li> 4 - Running</li>
   * <li> 5 - stopping - this is an informal state</li>
   * <li> 6 - Stopped  - this is an informal state</li>
   * </ul>
   * 
   * <p>
   * Technically, the Bulk Email server can only be
   * in the following four states. Two of the states
   * are pass through states on their way to one of
   * the other two states.
   * </p>
   * 
   */
  public BulkEmailServerState getServerStatus() throws RemoteException;
  
  
  
  /**
   * Gets the list of SMS gateways known to the remote server
   */
  public java.util.Vector getSMSGateways() 
    throws RemoteException;
  
  
  /**
   * Add server listener to remote server
   */
  public void addServerListener( BulkEmailServerListener listener ) throws RemoteException;
  
  
  /**
   * Remove server listener to remote server
   */
  public void removeServerListener( BulkEmailServerListener listener ) throws RemoteException;
  
  
  /**
   * Returns the server home directory 
   */
  public String getServerHome() throws RemoteException;
  
  
  /**
   * Returns the log file name
   */
  public String getLogFile() throws RemoteException;
  
  /**
   * Returns the broadcast log filename
   */
  public String getBroadcastLogFile( String broadcast_moniker ) throws RemoteException;
  
  
  /**
   * Returns the broadcast audit filename
   */
  public String getBroadcastAuditFile( String broadcast_moniker ) throws RemoteException;
  
  /**
   * Returns the BulkEmailService connection object
   */
  public BulkEmailServerConnectionInfo getConnectionInfo() throws RemoteException;
  
    
  /**
   * Returns a remotable stream that can be used to query
   * the server log file
   */
  public BulkEmailServerRemoteStream getLogStream() throws RemoteException;
  
  
   /**
   * Returns a remotable stream that can be used to query
   * a server file configuration file.
   * <p>
   * The following are accepted as String inputs to this
   * method:
   * <ul>
   * <li>sauthlist.txt</li>
   * <li>log4j.xml</li>
   * <li>*.log</li>
   * <li>*.trn</li>
   * <li>*.aud</li>
   * </ul>
   * </p>
   * @param file_id the file alias. Note that the
   * file might not exists
   */
  public BulkEmailServerRemoteStream getServerStream( String file_id ) throws RemoteException;
  
  
  
    
  /**
   * Returns a remotable stream that can be used to query
   * the broadcast log file
   */
  public BulkEmailServerRemoteStream getBroadcastLogStream( String broadcast_moniker ) throws RemoteException;
  
  /**
   * Returns a remotable stream that can be used to query
   * the broadcast audit trail
   */
  public BulkEmailServerRemoteStream getBroadcastAuditStream( String broadcast_moniker ) throws RemoteException;
  
  
  /**
   * Return the broadcast group for the given moniker
   */
  public BulkEmailBroadcastGroup getGroupByMoniker( String name ) throws RemoteException;
  
  
  /**
   * Set the description of the group
   * @param description the new description
   */
  public void setGroupDescription( BulkEmailBroadcastGroup group, String description )
    throws RemoteException;
  
  
  /**
   * Return the broadcast group free of ending and trailing 
   * whitespace.
   */
  public BulkEmailBroadcastGroup getBroadcastGroup( String name ) throws RemoteException;
  
  
  /**
   * Return the broadcast moniker free of ending and trailing 
   * whitespace.
   */
  public BulkEmailBroadcast getBroadcast( String name ) throws RemoteException;
  
  
  /**
   * Return all the broadcasts associated with the given 
   * application id.
   */
  public java.util.Vector getAppBroadcasts( String appid ) 
    throws RemoteException;
  
  
  /**
   * Update a broadcast object on the server side
   */
  public void updateBroadcast( BulkEmailBroadcast bro ) throws RemoteException;
    
  
  /**
   * Returns a copy of the server configuration or the configuration 
   * object being used to run the server
   * @param actual_object if true, return the actual configuration
   * object, else return a copy
   */
  public BulkEmailServerConfig getConfigObject( boolean actual_object ) throws RemoteException;
  
  
  /**
   * Updates and saves the main configuration of the server.
   */
  public void setConfigObject( BulkEmailServerConfig newconfig ) 
    throws RemoteException;
  
  
   /**
   * Reset the server properties
   */
  public void setServerProperties( java.util.Properties props ) throws RemoteException;
  
  
  /** 
   * Returns a copy of the server configuration object.
   * 
   * @return the configuration object
   */
  public BulkEmailServerConfig getConfigObject() throws RemoteException;
  
  
   /**
   * Get a list of columns returned by this provider with a given SQL query
   */
  public java.util.Vector getTableColumns( BulkEmailDataProvider provider, String sql )
    throws RemoteException;
  
  
  /**
   * Test a data provider.
   */
  public boolean testProvider( BulkEmailDataProvider provider ) throws RemoteException;
  
  
  /**
   * Are we permitted to update the client?
   */
  public boolean canUpdate() throws RemoteException;
  
  
   /**
   * Adds a lock listener to the remote server
   */
  public void addLockListener( BroadcastLockListener listener ) throws RemoteException;

  
  /**
   * Removes a lock listener from the remote server
   */
  public void removeLockListener( BroadcastLockListener listener ) throws RemoteException;
  
  
  /**
   * Add a BulkEmailServerThreadListener to fire off notification
   * about when a given Thread starts and stops in execution.
   */
  public void addThreadListener( BulkEmailServerThreadListener listener )
    throws RemoteException;
  
  
  /**
   * Removes the BulkEmailServerThreadListener
   */
  public void removeThreadListener( BulkEmailServerThreadListener listener ) 
    throws RemoteException;
  
  
  /**
   * Returns the most recent working thread list used by
   * the server
   */
  public Vector getThreadList() throws RemoteException;
  
  
  
  /**
   * Tests the email configuration usign real bounce files.
   * This is a very long process.
   */
  public void processBounces( boolean test_only ) throws RemoteException;
  
  
  /**
   * Returns a copy of the BulkEmailBounceConfig object
   */
  public BulkEmailBounceConfig getBounceConfigObject() throws RemoteException;
  
  
  /**
   * Resets and saves the BulkEmailBounceConfig object
   */
  public void setBounceConfigObject( BulkEmailBounceConfig bounce_config ) 
    throws RemoteException;
  
  
  /**
   * Get the server build date
   */
  public String getServerBuildDate() throws RemoteException;
  
  
  /**
   * get the server version number
   */
  public String getServerVersion() throws RemoteException;
  
  /**
   * Return the security manager object associated only with the
   * ASP interace. Requires a BulkEmailASPSession object
   */
  public BulkEmailServerSecurityMgr getSecurityManager() throws RemoteException;
  
  
  /**
   * Returns a ASP Provider Manager
   */
  public AspProviderManager getAspProviderManager() throws RemoteException;
  
  
  /**
   * Returns a security manager object
   * @param what the kind of security manager requested
   */
  public BulkEmailServerSecurityMgr getSecurityManager( int what ) throws RemoteException;
  
  
  /**
   * The ScheduleManager class is the interface to the back end 
   * scheduling services. This method returns the default
   * ScheduleManager.
   */
  public ScheduleManager getScheduleManager() throws RemoteException;
  
  
  /**
   * ScheduleManager class is the interface to the back end 
   * scheduling services. Use this one to send instructions.
   * @param what - the scheduler type you wish to force
   */
  public ScheduleManager getScheduleManager( int what ) throws RemoteException;
  
  
  
  /**
   * ResponseChannel class is the interface to the back end 
   * information processing services. 
   */
  public BulkEmailResponseChannel getResponseChannel() throws RemoteException;
  
  
  
  /**
   * Clean out the older log files. 
   */
  public void cleanupLogs() throws RemoteException;
  
  
  /**
   * Starts XML response processing. XML response processing is started by the
   * server, but managed by the server.
   */
  public void startXMLResponseProcessing() throws RemoteException;
  
  /**
   * Stops XML response processing. XML response processing is started by the
   * server, but managed by the server.
   */
  public BulkEmailServerRemoteStream stopXMLResponseProcessing() throws RemoteException;
  
  
  
  /**
   * Get a the broadcast edit lock. The lockholder should NOT be null. It
   * can be any object. If this is called again with the same user, this
   * will refresh the lock.
   */
  public void getEditLock( BulkEmailBroadcast broadcast, String lockholder ) throws RemoteException;
  
  
  /**
   * Releases an edit lock. Note that no object is needed to release the
   * lock. When this is done, the client must have the sme broadcast object
   * used to get the lock in the first place.
   */
  public void releaseEditLock( BulkEmailBroadcast broadcast ) throws RemoteException;
  
 
  /**
   * Get a the file edit lock. The lockholder should NOT be null. It
   * can be any object. If this is called again with the same user, this
   * will refresh the lock.
   */
  public void getEditLock( RemoteFile file, String lockholder ) throws RemoteException;
  
  
  /**
   * Releases an edit lock. Note that no object is needed to release the
   * lock. When this is done, the client must have the sme broadcast object
   * used to get the lock in the first place.
   */
  public void releaseEditLock( RemoteFile file ) throws RemoteException;
  
  
  /**
   * Gets a vector of matching broadcast or file names in the history table. If this
   * vector is empty, then no history records exist
   */
  public Vector getHistoryRecords( String matching_filter ) throws RemoteException;
  
  
  /**
   * Getsa vector of Properties objects, each objects represents a broadcast identifier
   * and as much as broadcast, user and run time information as possible. It does not retrieve
   * ResponseCollector information for performance reasons
   */
  public Vector getAllHistoryRecords( String matching_filter ) throws RemoteException;
  
 
  /**
   * Gets the report data for a given broadcast identifer
   */
  public HistoryReportData getHistoryReportData( BulkEmailBroadcast broadcast ) throws RemoteException;
  
  
  /**
   * Gets the report data for a given group name
   */
  public HistoryReportData getHistoryReportData( String group_name ) throws RemoteException;
  
  
  /**
   * Gets the report data for a given broadcast identifer
   */
  public HistoryReportData getHistoryReportData( BulkEmailBroadcast broadcast, String summary_view ) throws RemoteException;
  
  
  /**
   * Get BulkEmailResponseCollector objects from the server
   */
  public Vector getResponseCollectors( String broadcast_moniker )
    throws RemoteException;
  
  
  /**
   * Get BulkEmailResponseCollector objects as an xml stream
   */
  public BulkEmailServerRemoteStream getHistoryXML( String broadcast_moniker )
    throws RemoteException;
  
  
  /**
   * Gets a summary for any given Bulk Email Broadcast
   */
  public BulkEmailServerRemoteStream getHistorySummary( String broadcast_moniker )
    throws RemoteException;
  
  
  /**
   * Gets a summary for any given Bulk Email Group
   */
  public BulkEmailServerRemoteStream getHistorySummary( Locale locale,
                                                        String report_name,
                                                        String group_name ) 
    throws RemoteException;
  
  
  /**
   * Gets all the summary views in the Email Server
   */
  public Vector getSummaryViews() throws RemoteException;
  
  
  /**
   * Renames a summary view
   */ 
  public void renameSummaryView( EmailSummaryView view, String name ) throws RemoteException;
  
  
  /**
   * Removes the summary view from the server
   */
  public void removeSummaryView( EmailSummaryView deleteme ) throws RemoteException;
  
  
  /**
   * Modifies a summary view on the server
   */
  public void updateSummaryView( EmailSummaryView update_me, BulkEmailServerRemoteStream file )
    throws RemoteException;
  
  
  /**
   * Creates a summary view on the server
   */
  public EmailSummaryView createSummaryView( String name, BulkEmailServerRemoteStream file ) 
    throws RemoteException;
  
  
  /**
   * Gets a template for use on the server. Currently, if the id is 0, we send the
   * default template. Otherwise we do not send anything.
   */
  public BulkEmailServerRemoteStream getSummaryTemplate( String id ) throws RemoteException;
  
  
  /**
   * Get a quick preview for a broadcast name
   */
  public BulkEmailServerRemoteStream getQuickPreview( String name, String plugin_name ) throws RemoteException;
  
  
  /**
   * Get a quick preview for a broadcast name
   */
  public BulkEmailServerRemoteStream getQuickPreview( String name, String plugin_name, String max_rows ) throws RemoteException;
  
  
  /**
   * close the broadcast editor registered for the clientid held in BulkEmailASPSession
   */
  public void close() throws RemoteException;
  
  
  /**
   * Gets the client connections for the Bulk Email Server
   */
  public Vector getClientConnections() throws RemoteException;
  
  
  /**
   * Hold the server connection
   */
  public void hold() throws RemoteException;
  
  
  /** 
   * Gets the connection manager
   */
  public JDBCNamedConnectionManager getConnectionManager() throws RemoteException;
  
  
  /**
   * Changes the password on the server for the root user
   */
  public void changePassword( String newpassword, String oldpassword ) throws RemoteException;
  
  
  /**
   * Returns the list of distribution lists. The objects in the Vector
   * represent DistributionList objects that can be used.
   */
  public Vector getDistributionLists() throws RemoteException;
  
  
  /**
   * Gets the named distribution list, if it exists
   */
  public DistributionList getDistributionList( String name ) throws RemoteException;
  
  
  /**
   * Returns a the list of distribution lists from a given date
   */
  public Vector getDistributionLists( long since ) throws RemoteException;
  
  
  /**
   * Sets / clears the list of distribution lists in the server. This method does
   * not preserve versions of the distribution lists.
   */
  public void setDistributionLists( Vector new_lists ) throws RemoteException;
  
  
  /**
   * Returns the current server hidden properties. 
   */
  public Properties getServerProperties() throws RemoteException;
  
  
  /**
   * Get the application identifiers registered with this server
   */
  public java.util.Vector getApplicationIdentifiers() throws RemoteException;
  
  /**
   *  Checks the HTML in the given stream
   */
  public void validateBroadcastHTML( BulkEmailServerRemoteStream stream ) throws RemoteException;
  
  
  /**
   *  Returns the preview access lists
   */
  public Vector getPreviewLists() throws RemoteException;
  
  
  /**
   *  Adds / subtracts previewlists from the server
   */
  public void setPreviewLists( Vector newlists ) 
    throws RemoteException;
  
  
  /**
   * Gets a report URL for a given group name and type
   */
  public String getGroupReportURL( String app_id, BulkEmailBroadcastGroup group ) 
    throws RemoteException;
  
  
  /**
   * Decodes the response string that was retrieved as part of a group report and 
   * returns the decoded information
   */
  public String decodeAspResponse( String response, String xml_file ) throws RemoteException;
  
  
  /**
   * Invoke a remote method on an instance without building an n-tier library
   * @param classname to invoke
   * @param methodname - the name of the method to invoke
   * @param method_arguments - the signature ofthe parameters
   * @param param_objects - the(possibly null) methods to initialize
   */
  public Object invokeRemoteMethod( String classname, 
                                    String methodname, 
                                    Vector method_arguments, 
                                    Vector param_objects ) 
    throws RemoteException;
  
  
  /**
   *  Sets the properties in the group
   */
  public BulkEmailBroadcastGroup setGroupProperties( BulkEmailBroadcastGroup updategroup, 
                                                     Properties new_props )
    throws RemoteException;
  
  
  /**
   *  Sets the properties in a feed definition
   */
  public RssFeedDefinition setFeedDefinitionProperties( RssFeedDefinition f, 
                                                        Properties new_props )
    throws RemoteException;
  
  
  /**
   * Registers a Broadcast Application with the server
   */
  public String registerAppId( Properties ov_props ) throws RemoteException;
  
  
  /**
   * Get the properties associated with the given application id
   */
  public Properties getRegisteredAppIdProperties( String app_id ) throws RemoteException;  
  
  
  /**
   * Sets the properties associated with the given application id
   */
  public Properties setRegisteredAppIdProperties( String app_id, 
                                                  Properties overwrite_props )
    throws RemoteException;  
  
  
  /**
   * Removes an application from the identifiers list
   */
  public void removeRegisteredAppId( String app_id ) throws RemoteException;
  
  
  /**
   * Returns a vector containing a list of all the registered identifiers
   */
  public Vector getRegisteredAppIds() throws RemoteException;
  
  
  /**
   * Sets the throttled domain properties in the server. Note that the throttled
   * domain properties will be added to the main server properties file in the
   * form of <id>=<count>,<id2>=<count>. The form of input is really neither
   * here nor there as it is stored as a <domain>=<command>,<domain2>=<command> form.
   * The command is hard coded to be preceeded by the String sleep=
   */
  public void setThrottledDomains( Properties newprops ) throws RemoteException;
  
  
  /**
   * Returns the throttled domain properties of this server
   */
  public Properties getThrottledDomains() throws RemoteException;
  
  
  /**
   * Return information about the bulk mail server jar distrubution. This
   * information consists of the jar names and their most current properties
   * once the file has been processed. Note that the information being 
   * returned is the most "server side" version of the file, not the most
   * current version. The most current version of the file cannot be
   * determined without complete analysis of the main directory structure,
   * and a complete analysis would be far more detailed than this kind of
   * information should be.
   */
  public Vector getUpdatedJars() throws RemoteException;
  
  
  /** 
   * Fires a server notification instruction 
   */
  public void fireServerNotification( String action, Properties notify_props )
    throws RemoteException;
  
  
  /**
   * Returns the complete list of resource groups from the server.
   * ResourceGroups are structured in a parent child hierarchy.
   */
  public Vector getAllResourceGroups() throws RemoteException;
  
  
  /**
   * Returns the list of all the resources on the server
   */
  public Vector getAllResource() throws RemoteException;
  
  
  /**
   * Returns the immediate sub groups for a resource group. If the 
   * group is null, treated as if this were the top node in the list
   */
  public Vector getResourceSubGroups( ResourceGroup parent_group )
    throws RemoteException;
  
  /**
   *  Create a group containment hierarchy (ala ldap)
   * 
   * @param group the containing group
   */
  public Vector getResourceSubGroupProxies( ResourceGroup group ) 
    throws RemoteException;
  
  
   /**
   *  Create a group containment hierarchy (ala ldap)
   * 
   * @param group the containing group
   */
  public Vector getResourceSubGroupProxiesAll( ResourceGroup group ) 
    throws RemoteException;
  
  
  /**
   * Returns a ResourceGroup by name
   */
  public ResourceGroup getResourceGroup( String resource_group_name ) 
    throws RemoteException;
  
  
  /**
   * Returns the resources objects in a Resource Group
   */
  public Vector getResourceGroupMembers( ResourceGroup group ) 
    throws RemoteException;
  
  
  /** 
   * Create a new Resource Group
   */
  public ResourceGroup createResourceGroup( ResourceGroup parent,
                                            String group_name )
    throws RemoteException;
  
  
  /**
   * Removes a resource group from the server. Removing a group also removes 
   * all the folders and files in that group
   */
  public void removeResourceGroup( ResourceGroup resourcegroup ) throws RemoteException;


  /**
   * Renames a resource group to a new name. A new resoucegroup instance
   * is returned as the resource group objects are, essentially, immutable
   */
  public ResourceGroup renameResourceGroup( ResourceGroup groupname, String newname ) 
    throws RemoteException;
  
  
  /**
   * A resource group can only move inside it's own resource type. Resource
   * types are found in the first part of the resource name.
   */
  public void moveResourceGroup( ResourceGroup source, ResourceGroup target )
    throws RemoteException;
  
  
  /**
   * Gets the standard properties for a resource
   */
  public Properties getResourceProperties( RemoteFile resource )
    throws RemoteException;
  
  
  /**
   *  Set the standard properties for a resource. Note that some
   *  of these property sets might trigger other actions on the 
   *  resource
   */
  public Properties setResourceProperties( RemoteFile resource, Properties updates )
    throws RemoteException;
  
  
  /**
   * Get a resource file object from the server
   */
  public RemoteFile getResourceFile( String resourcefilename ) throws RemoteException;
  
  
  /**
   * create a new resource file on the server. Data filename may be null, but
   * should be set to the name of the file if possible
   */
  public RemoteFile createResourceFile( ResourceGroup parent, 
                                        String new_name, 
                                        BulkEmailServerRemoteStream data )
    throws RemoteException;
  
  
  /**
   * Remove a resource file from the server
   */
  public void removeResourceFile( RemoteFile resourcefile ) throws RemoteException;
  
  
  /**
   *  Rename a resource file on the server.
   */
  public RemoteFile renameResourceFile( RemoteFile resourcefile, String newname ) 
    throws RemoteException;
  
  
  /**
   * Move a resource file to a new resource group
   */
  public RemoteFile moveResourceFile( ResourceGroup parent, RemoteFile resourcefile )
    throws RemoteException;
  
  
  /**
   * Update the stream in a resource file
   */
  public RemoteFile updateResourceFile( ResourceGroup parent, 
                                        String filename,
                                        BulkEmailServerRemoteStream data )
    throws RemoteException;
  
  
  /**
   * Update the stream in a resource file
   */
  public RemoteFile updateResourceFile( RemoteFile dest, 
                                        BulkEmailServerRemoteStream data )
    throws RemoteException;    
  
  
  
  /**
   * Sets how the client will load resource data. It should NEVER
   * be set to true if the client is launched in a separate JVM.
   */
  public void setResourceLoading( boolean loading ) throws RemoteException;
  
  
  /**
   * Sets how the client will load Rss Feed data. It should NEVER
   * be set to true if the client is launched in a separate JVM.
   */
  public void setRssLoading( boolean loading ) throws RemoteException;
  
  
  /**
   * Returns a resource group by its moniker
   */
  public ResourceGroup getResourceGroupByMoniker( String moniker ) 
    throws RemoteException;
  
  
  /**
   * Gets all the Rss Feed Definitions in the server
   */
  public Vector getRssFeedDefinitions() throws RemoteException;
  
  
  /**
   * Adds a new Rss Feed Defintion to the server
   */
  public void addRssFeedDefinition( RssFeedDefinition definition ) 
    throws RemoteException;
  
  /**
   * Removes a Rss Feed Defintion to the server
   */
  public void removeRssFeedDefinition( RssFeedDefinition definition ) 
    throws RemoteException;
  
  
  /**
   * Updates a Rss Feed Defintion to the server
   */
  public void updateRssFeedDefinition( RssFeedDefinition definition ) 
    throws RemoteException;
  
  
  /**
   * Gets a new Rss Feed Defintion from the server
   */
  public RssFeedDefinition newRssFeedDefinition() throws RemoteException;
  

  /**
   * Gets all the Rss Feed Items in the server
   */
  public Vector getRssFeedItems( String feed ) throws RemoteException;
  
  
  /**
   * Add new Rss Feed Item to a Feed
   */
  public void addRssFeedItem( String feed, RssItem new_item )
    throws RemoteException;
  
  
  /**
   * Returns true if an ASP interface can update a given archive
   */
  public boolean canUpdateFeed( String feed_name ) throws RemoteException;
  
  
  /**
   * Returns true if an ASP interface can update a given archive
   */
  public boolean canUpdateFeed( RssFeedDefinition feed ) throws RemoteException;
  
  
  /**
   * Gets a new Rss Feed Item from the server. This is tricky as
   * there is not always a broadcast object associated with the
   * item object. Assume that for this instance, any broadcast 
   * should be lazy loaded in the item itself
   * 
   */
  public RssItem newRssFeedItem( String feed, BulkEmailBroadcast bro ) 
    throws RemoteException;
  
  
  /** 
   * Get a new Rss Feed Item by its guid
   */
  public RssItem getRssFeedItem( String feed_name, String guid ) throws RemoteException;
  
  
  /**
   * Updates the Rss Feed Item Properties
   */
  public RssItem updateRssFeedItem( String feed_name, RssItem update_me ) throws RemoteException;
  
  
  /**
   * Removes the RssFeedItem from the feed
   */
  public void deleteRssFeedItem( RssFeedDefinition definition, RssItem deleteme )
    throws RemoteException;
  
  
  /**
   * Calling this method gets the current feed index for a 
   * given feed name. The Feed Index is the object that should 
   * be used to build a static RSS 2.0 feed page for a given
   * locale.
   * 
   * This method can be fairly slow as most feeds are cached
   * in temporary web space for a given LOCALE. It takes a 
   * while to build the file, and a shorter period to send
   * it accross the wire.
   * 
   * To use this method for RSS broadcast, use the URL that 
   * points to the end of the file. This is returned during
   * this method in the X-BULKEMAIL-3 header field.
   */
  public BulkEmailServerRemoteStream getRssFeed( String feed_name, String canonical_name ) 
    throws RemoteException;
  
  /**
   * Calling this method gets the current feed index for a 
   * given feed name. The Feed Index is the object that should 
   * be used to build a static RSS 2.0 feed page for a given
   * locale.
   * 
   * This method can be fairly slow as most feeds are cached
   * in temporary web space for a given LOCALE. It takes a 
   * while to build the file, and a shorter period to send
   * it accross the wire.
   * 
   * To use this method for RSS broadcast, use the URL that 
   * points to the end of the file. This is returned during
   * this method in the X-BULKEMAIL-3 header field.
   */
  public BulkEmailServerRemoteStream getCachedRssFeed( String feed_name, String canonical_name ) 
    throws RemoteException;
  
  /**
   * Gets the summary of a given Rss feed definition
   */
  public RssFeedSummary getRssFeedSummary( RssFeedDefinition feed_def )
    throws RemoteException;
  
  
  /**
   * Gets a recent RssFeed Definition
   */
  public RssFeedDefinition getRssFeedDefinition( String feed_name ) throws RemoteException;
  
  
  /**
   * Gets a recent RssFeed Definition by name
   */
  public RssFeedDefinition getRssFeedByName( String name ) throws RemoteException;
  
  
  /**
   * Returns a list of wap drivers to use in an ASP app
   */
  public Vector getWapDrivers() throws RemoteException;
  
  
  /**
   * This method returns all the broadcast resource identifiers
   * that will be affected by the deletion of this resource. These
   * identifiers can then be used to make sure that any changes 
   * for which these identifiers are crucial can be recorded.
   * 
   * This should be used before a delete method is called. This method
   * does not actually do anything to the server.
   */
  public Vector getDeleteAffectedFeedItems( String feed_id ) 
    throws RemoteException;
  
  
  /**
   * Proceeds with the deletion of the affected feed items. Once this
   * happens, there is no way to undo it, although we should be
   * able to use the data to automatically re-run the broadcast.
   */
  public void deleteFeedItems( Vector broadcast_props ) 
    throws RemoteException;
  
  
  /**
   * Gets the context list
   */
  public Vector getMABusinessContexts() 
    throws RemoteException;
  
  
  /**
   * Gets the export definitions for a given context
   */
  public Vector getMAExportDefinitions( String context )
    throws RemoteException;
  
  
  /**
   * Returns the user level
   */
  public int getUserLevel() throws RemoteException;
  
  
  /**
   * Return the master feed index page. This can be done efficiently
   * by using the locale
   */
  public BulkEmailServerRemoteStream getFeedIndexPage( Locale l, String id ) 
    throws RemoteException;
  
  
  /**
   * Return the master feed index page. This can be done efficiently
   * by using the locale
   */
  public BulkEmailServerRemoteStream getCachedFeedIndexPage( Locale l, String id ) 
    throws RemoteException;
  
  
  /**
   * Returns the ticket status for a given ticket id
   */
  public String getCITicketStatus( String ticket_id, boolean leave_open )
    throws RemoteException;

  
  /**
   * Posts a contact response to server
   */
  public String postCIContactData( String contact_id, String contact_name )
    throws RemoteException;
  
  
  /**
   * Posts a ticket response to the server
   */
  public String postCIResponseData( String ticket_id, String contact_name )
    throws RemoteException;
  
  /**
   * Gets the level of authorization for a user
   */
  public int getAuthLevel() throws RemoteException;
  
  /**
   * Gets a server property, or the default value if it is not set
   */
  public String getServerProperty( String key, String default_value )
    throws RemoteException;
  
  /**
   * Gets the user object associated with the session
   */
  public BulkEmailServerUsers getBulkEmailServerUsers() throws RemoteException;
  
}
