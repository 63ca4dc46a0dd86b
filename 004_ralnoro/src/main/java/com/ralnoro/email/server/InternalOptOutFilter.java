package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BroadcastCacheListener;
import com.ralnoro.email.rmi.BroadcastCacheManager;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class provides filtering and opt-out table maintenance services for
 * the internal broadcast engine.
 */
public class InternalOptOutFilter {


	private static boolean m_debug = false;
	private static Hashtable broadcastJobCache = new Hashtable();
	private static BroadcastCacheListener cacheListener = null;
	
	/**
	 * Reads the debug setting and registers the opt out cache listener with the
	 * BroadcastCacheManager the first time it is called.
	 */
	private static void initCacheListener() {

		m_debug = System.getProperties().getProperty("javaext.debug", "false").equalsIgnoreCase("true");
		// Java extensions debug is enabled by providing this system property.
		
		if (cacheListener == null) {
			// Create a cache listener for broadcast records.
			cacheListener = new OptOutCacheListener();
			BroadcastCacheManager.addCacheListener(cacheListener);
		} 
	}

	/**
	 * Check to see if a given address is in the opt out list.
	 * @param jid				The job id of the executing broadcast.
	 * @param address			The email address that is being checked.
	 * @param addrVariable		The column.
	 * @param table				The table name.
	 * @param driver			The JDBC driver name.
	 * @param uri				The JDBC URI.
	 * @param userid			The user id to connect with.
	 * @param password			The clear text password to connect with.
	 * @param whereClause		Optional where clause.
	 * @return					True if the address is in the opt out list.
	 */
	public static boolean containsAddress(String jid, String address, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) {
		
		try {
			
			if (Boolean.getBoolean("DisableOptOutFilter"))
				// If this system property is provided, opt outs will never be processed.
				return false;
		
			if (!Boolean.getBoolean("ApplyTransactionOptOuts") && jid.indexOf("transaction")!=-1)
				// If this system property is provided, opt outs will be processed for transactional
				// messages as well as broadcasts.
				return false;
				
			initCacheListener();

			Hashtable htable = lookupTableEntry(jid, addrVariable, table, driver, uri, userid, password, whereClause);
			
			if (htable == null)
				return false;
			
			if (address == null)
				return false;
			
			return htable.get(address.toUpperCase())!=null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Add an opt out address to the in memory list of an already cached job.
	 * @param jid				The job id.
	 * @param addrVariable		The column.
	 * @param table				The table name.
	 * @param whereClause		The where clause.
	 * @param email				The address to add to the opt out list.
	 * @throws Exception		If there is a problem adding the entry to the opt out list.
	 */
	public static void addOptOutEntry(String jid, String addrVariable, String table, String whereClause, String email) throws Exception {
		
		Hashtable jidTable = (Hashtable)broadcastJobCache.get(jid);
		if (jidTable == null)
			return;
		
		String subkey = table+"_"+addrVariable+"_"+whereClause;
		if (m_debug)
			System.out.println("ADD: SUBKEY is "+subkey);
		Hashtable htable = (Hashtable)jidTable.get(subkey);
		if (htable == null) {
			htable = new Hashtable();
			jidTable.put(subkey, htable);
		}
		
		if (htable != null)
			htable.put(email.toUpperCase(), "");
		
	}
	
	/**
	 * Remove an opt out address from the in memory list of a cached job.
	 * @param jid				The job id.
	 * @param addrVariable		The column.
	 * @param table				The table name.
	 * @param whereClause		An optional where clause.
	 * @param email				The address to remove from the opt out list.
	 * @throws Exception		If there is a problem removing the entry from the opt out list.
	 */
	public static void removeOptOutEntry(String jid, String addrVariable, String table, String whereClause, String email) throws Exception {
		
		Hashtable jidTable = (Hashtable)broadcastJobCache.get(jid);
		if (jidTable != null) {
			String subkey = table+"_"+addrVariable+"_"+whereClause;
			Hashtable htable = (Hashtable)jidTable.get(subkey);
			if (htable != null)
				htable.remove(email.toUpperCase());
		}
	}
	
	/**
	 * Looks up the opt out list for a given JID.   It may perform a lazy table load if 
	 * the list has not already been cached.
	 */
	private static Hashtable lookupTableEntry(String jid, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) throws Exception {
		
		Hashtable jidTable = (Hashtable)broadcastJobCache.get(jid);
		if (jidTable == null) {
			jidTable = new Hashtable();
			broadcastJobCache.put(jid, jidTable);
		}
		
		
		String subkey = table+"_"+addrVariable+"_"+whereClause;
		if (m_debug)
			System.out.println("DEBUG: Key for table lookup \""+subkey+"\"");
		Hashtable htable = (Hashtable)jidTable.get(subkey);

		
		try {
			if (htable == null)
				htable = readTable(jid, addrVariable, table, driver, uri, userid, password, whereClause);
		} catch (Exception e) {
			if (m_debug)
				e.printStackTrace();
			System.out.println("ERROR: "+e.getMessage());
			System.out.println("ERROR: Opt out processing failed.");
		}
		
		return htable;
	}
	
	public static Connection getDataConnection(String indriver, String uri, String user, String pass) throws Exception {
		
		String driver = indriver;
		Properties p = new Properties();
		p.setProperty("user", user);
		p.setProperty("password",pass);
		Class.forName(driver);
		Connection c1 = DriverManager.getConnection(uri, p);
		return c1;

	}
	
	/**
	 * Get a fully qualified e-mail address out of a block of text.
	 * @param addr				The e-mail address
	 * @return					A fully qualified e-mail address.
	 */
	public static String fixupAddress(String addr) {

		try {
			int pos = addr.indexOf('@');
			int start = 0;
			int end = 0;
			int ep = 0;
			boolean found = false;
			if (pos != -1) {
				for (ep = pos;ep >= 0; ep--) {
					if (addr.charAt(ep) == '<' ||
						addr.charAt(ep) == ' ' ||
						addr.charAt(ep) == '(' ||
						addr.charAt(ep) == '[' ||
						addr.charAt(ep) == ':' ||
						addr.charAt(ep) == '\n') {
						found = true;
						break;
					}
				}

				if (found)
					start = ep+1;

				found = false;
				
				for (ep = pos;ep < addr.length(); ep++) {
					if (addr.charAt(ep) == '>' ||
						addr.charAt(ep) == ' ' ||
						addr.charAt(ep) == ']' ||
						addr.charAt(ep) == ')' ||
						addr.charAt(ep) == '\n') {
						found = true;
						break;
					}
				}

				if (found)
					end = ep;
				else
					end = addr.length();

				String embedded = addr.substring(start, end);
				if (embedded != null)
					embedded = embedded.toUpperCase().trim();
				return embedded;
			}
		} catch (Exception e) {
			if (m_debug)
				e.printStackTrace();
		}
		return addr.trim();		
	}

	
	/**	
	 * Return a hash table of opt outs for the given job id.
	 * @param jid				The current job id.
	 * @param addrVariable		The column.
	 * @param table				The table name.
	 * @param driver			The JDBC driver name.
	 * @param uri				The JDBC URI.
	 * @param userid			The user id to connect with.
	 * @param password			The clear text password to connect with.
	 * @param whereClause		An optional where clause.
	 * @return					A hash table of opt out addresses.
	 */
	private static Hashtable readTable(String jid, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) throws Exception {

		Hashtable htable = null;
		Exception failure = null;
		Hashtable jidTable = (Hashtable)broadcastJobCache.get(jid);
		String subkey = table+"_"+addrVariable+"_"+whereClause;
		
		// If there is already a lock active, then wait until we receive a signal
		// that the lock has been released.  Check it every five seconds if nothing
		// happens.
		
		synchronized(broadcastJobCache) {
			while (locked) {
				if (m_debug)
					System.out.println("DEBUG: Synchronized wait for table read.");
				broadcastJobCache.wait(5000);
			}
			locked = true;
		}
		htable = (Hashtable) jidTable.get(subkey);
		if (htable == null) {
		
			htable = new Hashtable();
			Connection c = null;
			try {
				String sqlStatement = "SELECT DISTINCT "+addrVariable+" FROM "+table;
				if (whereClause != null && whereClause.trim().length()!=0)
					sqlStatement += " WHERE  "+whereClause;
				
				sqlStatement = URLDecoder.decode(sqlStatement, "UTF-8");
	            sqlStatement = sqlStatement.replaceAll("%27", "'");
				sqlStatement = sqlStatement.replaceAll("%22", "\"");

				
				if (m_debug)
					System.out.println("DEBUG: Select statement '"+sqlStatement+"'");
				
				c = getDataConnection(driver, uri, userid, password);			
				
				Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
				if (c.getClass().getName().indexOf("mysql")!=-1)
					s.setFetchSize(Integer.MIN_VALUE);
				
                ResultSet rs =
                    s.executeQuery(sqlStatement);


				while (rs.next()) {
					try {
						if (rs.getObject(1)!=null){
							String addr = fixupAddress(rs.getObject(1).toString());						
							if (addr.length() > 0) {
							
								if (m_debug)
									System.out.println("DEBUG: Adding '"+addr+"' to opt-out list.");

								htable.put(addr,"");
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				rs.close();
				s.close();
			} catch (Exception e) {
				if (m_debug)
					e.printStackTrace();
				failure = e;
				htable = null;
			} finally {
				if (c!=null)
					c.close();
			}
		}
			
		if (htable == null)
			htable = (Hashtable) jidTable.get(subkey);
		if (htable != null)
			jidTable.put(subkey, htable);
		
		// The opt out list is now fully loaded.  Unblock any waiters.
		
		synchronized(broadcastJobCache) {
			locked = false;
			broadcastJobCache.notifyAll();
		} 
		

		if (failure != null)
			throw failure;
		if (htable == null)
			htable = new Hashtable();
		return htable;
	}
	
	
	/**
	 * Set while an opt out table is being read from the database.
	 */
	private static boolean locked = false;

	public static Hashtable getHashtable() {
		return broadcastJobCache;
	}
	
	/**
	 * Pre-load the opt out table for a job id, keeping any other cached lists for that job.
	 */
	public static void loadTable(String jid, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) throws Exception {

		try {
			String subkey = table+"_"+addrVariable+"_"+whereClause;
			
			System.out.println("NOTE: Pre-loading audit table for concurrent execution.");
			
			Hashtable htable = new Hashtable();
			Connection c = null;

			Hashtable jidTable = (Hashtable)broadcastJobCache.get(jid);
			if (jidTable == null) {
				jidTable = new Hashtable();
				broadcastJobCache.put(jid, jidTable);
			}
			
			try {
				String sqlStatement = "SELECT DISTINCT "+addrVariable+" FROM "+table;
				if (whereClause != null && whereClause.trim().length()!=0)
					sqlStatement += " WHERE  "+whereClause;
				
				sqlStatement = URLDecoder.decode(sqlStatement, "UTF-8");
	            sqlStatement = sqlStatement.replaceAll("%27", "'");
				sqlStatement = sqlStatement.replaceAll("%22", "\"");

				
				if (m_debug)
					System.out.println("DEBUG: Select statement '"+sqlStatement+"'");
				
				c = getDataConnection(driver, uri, userid, password);			
				
				Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
				if (c.getClass().getName().indexOf("mysql")!=-1)
					s.setFetchSize(Integer.MIN_VALUE);
				
                ResultSet rs =
                    s.executeQuery(sqlStatement);


				while (rs.next()) {
					try {
						if (rs.getObject(1)!=null){
							String addr = fixupAddress(rs.getObject(1).toString());						
							if (addr.length() > 0) {
							
								if (m_debug)
									System.out.println("DEBUG: Adding '"+addr+"' to opt-out list.");

								htable.put(addr,"");
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				rs.close();
				s.close();
			} catch (Exception e) {
				if (m_debug)
					e.printStackTrace();
				htable = null;
				System.out.println("ERROR: "+e.getMessage());
				System.out.println("ERROR: Opt out pre-load failed.");
			} finally {
				if (c!=null)
					c.close();
			}
			
			if (htable != null)
				jidTable.put(subkey, htable);
		} catch (Exception te) {
			te.printStackTrace();
		}
	}
	
}
