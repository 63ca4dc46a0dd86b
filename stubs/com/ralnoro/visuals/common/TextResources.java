// Stand-in for the maker's visuals library (not available): the texts of a package's PropertyBundle, as Properties.
package com.ralnoro.visuals.common;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Holds every key of &lt;package of cls&gt;.PropertyBundle for the locale. Throws
 * MissingResourceException when the package has no bundle.
 */
public class TextResources extends Properties {

	private static final long serialVersionUID = 1L;

	public TextResources(Locale locale, Class cls) {
		super();
		String name = cls.getName();
		int dot = name.lastIndexOf('.');
		String bundleName = (dot < 0) ? "PropertyBundle" : name.substring(0, dot) + ".PropertyBundle";
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, cls.getClassLoader());
		Enumeration keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			setProperty(key, bundle.getString(key));
		}
	}
}
