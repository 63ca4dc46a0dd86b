package com.ralnoro.email.server;

import com.ralnoro.email.render.RenderData;
import com.ralnoro.email.rmi.BroadcastCacheManager;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.send.SendUtils;
import com.ralnoro.email.send.StaticSendThread;
import com.ralnoro.email.server.history.HistoryRecordImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;

/**
 * StaticExecution is the controlling thread for a static campaign.  It links
 * the controlling instances with the sending instances.
 * It uses <a href="#RenderData">RenderData</a> class to read the data and create XML docs and
 * then spawns one <a href="#StaticSendThread">StaticSendThread</a> per XML doc
 * to send the campaign.
 */
public class StaticExecution extends Thread implements ExecutionThread {
    /**
     * A copy of the supervisor thread.
     */
    SupervisorThread m_supthread = null;
    /**
     * The broadcast that controls this execution.
     */
    BulkEmailStaticBroadcast m_broadcast = null;
    /**
     * The log that stores progress of this particular execution.
     */
    LogImpl m_camplog = null;
    /**
     * The job being executed.
     */
    JobImpl m_job = null;
    /**
     * The working mode.  Normal or Preview.
     */
    int m_mode = 0;

    /**
     * For monitoring seperate threads.
     */
    ThreadManager threadManager = null;

    /**
     * The properties file used for messages.
     */
    Properties m_props = BulkEmailUtils.getProperties();
    
    // The listener.
    StaticThreadListener m_thread_listener = null;


    /**
     * Simple constructor.
     */
    public StaticExecution(SupervisorThread supthread, BulkEmailJob job) {
	// The listener's group is this thread's toString(); endMessage clears the thread list with the
	// same string, so the two must stay equal.
	super("Static Execution Manager Thread");

	m_supthread = supthread;
	m_job = (JobImpl) job;
	m_broadcast = (BulkEmailStaticBroadcast) job.getBroadcast();
	
	m_thread_listener = new StaticThreadListener(supthread, BulkEmailUtils.formatMessage("ExecutionThreadFor.txt",
	    m_job.getBroadcast().getName()), SupervisorThread.getConfig().getRenderBlockSize(), toString());

    }


    /**
     * Sends the preview through the first configured server only. It writes no history or audit
     * record and counts no chunks.
     */
    public void run_preview() throws Exception {

	long stime = System.currentTimeMillis();
	Vector serverList = SupervisorThread.getConfig().getEmailServers();
	String note=null;

	try {
	    m_camplog = new LogImpl(m_broadcast, m_supthread);
	    m_job.setLog(m_camplog);
        } catch (Exception e) {
           // log the message.
	    m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
	    return;
	}

	note = BulkEmailUtils.formatMessage("StartingPreview.txt", m_broadcast.getName(), m_broadcast.getMoniker());

		
	try { m_camplog.addNote(note); } catch (Exception le) {}

	// An empty server list makes get(0) throw. run() discards the exception, so the preview just
	// ends.
	SendServer s = (SendServer)serverList.get(0);
	// Each session gets a clone of the server properties, so edits through the session's
	// Properties stay out of the shared SendServer.
	Session mailSession = Session.getInstance((Properties)s.getServerProperties().clone(), s.getAuthenticator());
	SendUtils.setSessionSMTPDriver(mailSession, true);

	// A preview count of -1 means one message. A count of 0 or another negative value sends
	// nothing.
	int max = m_broadcast.getPreviewCount();
	if (max == -1)
	    max=1;

	// Every pass sends to the same preview address, so a count of 3 delivers three copies.
	for (int j=0;j<max;j++) {
	    StaticSendThread.sendStaticPreview(m_job.getPreviewAddress(), m_broadcast, m_camplog, mailSession, m_job.getPreviewTypes());
	}

	long etime = System.currentTimeMillis();

	String note1 = BulkEmailUtils.formatMessage("RunningTime.txt", Double.toString((etime-stime)/1000.0));
	note = BulkEmailUtils.formatMessage("FinishedPreview.txt",m_broadcast.getName(), m_broadcast.getMoniker());

	try {
	    m_camplog.addNote(note1);
	    m_camplog.addNote(note);
	} catch (Exception le) {}
    }

