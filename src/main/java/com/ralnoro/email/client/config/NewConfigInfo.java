package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerContextHost;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.servlets.config.ConfigurationInfo;
import com.ralnoro.email.servlets.config.WarUpdater;

import java.util.Vector;

/**
 * A helper to capture and store configuration information
 **/
@SuppressWarnings({"rawtypes", "unchecked"})
public class NewConfigInfo 
{

	/** Constructor */
	public NewConfigInfo()
	{
	}

	// Declared before m_warInfo on purpose: field initializers run in textual order, so the
	// WarUpdater built below receives this instance rather than null.
	private ConfigurationInfo m_servlet_info = new ConfigurationInfo();

	/** The license file */
	private java.io.File licenseFile = null;

	/** A temporary holding stream for the license */
	private java.io.FileInputStream lockstream = null;
	
	/** The number of times sending an email message should be retried. */
	private int send_retries = 10;
	
	/** Send mode. 3 = Test Mode, any other value is Normal Mode. */
	private int send_mode = 0;

	/** If in test mode, the delay between messages */
	private int send_testDelay = 10;

	/** A Vector of SendServer objects */
	private Vector email_servers = new Vector();

	private String jdbc_driver = "";

	private String jdbc_URI = "";

	private String jdbc_table = "";

	private String subject = "";

	private String from = "";

	private String mail_from = "";
	
	private String reply_to = "";
	
	private int preview_sampleSize = 1;
	
	private int render_blockSize = 250;
	
	private String crumb_href = "";
	
	private String tracker_href = "";
	
	private String tracker_responseTable = "";

	private int spooler_max = 10;

	private int logging_audit = 0;

	private int logging_level = 0;

	private boolean logging_echo = false;
	
	private int thread_contextMax = 1;

	/** The total allowed static threads. */
	private int thread_staticMax = 1;

	/** The list of BulkEmailServerContextHost execution context hosts */
	private Vector contexts = new Vector();
	
	private boolean m_jms_enabled = false;

	private String m_jms_factory = "";
	
	private String m_jms_topic = "";
	
	private String m_jms_queue = "";
	
	private String m_jms_uri = "";
	
	private String m_jndi_context = "";
	
	private String m_jms_user = "";
	
	private String m_jms_password = "";
	
	private String m_audit_table = "";
	
	private String m_audit_driver = "";
	
	private String m_audit_user = "";
	
	private String m_audit_pasword = "";
	
	private String m_audit_connection = "";
	
	private String m_audit_uri = "";
	
	private String m_audit_password = "";
	
	/** Load the properties needed for message outputs */
	private java.util.Properties m_props = EmailServerClientUtils.getProperties();

	/** If true, the bounce processor should be used */
	private boolean autocheck_bounces = false;

	/** The bounce delay ("monitor rate" or "sleep time. Or whatever you call it."). Default: 10 minutes */
	private long bounce_delay = 10 * 60000;

	// Preview timeout in milliseconds; the default is 60000, one minute.
	private long m_preview_timeout = 60000;

	private String m_proxy_host = "";
	
	// -1 is the default when no proxy port has been set.
	private int m_proxy_port = -1;

	private int m_security_level = 11;
	
	// Shares m_servlet_info with getServletConfig, so changes made through either reference are
	// visible to both.
	private WarUpdater m_warInfo = new WarUpdater(m_servlet_info);

	/** Is the bounce processor logic on? */
	public boolean getAutocheckBounces()
	{
		return autocheck_bounces;
	}

	/** Turn on/off the bounce processing logic */
	public void setAutocheckBounces(boolean autocheck)
	{
		autocheck_bounces = autocheck;
	}

	/** Get the bounce delay - the time in milliseconds between executions of the bounce processor */
	public long getBounceDelay()
	{
		return bounce_delay;
	}

	/** Set the bounce delay - the time in milliseconds between executions of the bounce processor */
	public void setBounceDelay(int delay)
	{
		bounce_delay = delay;
	}

	/** Get the maximum number of SpoolerThreads the internal spooler *should* have */
	public int getSpoolerThreads()
	{
		return spooler_max;
	}

	/** Set the maximum number of SpoolerThreads the internal spooler *should* have */
	public void setSpoolerThreads(int max)
	{
		spooler_max = max;
	}

