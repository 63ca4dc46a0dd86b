/*
 * Runs one XSL transformation on its own thread, reading XML from an input stream and writing the
 * result to an output stream. A caller builds it with either a ready Transformer or an XSL stream,
 * sets the optional tracking and naming values through the setters, and then starts it. run builds
 * the transformer from the XSL stream when none was given, passes every value in as a stylesheet
 * parameter, transforms, and closes both streams. When the server log is at level 3 or higher,
 * start and stop notes with elapsed seconds are written to it.
 */
package com.ralnoro.email.render;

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
 * Render XSL HTML content as a Thread.
 */
public class RenderThread extends Thread {
    private InputStream m_xslstream = null;
    private OutputStream m_outstream = null;
    private InputStream m_instream = null;
    private String m_crumblet = "";
    private String m_tracker = "";
    private String m_aol_tracker = "";
    private String m_sms_gateway = "";
    /**
     * Default response table name, kept unless setResponseTable gets a non-null value; run passes
     * it as "rtable" and, through BulkEmailUtils.shift13, as "rtable_s13".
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
     * Extra stylesheet parameters, set after the fixed ones, so a property named like a fixed
     * parameter such as "tracker" replaces its value; "moniker" and "appid" are set later still
     * and win over properties of those names.
     */
    Properties m_vars = new Properties();

