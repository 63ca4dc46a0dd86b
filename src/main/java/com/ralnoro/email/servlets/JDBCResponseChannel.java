/*
 * Batches response records in memory and writes them to a JDBC table through DataManager. Records
 * are grouped into up to 100 vectors, each holding records equal to its first entry. A vector is
 * written when it reaches 1000 records, when its slot is taken for a new group, or on flush and
 * close. Writes share one cached connection, which is reused while the driver and URI stay the
 * same and replaced after 10000 reuses. A failed write is retried up to five times and then
 * dropped, except on an 8579 error, which hands the records back to the collection thread.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Push records into a JDBC data table
 * 
 */
public class JDBCResponseChannel implements BulkEmailResponseChannel 
{
    /**
     * postResponseRecord writes a queue as soon as an append makes it reach this size.
     */
    private static int MAX_CHUNK_SIZE=1000;  // max records per queue before a flush

    private static int MAX_WRITES=10000; // max connection reuses before a new connection
    
    private static int MAX_WRITE_QUEUES=100;// max queues to maintain
    
    // debug flag
    private boolean m_debug=false;
    
    /**
     * Each vector is one queue of equal records, and an empty vector is a free slot. This class
     * clears the vectors but never replaces them.
     */
    private Vector m_record_vectors[] = new Vector[MAX_WRITE_QUEUES];

    // connection information
    private String m_last_driver = "";
    private String m_last_uri = "";
    private Connection m_last_connection = null;
    /**
     * Number of reuses of m_last_connection since it was opened; closeConnection resets it.
     */
    private int m_count=0;

    /**
     * Construct for JDBC manager
     */
    public JDBCResponseChannel(boolean debug)
    {
      m_debug=debug;
      
      for(int i=0;i<m_record_vectors.length;i++)
    	  m_record_vectors[i] = new Vector();
    }

    /**
     * @param r BulkEmailResponseRecord
     */
    public void postResponseRecord( BulkEmailResponseRecord r )
    {
      // Records with an empty URI are dropped without being queued.
      if(r.getURI().length() == 0)
        return; // no output without a connection string

      try
      {
  	    // Slots are scanned in index order, and the first empty slot or first slot whose head
  	    // equals r wins. So a record may start a new queue in an earlier empty slot even though a
  	    // later slot holds equal records. When every slot holds other groups, the slot at current
  	    // time modulo 100 is flushed and r starts it afresh.
  	    for(int i=0;i<m_record_vectors.length;i++)
  	    {
  	    	// if a specific queue is available, find it
  	    	if(m_record_vectors[i].size()==0)
	        {
	          if(m_debug)
	            System.out.println("JDBC Response Handler : Record journaled for batch processing.");
	          m_record_vectors[i].add( r );
	          return;
	        }
	    	else
  	    	{ 
  	    		BulkEmailResponseRecord top = (BulkEmailResponseRecord)m_record_vectors[i].get(0);
  	    		if(top.equals(r))
  	    		{
  	    	        if(m_debug)
  	    	            System.out.println("JDBC Response Handler : Record journaled for batch processing.");
    	            m_record_vectors[i].add( r );
      	            
    	    	    // Checked only right after an append, so a queue is written exactly when it
    	    	    // holds 1000 records.
    	    	    if(m_record_vectors[i].size() == MAX_CHUNK_SIZE)
        	            iflush(m_record_vectors[i]);
      	            
    	          return;
  	    		}
  	    	}
  	    }

  	    // more than queue number requires a flush
  	    int random = (int)(System.currentTimeMillis() % m_record_vectors.length);
            
  	    // too many queues, flush one of them
        iflush(m_record_vectors[random]);
        
  	    // from dump, add to new queue
  	    m_record_vectors[random].add(r);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // The record is not retried; the error is printed and passed to the exception collector.
        ServletUtils.getExceptionCollector().collectException(e);
      }
    }

