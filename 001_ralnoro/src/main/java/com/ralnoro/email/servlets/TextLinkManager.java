/*
 * Maps numeric ids to link strings kept in a database table, with an in-memory cache for lookups.
 * One instance is shared through getTextLinkManager and holds a single JDBC connection that
 * initConnection opens on demand. The lookup and registration paths close and clear that
 * connection on failure, so the next call reconnects. registerLink returns the existing id for a
 * link, or first has verifyTable create the table or any missing ID and LINK columns and then
 * inserts the link under an id one above the current maximum.
 */
package com.ralnoro.email.servlets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class TextLinkManager {
	
	private String driver = null;
	private String uri	  = null;
	private String user = null;
	private String password = null;
	private String table  = null;
	private boolean debug=false;
	
	private static TextLinkManager m_manager = null;
	
	private Connection m_connection = null;
	
	private boolean	m_update_lock= false;
	
	private Hashtable m_hash_table = new Hashtable();
	
	/**
	 * Returns the shared instance; the first call's settings create it and the arguments of later
	 * calls are ignored.
	 */
	public static synchronized TextLinkManager getTextLinkManager( String table, String driver, String uri,
			String user, String password,
			boolean debug) throws Exception {
		if( m_manager != null ) {
			return m_manager;
		}
		m_manager = new TextLinkManager( table, driver, uri,
				 user, password,
				 debug);
		return m_manager;
	}
	
	public TextLinkManager( String table, String driver, String uri,
					 String user, String password,
					 boolean debug) {
		super();
		this.table = table;
		this.driver = driver;
		this.uri = uri;
		this.user = user;
		this.password = password;
		
		this.debug = debug;
	}
	
	public synchronized String getLink( long id ) throws Exception {
		// Id 0 returns "image" without touching the cache or the database.
		if( id==0) {
			return "image";
		}
		Statement s=null;
		ResultSet rs=null;
		String link=null;
		String key=null;
		try {
		  key = Long.toString(id);
		  // Cache keyed by the decimal id string; only found links are cached, so an id with no
		  // row is queried again on each call.
		  link = (String)m_hash_table.get(key);
		  if( link == null ) {
		      if( debug ) {
		          System.out.println("Content not found in hashtable.");
		      }
		      initConnection();
		      // Create a read only, forward only statement.
              s = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                      ResultSet.CONCUR_READ_ONLY);
              // isolated to MySQL, whenever MySQL queries it attempts to read the
              // entire recordset into memory. In this instance we don't want
              // the entire result set buffered.. This will force the JDBC driver 
              // to stream back results from the MySQL database instance.
              if( m_connection.getClass().getName().indexOf("mysql") != -1 ) {
                  s.setFetchSize(Integer.MIN_VALUE);
              }

              // The id is compared as a quoted string, matching the varchar ID column that
              // verifyTable creates.
              String sql = "select link from "+table+ " where id='"+id+"'";
              if( debug ) {
                System.out.println(sql);
              }
              rs = s.executeQuery(sql);
              if( rs != null ) {
                  if (rs.next()) {
                      // Only the first matching row is used; a null link column makes trim throw,
                      // and the catch below handles that.
                      link = rs.getString(1).trim();
                  }
              }
              // Cache the looked up link.
              if( link != null ) {
                  m_hash_table.put(key, link.trim() );
              }
              rs.close();
              s.close();
		  } else {
		      if( debug ) {
		          System.out.println("Content found in hashtable.");
		      }	          
		  }
		}
		catch (Exception e){
		  // Any failure closes the statement and the shared connection and clears it so the next
		  // call opens a new one; the exception is then rethrown.
		  if( debug )
		    e.printStackTrace();
		  try {
		    if (rs != null) rs.close();
		    if (s != null) s.close();
		  } catch( Exception eatit ) {}
		  try {
		    if( m_connection != null ) m_connection.close();
		  } catch( Exception eatit ) {}
		  m_connection = null;
		  throw e;
		}
		if( debug ) {
		    System.out.println("Results for a content lookup.");
		    System.out.println("link="+link);
		    System.out.println("key="+key);
		    System.out.println("id="+id);
		}
		return link;
	}	
	
	/**
	 * Runs under the object monitor for the whole call; m_update_lock is cleared and waiters are
	 * notified on both the success path and the failure path.
	 */
	public synchronized long registerLink( String link ) throws Exception {
		long id = -1;
		while( m_update_lock ) {
			wait();
		}
		m_update_lock = true;
		try {
			Statement s=null;
			ResultSet rs=null;
			initConnection();
			if( m_connection == null ) {
				throw new Exception("Unable to connect to link table");
			}
			try {
				String rslink = "";
				// Looks for the exact link. The id is kept only if the trimmed stored link equals
				// the argument, otherwise id goes back to -1 and a new row is added. A lookup
				// error is swallowed and also leads to registration.
				String sql = "select id,link from "+table+" where link=?";
				if( debug ) {
					System.out.println(sql);
				}
				PreparedStatement ps = m_connection.prepareStatement(sql);
				s = ps;
				ps.setString(1, link);
				rs = ps.executeQuery();
				if( rs != null ) {
					if( rs.next() ) {
						id = Long.parseLong(rs.getString(1).trim());
						rslink = rs.getString(2).trim();
					}
				}
				rs.close();
				s.close();
				
				if (!rslink.equals(link))
				{
				   id = -1;
				}
			} catch( Exception e ) {
				if( debug )
				    e.printStackTrace();
				if( s != null ) {
					try { s.close(); } catch( Exception eatit ) {}
				}
			}
			
			if( id == -1 ) {
				if( debug ) {
					System.out.println("**** We've got to register a new link.");
				}
				verifyTable( m_connection, table );
				if( debug ) {
					System.out.println("***** insuring that the table is valid.");
				}
				s = m_connection.createStatement();
				// The new id is one above the largest existing id: ids 3, 12 and 7 give 13, and an
				// empty table gives 1. Values are parsed as doubles, so entries such as 7.0 are
				// accepted.
				rs = s.executeQuery("select id from "+table);
				id = 0;
				while( rs.next() ) {
					String v = rs.getString(1);
					if( v != null ) {
						id = Math.max( id, (long)Double.parseDouble(v.trim()) );
					}
				}
				id = id + 1;
				rs.close();
				s.close();
				if( debug ) {
					System.out.println("**** New id is going to be "+id );
				}
				String sql = "insert into "+table+" (link,id) VALUES (?,?)";
				if( debug ) {
					System.out.println(sql);
				}
				PreparedStatement ps = m_connection.prepareStatement(sql);
				s = ps;
				ps.setString(1, link);
				// The id is stored as text to fit the varchar ID column.
				ps.setString(2, Long.toString(id));
				ps.execute();
				s.close();
			} 
		}
		catch( Exception e ) {
			if( debug )
			    e.printStackTrace();
			try {
				if( m_connection != null ) {
					m_connection.close();
				}
			} catch( Exception eatit ) {}
			m_connection = null;
			m_update_lock = false;
			notifyAll();
			// The rethrown exception keeps only the original message.
			throw new Exception(e.getMessage());
		}
		m_update_lock = false;
		notifyAll();
		return id;
	}
	
	
	/**
	 * Reuses the open connection and opens one through ServletUtils.getDataConnection only when
	 * none is held.
	 */
	private Connection initConnection() throws Exception {
		if(  m_connection != null ) {
			return m_connection;
		}
		m_connection = ServletUtils.getDataConnection(driver, uri, user, password);
		return m_connection;
		
	}
	
	/**
	 * Probes the table with a query that matches no rows to read its column names; if the probe
	 * fails, the table is assumed missing and created with only an ID column. LINK is then added
	 * as varchar(1024), or as blob when that ALTER fails, and ID is added if absent.
	 */
	public synchronized void verifyTable( Connection c, String table ) throws Exception {
		Statement s=null;
		Vector columns = new Vector();
		try {
			ResultSet rs=null;
			try {
			// Create a read only, forward only statement.
            s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // isolated to MySQL, whenever MySQL queries it attempts to read the
            // entire recordset into memory. In this instance we don't want
            // the entire result set buffered.. This will force the JDBC driver 
            // to stream back results from the MySQL database instance.
            if( c.getClass().getName().indexOf("mysql") != -1 ) {
                s.setFetchSize(Integer.MIN_VALUE);
            }			
			
			rs = s.executeQuery("select * from "+table+" where(1=2)");
			
			  ResultSetMetaData rsmd = rs.getMetaData();
				// Build a list of the columns available.
				int cc = rsmd.getColumnCount();
				for( int i = 1; i <= cc; i++ ) {
					columns.add(rsmd.getColumnName(i));
				}
				s.close();
			} catch( Exception ex ) {
				if( debug ) {
				    System.out.println(table + " doesn't exist, creating.");
				}
				
				s = c.createStatement();
				StringBuffer createString = new StringBuffer("CREATE TABLE " + table);
				createString.append("(ID varchar(128))");
				columns.add("ID");
				
				if( debug )
				  System.out.println(createString);
				
				s.execute(createString.toString());
				s.close();
				notifyAll();
			}
			
		    if( !columnExists( "link", columns ) ) {
		    	try {
		    		s = c.createStatement();
		    		if( debug ) {
		    			System.out.println("Adding missing column: LINK");
		    		}
		    		s.execute("ALTER TABLE "+table+" ADD LINK varchar(1024)");
		    		s.close();
		    	} catch( Exception e ) {
		    		s = c.createStatement();
		    		s.execute("ALTER TABLE "+table+" ADD LINK blob");
		    		s.close();
		    	}
		    }
		    
		    // Verify that the table has an id column, if not then add one.
		    if( !columnExists( "id", columns ) ) {
		    	s = c.createStatement();
		    	if( debug ) {
		    		System.out.println("Adding missing column: ID");
		    	}
		    	s.execute("ALTER TABLE "+table+" ADD ID varchar(128)");
		    	s.close();
		    }
			notifyAll();
		}		
		catch( Exception ex ) {
			if( s != null ) {
				s.close();
			}
			notifyAll();
			throw ex;
		}
	}

	/**
	 * Column names are compared without regard to case, so ID and id match.
	 */
	private boolean columnExists(String column, Vector v) throws Exception
	  {	
		int cc = v.size();
		for(int i =0; i < cc ; i++)
		{
		  if( v.get(i).toString().equalsIgnoreCase(column))
		   return true;
		}
	    return false;
	  }
}
