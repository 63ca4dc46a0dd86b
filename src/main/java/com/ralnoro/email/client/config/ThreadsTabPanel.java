package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * This is the email server wizard tab that asks for the thread settings.
 */

public class ThreadsTabPanel extends WAPropertyTab
{

	private static final long serialVersionUID = 1L;


	/**
     * the wizard's threads panel
     */
    private ThreadsPanel m_panel;
    /**
     * the new config information that we put together
     */
    private NewConfigInfo newConfig;

    /**
     * the wizard
     */
    private BulkEmailConfigWizard m_wizard;

    /**
     * @param wizard the wizard
     */
    public ThreadsTabPanel(BulkEmailConfigWizard wizard)
    {

        m_wizard = wizard;
        newConfig = wizard.getNewConfig();
        initialize();
        layoutWidgets();
    }

    /**
     * Create class objects
     */
    protected void initialize()
    {
        m_panel = new ThreadsPanel(m_wizard);
        m_panel.setPreferredSize(new Dimension(500, 250));
    }

    /**
     * Layout the panel
     */
    protected void layoutWidgets()
    {
        m_panel.setLayout(new GridBagLayout());
        add(m_panel);
    }

    /** 
     * Check and store the panel values
     * 
     * @return true if we can move to the next step, false if not
     */
    public boolean validateData()
    {
        if (!m_panel.validateData())
            return false;

        m_panel.storeValues(newConfig);
        return true;
    }

    /**
     * Get the help topic information for this panel
     * 
     * @return the class name of this panel
     */
    public String getHelpTopic()
    {
        return getClass().getName();
    }
}
