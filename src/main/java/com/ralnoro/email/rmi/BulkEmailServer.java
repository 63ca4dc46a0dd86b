package com.ralnoro.email.rmi;

import com.ralnoro.email.contenteditor.client.RecipientCellDO;
import com.ralnoro.email.contenteditor.client.RecipientRowDO;
import com.ralnoro.email.contenteditor.client.RecipientTableDO;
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
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Generic mailer server interface.
 */

public interface BulkEmailServer extends Remote
{
/**
 * Creates a new email broadcast entry.
 *
 * @param type the broadcast type
 * @return the broadcast.
 */
public BulkEmailBroadcast
    newEmailBroadcast(int type)
 throws RemoteException;

/**
 * Removes group and all associated broadcasts.
 *
 * @param group the group to remove.
 */
public void
    removeGroup(BulkEmailBroadcastGroup group)
 throws RemoteException;

/**
 * Moves a broadcast to a new group.
 *
 * @param target a proxy representing the target.
 * @param broadcast the broadcast.
 */
public void
    moveBroadcast(BulkEmailBroadcastGroup target, BulkEmailBroadcast broadcast)
 throws RemoteException;

/**
 * Moves a group.
 *
 * @param target a proxy representing the target.
 * @param group the group to move.
 */
public void
    moveGroup(BulkEmailBroadcastGroup target, BulkEmailBroadcastGroup group)
 throws RemoteException;

/**
 * Creates a group.
 *
 * @param parent the parent group.
 * @param name the name of the group.
 * @return an object representing the group.
 * @exception RemoteException thrown if a RMI error occurs.
 */
public BulkEmailBroadcastGroup
    createGroup(BulkEmailBroadcastGroup parent, String name)
 throws RemoteException;

/**
 * Renames a group.
 *
 * @param name the new name of the group
 * @param group the group to rename
 * @exception RemoteException thrown if a RMI error occurs.
 */
public void
    renameGroup(BulkEmailBroadcastGroup group, String name)
 throws RemoteException;

/**
 * Returns a list containing proxies of all the subgroups with this parent.
 *
 * @param the proxy representing the parent.
 * @return a vector of grouo proxies.
 */
public Vector
    getSubGroups(BulkEmailBroadcastGroup parent)
 throws RemoteException;

/**
 * Returns a list containing proxies of all the groups.
 *
 * @return a vector of grouo proxies.
 */
public Vector
    getAllGroups()
 throws RemoteException;

/**
 * Returns a list containing proxies of all the subgroups with this parent.
 *
 * @param the proxy representing the parent.
 * @return a vector of proxies.
 */
public Vector
    getSubGroupProxies(BulkEmailBroadcastGroup parent)
 throws RemoteException;

/**
 * Returns a list containing proxies of all the groups and emails.
 *
 * @return a list of grouo proxies.
 */
public List
    getAllGroupsAndBroadcasts()
 throws RemoteException;

/**
 * Returns all the broadcasts/reports for the specified group.
 *
 * @param parent the group to query.
 * @return a list of proxies.
 */
public List
    getBroadcastForGroup(BulkEmailBroadcastGroup parent)
 throws RemoteException;

/**
 * Creates a new email broadcast entry.
 *
 * @param group if being created in a group, the group.
 * @param history the broadcast object.
 * @return the name for tracking the broadcast.
 */
public String
    createEmailBroadcast(BulkEmailBroadcastGroup group, BulkEmailBroadcast history)
 throws RemoteException;

/**
 * removes email broadcast entries.
 *
 * @param name if provided, names a single broadcast to remove.
 * @return the number of entries removed.
 */
public int
    removeEmailBroadcast(String name)
 throws RemoteException;

/**
 * test for broadcast existence.
 *
 * @param name the broadcast name. 
 * @return true if the name is present.
 */
public boolean
    broadcastExists(String name)
 throws RemoteException;

/**
 * test for rss  existence.
 *
 * @param name the rss feed name.
 * @return true if the name is present.
 */
public boolean
    feedExists(String name)
 throws RemoteException;

/**
 * test for broadcast existence.
 *
 * @param parent the parent group 
 * @param name the broadcast name. 
 * @return true if the name is present.
 */
public boolean
    broadcastExists(BulkEmailBroadcastGroup parent, String name)
 throws RemoteException;

/**
 * Retrieves current email broadcast entries.
 *
 * @return a vector containing email broadcast proxies.
 */
public Vector
    getEmailBroadcasts()
 throws RemoteException;

/**
 * Retrieves email broadcasts for a group.
 *
 * @return a vector containing email broadcast proxies.
 */
public Vector
    getEmailBroadcasts(long group)
 throws RemoteException;

/**
 * Retrieves current email broadcast group members.
 *
 * @param group the group.
 * @return a vector containing email broadcast proxies.
 */
public Vector
    getGroupMembers(BulkEmailBroadcastGroup group)
 throws RemoteException;

/**
 * Executes an EmailBroadcast on the email server.
 *
 * @param history the broadcast to execute.
 * @param stream Stream interface to which logging goes.
 */
public void
    executeEmailBroadcast(BulkEmailBroadcast history, BulkEmailServerRemoteStream stream)
 throws RemoteException;

/**
 * Returns a broadcast preview.
 *
 * @param history the broadcast to preview.
 * @param key the key to preview.
 * @param stream stream for content.
 */
public void
    previewEmailBroadcast(BulkEmailBroadcast history, String key, BulkEmailServerRemoteStream stream)
 throws RemoteException;

/**
 * Returns a broadcast preview.
 *
 * @param history the broadcast to preview.
 * @param key the key to preview.
 * @param stream stream for content.
 * @param flags PREVIEW_HEADER and PREVIEW_BODY as appropriate.
 */
public void
    previewEmailBroadcast(BulkEmailBroadcast history, String key, BulkEmailServerRemoteStream stream, int flags)
 throws RemoteException;

/**
 * Returns preview information.
 *
 * @param id the id of the broadcast in the history table.
 * @param key the key to use in the preview
 * @param stream content stream.
 */
public void
    previewEmailBroadcast(String id, String key, BulkEmailServerRemoteStream stream)
 throws RemoteException;

/**
 * Returns preview information.
 *
 * @param id the id of the broadcast in the history table.
 * @param key the key to use in the preview
 * @param stream content stream.
 * @param flags PREVIEW_HEADER and PREVIEW_BODY as appropriate.
 */
public void
    previewEmailBroadcast(String id, String key, BulkEmailServerRemoteStream stream, int flags)
 throws RemoteException;

/**
 * Executes an email broadcast.
 *
 * @param id the id of the broadcast in the history table.
 * @return an object to track the broadcast.
 */
public BulkEmailJob
    executeEmailBroadcast(String id)
 throws RemoteException;


/**
 * Executes an email broadcast.
 *
 * @param broadcast broadcast object.
 * @return an object to track the broadcast.
 */
public BulkEmailJob
    executeEmailBroadcast(BulkEmailBroadcast broadcast)
 throws RemoteException;

/**
 * Returns a broadcast preview.
 *
 * @param id the id of the broadcast in the history table.
 * @param key the key to preview.
 * @return an object to track the broadcast.
 */
public BulkEmailJob
    previewEmailBroadcast(String id, String key)
 throws RemoteException;

/** 
 * Executes a broadcast in preview mode.
 *
 * @param history broadcast to process
 * @param key key to process.
 * @return a job id to track the broadcast.
 */

public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast history, String key)
 throws RemoteException;

 /** 
  * Executes a broadcast in preview mode.
  *
  * @param history broadcast to process
  * @param key key to process.
  * @param flags PREVIEW_HEADER and PREVIEW_BODY as appropriate.
  * @return an object to track the broadcast.
  */
  
 public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast history, String key, int flags)
  throws RemoteException;
