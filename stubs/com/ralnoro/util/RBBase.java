// Stand-in for the maker's RBBase library class (not available): resource bundle base that reads <subclass package>.<name> from the classpath.
package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class RBBase {
    private String m_base_name;

    /**
     * name is relative to the package of the subclass: super("PropertyBundle") in
     * com.ralnoro.email.server.RB reads com/ralnoro/email/server/PropertyBundle*.properties.
     */
    protected RBBase(String name) {
        String pkg = getClass().getPackage().getName();
        m_base_name = pkg.length() == 0 ? name : pkg + "." + name;
    }

    public ResourceBundle _getResources() {
        return _getResources(Locale.getDefault());
    }

    private ResourceBundle _getResources(Locale locale) {
        return ResourceBundle.getBundle(m_base_name, locale, getClass().getClassLoader());
    }

    public String _getStringResource(String key) {
        return _getResources().getString(key);
    }

    public String _getStringResource(String key, Locale locale) {
        return _getResources(locale).getString(key);
    }
}
