/*
 * Looks up localized strings from the PropertyBundle resource bundle through one shared RB
 * instance, leaving the lookups themselves to the RBBase methods.
 */
package com.ralnoro.email.server;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {
    private static RB rb = new RB();

    public RB() {
	super("PropertyBundle");
    }

    public static String getStringResource(String classKey, String subKey) {
	// The class key and sub key are joined with no separator, so ("Log", "Error") looks up the key
	// "LogError".
	return rb._getStringResource(classKey + subKey);
    }

    public static String getStringResource(String classKey, String subKey, Locale locale) {
	return rb._getStringResource(classKey + subKey, locale);
    }

    public static String getStringResource(String key) {
	return rb._getStringResource(key);
    }

    public static String getStringResource(String key, Locale locale) {
	return rb._getStringResource(key, locale);
    }

    public static ResourceBundle getResources() {
	return rb._getResources();
    }
}
