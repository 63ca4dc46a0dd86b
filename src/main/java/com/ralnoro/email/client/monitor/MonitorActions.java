/*
 * Shared log actions used by the popup menu and the toolbar: clearing the view, toggling full-log
 * mode, cleaning server log files and saving the shown text to a local file. Each takes the
 * monitor and works on its event tab, text area or server interface.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;

// ---------------------------------------------------------------
// A static class to support the common actions done by the
// pop-up menu and the toolbar buttons.
// ---------------------------------------------------------------
public class MonitorActions {
	
	
	// ------------------------------------------------------
	// User clicked on Clear
	// ------------------------------------------------------
	public static void clearLog(BulkEmailMonitor monitor) {
		monitor.getEventTextArea().setText("");
		// Clearing also switches full-log mode off.
		monitor.getEventTab().setFullLog(false);
	}


	// ------------------------------------------------------
	// Cleanup the log files created on the server
	// ------------------------------------------------------
	public static void cleanupLog (ProgressDialog pdlg, BulkEmailMonitor monitor) {
		BulkEmailServer s = monitor.getServerInterface();
		if (s != null) {
			monitor.setBusy(true);
			try {
				s.cleanupLogs();
			} catch (Exception se) {
				if (pdlg != null)
					pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(monitor, se);
			}
			// Reached after success and after failure alike, because the catch block does not
			// return; with no server interface the whole call is skipped.
			monitor.setBusy(false);
		}
	}

	
	// ------------------------------------------------------
	// User clicked on Full Log
	// ------------------------------------------------------
	public static void fullLog(BulkEmailMonitor monitor) {
		monitor.getEventTab().setFullLog(!monitor.getEventTab().getFullLog());
		// After the toggle, the monitor updates its full-log menu item to match the tab's new
		// flag.
		monitor.updateFullLogMenuItemState();
	}

	
	// ------------------------------------------------------
	// Process Save As
	// ------------------------------------------------------
	public static void saveLog(Object parent, BulkEmailMonitor monitor) {
		JFileChooser chooser = new ClientFileChooser(parent);
		// A relative name, so the chooser only suggests server.log; the tab's whole text is
		// written as UTF-8, and any failure is printed and shown in a dialog.
		File df = new File("server.log"); 
		chooser.setSelectedFile(df);

		int returnVal = chooser.showSaveDialog(monitor);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			
			try {
				FileOutputStream os = new FileOutputStream(file);
				OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
			    w.write(monitor.getEventTab().getTextArea().getText());
			    w.close();
			    os.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				EmailServerClientUtils.postExceptionDialog(monitor, ex);
			}		
	    }
	}
}