    /**
     * Writes the whole queue in one updateTable call, using the first record's connection details
     * and table for all records in v. There are up to five attempts, and each failure closes the
     * cached connection so the next attempt opens a new one. After five failures the queue is
     * emptied and its records are not written.
     */
    protected void iflush(Vector v)
    {
      if(v==null)
        return;
      
      // flush the records to the table
	  for(int i=0;i< 5;i++)
      {
        try
        {
	      if(v.size()==0)
	        return;
	      
		  BulkEmailResponseRecord r = null;
		  
		  try {
			  r = (BulkEmailResponseRecord)v.get(0);
		  }
		  catch(Exception ee) { return; }  // all went through

          Connection c = getConnection(r);
          
          // With no connection, as for an empty URI, the queue is cleared without being written.
          if(c != null)
          {
            DataManager mgr = ServletUtils.getManager(m_debug);
            mgr.verifyTable( r, c, r.getTable()  );
            mgr.updateTable(c, v);  // feed the list
          }

          // trimToSize releases the storage grown by a batch, such as one of 1000 records.
          v.clear();
          v.trimToSize();
	  
	      return;  // successful post
        }
        catch(Exception e)
        {	
          try
          {
             closeConnection();
          }
          catch(Exception ee)
          {
          }

          // errors on flush are retried
          if(m_debug)
            e.printStackTrace();
          else
            System.out.println(e.getMessage());
          
          // For an SQLException the whole chain is printed, but only the first chained exception
          // is tested for the 8579 marker.
          if(e instanceof SQLException)
          {
            try
            {
               SQLException se = (SQLException)e;
                   
               SQLException ne = se.getNextException();
               
               // print chained exceptions
               while(ne != null)
               {
                 if(m_debug)
                   ne.printStackTrace();
                 else
                   System.out.println(ne.getMessage());
                     
                 ne = ne.getNextException();
               }
               
               ne = se.getNextException();
               
               // look for HP Neoview condition 8579
               if(ne != null)
               {
            	  if(ne.getMessage().indexOf("ERROR[8579]") != -1)
            	  {
                    System.out.println("NEOVIEW: Condition 8579 detected.");

            	    // The records are copied because v is cleared and reused by this channel. A
            	    // separate thread re-adds the copy to the collection thread, and this flush
            	    // makes no further attempt.
            	    Vector pv = new Vector();
            	   
            	    for(int j = 0; j < v.size(); j++)
            	    {
            	      pv.add( v.get(j) );
            	    }
            	    
		            v.clear();
			        v.trimToSize();
			        
			        HPHack t = new HPHack( pv );
			        t.start();
			        
			        return; // rats.
            	  }
               }
            }
            catch(Exception ouch)
            {
               ouch.printStackTrace();
            }
          }
          
          // collect the exception
          ServletUtils.getExceptionCollector().collectException(e);
        }
      }
      
      // no good. Response is lost.
	  v.clear();
      v.trimToSize();
    }
    
    /**
     * flush
     */
    public void flush()
    {
      try
      {
        if(m_debug)
          System.out.println("JDBC Response Handler : Flushing internal record queue to JDBC table.");
        
        // Every slot is flushed in index order, and iflush returns at once for empty ones.
        for(int i=0;i<m_record_vectors.length;i++)
          iflush(m_record_vectors[i]);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        ServletUtils.getExceptionCollector().collectException(e);
      }
    }

    /**
     * Close errors are ignored, and the state is reset regardless, so the next getConnection opens
     * a fresh connection.
     */
    private void closeConnection() throws Exception
    {
      try
      {
        if(m_last_connection != null)
          m_last_connection.close();
      }
      catch(Exception ignore) {}
      m_last_connection=null;
      m_last_driver="";
      m_last_uri="";
      m_count=0;

      if(m_debug)
        System.out.println("JDBC Response Handler : Resetting JDBC Connection.");
    }
    
    /**
     * Returns null for a missing or empty URI. A connection serves its first use plus 10000
     * reuses; then m_count equals MAX_WRITES and the next call reopens. A different driver or URI
     * closes the current connection and recurses once, which then takes the first-action branch.
     */
    private Connection getConnection(BulkEmailResponseRecord r) throws Exception 
    {
      if(m_count == MAX_WRITES)
        closeConnection();

      if(r.getURI() == null || r.getURI().length()==0)
        return null;

      // first action
      if(m_last_connection == null)
      {
        if(m_debug)
          System.out.println("JDBC Response Handler : Acquiring new JDBC Connection.");

        m_last_connection = ServletUtils.getDataConnection(r.getDriver(), r.getURI(), r.getUserid(), r.getPassword());
        m_last_driver = r.getDriver();
        m_last_uri = r.getURI();
      }
      else if(r.getDriver().equals(m_last_driver) && r.getURI().equals(m_last_uri))
      {
        if(m_debug)
          System.out.println("JDBC Response Handler : Recycling JDBC Connection.");
        
        // count reuses of this connection
        m_count++;
      }
      else
      {
        // close and reset connect
        closeConnection();
        return getConnection(r);
      }
      
      return m_last_connection;
    }

    /**
     * @param debug boolean
     */
    public void setDebug(boolean debug)
    {
      m_debug=debug;
    }

    /**
     * @return Vector[]
     */
    public Vector[] getOpenChannels()
    {
      // Returns the live array, so callers see the queues themselves and can change them.
      return m_record_vectors;
    }

    /**
     * Close channel
     */
    public void close() throws RemoteException
    {
      // Queues are written before the connection is closed, since iflush uses that cached
      // connection.
      flush();

      try
      {
        closeConnection();
      }
      catch(Exception e)
      {
        throw new RemoteException(e.getMessage());
      }
    }
    
    /**
     * Re-queues records after a Neoview 8579 error condition.
     *
     */
    private class HPHack extends Thread
    {
    	private Vector m_list=null;
    	
    	public HPHack(Vector list)
    	{
    		m_list=list;
    	}
    	
    	/**
    	 * Each record goes back through addRecord on its own thread, outside the failed flush, and
    	 * is queued again.
    	 */
    	public void run()
    	{
    		System.out.println("NEOVIEW: Condition 8579 remediation being attempted.");
    		// hand each record back to the collection thread
    		for(int j = 0; j < m_list.size(); j++)
    		ServletUtils.getCollectionThread().addRecord((BulkEmailResponseRecord)m_list.get(j));
    	}
    }
}
