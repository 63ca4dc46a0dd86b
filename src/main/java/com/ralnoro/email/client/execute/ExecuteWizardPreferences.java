/*
 * Saves the execute and preview wizard choices per user in a java.util.prefs node for
 * ExecuteWizard's package. Because the node is static, every instance reads and writes the same
 * values, and they persist between runs. Each getter supplies a default for a key that was never
 * saved. Booleans are stored as strings and read with Boolean.valueOf, so any stored text other
 * than "true" (in any case) reads as false.
 */
package com.ralnoro.email.client.execute;

public class ExecuteWizardPreferences
{
    /** Preferences unique to this wizard. */
    public static java.util.prefs.Preferences m_prefs = java.util.prefs.Preferences.userNodeForPackage(ExecuteWizard.class);

    public boolean getLastEmailChoice()
    {
        // Defaults to true, so email starts selected until the user saves another choice.
        return Boolean.valueOf(m_prefs.get("SDMExecuteEmailChoice", "true")).booleanValue();
    }
    public void setLastEmailChoice(boolean choice)
    {
        m_prefs.put("SDMExecuteEmailChoice",Boolean.toString(choice));
    }

    public boolean getLastMobileChoice()
    {
        // Mobile and RSS default to false, unlike email.
        return Boolean.valueOf(m_prefs.get("SDMExecuteMobileChoice", "false")).booleanValue();
    }
    public void setLastMobileChoice(boolean choice)
    {
        m_prefs.put("SDMExecuteMobileChoice",Boolean.toString(choice));
    }
    
    public boolean getLastRssChoice()
    {
        return Boolean.valueOf(m_prefs.get("SDMExecuteRssChoice", "false")).booleanValue();
    }
    public void setLastRssChoice(boolean choice)
    {
        m_prefs.put("SDMExecuteRssChoice",Boolean.toString(choice));
    }
    
    public boolean getPreviewSelectingSample()
    {
        return Boolean.valueOf(m_prefs.get("selecting", "false")).booleanValue();
    }
    public void setPreviewSelectingSample(boolean choice)
    {
        m_prefs.put("selecting",Boolean.toString(choice));
    }
    
    public boolean getPreviewHtml()
    {
        return Boolean.valueOf(m_prefs.get("previewHtml", "true")).booleanValue();
    }
    public void setPreviewHtml(boolean choice)
    {
        m_prefs.put("previewHtml",Boolean.toString(choice));
    }
    
    public boolean getPreviewMulti()
    {
        return Boolean.valueOf(m_prefs.get("previewMulti", "true")).booleanValue();
    }
    public void setPreviewMulti(boolean choice)
    {
        m_prefs.put("previewMulti",Boolean.toString(choice));
    }
    
    public boolean getPreviewMobile()
    {
        return Boolean.valueOf(m_prefs.get("previewMobile", "true")).booleanValue();
    }
    public void setPreviewMobile(boolean choice)
    {
        m_prefs.put("previewMobile",Boolean.toString(choice));
    }
    
    public boolean getPreviewText()
    {
        return Boolean.valueOf(m_prefs.get("previewText", "true")).booleanValue();
    }
    public void setPreviewText(boolean choice)
    {
        m_prefs.put("previewText",Boolean.toString(choice));
    }
    
    public boolean getPreviewAol()
    {
        return Boolean.valueOf(m_prefs.get("previewAol", "false")).booleanValue();
    }
    public void setPreviewAol(boolean choice)
    {
        m_prefs.put("previewAol",Boolean.toString(choice));
    }
    
    
    /**
     * Written with putInt, which stores a decimal string, and read back by parsing that string. A
     * non-numeric stored value would throw NumberFormatException.
     */
    public int getRecipientType()
    {
        return Integer.valueOf(m_prefs.get("recipient_type", "0")).intValue();
    }
    public void setRecipientType(int i)
    {
        m_prefs.putInt("recipient_type",i);
    }

    public String getSelectedTimeZone() {
    	// Defaults to the JVM's default time zone ID when nothing has been saved.
    	return m_prefs.get("SelectedTimeZone", java.util.TimeZone.getDefault().getID());
    }

    public void setSelectedTimeZone(String tz) {
    	m_prefs.put("SelectedTimeZone", tz);
    }
    
}
