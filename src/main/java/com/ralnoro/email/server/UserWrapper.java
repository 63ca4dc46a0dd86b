/*
 * Serves one remote client session of the bulk email server: each public method checks the
 * session's access level, may write a UserLogMessage note to the server log, and then either
 * forwards the call to ServerCore or does the work itself against the configuration, report, log,
 * application-id and resource directories. Two permission layers apply. The numeric m_auth_level
 * gate comes first, and then, unless the context's own level is AUTH_LEVEL4, a canRead or canWrite
 * check on the InternalGroup that holds the target. Changes to resources, groups, edit locks and
 * RSS feeds are announced through SupervisorThread's listener manager, except while the static
 * loading flags are set. The constructors register a connection record with ServerCore, and hold,
 * close and finalize decide when it is removed. The last part of the class turns content-editor
 * output back into broadcast content with tracked links, and serves recipient grids and opt-out
 * tables.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.security.BulkEmailServerUser;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import com.ralnoro.email.bouncemgr.FilterThread;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerState;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.asp.AspProviderManagerImpl;
import com.ralnoro.email.security.BasicSecurityMgr;
import com.ralnoro.email.security.NoSecurityMgr;
import com.ralnoro.email.security.OMASecurityMgr;
import com.ralnoro.email.servlets.XMLTestResponseChannel;
import java.io.File;
import java.net.URL;
import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.GroupProxyImpl;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.SMSGateway;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.server.history.EmailSummaryViewImpl;
import com.ralnoro.email.server.history.HistoryUtils;
import com.ralnoro.email.server.standalone.ResourceGroupImpl;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.InternalDistributionList;
import com.ralnoro.email.rmi.PreviewList;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.ma.MAUtils;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.text.Message;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import com.ralnoro.email.send.ThrottleManager;
import com.ralnoro.email.server.standalone.FileBroadcastGroup;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import javax.swing.ImageIcon;
import com.ralnoro.email.rmi.rss.InternalRssFeedDefinition;
import com.ralnoro.email.rmi.rss.FeedUtils;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.history.HistoryRecordImpl;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.contenteditor.client.RecipientCellDO;
import com.ralnoro.email.contenteditor.client.RecipientRowDO;
import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.text.AltSyntaxParser;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.common.error.SDMException;
import com.ralnoro.email.contenteditor.RecipientDataGrid;
import com.ralnoro.email.contenteditor.client.RecipientTableDO;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.text.TextContentLinkEditor;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Per-client wrapper around the server core. Broadcast, group and feed
 * operations check the caller's access level and log each call.
 */
