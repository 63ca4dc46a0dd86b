/*
 * A row of recipient cells kept sorted by display column index, with a row id and flags for new
 * and modified rows. Both setColumns and addRecipientCellDO reject null cells and sort after every
 * change, so getColumnData(i) returns the i-th cell in display order. getColumns hands out a
 * read-only view.
 */
package com.ralnoro.email.contenteditor.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecipientRowDO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<RecipientCellDO> columns = new ArrayList<RecipientCellDO>();
	private boolean isRowNewlyAdded = false;
	private boolean	isRowModified = false;
	private String rowId = "";
	
		
	public RecipientRowDO()
	{
	}
	
	public List<RecipientCellDO>getColumns() 
	{
		// The view reflects later adds to the live list, but callers cannot change the list
		// through it.
		return Collections.unmodifiableList(columns);
	}
	public void setColumns(List<RecipientCellDO> columns) 
	{
		// Checked before copying, so a rejected call leaves the current columns as they were; a
		// null cell would otherwise fail inside compareTo during the sort.
		if(columns.contains(null))
			throw new IllegalArgumentException("null values not supported in column list");
		
		// Important to sort column data using the columnIndex for rendering the columns in proper order
		this.columns = new ArrayList<RecipientCellDO>(columns);
		Collections.sort(this.columns);
	}
	public boolean isRowNewlyAdded() 
	{
		return isRowNewlyAdded;
	}
	public void setRowNewlyAdded(boolean isRowNewlyAdded) 
	{
		this.isRowNewlyAdded = isRowNewlyAdded;
	}
	public boolean isRowModified() 
	{
		return isRowModified;
	}
	public void setRowModified(boolean isRowModified) 
	{
		this.isRowModified = isRowModified;
	}
	public String getRowId() 
	{
		return rowId;
	}
	public void setRowId(String rowId) 
	{
		this.rowId = rowId;
	}
	
	public int getTotalColumns()
	{
		return (columns != null) ? columns.size() : 0;		
	}
	
	/**
	 * Out-of-range indexes give null rather than an exception; with 3 cells, index 3 or -1 returns
	 * null.
	 */
	public RecipientCellDO getColumnData(int index)
	{
		RecipientCellDO retVal = null;
		
		if(columns != null)
			if((index > -1) && (index < columns.size()))
				retVal = columns.get(index);
		
		return retVal;
	}
	
	public void addRecipientCellDO(RecipientCellDO recipientCellDO)
	{
		if(recipientCellDO == null)
			throw new IllegalArgumentException("null value not allowed as argument to addRecipientCellDO");
		
		columns.add(recipientCellDO);
		// Sorting on each add keeps the display order, and a new cell with an index equal to an
		// existing cell's goes after it.
		Collections.sort(columns);
	}
	
	
	public String toString()
	{
		// A new, modified row "r1" prints as "[A] [M]  ROW[r1]:-" followed by its cells in display
		// order.
		return (((isRowNewlyAdded()) ? "[A] " : "") + ((isRowModified()) ? "[M]" : "") + "  ROW[" + rowId + "]:-" + columns + " ");
	}
}
