/*
 * Shows a Swing settings panel with a header, a separator, a description and two checkboxes that
 * switch recording of message views and clicks on or off. Label texts come from the client's
 * properties, the checkboxes start from the server's boolean settings, and doOK writes their
 * states back to the server as "true" or "false". The constructor builds the widgets, lays them
 * out and then fills them, in that order, because layout adds the widgets and populate sets their
 * state.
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
 * This class implements a UI panel for the response history settings.
 *
 */
public class MAResponseHistoryPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JLabel m_header;
	private JLabel m_description;
	
	private JCheckBox m_record_view = null;
	private JCheckBox m_record_click = null;
	
    private JPanel m_panel = new JPanel();
    private BulkEmailServer m_server = null;
    /**
     * Client-side properties supply only the label texts and are read once, when the panel is
     * created.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * Field initializers run before this body, so m_props is ready for initialize, which must run
     * before layoutWidgets or null components would be added.
     */
    public MAResponseHistoryPanel(BulkEmailServer server) {
        m_server = server;
        initialize();
        layoutWidgets();
        populate();
    }

    protected void initialize() {
        m_header = new JLabel(m_props.getProperty("MAResponseHistoryHeader.txt"));
        m_description = new JLabel(m_props.getProperty("MAResponseHistoryDescription.txt"));
        
        m_record_view = new JCheckBox(m_props.getProperty("MARecordView.txt"));
        m_record_click = new JCheckBox(m_props.getProperty("MARecordClick.txt"));
    }
    
    /**
     * Only ever selects boxes; a false or absent setting leaves a box unselected, as it was
     * created.
     */
    private void populate() {
       	if ( ServerProperties.getBoolean(m_server,"MARecordView") ) {
    		m_record_view.setSelected(true);
    	}
    	if ( ServerProperties.getBoolean(m_server,"MARecordClick") ) {
    		m_record_click.setSelected(true);
    	}
    }

    protected void layoutWidgets() {
        Dimension d;
        // One constraints object is reused for every row, so each row resets every field it relies
        // on rather than inheriting the previous row's values.
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        int row = 0;
        int side_border = 10;
        int top_bottom_border = 5;
        int field_spacing = 12;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL; 
        c.insets = new Insets(15, 0, 5, 0);
        m_panel.add(m_header,c);
        d = m_header.getPreferredSize();
        // Widens the header's preferred size to 500 pixels and adds 10 to its height, so a
        // 16-pixel-high label becomes 500 by 26.
        d.setSize(500,d.getHeight()+10);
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
        m_panel.add(separateMe,c);	
                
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
        m_panel.add(m_description,c);	

        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        // The checkboxes span one grid column and are indented by side_border on the left.
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL; 
        c.insets = new Insets(top_bottom_border, side_border, 0, 0);
        m_panel.add(m_record_view,c);

        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL; 
        // The second checkbox sits field_spacing (12) below the first, rather than
        // top_bottom_border (5).
        c.insets = new Insets(field_spacing, side_border, 0, 0);
        m_panel.add(m_record_click,c);
         
        // The inner m_panel carries the GridBagLayout, while this panel keeps JPanel's default
        // layout.
        add(m_panel);
    }

    public boolean doOK() {
        try {
            // Fetches the server's current properties so that the other settings are sent back
            // unchanged alongside the two keys set here.
            Properties server_props = m_server.getServerProperties();
            
            if ( m_record_click.isSelected() ) {
                server_props.setProperty("MARecordClick", "true");
            } else {
                server_props.setProperty("MARecordClick", "false");
            }
            if ( m_record_view.isSelected() ) {
                server_props.setProperty("MARecordView", "true");
            } else {
                server_props.setProperty("MARecordView", "false");
            }
           
            // Any exception while fetching or saving is shown in a dialog and reported by
            // returning false.
            ServerProperties.setProperties(m_server, server_props);

        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(this, e);
            return false;
        }
        return true;
    }

    /**
     * Always succeeds, since the two checkboxes cannot hold an invalid value.
     */
    public boolean validateData() {
        return true;
    }

}
