/*
 * One cell of a recipient table, also used as per-column metadata: column name, display and
 * database indexes, text data, row id, data type, length limit, display flag and a modified flag.
 * Cells order by display column index, which RecipientRowDO relies on to keep its cells sorted.
 * toString picks its format by whether a database column index was set.
 */
package com.ralnoro.email.contenteditor.client;

import java.io.Serializable;

public class RecipientCellDO implements Serializable, Comparable<RecipientCellDO>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for dataType; a new cell starts as TYPE_STRING.
	 */
	public static final int TYPE_STRING 	= 1;
	public static final int TYPE_NUMERIC 	= 2;	
	
	private String columnName = null;
	/**
	 * -1 means no index has been set.
	 */
	private int	columnIndex = -1;
	private boolean isDataModified = false;
	/**
	 * Starts as the HTML non-breaking-space entity rather than an empty string.
	 */
	private String data = "&nbsp;";
	private String rowId = "";
	private int dataType = TYPE_STRING;
	/**
	 * -1 means no length limit has been set.
	 */
	private int maxlength = -1;
    /**
     * Left at -1, this switches toString to the data form.
     */
    private int dbColumnIndex = -1;
    private boolean displayable = true;
		
	public boolean isDataModified()
	{
		return isDataModified;
	}
	public void setDataModified(boolean isDataModified)
	{
		this.isDataModified = isDataModified;
	}
	public String getColumnName()
	{
		return columnName;
	}
	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}
	public String getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
		
	public String getRowId()
	{
		return rowId;
	}
	public void setRowId(String rowId)
	{
		this.rowId = rowId;
	}
	
	public int getColumnIndex()
	{
		return columnIndex;
	}
	public void setColumnIndex(int columnIndex)
	{
		this.columnIndex = columnIndex;
	}

	public int getDbColumnIndex() 
	{
		return dbColumnIndex;
	}
	public void setDbColumnIndex(int dbColumnIndex) 
	{
		this.dbColumnIndex = dbColumnIndex;
	}
	public boolean isDisplayable() 
	{
		return displayable;
	}
	public void setDisplayable(boolean displayable) 
	{
		this.displayable = displayable;
	}
	
	public int getDataType() 
	{
		return dataType;
	}
	public void setDataType(int dataType) 
	{
		this.dataType = dataType;
	}
	public int getMaxlength() 
	{
		return maxlength;
	}
	public void setMaxlength(int maxlength) 
	{
		this.maxlength = maxlength;
	}
	/**
	 * With dbColumnIndex 3 a cell prints as "email(displayIndex=2, dbIndex=3, display=true)"; with
	 * dbColumnIndex -1, data "a" and the modified flag set it prints as " (2) email=a[M]".
	 */
	public String toString()
	{
		String retVal = columnName + "(displayIndex=" + columnIndex + ", dbIndex=" + dbColumnIndex + ", display=" + displayable + ")"; 
		
		if(dbColumnIndex == -1)
			retVal = " (" + columnIndex + ") " + columnName+"="+data + ((isDataModified) ? "[M]" : "");
				
		return retVal;  
	}
	
	//This sorts the columns by display index
	public int compareTo(RecipientCellDO otherCellDO)
	{
		// Negative when this cell's display index is lower, so sorting puts lower indexes first;
		// equal indexes compare as 0 and keep their existing order, since Collections.sort is
		// stable.
		return columnIndex - otherCellDO.getColumnIndex(); 				
	}	
}
