package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicContext;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailServerConfig;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

/**
  * SupervisorThread is the main control thread of this program.  
  * It starts the loop where the program extracts jobs from the
  * <a href="#BroadcastQueue">BroadcastQueue</a> and sets up
  * either <a href="#StaticExecution">StaticExecution</a> or a dynamic controller
  * for each of them.
 */


public class SupervisorThread extends Thread {

    /**
     * The state of the server.  1 means paused.
     */ 
    private int state = 2;
    /**
     * Used to remember the old state in case of a pause.
     */
    private int oldstate =  2;
    /**
     * Reference to the listener manager.
     */
    private static ListenerMgr m_lmgr;
    /**
     * Reference to the broadcast queue.
     */
    private BroadcastQueue m_queue;
    /**
     * Whether or not we are in a critical section in the thread.
     */
    private boolean m_critical=false;
    /**
     * The configuration object.
     */
    private static BulkEmailServerConfig m_config=null;
    /**
     * The log.
     */
    private static LogImpl m_log=null;


    /**
     * Stores the properties for the server so we can read the text messages.
     */
    private Properties m_props = BulkEmailUtils.getProperties();

    /**
     * Reference to the bounce thread.
     */
    private BounceThread m_bounce_thread = null;

    private CleanupThread m_clean_thread = null;
	
    /**
     * Vector of contexts.  Can have dynamic execution controllers associated with
     * it.
     */
    private Vector m_contexts = new Vector();

    /**
     * Broadcast manager.
     */
    private BroadcastManager   m_b_mgr = null;

    private static BroadcastFactory m_factory = null;


    /**
      * Loads the configuration and opens the log.  Will throw a remote exception
      * if the configuration cannot be loaded.
      */
    public SupervisorThread (int mode, BroadcastQueue queue, ListenerMgr lmgr) throws RemoteException {
            
        super("Bulk Email Server Supervisor Thread");
        m_queue=queue;
		// The listener manager and config are static. Static getters work only after a
		// SupervisorThread is built, and the last one built wins.
		m_lmgr=lmgr;
		
        try {
	    m_config = new ConfigImpl(mode) ;
	    BulkEmailUtils.setLoggingLevel(m_config.getLoggingLevel());
        } catch (Exception e) {
	   e.printStackTrace();
	   throw new RemoteException(m_props.getProperty("NoConfig.txt"));
        }
        
        try {
            m_log=new LogImpl(this);
	    System.out.println();
	    System.out.println(BulkEmailUtils.formatMessage("LogFile.txt",m_log.getLogFile()));
            
        } 
        catch (Exception e) {
			e.printStackTrace();
			// The server cannot run without its log and exits with status -1.
			System.exit(-1);

        }

	m_b_mgr = new BroadcastManager(this);

	// create the cleanup thread
        m_clean_thread = new CleanupThread(this, m_log);
    }

    
 
    
    /**
     * Main execution of the server.  Takes jobs from the queue and starts an
     * execution thread for each, waiting while the server is paused.
     */

    public void run() {

      // Initilize the bounce thread.
       try {
            m_bounce_thread = new BounceThread(m_log, this);
            m_bounce_thread.start();
        } 
        catch (Exception e) {
            m_log.addException(BulkEmailUtils.exceptionString(e));
        }
        
       
	// Any exception in a pass is logged and the loop takes the next job.
	while (true) {
	    try {
		
		// Wait while the server is paused.
		while (true) { 
		    synchronized(this) {
			while (state==1) {
			    System.out.println(m_props.getProperty("Paused1.txt"));
			    getLog().addNote(m_props.getProperty("Paused2.txt"));
			    wait();
			    if (state!=1) {
				System.out.println(m_props.getProperty("Resumed1.txt"));
				getLog().addNote(m_props.getProperty("Resumed2.txt"));
			    }
			}
		    }
		    m_b_mgr.qwait();
		    // State 2 means idle or waiting for a job. State 3 below means a job is being set up.
		    // State 1 means paused.
		    synchronized(this) {
			if (state!=1) state=2;
		    }


		    // take first item from queue.  If there are no jobs pending then we wait on the queue.
		    BulkEmailInternalJob job = (BulkEmailInternalJob)m_queue.getNextJob();
		    
		    // Now we wait until the supervisor is no longer paused.
		    synchronized(this) {
			// The pause check is repeated because a pause may arrive while the loop is blocked
			// waiting on the queue.
			while (state==1) {
			    System.out.println(m_props.getProperty("Paused1.txt"));
		    	    getLog().addNote(m_props.getProperty("Paused2.txt"));
			    wait();
			    if (state!=1) {
				System.out.println(m_props.getProperty("Resumed1.txt"));
				getLog().addNote(m_props.getProperty("Resumed2.txt"));
			    }
			}
			state=3;

			// m_critical keeps pauseSupervisor waiting while the execution thread is set up.
			m_critical=true;
		    }
		    
		    // marks the job as started.
		    job.setStartTime(System.currentTimeMillis());
			    
		    ExecutionThread exeThread=null;
		    	    
		    // types 4, 6, 8 and 9 are run by a dynamic controller
		    if ((job.getBroadcast().getType()==BulkEmailConstants.DYNAMIC) ||
			(job.getBroadcast().getType()==BulkEmailConstants.SMS) ||
			(job.getBroadcast().getType()==BulkEmailConstants.ASP) ||
			(job.getBroadcast().getType()==BulkEmailConstants.MULTICHANNEL)) {
			// The broadcast log is attached to the job before its thread starts. If creation
			// fails, the job is logged and dropped.
			DynamicControllerImpl controller=null;
			   // start the dynamic controller.
			    try {
				controller= new DynamicControllerImpl(this, job);
				job.setLog(controller.getBroadcastLog());
		    	    } catch (Exception re) {
				m_log.addException(BulkEmailUtils.exceptionString(re));
				synchronized (this) {
				    m_critical=false;
				    notifyAll();
				}
			    	continue;
			    }

			    exeThread = controller.getThread();
			    
		    }
		    else { // static broadcast
			exeThread = new StaticExecution(this, job);

		    }
		    m_critical=false;
		    // since we may have been paused we tell any waiters to rock on.
		    synchronized (this) {
			// Wakes pauseSupervisor, which waits while m_critical is set.
			notifyAll();
		    }
		    
		    // Starts the thread only after m_critical is cleared, so a pause can land before it
		    // starts but never during setup.
		    m_b_mgr.startThread((Thread)exeThread);
		}
	    } catch (Exception e) {
		m_log.addException(BulkEmailUtils.exceptionString(e));
		synchronized (this) {
		    m_critical=false;
		    notifyAll();
		}
	    }
	} 
    }
    
	