	/** Set the logging level for auditing */
	public void setLoggingAudit(int audit)
	{
		logging_audit = audit;
	}

	/** Get the logging level for auditing */
	public int getLoggingAudit()
	{
		return logging_audit;
	}

	/** Set the logging level for logging */
	public void setLoggingLevel(int level)
	{
		logging_level = level;
	}

	/** Get the logging level for logging */
	public int getLoggingLevel()
	{
		return logging_level;
	}

	/** Set if logs should be echoed to standard output */
	public void setLoggingEcho(boolean echo)
	{
		logging_echo = echo;
	}

	/** Should logs be echoed to standard output? */
	public boolean getLoggingEcho()
	{
		return logging_echo;
	}

	/** Set the maximum number of dynamic (Context) threads allowed */
	public void setThreadContextMax(int max)
	{
		thread_contextMax = max;
	}

	/** Get the maximum number of allowed dynamic (Context) threads */
	public int getThreadContextMax()
	{
		return thread_contextMax;
	}

	/** Set the maximum number of allowed static (Default) threads */
	public void setThreadStaticMax(int max)
	{
		thread_staticMax = max;
	}

	/** Get the maximum number of allowed static (Default) threads */
	public int getThreadStaticMax()
	{
		return thread_staticMax;
	}
	
	/** Set the Vector of execution context hosts */
	public void setContexts(Vector hosts)
	{
		contexts = hosts;
	}

	/** Get the Vector of execution context hosts */
	public Vector getContexts()
	{
		return contexts;
	}

	/** Set the size of the preview sample size */
	public void setPreviewSampleSize(int size)
	{
		preview_sampleSize = size;
	}

	/** get the size of the preview sample size */
	public int getPreviewSampleSize()
	{
		return preview_sampleSize;
	}

	/** Set the number of messages that constitutes rendering a block of email messages */
	public void setRenderBlockSize(int size)
	{
		render_blockSize = size;
	}

	/** get the number of messages that constitutes rendering a block of email messages */
	public int getRenderBlockSize()
	{
		return render_blockSize;
	}

	/** Set the crumb HREF for tracking */
	public void setCrumbHref(String href)
	{
		crumb_href = href;
	}

	/** Get the crumb HREF for tracking */
	public String getCrumbHref()
	{
		return crumb_href;
	}

	/** Set the tracker HREF for tracking */
	public void setTrackerHref(String href)
	{
		tracker_href = href;
	}

	/** Get the tracker HREF for tracking */
	public String getTrackerHref()
	{
		return tracker_href;
	}

	/** Set the Response Table name for tracking */
	public void setTrackerResponseTable(String table)
	{
		tracker_responseTable = table;
	}

	/** Get the Response Table name for tracking */
	public String getTrackerResponseTable()
	{
		return tracker_responseTable;
	}

	/** Set the number of times sending an email message should be retried. */
	public void setSendRetries(int retries)
	{
		send_retries = retries;
	}

	/** Get the number of times sending an email message should be retried. */
	public int getSendRetries()
	{
		return send_retries;
	}

	// Milliseconds, as shown by the division by 1000 in getSummaryText.
	public void setPreviewTimeout(long v)
	{
		m_preview_timeout = v;
	}
	
	public long getPreviewTimeout()
	{
		return m_preview_timeout;
	}

	/** Set the send mode. 
	 * @param mode 3 = Test Mode, any other value is Normal Mode. 
	 */
	public void setSendMode(int mode)
	{
		send_mode = mode;
	}

	/** Get the send mode. 3 = Test Mode, any other value is Normal Mode. 
	 */
	public int getSendMode()
	{
		return send_mode;
	}

	/** if in test mode, the delay between messages
	 * @param delay Delay between messages
	 */
	public void setSendTestDelay(int delay)
	{
		send_testDelay = delay;
	}

	/** If in test mode, get the delay between messages */
	public int getSendTestDelay()
	{
		return send_testDelay;
	}

	/** Set the Vector of SendServer Objects (email servers) */
	public void setEmailServer(Vector servers)
	{
		email_servers = servers;
	}

