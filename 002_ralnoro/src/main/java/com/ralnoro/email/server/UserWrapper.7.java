package com.ralnoro.email.server;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.ma.MAUtils;
import com.ralnoro.email.rmi.rss.FeedUtils;
import com.ralnoro.email.rmi.rss.InternalRssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.history.HistoryRecordImpl;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer{ 
    private ServerCore m_server = null;
    private String m_user = null;
    private String m_clienthost = null;
    private BulkEmailServerUserContext m_context = null;
    private BulkEmailServerLog m_log = null;
    private int m_auth_level = 1; // default user type
    private int m_logging_level = 1; // default logging level
    private Properties m_props = BulkEmailUtils.getProperties();
    private static boolean m_rss_loading = false;

    
    public RssItem getRssFeedItem(String feedMoniker, String feedItemMoniker) throws RemoteException{
    //////////Logging//////////
    if(m_logging_level >= 2){
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getRssFeedItem");
        m_log.addNote(m);
    }
    //////////Logging//////////
    
    try{
        Vector fis = getRssFeedItems(feedMoniker);
        
        for(int i = 0; i < fis.size(); i++){
            RssItem ri = (RssItem) fis.get(i);
            if(ri.getMoniker().equalsIgnoreCase(feedItemMoniker))return ri;
        }
        return null;
    }
    catch(Exception e){
        throw new RemoteException(e.getMessage());
    }
}
    
    
    public boolean canUpdateFeed(String feedMoniker) throws RemoteException{
        RssFeedDefinition rfd = null;
        try{
            rfd = m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
            return canUpdateFeed(rfd);
        }
        catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }


    public boolean canUpdateFeed(RssFeedDefinition rfd) throws RemoteException{
        InternalRssFeedDefinition ifd = (InternalRssFeedDefinition) rfd;
        if(rfd != null)return ifd.canWrite(m_context);
        return false;
    }

    
    public void addRssFeedItem(String feedMoniker, RssItem feedItem) throws RemoteException{
    InternalRssFeedDefinition rfd = null;
    
    try{
        rfd = (InternalRssFeedDefinition) m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
        if(!rfd.canWrite(m_context))throw new RemoteException(m_props.getProperty("PermissionDenied.txt")); // keep out
        
        String userName = m_context.getUserId();
        rfd.addRssItem(feedItem);
        
        String bm = feedItem.getBroadcastMoniker();

        if (bm != null) { //Write history, update scheduled item
            HistoryRecordImpl historyRecord = 
                new HistoryRecordImpl(feedMoniker, feedItem, userName, "schedule");
            
            BulkEmailBroadcast b = m_server.getBroadcast(m_context, bm);
            BulkEmailUtils.writeHistoryRecord(b, historyRecord);
        }
        
        //Initialize the cache manager to write through to the cache on the file system
        CachedFeed cf = CachedFeed.getCachedFeed(
            ServerCore.getInternalConnection(), feedMoniker);
        cf.bind();
    }
    catch(Exception e){
        throw new RemoteException(e.getMessage());
    }
    
    // Fire listeners
    Properties p = new Properties();
    p.put("Feed", rfd);
    p.put("User", m_context.getUserId());
    p.put("FeedItem", feedItem);
    p.put("Action", "Add");
    
    // Fire the notification, unless the server is starting up
    if(!m_rss_loading) SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
    
    //////////Logging//////////
    if(m_logging_level >= 2){
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addRssFeedItem");
        m_log.addNote(m);
    }
    //////////Logging//////////
}
    
    public RssItem newRssFeedItem(String feedMoniker, BulkEmailBroadcast broadcast) throws RemoteException{
        RssItem item = null;
        InternalRssFeedDefinition rfd = null; 
        
        try{
            rfd = (InternalRssFeedDefinition) m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
            if(!rfd.canWrite(m_context))throw new RemoteException(m_props.getProperty("PermissionDenied.txt")); // keep out
            item = rfd.newRssItem(broadcast);
        }
        catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
        
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "newRssFeedItem");
            m_log.addNote(m);
        }
        //////////Logging//////////
        return item;
    }
    
    
    public RssItem updateRssFeedItem(String feedMoniker, RssItem feedItem) throws RemoteException{
        RssItem item = null;
        InternalRssFeedDefinition rfd = null; 
        
        try{
            rfd = (InternalRssFeedDefinition) m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
            if(!rfd.canWrite(m_context))throw new RemoteException(m_props.getProperty("PermissionDenied.txt")); // keep out
            item = rfd.updateRssItem(feedItem);
            
            //Initialize the cache manager to write through to the cache                
            CachedFeed cf = CachedFeed.getCachedFeed(
                ServerCore.getInternalConnection(), feedMoniker);
            cf.bind();
        }
        catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
        
        // Fire listeners
        Properties p = new Properties();
        p.put("Feed", rfd);
        p.put("User", m_context.getUserId());
        p.put("FeedItem", feedItem);
        p.put("Action", "Update");
        // Fire the notification, unless the server is starting up
        if(!m_rss_loading) SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
        
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "updateRssFeedItem");
            m_log.addNote(m);
        }
        //////////Logging//////////
        
        return item;
    }
    
    
    
    public void deleteRssFeedItem(RssFeedDefinition feed, RssItem feedItem) throws RemoteException{
        InternalRssFeedDefinition rfd = null;
        try{
            rfd = (InternalRssFeedDefinition) m_server.getRssFeedDefinitionManager().lookupRssFeed(feed.getMoniker());
            if ( m_context.getAuthLevel() != 4) { //for non admins, make sure feed is still writable
                if(!rfd.canWrite(m_context))throw new RemoteException(m_props.getProperty("PermissionDenied.txt")); // keep out
            }
            
            String userName = m_context.getUserId();
            rfd.deleteRssItem(feedItem);
            
            String bm = feedItem.getBroadcastMoniker();

            if (bm != null) { //Write history, update scheduled item
                HistoryRecordImpl historyRecord = 
                    new HistoryRecordImpl(feed.getMoniker(), feedItem, userName, 
                                          "unschedule");
                BulkEmailBroadcast b = m_server.getBroadcast(m_context, bm);
                BulkEmailUtils.writeHistoryRecord(b, historyRecord);
            }
            
            //Initialize the cache manager to write through to the cache                
            CachedFeed cf = CachedFeed.getCachedFeed(
                ServerCore.getInternalConnection(), feed.getMoniker());
            cf.bind();
        }
        catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
        
        // Fire listeners
        Properties p = new Properties();
        p.put("Feed", feed);
        p.put("User", m_context.getUserId());
        p.put("FeedItem", feedItem);
        p.put("Action", "Remove");
        // Fire the notification, unless the server is starting up
        if(!m_rss_loading) SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
        
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "deleteRssFeedItem");
            m_log.addNote(m);
        }
        //////////Logging//////////
    }
    
    
    public BulkEmailServerRemoteStream getRssFeed(String feedMoniker, String feedType) throws RemoteException{
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getRssFeed");
            m_log.addNote(m);
        }
        //////////Logging//////////
        try{
            RssFeedDefinition rf = m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
            File f = rf.getActiveFeed(feedType);
            return new BulkEmailServerRemoteStreamImpl( new FileInputStream(f) );
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Returns the cached feed, falling back to the live feed when no cache file exists
     */
    public BulkEmailServerRemoteStream getCachedRssFeed(String feedMoniker, String feedType) throws RemoteException{
        try{
            CachedFeed cf = 
                CachedFeed.getCachedFeed(ServerCore.getInternalConnection(), 
                                         feedMoniker);
            File f = null;
            if(feedType.indexOf("rss") != -1){
                f = cf.getRssFile();
            }else{
                f = cf.getAtomFile();
            }
            
            //Bypass cache if not present
            if (!f.exists())return getRssFeed(feedMoniker, feedType);
            
            FileInputStream is = new FileInputStream(f);
            BulkEmailServerRemoteStreamImpl rs =
                new BulkEmailServerRemoteStreamImpl(is);
            return rs;
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    
    public RssFeedDefinition getRssFeedDefinition(String feedMoniker) throws RemoteException{
    //////////Logging//////////
    if(m_logging_level >= 2){
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getRssFeed");
        m_log.addNote(m);
    }
    //////////Logging//////////
        return m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
    }

    public RssFeedDefinition setFeedDefinitionProperties(RssFeedDefinition feedDef, Properties p) throws RemoteException{
    if (m_auth_level != 4) //only admins!
        throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        
    RssFeedDefinition irfd = feedDef;
    
    try{
        irfd = m_server.setRssFeedDefinitionProperties(m_context, feedDef, p);
    }
    catch(Exception e){
        // on failure the unchanged definition is returned
    }

    Properties pl = new Properties();
    pl.put("Feed", feedDef);
    pl.put("User", m_context.getUserId());
    pl.put("Action", "Update");
    
    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", pl);
    
    return irfd;
}
    
    
    
    public Vector getWapDrivers() throws RemoteException {
        String wapGroup = ServerCore.m_server_properties.getProperty("WapIntegrationGroup", null);
        Vector all = new Vector();
        if (wapGroup == null) {
            all = this.getEmailBroadcasts();
        } else {
            all = this.getGroupMembers(this.getBroadcastGroup(wapGroup));
        }
        
        Vector wappyList = new Vector();
        for (int i = 0; i < all.size(); i++) {
            Object o = all.get(i);
            if (o instanceof AspBroadcast) {
                AspBroadcast ab = (AspBroadcast) o;
                if (ab.isWapDriver()) {
                    wappyList.add(ab);
                }
            }
        }
        return wappyList;
    }
    
    
    public Vector getDeleteAffectedFeedItems(String broadcastMoniker) throws RemoteException {
        String exceptionString = "";
        Vector affectedFeedItems = new Vector();
        Vector defs = m_server.getRssFeedDefinitionManager().getRssFeedDefinitions();
        for (int i = 0; i < defs.size(); i++) {
            InternalRssFeedDefinition rfd = (InternalRssFeedDefinition)defs.get(i);
            Vector feedItems = rfd.getRssItems();
            
            for (int j = 0; j < feedItems.size(); j++) {
                RssItem fi = (RssItem) feedItems.get(j);
                if (fi.getBroadcastMoniker() != null && fi.getBroadcastMoniker().equalsIgnoreCase(broadcastMoniker)) {
                    if (!rfd.canWrite(m_context)) {
                        exceptionString = BulkEmailUtils.formatMessage("FiInRfd.txt", fi.getTitle(), rfd.getTitle());
                    } else {
                        affectedFeedItems.add(fi);
                    }
                }
            }
        }
        if (exceptionString.length() > 0) {
            exceptionString = m_props.getProperty("BcFiDeleteFailed.txt") + exceptionString;
            throw new RemoteException(exceptionString);
        }
        return affectedFeedItems;
    }
    
    
    public void deleteFeedItems(Vector feedItems) throws RemoteException {
        RssItem fi = null;
        RssFeedDefinition rfd = null;
        if (feedItems == null) {return;}
        for (int i = 0; i < feedItems.size(); i++) {
            fi = (RssItem)feedItems.get(i);
            rfd = getRssFeedDefinition(fi.getFeedMoniker());
            deleteRssFeedItem(rfd, fi);
        }
    }
    
    public Vector getMABusinessContexts() throws RemoteException {
        Vector bcs = new Vector();
        try {
            bcs = MAUtils.getBusinessContexts(
                ServerCore.m_server_properties.getProperty("MAWebAppURL", ""), 
                ServerCore.m_server_properties.getProperty("MAUserid", ""),
                ServerCore.m_server_properties.getProperty("MAPassword", ""));
            return bcs;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    public Vector getMAExportDefinitions(String bcName) throws RemoteException {
        Vector edefs = new Vector();
        try {
            edefs = MAUtils.getExportDefinitions(
                ServerCore.m_server_properties.getProperty("MAWebAppURL", ""), 
                ServerCore.m_server_properties.getProperty("MAUserid", ""),
                ServerCore.m_server_properties.getProperty("MAPassword", ""),
                bcName);
            return edefs;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    
    public RssFeedSummary getRssFeedSummary(RssFeedDefinition feed) throws RemoteException{
        // not available in server mode 2
        if(getConfigObject().getServerMode() == 2)
            throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
        
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getRssFeedSummary");
            m_log.addNote(m);
        }
        //////////Logging//////////
        
        try{
            InternalRssFeedDefinition ifd = (InternalRssFeedDefinition) feed;
            return ifd.getFeedSummary();
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }

    public int getUserLevel(){
        return m_context.getAuthLevel();
    }
    
    
    public BulkEmailServerRemoteStream getFeedIndexPage(Locale lcl, String view) throws RemoteException {
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getFeedIndexPage");
            m_log.addNote(m);
        }
        //////////Logging//////////
        try{
            File f = FeedUtils.getFeedIndexPage( lcl , this, null);
            return new BulkEmailServerRemoteStreamImpl( new FileInputStream(f) );
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Return the cached feed index page, or the generated one if no cache file exists
     */
    public BulkEmailServerRemoteStream 
        getCachedFeedIndexPage(Locale lcl, String view) throws RemoteException 
    {
        //////////Logging//////////
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getCachedFeedIndexPage");
            m_log.addNote(m);
        }
        //////////Logging//////////
        try {
            File f = FeedCacheExtension.getCachedIndex(lcl, view);           
            
            if (!f.exists())return getFeedIndexPage(lcl , view);
            
            return new BulkEmailServerRemoteStreamImpl( new FileInputStream(f) );
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    public String getCITicketStatus(String ticket, boolean dispose)
        throws RemoteException {
        
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getCITicketStatus");
            m_log.addNote(m);
        }
        
        String url = 
            BulkEmailUtils.getCommonModelService(ServerCore.getInternalConnection());
        String u = ServerCore.m_server_properties.getProperty("MAUserid", "");
        String p = ServerCore.m_server_properties.getProperty("MAPassword", "");
        
        if (url == null || url.length() == 0)
            throw new RemoteException("Customer Intelligence web service is not configured.");
        
        try{
            //Check that the URL is well formed
            new URL(url);  
            return MAUtils.getCITicketStatus(
                ServerCore.getInternalConnection(), url, ticket, u, p, dispose);
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
        
    }
    
    public String postCIContactData(String xml, String map)
        throws RemoteException {
        
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "postCIContactData");
            m_log.addNote(m);
        }
        
        String url = 
            BulkEmailUtils.getCommonModelService(ServerCore.getInternalConnection());
        String u = ServerCore.m_server_properties.getProperty("MAUserid", "");
        String p = ServerCore.m_server_properties.getProperty("MAPassword", "");
        
        if (url == null || url.length() == 0)
            throw new RemoteException("Customer Intelligence web service is not configured.");
        
        try{
            //Check that the URL is well formed
            new URL(url);  
            return MAUtils.updateCIContactHistory(
                ServerCore.getInternalConnection(), url, xml, map, u, p);
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    
    
    public String postCIResponseData(String xml, String map)
        throws RemoteException {
        
        if(m_logging_level >= 2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "postCIResponseData");
            m_log.addNote(m);
        }
        
        String url = 
            BulkEmailUtils.getCommonModelService(ServerCore.getInternalConnection());
        String u = ServerCore.m_server_properties.getProperty("MAUserid", "");
        String p = ServerCore.m_server_properties.getProperty("MAPassword", "");
        
        if (url == null || url.length() == 0)
            throw new RemoteException("Customer Intelligence web service is not configured.");
        
        try{
            //Check that the URL is well formed
            new URL(url);  
            return MAUtils.updateCIResponseHistory(
                ServerCore.getInternalConnection(), url, xml, map, u, p);
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    public int getAuthLevel() throws RemoteException {
        if (m_context == null) {
            return 4;
        } else {
            return m_context.getAuthLevel();
        }
    }
   
    public String getServerProperty(String p, String d) throws RemoteException {
        return getServerProperties().getProperty(p, d);
    }
    
    public String getCommonModelURL() throws RemoteException {
        try {
            return MAUtils.getModelURL(ServerCore.getInternalConnection()); 
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Return all broadcasts, descending into every group below the root
     */
    public List getAllGroupsAndBroadcasts() throws RemoteException {
        Vector allGroups    = getGroupMembers(null);
        ArrayList allItems  = new ArrayList();
        Iterator iterator   = allGroups.iterator();

        // iterate
        while (iterator.hasNext()) {
            Object object = (Object) iterator.next();

            if (object instanceof BulkEmailBroadcastGroup) {
                getDeepHierarchyInfo((BulkEmailBroadcastGroup)object, allItems);
            } else if (object instanceof BulkEmailBroadcast) {
                allItems.add(object);
            }
        }
        
        return allItems;
    }
    
    /**
     * Return the list of Broadcasts for a given Group, including its subgroups
     */
     public List getBroadcastForGroup(BulkEmailBroadcastGroup grp) throws RemoteException{
        Vector allGroups    = getGroupMembers(grp);
        ArrayList allItems  = new ArrayList();
        Iterator iterator   = allGroups.iterator();

        // iterate
        while (iterator.hasNext()) {
            Object object = (Object) iterator.next();

            if (object instanceof BulkEmailBroadcastGroup) {
                getDeepHierarchyInfo((BulkEmailBroadcastGroup)object, allItems);
            } else if (object instanceof BulkEmailBroadcast) {
                allItems.add(object);
            }
        }
        
        return allItems;
 
     }


}//End of Class
