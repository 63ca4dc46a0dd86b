package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDynamicContext;
import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerLogin;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

/**
 * This class is responsible for returning
 * server connections and execution contexts.
 *
 */
public class BulkEmailServerConnectionFactory {
  
  /**
   * Appended when the server string has no colon; for example, "mailhost" becomes "mailhost:9221".
   */
  protected static long m_default_port = 9221L;
  
  /**
   * Returns an authenticated <code>BulkEmailServer</code> connection to the server
   *
   * @param server The host and port for the server
   * @param userid The username for the login, or <code>null</code> to prompt
   * @param password The password for the login, or <code>null</code> to prompt
   * @param prompt <code>true</code> if for GUI applications to prompt, or <code>false</code> for server-side applications to throw
   * 
   * @see com.ralnoro.email.rmi.BulkEmailServer
   */  
  public static BulkEmailServer getServerConnection(String server, String userid, String password, boolean prompt)  
    throws RemoteException  
  { 
    // Null userid or password means prompt when prompt is true, or throw when it is false.
    return BulkEmailClientConnectionFactory.getServerConnection(server, userid, password, prompt);
  }
  
  /**
   * Returns an authenticated <code>BulkEmailServer</code> connection to the server
   *
   * @param server The host and port for the server
   * @param prompt <code>true</code> if for GUI applications to prompt, or <code>false</code> for server-side applications to throw
   * 
   * @see com.ralnoro.email.rmi.BulkEmailServer
   */  
  public static BulkEmailServer getServerConnection(String server, boolean prompt)  
    throws RemoteException 
  {
    return getServerConnection(server, null, null, prompt);
  }
    
  /**
   * Returns a <code>BulkEmailDynamicContext</code> for
   * the associated user and server.
   *
   * @param server The host and port for the server
   * @param userid The username for the login, or "anonymous" if null
   * @param password The password for the login
   * @param xslStream An optional {@link com.ralnoro.email.rmi.BulkEmailServerRemoteStream BulkEmailServerRemoteStream} 
   * @param controller An optional {@link com.ralnoro.email.rmi.BulkEmailDynamicController BulkEmailDynamicController}
   * @param log An optional {@link com.ralnoro.email.rmi.BulkEmailServerLog BulkEmailServerLog}
   * @param config An optional {@link com.ralnoro.email.rmi.BulkEmailServerConfig BulkEmailServerConfig}
   * @return A {@link com.ralnoro.email.rmi.BulkEmailDynamicContext BulkEmailDynamicContext}
   *
   * @see com.ralnoro.email.rmi.BulkEmailDynamicContext
   */
  public static BulkEmailDynamicContext getExecutionContext(String server, String userid, String password, BulkEmailServerRemoteStream xslStream, BulkEmailDynamicController controller, BulkEmailServerLog log, BulkEmailServerConfig config)
    throws RemoteException 
  {
    // Any colon counts as a port separator, so a bare IPv6 address gets no default port.
    if ( server.indexOf(':') == -1 ) 
      server = server + ":" + m_default_port;
    
    BulkEmailDynamicContext exeContext = null;
    
    if ( null == userid ) userid = "anonymous";
        
    // A security manager is installed only when none is present, and it then applies to the whole
    // JVM.
    if ( System.getSecurityManager() == null)
      System.setSecurityManager(new RMISecurityManager());
          
    try {
      // The login object is looked up under the fixed name BulkEmailServerLogin at the host and
      // port built above.
      String binding = "//" + server + "/BulkEmailServerLogin";
      BulkEmailServerLogin login = (BulkEmailServerLogin)Naming.lookup(binding);
      // The client's canonical host name is sent to the server as part of the login.
      String localhost = InetAddress.getLocalHost().getCanonicalHostName();
      
      try {
        // Sets the JVM-wide RMI host name to the local IP before the call that passes the stream,
        // controller and log objects to the server; any failure here is ignored and the login
        // still goes ahead.
        System.setProperty("java.rmi.server.hostname", InetAddress.getLocalHost().getHostAddress());
      } catch (Exception eatit) {}
      
      exeContext = login.getExecutionContext(userid, password, localhost, xslStream, controller, log, config);
    } catch (Exception e) {
      // Lookup, host name and login failures all surface as a RemoteException carrying only the
      // message, without the original cause.
      throw new RemoteException(e.getMessage());
    }    
    return exeContext;
  }
}
