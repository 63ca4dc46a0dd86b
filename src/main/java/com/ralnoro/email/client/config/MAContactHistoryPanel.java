/*
 * Shows five check boxes that choose which contact history records the server keeps, loads their
 * starting state from server boolean properties and writes every box back as a "true" or "false"
 * server property in doOK. The constructor must run initialize, then layoutWidgets, then populate,
 * because the later steps use the widgets the first one creates. The panel holds no copy of the
 * settings: the server is read once when the panel is built and written once per doOK call, and
 * each write sends back the whole property set fetched just before it.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * This panel contains the GUI to choose which contact history records are recorded.
 *
 */
public class MAContactHistoryPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private JLabel m_header;
    private JCheckBox m_record_dup = null;
    private JCheckBox m_record_invalid = null;
    private JCheckBox m_record_abortfailed = null;
    private JCheckBox m_record_optout = null;
    private JCheckBox m_record_dynamicabort = null;
    private JLabel m_description = null;
    /**
     * Inner grid panel that holds every widget; only this panel is added to the outer panel, in
     * layoutWidgets.
     */
    private JPanel m_panel = new JPanel();
    private BulkEmailServer m_server = null;
    /**
     * Label text bundle from EmailServerClientUtils; each widget's text is looked up by a key
     * ending in ".txt".
     */
    private Properties m_props;
    
    /**
     * Because populate runs last, the check boxes already exist when their selection is set.
     */
    public MAContactHistoryPanel(BulkEmailServer server) {
        m_props = EmailServerClientUtils.getProperties();
        m_server = server;
        initialize();
        layoutWidgets();
        populate();
    }

    protected void initialize() {
        // Properties.getProperty returns null for a missing key, so a missing text key gives a
        // widget with no text rather than an error.
        m_header = new JLabel(m_props.getProperty("MAContactHistoryHeader.txt"));
        m_description = new JLabel(m_props.getProperty("MAContactHistoryDescription.txt"));
        m_record_dup = new JCheckBox(m_props.getProperty("MARecordDup.txt"));
        m_record_invalid = new JCheckBox(m_props.getProperty("MARecordInvalid.txt"));
        m_record_abortfailed = new JCheckBox(m_props.getProperty("MARecordAbortFailed.txt"));
        m_record_optout = new JCheckBox(m_props.getProperty("MARecordOptOut.txt"));
        m_record_dynamicabort = new JCheckBox(m_props.getProperty("MARecordDynamicAbort.txt"));
    }

    private void populate() {
    	// Each branch only ever selects, never clears; a new JCheckBox starts unselected, so a
    	// false setting needs no else branch.
    	if (ServerProperties.getBoolean(m_server, "MARecordDup")) {
    		m_record_dup.setSelected(true);
    	}
    	if (ServerProperties.getBoolean(m_server, "MARecordInvalid")) {
    		m_record_invalid.setSelected(true);
    	}
    	if (ServerProperties.getBoolean(m_server, "MARecordAbortFailed")) {
    		m_record_abortfailed.setSelected(true);
    	}
    	if (ServerProperties.getBoolean(m_server, "MARecordOptOut")) {
    		m_record_optout.setSelected(true);
    	}
    	if (ServerProperties.getBoolean(m_server, "MARecordDynamicAbort")) {
    		m_record_dynamicabort.setSelected(true);
    	}
   }
   
    protected void layoutWidgets() {
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        // row counts grid rows from the top; sideBorder is the left inset of each check box,
        // topBottomBorder the top inset of the first one, and fieldSpacing the top inset of each
        // later one.
        int row = 0;
        int sideBorder = 10;
        int topBottomBorder = 5;
        int fieldSpacing = 12;
        // configuration description
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(15, 0, 5, 0);
        m_panel.add(m_header, c);
        
        // The header is widened after it is added, which still counts because the size is read at
        // layout time; a 16 px high header, for example, becomes 500 x 26.
        Dimension d = m_header.getPreferredSize();
        d.setSize(500, d.getHeight() + 10);
        m_header.setPreferredSize(d);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        JSeparator separateMe = new JSeparator();
        separateMe.setForeground(m_panel.getForeground());
        m_panel.add(separateMe , c);

        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 15, 0);
        m_panel.add(m_description, c);
        
        // From here on each check box takes a row of its own in column 0 with gridwidth 1: the
        // first is 5 px below the description and the rest are 12 px apart, all 10 px from the
        // left.
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(topBottomBorder, sideBorder, 0, 0);
        m_panel.add(m_record_dup, c);

        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel.add(m_record_invalid, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel.add(m_record_abortfailed, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel.add(m_record_optout, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel.add(m_record_dynamicabort, c);
        
        this.add(m_panel);
   }

    /**
     * Returns true only when the server accepted the new values; any failure is shown in a dialog
     * and reported as false.
     */
    public boolean doOK() {
    	try {
			// Fetching the whole current set first means that writing it back keeps every key
			// other than the five set below.
			Properties server_props = m_server.getServerProperties();
			if (m_record_invalid.isSelected()) {
				server_props.setProperty("MARecordInvalid", "true");
			} else {
				server_props.setProperty("MARecordInvalid", "false");
		    }
			if (m_record_dup.isSelected()) {
				server_props.setProperty("MARecordDup", "true");
			} else {
				server_props.setProperty("MARecordDup", "false");
		    }
			if (m_record_abortfailed.isSelected()) {
				server_props.setProperty("MARecordAbortFailed", "true");
			} else {
				server_props.setProperty("MARecordAbortFailed", "false");
		    }
			if (m_record_optout.isSelected()) {
				server_props.setProperty("MARecordOptOut", "true");
			} else {
				server_props.setProperty("MARecordOptOut", "false");
		    }
			if (m_record_dynamicabort.isSelected()) {
				server_props.setProperty("MARecordDynamicAbort", "true");
			} else {
				server_props.setProperty("MARecordDynamicAbort", "false");
		    }
			// All five keys are sent in a single call, together with the unchanged keys, after the
			// last box has been read.
			ServerProperties.setProperties(m_server, server_props);		    
			return true;
		} catch (Exception e2) {
			EmailServerClientUtils.postExceptionDialog(this, e2);
			return false;
		}
	}
    
    /**
     * A check box cannot hold an invalid value, so nothing is checked here.
     */
    public boolean validateData() {
        /**
         * Return true if all data is valid.
         */
        return true;
    }

}