/**
 * Cancels a running job.
 *
 * @param id the job to cancel
 */
public int
    cancelEmailBroadcast(BulkEmailJob id)
 throws RemoteException;

/**
 * Pause server.
 */
public int
    pauseServer()
 throws RemoteException;

/**
 * Resume server.
 */
public int
    resumeServer()
 throws RemoteException;

/**
 * Stops the server.
 */
public int
    stopServer()
 throws RemoteException;

/**
 * Returns the current state of the server.
 *
 * @return the current state.
 */
public BulkEmailServerState
    getServerStatus()
 throws RemoteException;

/**
 * Fetches the set of gateways from the server.
 *
 * @return a vector of BulkEmailSMSGateway objects
 */
public Vector getSMSGateways()
 throws RemoteException;

/**
 * Adds a listener for breadcast lock events.
 *
 * @param listener the listener
 */
public void
    addLockListener(BroadcastLockListener listener)
 throws RemoteException;

/**
 * Removes a lock listener
 *
 * @param listener the listener
 */
public void
    removeLockListener(BroadcastLockListener listener)
 throws RemoteException;

/**
 * Adds a listener for break notifications.
 *
 * @param listener listener.
 */
public void
    addServerListener(BulkEmailServerListener listener)
 throws RemoteException;

/**
 * Removes a break listener.
 *
 * @param listener listener.
 */
public void
    removeServerListener(BulkEmailServerListener listener)
 throws RemoteException;

/**
 * Returns home directory of email server.
 *
 * @return server home directory.
 */
public String
    getServerHome()
 throws RemoteException;

/**
 * Returns current email log file.
 *
 * @return name of log file.
 */
public String
    getLogFile()
 throws RemoteException;

/**
 * Returns the log file of a broadcast.
 *
 * @param bid the broadcast id
 * @return name of log file.
 */
public String
    getBroadcastLogFile(String bid)
 throws RemoteException;

/**
 * Returns the response audit file of a broadcast.
 *
 * @param bid the broadcast id
 * @return name of log file.
 */
public String
    getBroadcastAuditFile(String bid)
 throws RemoteException;

/**
 * Gets connection info for the server.
 *
 * @return connection info.
 */
public BulkEmailServerConnectionInfo
    getConnectionInfo()
 throws RemoteException;

/**
 * Returns a stream to the email log.
 *
 * @return a stream.
 */
public BulkEmailServerRemoteStream
    getLogStream()
 throws RemoteException;

/** 
 * Returns a remote stream based on a file name
 *
 * @param path the name of the file to get.
 * @return a stream to the given file.
 */
public BulkEmailServerRemoteStream
    getServerStream(String path)
 throws RemoteException;

/**
 * Returns a stream to a broadcast log.
 *
 * @param id broadcast id.
 * @return a stream to the log
 */
public BulkEmailServerRemoteStream
    getBroadcastLogStream(String id)
 throws RemoteException;

