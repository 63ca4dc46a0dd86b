package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerListenerAdapter;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.rmi.ServerProperties;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * ClientStopListener
 * 
 *
 * Listen for a stop event and close the parent window
 * UI parent can close the connections via the close method
 */
public class ClientStopListener implements BulkEmailServerListener, WindowListener {

	//parent UI control being monitored - likely Dialog or Frame
	Window m_parent = null;
	//RMI connection to the Bulk Email Server
	BulkEmailServer m_server = null;
	//RMI inner class to add as an Event callback
	BulkEmailServerListenerAdapter m_adapter = null;

	/** 
	 * ClientStopListener() - Constructor
	 * @param  parent Window containing this listener and UI
	 * @param  server BulkEmailServer connection interface
	 */
	public ClientStopListener(Window parent, BulkEmailServer server) throws RemoteException {

		m_parent = parent;
		m_server = server;

		//unless network conservation is turned on, monitor
		//the server and see if it gets shutdown
		try {
			// With NetConservation set to "true" nothing is registered. m_adapter stays null and
			// the window is not watched, so onStop never reaches this listener.
			if (ServerProperties.getProperty(m_server, "NetConservation", "false").equalsIgnoreCase("true"))
				return;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//setup listener for server shutdown
		m_adapter = new BulkEmailServerListenerAdapter(this);
		// The adapter, not this object, is registered with the server, so removal must pass
		// m_adapter. A RemoteException here leaves the constructor before the window listener is
		// added.
		m_server.addServerListener(m_adapter);

		//setup listener for parent window closing
		m_parent.addWindowListener(this);
	}

    /** 
     * windowClosing() - WindowListener method called when apps closes. If so, disconnect listener to server
     * @param  e - WindowEvent
     */
    public void windowClosing(WindowEvent e) {
	    // Detaches from the server and the window when the window starts closing. If the remote
	    // removal throws, the fields are not cleared and the window listener stays.
	    try {
	        //clear listener when main UI closes
	        m_server.removeServerListener(m_adapter);
	        m_server = null;
	        m_adapter = null;
	        m_parent.removeWindowListener(this);
	        m_parent = null;
	    }
	    catch (Exception e1) {};
    }
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}


	/* This event is thrown when the server is paused. */
	public void onPause(String user) throws RemoteException {}
	/* This event is thrown when the server is resumed. */
	public void onResume(String user) throws RemoteException {}

	/* This event is thrown when the server is stopped. */
	public void onStop(String user) throws RemoteException {
	    //show error dialog saying that server has been killed by someone
		FatalThread ft = new FatalThread();
		// The message is shown on its own thread so this server callback returns without waiting
		// for the user.
		ft.start();
	}
	/* This event is thrown when a job is executed. */
	public void onJobExecute(BulkEmailJob job) throws RemoteException {}
	/* This event is thrown when a job is executed for preview. */
	public void onJobPreview(BulkEmailJob job) throws RemoteException {}
	/* This event is thrown when a job is completed. */
	public void onJobComplete(BulkEmailJob job) throws RemoteException {}
	/* This event is thrown when a job is queued. */
	public void onJobQueue(BulkEmailJob job) throws RemoteException {}
	/* This event is thrown when a job is canceled. */
	public void onJobCancel(String user, BulkEmailJob job) throws RemoteException {}
	/* This event is thrown when the contents of a group are moved. */
	public void onGroupMove(String user, BulkEmailBroadcastGroup oldgroup,
		BulkEmailBroadcastGroup newgroup) throws RemoteException {}
	/* This event is thrown when a group is renamed. */
	public void onGroupRename(String user, BulkEmailBroadcastGroup oldgroup,
	    BulkEmailBroadcastGroup newgroup)
	    throws RemoteException {}
	/* This event is thrown when a group is created. */
	public void onGroupCreate(String user, BulkEmailBroadcastGroup g)
	    throws RemoteException {}
        /* This event is thrown when a group is removed. */
	public void onGroupRemove(String user, BulkEmailBroadcastGroup c)
	    throws RemoteException {}
	/* This event is thrown when a broadcast is created. */
	public void onBroadcastCreate(BulkEmailBroadcast c) throws RemoteException {}
	/* This event is thrown when a broadcast is moved. */
	public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast c)
			throws RemoteException {}
	/* This event is thrown when a broadcast is removed. */
	public void onBroadcastRemove(BulkEmailBroadcast c) throws RemoteException {}
	/* This event is thrown when a broadcast is updated. */
	public void onBroadcastUpdate(BulkEmailBroadcast c) throws RemoteException {}
	/* This event is thrown when a job summary is reported. */
	public void onSummaryUpdate(String user, EmailSummaryView v)
	    throws RemoteException {}
	/* This event is thrown when a connection is started. */
	public void onConnectionStart(BulkEmailServerConnectionInfo c)
	    throws RemoteException {}
	/* This event is thrown when a connection stops. */
	public void onConnectionStop(BulkEmailServerConnectionInfo c)
	    throws RemoteException {}
	/* This event is thrown when scheduling is updated. */
	public void onSchedulingUpdate(String user) throws RemoteException {}

	/** closing
	 * close() - Allow client to close and cleanup connection.
	 */
	public void close() {

		// May run after windowClosing: the null server then throws, the exception is swallowed,
		// and the null parent skips removal.
		try {
			m_server.removeServerListener(m_adapter);
			m_server = null;
			m_adapter = null;
		}
		catch (Exception e1) {}
		if (m_parent != null)
			m_parent.removeWindowListener(this);
		m_parent = null;
	}

	/** FatalThread
	 * FatalThread() - show message that the server was stopped and close the parent window
	 */
	private class FatalThread extends Thread {
		public FatalThread() {}
		public void run() {
			// showMessageDialog blocks, so the parent is disposed only after the user dismisses
			// the message.
			Window parent = m_parent;
			String m = EmailServerClientUtils.getProperties().getProperty("ServerKilled.txt");
			JOptionPane.showMessageDialog(parent, m, EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
			if (parent != null)
				parent.dispose();
		}
	}

	/* This event is thrown when server properties are updated */
	public void onServerPropertyUpdate() throws RemoteException {};
	/* This event is thrown when a scheduled broadcast is added. */
	public void onSchedulingAdd(String user, ScheduledBroadcast sb)
	  throws RemoteException {}
	/* This event is thrown when a scheduled broadcast is removed. */
    public void onSchedulingRemove(String user, ScheduledBroadcast sb)
       throws RemoteException {}
	/* This event is thrown for a server notification. */
	public void onServerNotify(String reason, Properties p) throws RemoteException {};
	/* This event is thrown by the server to test poller. */
	public void onTestNotifyEmail(String user) throws RemoteException {};

}
