// Stand-in for the maker's workspace library (not available): reads the PropertyBundle of the package of the class it is given.
package com.ralnoro.workspace;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of one package: new WAdminResource(X.class) reads &lt;X's package&gt;.PropertyBundle
 * for the default locale.
 */
public class WAdminResource {

	protected ResourceBundle m_bundle;

	public WAdminResource(Class cls) {
		String name = cls.getName();
		int dot = name.lastIndexOf('.');
		String bundleName = (dot < 0) ? "PropertyBundle" : name.substring(0, dot) + ".PropertyBundle";
		m_bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), cls.getClassLoader());
	}

	/**
	 * The text stored under key, as written. Throws MissingResourceException for an unknown key.
	 */
	public String getString(String key) {
		return m_bundle.getString(key);
	}

	/**
	 * The text stored under key read as a message pattern without arguments, so quoting such as
	 * '' is resolved.
	 */
	public String messageString(String key) {
		return MessageFormat.format(getString(key), new Object[0]);
	}
}
