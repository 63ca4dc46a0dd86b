package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

/*
 * This class supports waiting for a single job to complete or
 * a job on a particular broadcast id.
 *
 */
/**
 * This class is a {@link java.rmi.server.UnicastRemoteObject UnicastRemoteObject}
 * that waits for a particular job or broadcast to complete. This is useful
 * for the Bulk Email Java API applications. 
 *
 */
public class BulkEmailClientUWUWaiter extends UnicastRemoteObject implements BulkEmailServerListener {
	/**
	 * A UnicastRemoteObject is exported when it is constructed, which is why both constructors can
	 * throw RemoteException; the server calls the on* methods on this object from RMI threads, not
	 * from the thread that calls jobWait.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Milliseconds passed straight to Object.wait in jobWait; 0 makes that wait block until
	 * notified, and a negative value ends in a RemoteException.
	 */
	long m_timeout = 1;
	String m_jid = "";
	BulkEmailBroadcast m_broadcast = null;
	/**
	 * Cleared under this object's lock by onStop, onJobComplete and onJobCancel, and never set
	 * back to true, so each instance serves a single wait.
	 */
	boolean m_waiting = true;


	/**
	 * Creates a new <code>BulkEmailClientUWUWaiter</code> that waits on the specified job id.
	 *
	 * @param jid The job id to monitor
	 * @param timeout The timeout in milliseconds
	 */
	public BulkEmailClientUWUWaiter(String jid, long timeout) throws RemoteException {
		// Only the job id is set here, so m_broadcast stays null and only a job id match can
		// release the wait.
		m_jid = jid;
		if ( m_timeout > 0 )
			m_timeout = timeout;
	}

	/**
	 * Creates a new <code>BulkEmailClientUWUWaiter</code> that waits on the specified broadcast.
	 *
	 * @param b The {@link com.ralnoro.email.rmi.BulkEmailBroadcast broadcast} to monitor
	 * @param timeout The timeout in milliseconds
	 */
	public BulkEmailClientUWUWaiter(BulkEmailBroadcast b, long timeout) throws RemoteException {
		// Only the broadcast is set here; matching is done by moniker in onJobComplete and
		// onJobCancel.
		m_broadcast = b;
		if ( m_timeout > 0 )
			m_timeout = timeout;
	}

	/**
	 * Called when the server pauses the current user's broadcasts.
	 *
	 * @param user The username
	 */
	public void onPause(String user) {
		;
	}

	/**
	 * Called when the server resumes the current user's broadcasts.
	 *
	 * @param user The username
	 */
	public void onResume(String user) {
		;
	}

  /**
   * Called when the server is stopped out from
   * under the current user.
   *
   * @param user The user who issued the stop
   */
	public void onStop(String user) {
		// A server stop also releases the waiter, so jobWait returns normally and the caller
		// cannot tell a stop from a completed job.
		synchronized(this) {
			m_waiting = false;
			notifyAll();
		}
	}

  /**
   * Called when a job is executed.
   *
   * @param job The job to be executed
   */
	public void onJobExecute(BulkEmailJob job) {
		;
	}

  /**
   * Called when a job completes.
   *
   * @param job The job that has completed
   */
	public void onJobComplete(BulkEmailJob job) {
		// A match on either the job id or the broadcast moniker is enough to release the waiter;
		// events for other jobs are ignored.
		boolean post = false;
		if ( m_jid != null ) {
			if ( job.getJID().equals(m_jid) )
				post = true;
		}
		if ( m_broadcast != null ) {
			// Broadcasts are compared by moniker, not by reference, so a different object for the
			// same broadcast still matches.
			if (job.getBroadcast().getMoniker().equals(m_broadcast.getMoniker()))
				post = true;
		}

		if ( post ) {
			// The flag is changed under the same lock jobWait holds, so a notify that arrives
			// before jobWait starts is not lost.
			synchronized(this) {
				m_waiting = false;
				notifyAll();
			}
		}
	}

