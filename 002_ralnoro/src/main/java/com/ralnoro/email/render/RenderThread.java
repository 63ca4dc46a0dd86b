package com.ralnoro.email.render;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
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
 * The Render Thread transforms the input stream through an XSL transformer
 * into the output stream.
 */
public class RenderThread extends Thread {
    /**
     * Logger. All log messages are directed through this.
     */
    private static Log log = LoggingService.getInstance().getLog(
            RenderThread.class);

    // The XSL to be transfered
    private InputStream m_xslstream = null;
    // The output HTML stream.
    private OutputStream m_outstream = null;
    // The input stream to be transformed.
    private InputStream m_instream = null;
    // crumblet
    private String m_crumblet = "";
    // tracking URL
    private String m_tracker = "";
    // AOL tracking URL
    private String m_aol_tracker = "";
    // SMS Gateway address
    private String m_sms_gateway = "";
    // response table
    private String m_rtable = "response";
    // The local instance of the transformer.
    private Transformer m_transformer = null;
    //BulkEmailServerLog object
    BulkEmailServerLog m_plog = null;
    // These properties should be the client-level configuration
    Properties m_props = null;
    // The local host name
    String m_host = null;
    // The email promoter moniker id
    String m_moniker = "";
    // The application id of the campaign
    String m_appid = "";
    // The jobid for the campaign
    String m_jid = "";
    // An ancillary collection of variable name=value substitutions.
    Properties m_vars = new Properties();