public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer
{
    private static final long serialVersionUID = 1L;
    /**
     * Server core that most calls are forwarded to, usually together with m_context so the core
     * can apply its own per-user rules.
     */
    private ServerCore m_server = null;
    private String m_user = null;
    private String m_password = null;
    /**
     * Client host as given by the caller. It appears in every log note and, joined as
     * user@clienthost, as the owner string on executed jobs and released broadcast locks.
     */
    private String m_clienthost = null;
    /**
     * This server's canonical host name, or its IP address when the name contains a hyphen or the
     * AbsoluteServerHost system property is true. It goes into the connection record and is passed
     * to the history report helpers.
     */
    private String m_hostname = null;
    /**
     * Identity and level that ServerCore and every group, distribution-list and feed permission
     * check receive. The first constructor builds it; the second takes it from the caller.
     */
    private BulkEmailServerUserContext m_context = null;
    /**
     * Milliseconds since the epoch at construction, stored in the connection record.
     */
    private long m_connect_time = 0;
    /**
     * Record shown in the server's client list. The same object is removed again by close or
     * finalize, so it must stay the one that was registered.
     */
    private BulkEmailServerConnectionInfo m_connection_info = null;
    private BulkEmailServerLog m_log = null;
    /**
     * Level used by the coarse checks at the top of methods. It is copied at construction and
     * never reassigned. The per-group checks instead ask m_context.getAuthLevel() each time.
     */
    private int m_auth_level = BulkEmailConstants.AUTH_LEVEL1;
    /**
     * A note is written only when this value reaches the level a method asks for: LOGGING_LEVEL2
     * for most changes and LOGGING_LEVEL3 for most reads. setConfigObject replaces it with the new
     * configuration's value.
     */
    private int m_logging_level = 1;
    /**
     * Message texts looked up by key, such as PermissionDenied.txt or InvalidMethod.txt, to build
     * the exception messages sent to clients.
     */
    private Properties m_props = BulkEmailUtils.getProperties();
    /**
     * Stays null until setLoginObject is called. Only when it is set does setConfigObject
     * reinitialise security.
     */
    private LoginImpl m_login_object = null;
    /**
     * Created only by the bare-user constructor. getResponseChannel returns whatever this holds.
     */
    private RemoteResponseChannel m_channel = null;
    /**
     * Outstanding holds on the connection record. It starts at 1, hold() adds one and close()
     * subtracts one. The record leaves ServerCore's client list when the count reaches exactly 0.
     */
    private int m_holds = 1;
    /**
     * Shared by every wrapper in the JVM. It is null until initializeBulkEmailServerUsers loads
     * it, and getBulkEmailServerUsers returns null before that.
     */
    private static BulkEmailServerUsers bulkEmailServerUsers = null;

    /**
     * Set to true when Resource files are being loaded.
     */
    private static boolean m_res_loading = false;

    /**
     * Set to true when rss files are being loaded.
     */
    private static boolean m_rss_loading = false;

    /**
     * Builds a session for a bare user name with full rights: level AUTH_LEVEL4 and an empty
     * password, with a BulkEmailServerUser context created from those values at the very end. The
     * connection record is registered before the context exists, so a host lookup failure aborts
     * construction before anything is registered, but a later failure would not.
     */
    public UserWrapper(ServerCore server, String clientuser, String clienthost, BulkEmailServerLog log) throws RemoteException
    {
        m_server = server;
        m_user = clientuser;
        m_password = "";
        m_log = log;
        m_auth_level = BulkEmailConstants.AUTH_LEVEL4;
        m_clienthost = clienthost;
        m_logging_level = server.getConfigObject().getLoggingLevel();
        m_connect_time = System.currentTimeMillis();
        // Only this constructor creates a response channel.
        m_channel = new RemoteResponseChannel();

        // Adds a text/x-aol entry to the process-wide default activation command map so that such
        // parts are handled by the plain-text handler. The map is shared, so every new wrapper
        // adds the same entry again.
        MailcapCommandMap mailcap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mailcap.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
        MailcapCommandMap.setDefaultCommandMap(mailcap);

        try
        {
            // Canonical name of the local host from DNS. Any lookup failure ends construction with
            // a RemoteException that carries only the original message.
            m_hostname = InetAddress.getLocalHost().getCanonicalHostName();
            // Boolean.getBoolean reads a JVM system property, so running with
            // -DAbsoluteServerHost=true forces the IP form even for a name without a hyphen.
            if(m_hostname.indexOf("-") != -1 || Boolean.getBoolean("AbsoluteServerHost"))
            {
                // use the IP address instead of the host name
                m_hostname = InetAddress.getLocalHost().getHostAddress();
            }
        }
        catch(Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
        // The record holds this server's host, the client host, the user, the connect time and the
        // server port.
        m_connection_info = new ConnectionInfoImpl(m_hostname, m_clienthost, m_user, m_connect_time, m_server.getPort());
        server.addClientConnection(m_connection_info);
        m_context = new BulkEmailServerUser(m_user, "", m_auth_level);
    }


    /**
     * Builds a session from an already authenticated context, taking user, password and level from
     * it. A context without a user id is logged and recorded as "anonymous", but m_context itself
     * keeps its own id. No response channel is created here.
     */
    public UserWrapper(ServerCore server, BulkEmailServerUserContext context, String clienthost, BulkEmailServerLog log) throws RemoteException
    {
        m_server = server;
        m_user = context.getUserId();
        m_password = context.getPassword();
        m_log = log;
        m_auth_level = context.getAuthLevel();
        m_context = context;
        m_clienthost = clienthost;
        m_logging_level = server.getConfigObject().getLoggingLevel();
        if(m_user == null) m_user = "anonymous";

        m_connect_time = System.currentTimeMillis();

        // Same command-map registration as in the other constructor, repeated for each session.
        MailcapCommandMap mailcap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mailcap.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
        MailcapCommandMap.setDefaultCommandMap(mailcap);

        try
        {
            m_hostname = InetAddress.getLocalHost().getCanonicalHostName();
            if(m_hostname.indexOf("-") != -1 || Boolean.getBoolean("AbsoluteServerHost"))
            {
                // use the IP address instead of the host name
                m_hostname = InetAddress.getLocalHost().getHostAddress();
            }
        }
        catch(Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
        m_connection_info = new ConnectionInfoImpl(m_hostname, m_clienthost, m_user, m_connect_time, m_server.getPort());
        // Unlike the bare-user constructor, m_context is the caller's object, so a later password
        // change through changePassword updates that shared context.
        server.addClientConnection(m_connection_info);
    }

    /**
     * Needs AUTH_LEVEL2. The type is handed to ServerCore unchanged, and the core creates the
     * broadcast object for this context.
     */
    public BulkEmailBroadcast newEmailBroadcast(int type) throws RemoteException
    {
        // Levels are compared numerically, so any level at or above AUTH_LEVEL2 passes.
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "newEmailBroadcast");
            m_log.addNote(m);
        }

        return m_server.newEmailBroadcast(m_context, type);
    }

    /**
     * Stores a new broadcast in a group. For non-admin contexts a null group is replaced by the
     * root group before both the write check and the ServerCore call, while admin contexts pass
     * null through to the core.
     */
    public String createEmailBroadcast(BulkEmailBroadcastGroup g, BulkEmailBroadcast c) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "createEmailBroadcast");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(g == null) g = getRootGroup();
            InternalGroup ig = (InternalGroup)g;
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }
        }

        try
        {
            // When the server property IncludeOptOutLink is "true" in any case, the opt-out
            // servlet address is added to the broadcast's tracked HTML links before it is stored.
            // A failure here is only printed, and creation goes on.
            if(ServerCore.m_server_properties.getProperty("IncludeOptOutLink", "false").equalsIgnoreCase("true"))
            {
                c.addTrackedHtmlLink(SupervisorThread.getConfig().getOptOutServletHREF());
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

        return m_server.createEmailBroadcast(m_context, g, c);
    }

    /**
     * The broadcast is looked up first to find the group it lives in, and write access is checked
     * on that group rather than on the broadcast itself. A missing moniker fails in that lookup
     * for non-admins.
     */
    public int removeEmailBroadcast(String moniker) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeEmailBroadcast");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            BulkEmailBroadcast b = m_server.getBroadcast(m_context, moniker);
            BulkEmailBroadcastGroup group = m_server.getBroadcastGroup(m_context, b.getGroupPath());
            InternalGroup ig = (InternalGroup)group;
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }
        }

        return m_server.removeEmailBroadcast(m_context, moniker);
    }

    /**
     * Scans every feed definition from last to first and compares titles ignoring case, so "News"
     * matches a feed titled "NEWS". No read permission is checked, and an empty list gives false.
     */
    public boolean feedExists(String name) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "feedExists");
            m_log.addNote(m);
        }

        Vector   defs = m_server.getRssFeedDefinitionManager().getRssFeedDefinitions();
        for(int i=defs.size()-1;i>=0;i--)
        {
            RssFeedDefinition rfd = (RssFeedDefinition)defs.get(i);
            if(rfd.getTitle().equalsIgnoreCase(name)) return true;
        }

        return false;
    }

    /**
     * Same scan as feedExists but returns the definition itself. When several titles match
     * ignoring case, the one nearest the end of the list is returned, and no match throws instead
     * of returning null. The log note names the operation getFeedByName.
     */
    public RssFeedDefinition getRssFeedByName(String name) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getFeedByName");
            m_log.addNote(m);
        }

        Vector   defs = m_server.getRssFeedDefinitionManager().getRssFeedDefinitions();
        for(int i=defs.size()-1;i>=0;i--)
        {
            RssFeedDefinition rfd = (RssFeedDefinition)defs.get(i);
            if(rfd.getTitle().equalsIgnoreCase(name)) return rfd;
        }

        throw new RemoteException("Specified feed not found.");
    }

    /**
     * Passes a null group, leaving ServerCore to decide which part of the hierarchy to search for
     * the name.
     */
    public boolean broadcastExists(String name) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "broadcastExists");
            m_log.addNote(m);
        }
        return m_server.broadcastExists(m_context, null, name);
    }

    public boolean broadcastExists(BulkEmailBroadcastGroup g, String name) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "broadcastExists");
            m_log.addNote(m);
        }
        return m_server.broadcastExists(m_context, g, name);
    }

    /**
     * Fetches the members from ServerCore first. For non-admins it then removes every member group
     * the context cannot read; broadcasts and other non-group members are kept.
     */
    public Vector getGroupMembers(BulkEmailBroadcastGroup group) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getGroupMembers");
            m_log.addNote(m);
        }
        Vector list = m_server.getGroupMembers(m_context, group);

        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            // A null group stands for the root. If the root itself is unreadable, the caller gets
            // an empty Vector rather than an error.
            if(group == null)
            {
                group = getRootGroup();
                InternalGroup ig = (InternalGroup)group;
                if(!ig.canRead(m_context)) return new Vector();
            }
            for(int i=0;i<list.size();i++)
            {
                Object o = list.get(i);
                if(o instanceof InternalGroup)
                {
                    InternalGroup ig = (InternalGroup)o;
                    if(!ig.canRead(m_context))
                    {
                        // Removing an entry shifts the later members down one place, so i steps
                        // back to look at the same index again. With [A, B, C] and B unreadable, B
                        // is removed at i=1, i returns to 1, and C is checked next.
                        list.remove(o);
                        i--;
                    }
                }
            }
        }

        return list;
    }

    /**
     * Same ServerCore call as getEmailBroadcasts(long), with -1L as the time argument.
     */
    public Vector getEmailBroadcasts() throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEmailBroadcasts");
            m_log.addNote(m);
        }

        return m_server.getEmailBroadcasts(m_context, -1L);
    }

    /**
     * Non-admins need write access on the group being renamed. The cast assumes the group object
     * is this server's InternalGroup.
     */
    public void renameGroup(BulkEmailBroadcastGroup g, String name) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "renameGroup");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            InternalGroup ig = (InternalGroup)g;
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }
        }
        m_server.renameGroup(m_context, g, name);
    }

    /**
     * A move touches two places, so non-admins need write access on both the destination and the
     * source's current parent. A null for either one means the root group "\\" for the check.
     */
    public void moveGroup(BulkEmailBroadcastGroup source,
                          BulkEmailBroadcastGroup destination) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "moveGroup");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            InternalGroup ig = (InternalGroup)destination;
            if(ig == null) ig = (InternalGroup)getBroadcastGroup("\\");
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }

            ig = (InternalGroup)source.getParentGroup();
            if(ig == null) ig = (InternalGroup)getBroadcastGroup("\\");
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }
        }

        m_server.moveGroup(m_context, source, destination);
    }

    /**
     * Checks write access on the group the broadcast lives in now, found through its stored group
     * path, and on the target group. For non-admins a null target becomes the root group, and that
     * root group is what ServerCore receives.
     */
    public void moveBroadcast(BulkEmailBroadcastGroup g, BulkEmailBroadcast b) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "moveBroadcast");
            m_log.addNote(m);
        }

        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            BulkEmailBroadcastGroup group = m_server.getBroadcastGroup(m_context, b.getGroupPath());
            InternalGroup ig = (InternalGroup)group;
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }

            if(g == null) g = getRootGroup();
            ig = (InternalGroup)g;
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }
        }

        m_server.moveBroadcast(m_context, g, b);
    }

    /**
     * Non-admins need write access on the group being removed itself, not on its parent.
     */
    public void removeGroup(BulkEmailBroadcastGroup group) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeGroup");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            InternalGroup ig = (InternalGroup)group;
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
                throw new RemoteException(m);
            }
        }

        m_server.removeGroup(m_context, group);
    }

    /**
     * Follows the same pattern as createEmailBroadcast: for non-admins a null parent is replaced
     * by the root group before both the write check and the ServerCore call.
     */
    public BulkEmailBroadcastGroup createGroup(BulkEmailBroadcastGroup parentGroup, String groupName) throws RemoteException
    {
        if(this.m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if(this.m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String message = BulkEmailUtils.formatMessage("UserLogMessage.txt", new Object[] { this.m_user, this.m_clienthost, "createGroup" });
            this.m_log.addNote(message);
        }
        if(this.m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(parentGroup == null)
            {
                parentGroup = getRootGroup();
            }
            InternalGroup ig = (InternalGroup)parentGroup;
            if(!ig.canWrite(this.m_context))
            {
                String messagem = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", new Object[] { ig.getGroupPath() });
                throw new RemoteException(messagem);
            }
        }
        return this.m_server.createGroup(this.m_context, parentGroup, groupName);
    }

    /**
     * The root of the broadcast hierarchy is addressed throughout this class by the
     * single-backslash path "\\".
     */
    private BulkEmailBroadcastGroup getRootGroup() throws RemoteException
    {
        return this.m_server.getBroadcastGroup(this.m_context, "\\");
    }

    /**
     * Uses the same read filtering as getGroupMembers, but on the list of subgroups only. An
     * unreadable root gives an empty Vector.
     */
    public Vector getSubGroups(BulkEmailBroadcastGroup group)
            throws RemoteException
    {
        if (this.m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", new Object[] { this.m_user, this.m_clienthost, "getSubGroups" });
            this.m_log.addNote(m);
        }
        Vector list = this.m_server.getSubGroups(this.m_context, group);

        if (this.m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if (group == null)
            {
                group = getRootGroup();
                InternalGroup ig = (InternalGroup)group;
                if (!ig.canRead(this.m_context)) return new Vector();
            }
            for (int i = 0; i < list.size(); i++)
            {
                Object o = list.get(i);
                if ((o instanceof InternalGroup))
                {
                    InternalGroup ig = (InternalGroup)o;
                    if (!ig.canRead(this.m_context)) {
                        // Stepping i back keeps the index pointing at the element that slid into
                        // the removed slot.
                        list.remove(o);
                        i--;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Running a broadcast needs AUTH_LEVEL3, one step above editing. The returned job is tagged
     * with the session owner as user@clienthost, so user u1 on host h1 gives "u1@h1". The cast
     * assumes ServerCore returns its JobImpl.
     */
    public BulkEmailJob executeEmailBroadcast(String moniker) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "executeEmailBroadcast");
            m_log.addNote(m);
        }

        JobImpl j = (JobImpl)m_server.executeEmailBroadcast(m_context, moniker);
        j.setUserId(m_user+"@"+m_clienthost);
        return j;
    }

    /**
     * Same as the moniker form, but the broadcast object is passed as given rather than looked up
     * by moniker.
     */
    public BulkEmailJob executeEmailBroadcast(BulkEmailBroadcast b) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "executeEmailBroadcast");
            m_log.addNote(m);
        }

        JobImpl j = (JobImpl)m_server.executeEmailBroadcast(m_context, b);
        j.setUserId(m_user+"@"+m_clienthost);
        return j;
    }

    /**
     * No level gate applies: any session may preview, and only a LOGGING_LEVEL3 note is written.
     */
    public BulkEmailJob previewEmailBroadcast(String moniker, String paddr) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
            m_log.addNote(m);
        }

        return m_server.previewEmailBroadcast(m_context, moniker, paddr);
    }

    public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast broadcast, String paddr) throws RemoteException
    {
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
            m_log.addNote(m);
        }

        // 15 is the types value that every preview overload without a types argument passes.
        // previewEmailBroadcast(broadcast, paddr, types) lets the caller choose instead.
        return m_server.previewEmailBroadcast(m_context, broadcast, paddr, 15);
    }

    /**
     * Cancellation runs on its own thread and this call returns 0 at once, so the outcome never
     * reaches the caller. A cancel for a job id whose earlier cancel is still running is refused.
     */
    public int cancelEmailBroadcast(BulkEmailJob job) throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "cancelEmailBroadcast");
            m_log.addNote(m);
        }
        if(m_cancel_threads.get(job.getJID()) != null) throw new RemoteException("Job has already been cancelled.");

        CancelThread ct = new CancelThread(m_context, job);
        ct.start();

        return 0;
    }

    // job ids whose cancellation is still running
    private static Hashtable m_cancel_threads = new Hashtable();

    /**
     * Thread that asks ServerCore to cancel one job. The job id is entered into the static
     * m_cancel_threads table in the constructor, before start(), so the duplicate check in
     * cancelEmailBroadcast sees it even before the thread runs. The table is shared by all
     * sessions.
     */
    private class CancelThread extends Thread
    {
        private BulkEmailServerUserContext m_context;
        private BulkEmailJob m_job;
        public CancelThread(BulkEmailServerUserContext context, BulkEmailJob job)
        {
            m_context = context;
            m_job = job;
            m_cancel_threads.put(m_job.getJID(), "");
        }
        public void run()
        {
            try { m_server.cancelEmailBroadcast(m_context, m_job); }
            catch(Exception e) { e.printStackTrace(); }
            // This runs after the catch, so a cancel that threw also frees the job id for another
            // attempt.
            m_cancel_threads.remove(m_job.getJID());
        }
    }

    /**
     * Changes to server-wide state need AUTH_LEVEL4. ServerCore receives only the user name, not
     * the context.
     */
    public int pauseServer() throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "pauseServer");
            m_log.addNote(m);
        }
        return m_server.pauseServer(m_user);
    }

    /**
     * The log note for this call names the operation resumeEmailBroadcast, not resumeServer.
     */
    public int resumeServer() throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "resumeEmailBroadcast");
            m_log.addNote(m);
        }
        return m_server.resumeServer(m_user);
    }

    /**
     * Also restricted to AUTH_LEVEL4 and passes only the user name.
     */
    public int stopServer() throws RemoteException
    {
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "stopServer");
            m_log.addNote(m);
        }
        return m_server.stopServer(m_user);
    }

    //----------------- METHODS DISPATCHED TO ServerCore ---------------------------------------


    public BulkEmailServerState getServerStatus() throws RemoteException {
        if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getServerStatus");
           m_log.addNote(m);
        }
        // No level gate: any session may read the server state, and cleanupLogs depends on this
        // call.
        return m_server.getServerStatus();
    }

    /**
     * Listener registration has no level gate; only a LOGGING_LEVEL3 note is written.
     */
    public void addServerListener(BulkEmailServerListener l) throws RemoteException {
        if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addServerListener");
           m_log.addNote(m);
        }
        m_server.addServerListener(l);
    }

    public void removeServerListener(BulkEmailServerListener l) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeServerListener");
           m_log.addNote(m);
       }
       m_server.removeServerListener(l);
    }

   public String getServerHome() throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
          String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getServerHome");
          m_log.addNote(m);
      }
       return m_server.getServerHome();
   }

    public String getLogFile() throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getLogFile");
           m_log.addNote(m);
       }
       return m_server.getLogFile();
    }

    public String getBroadcastLogFile(String moniker) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastLogFile");
           m_log.addNote(m);
       }
       return m_server.getBroadcastLogFile(m_context, moniker);
    }


    /**
     * When the AuditNetConservation system property is true, audit data is never sent to remote
     * clients and this call always throws. The log note is written first in either case.
     */
    public String getBroadcastAuditFile(String moniker) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastAuditFile");
           m_log.addNote(m);
       }
       if (Boolean.getBoolean("AuditNetConservation")) {
          throw new RemoteException("Remote audit loads disabled.");
       }
       return m_server.getBroadcastAuditFile(m_context, moniker);
    }

    /**
     * Returns the record built at construction, not a fresh one from ServerCore.
     */
    public BulkEmailServerConnectionInfo getConnectionInfo() throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getConnectionInfo");
           m_log.addNote(m);
       }
       return m_connection_info;
    }

    /**
     * Server log stream; no level gate.
     */
    public BulkEmailServerRemoteStream getLogStream() throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
          String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getLogStream");
          m_log.addNote(m);
       }
       return m_server.getLogStream();
    }

    public BulkEmailServerRemoteStream getBroadcastLogStream(String moniker) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastLogStream");
           m_log.addNote(m);
       }
       return m_server.getBroadcastLogStream(m_context, moniker);
    }

    /**
     * Subject to the same AuditNetConservation switch as getBroadcastAuditFile.
     */
    public BulkEmailServerRemoteStream getBroadcastAuditStream(String moniker) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
          String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastAuditStream");
          m_log.addNote(m);
       }
       if (Boolean.getBoolean("AuditNetConservation")) {
          throw new RemoteException("Remote audit loads disabled.");
       }
       return m_server.getBroadcastAuditStream(m_context, moniker);
    }

    /**
     * Unlike the member listings, an unreadable group here is an error rather than an empty
     * result, so it can serve as a read-permission probe for a single path.
     */
    public BulkEmailBroadcastGroup getBroadcastGroup(String groupPath) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastGroup");
           m_log.addNote(m);
       }
       BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, groupPath);
       if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) {
          InternalGroup ig = (InternalGroup)g;
          if (!ig.canRead(m_context)) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
          }
       }
       return g;
    }

    /**
     * No group read check is made here; ServerCore receives the context.
     */
    public BulkEmailBroadcast getBroadcast(String moniker) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcast");
           m_log.addNote(m);
       }
       return m_server.getBroadcast(m_context, moniker);
    }

    /**
     * The write check uses the group at the broadcast's stored group path, as sent by the client,
     * not at a path stored on the server.
     */
    public void updateBroadcast(BulkEmailBroadcast c) throws RemoteException {
       if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
       }
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "updateBroadcast");
           m_log.addNote(m);
       }
       // Check to see if operator can write.
       if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) {
          BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, c.getGroupPath());
          InternalGroup ig = (InternalGroup)g;
          if (!ig.canWrite(m_context)) {
             String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
             throw new RemoteException(m);
          }
       }
       m_server.updateBroadcast(m_context, c);
    }

   public BulkEmailServerConfig getConfigObject() throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
          String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getConfigObject");
          m_log.addNote(m);
       }
      return m_server.getConfigObject();
   }

   /**
    * Calls the same ServerCore method as the no-argument form.
    */
   public BulkEmailServerConfig getConfigObject(boolean refresh) throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getConfigObject");
         m_log.addNote(m);
       }
       return m_server.getConfigObject();
   }

   public Vector getTableColumns(BulkEmailDataProvider provider, String table) throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getTableColumns");
        m_log.addNote(m);
      }
      return m_server.getTableColumns(provider, table);
   }

   public boolean testProvider(BulkEmailDataProvider provider) throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "testProvider");
         m_log.addNote(m);
      }
      return m_server.testProvider(provider);
   }

   /**
    * Needs AUTH_LEVEL2, and refuses with PermissionDenied.txt instead of returning false.
    */
   public boolean canUpdate() throws RemoteException {
       if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
       }
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
          String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "canUpdate");
          m_log.addNote(m);
       }
       return m_server.canUpdate();
   }

   /**
    * Thread-listener changes and listings are logged at LOGGING_LEVEL2, unlike the server-listener
    * calls.
    */
   public void addThreadListener(BulkEmailServerThreadListener l) throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addThreadListener");
        m_log.addNote(m);
      }
      m_server.addThreadListener(l);
   }

   public void removeThreadListener(BulkEmailServerThreadListener l) throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeThreadListener");
        m_log.addNote(m);
      }
      m_server.removeThreadListener(l);
   }

   public Vector getThreadList() throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getThreadList");
        m_log.addNote(m);
      }
      return m_server.getThreadList();
   }

   /**
    * Needs AUTH_LEVEL3. Everything after the ServerCore call runs only if that call did not throw,
    * so a rejected configuration leaves logging, echo and encoding settings unchanged.
    */
   public void setConfigObject(BulkEmailServerConfig config) throws RemoteException {
      if (m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setConfigObject");
        m_log.addNote(m);
      }
      m_server.setConfigObject(m_context, config);

      // Set/reset properties after successful update of configuration.
      m_logging_level = config.getLoggingLevel();
      // Only this wrapper's own logging level follows the new configuration. Other sessions keep
      // theirs, while BulkEmailUtils.setLoggingLevel sets the level used by the shared utilities.
      m_server.getServerLog().setEcho(config.echoLog());
      BulkEmailUtils.setLoggingLevel(m_logging_level);

      // Set/reset encoding system properties from the new configuration.
      String SEM_INHERIT = "sem.inherit-encoding";
      // UTF-8 mode turns encoding inheritance off: getUTF8Mode() true sets sem.inherit-encoding to
      // "false", and false sets it to "true". These are JVM-wide system properties, so the change
      // reaches every session.
      System.getProperties().setProperty(SEM_INHERIT, ( config.getUTF8Mode() ? "false" : "true" ));
      String SEM_CTE = "sem.Content-Transfer-Encoding";
      // The configured transfer encoding is stored as given in the JVM-wide
      // sem.Content-Transfer-Encoding property.
      System.getProperties().setProperty(SEM_CTE, config.getTransferEncoding());

      // Security is reinitialised only for admin sessions that were given a login object through
      // setLoginObject.
      if (m_auth_level >= BulkEmailConstants.AUTH_LEVEL4 && m_login_object != null) {
         m_login_object.initSecurity();
      }
   }

   /**
    * Starts a FilterThread built from the bounce configuration that ReplyMgrConfigImpl loads. With
    * wait true, the call blocks until that thread ends. Any failure, including an interrupted
    * join, is written to the log rather than thrown to the client.
    */
   public void processBounces(boolean wait) throws RemoteException {
      if (m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "processBounces");
         m_log.addNote(m);
      }
      BulkEmailBounceConfig b_config = null;
      try {
         b_config = new ReplyMgrConfigImpl();
         FilterThread workThread = new FilterThread(b_config);
         workThread.start();
         if (wait) {
            workThread.join();
         }
      } catch (Exception e) {
         m_log.addException(BulkEmailUtils.exceptionString(e));
      }
      return;
   }

   /**
    * Builds a new ReplyMgrConfigImpl on every call. On a grid node (server mode SERVER_GRID_NODE)
    * the call is refused with InvalidMethod.txt before anything is read.
    */
   public BulkEmailBounceConfig getBounceConfigObject() throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
          String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBounceConfigObject");
          m_log.addNote(m);
       }
       if (m_server.getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE) {
            throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
        }
        try {
           BulkEmailBounceConfig bconfig = new ReplyMgrConfigImpl();
           return bconfig;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
   }

   /**
    * Needs AUTH_LEVEL3 and a server that is not a grid node. The configuration is persisted
    * through ReplyMgrConfigImpl.write, and failures come back with their message only.
    */
   public void setBounceConfigObject(BulkEmailBounceConfig config) throws RemoteException {
      if (m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setBounceConfigObject");
        m_log.addNote(m);
      }
      if (m_server.getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE) {
            throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
      }
      try {
          ReplyMgrConfigImpl.write(config);
      } catch (Exception e) {
            throw new RemoteException(e.getMessage());
      }
   }

   /**
    * Broadcasts tied to an application id, looked up by ServerCore for this context; no level
    * gate.
    */
   public Vector getAppBroadcasts(String id) throws RemoteException {
      if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getAppBroadcasts");
         m_log.addNote(m);
      }
      return m_server.getAppBroadcasts(m_context, id);
   }

   /**
    * Build information is available to any session without a log note.
    */
   public String getServerBuildDate() throws RemoteException {
      try {
          return BuildInfo.getBuildDate();
      } catch (Exception e) {
          throw new RemoteException(e.getMessage());
      }
   }

    public String getServerVersion() throws RemoteException {
        try {
           String v = BuildInfo.getBuildInfoVersion();
           return v;
        } catch (Exception e) {
          throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Returns the security manager installed through LoginImpl, to admin sessions only. No
     * installed manager is reported as an error rather than a null.
     */
    public BulkEmailServerSecurityMgr getSecurityManager() throws RemoteException {
        if (m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSecurityManager");
            m_log.addNote(m);
        }
        BulkEmailServerSecurityMgr m = LoginImpl.getSecurityManager();
        if (m == null) {
            throw new RemoteException("No security manager installed.");
        }
        return m;
    }

    public BulkEmailServerSecurityMgr getSecurityManager(int type) throws RemoteException {
        BulkEmailServerSecurityMgr mgr = null;
        if (m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSecurityManager");
            m_log.addNote(m);
        }
        try {
           switch (type) {
              case BulkEmailConstants.SECURITY_BASIC:
                  String users_xml_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "users.xml");
                  mgr = new BasicSecurityMgr(users_xml_file);
                  return mgr;
              case BulkEmailConstants.SECURITY_OMA:
                  mgr = new OMASecurityMgr();
                  break;
              default:
                  mgr = new NoSecurityMgr();
                  return mgr;
           }
           return mgr;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * A new AspProviderManagerImpl is built on each call for sessions at AUTH_LEVEL2 or above.
     * decodeAspResponse also goes through this method, so its level gate applies there.
     */
    public AspProviderManager getAspProviderManager() throws RemoteException {
        AspProviderManager mgr = null;
        if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getAspProviderManager");
            m_log.addNote(m);
        }
        try {
           mgr = new AspProviderManagerImpl();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        return mgr;
    }

    /**
     * Until this is called, setConfigObject skips the security reinitialisation.
     */
    protected void setLoginObject(LoginImpl l) {
        m_login_object = l;
    }

    public BulkEmailResponseChannel getResponseChannel() throws RemoteException {
       if ( m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
           String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getResponseChannel");
           m_log.addNote(m);
       }
       return m_channel;
    }

    /**
     * Deletes log and audit files whose broadcast no longer exists, plus every file in the log
     * directory that has neither suffix, then runs CleanupThread.cleanup(). It is allowed only
     * when getServerStatus() reports state 2 and the session has AUTH_LEVEL3. The state is checked
     * first, so a low-level user on a server in another state sees OpNotValid.txt rather than
     * PermissionDenied.txt.
     */
    public void cleanupLogs() throws RemoteException {
        BulkEmailServerState state = getServerStatus();
        if (state.getState() != 2) {
           throw new RemoteException(m_props.getProperty("OpNotValid.txt"));
        }
        if (m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "cleanupLogs");
            m_log.addNote(m);
        }
        File logDir = BulkEmailUtils.getLogDir();
        File[] logs = logDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; that case skips
        // straight to CleanupThread.cleanup().
        if (logs != null) {
        for (int i = 0; i < logs.length; i++) {
           String fpart = logs[i].getName();
           String moniker = null;
           // The moniker is the file name before "_audit.csv" or, failing that, before ".log".
           // Both "abc_audit.csv" and "abc.log" map to "abc".
           int fpos = fpart.indexOf("_audit.csv");
           if (fpos != -1) {
              moniker = fpart.substring(0, fpos);
           } else {
              fpos = fpart.indexOf(".log");
              if (fpos != -1) {
                 moniker = fpart.substring(0, fpos);
              }
           }
           if (moniker != null) {
              BulkEmailBroadcast b = null;
              // Any RemoteException from the lookup leaves b null, and the file is then treated as
              // belonging to no broadcast.
              try {  // Eat the exception if couldn't find broadcast object for get.
                  b = getBroadcast(moniker);
              } catch (RemoteException eatit) {
              }
              // the running server's own log is no broadcast's log: it stays
              if (b == null && !logs[i].getAbsolutePath().equals(getLogFile())) {
                 // The path is compared with getLogFile() so the running server log survives even
                 // when its name yields a moniker. getLogFile and getBroadcast each add their own
                 // log note on every pass through the loop.
                 logs[i].delete();
              }
           } else {
              logs[i].delete(); // Files without the .log or _audit.csv suffix are deleted too.
           }
        }
        }
        // Runs whatever else CleanupThread clears, after the directory pass.
        CleanupThread.cleanup();
    }

    /**
     * Starts the XMLTestResponseChannel processing; no level gate or log note.
     */
    public void startXMLResponseProcessing() throws RemoteException {
        try {
             XMLTestResponseChannel.startXMLResponseProcessing();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Stops XML response processing and returns what XMLTestResponseChannel hands back as a remote
     * stream.
     */
    public BulkEmailServerRemoteStream stopXMLResponseProcessing() throws RemoteException {
        try {
            return XMLTestResponseChannel.stopXMLREsponseProcessing();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

   /**
    * Opens a URL on the server and returns its content as a remote stream. The literal token
    * "!BULK_HOME" is replaced by the application home path: its 10 characters are cut out at the
    * first occurrence, so "file:!BULK_HOME\x.html" becomes "file:" + home + "\x.html". After the
    * substitution every backslash in the whole URL becomes the platform separator.
    */
   public BulkEmailServerRemoteStream getServerStream(String url) throws RemoteException {
      try {
         if (url.indexOf("!BULK_HOME") != -1) { // Substitute BULK_HOME.
             int pos = url.indexOf("!BULK_HOME");
             url = url.substring(0, pos) + BulkEmailUtils.getAppHome().getAbsolutePath() + url.substring(pos+10);
             url = url.replace('\\', File.separatorChar); // Back slashes replaced for Unix file systems.
         }
         // Reading goes through BulkEmailURLAuthenticator's openStream. Any failure, a malformed
         // URL included, becomes a RemoteException with the original message.
         URL urlObject = new URL(url);
         BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
         return new BulkEmailServerRemoteStreamImpl(authenticator.openStream());
      } catch (Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

	/**
	 * Marks a resource file as being edited by storing lockedUserSpec under EditLockUser in its
	 * _properties file. The group is rebuilt from the file's parent directory for the write check.
	 * Clients are told twice: setResourceProperties fires ResPropUpdate unless resources are
	 * loading, and then ResEditLockAcquired fires regardless of that flag.
	 */
	public void getEditLock(RemoteFile rf, String lockedUserSpec) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEditLock");
			m_log.addNote(m);
		}

		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		if((m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) && !ig.canWrite(m_context)) {
			String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
			throw new RemoteException(m);
		}

		// rf's own property set is changed in place and then written out whole, so other
		// properties the client sent with rf are saved as well.
		rf.getProperties().setProperty("EditLockUser", lockedUserSpec);
		setResourceProperties(rf, rf.getProperties());

		//Notify clients of the state change
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("Resource", rf);
		p.put("User", m_context.getUserId());
		SupervisorThread.getListenerManager().fireOnServerNotify("ResEditLockAcquired", p);
	}

	/**
	 * Removes EditLockUser and saves the properties, with the same two notifications as acquiring,
	 * using ResEditLockReleased.
	 */
	public void releaseEditLock(RemoteFile rf) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "releaseEditLock");
			m_log.addNote(m);
		}

		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		if((m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) && !ig.canWrite(m_context)) {
			String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
			throw new RemoteException(m);
		}

		rf.getProperties().remove("EditLockUser");
		setResourceProperties(rf, rf.getProperties());

		//Notify clients of the state change
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("Resource", rf);
		p.put("User", m_context.getUserId());
		SupervisorThread.getListenerManager().fireOnServerNotify("ResEditLockReleased", p);
	}

	/**
	 * For broadcasts the lock itself is kept by ServerCore. Non-admins need write access on the
	 * containing group, and no notification is fired here, unlike the release below.
	 */
	public void getEditLock(BulkEmailBroadcast b, String lockedUserSpec) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEditLock");
			m_log.addNote(m);
		}
		if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) {
			//need to check access to the containing group
			BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, b.getGroupPath());
			InternalGroup ig = (InternalGroup)g;
			if(!ig.canWrite(m_context)) {
				String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
				throw new RemoteException(m);
			}
		}
		m_server.getEditLock(m_context, b, lockedUserSpec);
	}

	/**
	 * After ServerCore releases the lock, lock listeners are told, with the owner given as
	 * user@clienthost.
	 */
	public void releaseEditLock(BulkEmailBroadcast b) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "releaseEditLock");
			m_log.addNote(m);
		}
		if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) {
			//need to check access to the containing group
			BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, b.getGroupPath());
			InternalGroup ig = (InternalGroup)g;
			if(!ig.canWrite(m_context)) {
				String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
				throw new RemoteException(m);
			}
		}
		m_server.releaseEditLock(m_context, b);

		//Notify clients of the state change
		SupervisorThread.getListenerManager().fireOnBroadcastUnLock(m_user + "@" + m_clienthost, b);
	}

	/**
	 * Lock listeners are kept by ServerCore; no level gate.
	 */
	public void addLockListener(BroadcastLockListener l) throws RemoteException {
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addLockListener");
			m_log.addNote(m);
		}
		m_server.addLockListener(l);
	}

	public void removeLockListener(BroadcastLockListener l) throws RemoteException {
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeLockListener");
			m_log.addNote(m);
		}
		m_server.removeLockListener(l);
	}

	/**
	 * Read by the static HistoryUtils helper straight from the moniker, with no level gate or
	 * group check.
	 */
	public Vector getHistoryRecords(String moniker) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryRecords");
			m_log.addNote(m);
		}

		return HistoryUtils.getHistoryRecords(moniker);
	}

	/**
	 * Same as getHistoryRecords, but through HistoryUtils.getAllHistoryRecords.
	 */
	public Vector getAllHistoryRecords(String moniker) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getAllHistoryRecords");
			m_log.addNote(m);
		}

		return HistoryUtils.getAllHistoryRecords(moniker);
	}

	public HistoryReportData getHistoryReportData(BulkEmailBroadcast broadcast) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryReportData");
			m_log.addNote(m);
		}

		// The report helpers receive this server's host name and the session's user id and
		// password, not the context object.
		return HistoryUtils.getHistoryReportData(broadcast, m_hostname, m_user, m_password);
	}

	public HistoryReportData getHistoryReportData(BulkEmailBroadcast broadcast, String report) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryReportData");
			m_log.addNote(m);
		}

		return HistoryUtils.getHistoryReportData(broadcast, report, m_hostname, m_user, m_password);
	}

	/**
	 * The moniker is resolved through getBroadcast, which writes its own log note, before the
	 * collectors are read.
	 */
	public Vector getResponseCollectors(String moniker) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getResponseCollectors");
			m_log.addNote(m);
		}
		BulkEmailBroadcast b = getBroadcast(moniker);
		return HistoryUtils.getResponseCollectors(b, m_hostname, m_user, m_password);
	}

	/**
	 * The helper writes a file on the server, and its contents are streamed back through a
	 * FileInputStream wrapped as a remote stream. Every failure, a missing broadcast included,
	 * becomes a RemoteException with the original message.
	 */
	public BulkEmailServerRemoteStream getHistoryXML(String moniker) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryXML");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = HistoryUtils.getHistoryXML(b, m_hostname, m_user, m_password);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public BulkEmailServerRemoteStream getHistorySummary(String moniker) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistorySummary");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			// With no locale argument the helper receives null as the locale.
			File f = HistoryUtils.getHistorySummary(null, b, m_hostname, m_user, m_password);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * The view selects which summary the helper builds for the given locale.
	 */
	public BulkEmailServerRemoteStream getHistorySummary(Locale lcl, String moniker, String view) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistorySummary");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = HistoryUtils.getHistorySummary(lcl, b, view, m_hostname, m_user, m_password);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Lists the view descriptors that HistoryUtils finds; no level gate.
	 */
	public Vector getSummaryViews() throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSummaryViews");
			m_log.addNote(m);
		}

		try {
			return HistoryUtils.getViewDescriptors();
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Renames a report XSL file inside the report directory. The new name is lower-cased and given
	 * a .xsl suffix in the same folder, so "Weekly" becomes "weekly.xsl". Both the old and the new
	 * path pass through reportDirFile, which refuses anything outside the report directory, such
	 * as a new name of "../x". Listeners receive the view object as passed in.
	 */
	public void renameSummaryView(EmailSummaryView view, String newname) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "renameSummaryView");
			m_log.addNote(m);
		}

		try {
			String p = view.getXSLFilePath();
			File f = reportDirFile(p);
			File nf = reportDirFile(BulkEmailUtils.joinPath(f.getParent(), newname.toLowerCase() + ".xsl"));
			f.renameTo(nf);
			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Deletes the view's XSL file after the same report-directory check; needs AUTH_LEVEL2.
	 */
	public void removeSummaryView(EmailSummaryView view) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeSummaryView");
			m_log.addNote(m);
		}

		try {
			String p = view.getXSLFilePath();
			File f = reportDirFile(p);
			f.delete();
			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Admin only. The view's XSL file is overwritten with the client's stream, after reportDirFile
	 * confirms that the view's path lies inside the report directory.
	 */
	public void updateSummaryView(EmailSummaryView view, BulkEmailServerRemoteStream xsl) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "updateSummaryView");
			m_log.addNote(m);
		}
		try {
			String p = view.getXSLFilePath();

			File f = reportDirFile(p);
			// The remote stream is adapted to an InputStream and copied into the file, replacing
			// its previous contents.
			BulkEmailServerStreamAdapter in = new BulkEmailServerStreamAdapter(xsl);
			FileOutputStream outStream = new FileOutputStream(f);
			
			BulkEmailUtils.copyStream(in, outStream);			
			in.close();
			outStream.close();

			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Admin only. Writes a new XSL file named after the lower-cased view name in the report
	 * directory, so "Weekly" gives reportdir/weekly.xsl, and returns a view built from that file.
	 * An existing file of that name is overwritten.
	 */
	public EmailSummaryView createSummaryView(String name, BulkEmailServerRemoteStream xsl) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "createSummaryView");
			m_log.addNote(m);
		}
		try {
			String p = BulkEmailUtils.joinPath(BulkEmailUtils.getReportDir().getAbsolutePath(), name.toLowerCase() + ".xsl");

			File f = reportDirFile(p);
			BulkEmailServerStreamAdapter in = new BulkEmailServerStreamAdapter(xsl);
			FileOutputStream outStream = new FileOutputStream(f);

			BulkEmailUtils.copyStream(in, outStream);			
			in.close();
			outStream.close();

			EmailSummaryView view = new EmailSummaryViewImpl(f);
			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
			return view;
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * The template file is located by BulkEmailUtils.getReportXslFile from its name, not checked
	 * against the report directory here.
	 */
	public BulkEmailServerRemoteStream getSummaryTemplate(String templateName) throws RemoteException {

		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSummaryTemplate");
			m_log.addNote(m);
		}
		try {
			File f = BulkEmailUtils.getReportXslFile(templateName);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Preview without merge data; the three-argument form receives null as the xml.
	 */
	public BulkEmailServerRemoteStream getQuickPreview(String moniker, String content) throws RemoteException {
		return getQuickPreview(moniker, content, null);
	}

	/**
	 * Resolves a path to its canonical form and accepts it only if it lies strictly below the
	 * canonical report directory. With the report directory at /r, "/r/a.xsl" passes.
	 * "/r/../a.xsl" canonicalises to "/a.xsl", and "/r" itself lacks the trailing separator, so
	 * both throw with the PermissionDenied.txt message.
	 */
	private File reportDirFile(String path) throws IOException {
		File dir = BulkEmailUtils.getReportDir().getCanonicalFile();
		File f = new File(path).getCanonicalFile();
		if(!f.getPath().startsWith(dir.getPath() + File.separator)) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		return f;
	}
	
	/**
	 * When the wrapper is garbage collected, its connection record is removed from the server even
	 * if close was never called.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		m_server.removeClientConnection(m_connection_info);
	}

	public void close() throws RemoteException {
		//if client does this multiple times we should ignore the additional calls
		m_holds--;
		// Only the step to exactly 0 removes the record. With the initial single hold, the first
		// close removes it, and a second close takes m_holds to -1 without another removal.
		if(m_holds == 0) {
			m_server.removeClientConnection(m_connection_info);
		}
	}

	/**
	 * Returns ServerCore's list covering every session, not just this one; no level gate.
	 */
	public Vector getClientConnections() throws RemoteException {
		return m_server.getClientList();
	}

	/**
	 * Each hold needs a matching close before the record is removed. After one hold, two closes
	 * are needed in total, because of the initial hold.
	 */
	public void hold() throws RemoteException {
		m_holds++;
	}
	
	/**
	 * Non-admin sessions get ServerCore's connection manager requested with false, and admin
	 * sessions with true.
	 */
	public JDBCNamedConnectionManager getConnectionManager() throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
			return m_server.getConnectionManager(false);
		}
		return m_server.getConnectionManager(true);
	}

	/**
	 * Resolves the moniker through getBroadcast and then uses the single-broadcast report form.
	 */
	public HistoryReportData getHistoryReportData(String moniker) throws RemoteException {
		BulkEmailBroadcast b = getBroadcast(moniker);
		return getHistoryReportData(b);
	}
	
	/**
	 * Renders the named broadcast's content into a server file through
	 * BulkEmailUtils.getQuickPreview and streams the file back. content carries the content type
	 * and xml the merge data, null meaning none. The private quickPreview below builds both
	 * arguments.
	 */
	public BulkEmailServerRemoteStream getQuickPreview(String moniker, String content, String xml)
												throws RemoteException {								
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getQuickPreview");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = BulkEmailUtils.getQuickPreview(null, b, content, xml);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));		
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Needs AUTH_LEVEL3 like the other execute forms, but returns no job. The broadcast runs with
	 * the client's XML stream, and any failure comes back as a RemoteException with its message.
	 */
	public void executeEmailBroadcast(BulkEmailBroadcast b, BulkEmailServerRemoteStream xmlStream) throws RemoteException {
		if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "executeEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			m_server.executeEmailBroadcast(m_context, b, xmlStream);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * No level gate; always uses the preview types value 15.
	 */
	public void previewEmailBroadcast(BulkEmailBroadcast b, String paddr, BulkEmailServerRemoteStream xmlStream) throws RemoteException {
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, 15);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * As the overload above, with the caller's types passed through.
	 */
	public void previewEmailBroadcast(BulkEmailBroadcast b, String paddr, BulkEmailServerRemoteStream xmlStream, int types) throws RemoteException {
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, types);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Resolves the moniker first through getBroadcast, which logs and can throw, and then previews
	 * with types 15.
	 */
	public void previewEmailBroadcast(String moniker, String paddr, BulkEmailServerRemoteStream xmlStream) throws RemoteException {
		if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, 15);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Parses gateways.xml from the config directory on every call. A missing file surfaces as a
	 * RemoteException carrying the FileNotFoundException message.
	 */
	public Vector getSMSGateways() throws RemoteException {
		try {

			File appHome = BulkEmailUtils.getConfigDir();
			String gatewayFile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "gateways.xml");
			FileInputStream fstream = new FileInputStream(gatewayFile);
			
			Vector v = SMSGateway.getGateways(fstream);
			fstream.close();
			
			return v;
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Allowed only when the configured security level is 12; otherwise the
	 * BasicSecurityChangePassword.txt message is returned. The old password is checked by logging
	 * in again through the installed BasicSecurityMgr. The user is then rewritten with the new
	 * password at the level that login returned, and the session context is updated so later calls
	 * carry the new password.
	 */
	public void changePassword(String oldPassword, String newPassword) throws RemoteException {
		int level = m_server.getConfigObject().getSecurityLevel();
		if(level != 12) {
			throw new RemoteException(m_props.getProperty("BasicSecurityChangePassword.txt"));
		}

		// The user comes from the connection record, which holds the name fixed at construction,
		// so a session can only change its own password.
		String user = m_connection_info.getClientUser();
		try {
			BasicSecurityMgr mgr = (BasicSecurityMgr)LoginImpl.getSecurityManager();
			BulkEmailServerUserContext uc = mgr.login(user, oldPassword);
			mgr.modifyUser(user, newPassword, uc.getAuthLevel());
			m_context.setPassword(newPassword);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Wraps each readable subgroup in a GroupProxyImpl holding a snapshot of its name, path,
	 * last-modified time and properties, plus the group itself. The proxies have no children until
	 * populateProxy fills them in.
	 */
	public Vector getSubGroupProxies(BulkEmailBroadcastGroup g) throws RemoteException {
		Vector v = getSubGroups(g);
		Vector v2 = new Vector();
		
		for(int i=0; i < v.size(); i++) {
			BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup)v.get(i);
			GroupProxyImpl ngp = new GroupProxyImpl(ng.getName(), ng.getGroupPath(), ng.getLastModified(), ng, ng.getProperties());
			v2.add(ngp);
		}
		
		return v2;
	}

   /**
    * getDistributionLists() - Returns a vector of internal distribution lists.
    *
    * @return A Vector of the distribution lists.
    * @exception RemoteException If an error occurs.
    */
   public Vector getDistributionLists() throws RemoteException {
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL1) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getDistributionLists");
         m_log.addNote(m);
      }

      Vector all = m_server.getDistributionLists(m_context);
      // Lists are sorted by their natural order before filtering, so the result keeps that order.
      // The filter walks backwards so that removals do not shift entries not yet visited. Unlike
      // groups, readability is checked here for admin contexts too.
      Collections.sort(all);
      // Filter ones that they cannot read...
      for(int i = all.size()-1; i>=0; i--) {
         InternalDistributionList dl = (InternalDistributionList)all.get(i);
         if(!(dl.canRead(m_context))) {
            all.remove(dl);
         }
      }
      return all;
   }

   /**
    * getDistributionList() - Returns the distribution list with that name.
    *
    * @param name The name of the distribution list to retrieve.
    * @return The distribution list or null if not found.
    * @exception RemoteException If an error occurs.
    */
   public DistributionList getDistributionList(String name) throws RemoteException {
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL1) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getDistributionList");
         m_log.addNote(m);
      }

      // Scans from the end, so of two readable lists whose names differ only in case, the later
      // one is returned. The result is null when nothing matches, including when the only match is
      // unreadable.
      Vector all = m_server.getDistributionLists(m_context);
      InternalDistributionList dl = null;
      for(int i = all.size()-1; i >= 0; i--) {
         dl = (InternalDistributionList)all.get(i);
         if(dl.canRead(m_context) && dl.getName().equalsIgnoreCase(name)) {
            return dl;
         }
      }
      return null;
   }


   /**
    * getDistributionLists() - Returns a vector of internal distribution
    *  lists matching the specified broadcast types
    *
    * @param types The types of distribution lists 
    * to return.
    * @return A Vector of the distribution lists that match the given criteria.
    * @exception RemoteException If an error occurs.
    */
   public Vector getDistributionLists(long types) throws RemoteException {
      // A list is kept when its broadcast-type bits share any bit with types. Bits 0b110 match
      // types 0b010 but not 0b001, and types 0 always gives an empty Vector. The read filtering of
      // getDistributionLists() applies first.
      Vector all = getDistributionLists();
      Vector sub = new Vector();
      for(int i = 0; i < all.size(); i++) {
         DistributionList dl = (DistributionList)all.get(i);
         if((dl.getBroadcastTypes() & types) != 0) {
            sub.add(dl);
         }
      }
      return sub;
   }

   /**
    * setDistributionLists() - This causes the server to store a new list of
    *  InternalDistributionLists.
    *
    * @param dlist The vector of DistributionList objects to store.
    * @exception RemoteException If an error occurs.
    */
   public void setDistributionLists(Vector dlist) throws RemoteException {
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setDistributionLists");
         m_log.addNote(m);
      }

      // The whole set is replaced by ServerCore from the vector given, after the admin-only gate.
      m_server.setDistributionLists(m_context, dlist);
   }

   /**
    * getScheduleManager() - This is what the client uses to get its ScheduleManager proxy.
    *
    * @return The server's ScheduleManager for that user.
    * @exception RemoteException If an error occurs.
    */
   public ScheduleManager getScheduleManager() throws RemoteException {
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      else {
         // ServerCore returns the manager for this context; AUTH_LEVEL3 is needed.
         return m_server.getScheduleManager(m_context);
      }
   }

   /**
    * getScheduleManager() - Returns the schedule manager of the given type.
    *
    * @param type The schedule manager type.
    * @return The server's ScheduleManager of that type for that user.
    * @exception RemoteException If an error occurs.
    */
   public ScheduleManager getScheduleManager(int type) throws RemoteException {
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      else {
         // Typed schedule managers need AUTH_LEVEL4, one level higher than the untyped form.
         return m_server.getScheduleManager(m_context, type);
      }
   }

   /**
    * getServerProperties() - This returns the broadcast server's properties.
    *
    * @return The server properties.
    * @exception RemoteException If an error occurs.
    */
   public Properties getServerProperties() throws RemoteException {
      // Returns ServerCore's static property set itself, with no level check or log note. Callers
      // inside the server, such as saveEditorContent, therefore read the live set, while RMI
      // clients receive a serialized copy.
      return(ServerCore.m_server_properties);
   }


   /**
    * getApplicationIdentifiers() - This returns a vector of the registered
    *  application identifiers, if any, from the configured lister class.
    *
    * @return The application identifiers, or null.
    * @exception RemoteException If an error occurs.
    */
   public Vector getApplicationIdentifiers() throws RemoteException {
      // Loads the class named by AppIdListerClass through the system class loader and calls its
      // public static no-argument getApplicationIdentifiers method, casting the result to Vector.
      // A missing property gives null. So does any failure, such as a class or method not found or
      // a wrong return type, with the stack trace printed.
      String appid_loader = ServerCore.m_server_properties.getProperty("AppIdListerClass", null);
      Method meth = null;
      Vector v = null;
      try {
         if(appid_loader == null) {
            return null;
         }
         ClassLoader loader = ClassLoader.getSystemClassLoader();
         Class listerClass = loader.loadClass(appid_loader);

         meth = listerClass.getMethod("getApplicationIdentifiers", null);
         v = (Vector)meth.invoke(null, null);
         return v;
      }
      catch(Exception e) {
         e.printStackTrace();
         return null;
      }
   }


   /**
    * decodeAspResponse() - This method will call the decoder of the broadcast's
    *  ASP provider on the given string for the given broadcast moniker.
    *
    * @param response The encoded response string.
    * @param moniker The moniker of the broadcast that spawned the response.
    * @return The decoded response string.
    * @exception RemoteException If an error occurs.
    */
   public String decodeAspResponse(String response, String moniker) throws RemoteException {
      Method meth = null;
      Object[] arglist = new Object[1];
      String decoder = "";
      String decoded = "";
      try {
         // The response comes back unchanged when the broadcast is missing or is not an
         // AspBroadcast, and when its ASP type has no decoder configured.
         BulkEmailBroadcast b = m_server.getBroadcast(m_context, moniker);
         if((b == null) || !(b instanceof AspBroadcast)) {
            return response;
         }

         // Get the decoder class name...
         AspProviderManager apm = getAspProviderManager();
         if(apm!= null) {
            decoder = apm.getAspProviderDecoder(((AspBroadcast)b).getAspTypeName());
         }
         if((decoder == null) || (decoder.length() == 0)) {
            return response;
         }

         // The decoder must have a public static decode(String) method, which is invoked with a
         // null target. On any exception, including a session below AUTH_LEVEL2 failing
         // getAspProviderManager, the stack trace is printed and the method returns decoded, which
         // is still the empty string.
         ClassLoader loader = ClassLoader.getSystemClassLoader();
         Class actionClass = loader.loadClass(decoder);
         Class[] partypes = new Class[1];
         partypes[0] = String.class;		//response;

         meth = actionClass.getMethod("decode", partypes);
         if (meth != null) {
            arglist[0] = response;
            decoded = (String)meth.invoke(null, arglist);
            return decoded;
         }
         else {
            System.out.println("Could not find decoder method AspResponseDecoder");
            return response;
         }
      }
      catch (Exception lse) {
         lse.printStackTrace();
      }

      return decoded;
   }


   /**
    * validateBroadcastHTML() - Broadcast HTML can be validated on the server if a
    *   validation class is configured. This method will call the "validateHTML" method of
    *   the named class, saving the broadcast stream to a temp file.
    *
    * @param inStream The server remote inputStream to read from.
    * @exception RemoteException If an error occurs.
    */
   public void validateBroadcastHTML(BulkEmailServerRemoteStream inStream) throws RemoteException {
      Method meth = null;
      Object[] plist = null;
      // With no HTMLValidationClass property, the call returns without reading the stream at all.
      String validationClass = ServerCore.m_server_properties.getProperty("HTMLValidationClass", null);

      try {
         if(validationClass != null) {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class listerClass = loader.loadClass(validationClass);
            Class[] partypes = new Class[2];
            partypes[0] = File.class;
            partypes[1] = String.class;
            plist = new Object[2];
            // Make a temp file...
            File tf = File.createTempFile("bes_validate_" + Long.toString(System.currentTimeMillis(), 36), ".html");
            try {
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(inStream);
            FileOutputStream tos = new FileOutputStream(tf);
            try {
               BulkEmailUtils.copyStream(adapter, tos);
            }
            finally {
               tos.close();
            }
            plist[0] = tf;
            // The validator is called as validateHTML(File, String) with the temp file and the
            // encoding the remote stream reports.
            plist[1] = inStream.getEncoding();
            meth = listerClass.getMethod("validateHTML", partypes);
            if (meth != null) {
               meth.invoke(null, plist);
            }
            else {
               throw new RemoteException("Method 'validateHTML' not found on " + validationClass);
            }
            }
            finally {
               tf.delete();
            }
         }
      }
      catch(Exception e) {
         // A validator signals failure by throwing. Method.invoke wraps that exception in
         // InvocationTargetException, so the cause's message is what the client sees.
         Throwable c = (e.getCause() != null) ? e.getCause() : e;
         throw new RemoteException(c.getMessage());
      }
   }


   /**
    * getAllGroups() - This method simply returns the entire group hierarchy.
    *
    * @return The group hierarchy vector.
    * @exception RemoteException If an error occurs.
    */
   public Vector getAllGroups() throws RemoteException {

      // Builds the whole broadcast group tree as nested proxies: first the root's readable
      // subgroups, then populateProxy descends into each one.
      Vector sg = getSubGroupProxies(null);

      // The collection of first-level groups must be added to the whole here...
      // Then, each of the proxylist members must be iterated the same way for
      // all of *their* children.
      for(int i = 0; i < sg.size(); i++) {
         populateProxy((GroupProxyImpl)sg.get(i));
      }
      return sg;
   }

   // Populate a proxy with child proxies.
   private void populateProxy(GroupProxyImpl proxy) throws RemoteException {
      Vector sg = null;
      BulkEmailBroadcastGroup rg = proxy.getRemoteGroup();
      // Resource groups are expanded through the resource listing and broadcast groups through
      // getSubGroups, so the read filtering of the matching listing applies at every depth.
      // Recursion ends at groups with no readable children.
      if(rg instanceof ResourceGroup) {
         sg = getResourceSubGroupProxies((ResourceGroup)rg);
      }
      else {
         sg = getSubGroupProxies(proxy.getRemoteGroup());
      }

      proxy.setSubGroupProxies(sg);
      for(int i = 0; i < sg.size(); i++) {
         populateProxy((GroupProxyImpl)sg.get(i));
      }
   }

   /**
    * getPreviewLists() - This returns the same vector of preview
    *  objects as you pushed into setPreviewLists(). A
    *  preview list file is stored on the server machine, but as far
    *  as the client is concerned, it is a vector of PreviewList
    *  objects.
    *
    * @return A Vector of PreviewList objects, or null if no file exists.
    * @exception RemoteException If an error occurs.
    */
   public Vector getPreviewLists() throws RemoteException {
      try {
         // Reads preview_lists.properties from the config directory, where each key is a list name
         // and its value the stored address text. A missing file gives null rather than an empty
         // Vector. The order follows the Properties key enumeration, not the order in which the
         // lists were saved.
         String preview_list_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "preview_lists.properties");
         File f = new File(preview_list_file);
         if(!f.exists()) {
            return null;
         }
         Vector v = new Vector();
         FileInputStream fs = new FileInputStream(f);
         Properties p = new Properties();
         p.load(fs);
         for(Enumeration e = p.keys(); e.hasMoreElements();) {
            String name;
            name = e.nextElement().toString();
            PreviewList pl = new PreviewList(name, p.getProperty(name,""));
            v.add(pl);
         }
         fs.close();
         return v;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * setPreviewLists() - This stores a vector of PreviewList objects
    *  as properties in a file in the server machine's configuration
    *  directory. The file is "preview_lists.properties".
    *
    * @param v A Vector of PreviewList objects.
    * @exception RemoteException If an error occurs.
    */
   public void setPreviewLists(Vector v) throws RemoteException {
      // Admin only. The file is rewritten from v in full, so any list not in v is dropped.
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         String preview_list_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "preview_lists.properties");
         File f = new File(preview_list_file);
         Properties p = new Properties();
         for(int i = 0; i < v.size(); i++) {
            PreviewList pl = (PreviewList)v.get(i);
            String name = pl.getName();
            Vector alist = pl.getAddresses();
            String value = "";
            // Addresses are joined with commas: ["p", "q"] is stored as "p,q", and a list without
            // addresses is stored as an empty value.
            if(alist.size() > 0) {
               value = alist.get(0).toString();
               for(int j = 1; j < alist.size(); j++) {
                  value = value + "," + alist.get(j).toString();
               }
            }
            p.setProperty(name, value);
         }
         FileOutputStream s = new FileOutputStream(f);
         p.store(s, "");
         s.close();
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * getGroupReportURL() - Formats the report URL for a group with the server,
    *  user, encoded password, group path and group moniker.
    *
    * @param urlBase The raw URL to be formatted and returned.
    * @param group The group to report on.
    * @return The formatted URL to run the report on.
    * @exception RemoteException If an error occurs.
    */
   public String getGroupReportURL(String urlBase, BulkEmailBroadcastGroup group) throws RemoteException {
      try {
         String gmoniker = "";
         // The server part of the URL is ServerCore's static host and port, for example "h1:1099".
         String server = ServerCore.m_host + ":" + ServerCore.m_port;
         String user = m_context.getUserId();
         user = URLEncoder.encode(user, "UTF-8");
         String pass = m_context.getPassword();
         // A password equal to the fixed constant here is passed on unchanged; any other is run
         // through SecurityUtils.encodePassword first. In both cases it is then URL-encoded.
         if(!pass.equalsIgnoreCase("1BBD6A4A3995FDF854CA6C3939225A3B274EC5F949D6AB6A")) {
            pass = SecurityUtils.encodePassword(pass);
         }
         pass = URLEncoder.encode(pass, "UTF-8");
         String gpath = null;
         // A null group reports on the root path "\\" with an empty moniker.
         if(group == null) {
            gpath = "\\";
         }
         else{
            gpath = group.getGroupPath();
         }
         if(group != null) {
            gmoniker = group.getMoniker();
         }
         // Encoded twice unless the NoDoublePathEncode system property is set...
         gpath = URLEncoder.encode(gpath, "UTF-8");
         // Double encoding turns the root path "\\" into "%5C" and then into "%255C". With the
         // NoDoublePathEncode system property set, the URL carries "%5C".
         if(!(Boolean.getBoolean("NoDoublePathEncode"))) {
            gpath = URLEncoder.encode(gpath, "UTF-8");
         }
         // Values are handed to Message.format in the order server, user, password, path, moniker,
         // so urlBase's placeholders must follow that order.
         String str = Message.format(urlBase, server, user, pass, gpath, gmoniker);
         return(str);
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * setServerProperties() - This stores the supplied property list
    *  down into the configuration directory.
    *
    * @param plist The server property list.
    * @exception RemoteException If an error occurs.
    */
   public void setServerProperties(Properties plist) throws RemoteException {
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         File m_config_dir = BulkEmailUtils.getConfigDir();
         File spf = new File(BulkEmailUtils.joinPath(m_config_dir.getAbsolutePath(), "server.properties"));
         // The file is opened, and so emptied, before the passwords are encoded and the list is
         // stored.
         FileOutputStream outStream = new FileOutputStream(spf);
         // Encode password fields
         if (!(Boolean.getBoolean("ShowPasswordText"))) {
            // Unless the ShowPasswordText system property is true, every non-empty value whose key
            // contains "password" in any case is replaced in plist itself by its encoded form. The
            // keys SaveLastURLPassword and ShowPasswordText are exempt. So "SmtpPassword=x" is
            // saved encoded, while an empty "DbPassword=" stays empty.
            for(Enumeration e = plist.keys(); e.hasMoreElements();) {
               String key = e.nextElement().toString();
               String value = plist.getProperty(key, "");
               if (key.toLowerCase().indexOf("password") != -1) {
                  if ((value!=null) && (value.toString().length()>0)) {
                     if (!key.equalsIgnoreCase("SaveLastURLPassword") && !key.equalsIgnoreCase("ShowPasswordText")) {
                        plist.setProperty(key, SecurityUtils.encodePassword(value.toString()));
                     }
                  }
               }
            }
         }
         plist.store(outStream, "SAS Digital Marketing Server Properties");
         outStream.close();

         // Force the server to reload its properties
         m_server.loadServerProperties();
         // Reset marketing automation
         try {
            // A failure to schedule the marketing automation reset is only printed. By then the
            // properties are already saved and reloaded.
            MAUtils.resetLater();
         }
         catch (Exception cie) {
            cie.printStackTrace();
         }
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * invokeRemoteMethod() - Invokes a static method of a server-side class
    *  on behalf of the client.
    *
    * @param className The name of the server-side class to use.
    * @param method The name of the method to execute.
    * @param signature The method argument signature.
    * @param parms The actual method arguments.
    * @return The method results.
    * @exception RemoteException If an error occurs.
    */
   public Object invokeRemoteMethod(String className, String method, Vector signature, Vector parms) throws RemoteException {

      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      Method meth = null;

      try {
         className = className.trim();
         method = method.trim();
         ClassLoader loader = ClassLoader.getSystemClassLoader();
         Class listerClass = loader.loadClass(className);
         Class[] partypes = null;
         Object[] plist = null;
         int sigSize = 0;
         if (signature != null) {
            sigSize = signature.size();
         }
         if(sigSize > 0) {
            partypes = new Class[sigSize];
            plist = new Object[sigSize];
            for(int i=0; i < signature.size(); i++) {
               partypes[i] = (Class)signature.get(i);
               plist[i] = parms.get(i);
            }
         }

         meth = listerClass.getMethod(method, partypes);
         if (meth != null) {
            Object ret = meth.invoke(null, plist);
            return ret;
         }
         else {
            throw new RemoteException("Method '" + signature + "' not found on " + className);
         }
      }
      catch(Exception e) {
         Throwable c = (e.getCause() != null) ? e.getCause() : e;
         throw new RemoteException(c.getMessage());
      }
   }

   /**
    * previewEmailBroadcast() - Spawns a preview of the broadcast with the given
    *  moniker, reading from the supplied remote stream.
    *
    * @param moniker The moniker of the broadcast to preview.
    * @param paddr The preview address.
    * @param xmlStream The remote server stream to read from.
    * @param types The content types to preview.
    * @exception RemoteException If an error occurs.
    */
   public void previewEmailBroadcast(String moniker, String paddr, BulkEmailServerRemoteStream xmlStream, int types) throws RemoteException {
      // Resolves the moniker through getBroadcast first, then previews with the caller's types.
      String m = null;
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
         m_log.addNote(m);
      }
      try {
         BulkEmailBroadcast b = getBroadcast(moniker);
         m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, types);
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * previewEmailBroadcast() - This method is spawned to preview a given broadcast job.
    *
    * @param broadcast The BulkEmailBroadcast definition to run.
    * @param paddr The preview address.
    * @param types The content types to preview.
    * @return The preview job.
    * @exception RemoteException If an error occurs.
    */
   public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast broadcast, String paddr, int types) throws RemoteException {
      String m = null;
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
         m_log.addNote(m);
      }
      // No level gate; the caller chooses the content types.
      return m_server.previewEmailBroadcast(m_context, broadcast, paddr, types);
   }


   /**
    * setGroupProperties() - This sets a property list on a given node of the broadcast hierarchy.
    *  This method does the permission checking and might trigger a server notification.
    *
    * @return The resulting group.
    * @param group The node to set.
    * @param p The Properties to store.
    * @exception RemoteException If an error occurs.
    */
   public BulkEmailBroadcastGroup setGroupProperties(BulkEmailBroadcastGroup group, Properties p) throws RemoteException {
      // Only a session whose level is exactly AUTH_LEVEL4 may set group properties, and no
      // per-group check follows. The caller gets the group that ServerCore returns. A
      // ResGroupPropUpdate notification goes out only when that result is a resource group.
      if(m_auth_level != BulkEmailConstants.AUTH_LEVEL4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }

      InternalGroup ig = (InternalGroup)group;

      ig = (InternalGroup)m_server.setGroupProperties(m_context, group, p);

      if(ig instanceof ResourceGroup) {
         Properties pl = new Properties();
         pl.put("Group", ig);
         pl.put("User", m_context.getUserId());
         SupervisorThread.getListenerManager().fireOnServerNotify("ResGroupPropUpdate", pl);
      }
      return ig;
   }

   /**
    * getEmailBroadcasts() - Returns information about broadcasts modified since
    *  the given time.
    *
    * @param sinceTime The long value of the date and time.
    * @return The vector of broadcasts that have been modified since "sinceTime."
    * @exception RemoteException If an error occurs.
    */
   public Vector getEmailBroadcasts(long sinceTime) throws RemoteException {
      String m = null;
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEmailBroadcasts");
         m_log.addNote(m);
      }
      // Passes the caller's time straight to ServerCore; getEmailBroadcasts() is this call with
      // -1L.
      return m_server.getEmailBroadcasts(m_context, sinceTime);
   }

   /**
    * getGroupByMoniker() - This returns a broadcast group that has the specified moniker,
    *  anywhere in the hierarchy.
    *
    * @param moniker The moniker of the node to find.
    * @return The broadcast group object.
    * @exception RemoteException If no group is found or an error occurs.
    */
   public BulkEmailBroadcastGroup getGroupByMoniker(String moniker) throws RemoteException {
      // Builds the full proxy tree before anything else, even for the special names "Group_null"
      // and "Group_root", which in any case map straight to the root group.
      Vector list = getAllGroups();      // Get whole hierarchy
      if(moniker.equalsIgnoreCase("Group_null") || moniker.equalsIgnoreCase("Group_root")) {
         BulkEmailBroadcastGroup root = getBroadcastGroup("\\");
         return root;
      }

      // A search miss is then compared with the root's own moniker, because the proxy tree starts
      // below the root.
      BulkEmailBroadcastGroupProxy hit = findGroup(list, moniker);
      if(hit != null) {
         return hit.getRemoteGroup();
      }
      // If the hit is null, then it might be the root node.
      if(hit == null) {
         BulkEmailBroadcastGroup root = getBroadcastGroup("\\");
         if(root.getMoniker().equalsIgnoreCase(moniker)) {
            return root;
         }
      }
      throw new RemoteException(m_props.getProperty("NoGroupFound.txt"));
   }

   // Recursively searches the proxy hierarchy for a group with the given moniker.
   private BulkEmailBroadcastGroupProxy findGroup(Vector v, String moniker) throws RemoteException {
      // Depth-first and parent-first: each node's moniker is compared, ignoring case, before its
      // children are searched, so the first match in that order wins.
      for(int i = 0; i < v.size(); i++) {
         BulkEmailBroadcastGroupProxy g = (BulkEmailBroadcastGroupProxy)v.get(i);
         if(g.getRemoteGroup().getMoniker().equalsIgnoreCase(moniker)) {
            return g;
         }

         Vector children = g.getSubGroupProxies();
         if(children != null && children.size() > 0) {
            BulkEmailBroadcastGroupProxy hit = findGroup(children, moniker);
            if(hit != null) {
               return hit;
            }
         }
      }
      return null;
   }


   /**
    * setGroupDescription() - This will set a group's description.
    *
    * @param group The group to update.
    * @param d the description string.
    * @exception RemoteException If an error occurs.
    */
   public void setGroupDescription(BulkEmailBroadcastGroup group, String d) throws RemoteException {
      // The log note is written before the level check, so refused calls are logged too. After
      // ServerCore stores the description, a resource group also triggers a ResGroupPropUpdate
      // notification.
      InternalGroup ig = (InternalGroup)group;
      String m = null;
      if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setGroupDescription");
         m_log.addNote(m);
      }
      if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) {
         ig = (InternalGroup)group;
         if (!(ig.canWrite(m_context))) {
            m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
            throw new RemoteException(m);
         }
      }
      m_server.setGroupDescription(m_context, group, d);
      if(ig instanceof ResourceGroup) {
         Properties p = new Properties();
         p.put("Group", ig);
         p.put("User", m_context.getUserId());
         SupervisorThread.getListenerManager().fireOnServerNotify("ResGroupPropUpdate", p);
      }
   }

	// Registered application Ids
	/**
	 * registerAppId() - Registers a calling application with the server
         * and stores its property list.
         *
	 * @param list A property list to be used 
         * to register this application.
	 * @return The resulting application identifier.
	 * @exception RemoteException If an error occurs.
	 */
	public String registerAppId(Properties list) throws RemoteException {
      // Needs AUTH_LEVEL3. The new id is the current time in milliseconds written in base 36; for
      // example 1000 ms gives "rs". The properties are saved as AppId_<id> in the app-ids
      // directory, with a Created time added and an empty Description when none was given.
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      String appid = Long.toString(System.currentTimeMillis(), 36);
      try {
         // The caller's own property list gains the Created entry; it is the object written to
         // disk.
         list.setProperty("Created", Long.toString(System.currentTimeMillis()));
          if (!list.containsKey("Description")) {
            list.setProperty("Description", "");
         }
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         FileOutputStream os = new FileOutputStream(pFile);
         list.store(os, "Application Identifier \"" + appid + "\" Properties");
         os.close();
         return appid;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }
   
	/**
	 * getRegisteredAppIdProperties() - This retrieves the property list of
	 *  a given registered application identifier.
	 *
	 * @param appid The ID to retrieve.
	 * @return The property list.
	 * @exception RemoteException If an error occurs.
	 */
	public Properties getRegisteredAppIdProperties(String appid) throws RemoteException {
      // No level gate. The id names the file AppId_<id> directly, and a missing file becomes a
      // RemoteException with the FileNotFoundException message.
      Properties p = new Properties();
      try {
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         FileInputStream is = new FileInputStream(pFile);
         p.load(is);
         is.close();
         return p;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }


	/**
	 * setRegisteredAppIdProperties() - This sets the application identifier properties.
	 *
	 * @param appid The ID to update.
	 * @param plist The property list to store.
	 * @return The property list.
	 * @exception RemoteException If an error occurs.
	 */
	public Properties setRegisteredAppIdProperties(String appid, Properties plist) throws RemoteException {
      // Needs AUTH_LEVEL3. The stored file is replaced whole by plist, which is returned
      // unchanged.
      if(m_auth_level < BulkEmailConstants.AUTH_LEVEL3) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         FileOutputStream os = new FileOutputStream(pFile);
         plist.store(os, "Application Identifier \"" + appid + "\" Properties");
         os.close();
         return plist;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }


	/**
	 * removeRegisteredAppId() - Removes a registered application identifier.
	 *
	 * @param appid The ID to remove.
	 * @exception RemoteException If an error occurs.
	 */
	public void removeRegisteredAppId(String appid) throws RemoteException {
      // Only a session whose level is exactly AUTH_LEVEL4 may remove an id. Deleting an id that
      // does not exist raises no error, because File.delete only returns false.
      if(m_auth_level != BulkEmailConstants.AUTH_LEVEL4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         pFile.delete();
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

/*----------------------------------------------------------------------
|	getRegisteredAppIds
 */
    public Vector getRegisteredAppIds() throws RemoteException
    {
        // Every file in the directory is listed, with each "AppId_" occurrence removed from its
        // name, so "AppId_rs" yields "rs". A missing or unreadable directory gives an empty
        // Vector.
        Vector list = new Vector();
        File apsDir = BulkEmailUtils.getAppIdsDir();
        File[] files = apsDir.listFiles();
        if(files != null)
        {
            for(int i=0; i<files.length; i++)
            {
                String n = files[i].getName();
                n = n.replaceAll("AppId_","");
                list.add(n);
            }
        }
        return list;
    }
/*----------------------------------------------------------------------
|	setThrottledDomains
 */
    public void setThrottledDomains(java.util.Properties plist) throws RemoteException
    {
        // Throttling is read and written through ThrottleManager's static state, and only by
        // sessions exactly at AUTH_LEVEL4.
        if(m_auth_level != BulkEmailConstants.AUTH_LEVEL4)
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));

        ThrottleManager.setThrottledDomains(plist);
    }
/*----------------------------------------------------------------------
|	getThrottledDomains
 */
    public java.util.Properties getThrottledDomains() throws RemoteException
    {
        if(m_auth_level != BulkEmailConstants.AUTH_LEVEL4)
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));

        return ThrottleManager.getThrottledDomains();
    }