    /**
     * The main method.
     */
    public void run() {
	
	m_mode = m_job.getMode();
	// mode 7 is a preview
	if (m_mode==BulkEmailConstants.PREVIEW) {
	    // Preview failures are swallowed; the caller gets no error.
	    try { run_preview(); } catch (Exception le) { }
	    return;
	}

        try {
	            // Unlike the preview log, the execution log takes the configured audit level.
	            m_camplog = new LogImpl(m_broadcast, m_supthread, SupervisorThread.getConfig().getAuditLevel());
		    m_job.setLog(m_camplog);
        } catch (Exception e) {
           // log the message.
	    m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
	    return;
	}
    
	HistoryRecordImpl h = new HistoryRecordImpl(m_broadcast);
	h.setMoniker(m_broadcast.getMoniker());
	h.setUserid(m_job.getUserId());
	h.setDataProvider(m_broadcast.getProvider());
	h.setTable(m_broadcast.getTable());
	h.setWhereClause(m_broadcast.getWhereClause());


	BulkEmailServerConfig c = SupervisorThread.getConfig();
	// Audit data is written only when the audit table name is non-blank after trimming.
	if (c.getAuditTable()!=null &&
	    c.getAuditTable().trim().length()>0) {
	    // then there is audit data to write.
	    BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl(
		       c.getAuditDriver(),
		       c.getAuditUri(),
		       c.getAuditUser(),
		       c.getAuditPassword());
	    h.setAuditProvider(p);
	    h.setAuditTable(m_camplog.getAuditTable());
	}

	
	long stime = System.currentTimeMillis();
	h.setStartTime(stime);

	// we count the number of threads we will start.
	int count = 1;
	
	String note=null;
	ByteArrayInputStream datastream = null;

	// description of the broadcast, falling back to the moniker.
	String desc = m_broadcast.getDesc();
	if (desc == null || desc.length() == 0) {
	    desc = m_broadcast.getMoniker();
        }

	int chunkSize = SupervisorThread.getConfig().getRenderBlockSize();
	Vector serverList = SupervisorThread.getConfig().getEmailServers();
	Vector sessionList = new Vector();

	    int i=0;
	    // One session per configured server. Chunks are spread over these sessions later by index.
	    for (;i<serverList.size();i++) {
		SendServer s = (SendServer)serverList.get(i);
	    	Session mailSession = Session.getInstance((Properties)s.getServerProperties().clone(), s.getAuthenticator());
		sessionList.add( mailSession );
		// A failure to set the SMTP driver is ignored and the session is still used.
		try { SendUtils.setSessionSMTPDriver( mailSession, false); } catch (Exception e) {}
	    }

	// send mode 3 is a simulation
	if (SupervisorThread.getConfig().getSendMode()==BulkEmailConstants.SEND_MODE_SIMULATE)  {
	 // Send mode 3 is a simulation. The history mode text records which kind of run this was.
	 note = BulkEmailUtils.formatMessage("StartingSimulateExecution.txt", m_broadcast.getName(), m_broadcast.getMoniker());
	 h.setMode("Simulated Execution");
	}
	else {
	 note = BulkEmailUtils.formatMessage("StartingExecution.txt", m_broadcast.getName(), m_broadcast.getMoniker());
	 h.setMode("Execute");
	}

	try { m_camplog.addNote(note); } catch (Exception le) {}
	RenderData rdata = null;
	try {
		
		// first we read the record set into memory.
		String table = m_broadcast.getTable();
		rdata = new RenderData (m_broadcast.getProvider().getDriver(),
			    m_broadcast.getProvider().getURI(),
			    m_broadcast.getProvider().getUserID(),
			    m_broadcast.getProvider().getPassword(), 
			    m_broadcast.getProvider().getProperties(),
			    table,
			    m_broadcast.getAddrVar(),
			    m_broadcast.getWhereClause());
			
	    if (m_camplog.getLoggingLevel()>=BulkEmailConstants.LOGGING_LEVEL2) {
		note = BulkEmailUtils.formatMessage("Reading.txt", table);
		m_camplog.addNote(note);
	    }

	    // Every cancel path stores the start time negated as the last execution time, while
	    // completion stores it positive. A run started at 1000 is stored as -1000 when cancelled.
	    if (stopCheck()) {
		h.setStatus("Cancelled");
		h.setEndTime(System.currentTimeMillis());
		// stopCheck has already joined any running send threads, so these counts include
		// everything they sent.
		h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
		h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
	 	h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
		m_broadcast.setLastExecutionTime( -h.getStartTime() );
		BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
		try { rdata.close(); } catch (Exception re) {}
		try { m_camplog.close(); } catch (Exception le) {}
		return;
	    }


	    // Starts the reading of data.
	    ByteArrayOutputStream xmlstream = rdata.getObservations(chunkSize,m_camplog);

	    if (stopCheck()) {
		h.setStatus("Cancelled");
		h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
		h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
	 	h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
		h.setEndTime(System.currentTimeMillis());
		m_broadcast.setLastExecutionTime( -h.getStartTime() );
		BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
		try { rdata.close(); } catch (Exception re) {}
		try { m_camplog.close(); } catch (Exception le) {}
		return;
	    }


	    // The manager is created only after the first chunk is read. Cancels before this point
	    // skip the join in stopCheck.
	    threadManager = new ThreadManager(SupervisorThread.getConfig().getStaticMaxThreads()); 
	    threadManager.addThreadListener(m_thread_listener);

	    // loop through and spawn a send email thread.
	    for (; xmlstream!=null; xmlstream = rdata.getObservations(chunkSize,m_camplog)) {

		if (stopCheck()) {
		    h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
		    h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
	 	    h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
		    h.setStatus("Cancelled");
		    h.setEndTime(System.currentTimeMillis());
		    m_broadcast.setLastExecutionTime( -h.getStartTime() );
		    BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
		    try { rdata.close(); } catch (Exception re) {}
		    try { m_camplog.close(); } catch (Exception le) {}
		    return;
		}
		
		// Each send thread gets its own input stream over a copy of the chunk bytes.
		datastream = new ByteArrayInputStream(xmlstream.toByteArray());
		StaticSendThread sendThread = null;

		// count starts at 1, so with three servers the chunks use sessions 1, 2, 0, 1, and so on.
		// With one server every chunk uses session 0. An empty server list makes the modulo throw
		// ArithmeticException, which the generic catch below records as a failed run.
		sendThread = new StaticSendThread(datastream, m_broadcast, m_camplog, 
		    (Session)sessionList.get( count % sessionList.size() ),
		    SupervisorThread.getConfig().getSendRetrys()); 

		
		sendThread.setSendMode(SupervisorThread.getConfig().getSendMode());
		sendThread.setDelay(SupervisorThread.getConfig().getTestDelay());
		sendThread.setJob(m_job);
		threadManager.startThread(sendThread);
		count++;
		if (stopCheck()) {
		    h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
		    h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
	 	    h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
		    h.setEndTime(System.currentTimeMillis());
		    h.setStatus("Cancelled");
		    m_broadcast.setLastExecutionTime( -h.getStartTime() );
    		    BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
		    try { rdata.close(); } catch (Exception re) {}
		    try { m_camplog.close(); } catch (Exception le) {}
		    return;

		}
	    }
	    if (stopCheck()) {
		h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
		h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
	 	    h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
		    h.setEndTime(System.currentTimeMillis());
		    h.setStatus("Cancelled");
		    m_broadcast.setLastExecutionTime( -h.getStartTime() );
    		    BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
		try { rdata.close(); } catch (Exception re) {}
		try { m_camplog.close(); } catch (Exception le) {}
		return;
	    }

		// wait for threads to end.
		threadManager.join(); 

	    	// The listener is removed only after join, so finish events are reported for every
	    	// send thread.
	    	threadManager.removeThreadListener(m_thread_listener);
		rdata.close();
		
	    long etime = System.currentTimeMillis();
	    h.setEndTime(etime);

	    note = BulkEmailUtils.formatMessage("RunningTime.txt",Double.toString((etime-stime)/(1000.0)));
	    m_camplog.addNote(note);
	    if (SupervisorThread.getConfig().getSendMode()==BulkEmailConstants.SEND_MODE_SIMULATE)  {
		note = BulkEmailUtils.formatMessage("FinishedSimulateExecution.txt",m_broadcast.getName(), m_broadcast.getMoniker());
	    }
	    else
		note = BulkEmailUtils.formatMessage("FinishedExecution.txt",m_broadcast.getName(), m_broadcast.getMoniker());
	    m_camplog.addNote(note);
	} 
	catch (InterruptedException ie) {
	    // On interruption the method returns without writing a history record or closing the log.
	    if (threadManager!=null) {
		threadManager.interrupt();
	    }
	    return;
	}
	catch (Exception e) {
	    // Any other error is logged and, once the started send threads end, recorded as a failed run.
	    try {
		m_camplog.addException(BulkEmailUtils.exceptionString(e));
		if (threadManager!=null) {
		    threadManager.join();
		    threadManager.removeThreadListener(m_thread_listener);
		}
		h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
		h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
		h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
		h.setEndTime(System.currentTimeMillis());
		h.setStatus("Failed");
		m_broadcast.setLastExecutionTime( -h.getStartTime() );
		BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
	    } catch (Exception le) {}
	    try { rdata.close(); } catch (Exception re) {}
	    try { m_camplog.close(); } catch (Exception le) {}
	    return;
	}
	try {
	    h.setNumberFailed((new Integer(m_camplog.getFailureCount())).toString());
	    h.setNumberSent(  (new Integer(m_camplog.getSuccessCount())).toString());
	 	h.setNumberExcluded( (new Integer(m_camplog.getExcludedCount())).toString());
	    h.setStatus("Completed");
	    // A positive value marks a completed run; the cancel paths store it negated.
	    m_broadcast.setLastExecutionTime( h.getStartTime() );
	    BulkEmailUtils.writeHistoryRecord(m_broadcast, h);
        } catch (Exception e) {
	 	e.printStackTrace();
	}
	try { m_camplog.close(); } catch (Exception e) {}
    }
	