/**
 * Returns a stream to a broadcast audit file.
 *
 * @param id broadcast id.
 * @return a stream to the audit file
 */
public BulkEmailServerRemoteStream
    getBroadcastAuditStream(String id)
 throws RemoteException;

/**
 * Gets a group that contains this broadcast.
 *
 * @param id the id of the broadcast
 * @return group if found, otherwise null.
 */
public BulkEmailBroadcastGroup
    getGroupByMoniker(String id)
 throws RemoteException;

/**
 * Sets the description for a group.
 *
 * @param group the group.
 * @param description the new description
 */
public void
    setGroupDescription(BulkEmailBroadcastGroup group, String description)
 throws RemoteException;

/** 
 * Returns the specified server-based broadcast group.
 *
 * @param name the group name.
 * @return the group, if found.
 */
public BulkEmailBroadcastGroup
    getBroadcastGroup(String name)
 throws RemoteException;

/** 
 * Returns the specified server-based broadcast.
 *
 * @param name the broadcast name.
 * @return the broadcast, if found.
 */
public BulkEmailBroadcast
    getBroadcast(String name)
 throws RemoteException;

/**
 * Returns a list of broadcasts for a client id (either aap or client).
 *
 * @param id the id to scan for
 * @return a vector of zero or more broadcasts
 */
public Vector
    getAppBroadcasts(String id)
 throws RemoteException;

/** 
 * Updates specified blast.
 *
 * @param blast the broadcast, if found.
 */
public void
    updateBroadcast(BulkEmailBroadcast blast)
 throws RemoteException;

/**
 * Return the in-memory configuration object for the server.
 *
 * @return the configuration object
 */
public BulkEmailServerConfig
    getConfigObject()
 throws RemoteException;

/**
 * Return the in-memory configuration object for the server.
 *
 * @param preservePassword preserve passwords when set.
 * @return the configuration object
 */
 public BulkEmailServerConfig
    getConfigObject(boolean preservePassword)
 throws RemoteException;
 
/**
 * Updates the in-memory version of the configuration.
 *
 * @param config
 */

public void
setConfigObject(BulkEmailServerConfig config)
throws RemoteException;

/**
 * Updates the in-memory version of the configuration.
 *
 * @param config the properties being set.
 */
public void
setServerProperties(Properties config)
throws RemoteException;

/**
 * List the columns in a table supplied through a data provider.
 *
 * @param prov the provider
 * @param tableName the table name
 * @return a Vector of column/type pairs
 */
 
public Vector
getTableColumns(BulkEmailDataProvider prov, String tableName)
throws RemoteException;

/**
 * Tests a data provider.
 *
 * @param prov the provider
 * @return true if it was able to be tested.
 */
 
public boolean
testProvider(BulkEmailDataProvider prov)
throws RemoteException;

/**
 * Tells whether the caller may update.
 *
 * @return true if updates are allowed.
 */
public boolean
canUpdate()
throws RemoteException;

/**
 * Gets a list of the threads in the server.
 *
 * @return a list of the threads.
 */
public Vector getThreadList() throws RemoteException;

/**
 * Sets a server listener for a particular thread.
 *
 * @param ln a server listener for a thread.
 */
public void addThreadListener(BulkEmailServerThreadListener ln) throws RemoteException;

/**
 * Removes a server listener for a particular thread.
 *
 * @param ln a server listener for a thread.
 */
public void removeThreadListener(BulkEmailServerThreadListener ln) throws RemoteException;
 
/**
 * Called to request that the server handle bounce report mails from a set of servers. 
 * The parameter in this call is just an enable.
 *
 * @param b takes the value true to indicate that the server should check for and process bounces.
 */
public void processBounces(boolean b) 
throws RemoteException;
 
/**
 * Fetches the configuration object for a BounceProcessor.
 *
 * @return a copy of the in-memory object.
 */
public BulkEmailBounceConfig getBounceConfigObject() 
throws RemoteException;
 
/**
 * Updates the in-memory version of the bounce processor configuration.
 * 
 * @param c the configuration object for the bounce processor.
 */
 
public void setBounceConfigObject(BulkEmailBounceConfig c) 
throws RemoteException;

/**
 * Gets the time of the server build
 *
 * @return the build date.
 */
public String getServerBuildDate() 
throws RemoteException;
 
/**
 * Gets the server version.
 *
 * @return the version number.
 */
public String getServerVersion() 
throws RemoteException;
 
/**
 * Returns the manager for the server security profiles.
 *
 * @return the security manager.
 */
public BulkEmailServerSecurityMgr getSecurityManager()
throws RemoteException;

/**
 * Returns the asp provider manager.
 *
 * @return the asp provider manager.
 */
public AspProviderManager getAspProviderManager()
throws RemoteException;
 
/**
 * Returns the manager for the server security profiles restricted to a level.
 *
 * @param level 
 * @return the security manager.
 */
public BulkEmailServerSecurityMgr getSecurityManager(int level)
throws RemoteException;
 
/**
 * Returns the manager for the server schedules.
 *
 * @return the schedule manager.
 */
public ScheduleManager getScheduleManager()
throws RemoteException;
 
/**
 * Returns the manager for the server schedules, restricted to a level.
 *
 * @param level
 * @return the schedule manager.
 */
public ScheduleManager getScheduleManager(int level)
throws RemoteException;

/**
 * Gets an interface to the channel for dealing with responses from sessions.
 *
 * @return the response channel
 */
