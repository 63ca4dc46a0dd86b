package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

public class CachedConnection 
{
	private BulkEmailServer m_besIface;
	private String m_server = null;
	private long m_last_access;
	
	private long m_active_count = 0;
	private long m_max_connections = 100;
	private long m_keep_alive = 0;
	private static boolean m_debug = false;
	private boolean m_binding = false;
	
	private static Hashtable m_connections = new Hashtable();
	
	
	public CachedConnection( String server ) throws Exception
	{
		m_server = server;
		bind();
	}
	
	public void bind() throws Exception
	{
		// See if we are in debug mode:
		try
		{
			if (!m_debug){
				m_debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception e) {}
		
		try
		{
			m_binding = true;
			
			// Bind to the bess:
			String u = "2232812D1364BEFE2C70EF13353366BD";
			String p = "1BBD6A4A3995FDF854CA6C3939225A3B274EC5F949D6AB6A";		

			m_besIface = 
				BulkEmailClientConnectionFactory.getServerConnection(m_server, u, p, false);
			
			// Now shut it down - we will hook it up again accordingly:
			m_besIface.close();
			    
			// Derive the server attributes:
			Properties props = m_besIface.getServerProperties();

			// Derive the maximum connections:
			m_max_connections = Long.parseLong(props.getProperty("MaxPublicationConnections", "100"));
			m_keep_alive = Long.parseLong(props.getProperty("MaxPublicationAge","" + (1000 * 60 * 10))); 
			try
			{
				m_debug = ServletUtils.getCollectionThread().getDebug();
			}
			catch (Exception e) {}
			if (m_debug)
			{
				System.out.println("CCACHE: Maximum number of connections " + m_max_connections);
				System.out.println("CCACHE: Keep alive period " + m_keep_alive);
			}
			synchronized (this)
			{
				m_binding = false;
				if (m_debug)
				{
					System.out.println("CCACHE: Bind successful.");
				}
				this.notifyAll();
			}
		}
		catch (Exception e)
		{
			synchronized (this)
			{
				e.printStackTrace();
				m_binding = false;
				if (m_debug)
				{
					System.out.println("CCACHE: Rebind unsuccessful.");
				}
				this.notifyAll();
				throw e;
			}
		}
	}
	
	
	public BulkEmailServer getConnection() throws Exception
	{
		// See if we are in debug mode:
		try
		{
			if (!m_debug){
				m_debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception e) {}
		
		synchronized (this)
		{
			// Throttle this instance with wait/notify until there is a connection available:
			while (m_active_count >= m_max_connections)
			{
				if (m_debug)
				{
					System.out.println("CCACHE: Waiting on a connection to finish.");
				}
				this.wait();
				if (m_debug)
				{
					System.out.println("CCACHE: The race for the next connection is on.");
				}
			}
			
			// Wait through bind operations which will upset the order of things:
			while (m_binding)
			{
				// Do a time-limited wait just in case something fails:
				if (m_debug)
				{
					System.out.println("CCACHE: Waiting on a bind.");
				}
				this.wait(1000);
				if (m_debug)
				{
					System.out.println("CCACHE: Bind completed.");
				}
			}
			
			// Add a connection to do work:
			m_active_count++;		
		}
				
		// Ready for business:
		try
		{
			synchronized (this)
			{
				// Don't trust a connection if it is older than the keep alive period:
				if ((m_last_access != 0) && ((System.currentTimeMillis() - m_last_access) > m_keep_alive))
				{
					if (m_debug)
					{
						System.out.println("CCACHE: Connection is stale after " + m_keep_alive + " milliseconds.");
					}
					bind();
					m_last_access = System.currentTimeMillis();
				}
				
				// Make sure we have a handle:
				if (m_besIface == null)
				{
					bind();
				}
			}
			
			// Make a trivial request to the server:
			try
			{
				m_besIface.getServerBuildDate();
			}
			catch (Exception e)
			{
				// rebind and try again:
				bind();
				m_besIface.getServerBuildDate();
			}
			
			m_last_access = System.currentTimeMillis();
			return m_besIface;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseConnection();
			throw e;
		}
	}
	
	public void releaseConnection()
	{
		// See if we are in debug mode:
		try
		{
			if (!m_debug){
				m_debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception e) {}

		// Wake up anyone waiting on a connection:
		synchronized (this)
		{
			// Indicate that we are done with this instance:
			m_active_count--;
			
			if (m_debug)
			{
				System.out.println("CCACHE: Notify everybody else that connection is released.");
			}
			this.notifyAll();
		}
	}

	
	private static long ccrc = 0;					
	public static CachedConnection getCachedConnection( String server ) throws Exception
	{
		// See if we are in debug mode:
		try
		{
			if (!m_debug){
				m_debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception e) {}
		
		int i = 0;		
		while ( i < 10 )
		{
			try
			{ 
				ccrc++;
				if (ccrc > 9999)
				{
					ccrc = 0;
				}	
				
				// On a retry, step through the servers by the retry count
				// to pick up changes in connectivity:
				if ( i != 0 )
				{
					ccrc = i;
				}				
				
				
				if (m_debug && i == 0)
				{
					 System.out.println("CCACHE: Connection retry #" + i); 
				}

				if (m_debug)
				{
					 System.out.println("CCACHE: Server is " + server); 
				}
				
				// Use the resolved address and port as the key in the connections hash table.
				//
				String key = null;
				String[] sparts = server.split(",");
				
				long robin = ccrc%sparts.length;
				if (m_debug)
                {
                    System.out.println("CCACHE: Robin is " + robin);
                }
				
				String part = sparts[(int)robin];
				String[] parts = part.split(":");
				InetAddress ia = InetAddress.getByName(parts[0]);
				String port = ":9221";
				if (parts.length == 2)
				{
					port = ":" + parts[1];
				}
				String k = ia.getHostAddress();
				key = k + port;

				return tryConnection (key);
			}
			catch ( Exception e )
			{
				if (m_debug)
				{
					 System.out.println("CCACHE: Cached connection error - " + e.getMessage()); 
				}
				e.printStackTrace();
			}
			i++;
		}
		
		throw new Exception(ServletUtils.getProperties().getProperty("CCACHE.txt"));
	}
	
	private static CachedConnection tryConnection (String key) throws Exception 
	{
	// First try to get the existing standing connection from the cache:
	CachedConnection cc = (CachedConnection)m_connections.get(key);
	
	if (m_debug)
	{
		System.out.println("CCACHE: Connection key is " + key); 
	}
	
	// If there is no cached connection, then we will make one:
	if ( cc == null )
	{
		cc = new CachedConnection(key);
		if (m_debug)
		{
			System.out.println("CCACHE: Creating a new cached connection.");
		}
		// Store it in the hashtable, keyed by address and port:
		m_connections.put(key, cc);
	}
	else
	{
		if (m_debug)
		{
			System.out.println("CCACHE: Cached connection already acquired.");
		}
	}
	
	
	cc.getConnection();
	cc.releaseConnection();

	return cc;
	}


}
