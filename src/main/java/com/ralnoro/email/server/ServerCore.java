/*
 * Runs the bulk email server process and implements the operations that remote clients call on it.
 * main checks arguments, the license, the host name and the RMI registry, then builds a ServerCore
 * and binds a LoginImpl and a VersionDeamon under names on localhost. The constructor wires a
 * SupervisorThread to the shared BroadcastQueue and ListenerMgr, loads server.properties into both
 * m_server_properties and the system properties, picks a scheduler and a broadcast factory, and
 * loads server extensions. Most remote methods delegate storage to the static m_factory and then
 * fire events through m_lmgr; queued executions go to m_exequeue, while previews and transactional
 * sends run synchronously in the calling thread. A chain of private string helpers, driven by
 * doAltDynamicLinkMunginate, rewrites HTML links into indexed link-resolver links before content
 * is tested.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.client.BulkEmailClientUWUHelpers;
import com.ralnoro.email.client.config.BulkEmailConfigWizard;
import com.ralnoro.email.common.error.SDMException;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.render.RenderUtils;
import com.ralnoro.email.rmi.BroadcastCacheManager;
import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerLogin;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerState;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailSocketFactory;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.RemoteScheduler;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedDefinitionManager;
import com.ralnoro.email.rmi.rss.RssFeedDefinitionManagerImpl;
import com.ralnoro.email.security.BulkEmailServerUser;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.security.metadata.PlatformServicesUtility;
import com.ralnoro.email.send.PreviewOutputStream;
import com.ralnoro.email.send.SendOutputStream;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.send.SendUtils;
import com.ralnoro.email.send.SpoolManager;
import com.ralnoro.email.send.StaticSendThread;
import com.ralnoro.email.send.ThrottleManager;
import com.ralnoro.email.server.history.HistoryRecordImpl;
import com.ralnoro.email.server.oma.OMABroadcastFactory;
import com.ralnoro.email.server.scheduling.cron.CronSchedulerImpl;
import com.ralnoro.email.server.scheduling.lsf.LSFSchedulerImpl;
import com.ralnoro.email.server.scheduling.windows.WindowsScheduler;
import com.ralnoro.email.server.standalone.FileBroadcastFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.services.ServiceException;
import com.ralnoro.util.setinit.LeasableProduct;
import com.ralnoro.util.setinit.ProductLease;
import com.ralnoro.util.setinit.ProductSetinitException;
import com.ralnoro.util.setinit.Setinit;
import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Several fields are static, so their values are shared by every instance in the JVM: the factory,
 * port, host, mode, debug flag, server properties and internal connection. Each constructor call
 * overwrites them, and static readers such as getInternalConnection see whichever instance was
 * built last.
 */
public class ServerCore
{

    /**
     * the execution queue
     */

    private BroadcastQueue m_exequeue = new BroadcastQueue();

    /**
     * the listener manager
     */

    private ListenerMgr m_lmgr = new ListenerMgr();

    /**
     * the execution supervisor
     */

    private SupervisorThread m_supthread = null;

    /**
     * the resource properties
     */

    private Properties m_props = BulkEmailUtils.getProperties();

    /**
     * the broadcast factory
     */

    protected static BroadcastFactory m_factory = null;

    /**
     * the port to use for the remote connection
     */

    public static long m_port = 9221;

    /**
     * the host to use for the remote connection
     */

    public static String m_host = "localhost";

    /**
     * output debug messages
     */

    public static boolean m_debug = Boolean.getBoolean("sem.debug");

    /**
     * Instance of the Scheduler
     */
    private ScheduleManager m_scheduler = null;

    /**
     * Server Mode
     */
    public static int m_server_mode = BulkEmailConstants.SERVER_CONTROLLER;

    /**
     * Server Properties
     */
    public static java.util.Properties m_server_properties = new Properties();

    /**
     * editable and read-only connection managers
     */
    private ConnectionManagerImpl connectionManagerEditable = null;
    /**
     * The constructor creates both managers. Only the editable one is installed as the
     * JDBCNamedConnectionFactory manager. getConnectionManager returns one or the other according
     * to its flag.
     */
    private ConnectionManagerImpl connectionManager = null;

	/** Flag to indicate if a custom RMI socket factory should be used */
    public static boolean m_custom_sf = Boolean.getBoolean("CustomSocketFactory");

	/**
	 * Built in the constructor. A failure there aborts construction with a RemoteException that
	 * keeps only the message.
	 */
	private RssFeedDefinitionManager feedMgr = null;

    /**
     * Set by the constructor to a UserWrapper for a built-in user; the wrapper is closed right
     * after it is created. doAltDynamicLinkMunginate reads the link resolver address through it.
     * If that setup throws, the field keeps its previous value, which is null in a fresh JVM.
     */
    private static BulkEmailServer m_internal = null;

    /**
     * determines whether indexed links get the '-' tracking prefix
     */

    private boolean pass_tracking = true;

    /**
     * protected method for getting the port number
     * @return the port number used for registration
     */

    protected long getPort()
    {
        // Returns the static port, so it reflects the most recent constructor call rather than
        // this instance's own port.
        return m_port;
    }

    /**
     * constructor
     */

