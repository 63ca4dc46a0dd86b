/*
 * Gives static access to string resources from the PropertyBundle bundle through one shared RB
 * created when the class loads. Every method forwards to RBBase, with or without a Locale.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {
    private static RB rb = new RB();

    public RB() {
        super("PropertyBundle");
    }

    public static String getStringResource(String classKey, String subKey) {
        // The two key parts are joined with no separator, so ("Dialog", "Title") looks up
        // "DialogTitle".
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
