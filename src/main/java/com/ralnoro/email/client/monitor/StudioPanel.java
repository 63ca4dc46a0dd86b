/*
 * Declares what the monitor's studio view must offer: getters for its tabs, explorer and monitor,
 * refresh hooks for logs, broadcasts, groups, jobs, resources, RSS feeds and SAS reports, thread
 * start and finish notices, and the broadcast actions and availability checks. StudioSplitPane
 * implements it by forwarding most broadcast actions to its broadcast explorer and most refresh,
 * clear and thread calls to the tabs under it. Because it extends RunningTester, an implementation
 * must also meet that interface.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.RunningTester;
import com.ralnoro.email.client.resources.ResourceTab;
import com.ralnoro.email.client.rss.RssTab;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerThread;

import java.util.Properties;

import javax.swing.JTextArea;

/**
 * Generic interface for a studio panel, implemented by the
 * splitpane component.
 *
 */
public interface StudioPanel extends RunningTester {

	public JTextArea getEventTextArea();
	
	public EventTab getSourceTab();

	public void refreshServerLogTab();
	
	public void refreshBroadcastTab(BulkEmailBroadcast b);
	
	public void refreshBroadcastGroups(BulkEmailBroadcastGroup g);

	
	public void refreshJobTab();
	public void refreshResourceView(Properties p);

	public void refreshResourcesTab();
	
	public void refreshRssTab(Properties p);

	public RssTab getRssTab();

	public ResourceTab getResourceTab();

	public void refreshSASTab();

	public void initEventTab();

	public EventTab getEventTab();

	public BulkEmailMonitor getMonitor();

	public void threadStarted(BulkEmailServerThread thread);
	
	public void threadFinished(BulkEmailServerThread thread);

	public void threadRefresh();

	public void usersRefresh();
	
	/**
	 * StudioSplitPane rebuilds its bottom tabs from the current server config here, removing the
	 * old ones first, so a repeated call does not add tabs twice.
	 */
	public void init();

	public void clear();

	public void setExplorerView(boolean expView);

	public void newGroup();

	public void duplicateBroadcast();
	public boolean dynamicBroadcastsSelected();

	public void replicateBroadcast();

	public void editBroadcastContent();
	public void editBroadcastHTML();
	public void editBroadcastTinyMCE();

	public void editBroadcastText();

	public void changeResponseTable();

	public void showBroadcastProperties();

	public void executeBroadcast();

	public void previewBroadcast();

	/**
	 * StudioSplitPane returns false when it has no job tab, and in that case cancelJob does
	 * nothing.
	 */
	public boolean cancelAvailable();

	public void cancelJob();

	public BulkEmailBroadcastGroup getCurrentGroup();

	public boolean deleteAvailable();

	public boolean renameAvailable();

	/**
	 * StudioSplitPane answers true only when the server config reports controller mode.
	 */
	public boolean newGroupAvailable();

	public boolean listHasSelection();

	public boolean listHasDynamicSelection();

	public void addBroadcast(String groupPath, BulkEmailBroadcast broadcast);

	public void removeBroadcast(String groupPath, BulkEmailBroadcast broadcast);

	public void updateBroadcast(String path, BulkEmailBroadcast b);

	public void processPreferences();

	public void savePreferences();

	public void processDelete();

	public void processRename();

	public void selectAll();

	public void setEnabled(boolean value);

	public void summarizeBroadcast();

	public void queryBroadcast();

	public void processVisualReport();

	public void processCustomizedVisualReport();

	public void processSASReport();

	public void processSASGroupReport();


	public void processDefineNewContent();

	public BroadcastExplorerView getBroadcastExplorerView();
	
}
