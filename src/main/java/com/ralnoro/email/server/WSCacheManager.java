package com.ralnoro.email.server;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.WorkspaceFactory;

import java.util.Properties;
import java.util.Vector;

/**
 * Static pool of IOM workspace connections. con_count counts connections handed out and not yet
 * closed, capped by MaximumIOMConnections. The locked flag keeps getConnection and the reaper from
 * working on cachedConnections at the same time. Waiters sleep on lockObject.
 */
public class WSCacheManager {

    private static Object countLockObject = new Object();
    private static boolean count_locked = false;
    private static long con_count = 0;
	private static Thread reaperThread = null;
	private static Object lockObject = new Object();
    private static volatile boolean locked = false;
    protected static boolean m_debug = true;

	private static Vector cachedConnections = new Vector();

    /**
     * Releases a workspace connection: a cached one is reset and made available
     * for reuse, any other one is closed.
     * 
     * @param workspace
     * @throws Exception
     */
    public static void closeConnection(IWorkspace workspace) throws Exception {
        
        // Debug output follows the system property on every call, which replaces the initial true.
        // The counter is lowered before the workspace is looked up, so every connection that
        // getConnection returned must be closed exactly once.
        m_debug = Boolean.getBoolean("IOMWorkspaceDebug");
        
        // decrement the  current connection counter
        decrementCount();
        
        int i;
        WSCacheEntry entry;
        
        for (i = 0; i < cachedConnections.size(); i++) {
            
            entry = (WSCacheEntry)cachedConnections.get(i);
            // Identity comparison: only the same object that bind returned matches.
            if (entry.getWorkspace() == workspace) {
                
                // Reset, submit a cleanup program, then Reset again. This closes ODS destinations,
                // resets global graphics options and deletes macro variables parm1, parm2 and so
                // on. Deletion stops at the first missing name: if parm4 does not exist, only
                // parm1 to parm3 are removed.
                try {
                    
                    // free up the cached workspace object
                    workspace.LanguageService().Reset();
                    String clearParms = 
                        "ods _all_ close; ods listing; goptions reset=global;\n" +
                        "data _null_;\n" +
                        "length parm $ 256;\n" +
                        "n=1;\n" +
                        "parm=cat('parm',n);\n" +
                        "do while (symexist(parm));\n" +
                        "call symdel(parm);\n" +
                        "n=n+1;\n" +
                        "parm=cat('parm',n);\n" +
                        "end;\n" +
                        "run;\n";
                    workspace.LanguageService().Submit(clearParms);
                    workspace.LanguageService().Reset();
                } catch (Exception e) {
                    
                    // Cleanup failures are only logged. The entry is still unlocked and reused.
                    e.printStackTrace();                    
                }
                
                // mark the entry as unlocked so that it can be reused.
                entry.unlock();
                
                // Wakes getConnection callers waiting for con_count to drop.
                synchronized (lockObject) {
                    
                    lockObject.notifyAll();
                }
                
                // exit because we have freed up the desired object
                return;
            }
        }
        
        // the workspace is not cached, so close it
        try {
            
            // Reached for connections not held in the cache, which are closed outright.
            workspace.Close();
        } catch (Exception e) {
            
            e.printStackTrace();
        }
        
        synchronized (lockObject) {
            
            lockObject.notifyAll();
        }
    }
    