    /**
     * Create a new render thread.
     */
    public RenderThread(InputStream instream,
                        Transformer transformer,
                        OutputStream outstream,
                        BulkEmailServerLog plog) {
        m_props = RenderUtils.getProperties();
        m_outstream = outstream;
        m_instream = instream;
        m_transformer = transformer;
        m_plog = plog;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            m_host = localhost.getCanonicalHostName();
        } catch (Exception ie) {}
        
    }

    /**
     * Create a new render thread.
     */
    public RenderThread(InputStream instream,
                        InputStream xslstream,
                        OutputStream outstream,
                        BulkEmailServerLog plog) throws Exception {
        m_props = RenderUtils.getProperties();
        m_outstream = outstream;
        m_instream = instream;
        m_xslstream = xslstream;
        m_plog = plog;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            m_host = localhost.getCanonicalHostName();
        } catch (Exception ie) {}

    }

    /**
     * Compiles the XSL stream into a Transformer; run calls it only when no transformer was given,
     * so the XSL-stream constructor needs no extra step before start.
     */
    public void initTransformer() throws Exception {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        m_transformer = tFactory.newTransformer(new StreamSource(m_xslstream));
    }

    /**
     * Null is ignored here and in the other setters, so the field keeps its default, an empty
     * string in this case.
     */
    public void setTracker(String tracker){
        if (tracker != null) {
            m_tracker = tracker;
        }
    }

    public void setAolTracker(String aoltracker){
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

    public void setResponseTable(String rtable){
        if (rtable != null) {
            m_rtable = rtable;
        }
    }

    public void setCrumblet(String crumblet){
        if (crumblet != null) {
            m_crumblet = crumblet;
        }
    }

    public void setJid(String jid){
        if (jid != null) {
            m_jid = jid;
        }
    }

    /**
     * The run method for this thread.
     */
    public void run(){
        long stime = 0, etime = 0;
        try {
            if ((m_plog != null) &&
                (m_plog.getLoggingLevel() >= 3)) {
                // stime is recorded only at logging level 3 or more, and the stop note checks the
                // same level.
                stime = System.currentTimeMillis();
                m_plog.addNote(RenderUtils.formatMessage("RenderThreadStart.txt",
                                                         this.toString(),
                                                         m_host));
            }
            if (m_transformer == null) {
                initTransformer();
            }
            // Set the parameters, crumblet and audit table.
            m_transformer.setParameter("crumblet", m_crumblet);
            // Mobile crumblet: every "crumbletp" becomes "crumbletmp" when present; otherwise
            // every "crumblet" becomes "crumbletm", so "x/crumblet/y" gives "x/crumbletm/y".
            String mc = m_crumblet;
            if (mc.indexOf("crumbletp") != -1)
                mc = mc.replaceAll("crumbletp", "crumbletmp");
            else
                mc = mc.replaceAll("crumblet", "crumbletm");

            m_transformer.setParameter("mcrumblet", mc);
            m_transformer.setParameter("tracker", m_tracker);
            // The lookahead rejects any "redir" followed by another, so only the last one is
            // replaced: "h/redir/redir?id=1" becomes "h/redir/redirm?id=1". The get, mget, pub and
            // optout links below are built the same way.
            m_transformer.setParameter("mtracker", m_tracker.replaceFirst("redir(?!.*redir)", "redirm"));
            m_transformer.setParameter("gateway", m_sms_gateway);

            m_transformer.setParameter("getlink", m_tracker.replaceFirst("redir(?!.*redir)", "get"));
            String mg = m_tracker.replaceFirst("redir(?!.*redir)", "mget");
            String pu = m_tracker.replaceFirst("redir(?!.*redir)", "pub");
            m_transformer.setParameter("puburl", pu);
            m_transformer.setParameter("mgetlink", mg);
            m_transformer.setParameter("optout", m_tracker.replaceFirst("redir(?!.*redir)", "optout"));
            m_transformer.setParameter("atracker", m_aol_tracker);
            m_transformer.setParameter("rtable", m_rtable);
            m_transformer.setParameter("rtable_s13", BulkEmailUtils.shift13(m_rtable));
            m_transformer.setParameter("jid", m_jid);
            // Without a log the stylesheet still receives an audit_table value, "_null_".
            if (m_plog != null)
                m_transformer.setParameter("audit_table", m_plog.getAuditTable());
            else
                m_transformer.setParameter("audit_table", "_null_");                
            Enumeration e = m_vars.propertyNames();
            while (e.hasMoreElements()) {
                String p = e.nextElement().toString();
                String v = m_vars.getProperty(p);
                m_transformer.setParameter(p,v);
            }
            try {
                m_transformer.setParameter("moniker", m_moniker);
                m_transformer.setParameter("appid", m_appid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
                
            // Once the transform finishes, the streams are closed and their fields nulled, so the
            // finally block does not close them again.
            m_transformer.transform(new StreamSource(m_instream), new StreamResult(m_outstream));
            m_instream.close();
            m_outstream.close();
            m_instream = null;
            m_outstream = null;
            m_transformer = null;
            if ((m_plog != null) &&
                (m_plog.getLoggingLevel() >= 3)) {
                etime = System.currentTimeMillis();                
                // Elapsed time in seconds as a decimal; 1500 ms gives "1.5".
                Double d = new Double(((double)(etime - stime) / 1000));
                m_plog.addNote(RenderUtils.formatMessage("RenderThreadStop.txt",
                               d.toString(),
                               this.toString(),
                               m_host));
            }
            m_plog = null;
            System.gc();
        } catch (Exception e) { 
            // RenderInputStream reports a dead job with the message "bes::cancel"; such a failure
            // returns without logging, and the finally block still closes any remaining streams.
            if ((e.getMessage() != null) &&
                (e.getMessage().indexOf("bes::cancel") != -1)) {
                // We got canceled.  That's okay.
                return;
            }
            // Other failures go to the server log when there is one; if writing to the log throws,
            // the stack trace is printed instead.
            if (m_plog != null) {
                try {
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
     * Sets the variable list as a Properties object.
     * @param vars The Properties list for variable substitution.
     */
    public void setVariables(Properties vars){
        // Keeps the caller's Properties object itself, not a copy, so changes made to it before
        // run reads it are used; getVariables returns that same object.
        m_vars = vars;
    }


    /**
     * Gets the variable (substitution) properties this object contains.
     * @return The Properties variable substitution object.
     */
    public Properties getVariables(){
        return m_vars;
    }

}
