/*
 * Authenticates remote clients of the bulk email server and hands back per-user server interfaces.
 * The constructor stores the core server and calls initSecurity, which reads the logging and
 * security levels from the server config and builds the matching security manager.
 * getServerInterface and getExecutionContext both check credentials through that manager when one
 * is set. Login outcomes go to the server log as notes when the logging level is at least
 * LOGGING_LEVEL2.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicContext;
import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerLogin;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.security.BasicSecurityMgr;
import com.ralnoro.email.security.NoSecurityMgr;
import com.ralnoro.email.security.OMASecurityMgr;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The class implements the Bulk Email server login process.
 * Once the login process has been completed, the login object
 * will return an implementation of the BulkEmailServer interface.
 *
 */
public class LoginImpl
extends UnicastRemoteObject
implements BulkEmailServerLogin {
	   
   private static final long serialVersionUID=1;

   /**
    * Static, so every LoginImpl shares it, and the server passed to the most recently constructed
    * instance is the one all of them use.
    */
   private static ServerCore m_server=null; // The core server implementation object.
   /**
    * Also static: set by initSecurity and read without an instance by getSecurityManager; while
    * null, getServerInterface skips authentication entirely.
    */
   private static BulkEmailServerSecurityMgr m_security_mgr = null;
   private int m_logging_level=1; // The logging level we are using.
   private int m_security_level=BulkEmailConstants.SECURITY_NONE; // The security level we are using.
   
   /**
    * Constructs the Bulk Email server login object.
    * @param server The core server implementation object.
    * @throws RemoteException
    */
   public LoginImpl(ServerCore server)
   throws RemoteException
   {
      super();
      m_server=server;
      // Must come after the assignment above, since initSecurity reads the config through
      // m_server.
      initSecurity();
   }
   
	public BulkEmailServer getServerInterface(
			String userid,
			String password,
			String clienthost,
			String clientuser)
		throws RemoteException, SecurityException {
		UserWrapper wrapper=null; 
		
		if (m_security_mgr == null)
		{
			// security is turned off.	
			wrapper = new UserWrapper(m_server, clientuser, clienthost, m_server.getServerLog());
		} else {
			// Obtains the user context via the security manager.

			if (m_security_mgr instanceof NoSecurityMgr)
				userid = clientuser;

			BulkEmailServerUserContext context;
			try {
				context = m_security_mgr.login(userid, password);
			} catch (SecurityException e)
			{
				// A failed login is noted first, then rethrown unchanged so the caller still
				// receives the original SecurityException.
				if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
					String m = BulkEmailUtils.formatMessage("UserBadLogIn.txt", userid, clienthost);
					m_server.getServerLog().addNote(m);
				}
				throw e;
			}
			// Creates a user wrapper object.
			wrapper = new UserWrapper(m_server, context, clienthost, m_server.getServerLog());
			// Only the authenticated wrapper is given a reference back to this login object; the
			// wrapper built without a security manager is not.
			wrapper.setLoginObject(this);

			 if (m_logging_level >= BulkEmailConstants.LOGGING_LEVEL2) {
				 String m = BulkEmailUtils.formatMessage("UserLoggedIn.txt", userid, clienthost);
				 m_server.getServerLog().addNote(m);
			 }
		}
		return wrapper;
	}
   
   protected BulkEmailServerSecurityMgr initSecurity()
   throws RemoteException {
	   
	   ConfigImpl c = (ConfigImpl)m_server.getConfigObject();
	   m_logging_level=c.getLoggingLevel();
	   m_security_level=c.getSecurityLevel();

	   // 11: no security, 12: basic security from users.xml, 13: OMA security
	   switch (m_security_level) {
	   // Each branch wraps a construction failure in a RemoteException that carries only the
	   // message text, so the original exception type and stack trace are not passed on.
	   case BulkEmailConstants.SECURITY_NONE:
		   try {
			   m_security_mgr = new NoSecurityMgr();
		   } catch (Exception e)
		   {
			   throw new RemoteException(e.getMessage());
		   }
		   break;
	   case BulkEmailConstants.SECURITY_BASIC:
		   try {
		   	   // The basic manager reads its users from users.xml in the configuration directory.
		   	   String users_xml_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "users.xml");
	           m_security_mgr = new BasicSecurityMgr(users_xml_file);
		   } catch (Exception e)
		   {
			   throw new RemoteException(e.getMessage());
		   }
		   break;
	   case BulkEmailConstants.SECURITY_OMA:
		   try {
			   m_security_mgr = new OMASecurityMgr();
		   } catch (Exception e)
		   {
			   throw new RemoteException(e.getMessage());
		   }
		   break;
	   }
	   
	   // A level that matches none of the cases leaves m_security_mgr as it was: null unless an
	   // earlier instance set it.
	   return m_security_mgr;
   }

   @Override
   public boolean test()
   throws RemoteException {
	   return true;
   }

   @Override
   public BulkEmailDynamicContext getExecutionContext(
		   String userid, String password,
		   String clienthost,
		   BulkEmailServerRemoteStream xslStream,
		   BulkEmailDynamicController controller,
		   BulkEmailServerLog log,
		   BulkEmailServerConfig config) throws RemoteException
   {
	   // Any failure thrown by login propagates out of this method before a context is built.
	   if (m_security_mgr != null)
		   m_security_mgr.login(userid, password);
	   return new DynamicContextImpl(m_server.getSupervisor(), clienthost, xslStream, controller, log, config);
   }
   
   /**
    * Static accessor for callers that hold no LoginImpl; it returns null until a LoginImpl has
    * been built with a matching security level.
    */
   public static BulkEmailServerSecurityMgr getSecurityManager() {
	   return m_security_mgr;
   }
}
