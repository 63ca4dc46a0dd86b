/*
 * Runs a background thread that, when ExecuteBatchJobs is true, connects to this server as a
 * client and runs every available "batch" SAS adapter job. Each job's log is collected into
 * batch_sas.log. The thread waits one minute, then repeats passes spaced BatchJobInterval
 * milliseconds apart. After each wait it starts a cleanup thread unless the previous one is still
 * running. initServerExtension logs a note and starts the thread.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.client.SASOOBAdapterResults;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

public class BatchSASExtension extends Thread
{
    private static Properties m_props = BulkEmailUtils.getProperties();
    
    public BatchSASExtension()
    {
        super("Batch SAS Manager Thread");
    }
    
    public void run()
    {
        // wait a minute before the first pass.
        
        synchronized(this)
        {
            try
            {
                // Waiting on the thread's own monitor acts as a one-minute delay; an interrupt
                // ends the thread before any pass.
                this.wait(60000);
            }
            catch (InterruptedException ie)
            {
                return;
            }
            
	        while(true)
	        {
	            // Rebuilt each pass from ServerCore's host and port.
	            String host = ServerCore.m_host + ":" + ServerCore.m_port;
	            // Read on every pass, so batch execution can be switched on or off without a
	            // restart.
	            boolean runThem = Boolean.getBoolean("ExecuteBatchJobs");
	            
	            if (runThem)
	            {
	    	        try
	    	        {
	    	            // we wipe the log once every pass.
	    		        File logDir = BulkEmailUtils.getLogDir();
	
	    		        File logFile = new File(BulkEmailUtils.joinPath(logDir.getAbsolutePath(), "batch_sas.log"));
	    		        // Opening without append empties the log at the start of each pass.
	    		        FileOutputStream outStream = new FileOutputStream(logFile);
	    		        outStream.close();
	    		        
	    		        // Both credentials are empty strings when the properties are unset.
	    		        String user = System.getProperty("BatchJobUser", "");
	    		        String pass = System.getProperty("BatchJobPassword", "");
	    		        BulkEmailServer server = BulkEmailClientConnectionFactory.getServerConnection(host, user, pass, false);
	    		        Vector jobs = SASOOBAdapter.getAvailableJobs(server, "batch");
	    		        // A null job list is treated as empty.
	    		        for (int i = 0; jobs != null && i < jobs.size(); i++)
	    		        {
	    		        	SASOOBAdapterJob j = (SASOOBAdapterJob) jobs.get(i);
	    		        	
	    		        	// jobs with example in the path are skipped unless explicitly allowed.
	    		        	
	    		        	if (j.getJobPath().indexOf("Example") != -1 || j.getJobPath().indexOf("example") != -1)
	    		        	{
	    		        		// Paths containing "Example" or "example" run only when
	    		        		// AllowExampleExecution is true; other casings are not matched.
	    		        		if (!Boolean.getBoolean("AllowExampleExecution"))
	    		        			continue;
	    		        	}
	    		        	
	    		        	SupervisorThread.getServerLog().addNote(BulkEmailUtils.formatMessage("StartedBatchJob.txt", jobs.get(i).toString()));
	    		        	
	    		        	SASOOBAdapterResults results = SASOOBAdapter.executeAdapterJob(server, null, (SASOOBAdapterJob) jobs.get(i), null);
	    		        	
	    		        	// Appending after each job keeps every job's log in run order.
	    		        	outStream = new FileOutputStream(logFile, true);
			        		BulkEmailUtils.copyStream(new FileInputStream(results.getLogFile()), outStream);
	    		        }
	    		        SupervisorThread.getServerLog().addNote(m_props.getProperty("AllFinished.txt"));
	    		        server.close();
	    	        }
	    	        catch (Exception e)
	    	        {
	    	            // An exception ends the pass, and the remaining jobs wait for the next
	    	            // one.
	    	            SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
	    	        }
	            }
                
                long period = 0;
                
                try
                {
                    // Default 3600000 ms is one hour; an unparsable value leaves period at 0.
                    period = Long.parseLong(System.getProperty("BatchJobInterval", "3600000"));
                }
                catch (Exception e)
                {
                    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                }
                
                // A zero or negative period, including the parse-failure case, falls back to one
                // hour.
                if (period <= 0)
                    period = 60 * 60 * 1000;  // sleep for an hour, if the interval is not positive.
                
                if (SupervisorThread.getConfig().getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
                    SupervisorThread.getServerLog().addNote(BulkEmailUtils.formatMessage("NextBatchPass.txt", Long.toString((period / 60000))));
                
                try
                {
                    // An interrupt during the wait ends the thread.
                    this.wait(period);
                }
                catch (InterruptedException ie)
                {
                    return;
                }
	            
	            // The first cleanup starts only after the first full interval. A new one starts
	            // only once the previous thread has cleared the field.
	            if (m_cleaner == null)
	            {
	            	m_cleaner = new CleanThread();
	            	m_cleaner.start();
	            }
	        }   
        }
    }
    
    /**
     * Private thread that does the cleanup for this extension.
     */
    
    private class CleanThread extends Thread
    {
    	public void run()
    	{
    		try
    		{
		    	// Runs both cleanups in turn; any exception is printed and the field is still
		    	// cleared afterward.
		    	CleanupThread.pub_cleanup(true);
		        CleanupThread.bes_cleanup(true);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		m_cleaner = null;
    	}
    }
    
    /**
     * Static, so the running cleanup thread can clear it and the next pass sees that it has
     * finished.
     */
    private static CleanThread m_cleaner = null;
    
    /**
     * An init method that will allow the core to initialize this extension.
     * 
     * @param core
     */
    
    public static void initServerExtension(ServerCore core)
    {
        SupervisorThread.getServerLog().addNote(m_props.getProperty("BatchInitialized.txt"));
        // Each call starts a separate batch thread.
        BatchSASExtension ext = new BatchSASExtension();
        ext.start();
    }
}
