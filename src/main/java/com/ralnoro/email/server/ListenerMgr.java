/*
 * Delivers server events to remote clients through one background queue thread. Most public
 * fireOnX methods wrap their arguments in a small private event object and append it to a shared
 * queue; run() takes events off in posting order and calls the matching fireOnXImmediate method,
 * which walks an EventListenerList from the last-added listener to the first. A listener whose
 * call throws RemoteException is removed from its list and the error goes to the supervisor's log,
 * so a vanished client stops receiving events. Three listener lists are kept: server events,
 * broadcast locks and server threads. Some events also start a notification thread that builds an
 * HTML e-mail from property templates and sends it to a configured address list. A registry of
 * running server threads is kept in m_threads; adds and removals coordinate through
 * m_threads_locked and this object's monitor.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerThread;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.send.SendUtils;
import com.sun.mail.smtp.SMTPMessage;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.event.EventListenerList;

/**
* This class manages listeners for server events, that is
* its responsible for firing events back to attached clients
*/
public class ListenerMgr extends Thread
{
  /**
   * When true, the notification threads and the test event print progress lines to standard
   * output; it is private and only set by its initializer here.
   */
  private boolean DEBUG = false;
	// Thread list
	private Vector m_threads = new Vector();

	// Event queue
	private Vector m_event_queue = new Vector();

	// Thread lock for modifying m_threads
	private boolean m_threads_locked = false;

	// Supervisor instance
	private SupervisorThread m_supthread = null;

  /**
   * Text templates loaded when this object is built. The notification threads look up HTML
   * fragments and labels here by key; a missing key yields null, and string concatenation turns
   * that into the text "null" in the mail body.
   */
  private Properties m_props = BulkEmailUtils.getProperties();

	/**
	* Set the supervisor instance and start the queue thread
	*
	* @param supthread the SupervisorThread instance
	*/
	public void setSupervisor(SupervisorThread supthread)
	{
		// Stored before start() so the queue thread, whose catch block logs through m_supthread,
		// sees a supervisor for every event it handles. A second call would make Thread.start
		// throw IllegalThreadStateException.
		m_supthread = supthread;
		// Until this runs, posted events only pile up in m_event_queue; nothing takes them off.
		start();
	}


	/**
	* Thread run method for processing event queue
	*/
	public void run()
	{
		// The loop has no exit, so this thread lives for the life of the process. Events are
		// handled one at a time, so a slow remote listener delays every later event in the queue.
		while (true)
		{
			// The try sits inside the loop so that an exception from one event, including an
			// unchecked one from a listener, is logged and the loop moves on to the next event
			// instead of ending the thread.
			try
			{
				// Blocks until at least one event is queued, then returns the oldest one.
				Object event = getEvent();
				// Dispatch goes by the event's class. An object of any type not named in this
				// chain is taken off the queue and dropped with no listener call.
				if (event instanceof OnBroadcastCreateEvent)
				{
					OnBroadcastCreateEvent ce = (OnBroadcastCreateEvent)event;
					// The immediate methods run on this queue thread, so every listener call for
					// one event finishes before the next event is taken.
					fireOnBroadcastCreateImmediate(ce.m_broadcast);
				}
				else if (event instanceof OnBroadcastRemoveEvent)
				{
					OnBroadcastRemoveEvent re = (OnBroadcastRemoveEvent)event;
					fireOnBroadcastRemoveImmediate(re.m_broadcast);
				}
				else if (event instanceof OnBroadcastUpdateEvent)
				{
					OnBroadcastUpdateEvent ue = (OnBroadcastUpdateEvent)event;
					fireOnBroadcastUpdateImmediate(ue.m_broadcast);
				}
				else if (event instanceof OnJobCancelEvent)
				{
					OnJobCancelEvent ce = (OnJobCancelEvent)event;
					// The cancel event keeps the user who cancelled alongside the job; for
					// execute-mode jobs the immediate method also starts a cancel notification
					// e-mail.
					fireOnJobCancelImmediate(ce.m_user, ce.m_job);
				}
				else if (event instanceof OnJobQueueEvent)
				{
					OnJobQueueEvent qe = (OnJobQueueEvent)event;
					// Queue events reach only server listeners; no e-mail is tied to them.
					fireOnJobQueueImmediate(qe.m_job);
				}
				else if (event instanceof OnJobCompleteEvent)
				{
					OnJobCompleteEvent ce = (OnJobCompleteEvent)event;
					// For execute-mode jobs this also starts the finish notification e-mail before
					// the listeners are called.
					fireOnJobCompleteImmediate(ce.m_job);
				}
				else if (event instanceof OnJobExecuteEvent)
				{
					OnJobExecuteEvent ee = (OnJobExecuteEvent)event;
					// Like the completion branch, this starts a start-of-broadcast e-mail for
					// execute-mode jobs.
					fireOnJobExecuteImmediate(ee.m_job);
				}
				else if (event instanceof OnJobPreviewEvent)
				{
					OnJobPreviewEvent pe = (OnJobPreviewEvent)event;
					// Preview events only get here when NetConservation was off at the time they
					// were posted.
					fireOnJobPreviewImmediate(pe.m_job);
				}
				else if (event instanceof OnFinishThreadEvent)
				{
					OnFinishThreadEvent te = (OnFinishThreadEvent)event;
					// Finishing a thread also removes it from the m_threads registry before thread
					// listeners are told.
					fireOnFinishThreadImmediate(te.m_thread);
				}
				else if (event instanceof OnStartThreadEvent)
				{
					OnStartThreadEvent te = (OnStartThreadEvent)event;
					// Starting a thread adds it to the m_threads registry before thread listeners
					// are told.
					fireOnStartThreadImmediate(te.m_thread);
				}
				else if (event instanceof OnBroadcastLockEvent)
				{
					OnBroadcastLockEvent le = (OnBroadcastLockEvent)event;
					// Lock and unlock events go to lockList, not to the server listener list.
					fireOnBroadcastLockImmediate(le.m_user, le.m_broadcast);
				}
				else if (event instanceof OnBroadcastUnLockEvent)
				{
					OnBroadcastUnLockEvent le = (OnBroadcastUnLockEvent)event;
					// Same path as the lock branch but calls the unlock method on each lock
					// listener.
					fireOnBroadcastUnLockImmediate(le.m_user, le.m_broadcast);
				}
				else if (event instanceof OnConnectionStartEvent)
				{
					OnConnectionStartEvent ce = (OnConnectionStartEvent)event;
					// Connection start and stop events carry only the connection info object.
					fireOnConnectionStartImmediate(ce.m_info);
				}
				else if (event instanceof OnConnectionStopEvent)
				{
					OnConnectionStopEvent ce = (OnConnectionStopEvent)event;
					fireOnConnectionStopImmediate(ce.m_info);
				}
				else if (event instanceof OnSchedulingUpdateEvent)
				{
					OnSchedulingUpdateEvent se = (OnSchedulingUpdateEvent)event;
					// Scheduling updates carry only the user name.
					fireOnSchedulingUpdateImmediate(se.m_user);
				}
				else if (event instanceof OnGroupCreateEvent)
				{
					OnGroupCreateEvent ce = (OnGroupCreateEvent)event;
					// Group create and remove events pass the user and the group object through
					// unchanged.
					fireOnGroupCreateImmediate(ce.m_user, ce.m_group);
				}
				else if (event instanceof OnGroupRemoveEvent)
				{
					OnGroupRemoveEvent ce = (OnGroupRemoveEvent)event;
					fireOnGroupRemoveImmediate(ce.m_user, ce.m_group);
				}
				else if (event instanceof OnGroupMoveEvent)
				{
					OnGroupMoveEvent me = (OnGroupMoveEvent)event;
					// m_old and m_new are passed in that order, matching the oldgroup, g order of
					// fireOnGroupMove.
					fireOnGroupMoveImmediate(me.m_user, me.m_old, me.m_new);
				}
				else if (event instanceof OnGroupRenameEvent)
				{
					OnGroupRenameEvent re = (OnGroupRenameEvent)event;
					// For a rename, the event's m_old holds what fireOnGroupRename received as
					// parent.
					fireOnGroupRenameImmediate(re.m_user, re.m_old, re.m_new);
				}
				else if (event instanceof OnBroadcastMoveEvent)
				{
					OnBroadcastMoveEvent me = (OnBroadcastMoveEvent)event;
					// Argument order here is old group, new group, then broadcast, as
					// fireOnBroadcastMove stored them.
					fireOnBroadcastMoveImmediate(me.m_old, me.m_new, me.m_broadcast);
				}
				else if (event instanceof OnServerPropertyUpdateEvent)
				{
					// This event carries no data, so it is not cast; the listener method takes no
					// arguments.
					fireOnServerPropertyUpdate();
				}
				else if (event instanceof OnScheduleAddEvent)
				{
					OnScheduleAddEvent se = (OnScheduleAddEvent)event;
					// Besides calling listeners, the immediate method starts a schedule-add
					// notification e-mail for every such event, with no mode check.
					fireOnScheduleAddImmediate(se.m_user, se.m_broadcast);
				}
        else if (event instanceof OnTestNotifyEvent)
        {
					OnTestNotifyEvent se = (OnTestNotifyEvent)event;
					// By the time this branch runs, the event object has already started its own
					// thread that sends the test e-mail; this only tells listeners.
					fireOnTestNotifyImmediate(se.m_user);
        }
				else if (event instanceof OnScheduleRemoveEvent)
				{
					OnScheduleRemoveEvent se = (OnScheduleRemoveEvent)event;
					// Mirrors the schedule-add branch with the removal notification e-mail.
					fireOnScheduleRemoveImmediate(se.m_user, se.m_broadcast);
				}
				else if (event instanceof OnServerNotifyEvent)
				{
					OnServerNotifyEvent se = (OnServerNotifyEvent)event;
					// The reason text and parameter set are handed to listeners as posted.
					fireOnServerNotifyImmediate(se.m_reason, se.m_parms);
				}
			}
			catch (Exception e)
			{
				// Logged and then dropped; the failing event is not re-queued.
				m_supthread.getLog().addException(BulkEmailUtils.exceptionString(e));
			}
		}
	}