public BulkEmailResponseChannel getResponseChannel()
throws RemoteException;

/**
 * Trims history records for all broadcasts.
 *
 */
public void
cleanupLogs()
throws RemoteException;

/**
 * Triggers the NotificationManager to start processing XML responses
 * (this assumes the NotificationManager has been configured to use it).
 */
public void
startXMLResponseProcessing()
throws RemoteException;

/** 
 * Stops the XML response processing process that was earlier started with a call to
 * startXMLResponseProcessing().
 *
 * @return A stream pointing to the notification manager statistics file.
 */
public BulkEmailServerRemoteStream
stopXMLResponseProcessing()
throws RemoteException;

/** 
 * Obtain an edit lock on a broadcast.
 *
 * @param history the broadcast to lock.
 * @param lockOwner the owner of the lock.
 */
 
public void
getEditLock(BulkEmailBroadcast history, String lockOwner)
throws RemoteException;

/** 
 * Releases an edit lock on a broadcast.
 *
 * @param history the broadcast to unlock.
 */
 
public void
releaseEditLock(BulkEmailBroadcast history)
 throws RemoteException;

/** 
 * Obtain an edit lock on a file object.
 *
 * @param file the file to lock.
 * @param lockOwner the owner of the lock.
 */
 
public void
getEditLock(RemoteFile file, String lockOwner)
throws RemoteException;

/** 
 * Releases an edit lock on a file.
 *
 * @param file the file to unlock.
 */
 
public void
releaseEditLock(RemoteFile file)
 throws RemoteException;


/**
 * Returns a vector containing the audit records for a particular broadcast.
 *
 * @param id the id of the broadcast
 * @return a vector of zero or more audit records (attached as extensions)
 */
 
public Vector
getHistoryRecords(String id)
throws RemoteException;

/**
 * Returns a vector containing all the audit records for a particular broadcast.
 *
 * @param id the id of the broadcast
 * @return a vector of zero or more audit records (attached as extensions)
 */
 
public Vector
getAllHistoryRecords(String id)
throws RemoteException;


/**
 * Returns the history report data for a particular broadcast.
 *
 * @param hist the history to report on
 * @return the report data
 */
 
public HistoryReportData
getHistoryReportData(BulkEmailBroadcast hist)
throws RemoteException;

/** 
 * Returns the history report data for a particular broadcast.
 *
 * @param id the id of the broadcast
 * @return the report data
 */
 
public HistoryReportData
getHistoryReportData(String id)
throws RemoteException;

/**
 * Returns the history report data for a particular broadcast.
 *
 * @param hist the history to report on
 * @param collectorId a filter for the collector.
 * @return the report data
 */
 
public HistoryReportData
getHistoryReportData(BulkEmailBroadcast hist, String collectorId)
throws RemoteException;

/** 
 * Gathers a list of the response collectors for a particular broadcast.
 *
 * @param id the id of the broadcast
 * @return a vector of zero or more strings
 */
 
public Vector
getResponseCollectors(String id)
throws RemoteException;

/** 
 * Gets the contents of the XML-based history record.
 *
 * @param id the id
 * @return a stream of the document, null if not present.
 */
 
public BulkEmailServerRemoteStream
getHistoryXML(String id)
throws RemoteException;

/** 
 * Gets the contents of a process history XSL file for a broadcast.
 *
 * @param id the id
 * @return a stream of the document, null if not present.
 */
 
public BulkEmailServerRemoteStream
getHistorySummary(String id)
throws RemoteException;

/** 
 * Gets the contents of a process history XSL file for a broadcast.
 *
 * @param locale the locale
 * @param encoding the encoding
 * @param id the id
 * @return a stream of the document, null if not present.
 */
 
public BulkEmailServerRemoteStream
getHistorySummary(Locale locale, String encoding, String id)
throws RemoteException;

/** 
 * gets collection of EmailSummaryView objects from the server.
 *
 * @return a vector of views.
 */
 
public Vector
getSummaryViews()
throws RemoteException;

/** 
 * Renames a summary view.
 *
 * @param rec the view to rename.
 * @param name the new name
 */
 
public void
renameSummaryView(EmailSummaryView rec, String name)
throws RemoteException;

/** 
 * Removes summary view.
 *
 * @param rec the view to remove
 */
 
public void
removeSummaryView(EmailSummaryView rec)
throws RemoteException;

/** 
 * Replaces contents of a view.
 *
 * @param rec the view to update.
 * @param stream the stream for replacement.
 */
 
public void
updateSummaryView(EmailSummaryView rec, BulkEmailServerRemoteStream stream)
throws RemoteException;

/** 
 * Creates a summary view.
 *
 * @param id the name of the summary view.
 */
 
public EmailSummaryView
createSummaryView(String id, BulkEmailServerRemoteStream stream)
throws RemoteException;

/** 
 * Gets the contents of the rich email template.
 *
 * @return a stream of the document, null if not present.
 */
 
public BulkEmailServerRemoteStream
getSummaryTemplate(String name)
throws RemoteException;

/** 
 * Gets the contents of a quick preview.
 *
 * @param id the id
 * @param name the address to preview.
 * @return a stream of a zip file, null if not present.
 */
 
public BulkEmailServerRemoteStream
getQuickPreview(String id, String name)
throws RemoteException;

/** 
 * Gets the contents of a quick preview.
 *
 * @param id the id
 * @param name the address to preview.
 * @param encoding the encoding passed to the server
 * @return a stream of a zip file, null if not present.
 */
 