    public ServerCore(int mode, int port) throws RemoteException
    {
        // Initialize dbConnectionManagers
        try {
            // Both connection managers are built before anything else. Any failure is rethrown as
            // a RemoteException carrying only the original message, and no supervisor has been
            // started at that point.
            connectionManagerEditable = new ConnectionManagerImpl(true);
            connectionManager = new ConnectionManagerImpl(false);
            JDBCNamedConnectionFactory.setConnectionManager(connectionManagerEditable);
        }catch(Exception e){
            // The cause and its stack trace are not attached to the RemoteException; only the
            // message text survives.
            throw new RemoteException(e.getMessage());
        }

        try{
        	feedMgr = new RssFeedDefinitionManagerImpl();
        }
        catch(Exception e){
            throw new RemoteException(e.getMessage());
        }

        // The port is stored statically before the supervisor exists. Until this line runs, m_port
        // holds the default 9221.
        m_port = port;
        System.out.println();

        try
        {
            // A failure while reading or formatting the version is swallowed, so startup goes on
            // without the version line.
            System.out.println(BulkEmailUtils.formatMessage("Version.txt",
                    BulkEmailClientUWUHelpers.getLocalVersion()));
        }
        catch (Exception e)
        {
        }

        System.out.println();

        System.out.println(BulkEmailUtils.formatMessage("OperatingSystem.txt",
                System.getProperty("os.name"), System.getProperty("os.version")));

        System.out.println(BulkEmailUtils.formatMessage("JavaVersion.txt",
                System.getProperty("java.version")));

        // The grid-node guards in the remote methods read this static value. It must be set before
        // any client can connect.
        m_server_mode = mode;

        // create the supervisor

        m_supthread = new SupervisorThread(mode, m_exequeue, m_lmgr);
        // The listener manager and the queue receive the supervisor before it starts, so both can
        // reach it from its first run onward.
        m_lmgr.setSupervisor(m_supthread);
        m_exequeue.setSupervisor(m_supthread);
        m_supthread.start();

        // The port is put on the live config at once. It is set again after refresh, because
        // refresh may reload values.
        ConfigImpl c = (ConfigImpl) SupervisorThread.getConfig();
        c.setPort(port);

        // load the server properties

        try
        {
            File m_config_dir = BulkEmailUtils.getConfigDir();

            File spf = new File(BulkEmailUtils.joinPath(
                    m_config_dir.getAbsolutePath(), "server.properties"));

            // With no server.properties the map stays empty, and later lookups fall back to their
            // defaults: SchedulingInstalled and AllowSpacesInGroupName default to "true", and
            // ResolveIndexLinkAtRuntime to "false".
            if (spf.exists())
            {
                FileInputStream s = new FileInputStream(spf);

                m_server_properties.load(s);

                // decode the stored passwords

                Enumeration emsp = m_server_properties.keys();

                while (emsp.hasMoreElements())
                {
                    // Walk each key

                    String key = emsp.nextElement().toString();
                    String value = m_server_properties.getProperty(key, "");

                    // A value is decoded when its key contains "password" in any case and the
                    // value is non-empty, except for the two keys excluded by name. For example, a
                    // key such as SmtpPassword would be decoded, while ShowPasswordText keeps its
                    // stored text. Only existing keys are overwritten during the walk, so the key
                    // set does not change.
                    if (key.toLowerCase().indexOf("password") != -1
                            && value != null && value.toString().length() > 0
                            && key.equalsIgnoreCase("SaveLastURLPassword") == false
                            && key.equalsIgnoreCase("ShowPasswordText") == false)
                        // Might be a password

                        m_server_properties.setProperty(key, SecurityUtils
                                .decodePassword(value.toString()));
                }

                // fire the property update event

                m_lmgr.fireOnServerPropertyUpdate();

                // The stream is closed only after the listeners have been told of the update. An
                // exception earlier in the block skips this close, and the outer catch takes over.
                s.close();

                if (m_debug)
                {
                    System.out.println();
                    // Printed through listMasked so that decoded password values never reach the
                    // console, even in debug mode.
                    listMasked(m_server_properties);
                    System.out.println();
                }

                // stuff the server properties into system properties

                Enumeration e = m_server_properties.propertyNames();

                // Every server property is copied into the JVM system properties, overwriting any
                // entry with the same name. This is how System.getProperty and Boolean.getBoolean
                // readers, such as the extension loop below, see settings from server.properties.
                // m_debug itself is not re-read here; only loadServerProperties does that.
                while (e.hasMoreElements())
                {
                    String p = e.nextElement().toString();
                    String v = m_server_properties.getProperty(p);

                    System.getProperties().setProperty(p, v);
                }

                if (m_debug)
                {
                    listMasked(System.getProperties());
                    System.out.println();
                }
            }

            // refresh the config

            c = (ConfigImpl) SupervisorThread.getConfig();
            c.setPort(port);

            // Refresh runs after the copy so the config can pick up the new values. Any exception
            // in this whole block is printed and ignored, and the server then continues with
            // whatever settings it already had.
            c.refresh();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Scheduling is set up unless SchedulingInstalled is explicitly something other than
        // "true". When it is off, m_scheduler stays null, and getScheduleManager(ctxt) then
        // reports that scheduling is not installed.
        if (m_server_properties.getProperty("SchedulingInstalled", "true")
                .equalsIgnoreCase("true"))
        {
            // Setting 2 is remapped by operating system before the switch. An os.name containing
            // "Windows" becomes 0; anything else, for example "Linux", becomes 3, the cron
            // scheduler.
            if (c.getScheduler() == 2)
            {
                String os = System.getProperty("os.name");

                if (os.indexOf("Windows") > -1)
                    c.setScheduler(0);
                else
                    c.setScheduler(3);
            }

            // 0 selects the Windows scheduler, 1 LSF and 3 cron, each wrapped in a
            // RemoteScheduler. Any other value leaves m_scheduler as it was.
            switch (c.getScheduler())
            {
            case 0:
                WindowsScheduler ws = new WindowsScheduler();
                m_scheduler = new RemoteScheduler(ws);
                break;
            case 1:
                LSFSchedulerImpl ls = new LSFSchedulerImpl();
                m_scheduler = new RemoteScheduler(ls);
                break;
            case 2:
                m_scheduler = null;
                break;
            case 3:
                CronSchedulerImpl cron = new CronSchedulerImpl();
                m_scheduler = new RemoteScheduler(cron);
                break;
            }
        }

        try
        {
            // The id given to this built-in user is the same literal that updateBroadcast compares
            // against to suppress update events for changes made through this connection.
            BulkEmailServerUser me = new BulkEmailServerUser("2232812D1364BEFE2C70EF13353366BD",
                    "1BE2EDB293C1658CCA4609AAE06D11BCC98DDD95D8D2571F", 4);

            // The wrapper is created with the supervisor's server log and closed at once. It is
            // kept only as a handle that getInternalConnection and doAltDynamicLinkMunginate use.
            m_internal = new UserWrapper(this, me, "localhost", SupervisorThread.getServerLog());
            m_internal.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // start the spool/throttle managers

        SpoolManager.bootSpoolManager();
        // The spool and throttle managers boot before the broadcast factory is chosen and before
        // any extension runs.
        ThrottleManager.bootThrottleManager();

        // create the broadcast factory

      switch (SupervisorThread.getConfig().getBroadcastStorage())
      {
        // Only CAMPAIGNS_OMA storage selects the OMA factory; every other storage setting gets the
        // file-based factory.
        case BulkEmailConstants.CAMPAIGNS_OMA:
          m_factory = new OMABroadcastFactory();
          break;
        default:
          m_factory = new FileBroadcastFactory();
          break;
      }

        // The supervisor receives the same static factory that the remote methods use, so queued
        // jobs and client calls work on one store.
        SupervisorThread.setBroadcastFactory(m_factory);

        // load any custom server extensions

        int i = 1;

        // Extensions are named by consecutive system properties SEMServerExtension1,
        // SEMServerExtension2 and so on. Since server properties were copied into system
        // properties above, they can come from server.properties.
        String ext = "SEMServerExtension" + i;

        String v = null;

        // The loop stops at the first missing number. For example, with entries 1 and 3 defined
        // but not 2, only the class in entry 1 is loaded.
        for (v = System.getProperty(ext, null); v != null; 
        		v = System.getProperty(ext, null))
        {
            try
            {
                // create and set the classloader to the system classloader

                ClassLoader loader = ClassLoader.getSystemClassLoader();

                Class actionClass = loader.loadClass(v);

                Class[] partypes = new Class[1];

                partypes[0] = ServerCore.class;

                Method meth = actionClass.getMethod("initServerExtension",
                        partypes);

                Object[] arglist = new Object[1];

                arglist[0] = this;

                // The target is null, so initServerExtension must be a public static method taking
                // a ServerCore. If one extension fails, its stack trace is printed and the loop
                // moves on to the next number.
                meth.invoke(null, arglist);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            i++;

            ext = "SEMServerExtension" + i;
        }

        try
        {
        	// Two built-in extensions are started directly, each in its own try block, so a
        	// failure in one does not stop the other.
        	BatchSASExtension.initServerExtension(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
        	FeedCacheExtension.initServerExtension(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        
        // load the CI extension, if present
        try
		{
			// create and set the classloader to the system classloader
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			// The class is looked up by this simple name through the system class loader. When it
			// is absent, the ClassNotFoundException is printed and construction still completes.
			Class actionClass = loader.loadClass("CIExtension");
			Class[] partypes = new Class[1];
			partypes[0] = ServerCore.class;

			Method meth = actionClass.getMethod("initServerExtension",
					partypes);
			Object[] arglist = new Object[1];
			arglist[0] = this;

			meth.invoke(null, arglist);
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
    }

    /**
     * list properties with password values masked
     */

    private static void listMasked(Properties props)
    {
        // Works on a clone, so the caller's properties are never altered. Every key containing
        // "password" is masked, including the two flag keys that the decoding step leaves alone.
        Properties masked = (Properties) props.clone();
        Enumeration keys = masked.keys();

        while (keys.hasMoreElements())
        {
            String key = keys.nextElement().toString();

            if (key.toLowerCase().indexOf("password") != -1)
                masked.setProperty(key, "********");
        }

        masked.list(System.out);
    }
    
    /**
     * Returns the static internal connection; it is null until a constructor has completed that
     * step.
     */
    public static BulkEmailServer getInternalConnection()
    {
        return m_internal;
    }

    /**
     * create a broadcast
     * @param ctxt the user context
     * @param group the group to create the broadcast on 
     * @param broadcast the campaign to create
     */

    public String createEmailBroadcast(
        BulkEmailServerUserContext ctxt,
        BulkEmailBroadcastGroup group,
        BulkEmailBroadcast broadcast)
        throws RemoteException
    {
        // Like most remote methods here, this refuses to run on a grid node and reports a
        // localized message taken from the resource properties.
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // The placeholders <<Moniker>> and <<Name>> in From, MailFrom and ReplyTo are filled with
        // String.replaceAll, moniker first. For example, a From of "<<Name>> news" for a broadcast
        // named Spring becomes "Spring news".
        String moniker = broadcast.getMoniker();
        String name = broadcast.getName();

        if (broadcast.getFrom() != null)
        {
            broadcast.setFrom(
                broadcast.getFrom().replaceAll("<<Moniker>>", moniker));
            broadcast.setFrom(
                broadcast.getFrom().replaceAll("<<Name>>", name));
        }

        if (broadcast.getMailFrom() != null)
        {
            broadcast.setMailFrom(
                broadcast.getMailFrom().replaceAll("<<Moniker>>", moniker));
            broadcast.setMailFrom(
                broadcast.getMailFrom().replaceAll("<<Name>>", name));
        }

        if (broadcast.getReplyTo() != null)
        {
            broadcast.setReplyTo(
                broadcast.getReplyTo().replaceAll("<<Moniker>>", moniker));
            broadcast.setReplyTo(
                broadcast.getReplyTo().replaceAll("<<Name>>", name));
        }
        
        // set the content paths

        copyHtmlStream(broadcast);
        copyMobileStream(broadcast);
        copyTextStream(broadcast);
        copyAolStream(broadcast);
        copyTemplate(broadcast);

        // The broadcast is registered only after its content files and template exist. If the
        // per-broadcast log step below fails, the broadcast stays registered, but no create event
        // is fired.
        m_factory.registerBroadcast(ctxt, group, broadcast);

        String note =
            BulkEmailUtils.formatMessage(
                "BroadcastCreated.txt",
                    broadcast.getMoniker());

        // The creation note goes into both the server-wide log and the broadcast's own log.
        m_supthread.getLog().addNote(note);

        try
        {
          LogImpl clog = new LogImpl(broadcast, m_supthread);
          clog.addNote(note);
          clog.close();
        }
        catch (Exception e)
        {
          throw new RemoteException(e.getMessage());
        }

        // Listeners are told only after every earlier step has succeeded. The returned moniker is
        // read from the broadcast after registration.
        m_lmgr.fireOnBroadcastCreate(broadcast);
        
        return broadcast.getMoniker();
    }

    private void copyAolStream(BulkEmailBroadcast broadcast)
    throws RemoteException
    {
      if (broadcast.getAolStream() != null)
      {
        String outFile = getOutputFilePath(broadcast, ".aol");

        try
        {
          copyStream(broadcast.getAolStream(), outFile);

          // The encoding is taken from the uploaded stream, so the stored part and its encoding
          // stay paired.
          broadcast.setAolPart("file:///" + outFile);
          broadcast.setAolEncoding(broadcast.getAolStream().getEncoding());
        }
        catch (Exception e)
        {
          throw new RemoteException(e.getMessage());
        }
      }
    }

    /**
     * A dynamic broadcast is sent through its XSL template, kept with its content as
     * &lt;moniker&gt;.xsl (removeEmailBroadcast deletes it); it is written again on each update.
     */
    private void copyTemplate(BulkEmailBroadcast broadcast)
    throws RemoteException
    {
      if (broadcast instanceof BulkEmailDynamicBroadcast)
      {
        File outFile = new File(getOutputFilePath(broadcast, ".xsl"));

        try
        {
          String template;
          // AspBroadcast is tested before the SMS type, so a broadcast that is both takes the ASP
          // template. Every other dynamic broadcast goes to the general builder.
          if (broadcast instanceof AspBroadcast)
            template = BulkEmailUtils.createAspTemplate((AspBroadcast) broadcast, outFile, broadcast.getTextPart(), broadcast.getTextEncoding());
          else if (broadcast instanceof BulkEmailSMSBroadcast)
            template = BulkEmailUtils.createSMSTemplate((BulkEmailSMSBroadcast) broadcast, outFile, broadcast.getTextPart(), broadcast.getTextEncoding());
          else
          {
            // Broadcasts without a mobile channel pass empty strings for the mobile part and its
            // encoding.
            MultiChannelBroadcast mc = (broadcast instanceof MultiChannelBroadcast) ? (MultiChannelBroadcast) broadcast : null;
            template = BulkEmailUtils.createTemplate(broadcast, outFile, broadcast.getAddrVar(), broadcast.getSubject(),
                broadcast.getFrom(), broadcast.getReplyTo(), broadcast.getMailFrom(),
                nvl(broadcast.getHtmlPart()), broadcast.getHtmlEncoding(), nvl(broadcast.getTextPart()), broadcast.getTextEncoding(),
                nvl(broadcast.getAolPart()), broadcast.getAolEncoding(), mc == null ? "" : nvl(mc.getMobilePart()),
                mc == null ? "" : mc.getMobileEncoding(), broadcast.getOutboundEncoding());
          }
          ((BulkEmailDynamicBroadcast) broadcast).setTemplate(template);
        }
        catch (Exception e)
        {
          throw new RemoteException(e.getMessage());
        }
      }
    }

    /**
     * Turns null into an empty string, so the template builder receives "" for any part that is
     * absent.
     */
    private static String nvl(String s)
    {
      return (s == null) ? "" : s;
    }

    private void copyTextStream(BulkEmailBroadcast broadcast)
    throws RemoteException
    {
      if (broadcast.getTextStream() != null)
      {
        String outFile = getOutputFilePath(broadcast, ".txt");

        try
        {
          copyStream(broadcast.getTextStream(), outFile);

          broadcast.setTextPart("file:///" + outFile);
          broadcast.setTextEncoding(broadcast.getTextStream().getEncoding());
        }
        catch (Exception e)
        {
          throw new RemoteException(e.getMessage());
        }
      }
    }
    
    /**
     * Only multichannel broadcasts carry a mobile part. The "_mobile.html" suffix keeps the file
     * apart from <moniker>.html.
     */
    private void copyMobileStream(BulkEmailBroadcast broadcast)
    throws RemoteException
    {
      if (broadcast instanceof MultiChannelBroadcast)
      {
	      MultiChannelBroadcast mc = (MultiChannelBroadcast) broadcast;
	      
	      if (mc.getMobileStream() != null)
	      {
	        // Uses the same content-directory naming as the other parts, which lets
	        // removeEmailBroadcast find and delete it by moniker.
	        String outFile = getOutputFilePath(broadcast, "_mobile.html");

	        try
	        {
	          copyStream(mc.getMobileStream(), outFile);

	          mc.setMobilePart("file:///" + outFile);
	          mc.setMobileEncoding(mc.getMobileStream().getEncoding());
	        }
	        catch (Exception e)
	        {
	          throw new RemoteException(e.getMessage());
	        }
	      }
      }
    }

    private void copyHtmlStream(BulkEmailBroadcast broadcast)
    throws RemoteException
    {
      if (broadcast.getHtmlStream() != null)
      {
        String outFile = getOutputFilePath(broadcast, ".html");

        try
        {
          copyStream(broadcast.getHtmlStream(), outFile);

          broadcast.setHtmlPart("file:///" + outFile);
          broadcast.setHtmlEncoding(broadcast.getHtmlStream().getEncoding());
        }
        catch (Exception e)
        {
          throw new RemoteException(e.getMessage());
        }
      }
    }

    /**
     * Builds <content dir>/<moniker><extension>. The moniker is used as the file name as it
     * stands, so all parts of one broadcast sit side by side in the content directory.
     */
    private String getOutputFilePath(BulkEmailBroadcast broadcast,
                                     String extension) {
      File contentDir = BulkEmailUtils.getContentDir();
      return BulkEmailUtils.joinPath(
          contentDir.getAbsolutePath(),
          broadcast.getMoniker() + extension);
    }

    /**
     * Reads the remote stream through a local adapter and writes it to the named file. Whether the
     * streams get closed is left to BulkEmailUtils.copyStream.
     */
    private void copyStream(BulkEmailServerRemoteStream remoteStream, String outputFile) throws Exception {
      BulkEmailServerStreamAdapter inStream =
          new BulkEmailServerStreamAdapter(remoteStream);

      // Opening the file this way creates it or truncates it, so an update replaces the earlier
      // content in full.
      FileOutputStream outStream = new FileOutputStream(outputFile);

      BulkEmailUtils.copyStream(inStream, outStream);

      inStream = null;

      outStream = null;
    }

    public int removeEmailBroadcast(BulkEmailServerUserContext ctxt,
            String moniker) throws java.rmi.RemoteException
    {
        File contentDir = BulkEmailUtils.getContentDir();

        // The broadcast must exist in the factory; a missing moniker ends the call before any file
        // is touched.
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        if (!m_factory.broadcastExists(ctxt, moniker))
            throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));

        // The broadcast is looked up before removal, because the cleanup and logging below need
        // its moniker and object after the factory no longer holds it.
        BulkEmailBroadcast c = m_factory.lookupBroadcast(ctxt, moniker);

        // remove the campaign

        m_factory.removeBroadcast(ctxt, c);

        String note =
            BulkEmailUtils.formatMessage(
                "BroadcastRemoved.txt",
                moniker);

        // The broadcast's history folder, named by its moniker, is deleted recursively. A missing
        // history directory skips this step, and any error during deletion is ignored.
        File historyDir = BulkEmailUtils.getHistoryDir();
        if(historyDir != null) {
            File bhDirectory = new File(BulkEmailUtils.joinPath(historyDir
                    .getAbsolutePath(), c.getMoniker()));
            try {
				deleteDirectory(bhDirectory);
			} catch (Exception e) {
			}
        }
        
	    // Each of the five content files that the copy methods can write (.txt, .html, .xsl, .aol,
	    // _mobile.html) is handled the same way, and absent files are skipped.
	    File txtFile = new File (BulkEmailUtils.joinPath (
	        contentDir.getAbsolutePath(),
	        (c.getMoniker() + ".txt")));

	    if (txtFile.exists())
	    {
	      // When a file cannot be deleted, it is opened for writing and closed at once, which
	      // truncates it to zero bytes; failures of that fallback are ignored too.
	      if (txtFile.delete() == false)
	      {
	        try {
	          FileOutputStream ds =
	            new FileOutputStream (txtFile);

	          ds.close();
	        }
	        catch (Exception e)
	        {}
	      }
	    }
    
	    File htmlFile = new File (BulkEmailUtils.joinPath (
	        contentDir.getAbsolutePath(),
	        (c.getMoniker() + ".html")));

	    if (htmlFile.exists())
	    {
	      if (htmlFile.delete() == false)
	      {
	        try {
	          FileOutputStream ds =
	            new FileOutputStream (htmlFile);

	          ds.close();
	        }
	        catch (Exception e)
	        {}
	      }
	    }

	    File xslFile = new File (BulkEmailUtils.joinPath (
	        contentDir.getAbsolutePath(),
	        (c.getMoniker() + ".xsl")));

	    if (xslFile.exists())
	    {
	      if (xslFile.delete() == false)
	      {
	        try {
	          FileOutputStream ds =
	            new FileOutputStream (xslFile);

	          ds.close();
	        }
	        catch (Exception e)
	        {}
	      }
	    }

	    File aolFile = new File (BulkEmailUtils.joinPath (
	        contentDir.getAbsolutePath(),
	        (c.getMoniker() + ".aol")));

	    if (aolFile.exists())
	    {
	      if (aolFile.delete() == false)
	      {
	        try {
	          FileOutputStream ds =
	            new FileOutputStream (aolFile);

	          ds.close();
	        }
	        catch (Exception e)
	        {}
	      }
	    }
	    
        File mobileFile = new File (BulkEmailUtils.joinPath (
		        contentDir.getAbsolutePath(),
		        (c.getMoniker() + "_mobile.html")));

        if (mobileFile.exists())
        {
		      if (mobileFile.delete() == false)
		      {
		        try {
		          FileOutputStream ds =
		            new FileOutputStream (mobileFile);
		          ds.close();
		        }
		        catch (Exception e){}
		      }
        }
	  
        // The removal note goes to the server log and, through the removed broadcast object, to
        // its own log.
        m_supthread.getLog().addNote(note);

        try
        {
            LogImpl clog = new LogImpl(c, m_supthread);
            clog.addNote(note);
            clog.close();
            clog = null;
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        m_lmgr.fireOnBroadcastRemove(c);

        // Success always returns 0; every failure surfaces as a RemoteException instead.
        return 0;
    }

    /**
     * Checks only the direct members of the given group, or the root members when the group is
     * null; sub-groups are not searched. Names must match exactly, including case.
     */
    public boolean broadcastExists(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup g, String name)
    {
        boolean exists=false;
        Vector broadcasts = null;
        BulkEmailBroadcast c = null;
        // Casting a null group is allowed in Java, so the cast is harmless on the root path, where
        // ig is never used.
        InternalGroup ig = (InternalGroup) g;
        // check to see if a broadcast of that name already exists

        try
        {
            if (g == null)
            	broadcasts=m_factory.getRootMembers(ctxt);
            else
            	broadcasts = ig.getMembers();
            
            for (int i=0; i<broadcasts.size(); i++)
            {
            	if (broadcasts.get(i) instanceof BulkEmailBroadcast)
            	{
            		c = (BulkEmailBroadcast)broadcasts.get(i);
            		// Members that are not broadcasts, such as sub-groups, are skipped. The first
            		// match ends the search.
            		if (c.getName().equals(name))
            			return true;
            	}
            }
         
            return exists;
        }
        catch(Exception e)
        {
        	// Lookup errors are printed and reported as false, the same answer as "no such name".
        	e.printStackTrace();
        }
        return exists;
    }

    /**
     * get a list of defined broadcasts
     * @return a vector of broadcasts
     */

    public Vector getEmailBroadcasts(BulkEmailServerUserContext ctxt, long sinceTime)
    throws java.rmi.RemoteException
    {
      // sinceTime is handed to the factory unchanged; getAppBroadcasts passes -1 to ask for every
      // broadcast.
      if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
              throw new RemoteException(
                  m_props.getProperty("InvalidMethod.txt"));

          // query the broadcast factory

          Vector v = m_factory.getEmailBroadcastObjects(ctxt, sinceTime);

          return v;
    }

    /**
     * get group members
     * @return a vector of broadcasts
     */

    public Vector getGroupMembers(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup group)
    throws java.rmi.RemoteException
    {

      if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
              throw new RemoteException(
                  m_props.getProperty("InvalidMethod.txt"));

      // A null group stands for the root, whose members come straight from the factory.
      if (group == null)
    	  return m_factory.getRootMembers(ctxt);
      
		InternalGroup ig = (InternalGroup) group;

      // query the broadcast factory

          Vector v = ig.getMembers();

          return v;
    }

    public void moveGroup(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup source , BulkEmailBroadcastGroup destination)
    throws java.rmi.RemoteException
    {
      // Unlike most mutators, this has no grid-node guard. The event carries the caller's user id
      // with the source and destination groups.
      m_factory.moveGroup(ctxt, source, destination);
      m_lmgr.fireOnGroupMove(ctxt.getUserId(), source, destination);
    }
    
    public void moveBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup group, BulkEmailBroadcast broadcast)
    throws java.rmi.RemoteException
    {
      if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
              throw new RemoteException(
                  m_props.getProperty("InvalidMethod.txt"));

      // The current group is captured before the move, because the factory returns the moved
      // broadcast and the move event must name both the old and the new group.
      BulkEmailBroadcastGroup currentGroup = broadcast.getGroup();
      broadcast = m_factory.moveBroadcast(ctxt, group, broadcast);
      
      m_lmgr.fireOnBroadcastUpdate(broadcast);
      m_lmgr.fireOnBroadcastMove(currentGroup, group, broadcast);
    }

    public void removeGroup(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup group)
    throws java.rmi.RemoteException
    {
      if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
              throw new RemoteException(
                  m_props.getProperty("InvalidMethod.txt"));
      
      // Broadcasts are removed first, through removeEmailBroadcast, so their content files,
      // history and logs are cleaned before the group disappears.
      cleanGroup(ctxt, group);

      InternalGroup groupToRemove = (InternalGroup) group; 
      // The parent is fetched before the group is removed, so its last-modified user can still be
      // set afterwards.
      InternalGroup parentGroup = (InternalGroup) groupToRemove.getParentGroup();
      groupToRemove.removeGroup();

      // set last modified user for parent group
      parentGroup.setLastModifiedUser(ctxt.getUserId());
      m_lmgr.fireOnGroupRemove(ctxt.getUserId(), group);
    }

    /**
     * removes all broadcasts of the group and its sub groups
     * @param group
     */
    private void cleanGroup(BulkEmailServerUserContext ctxt, BulkEmailBroadcastGroup group) throws RemoteException
    {
	  // Walks the group depth-first and removes only broadcasts; the groups themselves are left
	  // for the caller's removeGroup. For example, group A holding broadcast b1 and sub-group B
	  // holding b2 loses b1, then the recursion into B removes b2.
	  Vector items = getGroupMembers(ctxt, group);
	  
	  for (int i=0; i<items.size(); i++)
	  {
	  	Object o = items.get(i);
	  	if (o instanceof BulkEmailBroadcast)
	  	{
	  		BulkEmailBroadcast b = (BulkEmailBroadcast)o;
	  		removeEmailBroadcast(ctxt, b.getMoniker());
	  	}
	  }
	  
	  // The sub-groups are listed after this group's broadcasts have been removed, and each one is
	  // cleaned in turn.
	  Vector groups = getSubGroups(ctxt, group);
	  
	  for (int i=0; i<groups.size(); i++)
	  {
	  	Object o = groups.get(i);
	  	if (o instanceof BulkEmailBroadcastGroup)
	  		cleanGroup(ctxt, (BulkEmailBroadcastGroup)o);
	  }

    }

    /**
     * set the group name
     * @param name
     */

    public void renameGroup(
      BulkEmailServerUserContext ctxt, 
      BulkEmailBroadcastGroup group, 
      String name
      )
    throws java.rmi.RemoteException
    {
    	if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
        	throw new RemoteException(
            	m_props.getProperty("InvalidMethod.txt"));
        
      // A rename is refused if the name contains >, < or a double quote. The message combines two
      // resource strings separated by a space.
      if (name.indexOf(">") > -1 ||
          name.indexOf("<") > -1 ||
          name.indexOf("\"") > -1   
          )
      {
        StringBuffer buff =
           new StringBuffer(m_props.getProperty("GroupCreationFailed.txt"));

        buff.append(" ");
        buff.append(m_props.getProperty("GroupNameContainsSpecialChars.txt"));

        throw new RemoteException(buff.toString());
      }
      if (m_debug)
    	  System.out.println("AllowSpacesInGroupName = "+m_server_properties.getProperty("AllowSpacesInGroupName", "true"));
      // Spaces are allowed unless AllowSpacesInGroupName is set to "false", in any case. For
      // example, "Spring Sale" is rejected only under that setting.
      if ((m_server_properties.getProperty("AllowSpacesInGroupName", "true").equalsIgnoreCase("false")) && (name.indexOf(' ') != -1))
      {
         StringBuffer buff =
           new StringBuffer(m_props.getProperty("GroupRenameFailed.txt"));

        buff.append(" ");
        buff.append(System.getProperty("line.separator"));
        buff.append(m_props.getProperty("GroupNameContainsSpaces.txt"));

        throw new RemoteException(buff.toString());
      }
      
      InternalGroup ig = (InternalGroup) group;
      ig.renameGroup(name, ctxt);
      
      // The rename event reports the group's parent along with the group.
      m_lmgr.fireOnGroupRename(ctxt.getUserId(), group.getParentGroup(), group);
    }

    /**
     * create a immediate subgroup on the parent group.
     * @param userContext user with permission on parent group
     * @param parentGroup group within which the sub group is to be created, null if creating on root.
     * @param groupName name of the new group
     */

    public BulkEmailBroadcastGroup createGroup(
        BulkEmailServerUserContext userContext, 
        BulkEmailBroadcastGroup parentGroup, 
        String groupName
        )
    throws java.rmi.RemoteException
    {
        
    	if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
        	throw new RemoteException(
            	m_props.getProperty("InvalidMethod.txt"));
           
		// Group creation refuses nine characters: > < " * ? | / \ and :, a wider set than
		// renameGroup checks.
		if (   groupName.indexOf('>') > -1 ||
		    groupName.indexOf('<') > -1 ||
		    groupName.indexOf('"') > -1 ||
		    groupName.indexOf('*') > -1 ||
		    groupName.indexOf('?') > -1 ||
		    groupName.indexOf('|') > -1 ||
		    groupName.indexOf('/') > -1 ||
		    groupName.indexOf('\\') > -1 ||
		    groupName.indexOf(':') > -1 )
		{
		    StringBuilder builder = new StringBuilder(m_props.getProperty("GroupNameContainsSpecialChars.txt"));
		    throw new RemoteException(builder.toString());
		}

	    if (m_debug)
			  System.out.println("AllowSpacesInGroupName = "+m_server_properties.getProperty("AllowSpacesInGroupName", "true"));
		      // The same space rule as renameGroup, but with the creation-failure message as
		      // prefix.
		      if ((m_server_properties.getProperty("AllowSpacesInGroupName", "true").equalsIgnoreCase("false")) && (groupName.indexOf(' ') != -1))
		      {
		    	  StringBuilder builder = new StringBuilder(m_props.getProperty("GroupCreationFailed.txt"));
		    	  builder.append(" ");
		    	  builder.append(System.getProperty("line.separator"));
		    	  builder.append(m_props.getProperty("GroupNameContainsSpaces.txt"));
		    	  throw new RemoteException(builder.toString());
		    }

        // A null parentGroup means the new group is created at the root.
        BulkEmailBroadcastGroup newGroup = m_factory.createSubGroup(userContext, parentGroup, groupName);
        
        m_lmgr.fireOnGroupCreate(userContext.getUserId(), newGroup);
        
        return newGroup;
    }


    /**
     * run a campaign
     * @param moniker the campaign to run
     * @return the BESJob object where you can query for the log
     * @throws RemoteException on error
     */

    public BulkEmailJob executeEmailBroadcast(
        BulkEmailServerUserContext ctxt, String moniker)
        throws java.rmi.RemoteException
    {
        // Steps run in a fixed order: look up, test the content, build the job, verify the address
        // column, try to add indexes, and queue. Only a job that passes every check reaches the
        // queue, and the job runs later under the supervisor.
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // test to make sure we can run this thing
        BulkEmailBroadcast b = getBroadcast(ctxt, moniker);

        try
        {
        	// doAltDynamicLinkMunginate returns null unless runtime index links are enabled for an
        	// eligible HTML broadcast. In that case storeTempHTMLContentWithIndex hands back the
        	// broadcast unchanged, and the stored content is what gets tested.
        	BulkEmailServerRemoteStream manipulatedStream = doAltDynamicLinkMunginate(b); 
            // lets try a test execution of the content
            BulkEmailUtils.testContent(storeTempHTMLContentWithIndex(manipulatedStream, b));
        }
        catch (Exception e)
        {
            if (m_debug)
                e.printStackTrace();

            throw new RemoteException(e.getMessage());
        }

        // create the job

        JobImpl job = new JobImpl(ctxt, m_factory, moniker, true);

        // The caller's credentials are copied onto the job when a context is present; a null
        // context leaves them unset.
        if (ctxt != null)
        {
            job.setUserId(ctxt.getUserId());
            job.setPassword(ctxt.getPassword());
        }

        // make sure the column is okay

        try
        {
            // The column check uses the broadcast held by the job, not the one fetched for the
            // content test.
            b = job.getBroadcast();

            BulkEmailUtils.verifyColumn(
                b.getProvider(),
                b.getTable(),
                b.getAddrVar());
        }
        catch (Exception e)
        {
            if (m_debug)
                e.printStackTrace();

            throw new RemoteException(e.getMessage());
        }

    		// add indexes to target tables
    		
    		try
    		{
    			// Index creation is best effort: failures are printed only in debug mode and never
    			// stop the job from being queued.
    			BulkEmailUtils.createIndexForMAFields(b.getProvider(), b.getTable());
    		}
    		catch(Exception exp)
    		{
    			if (m_debug)
    				exp.printStackTrace();
    		}    		

		// queue it for execution

        m_exequeue.addJob(job);

        // send it back

        return job;
    }

	/**
	 * Same flow as the moniker overload, but the job is built from the passed broadcast object.
	 * Any temporary HTML path set during the content test therefore travels with it.
	 */
	public BulkEmailJob executeEmailBroadcast(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast)
    throws java.rmi.RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        try
        {
        	// storeTempHTMLContentWithIndex changes this broadcast's HTML part when a rewritten
        	// stream exists, and JobImpl then receives that same object.
        	BulkEmailServerRemoteStream manipulatedStream = doAltDynamicLinkMunginate(broadcast); 
            BulkEmailUtils.testContent(storeTempHTMLContentWithIndex(manipulatedStream, broadcast));
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
        
        // create the job

        JobImpl job = new JobImpl(ctxt, broadcast);

        if (ctxt != null)
        {
            job.setUserId(ctxt.getUserId());
            job.setPassword(ctxt.getPassword());
        }

        // make sure the column is okay

        BulkEmailBroadcast b = job.getBroadcast();

try
        {

        // ASP broadcasts skip the address column check; every other type must have its address
        // variable present in the provider's table.
        if (b.getType() != BulkEmailConstants.ASP)
            {
            BulkEmailUtils.verifyColumn(
                b.getProvider(),
                b.getTable(),
                b.getAddrVar());
            }
        }
        catch (Exception e)
        {
            if (m_debug)
                e.printStackTrace();

            throw new RemoteException(e.getMessage());
        }

		// add indexes to target tables
		try
		{
			BulkEmailUtils.createIndexForMAFields(b.getProvider(), b.getTable());
		}
		catch(Exception exp)
		{
			if (m_debug)
				exp.printStackTrace();
		}

		// queue it for execution

        m_exequeue.addJob(job);

        // send it back

        return job;
    }

    /**
     * runs a preview thread
     * @param moniker the campaign to preview
     * @param paddr the address to send the preview to
     * @return BESJob where you can query for the log
     * @throws RemoteException on error
     */

    public BulkEmailJob previewEmailBroadcast(
        BulkEmailServerUserContext ctxt,
        String moniker,
        String paddr)
        throws java.rmi.RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // The preview runs synchronously: the caller is blocked until the preview finishes or the
        // configured timeout passes.
        BulkEmailBroadcast b = getBroadcast(ctxt, moniker);

        try
        {
            // Previews test the stored content directly; no runtime link rewriting is applied
            // here.
            BulkEmailUtils.testContent(b);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        // This constructor variant takes the preview address and loads the broadcast through the
        // factory by moniker.
        JobImpl job = new JobImpl(ctxt, m_factory, moniker, paddr);

        // A failed connection attempt throws a RemoteException here. A false result, meaning no
        // connection was returned, does not stop the preview.
        testProvider(job.getBroadcast().getProvider());

        // test column

        try
        {
            b = job.getBroadcast();
            BulkEmailUtils.verifyColumn(
                b.getProvider(),
                b.getTable(),
                b.getAddrVar());
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        // create the execution thread

        PreviewThread t = new PreviewThread(ctxt, job);

        // start it up!

        t.start();

        // now, wait from the config amount of time

        try
        {
            // The timeout is in milliseconds, as the division by 1000 in the timeout message
            // shows: 60000 is reported as 60. A timeout of 0 makes Thread.join wait without limit.
            t.join(SupervisorThread.getConfig().getPreviewTimeout());
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        // An exception captured inside PreviewThread.run takes precedence over every other
        // outcome.
        if (t.exception != null)
        {
            throw new RemoteException(t.exception.getMessage());
        }

        // Success requires both the preview thread and its execution thread to have ended. A
        // dynamic controller is cleaned up before its log is attached to the job.
        if (t.isAlive() == false
            && (t.exeThread == null || t.exeThread.isAlive() == false))
        {
            // join without exception means things executed
            // and didn't timeout

            if (t.controller != null)
            {
                // wait for the thread to finish

                t.controller.cleanup();
            }

            if (t.controller != null)
            {
                job.setLog(t.controller.getBroadcastLog());
            }

            m_lmgr.fireOnJobComplete(job);

            return job;
        }

        // otherwise, interrupt the threads and throw an exception

        job.kill();

        // On timeout the job is killed and any dynamic controller is aborted, but its log is still
        // attached, so the caller's listeners can see partial output.
        if (t.controller != null)
        {
            t.controller.abort();

            job.setLog(t.controller.getBroadcastLog());
        }

        // In this overload a timed-out preview is reported to listeners as complete before the
        // timeout exception is thrown.
        m_lmgr.fireOnJobComplete(job);

        throw new RemoteException(
            BulkEmailUtils.formatMessage(
                "PreviewTimeout.txt",
                    Long.toString(
                    SupervisorThread.getConfig().getPreviewTimeout() / 1000)));

    }

    /**
     * runs a preview thread
     * @param broadcast the campaign to preview
     * @param paddr the address to send the preview to
     * @return BESJob where you can query for the log
     * @throws RemoteException on error
     */

    public BulkEmailJob previewEmailBroadcast(
        BulkEmailServerUserContext ctxt,
        BulkEmailBroadcast broadcast,
        String paddr, int types)
        throws java.rmi.RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        try
        {
            BulkEmailUtils.testContent(broadcast);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        // The job is built from the passed broadcast object and the preview address, without a
        // factory lookup.
        JobImpl job = new JobImpl(ctxt, broadcast, paddr);

        // types is stored on the job; how it is read is up to the execution code.
        job.setPreviewTypes(types);

        testProvider(job.getBroadcast().getProvider());

        // test column

        try
        {
            BulkEmailBroadcast b = job.getBroadcast();
            BulkEmailUtils.verifyColumn(
                b.getProvider(),
                b.getTable(),
                b.getAddrVar());
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        // create the execution thread

        PreviewThread t = new PreviewThread(ctxt, job);

        // start it up!

        t.start();

        // now, wait from the config amount of time

        try
        {
            t.join(SupervisorThread.getConfig().getPreviewTimeout());
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }

        if (t.exception != null)
        {
            throw new RemoteException(t.exception.getMessage());
        }

        if (t.isAlive() == false
            && (t.exeThread == null || t.exeThread.isAlive() == false))
        {
            // join without exception means things executed
            // and didn't timeout

            if (t.controller != null)
            {
                // wait for the thread to finish

                t.controller.cleanup();

                job.setLog(t.controller.getBroadcastLog());
            }

            m_lmgr.fireOnJobComplete(job);

            return job;
        }

        // otherwise, interrupt the threads and throw an exception

        job.kill();

        if (t.controller != null)
        {
            t.controller.abort();

            job.setLog(t.controller.getBroadcastLog());
        }

        // Unlike the moniker overload, a timeout here fires a cancel event with the caller's user
        // id.
        m_lmgr.fireOnJobCancel(ctxt.getUserId(), job);

        throw new RemoteException(
            BulkEmailUtils.formatMessage(
                "PreviewTimeout.txt",
                    Long.toString(
                    SupervisorThread.getConfig().getPreviewTimeout() / 1000)));

    }

    /**
     * stops an executing broadcast
     * @param job job containing the campaign to stop
     * @return int (0=removed)
     * @throws java.rmi.RemoteException
     */

    public int cancelEmailBroadcast(
        BulkEmailServerUserContext ctxt,
        BulkEmailJob job)
        throws java.rmi.RemoteException
    {

        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // The job is removed from the queue on behalf of the caller's user id.
        m_exequeue.removeJob(ctxt.getUserId(), job);
        // Interrupts the supervisor thread after removal; how it reacts to the interrupt is
        // decided in SupervisorThread.
        m_supthread.interrupt();

        return 0;
    }

    /**
     * pauses the server
     * @param user string representing the user who requested the pause
     * @return int (0=paused)
     * @throws java.rmi.RemoteException
     */

    public int pauseServer(String user) throws RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // The requesting user's name is passed on to the supervisor; the return value is always 0.
        m_supthread.pauseSupervisor(user);

        return 0;
    }

    /**
     * resumes the server from a paused state
     * @param user string representing the user who requested the resume
     * @return int (0=resumed)
     * @throws java.rmi.RemoteException
     */

    public int resumeServer(String user) throws RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        m_supthread.resumeSupervisor(user);

        return 0;
    }

    /**
     * stops the server
     * @param user string representing the user who requested the stop
     * @return int (0=stopping)
     * @throws java.rmi.RemoteException
     */

    public int stopServer(String user) throws RemoteException
    {
        // Shutdown runs on a separate thread, so this remote call returns 0 before the stop
        // completes.
        StopThread stop_thread = new StopThread(m_supthread, user);

        stop_thread.start();

        return 0;
    }

    /**
     * gets the current state of the server
     * @return BESServerState representing the server state
     */

    public BulkEmailServerState getServerStatus()
        throws java.rmi.RemoteException
    {
        String printable = null;

        // Maps the supervisor state code to a display string: 1 is paused, 3 is executing (or
        // simulated executing in simulate send mode), and any other unlisted code gives an empty
        // string.
        switch (m_supthread.getSupervisorState())
        {

            case 1 :
                printable = m_props.getProperty("Paused.txt");
                break;

            case 2 :
                
                // Idle state reads the server mode from the config object, not from the static
                // m_server_mode; only controller mode shows "idle", and every other mode shows the
                // grid-node text.
                if (getConfigObject().getServerMode() == BulkEmailConstants.SERVER_CONTROLLER)
                {
                    printable = m_props.getProperty("Idled.txt");
                }
                else
                {
                    printable = m_props.getProperty("GridNode.txt");
                }
                
                break;

            case 3 :
                if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
                    printable = m_props.getProperty("SimulateExecuting.txt");
                else
                    printable = m_props.getProperty("Executing.txt");
                break;

            default :
                printable = "";
                
                break;
        }

        // Besides the display text, the state carries the raw code, the supervisor's current jobs
        // and the queued jobs.
        StateImpl state = new StateImpl(printable);
        state.setState(m_supthread.getSupervisorState());
        state.setCurrentJobs(m_supthread.getCurrentJobs());
        
        state.setJobQueue(m_exequeue.getJobs());

        return state;
    }

    /**
     * add an event listener
     * @param l the listener
     */

    public void addServerListener(BulkEmailServerListener l)
        throws RemoteException
    {
        m_lmgr.addServerListener(l);
    }

    /**
     * removes an event listener
     * @param l the listener
     */

    public void removeServerListener(BulkEmailServerListener l)
        throws RemoteException
    {
        m_lmgr.removeServerListener(l);
    }

    /**
     * method to return the server's home
     * @return the server home
     * @throws java.rmi.RemoteException
     */

    public String getServerHome() throws RemoteException
    {
        return BulkEmailUtils.getAppHome().getAbsolutePath();
    }

    /**
     * get a list of sub groups for the specified broadcast group
     * @param ctxt the security context
     * @param g the group to check
     * @return a vector of groups
     */

    public Vector getSubGroups(BulkEmailServerUserContext ctxt,
                                    BulkEmailBroadcastGroup g)
        throws java.rmi.RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // query the broadcast factory

        Vector v = m_factory.getSubGroups(ctxt, g);

        return v;
    }

    /**
     * return the server log file
     * @return string represnting the log file path
     * @throws java.rmi.RemoteException
     */
    public String getLogFile() throws RemoteException
    {
        return m_supthread.getLog().getLogFile();
    }

    public String getBroadcastLogFile(BulkEmailServerUserContext ctxt,
        String moniker) throws RemoteException
    {
        String logfile = null;
        File appHome = BulkEmailUtils.getLogDir();

        // The log file is <log dir>/<moniker>.log. The moniker is taken from the caller, so the
        // result is checked to stay within the log directory.
        logfile =
            BulkEmailUtils.joinPath(appHome.getAbsolutePath(), moniker + ".log");

        // A moniker that climbs out of the directory, such as one starting with "../", is rejected
        // with the "no broadcast" message.
        checkInsideDir(appHome, logfile);

        return logfile;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private void checkInsideDir(File dir, String path) throws RemoteException
    {
        try
        {
            String base = dir.getCanonicalPath();
            // Appending the separator keeps a sibling such as "logs2" from passing the prefix test
            // for "logs".
            if (!base.endsWith(File.separator))
                base = base + File.separator;

            // For example, with base /srv/logs/, the path /srv/logs/../conf/a.log becomes
            // /srv/conf/a.log and is rejected.
            if (!new File(path).getCanonicalPath().startsWith(base))
                throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
        }
        catch (IOException e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    public String getBroadcastAuditFile(BulkEmailServerUserContext ctxt,
        String moniker) throws RemoteException
    {
        String auditfile = null;
        File appHome = BulkEmailUtils.getLogDir();

        // The audit file is <log dir>/<moniker>_audit.csv, under the same directory check as the
        // log file.
        auditfile =
            BulkEmailUtils.joinPath(appHome.getAbsolutePath(), moniker + "_audit.csv");

        checkInsideDir(appHome, auditfile);

        return auditfile;
    }


    /**
     * static method for starting the server
     * @param args arguments for the server
     */

    public static void main(String args[])
    {
        // install the custom socket factory

        if (m_custom_sf == true)
        {
            // The custom socket factory is installed only when the CustomSocketFactory system
            // property is true, and before any RMI object is exported.
            BulkEmailSocketFactory sf = new BulkEmailSocketFactory();

            try
            {
                // RMISocketFactory allows the global factory to be set only once per JVM; a
                // failure is printed and the default factory stays in use.
                RMISocketFactory.setSocketFactory(sf);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

	    // test the opt-out connection configuration
	    OptoutConnectionProvider provider = new OptoutConnectionProvider();
	    // A missing optout connection file only prints guidance; startup continues either way.
	    if( ! provider.fileExists() )
	    {
	    	System.err.println("ERROR: Missing file optoutconnection.properties");
	    	System.err.println("Run the SDM Configuration Wizard to generate the optoutconnection.properties file.");
	    }
	    else
	    {
	    	provider.testConnection();
	    }

		try
		{
            // Platform services are started from omasec.properties in the config directory, then a
            // login follows. Either of the two caught failures is printed, and startup goes on.
            File configDir = BulkEmailUtils.getConfigDir();
            File omrConfigFile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "omasec.properties"));
            PlatformServicesUtility.startServices(omrConfigFile);
			PlatformServicesUtility.loginToFoundationService();
		}
		catch (ServiceException e)
		{
			System.err.println("Error occurred while initializing PlatformServices. " + e.getMessage());
			e.printStackTrace();
		} 
		catch (SDMException e)
		{
            System.err.println("Error occurred while initializing PlatformServices. " + e.getMessage());
            e.printStackTrace();
        }     

        boolean showMonitor = true;
        // Defaults: the monitor is shown, controller mode 1, port 9221, and no embedded registry.
        int mode = 1;
        int port = 9221;
        boolean startRMI = false;

        // Flags are matched without regard to case. For example, "-port 1099 -gridnode" yields
        // port 1099 and mode 2. The value after -port is not skipped, but it matches no flag.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equalsIgnoreCase("-nomonitor") ||
                args[i].equalsIgnoreCase("-noconsole"))
                showMonitor = false;
            else if (args[i].equalsIgnoreCase("-gridnode"))
                mode = 2;
            else if (args[i].equalsIgnoreCase("-port") && ((i + 1) < args.length))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equalsIgnoreCase("-rmiserver"))
            	startRMI = true;
        }

        if(startRMI)
        {
        	try
        	{
        		// The registry is created in this JVM only with -rmiserver; a failure to create it
        		// ends the process with -1.
        		LocateRegistry.createRegistry(port);
        	}
        	catch(Exception e)
        	{
              e.printStackTrace();
              System.exit(-1);
        	}
        }
        
        if (mode != 2)
        {
          // Grid nodes skip the license check. Without a valid license, a server with no monitor
          // exits with -3 at once.
          if (isLicensed() == false)
          {
            if ( showMonitor == false )
              System.exit(-3);

            Object[] options = new Object[2];

            options[0] =
                new String(BulkEmailUtils.getProperties().getProperty("Yes.txt"));

            options[1] =
                new String(BulkEmailUtils.getProperties().getProperty("No.txt"));

            BulkEmailUtils.getLAF();

            int n =
              JOptionPane.showOptionDialog(
                (JFrame) null,
                BulkEmailUtils.getProperties().getProperty("LicenseFailure.txt"),
				BulkEmailUtils.getProperties().getProperty("StartupError.txt"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE,
				null,
				options,
				options[1]);
            
            // Choosing Yes, index 0, opens the configuration wizard. The process still exits with
            // -3 afterwards.
            if (n==0) 
            {
                BulkEmailConfigWizard.main(args);
            }
            
            System.exit(-3);
          }
        }

        // resolve the server host

      try {
          // The local host's canonical name is resolved here.
          InetAddress localhost = InetAddress.getLocalHost();
          String serverHost = System.getProperty("java.rmi.server.hostname");

          // java.rmi.server.hostname is filled with the canonical name only when it is unset or
          // empty, so a value supplied on the command line wins.
          System.setProperty("java.rmi.server.hostname", 
              (serverHost == null || serverHost.length() == 0)? localhost.getCanonicalHostName() : serverHost);
          
          m_host = localhost.getCanonicalHostName();
          
          // m_host falls back to the numeric address when the canonical name contains a hyphen or
          // when AbsoluteServerHost is true.
          if (m_host.indexOf("-") != -1 || 
              java.lang.Boolean.getBoolean("AbsoluteServerHost") == true){
              
              m_host= InetAddress.getLocalHost().getHostAddress();
          }
          
      } catch (Exception ie) {
          ie.printStackTrace();
      }

        // next, lets try to get a registry instance

        try
        {
            // Any exception here means no registry can be reached on the port, and the process
            // exits with -1.
            LocateRegistry.getRegistry(port);
        }
        catch (Exception e)
        {
            String err =
                BulkEmailUtils.getProperties().getProperty("NoRegistry.txt");

            if (showMonitor == true)
                BulkEmailUtils.postFatalMessage(err);

            System.out.println(err);

            System.exit(-1);
        }

        // next, make sure we're not already running

        try
        {
            BulkEmailServerLogin emailServerLogin = null;
            String name = "//localhost:" + port + "/BulkEmailServerLogin";
            
            // A successful lookup and test means a server is already bound at that name, so this
            // process reports it and exits. Any exception means the name is free, and startup
            // continues.
            emailServerLogin = (BulkEmailServerLogin) Naming.lookup(name);
            emailServerLogin.test();

            String err =
                BulkEmailUtils.getProperties().getProperty("AlreadyRunning.txt");

            if (showMonitor == true)
                BulkEmailUtils.postFatalMessage(err);

            System.out.println(err);

            System.exit(-1);
        }
        catch (Exception e)
        {
            // not running yet; continue
        }

        // if we get here, then we're ok to go!

        ServerCore server = null;
        // Both the login object and the version daemon are bound on localhost at the chosen port.
        String name = "//localhost:" + port + "/BulkEmailServerLogin";
        String vname = "//localhost:" + port + "/BulkEmailVersionDeamon";
        
        // Every step from construction to registration shares one catch block, so any failure ends
        // the process with -1.
        try
        {
            // create a new server...

            server = new ServerCore(mode, port);

            // and register the login object

            LoginImpl login = new LoginImpl(server);

            // read the server users from the metadata server
            try
            {
                // A failure to read users from the metadata server is printed but does not stop
                // startup.
                UserWrapper.initializeBulkEmailServerUsers();
            }
            catch(RemoteException e)
            {
                System.err.println("Following exception occurred while reading users from metadata server. \n" +e);
            }

            // register the login 

            Naming.rebind(name, login);

            // create the startup note

            server.m_supthread.getLog().addNote(
                server.m_props.getProperty("StartMessage1.txt"));

            // create and register the version deamon
            VersionDeamon vd = new VersionDeamon();
            Naming.rebind(vname, vd);

            // The BessNotifier listener is added unless the DisableBessNotifier system property is
            // true.
            if (Boolean.getBoolean("DisableBessNotifier") == false)
            	server.addServerListener(new BessNotifier());
        }
        catch (Exception e)
        {
            // The message is posted in a dialog only when the monitor is shown; it is always
            // printed.
            e.printStackTrace();            
            // post error

            String err =
                BulkEmailUtils.getProperties().getProperty("GenericStartFailure.txt");

            if (showMonitor == true)
                BulkEmailUtils.postFatalMessage(err + e.getMessage());

            System.out.println(err);

            System.exit(-1);
        }

        System.out.println();

        System.out.println(
            BulkEmailUtils.getProperties().getProperty("InitComplete.txt"));
    }

    public BulkEmailServerConnectionInfo getConnectionInfo()
        throws RemoteException
    {
        // Always returns null in this class; callers must handle the missing connection info.
        return null;
    }

    /**
     * return the log file
     * @return remote stream of the log file
     * @throws java.rmi.RemoteException
     */
    public BulkEmailServerRemoteStream getLogStream() throws RemoteException
    {
        try
        {
            // The server log file is opened and handed to the remote stream wrapper, which then
            // holds the open file.
            FileInputStream stream =
                new FileInputStream(m_supthread.getLog().getLogFile());

            return new BulkEmailServerRemoteStreamImpl(stream);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * return the broadcast log file
     * @return remote stream of the broadcast log file
     * @throws java.rmi.RemoteException
     */
    public BulkEmailServerRemoteStream getBroadcastLogStream(
        BulkEmailServerUserContext ctxt,
        String moniker)
        throws RemoteException
    {
        try
        {
            // Going through getBroadcastLogFile applies its directory check before the file is
            // opened.
            FileInputStream stream =
                new FileInputStream(getBroadcastLogFile(ctxt, moniker));

            return new BulkEmailServerRemoteStreamImpl(stream);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    public BulkEmailServerRemoteStream getBroadcastAuditStream(
        BulkEmailServerUserContext ctxt,
        String moniker)
        throws RemoteException
    {
        try
        {
            FileInputStream stream =
                new FileInputStream(getBroadcastAuditFile(ctxt, moniker));

            return new BulkEmailServerRemoteStreamImpl(stream);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * return a broadcast by moniker
     * @return BESBroadcast object representing the broadcast
     * @throws java.rmi.RemoteException
     */
    public BulkEmailBroadcast getBroadcast(
        BulkEmailServerUserContext ctxt,
        String moniker)
        throws RemoteException
    {
        // The factory resolves the moniker to a path first, and a null path is reported as a
        // missing broadcast.
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));
        
        // The path found here is passed to the lookup so the broadcast can be loaded from that
        // location.
        String   path = m_factory.getBroadcastPath(ctxt,   moniker);
                
        if (path != null)
        {
            return m_factory.lookupBroadcast(ctxt, moniker, path);
	          
        }
        else
        {
            throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
        }
    }

    public BulkEmailBroadcastGroup getBroadcastGroup(BulkEmailServerUserContext ctxt,
            String groupPath) throws RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));
       
        // A null path is replaced by a single backslash, the root group.
        if(groupPath == null)
            groupPath = "\\"; // Root group
            
        return m_factory.lookupGroup(ctxt, groupPath);
    }

    

    /**
     * return a list of broadcasts for the app
     * @return Vector representing the broadcasts
     * @throws java.rmi.RemoteException
     */
    public Vector getAppBroadcasts(
        BulkEmailServerUserContext ctxt,
        String id)
        throws RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // Lists every broadcast (sinceTime -1) and keeps those whose app id equals id exactly.
        // Groups and broadcasts without an app id are skipped.
        Vector blist = getEmailBroadcasts(ctxt,-1);
        Vector alist = new Vector();

        for (int i = 0; i < blist.size(); i++)
        {
          Object o = blist.get(i);
          
          if (o instanceof BulkEmailBroadcast)
          {
            BulkEmailBroadcast b = (BulkEmailBroadcast) blist.get(i);

            // A null id matches nothing, because equals is called on the broadcast's id, which
            // must itself be non-null.
            if (b.getAppId() != null && b.getAppId().equals(id))
            {
                alist.add(b);
            }
          }
        }

        return alist;
    }

    /**
     * update a broadcast
     * @param broadcast BESBroadcast object representing the broadcast
     * @throws java.rmi.RemoteException
     */
    public void updateBroadcast(
        BulkEmailServerUserContext ctxt,
        BulkEmailBroadcast broadcast)
        throws RemoteException
    {
        if (m_server_mode == BulkEmailConstants.SERVER_GRID_NODE)
            throw new RemoteException(
                m_props.getProperty("InvalidMethod.txt"));

        // Applies the same placeholder substitution as createEmailBroadcast, using the moniker and
        // name of the incoming object.
        String m = broadcast.getMoniker();
        String n = broadcast.getName();

        if (broadcast.getFrom() != null)
        {
            broadcast.setFrom(
                broadcast.getFrom().replaceAll("<<Moniker>>", m));
            broadcast.setFrom(
                broadcast.getFrom().replaceAll("<<Name>>", n));
        }

        if (broadcast.getMailFrom() != null)
        {
            broadcast.setMailFrom(
                broadcast.getMailFrom().replaceAll("<<Moniker>>", m));
            broadcast.setMailFrom(
                broadcast.getMailFrom().replaceAll("<<Name>>", n));
        }

        if (broadcast.getReplyTo() != null)
        {
            broadcast.setReplyTo(
                broadcast.getReplyTo().replaceAll("<<Moniker>>", m));
            broadcast.setReplyTo(
                broadcast.getReplyTo().replaceAll("<<Name>>", n));
        }
        
        // Content and template are written before the existence check, so the files are rewritten
        // even when the update then fails with "no broadcast".
        copyHtmlStream(broadcast);
        copyMobileStream(broadcast);
        copyTextStream(broadcast);
        copyAolStream(broadcast);
        copyTemplate(broadcast);

        // Only an existing broadcast is updated; its modified time is stamped with the server
        // clock just before the store.
        if (m_factory.broadcastExists(ctxt, broadcast.getMoniker()))
        {
            broadcast.setModifiedTime(System.currentTimeMillis());
            m_factory.updateBroadcast(ctxt, broadcast);
            // Updates made under the built-in internal user id fire no update event; every other
            // caller's update does.
            if(!ctxt.getUserId().equalsIgnoreCase("2232812D1364BEFE2C70EF13353366BD"))
            {
                m_lmgr.fireOnBroadcastUpdate(broadcast);
            }
        }
        else
            throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
    }

    /**
     * return a server config object
     * @return BESConfig object representing the server configuration
     * @throws java.rmi.RemoteException
     */
    public BulkEmailServerConfig getConfigObject() throws RemoteException
    {
        // Returns the supervisor's shared static config, the same object the constructor and
        // setConfigObject refresh.
        return SupervisorThread.getConfig();
    }

    public Vector getTableColumns(BulkEmailDataProvider provider, String table)
        throws java.rmi.RemoteException
    {
        return BulkEmailUtils.getTableColumns(provider, table);
    }

    public boolean testProvider(BulkEmailDataProvider provider)
        throws java.rmi.RemoteException
    {
        Connection c = null;

        try
        {
            // Opens a connection with the provider's driver, URI, credentials and extra
            // properties, only to prove it works.
            c =
                RenderUtils.getDataConnection(
                    provider.getDriver(),
                    provider.getURI(),
                    provider.getUserID(),
                    provider.getPassword(),
                    provider.getProperties());

            // A null connection counts as a plain failure, false. A thrown error becomes a
            // RemoteException with its message.
            if (c == null)
                return false;

            c.close();

            return true;
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * method to return the current log
     * @return BESLog object containing the current log
     */

    public BulkEmailServerLog getServerLog()
    {
        return m_supthread.getLog();
    }

    /**
     * query to know if the server can be updated
     */

    public boolean canUpdate() throws RemoteException
    {
        // Always answers true; no server state is consulted.
        return true;
    }

    /**
     * get a reference to the server's supervisor thread (Internal Use!!!)
     */

    public SupervisorThread getSupervisor()
    {
        return m_supthread;
    }
    /**
     * @param l
     * @throws RemoteException
     */
    public void addThreadListener(BulkEmailServerThreadListener l) throws RemoteException
    {
        m_lmgr.addThreadListener(l);
    }

    /**
     * @param l
     * @throws RemoteException
     */
    public void removeThreadListener(BulkEmailServerThreadListener l) throws RemoteException
    {
        m_lmgr.removeThreadListener(l);
    }

    public Vector getThreadList()
	{
		return m_lmgr.getThreadList();
	}

    /*
     * This method recursively deletes a non-empty directory
     */
	public static void deleteDirectory(File directory) 
		throws IOException 
	{
		// listFiles returns null for a path that is not a directory or cannot be read, which skips
		// the loop and leaves only the final delete.
		File[] files = directory.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++) 
			{
				// Sub-directories are emptied first, because File.delete removes a directory only
				// when it is empty.
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				} 
				else
				{
					files[i].delete();
				}
			}
		}
		// Delete results are not checked, so anything left undeleted goes unreported.
		directory.delete();
	}

    /**
     * inner class to run a preview on a broadcast
     */

    public class PreviewThread extends Thread
    {
        /**
         * The public fields below are written by run and read by the preview methods after join;
         * run never throws.
         */
        private BulkEmailServerUserContext ctxt = null;
        private JobImpl job = null;

        /**
         * exception from the running task
         */

        public Exception exception = null;

        /**
         * controller for a dynamic broadcast
         */

        public DynamicControllerImpl controller = null;

        /**
         * execution thread
         */

        public ExecutionThread exeThread = null;

        /**
         * constructor
         * @param c the security context
         * @param j the job to run
         */

        public PreviewThread(BulkEmailServerUserContext c, JobImpl j)
        {
            // The context may be null, in which case run does not copy credentials onto the job.
            ctxt = c;
            job = j;
        }

        /**
         * the execute class
         */

        public void run()
        {
            // Credentials are copied again here, in case the job was built before its user was
            // set.
            try
            {
                // pass along user data

                if (ctxt != null)
                {
                    // Copies the user id and password from the context onto the job before any
                    // execution starts.
                    job.setUserId(ctxt.getUserId());
                    job.setPassword(ctxt.getPassword());
                }

                // fire the execute callback

                m_lmgr.fireOnJobPreview(job);

                // execute

                exeThread = null;
                // The start time is stamped on the job before the execution thread is built.
                job.setStartTime(System.currentTimeMillis());
                
                // Dynamic, SMS, ASP and multichannel broadcasts run through a
                // DynamicControllerImpl; every other type runs as a StaticExecution.
                if (job.getBroadcast().getType() != BulkEmailConstants.DYNAMIC
                    && job.getBroadcast().getType() != BulkEmailConstants.SMS
                    && job.getBroadcast().getType() != BulkEmailConstants.ASP
                	&& job.getBroadcast().getType() != BulkEmailConstants.MULTICHANNEL)
                {
                    exeThread =
                        new StaticExecution(m_supthread, job);
                }
                else
                {
                    controller =
                        new DynamicControllerImpl(m_supthread, job);
                    // For dynamic types the execution thread is the controller's own thread.
                    // Keeping the controller lets the caller clean it up or abort it.
                    exeThread = controller.getThread();
                }

                // start it up

                exeThread.start();

                // wait for completion

                exeThread.join();
            }
            catch (Exception e)
            {
                // Any failure, including one in building the thread, is stored rather than thrown;
                // the preview methods check it after join.
                exception = e;
            }
        }
    }

    /**
     * get ConnectionManager.
     * @param editable, used to distinguish between Bcn manager and app manager.
     * @return the editable or the read-only connection manager
     */

    public JDBCNamedConnectionManager getConnectionManager(boolean editable){
        // true returns the editable manager, the one installed as the named connection factory's
        // manager; false returns the other one.
        if(editable){
            return connectionManagerEditable;
        }
        else{
            return connectionManager;
        }
    }
    
    public RssFeedDefinitionManager getRssFeedDefinitionManager(){
    	return this.feedMgr;
    }

    public void executeEmailBroadcast(
        BulkEmailServerUserContext ctxt,
        BulkEmailBroadcast b,
        BulkEmailServerRemoteStream xmlStream)
        throws java.rmi.RemoteException
    {
    	// The history record collects counts and times as the transactional send goes along, and
    	// is written on success or failure.
    	HistoryRecordImpl historyRecord = new HistoryRecordImpl(b);
        LogImpl camplog = null;
		// Transaction opt-outs are applied only when the ApplyTransactionOptOuts system property
		// is true; the flag goes into the job.
		boolean oo =  
			java.lang.Boolean.getBoolean("ApplyTransactionOptOuts");
        
        JobImpl job = new JobImpl(ctxt, m_factory, b.getMoniker(), oo);
        
        FileInputStream xmlCopyStream = null;
        
        File xmlCopy = null;

        try
        {
        	// The incoming XML is first copied to a local temp file, so the send reads from disk
        	// instead of the remote stream. The prefix carries the time in base 36; for example,
        	// 1000 ms gives "rs".
        	xmlCopy = File.createTempFile("bes_copy" + java.lang.Long.toString(System.currentTimeMillis(), 36), ".xml");
        	FileOutputStream o = new FileOutputStream(xmlCopy);
        	try
        	{
        		BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(xmlStream), o);
        	}
        	finally
        	{
        		o.close();
        	}
        	// The copy stream stays open for the send below and is closed again in the finally
        	// block.
        	xmlCopyStream = new FileInputStream(xmlCopy);
        }
        catch (Exception e)
        {
        	// A failed copy removes the partial temp file and throws before any job event has
        	// fired.
        	if (xmlCopy != null)
        		xmlCopy.delete();
        	throw new RemoteException(e.getMessage());
        }
        
        String note = null;
        
        // The start note depends on the send mode: simulate mode uses its own message.
        if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
            note =
        			BulkEmailUtils.formatMessage("TransactionSimulate.txt",
                      b.getName(),
                      b.getMoniker());
        else
            note =
        			BulkEmailUtils.formatMessage("Transaction2.txt", b.getName(), b.getMoniker());
        
        // The execute event fires before the campaign log exists, so listeners hear of the job
        // before any sending begins.
        m_lmgr.fireOnJobExecute(job);
        
        try
        {
        	// The campaign log is opened at the configured audit level; its audit table name is
        	// also handed to the XSL transform as a parameter.
        	camplog = new LogImpl(b, m_supthread, SupervisorThread.getConfig().getAuditLevel());
            camplog.addNote(note);
            
            try
            {
                // The response data provider is derived from the tracker address. If that fails,
                // it is left unset, and the send goes ahead anyway.
                BulkEmailDataProvider responseProvider = 
                    BulkEmailUtils.getServletProvider(SupervisorThread.getConfig().getTrackerHREF());
                historyRecord.setResponseDataProvider(responseProvider);
            }
            catch(Exception e){}
            
            historyRecord.setMoniker(b.getMoniker());
            historyRecord.setUserid(ctxt.getUserId());
            historyRecord.setStartTime(System.currentTimeMillis());
            BulkEmailServerConfig c = SupervisorThread.getConfig();
            
		    // An audit provider is attached only when an audit table name is configured and not
		    // blank.
		    if (c.getAuditTable() != null && c.getAuditTable().trim().length() > 0)
		    {
		    	BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl(c.getAuditDriver(),
			    		c.getAuditUri(),
			    		c.getAuditUser(),
			    		c.getAuditPassword());
            
		    	historyRecord.setAuditProvider(p);
		    	historyRecord.setAuditTable(camplog.getAuditTable());
		    }

            // The mode text stored in history tells simulated runs apart from real ones.
            if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
            {
                historyRecord.setMode("Simulated Execute");
            }
            else
            {
                historyRecord.setMode("Execution");
            }
            
            if (b instanceof BulkEmailStaticBroadcast)
            {
                // run the regular send
            	
                InputStream datastream = xmlCopyStream;
                StaticSendThread sendThread = null;

                // One mail Session is built per configured send server, each from a clone of that
                // server's properties, so per-session changes do not touch the server settings.
                Vector emailServers = c.getEmailServers();
                Vector sessions = new Vector();
                for (int i=0; i<emailServers.size(); i++)
                {
                    SendServer s = (SendServer)emailServers.get(i);
                    // Each session is built from the cloned properties together with that server's
                    // authenticator.
                    Session mailSession =
                        Session.getInstance((Properties)s.getServerProperties().clone(), s.getAuthenticator());
                    sessions.add(mailSession);
                    SendUtils.setSessionSMTPDriver(mailSession, false);
                }

                // The static path sends through the first session only. With no send servers
                // configured, sessions.get(0) throws, and the run ends on the failure path.
                sendThread =
                    new StaticSendThread(
	                    datastream,
	                    (BulkEmailStaticBroadcast) b,
	                    camplog,
				        		(Session) sessions.get(0),
				        		c.getSendRetrys());
                // set the send mode

                sendThread.setSendMode(SupervisorThread.getConfig().getSendMode());

                // set the delay

                sendThread.setDelay(SupervisorThread.getConfig().getTestDelay());

                // set the job pointer

                sendThread.setJob(job);

                // start the thread

                sendThread.start();

                // join the send

                sendThread.join();
				
                // The caller is blocked until the static send thread finishes; the remote stream
                // is closed only after that.
                xmlStream.close();

        		// The failed, sent and excluded counts come from the campaign log after the send
        		// has finished.
        		historyRecord.setNumberFailed(new Integer(camplog.getFailureCount()).toString());
        		historyRecord.setNumberSent(new Integer(camplog.getSuccessCount()).toString());
        		historyRecord.setNumberExcluded(new Integer(camplog.getExcludedCount()).toString());
        		historyRecord.setEndTime(System.currentTimeMillis());
        		historyRecord.setStatus("Completed");
                // A successful run records its start time as the last execution time.
                b.setLastExecutionTime(historyRecord.getStartTime());
                BulkEmailUtils.writeHistoryRecord(b, historyRecord);

                if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
                    note =
		        			BulkEmailUtils.formatMessage("FinishedSimulateTransaction.txt",
	                      b.getName(),
	                      b.getMoniker());
                else
                    note =
		        			BulkEmailUtils.formatMessage("FinishedTransaction.txt",
	                      b.getName(),
	                      b.getMoniker());

                camplog.addNote(note);
		        camplog.close();
                job.setLog(camplog);

                m_lmgr.fireOnJobComplete(job);
            }
            else if (b instanceof BulkEmailDynamicBroadcast)
            {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;

				// The response table is recorded in history and also passed to the transform as
				// rtable.
				historyRecord.setResponseTable(db.getResponseTable());

                // setup the transformer
                TransformerFactory tFactory = TransformerFactory.newInstance();

                // The template is loaded from the URL set by copyTemplate. Its stream is closed
                // once the transformer has been compiled, whether or not compiling succeeds.
                URL url = new URL (db.getTemplate());
                InputStream is = url.openStream();
                Transformer t;
                try
                {
                    t = tFactory.newTransformer(new StreamSource(is));
                }
                finally
                {
                    is.close();
                }

                // set the parameters

                t.setParameter("crumblet", c.getCrumbHREF());
                // mcrumblet is the crumb address with "m" appended.
                t.setParameter("mcrumblet", c.getCrumbHREF()+"m");
                t.setParameter("tracker", c.getTrackerHREF());
                t.setParameter("getlink", c.getLinkResolverHREF());
                // The pattern matches only the last "get" in the address, so a resolver ending in
                // /get yields one ending in /mget.
                String mg = c.getLinkResolverHREF().replaceFirst("get(?!.*get)", "mget");
                t.setParameter("mgetlink", mg);
                // The last "redir" in the tracker address is replaced: /redir gives /redira for
                // atracker, /redirm for mtracker and /pub for puburl.
                t.setParameter("atracker", c.getTrackerHREF().replaceFirst("redir(?!.*redir)","redira"));
                t.setParameter("mtracker", c.getTrackerHREF().replaceFirst("redir(?!.*redir)","redirm"));
				t.setParameter("optout", c.getOptOutServletHREF());
				t.setParameter("puburl", c.getTrackerHREF().replaceFirst("redir(?!.*redir)", "pub"));

				// The server's self id is passed to the transform as a decimal string.
				t.setParameter("sid", Long.toString(c.getSelfId()));

				t.setParameter("rtable", db.getResponseTable());
				// The transform receives the response table both as it stands and passed through
				// BulkEmailUtils.shift13.
				t.setParameter("rtable_s13", BulkEmailUtils.shift13(db.getResponseTable()));
				t.setParameter("moniker", b.getMoniker());
				t.setParameter("subject", b.getSubject());
				t.setParameter("appid", b.getAppId());

				t.setParameter("audit_table", camplog.getAuditTable());
                
                // The job id is the millisecond time with a "transaction_" prefix; the same id is
                // used to release the broadcast cache after the transform.
                String jid = "transaction_"+System.currentTimeMillis();
                t.setParameter("jid", jid);

                if (db instanceof BulkEmailSMSBroadcast)
                {
                    BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) db;
                    t.setParameter("gateway", sb.getSMSGateway());
                }

                if (db instanceof AspBroadcast)
                {
                    AspBroadcast ap = (AspBroadcast) db;
                    t.setParameter("asp_wapurl", ap.getWapUrl());
                    // Every "id=" in the WAP URL becomes "id=-". For example, "?id=5" becomes
                    // "?id=-5".
                    String wurlEnc = ap.getWapUrl().replaceAll("id=", "id=-");
                    t.setParameter("asp_wapurl_enc", wurlEnc);
                }

                Vector emailServers = c.getEmailServers();
                Vector sessions = new Vector();
                for (int i=0; i<emailServers.size(); i++)
                {
                    SendServer s = (SendServer)emailServers.get(i);
                    Session mailSession =
                        Session.getInstance((Properties)s.getServerProperties().clone(), s.getAuthenticator());
                    sessions.add(mailSession);
                    SendUtils.setSessionSMTPDriver(mailSession, false);
                }

                // Unlike the static path, the dynamic path hands every session to the send stream,
                // which writes UTF-8.
                SendOutputStream sendStream = new SendOutputStream(sessions, "UTF-8", camplog);

                // set parameters

                sendStream.setSendMode(c.getSendMode());
                sendStream.setDelay(c.getTestDelay());
                sendStream.setRetrys(c.getSendRetrys());
                sendStream.setJob(job);
                // Transactional sends switch throttling off on the send stream.
                sendStream.setThrotttled(false);

                // run the transform

                t.transform(
                    new StreamSource(xmlCopyStream),
                    new StreamResult(sendStream));
                    
                // The copy and send streams are closed after the transform; closing sendStream
                // ends the output.
                xmlCopyStream.close();
                sendStream.close();
                xmlStream.close();

				try{
					// A failure to release the cache is printed and does not change the run's
					// outcome.
					BroadcastCacheManager.fireReleaseCache(jid);
				}catch(Exception e){e.printStackTrace();}

        		historyRecord.setNumberFailed(new Integer(camplog.getFailureCount()).toString());
        		historyRecord.setNumberSent(new Integer(camplog.getSuccessCount()).toString());
        		historyRecord.setNumberExcluded(new Integer(camplog.getExcludedCount()).toString());
        		historyRecord.setEndTime(System.currentTimeMillis());
        		historyRecord.setStatus("Completed");
                b.setLastExecutionTime(historyRecord.getStartTime());
                BulkEmailUtils.writeHistoryRecord(b, historyRecord);

                if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
                    note =
		        			BulkEmailUtils.formatMessage("FinishedSimulateTransaction.txt",
	                      b.getName(),
	                      b.getMoniker());
                else
                    note =
		        			BulkEmailUtils.formatMessage("FinishedTransaction.txt",
	                      b.getName(),
	                      b.getMoniker());

                camplog.addNote(note);
		        camplog.close();
                m_lmgr.fireOnJobComplete(job);
            }
            else
            {
                // A type that is neither static nor dynamic goes to the failure handling below.
                throw new Exception("Unsupported broadcast type.");
            }
        }
        catch (Exception e)
        {
            // The same finishing note is written whether the run succeeded or failed; for a
            // failure it follows the exception text.
            if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
                note =
	        			BulkEmailUtils.formatMessage("FinishedSimulateTransaction.txt",
                      b.getName(),
                      b.getMoniker());
            else
                note =
	        			BulkEmailUtils.formatMessage("FinishedTransaction.txt",
                      b.getName(),
                      b.getMoniker());

			
			historyRecord.setEndTime(System.currentTimeMillis());
    		historyRecord.setStatus("Failed");
            // A failed run stores the negated start time, so the sign marks failure and the size
            // still gives the start. For example, a start of 1700 is stored as -1700.
            b.setLastExecutionTime(-historyRecord.getStartTime());
            BulkEmailUtils.writeHistoryRecord(b, historyRecord);

            m_lmgr.fireOnJobComplete(job);
            // Listeners get both a complete event and a broadcast update, since the last execution
            // time has changed.
            m_lmgr.fireOnBroadcastUpdate(b);

			try
			{
				// Errors while writing to the campaign log are ignored, so the original exception
				// is what reaches the caller.
				camplog.addException(BulkEmailUtils.exceptionString(e));
				camplog.addNote(note);

				if (camplog != null)
					camplog.close();
			}
			catch (Exception e2)
			{}

            throw new RemoteException(e.getMessage());
        }
        finally
        {
            try
            {
                // Runs on success and on failure. Closing a stream that is already closed is
                // harmless here, and the temp copy is always deleted.
                xmlCopyStream.close();
            }
            catch (Exception e)
            {}

            xmlCopy.delete();
        }
    }

	public void previewEmailBroadcast(
        BulkEmailServerUserContext ctxt,
        BulkEmailBroadcast b,
        String paddr,
        BulkEmailServerRemoteStream xmlStream, 
        int types)
        throws java.rmi.RemoteException
    {
    	LogImpl camplog = null;
    	// A transactional preview keeps no history record. The preview address travels with the
    	// job.
    	JobImpl job = new JobImpl(ctxt, m_factory, b.getMoniker(), paddr);

    	FileInputStream xmlCopyStream = null;

    	File xmlCopy = null;

    	try
    	{
    		// As in the transactional execute, the incoming XML is copied to a local temp file
    		// first.
    		xmlCopy = File.createTempFile("bes_copy_" + java.lang.Long.toString(System.currentTimeMillis(), 36), ".xml");
    		FileOutputStream o = new FileOutputStream(xmlCopy);
    		try
    		{
    			BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(xmlStream), o);
    		}
    		finally
    		{
    			o.close();
    		}
    		xmlCopyStream = new FileInputStream(xmlCopy);
       	}
    	catch (Exception e)
    	{
    		if (xmlCopy != null)
    			xmlCopy.delete();
    		throw new RemoteException(e.getMessage());
    	}

    	String note = null;

        // The start note for a preview does not depend on the send mode.
        note =
			BulkEmailUtils.formatMessage("StartingPreview.txt", 
            b.getName(),
            b.getMoniker());
            
        m_lmgr.fireOnJobExecute(job);
                
        try
        {
        	camplog = new LogImpl(b, m_supthread, SupervisorThread.getConfig().getAuditLevel());
	        camplog.addNote(note);
            BulkEmailServerConfig c = SupervisorThread.getConfig();
            
            if (b instanceof BulkEmailStaticBroadcast)
            {
                // run the regular send

                InputStream datastream = xmlCopyStream;
                StaticSendThread sendThread = null;

                Vector emailServers = c.getEmailServers();
                Vector sessions = new Vector();
                for (int i=0; i<emailServers.size(); i++)
                {
                    SendServer s = (SendServer)emailServers.get(i);
                    Session mailSession =
                        Session.getInstance((Properties)s.getServerProperties().clone(), s.getAuthenticator());
                    sessions.add(mailSession);
                    // Preview sessions pass true to setSessionSMTPDriver, while real sends pass
                    // false.
                    SendUtils.setSessionSMTPDriver(mailSession, true);
                }
                
                // As in the execute path, only the first session is used for a static preview.
                sendThread =
                    new StaticSendThread(
	                    datastream,
	                    (BulkEmailStaticBroadcast) b,
	                    camplog,
	    		    (Session) sessions.get(0),
	    		    c.getSendRetrys());
					
                // set the send mode

                sendThread.setSendMode(SupervisorThread.getConfig().getSendMode());

                // set the delay

                sendThread.setDelay(SupervisorThread.getConfig().getTestDelay());

                // set the job pointer

                sendThread.setJob(job);

                // start the thread

                sendThread.start();

                // join the send

                sendThread.join();
				
                xmlStream.close();

			    note = 
			    	BulkEmailUtils.formatMessage("FinishedPreview.txt", b.getName(), b.getMoniker());

			    camplog.addNote(note);
			    camplog.close();
	            job.setLog(camplog);

	            m_lmgr.fireOnJobComplete(job);
            }
            else if (b instanceof BulkEmailDynamicBroadcast)
            {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;

                // setup the transformer
                
                TransformerFactory tFactory = TransformerFactory.newInstance();
                // The dynamic template is loaded from the broadcast's template URL, as in the
                // execute path.
                URL url = new URL (db.getTemplate());
                InputStream is = url.openStream();
                Transformer t;
                try
                {
                    t = tFactory.newTransformer(new StreamSource(is));
                }
                finally
                {
                    is.close();
                }
                
                // set the parameters

                t.setParameter("crumblet", c.getCrumbHREF()+"p");
                // Preview addresses carry suffixes: "p" on crumblet, tracker, getlink, optout,
                // puburl and mgetlink; "mp" on mcrumblet and mtracker; "ap" on atracker.
                t.setParameter("mcrumblet", c.getCrumbHREF()+"mp");
                t.setParameter("tracker", c.getTrackerHREF()+"p");
				String mg = c.getLinkResolverHREF().replaceFirst("get(?!.*get)", "mget");
				// In preview, puburl is derived from the link resolver address, while
				// transactional execute derives it from the tracker address.
				String pu = c.getLinkResolverHREF().replaceFirst("get(?!.*get)", "pub");
				t.setParameter("puburl", pu+"p");
				t.setParameter("mgetlink",mg+"p");
				t.setParameter("sid", Long.toString(c.getSelfId()));
                t.setParameter("getlink", c.getLinkResolverHREF()+"p");
                t.setParameter("atracker", c.getTrackerHREF()+"ap");
                t.setParameter("mtracker", c.getTrackerHREF()+"mp");
				t.setParameter("optout", c.getOptOutServletHREF()+"p");

				// add the shifted response table for preview too
				t.setParameter("rtable", db.getResponseTable());
				t.setParameter("rtable_s13", BulkEmailUtils.shift13(db.getResponseTable()));
				t.setParameter("moniker", b.getMoniker());
				t.setParameter("appid", b.getAppId());
				
				t.setParameter("audit_table", camplog.getAuditTable());

                // Preview job ids use a "transactionp_" prefix, so they never collide with execute
                // ids created in the same millisecond.
                String jid = "transactionp_"+System.currentTimeMillis();
                t.setParameter("jid", jid);

                if (db instanceof BulkEmailSMSBroadcast)
                {
                    BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) db;
                    t.setParameter("gateway", sb.getSMSGateway());
                }
                else if (db instanceof AspBroadcast)
                {
                    // Only ASP previews get the preview address, the WAP URLs and the subject as
                    // transform parameters.
                    AspBroadcast ab = (AspBroadcast) db;
                    t.setParameter("asp_preview", paddr);
                    t.setParameter("asp_wapurl", ab.getWapUrl());
                    String wurlEnc = ab.getWapUrl().replaceAll("id=", "id=-");
                    t.setParameter("asp_wapurl_enc", wurlEnc);
                    t.setParameter("subject", ab.getSubject());
                }

                Vector emailServers = c.getEmailServers();
                Vector sessions = new Vector();
                for (int i=0; i<emailServers.size(); i++)
                {
                    SendServer s = (SendServer)emailServers.get(i);
                    Session mailSession =
                        Session.getInstance((Properties)s.getServerProperties().clone(), s.getAuthenticator());
                    sessions.add(mailSession);
                    SendUtils.setSessionSMTPDriver(mailSession, true);
                }
                
				// The preview stream takes the preview address and the preview types in place of a
				// recipient list.
				PreviewOutputStream sendStream = new PreviewOutputStream(sessions, "UTF-8", camplog, paddr);
				// set parameters

				sendStream.setSendMode(c.getSendMode());
				sendStream.setDelay(c.getTestDelay());
				sendStream.setRetrys(c.getSendRetrys());
				sendStream.setJob(job);
                // types decides which kinds of preview the stream produces.
                sendStream.setPreviewTypes(types);
				
				// run the conversion

				t.transform(
					new StreamSource(xmlCopyStream),
					new StreamResult(sendStream));
					
				xmlCopyStream.close();
				sendStream.close();
				xmlStream.close();

				try
				{
					BroadcastCacheManager.fireReleaseCache(jid);
				}
				catch(Exception e){e.printStackTrace();}

			    note =
			    	BulkEmailUtils.formatMessage("FinishedPreview.txt", b.getName(), b.getMoniker());

			    camplog.addNote(note);
			    camplog.close();
	            m_lmgr.fireOnJobComplete(job);
	        }
            else
            {
                throw new Exception("Unsupported broadcast type.");
            }
		}
        catch (Exception e)
        {
            
            // On failure listeners get a complete event and a broadcast update before the error is
            // rethrown.
            m_lmgr.fireOnJobComplete(job);
            m_lmgr.fireOnBroadcastUpdate(b);

			try
			{
				camplog.addException(BulkEmailUtils.exceptionString(e));
				camplog.addNote(note);

				if (camplog != null)
					camplog.close();
			}
			catch (Exception e2)
			{}

            throw new RemoteException(e.getMessage());
		}
        finally
        {
            try
            {
                xmlCopyStream.close();
            }
            catch (Exception e)
            {}

            xmlCopy.delete();
        }
        
       // Reached only on success, because the catch rethrows; the failure path fires its own
       // update.
       m_lmgr.fireOnBroadcastUpdate(b);
    }

	public Vector getDistributionLists(BulkEmailServerUserContext ctxt) 
	throws RemoteException
	{
		// Distribution lists are kept entirely by the broadcast factory.
		return m_factory.getDistributionLists(ctxt);
	}

	public void setDistributionLists(BulkEmailServerUserContext ctxt, Vector dlist)
	throws RemoteException
	{
		m_factory.setDistributionLists(ctxt, dlist);
	}

    /**
     * Method getScheduleManager
     *
     * @param   ctxt the security context
     *
     * @return  BESSchedulerManager
     *
     */ 

    public ScheduleManager getScheduleManager(BulkEmailServerUserContext ctxt) throws RemoteException
    {
        // Each call wraps the configured scheduler in a new RemoteScheduler bound to the caller's
        // context.
        if (m_scheduler == null)
            throw new RemoteException("Scheduling not installed.");
        else
            return new RemoteScheduler(m_scheduler, ctxt);
    }
    /**
     * Method getScheduleManager
     *
     * @param   type the scheduler type
     *
     * @return  BESSchedulerManager
     *
     */ 

    public ScheduleManager getScheduleManager(BulkEmailServerUserContext ctxt, int type) throws RemoteException
    {
        if (m_server_properties
        .getProperty("SchedulingInstalled", "true")
        .equalsIgnoreCase("true"))
        {

            // 0 works only on Windows and otherwise falls through to "not supported"; 1 returns
            // LSF; 2 returns null. Any other type, including cron's 3, is not supported by this
            // method.
            switch (type)
            {
                case 0 :
                    // Unlike the constructor, this method does not remap by operating system; it
                    // only refuses type 0 off Windows.
                    String os = System.getProperty("os.name");
        
                    if (os.indexOf("Windows") > -1)
                    {
                        WindowsScheduler ws = new WindowsScheduler();
                        RemoteScheduler r =new RemoteScheduler(ws,ctxt);
                        return r;
                    }
                    break;
                case 1 :
                    LSFSchedulerImpl ls = new LSFSchedulerImpl();
                    RemoteScheduler r =new RemoteScheduler(ls,ctxt);
                    return r;
                // Type 2 returns null rather than throwing, so callers must handle a null
                // scheduler.
                case 2 :
                    return null;
            }
            
            // Reached for type 0 on a non-Windows system and for every type not listed.
            throw new RemoteException("Requested scheduler not supported.");
        }
        else
        {
            throw new RemoteException("Scheduling not installed.");
        }
    }
    /**
     * load the server properties (used on changing properties)
     */

    protected void loadServerProperties() throws Exception
    {
        try
        {
            // WorkspaceHost is cleared from the system properties first, so it survives only if
            // the file still defines it; other copied properties stay even when dropped from the
            // file.
            System.getProperties().remove("WorkspaceHost");
            
            File m_config_dir = BulkEmailUtils.getConfigDir();

            File spf =
                new File(
                    BulkEmailUtils.joinPath(
                    m_config_dir.getAbsolutePath(),
                        "server.properties"));

            if (spf.exists())
            {
                FileInputStream s = new FileInputStream(spf);

                // Clearing before loading makes keys removed from the file disappear from
                // m_server_properties.
                m_server_properties.clear();

                m_server_properties.load(s);

                // decode the stored passwords

                Enumeration emsp = m_server_properties.keys();

                while (emsp.hasMoreElements())
                {
                    // Walk each key

                    String key = emsp.nextElement().toString();
                    String value = m_server_properties.getProperty(key, "");

                    if (key.toLowerCase().indexOf("password") != -1
                        && value != null
                        && value.toString().length() > 0
                            && key.equalsIgnoreCase("SaveLastURLPassword") == false
                          && key.equalsIgnoreCase("ShowPasswordText") == false)
                        // Might be a password

                        m_server_properties.setProperty(
                            key,
                            SecurityUtils.decodePassword(value.toString()));
                }

                // fire the property update event

                m_lmgr.fireOnServerPropertyUpdate();

                s.close();

                if (m_debug)
                {
                    System.out.println();
                    listMasked(m_server_properties);
                    System.out.println();
                }

                // stuff the server properties into system properties

                Enumeration e = m_server_properties.propertyNames();

                while (e.hasMoreElements())
                {
                    String p = e.nextElement().toString();
                    String v = m_server_properties.getProperty(p);

                    System.getProperties().setProperty(p, v);
                }
                // m_debug is re-read after the copy, so sem.debug set in server.properties takes
                // effect here, unlike at startup.
                m_debug = Boolean.getBoolean("sem.debug");
                if (m_debug)
                {
                    listMasked(System.getProperties());
                    System.out.println();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Unlike the constructor, a failure here is rethrown to the caller after printing.
            throw e;
        }
    }
    
    /**
     * @param p group properties
     */
    public BulkEmailBroadcastGroup setGroupProperties(BulkEmailServerUserContext ctxt,
            BulkEmailBroadcastGroup group, Properties p)
            throws java.rmi.RemoteException
        {
            // The factory stores the properties and returns the group as it now stands.
            return m_factory.setGroupProperties(ctxt, group, p);
        }

    /*
     * set group description
     */
    public void setGroupDescription(
        BulkEmailServerUserContext ctxt, 
        BulkEmailBroadcastGroup group, 
        String d)
    throws java.rmi.RemoteException
    {
      // No grid-node guard and no event: the description is set on the group directly.
      InternalGroup ig = (InternalGroup) group; 
      ig.setGroupDescription(d);
    }

    /**
     * @param p RSS feed definition properties
     */ 
    public RssFeedDefinition setRssFeedDefinitionProperties
    	(
    			BulkEmailServerUserContext ctxt,
    			RssFeedDefinition feed, 
    			Properties p
    	)
    	throws java.lang.Exception
    {
        // The feed object applies the properties and returns the definition that results.
        RssFeedDefinition retFeed = feed.setRssFeedProperties(p);
    	return retFeed;
    }
    
	private BulkEmailBroadcast storeTempHTMLContentWithIndex (BulkEmailServerRemoteStream tempStream, 
			BulkEmailBroadcast broadcast)
	throws RemoteException
	{
		// With no rewritten stream or no HTML part, the broadcast is returned untouched, and the
		// stored content is tested instead.
		if (tempStream == null ||
				broadcast.getHtmlPart() == null ||
				broadcast.getHtmlPart().length() == 0) {
				return broadcast;
			}

			File tempDir = BulkEmailUtils.getTempDir();
			// The rewritten HTML goes to <temp dir>/<moniker>_temp.html, and the broadcast's HTML
			// part is repointed there.
			String outFile = BulkEmailUtils.joinPath(
					tempDir.getAbsolutePath(),
					(broadcast.getMoniker() + "_temp.html"));
			
		    // A dynamic broadcast's test template is written beside it as <moniker>_temp.xsl,
		    // separate from the stored <moniker>.xsl.
		    File m_template_file =
				    new File(
				        BulkEmailUtils.joinPath(
				            tempDir.getAbsolutePath(),
				            (broadcast.getMoniker() + "_temp.xsl")));
			
			try {
				BulkEmailServerStreamAdapter in =
						new BulkEmailServerStreamAdapter(tempStream);
				FileOutputStream outStream = new FileOutputStream(outFile);
				BulkEmailUtils.copyStream(in, outStream);
				// The same broadcast object is changed and returned, so the caller's object now
				// points at the temp content.
				broadcast.setHtmlPart("file:///" + outFile);
				// The test template is built with empty mobile part and encoding, whatever the
				// broadcast's type.
				if(broadcast instanceof BulkEmailDynamicBroadcast) {
				    String template =
	                    BulkEmailUtils.createTemplate(
	                        broadcast,
	                        m_template_file,
	                        broadcast.getAddrVar(),
	                        broadcast.getSubject(),
	                        broadcast.getFrom(),
	                        broadcast.getReplyTo(),
	                        broadcast.getMailFrom(),
	                        broadcast.getHtmlPart(),
	                        broadcast.getHtmlEncoding(),
	                        broadcast.getTextPart(),
	                        broadcast.getTextEncoding(),
	                        broadcast.getAolPart(),
	                        broadcast.getAolEncoding(),
	                        "",
	                        "",
				broadcast.getOutboundEncoding());
					((BulkEmailDynamicBroadcast) broadcast).setTemplate(template);
				}
				return broadcast;
			} catch (Exception e) {
				throw new RemoteException(e.getMessage());
			}
		}

	private String getStringsWithoutXSL(String vString, Vector linkAdded, Map map, Map paramMap, Map trackMap, Vector tracked)
	{
		StringBuffer toCorrectLink = new StringBuffer(vString);
		// Each pass handles the first tracker-link block, from the "$tracker'/>?link" value-of to
		// the next "</xsl:if>", and then recurses on the rewritten text.
		int startIndex = toCorrectLink.indexOf("<xsl:value-of select='$tracker'/>?link");
		int endIndex = toCorrectLink.indexOf("</xsl:if>");
		
		// When no tracker block remains, the recursion ends by stripping the application's header
		// and footer blocks into map.
		if(startIndex == -1 || endIndex == -1) {
			return removeApplicationAddedLinks(toCorrectLink, map);
		}
		String currentExtractedLink = "";
		// If the first "</xsl:if>" comes before the block, the end is searched again from the
		// block's start and turned back into an index into the whole buffer.
		if(endIndex < startIndex) {
			currentExtractedLink = toCorrectLink.substring(startIndex);
			endIndex = currentExtractedLink.indexOf("</xsl:if>");
			currentExtractedLink = currentExtractedLink.substring(0, endIndex);
			endIndex = startIndex + endIndex;
		}
		else {
			currentExtractedLink = toCorrectLink.substring(startIndex, endIndex);
		}
		
		// The target address inside the block is marked by the doubly percent-encoded "://", and a
		// block without it ends the recursion.
		int start = currentExtractedLink.indexOf("%253A%252F%252F");
		if(start == -1) {
			return removeApplicationAddedLinks(toCorrectLink, map);
		}
		// Skips the 15-character marker, so the target starts at its host.
		start = start + 15;
		int upto = findEndOfLink(currentExtractedLink);
		int uptoLimit = upto;
		// A negative end means findEndOfLink found no boundary; the target then ends at the first
		// "%26", or else at the first "&".
		if(upto < 0) {
			upto = currentExtractedLink.indexOf("%26");
			uptoLimit = upto + 3;
			// uptoLimit above 3 means "%26" was found past position 0. In that case the
			// non-tracked parameters after it are also recorded.
			if(uptoLimit > 3) {
				
				String extractedLink = currentExtractedLink.substring(start, upto);
				extractedLink = extractedLink.replaceAll("%252F","/");
				getNonTrackedParameters("http://" + extractedLink, currentExtractedLink, paramMap, uptoLimit);
				linkAdded.add(extractedLink);
				toCorrectLink.replace(startIndex, endIndex + 9, "http://" + extractedLink);
			}
			else {
				// Fallback when there is no "%26": the link ends at a plain "&", and no parameters
				// are recorded for it.
				upto = currentExtractedLink.indexOf("&");
				uptoLimit = upto + 1;
				String extractedLink = currentExtractedLink.substring(start, upto);
				extractedLink = extractedLink.replaceAll("%252F","/");
				linkAdded.add(extractedLink);
				toCorrectLink.replace(startIndex, endIndex + 9, "http://" + extractedLink);
			}
		}
		else {
			// Encoded "/", "?" and the "={{" and "}}" markers are decoded. For example,
			// shop%252Fsale%253F becomes shop/sale?, and the whole block is replaced by it with an
			// http scheme in front.
			String extractedLink = currentExtractedLink.substring(start, upto);
			extractedLink = extractedLink.replaceAll("%252F","/");
			extractedLink = extractedLink.replaceAll("%253F","?");
			extractedLink = extractedLink.replaceAll("%253D%257B%257B", "={{");
			extractedLink = extractedLink.replaceAll("%257D%257D", "}}");
			getNonTrackedParameters("http://" + extractedLink, currentExtractedLink, paramMap, upto - start);
			getTrackedParameters("http://" + extractedLink, currentExtractedLink, trackMap, tracked);
			linkAdded.add(extractedLink);
			toCorrectLink.replace(startIndex, endIndex + 9, "http://" + extractedLink);
		}
		// The block ends 9 characters past endIndex, the length of "</xsl:if>", so the replacement
		// removes the closing tag as well.
		return getStringsWithoutXSL(toCorrectLink.toString(), linkAdded, map, paramMap, trackMap, tracked);
	}
	
	private int findEndOfLink(String currLink) {
		// Returns where the target ends inside an extracted block, or -1 when neither "%253F" nor
		// "&table" is found.
		int end = currLink.indexOf("%253F");
		int startOfTable = 0;
		int startOfXslExpression = currLink.indexOf("%253D%257B%257B");
		int endOfXslExpression = currLink.indexOf("%257D%257D");
		// When an encoded "={{…}}" expression closes after it opens, the end is the close plus 10,
		// the length of "%257D%257D". This applies only if the close lies before the next value-of
		// element, or before "&table".
		if(endOfXslExpression > startOfXslExpression) {
			int startOfXslSelect = currLink.indexOf("<xsl:value-of");
			startOfTable = currLink.indexOf("&table");
			// A value-of at position 0 is the block's own tracker reference, so the search moves
			// on to the next one.
			if(startOfXslSelect == 0) {
				startOfXslSelect = currLink.indexOf("<xsl:value-of", 13);
			}
			// If neither condition holds, end stays at the position of "%253F" itself, or -1.
			if(endOfXslExpression < startOfXslSelect || endOfXslExpression < startOfTable) {
				end = endOfXslExpression + 10;
			}
		}
		else {
			// Without such an expression, the end falls just after an encoded "?" (position plus
			// 5), or else at "&table".
			startOfTable = currLink.indexOf("&table");
			if(end < 0) {
				end = startOfTable;
			}
			else {
				end = end + 5;
			}
		}
		// A link that ends exactly at "&table" switches off the "-" tracking prefix for the links
		// built afterwards; doAltDynamicLinkMunginate resets the flag when it finishes.
		if(startOfTable == end)
			pass_tracking = false;
		return end;
		
	}

	/**
	 * removes the header/footer blocks added by the application and keeps them in the map
	 */
	private String removeApplicationAddedLinks(StringBuffer vString, Map vMap)
	{
		// Blocks open with the exact "{{#if($web!='true')}}" text and end at "{{#endif}".
		int startIndex = vString.indexOf("{{#if($web!='true')}}");
		int endIndex = vString.indexOf("{{#endif}");
		if(startIndex == -1 || endIndex == -1) {
			return vString.toString();
		}
		// Adding 10 to the end index takes in the full "{{#endif}}" closer, one character beyond
		// the 9 matched.
		String hold = vString.substring(startIndex, endIndex + 10);
		// A block holding "?id=" is kept as HEADER and one holding "?mk=" as FOOTER. Other blocks
		// are dropped, and a later block of the same kind replaces an earlier one.
		if(hold.indexOf("?id=") > 0) {
			vMap.put("HEADER", hold);
		}
		else if(hold.indexOf("?mk=") > 0) {
			vMap.put("FOOTER", hold);
		}
		// Each block is cut from the buffer before recursing, so every pass finds the next one.
		vString.replace(startIndex, endIndex + 10, "");
		return removeApplicationAddedLinks(vString, vMap);
	}

	private String getStringWithXSL(String vString, Map vMap) 
	{
		StringBuffer buffer = new StringBuffer(vString);
		// With nothing stripped, the content is returned unchanged, without the body-closing
		// rewrite below.
		if(vMap == null || vMap.size() <= 0) {
			return buffer.toString();
		}
		// The header goes after the opening body tag, found in lower case or else upper case.
		// Without a body tag no header is inserted.
		int body_pos = buffer.indexOf("<body");

		if (body_pos == -1)
			body_pos = buffer.indexOf("<BODY");					
				
		
		if (body_pos == -1)
			body_pos = buffer.length();
		int i = body_pos;
		
		// Scans forward to the '>' that closes the body tag.
		for (i = body_pos; i<buffer.length(); i++)
			if (buffer.charAt(i) == '>')
				break;

		String fixIt = vMap.get("HEADER") == null ? "" : (String)vMap.get("HEADER");
			
		if (i < buffer.length())
		{
			// The split falls two characters after the '>', so the character right after the tag,
			// such as a line break, stays in front of the header.
			String front = buffer.substring(0, i+2);
			String back = buffer.substring(i+2);
		                    			
			buffer = new StringBuffer(front + fixIt + back);		
		}		
		
		
		
		// Everything from the closing body tag to the end is dropped, and the footer is appended
		// with a lower-case closing body and html pair.
		int end_pos = buffer.indexOf("</body>");
		if (end_pos == -1)
			end_pos = buffer.indexOf("</BODY>");
		if (end_pos > -1)
			buffer.delete(end_pos, buffer.length());
		fixIt = vMap.get("FOOTER") == null ? "" : (String)vMap.get("FOOTER");
		// The footer is empty when none was stripped, so the closing tags are appended in every
		// case.
		buffer.append(fixIt + "</body></html>");
		return buffer.toString();
	}
	
	private String getCorrectCrumbEntry(String vString, String replace) 
	{
		// Content that already carries the "<!--crumblet-->" marker past position 0 is left as it
		// is.
		StringBuffer buffer = new StringBuffer(vString);
		//checking crumblet existence in the content
		if(buffer.indexOf("<!--crumblet-->") > 0) {
			return vString;
		}
		// A replacement of one character or less counts as "no crumb", and the content is returned
		// unchanged.
		if(replace == null || replace.length() <= 1) {
			return buffer.toString();
		}
		// Only the last image is considered; the replace ends one character before the closing
		// body tag, so that character and the tag stay.
		int start = vString.lastIndexOf("<img");
		int end = vString.lastIndexOf("</body>");
		// an earlier crumb is replaced; other images stay
		if (start > -1 && vString.indexOf("crumblet", start) > -1)
			buffer.replace(start, end - 1, replace);
		else
		{
			// Without a closing body tag the crumb goes at the very end.
			if (end == -1)
				end = vString.length();
			buffer.insert(end, replace);
		}
		return buffer.toString();
	}
	
	private String getCorrectIndexedLinkinHref(String vString) 
	{
		// Repairs hrefs whose select attribute lost its value and now reads select=">?id= (13
		// characters); a match at position 0 is not repaired.
		int indexOfBad = vString.indexOf("select=\">?id=");
		if(indexOfBad > 0) {
			StringBuffer buffer = new StringBuffer(vString);
			// The broken text is replaced by a reference to $getlink, and the method recurses
			// until no broken href remains.
			buffer.replace(indexOfBad, indexOfBad+13, "select=\"$getlink\"/>?id=");
			return getCorrectIndexedLinkinHref(buffer.toString());
		}
		else {
			return vString;
		}
	}
	
	private void getNonTrackedParameters(String vString, String extractedString, Map vMap, int upto) {
		// The parameter text ends at "&table" or, if it comes first, at "&_lid_".
		int andIndex = extractedString.indexOf("&table");
		int lidIndex = extractedString.indexOf("&_lid_");
		// Only a positive offset and an "&table" past position 0 lead to anything being recorded.
		if(upto > 0) {
			if(andIndex > 0) {
				if(lidIndex > 0 && lidIndex < andIndex) {
					andIndex = lidIndex;
				}
				// The text runs from the offset given by the caller to the end found above.
				String nonTrackedParameter = extractedString.substring(upto, andIndex);
				// Only the part after the first "%26" is kept, under the full link as key. For
				// example, "x%26color=red" stores "color=red".
				if(nonTrackedParameter.indexOf("%26") > 0) {
					int startOfParam = nonTrackedParameter.indexOf("%26");
					nonTrackedParameter = nonTrackedParameter.substring(startOfParam + 3);
					vMap.put(vString, nonTrackedParameter);
				}
			}	
		}
	}

	private Map getMapFromString(String vString) 
	{
		HashMap mapOfNonTrackVar = new HashMap();
		// Only parameter strings that contain an "=<xsl:" value are split; others give an empty
		// map, and the caller then encodes the raw text instead.
		if(vString.indexOf("=<xsl:") > 0) {
			// ".-26." is the separator the caller substitutes for each "%26" before calling.
			String[] parts = vString.split("\\.-26\\.");
			for(int index = 0; index < parts.length; index++) {
				String current = parts[index];
				int seperator = current.indexOf("=");
				if(seperator > 0) {
					String key = current.substring(0, seperator);
					String value = current.substring(seperator+1);
					// For an XSL value, the select expression is kept: 8 characters skip "select="
					// and the opening quote, and the character before "/>" (the closing quote) is
					// dropped.
					int startQuote = value.indexOf("select=");
					int endQuote = value.indexOf("/>");
					if(startQuote > 0 && endQuote > 0 && endQuote > startQuote) {
						// For example, color=<xsl:value-of select='c'/> maps color to c.
						value = value.substring(startQuote+8, endQuote - 1);
						mapOfNonTrackVar.put(key, value);
					}
					else {
						// A literal value is stored under the name plus "_NONTK", which tells the
						// caller to encode the literal itself.
						mapOfNonTrackVar.put(key+"_NONTK", value);
					}
				}
			}
		}
		return mapOfNonTrackVar;
	}
	
	private void getTrackedParameters(String vString, String extractedString, Map vMap, Vector trackedCOl) 
	{
		// Tracked parameters are read from "&table" onward and split on "&".
		int andIndex = extractedString.indexOf("&table");
		String trackedString = extractedString.substring(andIndex);
		// The first piece is whatever comes before the first "&", often empty, which matches no
		// entry and is skipped.
		String[] parts = trackedString.split("&");
		Vector storeTracked = new Vector();
		for(int index = 0; index < parts.length; index++) {
			String part = parts[index];
			
			// Parts already in the caller's tracked list, and the bookkeeping parameters table,
			// _mid_, _lid_, _aol_ and _id_, are never recorded again.
			if(trackedCOl.contains(part) || part.startsWith("table") || part.startsWith("_mid_") || part.startsWith("_lid_") || part.startsWith("_aol_") || part.startsWith("_id_")) {
				/* skip columns that are already tracked and the table, mid, lid, aol and id parameters */
			}
			else {
				
				String[] subpart = part.split("=");
				// When the value mentions the name past position 0, only the name is kept;
				// otherwise the whole part is kept. For example, region=<xsl:value-of
				// select='region'/> keeps just "region".
				if(subpart.length == 2) {
					/* validation for both name and value entry */
					if(subpart[1].indexOf(subpart[0]) > 0) {
						storeTracked.add(subpart[0]);
					}	
					else {
						storeTracked.add(part);
					}
				}
				else if (subpart.length == 3) {
					// Three pieces appear when the value itself contains "=", as in an XSL select;
					// the third piece is checked instead.
					if(subpart[2].indexOf(subpart[0]) > 0) {
						storeTracked.add(subpart[0]);
					}	
					else {
						storeTracked.add(part);
					}
				}
			}
		}
		if(storeTracked.size() > 0) {
			vMap.put(vString, storeTracked);
		}
	}
	
	/**
	 * wraps each !EM_ directive in [[[ ]]] markers so it survives the link editing
	 */
	private String preProcessEMdirective(String vString, int start) {
		StringBuffer toCorrectString = new StringBuffer(vString);
		// Each pass starts at the given offset, so directives that are already wrapped are not
		// wrapped again.
		int startIndex = toCorrectString.indexOf("!EM_" ,start);
		if(startIndex == -1) {
			return vString;
		}
		String newString = toCorrectString.substring(startIndex + 4);
		
		// The directive normally ends at the first line break; "! " is the fallback end.
		int midIndex = newString.indexOf("! ");
		int returnIndex = newString.indexOf("\r");
		int newLineIndex = newString.indexOf("\n");
		int newLineReturnIndex = newString.indexOf("\r\n");
		// For example, "!EM_FOO\r\nrest" gives \r at 3, \n at 4 and \r\n at 3, so the earliest
		// break is at 3, just after FOO.
		int endIndex = findTheLeastOne(returnIndex, newLineIndex, newLineReturnIndex);
		// A result of 0 means no line break was found, or that one sits right after "!EM_"; either
		// way the "! " position is used.
		if(endIndex == 0) {
			endIndex = midIndex;
		}
		// "]]]" is inserted first so that startIndex stays valid for the "[[[" insert. The example
		// becomes "[[[!EM_FOO]]]\r\nrest".
		toCorrectString.insert (startIndex + 4 + endIndex, "]]]");
		toCorrectString.insert (startIndex , "[[[");
		// The next search starts inside the text just wrapped, which is still past the current
		// "!EM_", so the recursion moves forward.
		return preProcessEMdirective(toCorrectString.toString(),startIndex + 4 + endIndex);
	}
	
	private String postProcessEMdirective(String vString) {
		String currentString = vString;
		// Both markers turn into CRLF. The example ends as "\r\n!EM_FOO\r\n\r\nrest", so each
		// directive sits on its own line.
		currentString = currentString.replaceAll("\\[\\[\\[","\r\n");
		currentString = currentString.replaceAll("]]]","\r\n");
		return currentString;
	}

	private int findTheLeastOne(int ab, int bc, int cd) {
		// For the positions that \r, \n and \r\n can take in one string, the earliest present one
		// is returned; 0 is returned when none is present.
		int returnValue = 0;
		if(ab > -1 && bc > -1 && cd > -1) {
			if(ab > bc && bc > cd) {
				returnValue = cd;
			}
			else if(bc > ab && cd >= ab) {
				returnValue = ab;
			}
			else if(ab > bc && cd > bc) {
				returnValue = bc;
			}
		}
		else if(ab == -1 ){
			if(bc > -1 && cd > -1) {
				if(bc > cd) {
					returnValue = cd;
				}
				else {
					returnValue = cd;
				}
			}	
			else if(bc > -1)  {
				returnValue = bc;
			}
			else if(cd > -1) {
				returnValue = cd;
			}
		}
		else if(bc == -1 ){
			if(ab > -1 && cd > -1) {
				if(ab > cd) {
					returnValue = cd;
				}
				else {
					returnValue = ab;
				}
			}
			else if(ab > -1)  {
				returnValue = ab;
			}
			else if(cd > -1) {
				returnValue = cd;
			}
		}
		else if(cd == -1) {
			if(ab > -1 && bc > -1) {
				if(ab > bc) {
					returnValue = bc;
				}
				else {
					returnValue = ab;
				}
			}
			else if(ab > -1)  {
				returnValue = ab;
			}
			else if(bc > -1) {
				returnValue = bc;
			}
		}
		return returnValue;
	}

	public synchronized BulkEmailServerRemoteStreamImpl doAltDynamicLinkMunginate(BulkEmailBroadcast broadcast) 
	throws Exception {
	  // Rewriting happens only when ResolveIndexLinkAtRuntime is "true" in any case; null tells
	  // storeTempHTMLContentWithIndex to keep the stored content.
	  boolean runtimeIndexedLinks = m_server_properties
	  .getProperty("ResolveIndexLinkAtRuntime", "false")
	  .equalsIgnoreCase("true");
	  if (!runtimeIndexedLinks) { return null; }
	  
	  // ASP, SMS and multichannel broadcasts are never rewritten; neither is a broadcast without
	  // an HTML part.
	  if (broadcast instanceof AspBroadcast ||
	      broadcast instanceof BulkEmailSMSBroadcast ||broadcast instanceof MultiChannelBroadcast) {
	    return null;
	  } else {
	    String urlString = broadcast.getHtmlPart();
	    if (urlString == null || urlString.length() == 0)
	      return null;
	    Vector oldLinks = new Vector();
	    String response_table_xsl =
	    "<xsl:value-of select='$rtable'/>";
	    // The registration servlet is the link resolver address with its last "get" replaced by
	    // "reglink".
	    String servlet = this.m_internal.getConfigObject().getLinkResolverHREF();
	    servlet = servlet.replaceFirst("get(?!.*get)", "reglink");
	    String newLink = "";
	    int linkId = 0;
	    int linkInstance = 1;
	    // Tracked columns feed the crumb image, while tracked links go to getStringsWithoutXSL as
	    // the list of parts to skip.
	    Vector track_columns = broadcast.getTrackedVariables();
	    Vector track_list = broadcast.getTrackedLinks();
	    boolean encodeVariables = m_server_properties.getProperty(
	    "EncodeTrackedVariables"
	    , "false").equalsIgnoreCase("true");
	    boolean include_crumb = true;
	    boolean include_web_link = true;
			// The HTML is fetched from the part URL through the URL authenticator and read as
			// UTF-8.
			URL url = new URL(urlString);
	    BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
			Map manipulatedString = new HashMap();
	    Map paramMap = new HashMap();
			Map trackingMap = new HashMap();
			Vector addLinks = new Vector();
			String mpString = BulkEmailUtils.getStreamString(authenticator.openStream(),"UTF-8") ;
			// The shared pass_tracking flag is reset before parsing; the method is synchronized,
			// so on one instance no other rewrite can change the flag meanwhile.
			pass_tracking = true;
			// Earlier tracker wrappers are unwrapped back into plain links. Their parameters and
			// the application header and footer are collected into the three maps.
			mpString = getStringsWithoutXSL(mpString, addLinks, manipulatedString, paramMap, trackingMap, track_list);
			// !EM_ directives are wrapped so they keep their line breaks through the HTML link
			// editor.
			mpString = preProcessEMdirective(mpString, 0);
			Reader reader = new StringReader(mpString);
	    HtmlContentTidyLinkEditor link_editor
	    = new HtmlContentTidyLinkEditor(reader);
			Vector v = new Vector();
	    // The link editor parses the prepared text and returns each link as an object that can be
	    // rewritten in place.
	    Vector links = link_editor.getLinks();
	    boolean compatible_with_22 =
	    this.m_server_properties.getProperty("2.2Compatible",
	    "false").equalsIgnoreCase("true");
	    
	    if (links.size() > 0) {
	      // Each link's original text is saved in order, so it can be put back after the output is
	      // written.
	      for (int i = 0; i < links.size(); i++) {
	        HtmlContentLink link = (HtmlContentLink) links.get(i);
					String currentLink = link.getLink();
	        oldLinks.add(currentLink);
	        try {
	          // The link is registered with the resolver servlet to get its numeric id; a failure
	          // ends the whole rewrite.
	          linkId = BulkEmailUtils.getLinkIdFromServlet(currentLink, servlet);
	        } catch (Exception ee) {
	          throw ee;
	        }
	        // The instance number is the editor's own id for this occurrence of the link.
	        linkInstance = link.getLinkId();
	        String vars = "";
	        
	        // Tracked parameters collected for this exact link become extra query pairs, with
	        // names passed through shift13.
	        if (trackingMap.get(currentLink) != null) {
	        	Vector tracked = (Vector) trackingMap.get(currentLink);
	        	Iterator iterator = tracked.iterator();
	        	while (iterator.hasNext()) {
	        		String trakVar = (String) iterator.next();
	        		// An entry with "=" and an XSL value becomes a pair whose value is a shift13
	        		// call on the selected expression (with "_URL" added when variables are
	        		// encoded). An entry with "=" and no XSL value is appended whole through
	        		// shift13.
	        		if(trakVar.indexOf("=") > 0) {
              if(trakVar.indexOf("xsl:value") > 0) {
              	String[] part = trakVar.split("=");
                // Entries of any other shape that mention xsl:value add nothing.
                if (part.length == 3) {
                  String valOfVar = part[2];
                  int startV = valOfVar.indexOf("'");
                  int endV = valOfVar.indexOf("'/>");
                  if(startV > -1 && endV > 0 && endV > startV) {
                    if (encodeVariables) {
                      vars = vars + "&" +
                      BulkEmailUtils.shift13(part[0])
                      + "=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("
                      + valOfVar.substring(startV +1, endV) + "_URL)'/>";
                    }
                    else {
                      vars = vars + "&" +
                      BulkEmailUtils.shift13(part[0])
                      + "=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("
                      + valOfVar.substring(startV +1, endV) + ")'/>";
                    }
                  }
                }
              }
              else {
                // A literal name=value entry is appended as a single shift13-encoded text.
                vars = vars + "&" + BulkEmailUtils.shift13(
                trakVar);
              }
	        		}
	        		else {
	        			// A bare column name becomes a pair whose value is that column passed
	        			// through shift13, using its "_URL" form when EncodeTrackedVariables is
	        			// true.
	        			if(encodeVariables) {
	        				vars = vars + "&"
	        				+ BulkEmailUtils.shift13(
		    	            trakVar) + "=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("
		    	            + trakVar + "_URL)'/>";
		    	            	
	        			}
	        			else {
	        				vars = vars + "&"
	        				+ BulkEmailUtils.shift13(
		    	            trakVar) + "=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("
		    	            + trakVar + ")'/>";
	        			}
	        		}
	        	}
	        }
	        
	        // Non-tracked parameters are appended after a colon and joined with ".-26.".
	        StringBuffer noTrackPart = new StringBuffer();
	        if(paramMap.size() > 0 && paramMap.containsKey(currentLink)) {
	        	String extraParam = (String)paramMap.get(currentLink);
	        	// "%26" is turned into ".-26." so getMapFromString can split the parameters.
	        	extraParam = extraParam.indexOf("%26") == -1 ? extraParam : extraParam.replaceAll("\\%26", ".-26.");
						Map currentNonTrackMap = getMapFromString(extraParam);
	        	if(currentNonTrackMap.size() > 0) {
		        	noTrackPart.append(":");
		        	Iterator iterator = currentNonTrackMap.keySet().iterator();
		        	while(iterator.hasNext()) {
		        		// After the colon alone the length is 1, so separators are added only from
		        		// the second entry on.
		        		if(noTrackPart.length() > 2) {
		        			noTrackPart.append(".-26.");
		        		}
		        		String key = (String)iterator.next();
		        		int nonTkIndex = key.indexOf("_NONTK");
		        		// Literal parameters are encoded by name and value. XSL parameters keep a
		        		// shift13 call that runs in the transform.
		        		if(nonTkIndex > 0) {
		        			noTrackPart.append(BulkEmailUtils.shift13(key.substring(0,nonTkIndex)) + "=");
		        			String value = ""+currentNonTrackMap.get(key);
		        			noTrackPart.append(BulkEmailUtils.shift13(value));
		        		}
		        		else {
		        			noTrackPart.append(BulkEmailUtils.shift13(key) + "=");
		        			String value = "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + (""+currentNonTrackMap.get(key)) + ")'/>";
		        			noTrackPart.append(value);
		        		}
		        	}
			      }
	        	else {
	        		// Parameters with no XSL values are encoded as one text after the colon.
	        		noTrackPart.append(":"+BulkEmailUtils.shift13(extraParam));
	        	}
	        }
	        
	        // Each link becomes a $getlink reference whose id is built from the parts below.
	        newLink = "<xsl:value-of select='$getlink'/>?id=";	
	        	
	        // The "-" prefix is left off when findEndOfLink has switched pass_tracking off.
	        if(pass_tracking) {
	        	newLink = newLink + "-";
	        }
	        // The id is made of linkId, ".-", the instance, ":-", the moniker from its 11th
	        // character on (XPath substring is 1-based), ":" and the shifted response table. For
	        // example, link 12, instance 3 gives "-12.-3:-…".
	        newLink = newLink + linkId + ".-" +
	        linkInstance + ":-" +
	        "<xsl:value-of select='substring($moniker,11)'/>:" +
	        "<xsl:value-of select='$rtable_s13'/>" + (noTrackPart.length() > 1 ? noTrackPart.toString() : "") + vars;
	        // An app id pair is added inside an xsl:if, so it appears only when $appid is
	        // non-empty.
	        newLink = newLink + "<xsl:if test='string($appid)'>&" + BulkEmailUtils.shift13("appid")
	        + "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)'/></xsl:if>";
	        link.setLink(newLink);
	      }
	      
	      //setting back to default value
	      pass_tracking = true;
	      
	      try {
	        // The rewritten HTML is written to a temp file in UTF-8, which is also the file the
	        // returned stream reads.
	        File tmp = File.createTempFile(
	        "bes_dynamic_"
	        + Long.toString(System.currentTimeMillis(), 36), ".html");
	        FileOutputStream outStream = new FileOutputStream(tmp);
	        OutputStreamWriter osw =
	        new OutputStreamWriter(outStream, "UTF-8");
	        link_editor.write(osw);
	        osw.close();
	        outStream.close();
	        // Both flags are set to true above, so the post-processing pass always runs.
	        if (include_crumb || include_web_link) {
	        	FileInputStream cstream =
	        		new FileInputStream(tmp.getAbsolutePath());
					String cstring = BulkEmailUtils.getStreamString(cstream,"UTF-8");
	        String crumbletString = "";
	        	
	        // 2.2 compatible content gets a crumblet only if the crumblet keyword is not in the content
					if ((include_crumb) && (compatible_with_22) &&
						(cstring.indexOf("crumblet") == -1)) {
						// In 2.2-compatible mode a crumb image is added only when the content has
						// no "crumblet" yet. It carries the raw response table and the tracked
						// columns as plain XSL values.
						String crumbString = "<img src=\"<xsl:value-of select='$crumblet'/>?table=" +
	                response_table_xsl;
							
						if (!compatible_with_22) 
						{
								crumbString =
	                    "<img src=\"<xsl:value-of select='$crumblet'/>?gnory=<xsl:value-of select='$rtable_s13'/>";
						}
	                
	          // Tracked columns are added as plain pairs, using the "_URL" form when variables are
	          // encoded.
	          if ( track_columns != null )
	          {
	            for ( int c = 0; c < track_columns.size(); c++ )
	            {
	              if ( !encodeVariables )
	              {
	                crumbString += "&" + track_columns.get(c) +
	                "=<xsl:value-of select='" + track_columns.get(c) +
	                "'/>";
	              }
	              else
	              {
	                crumbString += "&" + track_columns.get(c) +
	                "=<xsl:value-of select='" + track_columns.get(c) +
	                "_URL'/>";
	              }
	            }
	          }
	          // The crumb also carries the moniker, the aol flag and, when present, the app id.
	          crumbString +=
	          "&_mid_=" + "<xsl:value-of select='$moniker'/>";
	          crumbString +=
	          "&_aol_=" + "<xsl:value-of select='$aol'/>";
	          crumbString += "<xsl:if test='string($appid)'>&_id_=<xsl:value-of select='$appid'/></xsl:if>";                    
	          crumbString += "\">";
	          crumbletString = crumbString;
					}
							else if ((include_crumb) && (!compatible_with_22)) {
								// The default crumb is a $getlink reference with the fixed id
								// 0.-1, with tracked columns encoded like the link variables.
								String vars = "";
								if (track_columns != null) {
									for (int k = 0; k < track_columns.size(); k++) {
										String var = (String)track_columns.get(k);		 
										if (!encodeVariables) {
											vars = vars + "&"
											+ BulkEmailUtils.shift13(var) + "=" +
											"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var + ")'/>";
										}
										else {
											vars = vars + "&"
											+ BulkEmailUtils.shift13(var) + "=" +
											"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var + "_URL)'/>";
										}
									}
								}
								// The crumb's id follows the same layout as the links, with 0 as
								// link id and 1 as instance.
								newLink = "<xsl:value-of select='$getlink'/>?id=";	
								newLink = newLink + "0.-1" + ":-" +
								"<xsl:value-of select='substring($moniker,11)'/>:" +
								"<xsl:value-of select='$rtable_s13'/>" + vars;
								newLink = newLink + "<xsl:if test='string($appid)'>&" + BulkEmailUtils.shift13("appid")
								+ "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)'/></xsl:if>";
								// The "<!--crumblet-->" marker makes a later pass through
								// getCorrectCrumbEntry leave the content alone.
								String crumbString = "<!--crumblet--><img src=\""
								+ newLink + "\"" + "></img>";                    
								crumbletString = crumbString;
						}
	                	
				// The fixes run in order: repair broken hrefs, place the crumb, put the header and
				// footer back, then restore the directive line breaks.
				cstring = getCorrectIndexedLinkinHref(cstring);
	        cstring = getCorrectCrumbEntry(cstring, crumbletString);
				cstring = getStringWithXSL(cstring, manipulatedString);
				cstring = postProcessEMdirective(cstring);

				outStream = new FileOutputStream(tmp);
				osw = new OutputStreamWriter(outStream, "UTF-8");
				osw.write(cstring);
	        osw.close();
	        outStream.close();
	      }
	
	      // Every link object gets its original text back after the output has been written.
	      for (int i = 0; links !=null && i < links.size(); i++) {
	      	HtmlContentLink link = (HtmlContentLink) links.get(i);
	      	link.setLink((String)oldLinks.get(i));
	      }
	
	        // The returned stream reads the temp file as UTF-8. The file stays in the temp
	        // directory after this method returns.
	        return new BulkEmailServerRemoteStreamImpl(new FileInputStream(
	        tmp.getAbsolutePath()), "UTF-8");
	      } catch (Exception e) {
	        // A failure after the links were registered is printed, and null is returned, so the
	        // caller falls back to the stored content.
	        e.printStackTrace();
	      }
	      return null;
	    }
	    return null;
	  }
	}