    // The RenderThread could have 2 constructors: 1 that accepts
    // a Transformer that has already been created...
    public RenderThread(InputStream instream, Transformer transformer,
            OutputStream outstream, BulkEmailServerLog plog) {

        // Client-level configuration is read when the thread is built, not when it runs.
        m_props = RenderUtils.getProperties();
        // set the object output stream and input stream.
        m_outstream = outstream;
        m_instream = instream;
        // set the transformer to use for the process.
        m_transformer = transformer;
        // set the logging plog
        m_plog = plog;

        // The host name appears only in the start and stop log messages. If the lookup fails,
        // m_host stays null and construction still succeeds.
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            m_host = (localhost.getCanonicalHostName());
        } catch (Exception ie) {
        }

    }

    // ...or it could create a transformer to use.
    public RenderThread(InputStream instream, InputStream xslstream,
            OutputStream outstream, BulkEmailServerLog plog) throws Exception {

        m_props = RenderUtils.getProperties();
        // set the object output stream and input stream.
        m_outstream = outstream;
        m_instream = instream;
        m_xslstream = xslstream;
        // set the logging plog
        m_plog = plog;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            m_host = (localhost.getCanonicalHostName());
        } catch (Exception ie) {
        }

    }

    /**
     * Builds the XSL transformer from the XSL stream.
     */
    public void initTransformer() throws Exception {
        // A new factory and Transformer are made on every call, so each thread has its own
        // Transformer. This reads m_xslstream, which only the second constructor sets.
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // create the transformer from the XSL corresponding to the data.
        m_transformer = tFactory.newTransformer(new StreamSource(m_xslstream));

    }

    /**
     * The setters below ignore null and keep the current value. That keeps every parameter passed
     * to the transformer in run() non-null, and the replaceAll calls on m_tracker and m_crumblet
     * never see null.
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

    public void setMoniker(String m) {
        if (m != null) {
            m_moniker = m;
        }
    }

    public void setAppid(String a) {
        if (a != null) {
            m_appid = a;
        }
    }    
    
    public void setSMSGateway(String g) {
        if (g != null) {
            m_sms_gateway = g;
        }
    }

    /**
     * Stays "response" unless a non-null table name is given.
     */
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

    /**
     * All setters and setVariables must be called before start(). Errors are reported to m_plog,
     * not thrown.
     */
    public void run() {
        long stime = 0;
        long etime = 0;

        try {
            log.debug(RenderUtils.formatMessage("RenderThreadStart.txt",
                    toString(), m_host));

            // The start time is recorded at every logging level.
            stime = System.currentTimeMillis();
            // Set up logging ------------------------------------------------
            if (m_plog != null && m_plog.getLoggingLevel() >= 3) {
                m_plog.addNote(RenderUtils.formatMessage("RenderThreadStart.txt",
                        toString(), m_host));

            }
            // ---------------------------------------------------------------

            if (m_transformer == null) {
                initTransformer();
            }
            log.debug("Transformer initialized for " + toString());

            // Add in the parameters needed for  ----------------------
            // rendering.
            // .....................................................
            // 1. The Crumblet
            m_transformer.setParameter("crumblet", m_crumblet);
            String mc = m_crumblet;
            // If the crumblet contains "crumbletp", only that text becomes "crumbletmp". Otherwise
            // every "crumblet" becomes "crumbletm". For example, "crumbletp=7" gives
            // "crumbletmp=7" and "crumblet=7" gives "crumbletm=7". replaceAll takes a regex, but
            // these patterns contain no metacharacters.
            if (mc.indexOf("crumbletp") != -1) {
                mc = mc.replaceAll("crumbletp", "crumbletmp");
            } else {
                mc = mc.replaceAll("crumblet", "crumbletm");
            }
            m_transformer.setParameter("mcrumblet", mc);
            // .....................................................
            // 2. The tracker links and the SMS Gateway
            m_transformer.setParameter("tracker", m_tracker);
            // Each derived link replaces the last "redir" in the tracker, so ".../redir?x" gives
            // ".../redirm?x", ".../get?x", ".../mget?x", ".../pub?x" and ".../optout?x". A tracker
            // without "redir" is passed through unchanged, and an empty one gives empty links.
            m_transformer.setParameter("mtracker", m_tracker.replaceFirst(
                    "redir(?!.*redir)", "redirm"));
            m_transformer.setParameter("gateway", m_sms_gateway);
            m_transformer.setParameter("getlink", m_tracker.replaceFirst("redir(?!.*redir)",
                    "get"));
            String mg = m_tracker.replaceFirst("redir(?!.*redir)", "mget");
            String pu = m_tracker.replaceFirst("redir(?!.*redir)", "pub");
            m_transformer.setParameter("puburl", pu);
            m_transformer.setParameter("mgetlink", mg);
            // .....................................................
            // 2. The optout field
            m_transformer.setParameter("optout", m_tracker.replaceFirst("redir(?!.*redir)",
                    "optout"));
            // ....................................................
            // 3. The Atracker
            m_transformer.setParameter("atracker", m_aol_tracker);
            // 4. The response and audit table
            m_transformer.setParameter("rtable", m_rtable);
            // The table name is passed twice: as given, and in its shift13 form.
            m_transformer.setParameter("rtable_s13",BulkEmailUtils.shift13(m_rtable));
            m_transformer.setParameter("jid", m_jid);
            
            // Without a server log, the literal "_null_" is passed, so the stylesheet always
            // receives this parameter.
            if (m_plog != null) {
                m_transformer.setParameter("audit_table", m_plog
                    .getAuditTable());
            } else {
              m_transformer.setParameter("audit_table","_null_");
            }
            
            // .....................................................
            // 5. Any ancillary variables if applicable.
            Enumeration e = m_vars.propertyNames();
            // Ancillary variables are set after the fixed parameters, so a variable named like
            // "tracker" overrides it. Moniker and appid come later and cannot be overridden this
            // way.
            while (e.hasMoreElements()) {
                String p = e.nextElement().toString();
                String v = m_vars.getProperty(p);
                m_transformer.setParameter(p, v);
            }
            // .....................................................
            // 6. The moniker and appID

            try {

                // A failure here is printed and ignored so the transform still runs.
                m_transformer.setParameter("moniker", m_moniker);
                m_transformer.setParameter("appid", m_appid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            log.debug("Calling the transform method for " + toString());

            // call the transform operation.

            m_transformer.transform(new StreamSource(m_instream),
                    new StreamResult(m_outstream));

            log.debug("Transform completed for " + toString());

            // After a successful transform the streams are closed here, after a failure below. The references are then
            // dropped so the finished thread no longer holds them or the transformer.
            m_instream.close();
            m_outstream.close();
            m_instream = null;
            m_outstream = null;
            m_transformer = null;

            etime = System.currentTimeMillis();
            // Elapsed seconds with a fraction, e.g. 2500 ms gives 2.5.
            Double d = new Double((etime - stime) / 1000.);
            log.debug(RenderUtils.formatMessage("RenderThreadStop.txt", d
                    .toString(), toString(), m_host));

            // Set up logging --------------------------------------
            if (m_plog != null && m_plog.getLoggingLevel() >= 3) {
                m_plog.addNote(RenderUtils.formatMessage("RenderThreadStop.txt",
                        d.toString(), toString(), m_host));
            }
            // ---------------------------------------------------------------
            m_plog = null;
            System.gc();
        } catch (Exception e) {
            // A message containing "bes::cancel" marks a cancelled render. It ends quietly and is
            // not recorded as an exception.
            if ((e.getMessage() != null)
                    && (e.getMessage().indexOf("bes::cancel") != -1)) {
                // the render was cancelled
                return;
            }

            if (m_plog != null) {
                try {
                    // Errors while logging are printed so run() never throws.
                    m_plog.addException(BulkEmailUtils.exceptionString(e));
                } catch (Exception le) {
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
        } finally {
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
     * This replaces the whole map and keeps the caller's object, so later changes to it before
     * run() are still applied.
     */
    public void setVariables(Properties vars) {
        m_vars = vars;
    }

    /**
     * Returns the live map, so callers can add entries in place.
     */
    public Properties getVariables() {
        return m_vars;
    }

}
