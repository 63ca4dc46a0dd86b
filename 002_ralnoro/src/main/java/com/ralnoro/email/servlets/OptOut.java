/*
 * Records an email opt-out request. Query parameters are gathered into a property list, and the
 * recipient address is taken from a plain or encoded parameter and checked. When the address
 * passes and an opt-out table is configured, one response record is written straight to the
 * database. A second record is queued on the data collection thread when the request names a
 * response table. Settings come from servlet init parameters held in static fields, loaded on the
 * first request while the driver is still null. The reply is either a redirect carrying the
 * original query string or an HTML page built from message properties.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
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
    * Used as the event name of the record written to the opt-out table and in debug output.
    */
   public String getEvent() {
	   return "optout";
   }
   /**
    * Connection and JMS settings are shared by every instance of this servlet and filled by init.
    * driver stays null until init has read a non-null optout_driver.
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
    * Set only when the redirect init parameter is "true". A non-blank value switches the reply
    * from an HTML page to a redirect.
    */
   private static String redirect_link = null;
   /**
    * When true, requests go through doGetSync, and the redirect URL also reports the write result.
    */
   private static boolean sync = false;
   private static boolean debug = false;

   /**
    * Call doGet instead.
    * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
    */
   public void doPost( HttpServletRequest request,
                       HttpServletResponse response)
   throws IOException, ServletException {
      doGet(request, response);
   }

   /**
    * Processes an opt-out request.
    * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
    */
   public void doGet( HttpServletRequest request,
                      HttpServletResponse response)
   throws IOException, ServletException {

      // The sync initialization parameter in the web.xml file must be
      // set to true to handle one request at a time.
      if (sync) {
         doGetSync(request, response);
      }
      else {
         doGetRaw(request, response);
      }
   }

   /**
    * This is the synchronized version of this method (which can be customized
    *  below to enforce one thread working at a time).
    */
   public synchronized void doGetSync( HttpServletRequest request,
                               HttpServletResponse response)
   throws IOException, ServletException {
      // Holds this servlet instance's monitor for the whole request, so requests on the same
      // instance run one after another.
      doGetRaw(request, response);
   }

   /**
    * This is where the data collection activity happens. This method does
    *   not enforce synchronization itself.
    */
   public void doGetRaw( HttpServletRequest request,
                         HttpServletResponse response)
   throws IOException, ServletException {


      // Debug can only be switched on here, never off. Once it is true the collection thread is
      // not asked again, and any failure reaching the thread leaves the flag as it was.
      try {
    	  if (!debug)
       		debug = ServletUtils.getCollectionThread().getDebug();
      }
      catch (Exception exp) {}

      Properties plist = new Properties();

      // init runs again on every request while optout_driver is missing, so each such request ends
      // with a 500 until the descriptor supplies it.
      if (driver == null)
         init();

      if (driver == null) {
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "BESS not configured.");
         return;
      }

      if (debug)
    	  System.out.println("OPTOUT: Invocation");

      String link = request.getParameter("link");
      if (link != null)
    	  link = URLDecoder.decode(link , "UTF-8");
      request.getParameter("action");
      boolean database_write_successful = false;
      boolean database_write_failed = false;
      boolean address_invalid = false;
      Enumeration e = request.getParameterNames();
      StringBuffer sb = new StringBuffer();
      String name = null;
      String value = null;
      String address = "";
      // The presence of the nqqerff parameter, whatever its value, puts the request in shifted
      // mode. Other names and values then go through BulkEmailUtils.shift13, and the raw query is
      // parsed in that mode.
      boolean shifty = false;
      if (request.getParameter("nqqerff") != null)
    	  shifty = true;
      String responseTableName = null;
      // Event for the secondary record; it stays "click" unless the third part of mk starts with
      // "2".
      String responseTableEvent = "click";
      // Values parsed from the raw query string replace the container's values for ordinary
      // parameters. A null result turns that replacement off.
      Properties rawlist = ServletUtils.parseProperties(request.getQueryString(), shifty);

      // Each parameter except table becomes one plist entry, and its resulting name is appended to
      // sb without separators. sb later becomes the column signature, so the container's
      // enumeration order shapes it.
      while (e.hasMoreElements()) {
         name = (String) e.nextElement();
         if (name.equalsIgnoreCase("table"))
        	 continue;
         value = (String) request.getParameter(name);
      	 // A plain Address value is upper-cased for validation, while plist keeps the value as
      	 // sent.
      	 if (name.equalsIgnoreCase("Address")) {
      		 address = value.toUpperCase();
      	 }
      	 else if (name.equalsIgnoreCase("nqqerff") || name.equalsIgnoreCase("_a")) {
        	 // Encoded address parameters are stored under the name Address, and the
        	 // {sas001}-prefixed value goes through SecurityUtils.decodePassword. On any failure,
        	 // address holds a placeholder while plist keeps the undecoded parameter value.
        	 name = "Address";
	         address = "{sas001}" + value;
	         try {
	         	address = SecurityUtils.decodePassword(address);
	         	address = address.toUpperCase();
	         	value = address;
	         }
	         catch (Exception ba) {
	        	address = "(*** ADDRESS DECODE FAILED ***)";
	         }
         }
      	 else if (name.equalsIgnoreCase("mk")) {
      		// mk is split on ':'. For example, "42:abc:2x" stores broadcast=Broadcast_42, sets
      		// responseTableName to shift13("abc") and selects tclick. A bare "42" sets no response
      		// table, so no secondary record is queued.
      		String[] parts = value.split(":");
      		name = "broadcast";
      		value = "Broadcast_" + parts[0];
      		if (parts.length > 1)
      			responseTableName = BulkEmailUtils.shift13(parts[1]);
      		if (parts.length > 2 && parts[2].startsWith("2"))
      			responseTableEvent = "tclick";
      	 }
      	 else if (name.equalsIgnoreCase("link")) {
      		 // Stores the URL-decoded link from above instead of the container's value.
      		 value = link;
      	 }
      	 else {
      		 // In shifted mode the name and value both pass through shift13. The rawlist lookup
      		 // then shifts the already shifted name once more and keeps the shifted value when no
      		 // such key exists.
      		 if (shifty) {
      			 name = BulkEmailUtils.shift13(name);
      			 value = BulkEmailUtils.shift13(value);
      		 }
	          try {
	         	if (rawlist != null) {
	         		if (shifty) {
	         			value = rawlist.getProperty(BulkEmailUtils.shift13(name), value);
	         		}
	         		else {
	         			value = rawlist.getProperty(name, value);
	         		}
	         	}
	          }
	          catch (Exception ignore) {}
         }
         // Later parameters that end up with the same name, such as Address and _a, overwrite
         // earlier ones in plist, but both names still go into sb.
         plist.setProperty(name, value);
         sb.append(name);
      }

      
      // The upper-cased address is judged. With no address parameter at all, the default empty
      // string is checked.
      address_invalid = !isMinimallyValidEmailAddress(address);

      // Nothing is written when the address fails or no opt-out table is set.
      // database_write_failed then stays false, so the HTML reply still shows a message.
      if (!address_invalid) {
	      if (table != null && !table.equals("")) {
	    	  if (debug)
	    		  System.out.println("OPTOUT: Table for optout: " + table);
	    	  if (debug)
	    		  System.out.println("OPTOUT: Event is " + getEvent());
	         // r targets the configured opt-out table with the opt-out event. r2 shares the same
	         // plist and connection settings but targets the mk table with responseTableEvent.
	         BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
	         BulkEmailResponseRecord r2 = new BulkEmailResponseRecordImpl();
	         String v = request.getRemoteAddr();
	         plist.setProperty("RemoteIPAddress", v != null ? v : "");
	         v = request.getRemoteHost();
	         plist.setProperty("RemoteHost", v != null ? v : "");
	         v = request.getRemoteUser();
	         plist.setProperty("RemoteUser", v != null ? v : "");      
	         // Replaces any link value stored in the loop with this request's URL.
	         plist.setProperty("link", request.getRequestURL().toString());
	         r.setProperties(plist);
	         r.setDriver(driver);
	         r.setURI(uri);
	         r.setTable(table);
	         r.setUserid(user);
	         r.setPassword(password);
	         r.setEvent(getEvent());      
	         r.setTime(System.currentTimeMillis());
	         r2.setProperties(plist);
	         r2.setDriver(driver);
	         r2.setURI(uri);
	         if (responseTableName != null) {
	        	 r2.setTable(responseTableName);
	         }
	         r2.setUserid(user);
	         r2.setPassword(password);
	         r2.setEvent(responseTableEvent);      
	         r2.setTime(System.currentTimeMillis());
	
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
	         // Appending the event name gives r2 a different signature from r, although both hold
	         // the same properties.
	         r2.setColumnSignature(sb.toString() + responseTableEvent);
	         DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
	         Connection connection = null;
	         try {
	            // Only r is written here, on its own connection. verifyTable checks the target
	            // table against r before updateTable stores the one-record vector. Any exception
	            // is printed and marks the write as failed, and the connection is closed either
	            // way.
	            connection = ServletUtils.getDataConnection(driver, uri, user, password);      
	            Vector records = new Vector();
	            records.add(r);
	            DataManager dataManager = new DataManager(debug, true);
	            dataManager.verifyTable(r, connection, r.getTable());
	            dataManager.updateTable(connection, records);
	            database_write_successful = true;
	         } 
	         catch (Exception dbe) {
	            dbe.printStackTrace();
	            database_write_failed = true;
	         }
	         finally {
	            try {
	               if (connection != null)
	                  connection.close();
	            }
	            catch (Exception exp) {}
	         }
	         // r2 is queued whether or not the direct write succeeded, but only when mk named a
	         // response table.
	         if (responseTableName != null) {
	        	 dt.addRecord(r2);
	         }
	      }
      }

      // For example, a redirect_link of "page?x=1" and a query of "a=b" give "page?x=1&a=b". A
      // link without '?' gets '?' before the query, and an empty query leaves the separator at the
      // end.
      if (redirect_link != null && redirect_link.trim().length() != 0) {
    	 String redir_url = redirect_link;
    	 String qs = request.getQueryString();
    	 if (qs == null)
    	    qs = "";
    	 if ( redir_url.indexOf('?') != -1 )
             redir_url += '&' + qs;
          else
             redir_url += '?' + qs;
         // In sync mode, dbw tells whether the write succeeded and error tells whether the address
         // was rejected.
         if (sync)
    	    redir_url += "&dbw=" + database_write_successful + "&error=" + address_invalid;
         // A URL containing '#' is sent in a Refresh header with zero delay rather than through
         // sendRedirect.
         if (redir_url.indexOf("#") > -1)
        	 response.setHeader("Refresh", "0; URL=" + redir_url);
         else
        	 response.sendRedirect(redir_url);
      }
      else {
         // Only a failed database write becomes an error response; an invalid address still gets a
         // page.
         if (database_write_failed) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Opt-out could not be stored.");
            return;
         }
         response.setContentType("text/html;charset=UTF-8");
         response.setCharacterEncoding("UTF-8");
         PrintWriter out = response.getWriter();
         out.println("<html>");
	     out.println("<META http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
         // Page texts come from the property set that ServletUtils.getProperties returns for this
         // request. The success message is formatted with the upper-cased address.
         Properties props = ServletUtils.getProperties(request);
         out.println("<title>"+props.getProperty("OptOutTit1.txt")+ "</title>");
         String body = "";
         if (address_invalid) {
        	body = props.getProperty("OptOutBadMessage1.txt");
         }
         else
         {
        	 body = ServletUtils.formatMessage(props.getProperty("OptOutMessage1.txt"), address);
         }
         out.println(body);
         out.println("</html>");
      }
   }
   
   /**
    * Rejects any address that InternetAddress cannot parse, then any containing < > ; , \ or a
    * double quote. Display names in angle brackets and comma-separated lists are therefore
    * refused.
    */
   protected static boolean isMinimallyValidEmailAddress(String address) {
	   try {
		   new InternetAddress(address);
	   }
	   catch (Exception ae) {
		   return false;
	   }
	   if (address.indexOf('<') > -1)
		   return false;
	   if (address.indexOf('>') > -1)
		   return false;
	   if (address.indexOf(';') > -1)
		   return false;
	   if (address.indexOf(',') > -1)
		   return false;
	   if (address.indexOf('\\') > -1)
		   return false;
	   if (address.indexOf('"') > -1)
		   return false;
	   return true;
   }

   /**
    * This method is called to initialize the servlet based on init parameters set
    *   in the web.xml deployment descriptor.
    * @see HttpServlet#init()
    * @see HttpServlet#getServletConfig()
    */
   public void init() {
      // Each call rereads every setting, replacing the static values for all instances.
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
      // Only the text "true", in any case, enables sync.
      String syncStr = getServletConfig().getInitParameter("sync");
      if(syncStr == null || !syncStr.equalsIgnoreCase("true"))
         sync = false;
      else
         sync = true;
		// redirect_link is read only when redirect is "true". Otherwise it keeps its earlier
		// static value, which is null on first load.
		String redir_str = getServletConfig().getInitParameter("redirect");
		if ((redir_str != null) && redir_str.equalsIgnoreCase("true"))
		   redirect_link = getServletConfig().getInitParameter("redirect_link");
		if(redirect_link != null)
			redirect_link = redirect_link.trim();
		String debug_str = getServletConfig().getInitParameter("debug");
		// Any value other than a missing parameter or "false" turns debug on.
		if(debug_str == null || debug_str.equalsIgnoreCase("false"))
			debug = false;
		else
			debug = true;
		if (debug) {
			System.out.println("OPTOUT: The sync parameter is set to " + syncStr);
			System.out.println("OPTOUT: Sync mode is: " + sync);
		}

		// A queue or topic that fails validation, or JMS classes missing at run time, is replaced
		// by an empty name, and the records then carry that empty name.
		try {
			ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
		}
		catch (Exception qe) {
			// Invalid JMS parms specified in web.xml file
			jms_queue = "";
		}
		catch (NoClassDefFoundError nf) {
			// Setting to blank values will prevent this code from trying
			// to write to JMS again.
			jms_queue = "";
		}

		try {
			ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
		}
		catch (Exception te) {
			// Invalid JMS parms specified in web.xml file
			jms_topic = "";
		}
		catch (NoClassDefFoundError nf) {
			// Setting to blank values will prevent this code from trying
			// to write to JMS again.
			jms_topic = "";
		}
   }
}
