package com.ralnoro.email.server;

import com.ralnoro.email.render.RenderInputStream;
import com.ralnoro.email.rmi.BroadcastCacheManager;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicContext;
import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.zip.GZIPInputStream;

public class DynamicContextImpl extends UnicastRemoteObject implements BulkEmailDynamicContext
{
	/**
	 * Serialization ID for this class
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Controller for this class
	 * 
	 */
	private BulkEmailDynamicController m_controller;
	
	/**
	 * Main Thread to run this class
	 * 
	 */
	private ExeThread m_exeThread;
	
	/**
	 * Internal member var for the directory of the context
	 * 
	 */
	private File m_ctxtdir = null;
	
	/**
	 * Reference to the campaign log
	 * 
	 */
	private BulkEmailServerLog m_camplog = null;
	
	/**
	 * Internal member var for the config
	 * 
	 */
	private ConfigImpl m_config = null;
	
	/**
	 * Internal member var for the template file
	 * 
	 */
	private String m_tmpl_file = null;
	
	/**
	 * Internal member var for alerting if this class is done
	 * 
	 */
	private boolean m_done = false;
	
	/**
	 * Reference to this class
	 * 
	 */
	private DynamicContextImpl m_context;

	/**
	 * Reference to this class's internal job
	 * 
	 */
	private BulkEmailInternalJob m_job;
	
	/**
	 * Reference to the supervisor thread
	 * 
	 */
	private SupervisorThread m_supthread;
	
	/**
	 * Dynamic thread listener
	 * 
	 */
	private DynamicThreadListener m_thread_listener = null;
	
	/**
	 * This class's thread manager
	 * 
	 */
	private ThreadManager m_thread_manager = null;
	
	/**
	 * Name of this implementation host
	 * 
	 */
	private String m_localhost = null;
	
	/**
	 * Remote server config
	 * 
	 */
	private BulkEmailServerConfig m_remote_config;

	/**
	 * A stream to lock the template file
	 * 
	 */
	private FileInputStream m_lockstream = null;

