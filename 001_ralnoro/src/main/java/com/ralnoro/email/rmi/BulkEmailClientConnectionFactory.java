package com.ralnoro.email.rmi;

import com.ralnoro.email.rmi.login.LoginPrompt;
import com.ralnoro.text.Message;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Properties;

/**
 * Creates client connections to the bulk email server
 * 
 */
public class BulkEmailClientConnectionFactory 
{
	private static Properties m_props = null;

	/**
	 * Returns the resources bundle for this class
	 */
	protected static Properties getProperties()
	{
		try
		{
			m_props = new BulkEmailTextResources(Locale.getDefault(),BulkEmailConnection.class);
		}
		catch (Exception e) 
		{
			// print the stack trace, but continue on with empty properties.
			e.printStackTrace();
			m_props = new Properties();
		}
		return m_props;
	}
	
	/**
	 * Returns the value of a message key with embedded values.
	 * The message key is defined in a property bundle, and this call resolves that key to its message value, formatting in the specified arguments.
	 */
	protected static String formatMessage(String key, String value1)
	{
		try
		{
			Properties props = getProperties();
			String text = Message.format(props.getProperty(key), value1);
			return text;
		}
		catch (Exception e) { }
		return "";
	}

	protected static String formatMessage(String key, String value1, String value2)
	{
		try
			{
			Properties props = getProperties();
			String text = Message.format(props.getProperty(key), value1,value2);
			return text;
		}
		catch (Exception e) { }
		return "";
	}

	protected static String formatMessage(String key, String value1, String value2, String value3)
	{
		try
			{
			Properties props = getProperties();
			String text = Message.format(props.getProperty(key), value1,value2,value3);
			return text;
		}
		catch (Exception e) { }
		return "";
	}

	public static int m_default_port = 9221;
	public static BulkEmailServer getServerConnection(String server, String userid, String password, boolean prompt) throws RemoteException
	{
		BulkEmailServer emailServer = null;

		Properties m_props = null;
		try
		{
			m_props = new BulkEmailTextResources(Locale.getDefault(),BulkEmailClientConnectionFactory.class);
		}
		catch (Exception e) 
		{
			// print the stack trace, but continue on with empty properties.
			e.printStackTrace();
			m_props = new Properties();
		}

		String last_error = null;
		if(userid==null) userid="anonymous";
		try
		{
			if (server.equals("")) server = "localhost";
			// Add port designator if absent
			if (server.indexOf(':') == -1) server += ":"+m_default_port;
			String binding = "//" + server + "/BulkEmailServerLogin";
			String vbinding = "//" + server + "/BulkEmailVersionDeamon";

			BulkEmailVersionDaemon vd = (BulkEmailVersionDaemon) Naming.lookup(vbinding);
            double version = vd.getServerVersionShort();
			if(version != 5.1 && !Boolean.getBoolean("NoVersionCheck"))
			{
				String m = formatMessage("VersionError.txt", vd.getServerVersionLong());
				throw new Exception(m);
			}

			// first stage -- do authentication against server
			BulkEmailServerLogin login = (BulkEmailServerLogin) Naming.lookup(binding);
			// Override RMI reverse location to use this host's address!
			String localhost = InetAddress.getLocalHost().getCanonicalHostName();			
			try
			{
				System.setProperty("java.rmi.server.hostname", InetAddress.getLocalHost().getHostAddress());
			} 
			catch(Exception eatit) {}

			// Second stage -- if auth succeeded, actually get the session.
			emailServer = login.getServerInterface(userid,password,localhost,System.getProperty("user.name", "anonymous"));
		}
		catch(Exception e) 
		{
			if (!prompt){
				throw new RemoteException(e.getMessage());
			}

			// pop up a login dialog
			LoginPrompt loginPrompt = new LoginPrompt(server, userid, password);
			emailServer = loginPrompt.getConnection();
			last_error = loginPrompt.getLastError();

			if ( (emailServer == null) && (last_error != null)) throw new RemoteException(last_error);

		}
		if (emailServer == null) throw new RemoteException(m_props.getProperty("GenericLoginFailure.txt"));

		return(emailServer);
	}
	
	public static BulkEmailServer getServerConnection(String server, boolean prompt) throws RemoteException
	{
		return getServerConnection(server, null, null, prompt);
	}
}
