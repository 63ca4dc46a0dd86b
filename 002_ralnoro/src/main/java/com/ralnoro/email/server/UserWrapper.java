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

/**
 * Per-client wrapper around the server core. Broadcast, group and feed
 * operations check the caller's access level and log each call.
 */
public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer
{
    private static final long serialVersionUID = 1L;
    private ServerCore m_server = null;
    private String m_user = null;
    private String m_password = null;
    private String m_clienthost = null;
    private String m_hostname = null;
    private BulkEmailServerUserContext m_context = null;
    private long m_connect_time = 0;
    private BulkEmailServerConnectionInfo m_connection_info = null;
    private BulkEmailServerLog m_log = null;
    private int m_auth_level = 1;
    private int m_logging_level = 1;
    private Properties m_props = BulkEmailUtils.getProperties();
    private LoginImpl m_login_object = null;
    private RemoteResponseChannel m_channel = null;
    private int m_holds = 1;
    private static BulkEmailServerUsers bulkEmailServerUsers = null;

    public UserWrapper(ServerCore server, String clientuser, String clienthost, BulkEmailServerLog log) throws RemoteException
    {
        m_server = server;
        m_user = clientuser;
        m_password = "";
        m_log = log;
        m_auth_level = 4;
        m_clienthost = clienthost;
        m_logging_level = server.getConfigObject().getLoggingLevel();
        m_connect_time = System.currentTimeMillis();
        m_channel = new RemoteResponseChannel();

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
        server.addClientConnection(m_connection_info);
        m_context = new BulkEmailServerUser(m_user, "", m_auth_level);
    }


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
        server.addClientConnection(m_connection_info);
    }

    public BulkEmailBroadcast newEmailBroadcast(int type) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "newEmailBroadcast");
            m_log.addNote(m);
        }

        return m_server.newEmailBroadcast(m_context, type);
    }

    public String createEmailBroadcast(BulkEmailBroadcastGroup g, BulkEmailBroadcast c) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "createEmailBroadcast");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != 4)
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

    public int removeEmailBroadcast(String moniker) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeEmailBroadcast");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != 4)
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

    public boolean feedExists(String name) throws RemoteException
    {
        if(m_logging_level >= 3)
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

    public RssFeedDefinition getRssFeedByName(String name) throws RemoteException
    {
        if(m_logging_level >= 3)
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

    public boolean broadcastExists(String name) throws RemoteException
    {
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "broadcastExists");
            m_log.addNote(m);
        }
        return m_server.broadcastExists(m_context, null, name);
    }

    public boolean broadcastExists(BulkEmailBroadcastGroup g, String name) throws RemoteException
    {
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "broadcastExists");
            m_log.addNote(m);
        }
        return m_server.broadcastExists(m_context, g, name);
    }

    public Vector getGroupMembers(BulkEmailBroadcastGroup group) throws RemoteException
    {
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getGroupMembers");
            m_log.addNote(m);
        }
        Vector list = m_server.getGroupMembers(m_context, group);

        if(m_context.getAuthLevel() != 4)
        {
            if(group == null)
            {
                group = getRootGroup();
                InternalGroup ig = (InternalGroup)group;
                if(!ig.canRead(m_context)) return new Vector();
            }
            for(int i=0;i<list.size();i++)
            {
                Object o = (Object)list.get(i);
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

    public Vector getEmailBroadcasts() throws RemoteException
    {
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEmailBroadcasts");
            m_log.addNote(m);
        }

        return m_server.getEmailBroadcasts(m_context, -1L);
    }

    public void renameGroup(BulkEmailBroadcastGroup g, String name) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "renameGroup");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != 4)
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

    public void moveGroup(BulkEmailBroadcastGroup source,
                          BulkEmailBroadcastGroup destination) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "moveGroup");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != 4)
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

    public void moveBroadcast(BulkEmailBroadcastGroup g, BulkEmailBroadcast b) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "moveBroadcast");
            m_log.addNote(m);
        }

        if(m_context.getAuthLevel() != 4)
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

    public void removeGroup(BulkEmailBroadcastGroup group) throws RemoteException
    {
        if(m_auth_level < 2) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeGroup");
            m_log.addNote(m);
        }
        if(m_context.getAuthLevel() != 4)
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

    public BulkEmailBroadcastGroup createGroup(BulkEmailBroadcastGroup parentGroup, String groupName) throws RemoteException
    {
        if(this.m_auth_level < 2)
        {
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if(this.m_logging_level >= 2)
        {
            String message = BulkEmailUtils.formatMessage("UserLogMessage.txt", new Object[] { this.m_user, this.m_clienthost, "createGroup" });
            this.m_log.addNote(message);
        }
        if(this.m_context.getAuthLevel() != 4)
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

    private BulkEmailBroadcastGroup getRootGroup() throws RemoteException
    {
        return this.m_server.getBroadcastGroup(this.m_context, "\\");
    }

    public Vector getSubGroups(BulkEmailBroadcastGroup group)
            throws RemoteException
    {
        if (this.m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", new Object[] { this.m_user, this.m_clienthost, "getSubGroups" });
            this.m_log.addNote(m);
        }
        Vector list = this.m_server.getSubGroups(this.m_context, group);

        if (this.m_context.getAuthLevel() != 4)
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
                        list.remove(o);
                        i--;
                    }
                }
            }
        }
        return list;
    }

    public BulkEmailJob executeEmailBroadcast(String moniker) throws RemoteException
    {
        if(m_auth_level < 3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "executeEmailBroadcast");
            m_log.addNote(m);
        }

        JobImpl j = (JobImpl)m_server.executeEmailBroadcast(m_context, moniker);
        j.setUserId(m_user+"@"+m_clienthost);
        return j;
    }

    public BulkEmailJob executeEmailBroadcast(BulkEmailBroadcast b) throws RemoteException
    {
        if(m_auth_level < 3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "executeEmailBroadcast");
            m_log.addNote(m);
        }

        JobImpl j = (JobImpl)m_server.executeEmailBroadcast(m_context, b);
        j.setUserId(m_user+"@"+m_clienthost);
        return j;
    }

    public BulkEmailJob previewEmailBroadcast(String moniker, String paddr) throws RemoteException
    {
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
            m_log.addNote(m);
        }

        return m_server.previewEmailBroadcast(m_context, moniker, paddr);
    }

    public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast broadcast, String paddr) throws RemoteException
    {
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
            m_log.addNote(m);
        }

        return m_server.previewEmailBroadcast(m_context, broadcast, paddr, 15);
    }

    public int cancelEmailBroadcast(BulkEmailJob job) throws RemoteException
    {
        if(m_auth_level < 3) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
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
            m_cancel_threads.remove(m_job.getJID());
        }
    }

    public int pauseServer() throws RemoteException
    {
        if(m_auth_level < 4) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "pauseServer");
            m_log.addNote(m);
        }
        return m_server.pauseServer(m_user);
    }

    public int resumeServer() throws RemoteException
    {
        if(m_auth_level < 4) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "resumeEmailBroadcast");
            m_log.addNote(m);
        }
        return m_server.resumeServer(m_user);
    }

    public int stopServer() throws RemoteException
    {
        if(m_auth_level < 4) throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "stopServer");
            m_log.addNote(m);
        }
        return m_server.stopServer(m_user);
    }

}  // class UserWrapper
