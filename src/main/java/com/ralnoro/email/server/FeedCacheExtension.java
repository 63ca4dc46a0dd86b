/*
 * Runs a background loop that refreshes cached RSS feed entries, clears the per-locale index page
 * cache and then waits a configurable interval. On the first pass feeds are only fetched; on later
 * passes each is also rebound. The static index cache is shared with callers of getCachedIndex,
 * which build a page on a miss and wait while resetIndexPages clears the table. The server
 * connection sits in a static field, so the latest constructed instance sets it for every static
 * method.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.FeedUtils;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class FeedCacheExtension
	extends Thread
{

	private static boolean m_debug = Boolean.getBoolean( "sem.debug" );
	private static Properties m_props = BulkEmailUtils.getProperties();
	private static BulkEmailServer m_server = null;

	public FeedCacheExtension( BulkEmailServer server )
	{
		super( "Feed Cache Extension" );
		m_server = server;
	}

	public void run()
	{					
		// Holding this monitor makes wait(period) legal; a notify on this instance cuts the wait
		// short and starts the next pass.
		synchronized (this)
		{				
			boolean initial = true;
			do
			{								
			  if (m_debug) System.out.println( "FCS: Building feed cache." );

			  try
			  {	
				Vector v = m_server.getRssFeedDefinitions();
				for (int i = 0; i < v.size(); i++)
				{
					RssFeedDefinition f = (RssFeedDefinition) v.get(i);
					if (m_debug) System.out.println( "FCS: Building cached entry for " + f.getTitle() + " ( " + f.getMoniker() + " )" );
					CachedFeed cf = CachedFeed.getCachedFeed( m_server, f.getMoniker() );
					
					// getCachedFeed still runs on the first pass; only the bind is skipped then.
					if (cf != null && !initial)
					{
						cf.bind();
					}
				} 
				
				// Clearing the table forces the next getCachedIndex call for each locale to build
				// a fresh page.
				resetIndexPages();
			  } catch (Exception e)
			  {
				  e.printStackTrace();
			  }
			  
			  initial = false;

			  long period = 0;
		  
			  try
			  {
				  // The interval is in seconds, default 600; a non-number is logged and leaves
				  // period at 0, which, like any zero or negative value, becomes one hour.
				  period = Long.parseLong( System.getProperty( "FeedRefreshInterval", "600" ) ); 			  
				  period *= 1000;			  
			  } catch (Exception e)
			  {
				  if (SupervisorThread.getServerLog() != null)				  
				  {
				  	SupervisorThread.getServerLog().addException( BulkEmailUtils.exceptionString( e ) );
			  	  }
			  }
		  
			  if (period <= 0)
			  {
				   period = 3600000;
			  }
			  
			  if (SupervisorThread.getServerLog() != null && SupervisorThread.getConfig().getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
			  {
			  	// The note shows minutes: the default 600000 ms prints as 10.
			  	SupervisorThread.getServerLog().addNote( BulkEmailUtils.formatMessage( "NextFeedPass.txt", Long.toString( period / 60000 ) ) );
			  }
		  
			  try
			  {
				  if (m_debug) System.out.println( "FCS: Waiting " + (period / 1000) + " seconds to the next feed cache rebuild." );
				  // An interrupt is the only way out of the loop, and it ends the thread.
				  wait( period );
			  } catch (InterruptedException ie)
			  {
				  break;
			  }
			  
			} while (true);
			
		}
	}

	public static void initServerExtension( ServerCore core )
	{
		SupervisorThread.getServerLog().addNote( m_props.getProperty( "FeedCacheManagerInitialized.txt" ) );				
		// The thread uses ServerCore's internal connection, not the core argument.
		FeedCacheExtension ext = new FeedCacheExtension( ServerCore.getInternalConnection() );
		ext.start(); 
	}

	// test
	public static void main( String[] args )
	{
		try
		{
			BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection( "testhost.example", "admin", "<password>", false ); 
			FeedCacheExtension ext = new FeedCacheExtension( besIface );
			ext.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * lockObject guards cacheTable and is the monitor for waits on the resetting flag; the table
	 * maps Locale.toString() to an index page File.
	 */
	private static Object lockObject = new Object();
	private static boolean resetting = false;
	private static Hashtable cacheTable = new Hashtable();
	
	public static File getCachedIndex( Locale lcl, String view ) throws Exception
	{
		if (lcl == null)
		{
			lcl = Locale.getDefault();
		}
		
		// During a reset, callers re-check every 2 seconds or as soon as resetIndexPages calls
		// notifyAll.
		while (resetting)
		{
			synchronized ( lockObject )
			{
				lockObject.wait( 2000 );
			}
		}
		
		File cf;
		synchronized ( lockObject )
		{
			// Example: Locale.US is keyed as "en_US"; the first call builds its page and later
			// calls get the same File until the next reset.
			cf = (File) cacheTable.get( lcl.toString()  );
			if (cf == null)
			{
				cf = FeedUtils.getFeedIndexPage( lcl, m_server, null );
				cacheTable.put( lcl.toString(), cf );
			}
		}
						
		return cf;						
	}
	
	public static void resetIndexPages() throws Exception
	{
		while (resetting)
		{
			synchronized ( lockObject )
			{
				lockObject.wait( 2000 );
			}
		}		
		
		resetting = true;
		synchronized ( lockObject )
		{
			cacheTable.clear();
		}
		resetting = false;
		
		synchronized ( lockObject )
		{
			// Wakes threads waiting in either method so they re-check the flag at once.
			lockObject.notifyAll();
		}		
	}
	

}
