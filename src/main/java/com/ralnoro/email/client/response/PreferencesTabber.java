/*
 * A tabbed pane with its tabs at the top and a minimum size of 300x200; init removes any tabs, and
 * doOK always returns true.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JTabbedPane;

public class PreferencesTabber extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	QueryViewer qv = null;
	Properties m_props = EmailServerClientUtils.getProperties();

	public PreferencesTabber(QueryViewer viewer) {
		super();
		qv = viewer;
		setTabPlacement(JTabbedPane.TOP);
		init();
	}

	public void init() {
		removeAll();
		setMinimumSize(new Dimension(300, 200));
	}

	public boolean doOK() {
		return true;
	}
}