	/** get the Vector of SendServer Objects (email servers) */
	public Vector getEmailServers()
	{
		return email_servers;
	}

	public void setJDBCdriver(String driver)
	{
		jdbc_driver = driver;
	}

	public String getJDBCdriver()
	{
		return jdbc_driver;
	}

	public void setJDBCURI(String uri)
	{
		jdbc_URI = uri;
	}

	public String getJDBCURI()
	{
		return jdbc_URI;
	}

	public void setJDBCtable(String dataSource)
	{
		jdbc_table = dataSource;
	}

	public String getJDBCtable()
	{
		return jdbc_table;
	}

	public void setSubject(String subj)
	{
		subject = subj;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}
	
	public void setProxyHost(String v)
	{
		m_proxy_host = v;
	}
	
	public String getProxyHost()
	{
		return m_proxy_host;
	}

	public void setProxyPort(int v)
	{
		m_proxy_port = v;
	}
	
	public void setSecurityLevel(int v)
	{
		m_security_level = v;
	}

	public int getProxyPort()
	{
		return m_proxy_port;
	}

	public String getFrom()
	{
		return from;
	}

	public void setReplyTo(String to)
	{
		reply_to = to;
	}

	public String getReplyTo()
	{
		return reply_to;
	}

	public void setMailFrom(String from)
	{
		mail_from = from;
	}

	public String getMailFrom()
	{
		return mail_from;
	}

	// Builds a readable summary from localized text in m_props. A key missing from the properties
	// makes getProperty return null, which string concatenation appends as the text "null".
	public String getSummaryText()
	{
		String summary = "";
		summary += m_props.getProperty("ConfigSummary.SendSetup.txt");
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.Retries.txt", Integer.toString(send_retries));
		// The test delay is shown only in test mode (send_mode 3). Every other mode value is
		// reported as normal mode.
		if (send_mode == 3)
		{
			summary += m_props.getProperty("ConfigSummary.SendModeTest.txt");
			summary += EmailServerClientUtils.formatMessage("ConfigSummary.TestDelay.txt", Long.toString(send_testDelay));
		}
		else
		{
			summary += m_props.getProperty("ConfigSummary.SendModeNormal.txt");
		}

		summary += m_props.getProperty("ConfigSummary.EmailServers.txt");
		// Each element must be a SendServer, otherwise the cast throws ClassCastException. An
		// empty Vector leaves just the heading, and a null Vector throws NullPointerException.
		for(int i = 0; i < email_servers.size(); i++)
		{
			SendServer s = (SendServer) email_servers.get(i);
			java.util.Properties p = s.getServerProperties();
			// Only the mail.smtp.host entry of each server is listed.
			summary += EmailServerClientUtils.formatMessage("ConfigSummary.EmailServer.txt", p.getProperty("mail.smtp.host"));
		}

		summary += m_props.getProperty("ConfigSummary.Dynamic.txt");
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.SampleSize.txt", Integer.toString(preview_sampleSize));
		// Stored in milliseconds and shown in whole seconds, truncated. For example, the default
		// 60000 shows as 60 and 1500 shows as 1.
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.PreviewTimeout.txt", Long.toString(m_preview_timeout / 1000));
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.RenderSize.txt", Integer.toString(render_blockSize));

		summary += m_props.getProperty("ConfigSummary.Contexts.txt");
		// Each element must be a BulkEmailServerContextHost. An empty Vector lists no hosts.
		for(int i = 0; i < contexts.size(); i++)
		{
			BulkEmailServerContextHost c = (BulkEmailServerContextHost)contexts.get(i);
			summary += EmailServerClientUtils.formatMessage("ConfigSummary.Context.txt", c.getHost());
		}

		summary += m_props.getProperty("ConfigSummary.Tracking.txt");
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.Crumb.txt", crumb_href);
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.Tracker.txt", tracker_href);
		
		summary += m_props.getProperty("ConfigSummary.Logging.txt");
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.AuditLevel.txt", Integer.toString(logging_audit));
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.LoggingLevel.txt", Integer.toString(logging_level));
		if (logging_echo)
		{
			summary += m_props.getProperty("ConfigSummary.EchoOn.txt");
		}
		else
		{
			summary += m_props.getProperty("ConfigSummary.EchoOff.txt");
		}
		
		summary += m_props.getProperty("ConfigSummary.Threading.txt");
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.MaxDynamic.txt", Integer.toString(thread_contextMax));
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.MaxStatic.txt", Integer.toString(thread_staticMax));
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.MaxSpooler.txt", Integer.toString(spooler_max));

		summary += m_props.getProperty("ConfigSummary.BounceMgr.txt");
		if (autocheck_bounces)
		{
			summary += m_props.getProperty("ConfigSummary.BounceMgrOn.txt");
			// Stored in milliseconds and shown in whole minutes, truncated. For example, the
			// default 600000 shows as 10 and 90000 shows as 1.
			summary += EmailServerClientUtils.formatMessage("ConfigSummary.BounceDelay.txt", Long.toString(bounce_delay / 60000));
		}
		else
		{
			summary += m_props.getProperty("ConfigSummary.BounceMgrOff.txt");
		}

		summary += m_props.getProperty("ConfigSummary.JMS.txt"); 

		if(m_jms_enabled)
			summary += m_props.getProperty("ConfigSummary.JMSEnabledTrue.txt"); 
		else
			summary += m_props.getProperty("ConfigSummary.JMSEnabledFalse.txt"); 
			
		// Only the JMS user id goes into the summary; the JMS password is never written to it.
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.JNDIContext.txt", m_jndi_context); 
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.JMSuri.txt", m_jms_uri); 
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.JMSQueue.txt", m_jms_queue); 
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.JMSTopic.txt", m_jms_topic); 
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.JMSFactory.txt", m_jms_factory); 
		summary += EmailServerClientUtils.formatMessage("ConfigSummary.JMSUserid.txt", m_jms_user); 

		return summary;
	}

