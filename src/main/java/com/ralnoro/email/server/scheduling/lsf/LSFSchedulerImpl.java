package com.ralnoro.email.server.scheduling.lsf;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.server.SupervisorThread;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

/** A Load Sharing Facility implementation of the ScheduleManager interface.
 *  <p>
 *  It is unimplemented: every scheduling operation throws a RemoteException
 *  and no schedule type is reported as supported.
 */
public class LSFSchedulerImpl implements ScheduleManager {

    /**
     * @return a Vector of ScheduledBroadcast objects.
     * @throws RemoteException if something goes wrong.
     */
    public Vector getScheduledBroadcasts() throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /**
     * Adds a scheduled broadcast to the system.
     * @throws RemoteException if something goes wrong.
     */
    public void addScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /**
     * Creates a new ScheduledBroadcast object.
     * @throws RemoteException if something goes wrong.
     */
    public ScheduledBroadcast newScheduledBroadcast() throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /**
     * Remove a scheduled broadcast from the system.
     * @throws RemoteException if something goes wrong.
     */
    public void removeScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /**
     * Sets the properties that are stored as part of the scheduling service.
     * @throws RemoteException if something goes wrong.
     */
    public void setProperties(Properties plist) throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /**
     * Gets the properties that are stored as part of the scheduling service.
     * @throws RemoteException if something goes wrong.
     */
    public Properties getProperties() throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /** Given a broadcast to resolve, the implementor should return the BulkEmailBroadcast
     *  object. This object contains all of the resolvable contact information associated
     *  with the broadcast.
     *  @return a BulkEmailBroadcast object for the identified scheduled broadcast or null
     *  if the broadcast needs to be skipped.
     */
    public BulkEmailBroadcast resolveScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException {
        throw new RemoteException("Not implemented yet.");
    }

    /** @return true if the system supports scheduling of a broadcast for a specified date/time.
     **/
    public boolean isOnceSupported() throws RemoteException {
        return false;
    }

    /** @return true if the system supports scheduling of a broadcast for a specified date/time
     *  to repeat daily.
     **/
    public boolean isDailySupported() throws RemoteException {
        return false;
    }

    /** @return true if the system supports scheduling of a broadcast for a specified date/time
     *  to repeat weekly.
     **/
    public boolean isWeeklySupported() throws RemoteException {
        return false;
    }

    /** @return true if the system supports scheduling of a broadcast for a specified date/time
     *  to repeat monthly.
     **/
    public boolean isMonthlySupported() throws RemoteException {
        return false;
    }

    /**
     *  Fires a test notification event to the registered listeners.
     *
     *  @param user_string Optional string used when creating the notification message.
     */
    public void testEmailNotification(String user_string) {
        SupervisorThread.getListenerManager().fireOnTestNotifyEvent(user_string);
    }

}