	/**
	* Synchronized method for returning the first event in the queue
	*
	* @return the first event
	*/
	private synchronized Object getEvent() throws InterruptedException
	{
		// Waits on this object's monitor, which postEvent wakes. The while re-checks the size
		// after each wake-up, so a spurious wake-up, or one meant for a thread waiting on
		// m_threads_locked, does not return from an empty queue.
		while (m_event_queue.size() == 0)
			wait();
		// Wakes every thread waiting on this monitor, including callers waiting for
		// m_threads_locked to clear; none of them can proceed until this synchronized method
		// returns.
		notifyAll();
		// The head is the oldest posted event, so listeners see events in the order they were
		// posted.
		Object head = m_event_queue.get(0);
		m_event_queue.remove(0);
		// Shrinks the backing array to the current size, so a queue that grew to 100 entries and
		// drained back to 0 gives up that storage; each call copies the remaining entries.
		m_event_queue.trimToSize();
		return head;
	}

	/**
	* Queue up an event for firing a certain event to listeners
	*/
	private synchronized void postEvent(Object evt)
	{
		// May be called from any thread; it returns at once without waiting for listeners to run.
		m_event_queue.add(evt);
		// Wakes the queue thread if it is blocked in getEvent.
		notifyAll();
	}


	// Listener list
	EventListenerList listenerList = new EventListenerList();

	// Thread listener list
	EventListenerList threadList = new EventListenerList();

	// Broadcast lock listener list
	EventListenerList lockList = new EventListenerList();

	/**
	* Add lock status listener
	*
	* @param l the listener to add
	*/
	public void addLockListener(BroadcastLockListener l)
	{
		// EventListenerList keeps class and listener pairs in one flat array and does not check
		// for duplicates, so a listener added twice is called twice per event.
		lockList.add(BroadcastLockListener.class, l);
	}

	/**
	* Remove lock status listener
	*
	* @param l the listener to remove
	*/
	public void removeLockListener(BroadcastLockListener l)
	{
		// Removes the most recently added matching pair only; removing a listener that was never
		// added does nothing.
		lockList.remove(BroadcastLockListener.class, l);
	}

	/**
	* Add a server event listener
	*
	* @param l the listener to add
	*/
	public void addServerListener(BulkEmailServerListener l)
	{
		// Server listeners receive every event type except locks and thread start and finish.
		listenerList.add(BulkEmailServerListener.class, l);
	}

	/**
	* Remove server event listener
	*
	* @param l the listener to remove
	*/
	public void removeServerListener(BulkEmailServerListener l)
	{
		// Also called from each fire method's catch block when a remote call fails.
		listenerList.remove(BulkEmailServerListener.class, l);
	}