  /**
   * Called when a job is canceled out from under
   * the current user.
   *
   * @param user The username who canceled the job
   * @param job The job that was canceled
   */
	public void onJobCancel(String user, BulkEmailJob job) {
		// A cancelled job releases the waiter the same way a completed one does, and jobWait
		// returns without error.
		boolean post = false;
		if ( m_jid != null ) {
			if ( job.getJID().equals(m_jid) )
				post = true;
		}
		if ( m_broadcast != null ) {
			if (job.getBroadcast().getMoniker().equals(m_broadcast.getMoniker()))
				post = true;
		}

		if ( post ) {
			synchronized(this) {
				m_waiting = false;
				notifyAll();
			}
		}
	}

  /**
   * Called when a job is queued for execution.
   *
   * @param job The queued job
   */
	public void onJobQueue(BulkEmailJob job) {
		;
	}

  /**
   * Called when a job is previewed
   *
   * @param job The previewed job
   */
	public void onJobPreview(BulkEmailJob job) {
		;
	}

  /**
   * Called when a broadcast group is removed
   *
   * @param user The username who removed the broadcast
   * @param group The {@link com.ralnoro.email.rmi.BulkEmailBroadcastGroup broadcast group} that was removed
   */
	public void onGroupRemove(String user, BulkEmailBroadcastGroup group) {
		;
	}

  /**
   * Called when a broadcast group is created
   *
   * @param user The user who created the group
   * @param group The new group
   */
	public void onGroupCreate(String user, BulkEmailBroadcastGroup group) {
		;
	}

  /**
   * Called when a broadcast in a broadcast group is removed
   *
   * @param broadcast The doomed broadcast
   */
	public void onBroadcastRemove(BulkEmailBroadcast broadcast) {
		;
	}

  /**
   * Called when a broadcast in a broadcast group is created
   *
   * @param broadcast The new broadcast
   */
	public void onBroadcastCreate(BulkEmailBroadcast broadcast) {
		;
	}

  /**
   * Called when a broadcast in a broadcast group is updated
   *
   * @param broadcast The broadcast to update
   */
	public void onBroadcastUpdate(BulkEmailBroadcast broadcast) {
		;
	}

	/**
	 * Blocks until the job specified on the constructor
	 * goes into a complete or cancelled state. The default
	 * {@link #onJobComplete onJobComplete} and
	 * {@link #onJobCancel onJobCancel} are overriden to allow this
	 * class to know about the job's transition. <p>
	 * If the timeout specified on the constructor is
	 * reached, then a <code>RemoteException</code> is thrown
	 * indicating the wait has timed out.
	 * 
	 */
	public synchronized void jobWait() throws RemoteException {
		try {
			// Checking the flag first means a job that already finished returns at once instead of
			// waiting out the full timeout.
			long end = System.currentTimeMillis() + m_timeout;
			while ( m_waiting ) {
				long left = m_timeout;
				if ( m_timeout > 0 ) {
					left = end - System.currentTimeMillis();
					if ( left <= 0 )
						break;
				}
				wait(left);
			}
			// The flag is still set after the loop ends only if no matching event cleared it.
			if ( m_waiting )
				throw new Exception("Wait timed out.");
		} catch (Exception e) {
			// InterruptedException and the timeout both reach the caller as a RemoteException
			// carrying only the message.
			throw new RemoteException(e.getMessage());
		}
	}


	/**
	 * Called when a broadcast group is updated to inform all
	 * plugged in {@link com.ralnoro.email.rmi.BulkEmailServerListener BulkEmailServerListener}
	 * objects of the update
	 *
	 * @param user The user who updated the group
	 * @param g The updated {@link com.ralnoro.email.rmi.BulkEmailBroadcastGroup broadcast group}
	 */
	public void onGroupUpdate(String user, BulkEmailBroadcastGroup g) 
	{
		;
	}

