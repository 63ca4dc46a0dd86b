package com.ralnoro.email.server;

import com.ralnoro.email.bouncemgr.FilterThread;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerState;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.asp.AspProviderManagerImpl;
import com.ralnoro.email.security.BasicSecurityMgr;
import com.ralnoro.email.security.NoSecurityMgr;
import com.ralnoro.email.security.OMASecurityMgr;
import com.ralnoro.email.servlets.XMLTestResponseChannel;
import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.Vector;

public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer {

    private ServerCore m_server = null;
    private String m_user = null;
    private String m_clienthost = null;
    private BulkEmailServerUserContext m_context = null;
    private BulkEmailServerConnectionInfo m_connection_info;
    private BulkEmailServerLog m_log = null;
    private int m_auth_level = 1;
    private int m_logging_level = 1;
    private Properties m_props = BulkEmailUtils.getProperties();
    private LoginImpl m_login_object = null;
    private RemoteResponseChannel m_channel = null;

    //----------------- METHODS DISPATCHED TO ServerCore ---------------------------------------


    public BulkEmailServerState getServerStatus() throws RemoteException {
        if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getServerStatus");
           m_log.addNote(m);
        }
        return m_server.getServerStatus();
    }

    public void addServerListener(BulkEmailServerListener l) throws RemoteException {
        if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addServerListener");
           m_log.addNote(m);
        }
        m_server.addServerListener(l);
    }

    public void removeServerListener(BulkEmailServerListener l) throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeServerListener");
           m_log.addNote(m);
       }
       m_server.removeServerListener(l);
    }

   public String getServerHome() throws RemoteException {
      if ( m_logging_level >= 3) {
          String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getServerHome");
          m_log.addNote(m);
      }
       return m_server.getServerHome();
   }

    public String getLogFile() throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getLogFile");
           m_log.addNote(m);
       }
       return m_server.getLogFile();
    }

    public String getBroadcastLogFile(String moniker) throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastLogFile");
           m_log.addNote(m);
       }
       return m_server.getBroadcastLogFile(m_context, moniker);
    }


    public String getBroadcastAuditFile(String moniker) throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastAuditFile");
           m_log.addNote(m);
       }
       if (Boolean.getBoolean("AuditNetConservation")) {
          throw new RemoteException("Remote audit loads disabled.");
       }
       return m_server.getBroadcastAuditFile(m_context, moniker);
    }

    public BulkEmailServerConnectionInfo getConnectionInfo() throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getConnectionInfo");
           m_log.addNote(m);
       }
       return m_connection_info;
    }

    public BulkEmailServerRemoteStream getLogStream() throws RemoteException {
       if ( m_logging_level >= 3) {
          String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getLogStream");
          m_log.addNote(m);
       }
       return m_server.getLogStream();
    }

    public BulkEmailServerRemoteStream getBroadcastLogStream(String moniker) throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastLogStream");
           m_log.addNote(m);
       }
       return m_server.getBroadcastLogStream(m_context, moniker);
    }

    public BulkEmailServerRemoteStream getBroadcastAuditStream(String moniker) throws RemoteException {
       if ( m_logging_level >= 3) {
          String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastAuditStream");
          m_log.addNote(m);
       }
       if (Boolean.getBoolean("AuditNetConservation")) {
          throw new RemoteException("Remote audit loads disabled.");
       }
       return m_server.getBroadcastAuditStream(m_context, moniker);
    }

    public BulkEmailBroadcastGroup getBroadcastGroup(String groupPath) throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcastGroup");
           m_log.addNote(m);
       }
       BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, groupPath);
       if (m_context.getAuthLevel() != 4) {
          InternalGroup ig = (InternalGroup)g;
          if (!ig.canRead(m_context)) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
          }
       }
       return g;
    }

    public BulkEmailBroadcast getBroadcast(String moniker) throws RemoteException {
       if ( m_logging_level >= 3) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBroadcast");
           m_log.addNote(m);
       }
       return m_server.getBroadcast(m_context, moniker);
    }

    public void updateBroadcast(BulkEmailBroadcast c) throws RemoteException {
       if (m_auth_level < 2) {
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
       }
       if ( m_logging_level >= 2) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "updateBroadcast");
           m_log.addNote(m);
       }
       // Check to see if operator can write.
       if (m_context.getAuthLevel() != 4) {
          BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, c.getGroupPath());
          InternalGroup ig = (InternalGroup)g;
          if (!ig.canWrite(m_context)) {
             String m = (String)BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
             throw new RemoteException(m);
          }
       }
       m_server.updateBroadcast(m_context, c);
    }

   public BulkEmailServerConfig getConfigObject() throws RemoteException {
       if ( m_logging_level >= 3) {
          String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getConfigObject");
          m_log.addNote(m);
       }
      return m_server.getConfigObject();
   }

   public BulkEmailServerConfig getConfigObject(boolean refresh) throws RemoteException {
       if ( m_logging_level >= 3) {
         String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getConfigObject");
         m_log.addNote(m);
       }
       return m_server.getConfigObject();
   }

   public Vector getTableColumns(BulkEmailDataProvider provider, String table) throws RemoteException {
      if ( m_logging_level >= 3) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getTableColumns");
        m_log.addNote(m);
      }
      return m_server.getTableColumns(provider, table);
   }

   public boolean testProvider(BulkEmailDataProvider provider) throws RemoteException {
      if ( m_logging_level >= 3) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "testProvider");
         m_log.addNote(m);
      }
      return m_server.testProvider(provider);
   }

   public boolean canUpdate() throws RemoteException {
       if (m_auth_level < 2) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
       }
       if ( m_logging_level >= 3) {
          String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "canUpdate");
          m_log.addNote(m);
       }
       return m_server.canUpdate();
   }

   public void addThreadListener(BulkEmailServerThreadListener l) throws RemoteException {
      if ( m_logging_level >= 2) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addThreadListener");
        m_log.addNote(m);
      }
      m_server.addThreadListener(l);
   }

   public void removeThreadListener(BulkEmailServerThreadListener l) throws RemoteException {
      if ( m_logging_level >= 2) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeThreadListener");
        m_log.addNote(m);
      }
      m_server.removeThreadListener(l);
   }

   public Vector getThreadList() throws RemoteException {
      if ( m_logging_level >= 2) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getThreadList");
        m_log.addNote(m);
      }
      return m_server.getThreadList();
   }

   public void setConfigObject(BulkEmailServerConfig config) throws RemoteException {
      if (m_auth_level < 3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if ( m_logging_level >= 3) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setConfigObject");
        m_log.addNote(m);
      }
      m_server.setConfigObject(m_context, config);

      // Set/reset properties after successful update of configuration.
      m_logging_level = config.getLoggingLevel();
      m_server.getServerLog().setEcho(config.echoLog());
      BulkEmailUtils.setLoggingLevel(m_logging_level);

      // Set/reset encoding system properties from the new configuration.
      String SEM_INHERIT = "sem.inherit-encoding";
      System.getProperties().setProperty(SEM_INHERIT, ( config.getUTF8Mode() ? "false" : "true" ));
      String SEM_CTE = "sem.Content-Transfer-Encoding";
      System.getProperties().setProperty(SEM_CTE, config.getTransferEncoding());

      if (m_auth_level >= 4 && m_login_object != null) {
         m_login_object.initSecurity();
      }
   }

   public void processBounces(boolean wait) throws RemoteException {
      if (m_auth_level < 3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if ( m_logging_level >= 3) {
         String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "processBounces");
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

   public BulkEmailBounceConfig getBounceConfigObject() throws RemoteException {
       if ( m_logging_level >= 3) {
          String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getBounceConfigObject");
          m_log.addNote(m);
       }
       if (m_server.getConfigObject().getServerMode() == 2) {
            throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
        }
        try {
           BulkEmailBounceConfig bconfig = new ReplyMgrConfigImpl();
           return bconfig;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
   }

   public void setBounceConfigObject(BulkEmailBounceConfig config) throws RemoteException {
      if (m_auth_level < 3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if ( m_logging_level >= 3) {
        String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setBounceConfigObject");
        m_log.addNote(m);
      }
      if (m_server.getConfigObject().getServerMode() == 2) {
            throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
      }
      try {
          ReplyMgrConfigImpl.write(config);
      } catch (Exception e) {
            throw new RemoteException(e.getMessage());
      }
   }

   public Vector getAppBroadcasts(String id) throws RemoteException {
      if ( m_logging_level >= 3) {
         String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getAppBroadcasts");
         m_log.addNote(m);
      }
      return (Vector)m_server.getAppBroadcasts(m_context, id);
   }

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

    public BulkEmailServerSecurityMgr getSecurityManager() throws RemoteException {
        if (m_auth_level < 4) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if ( m_logging_level >= 2) {
            String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSecurityManager");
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
        if (m_auth_level < 4) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if ( m_logging_level >= 2) {
            String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSecurityManager");
            m_log.addNote(m);
        }
        try {
           switch (type) {
              case 12:
                  String users_xml_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "users.xml");
                  mgr = new BasicSecurityMgr(users_xml_file);
                  return mgr;
              case 13:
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

    public AspProviderManager getAspProviderManager() throws RemoteException {
        AspProviderManager mgr = null;
        if (m_auth_level < 2) {
             throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if ( m_logging_level >= 2) {
            String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getAspProviderManager");
            m_log.addNote(m);
        }
        try {
           mgr = new AspProviderManagerImpl();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        return mgr;
    }

    protected void setLoginObject(LoginImpl l) {
        m_login_object = l;
    }

    public BulkEmailResponseChannel getResponseChannel() throws RemoteException {
       if ( m_logging_level >= 2) {
           String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getResponseChannel");
           m_log.addNote(m);
       }
       return m_channel;
    }

    public void cleanupLogs() throws RemoteException {
        BulkEmailServerState state = getServerStatus();
        if (state.getState() != 2) {
           throw new RemoteException(m_props.getProperty("OpNotValid.txt"));
        }
        if (m_auth_level < 3) {
           throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
        }
        if (m_logging_level >= 2) {
            String m = (String)BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "cleanupLogs");
            m_log.addNote(m);
        }
        File logDir = BulkEmailUtils.getLogDir();
        File[] logs = logDir.listFiles();
        if (logs != null) {
        for (int i = 0; i < logs.length; i++) {
           String fpart = logs[i].getName();
           String moniker = null;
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
              try {  // Eat the exception if couldn't find broadcast object for get.
                  b = getBroadcast(moniker);
              } catch (RemoteException eatit) {
              }
              if (b == null) {
                 logs[i].delete();
              }
           } else {
              logs[i].delete(); // Files without the .log or _audit.csv suffix are deleted too.
           }
        }
        }
        CleanupThread.cleanup();
    }

    public void startXMLResponseProcessing() throws RemoteException {
        try {
             XMLTestResponseChannel.startXMLResponseProcessing();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public BulkEmailServerRemoteStream stopXMLResponseProcessing() throws RemoteException {
        try {
            return XMLTestResponseChannel.stopXMLREsponseProcessing();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

   public BulkEmailServerRemoteStream getServerStream(String url) throws RemoteException {
      try {
         if (url.indexOf("!BULK_HOME") != -1) { // Substitute BULK_HOME.
             int pos = url.indexOf("!BULK_HOME");
             url = url.substring(0, pos) + BulkEmailUtils.getAppHome().getAbsolutePath() + url.substring(pos+10);
             url = url.replace('\\', File.separatorChar); // Back slashes replaced for Unix file systems.
         }
         URL urlObject = new URL(url);
         BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
         return new BulkEmailServerRemoteStreamImpl(authenticator.openStream());
      } catch (Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }
} // End of Class Definition.
