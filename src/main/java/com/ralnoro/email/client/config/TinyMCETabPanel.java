package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * This is the email server wizard panel that asks for the URL to 
 * download the TinyMCE archive from
 */

public class TinyMCETabPanel extends WAPropertyTab
{

	/**
	 * Keeps compilers happy
	 */
	private static final long serialVersionUID = 1L;

	/**
     * the wizard TinyMCE panel
     */
    private TinyMCEPanel m_panel;

    /**
     * the new config information
     */
    private NewConfigInfo newConfig;

    /**
     * the wizard
     */
    private BulkEmailConfigWizard m_wizard;

    /**
     * @param wizard the wizard
     */
    public TinyMCETabPanel(BulkEmailConfigWizard wizard)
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
        m_panel = new TinyMCEPanel(m_wizard, m_wizard.getServerConfigObject());
        m_panel.setPreferredSize(new Dimension(500, 380));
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
     * the panel is being moved to NEXT
     */
    public void onNext()
    {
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