    /**
     * Method returns an IWorkspace connection, reusing a cached one when possible.
     * 
     * @param props
     * @return
     * @throws Exception
     */
    public static IWorkspace getConnection(Properties props) throws Exception {

		/* Check the reaper thread to see that it is running */
		
		synchronized (lockObject) {
		if (reaperThread == null) {

			// create a new thread if one is not present
			reaperThread = new WorkspaceReaper();
			// The reaper is started on the first call and loops for the life of the process.
			reaperThread.start();
		}
		}
		
		m_debug = Boolean.getBoolean("IOMWorkspaceDebug");

        // get number of seconds to keep a connection in cache before throwing it away
		long maxAge = Long.parseLong(System.getProperty("MaximumIOMConnectionAge", "600"));
        
        // Limits are re-read from system properties on every call, so changes take effect without
        // a restart.
        long maxSessions = Long.parseLong(System.getProperty("MaximumIOMCachedConnections", "3"));
        
        // get maximum number of connections allowed all the time
        long maxConnections = Long.parseLong(System.getProperty("MaximumIOMConnections", "3"));
        
        // get time to wait in seconds for an IOM connection
        long maxIOMwait = Long.parseLong(System.getProperty("MaximumIOMWait", "150"));

        IWorkspace ws = null;
        
		// A maximum age of -1 bypasses the pool: a fresh workspace is returned without waiting,
		// caching or counting.
		if (maxAge == -1) {

			WorkspaceFactory factory = new WorkspaceFactory();
			return factory.createWorkspaceByServer(props);
		}

        maxAge = maxAge * 1000;
        // 150 seconds becomes 150000 ms of total waiting before the call gives up.
        maxIOMwait = maxIOMwait * 1000;
		
        long stime = System.currentTimeMillis();
        
        synchronized(lockObject) {
        while (locked || con_count >= maxConnections) {
            
            synchronized(lockObject) {
                
                if (m_debug) {
                    
                    if (con_count >= maxConnections && m_debug)
                        System.out.println("NOTE: Waiting because maximum workspace connections exceeded.");
                    
                    if (locked && m_debug)
                        System.out.println("NOTE: Waiting because workspace connection manager is locked.");
                }
                
                // The flags are read under lockObject, and the 5 s timeout rechecks them even if
                // a notify is missed. Once total waiting passes maxIOMwait, the call throws with
                // the TryItAgainLater.txt text.
                lockObject.wait(5000);
                
                long etime = System.currentTimeMillis();
                
                if (etime - stime > maxIOMwait)
                    throw new Exception(BulkEmailUtils.getProperties().getProperty("TryItAgainLater.txt"));
            }
        }
        
        // throw the locked switch
        locked = true;
        }
        
		// The locked flag holds off other getConnection calls and the reaper while the cache is
		// scanned.
		for (int i=0; i < cachedConnections.size(); i++) {
			
            // get the cache entry
			WSCacheEntry entry = (WSCacheEntry)cachedConnections.get(i);
			// The first idle entry is used whatever its bind key. If the key differs, bind opens a
			// new connection for it.
			if (!entry.isLocked()) {
                
                // try to bind & get a workspace
                ws = null;
				try {
	        		
	        		// On failure the flag is cleared and waiters are woken before rethrowing, so
	        		// one bad bind does not stall the pool.
	        		ws = entry.bind(props);
	        	} catch (Exception e) {
	        		
	        		// unlock here because an exception was thrown
	        		locked = false;
	        		
	                synchronized(lockObject) {
	                    
	                    // something may be waiting
	                    lockObject.notifyAll();
	                }
	        		throw e;
				}
	        	
                // increment the current connection counter
                incrementCount();
                
                // unlock here because it was setup okay
                locked = false;
                
                synchronized(lockObject) {
                    
                    // something may be waiting
                    lockObject.notifyAll();
                }
                
                // return the desired object
				return ws;
			}
		}
        
        /* 
         * no free cached entry: create a new one, add it to the cache
         * if the cache is not too large, then bind an IOM connection
         */
        
		WSCacheEntry entry = new WSCacheEntry();
        // Using <= lets the cache reach maxSessions + 1 entries: with the default 3, an entry is
        // added at sizes 0 to 3. An entry that is not added is still bound, and closeConnection
        // closes it instead of reusing it.
        if (cachedConnections.size() <= maxSessions)
		    cachedConnections.add(entry);
		
        ws = null;
    	try {
    		
    		ws = entry.bind(props);
    	} catch (Exception e) {
    		
    		// unlock here because an exception was thrown
    		locked = false;
    		
            synchronized(lockObject) {
                
                // something may be waiting
                lockObject.notifyAll();
            }
    		throw e;
    	}
        // increment the  current connection counter
        incrementCount();
        
        // unlock here because it was setup okay
        locked = false;
        
        synchronized(lockObject) {
            
            // something may be waiting
            lockObject.notifyAll();
        }
		return ws;
	}
    
