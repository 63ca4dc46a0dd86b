/*
 * Places one AuditPanel in the centre of a BorderLayout and forwards printing access, connection
 * closing and refresh to it. Creating the tab builds that panel, which runs its first query at
 * once.
 */
package com.ralnoro.email.client.response;

import java.awt.BorderLayout;
import java.util.Vector;

public class AuditTab extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	private AuditPanel auditPanel;

	private Vector historyRecords = null;

	private String moniker = "";

	private QueryWindow m_parent = null;
	
	public AuditTab(QueryWindow parent, Vector hrecords, String moniker) {
		m_parent = parent;
		historyRecords = hrecords;
		this.moniker = moniker;
		init();
	}

	/**
	 * This method initializes this
	 */
	private void init() {
		// Passing these values to AuditPanel runs the first audit query during construction.
		auditPanel = new AuditPanel(m_parent,historyRecords,moniker);
		try {
			this.setLayout(new BorderLayout());
		    add(auditPanel, BorderLayout.CENTER);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public void savePreferences(){
	}
	
	public void reinit() {
	}
	
	public PrintableQueryPanel getPrintablePanel() {
		return auditPanel;
	}
	
	public void closeConnection(){
	   // Releases the panel's result set and database connection.
	   auditPanel.closeConnection();
	}
	
	/*
	 * refresh the query results
	 * 
	*/
	public void refresh() {		
		// Closes and reopens the connection, then reruns the query with the current selections.
		auditPanel.refresh();
    }
}
