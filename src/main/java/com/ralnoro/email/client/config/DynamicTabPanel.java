/*
 * Wraps a DynamicPanel as a page of the configuration wizard, built from the wizard's server
 * configuration. When the page validates, the panel's values are copied into the wizard's
 * NewConfigInfo. onNext then notifies the wizard's listeners under the name Dynamic.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * Tab for dynamic defaults
 * 
 */
public class DynamicTabPanel extends WAPropertyTab {

    private static final long serialVersionUID = 1L;

    private DynamicPanel m_panel;

    private NewConfigInfo newConfig;

    private BulkEmailConfigWizard m_wizard;

    /**
     * Constructor for DynamicTabPanel.
     */
    public DynamicTabPanel(BulkEmailConfigWizard wizard) {
        super();
        m_wizard = wizard;
        newConfig = m_wizard.getNewConfig();
        initialize();
        layoutWidgets();
    }

    protected void initialize() {
        m_panel = new DynamicPanel(m_wizard.getServerConfigObject());
        m_panel.setPreferredSize(new Dimension(500, 400));
    }

    protected void layoutWidgets() {
        m_panel.setLayout(new GridBagLayout());

        this.add(m_panel);
    }

    public void onNext() {
        m_wizard.fireNewConfigChangedListener("Dynamic");
    }

    /**
     * Values are stored only when the panel's own check passes; a false result leaves newConfig
     * untouched.
     */
    public boolean validateData() {
        if (!m_panel.validateData())
            return false;
        m_panel.storeValues(newConfig);
        return true;
    }

    /*
     *  Return the topic to use in the Help File  
     */
    public String getHelpTopic() {
        return this.getClass().getName();
    }

}
