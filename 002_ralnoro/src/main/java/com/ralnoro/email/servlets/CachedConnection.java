package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Wraps the RMI connection code to keep one BulkEmailServer connection
 * per server and to limit how many callers use it at the same time.
 */

public class CachedConnection
{
	private BulkEmailServer m_besIface;
  private String m_server = null;
  private long m_last_access;
  private long m_active_count = 0;
  private long m_max_connections = 1000;
  private long m_keep_alive = 0;
  private static boolean m_debug = false;
  private boolean m_binding = false;
  private static Hashtable m_connections = new Hashtable();

  /**
   * This class is a container for a single BulkEmailServer connection 
   * for a specific SDM server.
   * @param server required
   * @throws Exception a problem occurred.
   */
  public CachedConnection(String server) throws Exception
  {
  	m_server = server;
  	bind();
  }

  /**
   * Binds or rebinds the connection to the server
   * @throws Exception a binding problem occurred.
   */
	public void bind() throws Exception
	{
		try { if (!m_debug) m_debug = ServletUtils.getCollectionThread().getDebug();} catch (Exception e) {}
  	try
		{
  		m_binding = true;
  		String user = "2232812D1364BEFE2C70EF13353366BD";
      String pwd = "1BBD6A4A3995FDF854CA6C3939225A3B274EC5F949D6AB6A";
      
      m_besIface = BulkEmailClientConnectionFactory.getServerConnection(m_server, user, pwd, false);
      m_besIface.close();
      Properties props = m_besIface.getServerProperties();
      m_max_connections = Long.parseLong(props.getProperty("MaxPublicationConnections", "1000"));
      m_keep_alive = Long.parseLong(props.getProperty("MaxPublicationAge", "600000"));
      m_debug = ServletUtils.getCollectionThread().getDebug();
      System.out.println("CCACHE: Maximum number of connections to SDM server is " + m_max_connections);
      System.out.println("CCACHE: Keep alive period for SDM server connection is " + m_keep_alive + " milliseconds.");
  		synchronized(this)
  		{
        m_binding = false;
        if (m_debug) System.out.println("CCACHE: Bind successful.");
  			this.notifyAll();
  		}
		}
		catch (Exception e)
		{
			synchronized(this)
			{
				e.printStackTrace();
				m_binding = false;
        if (m_debug) System.out.println("CCACHE: Rebind unsuccessful.");
				this.notifyAll();
				throw e;
			}
		}
	}

	/**
	 * Returns a working bess server connection
	 * @return an active bess connection
	 * @throws Exception if the internal connection is corrupt.
	 */
	public BulkEmailServer getConnection() throws Exception
	{
  	try { if (!m_debug) m_debug = ServletUtils.getCollectionThread().getDebug();} catch (Exception e) {}
		synchronized(this)
		{
		while (m_active_count >= m_max_connections)
		{
			synchronized(this)
			{
        if (m_debug) System.out.println("CCACHE: Waiting on a connection to finish.");
				this.wait();
        if (m_debug) System.out.println("CCACHE: The race for the next connection is on.");
			}
		}
		while (m_binding)
		{
			synchronized(this)
			{
        if (m_debug) System.out.println("CCACHE: Waiting on a bind.");
				this.wait(1000);
        if (m_debug) System.out.println("CCACHE: Bind completed.");
			}
		}
		m_active_count++;
		}
		try
		{
			if (System.currentTimeMillis() - m_last_access > m_keep_alive)
			{
        if (m_debug) System.out.println("CCACHE: Connection is stale after " + m_keep_alive + " milliseconds.");
				bind();
			}
			if (m_besIface == null)
			{
				bind();
			}
			try
			{
				m_besIface.getServerBuildDate();
			}
			catch(Exception e)
			{
				bind();
				m_besIface.getServerBuildDate();
			}
			m_last_access = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseConnection();
			throw e;
		}
		return m_besIface;
	}

	/**
	 * Releases a previously acquired connection
	 */
	public void releaseConnection()
	{
  	try { if (!m_debug) m_debug = ServletUtils.getCollectionThread().getDebug();} catch (Exception e) {}
		synchronized(this)
		{
			m_active_count--;
      if (m_debug) System.out.println("CCACHE: Notify everybody else that connection is released.");
			this.notifyAll();
		}
	}

	private static long ccrc=0;
	
	/**
	 * Retrieves a connection from existing connections or as a new connection
	 * 
	 * @param server servers specified as a,b,c
	 *          
	 * @throws Exception
	 *           if an error occurs
	 */
	public static CachedConnection getCachedConnection(String server) throws Exception
	{
		try { if (!m_debug) m_debug = ServletUtils.getCollectionThread().getDebug();} catch (Exception e) {}
		for (int i=0;i<10;i++)
		{
			try
			{
				ccrc++;
				if (ccrc>9999)
					ccrc=0;
				if (i!=0)
					ccrc=i;
				if (m_debug && i==0) System.out.println("CCACHE: Connection retry #" + i);
				if (m_debug) System.out.println("CCACHE: Server is " + server);
				String[] sparts = server.split(",");
				long robin = ccrc % sparts.length;
				if (m_debug) System.out.println("CCACHE: Robin is " + robin);
				String part = sparts[(int) robin];
				String[] parts = part.split(":");
	      InetAddress ia = InetAddress.getByName(parts[0]);
	      String port=":9221";
				if (parts.length==2)
					port=":" + parts[1];
	  		String key = ia.getHostAddress() + port;
	  		CachedConnection cc = tryConnection(key);
				return cc;
			}
			catch (Exception e)
			{
	      if (m_debug) System.out.println("CCACHE: Cached connection error - " + e.getMessage());
	      e.printStackTrace();
			}
		}
		throw new Exception(ServletUtils.getProperties().getProperty("CCACHE.txt"));
	}
	
	// for internal purposes only
	private static CachedConnection tryConnection(String key) throws Exception
	{
  		CachedConnection cc = (CachedConnection)m_connections.get(key);
  		if (m_debug) System.out.println("CCACHE: Connection key is " + key);
  		if (cc==null)
  		{
  			// connection needs configuring
  			cc = new CachedConnection(key);
  			if (m_debug) System.out.println("CCACHE: Creating a new cached connection.");
  			m_connections.put(key, cc);
  		}
  		else
  		{
  			if (m_debug) System.out.println("CCACHE: Cached connection already acquired.");
  		}
  		cc.getConnection();
  		cc.releaseConnection();
  		return cc;
	}
}
