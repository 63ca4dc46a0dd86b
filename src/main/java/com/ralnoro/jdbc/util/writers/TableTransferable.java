/*
 * Offers a JTable to a drop or paste target as a list holding one temporary HTML file, written
 * when the data is requested. It holds the selected rows if any are selected, otherwise all rows.
 * The flavor argument is not checked, and a component that is not a table, or a write error,
 * yields null.
 */
package com.ralnoro.jdbc.util.writers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;

public class TableTransferable implements Transferable
{
	private JComponent m_component;

	public TableTransferable(JComponent c)
	{
		m_component = c;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		DataFlavor[] flavors = new DataFlavor[1];
		flavors[0] = DataFlavor.javaFileListFlavor;
		return flavors;
	}

	public Object getTransferData(DataFlavor flavor)
	{
		if ( (m_component instanceof JTable) )
		{
			try 
			{
				File f = File.createTempFile("table",".html");
				// The file outlives this call and is deleted only at JVM exit; each request
				// creates a new file.
				f.deleteOnExit();
				HTMLTableWriter writer = new HTMLTableWriter(f);
				
				JTable table = (JTable)m_component;
				if (table.getSelectedRowCount() > 0)
					writer.writeSelectedRows("",table);
				else
					writer.writeAllRows("",table);
				
				Vector v = new Vector();
				v.add(f);
				return v;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}
}
