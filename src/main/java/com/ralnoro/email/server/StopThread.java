/*
 * Shuts the server down: it tells listeners of the stop, pauses the supervisor so no new job
 * starts, aborts running jobs, cleans up, logs, then exits the JVM.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.ma.MAUtils;

import java.util.Properties;

public class StopThread extends Thread {
    
    SupervisorThread m_supthread = null;
    String m_user = null;
    Properties m_props = BulkEmailUtils.getProperties();


    public StopThread(SupervisorThread supthread, String user) {
	super();
	m_supthread = supthread;
	m_user = user;
    }
    
    public void run() {
	SupervisorThread.getListenerManager().fireOnStop(m_user);
	try {
	    MAUtils.reset();
	    synchronized(this) { wait(1000); }

	    m_supthread.pauseSupervisor(m_user); // shuts down job requests.
	    m_supthread.abort();
	 } catch (Exception e) { }

	// Reached even when pausing or aborting throws, so cleanup and exit still run.
	CleanupThread.cleanup();

	System.out.println(m_props.getProperty("Stop1.txt"));
	m_supthread.getLog().addNote(m_props.getProperty("Stop2.txt"));
        System.exit(0);		   

    }


}
