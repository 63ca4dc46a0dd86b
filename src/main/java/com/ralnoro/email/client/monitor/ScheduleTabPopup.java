/*
 * Context menu for the scheduling tab's table, built from an XML menu resource, with this object
 * as its command listener. Before each possible display it enables the row-dependent items only
 * when at least one row is selected. Delete, summary and query run through a ProgressDialog that
 * calls back a public method of this class by name with an argument array. Properties and preview
 * run directly on the calling thread. Every action reads ScheduledItem objects from column 0 of
 * the table, and most of them set the monitor's busy flag while they run.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.ScheduledItem;
import com.ralnoro.email.client.broadcast.properties.BroadcastProperties;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.report.ReportViewer;
import com.ralnoro.email.client.response.QueryViewer;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

// ------------------------------------------------------------------------
//  ScheduleTabPopup.java
// ------------------------------------------------------------------------
public class ScheduleTabPopup extends MouseAdapter implements XMLCommandListener {
	
	XMLPopupMenu popup;
	/**
	 * Taken from the tab once at construction; every action reads the current selection from it.
	 */
	JTable scheduleTable;							// The TAB's table.
	BulkEmailMonitor m_monitor = null;				// Main app window.
	JobTab m_tab;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	// Constructor
	public ScheduleTabPopup(BulkEmailMonitor monitor, SchedulingTab tab) {
		m_monitor = monitor;		// Main application window.
		scheduleTable = tab.getTable();
		
		try {
			// Create the schedule menu
			popup = MuteXMLPopupMenu.
				create(
					"com/ralnoro/email/client/res/SchedulePopupMenu.xml",
					"com/ralnoro/email/client/res/",
					"com/ralnoro/email/client/res/",
					0);
			popup.addCommandListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EmailServerClientUtils.setLookAndFeel(popup);
	}
	

	// Process mouse events
	public void mousePressed(MouseEvent e) {
		maybeShowPopup(e);
	}
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}

	// ------------------------------------------------------
	// Used to display the pop-up menu
	// ------------------------------------------------------
	private void maybeShowPopup(MouseEvent e) {
		
		// Item states are recomputed on every press and release, before the trigger test, so the
		// menu always reflects the selection at the moment it opens.
		int sels = scheduleTable.getSelectedRowCount();
		if (sels == 0) {
			popup.setItemsState("delete", false);
			popup.setItemsState("preview", false);
			popup.setItemsState("report", false);
			popup.setItemsState("query", false);
			popup.setItemsState("properties", false);
		} else {
			popup.setItemsState("delete", true);
			popup.setItemsState("preview", true);
			popup.setItemsState("report", true);
			popup.setItemsState("query", true);
			popup.setItemsState("properties", true);
		}

		// Shown only for the platform's popup trigger; the other event of the press/release pair
		// just updates item states.
		if (e.isPopupTrigger()) {
			popup.show (e.getComponent(), e.getX(), e.getY());
		} else if (e.isPopupTrigger()) {
		}
	}
	

	// ------------------------------------------------------
	//  Process Command Messages
	// ------------------------------------------------------
	public void processCommand(XMLCommandEvent e) {
		// Captured when the command arrives; only delete passes this array on, while summary and
		// query read the selection again inside their worker methods.
		int[] selected_rows = new int[0];
		if (scheduleTable != null) {
			selected_rows = scheduleTable.getSelectedRows(); 
		}
		
		if (e.getCommand().equals("_delete_")) {
			// Button labels come from the properties; options[1] makes No the default, and
			// YES_OPTION (0) matches the first button, Yes.
			Object[] options = {new String(m_props.getProperty("Yes.txt")), new String(m_props.getProperty("No.txt")) };
			int n = JOptionPane.showOptionDialog(
				EmailServerClientUtils.getParentFrame(scheduleTable),
				m_props.getProperty("DeleteScheduleItems.txt"),
				m_props.getProperty("DeleteScheduleItemsTit.txt"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[1]); //default button title
			
			if (n == JOptionPane.YES_OPTION) {
				// Implement delete function.
				String tit =  m_props.getProperty("DeleteProgressTit.txt");
				// The prepare message gets the row count, for example "3" when three rows are
				// selected.
				String msg = EmailServerClientUtils.formatMessage("PrepDeleteProgressMsg.txt", Integer.toString(selected_rows.length));
				ProgressDialog m_OpRequestUI = new ProgressDialog(m_monitor, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
				Object[] plist = new Object[2];
				plist[0] = m_OpRequestUI;
				plist[1] = selected_rows;
				// The string names deleteImmediate and plist holds its two arguments in order, the
				// dialog and the row indexes, so all three must be kept in step.
				m_OpRequestUI.exec(this, "deleteImmediate", plist);
			}
		} else if (e.getCommand().equals("_report_")) {
			summarizeBroadcast();			
		} else if (e.getCommand().equals("_response_")) {
			queryBroadcast();		
		} else if (e.getCommand().equals("_props_")) {
			showBroadcastProperties();
		} else if (e.getCommand().equals("_preview_")) {
			preview();
		}
	}
	

	// ------------------------------------------------------
	// User wants to see summary (report).
	// ------------------------------------------------------
	public void summarizeBroadcast() {
		// Get a progress dialog for operations that take longer than, say, 
		//  1/3 second long
		String msg = m_props.getProperty("SummaryProgressTitle.txt");
		String tit =  m_props.getProperty("SummaryProgressTitle.txt");		
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_monitor, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		// Calls back summarizeBroadcastImmediate with the dialog as its only argument.
		m_OpRequestUI.exec(this, "summarizeBroadcastImmediate", plist);
	}
	
	// ------------------------------------------------------
	// Perform the summary operation.
	// ------------------------------------------------------
	public void summarizeBroadcastImmediate(ProgressDialog pdlg) {
		int[] selected_rows = new int[0];
		// One slot per selected row; a null slot is skipped when the viewers are shown.
		ReportViewer[] reportViewers = null;
		
		if (scheduleTable != null) {
			selected_rows = scheduleTable.getSelectedRows(); 
		}
		
		if (selected_rows.length == 0)
			return;
		
		// Before creating new, disposable, viewers, we will refresh any that exist.
		reportViewers = new ReportViewer[selected_rows.length];
		// Viewers already open for a broadcast are reused and collected here, to be refreshed
		// after the dialog closes instead of being rebuilt.
		Vector viewersToRefresh = new Vector();  
		
		m_monitor.setBusy(true);
		for(int j = 0; j < selected_rows.length; j++) {
			// Column 0 holds the ScheduledItem object itself, which the cast relies on.
			ScheduledItem item = (ScheduledItem)scheduleTable.getValueAt(selected_rows[j], 0);
			BulkEmailBroadcast b = null;

			try {
				b = item.getBroadcast();
				String msg = EmailServerClientUtils.formatMessage("SummaryBroadcastProgress.txt", b.getName());
				pdlg.setMessage(msg);
								
				ReportViewer reportViewer = ReportViewer.getReportViewer(b);
				if (reportViewer == null) {
					// Example: with rows 2 and 5 selected and a report already open for row 2's
					// broadcast, row 2 reuses and later refreshes that viewer, and row 5 gets a
					// new one.
					reportViewer = new ReportViewer(m_monitor.getServerInterface(), item.getBroadcast().getMoniker(), b);
				} else {
					viewersToRefresh.add(reportViewer);
				}	
				reportViewers[j] = reportViewer;
			} catch (Exception e1) {
				m_monitor.setBusy(false);
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(m_monitor, e1);
				// Any failure ends the whole operation, so viewers built for earlier rows are not
				// shown.
				return;
			}
		}
		
		// The progress dialog is closed before refreshing and showing, so the viewers come up
		// after it.
		pdlg.dispose();	
		
		// Now we refresh those
		for (int i = 0; i < viewersToRefresh.size(); ++i) {
			ReportViewer qv = (ReportViewer) viewersToRefresh.get(i);
			qv.refresh();
		}
		
		// Now we show all viewers.
		for (int i = 0; i < reportViewers.length; ++i) {
			if (reportViewers[i] != null) {
				reportViewers[i].setVisible(true);
				reportViewers[i].toFront();
			}
		}		
		m_monitor.setBusy(false);
	}
	
	// ------------------------------------------------------
	// User wants to see response (query).
	// ------------------------------------------------------
	public void queryBroadcast() {
		// Get a progress dialog for operations that take longer than, say, 
		//  1/3 second long
		String msg = m_props.getProperty("QueryProgressTitle.txt");
		String tit =  m_props.getProperty("QueryProgressTitle.txt");		
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_monitor, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		// Calls back queryBroadcastImmediate with the dialog as its only argument.
		m_OpRequestUI.exec(this, "queryBroadcastImmediate", plist);
	}
	// ------------------------------------------------------
	// Perform the delete operation.
	// ------------------------------------------------------
	public void deleteImmediate(ProgressDialog pdlg, int[] selected_rows) {
		try {
			ScheduleManager m = m_monitor.getScheduleManager();
				
			// Let's copy the table objects to be deleted into an array.
			Vector delete_list = new Vector();
			// One-based counter for the progress message; with three rows the messages show 1, 2
			// and 3 of 3.
			int count = 1;
			 
			// All items are read into a list first, in reverse order of the selection, so a lookup
			// failure stops the operation before anything is removed on the server.
			for (int j = selected_rows.length - 1; j >= 0; j--){
				try {
					ScheduledItem item = (ScheduledItem) scheduleTable.getValueAt (selected_rows[j], 0);
					delete_list.add(item);
				} catch (Exception exception) {
					pdlg.dispose();
					EmailServerClientUtils.postExceptionDialog(scheduleTable, exception);
					return;
				}
			}
			
			// implement delete operation here.
			for (int j = 0; j < delete_list.size(); j++) {
				ScheduledItem item = (ScheduledItem) delete_list.get(j);	
				String msg = EmailServerClientUtils.formatMessage("DeleteProgressMsg.txt", Integer.toString(count), Integer.toString(selected_rows.length));
				pdlg.setMessage(msg);	// Show user with progress.
				count++;
				// Removal happens through the monitor's schedule manager; if one call fails, the
				// outer catch stops the loop and the earlier removals stay done.
				m.removeScheduledBroadcast(item.getScheduledBroadcast());
			}
					
		} catch (Exception exception) {
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(scheduleTable, exception);
		}
	}

	// ------------------------------------------------------
	// Perform the query operation.
	// ------------------------------------------------------
	public void queryBroadcastImmediate(ProgressDialog pdlg) {
		int[] selected_rows = new int[0];
		QueryViewer[] queryViewers = null;
		
		if (scheduleTable != null) {
			selected_rows = scheduleTable.getSelectedRows(); 
		}
		
		if (selected_rows.length == 0)
			return;
		
		// Before creating new, disposable, viewers, we will refresh any that exist.
		Vector viewersToRefresh = new Vector();  
		// Same pattern as the summary: one viewer per selected row, reusing and later refreshing
		// open viewers, and creating the rest.
		queryViewers = new QueryViewer[selected_rows.length];
		
		m_monitor.setBusy(true);
		for(int j = 0; j < selected_rows.length; j++) {
			ScheduledItem item = (ScheduledItem)scheduleTable.getValueAt(selected_rows[j], 0);
			BulkEmailBroadcast b = null;

			try {
				b = item.getBroadcast();
				String msg = EmailServerClientUtils.formatMessage("QueryBroadcastProgress.txt", b.getName());
				pdlg.setMessage(msg);
				
				QueryViewer queryViewer = QueryViewer.getQueryViewer(b);
				if (queryViewer == null) {
					queryViewer = new QueryViewer(m_monitor.getServerInterface(), item.getBroadcast().getMoniker(), b);
				} else {
					viewersToRefresh.add(queryViewer);
				}
				queryViewers[j] = queryViewer;
			} catch (Exception e) {
				m_monitor.setBusy(false);
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(m_monitor, e);
				// A failure on any row stops the operation, and no viewers are shown.
				return;
			}
		}
		// Closing the dialog before the refresh keeps it out of the way while the viewers appear.
		pdlg.dispose();
		
		// Now we refresh those
		for (int i = 0; i < viewersToRefresh.size(); ++i) {
			QueryViewer qv = (QueryViewer) viewersToRefresh.get(i);
			qv.refresh();
		}
		
		// Now we show all viewers.
		for (int i = 0; i < queryViewers.length; ++i) {
			if (queryViewers[i] != null) {
				queryViewers[i].setVisible(true);
				queryViewers[i].toFront();
			}
		}
		m_monitor.setBusy(false);
	}	
	
	
	// ------------------------------------------------------
	// User wants the properties of the broadcast.
	// ------------------------------------------------------
	public void showBroadcastProperties() {
		String moniker = "";
		int[] selected_rows = new int[0];
		
		if (scheduleTable != null) {
			selected_rows = scheduleTable.getSelectedRows(); 
		}

		// Each selected row gets its own properties window, keyed by the broadcast's moniker.
		for (int j = 0; j < selected_rows.length; j++) {
			m_monitor.setBusy(true);
				ScheduledItem item = (ScheduledItem)scheduleTable.getValueAt(selected_rows[j], 0);
				String name = item.toString();
				try {
					// The moniker is always set here before use, so its empty initial value is
					// never passed on.
					moniker = item.getBroadcast().getMoniker();
				} catch (Exception e) {
					EmailServerClientUtils.postExceptionDialog(m_monitor, e);
					m_monitor.setBusy(false);
					return;
				}
			// An off-screen 1x1 frame serves as owner of a new properties window and carries its
			// title and icon; a failure to load the icon is ignored.
			JFrame hidden = new JFrame(EmailServerClientUtils.formatMessage("PropertiesFor.txt", name));
			hidden.setBounds(-1000, -1000, 1, 1);
			try {
				ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email.gif"));
				hidden.setIconImage(ic.getImage());
			} catch (Exception eatit) {
			}
			BroadcastProperties window = null; 
			window = BroadcastProperties.getPropertiesDialog(moniker);
			// An open window for the same moniker is brought to front instead; the hidden frame
			// built for this row is then not shown.
			if (window == null) {
				window = new BroadcastProperties(m_monitor, hidden, moniker, name);
				hidden.setVisible(true);
				window.setVisible(true);
			} else {
				window.toFront();
			}
			m_monitor.setBusy(false);
		}
	}
	
	
	// ------------------------------------------------------
	// Preview a broadcast.
	// ------------------------------------------------------
	public void preview() {
		Object[] possibilities = null;
		int[] selected_rows = new int[0];
		
		if (scheduleTable != null) {
			selected_rows = scheduleTable.getSelectedRows(); 
		}

		for (int j = 0; j < selected_rows.length; j++) {
			ScheduledItem item = (ScheduledItem)scheduleTable.getValueAt(selected_rows[j], 0);
			ScheduledBroadcast sb = item.getScheduledBroadcast();
			BulkEmailBroadcast b = null;
			try {
				b = item.getBroadcast();
			} catch (Exception e) {
				EmailServerClientUtils.postExceptionDialog(m_monitor, e);
				m_monitor.setBusy(false);
				return;
			}
			String tit = m_props.getProperty("SchedulePreviewTit.txt");
			String msg = null;
			// SMS broadcasts get a different prompt and read a different saved default from the
			// content editor's preferences than email broadcasts.
			if (b instanceof BulkEmailSMSBroadcast) {
				msg = m_props.getProperty("SchedulePreviewMsg2.txt");
			} else {
				msg = m_props.getProperty("SchedulePreviewMsg1.txt");			
			}
			String defValue = null;
			if (b instanceof BulkEmailSMSBroadcast) {
				defValue = ContentEditor.m_prefs.get("ce.previewdlg.previewSMSAddress", "");
			} else {
				defValue = ContentEditor.m_prefs.get("ce.previewdlg.previewAddress", "myUserid@mydomain");
			}
			
			// With null selection values the dialog shows a free-text field; Cancel returns null.
			String emailAddresses = (String) JOptionPane.showInputDialog(
													   m_monitor,
													   msg,
													   tit,
													   JOptionPane.PLAIN_MESSAGE,
													   null,	// icon
													   possibilities,	// selection values
													   defValue);	// default value

			// A cancelled or blank answer ends the method, so later selected rows get no prompt.
			if ((emailAddresses != null) && (emailAddresses.trim().length() > 0)) {
				// The answer is split on commas without trimming, so "a@x, b@y" sends previews to
				// "a@x" and " b@y" in two separate calls.
				String[] addressList = emailAddresses.split(",");
				m_monitor.setBusy(true);
				for (int i = 0; i < addressList.length; ++i) {
					try {
						// Before each send, the broadcast takes the table and provider of the
						// scheduled broadcast, so the preview uses the schedule's settings.
						b.setTable(sb.getTable());
						b.setProvider(sb.getProvider());
						m_monitor.getServerInterface().previewEmailBroadcast(b, addressList[i]);
					} catch (Exception e) {
						EmailServerClientUtils.postExceptionDialog(m_monitor, e);
						m_monitor.setBusy(false);
						return;
					}
				}
				m_monitor.setBusy(false);
			} else {
				return;
			}
		}
		m_monitor.setBusy(false);
	}
}
