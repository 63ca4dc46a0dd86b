package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.servlets.DataCollectionThread;
import com.ralnoro.email.servlets.ServletUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * One instance per broadcast. Each entry is appended to <moniker>_audit.csv, queued to the
 * collection thread, and counted.
 */
public class AuditLog
{
    FileOutputStream m_fstream;
    PrintStream      m_pstream;
    String           m_auditfile;
    SupervisorThread m_supthread;
    Properties       m_props = BulkEmailUtils.getProperties();
    long             count = 0;
    String           m_moniker = null;
    String           m_appid = null;
    
    String       m_audit_table = null;
    String       m_audit_driver = null;
    String       m_audit_uri = null;
    String       m_audit_user = null;
    String       m_audit_password = null;
    String       m_jndi_context = null;
    String       m_jms_factory = null;
    String       m_jms_user = null;
    String       m_jms_password = null;
    String       m_jms_queue = null;
    String       m_jms_topic = null;
    String       m_jms_uri = null;
    int 		 m_successCount = 0;
    int 		 m_failureCount = 0;
    int 		 m_excludedCount = 0; 
    /**
     * Adjusted return count that excludes optouts and dupes
     */
    long         m_retCount = 0;
    
    private static boolean m_discard_dynamic_aborts = Boolean.getBoolean("DiscardDynamicAbortEvents");
    private DataCollectionThread dt = ServletUtils.getCollectionThread();
    
    private synchronized void incrementSuccess() {
    	this.m_successCount++;
    }
    
    private synchronized void incrementFailure() {
    	this.m_failureCount++;
    }

    /**
     * Recomputes m_retCount under the same lock as the counters.
     */
    private synchronized void incrementExcluded() {
    	this.m_excludedCount ++;
    	this.m_retCount = m_successCount - m_excludedCount;
    }
    
