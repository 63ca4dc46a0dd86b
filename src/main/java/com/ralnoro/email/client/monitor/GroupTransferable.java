package com.ralnoro.email.client.monitor;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * This class is used to initiate a drag drop operation on a node containing a
 * BulkEmailBroadcastGroup object.
 */

public class GroupTransferable implements Transferable {

    /**
     * The flavor used for transferring groups.
     */
    public static DataFlavor m_group_flavor = new DataFlavor(BulkEmailBroadcastGroup.class, "group");

    private BulkEmailBroadcastGroup m_group = null;

    /**
     * Constructor.
     */
    public GroupTransferable(BulkEmailBroadcastGroup g) {
        m_group = g;
    }

    /**
     * Returns the group to be transfered.
     */
    public Object getTransferData(DataFlavor flavor) {
        // The requested flavor is not checked; the group is always returned.
        return m_group;
    }

    /**
     * Determines if the given flavor is supported.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Identity check: only this static instance is accepted, not an equal flavor built
        // elsewhere.
        if (m_group_flavor == flavor)
            return true;
        return false;
    }

    /**
     * Returns an array of flavors.
     */
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = new DataFlavor[1];
        flavors[0] = m_group_flavor;
        return flavors;
    }
}
