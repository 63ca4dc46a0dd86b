/*
 * Holds broadcast jobs waiting to run in first-in, first-out order and cancels jobs that are still
 * queued or already running. addJob stamps the job's queued time and wakes waiting consumers;
 * getNextJob blocks until a job exists, removes the head and clears its queued time. setSupervisor
 * must be called before removeJob, which asks the supervisor for the running jobs and aborts those
 * that match.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailJob;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * is a queue specific to broadcasts
*/

public class BroadcastQueue
{
	private Vector m_jobs = new Vector();
	SupervisorThread m_supthread = null;

	public BroadcastQueue()
	{
	}

	public synchronized BulkEmailJob getNextJob() throws InterruptedException
	{
		while (m_jobs.size() == 0)
		{
			wait();
		}
		notifyAll();

		BulkEmailJob head = (BulkEmailJob) m_jobs.get(0);

		m_jobs.remove(0);
		m_jobs.trimToSize();

		head.setQueuedTime(0L);

		return head;
	}

	public void setSupervisor(SupervisorThread supthread)
	{
		m_supthread = supthread;
	}	

	public synchronized void addJob(BulkEmailJob job)
	{
		m_jobs.add(job);
		job.setQueuedTime(System.currentTimeMillis());
		SupervisorThread.getListenerManager().fireOnJobQueue(job);
		notifyAll();
	}

	public synchronized void removeJob(String user, BulkEmailJob job) throws RemoteException
	{
		JobImpl qJob;
		JobImpl rJob = null;

		// search the queued list for the job and kill it
		for (int i = 0;  i < m_jobs.size(); ++i)
		{
			qJob = (JobImpl) m_jobs.get(i);
			
			// Queued jobs are identified by broadcast moniker plus queued time, so two queued runs
			// of one broadcast are told apart by when each was added.
			if (qJob.getBroadcast().getMoniker().equals(job.getBroadcast().getMoniker())
				&& qJob.getQueuedTime() == job.getQueuedTime())
			{
				m_jobs.remove(i);
				qJob.setQueuedTime(0L);
				m_jobs.trimToSize();
				SupervisorThread.getListenerManager().fireOnJobCancel(user, qJob);
			}
		}
		
		// search the running list for pending jobs and kill it
		Vector jobs = m_supthread.getCurrentJobs();
		
		for (int i = jobs.size() - 1;  i >= 0; --i)
		{
			rJob = (JobImpl) jobs.get(i);
			// Running jobs match on moniker plus start time instead, since a job's queued time was
			// reset to zero when it left the queue.
			if (rJob != null && rJob.getBroadcast().getMoniker().equals(job.getBroadcast().getMoniker())
				&& rJob.getStartTime() == job.getStartTime())
			{
				rJob.setCancelUser(user);
				rJob.setStartTime(0L);
				rJob.kill();
				m_supthread.abort(rJob);
			}
		}
	}

	public Vector getJobs()
	{
		return m_jobs;
	}
}
