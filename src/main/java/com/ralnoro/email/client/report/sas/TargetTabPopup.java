/*
 * Drives the right-click and double-click actions on a table of broadcast items. Each mouse press
 * or release first enables or disables the report, query and properties menu items by the table's
 * selection count, then shows the XML-built popup only for a popup trigger. Menu commands and
 * double-clicks call the three public actions, and each action hands its matching "Immediate"
 * method name to a ProgressDialog along with a one-element argument list holding that dialog. The
 * Immediate methods read the selected rows, fetch each row's broadcast and open a viewer or window
 * for it.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentBroadcastProperties;
import com.ralnoro.email.client.report.ReportViewer;
import com.ralnoro.email.client.response.QueryViewer;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;

/**
 * This class presents the popup menu for the target table that shows various target actions available
 * (such as run summary, display properties, etc.)
 * 
 */

public class TargetTabPopup extends MouseAdapter implements XMLCommandListener {
	XMLPopupMenu popup;
	private BulkEmailServer m_server = null;
	private JFrame m_parent = null;
	JTable broadcastTable;
	Properties m_props = EmailServerClientUtils.getProperties();

	public TargetTabPopup(JFrame parent, BulkEmailServer server, JTable table) {
		m_server = server;
		m_parent = parent;
		this.broadcastTable = table;
		try {
			// Commands from this menu reach processCommand through the listener registered on the
			// next line.
			popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/TargetPopupMenu.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
			popup.addCommandListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		EmailServerClientUtils.setLookAndFeel(popup);
	}

	public void mousePressed(MouseEvent e) {
		maybeShowPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		// A double-click release with at least one selected row opens query viewers instead of the
		// popup, so a double-click never shows the menu on release.
		if (e.getClickCount() == 2) {
			int sels = broadcastTable.getSelectedRowCount();
			if (sels > 0) {
				queryBroadcast();
			}
		} else {
			maybeShowPopup(e);
		}
	}

	private void maybeShowPopup(MouseEvent e) {
		// Item states are reset on every press and release, so the menu always matches the current
		// selection when it opens.
		int sels = broadcastTable.getSelectedRowCount();

		// Set the desired context-sensitive states
		// for popup-menu items based on selection
		// in JTable.
		if (sels == 0) { // No row selected.
			popup.setItemsState("report", false);
			popup.setItemsState("query", false);
			popup.setItemsState("properties", false);
		} else {
			// Sel needs to be at least 1
			popup.setItemsState("report", true);
			popup.setItemsState("properties", true);
			popup.setItemsState("query", true);
		}

		// maybeShowPopup runs on both press and release because the popup trigger arrives on press
		// on some platforms and on release on others.
		if (e.isPopupTrigger()) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		} else
			if (e.isPopupTrigger()) {
			}
	}

	public void processCommand(XMLCommandEvent e) {
		// These command strings must match the commands declared in the XML menu resource; any
		// other command is ignored.
		if (e.getCommand().equals("_report_")) {
			summarizeBroadcast();
		} else if (e.getCommand().equals("_response_")) {
			queryBroadcast();
		} else if (e.getCommand().equals("_props_")) {
			showBroadcastProperties();
		}

	}

