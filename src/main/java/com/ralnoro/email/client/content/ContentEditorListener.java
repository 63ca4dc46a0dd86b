/*
 * Receives remote server and broadcast-lock events and passes the ones about the edited broadcast
 * on to a ContentEditor. Only onStop, onBroadcastRemove, onBroadcastUpdate and onBroadcastLock
 * act; every other callback is empty. Each acting callback starts a new thread that calls the
 * editor, so the remote call returns without waiting on editor code. Broadcast events are filtered
 * by moniker, and a shared flag makes sure the lock-lost notice goes out at most once per
 * listener.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.rmi.BroadcastLockListener;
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

/**
 * Forwards server and broadcast lock events that concern the edited broadcast to the content editor
 * 
 */
public class ContentEditorListener extends UnicastRemoteObject implements BulkEmailServerListener, BroadcastLockListener
{
	private static final long serialVersionUID = 1L;
	
	private ContentEditor m_editor = null;
	/**
	 * Matched against each event's broadcast moniker with a case-sensitive equals.
	 */
	private String m_moniker = "";
	/**
	 * The user expected to hold the lock, compared case-insensitively against the broadcast's
	 * current lock holder.
	 */
	private String m_locked_user = "";
	/**
	 * Set the first time the lock is seen with another holder and never cleared, so
	 * broadcastUnlocked fires at most once for this listener.
	 */
	private boolean m_lock_broken_already = false;
	
	/**
	 * The UnicastRemoteObject superclass constructor exports this object for remote calls, which
	 * is why it can throw RemoteException.
	 */
	public ContentEditorListener(ContentEditor editor, String moniker,String locked_user) throws RemoteException
	{
		m_editor = editor;
		m_moniker = moniker;
		m_locked_user = locked_user;
	}

	public void onPause(String user) throws RemoteException
	{
		; // nothing to do
	}

	public void onResume(String user) throws RemoteException
	{
		; // nothing to do
	}

	/**
	 * The stopping user is ignored; a FatalThread with no broadcast calls serverStopped.
	 */
	public void onStop(String user) throws RemoteException
	{
		FatalThread ft = new FatalThread();
		ft.start();		
	}

	public void onJobExecute(BulkEmailJob job) throws RemoteException
	{
		;
	}

	public void onJobPreview(BulkEmailJob job) throws RemoteException
	{		
		;
	}

	public void onJobComplete(BulkEmailJob job) throws RemoteException
	{		
		;
	}

	public void onJobQueue(BulkEmailJob job) throws RemoteException
	{
		;
	}

	public void onJobCancel(String user, BulkEmailJob job) throws RemoteException
	{
		;
	}

	public void onGroupUpdate(String user, BulkEmailBroadcastGroup g) throws RemoteException
	{
		;
	}

	public void onGroupCreate(String user, BulkEmailBroadcastGroup g) throws RemoteException
	{
		;
	}

	public void onGroupRemove(String user, BulkEmailBroadcastGroup c) throws RemoteException
	{
		;
	}

	public void onBroadcastCreate(BulkEmailBroadcast c) throws RemoteException
	{
		;
	}

	public void onBroadcastRemove(BulkEmailBroadcast c) throws RemoteException
	{
		// Removal of any other broadcast is ignored.
		if (c.getMoniker().equals(m_moniker))
		{
			FatalThread ft = new FatalThread(c);
			ft.start();
		}
	}

	public void onBroadcastUpdate(BulkEmailBroadcast c) throws RemoteException
	{
		if (c.getMoniker().equals(m_moniker))
		{	
			// The reinit thread and any unlock thread below run independently, so the editor may
			// see reinit and broadcastUnlocked in either order.
			InitThread it = new InitThread(c);
			it.start();
			
			String locked_user = c.getLockedUser();
			
			// The lock no longer belongs to this editor's user: report it once
			if (locked_user==null || !locked_user.equalsIgnoreCase(m_locked_user)) 
			{
				if (!m_lock_broken_already)
				{
					UnlockThread ult = new UnlockThread(c);
					ult.start();			
					m_lock_broken_already = true;
				}
			}
		}		
	}

	public void onBroadcastLock(String user, BulkEmailBroadcast c) throws RemoteException
	{	
		if (c.getMoniker().equals(m_moniker))
		{
			String locked_user = c.getLockedUser();
			
			// Same rule as onBroadcastUpdate: holder "ALICE" with m_locked_user "alice" counts as
			// ours and nothing happens, while null or "bob" sends the one-time notice.
			if (locked_user==null || !locked_user.equalsIgnoreCase(m_locked_user)) 
			{
				if (!m_lock_broken_already)
				{
					UnlockThread ult = new UnlockThread(c);
					ult.start();
					m_lock_broken_already = true;
				}
			}
		}	
	}

	public void onBroadcastUnLock(String user, BulkEmailBroadcast c) throws RemoteException
	{
		;
	}
	
	/**
	 * Its run method chooses the editor call by whether a broadcast was supplied: with one it is a
	 * deletion, without one the server stopped.
	 */
	private class FatalThread extends Thread
	{
		private BulkEmailBroadcast m_b = null;
		
		public FatalThread(BulkEmailBroadcast b)
		{
			m_b = b;
		}
		
		public FatalThread()
		{
		}
		
		public void run()
		{
			if (m_b != null)
			{
				m_editor.broadcastDeleted(m_b);
			}
			else
			{
				m_editor.serverStopped();
			}
		}		
	}
	
	/**
	 * Reloads the editor from the updated broadcast off the callback thread.
	 */
	private class InitThread extends Thread
	{
		private BulkEmailBroadcast m_b = null;
		
		public InitThread(BulkEmailBroadcast b)
		{
			m_b = b;
		}
		
		public void run()
		{
			m_editor.reinit(m_b);
		}		
	}
	
	/**
	 * Tells the editor its lock on the broadcast is gone, off the callback thread.
	 */
	private class UnlockThread extends Thread
	{
		private BulkEmailBroadcast m_b = null;
				
		public UnlockThread(BulkEmailBroadcast b)
		{
			m_b = b;
		}
		
		public void run()
		{
			m_editor.broadcastUnlocked(m_b);			
		}		
	}
	

	public void onGroupMove(String user, BulkEmailBroadcastGroup source, BulkEmailBroadcastGroup destination) throws RemoteException
	{
		;		
	}

	public void onGroupRename(String user, BulkEmailBroadcastGroup parent, BulkEmailBroadcastGroup g) throws RemoteException
	{
		;		
	}

	public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup, BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast c) throws RemoteException
	{
		;		
	}

	public void onSummaryUpdate(String user, EmailSummaryView v) throws RemoteException
	{
		;	
	}

	public void onConnectionStart(BulkEmailServerConnectionInfo c) throws RemoteException
	{
		;	
	}

	public void onConnectionStop(BulkEmailServerConnectionInfo c) throws RemoteException
	{
		;	
	}

	public void onSchedulingUpdate(String user) throws RemoteException
	{
		;	
	}

	public void onServerPropertyUpdate() throws RemoteException
	{
		;		
	}

	public void onSchedulingAdd(String user, ScheduledBroadcast sb) throws RemoteException
	{
		;		
	}

	public void onSchedulingRemove(String user, ScheduledBroadcast sb) throws RemoteException
	{
		;		
	}
	
	public void onServerNotify(String reason, Properties p) throws RemoteException
	{
	}
	
	public void onTestNotifyEmail(String user) throws RemoteException
	{
	}
}