	public void addLockListener(BroadcastLockListener l)
	throws RemoteException
	{
		// Lock listeners are kept in the same listener manager as server listeners.
		m_lmgr.addLockListener(l);
	}
	
	public void removeLockListener(BroadcastLockListener l)
	throws RemoteException
	{
		m_lmgr.removeLockListener(l);
	}

	public void getEditLock(BulkEmailServerUserContext userContext, BulkEmailBroadcast b, String lockedUserSpec)
	throws RemoteException
	{
		// The lock is stored by the factory, then announced with the caller's user id.
		m_factory.lockBroadcast(userContext, b, lockedUserSpec);
		m_lmgr.fireOnBroadcastLock(userContext.getUserId(), b);
	}
	
	public void releaseEditLock(BulkEmailServerUserContext userContext, BulkEmailBroadcast b)
	throws RemoteException
	{
		// A null user spec clears the lock; no event is fired on release.
		m_factory.lockBroadcast(userContext, b, null);
	}
	
	public BulkEmailBroadcast newEmailBroadcast(BulkEmailServerUserContext userContext,
			int broadcastType)
	throws java.rmi.RemoteException
	{
		// The factory creates a new, unsaved broadcast of the requested type.
		return m_factory.newBulkEmailBroadcast(userContext, broadcastType);
	}
	
