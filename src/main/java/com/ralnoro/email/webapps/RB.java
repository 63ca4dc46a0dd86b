/*
 * Gives static access to the strings of the "PropertyBundle" resource bundle through a single
 * shared instance, with and without an explicit locale.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Descr: string resource wrapper for the "PropertyBundle" bundle.
 */
public final class RB extends RBBase {

	private static RB rb = new RB();

	/**
	 * Constructor for RB.
	 */
	public RB() {
		super("PropertyBundle");
	}

	// Static accessors
	public static String getStringResource(String classKey, String subKey) {
		// The two key parts are joined with no separator, so "Import" and ".txt" look up the key
		// "Import.txt".
		return rb._getStringResource(classKey + subKey);
	}

	public static String getStringResource(String classKey, String subKey, java.util.Locale locale) {
		return rb._getStringResource(classKey + subKey, locale);
	}

	public static String getStringResource(String key) {
		return rb._getStringResource(key);
	}

	public static String getStringResource(String key, java.util.Locale locale) {
		return rb._getStringResource(key, locale);
	}

	/**
	 * Accessor for the underlying <CODE>ResourceBundle</CODE>.
	 */
	public static ResourceBundle getResources() {
		return rb._getResources();
	}

}
