/*
 * Starts one worker thread, joins it and fires the manager's finish event. It then frees the
 * worker's slot in the manager and, in regulated mode, in the shared regulator.
 */
package com.ralnoro.email.server;

class WaitThread extends Thread {

	public Thread getChildThread() {
		return m_thread;
	}
	
	Thread m_thread;
	ThreadManager m_mgr;
		
	public WaitThread(Thread thread, ThreadManager mgr) {
	
		super("BulkEmailThreadManager Waiter Thread");
		m_thread = thread;
		m_mgr = mgr;
	}

	public void run() {
		
		m_thread.start();
	    
	    // synchronize with the worker-thread
		try {
		    
			m_thread.join();
			m_mgr.fireOnFinish(m_thread);
		} catch(InterruptedException ie) {
											
			// When interrupted, as ThreadManager.interrupt does, no slot is released, because
			// interrupt has already reset the count and list.
			m_thread.interrupt();
			m_mgr.fireOnFinish(m_thread);
			return;
		}

		if (m_mgr.m_regulated)
			ThreadManager.decrementRegulator();
		
		synchronized(m_mgr) {

			m_mgr.m_count--;
			m_mgr.m_vector.remove(this);
			m_mgr.notifyAll();
		}
	}
}