	public void setConfigObject(BulkEmailServerUserContext userContext, BulkEmailServerConfig config)
	throws java.rmi.RemoteException
	{
			ConfigImpl c = (ConfigImpl) SupervisorThread.getConfig();
			
			try
			{
					// The new config is written first, and the live config then reloads it.
					ConfigImpl.write(config);
					c.refresh();

					// The scheduler is rebuilt from the refreshed setting unless scheduling is
					// off. Here 2 clears it, with no operating-system remap, and unknown values
					// keep the current one.
					if (m_server_properties.getProperty("SchedulingInstalled", "true").equalsIgnoreCase("true"))
					{
							// setup the scheduler

							switch (c.getScheduler())
							{
									// Same mapping as the constructor: 0 Windows, 1 LSF, 3 cron,
									// each wrapped in a new RemoteScheduler.
									case 0 :
											WindowsScheduler ws = new WindowsScheduler();
											m_scheduler = new RemoteScheduler(ws);

											break;
									case 3 :
											CronSchedulerImpl cron = new CronSchedulerImpl();
											m_scheduler = new RemoteScheduler(cron);

											break;
									case 1 :
											LSFSchedulerImpl ls = new LSFSchedulerImpl();
											m_scheduler = new RemoteScheduler(ls);

											break;
									case 2 :
											m_scheduler = null;

											break;
							}
					}
			}
			catch (Exception e)
			{
				throw new RemoteException(e.getMessage());
			}
	}
	
