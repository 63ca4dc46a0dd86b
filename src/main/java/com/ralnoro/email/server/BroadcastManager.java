/*
 * Runs broadcast jobs on threads tracked by the ThreadManager superclass, capped at the configured
 * broadcast maximum, and keeps its own list of running jobs. It registers itself as its own thread
 * listener, so onThreadStart and onThreadFinish add and remove each thread's job around the run.
 * Pause, resume and both abort forms walk the superclass's m_vector, whose entries are WaitThreads
 * each wrapping an ExecutionThread. qwait lets a caller block until a thread slot is free.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailJob;

import java.util.Vector;

public class BroadcastManager extends ThreadManager implements ThreadManagerListener
{
	SupervisorThread m_supthread = null;
	Vector m_current_jobs = new Vector();

	public BroadcastManager(SupervisorThread supthread)
	{
		super(SupervisorThread.getConfig().getBroadcastMax());

		m_supthread = supthread;
		addThreadListener(this);
	}
	
	public void abort()
	{
		// kill all active threads
		
		for (int i = 0; i < m_vector.size(); ++i)
		{	
			WaitThread waitThread = (WaitThread) m_vector.get(i);
			ExecutionThread exeThread = (ExecutionThread) waitThread.getChildThread();
			exeThread.abortThread();
		}
	}
	
	public void resume()
	{
		// resume all active threads
		
		for (int i = 0; i < m_vector.size(); ++i)
		{
			WaitThread waitThread = (WaitThread) m_vector.get(i);
			ExecutionThread exeThread = (ExecutionThread) waitThread.getChildThread();
			exeThread.resumeThread();
		}
	}
	
	public void pause()
	{	
		// pause all active threads
		
		for (int i = 0; i < m_vector.size(); ++i)
		{	
			WaitThread waitThread = (WaitThread) m_vector.get(i);
			ExecutionThread exeThread = (ExecutionThread) waitThread.getChildThread();
			exeThread.pauseThread();
		}
	}

	public void onThreadStart(Thread thread)
	{
		// deal with job object
		ExecutionThread exeThread = (ExecutionThread) thread;

		m_current_jobs.add(exeThread.getJob());
		
		exeThread.startMessage();
	}

	public void onThreadFinish(Thread thread)
	{
		// deal with job and controller objects
		BulkEmailDynamicController controller = null;
		ExecutionThread exeThread = (ExecutionThread) thread;
		
		controller = exeThread.getController();

		// free job and controller objects
		
		m_current_jobs.remove(exeThread.getJob());
		m_current_jobs.trimToSize();
		
		// Controller cleanup failures are swallowed so that endMessage still runs.
		try
		{
			if (controller != null)
			{
				exeThread.getController().cleanup();
			}
		}
		catch (Exception e)
		{
		}
		exeThread.endMessage();
	}
	
	public Vector getJobs()
	{
		return m_current_jobs;
	}

	public void abort(BulkEmailJob job)
	{
		// find the matching thread and terminate it
		
		for (int i = 0; i < m_vector.size(); ++i)
		{
			WaitThread waitThread = (WaitThread) m_vector.get(i);
			ExecutionThread exeThread = (ExecutionThread) waitThread.getChildThread();
			
			// Matches by object identity, so the job passed in must be the same instance the
			// thread holds.
			if (exeThread.getJob() == job)
			{
				exeThread.abortThread();
			}
		}
	}
		
	public synchronized void qwait()
	{
		// With a maximum of zero this returns at once, without waiting.
		if (m_max == 0) return;
		
		try
		{
			// The timed wait re-checks every 5 seconds even if no notify arrives; with m_max of 4
			// a caller waits while 4 or more threads are counted. An interrupt logs a note and
			// returns even if no slot has freed.
			while (getThreadCount() >= m_max)
			{
				wait(5000L);
			}
		}
		catch (InterruptedException ie)
		{
			SupervisorThread.getServerLog().addNote("Broadcast manager interrupted.");
			return;
		}
	}
}
