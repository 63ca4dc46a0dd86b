/*
 * Lets a JTable act as a drag source that offers the resource paths of its selected rows, and it
 * refuses every drop. When a drag starts, createTransferable calls exportFiles. That method reads
 * the RemoteFile in column 0 of each selected row and wraps the collected paths in a
 * ResourceTransferable. Only MOVE is offered, and after the drag exportDone calls cleanup, which
 * leaves the table unchanged.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * 
 * This transferhandler allows dragging the resource paths of the selected rows of a table.
 * 
 * It interoperates with the <Tt>ResourceTransferable</Tt>.
 * 
 */
public class ResourceTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;
	private int[] rows = null;

	public ResourceTransferHandler(BulkEmailServer server)
	{
	}

	protected Transferable createTransferable(JComponent c)
	{
		return new ResourceTransferable(exportFiles(c));
	}

	public int getSourceActions(JComponent c)
	{
		return TransferHandler.MOVE;
	}

	public boolean importData(JComponent c, Transferable t)
	{
		return false;
	}

	protected void exportDone(JComponent c, Transferable data, int action)
	{
		cleanup(c, action == TransferHandler.MOVE);
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors)
	{
		return false;
	}

	protected void importString(JComponent c, String str)
	{
	}

	protected void cleanup(JComponent c, boolean remove)
	{

	}

	protected Vector exportFiles(JComponent c)
	{
		// The component is cast to JTable without a check, so this handler only works on a table
		// whose column 0 holds RemoteFile values.
		JTable table = (JTable) c;
		rows = table.getSelectedRows();
		Vector files = new Vector();
		RemoteFile item = null;

		for (int i = 0; i < rows.length; i++)
		{
			item = (RemoteFile) table.getValueAt(rows[i], 0);
			if (item != null)
			{
				try
				{
					// If one path lookup fails, its stack trace is printed and that row is left
					// out, but the other rows are still exported.
					files.add(item.getResourcePath());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return files;
	}
}