    /**
     * This method is called when a thread needs to check to see if there is a
     * request to interrupt the current running task.  Waits while the supervisor
     * is paused and returns true if the job is dead.
     */
    public synchronized boolean stopCheck() {
	// Previews are never paused or cancelled.
	if (m_job.getMode()==BulkEmailConstants.PREVIEW) return false;
	try {
	    // Before reporting a stop, it waits for all started send threads to finish.
	    if (m_job.isDead()) {
		if (threadManager!=null) {
		    threadManager.join(); 
		    threadManager.removeThreadListener(m_thread_listener);
		}
		return true;
	    }
	    // state 1 means the supervisor is paused
	    while (m_supthread.getSupervisorState()==1) {
	        // wait() releases this object's lock. pauseThread, abortThread and resumeThread notify
	        // this object. The loop keeps waiting while the supervisor state is still 1, even
	        // after an abort.
	        wait();
	    }
	    // The job may have been killed during the pause, so it is checked again.
	    if (!m_job.isDead()) return false;
	    if (threadManager!=null) {
		threadManager.join(); 
		threadManager.removeThreadListener(m_thread_listener);
	    }
	    
	    return true;
	} catch (InterruptedException ie) {
	    // An interrupt while waiting or joining counts as a stop.
	    return true;
	}
    }

