/*
 * Holds a bounce category with its config, a display label and a stored item count. toString
 * returns the label, re-read from the category on each call.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;

public class NodeInfo {

    private BounceCategory m_category = null;
    private String         m_label = "";
    private BulkEmailBounceConfig m_config = null;
    private int            num_items = 0;

    public NodeInfo(BulkEmailBounceConfig config, BounceCategory category) {
        m_category = category;
        m_config = config;
        try {
            // If this fails, the trace is printed and the label stays empty.
            m_label = category.getLabel();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the category null, so getCategory returns null and toString falls back to this label.
     */
    public NodeInfo(BulkEmailBounceConfig config, String label) {
        m_label = label;
        m_config = config;
    }

    public void setConfig(BulkEmailBounceConfig config) {
        m_config = config;
    }

    @Override
     public String toString() {
        try {
            // Refreshes the cached label so that a changed category label is shown. With no
            // category, or a failing call, the exception is ignored and the last label is
            // returned.
            m_label = m_category.getLabel();
        }
        catch(Exception e) {
            // Do nothing.
        }
        return(m_label);
    }

    public BounceCategory getCategory() {
        return (m_category);
    }

    public BulkEmailBounceConfig getBounceConfig() {
        return (m_config);
    }
    
    public void setNumItems(int numberItems) {
        num_items = numberItems;
    }
    
    public int getNumItems() {
        return(num_items);
    }
}
