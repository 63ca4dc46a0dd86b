package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Timestamp;

/**
 * The class represents an implementation of the Bulk Email
 * server log class. Actually it keeps an application log
 * and a broadcast audit log (if created with the constructor
 * that specifies an audit level.)
 *
 */
public class LogImpl
extends UnicastRemoteObject
implements BulkEmailServerLog {
   
   private static final long serialVersionUID=1;
   
   private FileOutputStream m_fstream;
   private PrintStream m_pstream;
   private String m_logfile;
   private AuditLog m_auditlog;
   private boolean m_echo;
   private int m_audit_level;
   
   /**
    * Construct a Log file for the Bulk Email Server.
    * This log will contain timed messages.
    * @param supthread The supervisor thread of the server.
    * @throws Exception
    */
   public LogImpl(SupervisorThread supthread) throws Exception {
      File appHome = BulkEmailUtils.getLogDir();
      this.m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "server_" + System.currentTimeMillis() + ".log");
      this.m_fstream = new FileOutputStream(m_logfile);
      this.m_pstream = new PrintStream(m_fstream, true, "UTF-8");
      this.m_echo = supthread.getConfig().echoLog();
   }
   
   /**
    * Construct a Log file for a specific Broadcast instance.
    * @param b The broadcast for which this log file is being created. It represents a single Broadcast instance.
    * @param supthread The supervisor thread of the server.
    * @throws Exception
    */
   public LogImpl(final BulkEmailBroadcast b, SupervisorThread supthread) throws Exception {
      File appHome = BulkEmailUtils.getLogDir();
      this.m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), b.getMoniker() + ".log");
      this.m_fstream = new FileOutputStream(m_logfile, true);
      this.m_pstream = new PrintStream(m_fstream, false, "UTF-8");
      this.m_echo = supthread.getConfig().echoLog();
   }
   /**
    * Construct a Log file for a specific Broadcast instance. At the same time,
    * a broadcast audit log will be initialized for this broadcast instance.
    * @param b The broadcast for which this audit file is being created. It represents a single Broadcast instance.
    * @param supthread The supervisor thread of the server.
    * @param auditlevel The audit level controlling which audit records are written.
    * @throws Exception
    */
   public LogImpl(final BulkEmailBroadcast b, SupervisorThread supthread, int auditlevel)
   throws Exception {
      File appHome = BulkEmailUtils.getLogDir();
      String moniker = b.getMoniker();
      this.m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), moniker + ".log");
      this.m_fstream = new FileOutputStream(m_logfile, true);
      this.m_pstream = new PrintStream(m_fstream, false, "UTF-8");
      this.m_auditlog = new AuditLog(b, supthread);
      this.m_echo = supthread.getConfig().echoLog();
      this.m_audit_level = auditlevel;
   }

   @Override
   public void setEcho(boolean echo) {
      this.m_echo = echo;
   }

   @Override
   public void addError(String error) {
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      String err = BulkEmailUtils.formatMessage("LogError.txt", ts.toString(), error);
      if (m_pstream != null)
         m_pstream.println(err);
      if (m_echo)
         System.out.println(err);
   }

   @Override
   public void addNote(String note) {
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      String n = BulkEmailUtils.formatMessage("LogNote.txt", ts.toString(), note);
      if (m_pstream != null)
         m_pstream.println(n);
      if (m_echo)
         System.out.println(n);
   }

   @Override
   public void addException(String e) {
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      String ex = BulkEmailUtils.formatMessage("LogException.txt", ts.toString());
      if (m_pstream != null)
         m_pstream.println(ex);
      if (m_pstream != null)
         m_pstream.println();
      if (m_pstream != null)
         m_pstream.println(e);
      if (m_echo) {
         System.out.println(ex);
         System.out.println();
         System.out.println(e);
      }
   }

   @Override
   public PrintStream getPrintStream() {
      return m_pstream;
   }

   @Override
   public String getLogFile() {
      return m_logfile;
   }

   @Override
   public String getAuditFile() {
      if (m_auditlog != null)
         return m_auditlog.getAuditFile();
      return null;
   }

   @Override
   public int getExcludedCount() throws RemoteException {
      if (m_auditlog != null)
         return m_auditlog.getExcludedCount();
      return 0;
   }

   @Override
   public int getFailureCount() throws RemoteException {
      if (m_auditlog != null)
         return m_auditlog.getFailureCount();
      return 0;
   }

   @Override
   public int getSuccessCount() throws RemoteException {
      if (m_auditlog != null)
         return m_auditlog.getSuccessCount();
      return 0;
   }

   // Audit level 8 writes no audit records; level 10 writes errors but no notes.
   @Override
	public long addAuditError(String state, String address, String id) {
		if (m_auditlog != null && m_audit_level != 8)
			return m_auditlog.addError(state, address, id);
		return -1;
	}

   @Override
	public long addAuditNote(String state, String address, String id) {
		if (m_auditlog != null && m_audit_level != 8 && m_audit_level != 10)
			return m_auditlog.addNote(state, address, id);
		return -1;
	}

   void close() throws Exception {
      if (m_auditlog != null)
         m_auditlog.close();
      if (m_pstream != null) {
    	 m_pstream.close();
         m_fstream.close();
      }
      m_pstream = null;
      m_fstream = null;
   }

   @Override
   public int getLoggingLevel() {
	   return SupervisorThread.getConfig().getLoggingLevel();
   }

   @Override
   public boolean getEcho() {
      return m_echo;
   }

   @Override
   public String getAuditTable() {
      if (m_auditlog == null)
         return "_null_";
      return m_auditlog.getAuditTable();
   }

   @Override
	public long addAuditError(String state, String address, String id, String aspresp, String aspreq)
	throws RemoteException {
	if (m_auditlog != null && m_audit_level != 8)
		return m_auditlog.addError(state, address, id, aspresp, aspreq);
	return -1;
   }

   @Override
	public long addAuditNote(String state, String address, String id, String aspresp, String aspreq)
		throws RemoteException {
		if (m_auditlog != null && m_audit_level != 8 && m_audit_level != 10)
			return m_auditlog.addNote(state, address, id, aspresp, aspreq);
		return -1;
   }

}
