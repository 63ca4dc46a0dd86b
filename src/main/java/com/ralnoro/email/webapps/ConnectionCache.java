package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailDataProvider;

import java.sql.Connection;
import java.util.Vector;

/**
 * Keep a cache of database connections, one for each distinct data provider.
 */
public class ConnectionCache {
	/**
	 * Holds one ConnectionCacheItem per distinct combination of URI, driver, user ID and password.
	 */
	private Vector connections = new Vector();
	/** DEBUG levels.  Values or'ed together. Debug 1 is simple DEBUG mesages. */
	private long debug = 0;
	protected boolean m_caching = true;

	public void setDebugLevel(long l) {
		debug = l;
	}
	/**
	 * Get a bulk data server JDBC database connection.
	 */
	public Connection getConnection(BulkEmailDataProvider provider) throws Exception {
		// A null provider yields null, and no connection is opened.
		if (provider == null)
			return null;
		
		// When m_caching is false the search is skipped. Every call then opens a new connection,
		// which is still added to the list, so closeConnections closes it too.
		for (int i = 0; i < connections.size() && m_caching; i++) {
			ConnectionCacheItem cci = (ConnectionCacheItem) connections.get(i);
			
			if (cci.matches(provider)) {
				if ((debug & WebAppConstants.TRACE) != 0)
					System.out.println("Reusing connection " + provider.getURI() + " " + provider.getDriver());
				return cci.getConnection();
			}
		}
		try {
			ConnectionCacheItem cci = new ConnectionCacheItem(provider);
			connections.add(cci);
			return cci.getConnection();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Close all cached database connections.
	 */
	public void closeConnections() throws Exception {
		
		Exception first = null;
		for (int i = 0; i < connections.size(); i++) {
			ConnectionCacheItem cci = (ConnectionCacheItem) connections.get(i);
			try {
				cci.closeConnection();
			} catch (Exception e) {
				if (first == null)
					first = e;
			}
			
			if ((debug & WebAppConstants.TRACE) != 0)
				System.out.println("Closing a connection!");
		}
// If any close throws, the remaining connections are still closed, the list is cleared and the first error is rethrown.
connections.clear();
		if (first != null)
			throw first;
	}
}
