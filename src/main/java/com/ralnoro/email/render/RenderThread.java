/*
 * Runs one XSLT transform on its own thread, reading XML from an input stream and writing the
 * result to an output stream. The stylesheet comes either as a ready Transformer or as an XSL
 * stream that is compiled when run starts. Setters fill string fields before start. run passes
 * those fields, link variants derived from the tracker, and every entry of the variables
 * Properties to the stylesheet as parameters. After a successful transform, run closes both
 * streams and nulls them along with the transformer, so an instance serves one transform.
 */
package com.ralnoro.email.render;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Threaded transformer class
 * 
 */
public class RenderThread extends Thread {

	private static Log log = LoggingService.getInstance().getLog(RenderThread.class);
	/**
	 * Volatile, so a value set from another thread is seen by getLatestEmail callers; run never
	 * reads it.
	 */
	private volatile String latestEmail = null;
	private InputStream m_xslstream = null;
	private OutputStream m_outstream = null;
	private InputStream m_instream = null;
	private String m_crumblet = "";
	private String m_tracker = "";
	private String m_aol_tracker = "";
	private String m_sms_gateway = "";
	/**
	 * Stays "response" unless setResponseTable is given a non-null value.
	 */
	private String m_rtable = "response";
	private Transformer m_transformer = null;
	BulkEmailServerLog m_plog = null;
	Properties m_props = null;
	String m_host = null;
	String m_moniker = "";
	String m_appid = "";
	String m_jid = "";
	/**
	 * Each entry becomes a stylesheet parameter when run executes.
	 */
	Properties m_vars = new Properties();

	/**
	 * The given transformer is used as-is and m_xslstream stays null, so initTransformer is never
	 * reached. m_host stays null if the local host lookup fails.
	 */
	public RenderThread(java.io.InputStream instream, Transformer transformer, java.io.OutputStream outstream, BulkEmailServerLog plog) {
		this.m_props = RenderUtils.getProperties();
		this.m_outstream = outstream;
		this.m_instream = instream;
		this.m_transformer = transformer;
		this.m_plog = plog;
		try {
			java.net.InetAddress localhost = java.net.InetAddress.getLocalHost();
			m_host = localhost.getCanonicalHostName();
		} catch (Exception ie) {
		}

	}

	/**
	 * The stylesheet is compiled later, in run, by initTransformer; a failed host lookup leaves
	 * m_host null.
	 */
	public RenderThread(java.io.InputStream instream, java.io.InputStream xslstream, java.io.OutputStream outstream, BulkEmailServerLog plog) throws Exception {
		this.m_props = RenderUtils.getProperties();
		this.m_outstream = outstream;
		this.m_instream = instream;
		this.m_xslstream = xslstream;
		this.m_plog = plog;
		try {
			java.net.InetAddress localhost = java.net.InetAddress.getLocalHost();
			m_host = localhost.getCanonicalHostName();
		} catch (Exception ie) {
		}

	}

	/**
	 * Compiles the stylesheet by reading m_xslstream.
	 */
	public void initTransformer() throws Exception {
		javax.xml.transform.TransformerFactory tFactory = javax.xml.transform.TransformerFactory.newInstance();
		m_transformer = tFactory.newTransformer(new javax.xml.transform.stream.StreamSource(m_xslstream));
	}

	/**
	 * Each setter ignores null, so the field keeps its default ("" here).
	 */
	public void setTracker(String tracker) {
		if (tracker != null) {
			m_tracker = tracker;
		}
	}

	public void setAolTracker(String aoltracker) {
		if (aoltracker != null) {
			m_aol_tracker = aoltracker;
		}
	}

	public void setMoniker(String moniker) {
		if (moniker != null) {
			m_moniker = moniker;
		}
	}

	public void setAppid(String appid) {
		if (appid != null) {
			m_appid = appid;
		}
	}

	public void setSMSGateway(String gateway) {
		if (gateway != null) {
			m_sms_gateway = gateway;
		}
	}

	public void setResponseTable(String rtable) {
		if (rtable != null) {
			m_rtable = rtable;
		}
	}

	public void setCrumblet(String crumblet) {
		if (crumblet != null) {
			m_crumblet = crumblet;
		}
	}

	public void setJid(String jid) {
		if (jid != null) {
			m_jid = jid;
		}
	}

