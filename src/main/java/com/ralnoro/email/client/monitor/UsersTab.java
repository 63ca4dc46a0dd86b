/*
 * Lists the server's users in a table placed in this scroll pane's viewport, with the first column
 * drawn by UserCellRenderer and the last column taking up width changes. refresh reloads the
 * UsersModel from the monitor's server interface, and clear empties it; each then tells the table
 * that its data changed.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.UserCellRenderer;
import com.ralnoro.email.client.UsersModel;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

/**
 * Display of users on this server
 * 
 */
public class UsersTab extends JScrollPane {
	
	private static final long serialVersionUID = 1L;


	JTable table;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	UsersModel model;
	
	BulkEmailMonitor monitor;
	
	
	public UsersTab(BulkEmailMonitor emailMonitor) {
		super();
		this.monitor = emailMonitor;
	
		model = new UsersModel(monitor.getServerInterface());
		table = new JTable(model);
	
		this.getViewport().add(table, null);
		
		
		this.setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);

		// Column 0 must exist at this point, so the model needs at least one column when it is
		// built.
		table.getColumnModel().getColumn(0).setCellRenderer(new UserCellRenderer());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		setMinimumSize(new Dimension(25, 25));
		
	} // UsersTab
	

	/**
	 * When a row is selected, asks the monitor to update its job item state; with no selection
	 * (row -1) nothing happens.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int selected_row = table.getSelectedRow();
		if (selected_row > -1) {
			monitor.setJobItemsState();
		} // if
	} // valueChanged


	public void refresh() {
		model.refresh(monitor.getServerInterface());
		table.revalidate();
		model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
	} // refresh

	public JTable getTable() {
		return table;
	} // getTable


	public void clear() {
		model.clear();
		table.revalidate();
		model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
	} // clear
} // class UsersTab
