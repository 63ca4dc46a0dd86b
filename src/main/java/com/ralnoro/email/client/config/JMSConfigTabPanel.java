package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.FlowLayout;

/******************************************************************************
 * Tab panel to handle JMS configuration settings.
 */
public class JMSConfigTabPanel extends WAPropertyTab
{
	private static final long serialVersionUID = 1L ;
	private JMSConfigPanel	m_panel ;
	private	NewConfigInfo	newConfig ;

	private	BulkEmailConfigWizard	m_wizard ;

	/**************************************************************************
	 * Constructor.
	 * @param wizard the configuration wizard this tab belongs to
	 */
	public JMSConfigTabPanel(BulkEmailConfigWizard wizard)
	{
		// m_wizard must be set before initialize(), which reads the server config from it.
		// newConfig is fetched once, and later storeValues() calls write into that same object.
		m_wizard	= wizard ;
		newConfig	= m_wizard.getNewConfig() ;

		initialize() ;
		layoutWidgets() ;
	}
	/**************************************************************************
	 * Do post construction initialization.
	 */
	protected void initialize()
	{
		m_panel			= new JMSConfigPanel(m_wizard.getServerConfigObject()); 

	}
	/**************************************************************************
	 * Layout the widgets.
	 */
	protected void layoutWidgets()
	{
		// This sets the layout of the JMSConfigPanel itself, not its inner grid panel.
		m_panel.setLayout(new FlowLayout()) ;

		add(m_panel) ;
	}
	/**************************************************************************
	 * Validate the data.
	 * @return Boolean if valid.
	 */
	@Override
	public boolean validateData()
	{
		// Values reach newConfig only after the panel validates. The panel's check always passes
		// and writes back to its info bean if it has one.
		if(!m_panel.validateData()) return false ;

		m_panel.storeValues(newConfig) ;

		return true ;
	}
	/**
	 ** The help topic is of the form pkgName.className
	 **/
	@Override
	public String getHelpTopic()
	{
		// getClass() gives the runtime class, so a subclass reports its own name.
		return getClass().getName() ;
	}	
}
