/*
 * Shared static helpers for the servlets. They open JDBC connections, hand out singletons that are
 * created on first request and kept in static fields (data manager, collection thread, exception
 * collector), load property bundles by locale, format messages, find an enclosing AWT Dialog, and
 * parse query strings into Properties. getProperties(HttpServletRequest) builds a Locale from the
 * request and caches bundles for installed locales. It falls back to the default getProperties()
 * bundle when the locale is missing or loading fails.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;

import java.awt.Component;
import java.awt.Dialog;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a collection of utility methods that are specific to servlet base classes.
 */
public class ServletUtils
{
	
   /**
    * These stay null until their getter is first called, and from then on every caller in the JVM
    * gets the same object.
    */
   private static DataManager m_mgr = null;
   private static DataCollectionThread m_thread = null;
   private static ExceptionCollector m_ec = null;
   

   /**
    * Returns a connection to the database based on the properties specifed.
    */
   public static Connection getDataConnection(String indriver, String uri, String user, String password)
      throws Exception
   {
      String driver = indriver;
      String url = uri;
      java.util.Properties properties = new java.util.Properties();
      if (user != null)
         properties.setProperty("user", user);
      if (password != null)
         properties.setProperty("password", JDBCUtils.decodePassword(password));
      // Loading the driver class by name lets it register with DriverManager before getConnection
      // picks a driver for the URL.
      Class.forName(driver);
      Connection connection = DriverManager.getConnection(url, properties);
      return connection;
   }

   /**
    * Retrieves the internal data manager.
    */
   public static DataManager getManager(boolean debug)
   {
      // The debug flag matters only on the first call; later calls return the existing manager and
      // ignore the argument.
      if (m_mgr == null)
         m_mgr = new DataManager(debug);
      return m_mgr;
   }


public static ExceptionCollector getExceptionCollector()
{
  if (m_ec==null)
     m_ec = new ExceptionCollector(10);
  return m_ec;
}


   public static void initCollectionThread()
   {
      // The replacement thread keeps the old thread's debug flag; with no earlier thread it starts
      // with debug false.
      boolean debug = false;
      if (m_thread != null)
         debug = m_thread.getDebug();
      if (m_thread != null)
         m_thread.kill();
      // Clearing the field makes getCollectionThread create and start a fresh thread instead of
      // returning the killed one.
      m_thread = null;
      m_thread = getCollectionThread(debug);
   }


   /**
    * Retrieves (or creates) the collection thread.
    */
   public static synchronized DataCollectionThread getCollectionThread(boolean debug)
   {
      if (m_thread == null)
      {
         m_thread = new DataCollectionThread();
         m_thread.start();
      }
      // Unlike the no-argument overload, this one applies the debug flag on every call, not only
      // when the thread is created.
      if (m_thread != null)
         m_thread.setDebug(debug);
      return m_thread;
   }


   /**
    * Retrieves (or creates) the collection thread.
    */
   public static synchronized DataCollectionThread getCollectionThread()
   {
      if (m_thread == null)
      {
         m_thread = new DataCollectionThread();
         m_thread.start();
      }
      return m_thread;
   }

