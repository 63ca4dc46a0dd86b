package com.ralnoro.email.jms;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * RB retrieves String resources corresponding to specified keys from a resource
 * bundle. <br><br> getStringResource
 * with a subclassKey does a look-up for keys composed from
 * the supplied subclassKey and key values.  getStringResource with only
 * key supplied does a look-up for the exact key passed.
 *
 * @see PropertyResourceBundle
 * @see ResourceBundle
 * @see RBBase
 */
public final class RB extends RBBase
{
	/** The instance singleton */
	static private RB rb = new RB();
   /** 
    * Constructor
    */
   public RB()
   {
      // Every lookup in this class resolves against this one bundle name, so every key, composed
      // or not, must exist in it.
      super("PropertyBundle");
   }
   /**
    * Returns the corresponding text_value for the subclassKey and key values.
    *
    * @param subclassKey - A non-null shortened classname for which resource is being loaded
    * @param key - A non-null resource key.
    * @return the resource text
    */
   static public String getStringResource(String subclassKey, String key)
   {
      // The two parts are joined with no separator, e.g. subclassKey "Foo." and key "bar" look up
      // "Foo.bar", so any delimiter must already be part of one argument.
      return rb._getStringResource(subclassKey  + key);
   }
   /**
    * Returns the corresponding text_value for the subclassKey and key values.
    *
    * @param subclassKey - A non-null shortened classname for which resource is being loaded
    * @param key - A non-null resource key.
    * @param locale - A non-null locale object for which the the resource is being requested.
    * @return the resource text
    */
   static public String getStringResource(String subclassKey, String key, Locale locale)
   {
      // Same key composition as above, resolved for the given locale.
      return rb._getStringResource(subclassKey + key, locale);
   }
   /**
    * Returns the corresponding text_value for the specified key.  
    *
    * @param key - A non-null resource key.
    * @return the resource text
    */
   static public String getStringResource(String key)
   {
      return rb._getStringResource(key);
   }
   /**
    * Returns the corresponding text_value for the supplied locale and key value
    *
    * @param key - A non-null resource key.
    * @param locale - A non-null locale object for which the the resource is being requested.
    * @return the resource text
    */
   static public String getStringResource(String key, Locale locale)
   {
      return rb._getStringResource(key, locale);
   }
   /**
    * Returns the ResourceBundle
    * @return the ResourceBundle
    */
   static public ResourceBundle getResources()
   {
      return rb._getResources();
   }
}