    // this method increments the current active connection counter
    private static void incrementCount() {
        
        // Waits, rechecking at least every 15 s, until count_locked is clear. It then sets the
        // flag around the update and wakes the other waiters.
        try {
            
            // loop while the lock is locked
            while (count_locked) {
                
                // wait for either an unlock or the timeout to expire (whichever comes first)
                synchronized (countLockObject) {
                    
                    if (m_debug)
                        System.out.println("NOTE: Waiting to increment workspace connection counter.");
                    
                    countLockObject.wait(15000);
                }                
            }
            
            // lock it up
            count_locked = true;
            
            // do the work
            synchronized (countLockObject) {
                con_count += 1;
            }

            // unlock it
            count_locked = false;
            
            if (m_debug) {
                
                System.out.println("NOTE: Number of currently running SAS jobs is " + con_count);
            }
            
            // notify everything that is waiting on this object to unlock
            synchronized (countLockObject) {
                
                countLockObject.notifyAll();
            }
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }
    
    // this method decrements the current active connection counter
    private static void decrementCount() {
        
        try {
            
            // loop while the lock is locked
            while (count_locked) {
                
                // wait for either an unlock or the timeout to expire (whichever comes first)
                synchronized (countLockObject) {
                    
                    if (m_debug)
                        System.out.println("NOTE: Waiting to decrement workspace connection counter.");
                    
                    countLockObject.wait(15000);
                }                
            }
            
            // lock it up
            count_locked = true;
            
            // do the work
            synchronized (countLockObject) {
                con_count -= 1;
            }
            
            // unlock it
            count_locked = false;
            
            if (m_debug) {
                
                System.out.println("NOTE: Number of currently running SAS jobs is " + con_count);
            }
            
            // notify everything that is waiting on this object to unlock
            synchronized (countLockObject) {
                
                countLockObject.notifyAll();
            }
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }

    // worker thread service
	private static class WorkspaceReaper extends Thread {

		/**
		 * Every MaximumIOMConnectionAge seconds, with locked set, closes idle entries unused for
		 * longer than that age. Closed entries stay in the cache with a null workspace, so their
		 * next bind opens a fresh connection.
		 */
		public void run() {

            // Nothing notifies this private object, so waiting on it acts as a plain sleep.
            Object waitObject = new Object();
            
			// make this active always
			while (true) {
                
                long maxAge = Long.parseLong(System.getProperty("MaximumIOMConnectionAge", "600"));
                maxAge = maxAge * 1000;
		    	if (m_debug) {

                    // Integer division truncates: 600 s gives 10 minutes, and 90 s would show 1.
                    System.out.println("NOTE: Workspace reaper thread is waiting for " + maxAge / 60000 + " minutes.");
		    	}
                
                try {
                    
                    // suspend thread
                    synchronized(waitObject) {
                    
                        // A property value of 0 makes wait(0) block with no timeout, so the reaper
                        // never runs again.
                        waitObject.wait(maxAge);
                    }
                } catch (Exception e) {
                    
                    e.printStackTrace();
                }
                
                synchronized(lockObject) {
                while (locked) {
                    
                    synchronized(waitObject) {
                    
                        try {

                            lockObject.wait(5000);
                        } catch (Exception e) {

                            e.printStackTrace();
                            // An interrupt here ends the reaper. reaperThread stays non-null, so
                            // the reaper is not restarted.
                            return;
                        }
                    }
                }
                
                // lock the cached connections from use
                locked = true;
                }
                
		    	if (m_debug) {

		    		System.out.println("NOTE: Workspace reaper thread is checking for stale workspace connections.");
		    	}
		    	
		        maxAge = Long.parseLong(System.getProperty("MaximumIOMConnectionAge", "600"));
		        maxAge = maxAge * 1000;
		    	// get all cached connections
			    int i = 0;
		    	for (i=0; i < cachedConnections.size(); i++) {
		    		
		    		WSCacheEntry entry = (WSCacheEntry)cachedConnections.get(i);
		    		// Locked entries are in use and are skipped.
		    		if (entry.getWorkspace() != null && !entry.isLocked()) {

		    			long ctime = System.currentTimeMillis();
		    	    	// if the last access time was too long ago, close the workspace
		    			if (Math.abs(ctime - entry.getLastAccessTime()) > maxAge) {
		    	    		
			    	    	if (m_debug) {

			    	    		System.out.println("NOTE: Workspace reaper is closing a stale workspace connection.");
			    	    	}
		    				entry.Close();
		    			}
		    		}
		    	}

                // unlock the cached objects
                locked = false;
                
                // Wakes getConnection callers that were blocked while the reaper held the cache.
                synchronized(lockObject) {
                
                    lockObject.notifyAll();
                }
                
			}
		}
	}
}
