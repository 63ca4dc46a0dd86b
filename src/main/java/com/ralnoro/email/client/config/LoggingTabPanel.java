package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * This panel contains the GUI for the email server logging preferences and is included as a preference tab.
 * It collects data and stores it into the new configuration.
 */
public class LoggingTabPanel extends WAPropertyTab {
    
    private static final long serialVersionUID = 1L;
    private LoggingPanel m_panel;
    private NewConfigInfo newConfig;
    private BulkEmailConfigWizard m_wizard;
    
    /**
     * The wizard's new configuration is held here, and validateData later writes the logging
     * values into that shared object.
     */
    public LoggingTabPanel(BulkEmailConfigWizard wizard) {
        m_wizard = wizard;
        newConfig = wizard.getNewConfig();
        initialize();
        layoutWidgets();
    }

    protected void initialize() {
        m_panel = new LoggingPanel(m_wizard.getServerConfigObject());
        m_panel.setPreferredSize(new java.awt.Dimension(500, 300));
    }

    protected void layoutWidgets() {
        m_panel.setLayout(new java.awt.GridBagLayout());
        this.add(m_panel);
    }
    
    @Override
    public boolean validateData() {
    /**
     * Return true if all data is valid.
     */


    	//Verify logging preferences data
    	if (!m_panel.validateData()) {
    		// Invalid data returns before storeValues, so nothing partial reaches the new
    		// configuration.
    		return false;
    	}
    	
    	//Collect logging preference data
    	m_panel.storeValues(newConfig);
        return true;
    }
    
    @Override
    public String getHelpTopic() {
	    // The help topic is the fully qualified class name, so moving or renaming the class
	    // changes the topic.
	    return this.getClass().getName();
    }
}
