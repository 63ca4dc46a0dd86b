/*
 * A wizard tab where the user picks the destination broadcast groups. It holds a header, a
 * separator and a BroadcastGroupSelectorPanel. The selector is created empty and filled only when
 * the wizard reports a "Connection" event, from the destination server the connection tab stored.
 * The wizard reads the chosen groups through getGroups when the copy runs.
 */
package com.ralnoro.email.client.migrate;

import com.ralnoro.email.client.BroadcastGroupSelectorPanel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSeparator;

public class GroupSelectorPanel extends WAPropertyTab implements DataCollectedListener {
	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	private BroadcastGroupSelectorPanel m_groupSelector;
	private Properties m_props;

	private MigrateBroadcastCopyWizard m_wizard = null;

	/**
	 * GroupSelectorPanel
	 */
	public GroupSelectorPanel(MigrateBroadcastCopyWizard wizard) {
		m_wizard = wizard;
		m_props = EmailServerClientUtils.getProperties();

		this.initialize();
		this.layoutWidgets();
	}

	/**
	 * initialize
	 */
	protected void initialize() {
		m_panel = new WAPanel();

		m_header = new JLabel(m_props.getProperty("MigrateGroup.txt"));
		m_separator = new JSeparator();
		// Created with no server; its contents arrive later through onDataCollected.
		m_groupSelector = new BroadcastGroupSelectorPanel(null, null);
		// A fixed preferred size of 300 by 200 reserves room before any groups are loaded.
		m_groupSelector.setPreferredSize(new Dimension(300, 200));
	}

	/**
	 * layoutWidgets
	 */
	protected void layoutWidgets() {
		int row = 0;
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		row++;
		// BOTH fill lets the selector grow in both directions in this single-column grid.
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.insets = new Insets(10, 10, 10, 10);
		c.gridx = 0;
		c.gridy = row;
		m_panel.add(m_groupSelector, c);

		this.add(m_panel);
	}

	public BulkEmailBroadcastGroup getGroup() {
		return m_groupSelector.getGroup();
	}

	/**
	 * The selected groups; onFinishImmediate copies every broadcast into each entry.
	 */
	public Vector getGroups() {
		return m_groupSelector.getGroups();
	}

	public void onDataCollected(String whoDoneIt) {
		// Any other tag is ignored. Each repeated "Connection" event reloads from the current
		// destination, so reconnecting to another host refreshes the list.
		if (whoDoneIt.equals("Connection")) {
			m_groupSelector.populate(m_wizard.getDestinationEmailServer(), null);
		}

	}
}
