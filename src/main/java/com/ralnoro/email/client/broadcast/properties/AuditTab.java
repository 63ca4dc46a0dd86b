package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.ServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * Scroll pane holding the audit table for one broadcast. The table is filled on a background
 * thread, so construction does not wait for the audit data to be read.
 */
public class AuditTab extends javax.swing.JScrollPane {

	private static final long serialVersionUID = 1L;
	private javax.swing.JScrollPane m_scrollPane;
	private javax.swing.JTable audit_table;
	private BulkEmailServer 	m_server;
	private String 				m_moniker;
	private java.util.Vector<AuditRecord> auditRecords = new java.util.Vector<AuditRecord>();

	/**
	 * Solution properties.
	 */
	private Properties			m_props;
	/**
	 * Set once in the constructor. It decides whether the model reports columns beyond the four
	 * basic ones.
	 */
	private boolean 			isAsp = false;

	/**
	 * The Audit tab for Monitor
	 */
	public AuditTab(BulkEmailServer server, String moniker) {
		super();
		m_server 	= server;
		m_moniker 	= moniker;
		m_props = EmailServerClientUtils.getProperties();
		
		// If the broadcast cannot be fetched, isAsp stays false and the table shows only four
		// columns.
		try {
			BulkEmailBroadcast b = server.getBroadcast(moniker);
			
			// Broadcast type 8 carries the extra ASP columns
			if (b.getType() == BulkEmailConstants.ASP)
				isAsp = true;
		} catch (java.lang.Exception e) {
			e.printStackTrace();	
		}

		
		
		audit_table = new javax.swing.JTable();
		m_scrollPane = new javax.swing.JScrollPane(audit_table);
		audit_table.setPreferredScrollableViewportSize(new java.awt.Dimension(300, 220));
		audit_table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		getViewport().add(m_scrollPane, null);
		
		// Runs last because the population thread replaces the model of the table built just
		// above.
		refresh();	// Get the information

	}
	/**
	 * Each call starts a new thread. The shared record list is cleared at the start of run, not
	 * here.
	 */
	public void refresh() {
		java.lang.Thread t = new populateThread();
		t.start();
	}

	/**
	 * Reads the audit data either through the server stream or straight from the file, parses
	 * every line into auditRecords, then installs a fresh model and sets the column widths.
	 */
	private class populateThread extends Thread {
		public void run() {
			auditRecords.clear();
			
			// Initialize so that compiler stops whining
			java.net.InetAddress client = null;
			java.net.InetAddress server = null;
			try {
				// This should give us the IP address of the localhost
				client = java.net.InetAddress.getLocalHost();
				
				// Get the IP address of the e-mail server
				server = java.net.InetAddress.getByName( m_server.getConnectionInfo().getServerHost() );
			} catch (java.lang.Exception e) {
			}
			
			// Falls back to the remote stream whenever either address cannot be resolved. The file
			// is read directly only when both names resolve to the same host address.
			if (client == null || server == null || !client.getHostAddress().equalsIgnoreCase(server.getHostAddress())) {
				try {
					// Not local to the server, so get the IO stream and copy it to a temporary file
					BulkEmailServerRemoteStream rs = m_server.getBroadcastAuditStream(m_moniker);
					// Copies the stream to a local file so it can be read with the same UTF-8 line
					// reader as the local case.
					File t = EmailServerClientUtils.createTemporaryFile(rs);
					
					// Release the stream
					rs = null;
					
					// Get the raw unicode stream
					java.io.Reader r = new java.io.InputStreamReader( new FileInputStream( t ), "UTF-8" );
					java.io.BufferedReader br	= new java.io.BufferedReader( r );
					
					// Loop thru and get the stuff
					for (String line = br.readLine(); line != null; line = br.readLine())  {
						// A line with fewer than two comma-separated fields adds no record.
						parseCSV( line );
					}
					
					// Close out the resources
					br.close();
					
					r.close();
				} catch (java.lang.Exception re) {
				}
			}
			else {
				try{
					// We are local to the server if we got here so we can read the file directly
					java.io.FileInputStream fs = new java.io.FileInputStream( m_server.getBroadcastAuditFile(m_moniker) );
					java.io.Reader r = new java.io.InputStreamReader( fs, "UTF-8" );
					java.io.BufferedReader br	= new java.io.BufferedReader( r );
					
					// Loop thru and get the stuff
					for (String line = br.readLine(); line != null; line = br.readLine()) {
						parseCSV( line );
					}
					
					// Close out the resources
					br.close();
					
					r.close();
					
					fs.close();
					fs = null;

				} catch( java.lang.Exception e) {
				}
			}			
			// Ok Lets draw a table
			AuditModel model = new AuditModel(auditRecords);
			// draw again
			audit_table.setModel(model);
			javax.swing.table.TableColumn column = null;

			// size the columns
			for (int i = 0; i < audit_table.getColumnModel().getColumnCount(); i++) {
				column = audit_table.getColumnModel().getColumn(i);
				switch(i) {
				case 0 : column.setPreferredWidth(130); break; // Time
				case 1 : column.setPreferredWidth(250); break; // Address
				case 2 : column.setPreferredWidth(250); break; // Status
				case 3 : column.setPreferredWidth(250); break; // Audit Id
				case 4 : column.setPreferredWidth(250); break; // SMSC Id
				case 5 : column.setPreferredWidth(250); break; // Request
				}
			}
		}
	
