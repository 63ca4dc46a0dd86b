/*
 * Holds the state of one broadcast job request: its broadcast, a job id built from the broadcast
 * moniker and the current time in milliseconds, queue and start times, pause and kill flags, and
 * opt-out settings. The two constructors that take a preview address switch the job to PREVIEW
 * mode and leave opt-outs off. The other two keep EXECUTE mode and set up opt-out processing from
 * the supervisor configuration, turning it off if that setup fails. getStatusString works out the
 * status from the mode and from which time fields are nonzero.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;

import java.rmi.RemoteException;

/**
 * This class provides job request logic for the internal broadcast engine.
 */
public class JobImpl implements BulkEmailInternalJob {

	private static final long serialVersionUID = 1L;
	/**
	 * Zero means not yet queued or not yet started; isQueued and isExecuting only test these
	 * fields against zero.
	 */
	private long m_qtime = 0;
	private long m_etime = 0;
	private boolean m_dead = false;
	private boolean m_paused = false;
	private String m_user = "";
	private String m_password = "";
	private String m_jid = "";
	/**
	 * Starts with the low four bits set; setPreviewTypes replaces the whole value.
	 */
	private int m_preview_types = 0xf;
	/**
	 * Taken from SupervisorThread when the job is built; setLog can replace it later.
	 */
	private BulkEmailServerLog m_log = SupervisorThread.getServerLog();
	private BulkEmailBroadcast m_broadcast = null;
	// execution mode.
	private int m_mode = BulkEmailConstants.EXECUTE;
	private String m_paddr = null;
	
	/**
	 * Throws a RemoteException carrying the NoBroadcast.txt text if the factory has no broadcast
	 * for the moniker, so no job exists without a broadcast.
	 */
	public JobImpl(BulkEmailServerUserContext ctxt, BroadcastFactory factory, String moniker, String paddr) throws RemoteException {
		
		m_mode = BulkEmailConstants.PREVIEW;
		// Preview mode 7.
		
		m_paddr = paddr;
		
		if (factory.broadcastExists(ctxt, moniker)) {
			m_broadcast = factory.getBulkEmailBroadcast(ctxt, moniker);
			// For moniker "news" and a clock reading of 12345 ms, the id is "news[12345]". Two
			// jobs for the same moniker created in the same millisecond get equal ids.
			m_jid = m_broadcast.getMoniker()+"["+(System.currentTimeMillis())+"]";
					
		} else 
			throw new RemoteException(BulkEmailUtils.getProperties().getProperty("NoBroadcast.txt"));
		
	}
	
	/**
	 * Does no existence check, so broadcast must not be null, or getMoniker fails.
	 */
	public JobImpl(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast, String paddr) throws RemoteException {

		m_mode = BulkEmailConstants.PREVIEW;
		// Preview mode 7.

		m_paddr = paddr;

		m_broadcast = broadcast;
		m_jid = m_broadcast.getMoniker()+"["+(System.currentTimeMillis())+"]";
	}

	/**
	 * Opt-outs are set up only when a supervisor config exists and optout is true. Otherwise
	 * m_oo_processing stays false and the table stays null.
	 */
	public JobImpl(BulkEmailServerUserContext ctxt, BroadcastFactory factory, String moniker, boolean optout) throws RemoteException {
		if (factory.broadcastExists(ctxt, moniker)) {
			m_broadcast = factory.getBulkEmailBroadcast(ctxt, moniker);
			m_jid = m_broadcast.getMoniker()+"["+(System.currentTimeMillis())+"]";
			

			// Both the provider and the table come from the configured opt-out servlet reference.
			if (SupervisorThread.getConfig() != null && optout)
				try {
					m_oo_processing = SupervisorThread.getConfig().getOptOutApplication();
					String oo_servlet = SupervisorThread.getConfig().getOptOutServletHREF();
					m_oo_provider = BulkEmailUtils.getOptOutProvider(oo_servlet);
					m_oo_table = BulkEmailUtils.getOptOutTable(oo_servlet);
					try {
						// If the ADDRESS column can't be verified, opt-outs are turned off and the
						// provider and table are reset to null and "no_address".
						BulkEmailUtils.verifyColumn(m_oo_provider, m_oo_table, "ADDRESS");
					} catch (Exception e) { 
						SupervisorThread.getServerLog().addError("Unable to validate optout table '"+m_oo_table+"@"+m_oo_provider.getURI()+"'");

						if (SupervisorThread.getConfig().getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
							SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
						
						m_oo_processing = false;
						m_oo_provider = null;
						m_oo_table = "no_address";

					}

				} catch (Exception e) {
					// Only the flag is cleared here, so the provider and table keep any values set
					// before the failure.
					SupervisorThread.getServerLog().addError("Unable to initialise optout processing; optouts will not be applied");

					if (SupervisorThread.getConfig().getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
						SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));

					m_oo_processing = false;
				}
		} else 
			throw new RemoteException(BulkEmailUtils.getProperties().getProperty("NoBroadcast.txt"));
	}