/*----------------------------------------------------------------------
|	getUpdatedJars
 */
    public Vector getUpdatedJars() throws RemoteException
    {
        try
        {
            Vector rml = new Vector();
            // Lists the jars directory using the path with the !BULK_HOME token as written and
            // wraps each entry as a RemoteFile. Any failure becomes a RemoteException with its
            // message.
            Vector raw = BulkEmailUtils.getDirectoryList("!BULK_HOME/jars");
            for(int i=0; i<raw.size(); i++)
            {
                File f = (File)raw.get(i);
                RemoteFile rf = new RemoteFile(f);
                rml.add(rf);
            }
            return rml;
        }
        catch(Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

/*----------------------------------------------------------------------
|	fireServerNotification
 */
    public void fireServerNotification(
        String reason,
        Properties parms
    ) throws RemoteException
    {
        // Overwrites any User entry in the caller's parms with the session's user id before
        // relaying it, so listeners see who sent it. No level check is made, and the loading flags
        // do not suppress this notification.
        parms.put("User",m_context.getUserId());
        SupervisorThread.getListenerManager().fireOnServerNotify(reason,parms);
    }

/*----------------------------------------------------------------------
|	getAllResourceGroups
 */
    public Vector getAllResourceGroups() throws RemoteException
    {
        // The resource tree is not served on grid nodes. This builds it as nested proxies, in the
        // same way getAllGroups does for broadcast groups.
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        Vector sg = getResourceSubGroupProxies(null);
        for(int i=0; i<sg.size(); i++)
        {
            populateProxy((GroupProxyImpl)sg.get(i));
        }
        return sg;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroups
 */
    public Vector getResourceSubGroups(ResourceGroup group) throws RemoteException
    {
        // Lists the readable subgroups of a resource group, refused on grid nodes.
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "getResourceSubGroups");
            m_log.addNote(m);
        }
        
        // A null group becomes a new ResourceGroupImpl, as in the other resource methods of this
        // class. Subgroups are listed by the group object itself rather than by ServerCore.
        if(group == null) group = new ResourceGroupImpl();
        Vector list = ((InternalGroup)group).getSubGroups();
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(group == null)
            {
                group = getResourceGroup("\\");
                InternalGroup ig = (InternalGroup)group;
                if(!ig.canRead(m_context)) return new Vector();
            }
            // Same backward-stepping removal as getGroupMembers: after a removal, i is reduced so
            // the entry that moved into that slot is examined next.
            for(int i=0; i<list.size(); i++)
            {
                Object o = list.get(i);
                if(o instanceof InternalGroup)
                {
                    InternalGroup ig = (InternalGroup)o;
                    if(!ig.canRead(m_context))
                    {
                        list.remove(o);
                        i--;
                    }
                }
            }
        }
        return list;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroupProxies
 */
    public Vector getResourceSubGroupProxies(
        ResourceGroup group
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        // Wraps each readable resource subgroup in a proxy snapshot, as getSubGroupProxies does.
        Vector v = getResourceSubGroups(group);
        Vector v2 = new Vector();
        
        for(int i=0; i<v.size(); i++)
        {
            BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup)v.get(i);
            
            GroupProxyImpl ngp = new GroupProxyImpl(
                                        ng.getName(),
                                        ng.getGroupPath(),
                                        ng.getLastModified(),
                                        ng,
                                        ng.getProperties());
            
            v2.add(ngp);
        }
        return v2;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroupProxiesAll
 */
    public Vector getResourceSubGroupProxiesAll(
        ResourceGroup group
    ) throws RemoteException
    {
        // Returns the whole readable subtree below group as one flat list rather than nested
        // proxies. Each group's proxy is followed at once by those of its descendants, so A with
        // child A1, then B, gives [A, A1, B].
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        Vector groupProxies = new Vector();
        getResourceSubGroupProxiesRecurse(group,groupProxies);
        return groupProxies;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroupProxiesRecurse
 */
    private void getResourceSubGroupProxiesRecurse(
        ResourceGroup group,
        Vector groupProxiesToAppend
    ) throws RemoteException
    {
        Vector v = getResourceSubGroups(group);
        
        for(int i=0; i<v.size(); i++)
        {
            BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup)v.get(i);
            
            GroupProxyImpl ngp = new GroupProxyImpl(
                                        ng.getName(),
                                        ng.getGroupPath(),
                                        ng.getLastModified(),
                                        ng,
                                        ng.getProperties());
            
            groupProxiesToAppend.add(ngp);
            // Every member of a resource listing is cast to ResourceGroup here before the descent.
            ResourceGroup ng2 = (ResourceGroup)ng; 
            getResourceSubGroupProxiesRecurse(ng2,groupProxiesToAppend);
        }
    }
/*----------------------------------------------------------------------
|	getResourceGroup
 */
    public ResourceGroup getResourceGroup(
        String groupPath
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "getResourceGroup");
            m_log.addNote(m);
        }
        // The path is resolved by BulkEmailUtils rather than by ServerCore. Non-admins must be
        // able to read the result, or the call throws.
        ResourceGroup g = BulkEmailUtils.getResourceGroup(groupPath);
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            InternalGroup ig = (InternalGroup)g;
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                            m_props.getProperty("PermissionDenied.txt"));
            }
        }
                            
        
        return g;
    }
