package com.ralnoro.email.server;

import com.ralnoro.email.bouncemgr.FilterThread;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.send.SpoolManager;

import java.rmi.RemoteException;

/**
 * Periodic worker: each pass waits the configured delay, runs one bounce session when enabled in
 * server mode 1, then re-initialises the spool manager if it reports nothing available.
 */
public class BounceThread extends Thread
{
	BulkEmailBounceConfig m_bconfig = null;
	SupervisorThread m_supthread = null;
	BulkEmailServerLog m_log = null;
	
	public BounceThread(BulkEmailServerLog log, SupervisorThread supthread) throws Exception
	{
		super("Bulk Email Server Periodic Bounce Processing Thread");
		
		m_supthread = supthread;
		m_log = log;
	}

	public void run()
	{
		SpoolManager m;
		
		synchronized (this)
		{
			for (;;)
			{
				// sleep for bounce check interval
				
				try
				{
					// The delay is reread from the config on every pass, so a new value applies
					// from the next wait. An interrupt ends the thread.
					wait(SupervisorThread.getConfig().getBounceAutoCheckDelay());
				}
				catch (InterruptedException ie)
				{
					return;
				}
				
				// if the feature is enabled and the server is in mode 1 do the bounce check
				
				if (SupervisorThread.getConfig().getBounceAutoCheck() && SupervisorThread.getConfig().getServerMode() == BulkEmailConstants.SERVER_CONTROLLER)
				{
					try
					{
						// run a bounce processing session synchronously 
						
						m_bconfig = new ReplyMgrConfigImpl();
						
						FilterThread workThread = new FilterThread(m_bconfig);
						
						workThread.start();
						// Joining makes the session synchronous, so two bounce sessions never
						// overlap.
						workThread.join();
						
						
						// free the store
						
						m_bconfig = null;
					}
					catch (Exception e)
					{
						// if we hit a fatal error log it
						
						try
						{
							m_log.addError(BulkEmailUtils.formatMessage("BounceFailed.txt", ""));
							m_log.addException(BulkEmailUtils.exceptionString(e));
						}
						catch (RemoteException re)
						{
						}						
					}
				}
				
				// also check for disappearing data files and remedy as necessary
				
				m = SpoolManager.getSpoolManager();
				// Zero available from an existing spool manager triggers a fresh init.
				if (m != null && m.available() == 0)
				{
					SpoolManager.init();
				}
			}
		}
	}
}
