/*
 * Shows a read-only table of a JDBC connection's database metadata. The constructor stores the
 * connection and calls populate, which calls every no-argument method declared on DatabaseMetaData
 * by reflection. Each call that yields a value becomes a name/value MetadataItem in m_meta_list,
 * and the list is sorted by method name. MetadataModel, an inner class, reads that shared list
 * directly to fill a two-column JDBCTable, with headers taken from the ConnectionProperties
 * resource bundle.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.viewer.JDBCTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class ConnectionFeaturesTab extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanel m_panel = null;

	private JDBCTable m_table = null;
	protected Connection m_jdbc_connection = null;
	private DatabaseMetaData m_metadata = null;
	private ResourceBundle m_props = ConnectionProperties.m_props;
	private Vector m_meta_list = new Vector();

	/**
	 * @param connection
	 * @param jdbc_connection
	 */
	public ConnectionFeaturesTab(JDBCNamedConnection connection, Connection jdbc_connection) {
		m_jdbc_connection = jdbc_connection;
		// populate reads m_jdbc_connection, so the field must be set before this call; a null
		// connection leaves the table empty.
		populate(); 
		
	}

	private void populate() {

		m_panel = this;
		m_table = new JDBCTable("metadata");
		MetadataModel model = new MetadataModel();
		try {			
			if (m_jdbc_connection != null) {
				m_metadata = m_jdbc_connection.getMetaData();
				// list the value of every no-argument DatabaseMetaData method
				Method[] m = DatabaseMetaData.class.getDeclaredMethods();
				for (int i=0; i< m.length; i++) {
					Class[] plist = m[i].getParameterTypes();
					if ( plist.length == 0 ) {
							try {
								// A call that throws, or whose result is null (toString then
								// throws), is silently skipped, so only methods that produced a
								// value become rows.
								Object o = m[i].invoke(m_metadata, null);
								MetadataItem item = new MetadataItem(m[i].getName(), o.toString());
								m_meta_list.add(item);
							}
							catch (InvocationTargetException ugly) {}
							catch (AbstractMethodError ugly) {}
							catch (Exception e) {}
						}
				}
			}
		}
		catch (Exception e) {}
		// Sorting uses MetadataItem.compareTo, so rows appear in method-name order; the names are
		// unique because only no-argument methods are collected.
		Collections.sort(m_meta_list);
		
		m_table.setModel(model);
		m_panel.setLayout(new BorderLayout());
		JScrollPane sp = new JScrollPane(m_table);
		TableColumn column = null;
		// The first column (method name) is set to 225 pixels wide and every other column to 1000.
		for (int i=0; i<m_table.getColumnModel().getColumnCount(); i++) {
			column = m_table.getColumnModel().getColumn(i);			
			switch(i) {
				case 0:
					column.setPreferredWidth(225); break;  
				default:
					column.setPreferredWidth(1000);
			}
		}
		m_panel.add(sp, BorderLayout.CENTER);
		
	}

	/**
	 * Returns whatever verifyValid returns, which is always true here.
	 */
	public boolean doOK() {
		if (verifyValid()) {
			return true;
		}
		return false;
	}
	
	public boolean verifyValid() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
	}
	
	protected class MetadataItem implements Comparable {
		
		String m_method = "";
		String m_value = "";
		
		public MetadataItem(String method, String value) {
			m_method = method;
			m_value = value;
		}
		
		public String toString() {
			return m_method;
		}
		
		public String getMethod() {
			return m_method;
		}
		public String getValue() {
			return m_value;
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o) {
			// o.toString() returns the method name when o is a MetadataItem, so items compare by
			// name.
			return m_method.compareTo(o.toString());
		}
	}
	

	public class MetadataModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			return 2;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			// Reads the outer tab's list directly, so the row count is always its current size.
			return m_meta_list.size();
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int row, int col) {
			try {
				// A row out of range or an item of another type falls to the catch and shows as an
				// empty cell.
				MetadataItem item = (MetadataItem) m_meta_list.get(row);
				switch(col) {
					case 0:
						return item.getMethod();
					case 1:
						return item.getValue();
					default:
						return "";
				}
			}
			catch (Exception e) {
				return "";
			}
		}

        public String getColumnName(int col)
        {
            if (col == 0)
            {
                // getString throws MissingResourceException if the bundle lacks this key.
                return m_props.getString("MetadataMethod.txt");
            }
            else if (col == 1)
            {
                return m_props.getString("MetadataValue.txt");

            }
            else
            {
                return "";
            }
        }
	}
	
}