/*----------------------------------------------------------------------
|	getResourceGroupMembers
 */
    public Vector getResourceGroupMembers(
        ResourceGroup group
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "getResourceGroupMembers");
            m_log.addNote(m);
        }
        // Null means the top resource group. Non-admins must be able to read the group, and its
        // members are returned as the group lists them, without per-member filtering.
        if(group == null) group = new ResourceGroupImpl();
        InternalGroup ig = (InternalGroup)group;
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4 && !ig.canRead(m_context))
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
                            
        return ig.getMembers();
    }
/*----------------------------------------------------------------------
|	createResourceGroup
 */
    public ResourceGroup createResourceGroup(ResourceGroup parentGroup,String name)
        throws RemoteException
    {
        // Refused on grid nodes and below AUTH_LEVEL2.
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "createResourceGroup");
            m_log.addNote(m);
        }

        // When the AllowSpacesInGroupName server property is "false", a name containing a space is
        // refused with GroupCreationFailed.txt and GroupNameContainsSpaces.txt joined by a space.
        // The default "true" allows spaces.
        if(ServerCore.m_server_properties.getProperty(
                            "AllowSpacesInGroupName",
                            "true")
                .equalsIgnoreCase("false") &&
           name.indexOf(' ') != -1)
        {
            StringBuffer buff = new StringBuffer(
                m_props.getProperty("GroupCreationFailed.txt"));
            buff.append(" ");
            buff.append(m_props.getProperty("GroupNameContainsSpaces.txt"));
            throw new RemoteException(buff.toString());
        }

        // A null parent means the top of the resource tree. Non-admins need both write and read
        // access on the parent.
        if(parentGroup == null) parentGroup = new ResourceGroupImpl();
        InternalGroup ig = (InternalGroup)parentGroup;
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                            m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                            m_props.getProperty("PermissionDenied.txt"));
            }
        }

        // The parent group creates the subgroup itself. The notification mixes objects (Group)
        // with strings, and CreatedBy repeats the User id.
        ResourceGroup rg =
            (ResourceGroup)ig.newSubGroup(name,m_context);

        Properties p = new Properties();
        p.put("Group",rg);
        p.put("User",m_context.getUserId());
        p.setProperty("CreatedBy",m_context.getUserId());
        p.put("Action","Create");
        
        // While a resource load is flagged, no ResGroupUpdate is sent. The flag is static, so one
        // session's setResourceLoading(true) silences these events for every session.
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }
                                            
        return rg;
    }
