/*
 * Wizard tab that holds a TrackingPanel, built with no tracking address and the wizard's server
 * config. On validation it copies the panel's values into the wizard's shared NewConfigInfo.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * A panel to run a wizard panel to set up properties
 *
 */
public class PropertiesTabPanel extends WAPropertyTab
{
    private static final long serialVersionUID = 1L;
    private TrackingPanel m_panel;

    private NewConfigInfo newConfig;
    private BulkEmailConfigWizard m_wizard;

    public PropertiesTabPanel(BulkEmailConfigWizard wizard)
    {
        super();
        m_wizard = wizard;
        newConfig = wizard.getNewConfig();
        initialize();
        layoutWidgets();
    }

    protected void initialize()
    {
        // Create the TrackingPanel sub-panel with no tracking address
        m_panel = new TrackingPanel(null, m_wizard.getServerConfigObject());
        // The fixed preferred size gives the sub-panel room inside the tab.
        m_panel.setPreferredSize(new Dimension(500, 380));
    }

    protected void layoutWidgets()
    {
        m_panel.setLayout(new GridBagLayout());
        add(m_panel);
    }

    /**
     * Values are stored only after the panel validates, so a failed check leaves newConfig
     * untouched.
     */
    public boolean validateData()
    {
        if (!m_panel.validateData())
        {
            return false;
        }
        m_panel.storeValues(newConfig);
        return true;
    }

    public void onNext()
    {
    }

    public String getHelpTopic()
    {
        return this.getClass().getName();
    }
}
