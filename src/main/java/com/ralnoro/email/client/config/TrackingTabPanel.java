package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagLayout;

/**
 * Wizard tab that wraps a TrackingPanel.
 */
public class TrackingTabPanel extends WAPropertyTab
{
	private static final long serialVersionUID = 1L;
	
	
	private TrackingPanel m_panel;
	
	
	private NewConfigInfo newConfig;
	private BulkEmailConfigWizard m_wizard = null;

	
	public TrackingTabPanel(BulkEmailConfigWizard parent)
	{
			m_wizard = parent;
			newConfig = parent.getNewConfig();
			
			initialize();
			layoutWidgets();
			
			// This undoes the config variant that TrackingPanel.initialize always applies, so the
			// WAR choice is shown in the wizard tab.
			m_panel.setConfigDialogVariant(false);
	}


	protected void initialize()
	{
		m_panel = new TrackingPanel(m_wizard, m_wizard.getServerConfigObject());
		m_panel.setPreferredSize(new Dimension(550, 380));
	}


	protected void layoutWidgets()
	{
		// This sets a GridBagLayout on the TrackingPanel itself. Its inner panel keeps its own
		// layout.
		m_panel.setLayout(new GridBagLayout());
		add(m_panel);
	}
		
	/*
	 * The following tab-related methods are required, and should be modified 
	 * accordingly... See the WAPropertyTab and WAPropertySheet class descriptions 
	 * for further details. 
	 */
	@Override
	public void onNext()
	{
	}
	 
	@Override
	public boolean validateData()
	{
		if (!m_panel.validateData())
			return false;
		
		// Values reach the wizard's new configuration only after the panel's validation succeeds.
		m_panel.storeValues(newConfig);
		return true;
	}

	/**
	 * Returns the help topic for this tab.
	 */  
	@Override
	public String getHelpTopic()
	{
		// The help topic is the fully qualified class name, so moving or renaming this class
		// changes the topic key.
		return this.getClass().getName();
	}


	/**
	 * Figure out what the servlet configuration state is.
	 * 
	 * @return
	 */
	public String getConditionState()
	{
		return m_panel.getConditionState();
	}

	
	/**
	 * setConfigDialogVariant.
	 * This method sets the visual variant of the screen. The config dialog variant hides the
	 * choice between an existing and a new WAR file.
	 * 
	 * @param isConfig
	 */
	public void setConfigDialogVariant(boolean isConfig)
	{
		m_panel.setConfigDialogVariant(isConfig);
	}

	/**
	 * Get the setting from the Register as Service check box.
	 * 
	 * @return
	 */
	public boolean registerService()
	{
		return m_panel.registerService();
	}
	
	
}
