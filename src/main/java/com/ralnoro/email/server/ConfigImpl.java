/*
 * Loads the server configuration from config.xml in the configuration directory into fields,
 * exposes them through getters and setters, and can write any BulkEmailServerConfig back out as
 * XML. The constructor and refresh both follow the same sequence: initDefaults, read and parse the
 * file, then parseConfig. parseConfig finds the top-level config element and hands each child
 * block, matched by case-insensitive name, to a per-block parser that overwrites single values or
 * appends to lists. Afterwards it publishes several values as process-wide JVM system properties,
 * clamps the timer delays, makes sure at least one execution context exists, and fails if no mail
 * server was built. writeXML emits the same block layout, and write wraps that output in a UTF-8
 * file with an XML prolog.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.client.ebtool.ebTool;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerContextHost;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.send.JavaMailServer;
import com.ralnoro.email.send.SendSMTPServer;
import com.ralnoro.email.send.SendServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A serializable object that contains a parsed representation of the servers
 * configuration file
 */
public class ConfigImpl implements BulkEmailServerConfig
{
  private static final long serialVersionUID = 1L;
  /**
   * The memory sizes stay as the raw trimmed strings from the memory block, such as "64mb".
   * Nothing in this class converts or validates them.
   */
  private String m_memory_min;
  private String m_memory_max;
  /**
   * This is the cached server identifier, and -1 means it has not been computed yet. getSelfId
   * fills it on its next call. initDefaults, setCrumbHREF and setTrackerHREF set it back to -1 so
   * that it is recomputed.
   */
  protected long m_self_id = -1;

  /**
   * The constructor copies this from ServerCore.m_port. getSelfId passes it, together with the
   * host, to BulkEmailUtils.getSelfId.
   */
  private int m_port;

  /**
   * This upper bound comes from threads/contextmax, and staticmax works the same way. initDefaults
   * sets both to 20.
   */
  private int context_thread_max;
  private int static_thread_max;
  /**
   * This comes from render/blocksize, with a default of 5000. It is only stored and returned here.
   */
  private int render_block_size;

  /**
   * This list holds the SendServer objects that parseServer builds. parseConfig throws if the list
   * is still empty after parsing. writeXML casts every element to SendServer, so any other element
   * type there fails with a ClassCastException.
   */
  private Vector server_list;
  /**
   * When this is true, the property sem.inherit-encoding is set to "false", and when it is false
   * the property is set to "true". The constructor, parseConfig and setUTF8Mode each apply this
   * inverted mapping.
   */
  private boolean m_utf8_mode = true;
  /**
   * This value is copied verbatim into the sem.Content-Transfer-Encoding system property in the
   * constructor and in parseConfig.
   */
  private String m_transfer_encoding = "8bit";

  private int m_previews;
  /**
   * This comes from send/retrys, with a default of 10. getSendRetrys returns it unchanged.
   */
  private int m_retrys;
  /**
   * This holds one of the BulkEmailConstants AUDIT_ values, chosen from the text of logging/audit:
   * all, failures or none.
   */
  private int m_audit;
  private String m_crumb_engine;
  /**
   * This is the href from the tracker block. getLinkResolverHREF and getOptOutServletHREF derive
   * their URLs from it by rewriting its last "redir".
   */
  private String m_tracker_engine;
  private String m_replyto;
  private String m_subject;
  private String m_from;
  private String m_mail_from;
  /**
   * These are the bounce auto-check switch and its delay in milliseconds. parseConfig raises any
   * delay below 60000 up to 60000.
   */
  private boolean m_auto_check;
  private long m_auto_check_delay;


  /**
   * These are the cleanup switch and its delay in milliseconds. parseConfig raises any delay below
   * 300000 up to 300000.
   */
  private boolean m_auto_cleanup;
  private long m_auto_cleanup_delay;


  private String m_jdbc_driver;
  private String m_uri;
  private String m_table;
  /**
   * This is either CAMPAIGNS_LOCAL or CAMPAIGNS_OMA, taken from broadcasts/storage.
   */
  private int m_storage;
  private String m_response_table;
  /**
   * This is the integer parsed directly from logging/level, and it is not range-checked.
   */
  private int m_logging_level;
  /**
   * This holds one of SECURITY_NONE, SECURITY_BASIC or SECURITY_OMA, chosen by
   * security/authorization.
   */
  private int m_security_level;
  private boolean m_echo;
  /**
   * The send mode is changed only by the send/mode words handled in parseSendParms. Any other word
   * leaves the default SEND_MODE_NORMAL in place.
   */
  private int m_mode;
  private int m_delay;
  /**
   * This holds the ContextHostImpl entries from the contexts block. parseConfig adds a localhost
   * entry whenever the block yields none.
   */
  private Vector m_contexts;
  /**
   * This is set only by the constructor. initDefaults leaves it alone, so a refresh keeps the mode
   * the object was built with.
   */
  private int m_server_mode;
  /**
   * This is the maximum number of concurrent broadcasts, from broadcasts/rmax. The
   * ConcurrentBroadcasts JVM property overrides it after parsing.
   */
  private int m_b_max;
  /**
   * A null or blank proxy host means no proxy. getProxyHost returns null in both cases.
   */
  private String m_proxy;
  private int    m_proxy_port;

  /**
   * This is the preview timeout in milliseconds. The default is 60 * 1000 = 60000.
   */
  private long m_preview_timeout;

  
  /** extra jms controls ****/

	private boolean m_jms_enabled = false;

	/**
	 * The JMS strings start as "" rather than null. Their setters ignore null, so these getters do
	 * not return null through the paths shown.
	 */
	private String  m_jms_factory = "";

	private String  m_jms_topic   = "";

	private String  m_jms_queue   = "";

	private String  m_jms_uri     = "";

	private String  m_jndi_context = "";

	private String  m_jms_user = "";

	private String  m_jms_password = "";

	/**
	 * The audit database settings come from the audit block. The password is decoded when it is
	 * read and encoded again when writeXML writes it.
	 */
	private String  m_audit_table = "";

	private String  m_audit_driver = "";

	private String  m_audit_user = "";

	private String  m_audit_password = "";

	private String  m_audit_connection = "";

	private String  m_audit_uri = "";
	
	/**
	 * The constructor replaces this with the canonical name of the local host. getSelfId uses it
	 * when the WebPublicationServer property is unset.
	 */
	private String 	m_hostname = "localhost";
	
	/** notification lists ****/
	
	private Vector  m_notify_list = new Vector();

	/**
	 * Each notify list holds trimmed party address strings in document order, and duplicates are
	 * kept. initDefaults replaces these initial Vectors with new ones.
	 */
	private Vector  m_add_notify_list = new Vector();

	private Vector  m_start_notify_list = new Vector();

	private Vector  m_finish_notify_list = new Vector();

	private Vector  m_cancel_notify_list = new Vector();

	private Vector  m_remove_notify_list = new Vector();
	
  /**
   * Public constructor
   */
  public ConfigImpl(int server_mode) throws Exception
  {
    // Any failure in the host lookup or the port copy is rethrown as a RemoteException that
    // carries only the message text. The original exception is not attached as its cause.
    try
      {
	m_hostname = InetAddress.getLocalHost().getCanonicalHostName();
	m_port = (int)ServerCore.m_port;
      }
    catch (Exception e)
      {
	throw new RemoteException(e.getMessage());
      }

    // the client tool classes may not be on the classpath
    try { ebTool.makeCmdFileKludge(); } catch (NoClassDefFoundError e) { }

    // Defaults are set before parsing so that every element missing from the file still leaves a
    // known value.
    initDefaults();

    File appHome = BulkEmailUtils.getConfigDir();
    String configFile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"config.xml");

    // If config.xml is missing, FileInputStream throws FileNotFoundException, and the constructor
    // fails with it.
    FileInputStream fstream = new FileInputStream(configFile);

    Document doc;
    // The finally block closes the stream whether or not parseXML throws. The document is fully
    // built before any field is changed.
    try { doc = BulkEmailUtils.parseXML(fstream); }
    finally { fstream.close(); }

    // The mode is assigned here and not in initDefaults, which is why refresh keeps it.
    m_server_mode = server_mode;

    parseConfig(doc);

