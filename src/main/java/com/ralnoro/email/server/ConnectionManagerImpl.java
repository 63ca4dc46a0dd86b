package com.ralnoro.email.server;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.connections.manager.FileBasedConnectionManagerImpl;
import com.ralnoro.visuals.util.XMLUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.Vector;

public class ConnectionManagerImpl extends UnicastRemoteObject implements JDBCNamedConnectionManager, Remote
{
	/**
	 * Serialization ID for this class
	 * 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Hosting server address
	 * 
	 */
	protected String m_localhost = "";
	
	/**
	 * Reference to the (static) named connection manager instance
	 * 
	 */
	protected static JDBCNamedConnectionManager mgr = null;
	
	/**
	 * Flag that indicates if the connection manager should allow updates
	 * 
	 */
	private boolean m_editable = false;
	
	/*
	 * Constructor
	 */
	public ConnectionManagerImpl(boolean editable) throws RemoteException
	{
		super();
		
		try
		{
			m_editable = editable;

			File configDir = BulkEmailUtils.getConfigDir();
			
			File confile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "connections.xml"));
		
			if (mgr == null)
				mgr = new FileBasedConnectionManagerImpl(editable, confile);
		
			InetAddress localhost = InetAddress.getLocalHost();
			m_localhost = localhost.getCanonicalHostName();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Method to get the current list of connections
	 * 
	 * @return Vector list of JDBCNamedConnections
	 * 
	 * @throws RemoteException
	 */
	public Vector getConnections() throws RemoteException
	{
		return mgr.getConnections();
	}

	/**
	 * Method to set the current list of connections
	 * 
	 * @param v	List of current connections (Vector of JDBCNamedConnections)
	 * 
	 * @throws RemoteException
	 */
	public void setConnections(Vector v) throws RemoteException
	{
		Properties p = BulkEmailUtils.getProperties();
		
		if (!m_editable)
			throw new RemoteException(p.getProperty("PermissionDenied.txt"));
		
		mgr.setConnections(v);
	}
	
	/**
	 * Method to get the editable status of this connection manager
	 * 
	 * @return boolean flag denoting if the connection manager can be editable
	 * 
	 * @throws RemoteException
	 */
	public boolean connectionsEditable() throws RemoteException
	{
		return m_editable;
	}
	
	/**
	 * Method to create a new named connection
	 * 
	 * @param name		Alias name for the connection
	 * @param driver	JDBC Driver Name
	 * @param uri		JDBC Uri 
	 * @param userid	User ID to use when connecting
	 * @param password	Password to use when connecting
	 * 
	 * @return New JDBCNamedConnection object
	 * 
	 * @throws RemoteException
	 */
	public JDBCNamedConnection getNewConnection(String name, String driver, String uri, String userid, String password) throws RemoteException
	{
		return mgr.getNewConnection(name, driver, uri, userid, password);
	}

	/**
	 * Method to get the description of this connection manager
	 * 
	 * @return Descriptive String of this named connection manager (host name essentially)
	 * 
	 * @throws RemoteException
	 */
	public String getDescription() throws RemoteException
	{
		
        return BulkEmailUtils.formatMessage("ConManagerDesc.txt", m_localhost);
	}

	/**
	 * Method to get the name of this connection manager
	 * 
	 * @return String name of this connection manager
	 * 
	 * @throws RemoteException
	 */
	public String getName() throws RemoteException
	{
		Long port = new Long(ServerCore.m_port);
		 
		return BulkEmailUtils.formatMessage("ConManagerName.txt", m_localhost, port.toString());	}

	/**
	 * Method to get the icon for this connection manager
	 * 
	 */
	public byte[] getIcon() throws RemoteException
	{
		try
        {
        	ByteArrayOutputStream out = new ByteArrayOutputStream();
        	
        	java.net.URL url = XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailServerSmall.gif");
        	
            com.ralnoro.jdbc.util.JDBCUtils.copyStream(url.openStream(), out);
            
            out.close();
            
            return out.toByteArray();
        }
        catch(Exception ex)
        {
        	throw new RemoteException(ex.getMessage());
        }
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.jdbc.util.JDBCNamedConnectionManager#refresh()
	 */
	public void refresh() throws RemoteException
	{
		mgr.refresh();
	}
}
