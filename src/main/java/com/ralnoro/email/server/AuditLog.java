package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.servlets.DataCollectionThread;
import com.ralnoro.email.servlets.ServletUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Writes one CSV line per recipient event to this broadcast's audit file and queues the same event
 * as an "audit" record on the data collection thread. It also keeps the success, failure and
 * excluded counts for the broadcast.
 */
public class AuditLog
{

    FileOutputStream m_fstream;

    PrintStream      m_pstream;

    String           m_auditfile;

    SupervisorThread m_supthread;

    Properties       m_props = BulkEmailUtils.getProperties();

    long             count   = 0;

    String           m_moniker          = null;

    String           m_appid            = null;

    String           m_audit_table      = null;

    String           m_audit_driver     = null;

    String           m_audit_uri        = null;

    String           m_audit_user       = null;

    String           m_audit_password   = null;

    String           m_jndi_context     = null;

    String           m_jms_factory      = null;

    String           m_jms_user        = null;

    String           m_jms_password   = null;

    String           m_jms_queue        = null;

    String           m_jms_topic        = null;

    String           m_jms_uri          = null;

    int              m_successCount           = 0;
    
    int              m_failureCount	        = 0;
    
    int              m_excludedCount        = 0;
    
    long             m_retCount			    = 0;
    
    /**
     * Read once, when the class loads. When true, "dynamic abort" events still go to the CSV file
     * and are still counted, but they are not handed to the collection thread.
     */
    private static boolean m_discard_dynamic_aborts=Boolean.getBoolean("DiscardDynamicAbortEvents");

    private DataCollectionThread dt = ServletUtils.getCollectionThread();

    /**
     * Synchronized increment method for success count
     */
    private synchronized void incrementSuccess() {
        m_successCount++;
    }

    /**
     * Synchronized increment method for error count
     */
    private synchronized void incrementFailure() {
    	m_failureCount++;
    }

    /**
     * Synchronized increment method for excluded count
     */
    private synchronized void incrementExcluded() {
    	m_excludedCount++;
    	// Kept equal to successes minus exclusions, the same value addEntry returns.
    	m_retCount = (m_successCount - m_excludedCount);
    }

