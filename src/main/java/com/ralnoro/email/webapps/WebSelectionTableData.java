/*
 * Collects table names and their descriptions in two parallel vectors, along with a selected
 * library prefix. addTable appends to both vectors together, so position i in each one refers to
 * the same table.
 */
package com.ralnoro.email.webapps;

import java.util.Vector;

public class WebSelectionTableData
{
	private Vector tables = new Vector();	// String objects for table name
	private Vector tableDescriptions = new Vector(); // String objects
	private String prefix;		// The selected library prefix
	
	public String getLibraryPrefix()
	{
		return prefix;
	}
	
	public Vector getTables()
	{
		return tables;
	}
	
	public Vector getTableDescriptions()
	{
		return tableDescriptions;
	}
	
	public void setLibraryPrefix(String string)
	{
		prefix = string;
	}
	
	public void addTable(String tableName, String tableDescription)
	{
		tables.add(tableName);
		tableDescriptions.add(tableDescription);
	}
}
