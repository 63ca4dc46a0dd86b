/*
 * Right-click menu for the monitor's log tab, built from an XML menu resource, with this object as
 * its command listener. On each mouse press or release it sets the "full" checkbox from the event
 * tab. When the event is a popup trigger, it re-reads admin rights so the "delete" items are
 * enabled only for administrators. Chosen commands go to MonitorActions, except refresh, which
 * goes straight to the event tab; server-side log cleanup runs through a ProgressDialog that calls
 * back cleanupLogs.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

// ------------------------------------------------------------------------
//  LogTabPopup.java
// ------------------------------------------------------------------------
public class LogTabPopup extends MouseAdapter implements XMLCommandListener {
	
	XMLPopupMenu popup;
	Properties m_props = EmailServerClientUtils.getProperties();
	BulkEmailMonitor monitor;
	/**
	 * Set in the constructor and read again from the monitor on every popup trigger, so the menu
	 * uses the monitor's current answer rather than the one at construction.
	 */
	boolean admin = false;
	
	// Constructor
	public LogTabPopup(BulkEmailMonitor emailMonitor) {
		monitor = emailMonitor;
		try {
			admin = emailMonitor.isAdmin();
			
			// Create the log menu
			popup = MuteXMLPopupMenu.
				create(
					"com/ralnoro/email/client/res/BulkEmailLogPopupMenu.xml",
					"com/ralnoro/email/client/res/",
					"com/ralnoro/email/client/res/",
					1);
			popup.addCommandListener(this);

			// set the enable/disable stuff.
			popup.setItemsState("delete", admin);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EmailServerClientUtils.setLookAndFeel(popup);
	}
	

	// Process mouse events
	public void mousePressed(MouseEvent e) {
		// Both press and release are forwarded because Swing reports the popup trigger on press on
		// some platforms and on release on others.
		maybeShowPopup(e);
	}
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}

	// Used to display the pop-up menu
	private void maybeShowPopup(MouseEvent e) {
		// Set state of the full-log checkbox based on TAB's data.
		popup.setSelectedItemsState("full", monitor.getEventTab().getFullLog());
		
		// display pop-up menu.
		if (e.isPopupTrigger()) {
			// The checkbox sync above runs on every press and release, but admin state is re-read
			// only when the menu is about to be shown.
			admin = monitor.isAdmin();
			
			// set the enable/disable stuff.
			popup.setItemsState("delete", admin);		
			
			popup.show (e.getComponent(), e.getX(), e.getY());
		}
	}
	

	// ------------------------------------------------------
	//  Process Command Messages
	// See BulkEmailLogPopupMenu.xml for tags.
	// ------------------------------------------------------
	public void processCommand(XMLCommandEvent e) {
		// Command strings are the tags of the XML menu resource; an unmatched command does
		// nothing.
		if (e.getCommand().equals("_clear_")) {
			MonitorActions.clearLog(monitor);
		} else if (e.getCommand().equals("_cleanup_")) {
			String msg = m_props.getProperty("CleaningMessage.txt");
			String tit = m_props.getProperty("CleaningTitle.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(monitor, msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;
			// exec gets this object, the name of cleanupLogs below and a one-element array holding
			// the dialog, so the string, the array and that method's parameters must stay in step.
			m_OpRequestUI.exec(this, "cleanupLogs", plist);
		} else if (e.getCommand().equals("_full_log_")) {
			MonitorActions.fullLog(monitor);
		} else if (e.getCommand().equals("_save_as_")) {
			MonitorActions.saveLog(this, monitor);
		} else if (e.getCommand().equals("_refresh_")) {
			monitor.getEventTab().refresh();
		}
	}
	

	// ------------------------------------------------------
	// Cleanup the log files created on the server
	// ------------------------------------------------------
	public void cleanupLogs(ProgressDialog pdlg) {
		MonitorActions.cleanupLog(pdlg, monitor);
	}
}