public BulkEmailServerRemoteStream
getQuickPreview(String id, String name, String encoding)
throws RemoteException;
 
/**
 * Closes the server.
 */

public void close()
throws RemoteException;

/** 
 * Gets a list of client connections that have registered.
 *
 * @return a vector of one or more connections.
 */
 
public Vector getClientConnections()
throws RemoteException;

/** 
 * Tells the server to hold.
 */
 
public void hold()
throws RemoteException;

/** 
 * Gets the connection manager from the server.
 *
 * @return the connection manager instance
 */

 public JDBCNamedConnectionManager
 getConnectionManager()
 throws RemoteException;

/** 
 * Changes the password of a connected user.
 *
 * @param username the username of the user
 * @param newpw the new password
 */

 public void
 changePassword(String username, String newpw)
 throws RemoteException;

 /** 
  * Obtains a copy of the distribution lists currently defined on the server.
  *
  * @return a vector of lists.
  *
  */

public Vector
getDistributionLists()
throws RemoteException;

 /** 
  * Returns the specified distribution list.
  *
  * @param name the name of the list.
  * @return the list specified, otherwise null.
  *
  */

public DistributionList
getDistributionList(String name)
throws RemoteException ;

/** 
 * Obtains a copy of the distribution lists currently defined on the server.
 *
 * @param groupId, id of group from repository, -1 means all lists.
 * @return a vector of lists.
 *
 */

public Vector
getDistributionLists(long groupId)
throws RemoteException;

 /** 
  * Sets the resident list of distribution lists on the server.
  *
  * @param v a vector containing one or more distribution lists.
  *
  */

public void
setDistributionLists(Vector v)
throws RemoteException;

/** 
 * Returns the properties of the contained server.
 *
 * @return the default server properties
 *
 */
public Properties
getServerProperties()
throws RemoteException;

/** 
 * Returns a list of registered application identifiers
 *
 * @return the list of applications
 *
 */
public Vector
getApplicationIdentifiers()
throws RemoteException;

/**
 * Performs a simple HTML parse to look for things that may affect the recipient of the data,
 * including posting forms and dynamic pages.
 *
 * @param s a stream containing the HTML code to parse
 */
public void validateBroadcastHTML(BulkEmailServerRemoteStream s)
throws RemoteException;

/** 
 * Obtains a copy of the preview lists currently defined on the server.
 *
 * @return a vector of lists.
 *
 */

public Vector
getPreviewLists()
throws RemoteException;

 /** 
  * Sets the resident list of lists on the server.
  *
  * @param v the list of preview lists.
  *
  */

public void
setPreviewLists(Vector v)
throws RemoteException;

 /** 
  * Produce a url for given group or whole group tree, based on base url given amd group(s) data
  *
  * @param baseURL url to use as prefix for group reportURL
  * @param group top level group to process
  */

public String
getGroupReportURL(String baseURL, BulkEmailBroadcastGroup group)
throws RemoteException;

/**
 * Decodes an XML based response assumed to come from the supplied aspProvider
 */
public String
decodeAspResponse(String response, String aspId)
throws RemoteException;

/**
 * Genericly accesses server methods.
 */
public Object
invokeRemoteMethod(String method, String signature, Vector vtArguments, Vector vtArgTypes)
throws RemoteException;

/**
 * Set properties for a group
 * @param properties to set on the group
 * @return group
 */
public BulkEmailBroadcastGroup
setGroupProperties(BulkEmailBroadcastGroup group, Properties properties)
throws RemoteException; 

/**
 * Set properties for a feed
 * @param feedDef feed definition
 * @param properties to set on the feed
 * @return feed definition
 */
public RssFeedDefinition
setFeedDefinitionProperties(RssFeedDefinition feedDef, Properties properties)
throws RemoteException; 

/**
 * Register an application id
 * @param properties of the thing registering itself (if applicable)
 */
public String
registerAppId(Properties appProperties)
throws RemoteException;

/**
 * Get properties for an app
 * @param appId, applications id
 */
public Properties
getRegisteredAppIdProperties(String appId)
throws RemoteException; 

/**
 * Set properties for an app
 * @param properties to set on the app
 * @param appId, id of app to set
 * @return The final properties
 */
public Properties
setRegisteredAppIdProperties(String appId, Properties appProperties)
throws RemoteException; 

/**
 * Remove a registered id
 * @param id the app id
 */
public void
removeRegisteredAppId(String id)
throws RemoteException;

/**
 * Returns the current set of registered app ids.
 */
public Vector
getRegisteredAppIds()
throws RemoteException;

/**
 * Sets the set of domains subject to throttling.
 */
public void
setThrottledDomains(Properties p)
throws RemoteException;

/**
 * Gets the set of domains subject to throttling.
 */
public Properties
getThrottledDomains()
throws RemoteException;

/**
 * Check if any jars have been updated/added since last start.
 * Returns a list of updated and added jars.
 */
public Vector
getUpdatedJars()
throws RemoteException;

/**
 * Fire a server notification with some info in it.
 * @param type of event
 * @param properties associated with event
 */
public void
fireServerNotification(String type, Properties p)
throws RemoteException;

/**
 * Gets all resource groups.
 * @return VT of resource groups.
 */
public Vector
getAllResourceGroups()
throws RemoteException;

/**
 * Gets all resources.
 * @return all files
 */
