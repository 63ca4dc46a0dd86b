/*
 * Table view whose constructors mirror the table-model, column-model and selection-model forms of
 * its superclass, routing most of them through the three-argument constructor, which calls
 * updateUI once construction is done. getValueAt returns an empty string if the model reports a
 * negative row count and otherwise defers to the superclass.
 */
package com.ralnoro.jdbc.util.viewer;

import com.ralnoro.swing.visuals.tableview.TableView;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SASTableView extends TableView
{
	private static final long serialVersionUID = 1L;

	public SASTableView()
	{
		this(null, null, null);
	}

	public SASTableView(TableModel tableModel)
	{
		this(tableModel, null, null);
	}

	public SASTableView(TableModel tableModel, TableColumnModel columnModel)
	{
		this(tableModel, columnModel, null);
	}

	public SASTableView(TableModel tableModel, TableColumnModel columnModel,
						ListSelectionModel selectionModel)
	{
		super(tableModel, columnModel, selectionModel);
		updateUI();
	}

	public SASTableView(int numRows, int numColumns)
	{
		// DefaultTableModel fills numRows by numColumns with null cells and default column
		// headers.
		this(new DefaultTableModel(numRows, numColumns));
	}

	public SASTableView(Vector rowData, Vector columnNames)
	{
		super(rowData, columnNames);
		updateUI();
	}

	public SASTableView(Object[][] rowData, Object[] columnNames)
	{
		super(rowData, columnNames);
	}
	
	public Object getValueAt(int row, int column)
	{
		if (getModel().getRowCount() < 0)
			return "";
		
		return super.getValueAt(row, column);
	}
}
