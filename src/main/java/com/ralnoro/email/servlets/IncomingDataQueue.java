package com.ralnoro.email.servlets;

import java.util.Properties;
import java.util.Vector;

public class IncomingDataQueue
{
	//holds the Objects
	private int num_vectors = 100;
	private int count = 0;
	private Vector[] v_array = null;
	private volatile boolean waiting = false;
	private boolean paused = false;

	private long last_start_time 	= 0;
	private long last_complete_time = 0;
	private long records_processed  = 0;
	private DataCollectionThread m_dt = null;
	static Properties m_props = ServletUtils.getProperties();
	
	//here, can pass in number of vectors. If dealing with lots of objects,
	//can use this number (the number of vectors sort of act as buckets).
	public IncomingDataQueue( int vnum, DataCollectionThread dt )
	{
		//can set number of vectors to create
		num_vectors = vnum;
		initVectors();
		m_dt = dt;
	}
	public IncomingDataQueue( DataCollectionThread dt )
	{
		//just use default number of vectors
		initVectors();
		m_dt = dt;
	}
	private void initVectors()
	{
		v_array = new Vector[num_vectors];
		for ( int i = 0; i < num_vectors; i++ )
		{
			v_array[i] = new Vector();
		}
	}
	
	//called by (potentially multiple) multi-threaded writers
	//	this uses round-robin. creating multiple arrays prevents
	//	wait-times for adding. to solve getting, it needs to
	//	dig through the buckets to find something to return.
	public void addObject( Object o )
	{
		//putting all Objects into the Vector with index
		//	corresponding to current count number
		v_array[ count % num_vectors ].add( o );
		count++;
		
		if ( count > ( num_vectors ) ) count = 0;
		if ( waiting )
		{
			//if a reader is waiting, this notify wakes it up
			//	making it search for data in the buckets
			synchronized ( this ) { notifyAll(); }
		}
	}
	
	//returns the number of Objects stored in the IncomingDataQueue
	public long size()
	{
		long size = 0;
		for ( int i = 0; i < num_vectors; i++ )
		{
			size += v_array[i].size();
		}
		return size;
	}
	
	//pause queue
    public synchronized void pause()
    {
    	paused = true;
        notifyAll();
   }
    
    //resume queue
    public synchronized void resume()
    {
    	paused = false;
        notifyAll();
   }
    
    //returns Processed data records count.
    public long getRecordsProcessed()
    {
    	return records_processed;
    }
    
    //Returns the status of the Queue
    public String getStatus()
    {
   		if(paused)
   			return m_props.getProperty("Paused.txt");
   		if(waiting)
   			return m_props.getProperty("Waiting.txt");
   		return m_props.getProperty("Processing.txt");
    }
    
	//returns the time it took to completely process all the incoming
	//	data. (or, how long it takes for the queue to empty out)
	public long getLastCompletionTime()
	{
		return last_complete_time;
	}
	
	//attempts to obtain and return an Object, from the buckets. If 
	//	there are none, return null.
	private Object getNextAvailableObject()
	{
		for ( int i = 0; i < num_vectors; i++ )
		{
			if(paused != true)
			{
				if ( v_array[i].size() > 0 )		
				{
					//always remove/return first Object-- FIFO
					//	(first in, first out)
					Object o = v_array[i].get( 0 );
					v_array[i].remove( 0 );
					v_array[i].trimToSize();
					
					
					//if the "last_start_time" is still 0, then this is the 
					//	first object since the queue last ran empty,
					//	so set a new start-time.
					if ( last_start_time == 0 ) last_start_time = System.currentTimeMillis();
					//wrap the counter before it overflows
					if ( records_processed == Long.MAX_VALUE ) records_processed = 0;
					records_processed++;
					return o;
				}
			}
		}
		
		return null;
	}
	
	//called by (potentially multiple) multi-threaded readers
	public Object getObject()
	{
		waiting = false;
		while ( true )
		{
			//search for an object
			Object o = getNextAvailableObject();
			
			//if one is found, return
			if ( o != null ) return o;

			if(paused)
			{
				//wait until something happens
				//(user presses resume or adds another Object)
				synchronized( this )
				{
					if (paused) try {wait();}catch(Exception e){}
				}
			}
			
			//the queue ran empty, so record how long it took to process.
			waiting = true;
			if ( last_start_time != 0 )
			{
				last_complete_time = ( System.currentTimeMillis() - last_start_time );
				last_start_time = 0;
			}
			//flush the data collection thread
			m_dt.flush();
			//try again to find stored Object
			synchronized( this )
			{
				o = getNextAvailableObject();
				//still don't have any Objects, so have to wait.
				if ( o == null )
				{
					try {wait();}catch(Exception e){}
				}
			}
			//if that worked, then return that object and set "waiting" off.			
			if ( o != null )
			{
				waiting = false;
				return o;
			}
			
			waiting = false;
		}
	}

}
