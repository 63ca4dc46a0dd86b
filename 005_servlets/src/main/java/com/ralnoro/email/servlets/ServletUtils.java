/*
 * Static helpers shared by the servlets: opening JDBC connections, lazily creating shared
 * instances of DataManager, ExceptionCollector and a started DataCollectionThread, formatting
 * messages, loading resource properties and parsing query strings into Properties. Per-locale
 * property sets are cached in a Hashtable keyed by the locale string. Only the collection-thread
 * methods are synchronized; the other lazy getters check for null without locking.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.awt.Component;
import java.awt.Dialog;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils {
   static private DataManager m_mgr=null;
   static private DataCollectionThread m_thread=null;
   static private ExceptionCollector m_ec=null;

   /**
    * Loads the driver class by name, then connects; a null user or password is left out of the
    * connection properties rather than sent.
    */
   public static Connection getDataConnection(String indriver,String uri,String user,String password) throws Exception {
      String driver = indriver;
      String url = uri;
      Properties p=new Properties();
      if(user!=null)
         p.setProperty("user", user);
      if(password!=null)
         p.setProperty("password", password);
      Class.forName(driver);
      Connection c=DriverManager.getConnection(url,p);

      return(c);
   }

   /**
    * The debug flag only matters on first creation; later calls get the existing manager whatever
    * flag they pass.
    */
   public static DataManager getManager(boolean debug) {
      if(m_mgr==null) m_mgr=new DataManager(debug);
      return(m_mgr);
   }

   public static ExceptionCollector getExceptionCollector() {
      if(m_ec==null) m_ec=new ExceptionCollector(10);
      return(m_ec);
   }

   /**
    * Replaces the collection thread: the current one is killed, its debug setting carried over,
    * and a new one started.
    */
   public static synchronized void initCollectionThread() {
      boolean debug=false;
      if(m_thread!=null) {
         debug=m_thread.getDebug();
         m_thread.kill();
      }
      m_thread=null;
      m_thread=getCollectionThread(debug);
   }

   /**
    * Starts a thread if none exists, then applies the given debug flag to the current thread every
    * time.
    */
   public static synchronized DataCollectionThread getCollectionThread(boolean debug) {
      if(m_thread==null) {
         m_thread=new DataCollectionThread();
         m_thread.start();
      }
      if(m_thread!=null) {
         m_thread.setDebug(debug);
      }
      return(m_thread);
   }

   public static synchronized DataCollectionThread getCollectionThread() {
      if(m_thread==null) {
         m_thread=new DataCollectionThread();
         m_thread.start();
      }
      return(m_thread);
   }

   private static Properties m_servletprops=null;
   /**
    * Loads the servlet properties once; if loading throws, the trace is printed, null is returned
    * and the next call tries again.
    */
   public static Properties getProperties() {
      try {
         if(m_servletprops==null) {
            ServletUtils u=new ServletUtils();
            m_servletprops=BulkEmailUtils.getProperties(u.getClass());
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }
      return(m_servletprops);
   }


  /**
   * Returns an empty string whenever Message.format throws.
   */
  public static String formatMessage(String p,String arg1) {
     try {
        String str=Message.format(p, arg1);
        return(str);
     }
     catch(Exception e) {
        return("");
     }
  }

  public static String formatMessage(String p,String arg1,String arg2) {
     try {
        String str=Message.format(p, arg1,arg2);
        return(str);
     }
     catch(Exception e) {
        return("");
     }
  }

  public static String formatMessage(String p,String arg1,String arg2,String arg3) {
     try {
        String str=Message.format(p, arg1,arg2,arg3);
        return(str);
     }
     catch(Exception e) {
        return("");
     }
  }

  /**
   * Walks up from comp itself through its parents and returns the first Dialog found, or null when
   * there is none or comp is null.
   */
  public static Dialog getParentDialog(Component comp) {
      Dialog parentDialog = null;
      Component parent= comp;
      while (parent != null) {
         if (parent instanceof Dialog) {
            parentDialog = (Dialog) parent;
            parent = null;
         }
         else
            parent = parent.getParent();
      }
      return parentDialog;
  }

  /**
   * Splits on & and then on the first =, so a pair without = gets an empty value and "%20" is
   * turned into a space first. For any key other than link whose value still has %, the value is
   * decoded twice and passed through BulkEmailUtils.shift13. If that throws, the value as far as
   * it got is retried with shift13 first. A failure there drops this pair and the rest, keeping
   * those already parsed; a null query gives empty Properties.
   */
  public static Properties parseProperties(String queryString) {
     Properties p=new Properties();
     try {
        if(queryString==null) return(p);
        String pairs[] = queryString.split("&");
        if(pairs!=null) {
           for (int i=0;i<pairs.length;i++) {
              String []parms=pairs[i].split("=", 2);
              if(parms!=null) {
                 String v=parms.length==2?parms[1]:"";
                 v=v.replaceAll("%20", " ");
                 if(!parms[0].equalsIgnoreCase("link")&&v.indexOf("%")!=-1) {
                   try {
                      v=URLDecoder.decode(v, "UTF-8");
                      v=URLDecoder.decode(v, "UTF-8");
                      v=BulkEmailUtils.shift13(v);
                   }
                   catch(Exception ex0) {
                      ex0.printStackTrace();
                      v=URLDecoder.decode(BulkEmailUtils.shift13(v), "UTF-8");
                      v=URLDecoder.decode(v, "UTF-8");
                      v=BulkEmailUtils.shift13(v);
                   }
                 }

                 p.setProperty(parms[0],v);
              }
           }
        }
     }
     catch(Exception e) {e.printStackTrace();
     }
     return(p);
  }

  /**
   * Parses a fixed sample query string and lists the resulting properties on standard output.
   */
  public static void main(String[] args) {
     try {
        Properties p=ServletUtils.parseProperties("id=1.-1:-ev2z77bi:grfgyvo.e2&QOPF=%RP%N0%95%RP%9Q%84&nccvq=ri2m77ov");
        p.list(System.out);
     }
     catch(Exception e) {
        e.printStackTrace();
     }
  }
  /**
   * Locale-specific property sets keyed by Locale.toString(); entries are never removed.
   */
  private static Hashtable m_prop_cache=new Hashtable();

  /**
   * The locale comes from the lcl parameter, or else the request's locale, split on underscore so
   * "en_US" gives Locale("en","US") and parts beyond the second are ignored. Results are cached
   * per locale. Any exception prints its trace and falls back to the default properties.
   */
  public static Properties getProperties(HttpServletRequest request) {
     try {
        String lcl=request.getParameter("lcl");
        if(lcl==null)
           lcl=request.getLocale().toString();

        if(lcl==null)
           return(getProperties());
        String parts[]=lcl.split("_");
        Locale locale=java.util.Locale.getDefault();
        if(parts.length==1)
           locale=new java.util.Locale(parts[0]);
        else
           locale=new java.util.Locale(parts[0],parts[1]);
        Properties p=(Properties)m_prop_cache.get(locale.toString());
        if(p!=null) return(p);
        p=BulkEmailUtils.getProperties(ServletUtils.class,locale);
        m_prop_cache.put(locale.toString(), p);
        return(p);
     }
     catch(Exception e) {
        e.printStackTrace();
     }
     return(getProperties());
  }

}