	/**
	 * Main constructor for this class
	 * 
	 * @param supthread			Supervisor thread
	 * @param chost				Context host server
	 * @param xslTemplate		XSL Template input stream
	 * @param controller		Associated dynamic controller
	 * @param camplog			Background campaign log
	 * @param rconfig			Remote server config
	 * 
	 * @throws RemoteException
	 */
	public DynamicContextImpl(SupervisorThread supthread,
			 				  String chost,
			 				  BulkEmailServerRemoteStream xslTemplate,
	 	       				  BulkEmailDynamicController controller,
	 	       				  BulkEmailServerLog camplog,
	 	       				  BulkEmailServerConfig rconfig) throws RemoteException
	{
		// Save the passed references
		m_controller = controller;
		m_camplog = camplog;
		m_context = this;
		m_supthread = supthread;
		m_remote_config = rconfig;
		
		// Get the supervisor config
		m_config = (ConfigImpl) SupervisorThread.getConfig();
		
		// Obtain a temporary directory
		File tempdir = BulkEmailUtils.getTempDir();
		
		m_ctxtdir = new File(BulkEmailUtils.joinPath(tempdir.getAbsolutePath(), "bes_ctxt_" + System.currentTimeMillis()));
		m_ctxtdir.mkdir();
		
		try
		{
			// Construct a name for the template
			m_tmpl_file = BulkEmailUtils.joinPath(m_ctxtdir.getAbsolutePath(), "template.xsl");
			File buf_file = File.createTempFile("bes_buffered_" + Long.toString(System.currentTimeMillis(), 36), ".szip");
			
			InputStream in;
			in = new BulkEmailServerStreamAdapter(xslTemplate);
			FileOutputStream out;
			out = new FileOutputStream(buf_file);
			BulkEmailUtils.copyStream(in, out);
			
			out = new FileOutputStream(m_tmpl_file);
			GZIPInputStream zin;
			zin = new GZIPInputStream(new FileInputStream(buf_file));
			BulkEmailUtils.copyStream(zin, out);
			buf_file.delete();
			
			m_lockstream = new FileInputStream(m_tmpl_file);
			m_job = (BulkEmailInternalJob)m_controller.getJob();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}

		try
		{
			// Get the hosting server's name
			InetAddress localhost = InetAddress.getLocalHost();
			m_localhost = localhost.getCanonicalHostName();
		}
		catch (Exception x) { }
		
		try
		{
			// Create the thread listener
			m_thread_listener = new DynamicThreadListener(supthread,
					    						  		  BulkEmailUtils.formatMessage("ExecutionThreadFor.txt", m_job.getBroadcast().getName()),
					    						  		  chost,
					    						  		  rconfig.getRenderBlockSize(),
					    						  		  m_job.getJID(),
					    						  		  camplog);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
		
		// Create the main thread
		m_exeThread = new ExeThread();
		
		// Add ourselves to the supervisor thread's list of contexts
		m_supthread.addContext(this);
	}

	/*
	 * Call from the client to start the rendering process
	 */
	public void start() throws RemoteException
	{
		m_exeThread.start();
	}
	
	/*
	 * Call from the client to see if the rendering process is complete. Remove
	 * ourselves from the supervisor thread's context list.
	 */
	public boolean complete() throws RemoteException
	{
		// Wake up the work/broadcast manager just in case we're waiting for work.
		synchronized (m_job)
		{
			m_job.notifyAll();
		}
		
		synchronized (this)
		{
			try
			{
				long seconds = 60;
				
				try
				{
					seconds = Long.parseLong(System.getProperty("CompleteSleepPeriod", "60"));
				}
				catch (Exception e) 
				{
					seconds = 60;
				}
				
				// Wait up to the configured period (60 seconds by default). This avoids synchro/notifyAll
				// conflicts and also alleviates intense polling from the client.
				if (!m_done) wait(1000 * seconds);
			}
			catch (InterruptedException ie) { }
		}
		
		// If we're done, cleanup
		if (m_done)
		{
			// Remove our thread listener from the thread manager
			m_thread_manager.removeThreadListener(m_thread_listener);
			
			// Remove ourselves from the supervisor thread
			m_supthread.removeContext(this);
			
			// Cleanup the context
			cleanup();
		}
		
		return m_done;
	}

	/*
	 * Method to cleanup the contexts temporary files
	 */
	private void cleanup()
	{
		try
		{
			// Dump our recipient cache
			BroadcastCacheManager.fireReleaseCache(m_job.getJID());
			
			String[] files = m_ctxtdir.list();
			int i = 0;
			
			try
			{
				if (m_lockstream != null) m_lockstream.close();
			}
			catch (Exception e) { }
			
			if (files != null)
			{
				for (i = 0; i < files.length; i++)
				{
					File t = new File(m_ctxtdir.getAbsolutePath(), files[i]);
					
					if (!t.delete())
					{
						// The file could not be deleted, so truncate it instead.
						try
						{
							FileOutputStream wipeit = new FileOutputStream(t.getAbsolutePath());
							wipeit.close();
						}
						catch (Exception e) { }
					}
				}
			}
			
			m_ctxtdir.delete();
			m_ctxtdir = null;
			m_controller = null;
			m_exeThread = null;
		}
		catch (Exception e)	{ }
	}

	/*
	 * Call from the client to forcibly kill a context
	 */
	public void kill() throws RemoteException
	{
		// Kill our job
		m_job.kill();
		
		// Notify the work/broadcast manager of the kill, this is in case we're waiting for work.
		synchronized (m_job)
		{
			m_job.notifyAll();
		}
		
		// Log the note
		m_camplog.addNote(BulkEmailUtils.formatMessage("ContextKilled.txt", m_localhost, m_job.getBroadcast().getName()));
		
		synchronized (this)
		{
			try
			{
				synchronized (m_job)
				{
					m_job.notifyAll();
				}
				
				// Wait until the execution thread is done
				while (!m_done && m_exeThread.isAlive()) wait(2000);
			}
			catch (InterruptedException ie) { }
		}
		
		// Remove our thread listener from the thread manager
		if (m_thread_manager != null) m_thread_manager.removeThreadListener(m_thread_listener);
		
		// Cleanup the context
		cleanup();
	}
	
	/*
	 * Internal runnable class to separate work from the constructor / caller.
	 */
	public class ExeThread extends Thread
	{
		ThreadManager threadManager = null;
	
		// Constructor
		public ExeThread()
		{
			super("Grid Node Context Marshalling Thread");
		}
		
		// Main run method
		public void run()
		{
			// Inherit runtime settings from the remote config
			if (Boolean.getBoolean("InheritRemoteConfigOptions"))
			{
				m_config.setAuditTable(m_remote_config.getAuditTable());
				m_config.setAuditDriver(m_remote_config.getAuditDriver());
				m_config.setAuditUri(m_remote_config.getAuditUri());
				m_config.setAuditUser(m_remote_config.getAuditUser());
				m_config.setAuditPassword(m_remote_config.getAuditPassword());
				m_config.setDuplicateElimination(m_remote_config.getDuplicationElimination());
			}
			
			// Create the thread manager
			threadManager = new ThreadManager(m_config.getContextMaxThreads(), true);
			
			// Share the thread manager with the enclosing context
			DynamicContextImpl.this.m_thread_manager = threadManager;

			// If we're not doing duplicate elimination, why bother?
			if (m_remote_config.getBroadcastMax() > 1 && m_remote_config.getDuplicationElimination() == true)
			{
				long stime = System.currentTimeMillis();
				
				try
				{
					// Get the audit table name and cull properties from the remote config
					String at = m_remote_config.getAuditTable();

					// Attach the hash value to the end
					if (m_remote_config.getUniqueAuditTables())
						at = at + "_" + m_job.getBroadcast().getMoniker().substring(10);

					// Preload the audit table
					InternalOptOutFilter.loadTable(m_job.getJID(),
					                               "Address",
					                               at,
					                               m_remote_config.getAuditDriver(),
												   m_remote_config.getAuditUri(),
												   m_remote_config.getAuditUser(),
												   m_remote_config.getAuditPassword(),
												   " broadcast=%27" + m_job.getBroadcast().getMoniker() + "%27 and (status=%27sent%27 or status=%27send simulated%27)");
				}
				catch (Exception lte)
				{
					lte.printStackTrace();
				}
				
				long etime = System.currentTimeMillis();
				System.out.println("NOTE: Audit table pre-load took " + (etime - stime) + " milliseconds");
			}
			
			// Add the dynamic thread listener
			if (ServerCore.m_server_properties.getProperty("NetConservation", "false").equalsIgnoreCase("true"))
			{
				if (m_job.getMode() == BulkEmailConstants.EXECUTE)
					threadManager.addThreadListener(m_thread_listener);
			}
			else
				threadManager.addThreadListener(m_thread_listener);
			
			try
			{
				// Get a block of the remote recipients
				BulkEmailServerRemoteStream rstream = m_controller.getBlock();
				
				while (rstream != null)
				{
					// Force a garbage collection before the next run
					System.gc();
					
					// Create a new stream for the template
					RenderInputStream xslstream = new RenderInputStream(m_tmpl_file, m_job);
					
					// Create a new context thread with which to supervise the work
					DynamicContextThread cthread = new DynamicContextThread(m_config, rstream, xslstream, m_camplog, m_job, m_remote_config, m_ctxtdir);
					
					// Start the thread
					threadManager.startThread(cthread);
					
					if (m_job.isPaused())
					{
						while (m_job.isPaused() && !m_job.isDead())
						{
							synchronized (m_job)
							{
								m_job.wait(2000);
							}
						}
					}
					
					rstream = m_controller.getBlock();
				}
				
				// Wait for the remaining threads to finish
				threadManager.join();
				
				// Inform any watchers that we're done
				m_done = true;
				
				synchronized (m_context)
				{
					m_context.notifyAll();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				// Wait for any threads already started to finish
				try { threadManager.join(); } catch (Exception je) { }
				
				// Inform any watchers that we're done even after exception
				m_done = true;
				
				synchronized (m_context)
				{
					m_context.notifyAll();
				}
			}
		}
	}
	
	/*
	 * Delegates
	 */
	public void addThreadListener(BulkEmailServerThreadListener l) throws RemoteException
	{
		SupervisorThread.getListenerManager().addThreadListener(l);
	}
	
	public void removeThreadListener(BulkEmailServerThreadListener l) throws RemoteException
	{
		SupervisorThread.getListenerManager().removeThreadListener(l);
	}
	
	public void pause() throws RemoteException
	{
		// Pause the job
		m_job.setPaused(true);
		
		// Notify the work/broadcast manager of the pause, this is in case we're waiting for work.
		synchronized (m_job)
		{
			m_job.notifyAll();
		}
	}
	
	public void resume() throws RemoteException
	{
		// Resume the job
		m_job.setPaused(false);
		
		// Notify the work/broadcast manager of the change, this is in case we're paused in an endless wait loop.
		synchronized (m_job)
		{
			m_job.notifyAll();
		}
	}
}
