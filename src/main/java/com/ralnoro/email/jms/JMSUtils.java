/*
 * Shared helpers for the JMS classes: building a JNDI InitialContext, loading this package's
 * property bundle once, and filling message patterns taken from that bundle by key.
 */
package com.ralnoro.email.jms;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSUtils {
    
    /**
     * Cached bundle; it stays null until a load succeeds, so a failed load is tried again on the
     * next getProperties call.
     */
    private static Properties m_jmsprops = null;
    
    
    protected static InitialContext getInitialContext(String jndiContext, String url) throws NamingException {
        // An explicit environment is built only when both values are non-empty; otherwise the
        // no-argument InitialContext takes its JNDI settings from system properties or
        // jndi.properties.
        if( jndiContext.length() != 0 && url.length() != 0 ) {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, jndiContext);
            env.put(Context.PROVIDER_URL,url);
            return new InitialContext(env);
        } else {
            return new InitialContext();
        }
    }

    public static Properties getProperties() {
        try {
            if( m_jmsprops == null ) { 
                JMSUtils utils = new JMSUtils();
                m_jmsprops = BulkEmailUtils.getProperties(utils.getClass());
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return m_jmsprops;        
    }
    
    /**
     * Each overload looks up the pattern for key and fills it with the values; any exception, such
     * as a failed bundle load, is printed and yields an empty string.
     */
    public static String formatMessage(String key, String value1) {
        try {
            Properties props = getProperties();
            return Message.format(props.getProperty(key),value1);
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }
    
    public static String formatMessage(String key, String value1, String value2) {
        try {
            Properties props = getProperties();
            return Message.format(props.getProperty(key),value1,value2);
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }
    
    public static String formatMessage(String key, String value1, String value2, String value3) {
        try {
            Properties props = getProperties();
            return Message.format(props.getProperty(key),value1,value2,value3);
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }


    
}