    /**
     * Pauses the server
     *
     * @param  user Name of user who pauses the server.
     */
    public synchronized void pauseSupervisor(String user) { 
        
        // Pausing an already paused server does nothing, and oldstate keeps its first value.
        if (state != 1) {

            // Waits until the current job's thread has been built, so a pause never splits taking
            // a job from starting it.
            while (m_critical) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            oldstate = state;
            state = 1; 
	    m_lmgr.fireOnPause(user);
	    try { m_b_mgr.pause(); } catch (Exception e) { e.printStackTrace(); }
        }
    }
    /**
     * Resumes the server.  Restores the state to before the pause.
     *
     * @param  user Name of user who resumes the supervisor.
     */
    public synchronized  void resumeSupervisor(String user) { 
        if (state==1) {
		m_b_mgr.resume();
		// Restores the state held before the pause, 2 or 3.
		state = oldstate;
		synchronized (this) {
		    // Wakes the run loop waiting on state 1, and any pauseSupervisor waiter.
		    notifyAll();
		}
		m_lmgr.fireOnResume(user);
	}
    }

    /**
     * Gets the current state of the supervisor.
     */
    public int getSupervisorState() {
        return state;
    }
    
    /**
     * Gets the manager of all listeners.
     */
    public static ListenerMgr getListenerManager(){
        return m_lmgr;
    }

    /**
     * Gets the current jobs.
     */
    public Vector getCurrentJobs() { 
	return m_b_mgr.getJobs();
    }

    /**
     * Gets the current thread.
     */
    public Thread getCurrentThread() { return null; }


    /**
     * gets the config object.
     */
    public static BulkEmailServerConfig getConfig() {
        return m_config;
    }

    public  LogImpl getLog(){
        return m_log;
    }

    /**
     * gets the server log file.
     */
    public static LogImpl getServerLog() {
	return m_log;
    }
    /**
     * Instructs the broadcast manager to abort all jobs.
     */
 
    public void abort() throws RemoteException {

	m_b_mgr.abort();

    }
    /**
     * Aborts the given job through the broadcast manager.
     */

    public void abort(BulkEmailJob job) throws RemoteException {
	m_b_mgr.abort(job);
    }

    public CleanupThread getCleanupThread() {
	return m_clean_thread;
    }

    // Gets the contexts.
    public Vector getActiveContexts() {
	return m_contexts;
    }

    public void addContext(BulkEmailDynamicContext ctxt) {
	m_contexts.add(ctxt);
    }

    public void removeContext(BulkEmailDynamicContext ctxt) {
	m_contexts.remove(ctxt);
	// Shrinks the Vector after removal.
	m_contexts.trimToSize();
    }


    private RemoteResponseChannel m_rchannel = null;

    protected BulkEmailResponseChannel getResponseChannel() {
	try {
		// Created on first use. If creation fails, null is returned and creation is tried again on
		// the next call.
		if (m_rchannel==null)
			m_rchannel = new RemoteResponseChannel();
	} catch (Exception e) { e.printStackTrace(); }
	return m_rchannel;
    }


    protected BroadcastQueue getJobQueue() {
        return m_queue;
    }

    protected static BroadcastFactory getBroadcastFactory() {
	return m_factory;
    }


    protected static void setBroadcastFactory(BroadcastFactory factory) {
	m_factory = factory;
    }

}
