package com.ralnoro.xsl.editor;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class reads properties files and returns resources such as
 * text strings that correspond to keys defined in the properties files.
 */
public final class RB extends RBBase
{
    /**
     * Single shared instance behind every static lookup below, created when the class loads.
     */
    private static RB rb = new RB();

    /**
     * Constructor. Uses the "PropertyBundle" resource bundle.
     */
    public RB() 
    {
        super("PropertyBundle");
    }

    /**
     * Returns a String from the resource bundle.
     * @param	classKey	The prefix of the key to look up. This is concatenated
     * with the subkey before looking up the resource.
     * @param	subkey		The suffix of the key to look up.
     * @return	A String corresponding to the concatenated key
     */
    public static String getStringResource(String classKey, String subkey)
    {
	    // The key is plain concatenation with no separator, so "Foo." and "bar" look up "Foo.bar";
	    // the caller must supply any dot.
	    return rb._getStringResource(classKey + subkey);
		 
    }
    /**
     * Returns a String from the resource bundle.
     * @param	classKey	The prefix of the key to look up. This is concatenated
     *		with the subkey before looking up the resource.
     * @param	subkey		The suffix of the key to look up.
     * @return	A String corresponding to the concatenated key
     * @param locale a Locale to be used.
     */
    public static String getStringResource(String classKey, String subkey, Locale locale)
    {
	    return rb._getStringResource(classKey + subkey, locale);
    }

    /**
     * Returns a String from the resource bundle.
     * @param	key		The key to look up.
     * @return	A String corresponding to the passed-in key.
    */
    public static String getStringResource(String key)
    {
	    return rb._getStringResource(key);
    }

    /**
     * Returns a String from the resource bundle.
     * @param	key		The key to look up.
     * @param locale a Locale to be used.
     * @return	A String corresponding to the passed-in key.
    */
    public static String getStringResource(String key, Locale locale)
    {
	    return rb._getStringResource(key, locale);
    }

	/**
	 * Returns the bundle held by the shared instance, so it is the same one the string lookups
	 * use.
	 */
	public static ResourceBundle getResources() {
        return rb._getResources();
	}
}
