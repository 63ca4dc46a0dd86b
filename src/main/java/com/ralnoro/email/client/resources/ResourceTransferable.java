/*
 * Carries a Vector of resource path strings for drag and drop under one custom flavor. It can be
 * built from a whole Vector or from a single path. getTransferData returns the held Vector
 * whatever flavor is asked for. isDataFlavorSupported compares by reference, so it only matches
 * the shared static m_resource_flavor instance and not an equal flavor built elsewhere.
 */
package com.ralnoro.email.client.resources;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/** 
 *
 * This Transferable carries a list of resource paths.
 *
 */
public class ResourceTransferable implements Transferable
{
    /**
     * The representation class is LinkResources and the human name is "resource"; it is public and
     * static so that sources and targets can share this one instance.
     */
    public static DataFlavor m_resource_flavor = new DataFlavor(com.ralnoro.email.client.resources.LinkResources.class, "resource");
    
    private Vector m_resource = null ;

    public ResourceTransferable(Vector resources)
    {
        // The Vector passed in is stored as given, not copied.
        m_resource = resources ;
    }

    public ResourceTransferable(String resource)
    {
        m_resource = new Vector(1);
        m_resource.add(resource) ;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
        return m_resource;
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor[] df = new DataFlavor[1];
        df[0] = ResourceTransferable.m_resource_flavor;
        return df ;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return ResourceTransferable.m_resource_flavor == flavor ;
    }
    
    public DataFlavor getDataFlavor()
    {
        return m_resource_flavor ;
    }
}
