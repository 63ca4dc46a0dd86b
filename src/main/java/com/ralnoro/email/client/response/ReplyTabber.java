/*
 * Holds two tabs: index 0 is a reply panel built from the server's bounce config, and index 1 is
 * an opt-out panel built from the server. getCurrentPanel and refresh choose by selected index and
 * treat any index other than 0 as the opt-out tab. Each tab change calls the parent's setMenuState
 * so its items follow the visible table.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * tabbed pane for replies and opt outs
 */

public class ReplyTabber extends JTabbedPane implements ChangeListener {

	private static final long serialVersionUID = 1L;
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailBounceConfig m_bconfig = null;
	private QueryWindow m_parent = null;
	private ReplyPanel queryPanel = null;
	private OptOutPanel optOutPanel = null;

	public ReplyTabber(QueryWindow parent, BulkEmailServer emailServer) throws Exception {
		super();
		try {

			m_bconfig = emailServer.getBounceConfigObject();
			m_parent = parent;
			queryPanel = new ReplyPanel(m_parent, m_bconfig);
			optOutPanel = new OptOutPanel(m_parent, emailServer);
			init();
			// The listener is added after init, so the selection change from adding the first tab
			// does not call setMenuState while the parent window is still being built.
			addChangeListener(this);

		} catch (Exception e) {
			throw e;
		}
	}

	public void init() {
		addTab(m_props.getProperty("RepliesTab.txt"), queryPanel);
		addTab(m_props.getProperty("OptOutTab.txt"), optOutPanel);
	}

	/**
	 * With no tab selected (index -1), this still returns the opt-out panel.
	 */
	public PrintableQueryPanel getCurrentPanel() {
		if (getSelectedIndex() == 0)
			return queryPanel;
		return optOutPanel;
	}

	public void closeConnections() {
		queryPanel.closeConnection();
		optOutPanel.closeConnection();
	}

	public void refresh() {
		if (getSelectedIndex() == 0)
			queryPanel.refresh();
		else
			optOutPanel.refresh();
	}

	public void stateChanged(ChangeEvent evt) {
		m_parent.setMenuState();
	}
	
	public void refreshOptOuts()
	{
		optOutPanel.refresh();
	}

} // tabber
