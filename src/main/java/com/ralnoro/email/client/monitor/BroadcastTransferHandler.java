/*
 * Lets broadcasts be dragged out of a JTable as a move, and refuses any drop onto it. On export,
 * the BroadcastItem in column 0 of each selected row is resolved to its broadcast, and the
 * collected vector is wrapped in a BroadcastTransferable.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Only includes those methods of interest.
 */
public class BroadcastTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	public BroadcastTransferHandler(BulkEmailServer server)
	{	
	}

    /**
     * Selected row indices captured by the most recent export.
     */
    private int[] rows = null;

	protected Transferable createTransferable(JComponent c) 
	{
		return new BroadcastTransferable(exportBroadcasts(c));
	}

	public int getSourceActions(JComponent c) 
	{
		return MOVE;
	}
	
	/**
	 * Returns false, so no drop is accepted; canImport below also returns false.
	 */
	public boolean importData(JComponent c, Transferable t) 
	{
		return false;
	}

	protected void exportDone(JComponent c, Transferable data, int action) 
	{
		cleanup(c, action == MOVE);
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors) 
	{
		return false;
	}

	/**
	 * Reads column 0 through the JTable, so rows are taken in their displayed order. Rows holding
	 * null are skipped, and a broadcast that fails to load is printed and left out.
	 */
	protected Vector exportBroadcasts(JComponent c) 
	{
		JTable table = (JTable)c;
		rows = table.getSelectedRows();
		Vector broadcasts = new Vector();
		for(int i=0;i<rows.length;i++)
		{
			BroadcastItem item = (BroadcastItem)table.getValueAt(rows[i],0);
			if(item!=null)
			{
				try
				{
					BulkEmailBroadcast b = item.getBroadcast();
					broadcasts.add(b);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return broadcasts;
	}	                                    

	protected void importString(JComponent c, String str) 
	{

	}
	
	protected void cleanup(JComponent c, boolean remove) 
	{

	}
}
