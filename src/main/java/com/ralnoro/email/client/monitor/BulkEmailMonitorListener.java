/*
 * An RMI-exported callback object that receives server, worker-thread and lock events and mirrors
 * them into the monitor's window. Most handlers re-read the event text area from the monitor,
 * append a timestamped line built by EmailServerClientUtils.formatMessage from a message key and
 * arguments, and then ask the monitor's tabber or main panel to refresh the affected view. The
 * only state it holds is the monitor passed to the constructor and the cached text area, which
 * each logging handler overwrites before use. Many handlers catch any exception and print its
 * stack trace, so a failing view update is not thrown out of the callback. A static recursive
 * directory-delete helper is also included.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerThread;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.swing.JTextArea;

/**
 * This class gets notifications about server status
 * 
 */
public class BulkEmailMonitorListener extends UnicastRemoteObject implements
		BulkEmailServerListener, BulkEmailServerThreadListener, BroadcastLockListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Set once by the constructor; every handler reaches the UI and the server interface through
	 * it.
	 */
	BulkEmailMonitor monitor;
	/**
	 * Reassigned from the monitor at the start of each logging handler, so a replaced or absent
	 * area is picked up. When it is null the log line is skipped, but the tab and panel refreshes
	 * that follow still run.
	 */
	JTextArea eventTextArea;

	/**
	 * A pause that arrives after the monitor has stopped is ignored completely, including its log
	 * line.
	 */
	public void onPause(String user) {
		eventTextArea = monitor.getEventTextArea();		
		if (!monitor.isStopped()) {
			monitor.pausePressed();
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				// Appending rewrites the whole text through setText, so each event copies all
				// earlier log text along with the new line.
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils
								.formatMessage("Paused.txt", ts.toString(),
										user));
			}
		}
	}

	/**
	 * Unlike onPause, this resumes with no check of the stopped state.
	 */
	public void onResume(String user) {
		eventTextArea = monitor.getEventTextArea();		
		monitor.resumePressed();
		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			eventTextArea.setText(eventTextArea.getText()
					+ EmailServerClientUtils.formatMessage("Resumed.txt", ts
							.toString(), user));
		}
	}

	/**
	 * The text area is read only after monitor.onStop has run, so the log goes to whatever area
	 * the monitor holds once stopping has been handled.
	 */
	public void onStop(String user) {
		monitor.onStop();
		eventTextArea = monitor.getEventTextArea();		

		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			eventTextArea.setText(eventTextArea.getText()
					+ EmailServerClientUtils.formatMessage("Stopped.txt", ts
							.toString(), user));
		}
	}

	/**
	 * This method is called when a broadcast starts processing
	 * 
	 * @param job
	 */
	 public void onJobExecute(BulkEmailJob job)
	  {
		// Marking the status line as running and calling resumePressed makes a job start clear any
		// paused display state before the start is logged.
		eventTextArea = monitor.getEventTextArea();		
	    monitor.getStatusLine().setRunning(true);
	    monitor.resumePressed();

	    if (eventTextArea != null) {
	      monitor.setButtonStates();
	      java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());

	      // The message key follows the server's send mode: simulate mode gives
	      // StartingSimulateExecution.txt and any other mode gives StartingExecution.txt. Both
	      // take the timestamp, broadcast name and moniker.
	      if (monitor.getServerConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
	        eventTextArea.setText(eventTextArea.getText() + 
	          EmailServerClientUtils.formatMessage("StartingSimulateExecution.txt", ts.toString(), job.getBroadcast().getName(), job.getBroadcast().getMoniker()));
	      }
	      else {
	        eventTextArea.setText(eventTextArea.getText() + 
	          EmailServerClientUtils.formatMessage("StartingExecution.txt", ts.toString(), job.getBroadcast().getName(), job.getBroadcast().getMoniker()));
	      }
	    }

	    // The log and job tabs refresh, then the broadcast's entry is updated under its own group
	    // path.
	    monitor.getTabber().refreshServerLogTab();
	    monitor.getTabber().refreshJobTab();
	    monitor.getMainPanel().updateBroadcast(job.getBroadcast()
				.getGroupPath(), job.getBroadcast());
	  }

	public void onJobComplete(BulkEmailJob job) {
		eventTextArea = monitor.getEventTextArea();		
		// Completion clears the running flag whatever the job's mode, so previews and executions
		// both end it here.
		monitor.getStatusLine().setRunning(false);
		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			// Three-way key choice: EXECUTE in simulate mode gives FinishedSimulateExecution.txt,
			// EXECUTE in any other send mode gives FinishedExecution.txt, and any other job mode
			// gives FinishedPreview.txt.
			if (job.getMode() == BulkEmailConstants.EXECUTE) {
				if (monitor.getServerConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
					eventTextArea.setText(eventTextArea.getText() + 
							EmailServerClientUtils.formatMessage("FinishedSimulateExecution.txt",ts.toString(), 
							job.getBroadcast().getName(),job.getBroadcast().getMoniker()));
				} else {
					eventTextArea.setText(eventTextArea.getText() + 
							EmailServerClientUtils.formatMessage("FinishedExecution.txt",ts.toString(), 
							job.getBroadcast().getName(),job.getBroadcast().getMoniker()));
				}
			} else {
				eventTextArea.setText(eventTextArea.getText() + EmailServerClientUtils
					.formatMessage("FinishedPreview.txt", ts.toString(), job.getBroadcast().getName(), 
					job.getBroadcast().getMoniker()));
			}
		}
		monitor.getTabber().refreshServerLogTab();
		monitor.getTabber().refreshJobTab();
		// threadRefresh runs here and on cancel but not on job start, where thread changes arrive
		// through onStartThread.
		monitor.threadRefresh();
		monitor.getMainPanel().updateBroadcast(job.getBroadcast()
				.getGroupPath(), job.getBroadcast());
	}

	/**
	 * Cancellation does not touch the status line's running flag. The message takes the cancelling
	 * user as a fifth argument after the name and moniker.
	 */
	public void onJobCancel(String user, BulkEmailJob job) {
		eventTextArea = monitor.getEventTextArea();
		monitor.setButtonStates();
		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			eventTextArea.setText(eventTextArea.getText() + 
					EmailServerClientUtils.formatMessage("Cancelled.txt", ts.toString(), 
						job.getBroadcast().getName(), job.getBroadcast().getMoniker(), user)
			);
		}
		monitor.getTabber().refreshJobTab();
		monitor.getTabber().refreshServerLogTab();
		monitor.threadRefresh();
		monitor.getMainPanel().updateBroadcast(job.getBroadcast().getGroupPath(),
												job.getBroadcast());
	}

	/**
	 * Queuing only logs and refreshes the job tab. It uses the same mode and send-mode choice as
	 * completion, with the Queued message keys.
	 */
	public void onJobQueue(BulkEmailJob job) {
		eventTextArea = monitor.getEventTextArea();		

		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			if (job.getMode() == BulkEmailConstants.EXECUTE) {
				if (monitor.getServerConfig().getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
					eventTextArea.setText(eventTextArea.getText() + EmailServerClientUtils
					.formatMessage("QueuedSimulateExecution.txt", ts.toString(), job
					.getBroadcast().getName(), job.getBroadcast().getMoniker()));
				} else {
					eventTextArea.setText(eventTextArea.getText() + EmailServerClientUtils
					.formatMessage("QueuedExecution.txt", ts.toString(), job
					.getBroadcast().getName(), job.getBroadcast().getMoniker()));
				}
			} else 
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage("QueuedPreview.txt",
								ts.toString(), job.getBroadcast().getName(), job
										.getBroadcast().getMoniker()));
		}
		monitor.getTabber().refreshJobTab();
	}

	/**
	 * A preview start sets the running flag like an execution does, but it does not call
	 * resumePressed or change button states.
	 */
	public void onJobPreview(BulkEmailJob job) {
		eventTextArea = monitor.getEventTextArea();		
		monitor.getStatusLine().setRunning(true);
		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			eventTextArea.setText(eventTextArea.getText()
					+ EmailServerClientUtils.formatMessage("StartingPreview.txt",
							ts.toString(), job.getBroadcast().getName(), job
									.getBroadcast().getMoniker()));
		}
		monitor.getTabber().refreshServerLogTab();
		monitor.getTabber().refreshJobTab();

	}

	/**
	 * The logged path is the group path, a backslash and the name. Here the separator depends on
	 * broadcast.getGroup() being non-null, while create and update test whether the path length is
	 * not 1.
	 */
	public void onBroadcastRemove(BulkEmailBroadcast broadcast) {
		eventTextArea = monitor.getEventTextArea();		

		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			eventTextArea.setText(eventTextArea.getText()
					+ EmailServerClientUtils.formatMessage(
							"BroadcastRemoved.txt", ts.toString(), broadcast
									.getGroupPath()
									+ ((broadcast.getGroup() != null ? "\\" : ""))
									+ broadcast.getName(), broadcast
									.getLastModifiedUser()));
		}

		// The panel change is wrapped so an exception there is printed instead of leaving this
		// callback.
		try {
			monitor.getMainPanel().removeBroadcast(broadcast.getGroupPath(),
					broadcast);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	public void onBroadcastCreate(BulkEmailBroadcast broadcast) {
		eventTextArea = monitor.getEventTextArea();		

		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			// Separator example: group path "\Sales" (length 6) and name "Promo" give
			// "\Sales\Promo". A one-character path such as "\" gives "\Promo" with no doubled
			// backslash.
			eventTextArea.setText(eventTextArea.getText()
					+ EmailServerClientUtils
							.formatMessage("BroadcastCreated.txt", ts.toString(),
									broadcast.getGroupPath()
											+ ((broadcast.getGroupPath()
													.length() != 1 ? "\\" : ""))
											+ broadcast.getName(), broadcast
											.getCreatedUser()));
		}
		try {
			monitor.getMainPanel().addBroadcast(broadcast.getGroupPath(),
					broadcast);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	public void onBroadcastUpdate(BulkEmailBroadcast broadcast) {
		eventTextArea = monitor.getEventTextArea();		
		if (eventTextArea != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(System
					.currentTimeMillis());
			eventTextArea.setText(eventTextArea.getText()
					+ EmailServerClientUtils.formatMessage(
							"BroadcastUpdated.txt", ts.toString(), broadcast
									.getGroupPath()
									+ ((broadcast.getGroupPath().length() != 1 ? "\\"
											: "")) + broadcast.getName(),
							broadcast.getLastModifiedUser()));
		}
		try {
			monitor.getMainPanel().updateBroadcast(broadcast.getGroupPath(),
					broadcast);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * The thread event is forwarded only while the monitor has a server interface, otherwise it is
	 * dropped.
	 */
	public void onStartThread(final BulkEmailServerThread thread) {
		if (monitor.getServerInterface() != null) {
			monitor.threadStarted(thread);
		}
	}

	public void onFinishThread(final BulkEmailServerThread thread) 
	{
		if (monitor.getServerInterface() != null)
			monitor.threadFinished(thread);
	}

	/**
	 * The UnicastRemoteObject constructor throws RemoteException if the export fails, which is why
	 * this constructor declares it.
	 */
	public BulkEmailMonitorListener(BulkEmailMonitor m) throws RemoteException {
		// This will export the object
		super();
		monitor = m;
	}

	public void onGroupRemove(String user, final BulkEmailBroadcastGroup group) {
		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				// A null group is logged as "\" rather than failing on getGroupPath.
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"BroadcastGroupRemoved.txt", ts.toString(),
								(group == null ? "\\" : group.getGroupPath()),
								user));
			}
			// The refresh receives the removed group itself, which may be null.
			monitor.getMainPanel().refreshBroadcastGroups(group);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onGroupCreate(String user, final BulkEmailBroadcastGroup group) {
		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"BroadcastGroupCreated.txt", ts.toString(),
								(group == null ? "\\" : group.getGroupPath()),
								user));
			}
			monitor.getMainPanel().refreshBroadcastGroups(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onGroupMove(String user, final BulkEmailBroadcastGroup s,
			final BulkEmailBroadcastGroup d) throws RemoteException {
		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				// The log names the destination group d, but the refresh below is given the source
				// group s.
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"BroadcastGroupUpdated.txt", ts.toString(),
								(d == null ? "\\" : d.getGroupPath()), user));
			}
			monitor.getMainPanel().refreshBroadcastGroups(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onGroupRename(String user, final BulkEmailBroadcastGroup parent,
			final BulkEmailBroadcastGroup g) throws RemoteException {
		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				// The log names the renamed group g, but the refresh is given its parent.
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"BroadcastGroupUpdated.txt", ts.toString(),
								(g == null ? "\\" : g.getGroupPath()), user));
			}
			monitor.getMainPanel().refreshBroadcastGroups(parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast c)
			throws RemoteException {

		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				eventTextArea
						.setText(eventTextArea.getText()
								+ EmailServerClientUtils.formatMessage(
										"BroadcastMoved.txt", ts.toString(), c
												.getName(), (newgroup == null ? "\\"
												: newgroup.getGroupPath()), c
												.getLastModifiedUser()));
			}

			// The broadcast is removed from the old group and then added to the new one. A null
			// group passes a null path. If the removal throws, the add is skipped and the
			// exception is printed.
			monitor.getMainPanel().removeBroadcast(
					(oldgroup != null ? oldgroup.getGroupPath() : null), c);
			monitor.getMainPanel().addBroadcast(
					(newgroup != null ? newgroup.getGroupPath() : null), c);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes all files and subdirectories under the directory, then the
	 * directory itself. Failed deletions are ignored.
	 */
	public static void deleteDirectory(File directory) throws java.io.IOException {
		// listFiles returns null when the path is not a readable directory. In that case only the
		// final delete of the path itself is attempted.
		File[] files = directory.listFiles();
		// The labelled block with a do-while and break works as an index loop: an empty array
		// breaks at once, and otherwise each entry is handled until i reaches files.length.
		If: if (files != null) {
			int i = 0;

			do {
				if (i >= files.length)
					break If;
				// Subdirectories are emptied by recursion before their own delete, since a
				// directory can only be deleted once it is empty. The boolean results of delete
				// are discarded.
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
				i++;
			} while (true);
		}
		// Runs last, after the contents are gone. For a directory whose children could not all be
		// deleted, this delete also has no effect.
		directory.delete();
	}

	public void onBroadcastLock(String user, BulkEmailBroadcast c)
			throws RemoteException {
		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				// The lock message names c.getLockedUser() from the broadcast, not the user
				// parameter, whereas the unlock message uses the parameter.
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"BroadcastLocked.txt", ts.toString(), c
										.getName(), c.getLockedUser()));
			}

			// Lock events check for a missing main panel before updating, unlike the broadcast
			// create, update and remove handlers.
			StudioPanel mainPanel = monitor.getMainPanel();
			if (mainPanel != null)
				mainPanel.updateBroadcast(c.getGroupPath(), c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBroadcastUnLock(String user, BulkEmailBroadcast c)
			throws RemoteException {

		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"BroadcastUnlocked.txt", ts.toString(), c
										.getName(), user));
			}

			StudioPanel mainPanel = monitor.getMainPanel();
			if (mainPanel != null)
				mainPanel.updateBroadcast(c.getGroupPath(), c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSummaryUpdate(String user, EmailSummaryView v)
			throws RemoteException {
		// Summary view changes are only logged; no view is refreshed.
		try {
			eventTextArea = monitor.getEventTextArea();
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"ViewUpdated.txt", ts.toString(), v
										.getPrintableName(), user));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConnectionStart(BulkEmailServerConnectionInfo c)
			throws RemoteException {
		try {
			// Connection start and stop only refresh the user list, with no log line.
			StudioPanel mainPanel = monitor.getMainPanel();
			if (mainPanel != null)
				mainPanel.usersRefresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConnectionStop(BulkEmailServerConnectionInfo c)
			throws RemoteException {
		try {
			StudioPanel mainPanel = monitor.getMainPanel();
			if (mainPanel != null)
				mainPanel.usersRefresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSchedulingUpdate(String user) throws RemoteException {
		// A scheduling change only reloads the job tab, with nothing logged.
		monitor.getTabber().refreshJobTab();
	}

	public void onServerPropertyUpdate() throws RemoteException {
		// Boolean.getBoolean reads the JVM system property sem.debug and is true only when it
		// equals "true", ignoring case.
		if (Boolean.getBoolean("sem.debug"))
			System.out.println("Got OnServerPropertyUpdate Event");
		// Cached server properties are reset against the monitor's emailServer, so later reads
		// fetch the updated values.
		com.ralnoro.email.rmi.ServerProperties.reset( monitor.emailServer);
	}

	public void onSchedulingAdd(String user, ScheduledBroadcast sb)
			throws RemoteException {

		try {
			eventTextArea = monitor.getEventTextArea();			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				// The broadcast is fetched over the server interface only to obtain its name, and
				// only when there is a text area to log to. Any exception from the lookup, or a
				// null result, is caught and printed, and no line is written.
				BulkEmailBroadcast b = monitor.getServerInterface().getBroadcast(
						sb.getMoniker());
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(
								"ScheduleAdd.txt", ts.toString(), b.getName(),
								user));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSchedulingRemove(String user, ScheduledBroadcast sb)
			throws RemoteException {

		try {
			eventTextArea = monitor.getEventTextArea();
			
			if (eventTextArea != null) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());

				BulkEmailBroadcast b = monitor.getServerInterface().getBroadcast(
						sb.getMoniker());

				eventTextArea
						.setText(eventTextArea.getText()
								+ EmailServerClientUtils.formatMessage(
										"ScheduleRemove.txt", ts.toString(), b
												.getName(), user));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reason is matched by substring, so one reason string can trigger several of the blocks
	 * below, in order. Nothing here is caught, so an exception from any refresh is thrown back to
	 * the caller.
	 */
	public void onServerNotify(String reason, Properties p)
			throws RemoteException {

		eventTextArea = monitor.getEventTextArea();
		
		if (reason.indexOf("SasJob") != -1)
			monitor.getMainPanel().refreshSASTab();
		// The Properties map carries the event payload: the RemoteFile under "Resource", plus
		// optional "User" and "Action" strings.
		if ((reason.indexOf("ResEditLockAcquired") != -1)
				|| (reason.indexOf("ResEditLockReleased") != -1)
				|| (reason.indexOf("ResUpdate") != -1)
				|| (reason.indexOf("ResPropUpdate") != -1)) {
			com.ralnoro.email.rmi.RemoteFile rf = (com.ralnoro.email.rmi.RemoteFile) p
					.get("Resource");
			String user = p.getProperty("User", null);
			String action = p.getProperty("Action", null);
			// A missing action becomes empty so the equalsIgnoreCase checks below cannot fail on
			// null.
			if (action == null)
				action = "";
			if ((rf != null) && (user != null) && (eventTextArea != null)) {
				// Later checks override earlier ones: the key starts as updated, the lock reasons
				// then replace it, and the actions Remove, Create or Rename win over both. For
				// example, ResEditLockAcquired with Action "Rename" yields ResourceRenamed.txt.
				String key = "ResourceUpdated.txt";
				if (reason.indexOf("ResEditLockAcquired") != -1)
					key = "ResourceLocked.txt";
				if (reason.indexOf("ResEditLockReleased") != -1)
					key = "ResourceUnlocked.txt";
				if (action.equalsIgnoreCase("Remove"))
					key = "ResourceRemoved.txt";
				if (action.equalsIgnoreCase("Create"))
					key = "ResourceCreated.txt";
				if (action.equalsIgnoreCase("Rename"))
					key = "ResourceRenamed.txt";
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(key, ts
								.toString(), rf.getResourcePath(), user));
			}
			// The resource view refreshes with the whole payload even when the log line was
			// skipped for a missing resource, user or text area.
			monitor.getMainPanel()
					.refreshResourceView(p);
		}
		if (reason.indexOf("ResGroupUpdate") != -1) {
			String key = "ResourceGroupUpdated.txt";
			com.ralnoro.email.rmi.ResourceGroup rg = (com.ralnoro.email.rmi.ResourceGroup) p
					.get("Group");
			String user = p.getProperty("User", null);
			String action = p.getProperty("Action", null);
			// Only the action "Created" changes the key. "Remove", any other action, or none
			// leaves ResourceGroupUpdated.txt.
			if (action != null) {
				if (action.equalsIgnoreCase("Remove"))
					key = "ResourceGroupUpdated.txt";
				else
					if (action.equalsIgnoreCase("Created"))
						key = "ResourceGroupCreated.txt";
			}
			if ((rg != null) && (user != null) && (eventTextArea != null)) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());
				eventTextArea.setText(eventTextArea.getText()
						+ EmailServerClientUtils.formatMessage(key, ts
								.toString(), rg.getGroupPath(), user));
			}
			monitor.getMainPanel().refreshResourcesTab();
		}
		if (reason.indexOf("RssUpdate") != -1) {
			com.ralnoro.email.rmi.rss.RssFeedDefinition rfd = null;
			com.ralnoro.email.rmi.rss.RssItem ri = null;
			
			// Feed and item are cast only when present, so an event may carry a feed with or
			// without an item.
			Object o = p.get("Feed");
			if (o != null)
				rfd = (com.ralnoro.email.rmi.rss.RssFeedDefinition) o;

			o = p.get("FeedItem");
			if (o != null)
				ri = (com.ralnoro.email.rmi.rss.RssItem) o;

			String user = p.getProperty("User", null);
			String action = p.getProperty("Action", null);
			if (action == null)
				action = "";

			if ((rfd != null) && (user != null) && (eventTextArea != null)) {
				java.sql.Timestamp ts = new java.sql.Timestamp(System
						.currentTimeMillis());

				String key = "";

				// With an item, the message names the item title, the feed title and the user.
				// Without one, it names the feed title and the user. The action selects Removed,
				// Created or Updated within each set.
				if (ri != null) {
					if (action.equalsIgnoreCase("Remove"))
						key = "RssItemRemoved.txt";
					if (action.equalsIgnoreCase("Add"))
						key = "RssItemCreated.txt";
					if (action.equalsIgnoreCase("Update"))
						key = "RssItemUpdated.txt";

					eventTextArea.setText(eventTextArea.getText()
							+ EmailServerClientUtils.formatMessage(key, ts
									.toString(), ri.getTitle(),
									rfd.getTitle(), user));
				} else {
					if (action.equalsIgnoreCase("Remove"))
						key = "RssRemoved.txt";
					if (action.equalsIgnoreCase("Add"))
						key = "RssCreated.txt";
					if (action.equalsIgnoreCase("Update"))
						key = "RssUpdated.txt";

					eventTextArea.setText(eventTextArea.getText()
							+ EmailServerClientUtils.formatMessage(key, ts
									.toString(), rfd.getTitle(), user));
				}
			}
			// The RSS tab refresh gets the full payload and runs whether or not a line was logged.
			monitor.getMainPanel().refreshRssTab(p);
		}
	}

	public void onTestNotifyEmail(String user) throws RemoteException {
	}

}