public Vector
getAllResource()
throws RemoteException;

/**
 * Gets the subgroups of a resource group.
 * @return VT of resource groups.
 */
public Vector
getResourceSubGroups(ResourceGroup parent)
throws RemoteException;

/**
 * Returns a list containing proxies of all the subgroups with this parent.
 *
 * @param the proxy representing the parent.
 * @return a vector of proxies.
 */
public Vector
getResourceSubGroupProxies(ResourceGroup parent)
throws RemoteException;

/**
 * Returns a list containing proxies of all the subgroups with this parent.
 *
 * @param the proxy representing the parent.
 * @return a vector of proxies.
 */
public Vector
getResourceSubGroupProxiesAll(ResourceGroup parent)
throws RemoteException;

/**
 * Looks up one resource group by a String id. getResourceGroupByMoniker also takes a String named
 * id, but the two are separate lookups, so do not assume their keys are interchangeable.
 */
public ResourceGroup
getResourceGroup(String id)
throws RemoteException;

/**
 * Returns a list containing proxies of all the group members.
 *
 * @param the proxy representing the parent.
 * @return a vector of proxies.
 */
public Vector
getResourceGroupMembers(ResourceGroup parent)
throws RemoteException;

/**
 * Creates a new group.
 *
 * @param the parent
 * @param name the name of the new group
 */
public ResourceGroup
createResourceGroup(ResourceGroup rg, String name)
throws RemoteException;

/**
 * Removes a group.
 *
 * @param the group
 */
public void
removeResourceGroup(ResourceGroup rg)
throws RemoteException;

/**
 * Renames a group
 *
 * @param the group
 * @param name the name of the group
 */
public ResourceGroup
renameResourceGroup(ResourceGroup rg, String name)
throws RemoteException;

/**
 * Moves a group to a different location
 *
 * @param the source
 * @param the dest
 */
public void
moveResourceGroup(ResourceGroup source, ResourceGroup destination)
throws RemoteException;

/**
 * Returns the properties of a resource
 * @param rf resource file
 * @return Properties
 */
public Properties
getResourceProperties(RemoteFile rf)
throws RemoteException;

/**
 * Sets the properties of a resource
 * @param rf resource file
 * @return Properties
 */
public Properties
setResourceProperties(RemoteFile rf, Properties p)
throws RemoteException;

/**
 * Returns a resource object contains a stream
 *
 * @param name the resource name.
 * @return the resource file.
 */
public RemoteFile
getResourceFile(String name)
throws RemoteException;

/**
 * Add a resource to a group
 * @param parent group
 * @param path of new file
 * @param stream stream to RMI
 */
public RemoteFile
createResourceFile(ResourceGroup rg, String contentType, String name, BulkEmailServerRemoteStream brs)
throws RemoteException;

/**
 * Add a resource to a group, with no description
 * @param parent group
 * @param new_name path of new file
 * @param data stream to RMI
 */
public RemoteFile
createResourceFile(ResourceGroup parent, String new_name, BulkEmailServerRemoteStream data)
throws RemoteException;

/**
 * Remove a resource from a group
 * @param rf the file to remove
 */
public void
removeResourceFile(RemoteFile rf)
throws RemoteException;

/**
 * Rename a resource
 * @param rf RemoteFile
 * @param name string
 */
public RemoteFile
renameResourceFile(RemoteFile rf, String name)
throws RemoteException;

/**
 * Move a resource
 * @param destination group
 * @param rf RemoteFile to move
 */
public RemoteFile
moveResourceFile(ResourceGroup rg, RemoteFile rf)
throws RemoteException;

/**
 * Update a resource file
 * @param destination group
 * @param name string
 * @param stream stream to RMI
 */
public RemoteFile
updateResourceFile(ResourceGroup rg, String name, BulkEmailServerRemoteStream brs)
throws RemoteException;

/**
 * Update a resource file
 * @param rf dest file
 * @param stream stream to RMI
 */
public RemoteFile
updateResourceFile(RemoteFile rf, BulkEmailServerRemoteStream brs)
throws RemoteException;

/**
 * SetResourceLoading
 * @param bool the loading flag
 */
public void
setResourceLoading(boolean bool)
throws RemoteException;

/**
 * SetRssLoading
 * @param bool the loading flag
 */
public void
setRssLoading(boolean bool)
throws RemoteException;

/**
 * Gets a resource group by its moniker.
 * @param id the moniker
 */
public ResourceGroup
getResourceGroupByMoniker(String id)
throws RemoteException;

/**
 * Get RSS feeds
 */
public Vector
getRssFeedDefinitions()
throws RemoteException;

/**
 * Add a single feed
 * @param RssFeedDefinition feed definition to add
 */
public void
addRssFeedDefinition(RssFeedDefinition rfd)
throws RemoteException;

/**
 * Remove RSS feeds
 * @param RssFeedDefinition feed to remove
 */
public void
removeRssFeedDefinition(RssFeedDefinition rfd)
throws RemoteException;

/**
 * Update feed def
 * @param RssFeedDefinition definition
 */
public void
updateRssFeedDefinition(RssFeedDefinition rfd)
throws RemoteException;

/**
 * Create new RssFeedDefinition
 * @return A new RssFeedDefinition
 */
public RssFeedDefinition
newRssFeedDefinition()
throws RemoteException;

/**
 * Get RSS feed items
 * @param RSS feed id
 */
