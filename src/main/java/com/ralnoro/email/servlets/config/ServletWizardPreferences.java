package com.ralnoro.email.servlets.config;

import java.util.prefs.Preferences;

/**
 * The servlet configuration wizard's saved values, kept in the user preferences of this
 * package. The panels read and write their own keys through m_prefs.
 */
public class ServletWizardPreferences
{
	public Preferences m_prefs = Preferences.userNodeForPackage(ServletWizardPreferences.class);

	public ServletWizardPreferences()
	{
	}

	/**
	 * The WAR last written by the wizard, or "" when none was saved.
	 */
	public String getLastWarDestination()
	{
		return m_prefs.get("LastWarDestination", "");
	}

	/**
	 * The WAR last read by the wizard, or "" when none was saved.
	 */
	public String getLastWarSource()
	{
		return m_prefs.get("LastWarSource", "");
	}

	public void setLastWarSource(String v)
	{
		m_prefs.put("LastWarSource", v);
	}
}
