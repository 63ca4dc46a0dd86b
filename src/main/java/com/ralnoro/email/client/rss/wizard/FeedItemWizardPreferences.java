/*
 * Keeps the last feed-item title, description and link in the per-user preferences node for the
 * BulkEmailWizardPreferences package, so a later wizard can prefill its fields.
 */
package com.ralnoro.email.client.rss.wizard;

import com.ralnoro.email.client.monitor.BulkEmailWizardPreferences;

import java.util.prefs.Preferences;

/*
 * Object for storing/retrieving Feed Item Wizard preferences.
 */
public class FeedItemWizardPreferences {
	
	/**
	 * Static, so every instance reads and writes the same node; each getter returns an empty
	 * string when nothing has been stored yet.
	 */
	public static Preferences m_prefs = Preferences
		.userNodeForPackage(BulkEmailWizardPreferences.class);
	
	public String getLastFeedItemTitle() {
		return m_prefs.get("SDMFeedItemWizLastFITitle", "");
	}

	public void setLastFeedItemTitle(String v) {
		m_prefs.put("SDMFeedItemWizLastFITitle", v);
	}
	
	public String getLastFeedItemDescription() {
		return m_prefs.get("SDMFeedItemWizLastFIDesc", "");
	}

	public void setLastFeedItemDescription(String v) {
		m_prefs.put("SDMFeedItemWizLastFIDesc", v);
	}
	
	public String getLastFeedItemLink() {
		return m_prefs.get("SDMFeedItemWizLastFILink", "");
	}

	public void setLastFeedItemLink(String v) {
		m_prefs.put("SDMFeedItemWizLastFILink", v);
	}
}
