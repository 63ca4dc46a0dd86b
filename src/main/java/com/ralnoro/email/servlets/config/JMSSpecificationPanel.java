/*
 * Wraps a JMSConfigPanel built on the ConfigurationInfo that the constructor reads from the
 * wizard, so a wizard must be given. The inner panel's fields are filled from that info at most
 * once, through onConfigUpdated, and validation is passed straight to the inner panel.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.config.JMSConfigPanel;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;

public class JMSSpecificationPanel extends WAPropertyTab implements ConfigChangeListener {

	private static final long serialVersionUID = 1L;
	private JMSConfigPanel m_jmsPanel;
	private WAPanel m_panel;
	private JLabel m_header;
	private Properties m_props;
	private ConfigurationInfo m_info;
	private ServletConfigurationWizard m_wizard;
	/**
	 * Set by the first onConfigUpdated call of any name, after which setFields is never called
	 * again.
	 */
	private boolean m_populated=false;
	
	public JMSSpecificationPanel(ServletConfigurationWizard wizard)
	{
		m_wizard = wizard;
		m_info = wizard.getServletConfigurationInfo();
		m_props = ServletUtils.getProperties();
        initialize();
        layoutWidgets();
	}
	
	protected void initialize()
	{
		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("JMSHeader.txt"));
		m_jmsPanel = new JMSConfigPanel(m_info);
	}
	private void setFields() {
		m_jmsPanel.populate(m_info);
	}
	
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());
		int row=0;
		int sideBorder = 10;
		int topBottomBorder = 10;
		
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		// Forces the header's preferred width to 500 and pads its height by 10; for example, a
		// label 16 pixels high becomes 500 by 26.
		Dimension d = m_header.getPreferredSize();
		d.setSize(500,d.getHeight()+10);
		m_header.setPreferredSize(d);
		m_panel.add(m_header,c);
		row++;
		
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(topBottomBorder, sideBorder, 0, 0);
		m_panel.add(m_jmsPanel, c);
		
		add(m_panel);
	}
	
    public void onNext()
    {
    	m_wizard.fireConfigChangedListener("JMSSpecification");
    }
    
    public void onConfigUpdated(String val) {
    	// Fields are filled only if the first notification ever received is "WarSelection"; an
    	// earlier notification of another name sets m_populated first and so prevents this.
    	if (!m_populated && val.equals("WarSelection"))
    		setFields();
    	m_populated=true;
    }
    
	public boolean validateData() {
		return m_jmsPanel.validateData();
	}
	
    /**
     * returns the class name, used as the help topic for this
     * particular property tab.
     */
    public String getHelpTopic()
    {
        return this.getClass().getName();
    }

}
