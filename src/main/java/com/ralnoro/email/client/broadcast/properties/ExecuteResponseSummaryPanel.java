/*
 * Shows a read-only two-column table of labels and values that summarises a broadcast's execution
 * history. The constructor uses the broadcast type to decide which groups of rows apply, builds
 * the table, and calls refresh. refresh starts a background thread that reads the
 * HistoryReportData into the shared summaryRecords vector, with labels looked up in the client
 * properties. That thread then hands a new SummaryModel to the table on the Swing event thread, so
 * each refresh replaces the whole model rather than editing rows in place.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.history.HistoryReportData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class ExecuteResponseSummaryPanel extends JScrollPane {

    private static final long serialVersionUID = 1L;

	private JScrollPane m_scrollPane;
	private JTable summary_table;

	/**
	 * Rebuilt on every populate run. SummaryModel copies the record references into its own
	 * vector, so a later clear here does not empty a model that is already displayed.
	 */
	private Vector summaryRecords = new Vector();
	
	private HistoryReportData reportData = null;
	private BulkEmailBroadcast broadcast = null;
	/**
	 * Both flags start true, and the constructor can only turn them off, based on the broadcast
	 * type.
	 */
	private boolean hasResponseData = true;
	private boolean hasDeliveryData = true;
	
	/**
	 * Supplies every row label and column header. Properties.getProperty returns null for a
	 * missing key, so an absent key shows up as an empty label.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	

public ExecuteResponseSummaryPanel(HistoryReportData reportData, BulkEmailBroadcast broadcast) {

	this.reportData = reportData;
	this.broadcast = broadcast;

	// Open, click and preview rows apply only to DYNAMIC and MULTICHANNEL broadcasts. For example,
	// a STATIC broadcast sets hasResponseData to false and gets none of those rows.
	if (this.broadcast.getType() != BulkEmailConstants.DYNAMIC && this.broadcast.getType() != BulkEmailConstants.MULTICHANNEL) {
		this.hasResponseData = false;
	}
	
	// ASP and SMS broadcasts leave out the successful and unsuccessful sent counts, but still show
	// excluded and publication counts.
	if (this.broadcast.getType() == BulkEmailConstants.ASP || this.broadcast.getType() == BulkEmailConstants.SMS){
		this.hasDeliveryData = false;
	}
	
	summary_table = new JTable();

	m_scrollPane = new JScrollPane(summary_table);

	summary_table.setPreferredScrollableViewportSize(new Dimension(300, 220));

	// The table already sits in its own scroll pane, and that pane is placed inside this panel's
	// viewport.
	getViewport().add(m_scrollPane, null);

	// The constructor returns before any rows exist. The table stays empty until the populate
	// thread's invokeLater task runs.
	refresh();		
}

public void refresh() {

	// Every call starts a separate thread, so the report data is read off the event thread.
	Thread t = new populateThread();
	t.start();
	
}

/**
 * The switch has only a default branch, so every key press passes through without any action.
 */
protected class cKeyHandler extends KeyAdapter {

	public void keyPressed(KeyEvent e) {

		int eKeyCode = e.getKeyCode();
		
		switch (eKeyCode) {
			default:
				break;
		}
	}
}

/**
 * Add keyboard listeners to all of a container's components.
 *
 * @param containerP - container holding the components.
 * @param keyHandlerP - keyboard handler / dispatcher.
 */
protected void addKeyListeners(Container containerP, cKeyHandler keyHandlerP) {
	// Adds the handler to each child and then recurses into any child that is itself a Container,
	// so components at every nesting depth receive it.
	Component[] aComps = containerP.getComponents();
	int nComps = aComps.length;

	for (int iComp = 0; iComp < nComps; iComp++) {
		aComps[iComp].addKeyListener(keyHandlerP);

		if (aComps[iComp] instanceof Container) {
			addKeyListeners((Container) aComps[iComp], keyHandlerP);
		}
	}
}

private class populateThread extends Thread {
	
	/**
	 * Holds one immutable label and value pair, which becomes one table row.
	 */
	private class SummaryRecord {
		
		private String m_property = "";
		private String m_value = "";
		
		protected SummaryRecord(String property, String value)
		{
			m_property = property;
			m_value = value;
			
		}
		protected String getProperty()
		{
			return m_property;
		}
		protected String getValue()
		{
			return m_value;
		}
	}
	
