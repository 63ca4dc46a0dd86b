/*
 * Runs one bulk email job as a remote controller: the constructor prepares logging, a history
 * record and a gzip copy of the broadcast template in a fresh temp directory. It then opens
 * execution contexts, in process or over RMI, each given its own stream of that template and a
 * reference back to this controller. The inner ExeThread starts the contexts and reads the
 * selected records in chunks into numbered gzip files whose paths go on m_xmlqueue. getBlock hands
 * those files out one at a time, and the two sides meet on this controller's monitor through wait
 * and notifyAll. When reading ends, the thread waits for every context to report completion and
 * writes the history record; cleanup removes the temp files and any temporary selection table.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.client.BulkEmailServerConnectionFactory;
import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.render.RenderData;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicContext;
import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerContextHost;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.server.history.HistoryRecordImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Being a UnicastRemoteObject, the instance is exported when constructed, so the contexts created
 * in the constructor can already call back through the this reference passed to them.
 */
public class DynamicControllerImpl 
									extends 
									UnicastRemoteObject 
									implements
									BulkEmailDynamicController {
    private static final long serialVersionUID = 1L;
    
    /**
	* This is a flag to indicate if the controller got aborted.
	**/
    private boolean m_aborted;
	
	/**
	* A reference to the calling thread.
	**/
	private SupervisorThread m_supthread;
	
	/**
	* The execution broadcast for this execution.
	**/
	private BulkEmailDynamicBroadcast m_broadcast;
	
	/**
	* The logger for this controller.
	**/
	private LogImpl m_camplog;
	
	/**
	* The job for this controller.
	**/
	private JobImpl m_job;
	
	/**
	* The BulkEmailServer properties.
	**/
	private Properties m_props;
	
	/**
	* The internal thread for this controller
	**/
	private ExeThread m_exethread;
	
	/**
	* The temporary directory to store XML
	**/
	private File m_xmldir;
	
	/**
	* The mode this controller run in
	**/
	private int m_mode;
	
	/**
	* The list of XML files to process
	**/
	private Vector m_xmlqueue;
	
	/**
	* Special flag to indicate that we have run out of XML to read
	**/
	private boolean m_read_done;
	
	/**
	* And the current list of contexts
	**/
	private Vector m_contexts;
	
	/**
	* Is the XML queue locked.
	**/
	private boolean m_qlocked;
	
	/**
	* Our internal thread listener
	**/
	private static InternalThreadListener m_thread_listener;
	
	/**
	* The local machines details
	**/
	private InetAddress m_localhost;
	
	/**
	* The history record for this controller
	**/
	private HistoryRecordImpl historyRecord;
	
	/**
	 * Class-wide logger that receives the start, running-time and finish notes of every
	 * controller, alongside the per-job m_camplog.
	 */
	private static Log log = LoggingService.getInstance().getLog(
			DynamicControllerImpl.class);
	
	/**
	 * Any failure while building the logs, the template file or every context ends in a
	 * RemoteException, so no usable controller is returned; m_job and the broadcast must be
	 * JobImpl and BulkEmailDynamicBroadcast or the casts throw before any setup.
	 */
	public DynamicControllerImpl(SupervisorThread supthread,
								 BulkEmailJob job) throws RemoteException{
		m_aborted         = false;
		m_supthread       = null;
		m_broadcast       = null;
		m_camplog         = null;
		m_job             = null;
		// m_props supplies message texts looked up by key later, such as NoExecutionContexts.txt
		// and WaitingForGridNode.txt.
		m_props           = BulkEmailUtils.getProperties();
		m_exethread       = null;
		m_xmldir          = null;
		m_xmlqueue        = null;
		m_read_done       = false;
		m_contexts        = null;
		m_qlocked         = false;
		m_localhost       = null;
		historyRecord     = null;
		
		m_supthread = supthread;
		m_job       = (JobImpl)job;
		m_broadcast = (BulkEmailDynamicBroadcast)job.getBroadcast();
		// The thread is only built here; it runs once start() is called.
		m_exethread = new ExeThread(this);
		m_xmlqueue  = new Vector();
		m_contexts  = new Vector();
		
		BulkEmailServerRemoteStreamImpl xslStream = null;
		String xslFile = null;
		
		try {
			// A failed lookup leaves m_localhost null; isLocalHost then falls back to false for
			// resolvable names, and building a local context throws inside its try, so that host
			// is logged and skipped.
			m_localhost = InetAddress.getLocalHost();
		}catch (Exception le) {
		}
		
		m_mode = m_job.getMode();
		try {
			// Preview mode never creates historyRecord, which is why every later use of it is
			// either inside the non-preview branch or behind a null check.
			if (m_mode == BulkEmailConstants.PREVIEW) {
				// Preview Logger
				m_camplog = new LogImpl(m_broadcast, m_supthread);
			}
			else {
				// Audit Logger for execution
				m_camplog = new LogImpl(m_broadcast,
										m_supthread,
										SupervisorThread.getConfig()
														.getAuditLevel());
				historyRecord = new HistoryRecordImpl(m_broadcast);
				
				
				// Push logging listener to job
				m_job.setLog(m_camplog);
				
				try {
					// A failure to reach the tracker is swallowed, leaving the history record
					// without a response provider while the run continues.
					BulkEmailDataProvider responseProvider = BulkEmailUtils
							.getServletProvider(SupervisorThread.getConfig()
									.getTrackerHREF());
					historyRecord.setResponseDataProvider(responseProvider);
				}catch (Exception re) {
					// Not a fatal error, just don't track responses
				}
				
				// Force a response table for tracking
				if (m_broadcast.getResponseTable() == null || 
					m_broadcast.getResponseTable().trim().length() == 0) {
					// Example: with ResponseTableBase "resp_" and the default limit 1000, a clock
					// value ending in 742 gives 742 in base 36, "km", so the table becomes
					// "resp_km"; a non-numeric or zero MaxResponseTables throws and aborts
					// construction through the catch below.
					String rtb = System.getProperty("ResponseTableBase",
													null);
					if (rtb != null) {
						long maxTables = 
								Long.parseLong(System.getProperty("MaxResponseTables",
														 		  "1000"));
						rtb += Long.toString(System.currentTimeMillis() % maxTables,
											 36);
						m_broadcast.setResponseTable(rtb);
					}
					else {
						// Without a configured base the response table is set to the literal
						// "_null_", so the value copied into the history record below is never
						// empty.
						m_broadcast.setResponseTable("_null_");
					}
				}
				
				// Inject required history records
				historyRecord.setResponseTable(m_broadcast.getResponseTable());
				historyRecord.setDataProvider(m_broadcast.getProvider());
				historyRecord.setWhereClause(m_broadcast.getWhereClause());
				historyRecord.setTable(m_broadcast.getTable());
				historyRecord.setMoniker(m_broadcast.getMoniker());
				historyRecord.setUserid(m_job.getUserId());
				
				// The audit provider and audit table are attached only when the configuration
				// names a non-blank audit table.
				BulkEmailServerConfig c = SupervisorThread.getConfig();
				// Setup the audit data provider if necessary
				if (c.getAuditTable() != null &&
					c.getAuditTable().trim().length() > 0) {
					BulkEmailDataProviderImpl p = 
								new BulkEmailDataProviderImpl(c.getAuditDriver(),
															  c.getAuditUri(),
															  c.getAuditUser(),
															  c.getAuditPassword());
					historyRecord.setAuditProvider(p);
					historyRecord.setAuditTable(m_camplog.getAuditTable());
				}
			}
		}catch (Exception e) {
			// Setup errors go to the supervisor log, since m_camplog may not exist yet, and are
			// rethrown with the cause kept.
			m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
			throw new RemoteException(e.getMessage(), e); // Kill controller
		}
		
		// Send out a nice greeting
		String note;
		// The history mode text is set only in execute mode, where historyRecord is known to
		// exist.
		if (m_mode == BulkEmailConstants.EXECUTE) {
			// Running in execute mode
			if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
				// Simulate Mode
				note = BulkEmailUtils.formatMessage("StartingSimulateExecution.txt",
													m_broadcast.getName(),
													m_broadcast.getMoniker());
				historyRecord.setMode("Simulated Execute");
			}
			else {
				// Real Execution Mode
				note = BulkEmailUtils.formatMessage("StartingExecution.txt",
													m_broadcast.getName(),
													m_broadcast.getMoniker());
				historyRecord.setMode("Execution");
			}
		}
		else {
			// Running in preview mode
			note = BulkEmailUtils.formatMessage("StartingPreview.txt",
												m_broadcast.getName(),
												m_broadcast.getMoniker());
		}
		m_camplog.addNote(note);
		
		// Create temporary directory for whole thing
		File tempDir = BulkEmailUtils.getTempDir();
		// The directory name carries the current milliseconds; mkdir's result is not checked, so a
		// failure surfaces as an exception when the template file is opened below.
		m_xmldir = new File(BulkEmailUtils.joinPath(tempDir.getAbsolutePath(),
													"bes_" + System.currentTimeMillis()));
		m_xmldir.mkdir();
		
		try {
			// First grab and compress the XSL 
			xslFile = BulkEmailUtils.joinPath(m_xmldir.getAbsolutePath(),
				                              "template.szip");
			// The template is fetched from the broadcast's URL and stored gzip-compressed; the
			// finally closes the file even when opening the URL or copying fails.
			FileOutputStream outStream = new FileOutputStream(xslFile);
			try {
				GZIPOutputStream outZip    = new GZIPOutputStream(outStream);
				URL tempURL                = new URL(m_broadcast.getTemplate());
				BulkEmailUtils.copyStream(tempURL.openStream(),outZip);
				outZip.close();
			}finally {
				outStream.close();
			}
		}catch (Exception fe) {
			m_supthread.getLog().addException(BulkEmailUtils.exceptionString(fe));
			throw new RemoteException(fe.getMessage(), fe);
		}
		
		// The listener is static, so it is built once per JVM with the first controller's log and
		// then shared by every later controller.
		if (m_thread_listener == null) {
			m_thread_listener = new InternalThreadListener(SupervisorThread.getListenerManager(),
														   m_camplog);
		}
		
		Vector ctxtList = SupervisorThread.getConfig().getExecutionContexts();
		BulkEmailDynamicContext ctxt = null;
		for (int i = 0; i < ctxtList.size(); i++) {
			// Only successfully created contexts are counted, so preview keeps trying hosts until
			// one works and then stops.
			if ((m_contexts.size() == 1) && (m_job.getMode() == BulkEmailConstants.PREVIEW)) {
				break; // Stop trying once we have one context in preview mode.
			}
			try {
				// Each context gets its own fresh stream over the compressed template; failing to
				// open it aborts the whole constructor, unlike failures creating a context, which
				// are only logged.
				xslStream = new BulkEmailServerRemoteStreamImpl(new FileInputStream(xslFile));
			}catch (Exception e) {
				throw new RemoteException(e.getMessage());
			}
			// Grab the next context from the list
			BulkEmailServerContextHost hctxt = (BulkEmailServerContextHost)ctxtList.get(i);
			if (m_camplog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL2) {
				m_camplog.addNote(BulkEmailUtils.formatMessage("ExecutionContext.txt",
															   hctxt.getHost()));
			}
			// Both branches are identical except for the credentials: a host without a user id
			// uses the job's user and password, otherwise the host's own.
			if (hctxt.getUserId() == null) {
				// No credentials on the host, use the job's
				try {
					String host = hctxt.getHost();
					// Example: "localhost" becomes "localhost:" plus the configured port for the
					// RMI lookup, but isLocalHost is given the original name, so this address is
					// used only when NoLocalHostCheck forces the remote path.
					if (host.equalsIgnoreCase("localhost")) {
						host += ":" + SupervisorThread.getConfig().getPort();
					}
					if (!isLocalHost(hctxt.getHost())) {
						// Remote gets create via RMI
						ctxt = BulkEmailServerConnectionFactory.getExecutionContext(host,
															    			   		m_job.getUserId(),
															    			   		m_job.getPassword(),
															    			   		xslStream,
															    			   		this,
															    			   		m_camplog,
															    			   		SupervisorThread.getConfig());
						// Removing before adding keeps the shared listener from being registered
						// twice on the same context.
						ctxt.removeThreadListener(m_thread_listener);
						ctxt.addThreadListener(m_thread_listener);
					}
					else {
						// Local gets created here
						ctxt = new DynamicContextImpl(m_supthread,
										  		      m_localhost.getCanonicalHostName(),
										  		      xslStream,
										  		      this,
										  		      m_camplog,
										  		      SupervisorThread.getConfig());
					}
					m_contexts.add(ctxt);
				}catch (Exception e) {
					m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
				}
			}
			else {
				// Use the host's own credentials
				try {
					String host = hctxt.getHost();
					if (host.equalsIgnoreCase("localhost")) {
						host += ":" + SupervisorThread.getConfig().getPort();
					}
					if (!isLocalHost(hctxt.getHost())) {
						// Remote gets create via RMI
						ctxt = BulkEmailServerConnectionFactory.getExecutionContext(host,
															    			   		hctxt.getUserId(),
															    			   		hctxt.getPassword(),
															    			   		xslStream,
															    			   		this,
															    			   		m_camplog,
															    			   		SupervisorThread.getConfig());
						ctxt.removeThreadListener(m_thread_listener);
						ctxt.addThreadListener(m_thread_listener);
					}
					else {
						// Local gets created here
						ctxt = new DynamicContextImpl(m_supthread,
										  		      m_localhost.getCanonicalHostName(),
										  		      xslStream,
										  		      this,
										  		      m_camplog,
										  		      SupervisorThread.getConfig());
					}
					m_contexts.add(ctxt);
				}catch (Exception e) {
					m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
				}
			}
		}
		// Construction fails only when no host at all produced a context.
		if (m_contexts.size() == 0) {
			throw new RemoteException(m_props.getProperty("NoExecutionContexts.txt"));
		}
	}
	
	/**
	 * Repeated calls return at once because of m_aborted; each pass wakes any getBlock waiting on
	 * this controller, kills one context with its failure ignored, and cleanup runs last with its
	 * errors swallowed.
	 */
	protected void abort() {
		if (m_aborted) {
			return;
		}
		m_aborted = true;
		for (int i=0; i < m_contexts.size(); i++) {
			synchronized (this) {
				notifyAll();
			}
			try {
				BulkEmailDynamicContext ctxt = (BulkEmailDynamicContext)m_contexts.get(i);
				ctxt.kill();
			}catch (Exception e) {
			}
		}
		try {
			cleanup();
		}catch (Exception e) {
		}
	}
	
	/**
	 * Starts the ExeThread built in the constructor; a Thread can be started only once, and after
	 * cleanup m_exethread is null.
	 */
	public void start() {
		m_exethread.start();
	}
	
	/**
	 * Returns null once cleanup has run.
	 */
	public ExecutionThread getThread() {
		return m_exethread;
	}
	
	/**
	 * Deletes every file in the temp directory, detaches and drops the ExeThread, closes the job
	 * log, clears the job's listener thread list and drops the temporary selection table when the
	 * broadcast uses one.
	 */
	public void cleanup() throws RemoteException {
		String[] fileList = m_xmldir.list();
		int i             = 0;
		
		if (fileList != null) {
			for (i=0; i < fileList.length; i++) {
				File t = new File(m_xmldir.getAbsolutePath(),
								  fileList[i]);
				if (t.delete()) {
					// Dandy. It's history now.
					if (SupervisorThread.getConfig().getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3) {
						m_supthread.getLog().addNote(BulkEmailUtils.formatMessage("DeletingFile.txt",
																  				  t.getAbsolutePath()));
					}
				}
				else {
					// Can't delete it now, truncate and try
					// later
					try {
						// Opening the file for output truncates it to zero length, so an
						// undeletable block no longer holds its data on disk.
						FileOutputStream wipeit = new FileOutputStream(t.getAbsolutePath());
						wipeit.close();
					}catch (Exception e) {
					}
					if (SupervisorThread.getConfig().getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3) {
						m_supthread.getLog().addNote(BulkEmailUtils.formatMessage("ScheduledDelete.txt",
								  				  							  t.getAbsolutePath()));
					}
				}
			}
		}
		// This delete succeeds only if every file above was removed.
		m_xmldir.delete();
		
		// After this the thread's m_impl is null, which is why run checks it before notifying and
		// why pause, resume and abort through the thread then fail silently.
		m_exethread.zapController();
		m_exethread = null;
		try {
			m_camplog.close();
			SupervisorThread.getListenerManager().clearThreadList(m_job.getJID());
		}catch (Exception ee) {
		}
		if (m_broadcast.isUsingTempTable()) {
			// Drop the selection set since we're done.
			Connection c = null;
			try {
				c = BulkEmailUtils.getDataConnection(m_broadcast.getProvider());
				// The table name comes straight from the broadcast and is concatenated into the
				// SQL text.
				c.createStatement().execute("drop table " + m_broadcast.getTable());
				if (SupervisorThread.getConfig().getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3) {
					m_supthread.getLog().addNote(BulkEmailUtils.formatMessage("DeletedTempTable.txt",
																  			  m_broadcast.getTable()));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// c is still null if the connection could not be obtained; the resulting exception
				// is swallowed here.
				try { c.close(); } catch (Exception e) {}
			}
		}
	}
	
	public BulkEmailJob getJob() throws RemoteException {
		return m_job;
	}
	
	/**
	 * Synchronized on this controller, so wait releases the monitor and lets ExeThread.run add
	 * files and call notifyAll; returns the next queued block as a remote stream, or null once the
	 * job is dead or reading has finished with the queue empty.
	 */
	public synchronized BulkEmailServerRemoteStream getBlock() throws RemoteException {
		try {
			while (!m_job.isDead()) {
				// If our job has died, bail immediately
				if (m_job.isDead()) {
					return null;
				}
				
				// If the queue is empty, checked to see
				// if the read is done. If not, wait for
				// it to be filled.
				while ((m_xmlqueue.size() == 0) && 
					   (!m_read_done) &&
					   (!m_job.isDead())) {
					try {	
						// Timed waits of 5 seconds make the loop recheck job death even when no
						// notify arrives.
						wait(5000);
					}catch (Exception e) {
						throw new RemoteException(e.getMessage());
					}
				}
				
				if (m_job.isDead()) { // If our job has died, bail immediately
					return null;
				}
				
				// Wait briefly if the queue is locked
				try {
					if (m_qlocked && (!m_job.isDead())) {
						wait(5000);
					}
				}catch (Exception ex){
				}
				
				if (m_job.isDead()) { // If our job has died, bail immediately
					return null;
				}
				
				// If there are items in the queue,
				// get the head and return it. Otherwise
				// return null once the reads are done and
				// there is no more data
				if (m_xmlqueue.size() != 0) {
					m_qlocked         = true;
					// Files are served in the order they were queued, always from the head.
					String f          = (String)m_xmlqueue.get(0);
					FileInputStream stream = null;
					
					m_xmlqueue.remove(0);
					m_xmlqueue.trimToSize();
					try {
						stream = new FileInputStream(f);
					}catch (Exception e) {
						// An unreadable file is logged and dropped, and the loop goes on to the
						// next queued file instead of returning.
						m_camplog.addException(BulkEmailUtils.exceptionString(e));
					}
					
					m_qlocked = false;
					// Wakes any caller that waited on the lock flag above.
					notifyAll();
					
					if (m_job.isDead()) { // If our job has died, bail immediately
						return null;
					}
					if (stream != null) {
						BulkEmailServerRemoteStreamImpl rstream = new BulkEmailServerRemoteStreamImpl(stream);
						return rstream;
					}
				}
				else {
					if (m_read_done) {
						return null;
					}
				}
			}
		}catch (Exception e) {
			// Resetting the flag keeps later calls from waiting on a lock left over from a
			// failure.
			m_qlocked = false;
			m_camplog.addException(BulkEmailUtils.exceptionString(e));
			e.printStackTrace();
		}
		return null;
	}
	
	public BulkEmailServerLog getBroadcastLog() throws RemoteException {
		return m_camplog;
	}
	
	/**
	 * As an inner class the thread reads the controller's fields directly, such as m_job,
	 * m_camplog, m_contexts and m_xmlqueue; m_impl is the same controller, used as the queue's
	 * monitor and as the target for pause, resume and abort.
	 */
	public class ExeThread extends Thread implements ExecutionThread {
		private DynamicControllerImpl m_impl;
		
		public BulkEmailDynamicController getController() {
			return m_impl;
		}
		
		public void zapController() {
			m_impl = null;
		}
		
		/**
		 * The execute event is fired only in execute mode; the note goes to the supervisor log
		 * either way.
		 */
		public void startMessage() {
			String note = "";
			if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
				// Simulate Mode
				note = BulkEmailUtils.formatMessage("ProcessingSimulate.txt",
							   						m_job.getBroadcast().getName(),
							   						m_job.getBroadcast().getMoniker());
			} else {
				// Real Execution Mode
				note = BulkEmailUtils.formatMessage("Processing2.txt",
 												 	m_job.getBroadcast().getName(),
				 								 	m_job.getBroadcast().getMoniker());
			}
			m_supthread.getLog().addNote(note);
			
			BulkEmailJob ljob = (BulkEmailJob)m_job;
			if (m_job.getMode() == BulkEmailConstants.EXECUTE) {
				SupervisorThread.getListenerManager().fireOnJobExecute(ljob);
			}
		}
		
		/**
		 * A dead job fires a cancel event with the user recorded as having cancelled it; otherwise
		 * a complete event fires, and in both cases the job gets the campaign log first, with
		 * failures ignored.
		 */
		public void endMessage() {
			String note = "";
			if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
				// Simulate Mode
				note = BulkEmailUtils.formatMessage("DoneSimulate.txt",
							   						m_job.getBroadcast().getName(),
							   						m_job.getBroadcast().getMoniker());
			} else {
				// Real Execution Mode
				note = BulkEmailUtils.formatMessage("Done2.txt",
 												 	m_job.getBroadcast().getName(),
				 								 	m_job.getBroadcast().getMoniker());
			}
			m_supthread.getLog().addNote(note);
			
			BulkEmailJob ljob = (BulkEmailJob)m_job;
			
			if (m_job.isDead()) {
				JobImpl j = m_job;
				try {
					m_job.setLog(m_camplog);
				}catch (Exception e) {
				}
				SupervisorThread.getListenerManager().fireOnJobCancel(j.getCancelUser(),
																	  ljob);
			}
			else {
				try {
					m_job.setLog(m_camplog);
				}catch (Exception e) {
				}
				SupervisorThread.getListenerManager().fireOnJobComplete(ljob);
			}
		}
		
		/**
		 * The notifyAll on this thread wakes stopCheck's timed wait so it rechecks the supervisor
		 * state at once.
		 */
		public void pauseThread() {
			m_job.setPaused(true);
			try {
				m_impl.pause();
			}catch (Exception e) {
			}
			synchronized (this) {
				notifyAll();
			}
		}
		
		public void abortThread() {
			// The job is killed before the controller aborts, so getBlock and stopCheck already
			// see isDead when they are woken.
			m_job.kill();
			try {
				m_impl.abort();
			}catch (Exception e) {
			}
			synchronized (this) {
				notifyAll();
			}
		}
		
		public void resumeThread() {
			m_job.setPaused(false);
			try {
				m_impl.resume();
			}catch (Exception e) {
			}
			synchronized (this) {
				notifyAll();
			}
		}
		
		public BulkEmailJob getJob() {
			return m_job;
		}
		
		public ExeThread(DynamicControllerImpl impl) {
			super("Bulk Email Server Dynamic Controller Thread");
			m_impl = impl;
		}
		
		public void run() {
			// stime feeds both the history start time and the running time reported at the end.
			long stime = System.currentTimeMillis();
			if (historyRecord != null) {
				historyRecord.setStartTime(stime);
			}
			try{
				// Any context failing to start stops the run: a Failed history record is written
				// and no data is read.
				for (int i=0; i < m_contexts.size(); i++) {
					BulkEmailDynamicContext ctxt = (BulkEmailDynamicContext)m_contexts.get(i);
					ctxt.start();
				}
			}catch (RemoteException re) {
				try {
					m_camplog.addException(BulkEmailUtils.exceptionString(re));
				}catch (Exception ee) {
				}
					if (historyRecord != null) {
						historyRecord.setEndTime(System.currentTimeMillis());
					    historyRecord.setStatus("Failed");
					    // A negative start time marks a run that did not complete; example: start
					    // 5000 is stored as -5000, whereas a completed run stores 5000.
					    m_broadcast.setLastExecutionTime(0-historyRecord.getStartTime());
					    BulkEmailUtils.writeHistoryRecord(m_broadcast,
					    								  historyRecord);
					}
				return;
			}
			String note;
			if (m_mode == BulkEmailConstants.EXECUTE) {
				note = BulkEmailUtils.formatMessage("StartingExecution.txt",
													m_broadcast.getName(),
													m_broadcast.getMoniker());
			}
			else {
				note = BulkEmailUtils.formatMessage("StartingPreview.txt",
													m_broadcast.getName(),
													m_broadcast.getMoniker());
			}
			try {
				log.info(note);
				m_camplog.addNote(note);
			}catch (Exception le){
			}
			
			// count numbers the block files from data_1.szip upward.
			int count           = 1;
			boolean done        = false;
			RenderData rdata    = null;
			// Example: in preview with previews set to 10, a broadcast preview count of 3 gives
			// chunks of 3 records, while a count of -1 keeps 10; execute mode always uses the
			// render block size.
			int chunkSize       = SupervisorThread.getConfig().getRenderBlockSize();
			if (m_job.getMode() == BulkEmailConstants.PREVIEW) {
				chunkSize = SupervisorThread.getConfig().getPreviews();
			}
			if (m_job.getMode() == BulkEmailConstants.PREVIEW && m_job.getBroadcast().getPreviewCount()!=-1) {
				chunkSize = m_job.getBroadcast().getPreviewCount();
			}
			String table        = m_broadcast.getTable();
			
			try {
				// Opens the broadcast's data source filtered by its where clause; failure writes a
				// Failed history record and ends the run.
				rdata = new RenderData(m_broadcast.getProvider().getDriver(),
							  		   m_broadcast.getProvider().getURI(),
							  		   m_broadcast.getProvider().getUserID(),
							  		   m_broadcast.getProvider().getPassword(),
							  		   m_broadcast.getProvider().getProperties(),
							  		   table,
							  		   m_broadcast.getWhereClause());				
			}catch (Exception e) {
				try {
					m_camplog.addException(BulkEmailUtils.exceptionString(e));
					if (historyRecord != null) {
						historyRecord.setEndTime(System.currentTimeMillis());
					    historyRecord.setStatus("Failed");
					    m_broadcast.setLastExecutionTime(0-historyRecord.getStartTime());
					    BulkEmailUtils.writeHistoryRecord(m_broadcast,
					    								  historyRecord);
					}
				}catch (Exception ee) {
				}
				return;
			}
			
			try {
				if (m_camplog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL2) {
					note = BulkEmailUtils.formatMessage("Reading.txt",
														table);
					m_camplog.addNote(note);
				}
			}catch (Exception le) {
			}
			
			// Check if we have been killed.
			if (this.stopCheck() && historyRecord != null) {
				try {
					historyRecord.setNumberFailed(new Integer(m_camplog.getFailureCount()).toString());
					historyRecord.setNumberSent(new Integer(m_camplog.getSuccessCount()).toString());
					historyRecord.setNumberExcluded(new Integer(m_camplog.getExcludedCount()).toString());
					historyRecord.setEndTime(System.currentTimeMillis());
					historyRecord.setStatus("Cancelled");
					m_broadcast.setLastExecutionTime(0-historyRecord.getStartTime());
					BulkEmailUtils.writeHistoryRecord(m_broadcast,
													  historyRecord);
					// Clearing the record prevents any later write of a second history entry for
					// this run.
					historyRecord = null;
				}catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
			while (!done) {
				// Check if we have been killed.
				if (this.stopCheck() && historyRecord != null) {
					try {
						historyRecord.setNumberFailed(new Integer(m_camplog.getFailureCount()).toString());
						historyRecord.setNumberSent(new Integer(m_camplog.getSuccessCount()).toString());
						historyRecord.setNumberExcluded(new Integer(m_camplog.getExcludedCount()).toString());
						historyRecord.setEndTime(System.currentTimeMillis());
						historyRecord.setStatus("Cancelled");
						m_broadcast.setLastExecutionTime(0-historyRecord.getStartTime());
						BulkEmailUtils.writeHistoryRecord(m_broadcast,
														  historyRecord);
						historyRecord = null;
					}catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				String tmpfile = BulkEmailUtils.joinPath(m_xmldir.getPath(),
													     "data_" + count + ".szip");
				try {
					FileOutputStream outstream = new FileOutputStream(tmpfile);
					try {
					GZIPOutputStream zipstream = new GZIPOutputStream(outstream);
					// Writes up to chunkSize records into the gzip file, and the returned flag is
					// taken as the end of reading.
					done = rdata.getObservations(chunkSize,
				    						 	 zipstream,
				    						 	 m_camplog);
					if (m_job.getMode() == BulkEmailConstants.PREVIEW) {
						// If it's in preview mode, stop now
						done = true; 
					}
					zipstream.close();
					}finally {
						outstream.close();
					}
					// A file that is not queued stays in the temp directory until cleanup deletes
					// it.
					if (!done || m_job.getMode() == BulkEmailConstants.PREVIEW) {
						// Queue the block while records remain (always in preview mode).
						count++;
						m_xmlqueue.add(tmpfile);
					}
					if (m_impl != null) {
						// Locks the controller's monitor, the one getBlock waits on, so waiters
						// see the new file.
						synchronized (m_impl) {
							m_impl.notifyAll();
						}
					}
				}catch (Exception e) {
					try {
						m_camplog.addException(BulkEmailUtils.exceptionString(e));
					}catch (Exception le) {
					}
					// A failed block ends reading, but blocks already queued can still be handed
					// out.
					done = true;
				}
			}
			
			rdata.close();
			// m_read_done is set before the notify so woken waiters return null once the queue
			// drains instead of waiting again.
			m_read_done = true;
			if (m_impl != null) {
				// Wakeup the waiters on the XML queue
				synchronized (m_impl) {
					m_impl.notifyAll();
				}
			}
			try {
				for (int i=0; i < m_contexts.size(); i++) {
					BulkEmailDynamicContext ctxt = (BulkEmailDynamicContext)m_contexts.get(i);
					try {
						boolean cdone = false;
						// Polls complete() with no pause of its own, so the pace depends on how
						// long complete() takes; an exception from one context is logged and the
						// next context is still awaited.
						while (!cdone) {
							if (m_camplog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL2) {
								m_camplog.addNote(m_props.getProperty("WaitingForGridNode.txt"));
							}
							cdone = ctxt.complete();
						}
					}catch (Exception e) {
						m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
					}
				}
			}catch (Exception e) {
				m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
			}
			try {
				long etime = System.currentTimeMillis();
				// Example: 12345 ms elapsed is reported as "12.345" seconds.
				note = BulkEmailUtils.formatMessage("RunningTime.txt",
						Double.toString((double) (etime - stime) / 1000.0));
				m_camplog.addNote(note);
				log.info(note);
				if (m_mode == BulkEmailConstants.EXECUTE) {
					// Running in execute mode
					if (SupervisorThread.getConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
						// Simulate Mode
						note = BulkEmailUtils.formatMessage("FinishedSimulateExecution.txt",
															m_broadcast.getName(),
															m_broadcast.getMoniker());
					}
					else {
						// Real Execution Mode
						note = BulkEmailUtils.formatMessage("FinishedExecution.txt",
															m_broadcast.getName(),
															m_broadcast.getMoniker());
					}
				}
				else {
					// Running in preview mode
					note = BulkEmailUtils.formatMessage("FinishedPreview.txt",
														m_broadcast.getName(),
														m_broadcast.getMoniker());
				}
				log.info(note);
				m_camplog.addNote(note);
				
				if (historyRecord != null) {
					historyRecord.setNumberFailed(new Integer(m_camplog.getFailureCount()).toString());
					historyRecord.setNumberSent(new Integer(m_camplog.getSuccessCount()).toString());
					historyRecord.setNumberExcluded(new Integer(m_camplog.getExcludedCount()).toString());
					historyRecord.setEndTime(etime);
					// Completed stores the start time as is, Cancelled stores it negated, matching
					// the failure paths above.
					if (!m_job.isDead()) {
						historyRecord.setStatus("Completed");
						m_broadcast.setLastExecutionTime(historyRecord.getStartTime());
					}
					else {
						historyRecord.setStatus("Cancelled");
						m_broadcast.setLastExecutionTime(0-historyRecord.getStartTime());
					}
					BulkEmailUtils.writeHistoryRecord(m_broadcast,
													  historyRecord);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Synchronized on this thread, so its wait is woken by the notifyAll in pauseThread,
		 * resumeThread and abortThread; returns true after aborting the controller when the job is
		 * dead, and also on interrupt, which does not abort.
		 */
		public synchronized boolean stopCheck() {
			if (m_job.isDead()) {
					// Bail and shut down controller 
					try {
						m_camplog.addNote(BulkEmailUtils.formatMessage("ControllerKilled.txt",
								  			  				 		  	   m_localhost.getCanonicalHostName(),
								  			  				 		  	   m_job.getBroadcast().getName()));
					}catch (Exception e) {
					}
					// This is the enclosing controller's abort, which also runs cleanup.
					abort();
				return true;
			}
			if (m_job.getMode() == BulkEmailConstants.PREVIEW) {
				// Don't bother with pause on preview
				return false;
			}
			try {
				// Wait for a resume if we are paused
				while (m_supthread.getSupervisorState() == 1) {
					wait(5000);
				}
				// Then check if we should bail
				if (m_job.isDead()) {
					// Bail and shut down controller 
					try {
						m_camplog.addNote(BulkEmailUtils.formatMessage("ControllerKilled.txt",
								  			  				 		  	   m_localhost.getCanonicalHostName(),
								  			  				 		  	   m_job.getBroadcast().getName()));
					}catch (Exception e) {
					}
					abort();
					return true;
				}
			}catch (InterruptedException ie) {
				// We've been interrupted, exit immediately.
				return true;
			}
			return false;
		}
	}
	
	/**
	 * The NoLocalHostCheck system property makes every host count as remote, so every context is
	 * then created over RMI.
	 */
	private boolean isLocalHost(String host) {
		// Sometimes you just want to cheat!
		if (Boolean.getBoolean("NoLocalHostCheck")) {
			return false;
		}
		
		// At first, cut the ":port" component
		int pos = host.indexOf(":");
		if (pos != -1) {
			// Example: "localhost:1099" is cut to "localhost" before the tests below.
			host = host.substring(0,pos);
		}
		
		// Now, check for the first component
		if (host.startsWith("localhost")) {
			return true;
		}
		
		// Then check for the whole thing
		if (host.equalsIgnoreCase("localhost")) {
			return true;
		}
		
		try {
			InetAddress testhost = InetAddress.getByName(host);
			// Compares address text with the machine's own address; a loopback address matches
			// only if getLocalHost resolved to it, and a failed lookup or a null m_localhost
			// returns false.
			return (m_localhost.getHostAddress()).equalsIgnoreCase(testhost.getHostAddress());
		}catch (Exception ee) {
		}
		return false;
	}
	
	public void pause() throws RemoteException {
		// A failing context is skipped so that the remaining contexts are still paused.
		for (int i=0; i < m_contexts.size(); i++) {
			try {
				BulkEmailDynamicContext ctxt = (BulkEmailDynamicContext)m_contexts.get(i);
				ctxt.pause();
			}catch (Exception e) {
			}
		}
	}
	
	public void resume() throws RemoteException {
		// As in pause, a failure in one context does not stop the others from resuming.
		for (int i=0; i < m_contexts.size(); i++) {
			try {
				BulkEmailDynamicContext ctxt = (BulkEmailDynamicContext)m_contexts.get(i);
				ctxt.resume();
			}catch (Exception e) {
			}
		}
	}
}
