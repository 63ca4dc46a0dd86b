package com.ralnoro.email.client.execute;

/**
 * Stores the wizard's last choices per user. Every value is kept as a string.
 */
public class ExecuteWizardPreferences
{
    /** Preferences unique to this wizard. */
    public static java.util.prefs.Preferences m_prefs = java.util.prefs.Preferences.userNodeForPackage(ExecuteWizard.class);

    public boolean getLastEmailChoice()
    {
        // Only "true" (any case) reads as true. A missing key falls back to the default given, and
        // any other stored text reads as false.
        boolean b = Boolean.valueOf(m_prefs.get("SDMExecuteEmailChoice", "true")).booleanValue();
        return b;
    }
    public void setLastEmailChoice(boolean choice)
    {
        m_prefs.put("SDMExecuteEmailChoice",Boolean.toString(choice));
    }

    public boolean getLastMobileChoice()
    {
        boolean b = Boolean.valueOf(m_prefs.get("SDMExecuteMobileChoice", "false")).booleanValue();
        return b;
    }
    public void setLastMobileChoice(boolean choice)
    {
        m_prefs.put("SDMExecuteMobileChoice",Boolean.toString(choice));
    }
    
    public boolean getLastRssChoice()
    {
        boolean b = Boolean.valueOf(m_prefs.get("SDMExecuteRssChoice", "false")).booleanValue();
        return b;
    }
    public void setLastRssChoice(boolean choice)
    {
        m_prefs.put("SDMExecuteRssChoice",Boolean.toString(choice));
    }
    
    public boolean getPreviewSelectingSample()
    {
        boolean b = Boolean.valueOf(m_prefs.get("selecting", "false")).booleanValue();
        return b;
    }
    public void setPreviewSelectingSample(boolean choice)
    {
        m_prefs.put("selecting",Boolean.toString(choice));
    }
    
    public boolean getPreviewHtml()
    {
        boolean b = Boolean.valueOf(m_prefs.get("previewHtml", "true")).booleanValue();
        return b;
    }
    public void setPreviewHtml(boolean choice)
    {
        m_prefs.put("previewHtml",Boolean.toString(choice));
    }
    
    public boolean getPreviewMulti()
    {
        boolean b = Boolean.valueOf(m_prefs.get("previewMulti", "true")).booleanValue();
        return b;
    }
    public void setPreviewMulti(boolean choice)
    {
        m_prefs.put("previewMulti",Boolean.toString(choice));
    }
    
    public boolean getPreviewMobile()
    {
        boolean b = Boolean.valueOf(m_prefs.get("previewMobile", "true")).booleanValue();
        return b;
    }
    public void setPreviewMobile(boolean choice)
    {
        m_prefs.put("previewMobile",Boolean.toString(choice));
    }
    
    public boolean getPreviewText()
    {
        boolean b = Boolean.valueOf(m_prefs.get("previewText", "true")).booleanValue();
        return b;
    }
    public void setPreviewText(boolean choice)
    {
        m_prefs.put("previewText",Boolean.toString(choice));
    }
    
    public boolean getPreviewAol()
    {
        boolean b = Boolean.valueOf(m_prefs.get("previewAol", "false")).booleanValue();
        return b;
    }
    public void setPreviewAol(boolean choice)
    {
        m_prefs.put("previewAol",Boolean.toString(choice));
    }
    
    
    public int getRecipientType()
    {
        // putInt stores the number as text, so Integer.valueOf parses it back. A stored value that
        // is not a number throws NumberFormatException.
        int type = Integer.valueOf(m_prefs.get("recipient_type", "0")).intValue();
        return type;
    }
    public void setRecipientType(int i)
    {
        m_prefs.putInt("recipient_type",i);
    }

    public String getSelectedTimeZone() {
    	// When unset, returns the JVM default time zone ID; the default is not stored.
    	return m_prefs.get("SelectedTimeZone", java.util.TimeZone.getDefault().getID());
    }

    public void setSelectedTimeZone(String tz) {
    	// Preferences.put throws NullPointerException for a null tz.
    	m_prefs.put("SelectedTimeZone", tz);
    }
    
}