		/**
		 * Splits on bare commas with no quoting, so a comma inside a field shifts every later
		 * field. Fields past the sixth are dropped, e.g. "t,a,s,i,r,q,x" keeps six values and
		 * loses "x". String.split also drops trailing empty fields, so "t,a,," yields only two
		 * tokens.
		 */
		private void parseCSV(String s) {
			if (s == null) return;
			
			// A CSV line looks something like this
			// <stamp>,<address>,<rfc822>,<audit id>,<SMSC Id>,<Request Info>
			String[] token_lines = s.split("\n");
			if ( token_lines.length > 0 ) {
				for( int j=0; j < token_lines.length; j++) {
					String[] token = token_lines[j].split(",");
					
					if (token.length == 2) {
						auditRecords.add( new AuditRecord( token[0], token[1], "") );
					} else if (token.length == 3) {
						// <stamp>,<address>,<rfc822>
						auditRecords.add( new AuditRecord( token[0], token[1], token[2]) );
					} else if (token.length == 4) {
						// <stamp>,<address>,<rfc822>, <Audit Id>
						auditRecords.add( new AuditRecord( token[0], token[1], token[2],token[3]) );
					} else if (token.length >= 5) {
						// <stamp>,<address>,<rfc822> , <audit id> ,<SMSC Id>
						if (token.length == 5) {
							auditRecords.add( new AuditRecord( token[0], token[1], token[2], token[3], token[4]) );
						} else {
							// <stamp>,<address>,<rfc822> , <audit id> ,<SMSC Id> <Request Info>
							auditRecords.add( new AuditRecord( token[0], token[1], token[2], token[3], token[4], token[5]) );
						}
					}
				}
			}					
		}//end of parse-----------------------------------------------------------------------------------------------
	}//end of populateThread-----------------------------------------------------------------------------------------------
	
	/**
	 * One table row. Fields a shorter constructor does not set stay as empty strings, so the model
	 * never hands the table a null for them.
	 */
	private class AuditRecord {
		private String m_address 	= "";
		private String m_status 	= "";
		private String m_time 		= "";
		private String m_auditid	= "";
		
		private String m_aspresp	= "";
		private String m_aspreq		= "";

		protected AuditRecord( String time, String address, String status) {
			m_address 	= address;
			m_status 	= status;
			m_time 		= time;
		}
		protected AuditRecord( String time, String address, String status, String id) {
			m_address 	= address;
			m_status 	= status;
			m_time 		= time;
			m_auditid	= id;
		}
		
		protected AuditRecord( String time, String address, String status, String id, String aspresp) {
			m_address 	= address;
			m_status 	= status;
			m_time 		= time;
			m_auditid	= id;
			
			m_aspresp	= aspresp;
		}
		
		protected AuditRecord( String time, String address, String status, String id, String aspresp, String aspreq) {
			m_address 	= address;
			m_status 	= status;
			m_time 		= time;
			m_auditid	= id;
			
			m_aspresp	= aspresp;
			m_aspreq	= aspreq;
		}
		
