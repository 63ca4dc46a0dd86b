/*
 * Scrollable tab that lists scheduled broadcasts in a JTable backed by a ScheduleModel. The model
 * is filled from the monitor's server interface at construction and again on refresh. A
 * ScheduleTabPopup, given this tab so it can reach the table, is attached as the table's mouse
 * listener. A private renderer gives each cell in column 0 an icon for its run state, based on the
 * scheduled start time and the broadcast's last execution time.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.ScheduleModel;
import com.ralnoro.email.client.ScheduledItem;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

// ------------------------------------------------------------------------
//  SchedulingTab.java
// ------------------------------------------------------------------------
public class SchedulingTab extends JScrollPane {

	private static final long serialVersionUID = 1L;

	// State vars here
    JTable table;


	// Icons to indicate state of schedule run
	ImageIcon m_pending = null;
	ImageIcon m_ran = null;
	ImageIcon m_ran_bad = null;
	/**
	 * Shown when the broadcast cannot be fetched for a row.
	 */
	ImageIcon m_error = null;

	// General
	Properties m_props = EmailServerClientUtils.getProperties();
	BulkEmailMonitor monitor;
	ScheduleTabPopup popup = null;

	// Model data.
	ScheduleModel model = null;

	// Constructor
	public SchedulingTab(BulkEmailMonitor emailMonitor) {
		// Save the application Frame
		monitor = emailMonitor;

		// Create the scrolled table
		model = new ScheduleModel(monitor.getServerInterface());
		table = new JTable(model);
		// Auto-resize is switched off below, so the preferred widths set later are kept and the
		// horizontal scroll bar appears once the columns are wider than the view.
		getViewport().add(table, null);
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Set options
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// Pop-up menu
		popup = new ScheduleTabPopup(emailMonitor, this);

		// Icons for the first column
		try {
			m_pending = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ScheduledItem.gif"));
			m_ran = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ScheduledItemOld.gif"));
			m_error = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/SchedulerDelete.gif"));
			// If any icon fails to load, the exception skips installing the renderer, and column 0
			// keeps the table's default rendering.
			m_ran_bad = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ScheduleTransition.gif"));		
			MyCellRenderer r = new MyCellRenderer();
			table.getColumnModel().getColumn(0).setCellRenderer(r);
		} catch (Exception e) {}

		// Sizing of final columns
		TableColumn column = null;
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			column = table.getColumnModel().getColumn(i);
			// Widths are set by column index; columns beyond the fifth keep their default width.
			switch (i) {
			case 0:
				column.setPreferredWidth(400);
				break;
			case 1:
				column.setPreferredWidth(200);
				break;
			case 2:
				column.setPreferredWidth(85);
				break;
			case 3:
				column.setPreferredWidth(85);
				break;
			case 4:
				column.setPreferredWidth(500);
				break;
			}
		}
		
		// Pop-up menu
		table.addMouseListener(popup);
	}

	// ------------------------------------------------------
	// Update the data from the server.
	// ------------------------------------------------------
	public void refresh() {
		// The model reloads through the current server interface, not the one it was built with.
		model.refresh(monitor.getServerInterface());
	}

	// ------------------------------------------------------
	// Clear the data.
	// ------------------------------------------------------
	public void clear() {
		model.clear();
	}

	// ------------------------------------------------------
	// Return my table
	// ------------------------------------------------------
	public JTable getTable() {
		return table;
	}

	// ------------------------------------------------------
	// Set the correct Icon on the first column
	// ------------------------------------------------------
	private class MyCellRenderer
		extends DefaultTableCellRenderer
		implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(
			JTable table,
			Object arg1,
			boolean isSelected,
			boolean hasFocus,
			int arg4,
			int arg5) {
			try {
				ScheduledItem item = (ScheduledItem) arg1;
				boolean ran = false;
				// Example: a start time an hour in the past selects the "ran" icon, and if the
				// broadcast's last execution time is 0 or less the icon becomes the "ran bad" one
				// instead; a future start time shows the pending icon.
				if (item.getScheduledBroadcast().getStartTime() < System.currentTimeMillis()) {
					setIcon(m_ran);
					ran = true;
				} else {
					setIcon(m_pending);
					ran = false;
				}
				try {
					BulkEmailBroadcast b = item.getBroadcast();
					if (b.getLastExecutionTime() <= 0 && ran) {
						setIcon(m_ran_bad);
					}
				} catch (Exception e2) {
					// The error icon replaces whichever icon was picked above when the broadcast
					// cannot be fetched.
					setIcon(m_error);
				}
				// The superclass sets the text from the value and applies selection colours, and
				// leaves the icon chosen above in place.
				super.getTableCellRendererComponent(table, arg1, isSelected, hasFocus, arg4, arg5);
				invalidate();
			} catch (Exception e) {

			}
			// Any other failure, such as a value that is not a ScheduledItem, is swallowed, and
			// the renderer is returned in whatever state it has.
			return this;
		}
	}

}