	/**
	* Fire the on pause event immediately
	*/
	public void fireOnPause(String user)
	{
		// Not queued: listener calls run on the caller's thread, so this returns only after every
		// listener has answered or failed.
		Object[] listeners = listenerList.getListenerList();
		// The array holds class at even indexes and listener at the next one; starting at length-2
		// and stepping by 2 visits listeners from last added to first. With 3 listeners the array
		// has 6 entries and i takes 4, 2, 0. getListenerList returns the array as it stood, and
		// add and remove build a new one, so removing a failed listener does not change the array
		// being walked.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			// Reference comparison on the class object selects pairs registered under this type
			// and keeps the cast below sound.
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onPause(user);
				}
				catch (RemoteException e)
				{
					// A remote call failure drops this listener, so later events are not sent to a
					// client that could not be reached.
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	* Fire the on resume event immediately
	*/
	public void fireOnResume(String user)
	{
		// Same direct, unqueued delivery as fireOnPause, calling onResume instead.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onResume(user);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Post an OnJobExecute event
	*/
	public void fireOnJobExecute(BulkEmailJob job)
	{
		// Only queues the event; the e-mail and listener calls happen later on the queue thread.
		Object e = new OnJobExecuteEvent(job);
		postEvent(e);
	}

	/*
	* Fire the on job execute event immediately
	*/
	public void fireOnJobExecuteImmediate(BulkEmailJob job)
	{
		// Only execute-mode jobs start the notification thread. Its constructor starts the thread,
		// so the e-mail is built and sent in parallel and the listener loop does not wait for it.
		if(job.getMode()==BulkEmailConstants.EXECUTE)
		{
		  new ExecuteNotifyThread(job);
		}
		// Listener delivery happens whether or not a notification thread was started.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onJobExecute(job);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	* Post an on job preview event, unless network conservation is on
	*/
	public void fireOnJobPreview(BulkEmailJob job)
	{
		// The property is read on every call with default "false", so a change to the server
		// properties affects the next preview posted. Any letter case of "true" turns conservation
		// on, and then the preview event is dropped and never reaches the queue.
		String netCser = ServerCore.m_server_properties.getProperty("NetConservation","false");
		if (netCser.equalsIgnoreCase("true"))
		{
			return;
		}
		Object e = new OnJobPreviewEvent(job);
		postEvent(e);
	}

	/**
	* Fire the on job preview event immediately
	*/
	public void fireOnJobPreviewImmediate(BulkEmailJob job)
	{
		// Delivers to server listeners; nothing else is done for previews.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onJobPreview(job);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Post an on job complete event to listeners
	*/
	public void fireOnJobComplete(BulkEmailJob job)
	{
    // Only preview-mode completion events are dropped under conservation; every other mode still
    // queues its completion event.
    String netCser = ServerCore.m_server_properties.getProperty("NetConservation","false");
    if (netCser.equalsIgnoreCase("true"))
    {
      // skip only for jobs in mode 7 while conserving network traffic
      if (job.getMode() == BulkEmailConstants.PREVIEW)
      {
        return;
      }
    }

		Object e = new OnJobCompleteEvent(job);
		postEvent(e);
	}

	/*
	* Fire the on job complete event immediately
	*/
	public void fireOnJobCompleteImmediate(BulkEmailJob job)
	{
		// The finish notification mail is limited to execute-mode jobs and is sent on its own
		// thread.
		if(job.getMode()==BulkEmailConstants.EXECUTE)
		{
		  new FinishNotifyThread(job);
		}
		// Listeners are called after the notification thread has been started, without waiting for
		// it.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onJobComplete(job);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	 * Queued, so the listeners see it after any events posted earlier.
	 */
	public void fireOnSchedulingUpdate(String user)
	{
		Object e = new OnSchedulingUpdateEvent(user);
		postEvent(e);
	}

	/**
	 * Runs on the queue thread; only the user name is passed to listeners.
	 */
	public void fireOnSchedulingUpdateImmediate(String user)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onSchedulingUpdate(user);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	 * The same Properties object is handed to every listener, so each one sees any change an
	 * earlier listener made to it.
	 */
	public void fireOnServerNotifyImmediate(String reason, Properties parms)
	{
		// Reached from the queue thread for each OnServerNotifyEvent.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onServerNotify(reason, parms);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	* Fire the on stop event
	*/
	public void fireOnStop(String user)
	{
		// Not queued: stop listeners are called on the caller's thread, ahead of anything still
		// waiting in the queue.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onStop(user);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Post an on job cancel event
	*/
	public void fireOnJobCancel(String user, BulkEmailJob job)
	{
		// The user who cancelled travels with the job so listeners and the e-mail can report it.
		Object e = new OnJobCancelEvent(user, job);
		postEvent(e);
	}

	/*
	* Fire on job cancel event immediately
	*/
	public void fireOnJobCancelImmediate(String user, BulkEmailJob job)
	{
		// As with execute and complete, only execute-mode jobs get a cancellation e-mail.
		if(job.getMode()==BulkEmailConstants.EXECUTE)
		{
		  new CancelNotifyThread(user,job);
		}
		// Listeners are called after the cancel notification thread has been started.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onJobCancel(user, job);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

  /*
	* Post an on job queue event
	*/
	public void fireOnJobQueue(BulkEmailJob job)
	{
		// Queued like the other job events, so listeners see it in posting order with them.
		Object e = new OnJobQueueEvent(job);
		postEvent(e);
	}

	/*
	* Fire on job queue event immediately
	*/
	public void fireOnJobQueueImmediate(BulkEmailJob job)
	{
		// No mode check and no e-mail for queued jobs; only listeners are told.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onJobQueue(job);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Post a broadcast create event
	*/
	public void fireOnBroadcastCreate(BulkEmailBroadcast c)
	{
		// Broadcast create events reach server listeners only; no e-mail is attached to them.
		Object e = new OnBroadcastCreateEvent(c);
		postEvent(e);
	}

	/**
	 * The user who added the schedule is kept for the notification e-mail and the listeners.
	 */
	public void fireOnScheduleAdd(String user, ScheduledBroadcast c)
	{
		Object e = new OnScheduleAddEvent(user, c);
		postEvent(e);
	}

	/**
	 * Same as fireOnScheduleAdd, for removal.
	 */
	public void fireOnScheduleRemove(String user, ScheduledBroadcast c)
	{
		Object e = new OnScheduleRemoveEvent(user, c);
		postEvent(e);
	}

  /**
   * Building an OnTestNotifyEvent starts its own thread, which sends a test e-mail to the address
   * given as user; the same object is then queued, and the run loop calls
   * fireOnTestNotifyImmediate for it.
   */
  public void fireOnTestNotifyEvent(String user)
  {
    Object e = new OnTestNotifyEvent(user);
		postEvent(e);
  }

  /**
   * Runs on the queue thread after the test e-mail thread has already been started.
   */
  public void fireOnTestNotifyImmediate(String user)
  {
    if (DEBUG) System.out.println("In fireOnTestNotifyEvent");
		// Listeners are told about the test request through onTestNotifyEmail with the same user
		// string.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onTestNotifyEmail(user);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
  }

	/*
	* Fire on scheduled broadcast add immediately
	*/
	public void fireOnScheduleAddImmediate(String user, ScheduledBroadcast sb)
	{
		// Every schedule addition starts a notification thread, whatever the schedule's type; the
		// thread runs alongside the listener loop below.
		new ScheduleAddNotifyThread (user, sb);
		// Listener delivery does not depend on whether the notification thread manages to send.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
				  ((BulkEmailServerListener)listeners[i+1]).onSchedulingAdd (user, sb);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on scheduled broadcast remove immediately
	*/
	public void fireOnScheduleRemoveImmediate(String user, ScheduledBroadcast sb)
	{
		// Every schedule removal starts its own notification thread before the listeners are
		// called.
		new ScheduleRemoveNotifyThread (user, sb);
		// The listener loop matches fireOnScheduleAddImmediate but calls onSchedulingRemove.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
				  ((BulkEmailServerListener)listeners[i+1]).onSchedulingRemove (user, sb);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}


	/*
	* Fire on broadcast create event immediately
	*/
	public void fireOnBroadcastCreateImmediate(BulkEmailBroadcast c)
	{
		// Called only from the queue thread in this class; no e-mail is sent for broadcast
		// creation.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onBroadcastCreate(c);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast group create event
	*/
	public void fireOnGroupCreate(String user, BulkEmailBroadcastGroup g)
	{
		// Queued with the user so listeners learn who created the group.
		Object e = new OnGroupCreateEvent(user, g);
		postEvent(e);
	}

	/*
	* Fire on broadcast group create event immediately
	*/
	public void fireOnGroupCreateImmediate(String user, BulkEmailBroadcastGroup g)
	{
		// Runs on the queue thread; each listener gets the user and group as posted.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onGroupCreate(user, g);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast group remove event
	*/
	public void fireOnGroupRemove(String user, BulkEmailBroadcastGroup g)
	{
		// Queued with the user so listeners learn who removed the group.
		Object e = new OnGroupRemoveEvent(user, g);
		postEvent(e);
	}

	/*
	* Fire on broadcast group remove event immediately
	*/
	public void fireOnGroupRemoveImmediate(String user, BulkEmailBroadcastGroup g)
	{
		// A failing listener is dropped here just as for every other server event.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onGroupRemove(user, g);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast group move event
	*/
	public void fireOnGroupMove(String user, BulkEmailBroadcastGroup oldgroup, BulkEmailBroadcastGroup g)
	{
		// oldgroup is stored as the event's m_old and g as m_new.
		Object o = new OnGroupMoveEvent(user, oldgroup, g);
		postEvent(o);
	}

	/*
	* Fire on broadcast group move event immediately
	*/
	public void fireOnGroupMoveImmediate(String user, BulkEmailBroadcastGroup oldgroup, BulkEmailBroadcastGroup g)
	{
		// Listeners get the user, then the old group, then the new group.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onGroupMove(user, oldgroup, g);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast move event
	*/
	public void fireOnBroadcastMove(BulkEmailBroadcastGroup o,
	     BulkEmailBroadcastGroup n,
	     BulkEmailBroadcast c)
	{
		// The three arguments are stored as m_old, m_new and m_broadcast and come back in the same
		// order.
		Object e = new OnBroadcastMoveEvent(o,n,c);
		postEvent(e);
	}

	/*
	* Fire on broadcast move event immediately
	*/
	public void fireOnBroadcastMoveImmediate(BulkEmailBroadcastGroup o,
	     BulkEmailBroadcastGroup n,
	     BulkEmailBroadcast c)
	{
		// Runs on the queue thread; listeners receive old group, new group and broadcast.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onBroadcastMove(o,n,c);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast group rename event
	*/
	public void fireOnGroupRename(String user, BulkEmailBroadcastGroup parent, BulkEmailBroadcastGroup g)
	{
		// parent is stored as the event's m_old and g as m_new, and both return in that order.
		Object o = new OnGroupRenameEvent(user, parent, g);
		postEvent(o);
	}

	/*
	* Fire on broadcast group rename event immediately
	*/
	public void fireOnGroupRenameImmediate(String user, BulkEmailBroadcastGroup parent, BulkEmailBroadcastGroup g)
	{
		// Listeners receive the user, the value given as parent, and the renamed group.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onGroupRename(user, parent, g);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast remove event
	*/
	public void fireOnBroadcastRemove(BulkEmailBroadcast c)
	{
		// Queued; listeners are told later on the queue thread.
		Object e = new OnBroadcastRemoveEvent(c);
		postEvent(e);
	}

	/*
	* Fire on broadcast remove event immediately
	*/
	public void fireOnBroadcastRemoveImmediate(BulkEmailBroadcast c)
	{
		// Delivers broadcast removal to server listeners only.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onBroadcastRemove(c);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast update event
	*/
	public void fireOnBroadcastUpdate(BulkEmailBroadcast c)
	{
		// Queued so updates reach listeners in the order they were made.
		Object e = new OnBroadcastUpdateEvent(c);
		postEvent(e);
	}

	/*
	* Fire on server notification event
	*/
	public void fireOnServerNotify(String reason, Properties parms)
	{
		// The Properties object is queued as passed, not copied here, so changes made to it before
		// the event is handled are what listeners see.
		Object e = new OnServerNotifyEvent(reason, parms);
		postEvent(e);
	}

	/*
	* Fire on broadcast update event immediately
	*/
	public void fireOnBroadcastUpdateImmediate(BulkEmailBroadcast c)
	{
		// Delivers broadcast updates to server listeners on the queue thread.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onBroadcastUpdate(c);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast lock event
	*/
	public void fireOnBroadcastLock(String user, BulkEmailBroadcast c)
	{
		// Lock events go to a separate list from server events.
		Object e = new OnBroadcastLockEvent(user, c);
		postEvent(e);
	}

	/*
	* Fire on broadcast lock event immediately
	*/
	public void fireOnBroadcastLockImmediate(String user, BulkEmailBroadcast c)
	{
		// Walks lockList, not listenerList; a failing lock listener is removed from lockList only
		// and stays registered for server events if it was added there too.
		Object[] listeners = lockList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BroadcastLockListener.class)
			{
				try
				{
					((BroadcastLockListener)listeners[i+1]).onBroadcastLock(user, c);
				}
				catch (RemoteException e)
				{
					removeLockListener
						((BroadcastLockListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on summary update event
	*/
	public void fireOnSummaryUpdate(String user, EmailSummaryView vd)
	{
		// Not queued: summary listeners are called on the caller's thread and this returns after
		// all have answered or failed.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onSummaryUpdate(user, vd);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on broadcast unlock event
	*/
	public void fireOnBroadcastUnLock(String user, BulkEmailBroadcast c)
	{
		// Unlock events are queued after any lock events already posted, so listeners see them in
		// order.
		Object e = new OnBroadcastUnLockEvent(user, c);
		postEvent(e);
	}

	/*
	* Fire on broadcast unlock event immediately
	*/
	public void fireOnBroadcastUnLockImmediate(String user, BulkEmailBroadcast c)
	{
		// Same lockList walk as the lock method, calling onBroadcastUnLock.
		Object[] listeners = lockList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BroadcastLockListener.class)
			{
				try
				{
					((BroadcastLockListener)listeners[i+1]).onBroadcastUnLock(user, c);
				}
				catch (RemoteException e)
				{
					removeLockListener
						((BroadcastLockListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on connection start event
	*/
	public void fireOnConnectionStart(BulkEmailServerConnectionInfo c)
	{
		// Queued; connection info reaches listeners on the queue thread.
		Object e = new OnConnectionStartEvent(c);
		postEvent(e);
	}

	/*
	* Fire on connection start event immediately
	*/
	public void fireOnConnectionStartImmediate(BulkEmailServerConnectionInfo c)
	{
		// Delivers connection start to server listeners.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onConnectionStart(c);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on connection stop event
	*/
	public void fireOnConnectionStop(BulkEmailServerConnectionInfo c)
	{
		// Queued so a stop is handled after the matching start when both were posted in that
		// order.
		Object e = new OnConnectionStopEvent(c);
		postEvent(e);
	}

	/*
	* Fire on connection stop event immediately
	*/
	public void fireOnConnectionStopImmediate(BulkEmailServerConnectionInfo c)
	{
		// Delivers connection stop to server listeners.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onConnectionStop(c);
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/*
	* Fire on server property update event
	*/
	public void fireOnServerPropertyUpdate()
	{
		// Runs on whichever thread calls it; the queue loop also calls it when it takes an
		// OnServerPropertyUpdateEvent.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerListener.class)
			{
				try
				{
					((BulkEmailServerListener)listeners[i+1]).onServerPropertyUpdate();
				}
				catch (RemoteException e)
				{
					removeServerListener
						((BulkEmailServerListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	 * Thread listeners hear only about server threads starting and finishing.
	 */
	public void addThreadListener(BulkEmailServerThreadListener l)
	{
		threadList.add(BulkEmailServerThreadListener.class, l);
	}

	/**
	 * Also called from the thread fire methods when a remote call fails.
	 */
	public void removeThreadListener(BulkEmailServerThreadListener l)
	{
		threadList.remove(BulkEmailServerThreadListener.class, l);
	}

	/**
	 * Queued, so the registry add happens on the queue thread after earlier events.
	 */
	public void fireOnStartThread(BulkEmailServerThread t)
	{
		Object e = new OnStartThreadEvent(t);
		postEvent(e);
	}

	public void fireOnStartThreadImmediate(BulkEmailServerThread t)
	{
		// Holds this object's monitor only while waiting, so a finish scan in progress can
		// complete; each notifyAll on this monitor re-checks the flag.
		synchronized (this)
		{
			// An interrupt or other exception while waiting is swallowed and the add below goes
			// ahead.
			try
			{
				while (m_threads_locked)
				{
					// wait() releases the monitor, letting getEvent and postEvent run while this
					// thread waits.
					wait();
				}
			}
			catch (Exception e) {}
		}
		// The add happens after the monitor is released. Vector allows duplicates, so two start
		// events for the same thread give two entries.
		m_threads.add(t);
		// Thread listeners are told after the registry already holds t.
		Object[] listeners = threadList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerThreadListener.class)
			{
				try
				{
					((BulkEmailServerThreadListener)listeners[i+1]).onStartThread(t);
				}
				catch (RemoteException e)
				{
					removeThreadListener
						((BulkEmailServerThreadListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	 * Queued; clearThreadList also uses this to retire threads through the queue.
	 */
	public void fireOnFinishThread(BulkEmailServerThread t)
	{
		Object e = new OnFinishThreadEvent(t);
		postEvent(e);
	}

	public void fireOnFinishThreadImmediate(BulkEmailServerThread t)
	{
		// Waits for any other scan to clear the flag before taking it.
		synchronized (this)
		{
			try
			{
				while (m_threads_locked)
				{
					wait();
				}
			}
			catch (Exception e) {}
		}
		// Raised while the registry is scanned, so fireOnStartThreadImmediate holds off its add
		// until the scan ends.
		m_threads_locked = true;
		// Walks from the last index down and tests every entry, so a thread registered more than
		// once gets one removal per matching entry.
		for (int j = m_threads.size() - 1; j >= 0; j--)
		{
			BulkEmailServerThread ot =
				(BulkEmailServerThread)m_threads.get(j);
			// Matches on both id and host, ignoring case: an entry with id "T1" on host "mail01"
			// matches t with id "t1" on host "MAIL01", but not the same id on another host.
			if (ot.getId().equalsIgnoreCase(t.getId()) &&
				  ot.getHost().equalsIgnoreCase(t.getHost()))
			{
				m_threads.remove(ot);
				// Releases spare capacity after each removal.
				m_threads.trimToSize();
			}
		}
		// Cleared before notifying, so woken waiters see the flag down.
		m_threads_locked = false;
		synchronized (this)
		{
			// Wakes callers waiting in fireOnStartThreadImmediate or fireOnFinishThreadImmediate
			// so they re-check the flag.
			notifyAll();
		}
		// Thread listeners are told after the registry no longer holds t.
		Object[] listeners = threadList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == BulkEmailServerThreadListener.class)
			{
				try
				{
					((BulkEmailServerThreadListener)listeners[i+1]).onFinishThread(t);
				}
				catch (RemoteException e)
				{
					removeThreadListener
						((BulkEmailServerThreadListener)listeners[i+1]);
					m_supthread.getLog().addException
						(BulkEmailUtils.exceptionString(e));
				}
			}
		}
	}

	/**
	 * Returns the live registry, not a copy: callers see later adds and removals, and any change
	 * they make alters the registry itself.
	 */
	public Vector getThreadList()
	{
		return m_threads;
	}

	public void clearThreadList(String group)
	{
		// Post a finish event for every thread of the given group
		try
		{
			// Walks the live registry backwards; removal happens later on the queue thread, so
			// this walk is not shortened by it.
			for (int j = m_threads.size() - 1; j >= 0; j--)
			{
				BulkEmailServerThread ot =
					(BulkEmailServerThread)m_threads.get(j);
				// Threads with no group, or a null group argument, are skipped, so passing null
				// posts nothing.
				if (ot.getGroup() != null && group != null)
				{
					// Group names compare ignoring case, so "Sales" matches a thread in group
					// "sales".
					if (group.equalsIgnoreCase(ot.getGroup()))
					{
						fireOnFinishThread(ot);
					}
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	* Encode a value as HTML text for use in notification content
	*
	* @param value the value to encode
	* @return the encoded text
	*/
	private static String escapeHtml(Object value)
	{
		// A null value becomes the text "null". For example, a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;. Single quotes are encoded too, so the result can sit inside either a
		// single- or a double-quoted attribute value.
		String s = String.valueOf(value);
		// Starts at the input length; each encoded character makes the buffer grow.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// Only these five characters change; every other character, including non-ASCII text,
			// is copied as is and goes out in the UTF-8 body.
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}



  /**--------------Class ExecuteNotifyThread--------------------
    Handles the sending of broadcast notification emails
  */
  
  public class ExecuteNotifyThread extends Thread
  {
    /**
     * The job whose start is being announced; set once by the constructor and read on this thread.
     */
    BulkEmailJob m_job;

    /**
     * The constructor starts the thread itself, so callers only need new ExecuteNotifyThread(job)
     * and keep no reference.
     */
    public ExecuteNotifyThread(BulkEmailJob job)
    {
      m_job=job;
      this.start();
    }

    /**
     * Every failure in building or sending is caught and printed; no mail is retried.
     */
    public void run()
    {
      try
      {
        // Get the config
        BulkEmailServerConfig c = SupervisorThread.getConfig();
        // With no configuration loaded no mail is sent.
        if (c != null)
        { 
         	// Get the preview session
        	Session mailSession = BulkEmailUtils.getPreviewSession(c);
          // Prepare message
          SMTPMessage msg = new SMTPMessage(mailSession);
          // Recipients for broadcast start notices; an empty or null list means no mail is built
          // beyond the blank message.
          Vector forwardList = c.getStartNotifyList();
          
          /*
          * SMTP requires that we use InternetAddress
          */
          if (forwardList != null && forwardList.size() > 0 && mailSession != null)
          {
            if (DEBUG) System.out.println("We've got a forward list homey!!!");
            // The array size matches the list, one address per entry.
            InternetAddress alist[] = new InternetAddress[forwardList.size()];
            // Build address list
            for (int z = 0; z < forwardList.size(); z++)
            {
              String a = forwardList.get(z).toString();
              if (DEBUG) System.out.println("Adding " + a + " to forward list");
              // A single address that fails to parse throws, and the outer catch ends the run, so
              // no recipient gets the mail.
              alist[z] = new InternetAddress(a);
            }

            // Broadcast details for the body come from the job, not from a fresh lookup.
            BulkEmailBroadcast b = m_job.getBroadcast();
            String userid = null;      
            String retAdd = null; 

						String internalMessageFrom = null;

    				// Sender resolution: with InternalMessageFrom set to a non-empty value, that
    				// trimmed value is the sender; when it is unset, the EmailFrom.txt template is
    				// formatted with the account name, which defaults to "admin". The two tests
    				// differ: the first needs a non-empty value, the second only a non-null one.
    				internalMessageFrom = System.getProperty("InternalMessageFrom");
    				if ((internalMessageFrom != null)&&(internalMessageFrom.length() != 0)&&(!internalMessageFrom.equals(""))) 
    				{  
      				userid = internalMessageFrom;
    				}
    				else
    				{      		
      				userid = System.getProperty("user.name", "admin");
    				}
    				if (internalMessageFrom == null)
    				{
      				retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", userid);
    				}
    				else
    				{
      				retAdd = internalMessageFrom.trim();
    				} 

    				if (DEBUG) System.out.println("InternalMessageFrom is :" + internalMessageFrom);

						if (DEBUG) System.out.println("In ListenerMgr.ExecuteNotifyThread.run retAdd is : " + retAdd);

            try
            {
              InternetAddress from = null;
              try
              {
                // If the chosen sender does not parse, the template is formatted with
                // "admin@localhost" instead and parsed again.
                from = new InternetAddress(retAdd);
              }
              catch (Exception e)
              {
                retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", "admin@localhost");
                from = new InternetAddress(retAdd);
              }

              msg.setFrom(from);
              // Re-sets the display name with UTF-8 as its charset, passing back whatever name was
              // parsed.
              from.setPersonal(from.getPersonal(), "UTF-8");   
						  Address[] a = new Address[1];
              a[0] = from;
              // Replies go to the same address as the sender.
              msg.setReplyTo(a);
            }
            catch (Exception e)
            {
              // A failure in setting the sender is printed and the subject and body are still
              // built and sent.
              e.printStackTrace();
            }

            // Subject comes from the BroadcastStartedSubject.txt template with the broadcast name
            // filled in.
            String subject = BulkEmailUtils.formatMessage("BroadcastStartedSubject.txt",b.getName());
             
            msg.setSubject(subject, "UTF-8"); 
            
            // Body is assembled by string concatenation; each label template is followed by a
            // value and a closing "</td></tr>", so the templates are expected to open the row and
            // value cell.
            String content="<html>";
            content+=m_props.getProperty("EventDetails.html.txt");
            content+="<table border='1'>";
            // Values from the job and broadcast go through escapeHtml; the time stamps and the
            // host and port are appended as is.
            content+=m_props.getProperty("Desc.html.txt")+escapeHtml(subject)+"</td></tr>";
            // DateFormat.getInstance gives a short date and time in the server's default locale
            // and time zone.
            content+=m_props.getProperty("Etime.html.txt")+DateFormat.getInstance().format(new Date())+"</td></tr>";
            content+=m_props.getProperty("Server.html.txt")+ServerCore.m_host+":"+ServerCore.m_port+"</td></tr>";
            content+=m_props.getProperty("User.html.txt")+escapeHtml(m_job.getUserId())+"</td></tr>";
            content+=m_props.getProperty("Broadcast.html.txt")+escapeHtml(b.getName())+"</td></tr>";
            content+=m_props.getProperty("Group.html.txt")+escapeHtml(b.getGroupPath())+"</td></tr>";
            content+=m_props.getProperty("Moniker.html.txt")+escapeHtml(b.getMoniker())+"</td></tr>";
            content+=m_props.getProperty("Subject.html.txt")+escapeHtml(b.getSubject())+"</td></tr>";
            content+=m_props.getProperty("From.html.txt")+escapeHtml(b.getFrom())+"</td></tr>";
            // The job's start time is read as milliseconds since the epoch.
            content+=m_props.getProperty("Stime.html.txt")+DateFormat.getInstance().format(new java.util.Date(m_job.getStartTime()))+"</td></tr>";
            // Table and provider URI are joined with "@" before escaping, so a table "subs" with
            // URI "jdbc:db" shows as "subs@jdbc:db".
            content+=m_props.getProperty("Table.html.txt")+escapeHtml(b.getTable()+"@"+b.getProvider().getURI())+"</td></tr>";
            content+="</table>";
            content+="</html>";
            msg.setContent(content,"text/html;charset=UTF-8");
            // Sends to the addresses in alist only; nothing else is set as a recipient on the
            // message.
            Transport.send(msg, alist);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } //end run()

  } //end ExecuteNotifyThread()


 /**--------------Class ScheduleAddNotifyThread--------------------
    Handles the sending of schedule add notification emails
  */
  
  public class ScheduleAddNotifyThread extends Thread
  {
    /**
     * The scheduled broadcast being announced.
     */
    ScheduledBroadcast m_sb= null;
    /**
     * Name of the user who added the schedule, shown in the mail body.
     */
    String m_user = null;

    /**
     * Starts the thread at once, like the other notification classes.
     */
    public ScheduleAddNotifyThread(String user, ScheduledBroadcast sb)
    {
      m_sb=sb;
      m_user = user;
      this.start();
    }

    public void run()
    {
      try
      {
        // Get the config
        BulkEmailServerConfig c = SupervisorThread.getConfig();
        if (c != null)
        {
        	// Get session from send server
        	Vector serverList = SupervisorThread.getConfig().getEmailServers();
        	SendServer s = (SendServer)serverList.get(0);
        	// The session is built on a clone of the server's properties, so the session's table
        	// and the server's table are separate objects afterwards.
        	Properties p = (Properties)s.getServerProperties().clone();
        	// Session.getInstance with an authenticator makes a new session rather than the shared
        	// default one.
        	Session mailSession = Session.getInstance(p, s.getAuthenticator() );
        	SendUtils.setSessionSMTPDriver(mailSession, true);

          // Prepare message
          SMTPMessage msg = new SMTPMessage(mailSession);
          // Recipients for schedule-add notices.
          Vector forwardList = c.getAddNotifyList();
            
          /*
          * SMTP requires that we use InternetAddress
          */
          if (forwardList != null && forwardList.size() > 0 && mailSession != null)
          {
            if (DEBUG) System.out.println("We've got a forward list homey!!!");
            InternetAddress alist[] = new InternetAddress[forwardList.size()];
            // Build address list
            for (int z = 0; z < forwardList.size(); z++)
            {
              String a = forwardList.get(z).toString();
              if (DEBUG) System.out.println("Adding " + a + "to forward list");
              alist[z] = new InternetAddress(a);
            }
            
            // The broadcast is looked up again by the scheduled broadcast's moniker; if the lookup
            // yields null, the b.getName call below throws and the run ends without sending.
            BulkEmailBroadcast b = BulkEmailUtils.getBroadcast(null, m_sb.getMoniker());
            String userid = null;      
            String retAdd = null; 

				    String internalMessageFrom = null;

    				internalMessageFrom = System.getProperty("InternalMessageFrom");
    				if ((internalMessageFrom != null)&&(internalMessageFrom.length() != 0)&&(!internalMessageFrom.equals(""))) 
    				{  
      				userid = internalMessageFrom;
    				}
    				else
    				{      		
      				userid = System.getProperty("user.name", "admin");
    				}
    				if (internalMessageFrom == null)
    				{
      				retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", userid);
    				}
    				else
    				{
      				retAdd = internalMessageFrom.trim();
    				} 

    				if (DEBUG) System.out.println("InternalMessageFrom is :" + internalMessageFrom);
						if (DEBUG) System.out.println("In RemoteScheduler.addScheduledBroadcast retAdd is: " + retAdd);

            try
            {
              // This class has no fallback sender: a parse failure goes to the catch below and the
              // rest of the mail is still built.
              InternetAddress from = new InternetAddress(retAdd);
              msg.setFrom(from);
              from.setPersonal(from.getPersonal(), "UTF-8"); 
						  Address[] a = new Address[1];
              a[0] = from;
              msg.setReplyTo(a);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
             
            // Subject comes from ScheduleSubject.txt with the broadcast name.
            String subject = BulkEmailUtils.formatMessage("ScheduleSubject.txt",b.getName());
            msg.setSubject(subject, "UTF-8");
            String content="<html>";
            content+=m_props.getProperty("EventDetails.html.txt");
            content+="<table border='1'>";
            content+=m_props.getProperty("Desc.html.txt")+escapeHtml(subject)+"</td></tr>";
            content+=m_props.getProperty("Etime.html.txt")+DateFormat.getInstance().format(new java.util.Date())+"</td></tr>";
            content+=m_props.getProperty("Server.html.txt")+ServerCore.m_host+":"+ServerCore.m_port+"</td></tr>";
            // Reports the user who added the schedule, not the broadcast's owner.
            content+=m_props.getProperty("User.html.txt")+escapeHtml(m_user)+"</td></tr>";
            content+=m_props.getProperty("Broadcast.html.txt")+escapeHtml(b.getName())+"</td></tr>";
            content+=m_props.getProperty("Moniker.html.txt")+escapeHtml(b.getMoniker())+"</td></tr>";
            // Start time here is the schedule's, not a job's.
            content+=m_props.getProperty("Stime.html.txt")+DateFormat.getInstance().format(new java.util.Date(m_sb.getStartTime()))+"</td></tr>";
            
            String r = null;
            // Types 1, 2 and 3 pick the Daily, Weekly and Monthly labels; any other value, such as
            // 0 or 4, falls through to the Once label.
            switch(m_sb.getType())
            {
              case 1:r = m_props.getProperty("Daily.txt");break;
              case 2:r = m_props.getProperty("Weekly.txt");break;
              case 3:r = m_props.getProperty("Monthly.txt");break;
              default: r = m_props.getProperty("Once.txt");
            }
            // The recurrence label comes from the templates and is appended without escaping.
            content+=m_props.getProperty("Recurrence.html.txt")+r+"</td></tr>";
            // Table and provider come from the scheduled broadcast rather than from the looked-up
            // broadcast.
            content+=m_props.getProperty("Table.html.txt")+escapeHtml(m_sb.getTable()+"@"+m_sb.getProvider().getURI())+"</td></tr>";
            content+="</table>";
            content+="</html>";
            msg.setContent(content,"text/html;charset=UTF-8");
            // Sends to every address from the add-notify list in one call.
            Transport.send(msg, alist);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } //end run()

  } //end ScheduleAddNotifyThread()



  /**--------------Class ScheduleRemoveNotifyThread--------------------
    Handles the sending of schedule remove notification emails
  */
  
  public class ScheduleRemoveNotifyThread extends Thread
  {
    /**
     * The scheduled broadcast whose removal is announced.
     */
    ScheduledBroadcast m_sb= null;
    /**
     * Name of the user who removed the schedule.
     */
    String m_user = null;

    /**
     * Starts the thread at once; the caller does not wait for the mail.
     */
    public ScheduleRemoveNotifyThread(String user, ScheduledBroadcast sb)
    {
      m_sb=sb;
      m_user = user;
      this.start();
    }

    public void run()
    {
      try
      {
      // Get the config
        BulkEmailServerConfig c = SupervisorThread.getConfig();
        if (c != null)
        {
      	// Get session from the first send server
	      	Vector serverList = SupervisorThread.getConfig().getEmailServers();
	      	// The first configured send server supplies the connection settings, as in the add
	      	// notice.
	      	SendServer s = (SendServer)serverList.get(0);
	      	Properties p = (Properties)s.getServerProperties().clone();
	      	Session mailSession = Session.getInstance(p, s.getAuthenticator() );
	      	SendUtils.setSessionSMTPDriver(mailSession, true);

          // Prepare message
          SMTPMessage msg = new SMTPMessage(mailSession);
          // Recipients for schedule-removal notices, a separate list from add notices.
          Vector forwardList = c.getRemoveNotifyList();
          /*
          * SMTP requires that we use InternetAddress
          */
          if (forwardList != null && forwardList.size() > 0 && mailSession != null)
          {
            // The debug line also prints the whole recipient list.
            if (DEBUG) System.out.println("We've got a forward list homey!!!" + forwardList.toString());
            InternetAddress alist[] = new InternetAddress[forwardList.size()];
            // Build address list
            for (int z = 0; z < forwardList.size(); z++)
            {
              String a = forwardList.get(z).toString();
              if (DEBUG) System.out.println("Adding " + a + "to forward list");
              alist[z] = new InternetAddress(a);
            }

            // Lookup by moniker; the scheduled broadcast may no longer be in the schedule, but the
            // broadcast itself must still resolve for the mail to be built.
            BulkEmailBroadcast b = BulkEmailUtils.getBroadcast(null, m_sb.getMoniker());
            String userid = null;      
            String retAdd = null; 

				    String internalMessageFrom = null;

    				internalMessageFrom = System.getProperty("InternalMessageFrom");
    				if ((internalMessageFrom != null)&&(internalMessageFrom.length() != 0)&&(!internalMessageFrom.equals(""))) 
    				{  
      				userid = internalMessageFrom;
    				}
    				else
    				{      		
      				userid = System.getProperty("user.name", "admin");
    				}
    				if (internalMessageFrom == null)
    				{
      				retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", userid);
    				}
    				else
    				{
      				retAdd = internalMessageFrom.trim();
    				} 

    				if (DEBUG) System.out.println("InternalMessageFrom is :" + internalMessageFrom);
            if (DEBUG) System.out.println("In RemoteScheduler.removeScheduledBroadcast retAdd is: " + retAdd);


            try
            {
              // As in the add notice, there is no fallback when the sender fails to parse.
              InternetAddress from = new InternetAddress(retAdd);
              msg.setFrom(from);
              from.setPersonal(from.getPersonal(), "UTF-8"); 
						  Address[] a = new Address[1];
              a[0] = from;
              msg.setReplyTo(a);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
             
            // Subject comes from ScheduleRemovedSubject.txt with the broadcast name.
            String subject = BulkEmailUtils.formatMessage("ScheduleRemovedSubject.txt",b.getName());
            msg.setSubject(subject, "UTF-8");
            String content="<html>";
            content+=m_props.getProperty("EventDetails.html.txt");
            content+="<table border='1'>";
            content+=m_props.getProperty("Desc.html.txt")+escapeHtml(subject)+"</td></tr>";
            content+=m_props.getProperty("Etime.html.txt")+DateFormat.getInstance().format(new java.util.Date())+"</td></tr>";
            content+=m_props.getProperty("Server.html.txt")+ServerCore.m_host+":"+ServerCore.m_port+"</td></tr>";
            content+=m_props.getProperty("User.html.txt")+escapeHtml(m_user)+"</td></tr>";
            content+=m_props.getProperty("Broadcast.html.txt")+escapeHtml(b.getName())+"</td></tr>";
            content+=m_props.getProperty("Moniker.html.txt")+escapeHtml(b.getMoniker())+"</td></tr>";
            content+=m_props.getProperty("Stime.html.txt")+DateFormat.getInstance().format(new java.util.Date(m_sb.getStartTime()))+"</td></tr>";
            
            String r = null;
            // Same type to label mapping as the add notice: 1, 2, 3 give Daily, Weekly, Monthly,
            // any other value gives Once.
            switch(m_sb.getType())
            {
              case 1:r = m_props.getProperty("Daily.txt");break;
              case 2:r = m_props.getProperty("Weekly.txt");break;
              case 3:r = m_props.getProperty("Monthly.txt");break;
              default: r = m_props.getProperty("Once.txt");
            }
            content+=m_props.getProperty("Recurrence.html.txt")+r+"</td></tr>";
            content+=m_props.getProperty("Table.html.txt")+escapeHtml(m_sb.getTable()+"@"+m_sb.getProvider().getURI())+"</td></tr>";
            content+="</table>";
            content+="</html>";
            msg.setContent(content,"text/html;charset=UTF-8");
            // Sends to every address from the remove-notify list.
            Transport.send(msg, alist);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } //end run()

  } //end ScheduleRemoveNotifyThread()




 /**--------------Class FinishNotifyThread--------------------
    Handles the sending of broadcast notification emails
  */
  
  public class FinishNotifyThread extends Thread
  {
    /**
     * The job whose completion is announced; its log supplies the counts in the body.
     */
    BulkEmailJob m_job;

    /**
     * Starts the thread at once when the completion event is handled.
     */
    public FinishNotifyThread(BulkEmailJob job)
    {
      m_job=job;
      this.start();
    }

    public void run()
    {
      try
      {
        // Get the config
        BulkEmailServerConfig c = SupervisorThread.getConfig();
        if (c != null)
        { 
        	// Get the preview session
        	Session mailSession = BulkEmailUtils.getPreviewSession(c);

          // Prepare message
          SMTPMessage msg = new SMTPMessage(mailSession);
          // Recipients for finish notices.
          Vector forwardList = c.getFinishNotifyList();
          
          /*
          * SMTP requires that we use InternetAddress
          */
          if (forwardList != null && forwardList.size() > 0 && mailSession != null)
          {
            if (DEBUG) System.out.println("We've got a forward list homey!!!");
            InternetAddress alist[] = new InternetAddress[forwardList.size()];
            // Build address list
            for (int z = 0; z < forwardList.size(); z++)
            {
              String a = forwardList.get(z).toString();
              if (DEBUG) System.out.println("Adding " + a + "to forward list");
              alist[z] = new InternetAddress(a);
            }

            BulkEmailBroadcast b = m_job.getBroadcast();
            String userid = null;      
            String retAdd = null; 

						String internalMessageFrom = null;

    				internalMessageFrom = System.getProperty("InternalMessageFrom");
    				if ((internalMessageFrom != null)&&(internalMessageFrom.length() != 0)&&(!internalMessageFrom.equals(""))) 
    				{  
      				userid = internalMessageFrom;
    				}
    				else
    				{      		
      				userid = System.getProperty("user.name", "admin");
    				}
    				if (internalMessageFrom == null)
    				{
      				retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", userid);
    				}
    				else
    				{
      				retAdd = internalMessageFrom.trim();
    				} 

    				if (DEBUG) System.out.println("InternalMessageFrom is :" + internalMessageFrom);
    				
    				if (DEBUG) System.out.println("In ListenerMgr.FinishNotifyThread.run retAdd is : " + retAdd);

            try
            {
              InternetAddress from = null;
              try
              {
                // Same fallback as the start notice: on a parse failure the template is formatted
                // with "admin@localhost".
                from = new InternetAddress(retAdd);
              }
              catch (Exception e)
              {
                retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", "admin@localhost");
                from = new InternetAddress(retAdd);
              }

              msg.setFrom(from);
              from.setPersonal(from.getPersonal(), "UTF-8");
						  Address[] a = new Address[1];
              a[0] = from;
              msg.setReplyTo(a);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
             
            // Subject comes from BroadcastFinishSubject.txt with the broadcast name.
            String subject = BulkEmailUtils.formatMessage("BroadcastFinishSubject.txt",b.getName());
            msg.setSubject(subject, "UTF-8");
            
            String content="<html>";
            content+=m_props.getProperty("EventDetails.html.txt");
            content+="<table border='1'>";
            content+=m_props.getProperty("Desc.html.txt")+escapeHtml(subject)+"</td></tr>";
            content+=m_props.getProperty("Etime.html.txt")+DateFormat.getInstance().format(new java.util.Date())+"</td></tr>";
            content+=m_props.getProperty("Server.html.txt")+ServerCore.m_host+":"+ServerCore.m_port+"</td></tr>";
            content+=m_props.getProperty("User.html.txt")+escapeHtml(m_job.getUserId())+"</td></tr>";
            content+=m_props.getProperty("Broadcast.html.txt")+escapeHtml(b.getName())+"</td></tr>";
            content+=m_props.getProperty("Group.html.txt")+escapeHtml(b.getGroupPath())+"</td></tr>";
            content+=m_props.getProperty("Moniker.html.txt")+escapeHtml(b.getMoniker())+"</td></tr>";
            content+=m_props.getProperty("Subject.html.txt")+escapeHtml(b.getSubject())+"</td></tr>";
            content+=m_props.getProperty("From.html.txt")+escapeHtml(b.getFrom())+"</td></tr>";
            content+=m_props.getProperty("Stime.html.txt")+DateFormat.getInstance().format(new java.util.Date(m_job.getStartTime()))+"</td></tr>";
            content+=m_props.getProperty("Table.html.txt")+escapeHtml(b.getTable()+"@"+b.getProvider().getURI())+"</td></tr>";
            // Counts come from the job's log at the time this thread runs.
            content+=m_props.getProperty("Success.html.txt")+m_job.getLog().getSuccessCount()+"</td></tr>";
            // Failed is the failure count minus the excluded count, so 12 failures of which 5 were
            // excluded show as 7 failed and 5 excluded.
            content+=m_props.getProperty("Failed.html.txt")+(m_job.getLog().getFailureCount()-m_job.getLog().getExcludedCount())+"</td></tr>";
            content+=m_props.getProperty("Excluded.html.txt")+m_job.getLog().getExcludedCount()+"</td></tr>";
            content+="</table>";
            
            try {
            				// The log file sits in the log directory under the broadcast's moniker
            				// plus ".log"; for moniker "B42" that is B42.log.
            				File logDir = BulkEmailUtils.getLogDir();
            				File logFile = new File(BulkEmailUtils.joinPath(logDir.getAbsolutePath(),b.getMoniker() + ".log"));
                        	// Read as UTF-8 text; a missing or unreadable file is caught below,
                        	// and the mail goes out without the log section.
                        	String logText = BulkEmailUtils.getStreamString(new FileInputStream(logFile), "UTF-8");
                        	if(logText!=null) {
                            	content+=m_props.getProperty("BroadcastLog.html.txt");
                            	// The log is escaped, so any markup in it shows as text in the
                            	// mail.
                            	content+=escapeHtml(logText);
                        	}
            } catch (Exception e) { 
            			e.printStackTrace();
            		}
            // The closing tag is added whether or not the log section was appended.
            content+="</html>";
            msg.setContent(content,"text/html;charset=UTF-8");
            // Sends to every address from the finish-notify list.
            Transport.send(msg, alist);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } //end run()

  } //end FinishNotifyThread()


 /**--------------Class CancelNotifyThread--------------------
    Handles the sending of broadcast notification emails
  */
  
  public class CancelNotifyThread extends Thread
  {
    /**
     * The cancelled job; its log supplies the counts in the body.
     */
    BulkEmailJob m_job;
    String m_user;
    

    public CancelNotifyThread(String user, BulkEmailJob job)
    {
      // Starts the thread at once when the cancel event is handled.
      m_job=job;
      this.start();
    }

    public void run()
    {
      try
      {
        // Get the config
        BulkEmailServerConfig c = SupervisorThread.getConfig();
        if (c != null)
        { 
        	// Get the preview session
        	Session mailSession = BulkEmailUtils.getPreviewSession(c);

          // Prepare message
          SMTPMessage msg = new SMTPMessage(mailSession);
          // Recipients for cancel notices, a separate list from finish notices.
          Vector forwardList = c.getCancelNotifyList();
          
          /*
          * SMTP requires that we use InternetAddress
          */
          if (forwardList != null && forwardList.size() > 0 && mailSession != null)
          {
            if (DEBUG) System.out.println("We've got a forward list homey!!!");
            InternetAddress alist[] = new InternetAddress[forwardList.size()];
            // Build address list
            for (int z = 0; z < forwardList.size(); z++)
            {
              String a = forwardList.get(z).toString();
              if (DEBUG) System.out.println("Adding " + a + "to forward list");
              alist[z] = new InternetAddress(a);
            }

            BulkEmailBroadcast b = m_job.getBroadcast();
            String userid = null;      
            String retAdd = null; 

						String internalMessageFrom = null;

    				internalMessageFrom = System.getProperty("InternalMessageFrom");
    				if ((internalMessageFrom != null)&&(internalMessageFrom.length() != 0)&&(!internalMessageFrom.equals(""))) 
    				{  
      				userid = internalMessageFrom;
    				}
    				else
    				{      		
      				userid = System.getProperty("user.name", "admin");
    				}
    				if (internalMessageFrom == null)
    				{
      				retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", userid);
    				}
    				else
    				{
      				retAdd = internalMessageFrom.trim();
    				} 

    				if (DEBUG) System.out.println("InternalMessageFrom is :" + internalMessageFrom);
						if (DEBUG) System.out.println("In ListenerMgr.CancelNotifyThread.run retAdd is : " + retAdd);

            try
            {
              InternetAddress from = null;
              try
              {
                from = new InternetAddress(retAdd);
              }
              catch (Exception e)
              {
                // Same "admin@localhost" fallback as the start and finish notices.
                retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", "admin@localhost");
                from = new InternetAddress(retAdd);
              }
              msg.setFrom(from); 
              from.setPersonal(from.getPersonal(), "UTF-8");
						  Address[] a = new Address[1];
              a[0] = from;
              msg.setReplyTo(a);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
             
            // Subject comes from BroadcastCancelledSubject.txt with the broadcast name.
            String subject = BulkEmailUtils.formatMessage("BroadcastCancelledSubject.txt",b.getName());
            msg.setSubject(subject, "UTF-8");
            String content="<html>";
            content+=m_props.getProperty("EventDetails.html.txt");
            content+="<table border='1'>";
            content+=m_props.getProperty("Desc.html.txt")+escapeHtml(subject)+"</td></tr>";
            content+=m_props.getProperty("Etime.html.txt")+DateFormat.getInstance().format(new java.util.Date())+"</td></tr>";
            content+=m_props.getProperty("Server.html.txt")+ServerCore.m_host+":"+ServerCore.m_port+"</td></tr>";
            // The user shown is the job's owner from getUserId.
            content+=m_props.getProperty("User.html.txt")+escapeHtml(m_job.getUserId())+"</td></tr>";
            content+=m_props.getProperty("Broadcast.html.txt")+escapeHtml(b.getName())+"</td></tr>";
            content+=m_props.getProperty("Group.html.txt")+escapeHtml(b.getGroupPath())+"</td></tr>";
            content+=m_props.getProperty("Moniker.html.txt")+escapeHtml(b.getMoniker())+"</td></tr>";
            content+=m_props.getProperty("Subject.html.txt")+escapeHtml(b.getSubject())+"</td></tr>";
            content+=m_props.getProperty("From.html.txt")+escapeHtml(b.getFrom())+"</td></tr>";
            // Unlike the finish notice, no start time row is included before the table row.
            content+=m_props.getProperty("Table.html.txt")+escapeHtml(b.getTable()+"@"+b.getProvider().getURI())+"</td></tr>";
            content+=m_props.getProperty("Success.html.txt")+m_job.getLog().getSuccessCount()+"</td></tr>";
            // Same derivation as the finish notice: failures minus excluded.
            content+=m_props.getProperty("Failed.html.txt")+(m_job.getLog().getFailureCount()-m_job.getLog().getExcludedCount())+"</td></tr>";
            content+=m_props.getProperty("Excluded.html.txt")+m_job.getLog().getExcludedCount()+"</td></tr>";
            content+="</table>";
            try {
            				File logDir = BulkEmailUtils.getLogDir();
            				// Same log file lookup as the finish notice, by moniker plus ".log".
            				File logFile = new File(BulkEmailUtils.joinPath(logDir.getAbsolutePath(),b.getMoniker() + ".log"));
                        	String logText = BulkEmailUtils.getStreamString(new FileInputStream(logFile), "UTF-8");
                        	if(logText!=null) {
                            	content+=m_props.getProperty("BroadcastLog.html.txt");
                            	content+=escapeHtml(logText);
                        	}
            } catch (Exception e) { 
            			e.printStackTrace();
            		}
            content+="</html>";
	          msg.setContent(content,"text/html;charset=UTF-8");
            // Sends to every address from the cancel-notify list.
            Transport.send(msg, alist);
            
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } //end run()

  } //end CancelNotifyThread()



	/**
	 * Holds the user and scheduled broadcast until the queue thread passes them to
	 * fireOnScheduleAddImmediate.
	 */
	private class OnScheduleAddEvent
	{
		protected ScheduledBroadcast m_broadcast;
		protected String m_user;

		public OnScheduleAddEvent(String user, ScheduledBroadcast b)
		{
			m_broadcast = b;
			m_user = user;
		}
	}

	/**
	 * Both a queued event and a thread: the constructor starts run(), which sends a test e-mail to
	 * m_user, and the same object is then handled by the queue loop.
	 */
	private class OnTestNotifyEvent extends Thread
	{
		protected ScheduledBroadcast m_broadcast;
		protected String m_user;
    /**
     * One-slot recipient array filled with the parsed user address in run().
     */
    InternetAddress alist[] = new InternetAddress[1];


		/**
		 * Only the user is set; m_broadcast stays null.
		 */
		public OnTestNotifyEvent(String user)
		{
			m_user = user;
      // The thread starts before the object is queued, so the e-mail may go out before listeners
      // are told.
      this.start();
		}
		
		/**
		 * Unlike the notification classes, there is no outer catch here, so an unchecked exception
		 * ends this thread uncaught.
		 */
		public void run()
		{
      // Get the config
      BulkEmailServerConfig c = SupervisorThread.getConfig();
      // No configuration means no test mail.
      if (c != null)
      {
        // Get the preview session
				Session mailSession = BulkEmailUtils.getPreviewSession(c);
      	SMTPMessage msg = new SMTPMessage(mailSession);
      	String userid = null;      
       	String retAdd = null; 
        String internalMessageFrom = null;

    		// Same sender resolution as the notification threads: InternalMessageFrom when set,
    		// otherwise the EmailFrom.txt template with the account name.
    		internalMessageFrom = System.getProperty("InternalMessageFrom");
    		if ((internalMessageFrom != null)&&(internalMessageFrom.length() != 0)&&(!internalMessageFrom.equals(""))) 
    		{  
      		userid = internalMessageFrom;
    		}
    		else
    		{      		
      		userid = System.getProperty("user.name", "admin");
    		}
    		if (internalMessageFrom == null)
    		{
      		retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", userid);
    		}
    		else
    		{
      		retAdd = internalMessageFrom.trim();
    		} 
      	InternetAddress from = null;
      	try
      	{
        	from = new InternetAddress(retAdd);
      	}
      	catch (Exception e)
      	{
        	// On a parse failure, the template formatted with "admin@localhost" is tried; a second
        	// failure is printed and from stays null.
        	retAdd = BulkEmailUtils.formatMessage("EmailFrom.txt", "admin@localhost");
      		try
      		{
        		from = new InternetAddress(retAdd);
      		}
      		catch (AddressException e1)
      		{
						e1.printStackTrace();
      		}   
      	}
				InternetAddress to = null;
      	try
      	{
					// The user string itself is the recipient address.
					to = new InternetAddress(m_user);
      	}
      	catch (AddressException e)
      	{
					e.printStackTrace();
      	}
				alist[0] = to;
				Address[] a = new Address[1];
      	// Reply-to is the same sender as From.
      	a[0] = from;
	
      	try {
				msg.setFrom(from);
				msg.setReplyTo(a);
				// Body and subject both come from the templates, with no event data filled in.
				msg.setContent(m_props.getProperty("TestMessage.html.txt"), "text/html;charset=UTF-8");
				msg.setSubject(m_props.getProperty("TestMessageSubject.txt"), "UTF-8");
				if (DEBUG) System.out.println("In ListenerMgr.OnTestNotifyEvent - about to send email here ");
				// Sends to the single address in alist.
				Transport.send(msg, alist);
      	} 
      	catch (SendFailedException sfe) {
      		// A rejected recipient or other send failure is printed and the thread ends.
      		sfe.printStackTrace();
      	} catch (MessagingException e1) {
      		e1.printStackTrace();
      	}
			}
		}
	}

	/**
	 * Holds the user and scheduled broadcast for fireOnScheduleRemoveImmediate.
	 */
	private class OnScheduleRemoveEvent
	{
		protected ScheduledBroadcast m_broadcast;
		protected String m_user;

		public OnScheduleRemoveEvent(String user, ScheduledBroadcast b)
		{
			m_broadcast = b;
			m_user = user;
		}

	}

	/**
	 * Carries the created broadcast to the queue thread.
	 */
	private class OnBroadcastCreateEvent
	{
		protected BulkEmailBroadcast m_broadcast;

		public OnBroadcastCreateEvent(BulkEmailBroadcast b)
		{
			m_broadcast = b;
		}

	}


	/**
	 * Carries the reason text and parameter set as posted.
	 */
	private class OnServerNotifyEvent
	{
		String m_reason;
		Properties m_parms;

		public OnServerNotifyEvent(String reason, Properties parms)
		{
			m_reason = reason;
			m_parms = parms;
		}

	}

	/**
	 * Carries the removed broadcast to the queue thread.
	 */
	private class OnBroadcastRemoveEvent
	{
		protected BulkEmailBroadcast m_broadcast;

		public OnBroadcastRemoveEvent(BulkEmailBroadcast b)
		{
			m_broadcast = b;
		}

	}

	/**
	 * Carries the updated broadcast to the queue thread.
	 */
	private class OnBroadcastUpdateEvent
	{
		protected BulkEmailBroadcast m_broadcast;

		public OnBroadcastUpdateEvent(BulkEmailBroadcast b)
		{
			m_broadcast = b;
		}

	}

	/**
	 * Carries the completed job; its mode decides whether a finish e-mail is sent.
	 */
	private class OnJobCompleteEvent
	{
		protected BulkEmailJob m_job;

		public OnJobCompleteEvent(BulkEmailJob j)
		{
			m_job = j;
		}

	}

	/**
	 * Carries the job being executed; its mode decides whether a start e-mail is sent.
	 */
	private class OnJobExecuteEvent
	{
		protected BulkEmailJob m_job;

		public OnJobExecuteEvent(BulkEmailJob j)
		{
			m_job = j;
		}
	}

	/**
	 * Carries the previewed job to the queue thread.
	 */
	private class OnJobPreviewEvent
	{
		protected BulkEmailJob m_job;

		public OnJobPreviewEvent(BulkEmailJob j)
		{
			m_job = j;
		}
	}

	/**
	 * Carries the queued job to the queue thread.
	 */
	private class OnJobQueueEvent
	{
		protected BulkEmailJob m_job;

		public OnJobQueueEvent(BulkEmailJob j)
		{
			m_job = j;
		}
	}

	/**
	 * Carries the cancelled job and the user who cancelled it.
	 */
	private class OnJobCancelEvent
	{
		protected BulkEmailJob m_job;
		protected String m_user;

		public OnJobCancelEvent(String user, BulkEmailJob j)
		{
			m_user = user;
			m_job = j;
		}
	}

	/**
	 * Carries the server thread to add to the registry.
	 */
	private class OnStartThreadEvent
	{
		protected BulkEmailServerThread m_thread;

		public OnStartThreadEvent(BulkEmailServerThread thread)
		{
			m_thread = thread;
		}
	}

	/**
	 * Carries the server thread whose id and host select registry entries to remove.
	 */
	private class OnFinishThreadEvent
	{
		protected BulkEmailServerThread m_thread;

		public OnFinishThreadEvent(BulkEmailServerThread thread)
		{
			m_thread = thread;
		}
	}

	/**
	 * Carries the user and broadcast for a lock event.
	 */
	private class OnBroadcastLockEvent
	{
		protected BulkEmailBroadcast m_broadcast;
		protected String m_user;

		public OnBroadcastLockEvent(String user, BulkEmailBroadcast b)
		{
			m_user = user;
			m_broadcast = b;
		}
	}

	/**
	 * Carries the user and broadcast for an unlock event.
	 */
	private class OnBroadcastUnLockEvent
	{
		protected BulkEmailBroadcast m_broadcast;
		protected String m_user;

		public OnBroadcastUnLockEvent(String user, BulkEmailBroadcast b)
		{
			m_user = user;
			m_broadcast = b;
		}
	}

	/**
	 * Carries the old group, new group and moved broadcast.
	 */
	private class OnBroadcastMoveEvent
	{
		protected BulkEmailBroadcast m_broadcast;
		protected BulkEmailBroadcastGroup m_old;
		protected BulkEmailBroadcastGroup m_new;

		public OnBroadcastMoveEvent(BulkEmailBroadcastGroup o, BulkEmailBroadcastGroup n, BulkEmailBroadcast b)
		{
			m_old = o;
			m_new = n;
			m_broadcast = b;
		}
	}

	/**
	 * Carries connection info for a start event.
	 */
	private class OnConnectionStartEvent
	{
		protected BulkEmailServerConnectionInfo m_info;

		public OnConnectionStartEvent(BulkEmailServerConnectionInfo info)
		{
			m_info = info;
		}
	}

	/**
	 * Carries connection info for a stop event.
	 */
	private class OnConnectionStopEvent
	{
		protected BulkEmailServerConnectionInfo m_info;

		public OnConnectionStopEvent(BulkEmailServerConnectionInfo info)
		{
			m_info = info;
		}
	}

	/**
	 * Carries only the user for a scheduling update.
	 */
	private class OnSchedulingUpdateEvent
	{
		protected String m_user;

		public OnSchedulingUpdateEvent(String user)
		{
			m_user = user;
		}
	}

	/**
	 * Carries the user and created group.
	 */
	private class OnGroupCreateEvent
	{
		protected String m_user;
		protected BulkEmailBroadcastGroup m_group;

		public OnGroupCreateEvent(String user, BulkEmailBroadcastGroup group)
		{
			m_user = user;
			m_group = group;
		}
	}
	/**
	 * Carries the user and removed group.
	 */
	private class OnGroupRemoveEvent
	{
		protected String m_user;
		protected BulkEmailBroadcastGroup m_group;

		public OnGroupRemoveEvent(String user, BulkEmailBroadcastGroup group)
		{
			m_user = user;
			m_group = group;
		}
	}
	/**
	 * Carries the user and the old and new groups of a move.
	 */
	private class OnGroupMoveEvent
	{
		protected String m_user;
		protected BulkEmailBroadcastGroup m_old;
		protected BulkEmailBroadcastGroup m_new;

		public OnGroupMoveEvent(String user, BulkEmailBroadcastGroup old, BulkEmailBroadcastGroup n)
		{
			m_user = user;
			m_old = old;
			m_new = n;
		}
	}
	/**
	 * Carries the user and the two groups given to fireOnGroupRename.
	 */
	private class OnGroupRenameEvent
	{
		protected String m_user;
		protected BulkEmailBroadcastGroup m_old;
		protected BulkEmailBroadcastGroup m_new;

		public OnGroupRenameEvent(String user, BulkEmailBroadcastGroup old, BulkEmailBroadcastGroup n)
		{
			m_user = user;
			m_old = old;
			m_new = n;
		}
	}

	/**
	 * Has no fields; the run loop checks only its class and then calls fireOnServerPropertyUpdate.
	 */
	private class OnServerPropertyUpdateEvent
	{
		public OnServerPropertyUpdateEvent()
		{
		}
	}
}