    public AuditLog(BulkEmailBroadcast b, SupervisorThread supthread)
                    throws Exception
    {
        File appHome = BulkEmailUtils.getLogDir();
        // One file per broadcast, named from the moniker: moniker M gives M_audit.csv in the log
        // directory.
        m_auditfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),b.getMoniker()
                        + "_audit.csv");
        // Opened in append mode, so a new AuditLog for the same broadcast adds to the existing
        // file instead of truncating it.
        m_fstream = new FileOutputStream(m_auditfile, true);
        // Autoflush is on, so each println reaches the file without waiting for close.
        m_pstream = new PrintStream(m_fstream, true, "UTF-8");
        try {
        m_supthread = supthread;
        BulkEmailServerConfig c = SupervisorThread.getConfig();

        m_audit_table = c.getAuditTable();
        m_audit_driver = c.getAuditDriver();
        m_audit_uri = c.getAuditUri();
        m_audit_user = c.getAuditUser();
        m_audit_password = c.getAuditPassword();

        if (c.getUniqueAuditTables()) {
            // Drops the first ten characters of the moniker. A moniker shorter than ten characters
            // makes substring throw, and the constructor fails.
            m_audit_table += "_" + b.getMoniker().substring(10);
        }

        // The JMS settings stay null unless JMS is enabled, and the records then carry nulls for
        // them.
        if (c.getJmsEnabled()) {
            m_jndi_context = c.getJndiContext();
            m_jms_factory = c.getJmsFactory();
            m_jms_queue = c.getJmsQueue();
            m_jms_topic = c.getJmsTopic();
            m_jms_user = c.getJmsUser();
            m_jms_password = c.getJmsPassword();
            m_jms_uri = c.getJmsUri();
        }

        m_moniker = b.getMoniker();
        m_appid = b.getAppId();
        } catch (Exception e) {
            m_pstream.close();
            throw e;
        }
    }

    /**
     * Return failure count
     *
     * @return failure count
     */
    public int getFailureCount() {
        return m_failureCount;
    }

    /**
     * Return success count
     *
     * @return success count
     */
    public int getSuccessCount() {
        return m_successCount;
    }

    /**
     * Return excluded count
     *
     * @return excluded count
     */
    public int getExcludedCount() {
        return m_excludedCount;
    }

    /**
     * adds error to audit log
     * 
     * @param state
     *            status code (e.g. "error")
     * @param address
     *            the email address of the recipient
     * @param id
     *            the domain-unique id of the recipient
     * @param aspresp
     *            the text message provided by SAS
     * @param aspreq
     *            content of the original request from the ASP script
     * @param batchMode
     *            a flag indicating if we're in live mode or batch mode
     */
    public long addError(String state, String address, String id,
                    String aspresp, String aspreq, boolean batchMode) {
        // An error counts as a failure; a note counts as a success.
        return addEntry(state, address, id, aspresp, aspreq, false, batchMode);
    }

    /**
     * adds note to audit log
     * 
     * @param state
     *            status code (e.g. "error")
     * @param address
     *            the email address of the recipient
     * @param id
     *            the domain-unique id of the recipient
     * @param aspresp
     *            the text message provided by SAS
     * @param aspreq
     *            content of the original request from the ASP script
     * @param batchMode
     *            a flag indicating if we're in live mode or batch mode
     */
    public long addNote(String state, String address, String id,
                    String aspresp, String aspreq, boolean batchMode) {
        return addEntry(state, address, id, aspresp, aspreq, true, batchMode);
    }

    /**
     * adds error to audit log.
     * 
     * @param state
     *            status code (e.g. "error")
     * @param address
     *            the email address of the recipient
     * @param id
     *            the domain-unique id of the recipient
     */
    public long addError(String state, String address, String id) {
        return addEntry(state, address, id, null, null, false, false);
    }

    /**
     * adds note to audit log.
     * 
     * @param state
     *            status code (e.g. "error")
     * @param address
     *            the email address of the recipient
     * @param id
     *            the domain-unique id of the recipient
     */
    public long addNote(String state, String address, String id) {
        return addEntry(state, address, id, null, null, true, false);
    }

    /**
     * adds an audit log entry
     * 
     * @param state
     *            status code (e.g. "error")
     * @param address
     *            the email address of the recipient
     * @param id
     *            the domain-unique id of the recipient
     * @param aspresp
     *            the text message provided by SAS
     * @param asprequest
     *            content of the original request from the ASP script
     * @param success
     *            a flag indicating if success or failure
     */
    protected long addEntry(String state, String address, String id,
                    String aspresp, String asprequest, boolean success,
                    boolean batchMode) {
        try {
            if (address != null) {
                address = address.toLowerCase();
            }
            long ctime = System.currentTimeMillis();
            Timestamp ts = new Timestamp(ctime);
            if (aspresp == null) {
                aspresp = "";
            }
            if (asprequest == null) {
                asprequest = "";
            }

            // The request text is kept only while the system property AuditAspRequest is true. It
            // is checked on every call, so it can change at runtime.
            if (!Boolean.getBoolean("AuditAspRequest")) {
                asprequest = "";
            }
            String decodedId = decodeId(id);
            try {
                // Only the response text goes through removeLineFeedChars. The other fields are
                // written as they arrive, joined by commas.
                m_pstream.println(ts + "," + (state) + "," + (address) + ","
                                + decodedId + ","
                                + removeLineFeedChars(aspresp) + ","
                                + asprequest);
            } catch (Exception ouch) {
                // A failed write dumps the fields to stdout and carries on, so the collection
                // record and the counts still happen.
                ouch.printStackTrace();
                System.out.println(ts);
                System.out.println((state));
                System.out.println((address));
                System.out.println(decodedId);
                System.out.println(aspresp);
                System.out.println(asprequest);
                System.out.println(m_pstream);
            }
            Properties plist = new Properties();
            try {
                String[] s = address.split("@");
                if ((s != null) && (s.length == 2) ) {
                    plist.setProperty("domain", s[1]);
                } else {
                    plist.setProperty("domain", "");

                }
            } catch (Exception e) {
                plist.setProperty("domain", "");
                e.printStackTrace();
            }
            plist.setProperty("status", state);
            if (address != null) {
                plist.setProperty("address", address);
            }
            plist.setProperty("broadcast", m_moniker);
            if (decodedId != null) {
                plist.setProperty("auditid", decodedId);
            }
            if (aspresp != null) {
                plist.setProperty("aspresp", removeLineFeedChars(aspresp));
            }
            if (asprequest != null) {
                // In batch mode the collection record gets an empty request, although the CSV line
                // may still carry it.
                if(batchMode)
                    plist.setProperty("asprequest", "");
                else
                plist.setProperty("asprequest", asprequest);
            }
            if (m_appid != null) {
                plist.setProperty("appid", m_appid);
            }

            BulkEmailResponseRecordImpl r = new BulkEmailResponseRecordImpl();
            r.setProperties(plist);
            r.setTime(ctime);
            r.setEvent("audit");
            r.setTable(m_audit_table);
            r.setDriver(m_audit_driver);
            r.setURI(m_audit_uri);
            r.setUserid(m_audit_user);
            r.setPassword(m_audit_password);
            r.setJndiContext(m_jndi_context);
            r.setJMSFactory(m_jms_factory);
            r.setJMSQueue(m_jms_queue);
            r.setJMSTopic(m_jms_topic);
            r.setJMSUser(m_jms_user);
            r.setJMSPassword(m_jms_password);
            r.setJMSUri(m_jms_uri);
            try {
				// The discard setting affects only the collection thread. Success, failure and
				// exclusion counting below still runs.
				if(!(state.equalsIgnoreCase("dynamic abort") && m_discard_dynamic_aborts))
					dt.addRecord(r);
				if (success) {
					incrementSuccess();
				} else {
					incrementFailure();
				}

				// These states are counted as excluded on top of the success or failure count. A
				// note with such a state therefore adds one to both successes and exclusions and
				// leaves the return value unchanged.
				if (state.equalsIgnoreCase("optout") || state.equalsIgnoreCase("dynamic abort") || state.equalsIgnoreCase("duplicate")) { //$NON-NLS-1$
					incrementExcluded();
				}
				// For example, 10 successes with 2 exclusions returns 8.
				synchronized (this) {
					m_retCount = (m_successCount - m_excludedCount);

					return m_retCount;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
        }

        catch (Exception oe) {
            oe.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns null for a null id. With EncodeTrackedVariables set, each comma-separated part is
     * URL-decoded twice: "a%2520b" becomes "a%20b", then "a b". The split happens before decoding,
     * so a comma encoded as %252C stays inside its part.
     */
    private String decodeId(final String id) throws UnsupportedEncodingException {
        if(id==null) return null;
        if(Boolean.getBoolean("EncodeTrackedVariables")){
            StringBuilder decodedId=new StringBuilder();
            String [] encodedParts=id.split(",");
            for(int i=0;i<encodedParts.length;i++){
                if(i>0){
                    decodedId.append(",");
                }
                decodedId.append(URLDecoder.decode(URLDecoder.decode(encodedParts[i],"UTF-8"),"UTF-8"));
            }
            return decodedId.toString();
        }
        else{
            return id;
        }
    }

    private String removeLineFeedChars(final String rawString){
        if(Boolean.getBoolean("RemoveNewLineFromASPResponse")){
            // Removes CRLF and LF only; a lone CR is kept. "x\r\ny" becomes "xy".
            return rawString.replaceAll("\r\n|\n", "");
        }
        else{
            return rawString;
        }

    }

    public String getAuditFile() {
        return m_auditfile;
    }

    /**
     * The fields are nulled afterwards, so a second call does nothing.
     */
    void close() throws Exception {
        if (m_pstream != null) {
            m_pstream.close();
            m_fstream.close();

        }
        m_pstream = null;
        m_fstream = null;
    }

    protected String getAuditTable() {
        return m_audit_table;
    }

}
