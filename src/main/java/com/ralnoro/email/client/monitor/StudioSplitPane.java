/*
 * Builds the studio view as a vertical split pane with the broadcast explorer on top and a tabbed
 * pane below holding log, job, scheduling, thread, user, SAS, web resource and RSS tabs, and
 * implements StudioPanel by passing each call on to one of those parts. The constructor creates
 * the components once, and init later clears and refills the tab strip according to the server
 * mode, admin rights and which optional tabs exist. Broadcast actions go to the explorer or its
 * list popup, and refresh, clear and thread notices go to the matching tab. The job, scheduling,
 * SAS, resource and RSS tabs may be null, so calls that reach them check first.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.report.sas.SASReportManagerPanel;
import com.ralnoro.email.client.resources.ResourceTab;
import com.ralnoro.email.client.rss.RssTab;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerThread;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.util.XMLUtility;

import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Main component within BulkEmailMonitor for the studio view.
 * It holds the broadcast explorer on top and several tabs below.
 * 
 */
public class StudioSplitPane extends JSplitPane implements StudioPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * the monitor
	 */
	private BulkEmailMonitor m_monitor = null;
	/**
	 * the explorer holding the broadcasts
	 */
	private BroadcastExplorerView broadcastExplorer = null;
	/**
	 * display for server log
	 */
	private EventTab eventTab = null;
	/**
	 * display for users
	 */
	private UsersTab usersTab = null;
	/**
	 * display for scheduled tasks
	 */
	private SchedulingTab scheduleTab = null;
	/**
	 * display of submitted jobs and their status
	 */
	private JobTab jobTab = null;
	/**
	 * display for any rss feeds
	 */
	private RssTab rssTab = null;
	/**
	 * Display for web resources; if its constructor throws, the rest of the second setup block is
	 * skipped, so the explorer and SAS tab stay null as well.
	 */
	private ResourceTab resourceTab = null;
	/**
	 * display for threads currently running
	 */
	private ThreadTab threadTab = null;
	/**
	 * display for sas jobs
	 */
	private SASReportManagerPanel sasTab = null;
	/**
	 * Bottom display containing various tabs
	 */
	private JTabbedPane bottomTab = new JTabbedPane();
	
	/**
	 * Localized text table; tab titles are looked up by keys such as "Log.txt", and a missing key
	 * gives null.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
		/**
		 * The monitor is stored before initComponents because every tab constructor reads it.
		 */
		public StudioSplitPane(BulkEmailServer emailServer, BulkEmailMonitor emailMonitor) {

		m_monitor = emailMonitor;
		initComponents();
	}
	
	/**
	 * The log, thread and users tabs are always built, and the job and scheduling tabs only when a
	 * server config exists and its mode is not SERVER_GRID_NODE. The RSS tab has its own try, so
	 * its failure only leaves rssTab null. A failure in the second block skips every step after
	 * it. The tab strip built here has no SAS, resource or RSS tab; init adds those.
	 */
	private void initComponents() {
		long stime = System.currentTimeMillis();
		eventTab = new EventTab(m_monitor);
		if (m_monitor.getServerConfig() != null && m_monitor.getServerConfig().getServerMode() != BulkEmailConstants.SERVER_GRID_NODE) {
			jobTab = new JobTab(m_monitor);
			scheduleTab = new SchedulingTab(m_monitor);
		} // if
		threadTab = new ThreadTab(m_monitor);
		usersTab = new UsersTab(m_monitor);
		long etime = System.currentTimeMillis();
		// Printed only in debug mode; a start of 1000 and an end of 1250 prints 250 milliseconds.
		if (BulkEmailMonitor.m_debug) System.out.println("NOTE: Tab initialization took " + (etime-stime) + " milliseconds");
		try {
			rssTab = new RssTab(m_monitor);
		} catch (Exception ee) {
			ee.printStackTrace();
		} // rs exception
		try {
			resourceTab = new ResourceTab(m_monitor);
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Log.gif"));
			bottomTab.addTab(m_props.getProperty("Log.txt"),ic,eventTab);
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EmailRunning.gif"));
			if (jobTab != null) bottomTab.addTab(m_props.getProperty("JobQ.txt"),ic,jobTab);
			
			// The scheduling tab is shown only when the monitor also has a schedule manager,
			// although the tab object exists whenever the job tab does.
			if ((scheduleTab != null) && (m_monitor.getScheduleManager() != null)) {
				ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ScheduleFolder.gif"));
				bottomTab.addTab(m_props.getProperty("SchedulingTab.txt"),ic,scheduleTab);
			} // if scheduling manager exists
			if (m_monitor.isAdmin()) {
				
			} // if admin
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Gears.gif"));
			bottomTab.addTab(m_props.getProperty("Threads.txt"),ic,threadTab);
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ContactsColor.gif"));
			bottomTab.addTab(m_props.getProperty("Users.txt"),ic,usersTab);
			stime = System.currentTimeMillis();

				broadcastExplorer = new BroadcastExplorerView(null, m_monitor);
			etime = System.currentTimeMillis();
			
			if (BulkEmailMonitor.m_debug) System.out.println("NOTE: Broadcast explorer initialization took " + (etime-stime) + " milliseconds");
			sasTab = new SASReportManagerPanel(m_monitor);
		} catch (Exception e) {
			e.printStackTrace();
		} // exception
		// The layout runs after both try blocks, so the panes are installed even when setup
		// failed, possibly with a null explorer. The divider starts 500 pixels from the top until
		// processPreferences applies a saved position.
		this.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.setDividerLocation(500);
		this.setTopComponent(broadcastExplorer);
		this.setBottomComponent(bottomTab);
	} // initComponents
	
	/**
	 * Returns the text area of the event (log) tab
	 */
	public JTextArea getEventTextArea() {
		return eventTab.getTextArea();
	} // getEventTextArea

	public EventTab getSourceTab() {
		return eventTab;
	} // getSourceTab

	/**
	 * Always returns null; this pane keeps no broadcast tab.
	 */
	public BroadcastTab getMenuCodeTab() {
		return null;
	} // getMenuCodeTab

	public void refreshServerLogTab() {
		// does nothing
	} // refreshServerLogTab
	
	/**
	 * The broadcast argument is not used; the whole explorer is refreshed, and
	 * refreshBroadcastGroups below does the same with its group argument.
	 */
	public void refreshBroadcastTab(BulkEmailBroadcast b) {
		broadcastExplorer.refresh();
	} // refreshBroadcastTab
	
	public void refreshBroadcastGroups(BulkEmailBroadcastGroup g) {
		broadcastExplorer.refresh();
	} // refreshBroadcastGroups
	
	/**
	 * Besides the scheduling and job tabs, this also reloads the RSS tab with null properties;
	 * tabs that were not built are skipped.
	 */
	public void refreshJobTab() {
		if (scheduleTab != null) scheduleTab.refresh();
		if (jobTab != null) jobTab.refresh();
		if (rssTab != null) rssTab.refresh(null);
	} // refreshJobTab

	public void initEventTab() {
		eventTab.initTab();
	} // initEventTab
	

	public EventTab getEventTab() {
		return eventTab;
	} // getEventTab
	
	public BulkEmailMonitor getMonitor() {
		return m_monitor;
	} // getMonitor

	/**
	 * threadTab is created unconditionally in initComponents, so these thread notices need no null
	 * check; the tab updates its table and the status line.
	 */
	public void threadStarted(BulkEmailServerThread thread) {
		threadTab.threadStarted(thread);
	} // threadStarted
	
	public void threadFinished(BulkEmailServerThread thread) {
		threadTab.threadFinished(thread);
	} // threadFinished

	public void threadRefresh() {
		threadTab.refresh();
	} // threadRefresh

	/**
	 * Rebuilds the bottom tabs for the current server config. removeAll comes first so that
	 * repeated calls do not add tabs twice. Job and scheduling tabs are recreated, so they stay
	 * null when the mode is 2. Missing tabs are skipped. Any exception is printed, leaving only the
	 * tabs added before it.
	 */
	public void init() {
		try {
			bottomTab.removeAll();
			jobTab = null;
			scheduleTab = null;
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Log.gif"));
			bottomTab.addTab(m_props.getProperty("Log.txt"),ic,eventTab);
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EmailRunning.gif"));
			if (m_monitor.getServerConfig() != null && m_monitor.getServerConfig().getServerMode() != BulkEmailConstants.SERVER_GRID_NODE) {
				// New job and scheduling tab instances replace the old ones on each call. The
				// scheduling tab is created even without a schedule manager, so refreshJobTab can
				// refresh a scheduling tab that is not shown.
				jobTab = new JobTab(m_monitor);
				scheduleTab = new SchedulingTab(m_monitor);
				bottomTab.addTab(m_props.getProperty("JobQ.txt"),ic,jobTab);
				if (m_monitor.getScheduleManager() != null) {
					ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ScheduleFolder.gif"));
					bottomTab.addTab(m_props.getProperty("SchedulingTab.txt"),ic,scheduleTab);
				} // if scheduling manager exists
			} // if server mode permits

			// Here the threads tab is added only for admins, whereas initComponents adds it for
			// everyone.
			if (m_monitor.isAdmin()) {
				ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Gears.gif"));
				bottomTab.addTab(m_props.getProperty("Threads.txt"),ic,threadTab);
			} // if admin
			// The users, SAS, web resource and RSS tabs all sit inside this second mode check. A
			// grid node, or a missing config, therefore shows only the log tab, plus the threads
			// tab for admins.
			if (m_monitor.getServerConfig() != null && m_monitor.getServerConfig().getServerMode() != BulkEmailConstants.SERVER_GRID_NODE) {
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ContactsColor.gif"));
			bottomTab.addTab(m_props.getProperty("Users.txt"),ic,usersTab);
			// The SAS tab also needs admin rights. Each of the last three tabs is refreshed right
			// after it is added.
			if (m_monitor.isAdmin() && sasTab != null) {
				ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ManageJobs.gif"));
				bottomTab.addTab(m_props.getProperty("SASJobsTab.txt"),ic,sasTab);
				sasTab.refresh();
			} // if admin

			if (resourceTab != null) {
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Web.gif"));
			bottomTab.addTab(m_props.getProperty("WebResources.txt"),ic,resourceTab);
			resourceTab.refresh();
			} // if resource tab exists

			if (rssTab != null) {
			ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedFolder.gif"));
			bottomTab.addTab(m_props.getProperty("RSSFeeds.txt"),ic,rssTab);
			rssTab.refresh(null);
			} // if rss tab exists
			} // if server mode permits
		} catch (Exception ee) {
			ee.printStackTrace();
		} // exception
	} // init
	
	/**
	 * Empties the explorer, the users list and whichever optional tabs exist; the job, thread and
	 * log tabs are left as they are. The explorer and users tab must exist, since they are used
	 * without a check.
	 */
	public void clear() {
		broadcastExplorer.clear();
		usersTab.clear();
		if (scheduleTab != null) scheduleTab.clear();
		if (sasTab != null) sasTab.clear();
		if (rssTab != null) rssTab.clear();
		if (resourceTab != null) resourceTab.clear();
	} // clear

	public void setExplorerView(boolean expView) {
		broadcastExplorer.setExplorerView(expView);
	} // setExplorerView
	
	public void newGroup() {
		broadcastExplorer.newGroup();
	} // newGroup

	public void duplicateBroadcast() {
		broadcastExplorer.duplicateBroadcast();
	} // duplicateBroadcast

	public void replicateBroadcast() {
		broadcastExplorer.replicateBroadcast();
	} // replicateBroadcast

	public void editBroadcastContent() {
		broadcastExplorer.editBroadcastContent();
	} // editBroadcastContent

	public void changeResponseTable() {
		broadcastExplorer.changeResponseTable();
	} // changeResponseTable

	public void showBroadcastProperties() {
		broadcastExplorer.showBroadcastProperties();
	} // showBroadcastProperties

	public void executeBroadcast() {
		broadcastExplorer.executeBroadcast();
	} // executeBroadcast

	public void previewBroadcast() {
		broadcastExplorer.previewBroadcast();
	} // previewBroadcast

	/**
	 * With no job tab (a grid node or no server config) this returns false.
	 */
	public boolean cancelAvailable() {
		if (jobTab != null) return jobTab.cancelAvailable();
		return false;
	} // cancelAvailable

	public void cancelJob() {
		if (jobTab != null) jobTab.cancelJob();
	} // cancelJob

	public BulkEmailBroadcastGroup getCurrentGroup() {
		return broadcastExplorer.getCurrentGroup();
	} // getCurrentGroup

	public boolean deleteAvailable() {
		return broadcastExplorer.deleteAvailable();
	} // deleteAvailable

	public boolean renameAvailable() {
		return broadcastExplorer.renameAvailable();
	} // renameAvailable

	/**
	 * True only for a non-null monitor whose server config reports SERVER_CONTROLLER; any other
	 * mode, or a missing config, gives false.
	 */
	public boolean newGroupAvailable() {
		if (m_monitor != null && m_monitor.getServerConfig()  != null &&
				m_monitor.getServerConfig().getServerMode() == BulkEmailConstants.SERVER_CONTROLLER) return true;
		return false;
	} // newGroupAvailable
	
	public boolean listHasSelection() {
		return broadcastExplorer.listHasSelections();
	} // listHasSelections
	
	public boolean listHasDynamicSelection() {
		return broadcastExplorer.listHasDynamicSelection();
	} // listHasDynamicSelection
		
	public void addBroadcast(String groupPath, BulkEmailBroadcast b) {
		broadcastExplorer.addBroadcast(groupPath, b);
	} // addBroadcast
	
	public void removeBroadcast(String groupPath, BulkEmailBroadcast broadcast) {
		broadcastExplorer.removeBroadcast(groupPath, broadcast);
	} // removeBroadcast
	
	public void updateBroadcast(String path, BulkEmailBroadcast b) {
		broadcastExplorer.updateBroadcast(path, b);
	} // updateBroadcast
	
	/**
	 * Restores the divider from the stored "studio.divider" value, or keeps the current location
	 * when none is saved; savePreferences writes the same key, so the two must agree.
	 */
	public void processPreferences() {
		Preferences p = BulkEmailMonitor.getStudioPreferences();
		this.setDividerLocation(p.getInt("studio.divider",this.getDividerLocation()));
	} // processPreferences
	
	public void savePreferences() {
		Preferences p = BulkEmailMonitor.getStudioPreferences();
		p.putInt("studio.divider",this.getDividerLocation());
	} // savePreferences
	
	public void processDelete() {
		broadcastExplorer.processDelete();
	} // processDelete
	
	public void processRename() {
		broadcastExplorer.processRename();
	} // processRename
	
	public void selectAll() {
		broadcastExplorer.selectAll();
	} // selectAll
	
	/**
	 * Applies the enabled state to the split pane and passes it on to the tab strip and the
	 * explorer.
	 */
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		bottomTab.setEnabled(value);
		broadcastExplorer.setEnabled(value);
	} // setEnabled
	
	/**
	 * Gives the job tab's answer, or an empty string when no job tab exists.
	 */
	public String isBroadcastRunning(BulkEmailBroadcast b) {
		if (jobTab != null) return jobTab.isBroadcastRunning(b);
		return "";
	} // isBroadcastRunning

	public void summarizeBroadcast() {
		broadcastExplorer.summarizeBroadcast();
	} // summarizeBroadcast

	public void queryBroadcast() {
		broadcastExplorer.queryBroadcast();
	} // queryBroadcast

	public boolean dynamicBroadcastsSelected() {
		return broadcastExplorer.dynamicBroadcastsSelected();
	} // dynamicBroadcastsSelected
	
	public void usersRefresh() {
		usersTab.refresh();
	} // usersRefresh

	public void editBroadcastHTML() {
		broadcastExplorer.editBroadcastHTML();
	} // editBroadcastHTML

	public void editBroadcastText() {
		broadcastExplorer.editBroadcastText();
	} // editBroadcastText

	public BroadcastExplorerView getBroadcastExplorerView() {
		return broadcastExplorer;
	} // getBroadcastExplorerView
	
	/**
	 * These report and new-content actions go through the explorer's list popup, with -1 and null
	 * as arguments, while the SAS group report below goes to the explorer directly.
	 */
	public void processVisualReport() {
		broadcastExplorer.listPopup.handleVisualReport(-1, null);
	} // processVisualReport

	public void processCustomizedVisualReport() {
		broadcastExplorer.listPopup.handleCustVisualReport(-1, null);
	} // processCustomizedVisualReport

	public void processSASReport() {
		broadcastExplorer.listPopup.showSASReportWindow();
	} // processSASReport

	public void processSASGroupReport() {
		broadcastExplorer.processGroupReport();
	} // processSASGroupReport

	public void processDefineNewContent() {
		broadcastExplorer.listPopup.handleNewContent(-1, null);
	} // processDefineNewContent

	public void editBroadcastTinyMCE() {
		broadcastExplorer.listPopup.editBroadcastTinyMCE();
	} // editBroadcastTinyMCE

	/**
	 * Reads the server's boolean "LockSentBroadcasts" property; returns false when there is no
	 * server interface or when the lookup throws.
	 */
	public boolean lockSentBroadcasts() {
		try {
			BulkEmailServer emailServer = m_monitor.getServerInterface();
			if (emailServer == null) return false;
		
			return ServerProperties.getBoolean(emailServer,"LockSentBroadcasts");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} // exception
	} // lockSentBroadcasts

	/**
	 * This refresh helper and the ones after it skip tabs that were not built, and they print any
	 * exception instead of passing it on.
	 */
	public void refreshSASTab() {
		try {
			if (sasTab != null) sasTab.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		} // exception
	} // refreshSASTab

	public void refreshResourcesTab() {
		try {
			if (resourceTab != null) resourceTab.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		} // exception
	} // refreshResourcesTab

	public void refreshResourceView(Properties p) {
		try {
			if (resourceTab != null) resourceTab.refreshView(p);
		} catch (Exception e) {
			e.printStackTrace();
		} // exception
	} // refreshResourceView

	public void refreshRssTab(Properties p) {
		try {
			if (rssTab != null) rssTab.refresh(p);
		} catch (Exception e) {
			e.printStackTrace();
		} // exception
	} // refreshRssTab

	/**
	 * Returns null when the RSS tab's constructor failed; the same holds for getResourceTab.
	 */
	public RssTab getRssTab() {
		return rssTab;
	} // getRssTab

	public ResourceTab getResourceTab() {
		return resourceTab;
	} // getResourceTab
	
} // StudioSplitPane
