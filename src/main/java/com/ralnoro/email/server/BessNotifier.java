/*
 * Turns broadcast changes into requests to the tracker's operate endpoint without holding up the
 * caller. Job completion or cancellation and broadcast move, removal or update all go to
 * onBroadcastUpdate, which wraps the broadcast's moniker in a Notification and queues it on a
 * single-thread executor. When the Notification runs, it reads the tracker address from the
 * current server config, rewrites it, adds the action and the encoded moniker, and opens the URL.
 * It reads the response body only when debug is on. Any failure is printed and dropped, with no
 * retry.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/*******************************************************************************
 *
 *  Server listener that asks the tracker's operate servlet to clean its
 *  cache for a broadcast whenever that broadcast changes.
 *
 ******************************************************************************/
public class BessNotifier implements BulkEmailServerListener {

	/**
	 * One worker thread runs the queued notifications one at a time, in the order they were
	 * submitted, apart from the listener thread.
	 */
	private Executor executor=Executors.newSingleThreadExecutor();
	/**
	 * Copied once when the notifier is built, so later changes to ServerCore.m_debug are not seen
	 * here.
	 */
	private boolean debug=ServerCore.m_debug;
	/**
	 * Holds only the moniker, so run() looks up the tracker address when it executes rather than
	 * when it is queued.
	 */
	private class Notification implements Runnable{
		private String moniker;

		public Notification(String moniker){
			this.moniker=moniker;
		}
		public void run(){
			try {
				BulkEmailServerConfig config=SupervisorThread.getConfig();
				String trackerUrl=config.getTrackerHREF();
				// Replaces the last "redir" in the tracker address with "operate", so a tracker path
				// ending in /redir is sent to /operate.
				trackerUrl = trackerUrl.replaceFirst("redir(?!.*redir)", "operate"); //$NON-NLS-1$ //$NON-NLS-2$
				// For a moniker "a b", a tracker path ending "/app/redir" becomes
				// "/app/operate?action=cleanBHCache&moniker=a+b", because the moniker is
				// form-encoded as UTF-8.
				trackerUrl+="?action=cleanBHCache&moniker="+URLEncoder.encode(moniker, "UTF-8");
				URL url=new URL(trackerUrl);
				// Opening the stream sends the request; outside debug mode the body is closed
				// without being read.
				InputStream is=url.openStream();
				try{
					if(debug){
						System.out.println("BessNotifier: Response from the bess notification is "+BulkEmailUtils.getStreamString(is));
					}
				}finally{
					// Closes the stream even when reading the debug response throws.
					is.close();
				}

			} catch (Exception e) {
				// A bad tracker address, a connection failure or an encoding error ends up here;
				// the cache clean is skipped and nothing is sent back to the caller.
				e.printStackTrace();
			}

		}

	}


	public BessNotifier (){
		System.out.println("Bess notifier creasted successfully.");
	}

	/******************************************************************************
	 *
	 *  Callbacks that change a broadcast (job completion or cancellation,
	 *  broadcast move, removal or update) trigger a cache clean; the rest
	 *  do nothing.
	 *
	 *****************************************************************************/
	public void onPause(String user) throws RemoteException {

	}

	public void onResume(String user) throws RemoteException {

	}

	public void onStop(String user) throws RemoteException {

	}

	public void onJobExecute(BulkEmailJob job) throws RemoteException {

	}

	public void onJobPreview(BulkEmailJob job) throws RemoteException {

	}

	public void onJobComplete(BulkEmailJob job) throws RemoteException {
		// Completion and cancellation both pass the job's broadcast to the same path as a direct
		// update.
		onBroadcastUpdate(job.getBroadcast());
	}

	public void onJobQueue(BulkEmailJob job) throws RemoteException {

	}

	public void onJobCancel(String user, BulkEmailJob job)
			throws RemoteException {
		onBroadcastUpdate(job.getBroadcast());
	}

	public void onGroupMove(String user, BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup) throws RemoteException {

	}

	public void onGroupRename(String user, BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup) throws RemoteException {

	}

	public void onGroupCreate(String user, BulkEmailBroadcastGroup g)
			throws RemoteException {

	}

	public void onGroupRemove(String user, BulkEmailBroadcastGroup c)
			throws RemoteException {

	}

	public void onBroadcastCreate(BulkEmailBroadcast c) throws RemoteException {

	}

	public void onBroadcastMove(BulkEmailBroadcastGroup oldgroup,
			BulkEmailBroadcastGroup newgroup, BulkEmailBroadcast c)
			throws RemoteException {
		// Only the moved broadcast matters; the old and new groups are ignored.
		onBroadcastUpdate(c);
	}

	public void onBroadcastRemove(BulkEmailBroadcast c) throws RemoteException {
		onBroadcastUpdate(c);
	}

	public void onBroadcastUpdate(BulkEmailBroadcast c) throws RemoteException {
		try{
			// A failure to read the moniker or to queue the task is printed only in debug mode, so
			// the caller never gets an exception from here.
			Notification notification=new Notification(c.getMoniker());
			executor.execute(notification);
	    }catch(Exception exception){
	        if(debug){
	            exception.printStackTrace();
	        }
	    }
	}

	public void onSummaryUpdate(String user, EmailSummaryView v)
			throws RemoteException {

	}

	public void onConnectionStart(BulkEmailServerConnectionInfo c)
			throws RemoteException {

	}

	public void onConnectionStop(BulkEmailServerConnectionInfo c)
			throws RemoteException {

	}

	public void onSchedulingUpdate(String user) throws RemoteException {

	}

	public void onSchedulingAdd(String user, ScheduledBroadcast sb)
			throws RemoteException {

	}

	public void onSchedulingRemove(String user, ScheduledBroadcast sb)
			throws RemoteException {

	}

	public void onServerPropertyUpdate() throws RemoteException {

	}

	public void onServerNotify(String reason, Properties p)
			throws RemoteException {

	}

	public void onTestNotifyEmail(String user) throws RemoteException {

	}

}
