package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * Wizard tab that wraps JDBCDefaultsPanel. The values reach the wizard's NewConfigInfo only after
 * validateData passes.
 */
public class JDBCDefaultsTabPanel extends WAPropertyTab
{
	private static final long serialVersionUID = 1L;
	private JDBCDefaultsPanel m_panel;
	private NewConfigInfo newConfig;
	private BulkEmailConfigWizard m_wizard;

	public JDBCDefaultsTabPanel(BulkEmailConfigWizard wizard)
	{
		m_wizard=wizard;
		//fetch a copy of a new config object that we will store the values into
		newConfig=m_wizard.getNewConfig();
		initialize();
		layoutWidgets();
	}

	protected void initialize()
	{
		m_panel = new JDBCDefaultsPanel(m_wizard.getServerConfigObject());
		m_panel.setPreferredSize(new Dimension(500, 300));
	}

	protected void layoutWidgets()
	{
		m_panel.setLayout(new GridBagLayout());
		add(m_panel);
	}

	//validate the data we are storing and add the values to the new config
	public boolean validateData()
	{
		boolean retval=m_panel.validateData();
		if (retval==false)
			return false;
		m_panel.storeValues(newConfig);
		return true;
	}

	public String getHelpTopic()
	{
    	// The help topic is the fully qualified class name of this tab.
    	return this.getClass().getName();
	}
}