    System.getProperties().setProperty("sem.inherit-encoding", m_utf8_mode ? "false" : "true");
    System.getProperties().setProperty("sem.Content-Transfer-Encoding", m_transfer_encoding );
    
  }

  /**
   * Resets every parsed setting to its default and replaces all list Vectors with new empty ones.
   * Vectors that callers obtained earlier therefore keep their old contents. It does not reset
   * m_spooler_threads, m_preview_splitting, m_preview_prefixing, m_port, m_hostname or
   * m_server_mode, so after a refresh these keep their current values unless the file sets them
   * again.
   */
  private void initDefaults()
  {
    m_memory_min = "64mb";
    m_memory_max = "1024mb";
    context_thread_max = 20;
    static_thread_max = 20;
    render_block_size = 5000;
    server_list = new Vector();

    m_notify_list = new Vector();
    m_add_notify_list = new Vector();
    m_start_notify_list = new Vector();
    m_finish_notify_list = new Vector();
    m_cancel_notify_list = new Vector();
    m_remove_notify_list = new Vector();
    
    m_previews = 10;
    m_retrys = 10;
    m_audit = BulkEmailConstants.AUDIT_NONE;
    m_crumb_engine = null;
    m_tracker_engine = null;
    m_replyto = null;
    m_subject = null;
    m_from = null;
    m_mail_from = null;
    m_auto_check = true;
    // 10*60*1000 is 600000 ms, which is ten minutes and already above the 60000 floor that
    // parseConfig applies.
    m_auto_check_delay = 10*60*1000;

    m_auto_cleanup = true;
    // This is the same ten minutes, 600000 ms, which is above the 300000 floor that parseConfig
    // applies to the cleanup delay.
    m_auto_cleanup_delay = 10*60*1000;

    m_jdbc_driver = null;
    m_uri = null;
    m_table = null;
    m_storage = BulkEmailConstants.CAMPAIGNS_LOCAL;
    m_response_table = null;
    m_logging_level = BulkEmailConstants.LOGGING_LEVEL1;
    m_security_level = BulkEmailConstants.SECURITY_NONE;
    m_echo = false;
    m_mode = BulkEmailConstants.SEND_MODE_NORMAL;
    m_delay = 50;
    // This matches the field initialiser further down. writeXML writes the number as it stands,
    // and send/scheduler reads it back with parseInt.
    m_scheduler = 2; // DEFAULT SCHEDULING MODE
 
    m_contexts = new Vector();
    m_b_max = 1;

    m_proxy = null;
    // A port of -1 means no port was configured. writeXML writes -1, and parseProxyParms reads it
    // back as -1.
    m_proxy_port = -1 ;

    m_preview_timeout = 60 * 1000L;
 
    // The JMS and audit strings are reset to "" rather than null, so writeXML emits empty elements
    // for them instead of the text "null".
    m_jms_enabled = false;
  	m_jms_factory = "";
  	m_jms_topic   = "";
  	m_jms_queue   = "";
  	m_jms_uri     = "";
  	m_jndi_context = "";
  	m_jms_user = "";
  	m_jms_password = "";

  	m_audit_table = "";
  	m_audit_driver = "";
  	m_audit_user = "";
  	m_audit_password = "";
  	m_audit_connection = "";
  	m_audit_uri = "";

  	m_apply_optouts = false;
  	
  	m_utf8_mode = true;
  	m_transfer_encoding = "8bit";
  	
  	m_apply_optouts = false;
  	
  	m_unique_audit_tables = false;
  	
  	m_dup_elimination = false;

  	// Clearing the cached id here makes getSelfId compute it again after a refresh.
  	m_self_id = -1;

  }

  /**
   * Fills the fields from a parsed document and then applies the process-wide side effects. If any
   * block parser throws, for example a NumberFormatException from a malformed number, the
   * exception propagates and the remaining blocks are not read, leaving the fields part defaults
   * and part parsed.
   */
  private void parseConfig(Document doc) throws Exception
  {

    NodeList myNodeList = null;

    // Only the document's direct children are searched for an element named config, ignoring case.
    // If there are several, the last one wins because myNodeList is reassigned each time.
    NodeList pNodeList = doc.getChildNodes();

    for (int i = 0; i < pNodeList.getLength(); i++)
    {
      Node n = pNodeList.item(i);

      switch (n.getNodeType())
      {
        case Node.ELEMENT_NODE:

                           if (n.getNodeName().equalsIgnoreCase("config"))
                           { myNodeList = n.getChildNodes(); }

                           break;

      }

     }
    // Get all the child nodes of the top level <config> node.

    if (myNodeList == null)
      throw new Exception("NoConfigElement.txt");

    // Loop through each child node; get it.

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      // Each element child is dispatched by case-insensitive name. Unknown names and non-element
      // nodes such as whitespace text and comments are ignored. A block may appear more than once:
      // later blocks overwrite single values, while server, context and notify entries keep
      // accumulating.
      Node n = myNodeList.item(i);

      switch (n.getNodeType())
      {
        case Node.ELEMENT_NODE:

               if (n.getNodeName().equalsIgnoreCase("threads"))
                 parseThreadParms(n);
               else if (n.getNodeName().equalsIgnoreCase("render"))
                 parseRenderParms(n);
               
               else if (n.getNodeName().equalsIgnoreCase("send"))
                 parseSendParms(n);

               else if (n.getNodeName().equalsIgnoreCase("preview"))
                 parsePreviewParms(n);



               else if (n.getNodeName().equalsIgnoreCase("defaults"))
                 parseDefaults(n);

               else if (n.getNodeName().equalsIgnoreCase("jdbc"))
                 parseJDBC(n);
               else if (n.getNodeName().equalsIgnoreCase("crumblet"))
                 parseCrumblet(n);
               else if (n.getNodeName().equalsIgnoreCase("tracker"))
                 parseTracker(n);
               else if (n.getNodeName().equalsIgnoreCase("security"))
                 parseSecurity(n);
               else if (n.getNodeName().equalsIgnoreCase("logging"))
                 parseLoggingParms(n);
               else if (n.getNodeName().equalsIgnoreCase("broadcasts"))
                 parseBroadcastParms(n);

               else if (n.getNodeName().equalsIgnoreCase("memory"))
                 parseMemoryParms(n);
               else if (n.getNodeName().equalsIgnoreCase("contexts"))
                 parseContextParms(n);

               else if (n.getNodeName().equalsIgnoreCase("bounces"))
                 parseBounceParms(n);

               else if (n.getNodeName().equalsIgnoreCase("cleanup"))
                 parseCleanupParms(n);
               else if (n.getNodeName().equalsIgnoreCase("proxy"))
                 parseProxyParms(n);

               else if (n.getNodeName().equalsIgnoreCase("jms"))
                 parseJMS(n);
               else if (n.getNodeName().equalsIgnoreCase("audit"))
                 parseAudit(n);

               else if (n.getNodeName().equalsIgnoreCase("notifyList"))
                 parseNotifyList(n);
               else if (n.getNodeName().equalsIgnoreCase("addNotifyList"))
                 parseAddNotifyList(n);
               else if (n.getNodeName().equalsIgnoreCase("startNotifyList"))
                 parseStartNotifyList(n);
               else if (n.getNodeName().equalsIgnoreCase("finishNotifyList"))
                 parseFinishNotifyList(n);
               else if (n.getNodeName().equalsIgnoreCase("removeNotifyList"))
                 parseRemoveNotifyList(n);
               else if (n.getNodeName().equalsIgnoreCase("cancelNotifyList"))
                 parseCancelNotifyList(n);

               break;


      }

         }

    // A non-blank proxy host publishes proxySet, proxyHost and proxyPort; an unset port is
    // published as "-1". Otherwise only proxySet=false is written, and any proxyHost or proxyPort
    // left from an earlier parse stays in the system properties.
    if (m_proxy != null && m_proxy.trim().length() != 0)
    {
      System.getProperties().put("proxySet", "true");
      System.getProperties().put("proxyHost", m_proxy);
      System.getProperties().put("proxyPort", String.valueOf(m_proxy_port));
    }
    else
      System.getProperties().put("proxySet", "false");



    // Both preview flags are published as "true" or "false". sem.preview_split receives the
    // splitting flag and sem.preview_id_prefix receives the prefixing flag.
    System.getProperties().put("sem.preview_split", Boolean.toString(m_preview_splitting));
    System.getProperties().put("sem.preview_id_prefix", Boolean.toString(m_preview_prefixing));

    System.getProperties().setProperty("sem.inherit-encoding", m_utf8_mode ? "false" : "true");
    
    System.getProperties().setProperty("sem.Content-Transfer-Encoding", m_transfer_encoding);
    
    
    // When the ConcurrentBroadcasts JVM property is set, it overrides rmax. For example,
    // -DConcurrentBroadcasts=4 with rmax 2 in the file makes getBroadcastMax return 4. A
    // non-numeric value has its stack trace printed, and the file's rmax is kept.
    String rmax = System.getProperty("ConcurrentBroadcasts", null);

    if (rmax != null)
    {
      try
      {
        int n = Integer.parseInt(rmax);
        setBroadcastMax(n);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // The bounce delay has a floor of one minute. A configured 30000 becomes 60000, while 120000
    // is left unchanged.
    if (m_auto_check_delay < 60000L)
      m_auto_check_delay = 60000L;

    // The cleanup delay has a floor of five minutes. A configured 60000 becomes 300000.
    if (m_auto_cleanup_delay < 300000L)
      m_auto_cleanup_delay = 300000L;

    //
    // in case we don't have a context block
    // make sure we have at least one - the local context 
    // host
    //

    if (m_contexts.size() == 0)
    {
      // The fallback context names localhost with null user and password, so getExecutionContexts
      // never returns an empty list after a successful parse.
      ContextHostImpl ctxt = new ContextHostImpl("localhost", null, null);
      m_contexts.add(ctxt);
    }


    //
    // make sure we have mail servers
    //

    if (server_list.size() == 0) {
    	// The message is looked up under the NoEmailServers.txt key in
    	// BulkEmailUtils.getProperties. By the time this is thrown, the fields and system
    	// properties have already been changed.
    	throw new Exception(BulkEmailUtils.getProperties().getProperty("NoEmailServers.txt"));
    }

  }

  /**
   * Reads the defaults block, where replyto, mailfrom, from and subject each take the trimmed text
   * of the element's first child.
   */
  private void parseDefaults(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          // An empty element such as <subject/> has no child, so it is skipped and the field stays
          // null. writeXML writes a null value back as an empty element, so the null survives a
          // write-and-read cycle.
          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("replyto"))
          {
            m_replyto = 
            cn.getChildNodes().item(0).getNodeValue();
            m_replyto = m_replyto.trim();
          }

          else if (cn.getNodeName().equalsIgnoreCase("mailfrom"))
          {
            m_mail_from = 
            cn.getChildNodes().item(0).getNodeValue();
            m_mail_from = m_mail_from.trim();
          }

          else if (cn.getNodeName().equalsIgnoreCase("from"))
          {
            m_from = 
            cn.getChildNodes().item(0).getNodeValue();
            m_from = m_from.trim();
          }
          else if (cn.getNodeName().equalsIgnoreCase("subject"))
          {
            m_subject = 
            cn.getChildNodes().item(0).getNodeValue();
            m_subject = m_subject.trim();
          }

          break;

      }

    }

  }

  /**
   * Reads the driver, uri and table values from the jdbc block, each trimmed. Empty elements leave
   * them null.
   */
  private void parseJDBC(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("driver"))
          {
            m_jdbc_driver = 
            cn.getChildNodes().item(0).getNodeValue();
            m_jdbc_driver = m_jdbc_driver.trim();
          }

          else if (cn.getNodeName().equalsIgnoreCase("uri"))
          {
            m_uri = 
            cn.getChildNodes().item(0).getNodeValue();
            m_uri = m_uri.trim();
          }

          else if (cn.getNodeName().equalsIgnoreCase("table"))
          {
            m_table = 
            cn.getChildNodes().item(0).getNodeValue();
            m_table = m_table.trim();
          }

          break;

      }

    }

  }

  /**
   * Only the href child of the crumblet block is read. Its trimmed text becomes the value returned
   * by getCrumbHREF.
   */
  private void parseCrumblet(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("href"))
          {
            m_crumb_engine = 
            cn.getChildNodes().item(0).getNodeValue();
            m_crumb_engine = m_crumb_engine.trim();
          }

          break;

      }

    }

  }

  /**
   * Stores max and min exactly as trimmed text. A value such as "2g" is kept as it is, because no
   * unit or number check happens here.
   */
  private void parseMemoryParms(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("max"))
          {
            m_memory_max = cn.getChildNodes()
            .item(0).getNodeValue();

            m_memory_max = m_memory_max.trim();

          }
          else if (cn.getNodeName().equalsIgnoreCase("min"))
          {
            m_memory_min = cn.getChildNodes()
            .item(0).getNodeValue();

            m_memory_min = m_memory_min.trim();

          }

          break;

      }

    }

  }

  /**
   * Maps the trimmed authorization word to a level, ignoring case. A word other than none, basic
   * or oma leaves the level unchanged, which after initDefaults is SECURITY_NONE.
   */
  private void parseSecurity(Node n)
  {
    String tmp = null;

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("authorization"))
          {
            tmp = cn.getChildNodes().item(0)
            .getNodeValue();

            tmp = tmp.trim();

            if (tmp.equalsIgnoreCase("none"))
              m_security_level = BulkEmailConstants.SECURITY_NONE;
            else if (tmp.equalsIgnoreCase("basic"))
              m_security_level = BulkEmailConstants.SECURITY_BASIC;
            else if (tmp.equalsIgnoreCase("oma"))
              m_security_level = BulkEmailConstants.SECURITY_OMA;
          }

          break;

      }

    }

  }

  /**
   * autocheck is on only for "true" or "on", ignoring case, so "yes" turns it off. The delay is
   * parsed as a long after trimming, and non-numeric text throws NumberFormatException out of
   * parseConfig. The 60000 floor is applied later in parseConfig.
   */
  private void parseBounceParms(Node n)
  {
    String tmp;

    tmp = null;

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("autocheck"))
          {
            tmp = cn.getChildNodes().item(0).getNodeValue();
            tmp = tmp.trim();

            if (tmp.equalsIgnoreCase("true")
            || tmp.equalsIgnoreCase("on"))
              m_auto_check = true;
            else
              m_auto_check = false;
          }

          else if (cn.getNodeName().equalsIgnoreCase("delay"))
          {
            tmp = cn.getChildNodes().item(0)
            .getNodeValue();

            m_auto_check_delay = Long.parseLong(tmp.trim());
          }

          break;

      }

    }

  }

  /**
   * The host is stored trimmed, and the port is parsed with Integer.parseInt after trimming.
   * parseConfig uses both values to set the JVM proxy properties.
   */
  private void parseProxyParms(Node n)
  {
    String tmp;

    tmp = null;

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("host"))
          {
            tmp = cn.getChildNodes().item(0).getNodeValue();
            tmp = tmp.trim();
            m_proxy = tmp;
          }
          else if (cn.getNodeName().equalsIgnoreCase("port"))
          {
            tmp = cn.getChildNodes().item(0).getNodeValue();
            m_proxy_port = Integer.parseInt(tmp.trim());
          }
          break;

      }

    }

  }











  /**
   * storage accepts local or oma, ignoring case, and any other word keeps the current value. rmax
   * is parsed as an int, and a ConcurrentBroadcasts property can replace it later.
   */
  private void parseBroadcastParms(Node n)
  {
    String tmp;

    tmp = null;

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("storage"))
          {
            tmp = cn.getChildNodes().item(0).getNodeValue();
            tmp = tmp.trim();

            if (tmp.equalsIgnoreCase("local"))
              m_storage = BulkEmailConstants.CAMPAIGNS_LOCAL;
            else if (tmp.equalsIgnoreCase("oma"))
              m_storage = BulkEmailConstants.CAMPAIGNS_OMA;
          }

          else if (cn.getNodeName().equalsIgnoreCase("rmax"))
          {
            tmp = cn.getChildNodes().item(0)
            .getNodeValue();

            tmp = tmp.trim();

            m_b_max = Integer.parseInt(tmp);
          }

          break;

      }

    }

  }
  /**
   * Appends the trimmed text of each party child to the general notify list. Empty party elements
   * are skipped, and repeated addresses are kept as separate entries.
   */
  private void parseNotifyList(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("party"))
          {
            String address = 
            cn.getChildNodes().item(0)
            .getNodeValue().trim();

            try
            {
              m_notify_list.add(address);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }

          break;

      }

    }

  }

  /**
   * Appends the trimmed text of each party element to the add-broadcast notify list. Empty party
   * elements are skipped.
   */
  private void parseAddNotifyList(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("party"))
          {
            String address = 
            cn.getChildNodes().item(0)
            .getNodeValue().trim();

            try
            {
              m_add_notify_list.add(address);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }

          break;

      }

    }

  }

  /**
   * Appends the trimmed text of each party element to the cancel-broadcast notify list. Empty
   * party elements are skipped.
   */
  private void parseCancelNotifyList(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("party"))
          {
            String address = cn.getChildNodes().item(0)
            .getNodeValue().trim();

            try
            {
              m_cancel_notify_list.add(address);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }

          break;

      }

    }

  }

  /**
   * Appends the trimmed text of each party element to the remove-broadcast notify list. Empty
   * party elements are skipped.
   */
  private void parseRemoveNotifyList(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("party"))
          {
            String address = cn.getChildNodes().item(0).getNodeValue().trim();

            try
            {
              m_remove_notify_list.add(address);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }

          break;

      }

    }

  }

  /**
   * Appends the trimmed text of each party element to the finish-broadcast notify list. Empty
   * party elements are skipped.
   */
  private void parseFinishNotifyList(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("party"))
          {
            String address = cn.getChildNodes().item(0).getNodeValue().trim();

            try
            {
              m_finish_notify_list.add(address);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }

          break;

      }

    }

  }

  /**
   * Appends the trimmed text of each party element to the start-broadcast notify list. Empty party
   * elements are skipped.
   */
  private void parseStartNotifyList(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("party"))
          {
            String address =  cn.getChildNodes().item(0).getNodeValue().trim();

            try
            {
              m_start_notify_list.add(address);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }

          break;

      }

    }

  }

  /**
   * href sets the tracker URL, from which the link-resolver and opt-out URLs are derived.
   * responseTable sets the table name that getResponseTable returns. Both values are trimmed.
   */
  private void parseTracker(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("href"))
          {
            m_tracker_engine = 
            cn.getChildNodes().item(0).getNodeValue();
            m_tracker_engine = m_tracker_engine.trim();
          }

          else if (cn
          .getNodeName().equalsIgnoreCase("responseTable"))
          {
            m_response_table = 
            cn.getChildNodes().item(0).getNodeValue();
            m_response_table = m_response_table.trim();
          }

          break;

      }

    }

  }

  /**
   * The thread counts are parsed with Integer.parseInt on the raw text, without trimming. An
   * element written as "<staticmax> 20 </staticmax>" therefore throws NumberFormatException.
   */
  private void parseThreadParms(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("contextmax"))
          {
            context_thread_max = Integer
            .parseInt(cn.getChildNodes().item(0)
            .getNodeValue());
          }

          else if (cn.getNodeName().equalsIgnoreCase("staticmax"))
          {
            static_thread_max = Integer
            .parseInt(cn.getChildNodes().item(0)
            .getNodeValue());
          }
          else if (cn.getNodeName().equalsIgnoreCase("spooler"))
          {
        	  m_spooler_threads = Integer
              .parseInt(cn.getChildNodes().item(0)
              .getNodeValue());
        	  
        	  // Passing the count through setSpoolerThreads also publishes it as the
        	  // sem.spooler.threads.max system property.
        	  setSpoolerThreads(m_spooler_threads);
          }

          break;

      }

    }

  }

  /**
   * blocksize is parsed from the untrimmed text, so any surrounding whitespace makes parseInt
   * throw.
   */
  private void parseRenderParms(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("blocksize"))
          {
            render_block_size = Integer
            .parseInt(cn.getChildNodes().item(0)
            .getNodeValue());
          }

          break;

      }

    }

  }

  /**
   * samplesize and timeout are parsed from the untrimmed text. Boolean.valueOf is true only for
   * "true", ignoring case, so "on" or " true " with padding gives false.
   */
  private void parsePreviewParms(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("samplesize"))
          {
            m_previews = Integer
            .parseInt(cn.getChildNodes().item(0)
            .getNodeValue());
          }

          else if (cn.getNodeName().equalsIgnoreCase("timeout"))
          {
            m_preview_timeout = Long
            .parseLong(cn.getChildNodes().item(0)
            .getNodeValue());
          }

          else if (cn.getNodeName().equalsIgnoreCase("prefixing"))
          {
            m_preview_prefixing = 
            Boolean.valueOf(cn.getChildNodes().item(0)
            .getNodeValue());
          }

          else if (cn.getNodeName().equalsIgnoreCase("split_content"))
          {
            m_preview_splitting = 
            Boolean.valueOf(cn.getChildNodes().item(0)
            .getNodeValue());
          }
          break;

      }

    }

  }

  private void parseSendParms(Node n)
  {

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:
        // The emailservers element is handled before the empty-child test below, because its
        // servers are nested elements. Each server child is passed to parseServer.
        if (cn.getNodeName().equalsIgnoreCase("emailservers"))
        {
        	NodeList serversNodeList = cn.getChildNodes();
       	
        	for (int j = 0; j < serversNodeList.getLength(); j++)         	
        	{
        		Node ccn = serversNodeList.item(j);
        		if (ccn.getNodeType() == Node.ELEMENT_NODE)
        		{
        			if (ccn.getNodeName().equalsIgnoreCase("server"))
        			{
        				parseServer(ccn);
        			}
        		}
        		
        	}
        }

        // For an emailservers element, this test normally passes and no name below matches, so
        // nothing further happens to it.
        if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("retrys"))
          {
            m_retrys = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
          }
          else if (cn.getNodeName().equalsIgnoreCase("apply_optouts"))
          {
        	m_apply_optouts = Boolean.valueOf(cn.getChildNodes().item(0).getNodeValue());   
          }
          else if (cn.getNodeName().equalsIgnoreCase("dup_elimination"))
          {
        	m_dup_elimination = Boolean.valueOf(cn.getChildNodes().item(0).getNodeValue());   
          }
          else if (cn.getNodeName().equalsIgnoreCase("mode"))
          {
            // The mode word is compared without trimming. "test" or "simulate" selects simulate
            // mode, "null" selects the null mode, and any other word, including "normal", leaves
            // the current mode.
            String tmp = cn.getChildNodes().item(0).getNodeValue();

            if (tmp.equalsIgnoreCase("test")
            || tmp.equalsIgnoreCase("simulate"))
              m_mode = BulkEmailConstants.SEND_MODE_SIMULATE;
            else if (tmp.equalsIgnoreCase("null"))
              m_mode = BulkEmailConstants.SEND_MODE_NULL;
          }

          else if (cn.getNodeName().equalsIgnoreCase("testdelay"))
          {
            m_delay = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
          }
          else if (cn.getNodeName().equalsIgnoreCase("scheduler"))
          {
            // The scheduler number is parsed from the untrimmed text and stored without any range
            // check.
            m_scheduler = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
          }
          else if (cn.getNodeName().equalsIgnoreCase("utf8"))
          {
        	m_utf8_mode = Boolean.valueOf(cn.getChildNodes().item(0).getNodeValue());   
          }
          else if (cn.getNodeName().equalsIgnoreCase("transfer_encoding"))
          {
        	  // The transfer encoding is taken untrimmed, so whitespace around the text ends up in
        	  // the sem.Content-Transfer-Encoding property.
        	  m_transfer_encoding = cn.getChildNodes().item(0).getNodeValue();
          }

          break;
        

      }

    }

  }

  
  /**
   * Only context children are used, and each one goes to parseContext. Entries accumulate in
   * m_contexts in document order.
   */
  private void parseContextParms(Node n)
  {
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getNodeName().equalsIgnoreCase("context"))
          {
            parseContext(cn);
          }

          break;

      }

    }

  }

  /**
   * Reads three settings from the logging block: audit sets the audit level, level sets the
   * logging level, and echo turns log echoing on.
   */
  private void parseLoggingParms(Node n)
  {

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("audit"))
          {
            // The audit word is compared untrimmed and ignoring case. A value other than all,
            // failures or none keeps the current level.
            if (cn
            .getChildNodes()
            .item(0)
            .getNodeValue()
            .equalsIgnoreCase("all"))
              m_audit = BulkEmailConstants.AUDIT_ALL;
            else if (cn
            .getChildNodes()
            .item(0)
            .getNodeValue()
            .equalsIgnoreCase("failures"))
              m_audit = BulkEmailConstants.AUDIT_FAILURES;
            else if (cn
            .getChildNodes()
            .item(0)
            .getNodeValue()
            .equalsIgnoreCase("none"))
              m_audit = BulkEmailConstants.AUDIT_NONE;
          }

          else if (cn.getNodeName().equalsIgnoreCase("level"))
          {
            // The level is parsed from the untrimmed text and is not checked against the
            // LOGGING_LEVEL constants.
            m_logging_level = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
          }
          else if (cn.getNodeName().equalsIgnoreCase("echo"))
          {
            // Echo can only be switched on here, by "on" or "true" compared untrimmed. Any other
            // text leaves the flag false, as set by initDefaults.
            if (cn.getChildNodes().item(0).getNodeValue().equalsIgnoreCase("on")
            || cn.getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true"))
              m_echo = true;
          }

          break;

      }

    }

  }

  /**
   * Builds mail servers from a server element's type, host, user and password attributes, which
   * are matched ignoring case. Elements with a missing or unrecognised type add nothing.
   */
  private void parseServer(Node n)
  {
    NamedNodeMap myAttrList = n.getAttributes();
    String type = null;
    String host = null;
    String user = null;
    String password = null;

    // getAttributes returns null only for nodes that are not elements, in which case nothing is
    // added.
    if (myAttrList == null)
      return;

    for (int i = 0; i < myAttrList.getLength(); i++)
    {
      Node cn = myAttrList.item(i);
    
      switch (cn.getNodeType())
      {
        case Node.ATTRIBUTE_NODE:

        	if (cn.getNodeName().equalsIgnoreCase("type"))
            type = cn.getNodeValue();
          else if (cn.getNodeName().equalsIgnoreCase("host"))
            host = cn.getNodeValue();
          else if (cn.getNodeName().equalsIgnoreCase("user"))
            user = cn.getNodeValue();
          else if (cn.getNodeName().equalsIgnoreCase("password"))
          {
            password = cn.getNodeValue();
            // The stored password is decoded by SecurityUtils. If decoding throws, the stack trace
            // is printed and the still-encoded text is used as the password.
            try { password = SecurityUtils.decodePassword(password); }
            catch (Exception ignore) { ignore.printStackTrace(); }
          }
          break;

      }

    }

    if (type != null)
    {
    	
    	// An smtp server needs a host and is built from the host alone. The user and password
    	// attributes are not used for this type.
    	if (type.equalsIgnoreCase("smtp"))
    	{
    		if (host != null)
    		{    		
    			SendSMTPServer s = new SendSMTPServer(host);
    			server_list.add(s);
    		}
    	}
    
    	else if (type.equalsIgnoreCase("javamail"))
    	{
    		// Each properties child with at least one property produces its own JavaMailServer
    		// with the same credentials, so two properties blocks yield two servers.
    		NodeList propsNodeList = n.getChildNodes();

    		for (int j = 0; j < propsNodeList.getLength(); j++)         	
    		{
    			Node ccn = propsNodeList.item(j);
        		if (ccn.getNodeType() == Node.ELEMENT_NODE)
        		{
        			if (ccn.getNodeName().equalsIgnoreCase("properties"))
        			{
        				Properties p = parseProperties(ccn);
        				
        				if (p != null && !p.isEmpty())
        				{
        					try
        					{ 
        						JavaMailServer js = new JavaMailServer(p, user, password);
        						server_list.add(js);
        					}
        					catch (NoClassDefFoundError e)
        					{
        						// fall back to a local SMTP server
        						// if JavaMail classes are missing
        						
        						SendSMTPServer s = new SendSMTPServer("localhost");
        						server_list.add(s); 
        					}
        				}
        			}
        		}
        	}
        }
      }
    }

    /**
     * Sets one property from a property element's name and value attributes. A later property with
     * the same name overwrites the earlier one.
     */
    private void parseProperty(Properties p, Node n)
    {
    	NamedNodeMap myAttrList = n.getAttributes();
    	String property = null;
    	String value = null;
       
    	if (myAttrList == null)
    		return;
    
    	for (int i = 0; i < myAttrList.getLength(); i++)
    	{
    		Node cn = myAttrList.item(i);
    		switch (cn.getNodeType())
    		{
    			case Node.ATTRIBUTE_NODE:
                 
    				if (cn.getNodeName().equalsIgnoreCase("name"))
    					property = cn.getNodeValue();
    				else if (cn.getNodeName().equalsIgnoreCase("value"))
                	value = cn.getNodeValue();
    				break;
    		}
    	}

    	// Both attributes must be present. Properties.setProperty rejects a null key or value with
    	// a NullPointerException, which propagates out of parseConfig.
    	p.setProperty(property, value);
    	
    }


    /**
     * Reads the jms block. All values are trimmed, and the password is stored as written, with no
     * decoding. writeXML also writes it without encoding, so it round-trips unchanged.
     */
    private void parseJMS(Node n)
    {
    	NodeList myNodeList = n.getChildNodes();

    	for (int i = 0; i < myNodeList.getLength(); i++)
    	{
    		Node cn = myNodeList.item(i);

    		switch (cn.getNodeType())
    		{
    		case Node.ELEMENT_NODE:

    			if (cn.getChildNodes().item(0) == null)
    				break;

    			if (cn.getNodeName().equalsIgnoreCase("enabled"))
    			{
    				// Unlike the other switches in this class, enabled must be exactly "true",
    				// case-sensitive, after trimming. "True" or "on" leaves JMS disabled.
    				if (cn.getChildNodes().item(0).getNodeValue().trim().equals("true"))
    					m_jms_enabled = true;
    				else
    					m_jms_enabled = false;
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("factory"))
    			{
    				m_jms_factory = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jms_factory = m_jms_factory.trim();
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("topic"))
    			{
    				m_jms_topic = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jms_topic = m_jms_topic.trim();
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("queue"))
    			{
    				m_jms_queue = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jms_queue = m_jms_queue.trim();
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("uri"))
    			{
    				m_jms_uri = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jms_uri = m_jms_uri.trim();
    			}
    			else if (cn.getNodeName().equalsIgnoreCase("context"))
    			{
    				m_jndi_context = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jndi_context = m_jndi_context.trim();
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("user"))
    			{
    				m_jms_user = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jms_user = m_jms_user.trim();
    			}
    			else if (cn.getNodeName().equalsIgnoreCase("password"))
    			{
    				m_jms_password = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_jms_password = m_jms_password.trim();
    			}

    		}
    	}
    }

    /**
     * Reads the audit database block, with every value trimmed.
     */
    private void parseAudit(Node n)
    {
    	NodeList myNodeList = n.getChildNodes();

    	for (int i = 0; i < myNodeList.getLength(); i++)
    	{
    		Node cn = myNodeList.item(i);

    		switch (cn.getNodeType())
    		{
    		case Node.ELEMENT_NODE:

    			if (cn.getChildNodes().item(0) == null)
    				break;

    			if (cn.getNodeName().equalsIgnoreCase("driver"))
    			{
    				m_audit_driver = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_audit_driver = m_audit_driver.trim();
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("uri"))
    			{
    				m_audit_uri = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_audit_uri = m_audit_uri.trim();
    			}

    			else if (cn.getNodeName().equalsIgnoreCase("user"))
    			{
    				m_audit_user = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_audit_user = m_audit_user.trim();
    			}
    			else if (cn.getNodeName().equalsIgnoreCase("password"))
    			{
    				m_audit_password = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_audit_password = m_audit_password.trim();
    				// The password is decoded after trimming. If decoding fails, the trace is
    				// printed and the encoded text is kept, mirroring writeXML, which encodes it.
    				try { m_audit_password = SecurityUtils.decodePassword(m_audit_password); }
    				catch (Exception ignore) { ignore.printStackTrace(); }
    			}
    			else if (cn.getNodeName().equalsIgnoreCase("table"))
    			{
    				m_audit_table = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_audit_table = m_audit_table.trim();
    			}
    			else if (cn.getNodeName().equalsIgnoreCase("connection"))
    			{
    				m_audit_connection = 
    					cn.getChildNodes().item(0).getNodeValue();
    				m_audit_connection = m_audit_connection.trim();
    			}
    			else if (cn.getNodeName().equalsIgnoreCase("unique"))
    			{
    				String unique = 
    					cn.getChildNodes().item(0).getNodeValue();
    				unique = unique.trim();
    				// Boolean.valueOf gives true only for "true", ignoring case. Any other word
    				// turns unique audit tables off.
    				m_unique_audit_tables = Boolean.valueOf(unique);
    			}
    		}
    	}
    }

  /**
   * Collects name/value pairs from the property children. It never returns null, but it may return
   * an empty Properties, which parseServer treats as no server.
   */
  private Properties parseProperties(Node n)
  {
    Properties props = new Properties();
    
    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getNodeName().equalsIgnoreCase("property"))
             parseProperty(props, cn);

          break;

     }

    }

    return props;
  }

  /**
   * Adds a ContextHostImpl only when a host attribute is present. The user and password may stay
   * null, and repeated hosts are added again.
   */
  private void parseContext(Node n)
  {
    NamedNodeMap myAttrList = n.getAttributes();
    String user = null;
    String host = null;
    String pass = null;

    if (myAttrList == null)
      return;

    for (int i = 0; i < myAttrList.getLength(); i++)
    {
      Node cn = myAttrList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ATTRIBUTE_NODE:

          if (cn.getNodeName().equalsIgnoreCase("user"))
          {
            user = cn.getNodeValue();
          }

          else if (cn.getNodeName().equalsIgnoreCase("host"))
          {
            host = cn.getNodeValue();
          }

          else if (cn.getNodeName().equalsIgnoreCase("password"))
          {
            pass = cn.getNodeValue();
          }

          break;

      }

     }

    if (host != null)
    {
      ContextHostImpl ctxt = new ContextHostImpl(host, user, pass);

      m_contexts.add(ctxt);
    }

  }

  /**
   * autocleanup is on only for "true" or "on". The delay goes through Integer.parseInt, so it is
   * limited to 2147483647 ms before being widened to long. The 300000 floor is applied later in
   * parseConfig.
   */
  private void parseCleanupParms(Node n)
  {
    String tmp;

    tmp = null;

    NodeList myNodeList = n.getChildNodes();

    for (int i = 0; i < myNodeList.getLength(); i++)
    {
      Node cn = myNodeList.item(i);

      switch (cn.getNodeType())
      {
        case Node.ELEMENT_NODE:

          if (cn.getChildNodes().item(0) == null)
            break;

          if (cn.getNodeName().equalsIgnoreCase("autocleanup"))
          {
            tmp = cn.getChildNodes().item(0).getNodeValue();
            tmp = tmp.trim();

            if (tmp.equalsIgnoreCase("true")
            || tmp.equalsIgnoreCase("on"))
              m_auto_cleanup = true;
            else
              m_auto_cleanup = false;
          }

          else if (cn.getNodeName().equalsIgnoreCase("delay"))
          {
            tmp = cn.getChildNodes().item(0)
            .getNodeValue();

            m_auto_cleanup_delay = Integer.parseInt(tmp.trim());
          }

          break;

      }

    }

  }

	public int getStaticMaxThreads() { return static_thread_max; }
	public int getContextMaxThreads() { return context_thread_max; }
	public int getRenderBlockSize() { return render_block_size; }
	/**
	 * This returns the live Vector, so callers that add or remove servers change what writeXML
	 * emits. After a refresh, the Vector is a different object.
	 */
	public Vector getEmailServers() { return server_list; }

	public int getPreviews() { return m_previews; }
	public int getSendRetrys() { return m_retrys; }
	public int getAuditLevel() { return m_audit; }
	public String getCrumbHREF() { return m_crumb_engine; }
	public String getTrackerHREF() { return m_tracker_engine; }
	public String getJDBCDriver() { return m_jdbc_driver; }
	public String getJDBCUri() { return m_uri; }
	public String getJDBCDefaultTable() { return m_table; }
	public String getResponseTable() { return m_response_table; }
	public String getDefaultSubject() { return m_subject; }
	public String getDefaultReplyTo() { return m_replyto; }
	public String getDefaultFrom()    { return m_from; }
	public String getDefaultMailFrom()    { return m_mail_from; }
	public int getSecurityLevel() { return m_security_level; }
	
	public void setSecurityLevel(int level) { m_security_level = level; }


	public int getLoggingLevel() { return m_logging_level; }
	public boolean echoLog() { return m_echo; }
	public int getBroadcastStorage() { return m_storage; }
	public int getSendMode() { return m_mode; }
	public int getTestDelay() { return m_delay; }
	public String getMaxMemory() { return m_memory_max; }
	public String getMinMemory() { return m_memory_min; }
	/**
	 * This returns the live context Vector. Like the server list, it is replaced by initDefaults
	 * on refresh.
	 */
	public Vector getExecutionContexts() { return m_contexts; }
	public int getServerMode() { return m_server_mode; }

	public void setContextMaxThreads(int v) { context_thread_max = v; }
	public void setStaticMaxThreads(int v) { static_thread_max = v; }
	public void setRenderBlockSize(int v) { render_block_size = v; }
	/**
	 * The given Vector becomes the server list as it is. writeXML expects every element to be a
	 * SendServer.
	 */
	public void setEmailServers(Vector servers) { server_list = servers; }

	public void setPreviews(int v) { m_previews = v; }
	public void setSendRetrys(int v) { m_retrys = v; }
	public void setAuditLevel(int v) { m_audit = v; }
	/**
	 * Changing either href clears the cached self id, so the next getSelfId call computes it
	 * again.
	 */
	public void setCrumbHREF(String href) { m_self_id = -1; m_crumb_engine = href; }
	public void setTrackerHREF(String href) { m_self_id = -1; m_tracker_engine = href; }
	public void setJDBCDriver(String driver) { m_jdbc_driver = driver; }
	public void setJDBCUri(String uri) { m_uri = uri; }
	public void setJDBCDefaultTable(String table) { m_table = table; }
	public void setResponseTable(String table) { m_response_table = table; }
	public void setDefaultSubject(String subject) { m_subject = subject; }
	public void setDefaultReplyTo(String replyTo) { m_replyto = replyTo; }
	public void setDefaultFrom(String from) { m_from = from; }
	public void setDefaultMailFrom(String from) { m_mail_from = from; }
	public void setLoggingLevel(int level) { m_logging_level = level; }
	public void setBroadcastStorage(int method)	{ m_storage = method; }
	public void setLogEcho(boolean v) { m_echo = v; }
	public void setSendMode(int mode) { m_mode = mode; }
	public void setTestDelay(int delay) { m_delay = delay; }
	public void setExecutionContexts(Vector ctxts) { m_contexts = ctxts; }

  /**
   * Rereads config.xml into this object. Because initDefaults runs first, a missing file or a
   * parse failure leaves the fields at their defaults or partly parsed, and the exception
   * propagates to the caller.
   */
  public void refresh() throws Exception
  {
    // reset all values to defaults
    initDefaults();

    File appHome = BulkEmailUtils.getConfigDir();
    String configFile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"config.xml");

    FileInputStream fstream = new FileInputStream(configFile);

    Document doc;
    try { doc = BulkEmailUtils.parseXML(fstream); }
    finally { fstream.close(); }

    // initDefaults has just replaced both Vectors, so these calls only empty the new ones. Vectors
    // previously returned to callers are not affected.
    server_list.clear();
    server_list.trimToSize();

    m_contexts.clear();
    m_contexts.trimToSize();

    parseConfig(doc);
  }

  public void setMaxMemory(String max) { m_memory_max = max; }
  public void setMinMemory(String min) { m_memory_min = min; }
  public void setAutoCleanup(boolean v) { m_auto_cleanup = v; }
  public boolean getAutoCleanup() { return m_auto_cleanup; }
  public void setAutoCleanupDelay(long v) { m_auto_cleanup_delay = v; }
  public long getAutoCleanupDelay() { return m_auto_cleanup_delay; }

  /**
   * Writes a Config object as config file XML to the given stream
   * @param config Config object to be written
   */
  public static void writeXML(BulkEmailServerConfig config, PrintWriter fstream)
  {

	  // Writes the blocks in an order and under names that parseConfig accepts. Only values passed
	  // through BulkEmailUtils.escape are escaped; the rest go out as they are.
	  fstream.write( "<!-- \n" );
    fstream.write( "\n");
    fstream.write( "SAS E-mail Marketing Server Config File \n");
    fstream.write( "\n");
    fstream.write( "--> \n");
    fstream.write( " \n ");
    fstream.write( "<config> \n");
    fstream.write( "\n");
    fstream.write( " <!--  \n");
    fstream.write( " \n");
    fstream.write( "\t\tMemory options. Global.\n");
    fstream.write( "\t \n");
    fstream.write( "\t--> \n");
    fstream.write( "\t \n");
    fstream.write( "\t<memory> \n");
    fstream.write( "\t\t<min>");
    fstream.write( config.getMinMemory() );
    fstream.write( "</min> \n");
    fstream.write( "\t\t<max>");
    fstream.write( config.getMaxMemory() );
    fstream.write( "</max> \n");
    fstream.write( "\t</memory> \n");
    fstream.write( "\t \n");
    fstream.write( "    <!-- \n");
    fstream.write( " \n");
    fstream.write( "        Broadcast preview options. Controller\n");
    fstream.write( "      \n");
    fstream.write( "    --> \n");
    fstream.write( "  \n");
    fstream.write( "    <preview> \n");
    fstream.write( "      <samplesize>");
    fstream.write( new Integer(config.getPreviews()).toString() );
    fstream.write( "</samplesize> \n");
    // Timeout, splitting and prefixing are written as a long and as "true" or "false".
    // parsePreviewParms reads these forms back unchanged.
    fstream.write( "      <timeout>" + config.getPreviewTimeout() + "</timeout> \n");
    fstream.write( "      <split_content>" + config.getPreviewSplitting() +"</split_content> \n");
    fstream.write( "      <prefixing>" +config.getPreviewPrefixing() + "</prefixing> \n");

    fstream.write( "    </preview> \n");
    fstream.write( "  \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Server thread options for execution contexts. \n");
    fstream.write( "        provided by this server. Global. \n");
    fstream.write( "         \n");
    fstream.write( "    --> \n");
    fstream.write( "     \n");
    fstream.write( "    <threads> \n");
    fstream.write( "      <contextmax>");
    fstream.write( new Integer(config.getContextMaxThreads()).toString() );
    fstream.write( "</contextmax> \n");
 
    // getSpoolerThreads also republishes sem.spooler.threads.max as it returns the count.
    fstream.write( "      <spooler>");
    fstream.write( new Integer(config.getSpoolerThreads()).toString() );
    fstream.write( "</spooler> \n");
 
    fstream.write( "      <staticmax>");
    fstream.write( new Integer(config.getStaticMaxThreads()).toString() );
    fstream.write( "</staticmax> \n");
    
    fstream.write( "    </threads> \n");
    fstream.write( " \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Dynamic broadcast render options. Controller.\n");
    fstream.write( "         \n");
    fstream.write( "    --> \n");
    fstream.write( "     \n");
    fstream.write( "    <render> \n");
    fstream.write( "      <blocksize>");
    fstream.write( new Integer(config.getRenderBlockSize()).toString() );
    fstream.write( "</blocksize> \n");
    fstream.write( "    </render> \n");
    fstream.write( " \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Server send options. Global. \n");
    fstream.write( "         \n");
    fstream.write( "    -->  \n");
    fstream.write( "     \n");
    fstream.write( "    <send> \n");
    // The scheduler number and the two switches are written as plain text. parseSendParms reads
    // them back with parseInt and Boolean.valueOf.
    fstream.write( "<scheduler>" + config.getScheduler() + "</scheduler>\n");
    fstream.write( "<dup_elimination>" + config.getDuplicationElimination() + "</dup_elimination>\n");
    fstream.write( "<apply_optouts>" + config.getOptOutApplication() + "</apply_optouts>\n");
    fstream.write( "        <retrys>");
    fstream.write( new Integer(config.getSendRetrys()).toString() );
    fstream.write( "</retrys> \n");
    fstream.write( "        <mode>");

    // Send mode 3 is written as "test" and mode 2 as "null". Every other mode is written as
    // "normal", which the reader treats as keeping mode 1.
    if (config.getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE)
      fstream.write( "test" );
    else if (config.getSendMode() == BulkEmailConstants.SEND_MODE_NULL)
      fstream.write( "null" );
    else
      fstream.write( "normal" );

    fstream.write( "</mode> \n");
    fstream.write( "        <testdelay>");
    fstream.write( new Integer(config.getTestDelay()).toString() );
    fstream.write( "</testdelay> \n");
    fstream.write( "     \n");
    
    fstream.write( "\t<emailservers> \n");

    for (int j = 0; j < config.getEmailServers().size(); j++)
    {
    	// Every entry is written as type "javamail", whatever its class, together with its server
    	// properties. When the file is read back, an entry whose properties are empty is dropped
    	// by parseServer.
    	SendServer   server = (SendServer)config.getEmailServers().get(j);
    	Properties   p      = server.getServerProperties();
    	String       u      = server.getUserid();
    	String       pass   = server.getPassword();

    	// handle escaping of weird chars 
    	

    	u = BulkEmailUtils.escape(u);
    	
    	// The password is encoded before it is written. If encoding throws, the trace is printed
    	// and the password is written unencoded.
    	try { pass = SecurityUtils.encodePassword(pass); }
    		catch (Exception ignore) { ignore.printStackTrace(); }
    	
    	// When the user or the properties are null, no user or password attributes are written, so
    	// the reread server has null credentials.
    	if (u == null || p == null)
    	{
    		
    	fstream.write("\t\t<server type=\"javamail\">\n");
    	
    	}
    	else
    	{
    		
    	    fstream.write("\t\t<server type=\"javamail\" user=\"" + u + "\" password=\"" + pass +"\">\n");
    	    	
    	}
    	
    	fstream.write("\t\t\t<properties>\n");
    	
    	// With null properties, an empty enumeration is used, so the loop body and p.getProperty
    	// are never reached.
    	Enumeration e = (p != null) ? p.keys() : new Properties().keys();
    	
    	while (e.hasMoreElements())
    	{
    		String pn = (String)e.nextElement();
    		String value = p.getProperty(pn);
    	
    		// Property names and values are escaped before they are written into the attributes. The reader
    		// passes each pair straight to Properties.setProperty.
    		fstream.write("\t\t\t\t<property name=\"" + BulkEmailUtils.escape(pn) + "\" value=\"" + BulkEmailUtils.escape(value) + "\"/>\n");
    	}
    	
    	fstream.write("\t\t\t</properties>\n");
    	fstream.write("\t\t</server>\n");
    	    	
    }


    fstream.write( "\t</emailservers> \n");
    fstream.write( "         \n");

    // utf8 goes out as "true" or "false", and the transfer encoding goes out unescaped, both
    // inside the send block.
    fstream.write(  "    <utf8>" + config.getUTF8Mode() + "</utf8>\n");
    fstream.write( "    <transfer_encoding>" + config.getTransferEncoding() + "</transfer_encoding>\n");
    
    fstream.write( "    </send>  \n");
    fstream.write( "     \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Default server values. Controller.\n");
    fstream.write( "         \n");
    fstream.write( "    --> \n");
    fstream.write( "     \n");
    fstream.write( "    <defaults> \n");
    fstream.write( "       <replyto>");

    // A null default becomes an empty element, which parseDefaults skips, so the value reads back
    // as null.
    if (config.getDefaultReplyTo() != null)
    fstream.write( BulkEmailUtils.escape(config.getDefaultReplyTo()) );

    fstream.write( "</replyto> \n");
    fstream.write( "       <mailfrom>");

    if (config.getDefaultMailFrom() != null)
    fstream.write( BulkEmailUtils.escape(config.getDefaultMailFrom()) );

    fstream.write( "</mailfrom> \n");
    fstream.write( "       <from>");

    if (config.getDefaultFrom() != null)
    fstream.write( BulkEmailUtils.escape(config.getDefaultFrom()) );

    fstream.write( "</from> \n");
    fstream.write( "       <subject>");

    if (config.getDefaultSubject() != null)
    fstream.write( BulkEmailUtils.escape(config.getDefaultSubject()) );

    fstream.write( "</subject> \n");
    fstream.write( "    </defaults> \n");
    fstream.write( " \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Default JDBC options. Controller. \n");
    fstream.write( "         \n");
    fstream.write( "    --> \n");
    fstream.write( "     \n");
    fstream.write( "    <jdbc> \n");
    fstream.write( "       <driver>");

    if (config.getJDBCDriver() != null)
    fstream.write( config.getJDBCDriver() );

    fstream.write( "</driver> \n");
    fstream.write( "       <uri>");

    if (config.getJDBCUri() != null)
    fstream.write( BulkEmailUtils.escape(config.getJDBCUri()) );

    fstream.write( "</uri> \n");
    fstream.write( "       <table>");

    if (config.getJDBCDefaultTable() != null)
    fstream.write( config.getJDBCDefaultTable() );

    fstream.write( "</table> \n");
    fstream.write( "    </jdbc> \n");
    fstream.write( " \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Crumblet options. A web server has to be configured \n");
    fstream.write( "        for the crumblet tracking.  Global.             \n");
    fstream.write( "     --> \n");
    fstream.write( " \n");
    fstream.write( "    <crumblet> \n");
    fstream.write( "      <href>");

    if (config.getCrumbHREF() != null)
    fstream.write( BulkEmailUtils.escape(config.getCrumbHREF()) );

    fstream.write( "</href> \n");
    fstream.write( "    </crumblet>        \n");
    fstream.write( "     \n");
    fstream.write( "    <!-- \n");
    fstream.write( "     \n");
    fstream.write( "        Tracker options. A web server has to be configured \n");
    fstream.write( "        for the link tracking.   Global.      \n");
    fstream.write( "     -->       \n");
    fstream.write( "     \n");
    fstream.write( "   <tracker> \n");
    fstream.write( "      <href>");

    if (config.getTrackerHREF() != null)
    fstream.write( BulkEmailUtils.escape(config.getTrackerHREF()) );

    fstream.write( "</href> \n");
    fstream.write( "      <responseTable>");

    if (config.getResponseTable() != null)
    fstream.write( config.getResponseTable() );

    fstream.write( "</responseTable> \n");
    fstream.write( "    </tracker> \n");
    fstream.write( " \n");
    fstream.write( "\t <!-- \n");
    fstream.write( "     \n");
    fstream.write( "       Security Options. \n");
    fstream.write( "\t    \n");
    fstream.write( "     -->   \n");
    fstream.write( "  \t \n");
    fstream.write( "\t <security> \n");

    // Any level other than SECURITY_BASIC or SECURITY_OMA is written as "none".
    String security = "none";

    switch (config.getSecurityLevel())
    {
      case BulkEmailConstants.SECURITY_BASIC:

                                       security = "basic";
                                       break;
      case BulkEmailConstants.SECURITY_OMA:
                                       security = "oma";
                                       break;

      default:
                                       security = "none";
                                       break;


    }

    fstream.write( "\t\t<authorization>" + security + "</authorization> \n");

    fstream.write( "\t </security> \n");
    fstream.write( "\t  \n");
    fstream.write( "\t <!-- \n");
    fstream.write( "     \n");
    fstream.write( "       Logging Options. Controller.\n");
    fstream.write( "\t    \n");
    fstream.write( "     -->   \n");
    fstream.write( "  \t \n");
    fstream.write( "\t <logging> \n");
    fstream.write( "\t\t<audit>");

    // If the audit level matches none of the three constants, the element is left empty. On reread
    // it is skipped and the level stays AUDIT_NONE.
    if (config.getAuditLevel() == BulkEmailConstants.AUDIT_ALL)
      fstream.write( "all" );
    else if (config.getAuditLevel() == BulkEmailConstants.AUDIT_NONE)
      fstream.write( "none" );
    else if (config.getAuditLevel() == BulkEmailConstants.AUDIT_FAILURES)
      fstream.write( "failures" );

    fstream.write( "</audit> \n");
    fstream.write( "\t\t<level>");

    // Only the three LOGGING_LEVEL constants produce text. Any other level leaves the element
    // empty, and the reader then keeps its default.
    if (config.getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL1)
      fstream.write( "1" );
    else if (config.getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL2)
      fstream.write( "2" );
    else if (config.getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
      fstream.write( "3" );

    fstream.write( "</level> \n");
    fstream.write( "\t\t<echo>");

    // Echo is written as "on" or "off". parseLoggingParms turns echo on for "on" and leaves it off
    // for "off".
    if (config.echoLog() == true)
      fstream.write( "on" );
    else
      fstream.write( "off" );

    fstream.write( "</echo>\t \n");
    fstream.write( "\t </logging> \n");
    fstream.write( "\t  \n");
    fstream.write( "\t  <!-- \n");
    fstream.write( "     \n");
    fstream.write( "       Broadcast Options. Controller.\n");
    fstream.write( "\t    \n");
    fstream.write( "     -->   \n");
    fstream.write( "  \t \n");
    fstream.write( "\t <broadcasts> \n");
    // Storage is always written as local, regardless of getBroadcastStorage, so a reread always
    // gives CAMPAIGNS_LOCAL.
    fstream.write( "\t\t<storage>local</storage> \n");

    fstream.write( "\t\t<rmax>" + config.getBroadcastMax() + "</rmax> \n");

    fstream.write( "\t </broadcasts> \n");
    fstream.write( " \n");
    fstream.write( "      <!-- \n");
    fstream.write( " \n");
    fstream.write( "         Execution contexts available for use on the execution grid. Controller. \n");
    fstream.write( " \n");
    fstream.write( "        --> \n");
    fstream.write( " \n");
    fstream.write( "         <contexts> \n");

    // Only the host of each context is written, unescaped. Users and passwords are not saved, so
    // reread contexts have null credentials.
    for (int j = 0; j < config.getExecutionContexts().size(); j++)
    {
    	BulkEmailServerContextHost contextHost = (BulkEmailServerContextHost) config.getExecutionContexts().get(j);
    	fstream.write( "              <context host=\"");
    	fstream.write( contextHost.getHost() );
    	fstream.write( "\"/> \n");
    }

    fstream.write( "         </contexts> \n");
    fstream.write( "     \n");
    fstream.write( "\t<!-- \n");
    fstream.write( "   \n");
    fstream.write( "       Bounce block. \n");
    fstream.write( "    \n");
    fstream.write( "    -->  \n");
    fstream.write( "   \n");
    fstream.write( "    <bounces>  \n");
    fstream.write( " \n");
    fstream.write( "       <autocheck>");

    if (config.getBounceAutoCheck() == true)
      fstream.write( "true" );
    else
      fstream.write( "false" );

    fstream.write( "</autocheck> \n");

    fstream.write( "       <delay>");
    // The delay is written as a long. The reader's 60000 floor applies again on the next load.
    fstream.write( new Long(config.getBounceAutoCheckDelay()).toString() );
    fstream.write( "</delay> \n " );
    fstream.write("      \n");
    fstream.write("    </bounces>\n");


    fstream.write("    \n");
    fstream.write("\t<!-- \n");
    fstream.write("    \n");
    fstream.write("       Cleanup block. \n");
    fstream.write("      \n");
    fstream.write("    -->  \n");
    fstream.write(" \n");
    fstream.write("    <cleanup>  \n");
    fstream.write(" \n");

    // The cleanup delay is written as a long, but parseCleanupParms reads it with
    // Integer.parseInt, so it must fit in an int.
    fstream.write("       <autocleanup>" + (config.getAutoCleanup() ? "true" : "false") + "</autocleanup> \n");

    fstream.write("       <delay>" + config.getAutoCleanupDelay() + "</delay> \n");
    fstream.write("  \n");
    fstream.write("    </cleanup>  \n\n");


    fstream.write("\t<!-- \n");
    fstream.write("    \n");
    fstream.write("       Proxy block. \n");
    fstream.write("      \n");
    fstream.write("    -->  \n");
    fstream.write(" \n");
    fstream.write("    <proxy>  \n");
    fstream.write(" \n");
    // A null or blank proxy host becomes an empty element, which reads back as no proxy. The port
    // is written even when it is -1.
    fstream.write("       <host>" + (config.getProxyHost() != null ? config.getProxyHost() : "") + "</host> \n");
    fstream.write("       <port>" + config.getProxyPort() + "</port> \n");
    fstream.write("  \n");
    fstream.write("    </proxy>  \n");

    fstream.write("    <!-- \n");
    fstream.write(" \n");
    fstream.write("\tJMS queue/topic to publish response information into.\n");
    fstream.write(" \n");
    fstream.write("\t--> \n");
    fstream.write("\t<jms> \n");


    // Enabled is written as lower-case true or false, which matches the exact comparison in
    // parseJMS.
    if (config.getJmsEnabled() == true)
      fstream.write("\t\t<enabled>true</enabled>\n");
    else
      fstream.write("\t\t<enabled>false</enabled>\n");

    // Only the JMS uri is escaped. The other JMS values, including the password, are written as
    // stored.
    fstream.write("\t\t<factory>" + config.getJmsFactory() + "</factory>\n");
    fstream.write("\t\t<queue>" + config.getJmsQueue() + "</queue>\n");
    fstream.write("\t\t<topic>" + config.getJmsTopic() + "</topic>\n");
    fstream.write("\t\t<uri>" + BulkEmailUtils.escape(config.getJmsUri()) + "</uri>\n");
    fstream.write("\t\t<context>" + config.getJndiContext() + "</context>\n");
    fstream.write("\t\t<user>" + config.getJmsUser() + "</user>\n");
    fstream.write("\t\t<password>" + config.getJmsPassword() + "</password>\n");


    fstream.write("\t</jms> \n");
    fstream.write("  \n");
    fstream.write("    <!-- \n");
    fstream.write(" \n");
    fstream.write("\tWhere to write broadcast audit table. \n");
    fstream.write(" \n");
    fstream.write("\t--> \n");
    fstream.write("\t<audit> \n");
    fstream.write("\t\t<table>" + config.getAuditTable() + "</table>\n");
    fstream.write("\t\t<driver>" + config.getAuditDriver() + "</driver>\n");
    fstream.write("\t\t<uri>" + config.getAuditUri() + "</uri>\n");
    fstream.write("\t\t<user>" + config.getAuditUser() + "</user>\n");

    // The audit password is encoded here and decoded by parseAudit. If encoding fails, the trace
    // is printed and the plain text is written.
    String p = config.getAuditPassword();

    try { p = SecurityUtils.encodePassword(p); } catch (Exception ignore) { ignore.printStackTrace(); }

    fstream.write("\t\t<password>" + p + "</password>\n");
    fstream.write("\t\t<connection>" + config.getAuditConnectionName() + "</connection>\n");
    fstream.write("\t\t<unique>" + config.getUniqueAuditTables() + "</unique>\n");
    fstream.write("\t</audit> \n");
    fstream.write("     \n");
    fstream.write("    <!-- \n");
    fstream.write("     \n");
    fstream.write("        Notify e-mail list for scheduling events\n");
    fstream.write("         \n");
    fstream.write("    --> \n");
    fstream.write("     \n");

    fstream.write("\t\t\t<notifyList>\n");

    // Each entry is written through toString, and blank entries are skipped. The value is wrapped
    // in newlines and tabs, which the reader's trim removes.
    Vector nlist = config.getNotificationList();

    for (int j = 0; j < nlist.size(); j++)
    {
    	String v = nlist.get(j).toString();

    	if (v != null && v.trim().length() != 0)
    	{
    		fstream.write("\t\t\t\t<party>\n");
    		fstream.write( v );
    		fstream.write("\t\t\t\t</party>\n");
    	}

    }

    fstream.write("\t\t\t</notifyList>\n");

    fstream.write("  \n");
    fstream.write("    <!-- \n");
    fstream.write("     \n");
    fstream.write("        Notify e-mail list for add broadcast scheduling events\n");
    fstream.write("         \n");
    fstream.write("    --> \n");
    fstream.write("     \n");

    fstream.write("\t\t\t<addNotifyList>\n");

    // The add-broadcast list is written the same way: blank entries are skipped and the rest are
    // padded.
    Vector alist = config.getAddNotifyList();

    for (int j = 0; j < alist.size(); j++)
    {
    	String v = alist.get(j).toString();

    	if (v != null && v.trim().length() != 0)
    	{
    		fstream.write("\t\t\t\t<party>\n");
    		fstream.write( v );
    		fstream.write("\t\t\t\t</party>\n");
    	}

    }

    fstream.write("\t\t\t</addNotifyList>\n");

    fstream.write("  \n");
    fstream.write("    <!-- \n");
    fstream.write("     \n");
    fstream.write("        Notify e-mail list for start broadcast scheduling events\n");
    fstream.write("         \n");
    fstream.write("    --> \n");
    fstream.write("     \n");

    fstream.write("\t\t\t<startNotifyList>\n");

    // The start-broadcast list is written the same way.
    Vector slist = config.getStartNotifyList();

    for (int j = 0; j < slist.size(); j++)
    {
    	String v = slist.get(j).toString();

    	if (v != null && v.trim().length() != 0)
    	{
    		fstream.write("\t\t\t\t<party>\n");
    		fstream.write( v );
    		fstream.write("\t\t\t\t</party>\n");
    	}

    }

    fstream.write("\t\t\t</startNotifyList>\n");

    fstream.write("  \n");
    fstream.write("    <!-- \n");
    fstream.write("     \n");
    fstream.write("        Notify e-mail list for finish broadcast scheduling events\n");
    fstream.write("         \n");
    fstream.write("    --> \n");
    fstream.write("     \n");

    fstream.write("\t\t\t<finishNotifyList>\n");

    // The finish-broadcast list is written the same way.
    Vector flist = config.getFinishNotifyList();

    for (int j = 0; j < flist.size(); j++)
    {
    	String v = flist.get(j).toString();

    	if (v != null && v.trim().length() != 0)
    	{
    		fstream.write("\t\t\t\t<party>\n");
    		fstream.write( v );
    		fstream.write("\t\t\t\t</party>\n");
    	}

    }

    fstream.write("\t\t\t</finishNotifyList>\n");

    fstream.write("  \n");
    fstream.write("    <!-- \n");
    fstream.write("     \n");
    fstream.write("        Notify e-mail list for cancel broadcast scheduling events\n");
    fstream.write("         \n");
    fstream.write("    --> \n");
    fstream.write("     \n");

    fstream.write("\t\t\t<cancelNotifyList>\n");

    // The cancel-broadcast list is written the same way.
    Vector clist = config.getCancelNotifyList();

    for (int j = 0; j < clist.size(); j++)
    {
    	String v = clist.get(j).toString();

    	if (v != null && v.trim().length() != 0)
    	{
    		fstream.write("\t\t\t\t<party>\n");
    		fstream.write( v );
    		fstream.write("\t\t\t\t</party>\n");
    	}

    }

    fstream.write("\t\t\t</cancelNotifyList>\n");

    fstream.write("  \n");
    fstream.write("    <!-- \n");
    fstream.write("     \n");
    fstream.write("        Notify e-mail list for remove broadcast scheduling events\n");
    fstream.write("         \n");
    fstream.write("    --> \n");
    fstream.write("     \n");


    fstream.write("\t\t\t<removeNotifyList>\n");


    // The remove-broadcast list is written last, just before the closing config tag.
    Vector rlist = config.getRemoveNotifyList();

    for (int j = 0; j < rlist.size(); j++)
    {
    	String v = rlist.get(j).toString();

    	if (v != null && v.trim().length() != 0)
    	{
    		fstream.write("\t\t\t\t<party>\n");
    		fstream.write( v );
    		fstream.write("\t\t\t\t</party>\n");
    	}

    }

    fstream.write("\t\t\t</removeNotifyList>\n");



    fstream.write("  \n");
    fstream.write( "</config> \n");

  }

  /**
   * Replaces config.xml in the configuration directory with the XML form of the given config. It
   * does not reload this or any other object; refresh must be called for that.
   */
  public static void write(BulkEmailServerConfig config) throws Exception
  {

	    File cfgDir = BulkEmailUtils.getConfigDir();

	    String configFile = BulkEmailUtils.joinPath(cfgDir.getAbsolutePath(),"config.xml");

	    // FileOutputStream truncates the file as soon as it opens, so an exception thrown part-way
	    // through writeXML leaves a partial file.
	    OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(configFile), "UTF-8");

	    PrintWriter fstream        = new PrintWriter(w);

	    try
	    {
	    // The prolog declares utf-8, which matches the encoding of the OutputStreamWriter.
	    fstream.println("<?xml version='1.0' encoding='utf-8'?>");

	    writeXML(config, fstream);
	    }
	    finally
	    {
	    // PrintWriter records I/O errors instead of throwing them, so write reports only
	    // exceptions from opening the file or from finding the directory. Closing the PrintWriter
	    // also closes w.
	    fstream.close();
	    w.close();
	    }


  }

  public void setBounceAutoCheck(boolean v) { m_auto_check = v; }
  public boolean getBounceAutoCheck() { return m_auto_check; }
  public void setBounceAutoCheckDelay(long v) { m_auto_check_delay = v; }
  public long getBounceAutoCheckDelay() { return m_auto_check_delay; }
  public void setBroadcastMax(int v) { m_b_max = v; }
  public int getBroadcastMax() { return m_b_max; }
  public void setProxyPort(int v) { m_proxy_port = v; }
  public int getProxyPort() { return m_proxy_port ; }
  public void setProxyHost(String h) { m_proxy = h; }
  
  /**
   * A blank host is reported as null, which writeXML then writes as an empty host element.
   */
  public String getProxyHost()
  {
    if (m_proxy != null && m_proxy.trim().length() != 0)
      return m_proxy;
    else return null;
  }
  public void setPreviewTimeout(long v) { m_preview_timeout = v; }
  public long getPreviewTimeout() { return m_preview_timeout; }
  
  public void setPort(int v) { m_port = v; }
  public int getPort() { return m_port; }


  /**
   * The JMS setters ignore null, so passing null keeps the previous value.
   */
  public void setJmsFactory(String v) { if (v != null)  m_jms_factory = v; }
  public void setJmsQueue(String v) { if (v != null) m_jms_queue = v; }
  public void setJmsEnabled(boolean v) { m_jms_enabled = v; }
  public boolean getJmsEnabled() { return m_jms_enabled; }
  public void setJmsTopic(String v) { if (v != null) m_jms_topic = v; }
  public String getJmsFactory() { return m_jms_factory; }
  public String getJmsQueue() { return m_jms_queue; }
  public String getJmsTopic() { return m_jms_topic; }
  public void setJmsUri(String v) { if (v != null) m_jms_uri = v; }
  public String getJmsUri() { return m_jms_uri; }
  public void setJndiContext(String v) { if (v != null) m_jndi_context = v; }
  public String getJndiContext() { return m_jndi_context; }
  public void setJmsUser(String v) { if (v != null) m_jms_user = v; }
  public String getJmsUser() { return m_jms_user; }
  public void setJmsPassword(String v) { if (v != null) m_jms_password = v; }
  public String getJmsPassword() { return m_jms_password; }

  public String getAuditDriver() { return m_audit_driver; }
  public String getAuditUri() { return m_audit_uri; }
  public String getAuditPassword() { return m_audit_password; }
  public String getAuditConnectionName() { return m_audit_connection; }
  public String getAuditUser() { return m_audit_user; }
  public String getAuditTable() { return m_audit_table; }

  public void setAuditDriver(String v) { if (v != null) m_audit_driver = v; }
  public void setAuditUri(String v) { if (v != null) m_audit_uri = v; }
  public void setAuditPassword(String v) { if (v != null) m_audit_password = v; }
  public void setAuditConnectionName(String v) { if (v != null)  m_audit_connection = v; }
  public void setAuditUser(String v) { if (v != null) m_audit_user = v; }
  public void setAuditTable(String v) { if (v != null) m_audit_table = v; }

  private int m_spooler_threads = 10;
  
  /**
   * Stores the count and publishes it as the sem.spooler.threads.max system property for code that
   * reads it from there.
   */
  public void setSpoolerThreads(int max) 
  {
	  m_spooler_threads = max;
	  
	  System.getProperties().setProperty("sem.spooler.threads.max", Integer.toString(max));
	  
  }
  
  /**
   * Each call republishes the system property, so writeXML and other readers also refresh it.
   */
  public int getSpoolerThreads() 
  { 
	  System.getProperties().setProperty("sem.spooler.threads.max", Integer.toString(m_spooler_threads));
	  return m_spooler_threads; 
  }

  /**
   * The system property is inverted relative to the flag: true publishes "false" and false
   * publishes "true".
   */
  public void setUTF8Mode(boolean value) 
  { 
	m_utf8_mode = value; 
	System.getProperties().setProperty("sem.inherit-encoding", m_utf8_mode ? "false" : "true");
  }
  
  public boolean getUTF8Mode() 
  { return m_utf8_mode; }
  
  /**
   * Only the field is updated. The sem.Content-Transfer-Encoding property is set from it in the
   * constructor and in parseConfig.
   */
  public void setTransferEncoding(String value)
  {
	  m_transfer_encoding = value;
		    	
  }
  
  public String getTransferEncoding() 
  { return m_transfer_encoding; }
  
	
  /**
   * The last "redir" is replaced; for example
   * ".../redir" becomes ".../get". If no tracker href is configured, the NullPointerException is
   * caught, printed, and "" is returned.
   */
  public String getLinkResolverHREF() { try
	  { return m_tracker_engine.replaceFirst("redir(?!.*redir)", "get"); }
	  catch (Exception e) { e.printStackTrace(); return "" ; }
  }
  
  public String getOptOutServletHREF() 
  { try { return m_tracker_engine.replaceFirst("redir(?!.*redir)", "optout"); } catch (Exception e) { return ""; } }
  
  //
  //
  // opt out application to broadcasts
  //
  //
  
  boolean m_apply_optouts = false;
  
  /**
   * This is written to send/apply_optouts and reset to false by initDefaults.
   */
  public void setOptOutApplication(boolean v) { m_apply_optouts = v; }
  
  public boolean getOptOutApplication() { return m_apply_optouts; }
  
  
  // 
  //
  // unique audit tables
  //
  //
  
  private boolean m_unique_audit_tables = false;
  
  /**
   * This flag is written to audit/unique and read back with Boolean.valueOf.
   */
  public boolean getUniqueAuditTables() { return m_unique_audit_tables; }
  public void setUniqueAuditTables(boolean v) { m_unique_audit_tables = v; }
  
  /**
   * The preview splitting flag defaults to true here. initDefaults does not reset it, so a refresh
   * without a split_content element keeps its current value.
   */
  private boolean m_preview_splitting = true;
  
  public boolean getPreviewSplitting() { return m_preview_splitting; }
  public void setPreviewSplitting(boolean v) { m_preview_splitting = v; }
  
  /**
   * The preview prefixing flag also defaults to true and is not reset by initDefaults.
   */
  private boolean m_preview_prefixing = true;
  
  public boolean getPreviewPrefixing() { return m_preview_prefixing; }
  public void setPreviewPrefixing(boolean v) { m_preview_prefixing = v; } 
  
  /**
   * This is read from send/dup_elimination and reset to false by initDefaults.
   */
  private boolean m_dup_elimination = false;
  
  public void setDuplicateElimination(boolean v) { m_dup_elimination = v; }
  public boolean getDuplicationElimination() { return m_dup_elimination; }
  
  /**
   * This uses the same default, 2, as initDefaults. It is written to send/scheduler.
   */
  private int m_scheduler = 2;
  
  public int getScheduler() { return m_scheduler; }
  public void setScheduler(int type) { m_scheduler = type; }
  
  // notification list(s)
  
  public Vector getNotificationList() { return m_notify_list; }
  /**
   * The list setters install the given Vector as it is. writeXML calls toString on each element
   * and skips blank results.
   */
  public void setNotificationList(Vector v) { m_notify_list = v; }
  // start
  public void setStartNotifyList(Vector v) { m_start_notify_list = v; }
  public Vector getStartNotifyList() { return m_start_notify_list; }
  // add
  public void setAddNotifyList(Vector v) { m_add_notify_list = v; }
  public Vector getAddNotifyList() { return m_add_notify_list; }
  // finish
  public void setFinishNotifyList(Vector v) { m_finish_notify_list = v; }
  public Vector getFinishNotifyList() { return m_finish_notify_list; }
  // cancel
  public void setCancelNotifyList(Vector v) { m_cancel_notify_list = v; }
  public Vector getCancelNotifyList() { return m_cancel_notify_list; }
  // remove
  public void setRemoveNotifyList(Vector v) { m_remove_notify_list = v; }
  public Vector getRemoveNotifyList() { return m_remove_notify_list; }

  // server identification
  
  public long getSelfId()
	{
		// The WebPublicationServer system property, when set, replaces the canonical hostname as
		// the host used to compute the id.
		String host = System.getProperties().getProperty("WebPublicationServer", m_hostname);

		if (m_self_id == -1)
		{
			// The id is computed only while the cache holds -1. If BulkEmailUtils.getSelfId itself
			// returns -1, every later call computes it again.
			m_self_id = BulkEmailUtils.getSelfId(this, host, m_port);
			
			return m_self_id;
		}
		else 
		{
			return m_self_id;			
		}

	}

}
