/*
 * Builds a tabbed view of one broadcast's response data, fetched from the email server by moniker.
 * The constructor loads the broadcast, its response collectors and its history records. It rejects
 * static, SMS and ASP broadcasts that have no audited history record, then creates the tabs, which
 * init adds in a fixed order. Selection changes ask the parent window to update its menus, and
 * refresh, closeConnections and savePreferences pass through to whichever tabs exist.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.history.HistoryReportDataImpl;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class Tabber extends JTabbedPane implements ChangeListener {
	
	private static final long serialVersionUID = 1L;
	
	EventTab eventTab = null;
	LinkTab linkTab = null;
	AuditTab auditTab = null;
	AspAuditTab aspTab = null;
	BroadcastReplyPanel repliesTab = null;
	/**
	 * Display text looked up by key, used for tab titles and the rejection message.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
	
	HistoryReportDataImpl historyData = null;
	private Vector responseCollectors = null;
	private Vector historyRecords = null;

	private String moniker = "";
	private BulkEmailBroadcast m_broadcast = null;
	private BulkEmailServer emailServer = null;
	
	private QueryWindow m_parent = null;
	
	public Tabber(QueryWindow parent, BulkEmailServer emailServer, String moniker) throws Exception {
		super();
		try {
			this.moniker = moniker;
			this.emailServer = emailServer;
			m_parent = parent;
			m_broadcast = emailServer.getBroadcast(moniker);
			responseCollectors = emailServer.getResponseCollectors(moniker);
			historyRecords = emailServer.getHistoryRecords(moniker);
			
			// Without an audited record these broadcast kinds would get no tab at all, because
			// init adds the replies, audit and ASP tabs only when hasAudit is true.
			if ((m_broadcast instanceof BulkEmailStaticBroadcast || 
					m_broadcast instanceof BulkEmailSMSBroadcast || 
					m_broadcast instanceof AspBroadcast) && !hasAudit()) {
				throw new Exception(m_props.getProperty("StaticQueryError.txt"));
			}

			setTabPlacement(SwingConstants.TOP);
			
			// Event and link tabs are built only for dynamic broadcasts that are not also SMS or
			// ASP subtypes.
			if ((m_broadcast instanceof BulkEmailDynamicBroadcast) && 
					!(m_broadcast instanceof BulkEmailSMSBroadcast) && 
					!(m_broadcast instanceof AspBroadcast)) {
				eventTab = new EventTab(parent, responseCollectors, m_broadcast);
				linkTab = new LinkTab(parent, responseCollectors, m_broadcast);
			}
			// Always created, but shown only when init finds audit data, so it may be hidden and
			// still receive refresh and close calls.
			repliesTab = new BroadcastReplyPanel(parent, m_broadcast, emailServer, historyRecords);
			init();
			// Registered after init, so adding the first tab does not call setMenuState during
			// construction.
			addChangeListener(this);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The order of tabs fixes their indexes: events, links, then either the ASP tab or replies and
	 * audit. getCurrentPanel relies on these positions.
	 */
	public void init() {
		if (eventTab != null)
			addTab(m_props.getProperty("EventsTab.txt"), eventTab);	
		if (linkTab != null)
			addTab(m_props.getProperty("LinksTab.txt"), linkTab);
		if (m_broadcast.getType() == BulkEmailConstants.ASP) {
			if (hasAudit()) {
				aspTab = new AspAuditTab(emailServer, m_parent, historyRecords, moniker);
				addTab(m_props.getProperty("Asp.txt"), aspTab);
			}
		} else {
			if (hasAudit()) {
				addTab(m_props.getProperty("RepliesTab.txt"), repliesTab);
				auditTab = new AuditTab(m_parent, historyRecords, moniker);
				addTab(m_props.getProperty("AuditTab.txt"), auditTab);
			}
		}
	}
	
	/**
	 * True when any record has both an audit provider and an audit table. A null or empty list
	 * gives false.
	 */
	private boolean hasAudit() {
		if (historyRecords == null) 
			return false;
		for (int i = 0; i < historyRecords.size(); i++) {
			HistoryRecord r = (HistoryRecord)historyRecords.get(i);
			if (r.getAuditProvider() != null &&
					r.getAuditTable() != null) {
				return true;
			}
		}
		return false;
	}

	public void savePreferences() {
		if (eventTab != null)
			eventTab.savePreferences();
	}
	
	/**
	 * With all four tabs, indexes 0 to 3 map to events, links, replies and audit. Without event
	 * and link tabs, index 0 is replies and 1 is audit, so a static broadcast with index 1
	 * selected returns the audit panel. An ASP tab wins regardless of selection.
	 */
	public PrintableQueryPanel getCurrentPanel() {
		int tab = getSelectedIndex();
		if (aspTab != null)
			return aspTab.getPrintablePanel();
		if (eventTab == null || linkTab == null) {
			if (tab != 1) 
				return repliesTab;
			else if (auditTab != null)
				return auditTab.getPrintablePanel();
		}
		switch (tab) {
		case 1:
			return linkTab.getPrintablePanel();
		case 2:
			return repliesTab;
		case 3:
			return auditTab.getPrintablePanel();
		default:
			return eventTab.getPrintablePanel();	
		}
	}
	
	public void closeConnections() {
		if (eventTab != null)
			eventTab.closeConnection();
		if (linkTab != null)
			linkTab.closeConnection();
		if (auditTab != null)
			auditTab.closeConnection();
		if (aspTab != null)
			aspTab.closeConnection();
		if (repliesTab != null)
			repliesTab.closeConnection();
	}
	
	public void refresh() {
		if (eventTab != null)
			eventTab.refresh();
		if (linkTab != null)
			linkTab.refresh();
		if (auditTab != null)
			auditTab.refresh();
		if (aspTab != null)
			aspTab.refresh();
		if (repliesTab != null)
			repliesTab.refresh();
	}

	/**
	 * Called on each tab selection change.
	 */
	public void stateChanged(ChangeEvent evt) {
		m_parent.setMenuState();
	}

}