    /**
     * Creates an audit log for the given broadcast.  Creates a new audit log as necessary.
     * 
     * @param b The broadcast for which to store audit logs.
     */
    public AuditLog(BulkEmailBroadcast b, SupervisorThread supthread) throws Exception
    {
        File appHome = BulkEmailUtils.getLogDir();
        m_auditfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), b.getMoniker() + "_audit.csv");
        // Opened in append mode with autoflush and UTF-8, so reopening the same moniker extends
        // the existing file.
        m_fstream = new FileOutputStream(m_auditfile, true);
        m_pstream = new PrintStream(m_fstream, true, "UTF-8");
        try {
        m_supthread = supthread;
     
        BulkEmailServerConfig c = SupervisorThread.getConfig();
        this.m_audit_table = c.getAuditTable();
        this.m_audit_driver = c.getAuditDriver();
        this.m_audit_uri = c.getAuditUri();
        this.m_audit_user = c.getAuditUser();
        this.m_audit_password = c.getAuditPassword();
        // The suffix is the moniker from its 11th character on; a moniker shorter than 10
        // characters makes substring throw, and the constructor fails.
        if (c.getUniqueAuditTables())
            this.m_audit_table = this.m_audit_table + "_" + b.getMoniker().substring(10);
        
        // The JMS fields stay null unless JMS is enabled.
        if (c.getJmsEnabled())
        {
            this.m_jndi_context = c.getJndiContext();
            this.m_jms_factory = c.getJmsFactory();
            this.m_jms_queue = c.getJmsQueue();
            this.m_jms_topic = c.getJmsTopic();
            this.m_jms_user = c.getJmsUser();
            this.m_jms_password = c.getJmsPassword();
            this.m_jms_uri = c.getJmsUri();
        }
        
        m_moniker = b.getMoniker();
        m_appid = b.getAppId();
        } catch (Exception e) {
            m_pstream.close();
            throw e;
        }
    }

    public int getFailureCount() {
    	return m_failureCount;
    }

    public int getSuccessCount() {
    	return m_successCount;
    }
    public int getExcludedCount() {
    	return m_excludedCount;
    }
    
    /**
     * Adds an error record to the log.
     * 
     * @param state   The state of the address in the audit record (complete, failed...)
     * @param address The address the record is stored for
     * @param id      The audit identifier for this particular call.
     * @param aspresp The ASP response from the message send (for EM_RC)
     * @param aspreq  The ASP request from the message send (for EM_REQUEST).
     */
    
    public long addError(String state, String address, String id, String aspresp, String aspreq)
    {
        // success is false, so the entry counts as a failure.
        return addEntry(state, address, id, aspresp, aspreq, false);
    }
    
    /**
     * Adds an advisory record to the log.
     * 
     * @param state   The state of the address in the audit record (complete, failed...)
     * @param address The address the record is stored for
     * @param id      The audit identifier for this particular call.
     */
    
    public long addNote(String state, String address, String id, String aspresp, String aspreq)
    {
        // success is true, so the entry counts as a success.
        return addEntry(state, address, id, aspresp, aspreq, true);
    }
    
    /**
     * Adds an error record to the log.
     * 
     * @param state   The state of the address in the audit record (complete, failed...)
     * @param address The address the record is stored for
     * @param id      The audit identifier for this particular call.
     */
    
    public long addError(String state, String address, String id)
    {
        return addEntry(state, address, id, null, null, false);
    }
    
    /**
     * Adds an advisory record to the log.
     * 
     * @param state   The state of the address in the audit record (complete, failed...)
     * @param address The address the record is stored for
     * @param id      The audit identifier for this particular call.
     */
    
    public long addNote(String state, String address, String id)
    {
        return addEntry(state, address, id, null, null, true);
    }
    
    /**
     * This method actually add the entry to the audit log.
     * 
     * @param state The state of the address to be added.
     * @param address The address the entry is for.
     * @param id The audit ID the entry is for.
     */
    
    protected long addEntry(String state, String address, String id, String aspresp, String asprequest, boolean success)
    {
        try
        {
        	
            // A null address is still written to the CSV line; the record then has no address.
            if (address != null)
                address = address.toLowerCase();
            
            long ctime = System.currentTimeMillis(); 
            Timestamp ts = new Timestamp(ctime);
            
            if (aspresp == null)
                aspresp = "";
            if (asprequest == null)
                asprequest = "";
            
            // The request text is kept only when the AuditAspRequest system property is true.
            if (!Boolean.getBoolean("AuditAspRequest"))
                asprequest = "";
            
            try
            {
                m_pstream.println(ts + "," + state + "," + address + "," + id + "," + aspresp + "," + asprequest);
            }
            catch (Exception ouch)
            {
                ouch.printStackTrace();
                System.out.println(ts);
                System.out.println(state);
                System.out.println(address);
                System.out.println(id);
                System.out.println(aspresp);
                System.out.println(asprequest);
                System.out.println(m_pstream);
            }
            
            // queue the audit record for collection.
            
            Properties plist = new Properties();
            
            try
            {
                String[] s = address.split("@");
                // A domain is recorded only when the address contains exactly one "@".
                if (s != null && s.length == 2)
                    plist.setProperty("domain", s[1]);
                else
                    plist.setProperty("domain", "");
            }
            catch (Exception e)
            {
                plist.setProperty("domain", "");
                e.printStackTrace();
            }
            
            plist.setProperty("status", state);
            if (address != null)
                plist.setProperty("address", address);
            plist.setProperty("broadcast", m_moniker);
            if (id != null)
                plist.setProperty("auditid", id);
            if (aspresp != null)
                plist.setProperty("aspresp", aspresp);
            if (asprequest != null)
                plist.setProperty("asprequest", asprequest);
            if (m_appid != null)
                plist.setProperty("appid", m_appid);
            BulkEmailResponseRecordImpl r = new BulkEmailResponseRecordImpl();
            r.setProperties(plist);
            r.setTime(ctime);
            r.setEvent("audit");
            r.setTable(m_audit_table);
            r.setDriver(m_audit_driver);
            r.setURI(m_audit_uri);
            r.setUserid(m_audit_user);
            r.setPassword(m_audit_password);
            r.setJndiContext(this.m_jndi_context);
     		r.setJMSFactory(this.m_jms_factory);
     		r.setJMSQueue(this.m_jms_queue);
     		r.setJMSTopic(this.m_jms_topic);
     		r.setJMSUser(this.m_jms_user);
     		r.setJMSPassword(this.m_jms_password);
            r.setJMSUri(this.m_jms_uri);
            
     		try
     		{
     		    // Dynamic aborts are dropped from collection when DiscardDynamicAbortEvents is
     		    // set, but they are still counted below.
     		    if ((state.equalsIgnoreCase("dynamic abort") && m_discard_dynamic_aborts))
     		    {
     		        // if we are discarding these messages, then do NOT add record to collection queue.
     		    }
     		    else
     		        dt.addRecord(r);
     			// Every entry counts once as a success or a failure; optout, dynamic abort and
     			// duplicate entries are also counted as excluded.
     			if(success) incrementSuccess(); else incrementFailure();
     			if(state.equalsIgnoreCase("optout") || state.equalsIgnoreCase("dynamic abort") ||
     					state.equalsIgnoreCase("duplicate"))
     				incrementExcluded();
     		    // Returns the adjusted count, or -1 if anything throws.
     		    synchronized (this)
     		    {
     		        m_retCount = this.m_successCount - this.m_excludedCount;
     		        return m_retCount;
     		    }
     		}
     		catch (Exception e) { e.printStackTrace(); }
     		return -1;
        }
        catch (Exception oe)
        {
            oe.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Returns the filename of the audit log.
     */
    
    public String getAuditFile()
    {
        return m_auditfile;
    }
    
    /**
     * Closes this audit log.
     */
    
    void close() throws Exception
    {
        // A second close finds m_pstream null and does nothing.
        if (m_pstream != null)
        {
            m_pstream.close();
            m_fstream.close();
        }
        m_pstream = null;
        m_fstream = null;
    }

    /**
     * @return Returns the m_audit_table.
     */
    protected String getAuditTable()
    {
        return m_audit_table;
    }
}