	@Override
	public void run() {
		// gather single thread stats & get some timing
		long stime = System.currentTimeMillis();
		long etime = 0;

		try {
			log.debug(RenderUtils.formatMessage("RenderThreadStart.txt", toString(), m_host));
			if (m_plog != null) {
				if (m_plog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3) {
					stime = System.currentTimeMillis();
					m_plog.addNote(RenderUtils.formatMessage("RenderThreadStart.txt", toString(), m_host));
				}
			}

			// True only for the XSL-stream constructor, whose stylesheet is compiled here on first
			// use.
			if (m_transformer == null) {
				initTransformer();
			}
			log.debug("Transformer initialized for " + toString());
			m_transformer.setParameter("crumblet", m_crumblet);
			// When the value contains "crumbletp", every occurrence of it becomes "crumbletmp",
			// e.g. "a/crumbletp/x" gives "a/crumbletmp/x". Otherwise every "crumblet" becomes
			// "crumbletm".
			String mc = m_crumblet;
			if (mc.indexOf("crumbletp") != -1) {
				mc = mc.replaceAll("crumbletp", "crumbletmp");
			} else {
				mc = mc.replaceAll("crumblet", "crumbletm");
			}
			m_transformer.setParameter("mcrumblet", mc);
			m_transformer.setParameter("tracker", m_tracker);
			// Link variants replace the last "redir" in the tracker, e.g. "/redir?x" gives mtracker
			// "/redirm?x" and getlink "/get?x". An empty tracker gives empty links.
			m_transformer.setParameter("mtracker", m_tracker.replaceFirst("redir(?!.*redir)", "redirm"));
			m_transformer.setParameter("gateway", m_sms_gateway);
			m_transformer.setParameter("getlink", m_tracker.replaceFirst("redir(?!.*redir)", "get"));

			// The same last-"redir" rule applies: "/redir?x" gives "/mget?x" here, "/pub?x" for
			// puburl and "/optout?x" for optout.
			String mg = m_tracker.replaceFirst("redir(?!.*redir)", "mget");
			String pu = m_tracker.replaceFirst("redir(?!.*redir)", "pub");
			m_transformer.setParameter("puburl", pu);

			m_transformer.setParameter("mgetlink", mg);
			m_transformer.setParameter("optout", m_tracker.replaceFirst("redir(?!.*redir)", "optout"));
			m_transformer.setParameter("atracker", m_aol_tracker);
			m_transformer.setParameter("rtable", m_rtable);
			m_transformer.setParameter("rtable_s13", BulkEmailUtils.shift13(m_rtable));
			m_transformer.setParameter("jid", m_jid);

			// Add the audit table name
			if (m_plog != null) {
				m_transformer.setParameter("audit_table", m_plog.getAuditTable());
			} else {
				// Placeholder table name when no server log was given.
				m_transformer.setParameter("audit_table", "_null_");
			}

			// Add any variables
			Enumeration e = m_vars.propertyNames();
			// Variables are set after the fixed parameters, so a variable named e.g. "tracker"
			// overrides that value. moniker and appid, set next, override any variable of the same
			// name.
			while (e.hasMoreElements()) {
				String p = e.nextElement().toString();
				String v = m_vars.getProperty(p);
				m_transformer.setParameter(p, v);
			}

			// A failure setting these two is only printed and does not stop the transform.
			try {
				m_transformer.setParameter("moniker", m_moniker);
				m_transformer.setParameter("appid", m_appid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			log.debug("Calling the transform method for " + toString());
			m_transformer.transform(new javax.xml.transform.stream.StreamSource(m_instream), new javax.xml.transform.stream.StreamResult(m_outstream));

			log.debug("Transform completed for " + toString());

			// Closed here on success and then nulled, so the finally block does not close them
			// again.
			m_instream.close();
			m_outstream.close();

			// Null the read-only artifacts
			m_instream = null;
			m_outstream = null;
			m_transformer = null;

			// Get some timing
			etime = System.currentTimeMillis();
			// Elapsed seconds, e.g. 1500 ms gives "1.5". stime is taken again just before the start
			// note when the logging level is 3 or higher.
			Double d = new Double((double) (etime - stime) / (double) 1000);
			log.debug(RenderUtils.formatMessage("RenderThreadStop.txt", d.toString(), toString(), m_host));
			if (m_plog != null) {
				if (m_plog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3) {
					m_plog.addNote(RenderUtils.formatMessage("RenderThreadStop.txt", d.toString(), toString(), m_host));
				}
			}
			m_plog = null;
			System.gc();
		} catch (Exception e) {
			// A cancel request ends the thread quietly
			if (e.getMessage() != null && e.getMessage().indexOf("bes::cancel") != -1) {
				return;
			}
			if (m_plog != null) {
				try {
					// If recording the exception fails, the original exception's stack trace is
					// printed instead.
					m_plog.addException(BulkEmailUtils.exceptionString(e));
				} catch (Exception le) {
					e.printStackTrace();
				}
			} else {
				e.printStackTrace();
			}
		} finally {
			// Only streams still non-null are closed here, which happens when the transform did
			// not finish. Close errors are ignored.
			try {
				if (m_instream != null) {
					m_instream.close();
				}
			} catch (Exception ce) {
			}
			try {
				if (m_outstream != null) {
					m_outstream.close();
				}
			} catch (Exception ce) {
			}
		}
	}

	/**
	 * Replaces the reference rather than merging. The object returned by getVariables is the one
	 * run reads, so changes made to it before start take effect.
	 */
	public void setVariables(Properties vars) {
		this.m_vars = vars;
	}

	public Properties getVariables() {
		return m_vars;
	}

	public void setLatestEmail(String latestEmail) {
		this.latestEmail = latestEmail;
	}

	public String getLatestEmail() {
		return this.latestEmail;
	}

}