	/**
	 * The order of the add calls below is the order of the rows on screen. The execution count
	 * always comes first.
	 */
	public void run() {
		
		//
		// Initialize the vector of summary records
		//

		summaryRecords.clear();
		
		summaryRecords.add(new SummaryRecord(m_props.getProperty("NumExecutions.txt"),new Integer(reportData.getExecutionCount()).toString()));
		// Uses the default locale's date-time style for the last-executed row.
		DateFormat dateFormatter = DateFormat.getDateTimeInstance();
		//
		// Now populate the summary records
		//
		if (hasDeliveryData) {
			summaryRecords.add(new SummaryRecord(m_props.getProperty("SuccSent.txt"), new Integer(reportData.getSuccessfulEmailCount()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("UnsuccSent.txt"), new Integer(reportData.getFailedEmailCount()).toString()));
		}
		
		summaryRecords.add(new SummaryRecord(m_props.getProperty("Excluded.txt"), new Integer(reportData.getExcludedEmailCount()).toString()));
		summaryRecords.add(new SummaryRecord(m_props.getProperty("NumberWebPublications.txt"), new Integer(reportData.getNumberWebRequests()).toString()));
		summaryRecords.add(new SummaryRecord(m_props.getProperty("NumberRSSPublications.txt"), new Integer(reportData.getNumberRSSRequests()).toString()));
		
		// The mobile publication row depends on whether the broadcast is a MultiChannelBroadcast,
		// not on the type flags set in the constructor.
		if(broadcast instanceof MultiChannelBroadcast)
		{
			summaryRecords.add(new SummaryRecord(m_props.getProperty("NumberMobilePublications.txt"), new Integer(reportData.getNumberMobileRequests()).toString()));			
		}
		
		// The last-executed value is passed to new Date(long), so it is read as milliseconds since
		// the epoch.
		summaryRecords.add(new SummaryRecord(m_props.getProperty("LastExecuted.txt"), dateFormatter.format(new Date(reportData.getDateLastExecuted()))));
		summaryRecords.add(new SummaryRecord(m_props.getProperty("LastExecutedBy.txt"), reportData.getLastExecutedBy()));
				
		if (hasResponseData) {
			
			summaryRecords.add(new SummaryRecord(m_props.getProperty("NumOpened.txt"), new Integer(reportData.getNumberEmailsOpened()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("UniqueEmailOpened.txt"), new Integer(reportData.getUniqueEmailsOpened()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("NumClicked.txt"), new Integer(reportData.getNumberClickThrus()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("UniqueEmailLinksClicked.txt"), new Integer(reportData.getUniqueClickThrus()).toString()));
			
			// Both negative rows are gated on the total count alone. With 0 negative
			// click-throughs, the two rows are omitted, whatever the unique count holds.
			if (reportData.getNegativeClickThrus() > 0) {
				summaryRecords.add(new SummaryRecord(m_props.getProperty("NegativeClicks.txt"), new Integer(reportData.getNegativeClickThrus()).toString()));
				summaryRecords.add(new SummaryRecord(m_props.getProperty("UniqueNegativeClicks.txt"), new Integer(reportData.getNegativeUniqueClicks()).toString()));
			}
			
			if(broadcast instanceof MultiChannelBroadcast)
			{
				summaryRecords.add(new SummaryRecord(m_props.getProperty("NumberMobileClicks.txt"), new Integer(reportData.getNumberMobileClicks()).toString()));
				summaryRecords.add(new SummaryRecord(m_props.getProperty("UniqueMobileClicks.txt"), new Integer(reportData.getUniqueMobileClicks()).toString()));
				// Applies the same rule to mobile: the two negative mobile rows appear only when
				// the negative mobile click count is above zero.
				if(reportData.getNegativeMobileClicks()>0)
				{
					summaryRecords.add(new SummaryRecord(m_props.getProperty("MobileNegativeClicks.txt"), new Integer(reportData.getNegativeMobileClicks()).toString()));
					summaryRecords.add(new SummaryRecord(m_props.getProperty("UniqueMobileNegativeClicks.txt"), new Integer(reportData.getNegativeUniqueMobileClicks()).toString()));	
				}
				summaryRecords.add(new SummaryRecord(m_props.getProperty("NumMobileOpened.txt"), new Integer(reportData.getNumberMobileOpens()).toString()));
				summaryRecords.add(new SummaryRecord(m_props.getProperty("UniqueMobileOpened.txt"), new Integer(reportData.getUniqueMobileOpens()).toString()));
				summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewMobileClicks.txt"), new Integer(reportData.getNumberPreviewMobileClicks()).toString()));
				summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewMobileOpens.txt"), new Integer(reportData.getNumberPreviewMobileOpens()).toString()));
			}
			
			summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewsOpened.txt"), new Integer(reportData.getNumberPreviewsOpened()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewClickThrus.txt"), new Integer(reportData.getNumberPreviewClickThrus()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewWebPublications.txt"), new Integer(reportData.getNumberPreviewWebRequests()).toString()));
			summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewRSSPublications.txt"), new Integer(reportData.getNumberPreviewRSSRequests()).toString()));
			
			if(broadcast instanceof MultiChannelBroadcast)
			{
				summaryRecords.add(new SummaryRecord(m_props.getProperty("PreviewMobilePublications.txt"), new Integer(reportData.getNumberPreviewMobileRequests()).toString()));			
			}
		}
		
		// The model is built on the worker thread. Only setModel and the column sizing run on the
		// event thread.
		SummaryModel model = new SummaryModel(summaryRecords);
		// The table is changed on the event thread. setModel rebuilds the table's columns from
		// the new model, so the widths below must be set after it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				summary_table.setModel(model);

				TableColumn column = null;
		
				// getColumnCount is always 2, so only cases 0 and 1 can occur: the label column is
				// 220 wide and the value column 280.
				for (int i = 0; i < summary_table.getColumnModel().getColumnCount(); i ++) {
					column = summary_table.getColumnModel().getColumn(i);

					switch (i)
					{
						case 0:
							column.setPreferredWidth(220);
							break;
						case 1:
							column.setPreferredWidth(280);
							break;
					}
				}
			}
		});
	}

		/**
		 * Table model over a private list of SummaryRecord references. It has no editing, and its
		 * row count is kept in num_rows.
		 */
		class SummaryModel extends AbstractTableModel {

			private static final long serialVersionUID = 1L;
			Vector auditRecs = new Vector();
			
			/**
			 * Kept equal to auditRecs.size(): it is reset together with the clear and incremented
			 * with each add.
			 */
			int num_rows = 0;
			
			public SummaryModel(Vector recs)  {
				
				refresh(recs);
			}
			
			/**
			 * Clears first, so refreshing with the same vector produces the same rows rather than
			 * duplicating them.
			 */
			public void refresh(Vector recs) {
				
				resetTableModel();
				populateTableModel(recs);
			}
			
			public void resetTableModel() {
				
				auditRecs.clear();
				num_rows = 0;
			}
			
			public void populateTableModel(Vector recs) {
				
				
				try {
					// A null or empty vector leaves zero rows. If an element is not a
					// SummaryRecord, the cast throws, the exception is printed, and the rows added
					// before it are kept.
					if (recs != null && recs.size() > 0) {
						for (int  j = 0; j < recs.size(); j ++) {
							SummaryRecord l = (SummaryRecord)recs.get(j);
							// num_rows equals the current size here, so inserting at that index
							// appends to the end.
							auditRecs.add(num_rows, l);
							num_rows ++;
						}
					}
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		  	
		  	public int getColumnCount() { 
		  	    return 2; 
		  	}
		  	
		  	public int getRowCount() { 
		  	    return num_rows;
		  	}
		  	
		  	/**
		  	 * Any column other than 0 or 1 gets an empty header.
		  	 */
		  	public String getColumnName(int col) {
		  		
		  		switch (col) {
		  			
		  			case 0:
		  				return m_props.getProperty("Property.txt");
		  				
		  			case 1:
		  				return m_props.getProperty("Value.txt");
		  		}
		  		
		  		return "";
		  	}
		  	
		  	public Object getValueAt(int row, int col) {
		  		
		  		// A row past the end, or an unknown column, returns an empty string instead of
		  		// throwing.
		  		if (auditRecs != null && row < auditRecs.size()){ 
		  	    	
		  	    	SummaryRecord l = (SummaryRecord)auditRecs.get(row);
		  	    	
		  	    	switch (col) {
		  	    		
		  	    		case 0:
		  	    			return l.getProperty();
		  	    			
		  	    		case 1:
		  	    			return l.getValue();
		  	    	}
		  	    } 
		  	    return "";
		  	}
		  	
		    /**
		     * Every cell is read-only, and setValueAt ignores any value passed to it.
		     */
		    public boolean isCellEditable(int row, int col) { 
		    	return false; 
		  	}
		  	public void setValueAt(Object aValue, int row, int col){
		  	}
		}
}
}
