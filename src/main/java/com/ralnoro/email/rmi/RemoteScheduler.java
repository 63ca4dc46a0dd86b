/*
 * An RMI-exported wrapper that forwards calls to a ScheduleManager and adds per-user behavior when
 * it is given a user context. Adding or removing a schedule fires a scheduling-update event and
 * then an add or remove event for that user through the supervisor's listener manager. New
 * scheduled broadcasts get the context's user id and password. Resolving a scheduled broadcast
 * looks it up by moniker under the stored context, which is null when the one-argument constructor
 * was used.
 */
package com.ralnoro.email.rmi;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.SupervisorThread;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.Vector;

public class RemoteScheduler extends UnicastRemoteObject implements ScheduleManager
{
    private static final long serialVersionUID = 1L;
	private ScheduleManager m_manager = null;
    private BulkEmailServerUserContext m_context = null;

    public RemoteScheduler(ScheduleManager manager, BulkEmailServerUserContext context) throws RemoteException
    {
        m_manager = manager;
        m_context = context;
    }

    /**
     * Without a context no listener events fire, and new broadcasts keep whatever user and
     * password the manager gave them.
     */
    public RemoteScheduler(ScheduleManager manager) throws RemoteException
    {
        m_manager = manager;
    }

    public Vector getScheduledBroadcasts() throws RemoteException
    {
        return m_manager.getScheduledBroadcasts();
    }

    public void addScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException
    {
        // The manager is called first, so if it throws, no events are fired.
        m_manager.addScheduledBroadcast(sb);

        if (m_context != null)
        {
            SupervisorThread.getListenerManager().fireOnSchedulingUpdate(m_context.getUserId());
            SupervisorThread.getListenerManager().fireOnScheduleAdd(m_context.getUserId(), sb);
        }
    }

    public ScheduledBroadcast newScheduledBroadcast() throws RemoteException
    {
        ScheduledBroadcast sb = m_manager.newScheduledBroadcast();
        
        if (m_context != null)
        {
        	// The session's user id and password are copied onto the new broadcast before it is
        	// returned to the caller.
        	sb.setUser(m_context.getUserId());
        	sb.setPassword(m_context.getPassword());
        }
        		        
        return sb;
    }

    public void removeScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException
    {
        m_manager.removeScheduledBroadcast(sb);

        if (m_context != null)
        {
            SupervisorThread.getListenerManager().fireOnSchedulingUpdate(m_context.getUserId());
            SupervisorThread.getListenerManager().fireOnScheduleRemove(m_context.getUserId(), sb);
        }
    }

    public void setProperties(Properties plist) throws RemoteException
    {
        m_manager.setProperties(plist);
    }

    public Properties getProperties() throws RemoteException
    {
        return m_manager.getProperties();
    }

    public BulkEmailBroadcast resolveScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException
    {
        // The broadcast is resolved by its moniker under the stored user context, not through the
        // wrapped manager.
        return BulkEmailUtils.getBroadcast(m_context, sb.getMoniker());
    }

	public boolean isOnceSupported() throws RemoteException
	{
		return m_manager.isOnceSupported();
	}

	public boolean isDailySupported() throws RemoteException
	{
		return m_manager.isDailySupported();
	}

	public boolean isWeeklySupported() throws RemoteException
	{
		return m_manager.isWeeklySupported();
	}

	public boolean isMonthlySupported() throws RemoteException
	{
		return m_manager.isMonthlySupported();
	}

    public void testEmailNotification(String user_string) throws RemoteException 
    {
        // The test notification only fires an event carrying the given user string, and the
        // wrapped manager is not involved.
        SupervisorThread.getListenerManager().fireOnTestNotifyEvent(user_string);
    }     

}
