package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServerThread;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class InternalThreadListener extends UnicastRemoteObject implements BulkEmailServerThreadListener {

	private static final long serialVersionUID = 1L;
	
	private ListenerMgr m_lmgr = null;
	private LogImpl m_log = null;
	
	public InternalThreadListener(ListenerMgr lmgr, LogImpl log) throws RemoteException {
		m_lmgr = lmgr;
		m_log = null;
	}

	/**
	 * Thread start notification.   Update counts for the thread and forward the notification.
	 */
	public void onStartThread(BulkEmailServerThread t) throws RemoteException {
		if (m_log != null) {
			ServerThreadImpl st = (ServerThreadImpl)t;
			st.setTotal(m_log.getFailureCount()+m_log.getSuccessCount());
		}
		m_lmgr.fireOnStartThread(t);
	}

	/**
	 * Thread finish notification.   Update counts for the thread and forward the notification.
	 */
	
	public void onFinishThread(BulkEmailServerThread t) throws RemoteException {
		if (m_log != null) {
			ServerThreadImpl st = (ServerThreadImpl)t;
			st.setTotal(m_log.getFailureCount()+m_log.getSuccessCount());
		}
		m_lmgr.fireOnFinishThread(t);
	}
}
