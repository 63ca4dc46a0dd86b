package com.ralnoro.email.client.config.smtp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.send.JavaMailServer;

import java.util.Properties;

import javax.swing.JTabbedPane;

/**
 * Tabber to contain the general SMTP settings and
 * advanced SMTP settings.
 * @see SettingsDialog.
 *
 */
public class SettingsTabber extends JTabbedPane
{
	private static final long serialVersionUID = 1L;
	GeneralPanel generalTab = null;
	AdvancedPanel advancedTab = null;
	JavaMailServer m_javaMailServer = null;
	Properties m_props;

	
	public SettingsTabber(JavaMailServer javaMailServer)
	{
		m_props = EmailServerClientUtils.getProperties();
		m_javaMailServer = javaMailServer;
		setTabPlacement(JTabbedPane.TOP);
		generalTab = new GeneralPanel(m_javaMailServer);
		advancedTab = new AdvancedPanel(m_javaMailServer);

		init();
	}

	private void init()
	{
		// removeAll lets init run again without adding the two tabs a second time.
		removeAll();
		// The tabber components are built at construct time
		addTab(m_props.getProperty("SMTP.General.txt"), generalTab);
		addTab(m_props.getProperty("SMTP.Advanced.txt"), advancedTab);
	}
	/**
	 * 
	 * Copy screen values of both tabs into the data model.
	 */
	public void doOK()
	{
		// The general tab is copied before the advanced tab; each panel writes its own values into
		// the shared JavaMailServer.
		generalTab.doOK();
		advancedTab.doOK();
	}
}
