/*
 * Turns thread start and finish callbacks into ServerThreadImpl snapshots and fires them to the
 * supervisor's listener manager, tagged with this job's description, controller, block size and
 * group plus, when a log is set, successes plus failures.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServerLog;

public class DynamicThreadListener
	implements ThreadManagerListener
{
	private String m_desc = "";
	private String m_controller = "";
	private int m_block_size = 0;
	private String m_group = null;
	private BulkEmailServerLog m_log = null;

	/**
	 * The SupervisorThread argument is not kept; null desc or controller become empty strings.
	 */
	public DynamicThreadListener( SupervisorThread supthread, String desc, String controller, 
		int block_size, String group, BulkEmailServerLog log  )
	{				
		m_group = group;
		m_log = log;

		if (desc != null)
		{
			m_desc = desc;
		}

		if (controller != null)
		{
			m_controller = controller;
		}

		m_block_size = block_size;		
	}

	public void onThreadStart(Thread thread)
	{
		// Start events carry 0 as finish time; onThreadFinish does the reverse.
		ServerThreadImpl t = new ServerThreadImpl( thread.getName(), m_desc, 
			m_controller, System.currentTimeMillis(), 0L, m_block_size, m_group );			

		try
		{
			if (m_log != null)
			{
				// If reading the counts fails, the error is printed and the event still fires.
				t.setTotal( m_log.getFailureCount() + m_log.getSuccessCount() );
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		SupervisorThread.getListenerManager().fireOnStartThread( t );

	}

	public void onThreadFinish(Thread thread)
	{
		ServerThreadImpl t = new ServerThreadImpl( thread.getName(), m_desc, 
			m_controller, 0L, System.currentTimeMillis(), m_block_size, m_group );			

		try
		{
			if (m_log != null)
			{
				t.setTotal( m_log.getFailureCount() + m_log.getSuccessCount() );	
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		SupervisorThread.getListenerManager().fireOnFinishThread( t );
	}

}
