// Stand-in for the maker's workspace library (not available): a table model showing the rows of a JDBC ResultSet, read in the background.
package com.ralnoro.workspace;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Shows a ResultSet. The rows are read on a background thread, at most max of them, from the
 * result set's current position on; views are told of each block of new rows as it arrives.
 * The result set is never closed here: its owner closes it, and may read on from where this
 * model stopped.
 */
public class JDBCTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/** Views are told of new rows after every this many. */
	protected static final int NOTIFY_BLOCK = 100;

	protected ResultSet m_rs;
	protected int m_max;
	protected Vector m_columnNames = new Vector();
	protected Vector m_rows = new Vector();
	protected volatile boolean m_doneWithRead = false;
	protected volatile boolean m_closed = false;

	public JDBCTableModel(ResultSet rs, int max) {
		m_rs = rs;
		m_max = max;
		try {
			ResultSetMetaData rsm = rs.getMetaData();
			for (int i = 1; i <= rsm.getColumnCount(); i++)
				m_columnNames.addElement(rsm.getColumnName(i));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Thread reader = new Thread("JDBCTableModel reader") {
			public void run() {
				readRows();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads until the result set ends, max rows are read or the model is closed. A read error
	 * is printed and ends the read.
	 */
	protected void readRows() {
		int columns = m_columnNames.size();
		int notified = 0;
		try {
			while (!m_closed && m_rows.size() < m_max && m_rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++)
					row[i] = m_rs.getObject(i + 1);
				m_rows.addElement(row);
				if (m_rows.size() - notified >= NOTIFY_BLOCK) {
					fireRowsAdded(notified, m_rows.size() - 1);
					notified = m_rows.size();
				}
			}
		} catch (Exception e) {
			if (!m_closed)
				e.printStackTrace();
		}
		if (m_rows.size() > notified)
			fireRowsAdded(notified, m_rows.size() - 1);
		m_doneWithRead = true;
	}

	protected void fireRowsAdded(final int first, final int last) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableRowsInserted(first, last);
			}
		});
	}

	/** True once reading has ended, for whatever reason. */
	public boolean getDoneWithRead() {
		return m_doneWithRead;
	}

	/**
	 * Stops the reading; the rows read so far stay.
	 */
	public void close() {
		m_closed = true;
	}

	public boolean isClosed() {
		return m_closed;
	}

	public int getRowCount() {
		return m_rows.size();
	}

	public int getColumnCount() {
		return m_columnNames.size();
	}

	public String getColumnName(int col) {
		return (String) m_columnNames.elementAt(col);
	}

	public Object getValueAt(int row, int col) {
		return ((Object[]) m_rows.elementAt(row))[col];
	}
}
