/*
 * Declares the remote contract a client uses to work with the bulk email server over Java RMI. It
 * covers broadcasts and their groups, running and previewing broadcasts, logs, history and summary
 * views, configuration, resource files, RSS feeds, distribution lists, registered application ids
 * and listener registration. Because the interface extends Remote, a client holds a stub and every
 * call crosses the network. Arguments and results that are not exported remote objects are
 * serialized, so the receiving side works on its own copy. Many operations come as overloads that
 * take either an object or its String moniker or id. Collections are raw Vector or List, so
 * element types are fixed only by the implementation and callers must cast.
 */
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
 * Every method declares RemoteException, so a transport or server-side failure reaches the caller
 * as that checked exception. quickPreview and getPreviewContent declare the broader Exception
 * instead, which RMI also accepts.
 */
public interface BulkEmailServer extends Remote {
    
    /**
     * Returns a brand new BulkEmailBroadcast object
     */
    public BulkEmailBroadcast newEmailBroadcast(int type) throws RemoteException;

    /* GROUP MANAGEMENT */
    public void removeGroup(BulkEmailBroadcastGroup group) throws RemoteException;
    
    /**
     * The target group comes first and the broadcast second, whereas moveGroup below takes the
     * group being moved first and its new parent second, so argument order differs between the two
     * move calls.
     */
    public void moveBroadcast(BulkEmailBroadcastGroup group, BulkEmailBroadcast broadcast) throws RemoteException;
    public void moveGroup(BulkEmailBroadcastGroup group, BulkEmailBroadcastGroup newParent) throws RemoteException;

    public void renameGroup(BulkEmailBroadcastGroup group, String name) throws RemoteException;

    public BulkEmailBroadcastGroup createGroup(BulkEmailBroadcastGroup parentGroup, String name) throws RemoteException;

    /**
     * getSubGroups and getSubGroupProxies take the same parent argument and both return raw
     * Vectors whose element types are not stated here, so callers must cast each element.
     */
    public Vector getSubGroups(BulkEmailBroadcastGroup parent) throws RemoteException;
    public Vector getAllGroups() throws RemoteException;
    public Vector getSubGroupProxies(BulkEmailBroadcastGroup parent) throws RemoteException;
    /**
     * Returns a List while the neighbouring group queries return Vector, so a caller cannot rely
     * on Vector-only methods for this result.
     */
    public List getAllGroupsAndBroadcasts() throws RemoteException;
    public List getBroadcastForGroup(BulkEmailBroadcastGroup group) throws RemoteException;

    /* BROADCASTING MANAGEMENT */

    public String createEmailBroadcast(BulkEmailBroadcastGroup group, BulkEmailBroadcast broadcast) throws RemoteException;

    /**
     * Removal is addressed by a moniker String rather than a broadcast object and reports an int.
     * The meaning of that int is defined by the implementation, as it is for cancelEmailBroadcast
     * and the pause, resume and stop calls.
     */
    public int removeEmailBroadcast(String moniker) throws RemoteException;
    
    public boolean broadcastExists(String broadcastName) throws RemoteException;
    public boolean feedExists(String feedName) throws RemoteException;

    /**
     * The broadcastExists overload above takes only a name, while this one also takes a group.
     * Both report through a boolean.
     */
    public boolean broadcastExists(BulkEmailBroadcastGroup group, String broadcastName) throws RemoteException;

    public Vector getEmailBroadcasts() throws RemoteException;
    public Vector getEmailBroadcasts(long status) throws RemoteException;

    public Vector getGroupMembers(BulkEmailBroadcastGroup group) throws RemoteException;
    
    /* JOB MANAGEMENT */
    public void executeEmailBroadcast(BulkEmailBroadcast broadcast, BulkEmailServerRemoteStream stream) throws RemoteException;
    /**
     * Preview overloads vary on three axes: a broadcast object or its moniker, an optional int
     * alternateId, and whether output is written to a caller-supplied BulkEmailServerRemoteStream
     * (void result) or a BulkEmailJob is returned.
     */
    public void previewEmailBroadcast(BulkEmailBroadcast broadcast, String previewLocale, BulkEmailServerRemoteStream stream) throws RemoteException;
    public void previewEmailBroadcast(BulkEmailBroadcast broadcast, String previewLocale, BulkEmailServerRemoteStream stream, int alternateId) throws RemoteException;
    public void previewEmailBroadcast(String moniker, String previewLocale, BulkEmailServerRemoteStream stream) throws RemoteException;
    public void previewEmailBroadcast(String moniker, String previewLocale, BulkEmailServerRemoteStream stream, int alternateId) throws RemoteException;

