/*
 * Receives bulk email server callbacks over RMI on behalf of a report viewer and passes only
 * summary updates on to it. Every other callback has an empty body, so those notifications are
 * accepted and dropped. When the server calls onSummaryUpdate remotely, the user and summary view
 * go straight to the viewer given at construction.
 */
package com.ralnoro.email.client.report;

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
 * Server listener for the report viewer; only summary updates are forwarded.
 */
public class ReportViewerListener extends UnicastRemoteObject implements BulkEmailServerListener{
	/**
	 * Fixed serialization id, needed because UnicastRemoteObject is Serializable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Viewer that receives forwarded summary updates; it is set once in the constructor and read
	 * on every onSummaryUpdate call.
	 */
	private ReportViewer m_rv = null;
	
    
    public ReportViewerListener(ReportViewer rv, String moniker,
    		                    String locked_user) throws RemoteException {
    	// The UnicastRemoteObject constructor exports this object on an anonymous port so the
    	// server can call back into it, and it throws RemoteException if the export fails.
    	super();
    	
    	m_rv = rv;
    	
    }
    
    /**
     * Pause, resume and stop events are not relevant to the report view and are ignored.
     */
    public void onPause(String user) throws RemoteException {
    }
    public void onResume(String user) throws RemoteException{
    }
    public void onStop(String user) throws RemoteException{
    }
    /**
     * Job lifecycle events are ignored here.
     */
    public void onJobExecute(BulkEmailJob job) throws RemoteException{	
    }
    public void onJobPreview(BulkEmailJob job) throws RemoteException{
    }
    public void onJobComplete(BulkEmailJob job) throws RemoteException{
    }
    public void onJobQueue(BulkEmailJob job) throws RemoteException{
    }
    public void onJobCancel(String user, BulkEmailJob job)throws RemoteException{
    }  
    /**
     * Group and broadcast structure changes are ignored; the report only reacts to summaries.
     */
    public void onGroupUpdate(String user, BulkEmailBroadcastGroup g)throws RemoteException{
    }
    public void onGroupCreate(String user, BulkEmailBroadcastGroup g)throws RemoteException{   
    }
    public void onGroupRemove(String user, BulkEmailBroadcastGroup c)throws RemoteException{
    }
    public void onBroadcastCreate(BulkEmailBroadcast c)throws RemoteException{
    }   
    public void onBroadcastRemove(BulkEmailBroadcast c)throws RemoteException{
    }
    public void onBroadcastUpdate(BulkEmailBroadcast c)throws RemoteException{
	}
	public void onGroupMove(String user,
							BulkEmailBroadcastGroup source,
							BulkEmailBroadcastGroup destination)throws RemoteException{
	}
	public void onGroupRename(String user,
                              BulkEmailBroadcastGroup parent,
                              BulkEmailBroadcastGroup g)throws RemoteException{
    }
    public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup,
                                BulkEmailBroadcastGroup newgroup,
                                BulkEmailBroadcast c)throws RemoteException{
	}
	/**
	 * This arrives on an RMI dispatch thread rather than the Swing event thread, and the arguments
	 * are handed to the viewer unchanged.
	 */
	public void onSummaryUpdate(String user, EmailSummaryView v)throws RemoteException{
		m_rv.onSummaryUpdate(user, v);
	}
    /**
     * Connection, scheduling, server property, notify and test-email events are all ignored.
     */
    public void onConnectionStart(BulkEmailServerConnectionInfo c)throws RemoteException{
	} 
    public void onConnectionStop(BulkEmailServerConnectionInfo c)throws RemoteException{
	}
	public void onSchedulingUpdate(String user)throws RemoteException{
	}
	public void onServerPropertyUpdate()throws RemoteException{
	}
	public void onSchedulingAdd(String user, ScheduledBroadcast sb)throws RemoteException{
	}
	public void onSchedulingRemove(String user, ScheduledBroadcast sb)throws RemoteException{
	}
	public void onServerNotify(String reason, Properties p)throws RemoteException{
	}
	public void onTestNotifyEmail(String user)throws RemoteException{
    }
   
    
}