		protected String getAddress(){
			return m_address;
		}
		protected String getStatus(){
			return m_status;
		}
		protected String getTime(){
			return m_time;
		}
		protected String getAuditId(){
			return m_auditid;
		}

		protected String getAspResp(){
			return m_aspresp;
		}
		
		protected String getAspReq(){
			return m_aspreq;
		}
		
		protected void setAddress(String address) {
			m_address	= address;
		}
		protected void setStatus(String status) {
			m_status	= status;
		}
		protected void setTime(String time) {
			m_time	= time;
		}		
	}

	/**
	 * The inner class used for managing the audit table's data model, 
	 */
	class AuditModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Keeps its own list of the record references. The rows change only when refresh is
		 * called, not when the source vector changes.
		 */
		java.util.Vector auditRecs = new java.util.Vector();
		int num_rows = 0;

		public AuditModel(java.util.Vector recs) {
			refresh(recs);
		}

		//use this method to repopulate the table's data
		public void refresh(java.util.Vector recs) {
			resetTableModel();
			populateTableModel(recs);
		}

		//clear the existing table data
		public void resetTableModel() {
			auditRecs.clear();
			num_rows = 0;
		}

		//populate table model
		public void populateTableModel(java.util.Vector recs) {
			try {
				if (recs != null && recs.size() > 0) {
					for (int j = 0; j < recs.size(); j++) {
						AuditRecord l = (AuditRecord) recs.get(j);
						// Inserting at num_rows appends, because num_rows and auditRecs are reset
						// together and grow together.
						auditRecs.add(num_rows, l);
						num_rows++;
					}
				}
			}
			catch (Exception e) {
				// An element that is not an AuditRecord throws ClassCastException, which ends the
				// copy. The rows added before it stay in the model.
				System.out.println(e);
			}
		}

		//return column count
		public int getColumnCount() {
			// Four columns normally, five for ASP broadcasts, and six when the server property
			// AuditAspRequest is also true. The property is queried from the server on every call.
			if (isAsp) {
				if(ServerProperties.getBoolean(m_server, "AuditAspRequest"))
					return 6;
				else
					return 5;
			} else {
				return 4;
			}
		}

		//return row count
		public int getRowCount() {
			return num_rows;
		}

		/**
		 * getColumnName
		 */
		public String getColumnName(int col) {
			switch (col) {
				case 0 : return m_props.getProperty("Time.txt");	 			// The time stamp 1
				case 1 : return m_props.getProperty("Status.txt");	 			// The message status	2
				case 2 : return m_props.getProperty("Address.txt");				// The address	3
				case 3 : return m_props.getProperty("AuditId.txt");			// The audit id
				case 4 : return m_props.getProperty("SMSid.txt");				// SMS message id for SMS responses
				case 5 : return m_props.getProperty("AspRequest.txt");	// The ASP request					
				// Any column past the sixth gets an empty header.
				default : return "";
			}				
		}
		/**
		 * getValueAt
		 */
		public Object getValueAt(int row, int col) {
			// bounds Check
			if (auditRecs != null && row < auditRecs.size()) {
				AuditRecord l = (AuditRecord)auditRecs.get(row);

				//switch on col
				switch (col) {
					case 0 : return l.getTime();
					case 1 : return l.getAddress(); 
					case 2 : return l.getStatus();
					case 3 : return l.getAuditId();
					
					case 4 : return l.getAspResp();
					case 5 : return l.getAspReq();
				}
			}
			// Rows past the record list and unknown columns show an empty string rather than null.
			return "";
		}
		/**
		 * Does nothing. Together with isCellEditable returning false, this keeps the table
		 * read-only.
		 */
		public void setValueAt(java.lang.Object aValue, int row, int col) {
			
		}
		/**
		 * Returns flag indicating whether the model cels are editable or not.
		 */
		public boolean isCellEditable(int row, int col) {		
			return false;
		}
			
	}//end of AuditModel-----------------------------------------------------------------------------------------------
}//end of AuditTab-----------------------------------------------------------------------------------------------