public Vector
getRssFeedItems(String id)
throws RemoteException;

/**
 * Add RSS feed item
 * @param RSS feed id
 */

public void
addRssFeedItem(String id, RssItem item)
throws RemoteException;;

/**
 * Fetches update capabilities of the feed.
 * @param feedId
 */
public boolean
canUpdateFeed(String id) throws RemoteException;

/**
 * Fetches update capabilities of the feed.
 * @param feedId
 */
public boolean
canUpdateFeed(RssFeedDefinition feed) throws RemoteException;

/**
 * Creates a new feed item.
 * @param feedId
 * @param broadcast the broadcast for the item
 * @return RSSItem
 */
public RssItem
newRssFeedItem(String id, BulkEmailBroadcast broadcast) throws RemoteException;

/**
 * Fetches a feed item.
 * @param feedId
 * @param id of the feeds entry
 * @return RSSItem
 */
public RssItem
getRssFeedItem(String id, String itemId) throws RemoteException;

/**
 * Update feed item
 * @param feedId
 * @param RssItem to update
 */
public RssItem
updateRssFeedItem(String id, RssItem item) throws RemoteException;

/**
 * Delete a feed item
 * @param RssFeedDefinition
 * @param the items broadcast to delete
 */
public void
deleteRssFeedItem(RssFeedDefinition feedDef, RssItem item) throws RemoteException;

/**
 * Gets a RSS Feed
 * @param the RSS feed id
 * @param the format to return the feed
 * @return the RSS feed in the requested format
 */
public BulkEmailServerRemoteStream
getRssFeed(String id, String format) throws RemoteException;

/**
 * Gets a cached RSS Feed
 * @param the RSS feed id
 * @param the format to return the feed
 * @return a cached RSS feed
 */
public BulkEmailServerRemoteStream
getCachedRssFeed(String id, String format) throws RemoteException;

/**
 * Gets a summary of a RSS Feed
 * @param feedDef the feed definition
 * @return the feed summary
 */
public RssFeedSummary
getRssFeedSummary(RssFeedDefinition feedDef) throws RemoteException;

/**
 * Returns a shallow proxy to a feed definition.
 * @param id
 * @return
 */
public RssFeedDefinition
getRssFeedDefinition(String id)
throws RemoteException;

/**
 * Returns a shallow proxy to a feed definition.
 * @param id
 * @return
 */
public RssFeedDefinition
getRssFeedByName(String id)
throws RemoteException;
// WAP methods //////////////////////////////////////////////////////////////////////////////////

/**
 * Get a list of WAP/WDTP drivers to populate the driver combo box
 * @return a VT of driver objects.
 */
public Vector
getWapDrivers() throws RemoteException;
 
// RSS feed methods //////////////////////////////////////////////////////////////////////////////////
/**
 * Get the feed items affected by a delete
 * @param ids the ids to delete
 * @return the affected feed items
 * @exception RemoteException
 */
public Vector
getDeleteAffectedFeedItems(String ids)
	throws RemoteException;
	
	/**
	 * Delete feeds and feeds contents
	 * @param items feeds items
	 * @exception RemoteException
	 */
public void deleteFeedItems(Vector items)
	throws RemoteException;

// Migration / Export PACKAGE
/**
 * Returns a list of MaBusinessContext beans.
 * @return a vector of MaBusinessContext entries that are scoped by the current user.
 * @exception RemoteException thrown if a RMI error occurs.
 */
public Vector
getMABusinessContexts()
throws RemoteException;
 
/**
 * Returns a list of MaExportDefinition beans.
 * Will optionally filter all export definitions to on that match the passed in businessContext.
 * 
 * @param businessContextMoniker if not null, will optionally filter all export definitions to on that match the passed in businessContext.
 * @return a vector of MaExportDefinition entries that are scoped by the current user.
 * @exception RemoteException thrown if a RMI error occurs.
 */
public Vector
getMAExportDefinitions(String businessContextMoniker)
throws RemoteException;

/**
 * Returns a level as a plain int. getSecurityManager(int) and getScheduleManager(int) also take an
 * int named level, but nothing in this signature ties the two together. Check that the value fits
 * before passing it on.
 */
public int
getUserLevel() throws RemoteException;

/**
 * Gets a stream representing the feed index page.
 * @param locale an optional locale value for localization
 * @param feedId the id of the feed.
 * @return a stream representing the feed index page.
 * @exception RemoteException thrown if a RMI error occurs.
 */
public BulkEmailServerRemoteStream
	getFeedIndexPage(Locale locale, String feedId)
	throws RemoteException;

/**
 * Gets a cached stream representing the feed index page.
 * @param locale an optional locale value for localization
 * @param feedId the id of the feed.
 * @return a stream representing the feed index page.
 * @exception RemoteException thrown if a RMI error occurs.
 */
public BulkEmailServerRemoteStream
	getCachedFeedIndexPage(Locale locale, String feedId)
	throws RemoteException;

/**
 * Gets the contact integration status message.
 * @param statusTicket the status ticket from a contact import operation
 * @param allResponses boolean to return all responses
 * @return the contact integration status message
 * @exception RemoteException thrown if a RMI error occurs.
 */
public String
	getCITicketStatus(String statusTicket, boolean allResponses)
	throws RemoteException;

/**
 * Posts a contact data file to the integration service
 * @param db the logical name of the database to post to
 * @param dataFileName the contact data file name
 * @return the ticket to monitor for status
 * @exception RemoteException thrown if a RMI error occurs.
 */
