/*
 * Answers Properties lookups from a locale-specific ResourceBundle named PropertyBundle in the
 * package of a given class, loaded through that class's loader. While the bundle is set,
 * getProperty and keys read from it, and otherwise they fall back to the inherited Properties
 * table.
 */
package com.ralnoro.email.rmi;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class BulkEmailTextResources extends Properties
{
    private static final long serialVersionUID = 1L;
    ResourceBundle m_bundle = null;

    public BulkEmailTextResources(Locale locale, Class clazz) throws Exception
    {
        String className = clazz.getName();
        // The class must be in a named package, because with no dot in the name lastIndexOf
        // returns -1 and substring throws.
        String packageName = className.substring(0, className.lastIndexOf('.'));
        String base = packageName + ".PropertyBundle";

        // getBundle throws when no matching bundle exists, so the constructor fails rather than
        // leaving m_bundle null.
        m_bundle = ResourceBundle.getBundle(base, locale, clazz.getClassLoader());
    }

    public String getProperty(String key)
    {
        try
        {
            if (m_bundle != null)
                return m_bundle.getString(key);
            else
                return super.getProperty(key, "");
        }
        catch (Exception e)
        {
            // A key missing from the bundle makes getString throw, so this overload answers null.
            return null;
        }
    }

    public String getProperty(String key, String def)
    {
        try
        {
            if (m_bundle != null)
                return m_bundle.getString(key);
            else
                return super.getProperty(key, "");
        }
        catch (Exception e)
        {
            // The fallback branch passes an empty string as the default, so def is returned only
            // when the lookup throws, as for a key missing from the bundle.
            return def;
        }
    }

    public Enumeration keys()
    {
        if (m_bundle != null)
            return m_bundle.getKeys();
        else
            return super.keys();
    }
}