/*----------------------------------------------------------------------
|	removeResourceGroup
 */
    public void removeResourceGroup(ResourceGroup group)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "deleteResourceGroup");
            m_log.addNote(m);
        }
        // The group removes itself. Non-admins need write and read access on the group being
        // removed, not on its parent.
        InternalGroup ig = (InternalGroup)group;
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
 
        ig.removeGroup();
        
        Properties p = new Properties();
        p.put("Group",ig);
        p.put("User",m_context.getUserId());
        p.put("Action","Remove");
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }
        
    }
/*----------------------------------------------------------------------
|	renameResourceGroup
 */
    public ResourceGroup renameResourceGroup(ResourceGroup group,String newName)
        throws RemoteException
    {
        // Uses the same space rule as creation, and its refusal text also starts with
        // GroupCreationFailed.txt.
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "renameResourceGroup");
            m_log.addNote(m);
        }
        if(ServerCore.m_server_properties.getProperty(
                            "AllowSpacesInGroupName",
                            "true")
                .equalsIgnoreCase("false") &&
           newName.indexOf(' ') != -1)
        {
            StringBuffer buff = new StringBuffer(
                m_props.getProperty("GroupCreationFailed.txt"));
            buff.append(" ");
            buff.append(m_props.getProperty("GroupNameContainsSpaces.txt"));
            throw new RemoteException(buff.toString());
        }

        InternalGroup ig = (InternalGroup)group;
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
        
        // The group renames itself in place, and the same object is returned cast to
        // ResourceGroup.
        ig.renameGroup(newName,m_context);
        
        Properties p = new Properties();
        p.put("Group",ig);
        p.put("User",m_context.getUserId());
        p.put("Action","Rename");
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }

        return (ResourceGroup)ig;
    }
/*----------------------------------------------------------------------
|	moveResourceGroup
 */
    public void moveResourceGroup(
        ResourceGroup source,
        ResourceGroup destination
    ) throws RemoteException
    {
        // Moves a resource group under another one. Non-admins need write access on the
        // destination and on the source's current parent, where a null in either place means the
        // top group "\\".
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        InternalGroup iSource = (InternalGroup)source;
        InternalGroup iDestination = (InternalGroup)destination;
        
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "moveResourceGroup");
            m_log.addNote(m);         
        }
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)        
        {        
            InternalGroup ig = (InternalGroup)destination;
            if(ig == null) ig = (InternalGroup)getResourceGroup("\\");
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage(
                                    "WriteAccessDenied.txt",
                                    ig.getGroupPath());
                throw new RemoteException(m);
            }
            ig = (InternalGroup)source.getParentGroup();
            if(ig == null) ig = (InternalGroup)getResourceGroup("\\");
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage(
                                    "WriteAccessDenied.txt",
                                    ig.getGroupPath());
                throw new RemoteException(m);
            }            
        }
        // The destination group performs the move. Listeners are told about the destination group
        // only, with no Action entry.
        iDestination.moveGroup(iSource,m_context);

        Properties p = new Properties();
        p.put("Group",iDestination);
        p.put("User",m_context.getUserId());
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }

        return;
    }
/*----------------------------------------------------------------------
|	getResourceFile
 */
    public RemoteFile getResourceFile(String path)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        // Only the grid-node rule applies here; no level or group permission check is made.
        return BulkEmailUtils.getResourceFile(path);
    }

/*----------------------------------------------------------------------
|	createResourceFile
 */
    public RemoteFile createResourceFile(
        ResourceGroup group,
        String fileName,
        String description,
        BulkEmailServerRemoteStream stream
    )
        throws RemoteException
    {
        // Stores an uploaded file in a resource group together with a _properties sidecar holding
        // who made it, when, its description, web access and, for images and text, extra metadata.
        // It is refused on grid nodes and below AUTH_LEVEL2, and non-admins need write and read
        // access on the group. The file name must stay inside the group directory and must not
        // exist yet.
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "createResourceFile");
            m_log.addNote(m);
        }
        if(group == null) group = new ResourceGroupImpl();
        
        InternalGroup ig = (InternalGroup)group;
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
        
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
        try
        {
            // The group must be a FileBroadcastGroup backed by a directory, and the new file path
            // is built under that directory from fileName.
            FileBroadcastGroup fg = (FileBroadcastGroup)ig;
            File nf = new File(
                            BulkEmailUtils.joinPath(
                                fg.getGroupFile().getAbsolutePath(),
                                fileName));
            // The joined path is checked against the group directory. A name like "../x" resolves
            // outside and is refused, while "sub/x" stays inside and is allowed.
            if(!isInsideDir(fg.getGroupFile(), nf))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            // Existing files are never overwritten here; replacing contents is
            // updateResourceFile's job.
            if(nf.exists())
            {
                throw new RemoteException(
                                m_props.getProperty("ResExists.txt"));
            }

            FileOutputStream os = new FileOutputStream(nf);
            // A null stream leaves an empty file.
            if(stream != null)
            {
                InputStream is = new BulkEmailServerStreamAdapter(stream);
                BulkEmailUtils.copyStream(is, os);
            }
            else
            {
                os.close();
            }

            RemoteFile rf = new RemoteFile(nf);

            // Creator and modifier both start as the session's user, and the creation time is
            // stored in milliseconds.
            Properties mf = new Properties();
            mf.setProperty("CreationTime",
                            Long.toString(System.currentTimeMillis()));
            mf.setProperty("CreatedBy",
                            m_context.getUserId());
            mf.setProperty("ModifiedBy",
                            m_context.getUserId());
            if(description != null)
            {
                mf.setProperty("Description",description);
            }
            else
            {
                mf.setProperty("Description","");
            }
            // WebEnabled starts from the DefaultWebAccess server property, "true" when unset.
            mf.setProperty("WebEnabled",
                            ServerCore.m_server_properties.getProperty(
                                "DefaultWebAccess",
                                "true"));


//----------------------------------------------------------------------
// FROM THIS POINT DOWN WE ARE EXTRACTING METADATA INFORMATION.

            if(rf.getMimeType().indexOf("image") != -1)
            {
                
                // The image is loaded through the AWT toolkit and wrapped in an ImageIcon, which
                // waits for loading so that the sizes are known. If AWT classes are missing
                // (NoClassDefFoundError) or anything else fails, the sizes fall back to 100 by 100
                // with aspect 1.
                try
                {
                    Image ic = Toolkit.getDefaultToolkit().getImage(
                                    rf.getFile().getAbsolutePath());
                    ImageIcon icon = new ImageIcon(ic);
                    ic = icon.getImage();
                    if(ic != null)
                    {
                        mf.setProperty("ImageWidth",
                            Long.toString(ic.getWidth(null)));
                        mf.setProperty("ImageHeight",
                            Long.toString(ic.getHeight(null)));
                        try
                        {
                            // Aspect is width over height as a double, so 640 by 480 gives
                            // 1.3333333333333333.
                            double aspect = (double)ic.getWidth(null) /
                                            ic.getHeight(null);
                            mf.setProperty("ImageAspect",
                                Double.toString(aspect));
                        }
                        catch (Exception eatit)
                        {
                            eatit.printStackTrace();
                        }
                        
                    }
                }
                 
                catch(NoClassDefFoundError error)
                {
                    error.printStackTrace();
                    mf.setProperty("ImageWidth",
                        "100");
                    mf.setProperty("ImageHeight",
                        "100");
                    mf.setProperty("ImageAspect",
                        "1");
                }
                
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    mf.setProperty("ImageWidth",
                        "100");
                    mf.setProperty("ImageHeight",
                        "100");
                    mf.setProperty("ImageAspect",
                        "1");
                }
            }
            // Any MIME type containing "text" gets a TextEncoding entry from the
            // DefaultTextEncoding server property, UTF-8 when unset.
            if(rf.getMimeType().indexOf("text") != -1)
            {
                mf.setProperty("TextEncoding",
                    ServerCore.m_server_properties.getProperty("DefaultTextEncoding","UTF-8"));
            }
            
//----------------------------------------------------------------------

            nf = new File(
                            BulkEmailUtils.joinPath(
                                fg.getGroupFile().getAbsolutePath(),
                                fileName + "_properties"));
            // The sidecar sits next to the file with "_properties" appended, so "logo.gif" gets
            // "logo.gif_properties". It passes the same inside-the-group check.
            if(!isInsideDir(fg.getGroupFile(), nf))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            os = new FileOutputStream(nf);
            mf.store(os,"Resource Properties");
            os.close();
            rf.setProperties(mf);
             
            Properties p = new Properties();
            p.put("Group",ig);
            p.put("User",m_context.getUserId());
            p.put("Resource",rf);
            p.put("Action","Create");
        
            // The ResUpdate notification is skipped while the static resource-loading flag is set.
            if(!m_res_loading)
            {
                SupervisorThread.getListenerManager().fireOnServerNotify(
                    "ResUpdate",p);
            }

            return rf;
        }
        catch(Exception e)
        {
            // Every failure in the block, including the permission and ResExists refusals thrown
            // inside it, is rewrapped as a new RemoteException with the same message.
            throw new RemoteException(e.getMessage());
        }
    }
/*----------------------------------------------------------------------
|	createResourceFile without a description
 */
    public RemoteFile createResourceFile(
        ResourceGroup group,
        String fileName,
        BulkEmailServerRemoteStream stream
    )
        throws RemoteException
    {
        // Same as the full form, with the description stored as an empty string.
        return createResourceFile(group, fileName, null, stream);
    }
/*----------------------------------------------------------------------
|	isInsideDir
 */
    private static boolean isInsideDir(File base, File f) throws IOException
    {
        // Compares canonical paths as strings after giving the base a trailing separator. Base /g
        // accepts /g/a and /g/sub/a but not /g2/a or /g itself, and ".." and symbolic links are
        // resolved before the test.
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if(!b.endsWith(File.separator)) b = b + File.separator;
        return p.startsWith(b);
    }