	/** Feed the parts of this object to the passed in configuration object
	 */
	public void updateConfigObject(BulkEmailServerConfig c)
	{
		c.setBounceAutoCheck(this.autocheck_bounces);
		c.setBounceAutoCheckDelay(this.bounce_delay);
		c.setPreviewTimeout(this.m_preview_timeout);
		c.setPreviews(this.preview_sampleSize);
		c.setRenderBlockSize(this.render_blockSize);
		c.setExecutionContexts(this.contexts);
		c.setDefaultFrom(this.from);
		c.setDefaultMailFrom(this.mail_from);
		c.setDefaultReplyTo(this.reply_to);
		c.setDefaultSubject(this.subject);
		c.setJDBCDefaultTable(this.jdbc_table);
		c.setJDBCDriver(this.jdbc_driver);
		c.setJDBCUri(this.jdbc_URI);
		c.setAuditLevel(this.logging_audit);
		c.setLogEcho(this.logging_echo);
		c.setLoggingLevel(this.logging_level);
		c.setSendMode(this.send_mode);
		c.setSendRetrys(this.send_retries);
		c.setTestDelay(this.send_testDelay);
		c.setEmailServers(this.email_servers);
		c.setStaticMaxThreads(thread_staticMax);
		c.setContextMaxThreads(thread_contextMax);
		c.setCrumbHREF(crumb_href);
		c.setTrackerHREF(tracker_href);
		c.setResponseTable(tracker_responseTable);		
		c.setSecurityLevel(m_security_level);
		c.setProxyHost(m_proxy_host);
		c.setProxyPort(m_proxy_port);

		c.setJmsEnabled(m_jms_enabled);
		c.setJmsFactory(m_jms_factory);
		c.setJmsTopic(m_jms_topic);
		c.setJmsQueue(m_jms_queue);
		c.setJmsUri(m_jms_uri);
		c.setJndiContext(m_jndi_context);
		c.setJmsUser(m_jms_user);
		c.setJmsPassword(m_jms_password);

		c.setAuditTable(m_audit_table);
		c.setAuditDriver(m_audit_driver);
		c.setAuditUser(m_audit_user);
		c.setAuditPassword(m_audit_pasword);
		c.setAuditConnectionName(m_audit_connection);
		c.setAuditUri(m_audit_uri);
		c.setAuditPassword(m_audit_password);
		c.setSpoolerThreads(this.spooler_max);
		c.setPreviewPrefixing(m_preview_prefixing);
		c.setPreviewSplitting(m_preview_splitting);
		c.setDuplicateElimination(m_dup_elimination);
		c.setUniqueAuditTables(m_unique_audit_tables);
	}

