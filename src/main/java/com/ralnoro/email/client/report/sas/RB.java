package com.ralnoro.email.client.report.sas;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Static access to one shared resource bundle named "PropertyBundle".
 */
public final class RB extends RBBase {
    /**
     * Created once when the class loads and shared by all callers.
     */
    private static RB rb = new RB();

    /**
     * Creates a new <code>RB</code> instance.
     */
    public RB() {
        super("PropertyBundle");
    }

    /**
     * Gets the string resource for the concatenated key.
     * 
     * @param classKey
     *        the key prefix
     * @param subKey
     *        the key suffix
     * 
     * @return The <code>stringResource</code> value
     */
    public static String getStringResource(String classKey, String subKey) {
        // The parts are joined with no separator. For example, "Foo" and ".txt" look up "Foo.txt".
        return rb._getStringResource(classKey + subKey);
    }

    /**
     * Gets the string resource for the concatenated key in the given locale.
     * 
     * @param classKey
     *        the key prefix
     * @param subKey
     *        the key suffix
     * @param locale
     *        the locale to use
     * 
     * @return The <code>stringResource</code> value
     */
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

}//RB
