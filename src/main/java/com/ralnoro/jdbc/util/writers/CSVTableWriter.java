/*
 * Exports a JTable's model as comma-separated text, either to a file the caller gives or to a
 * temporary file whose text is then copied to the system clipboard and deleted. Both write methods
 * open the file with the encoding from the CSVEncoding system property (UTF-8 if unset) and write
 * one line per row with a comma after every value. They close the file before the clipboard copy,
 * so the copy reads the finished text.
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

public class CSVTableWriter implements TableWriter
{
	/**
	 * Target file; null if the no-argument constructor could not create a temporary file.
	 */
	File m_file = null;
	/**
	 * True only when a temporary file was created, which marks it for copying to the clipboard and
	 * deletion after each write.
	 */
	boolean m_write_to_clipboard = false;
	
	public CSVTableWriter()
	{
		try 
		{
			m_file = File.createTempFile("table", ".csv");
			m_write_to_clipboard = true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public CSVTableWriter(File file)
	{
		m_file = file;
	}
	
	public void writeAllRows(String title, JTable table) throws Exception
	{
		String enc = System.getProperty("CSVEncoding", "UTF-8");
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_file), enc);
        PrintWriter out = new PrintWriter(w);
		try
		{
		TableModel model = table.getModel();
		
		for (int i = 0; i < model.getRowCount(); i++)
		{
			int num_columns = model.getColumnCount();
			
			for (int j = 0; j < num_columns; j++)
			{
				Object o = model.getValueAt(i,j);
				String v = (o == null) ? "" : o.toString();
		        
		        //escape quotes for csv
		        if (v.indexOf(',') != -1 || v.indexOf('"') != -1 || v.indexOf('\n') != -1 || v.indexOf('\r') != -1)
		        {
		        	// Quoting applies only to values that contain a comma, quote, CR or LF: a"b,c
		        	// becomes "a""b,c", while abc stays unquoted.
		        	v = v.replaceAll("\"", "\"\"") ;
		        	v = "\"" + v + "\"";
		        }
		        
				out.print(v + ",");
			}
			out.println();
		}
		}
		finally
		{
        w.close();
		out.close();   
		}
		
		if (m_write_to_clipboard)
		{
			copyToClipBoard();
		}
		
	}
	
	public void writeSelectedRows(String title, JTable table) throws Exception
	{
		String enc = System.getProperty("CSVEncoding", "UTF-8");
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_file), enc);
        PrintWriter out = new PrintWriter(w);
		try
		{
		TableModel model = table.getModel();
		
		int[] rows = table.getSelectedRows();
		
		for (int i = 0; i < table.getSelectedRowCount(); i++)
		{
			int num_columns = model.getColumnCount();
			
			for (int j = 0; j < num_columns; j++)
			{
				Object o = model.getValueAt(rows[i],j);
				String v = (o == null) ? "" : o.toString();
		        // Unlike writeAllRows, every value here is quoted, so abc becomes "abc"; selected
		        // indices are used directly as model rows.
		        v = v.replaceAll("\"", "\"\"") ;
		        
				out.print("\"" + v + "\",");
			}
			out.println();
		}
		}
		finally
		{
        w.close();
		out.close();   
		}
		
		if (m_write_to_clipboard)
		{
			copyToClipBoard();
		}
	}
	
	/**
	 * Reads the file back with the same encoding property and places the text on the system
	 * clipboard as both contents and owner. It then deletes the file, or schedules deletion at JVM
	 * exit if that fails. Errors are printed and swallowed.
	 */
	private void copyToClipBoard()
	{
		try
		{
			FileInputStream is = new FileInputStream(m_file);
			try
			{
			String data = JDBCUtils.getStreamString(is, System.getProperty("CSVEncoding", "UTF-8"));
			StringSelection selection = new StringSelection(data);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			}
			finally
			{
			is.close();
			
			if (!m_file.delete())
				m_file.deleteOnExit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
