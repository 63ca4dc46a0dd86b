package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.server.BulkEmailUtils;

import java.sql.Connection;

/**
 * Represents a cache item that represents a database connection and the values it
 * was created from.
 */
public class ConnectionCacheItem {
	private Connection connection = null;
	private BulkEmailDataProvider provider = null;
	/** DEBUG levels.  Values or'ed together. Debug 1 is simple DEBUG mesages. */
	private long debug = 0;

	public void setDebugLevel(long l) {
		debug = l;
	}

	/**
	 * Construct the class, including establishing the database connection.
	 *
	 * @param provider BulkEmailDataProvider Data provider to be used to construct the database
	 * connection.
	 */
	public ConnectionCacheItem(BulkEmailDataProvider provider) throws Exception {
		if ((debug & WebAppConstants.TRACE) != 0)
			System.out.println("Creating new cache item " + provider.getURI() + " " + provider.getDriver());
		
		// The connection is opened after the provider is stored. If opening it throws, no item is
		// returned, so nothing is added to the cache.
		this.provider = provider;
		
		try {
			connection = BulkEmailUtils.getDataConnection(provider);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Close the database connection inside this cache item.
	 */
	public void closeConnection() throws Exception {
		
		try {
			connection.close();
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Does this cache item match the passed in data provider.  The URI, driver and
	 * authentication information all have to match.
	 *
	 * @return boolean True if the cache item and passed in provider match.  False if not.
	 */
	public boolean matches(BulkEmailDataProvider theirProvider) {
		// All four values must be equal, case-sensitively. Example: the same URI, driver and
		// password with a different user ID gets its own connection.
		if (uriMatches(theirProvider) && driverMatches(theirProvider) && passwordMatches(theirProvider) && useridMatches(theirProvider))
			return true;
		else
			return false;
	}
	/**
	 * Get the sql.Connection contained in this cache item.
	 *
	 * @return Connection A sql.Connection associated with the data provider.
	 */
	public Connection getConnection() {
		// Every matching provider receives this same Connection instance. A caller that closes it
		// leaves a closed connection in the cache for later callers.
		return connection;
	}
	/**
	 * Does the URI contained in our data provider match the incoming data provider's 
	 * URI.  They are either both null or both have to be the same.
	 *
	 * @return boolean True if the URIs match.
	 */
	private boolean uriMatches(BulkEmailDataProvider theirProvider) {

		// A null value on this side matches only a null on theirs. A non-null value uses equals,
		// which is false against their null.
		if (provider.getURI() == null) {
			if (theirProvider.getURI() == null)
				return true;
			else
				return false;
		}
		if (provider.getURI().equals(theirProvider.getURI()))
			return true;
		else
			return false;
	}
	/**
	 * Does the driver contained in our data provider match the incoming data provider's 
	 * driver.  They are either both null or both have to be the same.
	 *
	 * @return boolean True if the drivers match.
	 */
	private boolean driverMatches(BulkEmailDataProvider theirProvider) {

		// The null rule is the same as for the URI: null matches only null.
		if (provider.getDriver() == null) {
			if (theirProvider.getDriver() == null)
				return true;
			else
				return false;
		}
		if (provider.getDriver().equals(theirProvider.getDriver()))
			return true;
		else
			return false;
	}
	/**
	 * Does the user ID in our data provider match the incoming data provider's 
	 * user ID.  They are either both null or both have to be the same.
	 *
	 * @return boolean True if the user id strings match.
	 */
	private boolean useridMatches(BulkEmailDataProvider theirProvider) {

		// The null rule is the same as for the URI: null matches only null.
		if (provider.getUserID() == null) {
			if (theirProvider.getUserID() == null)
				return true;
			else
				return false;
		}
		if (provider.getUserID().equals(theirProvider.getUserID()))
			return true;
		else
			return false;
	}
	/**
	 * Does the password in our data provider match the incoming data provider's 
	 * password.  They are either both null or both have to be the same.
	 *
	 * @return boolean True if the password strings match.
	 */
	private boolean passwordMatches(BulkEmailDataProvider theirProvider) {

		// The null rule is the same as for the URI: null matches only null.
		if (provider.getPassword() == null) {
			if (theirProvider.getPassword() == null)
				return true;
			else
				return false;
		}
		if (provider.getPassword().equals(theirProvider.getPassword()))
			return true;
		else
			return false;
	}
}
