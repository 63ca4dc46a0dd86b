/*
 * Limits how many submitted threads run at once. startThread blocks the caller until the running
 * count is below the maximum, then hands the thread to a WaitThread that starts it, joins it and
 * later frees its slot. The count, the wrapper list and this object's monitor are shared with
 * WaitThread, whose notifyAll wakes blocked starters and join. In regulated mode a static
 * regulator also caps the total across all regulated instances. Listeners get start and finish
 * events.
 */
package com.ralnoro.email.server;

import java.util.Vector;

import javax.swing.event.EventListenerList;

public class ThreadManager {
	
    /**
     * Maximum concurrent threads; 0 skips the wait in startThread, so there is no limit.
     */
    int m_max;
    int m_count = 0;

    /**
     * Holds the WaitThread wrappers, not the workers, so interrupt reaches each wrapper.
     */
    Vector m_vector = new Vector();
    
    /**
     * Static, so every instance shares it; the two-argument constructor rereads the property.
     */
    static boolean m_debug = Boolean.getBoolean("ThreadDebug");

    boolean m_regulated = false;
    
    protected static MaxThreadRegulator  m_regulator = new MaxThreadRegulator();
    
    /**
     * Shared by all instances; each regulated constructor overwrites it, so the last one created
     * sets the cross-instance cap, and 0 disables it.
     */
    protected static int m_reg_max = 0;

    EventListenerList listenerList = new javax.swing.event.EventListenerList();

    public ThreadManager(int max) {
        m_max = max;
    }
    
    /**
     * Regulated setup allows more than one instantiated ThreadManager to submit
     * thread but regulates the number that will run at any one time.
     * 
     * @param max
     * @param regulated
     */
    public ThreadManager(int max, boolean regulated) {
    	m_debug = Boolean.getBoolean("ThreadDebug");
        m_max = max;
        m_regulated = regulated;
        m_reg_max = max;
    }
    
    public synchronized void startThread(Thread t) {

    	if (m_debug) System.out.println("THREADS: Maximum is " + m_max);
    	if (m_debug) System.out.println("THREADS: Current count is " + getThreadCount());
    	
    	if (m_max != 0) {
	        try {
	        	
	        	while (getThreadCount() >= m_max) {
	
	        		if (m_debug) System.out.println("THREADS: In a wait state.");
	        		
	        		// Releases this monitor while waiting; a WaitThread's notifyAll wakes it
	        		// early, and the 5 s timeout rechecks the count anyway.
	        		wait(5000);
				}
	        	
	        	if (m_debug) System.out.println("THREADS: Proceeding to the next thread.");
	            
	        } catch (InterruptedException ie) {
	        	// An interrupted caller returns without counting or starting its thread.
	        	return;
	        } 
    	}
    	
    	// Counted before the wrapper starts, so the next caller already sees the slot taken. For
    	// example, with max 2 and 2 counted, the next call waits until a finished WaitThread drops
    	// the count to 1.
    	incrementThreadCount();
    	WaitThread w = new WaitThread(t, this);
    	m_vector.add(w);
    	t.setName("Thread[" + System.currentTimeMillis() + "]");
    	fireOnStart(t);
    	w.start();
    }

    protected synchronized int getThreadCount() {
    	return m_count;
    }
    
    protected synchronized void incrementThreadCount() {
        m_count++;
        if (m_debug) System.out.println("THREAD: Incrementing count - " + m_count);
        
        if (m_regulated && m_regulator != null)
        	m_regulator.incrementCount();
    }

    protected void decrementThreadCount() {
    	
        m_count--;
        
        if (m_debug) System.out.println("THREAD: Decrementing count - " + m_count);
    }
    
    public synchronized void join() throws InterruptedException {
    	
        // Returns at once if nothing runs, otherwise wakes on each finishing WaitThread's
        // notifyAll until the count reaches 0.
        while (m_count > 0) {
        	
        	if (m_debug) System.out.println("THREADS: Waiting for group completion - " + m_count);            	
            wait(5000);
        }
    }

    public synchronized void interrupt() {
        int i = 0;
        Thread t = null;
        // Interrupting a wrapper makes it interrupt its worker and return without decrementing,
        // which is why the count and list are reset here.
        for (i = 0; i < m_vector.size(); i++) {
            t = (Thread)m_vector.get(i);
            if (t != null) {
                t.interrupt();
            }
        }
        m_count = 0;
        m_vector.clear();
        notifyAll();
    }

    public void addThreadListener(ThreadManagerListener l) {
    	
        listenerList.add(ThreadManagerListener.class, l);
    }
    
    public void removeThreadListener(ThreadManagerListener l) {
    	
        listenerList.remove(ThreadManagerListener.class, l);
    }
    
    protected void fireOnStart(Thread t) {
    	
    	try {
	        Object[] listeners = listenerList.getListenerList();
	
	        // Process the listeners last to first, notifying
	        // those that are interested in this event
	
	        for (int i = (listeners.length - 2); i >= 0; i -= 2) {
	
	          // EventListenerList stores class and listener pairs, hence the step of two; an
	          // exception from one listener is printed and the remaining listeners are skipped.
	          if (listeners[i] == ThreadManagerListener.class) {
	
	        	  ((ThreadManagerListener)listeners[i + 1]).onThreadStart(t);
				}
			}
    	} catch(Exception e) {
    		
    		e.printStackTrace();
    	}
    		
    		
    }
    
    protected void fireOnFinish(Thread t) {
    	
        try {
        	Object[] listeners = listenerList.getListenerList();

            // Process the listeners last to first, notifying
            // those that are interested in this event

            for (int i = (listeners.length - 2); i >= 0; i -= 2) {

              if (listeners[i] == ThreadManagerListener.class) {

            	  ((ThreadManagerListener)listeners[i + 1]).onThreadFinish(t);
    		}
    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    // regulator class
    private static class MaxThreadRegulator {
    	     	 
    	protected int m_rcount = 0;
    	
    	public synchronized void incrementCount() {
    		
        	try {
	        	// Blocks until the cross-instance total drops below m_reg_max; the notifyAll in
	        	// decrementRegulator wakes it.
	        	while (m_reg_max != 0 && m_rcount >= m_reg_max) {
	        		// go into a wait state.

	            	if (m_debug) System.out.println("REGULATOR: Regulated wait state.");
	            	
	        		m_regulator.wait(5000);
				}
			} catch (Exception re) {
				
				re.printStackTrace();
			}
    		
    		// An exception while waiting is printed and the count still rises.
    		m_rcount++;
        	if (m_debug) System.out.println("REGULATOR: Incrementing thread count " + m_rcount);
        	
        	notifyAll();
    	}
    }
    
    /**
     * Called by WaitThread after a regulated worker ends, freeing one cross-instance slot.
     */
    public static void decrementRegulator() {

    	synchronized(m_regulator) {
    	
    		m_regulator.m_rcount--;
        	m_regulator.notifyAll();
    	}
    }
}
