package com.ralnoro.email.client.execute;

import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 *
 * The DefaultTableModel that is populated with the unique values.
 *
 */
public class UniqueValuesModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;
	private Vector m_rows = null;
	private Vector m_columns = null;
	private String m_addrVar = null;
	private JDBCDataProvider m_provider = null;
	private Vector m_ulist = null;
	private String m_table = null;
	private Connection m_connection = null;
	private ResultSet m_rs = null;

	/**
	 * Opens the connection and runs the query here. A background thread then adds rows, so the
	 * table starts empty and grows.
	 */
	public UniqueValuesModel(String addrVar, JDBCDataProvider provider, String table, Vector ulist){
		super();
		m_rows = new Vector();
		m_columns = new Vector();
		try {
			m_addrVar = addrVar;
			m_provider = provider;
			m_table = table;
			m_ulist = ulist;

			m_connection = JDBCUtils.getDataConnection(m_provider);
			//Get the column names
			m_columns = JDBCUtils.getTableColumns(m_connection, m_table, false);
			// Column order is addrVar first, then the ulist entries, then the remaining table
			// columns, with case-insensitive duplicate checks. addrVar EMAIL, ulist [REGION,
			// email] and columns [EMAIL, NAME, REGION] give "EMAIL,REGION,NAME".
			String vlist = m_addrVar;
			for ( int i=0; i<m_ulist.size(); i++ ){
				String tc = m_ulist.get(i).toString();
				if ( !tc.equalsIgnoreCase(m_addrVar ) ) {
					vlist += "," + tc;
				}
			}
			for ( int i=0; i<m_columns.size(); i++ ){
				String tc = m_columns.get(i).toString();
				if ( !tc.equalsIgnoreCase(m_addrVar ) ) {
					if ( getIndex(m_ulist, tc) == -1 ) {
						vlist += "," + tc;
					}
				}
			}
			String sql = "";
			sql = "select " + vlist + " from " + m_table;
			m_rs = m_connection.createStatement().executeQuery(sql);
			ResultSetMetaData rsmd = null;
			rsmd = m_rs.getMetaData();
			int Max = rsmd.getColumnCount();
			// Replaced with the result's own uppercased column names, so indexes follow the query
			// order.
			m_columns = new Vector(Max);
			for (int i = 1; i <= Max; i++) {
				m_columns.add(rsmd.getColumnName(i).toUpperCase());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Started even if the query failed; run then returns at once because m_rs is null.
		PopulateThread thread = new PopulateThread();
		thread.start();
	}

	public String getColumnName(int col){
		return m_columns.get(col).toString();
	}

	public int getColumnCount() {
		if ( m_columns == null ) {
			return 0;
		}
		return m_columns.size();
	}

	public int getRowCount() {
		if ( m_rows == null ){
			return 0;
		}
		return m_rows.size();
	}

	public Object getValueAt(int row, int col) {
		try{
			Vector r = (Vector)m_rows.get(row);
			return r.get(col);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return "";
	}

	public int getIndex(Vector v, String s) {
		for ( int i=0; i<v.size(); i++ ) {
			if ( v.get(i).toString().equalsIgnoreCase(s) ) return i;
		}
		return -1;
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * Concatenates the ulist columns' values in ulist order, each followed by a NUL, so values
	 * split differently across the columns give different keys. A null value adds "null" through
	 * string concatenation.
	 */
	public String generateKey(ResultSet rs, Vector vlist) throws Exception {
		String key = "";
		for ( int i=0; i<vlist.size(); i++ ) {
			int idx = getIndex(m_columns, vlist.get(i).toString());
			String v = rs.getString(idx+1);
			key = key += v + '\0';
		}
		return key;
	}

	public class PopulateThread extends Thread {
		public void run(){
			try {
				Hashtable ht = new Hashtable();
				//Loop through and create vector for rows
				if ( m_rs == null ) return;
				// Only the first row for each key is kept; later rows with the same key are
				// skipped.
				while(m_rs.next()) {
					//To check the unique variables,
					//create a string key which we can check against a hashtable.
					String key = generateKey(m_rs, m_ulist);
					//Check HT to see if this doesn't exist.
					if ( ht.containsKey(key) ){
						continue;
					}
					
					final Vector row = new Vector();
					for (int i = 0; i<m_columns.size(); i++) {
						try{
							// SQL nulls become empty strings; other values are trimmed.
							if(m_rs.getObject(i+1) == null) {
								row.add("");
							} else {
								row.add(m_rs.getObject(i+1).toString().trim());
							}
						}
						catch (Exception ee){
							ee.printStackTrace();
							row.add("");
						}

					}
					// The row is added and announced on the event thread, which reads the model.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_rows.add(row);
							fireTableRowsInserted(m_rows.size()-1, m_rows.size()-1);
						}
					});
					ht.put(key, "");
				}
				ht.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Runs whether reading ended normally or by exception, so the connection is closed
				// once the rows are loaded.
				if ( m_connection != null ) {
					try {
						m_connection.close();
					}
					catch (Exception eee){}
				}
			}
		}
	};
}
