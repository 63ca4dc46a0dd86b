/*
 * Records an opt-out request and then either redirects or shows a confirmation page. Each request
 * parameter goes into a Properties list. The email address is taken from a plain parameter or
 * decoded through SecurityUtils.decodePassword, then upper-cased. If the address passes a minimal
 * check and an opt-out table is configured, one record is written straight to the database through
 * DataManager. A second record is queued on the DataCollectionThread when the "mk" parameter names
 * a response table. All settings live in static fields filled by init, so every instance and
 * request shares them.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OptOut extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /**
   * Event name stored on the opt-out record and printed in debug mode.
   */
  public String getEvent() {
    return "optout";
  }


  /**
   * Static settings copied from servlet init parameters by init; a null driver means configuration
   * has not been loaded, and doGetRaw retries init on each request until it is set.
   */
  private static String driver = null;
  private static String uri = null;
  private static String user = null;
  private static String password = null;
  private static String table = null;
  private static String jms_queue = null;
  private static String jms_factory = null;
  private static String jms_topic = null;
  private static String jms_uri = null;
  private static String jndi_context = null;
  private static String jms_user = null;
  private static String jms_password = null;
  /**
   * Only set when the "redirect" init parameter is "true"; a non-empty value switches doGetRaw
   * from writing an HTML page to redirecting.
   */
  private static String redirect_link = null;
  /**
   * When true, requests go through the synchronized doGetSync, so they run one at a time per
   * instance and the redirect URL gets dbw and error flags.
   */
  private static boolean sync = false;
  /**
   * Once true, doGetRaw never sets it back to false; only init can.
   */
  private static boolean debug = false;
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
    // POST requests follow exactly the same path as GET.
    doGet(request, response);
  }


  public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
    if (sync) {
      doGetSync(request, response);
    } else {
      doGetRaw(request, response);
    }
  }

  /**
   * Synchronized on the servlet instance, which serializes whole requests including the database
   * write.
   */
  public synchronized void doGetSync(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
    doGetRaw(request, response);
  }


  public void doGetRaw(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
    try {
      // The collection thread is only asked while debug is false, and any exception leaves debug
      // unchanged.
      if (debug == false) {
        debug = ServletUtils.getCollectionThread().getDebug();
      }
    } catch (Exception e) {}

    Properties plist = new Properties();

    if (driver == null) {
      init();
    }

    // Still null after init means the optout_driver init parameter is absent, so no record can be
    // written.
    if (driver == null) {
      response.sendError(500, "BESS not configured.");
      return;
    }

    if (debug) {
      System.out.println("OPTOUT: Invocation");
    }

    String link = request.getParameter("link");
    
    if (link != null) {
    	// Decoded once here so that the loop below can store this decoded value under "link".
    	link = URLDecoder.decode(link,"UTF-8");
    }

    request.getParameter("action");

    boolean database_write_successful = false;
    boolean database_write_failed = false;
    boolean address_invalid = false;

    Enumeration e = request.getParameterNames();
    StringBuffer sb = new StringBuffer();

    String name;
    String value;
    String address = "";
    // Presence of the nqqerff parameter makes ordinary parameter names and values pass through
    // BulkEmailUtils.shift13 and changes how the raw query string is parsed.
    boolean shifty = false;

    if (request.getParameter("nqqerff") != null) {
      shifty = true;
    }

    String responseTableName = null;
    // Event for the response record: "click" unless the third "mk" part starts with "2", which
    // gives "tclick".
    String responseTableEvent = "click";
    
    // Values parsed from the raw query string take precedence over the container's decoded values
    // for ordinary parameters.
    Properties rawlist = ServletUtils.parseProperties(request.getQueryString(), shifty);

    // Each stored parameter name is also appended to sb, in enumeration order, to form the column
    // signature; for repeated parameters getParameter yields only the first value.
    while (e.hasMoreElements()) {
      name = (String) e.nextElement();

      // The "table" parameter is never recorded.
      if (name.equalsIgnoreCase("table")) {
        continue;
      }

      value = request.getParameter(name);
      if (name.equalsIgnoreCase("Address")) {
        // If several address parameters are present, the last one in enumeration order sets
        // address.
        address = value.toUpperCase();
      } else {
        if (name.equalsIgnoreCase("nqqerff")) {
          name = "Address";
          // The encoded value gets the "{sas001}" prefix before decoding; if decoding throws, the
          // raw value is still stored under "Address" while address becomes the failure text.
          address = "{sas001}" + value;
          try {
            address = SecurityUtils.decodePassword(address);
            address = address.toUpperCase();
            value = address;
          } catch (Exception ba) {
            address = "(*** ADDRESS DECODE FAILED ***)";
          }
        } else {
          if (name.equalsIgnoreCase("_a")) {
            name = "Address";
            address = "{sas001}" + value;
            try {
              address = SecurityUtils.decodePassword(address);
              address = address.toUpperCase();
              value = address;
            } catch (Exception ba) {
              address = "(*** ADDRESS DECODE FAILED ***)";
            }
          }
          else {
            if (name.equalsIgnoreCase("mk")) {
              // Example: "42:xyz:2" gives broadcast "Broadcast_42", responseTableName =
              // shift13("xyz") and event "tclick"; "42" alone sets only the broadcast, so no
              // response record is queued.
              String[] parts = value.split(":");
              name = "broadcast";
              value = "Broadcast_" + parts[0];
              
              if (parts.length > 1) {
                responseTableName = BulkEmailUtils.shift13(parts[1]);
              }

              if (parts.length > 2) {
                if (parts[2].startsWith("2")) {
                  responseTableEvent = "tclick";
                }
              }
            } else if (name.equalsIgnoreCase("link")) {
              //use the decoded link
              value = link;
            } else {
              //translate fields
              if (shifty) {
                name = BulkEmailUtils.shift13(name);
                value = BulkEmailUtils.shift13(value);
              }
              //prefer the value parsed from the raw query string, if present
              try {
                if (rawlist != null) {
                  if (shifty) {
                    // The lookup key is shift13 applied to the already translated name; any
                    // exception keeps the value chosen so far.
                    value = rawlist.getProperty(BulkEmailUtils.shift13(name), value);
                  } else {
                    value = rawlist.getProperty(name, value);
                  }
                }
              } catch (Exception ignore) {}
              
            }
          }
        }
      }
      
      // Later parameters with the same final name replace earlier ones in plist, yet each name is
      // still appended to sb.
      plist.setProperty(name, value);
      sb.append(name);
    }

    address_invalid = !isMinimallyValidEmailAddress(address);

    // Nothing is written unless the address is valid and a non-empty table is configured; in that
    // case database_write_failed stays false and the page is still shown.
    if (!address_invalid) {
      if (table != null) {
        if (!table.equals("")) {
          if (debug) {
            System.out.println("OPTOUT: Table for optout: " + table);
          }

          if (debug) {
            System.out.println("OPTOUT: Event is " + getEvent());
          }

          // r goes to the configured opt-out table right away; r2 carries the same properties with
          // the response table and event, and is only queued.
          BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
          BulkEmailResponseRecord r2 = new BulkEmailResponseRecordImpl();

          String v;
          v = request.getRemoteAddr();
          // Set after the loop, so these replace any request parameters of the same name; "link"
          // becomes the request URL rather than the decoded link.
          plist.setProperty("RemoteIPAddress", ((v != null) ? v : ""));
          v = request.getRemoteHost();
          plist.setProperty("RemoteHost", ((v != null) ? v : ""));
          v = request.getRemoteUser();
          plist.setProperty("RemoteUser", ((v != null) ? v : ""));
          plist.setProperty("link", request.getRequestURL().toString());
          
          r.setProperties(plist);
          r.setDriver(driver);
          r.setURI(uri);
          r.setTable(table);
          r.setUserid(user);
          r.setPassword(password);
          r.setEvent(getEvent());
          r.setTime(java.lang.System.currentTimeMillis());

          r2.setProperties(plist);
          r2.setDriver(driver);
          r2.setURI(uri);
          if(responseTableName != null){
        	  r2.setTable(responseTableName);
          }
          
          r2.setUserid(user);
          r2.setPassword(password);
          r2.setEvent(responseTableEvent);
          r2.setTime(java.lang.System.currentTimeMillis());

          r.setColumnSignature(sb.toString());
          r.setJMSQueue(jms_queue);
          r.setJMSFactory(jms_factory);
          r.setJMSTopic(jms_topic);
          r.setJMSUri(jms_uri);
          r.setJndiContext(jndi_context);
          r.setJMSUser(jms_user);
          r.setJMSPassword(jms_password);

          r2.setJMSQueue(jms_queue);
          r2.setJMSFactory(jms_factory);
          r2.setJMSTopic(jms_topic);
          r2.setJMSUri(jms_uri);
          r2.setJndiContext(jndi_context);
          r2.setJMSUser(jms_user);
          r2.setJMSPassword(jms_password);

          // The event name is appended, so "click" and "tclick" response records get different
          // column signatures.
          r2.setColumnSignature(sb.toString() + responseTableEvent);

          DataCollectionThread dt = ServletUtils.getCollectionThread(debug);

          Connection connection = null;

          try {
            try {
              // A new connection per request, closed in the finally block whether or not the write
              // succeeds.
              connection = ServletUtils.getDataConnection(driver, uri, user, password);
              Vector records = new Vector();
              records.add(r);

              DataManager dataManager = new DataManager(debug);

              // The table is verified against r before the one-element vector is written.
              dataManager.verifyTable(r, connection, r.getTable());
              dataManager.updateTable(connection, records);
              database_write_successful = true;
            } catch (Exception dbe) {
              dbe.printStackTrace();
              // Only the page path turns this flag into a 500 error; the redirect path redirects
              // regardless.
              database_write_failed = true;
            }
          } finally {
            try {
              if (connection != null) {
                connection.close();
              }
            } catch (Exception ignore) {}
          }
          if(responseTableName != null) {
          	// r2 is queued even when the direct database write failed.
          	dt.addRecord(r2);
          }
        }
      }

    }

    if (redirect_link != null && redirect_link.trim().length() != 0) {
      String redir_url = redirect_link;
      String qs = request.getQueryString();
      if (qs == null) {
        // With no query string, as in a form POST, the query is rebuilt from the parsed
        // parameters.
        qs = buildQueryString(request);
      }

      if (redir_url.indexOf((int) '?') != -1) {
        redir_url = redir_url + "&" + qs ;
      }
      else {
        redir_url = redir_url + "?" + qs ;
      }

      if (sync) {
          redir_url = redir_url + "&dbw=" + database_write_successful + "&error=" + address_invalid;
      }

      if (redir_url.indexOf("#") > -1) {
        // URLs containing "#" are sent through a Refresh header instead of a redirect status.
        response.setHeader("Refresh", "0; URL=" + redir_url);
      } else {
        response.sendRedirect(redir_url);
      }
    } else {
      if (database_write_failed) {
        response.sendError(500, "Opt-out could not be recorded.");
        return;
      }
      response.setContentType("text/html;charset=UTF-8");
      response.setCharacterEncoding("UTF-8");
      PrintWriter out = response.getWriter();

      out.println("<html>");
      out.println("<META http-equiv='Content-Type' content='text/html; charset=UTF-8'>");

      // Page texts come from the request's localized properties; the success text is formatted
      // with the upper-cased address.
      Properties props = ServletUtils.getProperties(request);
      out.println("<title>" + props.getProperty("OptOutTit1.txt") + "</title>");

      String body = "";

      if (address_invalid) {
    	  body = props.getProperty("OptOutBadMessage1.txt");
      } else {
    	  body = ServletUtils.formatMessage(props.getProperty("OptOutMessage1.txt"), address);
      }
      out.println(body);

      out.println("</html>");
    }
  }


  /**
   * Joins every value of every parameter as UTF-8 URL-encoded name=value pairs separated by "&";
   * with no parameters it returns an empty string.
   */
  private static String buildQueryString(HttpServletRequest request) throws java.io.UnsupportedEncodingException {
    StringBuffer q = new StringBuffer();
    Enumeration names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String n = (String) names.nextElement();
      String[] vals = request.getParameterValues(n);
      for (int i = 0; i < vals.length; i++) {
        if (q.length() > 0) {
          q.append('&');
        }
        q.append(URLEncoder.encode(n, "UTF-8")).append('=').append(URLEncoder.encode(vals[i], "UTF-8"));
      }
    }
    return q.toString();
  }

  /**
   * Returns false if the InternetAddress constructor throws, or if the address contains any of < >
   * ; , \ or a double quote.
   */
  protected static boolean isMinimallyValidEmailAddress(String address) {  
    //run the address through InternetAddress's limited validity check,
    //then reject characters that are unsafe in the stored address.
    
    try {
      new InternetAddress(address);
    } catch (Exception ae) {
      return false;
    }

    if (address.indexOf('<') > -1) {
      return false;
    }

    if (address.indexOf('>') > -1) {
      return false;
    }


    if (address.indexOf(';') > -1) {
      return false;
    }

    if (address.indexOf(',') > -1) {
      return false;
    }

    if (address.indexOf('\\') > -1) {
      return false;
    }

    if (address.indexOf('\"') > -1) {
      return false;
    }

    return true;
  }

  /**
   * Writes the static settings, so the last instance to run init sets them for all; sync needs the
   * case-insensitive value "true", while debug is on for any value except "false".
   */
  public void init() {
    driver = getServletConfig().getInitParameter("optout_driver");
    uri = getServletConfig().getInitParameter("optout_uri");
    user = getServletConfig().getInitParameter("optout_user");
    password = getServletConfig().getInitParameter("optout_password");
    table = getServletConfig().getInitParameter("optout_table");
    jms_queue = getServletConfig().getInitParameter("jmsqueue");
    jms_factory = getServletConfig().getInitParameter("jmsfactory");
    jms_topic = getServletConfig().getInitParameter("jmstopic");
    jms_uri = getServletConfig().getInitParameter("jmsuri");
    jndi_context = getServletConfig().getInitParameter("jndicontext");
    jms_user = getServletConfig().getInitParameter("jmsuser");
    jms_password = getServletConfig().getInitParameter("jmspassword");
    String syncStr = getServletConfig().getInitParameter("sync");
    if (syncStr != null && syncStr.equalsIgnoreCase("true")) {
      sync = true;
    } else {
      sync = false;
    }
    String redir_str = getServletConfig().getInitParameter("redirect");
    if (redir_str != null && redir_str.equalsIgnoreCase("true")) {
      redirect_link = getServletConfig().getInitParameter("redirect_link");
    }
    if (redirect_link != null)
      redirect_link = redirect_link.trim();

    String debug_str = getServletConfig().getInitParameter("debug");
    if (debug_str != null && !debug_str.equalsIgnoreCase("false")) {
      debug = true;
    } else {
      debug = false;
    }
    if (debug){
      System.out.println("OPTOUT: The sync parameter is set to " + syncStr);
      System.out.println("OPTOUT: Sync mode is: " + sync);
    }
    try {
      // If validation throws or JMS classes are missing at run time, the queue name becomes "" and
      // the topic below is handled the same way; these values are later copied onto both records.
      ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
    } catch (Exception qe) {
      jms_queue = "";
    } catch (NoClassDefFoundError nf) {
      jms_queue = "";
    }

    try {
      ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
    } catch (Exception te) {
      jms_topic = "";
    } catch (NoClassDefFoundError nf) {
      jms_topic = "";
    }

  }
}
