package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;

import java.util.Vector;

public class DataCollectionThread extends Thread
{
	private ResponseMultiplexer m_multiplexer = new ResponseMultiplexer();

	// Our average transaction time - we use the previous and the
	// new transaction time to approximate the trend:
	private long averageTime = 0;
	private long startTime = System.currentTimeMillis();

	
	// Our data queue blocks until there is data:
	private IncomingDataQueue m_queue = new IncomingDataQueue(this);

	// Debug flag:
	private boolean m_debug = false;
		
	// Thread running flag:
	private boolean m_running = true;

	@Override
	public void run() 
	{
		// Process records from the incoming data queue until the thread is killed,
		// computing an average transaction time from the values captured here.
		synchronized (this) 
		{
			while (m_running) 
			{
				// Process the incoming data queue. This will block until an object is received:
				BulkEmailResponseRecord r = (BulkEmailResponseRecord)m_queue.getObject();
						
				if ( m_debug )
				{
			        System.out.println("DATA COLLECTION THREAD (" + r.getEvent() + ") : Processing response record.");
				}
				
				// Time the transaction with a rolling window.
				long stime = System.currentTimeMillis();
				
				broadcastRecord( r );
				
				// Compute the time delta and average the average time:
				long etime = System.currentTimeMillis();
				long difftime = etime - stime;
				if ( averageTime == 0 ) 
				{
					averageTime = difftime;
				}
				else 
				{
					averageTime = (averageTime + difftime)/ 2;
				}
			}
		}	
	
		if ( m_debug )
		{
			System.out.println("DATA COLLECTION THREAD : Thread complete.");
		}
	}

	private void broadcastRecord( BulkEmailResponseRecord r )
	{
		m_multiplexer.postResponseRecord(r);
	}
	
	protected void kill()
	{
		// We will exit the run() loop when we next
		// check the flag:
		m_running = false;

		// Notify the queue thread - otherwise we will continue
		// to wait for something that may never arrive:
		synchronized ( m_queue )
		{
			m_queue.notifyAll();
		}
	}
	
	protected void flush()
	{
		m_multiplexer.flush();
	}

	public void pauseProcessing()
	{
	    if ( m_debug)
	    {
	        System.out.println("DATA COLLECTION THREAD : Pausing the collection thread.");
	    }

	    m_queue.pause();
	}
	
	public void resumeProcessing()
	{
	    if ( m_debug )
	    {
	        System.out.println("DATA COLLECTION THREAD : Resume the collection thread.");
	    }
	    
	    m_queue.resume();
	}
		
	public long pendingRecords()
	{
		return m_queue.size();
	}
	
	public long averageTransactionTime()
	{
		return averageTime;
	}
	
	public long startTime()
	{
		return startTime;
	}
	
	public long recordsProcessed()
	{
		return m_queue.getRecordsProcessed();
	}
	
	public long lastCompleteTime()
	{
		return m_queue.getLastCompletionTime();
	}
	
	public String getStatus()
	{
		return m_queue.getStatus();
	}
	
	public void setDebug( boolean v )
	{
		m_debug = v;
		m_multiplexer.setDebug( v );
	}
	
	public boolean getDebug()
	{
		return m_debug;
	}
	
	public void addRecord( BulkEmailResponseRecord r )
	{
		m_queue.addObject(r);
	}
	
	public Vector[] getOpenChannels()
	{
		return m_multiplexer.getOpenChannels();
	}
}
