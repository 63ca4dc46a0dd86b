/*
 * Acts as the remote login entry point: it picks a security manager from the configured security
 * level and hands back a user-bound server wrapper or an execution context. The constructor stores
 * the server and calls initSecurity(), so the security manager is set before any login call. The
 * server and the manager are static, so each new instance replaces them for all instances and for
 * getSecurityManager(). Login results are written to the server log as notes when the logging
 * level is 2 or higher.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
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

public class LoginImpl extends UnicastRemoteObject implements BulkEmailServerLogin
{
    private static final long serialVersionUID = 1L;
    private static ServerCore m_server = null;
    private static BulkEmailServerSecurityMgr m_security_mgr = null;

    /**
     * Replaced by the configured level in initSecurity().
     */
    private int m_logging_level = 1; // Default logging level

    private int m_security_level = 11; // No security is enabled.
    private static Log logprint = LoggingService.getInstance().getLog(LoginImpl.class);

    public LoginImpl(ServerCore server) throws RemoteException
    {
        m_server = server;
        initSecurity();
    }

    public BulkEmailServer getServerInterface(String userid, String password, String clienthost, String clientuser) throws RemoteException, SecurityException
    {
        BulkEmailServerUserContext context = null;
        UserWrapper wrapper = null;

        // With no manager there is no authentication: the wrapper is built from the client's own
        // user name, and no login note is logged.
        if (m_security_mgr == null)
        {
        	logprint.debug("Security manager is null.");
            wrapper = new UserWrapper(m_server, clientuser, clienthost, m_server.getServerLog());
        }
        else
        {
            if (m_security_mgr instanceof NoSecurityMgr)
            {
            	logprint.debug("No security manager is set.");
                // The client's user name replaces the supplied user id, so the password is checked
                // against that name instead.
                userid = clientuser;
            }

            try
            {
                context = m_security_mgr.login(userid, password);
            }
            catch (SecurityException e)
            {
                // A failed login is logged before the exception is rethrown, so no wrapper is
                // returned.
                if (m_logging_level >= 2)
                {
                    String m = BulkEmailUtils.formatMessage("UserBadLogIn.txt", userid, clienthost);
                    m_server.getServerLog().addNote(m);
                }
                // propagate exception upwards
                throw e;
            }

            wrapper = new UserWrapper(m_server, context, clienthost, m_server.getServerLog());
            // The wrapper is given this login object only on the authenticated path.
            wrapper.setLoginObject(this);

            if (m_logging_level >= 2)
            {
                String m = BulkEmailUtils.formatMessage("UserLoggedIn.txt", userid, clienthost);
                m_server.getServerLog().addNote(m);
            }
        }

        return wrapper;
    }

    protected BulkEmailServerSecurityMgr initSecurity() throws RemoteException
    {
        BulkEmailServerSecurityMgr ret = null;
        // The cast expects the server's config object to be a ConfigImpl. The logging level is
        // read here as well, so it is set even when the security level matches no case.
        ConfigImpl c = (ConfigImpl) m_server.getConfigObject();
        m_logging_level = c.getLoggingLevel();
        m_security_level = c.getSecurityLevel();
        // 11: no security, 12: basic (users.xml), 13: OMA
        switch (m_security_level)
        {
        case 11:
            try
            {
                ret = new NoSecurityMgr();
                m_security_mgr = ret;
            }
            catch (Exception e)
            {
                // Any constructor failure becomes a RemoteException that carries only the message,
                // so the original exception type is lost.
                throw new RemoteException(e.getMessage());
            }
            break;
        case 12:
            try
            {
                // The user list is read from users.xml in the configuration directory.
                String users_xml_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "users.xml");
                ret = new BasicSecurityMgr(users_xml_file);
                m_security_mgr = ret;
            }
            catch (Exception e)
            {
                throw new RemoteException(e.getMessage());
            }
            break;
        case 13:
            try
            {
                ret = new OMASecurityMgr();
                m_security_mgr = ret;
            }
            catch (Exception e)
            {
                throw new RemoteException(e.getMessage());
            }
            break;
        default:
            // Any other level leaves the static manager as it was: null if no earlier instance set
            // it, and in that case getServerInterface skips authentication.
            break;
        }
        // The static field is returned rather than ret, so the default case gives back whatever
        // manager was set before.
        return m_security_mgr;
    }

    public boolean test() throws RemoteException
    {
        // Returns true whenever the remote call gets through.
        return true;
    }

    public BulkEmailDynamicContext getExecutionContext(String userid, String password, String clienthost, BulkEmailServerRemoteStream xslStream, BulkEmailDynamicController controller, BulkEmailServerLog log, BulkEmailServerConfig config) throws RemoteException
    {
        if (m_security_mgr != null)
        {
            // The login result is not used here. A SecurityException from login stops the method
            // before the context is built.
            m_security_mgr.login(userid, password);
        }
        return new DynamicContextImpl(m_server.getSupervisor(), clienthost, xslStream, controller, log, config);
    }

    public static BulkEmailServerSecurityMgr getSecurityManager()
    {
        return m_security_mgr;
    }

}