	/**
	 * Same opt-out setup as the moniker constructor, but it runs whenever a config exists, with no
	 * caller flag.
	 */
	public JobImpl(BulkEmailServerUserContext ctxt, BulkEmailBroadcast broadcast) throws RemoteException {

		m_broadcast = broadcast;
		m_jid = m_broadcast.getMoniker()+"["+(System.currentTimeMillis())+"]";

		if (SupervisorThread.getConfig() != null ) 
			try {
				m_oo_processing = SupervisorThread.getConfig().getOptOutApplication();

				String oo_servlet = SupervisorThread.getConfig().getOptOutServletHREF();
				m_oo_provider = BulkEmailUtils.getOptOutProvider(oo_servlet);
				m_oo_table = BulkEmailUtils.getOptOutTable(oo_servlet);
				try {
					BulkEmailUtils.verifyColumn(m_oo_provider, m_oo_table, "ADDRESS");
				} catch (Exception e) { 
					SupervisorThread.getServerLog().addError("Unable to validate optout table '"+m_oo_table+"@"+m_oo_provider.getURI()+"'");

					if (SupervisorThread.getConfig().getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
						SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
					m_oo_processing = false;
					m_oo_provider = null;
					m_oo_table = "no_address";
				}
			} catch (Exception e) {
				SupervisorThread.getServerLog().addError("Unable to initialise optout processing; optouts will not be applied");

				if (SupervisorThread.getConfig().getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)
					SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));

				m_oo_processing = false;
			}
	}

	public BulkEmailBroadcast getBroadcast() {
		return m_broadcast;
	}
	
	public long getQueuedTime() {
		return m_qtime;
	}

	public void setQueuedTime(long qtime) {
		m_qtime = qtime;
	}
	
	public long getStartTime() {
		return m_etime;
	}
	
	public void setStartTime(long etime) {
		m_etime = etime;
	}
	
	public boolean isExecuting() {
		return m_etime!=0;
	}
	
	public boolean isQueued() {
		return m_qtime!=0;
	}
	
	/**
	 * Queued is tested before executing, so a job with both times set reports as queued. Any other
	 * mix of times and mode, including both times zero, gives the terminating text.
	 */
	public String getStatusString() {
		if (isQueued() && m_mode == BulkEmailConstants.PREVIEW)
			return BulkEmailUtils.getProperties().getProperty("PreviewQueued.txt");
		else if (isQueued() && m_mode == BulkEmailConstants.EXECUTE)
			return BulkEmailUtils.getProperties().getProperty("ExecutionQueued.txt");
		else if (isExecuting() && m_mode == BulkEmailConstants.PREVIEW)
			return BulkEmailUtils.getProperties().getProperty("PreviewingBroadcast.txt");
		else if (isExecuting() && m_mode == BulkEmailConstants.EXECUTE)
			return BulkEmailUtils.getProperties().getProperty("ExecutingBroadcast.txt");
		else 
			return BulkEmailUtils.getProperties().getProperty("TerminatingBroadcast.txt");
	}
	
	public int getMode() {
		return m_mode;
	}
	
	public String getPreviewAddress() {
		return m_paddr;
	}
	
	public boolean isDead() {
		return m_dead;
	}
	
	/**
	 * Sets the flag under the job's monitor, and notifyAll wakes any thread waiting on it so it
	 * can check isDead again.
	 */
	public synchronized void kill() {
		m_dead=true;
		notifyAll();
	}

	public String getUserId() {
		return m_user;
	}
	
	public String getPassword() {
		return m_password;
	}
	
	public void setUserId(String user) {
		m_user = user;
	}

	public void setPassword(String password) {
		m_password = password;
	}
	
	public boolean isPaused() {
		return m_paused;
	}
	
	/**
	 * Like kill: it holds the monitor and notifies every waiter, so each one sees the new pause
	 * state whether it was set or cleared.
	 */
	public synchronized void setPaused(boolean v) {
		m_paused = v;
		this.notifyAll();
	}

	public String getJID() {
		return m_jid;
	}
	
	/**
	 * Starts as an empty string, not null, so callers can read it before setCancelUser is called.
	 */
	private String m_cancel_user = "";
	
	public String getCancelUser() {
		return m_cancel_user;
	}

	public void setCancelUser(String u) {
		m_cancel_user = u;
	}

	private BulkEmailDataProvider m_oo_provider = null;
	private String m_oo_table = null;
	private boolean m_oo_processing = false;
	
	public void setOptOutProvider(BulkEmailDataProvider d) {
		m_oo_provider = d;
	}
	
	public String getOptOutTable() {
		return m_oo_table;
	}

	public void setOptOutTable(String t) {
		m_oo_table = t;
	}

	public BulkEmailDataProvider getOptOutProvider() {
		return m_oo_provider;
	}
	
	public boolean processingOptOuts() {
		return m_oo_processing;
	}
	
	public BulkEmailServerLog getLog() throws RemoteException {
		return m_log;
	}

	public void setLog(BulkEmailServerLog log) throws RemoteException {
		m_log = log;
	}
	
	public void setPreviewTypes(int types) throws RemoteException {
		m_preview_types = types;
	}
	
	public int getPreviewTypes() throws RemoteException {
		return m_preview_types;
	}
}
