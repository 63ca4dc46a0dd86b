package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.util.Locale;
import java.util.Properties;

/**
 * This class allows a user to look up a property in the properties file.
 */
public class ReportDefaultString {
    /** Looks up a UI string, falling back to the given default. */
    public static String getUIString(String text, String def) {
        // The bundle is loaded for the default locale on every call. If loading fails, the
        // exception message is returned, which may be null. A missing key gives def.
        Properties bundle = null;
        String prop;
        try {
            bundle = BulkEmailUtils.getProperties(EmailServerClientUtils.class, Locale.getDefault());
        }
        catch (Exception e) {
            // If we can't load the properties then we return the exception message instead
            return e.getMessage();
        }
        try {
            // Look up the property
            prop = bundle.getProperty(text, def);
        }
        catch (Exception ex) {
            prop = "";
        }
        return prop;
    }

    /** Format a message with a single replacment value */
    public static String formatMessage(String p, String value1) {
    	// Formats the bundle pattern for key p with one value. A load failure returns the
    	// exception message, and any other exception returns "".
    	try {
	        Properties bundle = null;
	        try {
	            bundle = BulkEmailUtils.getProperties(EmailServerClientUtils.class, Locale.getDefault());
	        }
	        catch (Exception e) {
	            // If we can't load the properties then we return the exception message instead
	            return e.getMessage();
	        }
	        // assuming that the property is a MessageFormat
	        return Message.format( bundle.getProperty( p ), value1 );
    	}
        catch (Exception e) {
            return "";
        }
    }

    /** Format a message with two replacment values */
    public static String formatMessage(String p, String value1, String value2) {
    	// Same as the single-value form, with two replacement values.
    	try {
	        Properties bundle = null;
	        try {
	            bundle = BulkEmailUtils.getProperties(EmailServerClientUtils.class, Locale.getDefault());
	        }
	        catch (Exception e) {
	            // If we can't load the properties then we return the exception message instead
	            return e.getMessage();
	        }
	        // assuming that the property is a MessageFormat
	        return Message.format( bundle.getProperty( p ), value1, value2 );
    	}
        catch (Exception e) {
            return "";
        }
    }

    /** Looks up a UI string and formats it with one value. */
    public static String formatUIString(String text, String value) {
    	// formatMessage already turns exceptions into return values, so this catch is a backstop.
    	String prop=null;
        try {
	        // Look up the property
            prop = formatMessage(text,value);
        }
        catch (Exception ex) {
            prop = "";
        }
        return prop;
    }

    /** Looks up a UI string and formats it with two values. */
    public static String formatUIString(String text, String value1, String value2) {
    	String prop=null;
	    try {
	        // Look up the property
	        prop = formatMessage(text,value1,value2);
		}
	    catch (Exception ex) {
	        prop = "";
	    }
	    return prop;
    }
}
