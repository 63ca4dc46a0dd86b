/*
 * Opens a client's RMI session with the bulk email server and returns its BulkEmailServer
 * interface. getServerConnection first normalises the host, then checks that the server's short
 * version equals the client's. It then looks up the login object, sets java.rmi.server.hostname,
 * and asks for a server interface. Any failure on that path lands in one catch: it is either
 * rethrown as a RemoteException or handed to a LoginPrompt. The formatMessage helpers turn
 * resource keys into localized error text.
 */
package com.ralnoro.email.rmi;

import com.ralnoro.email.client.BulkEmailClientUWUHelpers;
import com.ralnoro.email.rmi.login.LoginPrompt;
import com.ralnoro.text.Message;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Properties;

public class	BulkEmailClientConnectionFactory
{
	private static Properties m_props = null;

	/**
	 * A new resource set is built on each call rather than cached; if loading fails, the empty
	 * Properties makes every lookup return null.
	 */
	protected static Properties getProperties()
	{
		try
		{
			m_props = new BulkEmailTextResources( Locale.getDefault(),BulkEmailConnection.class );
		}
		catch(Exception e)
		{
			e.printStackTrace();
			m_props = new Properties();		
		}	
		return m_props;
	}
	
	/**
	 * Any exception while looking up or formatting gives an empty string instead of propagating;
	 * the other two overloads differ only in argument count.
	 */
	protected static String formatMessage(String key, String arg1)
	{
	
		try
		{
			Properties props = getProperties();
			String str = Message.format(props.getProperty(key), arg1);
			return str;
		}
		catch(Exception e)
		{
			return "";		
		}
	}
	
	protected static String formatMessage(String key, String arg1, String arg2)
	{
	
		try
		{
		
		Properties props = getProperties();
		String str = Message.format(props.getProperty(key), arg1, arg2);
		return str;
		}
		catch(Exception e)
		{
		return "";		
	}
	}
	
	protected static String formatMessage(String key, String arg1, String arg2, String arg3)
	{
		try
		{
			Properties props = getProperties();
			String str = Message.format(props.getProperty(key), arg1, arg2, arg3);
			return str;
		}
		catch(Exception e)
		{
			return "";		
		}
	}

	/**
	 * Appended when the server string has no colon, so "mailhost" becomes "mailhost:9221" while
	 * "mailhost:1099" is kept as given.
	 */
	public static int  m_default_port = 9221;

	public static BulkEmailServer getServerConnection(String server, String userid, String password, boolean prompt) throws RemoteException
	{
		BulkEmailServer emailServer = null;
		// This local set shadows the static m_props and is loaded for this class rather than for
		// BulkEmailConnection.
		Properties m_props = null;

		try
		{
			m_props = new BulkEmailTextResources( Locale.getDefault(),BulkEmailClientConnectionFactory.class );
		}
		catch(Exception e)
		{
			e.printStackTrace();
			m_props = new Properties();		
		}


		String last_error = null;

		if(userid==null)
		{
			userid = "anonymous";
		}

		try
		{
			//Parse the server string looking for the port number
			if(server.equals(""))
			{
				server = "localhost";
			}
			
			if(server.indexOf(':') == -1)
			{
				server = server + ":" + m_default_port;
			}
			
			String binding = "//" + server + "/" + "BulkEmailServerLogin";
			String vbinding = "//" + server + "/" + "BulkEmailVersionDeamon";
			
			BulkEmailVersionDaemon vd =
			(BulkEmailVersionDaemon) Naming.lookup(vbinding);
									
			// Versions are compared as doubles by exact inequality; starting the JVM with
			// -DNoVersionCheck=true bypasses the check.
			double _sversion = vd.getServerVersionShort();
			double _cversion = BulkEmailClientUWUHelpers.getClientVersionShort();
						
			if(	_sversion != _cversion &&
				!Boolean.getBoolean("NoVersionCheck"))
			{
					String m =
					formatMessage("VersionError.txt",BulkEmailClientUWUHelpers.getClientVersion(),vd.getServerVersionLong());
					// The exception is caught by this method's own catch, so a version mismatch
					// follows the same prompt-or-throw path as a failed lookup.
					throw new Exception(m);
			}
			
			BulkEmailServerLogin login = (BulkEmailServerLogin) Naming.lookup(binding);
			
			String localhost = InetAddress.getLocalHost().getCanonicalHostName();
			
			// Set before getServerInterface so that objects exported by this JVM advertise this
			// host name; a refusal to set it is ignored.
			try{System.setProperty("java.rmi.server.hostname",localhost);}
			catch(Exception eatit){}
			
			emailServer = login.getServerInterface(userid,password,localhost,System.getProperty("user.name","anonymous"));
		}
		catch(Exception e)
		{

			if(!prompt)
			{	
				throw new RemoteException(e.getMessage());
			}

			LoginPrompt p = new LoginPrompt(server,userid,password);


			emailServer = p.getConnection();

			last_error = p.getLastError();

			// A null connection with no recorded error falls through to the generic failure below.
			if( (emailServer == null) && (last_error!=null) )
			{
				throw new RemoteException(last_error);
			}
		}

		if(emailServer == null)
		{
			throw new RemoteException(m_props.getProperty("GenericLoginFailure.txt"));
		}

		return emailServer;
	}

	public static BulkEmailServer getServerConnection(String server, boolean prompt) throws RemoteException
	{
		// Null credentials become the "anonymous" user with a null password.
		return getServerConnection(server, null, null, prompt);
	}
}
