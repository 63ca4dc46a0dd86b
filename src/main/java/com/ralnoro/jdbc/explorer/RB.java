package com.ralnoro.jdbc.explorer;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resource bundle class for the JDBC Explorer.
 */

public final class RB extends RBBase {

   /**
    * Created when the class loads; every static getter reads through this one instance.
    */
   private static RB rb = new RB();

   // one shared instance of RB provides all access to the
   // localized messages bundle, which is loaded here
   public RB() {
      super("PropertyBundle");
   }

   public static String getStringResource(String classKey, String subKey) {
      // The two parts are joined with no separator, e.g. "Foo" and "Bar" look up "FooBar".
      return rb._getStringResource(classKey + subKey);
   }
   
   public static String getStringResource(String classKey, String subKey, 
                                          Locale locale) {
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
