/*
 * Writes a JTable's model as a SQL script: one CREATE TABLE with every column VARCHAR(255), then
 * one INSERT per row, all naming the literal placeholder {{TABLE}}. The script always uses UTF-8.
 * As in the CSV writer, the no-argument constructor targets a temporary file whose text is copied
 * to the system clipboard after each write and then deleted. Unlike the JDBC writer, it keeps
 * blank column headers and replaces single quotes inside values with spaces instead of escaping
 * them.
 */
package com.ralnoro.jdbc.util.writers;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class SQLTableWriter implements TableWriter
{
	/**
	 * Null if the temporary file could not be created.
	 */
	File m_file = null;
	boolean m_write_to_clipboard = false;
	
	public SQLTableWriter()
	{
		try 
		{
			m_file = File.createTempFile("table", ".sql");
			m_write_to_clipboard = true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public SQLTableWriter(File file)
	{
		m_file = file;
	}
	
	public void writeAllRows(String title, JTable table) throws Exception
	{
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8");
        PrintWriter out = new PrintWriter(w);
		try
		{
		TableModel model = table.getModel();
		
		String sql = "CREATE TABLE {{TABLE}} (";
		
		for (int i = 0; i < model.getColumnCount(); i++)
		{
			String t = model.getColumnName(i);
			sql += t + " VARCHAR(255)";
			// Commas go only between items, found by comparing the index with the last column:
			// headers A and B give CREATE TABLE {{TABLE}} (A VARCHAR(255),B VARCHAR(255)).
			if (i != model.getColumnCount() - 1)
				sql += ",";
		}
				
		sql += ")";
		out.println(sql);
		
		for (int i = 0; i < model.getRowCount(); i++)
		{
			sql = "INSERT INTO {{TABLE}} VALUES (";
			int num_columns = model.getColumnCount();
			
			for (int j = 0; j < num_columns; j++)
			{
				String v = (model.getValueAt(i,j) == null) ? "" : model.getValueAt(i,j).toString();
		        
		        // Example: it's is written as 'it s'; null cells are written as ''.
		        v = v.replace('\'', ' ');
				
				sql += "'" + v + "'";
				if (j  != num_columns - 1)
					sql += ",";
			}
			
			sql += ")";
			out.println(sql);
		}

        w.close();
		out.close();
		}
		finally
		{
			// Closing the PrintWriter a second time has no effect, so this matters only when an
			// exception skipped the closes above.
			out.close();
		}
		
		if (m_write_to_clipboard)
		{
			copyToClipBoard();
		}
	}
	
	public void writeSelectedRows(String title, JTable table) throws Exception
	{
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8");
        PrintWriter out = new PrintWriter(w);
		try
		{
		TableModel model = table.getModel();
		
		String sql = "CREATE TABLE {{TABLE}} (";
		
		for (int i = 0; i < model.getColumnCount(); i++)
		{
			String t = model.getColumnName(i);
			sql += t + " VARCHAR(255)";
			if (i != model.getColumnCount() - 1)
				sql += ",";
		}
				
		sql += ")";
		out.println(sql);		
		
		// Selected indices are used directly as model rows.
		int[] rows = table.getSelectedRows();
		
		for (int i = 0; i < table.getSelectedRowCount(); i++)
		{
			int num_columns = model.getColumnCount();
			
			int row = rows[i];
			
			sql = "INSERT INTO {{TABLE}} VALUES (";
			
			for (int j = 0; j < num_columns; j++)
			{
				String v = (model.getValueAt(row,j) == null) ? "" : model.getValueAt(row,j).toString();
		        
		        v = v.replace('\'', ' ');
				
				sql += "'" + v + "'";
				if (j != num_columns - 1)
					sql += ",";
			}

			sql += ")";
			out.println(sql);
		}
		
        w.close();
		out.close();   
		}
		finally
		{
			out.close();
		}
		
		if (m_write_to_clipboard)
		{
			copyToClipBoard();
		}
	}
	
	private void copyToClipBoard()
	{
		try
		{
			FileInputStream is = new FileInputStream(m_file);
			try
			{
			String data = JDBCUtils.getStreamString(is, "UTF-8");
			StringSelection selection = new StringSelection(data);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			}
			finally
			{
			is.close();
			}
			
			// Deletion runs only after the read has succeeded and the stream is closed.
			if (!m_file.delete())
				m_file.deleteOnExit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