   private static Properties m_servletprops = null;
   public static Properties getProperties()
   {
      try
      {
         // If loading throws, the error is printed and null is returned; the field stays null, so
         // the next call tries again.
         if (m_servletprops == null)
         {
            ServletUtils utils = new ServletUtils();
            m_servletprops = BulkEmailUtils.getProperties(utils.getClass());
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return m_servletprops;
   }


   public static String formatMessage(String pattern, String value1)
   {
      // Any failure in Message.format yields an empty string instead of an exception, and the
      // other two overloads do the same.
      try
      {
         String s = Message.format(pattern, value1);
         return s;
      }
      catch (Exception ex)
      {
         return "";
      }
   }


   public static String formatMessage(String pattern, String value1, String value2)
   {
      try
      {
         String s = Message.format(pattern, value1, value2);
         return s;
      }
      catch (Exception ex)
      {
         return "";
      }
   }


   public static String formatMessage(String pattern, String value1, String value2,
      String value3)
   {
      try
      {
         String s = Message.format(pattern, value1, value2, value3);
         return s;
      }
      catch (Exception ex)
      {
         return "";
      }
   }


   public static Dialog getParentDialog(java.awt.Component comp)
   {
      Dialog parentDialog = null;
      Component parent = comp;
      // The walk starts at comp itself, so a Dialog argument is returned as is; a null comp or a
      // chain with no Dialog returns null.
      while (parent != null)
      {
         if (parent instanceof Dialog)
         {
            parentDialog = (Dialog) parent;
            parent = null;
         }
         else
            parent = parent.getParent();
      }
      return parentDialog;
   }


   public static Properties parseProperties(String queryString)
   {
      Properties p = new Properties();
      try
      {
         if (queryString == null)
            return p;

         // An empty query string still yields one empty pair, stored as key "" with value "".
         String[] pairs = queryString.split("&");
         if (pairs != null)
         {
            for (int i = 0; i < pairs.length; i++)
            {
               // A pair without "=" gets an empty value; a value keeps its own "=", so "a=1&b&c=x=y"
               // gives a="1", b="", c="x=y".
               String[] parms = pairs[i].split("=", 2);
               if (parms != null)
               {
                  String v = (parms.length == 2) ? parms[1] : "";

                  // if the value has not been decoded, decode
                  v = v.replaceAll("%20", " ");

                  // Values of a "link" key (any case) are never URL-decoded. Other values are
                  // decoded twice, so "%2541" becomes "%41" and then "A".
                  if (!parms[0].equalsIgnoreCase("link") && v.indexOf("%") != -1)
                  {
                     try
                     {
                        // the value may be double encoded, so decode twice
                        v = URLDecoder.decode(v, "UTF-8");
                        v = URLDecoder.decode(v, "UTF-8");
                     }
                     catch (Exception iEx)
                     {
                        // The fallback runs shift13 before and after the two decodes. If it also
                        // throws, the outer catch returns the pairs gathered so far, and the
                        // remaining pairs are not parsed.
                        iEx.printStackTrace();
                        // the parameter isn't friendly - so it could have somehow been encrypted
                        // first
                        v = URLDecoder.decode(BulkEmailUtils.shift13(v), "UTF-8");
                        v = URLDecoder.decode(v, "UTF-8");
                        v = BulkEmailUtils.shift13(v);
                     }

                  }
                  p.setProperty(parms[0], v);
               }
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return p;
   }


   /**
    * Parses one fixed sample query and prints the resulting properties.
    */
   public static void main(String[] args)
   {
      try
      {
         Properties p = ServletUtils
                  .parseProperties("id=1.-1:-ev2z77bi:grfgyvo.e2&QOPF=%RP%N0%95%RP%9Q%84&nccvq=ri2m77ov");
         p.list(System.out);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   private static Hashtable m_prop_cache = new Hashtable();

   public static Properties getProperties(HttpServletRequest request)
   {
      try
      {
         // An explicit "lcl" request parameter takes precedence over the browser locale.
         String lcl = request.getParameter("lcl");
         if (lcl == null)
            lcl = request.getLocale().toString();

         if (lcl == null)
            return getProperties();

         // "en" gives a language only, "en_US" adds a country, and "en_US_a_b" gets variant "a_b".
         // A string of only underscores splits to no parts and keeps the default locale.
         String[] parts = lcl.split("_");

         Locale locale = Locale.getDefault();
         if (parts.length == 1)
            locale = new Locale(parts[0]);
         else if (parts.length == 2)
            locale = new Locale(parts[0], parts[1]);
         else if (parts.length >= 3)
         {
            String variant = parts[2];
            for (int i = 3; i < parts.length; i++)
               variant = variant + "_" + parts[i];
            locale = new Locale(parts[0], parts[1], variant);
         }

         // Properties of installed locales are loaded once and then served from the cache.
         Properties p = (Properties) m_prop_cache.get(locale.toString());

         if (p != null)
            return p;

         p = BulkEmailUtils.getProperties(ServletUtils.class, locale);
         // Only locales installed in the JVM are cached; bundles for any other locale are loaded
         // again on each request.
         if (Arrays.asList(Locale.getAvailableLocales()).contains(locale))
            m_prop_cache.put(locale.toString(), p);

         return p;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         // Any failure while building the locale or loading the bundle falls back to the default
         // property set.
         return getProperties();
      }
   }


}
