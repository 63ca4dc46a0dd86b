/*
 * Stores and recalls the broadcast wizard's last-used settings in the per-user java.util.prefs
 * node of the BulkEmailWizardPreferences package, so the values outlast the program. A getter
 * reads one fixed key and falls back either to a literal default or, for the JDBC driver, URI and
 * table, subject, sender, reply-to and response-table keys, to the matching value of the
 * BulkEmailServerConfig given to the constructor. A setter writes the same key its getter reads.
 * The preferences node is static and shared, so a value put through one instance is visible to
 * every other instance.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.monitor.BulkEmailWizardPreferences;
import com.ralnoro.email.rmi.BulkEmailServerConfig;

import java.util.prefs.Preferences;

public class WizardPreferences {

    BulkEmailServerConfig m_config;
    /**
     * The node is chosen by the package of BulkEmailWizardPreferences, not of this class, so both
     * classes read and write the same stored settings.
     */
    public static Preferences m_prefs = Preferences.userNodeForPackage(BulkEmailWizardPreferences.class);

    /**
     * The config is used only to supply fallback values when a key has never been stored.
     */
    public WizardPreferences(BulkEmailServerConfig config)
    {
    	m_config = config;
    }
    
    /**
     * With no config, config-backed getters return null when their key is absent.
     */
    public WizardPreferences()
    {
    	m_config = null;
    }
    
	public String getLastJDBCConnectionManager()
	{
		// An absent key yields an empty string here, while the connection name below yields null,
		// so callers must handle both.
		return m_prefs.get("BESWizLastConnectionManager", "");		
	}
    public void setLastJDBCConnectionManager(String v)
    {
    	// Preferences.put rejects a null value with NullPointerException, so callers must pass a
    	// non-null string to this and every other setter.
    	m_prefs.put("BESWizLastConnectionManager", v);
    }
	public String getLastJDBCConnectionName()
	{
		return m_prefs.get("BESWizLastConnectionName", null);		
	}
    public void setLastJDBCConnectionName(String name)
    {
    	m_prefs.put("BESWizLastConnectionName", name);
    }
    public String getLastJDBCDriver()
    {
		// Example: with nothing stored and a config whose driver is set, the config's driver is
		// returned; once setLastJDBCDriver has run, the stored value wins instead.
		String defaultStr = (m_config != null)?m_config.getJDBCDriver():null;
		return m_prefs.get("BESWizLastDriver", defaultStr);
    }
    public void setLastJDBCDriver(String driver)
    {
    	m_prefs.put("BESWizLastDriver", driver);
    }
    public String getLastJDBCUri()
    {
		String defaultStr = (m_config != null)?m_config.getJDBCUri():null;
		return m_prefs.get("BESWizLastUri", defaultStr);
    }
    public void setLastJDBCUri(String uri)
    {
    	m_prefs.put("BESWizLastUri", uri);
    }
    public String getLastJDBCTable()
    {
		String defaultStr = (m_config != null)?m_config.getJDBCDefaultTable():null;
		return m_prefs.get("BESWizLastTable", defaultStr);
    }
    public void setLastJDBCTable(String table)
    {
    	m_prefs.put("BESWizLastTable", table);
    }
    public String getLastTextURL()
    {
		return m_prefs.get("BESWizLastTextURL", null);
    }
    public void setLastMobileURL(String url)
    {
    	m_prefs.put("BESWizLastMobileURL", url);
    }
    public String getLastMobileURL()
    {
	return m_prefs.get("BESWizLastMobileURL", null);
    }
    /**
     * Writes the key that getLastTextURL reads, so the two methods form a pair despite the URI and
     * URL spellings.
     */
    public void setLastTextURI(String url)
    {
    	m_prefs.put("BESWizLastTextURL", url);
    }
    public String getLastHTMLURL()
    {
		return m_prefs.get("BESWizLastHTMLURL", null);
    }
    public void setLastAolURI(String url)
    {
    	m_prefs.put("BESWizLastAolURL", url);
    }
    public String getLastAolURL()
    {
    	return m_prefs.get("BESWizLastAolURL", null);
    }
    /**
     * Writes the key that getLastHTMLURL reads.
     */
    public void setLastHTMLURI(String url)
    {
    	m_prefs.put("BESWizLastHTMLURL", url);
    }
    public String getLastSubject()
    {
		String defaultStr = (m_config != null)?m_config.getDefaultSubject():null;
		return m_prefs.get("BESWizLastSubject", defaultStr);
    }
    public void setLastSubject(String v)
    {
    	m_prefs.put("BESWizLastSubject", v);
    }
    public String getLastFrom()
    {
    	String defaultStr = (m_config != null)?m_config.getDefaultFrom():null;
		return m_prefs.get("BESWizLastFrom", defaultStr);
    }
    public String getLastMailFrom()
    {
    	String defaultStr = (m_config != null)?m_config.getDefaultMailFrom():null;
		return m_prefs.get("BESWizLastMailFrom", defaultStr);
    }
    public void setLastFrom(String v)
    {
    	m_prefs.put("BESWizLastFrom", v);
    }
    public void setLastMailFrom(String v)
    {
    	m_prefs.put("BESWizLastMailFrom", v);
    }
    public String getLastReplyTo()
    {
    	String defaultStr = (m_config != null)?m_config.getDefaultReplyTo():null;
		return m_prefs.get("BESWizLastReplyTo", defaultStr);
    }
    public void setLastReplyTo(String v)
    {
    	m_prefs.put("BESWizLastReplyTo", v);
    }
    public String getLastResponseTable()
    {
    	String defaultStr = (m_config != null)?m_config.getResponseTable():null;
		return m_prefs.get("BESWizLastResponseTable", defaultStr);
    }
    public void setLastResponseTable(String v)
    {
    	m_prefs.put("BESWizLastResponseTable", v);
    }
    public void setLastAddrVar(String v)
    {
    	m_prefs.put("BESWizLastAddrVar", v);
    }
    public String getLastAddrVar()
    {
		return m_prefs.get("BESWizLastAddrVar", null);
    }
    public String getLastBroadcastType()
    {
		// Defaults to "static" when no broadcast type has been saved.
		return m_prefs.get("BESWizLastBroadcastType", "static");
    }
    public void setLastBroadcastType(String v)
    {
    	m_prefs.put("BESWizLastBroadcastType", v);
    }    
    public String getLastServerHost()
    {
		return m_prefs.get("BESWizLastServerHost", null);
    }
    public void setLastServerHost(String v)
    {
    	m_prefs.put("BESWizLastServerHost", v);
    }    
    public String getLastServerUser()
    {
		return m_prefs.get("BESWizLastServerUser", null);
    }
    public void setLastServerUser(String v)
    {
    	m_prefs.put("BESWizLastServerUser", v);
    }    
    public String getLastTextEncoding()
    {
		return m_prefs.get("BESWizLastTextEncoding", null);
    }
    public void setLastTextEncoding(String encoding)
    {
    	m_prefs.put("BESWizLastTextEncoding", encoding);
    }
    public String getLastAolEncoding()
    {
		return m_prefs.get("BESWizLastAolEncoding", null);
    }
    public void setLastAolEncoding(String encoding)
    {
    	m_prefs.put("BESWizLastAolEncoding", encoding);
    }
    public String getLastHTMLEncoding()
    {
		return m_prefs.get("BESWizLastHTMLEncoding", null);
    }

    public void setLastMobileEncoding(String encoding)
    {
    	m_prefs.put("BESWizLastMobileEncoding", encoding);
    }
    public String getLastMobileEncoding()
    {
	return m_prefs.get("BESWizLastMobileEncoding", null);
    }
        
    public void setLastHTMLEncoding(String encoding)
    {
    	m_prefs.put("BESWizLastHTMLEncoding", encoding);
    }
    public boolean getLastPassThru()
    {
    	// Values are stored as text. Boolean.valueOf is true only for "true" in any case, so
    	// "TRUE" gives true, while "yes" or a missing key gives false.
    	return Boolean.valueOf(m_prefs.get("BESWizLastPastThru", "false")).booleanValue();
    }
    public void setLastPassThru(boolean v)
    {
    	// This key must match the one read in getLastPassThru, so rename both together.
    	m_prefs.put("BESWizLastPastThru", Boolean.toString(v));
    }
    public boolean getLastWebLink()
    {
    	return Boolean.valueOf(m_prefs.get("BESWizLastWebLink", "false")).booleanValue();
    }
    public void setLastWebLink(boolean v)
    {
    	m_prefs.put("BESWizLastWebLink", Boolean.toString(v));
    }
    public String getLastSelectedGroup()
    {
    	// This key has no BESWiz prefix, so renaming it would lose values that are already stored.
    	return m_prefs.get("BESLastSelectedGroup", "");
    }
    public void setLastSelectedGroup(String group)
    {
    	m_prefs.put("BESLastSelectedGroup", group);
    }
}
