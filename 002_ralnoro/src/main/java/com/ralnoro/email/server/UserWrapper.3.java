package com.ralnoro.email.server;
import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.GroupProxyImpl;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.SMSGateway;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.security.BasicSecurityMgr;
import com.ralnoro.email.server.history.EmailSummaryViewImpl;
import com.ralnoro.email.server.history.HistoryUtils;
import com.ralnoro.email.server.standalone.ResourceGroupImpl;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer {

	private ServerCore m_server			= null;
	private String m_user				= null;
	private String m_password			= null;
	private String m_clienthost			= null;
	private String m_hostname			= null;
	private BulkEmailServerUserContext m_context			= null;
	private BulkEmailServerConnectionInfo m_connection_info;
	private BulkEmailServerLog m_log	= null;
	private int m_auth_level			= 1;
	private int m_logging_level			= 1;
	private Properties m_props			= BulkEmailUtils.getProperties();
	private int m_holds					= 1;

	public void getEditLock(RemoteFile rf, String lockedUserSpec) throws RemoteException {
		if(m_auth_level < 2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEditLock");
			m_log.addNote(m);
		}

		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		if((m_context.getAuthLevel() != 4) && !ig.canWrite(m_context)) {
			String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
			throw new RemoteException(m);
		}

		rf.getProperties().setProperty("EditLockUser", lockedUserSpec);
		setResourceProperties(rf, rf.getProperties());

		//Notify clients of the state change
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("Resource", rf);
		p.put("User", m_context.getUserId());
		SupervisorThread.getListenerManager().fireOnServerNotify("ResEditLockAcquired", p);
	}

	public void releaseEditLock(RemoteFile rf) throws RemoteException {
		if(m_auth_level < 2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "releaseEditLock");
			m_log.addNote(m);
		}

		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		if((m_context.getAuthLevel() != 4) && !ig.canWrite(m_context)) {
			String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
			throw new RemoteException(m);
		}

		rf.getProperties().remove("EditLockUser");
		setResourceProperties(rf, rf.getProperties());

		//Notify clients of the state change
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("Resource", rf);
		p.put("User", m_context.getUserId());
		SupervisorThread.getListenerManager().fireOnServerNotify("ResEditLockReleased", p);
	}

	public void getEditLock(BulkEmailBroadcast b, String lockedUserSpec) throws RemoteException {
		if(m_auth_level < 2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEditLock");
			m_log.addNote(m);
		}
		if(m_context.getAuthLevel() != 4) {
			//need to check access to the containing group
			BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, b.getGroupPath());
			InternalGroup ig = (InternalGroup)g;
			if(!ig.canWrite(m_context)) {
				String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
				throw new RemoteException(m);
			}
		}
		m_server.getEditLock(m_context, b, lockedUserSpec);
	}

	public void releaseEditLock(BulkEmailBroadcast b) throws RemoteException {
		if(m_auth_level < 2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "releaseEditLock");
			m_log.addNote(m);
		}
		if(m_context.getAuthLevel() != 4) {
			//need to check access to the containing group
			BulkEmailBroadcastGroup g = m_server.getBroadcastGroup(m_context, b.getGroupPath());
			InternalGroup ig = (InternalGroup)g;
			if(!ig.canWrite(m_context)) {
				String m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
				throw new RemoteException(m);
			}
		}
		m_server.releaseEditLock(m_context, b);

		//Notify clients of the state change
		SupervisorThread.getListenerManager().fireOnBroadcastUnLock(m_user + "@" + m_clienthost, b);
	}

	public void addLockListener(BroadcastLockListener l) throws RemoteException {
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "addLockListener");
			m_log.addNote(m);
		}
		m_server.addLockListener(l);
	}

	public void removeLockListener(BroadcastLockListener l) throws RemoteException {
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeLockListener");
			m_log.addNote(m);
		}
		m_server.removeLockListener(l);
	}

	public Vector getHistoryRecords(String moniker) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryRecords");
			m_log.addNote(m);
		}

		return HistoryUtils.getHistoryRecords(moniker);
	}

	public Vector getAllHistoryRecords(String moniker) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getAllHistoryRecords");
			m_log.addNote(m);
		}

		return HistoryUtils.getAllHistoryRecords(moniker);
	}

	public HistoryReportData getHistoryReportData(BulkEmailBroadcast broadcast) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryReportData");
			m_log.addNote(m);
		}

		return HistoryUtils.getHistoryReportData(broadcast, m_hostname, m_user, m_password);
	}

	public HistoryReportData getHistoryReportData(BulkEmailBroadcast broadcast, String report) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryReportData");
			m_log.addNote(m);
		}

		return HistoryUtils.getHistoryReportData(broadcast, report, m_hostname, m_user, m_password);
	}

	public Vector getResponseCollectors(String moniker) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getResponseCollectors");
			m_log.addNote(m);
		}
		BulkEmailBroadcast b = getBroadcast(moniker);
		return HistoryUtils.getResponseCollectors(b, m_hostname, m_user, m_password);
	}

	public BulkEmailServerRemoteStream getHistoryXML(String moniker) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistoryXML");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = HistoryUtils.getHistoryXML(b, m_hostname, m_user, m_password);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public BulkEmailServerRemoteStream getHistorySummary(String moniker) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistorySummary");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = HistoryUtils.getHistorySummary(null, b, m_hostname, m_user, m_password);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public BulkEmailServerRemoteStream getHistorySummary(Locale lcl, String moniker, String view) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getHistorySummary");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = HistoryUtils.getHistorySummary(lcl, b, view, m_hostname, m_user, m_password);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public Vector getSummaryViews() throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSummaryViews");
			m_log.addNote(m);
		}

		try {
			return HistoryUtils.getViewDescriptors();
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public void renameSummaryView(EmailSummaryView view, String newname) throws RemoteException {
		if(m_auth_level < 2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "renameSummaryView");
			m_log.addNote(m);
		}

		try {
			String p = view.getXSLFilePath();
			File f = reportDirFile(p);
			File nf = reportDirFile(BulkEmailUtils.joinPath(f.getParent(), newname + ".xsl"));
			f.renameTo(nf);
			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public void removeSummaryView(EmailSummaryView view) throws RemoteException {
		if(m_auth_level < 2) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "removeSummaryView");
			m_log.addNote(m);
		}

		try {
			String p = view.getXSLFilePath();
			File f = reportDirFile(p);
			f.delete();
			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public void updateSummaryView(EmailSummaryView view, BulkEmailServerRemoteStream xsl) throws RemoteException {
		if(m_auth_level < 4) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "updateSummaryView");
			m_log.addNote(m);
		}
		try {
			String p = view.getXSLFilePath();

			File f = reportDirFile(p);
			BulkEmailServerStreamAdapter in = new BulkEmailServerStreamAdapter(xsl);
			FileOutputStream outStream = new FileOutputStream(f);
			
			BulkEmailUtils.copyStream(in, outStream);			
			in.close();
			outStream.close();

			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public EmailSummaryView createSummaryView(String name, BulkEmailServerRemoteStream xsl) throws RemoteException {
		if(m_auth_level < 4) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "createSummaryView");
			m_log.addNote(m);
		}
		try {
			String p = BulkEmailUtils.joinPath(BulkEmailUtils.getReportDir().getAbsolutePath(), name.toLowerCase() + ".xsl");

			File f = reportDirFile(p);
			BulkEmailServerStreamAdapter in = new BulkEmailServerStreamAdapter(xsl);
			FileOutputStream outStream = new FileOutputStream(f);

			BulkEmailUtils.copyStream(in, outStream);			
			in.close();
			outStream.close();

			EmailSummaryView view = new EmailSummaryViewImpl(f);
			SupervisorThread.getListenerManager().fireOnSummaryUpdate(m_user, view);
			return view;
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public BulkEmailServerRemoteStream getSummaryTemplate(String templateName) throws RemoteException {

		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getSummaryTemplate");
			m_log.addNote(m);
		}
		try {
			File f = BulkEmailUtils.getReportXslFile(templateName);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	public BulkEmailServerRemoteStream getQuickPreview(String moniker, String content) throws RemoteException {
		return getQuickPreview(moniker, content, null);
	}

	private File reportDirFile(String path) throws IOException {
		File dir = BulkEmailUtils.getReportDir().getCanonicalFile();
		File f = new File(path).getCanonicalFile();
		if(!f.getPath().startsWith(dir.getPath() + File.separator)) {
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		return f;
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		m_server.removeClientConnection(m_connection_info);
	}

	public void close() throws RemoteException {
		//if client does this multiple times we should ignore the additional calls
		m_holds--;
		if(m_holds == 0) {
			m_server.removeClientConnection(m_connection_info);
		}
	}

	public Vector getClientConnections() throws RemoteException {
		return m_server.getClientList();
	}

	public void hold() throws RemoteException {
		m_holds++;
	}
	
	public JDBCNamedConnectionManager getConnectionManager() throws RemoteException {
		if(m_auth_level < 4) {
			return m_server.getConnectionManager(false);
		}
		return m_server.getConnectionManager(true);
	}

	public HistoryReportData getHistoryReportData(String moniker) throws RemoteException {
		BulkEmailBroadcast b = getBroadcast(moniker);
		return getHistoryReportData(b);
	}
	
	public BulkEmailServerRemoteStream getQuickPreview(String moniker, String content, String xml)
												throws RemoteException {								
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getQuickPreview");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			File f = BulkEmailUtils.getQuickPreview(null, b, content, xml);
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(f));		
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public void executeEmailBroadcast(BulkEmailBroadcast b, BulkEmailServerRemoteStream xmlStream) throws RemoteException {
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "executeEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			m_server.executeEmailBroadcast(m_context, b, xmlStream);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public void previewEmailBroadcast(BulkEmailBroadcast b, String paddr, BulkEmailServerRemoteStream xmlStream) throws RemoteException {
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, 15);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public void previewEmailBroadcast(BulkEmailBroadcast b, String paddr, BulkEmailServerRemoteStream xmlStream, int types) throws RemoteException {
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, types);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	public void previewEmailBroadcast(String moniker, String paddr, BulkEmailServerRemoteStream xmlStream) throws RemoteException {
		if(m_logging_level >= 2) {
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
			m_log.addNote(m);
		}

		try {
			BulkEmailBroadcast b = getBroadcast(moniker);
			m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, 15);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	public Vector getSMSGateways() throws RemoteException {
		try {

			File appHome = BulkEmailUtils.getConfigDir();
			String gatewayFile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "gateways.xml");
			FileInputStream fstream = new FileInputStream(gatewayFile);
			
			Vector v = SMSGateway.getGateways(fstream);
			fstream.close();
			
			return v;
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	public void changePassword(String oldPassword, String newPassword) throws RemoteException {
		int level = m_server.getConfigObject().getSecurityLevel();
		if(level != 12) {
			throw new RemoteException(m_props.getProperty("BasicSecurityChangePassword.txt"));
		}

		String user = m_connection_info.getClientUser();
		try {
			BasicSecurityMgr mgr = (BasicSecurityMgr)LoginImpl.getSecurityManager();
			BulkEmailServerUserContext uc = mgr.login(user, oldPassword);
			mgr.modifyUser(user, newPassword, uc.getAuthLevel());
			m_context.setPassword(newPassword);
		}
		catch(Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	public Vector getSubGroupProxies(BulkEmailBroadcastGroup g) throws RemoteException {
		Vector v = getSubGroups(g);
		Vector v2 = new Vector();
		
		for(int i=0; i < v.size(); i++) {
			BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup)v.get(i);
			GroupProxyImpl ngp = new GroupProxyImpl(ng.getName(), ng.getGroupPath(), ng.getLastModified(), ng, ng.getProperties());
			v2.add(ngp);
		}
		
		return v2;
	}
}
