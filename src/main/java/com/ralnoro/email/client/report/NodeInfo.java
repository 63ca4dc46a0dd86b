package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.EmailSummaryView;

/**
 * This class contains information about a tree node
 * in the Report Viewer.  Each tree node represents
 * a saved report to view or a node to create a new
 * report.
 */
public class NodeInfo {

    /**
     * Each constructor sets only one of these. A label node has no view, and a view node keeps the
     * "" label.
     */
    private EmailSummaryView m_view= null;
    private String m_label = "";

    /**
      * Create a new tree node by supplying the email summary view
      * associated with node.
      */
    public NodeInfo(EmailSummaryView view) {
        m_view = view;
    }

    /**
      * Create a new tree node directly by providing its label.
      */
    public NodeInfo(String label) {
        m_label = label;
    }

    /** @return the string that should be displayed on screen to identify this node */
    public String toString() {
        // View nodes show the localised printable name. Any exception yields an empty label, so
        // the tree can still render the node.
        try {
            if ( m_view != null ) {
				return EmailServerClientUtils.getLocalisedReportName(m_view.getPrintableName());
            }
            else {
                return m_label;
            }
        }
        catch (Exception ee) {
            return "";
        }
    }

    /** @return the associated summary view */
    public EmailSummaryView getSummaryView() {
        return m_view;
    }
}
