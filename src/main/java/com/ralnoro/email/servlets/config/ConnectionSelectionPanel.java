/*
 * Holds a JDBC connection picker and a debug checkbox as one tab of the servlet configuration
 * wizard. The constructor builds and lays out the widgets, and it places the debug box only when a
 * wizard was given. The picker's doOK runs both when another tab reports a change and at the start
 * of validateData. validateData opens and closes one connection to prove the provider works, then
 * stores the provider and the debug flag in the shared ConfigurationInfo.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionPanel;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;

/**
 * Used to capture JDBC connection selections
 * Mail from Web Email Servlet Configuration
 */
public class ConnectionSelectionPanel extends WAPropertyTab implements ConfigChangeListener
{
	private static final long serialVersionUID = 1L;
	// all the widgets
    private WAPanel m_panel;

    private JDBCConnectionPanel m_connection_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    /**
     * Added to the layout only when m_wizard is non-null, but always read in validateData, so
     * without a wizard the box stays unselected and debug is set to false.
     */
    private JCheckBox m_debug;
    // props for internationalization
    private Properties m_props;
    private ConfigurationInfo m_info;
    private ServletConfigurationWizard m_wizard;

    public ConnectionSelectionPanel(ServletConfigurationWizard wizard,
    		ConfigurationInfo info)
    {
    	m_wizard = wizard;
        m_info = info;
        m_props = ServletUtils.getProperties();
        initialize();
        layoutWidgets();
    }

    protected void initialize()
    {
        m_panel = new WAPanel();

        try
        {
            m_connection_panel = new JDBCConnectionPanel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        m_header = new JLabel(m_props.getProperty("ConnectionHeader.txt"));
		m_separator = new JSeparator();
		m_debug = new JCheckBox(m_props.getProperty("Debug.txt"));
    }

    protected void layoutWidgets()
    {
        GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth =  3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header,c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth =  3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator,c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth =  3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		m_panel.add(m_connection_panel,c);
		if (m_wizard!=null) {
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth =  3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 0, 5, 0);
			m_panel.add(m_debug,c);
		}
		this.add(m_panel);
    }

    /**
     * A communication mechanism to tell the other panels listening that
     * the connection table may of changed.
     */
    public void onNext()
    {
    	if (m_wizard!=null) {
    		// Listeners receive the key "ConnectionSelection".
    		m_wizard.fireConfigChangedListener("ConnectionSelection");
    	}
        
    }
    
    /**
     * Any change reported by another tab makes the picker run doOK, whatever val is.
     */
    public void onConfigUpdated(String val) {
    	m_connection_panel.doOK();
    }

    public boolean validateData()
    {
        try
        {
            // make sure the panel is up to date
            m_connection_panel.doOK();
            
            JDBCDataProvider p = m_connection_panel.getProvider();
            // The connection is opened only to prove the provider works and is closed at once; on
            // failure the error is shown and false is returned before anything is stored.
            Connection c = JDBCUtils.getDataConnection(p);
            c.close();
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
            return false;
        }
        // The picker's onNext and the ConfigurationInfo updates run only after the connection test
        // has passed.
        m_connection_panel.onNext();
        // store the selected provider in the configuration info object.
        m_info.setProvider(m_connection_panel.getProvider());
        // An unselected box writes false, so the stored flag always matches the box.
        if (m_debug.isSelected()) {
        	m_info.setDebug(true);
        }
        else m_info.setDebug(false);
        return true;
    }
}