/*----------------------------------------------------------------------
|	removeResourceFile
 */
    public void removeResourceFile(RemoteFile file)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "removeResourceFile");
            m_log.addNote(m);
        }
        // The group is rebuilt from the file's parent directory for the permission checks, so the
        // client's RemoteFile decides which group is checked.
        InternalGroup ig = new ResourceGroupImpl(
                                file.getFile().getParentFile(),
                                null,
                                null);
        
        if(m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
        // A file that cannot be deleted gives ResInUse.txt, and nothing else changes. After a
        // successful delete, the group's last-modified user is set and ResUpdate is fired before
        // the sidecar is removed.
        if(file.getFile().delete() == false)
        {
            throw new RemoteException(
                            m_props.getProperty("ResInUse.txt"));
        }
        else
        {
            ig.setLastModifiedUser(m_context.getUserId());
            
            Properties p = new Properties();
            p.put("Group",ig);
            p.put("User",m_context.getUserId());
            p.put("Resource",file);
            p.put("Action","Remove");
            
            if(!m_res_loading)
            {
                SupervisorThread.getListenerManager().fireOnServerNotify(
                    "ResUpdate",p);
            }
            
        }
        // The sidecar goes last. A sidecar that exists but cannot be deleted also reports
        // ResInUse.txt, although the file itself is already gone.
        File mf = new File(file.getFile().getAbsolutePath() + "_properties");
        if(mf.exists() && mf.delete() == false)
        {
            throw new RemoteException(
                                m_props.getProperty("ResInUse.txt"));
        }
    }
	
	/**
	 * Returns true if the given file lies directly inside the given folder.
	 */
	private static boolean isDirectChild(File folder, File f)
	throws IOException
	{
		// Canonicalises f and compares its parent with the canonical folder. With folder /g,
		// newName "x" passes, while "sub/x" (parent /g/sub) and "../x" (parent above /g) fail.
		File parent = f.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(folder.getCanonicalFile());
	}
	
	/**
	 * Renames a resource file within its own folder, moving its sidecar to the new name as well.
	 * It is refused on grid nodes and below AUTH_LEVEL2, and non-admins need write and read access
	 * on the folder's group.
	 */
	public RemoteFile renameResourceFile(RemoteFile file, String newName)
	throws RemoteException
	{
		if (getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	
		if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "renameResourceFile");
			m_log.addNote(m);
		}
		
		/** 
		 * Check and see if we can write to this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(file.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	
		File folder = file.getFile().getParentFile();
		boolean inFolder;
		try
		{
			// The new name must keep the file directly in its current folder; moving between
			// groups is moveResourceFile's job.
			inFolder = isDirectChild(folder,
				new File(BulkEmailUtils.joinPath(folder.getAbsolutePath(), newName)));
		}
		catch (IOException e)
		{
			throw new RemoteException(e.getMessage());
		}
		if (!inFolder)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
	
		/**
		 * Try and find any properties objects that also need renaming.
		 */
		String np = "";
		File dest = null;
		
		// The sidecar is copied under the new name before the file itself is renamed. If the old
		// sidecar cannot be deleted, reopening it for writing truncates it to zero bytes, so no
		// metadata remains under the old name.
		File mf = new File(file.getFile().getAbsolutePath() + "_properties");
		if (mf.exists())
		{
			np = BulkEmailUtils.joinPath(mf.getParentFile().getAbsolutePath(), newName + "_properties");
			dest = new File(np);
			
			try
			{
				FileInputStream is = new FileInputStream(mf);
				FileOutputStream os = new FileOutputStream(dest);
				BulkEmailUtils.copyStream(is, os);
				
				/**
				 * Try and delete the old one.  If we can't, just truncate it.
				 */
				if (!mf.delete())
				{
					os = new FileOutputStream(mf);
					os.close();
				}
			}
			catch (Exception e)
			{
				throw new RemoteException(e.getMessage());
			}
		}
		
		np = BulkEmailUtils.joinPath(file.getFile().getParentFile().getAbsolutePath(), newName);
		dest = new File(np);
		File nnf = dest;
		// A false result from renameTo is reported as ResRenameFailed.txt.
		if (!file.getFile().renameTo(dest))
		{
			throw new RemoteException(m_props.getProperty("ResRenameFailed.txt"));
		}
		
		// The notification carries the RemoteFile as it was before the rename, while the caller
		// gets a fresh RemoteFile for the new path.
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("User", m_context.getUserId());
		p.put("Resource", file);
        p.put("Action", "Rename");
		
		if (!m_res_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("ResUpdate", p);
	    }
		
		try
		{
			return new RemoteFile(nnf);
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Moves one file to another group.
	 */
	public RemoteFile moveResourceFile(ResourceGroup group, RemoteFile file)
    throws RemoteException
	{
	    // Moves a resource file and its sidecar into another resource group. Non-admins need write
	    // and read access on both the file's current folder and the target group, and a null
	    // target means the top group.
	    if (getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "moveResourceFile");
			m_log.addNote(m);
		}
		
		/** 
		 * Check and see if we can write to this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(file.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	    
	    if (group == null)
	    {
	        group = new ResourceGroupImpl();
	    }
	    
	    /**
	     * Check and see if we can write to this directory.
	     */
	    ig = (InternalGroup)group;
		
		if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
		
		// The destination is the resource root directory joined with the target group's path and
		// the original file name.
		String np = BulkEmailUtils.joinPath(BulkEmailUtils.getRootDir().getAbsolutePath(),
		    group.getGroupPath(), file.getName());
	    File dest = new File(np);
		File nnf = dest;
		/**
	     * Move the thing.
	     */
	    try
		{
			// The move is a copy followed by deleting the source, and any failure before the
			// delete leaves the source in place.
			FileInputStream is = new FileInputStream(file.getFile());
			FileOutputStream os = new FileOutputStream(dest);
			BulkEmailUtils.copyStream(is, os);
			is.close();
			os.close();
			file.getFile().delete();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		np = BulkEmailUtils.joinPath(BulkEmailUtils.getRootDir().getAbsolutePath(),
		    group.getGroupPath(), file.getName() + "_properties");
	    dest = new File(np);
	    
	    /**
	     * Move the property file; an empty one is created if it doesn't exist.
	     */
	    try
		{
			// A sidecar is always created at the destination. The old sidecar's contents are
			// copied in and the old file deleted, or the new one is left empty when none existed.
			// Any failure here reports ResRenameFailed.txt.
			FileOutputStream os = new FileOutputStream(dest);

	    	File mf = new File(file.getFile().getAbsolutePath() + "_properties");
	    	if (mf.exists())
	    	{
				FileInputStream is = new FileInputStream(mf);
				BulkEmailUtils.copyStream(is, os);
				is.close();
				os.close();
				mf.delete();
	    	}
	    	else
	    	{
	    		os.close();
	    	}
		}
		catch (Exception e)
		{
			throw new RemoteException(m_props.getProperty("ResRenameFailed.txt"));
		}
		
		Properties p = new Properties();
		// ig now refers to the target group, so listeners are told about the group the file moved
		// into.
		p.put("Group", ig);
		p.put("User", m_context.getUserId());
		p.put("Resource", file);
        p.put("Action", "Move");
		
		if (!m_res_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("ResUpdate", p);
	    }
		
		try
		{
			return new RemoteFile(nnf);
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Replaces the contents of an existing resource file in its own group.
	 */
	public RemoteFile updateResourceFile(RemoteFile file, BulkEmailServerRemoteStream stream)
    throws RemoteException
	{
	    // Derives the group from the file's parent directory and delegates by file name, so the
	    // full form's checks apply.
	    InternalGroup ig = new ResourceGroupImpl(file.getFile().getParentFile(), null, null);
	    return updateResourceFile((ResourceGroup)ig, file.getName(), stream);
	}
	
	/**
	 * Replaces the contents of an existing resource file in the given group.
	 */
	public RemoteFile updateResourceFile(ResourceGroup group, String fileName, BulkEmailServerRemoteStream stream)
    throws RemoteException
	{	
	    // Replaces the contents of an existing resource file and refreshes its metadata. It is
	    // refused on grid nodes and below AUTH_LEVEL2, and non-admins need write and read access
	    // on the group, where null means the top group.
	    if (getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "updateResourceFile");
			m_log.addNote(m);
		}
		
	    if (group == null)
	    {
	        group = new ResourceGroupImpl();
	    }
	    
		/**
	     * Check and see if we can write to this directory.
	     */
	    InternalGroup ig = (InternalGroup)group;
		
		if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
		
	    try
	    {
	        FileBroadcastGroup fg = (FileBroadcastGroup)ig;
	        
	        File nf = new File(BulkEmailUtils.joinPath(fg.getGroupFile().getAbsolutePath(), fileName));
	        // Unlike creation, which accepts subfolders, the target must be a direct child of the
	        // group directory and must already exist. Its contents are then overwritten.
	        if (!isDirectChild(fg.getGroupFile(), nf))
	        {
	        	throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
	        }
	        if (!nf.exists())
	        {
	        	throw new RemoteException(m_props.getProperty("ResNoExists.txt"));
	        }
	        
	        FileOutputStream os = new FileOutputStream(nf);
		    // A null stream truncates the file to zero bytes.
		    if (stream != null)
		    {
		        InputStream is = new BulkEmailServerStreamAdapter(stream);
	            BulkEmailUtils.copyStream(is, os);
		    }
		    else
		    {
		        os.close();
		    }
		    
		    RemoteFile rf = new RemoteFile(nf);
		    // Existing properties are read back through getResourceProperties, which repeats its
		    // own checks, and image sizes are recomputed from the new contents before the sidecar
		    // is written.
		    Properties mf = getResourceProperties(rf);
		    if (rf.getMimeType().indexOf("image") != -1)
	        {
	            try
	            {
	                Image ic;
	                Toolkit tk = Toolkit.getDefaultToolkit();
	                ic = tk.getImage(rf.getFile().getAbsolutePath());
	                ImageIcon icon = new ImageIcon(ic);
	                ic = icon.getImage();
	                if (ic != null)
	                {
	                    mf.setProperty("ImageWidth", Long.toString(ic.getWidth(null)));
	                    mf.setProperty("ImageHeight", Long.toString(ic.getHeight(null)));
	                    
	                    try
                        {
	                        /**
	                         * Determine the aspect ratio of the picture now at least.
	                         */
	                        double aspect = (double)ic.getWidth(null) / (double)ic.getHeight(null);
	                        mf.setProperty("ImageAspect", Double.toString(aspect));
                        }
                        catch (Exception eatit)
                        {
                            eatit.printStackTrace();
                        }
	                }
	            }
	            catch (java.lang.NoClassDefFoundError error)
	            {
	                error.printStackTrace();
	                mf.setProperty("ImageWidth", "100");
	                mf.setProperty("ImageHeight", "100");
	                mf.setProperty("ImageAspect", "1");
	            }
	            catch (Exception ex)
                {
                    ex.printStackTrace();
                    mf.setProperty("ImageWidth", "100");
                    mf.setProperty("ImageHeight", "100");
                    mf.setProperty("ImageAspect", "1");
                }
	        }
		    
		    mf.setProperty("ModifiedBy", m_context.getUserId());
		    // setResourceProperties both writes the sidecar and fires ResPropUpdate, so a normal
		    // update produces that event followed by ResUpdate.
		    setResourceProperties(rf, mf);
		    
		    Properties p = new Properties();
	        p.put("Group", ig);
	        p.put("User", m_context.getUserId());
	        p.put("Resource", rf);
	        p.put("Action", "Update");
	        
	        if (!m_res_loading)
		    {
			    SupervisorThread.getListenerManager().fireOnServerNotify("ResUpdate", p);
		    }
	        
	        return rf;
	    }
	    catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
    
    /**
     * Set the state of resource loading.
     */
    public void setResourceLoading(boolean state)
	throws RemoteException
    {
        // The flag is static, so it affects the notifications of every session until it is set
        // back to false.
        m_res_loading = state;
    }
    
    /**
     * Set the state of rss loading.
     */
    public void setRssLoading(boolean state)
	throws RemoteException
    {
        // Static like the resource flag; while true, RssUpdate notifications from the feed and
        // item methods are skipped.
        m_rss_loading = state;
    }
	
	public ResourceGroup getResourceGroupByMoniker(String moniker)
	throws RemoteException
    {
	    // Works like getGroupByMoniker over the resource tree, with the special names
	    // "ResourceGroup_null" and "ResourceGroup_root" mapping to the top group.
	    Vector list = getAllResourceGroups();
	    
        if (moniker.equalsIgnoreCase("ResourceGroup_null") ||
            moniker.equalsIgnoreCase("ResourceGroup_root"))
        {
            ResourceGroup root =  getResourceGroup("\\");
            return root;
        }
        else
        {
            BulkEmailBroadcastGroupProxy hit = findGroup(list, moniker);

            if (hit != null)
            {
            	return (ResourceGroup)hit.getRemoteGroup();
            }
            else
            {
                if (hit == null)
                {
                    /**
                     * Check it against the root group as well.
                     */
                    ResourceGroup root =  getResourceGroup("\\");
                    if (root.getMoniker().equalsIgnoreCase(moniker))
                    {
                        return root;
                    }
                }
                throw new RemoteException(m_props.getProperty("NoGroupFound.txt"));
            }
        }
    }
	
	/**
	 * Returns the properties file associated with an uploaded resource file.
	 * Has the same name with _properties appended.
	 */
	public Properties getResourceProperties(RemoteFile rf)
		throws RemoteException
	{
	    // Reads a resource's _properties sidecar for sessions at AUTH_LEVEL2 or above. Non-admins
	    // need read access on the file's folder. A missing sidecar gives an empty set rather than
	    // an error.
	    if (getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "getResourceProperties");
			m_log.addNote(m);
		}
		
	    /** 
		 * Check and see if we can read this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
		{
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	    
	    String np = rf.getFile().getAbsolutePath() + "_properties";
	    File nf = new File(np);
		Properties p = new Properties();
		try
		{
		    if (nf.exists())
		    {
			    FileInputStream is = new FileInputStream(nf);
			    p.load(is);
			    is.close();
			}
		    
		    // Image sizes are computed only when the stored properties lack ImageWidth. The result
		    // is returned without being written back to the sidecar.
		    if (rf.getMimeType().indexOf("image") != -1 && !p.containsKey("ImageWidth"))
	        {
	            try
	            {
	                Image ic;
	                Toolkit tk = Toolkit.getDefaultToolkit();
	                ic = tk.getImage(rf.getFile().getAbsolutePath());
	                ImageIcon icon = new ImageIcon(ic);
	                ic = icon.getImage();
	                if (ic != null)
	                {
	                    p.setProperty("ImageWidth", Long.toString(ic.getWidth(null)));
	                    p.setProperty("ImageHeight", Long.toString(ic.getHeight(null)));
	                    
	                    try
                        {
	                        /**
	                         * Determine the aspect ratio of the picture now at least.
	                         */
	                        double aspect = (double)ic.getWidth(null) / (double)ic.getHeight(null);
	                        p.setProperty("ImageAspect", Double.toString(aspect));
                        }
                        catch (Exception eatit)
                        {
                            eatit.printStackTrace();
                        }
	                }
	            }
	            catch (java.lang.NoClassDefFoundError error)
	            {
	                error.printStackTrace();
	                p.setProperty("ImageWidth", "100");
	                p.setProperty("ImageHeight", "100");
	                p.setProperty("ImageAspect", "1");
	            }
	            catch (Exception ex)
                {
                    ex.printStackTrace();
                    p.setProperty("ImageWidth", "100");
                    p.setProperty("ImageHeight", "100");
                    p.setProperty("ImageAspect", "1");
                }
	        }
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}

		return p;
	}
	
	/**
	 * Sets the properties for a given file upload.
	 */
	public Properties setResourceProperties(RemoteFile rf, Properties p)
		throws RemoteException
	{
	    // Replaces a resource's sidecar with p in full, for sessions at AUTH_LEVEL2 or above.
	    // Non-admins need write access on the file's folder.
	    if (getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "setResourceProperties");
			m_log.addNote(m);
		}
		
		/** 
		 * Check and see if we can write to this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	    
	    String np = rf.getFile().getAbsolutePath() + "_properties";
	    File nf = new File(np);
	    try
	    {
	        FileOutputStream os = new FileOutputStream(nf);
		    p.store(os, "Resource Properties");
		    os.close();
	    }
	    catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	    
	    /** 
		 * Fire a notification event to all interested parties.
		 */
		Properties ep = new Properties();
        ep.put("Group", ig);
        ep.put("User", m_context.getUserId());
        
        if (!m_res_loading)
	    {
		    // ResPropUpdate carries only the group and user, not the resource, and is skipped
		    // while resources are loading.
		    SupervisorThread.getListenerManager().fireOnServerNotify("ResPropUpdate", ep);
	    }
	    
	    return p;
	}

	/**
	 * Admin only. The manager stores the definition, after which the feed index pages are reset so
	 * they are rebuilt with the new feed.
	 */
	public void addRssFeedDefinition (RssFeedDefinition feedDef)
	throws RemoteException
	{
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}

		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "addRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
	        m_server.getRssFeedDefinitionManager().addRssFeedDefinition(feedDef);
	        FeedCacheExtension.resetIndexPages();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		Properties p = new Properties();
		p.put("Feed", feedDef);
		p.put("User", m_context.getUserId());
        p.put("Action", "Add");
		
		if (!m_rss_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
	    }
	}
	
	public void removeRssFeedDefinition (RssFeedDefinition feedDef)
	throws RemoteException
	{
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "removeRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
			// The cached copy kept through the internal connection is dropped along with the
			// definition, and the index pages are reset.
			m_server.getRssFeedDefinitionManager().removeRssFeedDefinition(feedDef);
			
			/**
             * Remove the cached feed for this definition.
             */
            CachedFeed.removeCachedFeed(ServerCore.getInternalConnection(), feedDef.getMoniker());
            FeedCacheExtension.resetIndexPages();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		Properties p = new Properties();
		p.put("Feed", feedDef);
		p.put("User", m_context.getUserId());
        p.put("Action", "Remove");
		
		if (!m_rss_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
	    }
	}
	
	public void updateRssFeedDefinition (RssFeedDefinition feedDef) 
	throws RemoteException
	{
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}

		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "updateRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
			// After the manager stores the update, the cached feed for that moniker is bound again
			// so the cache follows the new definition.
			m_server.getRssFeedDefinitionManager().updateRssFeedDefinition(feedDef);
			
			/**
             * Bind to the cached feed for the updated definition.
             */
            CachedFeed cf = CachedFeed.getCachedFeed(ServerCore.getInternalConnection(), feedDef.getMoniker());
            cf.bind();
            FeedCacheExtension.resetIndexPages();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		Properties p = new Properties();
		p.put("Feed", feedDef);
		p.put("User", m_context.getUserId());
        p.put("Action", "Update");
		
		if (!m_rss_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
	    }
	}
	
	/**
	 * Lists the rss feed definitions this user can read, sorted.
	 * Use getRssFeedItems to pull the items of a feed.
	 */
	public Vector getRssFeedDefinitions()
	throws RemoteException
	{
	    // Any session may list definitions; only the readable ones are returned to non-admins,
	    // sorted by the definitions' natural order.
	    if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "getRssFeedDefinitions");
			m_log.addNote(m);
		}
	    
		try
		{
			Vector defs = m_server.getRssFeedDefinitionManager().getRssFeedDefinitions();
			/**
			 * Remove any definitions this user can't access.
			 */
			for (int i = defs.size() - 1; i >= 0; --i)
			{
				InternalRssFeedDefinition rfd = (InternalRssFeedDefinition)defs.get(i);
				// Admin contexts keep every definition. For other contexts, unreadable definitions
				// are removed while walking backwards, so the indexes stay valid.
				if (m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4)
				{
					if (!rfd.canRead(m_context))
					{
						defs.remove(i);
					}
				}
			}
			
			Collections.sort(defs);
            return defs;
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Admin only. The manager builds the new definition object and this method returns it.
	 */
	public RssFeedDefinition newRssFeedDefinition()
	throws RemoteException
	{
	    if (m_auth_level < BulkEmailConstants.AUTH_LEVEL4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}

		if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "newRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
	        return m_server.getRssFeedDefinitionManager().newRssFeedDefinition();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Items are read from the definition that the moniker finds, with no read check. A missing
	 * feed surfaces as a RemoteException with whatever message the failure carries.
	 */
	public Vector getRssFeedItems(String feedMoniker)
	throws RemoteException
	{
	    if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "getRssFeedItems");
			m_log.addNote(m);
		}
	    
	    InternalRssFeedDefinition rfd = null;
		
		try
		{
		    rfd = (InternalRssFeedDefinition)m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
		    return rfd.getRssItems();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}

    
    /**
     * Pulls all items of the feed and returns the first whose moniker matches ignoring case, or
     * null when none does. getRssFeedItems writes its own log note as well.
     */
    public RssItem getRssFeedItem(String feedMoniker, String feedItemMoniker) throws RemoteException{
    //////////Logging//////////
    if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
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
    
    
    /**
     * Looks the definition up by moniker and defers to the object form.
     */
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


    /**
     * A null definition gives false. Admins get no bypass here; the answer is the feed's own
     * canWrite for the context.
     */
    public boolean canUpdateFeed(RssFeedDefinition rfd) throws RemoteException{
        InternalRssFeedDefinition ifd = (InternalRssFeedDefinition) rfd;
        if(rfd != null)return ifd.canWrite(m_context);
        return false;
    }

    
    /**
     * Adds an item to a writable feed. The refusal is thrown inside the try, so it reaches the
     * client rewrapped with the same message. When the item names a broadcast, a "schedule"
     * history record is written for that broadcast, and then the cached feed is bound so the cache
     * reflects the item. The log note comes only after the work and the notification have
     * succeeded.
     */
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
    if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addRssFeedItem");
        m_log.addNote(m);
    }
    //////////Logging//////////
}
    
    /**
     * Creates an item from the broadcast through the feed, without storing it. Write access on the
     * feed is required even for admins.
     */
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
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "newRssFeedItem");
            m_log.addNote(m);
        }
        //////////Logging//////////
        return item;
    }
    
    
    /**
     * Writes through to the cache like addRssFeedItem. The notification carries the item as sent
     * by the caller, not the one the feed returns.
     */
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
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "updateRssFeedItem");
            m_log.addNote(m);
        }
        //////////Logging//////////
        
        return item;
    }
    
    
    
    /**
     * Admins may delete from any feed, while others need write access. A linked broadcast gets an
     * "unschedule" history record. The notification carries the feed object the caller passed in.
     */
    public void deleteRssFeedItem(RssFeedDefinition feed, RssItem feedItem) throws RemoteException{
        InternalRssFeedDefinition rfd = null;
        try{
            rfd = (InternalRssFeedDefinition) m_server.getRssFeedDefinitionManager().lookupRssFeed(feed.getMoniker());
            if ( m_context.getAuthLevel() != BulkEmailConstants.AUTH_LEVEL4) { //for non admins, make sure feed is still writable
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
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "deleteRssFeedItem");
            m_log.addNote(m);
        }
        //////////Logging//////////
    }
    
    
    /**
     * Streams the feed's active file for the requested type, with no read check.
     */
    public BulkEmailServerRemoteStream getRssFeed(String feedMoniker, String feedType) throws RemoteException{
        //////////Logging//////////
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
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
        // A type containing "rss" selects the cached RSS file, and any other type selects the Atom
        // file, so "rss2.0" and "atom1.0" go to different files. When no cache file exists, the
        // live feed is served instead.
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
    
    
    /**
     * No read check is made. The log note names the operation getRssFeed, and the lookup's result,
     * null or not, is returned as is.
     */
    public RssFeedDefinition getRssFeedDefinition(String feedMoniker) throws RemoteException{
    //////////Logging//////////
    if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
        String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getRssFeed");
        m_log.addNote(m);
    }
    //////////Logging//////////
        return m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
    }

    /**
     * Only exactly AUTH_LEVEL4 may call this. If ServerCore fails, the error is dropped and the
     * definition passed in is returned. RssUpdate is fired in every case, even while feeds are
     * loading.
     */
    public RssFeedDefinition setFeedDefinitionProperties(RssFeedDefinition feedDef, Properties p) throws RemoteException{
    if (m_auth_level != BulkEmailConstants.AUTH_LEVEL4) //only admins!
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
    
    
    
    /**
     * Candidates are the members of the group named by the WapIntegrationGroup property, or every
     * broadcast when it is unset. Only AspBroadcasts flagged as WAP drivers are kept; subgroups in
     * the member list are skipped.
     */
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
    
    
    /**
     * Finds the feed items across all feeds that point at the broadcast about to be deleted, so
     * they can be removed with it.
     */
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
                    // Items in feeds the user can write are collected. An item in a feed the user
                    // cannot write sets the error text, which is replaced rather than appended
                    // each time, so the message names the last such item found.
                    if (!rfd.canWrite(m_context)) {
                        exceptionString = BulkEmailUtils.formatMessage("FiInRfd.txt", fi.getTitle(), rfd.getTitle());
                    } else {
                        affectedFeedItems.add(fi);
                    }
                }
            }
        }
        // One such item makes the whole call fail, with BcFiDeleteFailed.txt put in front of the
        // message.
        if (exceptionString.length() > 0) {
            exceptionString = m_props.getProperty("BcFiDeleteFailed.txt") + exceptionString;
            throw new RemoteException(exceptionString);
        }
        return affectedFeedItems;
    }
    
    
    /**
     * Each item's feed is looked up by the item's own feed moniker and the item is deleted with
     * the usual checks. A failure stops the loop, leaving earlier items already deleted.
     */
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
    
    /**
     * The marketing automation service is addressed by the MAWebAppURL, MAUserid and MAPassword
     * server properties, each defaulting to empty.
     */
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
    
    /**
     * Same connection settings as getMABusinessContexts, narrowed to one business context by name.
     */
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
        if(getConfigObject().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
        
        //////////Logging//////////
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getRssFeedSummary");
            m_log.addNote(m);
        }
        //////////Logging//////////
        
        try{
            // The summary comes from the definition object the client sent, cast to the internal
            // type.
            InternalRssFeedDefinition ifd = (InternalRssFeedDefinition) feed;
            return ifd.getFeedSummary();
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Reads the context's level, which the second constructor takes from the caller's context, not
     * from m_auth_level.
     */
    public int getUserLevel(){
        return m_context.getAuthLevel();
    }
    
    
    /**
     * FeedUtils builds the page for this session; the view argument is not passed on.
     */
    public BulkEmailServerRemoteStream getFeedIndexPage(Locale lcl, String view) throws RemoteException {
        //////////Logging//////////
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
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
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getCachedFeedIndexPage");
            m_log.addNote(m);
        }
        //////////Logging//////////
        try {
            // The cached index for the locale and view is served when its file exists, and
            // otherwise the page is generated.
            File f = FeedCacheExtension.getCachedIndex(lcl, view);           
            
            if (!f.exists())return getFeedIndexPage(lcl , view);
            
            return new BulkEmailServerRemoteStreamImpl( new FileInputStream(f) );
        }catch(Exception e){
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * The service address comes from the internal database connection, and the credentials from
     * MAUserid and MAPassword. An empty address is refused before any request, and new URL(url)
     * rejects a malformed one; both cases end as a RemoteException.
     */
    public String getCITicketStatus(String ticket, boolean dispose)
        throws RemoteException {
        
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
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
    
    /**
     * Same service settings and checks as getCITicketStatus; the contact XML and its mapping are
     * posted as given.
     */
    public String postCIContactData(String xml, String map)
        throws RemoteException {
        
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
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
    
    
    
    /**
     * Same as postCIContactData, but the data goes to the response history.
     */
    public String postCIResponseData(String xml, String map)
        throws RemoteException {
        
        if(m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2){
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
    
    /**
     * Unlike getUserLevel, a missing context is reported as level 4 instead of failing.
     */
    public int getAuthLevel() throws RemoteException {
        if (m_context == null) {
            return 4;
        } else {
            return m_context.getAuthLevel();
        }
    }
   
    /**
     * Reads from the live server property set, with d as the default.
     */
    public String getServerProperty(String p, String d) throws RemoteException {
        return getServerProperties().getProperty(p, d);
    }
    
    /**
     * The model address is read through the internal connection by MAUtils.
     */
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
        // Walks from the root. Each group is added before its contents, so root [G1, B2] with G1
        // holding [B1] gives [G1, B1, B2]. The read filtering of getGroupMembers applies at every
        // level.
        Vector allGroups    = getGroupMembers(null);
        ArrayList allItems  = new ArrayList();
        Iterator iterator   = allGroups.iterator();

        // iterate
        while (iterator.hasNext()) {
            Object object = iterator.next();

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
        // A null group means the root. The given group itself is not added, but each subgroup is
        // added ahead of its own contents.
        Vector allGroups    = getGroupMembers(grp);
        ArrayList allItems  = new ArrayList();
        Iterator iterator   = allGroups.iterator();

        // iterate
        while (iterator.hasNext()) {
            Object object = iterator.next();

            if (object instanceof BulkEmailBroadcastGroup) {
                getDeepHierarchyInfo((BulkEmailBroadcastGroup)object, allItems);
            } else if (object instanceof BulkEmailBroadcast) {
                allItems.add(object);
            }
        }
        
        return allItems;
 
     }

  /**
   * Pre-order walk that appends into returnVal and returns that same list. A null group adds
   * nothing.
   */
  private List getDeepHierarchyInfo(BulkEmailBroadcastGroup parentGroup, List returnVal) throws RemoteException {
	    if (parentGroup != null) {
	      returnVal.add(parentGroup) ;
	      Vector groupMember = getGroupMembers(parentGroup) ;
          if (groupMember != null && groupMember.size() > 0) {
	         Iterator iterator = groupMember.iterator();
        	 while(iterator.hasNext() ) {
	       	    Object object  = iterator.next();
	       	    if (object instanceof BulkEmailBroadcastGroup) {
	       	       BulkEmailBroadcastGroup  group = (BulkEmailBroadcastGroup) object;
	       	       getDeepHierarchyInfo(group,returnVal);
	       	    } else if (object instanceof BulkEmailBroadcast) {
	       		   BulkEmailBroadcast broadcast = (BulkEmailBroadcast) object;
	       		   returnVal.add(broadcast);
	       	    }
	         }
          }  
	    }
        return returnVal;
	  }

  /**
   * This method gets all the resources
   * @return Vector
   * @throws RemoteException
   */
  public Vector getAllResource() throws RemoteException{
	  // Same walk over the resource tree starting at the top group; each resource group is added
	  // before its files and subgroups.
	  Vector allGroups = getResourceGroupMembers(null);
	  Vector allItems = new Vector();
 	  Iterator iterator = allGroups.iterator();
   	  while(iterator.hasNext() ) {
       	   Object object  = iterator.next();
       	   if (object instanceof ResourceGroup) {
       		   getDeepHierarchyInfoForResourceMembers((ResourceGroup)object,allItems);
       		}else if (object instanceof RemoteFile) {
	       	  allItems.add(object);
       		}
   	  }
    return allItems;
  }
  
  /**
   * Each level goes through getResourceGroupMembers, so an unreadable group anywhere in the tree
   * fails the whole call for non-admins.
   */
  private Vector getDeepHierarchyInfoForResourceMembers(ResourceGroup parentGroup, Vector returnVal) throws RemoteException {
	    if (parentGroup != null) {
	      returnVal.add(parentGroup) ;
	      Vector groupMember = getResourceGroupMembers(parentGroup);
       if (groupMember != null && groupMember.size() > 0) {
	        Iterator iterator = groupMember.iterator();
       	while(iterator.hasNext() ) {
	       	   Object object  = iterator.next();
	       	   if (object instanceof ResourceGroup) {
	       		  ResourceGroup  group = (ResourceGroup)object;
	       		  getDeepHierarchyInfoForResourceMembers(group,returnVal);
	       	   } else if (object instanceof RemoteFile) {
	       		  RemoteFile remoteFile = (RemoteFile) object;
	       		  returnVal.add(remoteFile);
	       	  }
	        }
        }  
      }
	  return returnVal;
	}
  
  
  /**
   * This method returns the bulkEmailServerUsers
   * @return the bulkEmailServerUsers
   */

	public BulkEmailServerUsers getBulkEmailServerUsers() throws RemoteException {
		return bulkEmailServerUsers;
	}

	/**
	 * This method loads the bulkEmailServerUsers once from the security manager
	 */
	public static void initializeBulkEmailServerUsers() throws RemoteException {
		// Loads the user list only while it is still null, so later changes in the security
		// manager are not picked up by this cache.
		if (UserWrapper.bulkEmailServerUsers == null) {
			UserWrapper.bulkEmailServerUsers = LoginImpl.getSecurityManager()
					.getAllBulkEmailServerUsers();
		}
	}
	/**
	 * Builds the preview and editable content for each content type of the broadcast
	 */
	public Map getPreviewContent(String rowId, String tempTableName,String moniker) throws Exception	{
		
		// Builds a map from content type to a two-element list: the rendered preview and the
		// editor-ready source. With a non-blank rowId, the recipient row at that index in
		// tempTableName supplies one merge variable per column, in column order; otherwise no
		// merge data is used. "HTML" and "Text" are always present, "Mobile" only for
		// multi-channel broadcasts, and a non-numeric rowId throws NumberFormatException.
		BulkEmailBroadcast currentBroadcast = getBroadcast(moniker);
		Map previewMap = new HashMap();
		List broadcastvar = new ArrayList();
		List broadcastval=new ArrayList();
		int rowID;
		
		if(rowId != null && rowId.trim().length() > 0)
		{
			rowID=Integer.parseInt(rowId);
			RecipientRowDO rowDO = getRecipientRow(rowID,moniker, tempTableName);
			int totalRows = rowDO.getTotalColumns();
			for(int index=0; index < totalRows; index++)
			{
				RecipientCellDO cellDO = rowDO.getColumnData(index);			
				broadcastvar.add(cellDO.getColumnName());
				broadcastval.add(cellDO.getData());
			}
		}
		List contentHTML = new ArrayList();
		
		addContentToMap(previewMap,currentBroadcast,moniker,broadcastvar,broadcastval,"HTML",contentHTML);

		List contentText = new ArrayList();	
		addContentToMap(previewMap,currentBroadcast,moniker,broadcastvar,broadcastval,"Text",contentText);
		
		if(currentBroadcast instanceof MultiChannelBroadcast)
		{
			List contentMobile = new ArrayList();		
			addContentToMap(previewMap,currentBroadcast,moniker,broadcastvar,broadcastval,"Mobile",contentMobile);
		}
		return previewMap;
	}
	private void addContentToMap(Map preview,BulkEmailBroadcast currentBroadcast,String moniker,List vars,List vals, String typeofContent,List content)throws Exception {

		// Index 0 holds the preview and index 1 the editable content. Both use the lower-cased
		// type, so "HTML" becomes "html", while the map key keeps the given case.
		content.add(0,quickPreview(moniker,vars,vals,false,typeofContent.toLowerCase()));		
		content.add(1,contentToModify(currentBroadcast,typeofContent.toLowerCase()));
		preview.put(typeofContent,content);
	}
  /**
   * This method previews the content
   * @param moniker
   * @param inxml
   * @param nop
   * @param custType
   * @return
   */
	private String quickPreview(String moniker, String inxml, boolean nop, String custType) throws Exception {
		String result = "";
		BulkEmailServerRemoteStream stream = null;
		String     ct  = custType;
		// Short names map to MIME types: html to text/html, aol to text/x-aol, text to text/plain
		// and mobile to text/wap. Any other value is passed through unchanged.
		if ( custType.equalsIgnoreCase("html")){
		    ct = "text/html";
		} else if (custType.equalsIgnoreCase("aol")){
		    ct = "text/x-aol";
		} else if (custType.equalsIgnoreCase("text")){
			ct = "text/plain";
		} else if (custType.equalsIgnoreCase("mobile")){
			ct = "text/wap";
		}
		// nop adds a suffix to the type, so "html" with nop true becomes "text/html;nop".
		if ( nop) {
			ct = ct + ";nop";
		}

		// The public quickPreview always passes at least "<TABLE><MERGEDATA></MERGEDATA></TABLE>",
		// so from there the three-argument preview is always used.
		if (inxml != null && inxml.length() > 0) {
			stream = getQuickPreview(moniker, ct, inxml);
		} else {
			stream = getQuickPreview(moniker, ct);
		}
		BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
		// The rendered file is read back as UTF-8 text in full.
		result = BulkEmailUtils.getStreamString(adapter, "UTF-8");
		return result;
	}

	public String quickPreview(String moniker, List vars, List vals, boolean nop, String custType) throws Exception {
		// Each variable is emitted twice, under its upper-cased name and with a _URL suffix. For
		// example, vars ["name"] and vals ["A<B"] give
		// <TABLE><MERGEDATA><NAME>A&lt;B</NAME><NAME_URL>A&lt;B</NAME_URL></MERGEDATA></TABLE>.
		// vals must have at least as many entries as vars. Names are not escaped.
		String xml = "<TABLE><MERGEDATA>";
		for (int i = 0; i < vars.size(); i++) {
			String k = (String) vars.get(i);
			String v = (String) vals.get(i);

			k = k.toUpperCase();
			xml += "<" + k + ">";
			xml += escape(v);
			xml += "</" + k + ">";

			xml += "<" + k + "_URL>";
			xml += escape(v);
			xml += "</" + k + "_URL>";
		}
		xml += "</MERGEDATA></TABLE>";

		return quickPreview(moniker, xml, nop, custType);
	}
	/**
	 * This method escapes the string
	 * @param in
	 * @return out
	 */
	private	String escape(String in)
	{
  	  // & is replaced first so the &lt; and &gt; added next are not escaped again. The last step
  	  // drops non-breaking space entities: "a&nbsp;b" becomes "a&amp;nbsp;b" and then "ab".
  	  String out = in.replaceAll("&","&amp;");
   	  out = out.replaceAll("<","&lt;");
      out = out.replaceAll(">","&gt;");
      out = out.replaceAll("&amp;nbsp;","");
      return out;
	}
	/**
	 * @param currentBroadcast
	 * @param typeofContent
	 * @return
	 */
	private String contentToModify(BulkEmailBroadcast currentBroadcast, String typeofContent){
		// Loads one content part of the broadcast for the web editor and encodes it with
		// HtmlEncoder.edit_encode. A missing or blank part returns an empty string before any
		// encoding. Any failure is printed, and the content read so far, possibly unencoded, is
		// returned.
		String body="";
		String content="";
		try {

		    if ( typeofContent.equals("html") ) {
		    	
			   if(currentBroadcast.getHtmlPart() == null || currentBroadcast.getHtmlPart().trim().length() == 0)return content;
			   BulkEmailServerRemoteStream stream = getServerStream(currentBroadcast.getHtmlPart());
			   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			   content = BulkEmailUtils.getStreamString(adapter, "UTF-8");		       		       
			   // Looks for an opening body tag followed by a space, newline or carriage return, in
			   // all-lower or all-upper case only, so a mixed-case "<Body " is not found.
			   int bpos = content.indexOf("<body ");
			   if (bpos == -1) bpos = content.indexOf("<body\n");
			   if (bpos == -1) bpos = content.indexOf("<body\r");
			   if (bpos == -1) bpos = content.indexOf("<BODY ");
			   if (bpos == -1) bpos = content.indexOf("<BODY\n");
			   if (bpos == -1) bpos = content.indexOf("<BODY\r");
			   if (bpos != -1) {
			   	  int epos = -1;
			   	  for(epos=bpos; epos<content.length() && content.charAt(epos)!='>'; epos++)
			   	  	;
			      	body = content.substring(bpos,epos+1);
			   }
			   // Each width="100%" and height="100%" gets a marker attribute in front of it, so
			   // width="100%" becomes swidth="100%" width="100%". saveEditorContent turns the
			   // marker pair back when massaging is on.
			   content = content.replaceAll("width=\"100%\"","swidth=\"100%\" width=\"100%\"");
			   content = content.replaceAll("height=\"100%\"","sheight=\"100%\" height=\"100%\"");
			   if ( body == null || body.trim().length() == 0 )
			  	body = "<body>";
			} else if ( typeofContent.equals("text") ) {
				
			   if(currentBroadcast.getTextPart() == null || currentBroadcast.getTextPart().trim().length() == 0) return content;
			   BulkEmailServerRemoteStream stream = getServerStream(currentBroadcast.getTextPart());
			   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			   content = BulkEmailUtils.getStreamString(adapter, "UTF-8");		       		       
			   // Line breaks become "<br>" tags followed by the newline, so the text shows its
			   // lines in the HTML editor.
			   content = content.replaceAll("\n","<br>\n");
			} else if ( typeofContent.equals("mobile")) {				
			   // This cast holds because getPreviewContent asks for mobile content only for
			   // multi-channel broadcasts.
			   MultiChannelBroadcast mc = (MultiChannelBroadcast) currentBroadcast;
			   if(mc.getMobilePart() == null || mc.getMobilePart().trim().length() == 0) return content;
			   BulkEmailServerRemoteStream stream = getServerStream(mc.getMobilePart());
			   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			   content = BulkEmailUtils.getStreamString(adapter, "UTF-8");		       		       	           	           		
			}

			//Encode the content for the editor
			Reader	 reader = new StringReader(content);
			Writer                  writer = new StringWriter();
			HtmlEncoder.edit_encode(reader, writer);
			writer.close();
			reader.close();
		      content = writer.toString(); 
		    
		} catch (Exception extp) { 
			extp.printStackTrace();
		}
		
		return content;
	}
	
	/**
	 * This method cleans up the edited html, text and mobile content and saves it to the broadcast
	 * @param html
	 * @param txt
	 * @param mobile
	 * @param moniker
	 * @param websrv
	 * @return true if the content was saved
	 * @throws RemoteException
	 */
	public boolean saveEditorContent(String html, String txt, String mobile,String moniker,String websrv) throws RemoteException	{
	    // Turns the editor's HTML, text and mobile content back into broadcast content and saves
	    // it. Links are rewritten to the web server, placeholder words are decoded, and links are
	    // made trackable. The HTML and mobile markup may be reformatted, and each part is
	    // syntax-checked. The parts are written to UTF-8 temp files, attached as the broadcast's
	    // streams, and stored through updateBroadcast.
	    boolean contentSaved=false;
	    
	    try {
			int dpos=0;
			BulkEmailBroadcast b=null;

			
			b = getBroadcast(moniker);
			
			Properties sprops = getServerProperties();
			
			// Massaging is on unless the PreventHtmlWebMassage server property is "true".
			boolean massaged = !Boolean.valueOf(
	            sprops.getProperty("PreventHtmlWebMassage", "false")).booleanValue();
			
		    // A missing part may arrive as null or as the text "null" in any case; both skip the
		    // cleanup for that part.
		    if ( html != null && !html.equalsIgnoreCase("null") ) {
			  // Relative editor paths are made absolute against websrv: with websrv W,
			  // src="../img/a.gif" becomes src="W/img/a.gif".
			  html = html.replaceAll("src=\"../","src=\""+websrv+"/");
			  html = html.replaceAll("href=\"../","href=\""+websrv+"/");

			  // Links are made trackable for every broadcast type except STATIC, while
			  // placeholders such as _lt_ are still encoded. A failure there is printed, and the
			  // save goes on with the HTML as it was.
			  if ( b.getType() != BulkEmailConstants.STATIC ) {
               try {
                  html = makeLinksTrackable(this, b, html);
               } catch (Exception e) {
                  e.printStackTrace();
               }
			  }
			  // The editor's placeholder words are turned back into characters: _lt_ to <, _gt_ to
			  // >, _quot_ to a double quote, _space_ to a space, _amp_ to &, _squot_ to an
			  // apostrophe and _not_ to !.
			  html = html.replaceAll("_lt_","<");
			  html = html.replaceAll("_gt_",">");
			  html = html.replaceAll("_quot_","\"");
			  html = html.replaceAll("_space_"," ");
			  html = html.replaceAll("_amp_", "&");
			  html = html.replaceAll("_squot_","'");
			  html = html.replaceAll("_not_","!");
			  // Massaging first undoes the editor markers, so swidth="100%" width="100%" becomes
			  // width="100%" ignore="100%". It then puts CRLF before listed opening tags and after
			  // listed closing tags, lower-casing the tag names, so "<TD>x</TD>" becomes
			  // "<td>\r\nx</td>\r\n".
			  if ( massaged ) {
				  html = html.replaceAll("swidth=\"100%\" width","width=\"100%\" ignore");
				  html = html.replaceAll("sheight=\"100%\" height","height=\"100%\" ignore");
				  html = html.replaceAll("<[Pp]>", "<p>\r\n");
				  html = html.replaceAll("<[Tt][Aa][Bb][Ll][Ee]", "\r\n<table");
				  html = html.replaceAll("<[Tt][Bb][Oo][Dd][Yy]", "\r\n<tbody");
				  html = html.replaceAll("<[Ss][Tt][Yy][Ll][Ee]", "\r\n<style");
				  html = html.replaceAll("<[Mm][Ee][Tt][Aa]", "\r\n<meta");
				  html = html.replaceAll("<[Aa][Rr][Ee][Aa]", "\r\n<area");
				  html = html.replaceAll("<[Ii][Mm][Gg]", "\r\n<img");
				  html = html.replaceAll("<[Mm][Aa][Pp]", "\r\n<map");
				  html = html.replaceAll("<[Hh][Rr]", "\r\n<hr");
				  html = html.replaceAll("<[Ss][Pp][Aa][Nn]", "\r\n<span");
				  html = html.replaceAll("<[Ff][Oo][Nn][Tt]", "\r\n<font");
				  html = html.replaceAll("</[Pp]>", "</p>\r\n");
				  html = html.replaceAll("</[Tt][Dd]>", "</td>\r\n");
				  html = html.replaceAll("</[Bb][Rr]>", "</br>\r\n");
				  html = html.replaceAll("</[Tt][Rr]>", "</tr>\r\n");
				  html = html.replaceAll("</[Tt][Bb][Oo][Dd][Yy]>", "</tbody>\r\n");
				  html = html.replaceAll("</[Tt][Aa][Bb][Ll][Ee]>", "</table>\r\n");
				  html = html.replaceAll("<[Tt][Rr]>", "<tr>\r\n");
				  html = html.replaceAll("<[Tt][Dd]>", "<td>\r\n");
				  html = html.replaceAll("<[Bb][Rr]", "\r\n<br");
			  }
			  // Drops the generator meta tag that the markup cleaner inserts.
			  html = html.replaceAll("<meta name=\\\"generator\\\" content=\\\"HTML Tidy, see www.w3.org\\\" />", "");
			  // Return values, if any, are not used. An exception from either call ends the save,
			  // and the method returns false.
			  AltSyntaxParser.compileAlternateSyntax(html);
			  ContentEditorActions.syntaxCheckSource(html);
		    }
		    if ( txt != null && !txt.equalsIgnoreCase("null") ) {
		    	txt = txt.trim();
			    // Editor markup becomes plain text: "<p>Hi<br />there</p>" turns into
			    // "\n\nHi\nthere", and bold, emphasis and underline tags are dropped.
			    txt = txt.replaceAll("<[pP]>","\n\n");
			    txt = txt.replaceAll("<[bB][rR] />","\n");
			    txt = txt.replaceAll("&nbsp;"," ");
			    txt = txt.replaceAll("</[pP]>","");
			    txt = txt.replaceAll("<[sS][tT][rR][oO][nN][gG]>","");
			    txt = txt.replaceAll("</[sS][tT][rR][oO][nN][gG]>","");
			    txt = txt.replaceAll("</[eE][mM]>","");
			    txt = txt.replaceAll("<[eE][mM]>","");
			    txt = txt.replaceAll("</[uU]>","");
			    txt = txt.replaceAll("<[uU]>","");
	          	
			    // Strip opening anchor tags
			    dpos = txt.indexOf("<a"); while (dpos != -1) {
				   // Each "<a" up to its next ">" is cut out, and the search restarts from the
				   // beginning. An unclosed "<a" ends the loop. Together with the removal of
				   // "</a>", see <a href="x">site</a> becomes "see site". Any tag starting with
				   // "<a", such as "<abbr>", is cut the same way.
				   int epos = txt.indexOf(">", dpos);
				   if ( epos == -1 )
					  dpos = -1;
				   else {
				      txt = txt.substring(0,dpos)+txt.substring(epos+1);
				      dpos = txt.indexOf("<a");
				   }
			    }
			    txt = txt.replaceAll("</a>","");
			    txt = txt.replaceAll("_lt_","<");
			    txt = txt.replaceAll("_gt_",">");
			    txt = txt.replaceAll("_quot_","\"");
			    txt = txt.replaceAll("_space_"," ");
				txt = txt.replaceAll("_amp_", "&");
				txt = txt.replaceAll("_squot_","'");
				txt = txt.replaceAll("_not_","!");

				// Unlike the HTML, the text is made trackable after its placeholders have been
				// decoded, again for every type except STATIC.
				if ( b.getType() != BulkEmailConstants.STATIC ) {
				   try {
			          txt = makeTextLinksTrackable(this, b, txt);
				   } catch (Exception e) {
			   	       e.printStackTrace();
				   }
			    }
			    AltSyntaxParser.compileAlternateSyntax(txt);
			    ContentEditorActions.syntaxCheckSource(txt);
		    }
		    // Mobile content is cleaned only for multi-channel broadcasts. Its links are made
		    // trackable with no STATIC check, and massaging here has no marker undo step.
		    if ( mobile != null && !mobile.equalsIgnoreCase("null") && b instanceof MultiChannelBroadcast ) {
		    	mobile = mobile.replaceAll("src=\"../","src=\""+websrv+"/");
			    mobile = mobile.replaceAll("href=\"../","href=\""+websrv+"/");
			    
			    
			try {
                mobile = makeMobileLinksTrackable(this, b, mobile);
            } catch (Exception e) {
                e.printStackTrace();
            }
          	mobile = mobile.replaceAll("_lt_","<");
			mobile = mobile.replaceAll("_gt_",">");
			mobile = mobile.replaceAll("_quot_","\"");
			mobile = mobile.replaceAll("_space_"," ");
			mobile = mobile.replaceAll("_amp_", "&");
			mobile = mobile.replaceAll("_squot_","'");
			mobile = mobile.replaceAll("_not_","!");
			if ( massaged ) {
			  mobile = mobile.replaceAll("<[Pp]>", "<p>\r\n");
			  mobile = mobile.replaceAll("<[Tt][Aa][Bb][Ll][Ee]", "\r\n<table");
			  mobile = mobile.replaceAll("<[Tt][Bb][Oo][Dd][Yy]", "\r\n<tbody");
			  mobile = mobile.replaceAll("<[Ss][Tt][Yy][Ll][Ee]", "\r\n<style");
			  mobile = mobile.replaceAll("<[Mm][Ee][Tt][Aa]", "\r\n<meta");
			  mobile = mobile.replaceAll("<[Aa][Rr][Ee][Aa]", "\r\n<area");
			  mobile = mobile.replaceAll("<[Ii][Mm][Gg]", "\r\n<img");
			  mobile = mobile.replaceAll("<[Mm][Aa][Pp]", "\r\n<map");
			  mobile = mobile.replaceAll("<[Hh][Rr]", "\r\n<hr");
			  mobile = mobile.replaceAll("<[Ss][Pp][Aa][Nn]", "\r\n<span");
			  mobile = mobile.replaceAll("<[Ff][Oo][Nn][Tt]", "\r\n<font");
			  mobile = mobile.replaceAll("</[Pp]>", "</p>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Dd]>", "</td>\r\n");
			  mobile = mobile.replaceAll("</[Bb][Rr]>", "</br>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Rr]>", "</tr>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Bb][Oo][Dd][Yy]>", "</tbody>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Aa][Bb][Ll][Ee]>", "</table>\r\n");
			  mobile = mobile.replaceAll("<[Tt][Rr]>", "<tr>\r\n");
			  mobile = mobile.replaceAll("<[Tt][Dd]>", "<td>\r\n");
			  mobile = mobile.replaceAll("<[Bb][Rr]", "\r\n<br");
			}
			AltSyntaxParser.compileAlternateSyntax(mobile);
			ContentEditorActions.syntaxCheckSource(mobile);
		}
		dpos = 555;
        // Each part goes to its own UTF-8 temp file marked deleteOnExit, so the files stay on disk
        // until the JVM ends and the broadcast streams can read from them.
        File  htmlFile = File.createTempFile("temp",".html");
        htmlFile.deleteOnExit();
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(htmlFile),"UTF-8");
        PrintWriter tout = new PrintWriter(w);
      	tout.write(html);
      	w.close(); tout.close();
      	
        File  textFile = File.createTempFile("temp",".txt");
        textFile.deleteOnExit();
        w = new OutputStreamWriter(new FileOutputStream(textFile),"UTF-8");
        tout = new PrintWriter(w);
      	tout.write(txt);
      	w.close(); tout.close();
      	
        // The mobile temp file is created in every case but filled only when there is mobile
        // content for a multi-channel broadcast.
        File  mobileFile = File.createTempFile("temp",".mhtml");
        mobileFile.deleteOnExit();
        if ( mobile != null && b instanceof MultiChannelBroadcast ) {
          w = new OutputStreamWriter(new FileOutputStream(mobileFile),"UTF-8");
          tout = new PrintWriter(w);
      	  tout.write(mobile);
      	  w.close(); tout.close();
        }	
      	    
		// The broadcast object from getBroadcast receives new streams and UTF-8 encodings; nothing
		// is stored until updateBroadcast.
		BulkEmailServerRemoteStream r = 
		   new BulkEmailServerRemoteStreamImpl(new FileInputStream(htmlFile),"UTF-8");
		b.setHtmlStream(r);
		b.setHtmlEncoding("UTF-8");
		
		r = new BulkEmailServerRemoteStreamImpl(new FileInputStream(textFile),"UTF-8");
		b.setTextStream(r);
		b.setTextEncoding("UTF-8");
		
		if ( b instanceof MultiChannelBroadcast && mobile != null ) {
		  r = new BulkEmailServerRemoteStreamImpl(new FileInputStream(mobileFile),"UTF-8");
		  MultiChannelBroadcast mc = (MultiChannelBroadcast)b;
		  mc.setMobileStream(r);
		  mc.setMobileEncoding("UTF-8");
		}
		 		
		// updateBroadcast applies the level and group write checks, so a user without write access
		// gets false here. close() then drops one hold on this session's connection record; with
		// only the initial hold, the record leaves the server's client list.
		updateBroadcast(b);
		close();
	    contentSaved=true;
	    
	    } catch (Exception e) {
	    	// Every failure, syntax errors and permission refusals included, becomes false with no
	    	// detail for the caller.
	    	contentSaved=false;
	    }
		return contentSaved;
	}

	public String makeLinksTrackable (BulkEmailServer server, BulkEmailBroadcast broadcast,	String html) throws Exception
	{
        // Tracks only links the broadcast already lists as tracked HTML links. The link editor
        // parses the HTML, NewBroadcastInfo rewrites the chosen links, and the rewritten HTML is
        // returned. The cast requires a dynamic broadcast.
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;

		// Create HTML Editor with links
    	Reader reader =new StringReader(html);
    	HtmlContentTidyLinkEditor h = new HtmlContentTidyLinkEditor(reader);
    	Vector v = new Vector();

		// Get links from editor
        Vector links = h.getLinks();

    	// Detect presence of Var Passing Override
    	String vpo = ServerProperties.getPropertyDirect(server,"VarPassingOverride",null);

    	// Create NewBroadcastInfo for link munginate
        NewBroadcastInfo info = new  NewBroadcastInfo(server,server.getServerProperties());

        info.setEmailAddressVar(broadcast.getAddrVar());



        // Get links to omit from link insertion
        Vector omitLinks = info.getLinksToOmit();

        Vector trackedLinks = db.getTrackedHtmlLinks();
    	// Strip links to avoid
    	for (int i = links.size() - 1; i >= 0; i--) {
    		HtmlContentLink l = (HtmlContentLink) links.get(i);
    		// A link stays only if it is in the broadcast's tracked HTML list and not in the omit
    		// list, both compared ignoring case through vectorContains. Links new to the editor
    		// output are therefore left untracked.
    		if (vectorContains(omitLinks, l.getLink()) || ! vectorContains(trackedLinks, l.getLink())) links.remove(i);
    		if (links.indexOf("_lt_xsl") != -1) links.remove(i);
    	}

		// Convert vector of HtmlContentLinks to vector of Strings
		for (int i = 0; i < links.size(); i++) {
			HtmlContentLink l = (HtmlContentLink) links.get(i);
			v.add(l.getLink());
		}


		// Add links that are going to be tracked
		for (int i = 0; i < v.size(); i++) {
		    // Each kept link is registered on the broadcast, and the tracked HTML list is then
		    // replaced by exactly the kept links.
		    db.addTrackedLink(v.get(i).toString());
		}

		// store them on db
		db.setTrackedHtmlLinks(v);

		// pass links and var passing override to info
    	info.setHtmlStoredTrackList(links);
    	// The same kept links serve as the stored, HTML and general track lists.
    	info.setHtmlTrackList(links);
		info.setTrackList(links);
		// A VarPassingOverride server property of "true" turns on pass-through in the rewrite.
		if (vpo != null && vpo.equalsIgnoreCase("true")) {
			info.setPassThru(true);
		}
        info.setTrackColumns(db.getTrackedVariables());
		info.setLinkEditor(h);
		// The crumb is added only when the HTML does not already contain the word "crumblet".
		info.setIncludeCrumb(html.indexOf("crumblet") == -1);

        info.setBroadcastType("Dynamic");

		// The rewrite produces a stream, which is read back as UTF-8 text.
		BulkEmailServerStreamAdapter f = new BulkEmailServerStreamAdapter(info.doDynamicLinkMunginate());
		String content = BulkEmailUtils.getStreamString(f,"UTF-8");
		try{
		    // Removes the generator meta tag in both attribute orders; the second pattern also
		    // allows a CRLF before "/>".
		    content = content.replaceAll("<meta name=\\\"generator\\\" content=\\\"HTML Tidy, see www.w3.org\\\" />","");
		    content = content.replaceAll("<meta content=\\\"HTML Tidy, see www.w3.org\\\" name=\\\"generator\\\"\\\r\\\n\\/>","");
	    }
        catch(Exception e){
            e.printStackTrace();
        }
		return content;
	}

	public String makeMobileLinksTrackable (BulkEmailServer server, BulkEmailBroadcast broadcast,	String html) throws Exception
	{
        // Same steps as makeLinksTrackable, but using the multi-channel broadcast's tracked mobile
        // links, the mobile link editor and the mobile rewrite. The broadcast type given to the
        // rewrite is "MultiChannel".
        MultiChannelBroadcast db= (MultiChannelBroadcast)broadcast;

		// Create HTML Editor with links
    	Reader reader =new StringReader(html);
    	HtmlContentTidyLinkEditor h = new HtmlContentTidyLinkEditor(reader);
    	Vector v = new Vector();

		// Get links from editor
        Vector links = h.getLinks();

    	// Detect presence of Var Passing Override
    	String vpo = ServerProperties.getPropertyDirect(server,"VarPassingOverride",null);

    	// Create NewBroadcastInfo for link munginate
        NewBroadcastInfo info = new  NewBroadcastInfo(server,server.getServerProperties());

        info.setEmailAddressVar(broadcast.getAddrVar());


        // Get links to omit from link insertion
        Vector omitLinks = info.getLinksToOmit();

        // Only links already in the tracked mobile list and not in the omit list survive the
        // filter below.
        Vector mobileTrackedLinks = db.getTrackedMobileLinks();
    	// Strip links to avoid
    	for (int i = links.size() - 1; i >= 0; i--) {
    		HtmlContentLink l = (HtmlContentLink) links.get(i);
    		if (vectorContains(omitLinks, l.getLink()) || ! vectorContains(mobileTrackedLinks, l.getLink())) links.remove(i);
    		if (links.indexOf("_lt_xsl") != -1) links.remove(i);
    	}

		// Convert vector of HtmlContentLinks to vector of Strings
		for (int i = 0; i < links.size(); i++) {
			HtmlContentLink l = (HtmlContentLink) links.get(i);
			v.add(l.getLink());
		}


		// Add links that are going to be tracked
		for (int i = 0; i < v.size(); i++) {
		    db.addTrackedLink(v.get(i).toString());
		}

		// store them on db
		db.setTrackedMobileLinks(v);

		// pass links and var passing override to info
    	info.setMobileTrackList(links);
		info.setTrackList(links);
        info.setTrackColumns(db.getTrackedVariables());
		info.setMobileLinkEditor(h);
		if (vpo != null && vpo.equalsIgnoreCase("true")) {
			info.setPassThru(true);
		}
		info.setIncludeCrumb(html.indexOf("crumblet") == -1);

        info.setBroadcastType("MultiChannel");

		BulkEmailServerStreamAdapter f = new BulkEmailServerStreamAdapter(info.doMobileLinkMunginate());
		String content = BulkEmailUtils.getStreamString(f,"UTF-8");
		try{
		    content = content.replaceAll("<meta name=\\\"generator\\\" content=\\\"HTML Tidy, see www.w3.org\\\" />","");
		    content = content.replaceAll("<meta content=\\\"HTML Tidy, see www.w3.org\\\" name=\\\"generator\\\"\\\r\\\n\\/>","");
	    }
        catch(Exception e){
            e.printStackTrace();
        }
		return content;
	}

	public String makeTextLinksTrackable (BulkEmailServer server, BulkEmailBroadcast broadcast, String text) throws Exception
	{
        // Text variant: the link editor here needs the server and the NewBroadcastInfo at
        // construction, so the info object is built first.
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;

		// Create TEXT Editor with links
    	Reader reader =new StringReader(text);
    	TextContentLinkEditor h=null;

    	// Create NewBroadcastInfo for link munginate
        NewBroadcastInfo info = new NewBroadcastInfo(server,server.getServerProperties());

        info.setEmailAddressVar(broadcast.getAddrVar());

    	// Detect presence of Var Passing Override
    	String vpo = ServerProperties.getPropertyDirect(server,"VarPassingOverride",null);
		h = new TextContentLinkEditor(reader, server, info);
    	Vector v = new Vector();

		// Get links from editor
        Vector links = h.getLinks();

        // Get links to omit from link insertion
        Vector omitLinks = info.getLinksToOmit();

        Vector trackedTextLinks = db.getTrackedTextLinks();
    	// Strip links to avoid
    	for (int i = links.size() - 1; i >= 0; i--) {
    		String l = links.get(i).toString();
    		// Text links are plain strings, kept under the same tracked-and-not-omitted rule as
    		// HTML links.
    		if (vectorContains(omitLinks, l) || ! vectorContains(trackedTextLinks, l)) links.remove(i);
    	}

		// Convert vector of links to vector of Strings
		for (int i = 0; i < links.size(); i++) {
			String l = links.get(i).toString();
			v.add(l);
		}

		// Add links that are going to be tracked
		for (int i = 0; i < v.size(); i++) {
		    // Kept links are registered on the broadcast, and its tracked text list is then
		    // replaced by exactly these links.
		    db.addTrackedLink(v.get(i).toString());
		}

		// store on db
		db.setTrackedTextLinks(v);

		// pass links and var passing override to info
		info.setTextLinkEditor(h);
    	info.setTextTrackList(links);
    	info.setTrackList(links);
       	info.setTrackColumns(db.getTrackedVariables());
		if (vpo != null && vpo.equalsIgnoreCase("true")) {
			info.setPassThru(true);
		}

        info.setBroadcastType("Dynamic");

		BulkEmailServerStreamAdapter f = new BulkEmailServerStreamAdapter(info.doTextLinkMunginate());
		return BulkEmailUtils.getStreamString(f,"UTF-8");
	}

	protected static boolean vectorContains(Vector v, String e)
	{
		// Compares the string form of each element with e ignoring case, so ["ABC"] contains
		// "abc". A null vector contains nothing.
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				String s = v.get(i).toString();
				if (s.equalsIgnoreCase(e)) return true;
			}
		}
		return false;
	}

	/**
	 * Call on RecipientDataGrid where the actual fetching of recipients is implemented and returns the RecipientTableDO object
	 * @param moniker
	 * @return Object - RecipientTableDO
	 */
	public RecipientTableDO getRecipientTable(int startIndex, int endIndex, List<RecipientRowDO> modifications, String moniker, String tempTableName) throws RemoteException {
        // Rows startIndex to endIndex of the recipient grid for the named broadcast are read by
        // RecipientDataGrid, with the modifications passed along. An SDMException is rewrapped
        // with itself as the cause.
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRecipientTable(startIndex, endIndex, modifications, broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while fetching recipient List");
    		throw new RemoteException("Exception occurred while fetching recipient List", sdme);
    	}

    }

    /**
     * Reads a single recipient row by index; getPreviewContent uses it for merge values.
     */
    public RecipientRowDO getRecipientRow(int index, String moniker, String tempTableName) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRecipientRow(index, broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while fetching recipient List");
    		throw new RemoteException("Exception occurred while fetching recipient List", sdme);
    	}
    }

    /**
     * Reads rows without a modifications argument, otherwise like getRecipientTable.
     */
    public RecipientTableDO getRestoredRecipientTable(int startIndex, int endIndex, String moniker, String tempTableName) throws RemoteException {

        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRestoredRecipientTable(startIndex, endIndex, broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while fetching recipient List");
    		throw new RemoteException("Exception occurred while fetching recipient List", sdme);
    	}

    }

    /**
     * Column preferences are kept per broadcast and temp table by RecipientDataGrid.
     */
    public List getRecipientTableColumnPref(String moniker, String tempTableName) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRecipientTableColumnPref(broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while getting the column preferences");
    		throw new RemoteException("Exception occurred while getting the column preferences", sdme);
    	}
    }

    /**
     * Stores the modified column preferences through RecipientDataGrid.
     */
    public void setRecipientTableColumnPref(String moniker, String tempTableName, List modifications) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		new RecipientDataGrid().setRecipientTableColumnPref(broadcast, tempTableName, modifications);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while setting the column preferences");
    		throw new RemoteException("Exception occurred while setting the column preferences", sdme);
    	}
    }

    /**
	 * Call on RecipientDataGrid to clean up the given temporary tables
	 * @param tableNames
	 */
	public void cleanupTempTables(List<String> tableNames) throws RemoteException {

        // Drops the named temp tables through RecipientDataGrid; its error text reuses the
        // column-preferences message.
        try {
    		new RecipientDataGrid().cleanupTempTables(tableNames);
        }
	    catch (SDMException sdme) {
	        System.err.println("Exception occurred while setting the column preferences");
	        throw new RemoteException("Exception occurred while setting the column preferences", sdme);
	    }
    }






   /**
    * Each call builds and initialises a new OptoutConnectionProvider.
    */
   public BulkEmailDataProvider getResponseProvider() throws RemoteException {
       try{
           OptoutConnectionProvider provider = new OptoutConnectionProvider();
           provider.init();
           return provider.getResponseDataProvider();
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while retrieving the response table data provider",exp);
       }
   }

   /**
    * Same as getResponseProvider, but returns the opt-out table's provider.
    */
   public BulkEmailDataProvider getOptOutProvider() throws RemoteException {
       try{
           OptoutConnectionProvider provider = new OptoutConnectionProvider();
           provider.init();
           return provider.getOptOutDataProvider();
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while retrieving the opt-out table data provider",exp);
       }
   }

   /**
    * Returns only the opt-out table's name from a freshly initialised provider.
    */
   public String getOptOutTable() throws RemoteException {
       try{
           OptoutConnectionProvider provider = new OptoutConnectionProvider();
           provider.init();
           return provider.getOptOutTableName();
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while retrieving the opt-out table name",exp);
       }
   }

   /**
    * Deletes every row whose Address equals the upper-cased address and returns the opt-out table
    * name, not the number of rows removed.
    */
   public String removeFromOptOutTable(String address) throws RemoteException {
       String retval = "";
       Connection connection = null;
       PreparedStatement statement = null;
       try{
           OptoutConnectionProvider connectionProvider = new OptoutConnectionProvider();
           connectionProvider.init();
           BulkEmailDataProvider provider = connectionProvider.getOptOutDataProvider();


           retval = connectionProvider.getOptOutTableName();


           System.out.println("Removing optout address: " + address + " from table " + retval);
           connection = BulkEmailUtils.getDataConnection(provider);
           // the address is bound as a parameter
           String whereClause = "delete from " + retval + " where (Address = ?)";
           statement = connection.prepareStatement(whereClause);
           // The stored addresses are compared in upper case, so the value is upper-cased before
           // binding.
           statement.setString(1, address.toUpperCase());
           int deletedCount = statement.executeUpdate();

           System.out.println("Successfully removed " + deletedCount + " records from table " + retval);
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while removing an address from the opt-out table",exp);
       }
       finally{
           // The statement is closed before the connection, each in its own try, so a failure
           // closing one does not skip the other.
           try{
               if (statement != null) statement.close();
           }
           catch(Exception ignore){}
           try{
               if (connection != null) connection.close();
           }
           catch(Exception ignore){}
       }

       return retval;
   }

}  // class UserWrapper
