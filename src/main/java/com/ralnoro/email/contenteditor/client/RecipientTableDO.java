/*
 * One page of rows from a named recipient table, with column metadata cells, the total row count,
 * the start and end indexes of the page, and an error flag. Lists go in and out by reference
 * without copying, and the column count is taken from the metadata list size. toString prints only
 * the table name when the error flag is set; otherwise it prints the metadata and the rows.
 */
package com.ralnoro.email.contenteditor.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecipientTableDO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<RecipientRowDO> recipients = new ArrayList<RecipientRowDO>();
	private List<RecipientCellDO> columnMetadata = new ArrayList<RecipientCellDO>();
	/**
	 * Count of all rows in the table, while startIndex and endIndex bound the page held in
	 * recipients.
	 */
	private int	totalRows = 0;
	private int	startIndex = 0;
    private String recipientTableName = "";
	private boolean error = false;
	private int endIndex = 0;

	
	public RecipientTableDO()
	{
	}
	
	public List<RecipientRowDO> getRecipients() 
	{
		return recipients;
	}

	public void setRecipients(List<RecipientRowDO> recipients) 
	{
		this.recipients = recipients;
	}

	public List<RecipientCellDO> getColumnMetadata() 
	{
		return columnMetadata;
	}

	public void setColumnMetadata(List<RecipientCellDO> columnMetadata) 
	{
		this.columnMetadata = columnMetadata;
	}

	public int getTotalRows() 
	{
		return totalRows;
	}

	public void setTotalRows(int totalRows) 
	{
		this.totalRows = totalRows;
	}

	/**
	 * -1 when the metadata list is null and 0 when it is empty; four metadata cells give 4.
	 */
	public int getTotalColumns() 
	{
		return (columnMetadata != null) ? columnMetadata.size() : -1;
	}

	public void setTotalColumns(int totalColumns) 
	{
	}

	public int getStartIndex() 
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex) 
	{
		this.startIndex = startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public void setEndIndex(int endIndex)
	{
		this.endIndex = endIndex;
	}

	public String getRecipientTableName() 
	{
		return recipientTableName;
	}

	public void setRecipientTableName(String recipientTableName) 
	{
		this.recipientTableName = recipientTableName;
	}

	public boolean isError() 
	{
		return error;
	}

	public void setError(boolean error) 
	{
		this.error = error;
	}
	
	
	/**
	 * Each metadata cell prints as name[dataType,maxlength], such as "email[1,255]", and the rows
	 * part reads like "Recipients[(0-20) / 137]" followed by each row's text.
	 */
	public String toString()
	{
		if(isError())
			return " RecipientTableDO [error = true, Recipient Table = " + recipientTableName + "]";
		
		String colMetadata = "";
		
		for(RecipientCellDO colMetadataDO : columnMetadata)
			colMetadata = colMetadata + " " + colMetadataDO.getColumnName() + "[" + colMetadataDO.getDataType() + "," + colMetadataDO.getMaxlength() + "] ";
		
		
		return "Column Metadata for " + recipientTableName + " :- " + colMetadata + "\n"+ "  Recipients[("+ startIndex
				+ "-" + endIndex + ") / " + totalRows + "] :- " + recipients;
	}
}