    /**
     * Unlike the stream-based executeEmailBroadcast above, these overloads return a BulkEmailJob,
     * which is the type cancelEmailBroadcast accepts.
     */
    public BulkEmailJob executeEmailBroadcast(String moniker) throws RemoteException;
    public BulkEmailJob executeEmailBroadcast(BulkEmailBroadcast broadcast) throws RemoteException;
    public BulkEmailJob previewEmailBroadcast(String moniker, String previewLocale) throws RemoteException;
    public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast broadcast, String previewLocale) throws RemoteException;
    public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast broadcast, String previewLocale, int alternateId) throws RemoteException;

    public int cancelEmailBroadcast(BulkEmailJob job) throws RemoteException;

    /* SERVER MANAGEMENT */
    public int pauseServer() throws RemoteException;
    
    public int resumeServer() throws RemoteException;
    
    public int stopServer() throws RemoteException;
    
    public BulkEmailServerState getServerStatus() throws RemoteException;

    public Vector getSMSGateways() throws RemoteException;

    
    /* SERVER INFORMATION AND STATS */
    public void addServerListener(BulkEmailServerListener l) throws RemoteException;
    /**
     * Listener types extend Remote, so an exported client listener reaches the server as a stub.
     * Each callback the server makes on it is a network call back into the client.
     */
    public void removeServerListener(BulkEmailServerListener l) throws RemoteException;

    public String getServerHome() throws RemoteException;

    public String getLogFile() throws RemoteException;
    
    /**
     * Both return a String. The getBroadcastLogStream and getBroadcastAuditStream methods below
     * take a broadcast id and return a BulkEmailServerRemoteStream instead.
     */
    public String getBroadcastLogFile(String broadcastId) throws RemoteException;
    public String getBroadcastAuditFile(String auditId) throws RemoteException;
    
    public BulkEmailServerConnectionInfo getConnectionInfo() throws RemoteException;
    
    public BulkEmailServerRemoteStream getLogStream() throws RemoteException;
    public BulkEmailServerRemoteStream getServerStream(String filePath) throws RemoteException;
    public BulkEmailServerRemoteStream getBroadcastLogStream(String broadcastId) throws RemoteException;
    public BulkEmailServerRemoteStream getBroadcastAuditStream(String broadcastId) throws RemoteException;

    /* FIND GROUPS */
    public BulkEmailBroadcastGroup getGroupByMoniker(String moniker) throws RemoteException;
    
    /* GROUP CHANGERS */
    public void setGroupDescription(BulkEmailBroadcastGroup group, String description) throws RemoteException;
    /* FIND BROADCASTS */
    public BulkEmailBroadcastGroup getBroadcastGroup(String moniker) throws RemoteException;
    
    public BulkEmailBroadcast getBroadcast(String broadcastId) throws RemoteException;
    public Vector getAppBroadcasts(String appId) throws RemoteException;
    
    /* RETRIEVE SERVER CONFIGURATION ITEMS */
    public void updateBroadcast(BulkEmailBroadcast broadcast) throws RemoteException;

    /**
     * setConfigObject sends a whole BulkEmailServerConfig back. Because that type is Serializable,
     * edits made to a copy fetched by value have no effect on the server until the copy is passed
     * in here.
     */
    public BulkEmailServerConfig getConfigObject(boolean secure) throws RemoteException;
    public void setConfigObject(BulkEmailServerConfig config) throws RemoteException;
    /**
     * Set one or more server properties
     * @param props
     * @throws RemoteException
     */
    public void setServerProperties(Properties props) throws RemoteException;
    /**
     * Get the BulkEmailServerConfig object..
     * 
     * @throws RemoteException
     */
    public BulkEmailServerConfig getConfigObject() throws RemoteException;

    /* RETRIEVE ALLOWED PROVIDER ITEMS */
    public Vector getTableColumns(BulkEmailDataProvider provider, String table) throws RemoteException;
    /**
     * Reports its outcome through a boolean, while transport failures still arrive as
     * RemoteException.
     */
    public boolean testProvider(BulkEmailDataProvider provider) throws RemoteException;
    
    public boolean canUpdate() throws RemoteException;
    
    public void addLockListener(BroadcastLockListener listener) throws RemoteException;
    public void removeLockListener(BroadcastLockListener listener) throws RemoteException;
    
    public void addThreadListener(BulkEmailServerThreadListener listener) throws RemoteException;
    public void removeThreadListener(BulkEmailServerThreadListener listener) throws RemoteException;
    public Vector getThreadList() throws RemoteException;
    
    public void processBounces(boolean now) throws RemoteException;
    
    public BulkEmailBounceConfig getBounceConfigObject() throws RemoteException;
    /**
     * Bounce settings have their own BulkEmailBounceConfig object and get/set pair here, while
     * BulkEmailServerConfig also carries a bounce auto-check flag and delay.
     */
    public void setBounceConfigObject(BulkEmailBounceConfig config) throws RemoteException;

    public String getServerBuildDate() throws RemoteException;
    public String getServerVersion() throws RemoteException;
    
    public BulkEmailServerSecurityMgr getSecurityManager() throws RemoteException;
    public AspProviderManager getAspProviderManager() throws RemoteException;
    
    /**
     * Overload of getSecurityManager that takes an int component. getScheduleManager likewise has
     * a no-argument form and an int interval form.
     */
    public BulkEmailServerSecurityMgr getSecurityManager(int component) throws RemoteException;
    
    public ScheduleManager getScheduleManager() throws RemoteException;
    public ScheduleManager getScheduleManager(int interval) throws RemoteException;
    
    public BulkEmailResponseChannel getResponseChannel() throws RemoteException;
    public void cleanupLogs() throws RemoteException;
    public void startXMLResponseProcessing() throws RemoteException;
    /**
     * Paired with startXMLResponseProcessing above. Only this stop call returns a
     * BulkEmailServerRemoteStream.
     */
    public BulkEmailServerRemoteStream stopXMLResponseProcessing() throws RemoteException;
    /**
     * Edit locks exist for broadcasts and for RemoteFile resources, each with a release call.
     * Acquiring a lock takes a password and returns void, so success is not reported through a
     * return value.
     */
    public void getEditLock(BulkEmailBroadcast broadcast, String password) throws RemoteException;
    public void releaseEditLock(BulkEmailBroadcast broadcast) throws RemoteException;
    public void getEditLock(RemoteFile file, String password) throws RemoteException;
    public void releaseEditLock(RemoteFile file) throws RemoteException;
    
    public Vector getHistoryRecords(String broadcastId) throws RemoteException;
    public Vector getAllHistoryRecords(String broadcastId) throws RemoteException;
    
    /**
     * Three overloads: by broadcast object, by broadcast id String, and by broadcast object with a
     * view String.
     */
    public HistoryReportData getHistoryReportData(BulkEmailBroadcast broadcast) throws RemoteException;
    public HistoryReportData getHistoryReportData(String broadcastId) throws RemoteException;
    public HistoryReportData getHistoryReportData(BulkEmailBroadcast broadcast, String view) throws RemoteException;
    public Vector getResponseCollectors(String broadcastId) throws RemoteException;
    
    /**
     * History is returned as remote streams. The three-argument getHistorySummary adds a Locale
     * and a viewId, the same kind of view id that getSummaryTemplate takes.
     */
    public BulkEmailServerRemoteStream getHistoryXML(String broadcastId) throws RemoteException;
    public BulkEmailServerRemoteStream getHistorySummary(String broadcastId) throws RemoteException;
    public BulkEmailServerRemoteStream getHistorySummary(Locale locale, String broadcastId, String viewId) throws RemoteException;
    
    public Vector getSummaryViews() throws RemoteException;
    public void renameSummaryView(EmailSummaryView view, String newName) throws RemoteException;
    public void removeSummaryView(EmailSummaryView view) throws RemoteException;
    /**
     * Template content for summary views travels as a BulkEmailServerRemoteStream rather than a
     * String, both when creating or updating a view and when reading it back with
     * getSummaryTemplate.
     */
    public void updateSummaryView(EmailSummaryView view, BulkEmailServerRemoteStream templateUpdate) throws RemoteException;
    public EmailSummaryView createSummaryView(String name, BulkEmailServerRemoteStream templateData) throws RemoteException;
    public BulkEmailServerRemoteStream getSummaryTemplate(String viewId) throws RemoteException;

    /**
     * Get a quick (one of) preview for a broadcast and email
     * @param broadcastId
     * @param previewLocale
     * @throws RemoteException
     */
    public BulkEmailServerRemoteStream getQuickPreview(String broadcastId, String previewLocale) throws RemoteException;
    
    /**
     * Get a quick preview but provide template overrides
     * @param broadcastId
     * @param previewLocale
     * @param textTemplate
     * @throws RemoteException
     */
    public BulkEmailServerRemoteStream getQuickPreview(String broadcastId, String previewLocale, String textTemplate) throws RemoteException;
    
    public void close() throws RemoteException;
    public Vector getClientConnections() throws RemoteException;
    public void hold() throws RemoteException;
    public JDBCNamedConnectionManager getConnectionManager() throws RemoteException;
    
    public void changePassword(String oldPassword, String newPassword) throws RemoteException;
    
    /* Maintaining distribution lists */
    public Vector getDistributionLists() throws RemoteException;
    /**
     * Single lists are fetched by a String listAreaCode. The long overload of getDistributionLists
     * takes a lastModified value, and setDistributionLists sends a whole raw Vector.
     */
    public DistributionList getDistributionList(String listAreaCode) throws RemoteException;
    public Vector getDistributionLists(long lastModified) throws RemoteException;
    public void setDistributionLists(Vector lists) throws RemoteException;
    
    /**
     * Returns the whole Properties set with no domain argument, unlike getServerProperty below,
     * which also takes an aspDomain.
     */
    public Properties getServerProperties() throws RemoteException;
    
    public Vector getApplicationIdentifiers() throws RemoteException;
    
    public void validateBroadcastHTML(BulkEmailServerRemoteStream htmlEmail) throws RemoteException;
    
    public Vector getPreviewLists() throws RemoteException;
    public void setPreviewLists(Vector previous) throws RemoteException;
    
    public String getGroupReportURL(String baseCacheURL, BulkEmailBroadcastGroup group) throws RemoteException;
    
    public String decodeAspResponse(String xmlInput, String returnKey) throws RemoteException;
    
    /**
     * The caller names the target object by moniker and the method by name. Argument values and
     * their classes go in two separate raw Vectors, so order is the only link between a value and
     * its type. Each argument and the returned Object must be serializable or remote to cross RMI.
     */
    public Object invokeRemoteMethod(String objectMoniker, String methodName, Vector arguments, Vector classes) throws RemoteException;
    
    /**
     * Returns a BulkEmailBroadcastGroup. setFeedDefinitionProperties below has the same shape for
     * RssFeedDefinition, with its parameter named group.
     */
    public BulkEmailBroadcastGroup setGroupProperties(BulkEmailBroadcastGroup group, Properties props) throws RemoteException;
    
    public RssFeedDefinition setFeedDefinitionProperties(RssFeedDefinition group, Properties props) throws RemoteException;
    
    /**
     * Registration returns a String. The get, set and remove methods below each take a single
     * String to identify an entry, named widget or toRemove.
     */
    public String registerAppId(Properties appProperties) throws RemoteException;
    
    public Properties getRegisteredAppIdProperties(String widget) throws RemoteException;
    public Properties setRegisteredAppIdProperties(String widget, Properties toUpdate) throws RemoteException;
    public void removeRegisteredAppId(String toRemove) throws RemoteException;
    public Vector getRegisteredAppIds() throws RemoteException;
    
    /**
     * Throttled domains travel as a Properties map in both directions.
     */
    public void setThrottledDomains(Properties throttleTheseDomains) throws RemoteException;
    public Properties getThrottledDomains() throws RemoteException;
    
    public Vector getUpdatedJars() throws RemoteException;
    /**
     * Takes the same notificationType and Properties pair that
     * BulkEmailServerListener.onServerNotify receives.
     */
    public void fireServerNotification(String notificationType, Properties objectProperties) throws RemoteException;
    
    /**
     * Resource groups have their own versions of the broadcast group operations: subgroups,
     * proxies, members, create, remove, rename and move. They add a getResourceSubGroupProxiesAll
     * variant.
     */
    public Vector getAllResourceGroups() throws RemoteException;
    public Vector getAllResource() throws RemoteException;
    public Vector getResourceSubGroups(ResourceGroup group) throws RemoteException;
    public Vector getResourceSubGroupProxies(ResourceGroup group) throws RemoteException;
    public Vector getResourceSubGroupProxiesAll(ResourceGroup group) throws RemoteException;
    public ResourceGroup getResourceGroup(String moniker) throws RemoteException;
    public Vector getResourceGroupMembers(ResourceGroup group) throws RemoteException;
    
    public ResourceGroup createResourceGroup(ResourceGroup parent, String name) throws RemoteException;
    public void removeResourceGroup(ResourceGroup group) throws RemoteException;
    /**
     * Unlike renameGroup, which returns void, this returns a ResourceGroup. renameResourceFile and
     * moveResourceFile likewise return a RemoteFile.
     */
    public ResourceGroup renameResourceGroup(ResourceGroup group, String newName) throws RemoteException;
    public void moveResourceGroup(ResourceGroup group, ResourceGroup newParent) throws RemoteException;
    
    public Properties getResourceProperties(RemoteFile file) throws RemoteException;
    public Properties setResourceProperties(RemoteFile file, Properties toUpdate) throws RemoteException;
    
    public RemoteFile getResourceFile(String moniker) throws RemoteException;
    /**
     * Content arrives as a BulkEmailServerRemoteStream together with a contentType String and a
     * pathAndName placed under parentGroup.
     */
    public RemoteFile createResourceFile(ResourceGroup parentGroup, String pathAndName, String contentType, BulkEmailServerRemoteStream stream) throws RemoteException;
    public void removeResourceFile(RemoteFile file) throws RemoteException;
    public RemoteFile renameResourceFile(RemoteFile file, String newName) throws RemoteException;
    public RemoteFile moveResourceFile(ResourceGroup group, RemoteFile resource) throws RemoteException;
    /**
     * Two updateResourceFile overloads exist: this one addresses the file by group and moniker,
     * the next by RemoteFile. Both return a RemoteFile.
     */
    public RemoteFile updateResourceFile(ResourceGroup group, String moniker, BulkEmailServerRemoteStream stream) throws RemoteException;
    public RemoteFile updateResourceFile(RemoteFile file, BulkEmailServerRemoteStream stream) throws RemoteException;
    public void setResourceLoading(boolean enabled) throws RemoteException;
    
    public void setRssLoading(boolean enabled) throws RemoteException;
    public ResourceGroup getResourceGroupByMoniker(String moniker) throws RemoteException;
    
    /**
     * RSS feeds are addressed either by RssFeedDefinition or by a String feed moniker or id, and
     * items either by RssItem or by an idMoniker String.
     */
    public Vector getRssFeedDefinitions() throws RemoteException;
    public void addRssFeedDefinition(RssFeedDefinition feed) throws RemoteException;
    public void removeRssFeedDefinition(RssFeedDefinition feed) throws RemoteException;
    public void updateRssFeedDefinition(RssFeedDefinition feed) throws RemoteException;
    public RssFeedDefinition newRssFeedDefinition() throws RemoteException;
    public Vector getRssFeedItems(String feedMoniker) throws RemoteException;
    public void addRssFeedItem(String feedMoniker, RssItem rssItem) throws RemoteException;
    public boolean canUpdateFeed(String feedMoniker) throws RemoteException;
    public boolean canUpdateFeed(RssFeedDefinition feed) throws RemoteException;
    /**
     * Takes a BulkEmailBroadcast along with the feed moniker and returns an RssItem.
     * addRssFeedItem and updateRssFeedItem are separate calls that take an item.
     */
    public RssItem newRssFeedItem(String feedMoniker, BulkEmailBroadcast broadcast) throws RemoteException;
    public RssItem getRssFeedItem(String feedMoniker, String idMoniker) throws RemoteException;
    public RssItem updateRssFeedItem(String feedMoniker, RssItem item) throws RemoteException;
    public void deleteRssFeedItem(RssFeedDefinition feed, RssItem item) throws RemoteException;
    /**
     * getRssFeed takes a servlet base URL while getCachedRssFeed takes a cache URL. Both return
     * the feed as a remote stream.
     */
    public BulkEmailServerRemoteStream getRssFeed(String feedId, String servletBaseURL) throws RemoteException;
    public BulkEmailServerRemoteStream getCachedRssFeed(String feedId, String cacheUrl) throws RemoteException;
    public RssFeedSummary getRssFeedSummary(RssFeedDefinition feed) throws RemoteException;
    public RssFeedDefinition getRssFeedDefinition(String feedId) throws  RemoteException;
    public RssFeedDefinition getRssFeedByName(String name) throws RemoteException;
    
    public Vector getWapDrivers() throws RemoteException;

    public Vector getDeleteAffectedFeedItems(String moniker) throws RemoteException;
    public void deleteFeedItems(Vector items) throws RemoteException;
    
    public Vector getMABusinessContexts() throws RemoteException;
    public Vector getMAExportDefinitions(String businessContext) throws RemoteException;
    
    public int getUserLevel() throws RemoteException;
    /**
     * Uses the same Locale and servletBaseURL pair as the cached variant below, mirroring
     * getRssFeed and getCachedRssFeed.
     */
    public BulkEmailServerRemoteStream getFeedIndexPage(Locale preferredLocale, String servletBaseURL) throws RemoteException;
    public BulkEmailServerRemoteStream getCachedFeedIndexPage(Locale preferredLocale, String servletBaseURL) throws RemoteException;
    
    
    /**
     * The three CI methods take a ticketId and exchange content as Strings. Only the status call
     * has the includeHeaders flag.
     */
    public String getCITicketStatus(String ticketId, boolean includeHeaders) throws RemoteException;
    public String postCIContactData(String ticketId, String content) throws RemoteException;
    public String postCIResponseData(String ticketId, String content) throws RemoteException; 
    
    public int getAuthLevel() throws RemoteException;
    
    public String getServerProperty(String propertyName, String aspDomain) throws RemoteException;
    public BulkEmailServerUsers getBulkEmailServerUsers() throws RemoteException;
    
    /**
     * fIndex and nRows are ints, fCol is a List of RecipientRowDO and filterStr is a String.
     * getRestoredRecipientTable takes the same arguments without fCol.
     */
    public RecipientTableDO getRecipientTable(int fIndex, int nRows,List<RecipientRowDO> fCol, String filterStr, String broadcastId) throws RemoteException;
	public RecipientTableDO getRestoredRecipientTable(int fIndex,int nRows,String filterStr,String broadcastId) throws RemoteException;

    
    /**
     * Declares Exception rather than RemoteException. RMI accepts this because Exception is a
     * superclass of RemoteException, but callers must catch Exception.
     */
    public String quickPreview(String locale, List fList, List fTemplate, boolean fPlainText, String broadcastId) throws Exception; 
    public Map getPreviewContent(String locale, String subject, String returnPage) throws Exception;
    
    public RecipientRowDO getRecipientRow(int fID, String fLocale, String broadcastId) throws RemoteException;
    /**
     * Takes subject, html and text Strings for one locale and broadcast and reports through a
     * boolean.
     */
    public boolean saveEditorContent(String locale, String subject, String html, String text, String broadcastId) throws RemoteException;
	public void cleanupTempTables(List<String> localeTableNames)throws RemoteException;
	
	/**
	 * Column preferences are keyed by a login user id and a broadcast id. The setter takes the
	 * same pair plus the List of RecipientCellDO that the getter returns.
	 */
	public List<RecipientCellDO> getRecipientTableColumnPref(String loginUserId, String currentBroadcastId) throws RemoteException; 

	public void setRecipientTableColumnPref(String loginUserId, String currentBroadcastId, List<RecipientCellDO> collmnPref) throws RemoteException;
	
    
}