    /**
     * Interface method.  StaticExecution does not provide a callable object.
     */
    public BulkEmailDynamicController getController() {
	// Static runs have no controller; callers must handle null.
	return null;
    }

    /**
     * Sends a message to the log and also fires the onJobExecute event.
     */
    public void startMessage() {
	String note = "";
	if (SupervisorThread.getConfig().getSendMode()==BulkEmailConstants.SEND_MODE_SIMULATE)
	    note = BulkEmailUtils.formatMessage("ProcessingSimulate.txt",m_job.getBroadcast().getName(), m_job.getBroadcast().getMoniker());
	else
	    note = BulkEmailUtils.formatMessage("Processing2.txt",m_job.getBroadcast().getName(), m_job.getBroadcast().getMoniker());
	m_supthread.getLog().addNote(note);
	BulkEmailJob ljob = m_job;
	SupervisorThread.getListenerManager().fireOnJobExecute(ljob);

    }

    /**
     * Sends a message to the log and also fires the onJobComplete or onJobCancel event.
     */
    public void endMessage() {
	String note = "";
	if (SupervisorThread.getConfig().getSendMode()==BulkEmailConstants.SEND_MODE_SIMULATE)
	    note = BulkEmailUtils.formatMessage("DoneSimulate.txt",m_job.getBroadcast().getName(), m_job.getBroadcast().getMoniker());
	else
	    note = BulkEmailUtils.formatMessage("Done2.txt",m_job.getBroadcast().getName(), m_job.getBroadcast().getMoniker());
	m_supthread.getLog().addNote(note);
	BulkEmailJob ljob = m_job;
	// The key must match the group given to StaticThreadListener, which is this thread's
	// toString().
	SupervisorThread.getListenerManager().clearThreadList(toString()); 

	try {
		// The log is attached to the job again before listeners are fired.
		m_job.setLog(m_camplog);
	} catch (Exception e) {}

	// A killed job reports a cancel with the cancelling user instead of completion.
	if (m_job.isDead())
	    SupervisorThread.getListenerManager().fireOnJobCancel(m_job.getCancelUser(),ljob);
	else
	    SupervisorThread.getListenerManager().fireOnJobComplete(ljob);
	BroadcastCacheManager.fireReleaseCache(m_job.getJID());
    }

    /**
     * Pauses the job.  Sets a boolean in m_job to true.  Each of the spawned
     * threads *should* check to see if they are paused.
     */
    public void pauseThread() {
	m_job.setPaused(true);
	synchronized (this) {
	    // Wakes a stopCheck waiting on this object so it re-reads the state.
	    notifyAll();
	}
    }

    /**
     * Aborts a thread.  It does this by calling the kill method on m_job.
     */
    public void abortThread() {
	m_job.kill();
	synchronized (this) {
	    // Wakes a waiting stopCheck; it still waits while the supervisor state is 1.
	    notifyAll();
	}
    }
    /**
     * Resumes the work of a paused thread.
     */
    public void resumeThread() {
	m_job.setPaused(false);
	synchronized (this) {
	    notifyAll();
	}
    }

    public BulkEmailJob getJob() {
	return m_job;
    }
}
