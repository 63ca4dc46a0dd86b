/*
 * Adapts a JDBCTableModel built from a ResultSet into a read-only Swing table model. Column names
 * come from the result set's metadata, while row count and cell values come from the wrapped
 * model, whose change events are re-fired to this model's listeners.
 */
package com.ralnoro.jdbc.util.viewer;

import com.ralnoro.workspace.JDBCTableModel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class JDBCViewerTableModel extends AbstractTableModel
	implements TableModelListener
{
	private static final long serialVersionUID = 1L;
	JDBCTableModel m_jmodel = null;
	private Vector columns = new Vector();

	public JDBCViewerTableModel(ResultSet rs)
	{
		try
		{
			ResultSetMetaData rsm = rs.getMetaData();
			// JDBC columns are numbered from 1, so index i reads column i + 1; a metadata failure
			// leaves zero columns.
			for (int i = 0; i < rsm.getColumnCount(); i++)
				columns.add(rsm.getColumnName(i + 1));
		}
		catch (Exception exception)
		{
		}

		// Passes 100000 where the other constructor passes its max argument.
		m_jmodel = new JDBCTableModel(rs, 100000);
		m_jmodel.addTableModelListener(this);
	}

	public JDBCViewerTableModel(ResultSet rs, int max)
	{
		try
		{
			ResultSetMetaData rsm = rs.getMetaData();
			for (int i = 0; i < rsm.getColumnCount(); i++)
				columns.add(rsm.getColumnName(i + 1));
		}
		catch (Exception exception)
		{
		}

		m_jmodel = new JDBCTableModel(rs, max);
		m_jmodel.addTableModelListener(this);
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public int getRowCount()
	{
		return m_jmodel.getRowCount();
	}

	public String getColumnName(int col)
	{
		try
		{
			return columns.get(col).toString();
		}
		catch (Exception exception)
		{
			return "";
		}
	}

	public Object getValueAt(int row, int col)
	{
		try
		{
			Object o = m_jmodel.getValueAt(row, col);
			// A null cell shows as an empty string, other values are trimmed, and any exception
			// shows as a single space.
			if (o == null)
				return "";
			String value = o.toString();
			return value.trim();
		}
		catch (Exception exception)
		{
			return " ";
		}
	}

	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	public void tableChanged(TableModelEvent evt)
	{
		fireTableChanged(evt);
	}

	public JDBCTableModel getJDBCTableModel()
	{
		return m_jmodel;
	}
}
