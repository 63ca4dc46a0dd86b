/*
 * Wizard tab that holds a ReplyPanel, built with no server connection and the wizard's server and
 * bounce configs. If building the panel throws NoClassDefFoundError, m_panel stays null, the tab
 * shows a localized error label instead, and validateData returns true without storing anything.
 * Otherwise, validation copies the panel's values into the wizard's shared NewConfigInfo.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Properties;

import javax.swing.JLabel;

/**
 * A panel to run a wizard panel to configure bounce options
 *
 */
public class ReplyTabPanel extends WAPropertyTab
{
    private static final long serialVersionUID = 1L;
	private ReplyPanel m_panel = null;

    private Properties m_props;
    
    private NewConfigInfo newConfig;
    private BulkEmailConfigWizard m_wizard;

    public ReplyTabPanel(BulkEmailConfigWizard wizard)
    {
        super();
        m_wizard = wizard;
        newConfig = wizard.getNewConfig();
        // The properties are loaded before layoutWidgets, which may need the error label text.
        m_props = EmailServerClientUtils.getProperties();
        initialize();
        layoutWidgets();
    }

    protected void initialize()
    {
        // Create the ReplyPanel sub-panel without a server connection
        try
        {
        	m_panel = new ReplyPanel(null, m_wizard.getServerConfigObject(), m_wizard.getBounceConfigObject());
        	m_panel.setPreferredSize(new Dimension(500, 200));
        }
        catch (NoClassDefFoundError e)
        {
			// The mail classes are not available; an error label is shown instead
        	e.printStackTrace();
        }
    }

    protected void layoutWidgets()
    {
        if (m_panel != null)
        {
        	m_panel.setLayout(new GridBagLayout());
        	add(m_panel);
        }
        else
        {
			JLabel error = new JLabel(m_props.getProperty("J2EE_Error.txt"));
			add(error);
           
        }
    }

    public boolean validateData()
    {
        // Without a panel there is nothing to check or store, so the wizard may go on.
        if (m_panel == null)
        {
        	return true;
        }
        if (!m_panel.validateData())
        {
            return false;
        }
        // Values are stored only after the panel validates.
        m_panel.storeValues(newConfig);
        return true;
    }

    public String getHelpTopic()
    {
        return this.getClass().getName();
    }
}
