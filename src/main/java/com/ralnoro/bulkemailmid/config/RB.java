/*
 * Gives static access to strings in the "PropertyBundle" resource bundle through one shared
 * instance created at class load. The two-part overloads join class key and sub key with no
 * separator, so "Foo." and "title" look up "Foo.title".
 */
package com.ralnoro.bulkemailmid.config;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {

	private static RB rb = new RB();

	public RB() {
		super("PropertyBundle");
	}

	public static String getStringResource(String classKey, String subKey) {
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