	/**
	 * Called when a broadcast group is moved to a new location
	 * within the BulkEmailServer.
	 *
	 * @param user The user who moved the broadcast group
	 * @param source The source broadcast group
	 * @param destination The destination broadcast group
	 */
	public void onGroupMove(String user, BulkEmailBroadcastGroup source, BulkEmailBroadcastGroup destination) 
		throws RemoteException
	{
		;
	}

	/**
	 * Called when a broadcast group is renamed.
	 *
	 * @param user The user who renamed the group
	 * @param parentgroup The parent of the renamed group
	 * @param g The {@link com.ralnoro.email.rmi.BulkEmailBroadcastGroup broadcast group} that was renamed
	 */
	public void onGroupRename(String user, BulkEmailBroadcastGroup parentgroup, BulkEmailBroadcastGroup g) 
		throws RemoteException
	{
		;
	}

	/**
	 * Called when a broadcast is moved from oldgroup to newgroup.
	 *
	 * @param oldgroup The original group from which the broadcast was moved
	 * @param newgroup The destination group for the broadcast
	 * @param c The {@link com.ralnoro.email.rmi.BulkEmailBroadcast broadcast} in question
	 */
	public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup, BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast c) 
		throws RemoteException
	{
		;
	}

	/**
	 * Called when the summary information is updated and
	 * needs to be communicated to clients.
	 *
	 * @param user The user who is logged in (nothing if not logged in)
	 * @param v The {@link com.ralnoro.email.rmi.EmailSummaryView EmailSummaryView}
	 */
	public void onSummaryUpdate(String user, EmailSummaryView v) 
		throws RemoteException
	{
		;
	}

	/**
	 * Called when a new connection is opened with the BulkEmailServer.
	 *
	 * @param c The {@link com.ralnoro.email.rmi.BulkEmailServerConnectionInfo BulkEmailServerConnectionInfo} with client information
	 */
	public void onConnectionStart(BulkEmailServerConnectionInfo c) 
		throws RemoteException 
	{
		;
	}

	/**
	 * Called when a connection is terminated from the BulkEmailServer.
	 *
	 * @param c The {@link com.ralnoro.email.rmi.BulkEmailServerConnectionInfo BulkEmailServerConnectionInfo} with client information
	 */
	public void onConnectionStop(BulkEmailServerConnectionInfo c) 
		throws RemoteException 
	{
		;
	}

	/**
	 * Called when the user's scheduling queue has been updated.
	 *
	 * @param user The user whose queue was updated
	 */
	public void onSchedulingUpdate(String user) 
		throws RemoteException 
	{
		;
	}

	/**
	 * Called when the BulkEmailServer property file has been updated.
	 */
	public void onServerPropertyUpdate() 
		throws RemoteException 
	{
		;
	}

	/**
	 * Called when a new event is added to the user's scheduling queue.
	 *
	 * @param user The user whose schedule was modified
	 * @param sb The {@link com.ralnoro.email.rmi.ScheduledBroadcast ScheduledBroadcast} added
	 */
	public void onSchedulingAdd(String user, ScheduledBroadcast sb) 
		throws RemoteException 
	{
		;
	}

	/**
	 * Called when an event is removed from a user's scheduling queue.
	 *
	 * @param user The user whose queue was modified
	 * @param sb The {@link com.ralnoro.email.rmi.ScheduledBroadcast ScheduledBroadcast} removed
	 */
	public void onSchedulingRemove(String user, ScheduledBroadcast sb) 
		throws RemoteException 
	{
		;
	}

	/**
	 * Used to notify clients of server events.
	 *
	 * @param reason The event that occurred
	 * @param p A properties of associated event-specific data
	 */
	public void onServerNotify(String reason, Properties p) 
		throws RemoteException
	{
		;
	}

	/**
	 * Used to notify a user that they have triggered a test email notification.
	 * 
	 * @param user The user who triggered the test notification
	 */
	public void onTestNotifyEmail(String user) 
		throws RemoteException
	{
		;
	}

}