	/** get the values of the fields int the passed in configuration object into this object. */
	public void syncConfigObject(BulkEmailServerConfig c)
	{
		this.autocheck_bounces = c.getBounceAutoCheck();
		this.bounce_delay = c.getBounceAutoCheckDelay();
		this.preview_sampleSize = c.getPreviews();
		this.m_preview_timeout = c.getPreviewTimeout();
		this.render_blockSize = c.getRenderBlockSize();
		this.contexts = c.getExecutionContexts();
		this.from = c.getDefaultFrom();
		this.mail_from = c.getDefaultMailFrom();
		this.reply_to = c.getDefaultReplyTo();
		this.subject = c.getDefaultSubject();
		this.jdbc_table = c.getJDBCDefaultTable();
		this.jdbc_driver = c.getJDBCDriver();
		this.jdbc_URI = c.getJDBCUri();
		this.logging_audit = c.getAuditLevel();
		this.logging_echo = c.echoLog();
		this.logging_level = c.getLoggingLevel();
		this.send_mode = c.getSendMode();
		this.send_retries = c.getSendRetrys();
		this.send_testDelay = c.getTestDelay();
		this.email_servers = c.getEmailServers();
		this.thread_staticMax = c.getStaticMaxThreads();
		this.thread_contextMax = c.getContextMaxThreads();
		this.crumb_href = c.getCrumbHREF();
		this.tracker_href = c.getTrackerHREF();
		this.tracker_responseTable = c.getResponseTable();
		this.m_security_level = c.getSecurityLevel();
		this.m_proxy_host = c.getProxyHost();
		this.m_proxy_port = c.getProxyPort();
		
		this.m_jms_enabled = c.getJmsEnabled();
		this.m_jms_factory = c.getJmsFactory();
		this.m_jms_topic = c.getJmsTopic();
		this.m_jms_queue = c.getJmsQueue();
		this.m_jms_uri = c.getJmsUri();
		this.m_jndi_context = c.getJndiContext();
		this.m_jms_user = c.getJmsUser();
		this.m_jms_password = c.getJmsPassword();

		this.m_audit_table = c.getAuditTable();
		this.m_audit_driver = c.getAuditDriver();
		this.m_audit_user = c.getAuditUser();
		this.m_audit_pasword = c.getAuditPassword();
		this.m_audit_connection = c.getAuditConnectionName();
		this.m_audit_uri = c.getAuditUri();
		this.m_audit_password = c.getAuditPassword();
		this.m_preview_prefixing = c.getPreviewPrefixing();	
		this.m_preview_splitting = c.getPreviewSplitting();
		this.m_dup_elimination = c.getDuplicationElimination();
		this.m_unique_audit_tables = c.getUniqueAuditTables();	
		this.spooler_max = c.getSpoolerThreads();
	}

	// Opens the file and keeps the stream open until getLicenseFile closes it. If opening fails,
	// the stack trace is printed, lockstream is left null and the file reference is still stored.
	public void setLicenseFile(java.io.File f)
	{
		licenseFile = f;
		try{
			lockstream = new java.io.FileInputStream(f);
		}catch(Exception e)
		{
			lockstream = null;
			e.printStackTrace();
		}
	}

