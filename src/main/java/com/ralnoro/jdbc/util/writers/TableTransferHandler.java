/*
 * Export-only transfer handler for drag and drop or clipboard copy: each export wraps the source
 * component in a TableTransferable, only COPY is offered, and every import request is refused or
 * ignored.
 */
package com.ralnoro.jdbc.util.writers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class TableTransferHandler extends TransferHandler 
{
	private static final long serialVersionUID = 1L;

	protected Transferable createTransferable(JComponent c)
	{
		return new TableTransferable(c);
	}
	
	public int getSourceActions(JComponent c)
	{
		return COPY;
	}

	public boolean importData(JComponent c, Transferable t)
	{
		return false;
	}

	protected void importString(JComponent c, String str)
	{
	}
	
	protected void exportDone(JComponent c, Transferable data, int action)
	{
		// cleanup receives true for a COPY but does nothing with it.
		cleanup(c, action == COPY);
	}

	protected void cleanup(JComponent c, boolean remove)
	{
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors)
	{
		return false;
	}
}
