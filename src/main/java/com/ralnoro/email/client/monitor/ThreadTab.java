/*
 * Shows the server's running threads in a scrollable table backed by a ThreadsModel loaded from
 * the monitor's server interface. threadStarted and threadFinished add or remove one thread,
 * refresh reloads the whole list from the server and clear drops every row. After each change the
 * table is notified, and status writes the row count to the monitor's status line.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.ThreadsModel;
import com.ralnoro.email.rmi.BulkEmailServerThread;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;

/**
 * Display of the current server threads
 * 
 */
public class ThreadTab extends JPanel {

	private static final long serialVersionUID = 1L;


	JTable table;
	JScrollPane scrollPane;
	
	ThreadsModel model;
	
	BulkEmailMonitor monitor;
	
	Properties m_props = EmailServerClientUtils.getProperties();
	
	boolean updating = false;
	
	/**
	 * The model is loaded from the server interface at construction. The 25 by 25 minimum size
	 * lets the enclosing split pane shrink this tab.
	 */
	public ThreadTab(BulkEmailMonitor emailMonitor) {
		super();
		this.monitor = emailMonitor;
	
		model = new ThreadsModel(monitor.getServerInterface());
		table = new JTable(model);
		scrollPane = new JScrollPane(table);

		setLayout(new BorderLayout());
		add(scrollPane);		
		
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		setMinimumSize(new Dimension(25, 25));
		
	} // ThreadTab	

	/**
	 * refresh method that is called when thread is started
	 * 
	 * @param thread
	 */
	public void threadStarted(BulkEmailServerThread thread) {
		// After the model changes, the table is told of the change and invalidated so its layout
		// is redone.
		model.addThread(thread);
		model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
		table.invalidate();
		status(thread);
	} // threadStarted
	
	/**
	 * refresh method called when thread is finished
	 * @param thread
	 */
	public void threadFinished(BulkEmailServerThread thread) {
		model.removeThread(thread);
		model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
		table.invalidate();
		status(thread);
	} // threadFinished

	/**
	 * reload the thread list from the server
	 */
	public void refresh() {
		model.reset(monitor.getServerInterface());
		table.revalidate();
		model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
		status(null);
	} // refresh

	/**
	 * handle status line text as threads change
	 */
	private void status(BulkEmailServerThread thread) {
		// Writes only while the tab is visible. With no thread, or one whose total is 0 or less,
		// the message gets the row count alone; otherwise it also gets the thread's total, so 3
		// rows and a total of 500 fill ThreadsRunning2.txt with "3" and "500". Any failure is
		// printed and ignored.
		try {
			if (isVisible() && (thread ==  null || thread.getTotal() <= 0)) monitor.getStatusLine().setText(EmailServerClientUtils.formatMessage("ThreadsRunning.txt",String.valueOf(model.getRowCount())));
			else if (isVisible()) monitor.getStatusLine().setText(EmailServerClientUtils.formatMessage("ThreadsRunning2.txt",String.valueOf(model.getRowCount()),String.valueOf(thread.getTotal())));
		} catch (Exception e) {
			e.printStackTrace();
		} // exception 
	} // status

	/**
	 * clear the thread list
	 */
	public void clear() {
		model.clear();
		table.revalidate();
		model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
		status(null);
	} // clear
} // ThreadTab