	private static boolean isLicensed()
	{
        Properties s_props = BulkEmailUtils.getProperties();
		try
		{
			SetinitVerifierInterface verifier;
			try
			{
				// The license file bes.sss must exist in the config directory; without it the
				// server reports that the license file is missing.
				File configDir = BulkEmailUtils.getConfigDir();
				File licenseFile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(),
																														"bes.sss"));
				if(!licenseFile.exists())
				{
					System.out.println(s_props.getProperty("NoLicenseFile.txt"));
					return false;
				}
				// A URL that cannot be formed from the file is treated the same as a missing
				// license file.
				verifier = Setinit.getSetinitValidator(licenseFile.toURL());
			}
			catch(MalformedURLException ex)
			{
				System.out.println(s_props.getProperty("NoLicenseFile.txt"));
				return false;
			}

			// One product is leased; if it is not licensed, the expired-license message is printed
			// and false returned.
			LeasableProduct products[] = new LeasableProduct[1];
			products[0] = new LeasableProduct("PRODNUM168");
			
			// The leases returned here feed the expiry warnings below.
			ProductLease leases[] = verifier.leaseProducts(products, 0);
			if(!verifier.isProductLicensed(products[0]))
			{
				String error = s_props.getProperty("ExpiredLicense.txt");
						System.out.println(error);
				return false;
			}
			Locale loc = Locale.getDefault();
			try
			{
				// A warning is printed for each lease that expires within the verifier's warning
				// period, but startup is still allowed.
				int warningPeriod = verifier.getWarningPeriod();
				for(int i = 0; i < leases.length; i++)
				{
					// The remaining lease time is compared with the warning period and printed in
					// the warning as a number of days.
					long daysTilExpiration = leases[i].getLeaseExpirationDuration();
					if(warningPeriod > daysTilExpiration)
					{
						Date expire = verifier.getProductExpirationDate(products[i]);
						DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
						String warn = BulkEmailUtils.formatMessage(
		        						"LicenseWarning.txt",
			    		        formatter.format(expire),
			    		        String.valueOf(daysTilExpiration));
												System.out.println();
												System.out.println(warn);
					}
				}

				return true;
			}
			catch(ProductSetinitException pse)
			{
				System.out.println();
				System.out.println(s_props.getProperty("NoLicense.txt"));
				return false;
			}
		}
		catch(Exception e)
		{
			// Any other failure prints a fixed error line and counts as unlicensed.
			System.out.println();
			System.out.println("ERROR: SAS Digital Marketing Server license is not valid.");
			return false;
		}
	}

	/**
	 * Connections are recorded in a Vector, whose methods are synchronized, as client sessions
	 * start and stop.
	 */
	private Vector client_list = new Vector();
	
	protected Vector getClientList() { return(client_list); }
	/**
	 * The connection is added to the list before listeners hear of it.
	 */
	protected void addClientConnection(BulkEmailServerConnectionInfo c) 
	{ 
		client_list.add(c); 
		m_lmgr.fireOnConnectionStart(c);
	}
	
	/**
	 * Removal is by equals, and the stop event fires whether or not the connection was in the
	 * list.
	 */
	protected void removeClientConnection(BulkEmailServerConnectionInfo c) 
	{ 
		client_list.remove(c); 
		m_lmgr.fireOnConnectionStop(c);
	}
}