public String
	postCIContactData(String db, String dataFileName)
	throws RemoteException;

/**
 * Posts a response data file to the integration service
 * @param db the logical name of the database to post to
 * @param dataFileName the contact data file name
 * @return the ticket to monitor for status
 * @exception RemoteException thrown if a RMI error occurs.
 */
public String
	postCIResponseData(String db, String dataFileName)
	throws RemoteException;

/**
 * Returns an int level with no declared range. This is a separate call from getUserLevel, and no
 * shared scale is declared for the two, so do not substitute one for the other.
 */
public int
getAuthLevel() 
throws RemoteException;

/**
 * Reads one server property by key. The caller supplies the fallback on every call, in the same
 * shape as Properties.getProperty(key, defaultValue). getServerProperties returns the whole set at
 * once instead.
 */
public String
getServerProperty(String key, String defaultValue)
throws RemoteException;

/**
 * Returns a BulkEmailServerUsers object. Whether the caller gets a copy or a remote reference
 * depends on that type, so do not assume local changes to it reach the server.
 */
public BulkEmailServerUsers
getBulkEmailServerUsers()
throws RemoteException;

/**
 * Fetches one page of recipient rows. page and pageSize travel as plain ints, so which values are
 * valid is decided on the server side. The caller's recipientRows, broadcastId and key are sent in
 * the same call. Every argument and the returned RecipientTableDO cross the RMI boundary, so their
 * classes must be serializable or exported remote objects. If the list is passed by value, changes
 * the server makes to it are not seen by the caller.
 */
public RecipientTableDO
getRecipientTable(int page, int pageSize, List<RecipientRowDO> recipientRows, String broadcastId, String key)
throws RemoteException;

/**
 * Unlike getRecipientTable, this takes a table name and one String of columns instead of a list of
 * rows, a broadcast id and a key. columnList is a single String, not a List, so its format is
 * whatever the server parses from it.
 */
public RecipientTableDO
getRestoredRecipientTable( int page, int pageSize, String tableName, String columnList )
throws RemoteException;

/**
 * Like getPreviewContent, this declares the broad Exception instead of RemoteException. RMI
 * accepts that because Exception is a supertype of RemoteException, but callers must catch
 * Exception. They need to test for RemoteException if they want to tell a transport failure apart
 * from a server error. headers and bodyParts are raw Lists, so their element types are not checked
 * at compile time. A wrong element type shows up only when the server reads it. This call returns
 * a String, while getQuickPreview returns a stream.
 */
public String quickPreview(String type, List headers, List bodyParts, boolean xmlOnly,
                            String key ) throws Exception;

/**
 * Declares Exception rather than RemoteException, so callers must catch Exception and test for
 * RemoteException if they need to separate transport failures. The returned Map is raw, so the
 * caller has to cast its keys and values. When the map is serialized back to the client, every key
 * and value must be serializable as well.
 */
public Map
getPreviewContent(String type, String rowKey, String sessionKey) throws Exception;

/**
 * Takes an int rowId and a String rowKey together with tableName. All three are sent in one call,
 * so callers should take them from the same source row.
 */
public RecipientRowDO
getRecipientRow(int rowId, String tableName, String rowKey)
throws RemoteException;

/**
 * The boolean result is separate from the RemoteException path. A call can complete and return
 * false, or it can fail in transport without returning anything. Callers have to handle both
 * outcomes.
 */
public boolean
saveEditorContent(String tableName, String rowKey, String editorType, String content, String key)
throws RemoteException;

/**
 * Takes a List of String table names, the same kind of table name that getRestoredRecipientTable,
 * getRecipientRow and saveEditorContent receive.
 */
public void
cleanupTempTables(List<String> tables)
	throws RemoteException;

/**
 * Gets the column preferences for a user
 * 
 * @param userName user id
 * @param updateKey this is the table name or the broadcast name
 * @return selected columns
 * @throws RemoteException
 */
public List<RecipientCellDO>
getRecipientTableColumnPref(String userName, String updateKey)
throws RemoteException;

/**
 * Counterpart of getRecipientTableColumnPref. The same userName and updateKey pair, a table name
 * or a broadcast name, identifies the stored preference, so use the same pair when writing and
 * reading. The parameter named vectorCols is declared as a List, not a Vector, so any List whose
 * elements can be serialized may be passed.
 */
public void
setRecipientTableColumnPref(String userName, String updateKey, List<RecipientCellDO> vectorCols)
throws RemoteException;

/**
 * Gets the provider used to bring in responses.
 * 
 * @return the response provider.
 * @throws RemoteException
 */
public BulkEmailDataProvider
getResponseProvider() throws RemoteException;

/**
 * Gets the provider used to supply opt out tables.
 * 
 * @return the opt out provider.
 * @throws RemoteException
 */
public BulkEmailDataProvider
getOptOutProvider() throws RemoteException;

/**
 * Returns the opt-out table as a String. It sits alongside getOptOutProvider, which returns the
 * data provider that supplies opt-out tables.
 */
public String
getOptOutTable() throws RemoteException;

/**
 * Takes a single address and returns a String rather than a boolean or a count, so the result has
 * to be read as text. A RemoteException does not show whether the removal ran on the server,
 * because RMI can fail after the remote call has executed.
 */
public String
removeFromOptOutTable(String address) throws RemoteException;
}
