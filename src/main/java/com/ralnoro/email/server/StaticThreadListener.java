package com.ralnoro.email.server;

import java.net.InetAddress;

/**
 * StaticThreadListener reports the start and finish of threads in a group
 * to the listener manager.
 */
public class StaticThreadListener implements ThreadManagerListener {
   
    private String m_desc ="";
    private String m_controller ="";
    private int m_block_size=0; 

  /**
  * The group that this thread belongs to.
  */
    private String m_group = null;

    /**
     * A null desc leaves the empty default.
     */
    public StaticThreadListener(SupervisorThread supthread, String desc, int block_size, String group) {
         
	m_group = group;
	if (desc!=null)
	    m_desc = desc; 
	try {
	    // If the host lookup fails, the controller name stays empty.
	    InetAddress localhost = InetAddress.getLocalHost();
	    m_controller = localhost.getCanonicalHostName();
	} catch (Exception e) { }

	m_block_size = block_size;
    }

    /**
     * Fired when a thread starts.
     */

public void onThreadStart(Thread thread) {
 		ServerThreadImpl t;
        // Start events carry only a start time; the finish time is 0.
        t = new ServerThreadImpl(thread.getName(), m_desc, m_controller, System.currentTimeMillis(), 0, m_block_size, m_group);
	SupervisorThread.getListenerManager().fireOnStartThread(t);
}

/**
 * Fired when a thread finishes.
 */
public void onThreadFinish(Thread thread) {
 		ServerThreadImpl t;
                // Finish events carry only a finish time; the start time is 0.
                t = new ServerThreadImpl(thread.getName(),m_desc, m_controller, 0,System.currentTimeMillis(), m_block_size, m_group);
		SupervisorThread.getListenerManager().fireOnFinishThread(t);
}


}
