/*
 * Wraps a vector of broadcasts for drag and drop, under one shared data flavor.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

/***********************************************
 * Supports the data flavor for bulk email broadcasts list.
 */
public class BroadcastTransferable implements Transferable 
{
	public static DataFlavor m_broadcasts_flavor = new DataFlavor(BulkEmailBroadcast.class,"broadcasts");
	
	private Vector m_broadcasts = null;
    
    public BroadcastTransferable(Vector broadcasts) 
    {
		m_broadcasts = broadcasts;
    }
    
    /**
     * Returns the vector whatever flavor is requested.
     */
    public Object getTransferData(DataFlavor flavor) 
    {
		return m_broadcasts;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) 
    {
		// Compares by reference, so only the shared static flavor instance matches; an equal but
		// separately built flavor does not.
		return (m_broadcasts_flavor==flavor);
    }
    
    public DataFlavor[] getTransferDataFlavors() 
    {
		DataFlavor[] flavors = new DataFlavor[1];
		flavors[0] = m_broadcasts_flavor;
		return flavors;
    }
}
