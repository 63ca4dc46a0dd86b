// Stand-in for the maker's workspace library (not available): the main frame that hosts workspace tools; it registers itself so tools can find it.
package com.ralnoro.workspace;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * The main workspace frame, with a status bar at the bottom. The last one created is the one
 * getWorkspace() returns; before any exists it returns null.
 */
public class Workspace extends JFrame {

	private static final long serialVersionUID = 1L;

	private static Workspace m_workspace = null;

	protected WsStatusBar m_statusBar = new WsStatusBar();

	public Workspace(String title) {
		super(title);
		getContentPane().add(m_statusBar, BorderLayout.SOUTH);
		m_workspace = this;
	}

	public static Workspace getWorkspace() {
		return m_workspace;
	}

	public WsStatusBar getStatusBar() {
		return m_statusBar;
	}

	public void clearStatusText() {
		m_statusBar.clear();
	}
}
