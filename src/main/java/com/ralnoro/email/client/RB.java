/*
 * Gives static access to string resources from the bundle named "PropertyBundle" through one
 * shared instance created when the class loads. The two-part overloads join their keys with no
 * separator, so ("LogModel.", "Timestamp.txt") looks up "LogModel.Timestamp.txt".
 */
package com.ralnoro.email.client;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase
{
	private static RB rb = new RB();

	public RB()
	{
		super("PropertyBundle");
	}

	public static String getStringResource(String classKey, String subKey)
	{
		return rb._getStringResource(classKey + subKey);
	}

	public static String getStringResource(String classKey, String subKey, Locale locale)
	{
		return rb._getStringResource(classKey + subKey, locale);
	}

	public static String getStringResource(String key)
	{
		return rb._getStringResource(key);
	}

	public static String getStringResource(String key, Locale locale)
	{
		return rb._getStringResource(key, locale);
	}

	public static ResourceBundle getResources()
	{
		return rb._getResources();
	}

}