	public void showBroadcastProperties() {
		String msg = m_props.getProperty("PropertyProgressTitle.txt");
		String tit = m_props.getProperty("PropertyProgressTitle.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_parent, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
		Object[] plist = new Object[1];
		plist[0] = (Object) m_OpRequestUI;

		// The method is named by a string, so renaming showBroadcastPropertiesImmediate, or
		// changing its single ProgressDialog parameter, means changing this call as well.
		m_OpRequestUI.exec(this, "showBroadcastPropertiesImmediate", plist);
	}

	public void summarizeBroadcast() {
		String msg = m_props.getProperty("SummaryProgressTitle.txt");
		String tit = m_props.getProperty("SummaryProgressTitle.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_parent, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
		Object[] plist = new Object[1];
		plist[0] = (Object) m_OpRequestUI;

		m_OpRequestUI.exec(this, "summarizeBroadcastImmediate", plist);
	}

	public void summarizeBroadcastImmediate(ProgressDialog pdlg) {

		int[] selected_rows = new int[0];
		ReportViewer[] reportViewers = null;
		ReportViewer reportViewer = null;

		if (broadcastTable != null) {
			selected_rows = broadcastTable.getSelectedRows();
		}
		if (selected_rows.length == 0) return;
		// The viewer array runs parallel to selected_rows, so index j holds the viewer for the
		// j-th selected row.
		reportViewers = new ReportViewer[selected_rows.length];
		Vector viewersToRefresh = new Vector();

		for (int j = 0; j < selected_rows.length; j++) {

			BroadcastItem item = (BroadcastItem) broadcastTable.getValueAt(selected_rows[j], 0);
			BulkEmailBroadcast b = null;
			try {
				b = item.getBroadcast();
				String msg = EmailServerClientUtils.formatMessage("SummaryBroadcastProgress.txt", b.getName());
				pdlg.setMessage(msg);
				// A viewer already open for this broadcast is reused and refreshed after the loop,
				// so a broadcast never gets a second report window.
				reportViewer = ReportViewer.getReportViewer(b);
				if (reportViewer == null) {
					reportViewer = new ReportViewer(m_server, item.getBroadcast().getMoniker(), b);
				} else {
					viewersToRefresh.add(reportViewer);
				}
				reportViewers[j] = reportViewer;
			} catch (Exception e) {
				// The first failure closes the progress dialog, reports the error and drops the
				// remaining rows, so viewers built for earlier rows are never shown.
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(m_parent, e);
				return;
			}

		}
		// The dialog is closed before any refresh or show, so the viewers come up after the
		// progress display is gone.
		pdlg.dispose();

		/* refresh previously opened viewers */

		for (int i = 0; i < viewersToRefresh.size(); i++) {
			ReportViewer qv = (ReportViewer) viewersToRefresh.get(i);
			qv.refresh();
		}

		// Null entries cannot occur after a full loop, because each pass either stores a viewer or
		// returns early.
		for (int i = 0; i < reportViewers.length; i++) {
			if (reportViewers[i] != null) {
				reportViewers[i].setVisible(true);
				reportViewers[i].toFront();
			}
		}

	}

	public void queryBroadcast() {
		String msg = m_props.getProperty("QueryProgressTitle.txt");
		String tit = m_props.getProperty("QueryProgressTitle.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_parent, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
		Object[] plist = new Object[1];
		plist[0] = (Object) m_OpRequestUI;

		m_OpRequestUI.exec(this, "queryBroadcastImmediate", plist);
	}

	/**
	 * Follows the same steps as summarizeBroadcastImmediate, but uses QueryViewer lookups and
	 * constructors in place of ReportViewer.
	 */
	public void queryBroadcastImmediate(ProgressDialog pdlg) {

		int[] selected_rows = new int[0];
		if (broadcastTable != null) {
			selected_rows = broadcastTable.getSelectedRows();
		}
		if (selected_rows.length == 0) return;

		Vector viewersToRefresh = new Vector();
		QueryViewer[] queryViewers = null;
		QueryViewer queryViewer = null;
		queryViewers = new QueryViewer[selected_rows.length];

		for (int j = 0; j < selected_rows.length; j++) {
			BroadcastItem item = (BroadcastItem) broadcastTable.getValueAt(selected_rows[j], 0);
			BulkEmailBroadcast b = null;
			try {
				b = item.getBroadcast();
				String msg = EmailServerClientUtils.formatMessage("QueryBroadcastProgress.txt", b.getName());
				pdlg.setMessage(msg);
				// An existing query viewer for the broadcast is collected for refresh rather than
				// duplicated.
				queryViewer = QueryViewer.getQueryViewer(b);
				if (queryViewer == null) {
					queryViewer = new QueryViewer(m_server, item.getBroadcast().getMoniker(), b);
				} else {
					viewersToRefresh.add(queryViewer);
				}
				queryViewers[j] = queryViewer;
			} catch (Exception e) {
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(m_parent, e);
				return;
			}

		}
		pdlg.dispose();

		for (int i = 0; i < viewersToRefresh.size(); i++) {
			QueryViewer qv = (QueryViewer) viewersToRefresh.get(i);
			qv.refresh();
		}

		for (int i = 0; i < queryViewers.length; i++) {
			if (queryViewers[i] != null) {
				queryViewers[i].setVisible(true);
				queryViewers[i].toFront();
			}
		}

	}

	public void showBroadcastPropertiesImmediate(ProgressDialog pdlg) {

		ContentBroadcastProperties window;
		String moniker = "";
		String name = "";

		int[] selected_rows = new int[0];
		if (broadcastTable != null) {
			selected_rows = broadcastTable.getSelectedRows();
		}

		// Opens one properties window per selected row, taking the moniker from the broadcast and
		// the display name from the item's toString; with no selection the loop does nothing.
		for (int j = 0; j < selected_rows.length; j++) {
			BroadcastItem item = (BroadcastItem) broadcastTable.getValueAt(selected_rows[j], 0);
			name = item.toString();
			try {
				moniker = item.getBroadcast().getMoniker();
			} catch (Exception e) {
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(m_parent, e);
				return;
			}
			// Dispose runs on every pass, so the progress dialog is closed before the first
			// properties window is shown.
			pdlg.dispose();
			window = new ContentBroadcastProperties(m_server, m_parent, moniker, name);
			window.setVisible(true);
		}

	}
}
