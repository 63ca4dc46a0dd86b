/*
 * Shows a broadcast's tracked variables in the top table and its tracked links in the bottom table
 * of a vertical split. The constructor builds empty tables and calls refresh. refresh starts a
 * background thread that fetches the broadcast from the server by its moniker, sorts both lists
 * and installs a fresh VectorModel in each table. Each VectorModel copies the string records into
 * its own vector. A failure while fetching is printed, and any table not yet given a new model
 * keeps its old one.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.util.XMLUtility;

import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * tracking tab lists the tracked variables and the tracked links
 * of a broadcast.
 */
public class TrackingTab extends JSplitPane {
	private static final long serialVersionUID = 1L;
	private JTable track_table;

	private BulkEmailServer m_server;
	private String m_moniker;
	/**
	 * Hold the last lists fetched from the broadcast; each populate run replaces both references,
	 * and either may become null if the broadcast returns none.
	 */
	private Vector trackVarRecords = new Vector();
	private Vector linkRecords = new Vector();

	private Properties m_props;
	private JScrollPane m_top, m_bottom;
	private JTable link_table;
	
	/**
	 * Create a new TrackingTab from a BulkEmailServer reference and 
	 * a broadcast moniker.
	 * 
	 * @param server
	 * @param moniker
	 */
	public TrackingTab( BulkEmailServer server, String moniker ) {
		m_server = server;
		m_moniker  = moniker;
		m_props = EmailServerClientUtils.getProperties();
		
		track_table = new JTable();
		m_top = new JScrollPane(track_table);

		link_table = new JTable();
		m_bottom = new JScrollPane(link_table);
		
		setTopComponent(m_top);
		setBottomComponent(m_bottom);
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		// Gives the variables table 100 pixels of height; the rest goes to the links table.
		setDividerLocation(100);
		
		refresh();
	}
	
	/**
	 * Kick off a populate thread
	 *
	 */
	public void refresh() {
		// Each call starts its own thread, so calls made close together can run at the same time,
		// and the one that finishes last decides which models the tables show.
		Thread t = new populateThread();
		t.start();
	}
	
	private class populateThread extends Thread {
		@Override
		public void run() {
			if( trackVarRecords!=null )
				trackVarRecords.clear();
			
			try {
				BulkEmailBroadcast broadcast = m_server.getBroadcast( m_moniker );

				trackVarRecords = broadcast.getTrackedVariables();
				// Collections.sort uses the elements' natural order; VectorModel later casts each
				// element to String.
				if( trackVarRecords!=null )
					Collections.sort( trackVarRecords );
				
				linkRecords = broadcast.getTrackedLinks();
				if( linkRecords!=null )
					Collections.sort( linkRecords );
				
				VectorModel model = new VectorModel( trackVarRecords );
				track_table.setModel( model );

		        // The links table takes its header from the TrackedLinks.txt property; the
		        // variables table keeps the model's default header.
		        VectorModel model2 = new VectorModel( linkRecords, m_props.getProperty( "TrackedLinks.txt" ));
		        link_table.setModel(model2);

		        try {
				    // The icon goes on column 0, the model's only column; if loading it throws,
				    // that column keeps its default renderer.
				    ImageIcon ic = new ImageIcon( XMLUtility.urlFromFile( "com/ralnoro/email/client/res/Link.gif" ));
				    IconTableCellRenderer rootRenderer = new IconTableCellRenderer( ic );
				    link_table.getColumnModel().getColumn(0).setCellRenderer( rootRenderer );
		        } catch( Exception e ) {
		        	//No image icon
		        }
			} catch( Exception exception ) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Read-only, single-column table model over a list of strings. trackRecs and num_rows move
	 * together: refresh clears both, then appends each record and counts it, so getRowCount equals
	 * the number of records copied.
	 */
	class VectorModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		Vector trackRecs = new Vector();
		
		/**
		 * Default header read from properties when the model is built; the two-argument
		 * constructor overwrites it.
		 */
		String header = m_props.getProperty("TrackedVariables.txt");
		
		int num_rows = 0;
		
		public VectorModel(Vector recs) {
			refresh( recs );
		}
		public VectorModel(Vector recs, String tit) {
			header = tit;
			refresh( recs );
		}
		
		public void refresh(Vector recs) {
			resetTableModel();
			populateTableModel( recs );
		}

		public void resetTableModel() {
			trackRecs.clear();
			num_rows = 0;
		}

		public void populateTableModel(Vector recs) {
			try {
				if( recs!=null && recs.size()>0 ) {
					for( int j=0; j<recs.size(); j++) {
						// Each element must be a String. A ClassCastException stops the copy at
						// that element and is only printed, so with three records where the second
						// is not a String the model ends with one row.
						String l = (String)recs.get(j);               
						trackRecs.add( num_rows, l );
						num_rows++;
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}

		public int getColumnCount() { 
			return 1;
		}

		public int getRowCount() { 
			return num_rows;
		}

		@Override
		public String getColumnName(int col) {
			switch(col) {
				case 0:
					return header;
				default:        
					return "";
			}
		}

		public Object getValueAt(int row, int col) {
			// Rows past the copied records, and any column other than 0, read as an empty string.
			if ( trackRecs != null && row < trackRecs.size() ) {
				String l = (String)trackRecs.get(row);
				switch(col) {
					case 0:
				    	return l;
					default:
						return "";
				}
			}
			else
				return "";
		}

		@Override
		public void setValueAt(Object aValue, int row, int col) {}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}
}
