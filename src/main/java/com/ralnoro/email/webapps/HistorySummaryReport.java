/*
 * Builds a history summary for a set of broadcasts, grouped by the group each broadcast belongs
 * to. All the work runs in the constructor: it fetches each broadcast named in monikers from the
 * server and adds it to the GroupHistorySummary for its group path, creating one summary per
 * distinct path in the order each path first appears. Each summary receives this report, which
 * exposes a connection cache. Connections in the cache are closed in a finally block, so they are
 * released even when the analysis throws. Exceptions are gathered from the summaries each time
 * getExceptions is called.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Vector;

public class HistorySummaryReport implements Serializable
{
    private static final long serialVersionUID = 1L;
	private BulkEmailServer besIface = null;
	private Vector monikers = null;
	private Vector groupHistorySummaries = new Vector();
	private Vector exceptions = new Vector();
	private ConnectionCache connectionCache = new ConnectionCache();
	/**
	 * A set of bit flags; the run time is printed only when the WebAppConstants.PERFORMANCE bit is
	 * set.
	 */
	private long debug = 0;
	
	
	public HistorySummaryReport(BulkEmailServer besIface,
								Vector monikers,
								boolean detailedOpenData,
								boolean detailedViewData,
								boolean passAlongData,
								long debug) throws Exception
	{
		long stime = System.currentTimeMillis();
		this.besIface = besIface;
		this.monikers = monikers;
		this.debug = debug;
		try {
			// Any exception from the analysis reaches the caller after the cache has been closed,
			// so no half-built report is returned.
			doAnalysis(detailedOpenData,detailedViewData,passAlongData);
		}
		finally {
			// Close all db connections cached during the processing of this report
			connectionCache.closeConnections();
		}
		
		long etime = System.currentTimeMillis();
		// Debug flag 4 enables the run time output
		if ((debug & WebAppConstants.PERFORMANCE) != 0)
			System.out.println("Total History Summary Report run time: " + ((etime - stime) / 1000) + " seconds.");
	}

	public long getDebugLevel()
	{
		return debug;
	}
	
	public Vector getGroupHistorySummaries() 
	{
		return groupHistorySummaries;
	}


	public Vector getExceptions() 
	{
		// Cleared and rebuilt from the summaries on every call, so repeated calls do not add the
		// same exceptions twice; each call returns the same Vector instance.
		exceptions.clear();

		for (int i = 0; i < groupHistorySummaries.size(); i++)
		{
			GroupHistorySummary ghs = (GroupHistorySummary) groupHistorySummaries.get(i);
			exceptions.addAll(ghs.getExceptions());
		}
		return exceptions;
	}
	
	/**
	 * Gets a database connection from the connection cache.
	 * 
	 * @param provider the provider from where a connection will be obtained.
	 * @return the database connection.
	 */
	public Connection getConnectionFromCache(BulkEmailDataProvider provider) throws Exception
	{
		return connectionCache.getConnection(provider);
	}

	/**
	 * Closes all database connections obtained from the connection cache.
	 */
	public void closeConnectionsInCache() throws Exception
	{
		connectionCache.closeConnections();
	}
	
	private void doAnalysis(boolean detailedOpenData, boolean detailedViewData, boolean passAlongData) throws Exception
	{
		try {
			for (int i = 0; i < monikers.size(); i++)
			{
				BulkEmailBroadcast b = null;
                try{
				 b = besIface.getBroadcast((String) monikers.get(i));
                }catch( Exception e){
                	throw e;
                }
				// A broadcast that comes back as null is skipped.
				if (b != null)
				{
					String groupName = b.getGroupPath();
					boolean found = false;
                    GroupHistorySummary ghs = null;
					// A linear search for a summary with the same group path, matched with a
					// case-sensitive equals.
					for (int j = 0; j < groupHistorySummaries.size(); j++)
					{
						ghs = (GroupHistorySummary) groupHistorySummaries.get(j);
						if (groupName.equals(ghs.getGroupName()))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						// The first broadcast of a new path creates its summary, so the list
						// follows the order in which paths first appear in monikers.
						GroupHistorySummary hs = new GroupHistorySummary(besIface, groupName, this);
						hs.addBroadcast(b, detailedOpenData, detailedViewData, passAlongData);
						groupHistorySummaries.add(hs);
					}
					else
					{
						ghs.addBroadcast(b, detailedOpenData, detailedViewData, passAlongData);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}

	}
	
}