	/** Get the file chosen as the license file */
	public java.io.File getLicenseFile()
	{
		// Every call releases the stream opened by setLicenseFile. Later calls find lockstream
		// null and just return the same file. A failure while closing is printed and otherwise
		// ignored.
		if(lockstream != null)
		{
			try{
				lockstream.close();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		lockstream = null;
		return licenseFile;
	}

	public void setJmsEnabled(boolean v)
	{
		m_jms_enabled = v;
	}

	// Null is ignored and the previous value kept, so these fields stay non-null when set through
	// their setters. This applies to all the JMS and audit string setters.
	public void setJmsFactory(String v)
	{
		if (v != null) m_jms_factory = v;
	}

	public void setJmsQueue(String v)
	{
		if (v != null) m_jms_queue = v;
	}

	public void setJmsTopic(String v)
	{
		if (v != null) m_jms_topic = v;
	}


	public boolean getJmsEnabled()
	{
		return m_jms_enabled;
	}

	public String getJmsFactory()
	{
		return m_jms_factory;
	}

	public String getJmsQueue()
	{
		return m_jms_queue; 
	}

	public String getJmsTopic()
	{
		return m_jms_topic;
	}

	public void setJmsUri(String v)
	{
		if (v != null) m_jms_uri = v;
	}

	public String getJmsUri()
	{
		return m_jms_uri;		
	}

	public void setJndiContext(String v)
	{
		if(v != null) m_jndi_context  = v;
	}

	public String getJndiContext()
	{
		return m_jndi_context;
	}

	public void setJmsUser(String v)
	{
		if (v != null) m_jms_user = v;
	}

	public String getJmsUser()
	{
	   	return m_jms_user;
	}

   	public void setJmsPassword(String v)
   	{
		if (v != null) m_jms_password = v;
	}

	public String getJmsPassword()
	{
		return m_jms_password;
	}



/** Get the audit JDBC driver */
public String getAuditDriver()
{
	return m_audit_driver;
}

/** Get the audit database connection URI, if appropriate */
public String getAuditUri()
{
	return m_audit_uri;
}

/** Get the audit database connection password, if appropriate */
public String getAuditPassword()
{
	return m_audit_password;
}

/** Get the audit connection name */
public String getAuditConnectionName()
{
	return m_audit_connection;
}

/** Get the audit connection user name */
public String getAuditUser()
{
	return m_audit_user;
}

/** Get the audit data source table used */
public String getAuditTable()
{
	return m_audit_table;
}


/** Set the audit JDBC driver */
public void setAuditDriver(String v)
{
	// Null is ignored, so the previous value, initially "", is kept.
	if (v != null) m_audit_driver = v;
}

/** Set the audit database connection URI, if appropriate */
public void setAuditUri(String v)
{
	if (v != null) m_audit_uri = v;
}

/** Set the audit database connection password, if appropriate */
public void setAuditPassword(String v)
{
	if (v != null) m_audit_password = v;
}

/** Set the audit connection name */
public void setAuditConnectionName(String v)
{
	if (v != null) m_audit_connection = v;
}

/** Set the audit database connection userid, if appropriate */
public void setAuditUser(String v)
{
	if (v != null) m_audit_user = v;
}

/** Set the  audit data source table */
public void setAuditTable(String v)
{
	if (v != null) m_audit_table = v;
}

// Defaults to true, as does m_preview_prefixing.
private boolean m_preview_splitting = true;
public boolean getPreviewSplitting()
{
	return m_preview_splitting;
}
public void setPreviewSplitting(boolean v)
{
	m_preview_splitting = v;
}
private boolean m_preview_prefixing = true;
public boolean getPreviewPrefixing()
{
	return m_preview_prefixing;
}	
private boolean m_dup_elimination = false;

public void setDuplicateElimination(boolean v)
{
	m_dup_elimination = v;
}
public boolean getDuplicationElimination()
{
	return m_dup_elimination;
}
public void setPreviewPrefixing(boolean v)
{
	m_preview_prefixing = v;
}	

private boolean m_unique_audit_tables = false;
public boolean getUniqueAuditTables()
{
	return m_unique_audit_tables;
}
public void setUniqueAuditTables(boolean v)
{
	m_unique_audit_tables = v;
}

public ConfigurationInfo getServletConfig()
{
	return m_servlet_info;
}

private boolean m_config_servlets = false;
// Only reports the flag set by setConfigureServlets; nothing else in this class reads it.
public boolean configureServlets()
{
	return m_config_servlets;	
}

public void setConfigureServlets(boolean value)
{
	m_config_servlets = value;	
}

   public WarUpdater getTrackingWarUpdater()
   {
   	return m_warInfo;
   }
// Null until setTinyMCE is called, unlike the string fields above, which start as "".
private String m_tiny_mce = null;
   public void setTinyMCE(String file)
   {
   	m_tiny_mce = file;
   }
   public String getTinyMCE()
   {
   	return m_tiny_mce;
   }

}
