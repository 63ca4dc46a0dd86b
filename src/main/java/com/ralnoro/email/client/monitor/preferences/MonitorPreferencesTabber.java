/*
 * Holds the dialog's preference tabs. There is one, the editing tab, built once in the constructor
 * and re-added by init.
 */
package com.ralnoro.email.client.monitor.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JTabbedPane;

public class MonitorPreferencesTabber extends JTabbedPane
{
	private static final long serialVersionUID = 1L;
	EditingTab editTab = null;

	Properties m_props = EmailServerClientUtils.getProperties();

	public MonitorPreferencesTabber(BulkEmailMonitor parent)
	{
		this.setTabPlacement(TOP);
		editTab = new EditingTab(parent);

		init();
	}

	/**
	 * reinitialize all dialog values.
	 */
	public void init()
	{
		// Clearing first lets init run again without duplicating the tab. The same EditingTab
		// instance is reused, so its widget values survive.
		removeAll();
		addTab(m_props.getProperty("Editing.txt"), editTab);

		setSelectedIndex(0); // show the 1st tab
		setPreferredSize(new Dimension(300, 200));
	}

	/**
	 * Saves the editing tab and always returns true, which MonitorPreferences takes as leave to
	 * close.
	 */
	public boolean doOK()
	{
		editTab.doOK();

		return true;
	}
}
