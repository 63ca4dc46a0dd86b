package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.wizard.MAExportDefSourcePanel;
import com.ralnoro.email.client.execute.DistributionListPanel;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.client.monitor.BulkEmailUserSourcePanel;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;

/*
 * This tab displays the settings for the data source selected
 * for the broadcast
 */

public class DataSourceTab extends JPanel
{
    private static final long serialVersionUID = 1L;

	// Displays the available tables for the JDBC data source
	private JDBCTableSelectionPanel tableSelector = null;
	
	// Display the list of available distribution lists
	private DistributionListPanel distSelector = null;
	
	// Display a table for defining user variables
	private BulkEmailUserSourcePanel upPanel = null;
	private MAExportDefSourcePanel maPanel = null;
	
	//
	// Our connection to the server side
	// to check data sources
	//
	private BulkEmailBroadcast broadcast = null;
	/**
	 * Empty until the JDBC branch of populate() runs; variablesChanged() compares the current
	 * selection against these two values.
	 */
	private String m_last_uri = "";
	private String m_last_table = "";
	private BulkEmailServer m_server = null;
    /**
     * Creates the tab for the given server and broadcast
     * @param emailServer 
     * @param broadcast
     */
    public DataSourceTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast)
    {
    	// populate() runs here, on the constructor's thread, so the tab's content exists as soon
    	// as construction returns.
    	super();
    	m_server = emailServer;
    	this.broadcast = broadcast;
    	populate();
    }

    public class InitThread extends Thread {
    	public void run()
    	{
    		populate();
    	}
    }
    
    /**
     * Builds exactly one panel. The first match wins: a "UserSourcePanel" property, then
     * "MAExport", then "DistributionList", otherwise a JDBC table selector. Only that panel's
     * field is set and the others stay null; every other method picks its behaviour from which
     * field is non-null. Any exception is printed and can leave the tab empty.
     */
    private void populate()
    {
        int sideBorderSize = 25;
        int topBottomBorderSize = 10;
        
    	try {
    	    JPanel m_panel = this;

			if (broadcast.getProperty("UserSourcePanel", null) != null)
			{
				upPanel = new BulkEmailUserSourcePanel(broadcast.getBroadcastVariables());
				
				GridBagConstraints c = new GridBagConstraints();
				m_panel.setLayout(new GridBagLayout());
				
				int row = 0;
				
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0d;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(10, 10, 10, 10);
		        upPanel.setPreferredSize(new Dimension(450,225));

		        String columns = ServerProperties.getProperty(m_server, "EmailVariables", null);
		        // The variables table stays editable for an admin, or when the server has no
		        // "EmailVariables" property; otherwise it is shown read-only.
		        if (BulkEmailMonitor.isAdmin(m_server) || columns == null)
		        	;
		        else {
		        	upPanel.setEnabled(false);
		        }
				m_panel.add(upPanel, c);
			} else if (broadcast.getProperty("MAExport", null) != null) {
				maPanel = new MAExportDefSourcePanel
						(m_server, broadcast.getProperty("MABusinessContext", null), broadcast.getProperty("MAExport", null));
				
				GridBagConstraints c = new GridBagConstraints();
				m_panel.setLayout(new GridBagLayout());
				
				int row = 0;
				
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0d;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(10, 0, 10, 0);
		        maPanel.setPreferredSize(new Dimension(480,225));
				m_panel.add(maPanel, c);
				
			} else {
		    	if (broadcast.getProperty("DistributionList", null) != null)
		    	{
		    		
		    		// Build the format mask from the broadcast type
		    		long fmt = 0L;
		    		if (broadcast.getType() == BulkEmailConstants.MULTICHANNEL)
		    			fmt = fmt | 1L;
		    		if (broadcast.getType() == BulkEmailConstants.ASP)
		    			fmt = fmt | 2L;
		    		if (broadcast.getType() == BulkEmailConstants.SMS)
		    			fmt = fmt | 4L;
		    		if (broadcast.getType() == BulkEmailConstants.DYNAMIC 
		    				|| broadcast.getType() == BulkEmailConstants.STATIC)
		    		
		    			fmt = fmt | 1L;
		    		
					distSelector = new DistributionListPanel(m_server, broadcast.getProperty("DistributionList", null), fmt);
					
					GridBagConstraints c = new GridBagConstraints();
					m_panel.setLayout(new GridBagLayout());
					
					int row = 0;
					
					c.gridx = 0;
					c.gridy = row;
					c.gridwidth = 3;
					c.gridheight = 1;
					c.anchor = GridBagConstraints.WEST;
					c.weighty = 1.0d;
					c.fill = GridBagConstraints.HORIZONTAL;
					c.insets = new Insets(10, 10, 10, 10);
			        distSelector.setPreferredSize(new Dimension(450,225));
					m_panel.add(distSelector, c);
		    		
		    	} else {
					// Display the JDBC table setup panel
					BulkEmailDataProvider p = broadcast.getProvider();
					
					// Cache the last connection properties originally displayed

					m_last_uri = p.getURI();
					// The URI and table shown at first become the baseline for variablesChanged().
					m_last_table = broadcast.getTable();

					GridBagConstraints c = new GridBagConstraints();
					m_panel.setLayout(new GridBagLayout());
					
					tableSelector = new JDBCTableSelectionPanel(null, new java.awt.Dimension(400,200), BulkEmailUtils.castProvider(p), broadcast.getTable());

					int row = 0;
					
					c.gridx = 0;
					c.gridy = row;
					c.gridwidth = 3;
					c.gridheight = 1;
					c.anchor = GridBagConstraints.WEST;
					c.weighty = 1.0d;
					c.fill = GridBagConstraints.HORIZONTAL;
					// 10 pixels on top, 25 on each side and 5 at the bottom.
					c.insets = new Insets(topBottomBorderSize, sideBorderSize, 5, sideBorderSize);
					m_panel.add(tableSelector, c);
		    	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * Verify that the current setup is ok
     */
    public boolean verifyValid()
    {
    	// Distribution-list and user-variable sources have no check here, so they always pass.
    	boolean valid = true;
    	try {

	    	if (tableSelector != null)
	    	{
	    		JDBCDataProvider dp = tableSelector.getProvider();
	    		// Tests the provider's connection; a failure goes to the catch below, which shows
	    		// a dialog and returns false.
	    		JDBCUtils.testProvider(dp);
	    	} else if (maPanel != null) {
	    		valid = maPanel.validateData();
	    	}

	    	return valid;
    	} catch (Exception exception) {
	    	EmailServerClientUtils.postExceptionDialog(this, exception);
    		return false;
    	}
    }

    /**
     * Determine whether the broadcast variables have changed
     * @return true if the connection or table changed
     */
    protected boolean variablesChanged()
    {
    	// Sources other than a JDBC table always report a change.
    	if (tableSelector != null)
    	{
    		JDBCDataProvider dp = tableSelector.getProvider();
    		String table = tableSelector.getTable();
    		
    		// With no table chosen there is nothing to compare, so this counts as unchanged.
    		if (table.length() == 0) {
    			return false;
    		}
    		
    		// Same connection and table, nothing changed
    		if (dp.getURI().equalsIgnoreCase(m_last_uri) 
    				&& table.equalsIgnoreCase(m_last_table)) {
    			return false;
    		}
    		
    		// We switched the connection or table
    		m_last_uri = dp.getURI();
    		m_last_table = table;
    	}
    	
    	return true;
    }
    
    /**
     * Return the address variable specified for this broadcast
     * @return the address variable of the selected distribution list, or null
     */
    protected String getAddressVariable()
    {
    	if (distSelector != null) {
    		DistributionList dlist = distSelector.getSelectedList();
    		
    		if (dlist != null) {
    			return dlist.getAddressVariable();
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Return the broadcast variables defined
     * @return variables to be broadcast
     */
    protected Vector getBroadcastVariables()
    {
    	if (tableSelector != null)
    	{
    		Vector vars = null;
    		try
    		{
    			// If the column lookup fails, the exception is shown in a dialog and null is returned.
    			vars = JDBCUtils.getTableColumns(tableSelector.getConnection(), tableSelector.getTable(), true);
    		} catch (Exception e) {
    			EmailServerClientUtils.postExceptionDialog(this, e);
    		}
    		
    		return vars;
    	}
    	
    	// upPanel is consulted only when there is no distribution list panel. A list panel with
    	// nothing selected falls through to the broadcast's stored variables.
    	if (distSelector != null) {
    		DistributionList dlist = distSelector.getSelectedList();
    		
    		if (dlist != null) {
    			return dlist.getLogicalVariables();
    		}
    	} else {
    		if (upPanel != null) {
    			return upPanel.getVariables();
    		}
    	}
    		
    	return broadcast.getBroadcastVariables();
    }
    
    /**
     * Set the variables and provider values in the broadcast
     */
    public boolean doOK()
    {
    	
    	//
    	// Assume we are using a normal table data source with 
    	// no distribution list
    	//
    	if (tableSelector != null)
    	{
    		JDBCDataProvider dp = tableSelector.getProvider();
    		// The broadcast gets a new provider built from the selector's connection settings, not
    		// the selector's own provider object.
    		BulkEmailDataProvider p = new BulkEmailDataProviderImpl(dp.getConnectionName(), dp.getDriver(), 
    				dp.getURI(), dp.getUserID(), dp.getPassword());
    		
    		String table = tableSelector.getTable();
    		// Table and provider are stored even when the table is empty. Variables are refreshed
    		// only for a non-empty table, and a failed column lookup is shown in a dialog and
    		// stores nothing.
    		if (table != null && !table.equalsIgnoreCase(""))
    		{
    			try
    			{
    				broadcast.setBroadcastVariables(JDBCUtils.getTableColumns(tableSelector.getConnection(), tableSelector.getTable(), true));
    			} catch (Exception e) {
    				EmailServerClientUtils.postExceptionDialog(this, e);
    				return false;
    			}
    		}
    		broadcast.setTable(table);
    		broadcast.setProvider(p);
    	} else if (maPanel != null) {
    		maPanel.setVariables(broadcast);
    	} else if (distSelector != null) {
    		DistributionList dlist = distSelector.getSelectedList();
    		
    		if (dlist != null) {
    			broadcast.setAddrVar(dlist.getAddressVariable());
    			broadcast.setTrackedVariables(dlist.getTrackedVariables());
    			broadcast.setBroadcastVariables(dlist.getLogicalVariables());
    			// Storing the list name keeps the "DistributionList" property set, so populate()
    			// picks the list panel again next time.
    			broadcast.setProperty("DistributionList", dlist.getName());

    			Vector elements = dlist.getElements();
    			// The list must have at least one element, and its first element must be a
    			// DistributionListTableElement; its provider and table become the broadcast's
    			// source.
    			DistributionListTableElement te = (DistributionListTableElement)elements.get(0);
    			broadcast.setProvider(te.getDataProvider());
    			broadcast.setTable(te.getTable());
    		}
    	} else {
    		if (upPanel != null) {
    			broadcast.setBroadcastVariables(upPanel.getVariables());
    		}
    	}
    	
    	// False only when the column lookup fails; other failures are reported by verifyValid().
    	return true;
    }
    
    public void closeConnection() {
    	// Only the JDBC selector holds a connection to close.
    	if (tableSelector!= null)
    		tableSelector.closeConnection();
    }
}
