/*
 * Shows a single label with the configuration wizard's introduction text, read from the client
 * properties; since it gathers no input, onNext has nothing to do.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.workspace.WAPropertyTab;

import java.util.Properties;

import javax.swing.JLabel;

public class Intro extends WAPropertyTab {

	private static final long serialVersionUID = 1L;
	private JLabel  		m_text;
	private Properties 		m_props=null;
	private static int   	counter=0;

	public Intro()
	{
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
	}

	protected void initialize()
	{
		m_text = new JLabel(m_props.getProperty("ConfigWizardIntro.txt"));
	}

	protected void layoutWidgets()
	{
		add(m_text);
	}

	public void onNext()
	{
	}
}
