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
 * Remote log that writes timestamped lines to one file per server or broadcast. Only the
 * three-argument constructor creates an audit log; without one, the audit methods return null, 0
 * or -1.
 */
public class LogImpl extends UnicastRemoteObject implements BulkEmailServerLog {
	
	/**
	 * Keep the compiler happy
	 */
	private static final long serialVersionUID = 1L;

	private FileOutputStream m_fstream;
	
	/**
	 * The server log truncates a time-named file and flushes on every line. Broadcast logs append
	 * to <moniker>.log without auto-flush, so lines may stay buffered until close().
	 */
	private PrintStream m_pstream;
	
	private String m_logfile;
	
	private AuditLog m_auditlog;

	/**
	 * Echo to the console?
	 */
	private boolean m_echo;


	/**
	 * Create a server log file named after the current time.
	 * 
	 * @param supthread
	 * @throws Exception
	 */
	public LogImpl(SupervisorThread supthread) throws Exception {
		
		// Get the root of the log file folder
		File appHome = BulkEmailUtils.getLogDir();
		// Get the primary log file
		m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "server_" + System.currentTimeMillis() + ".log");
		// Create the stream
		m_fstream = new FileOutputStream(m_logfile);
		// Construct output stream
		m_pstream = new PrintStream(m_fstream, true, "UTF-8");
		// Should we send to the console?
		m_echo = SupervisorThread.getConfig().echoLog();
		
	}
	

	/**
	 * Create an instance of a log file
	 * 
	 * @param b
	 * @param supthread
	 * @throws Exception
	 */
	public LogImpl(BulkEmailBroadcast b, SupervisorThread supthread) throws Exception {
		
		// Get the root of the log file folder
		File appHome = BulkEmailUtils.getLogDir();
		// Get the primary log file
		m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), b.getMoniker() + ".log");
		// Create the stream
		m_fstream = new FileOutputStream(m_logfile, true);
		// Construct output stream
		m_pstream = new PrintStream(m_fstream, false, "UTF-8");
		// Should we send to the console?
		m_echo = SupervisorThread.getConfig().echoLog();

	}
	
	
	/**
	 * Create an instance of a log file for a broadcast,
	 * together with an audit log.
	 * 
	 * @param b
	 * @param supthread
	 * @param auditlevel
	 * @throws Exception
	 */
	public LogImpl(BulkEmailBroadcast b, SupervisorThread supthread, int auditlevel) throws Exception {
		
		// Get the root of the log file folder
		File appHome = BulkEmailUtils.getLogDir();
		// The same moniker names the log file, and the audit log is built from the same broadcast.
		String moniker = b.getMoniker();
		// Get the primary log file
		m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), moniker + ".log");
		// Create the stream
		m_fstream = new FileOutputStream(m_logfile, true);
		// Construct output stream
		m_pstream = new PrintStream(m_fstream, false, "UTF-8");
		// Audit log
		m_auditlog = new AuditLog(b, supthread);
		// Should we send to the console?
		m_echo = SupervisorThread.getConfig().echoLog();
		
	}


	public void setEcho(boolean echo) {
		// Overrides the config value read in the constructor, for this instance only.
		this.m_echo = echo; 
	}

	
	/**
	 * Add an error to the log
	 */
	public void addError(String error) {
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, e.g. 2000-01-02
		// 03:04:05.6.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String err = BulkEmailUtils.formatMessage("LogError.txt", ts.toString(), error);
		// The stream is null after close(), so later messages reach the console only when echo is
		// on.
		PrintStream ps = m_pstream;
		if (ps != null) {
			ps.println(err);
		}
		if(m_echo) {
			System.out.println(err);
		}		
	}
	
	
	/**
	 * Add a note to the log
	 */
	public void addNote(String note) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String n = BulkEmailUtils.formatMessage("LogNote.txt",  ts.toString(), note);
		PrintStream ps = m_pstream;
		if (ps != null) {
			ps.println(n);
		}
		if(m_echo) {
			System.out.println(n);
		}
	}

	
	/**
	 * Add an (internal) exception to the log
	 */
	public void addException(String e) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// The template gets only the timestamp; the exception text follows after a blank line.
		String ex = BulkEmailUtils.formatMessage("LogException.txt", ts.toString());
		PrintStream ps = m_pstream;
		if (ps != null) {
			ps.println(ex);
			ps.println();
			ps.println(e);
		}
		
		if(m_echo) {
			System.out.println(ex);
			System.out.println();
			System.out.println(e);
		}		
	}

	
	/**
	 * Get the PrintStream for use by a client
	 */
	public PrintStream getPrintStream() {
		// Callers share this stream with the log methods and get null after close(). Broadcast
		// streams need flush or close before the text reaches the file.
		return m_pstream;
	}

	
	/**
	 * Return the name of the log file
	 */
	public String getLogFile() {
		return m_logfile;
	}

	
	/**
	 * Return the name of the audit file
	 */
	public String getAuditFile() {
		// Null when no audit log was created.
		if (m_auditlog != null) {
			return m_auditlog.getAuditFile();
		}
		return null; 
	}
	
	
	/**
	 * Returns the number of excluded items found so far
	 */
	public int getExcludedCount() throws RemoteException {
		// The three counters return 0 when there is no audit log.
		if (m_auditlog != null) {
			return m_auditlog.getExcludedCount();
		}
		return 0;
	}

	
	/**
	 * Get the number of known failures detected so far
	 * in this broadcast
	 */
	public int getFailureCount() throws RemoteException {
		if (m_auditlog != null) {
			return m_auditlog.getFailureCount();
		}
		return 0;
	}

	
	/**
	 * Get the number of known successes detected so far
	 * in this broadcast
	 */
	public int getSuccessCount() throws RemoteException {
		if (m_auditlog != null) {
			return m_auditlog.getSuccessCount();
		}
		return 0;
	}

	
	/**
	 * Add an audit instance to the log
	 */
	public long addAuditError(String state, String address, String id) {
		// -1 means there is no audit log; otherwise the value comes from AuditLog.
		if (m_auditlog != null) {
			return m_auditlog.addError(state, address, id);
		}
		return -1;
	}
	
	
	/**
	 * Add an audit instance to the log
	 */
	public long addAuditNote(String state, String address, String id) {
		if (m_auditlog != null) {
			return m_auditlog.addNote(state, address, id);
		}
		return -1;
	}
	
	
	/**
	 * Close the audit log and the log file
	 */
	void close() throws Exception {
		// The audit log closes first. Closing the PrintStream also closes the file stream, so the
		// second close does nothing.
		if (m_auditlog != null) {
			m_auditlog.close();
		}
		if (m_pstream != null) {
			m_pstream.close();
			// Last - close the file
			m_fstream.close();
		}
		// The nulled fields make later writes skip the file and make a repeated close() skip the
		// streams.
		m_pstream = null;
		m_fstream = null;
	}

	
	/**
	 * Return the logging level being used by the server
	 */
	public int getLoggingLevel() {
		// Read from the shared config on every call rather than stored per log.
		return SupervisorThread.getConfig().getLoggingLevel();
	}

	
	/**
	 * Echo log messages to the console?
	 */
	public boolean getEcho() {
		return m_echo;
	}


	/**
	 * Return the name of the table
	 */
	public String getAuditTable() {
		if (m_auditlog == null) {
			// Placeholder name returned when there is no audit log.
			return "_null_";
		}
		return m_auditlog.getAuditTable();
	}


	/**
	 * 
	 * @param state
	 * @param address
	 * @param id
	 * @param aspresp
	 * @param aspreq
	 * @return
	 * @throws RemoteException
	 */
	public long addAuditError(String state, String address, String id, String aspresp, String aspreq) throws RemoteException {
		// Same -1 convention as the three-argument form.
		if (m_auditlog != null) {
			return m_auditlog.addError(state, address, id, aspresp, aspreq, false);
		}
		return -1;
	}


	/**
	 * 
	 * @param state
	 * @param address
	 * @param id
	 * @param aspresp
	 * @param aspreq
	 * @return
	 * @throws RemoteException
	 */
	public long addAuditNote(String state, String address, String id, String aspresp, String aspreq) throws RemoteException {
		if (m_auditlog != null) {
			return m_auditlog.addNote(state, address, id, aspresp, aspreq, false);
		}
		return -1;
	}
	

	/**
	 * The five-argument addAuditError with the batch mode flag.
	 * 
	 * @param state
	 * @param address
	 * @param id
	 * @param aspresp
	 * @param aspreq
	 * @param batchMode true in batch mode, false in live mode
	 * @return
	 * @throws RemoteException
	 */
	public long addAuditError(String state, String address, String id, String aspresp, String aspreq, boolean batchMode) throws RemoteException {
		if (m_auditlog != null) {
			return m_auditlog.addError(state, address, id, aspresp, aspreq, batchMode);
		}
		return -1;
	}


	/**
	 * The five-argument addAuditNote with the batch mode flag.
	 * 
	 * @param state
	 * @param address
	 * @param id
	 * @param aspresp
	 * @param aspreq
	 * @param batchMode true in batch mode, false in live mode
	 * @return
	 * @throws RemoteException
	 */
	public long addAuditNote(String state, String address, String id, String aspresp, String aspreq, boolean batchMode) throws RemoteException {
		if (m_auditlog != null) {
			return m_auditlog.addNote(state, address, id, aspresp, aspreq, batchMode);
		}
		return -1;
	}
	
}
