/*
 * Handles a tracked link request: it copies the query parameters into a property set, renaming a
 * few marker names and preferring values from the raw query string. When a table name is known, it
 * packs those properties with the database and JMS settings into a response record and queues it
 * on the shared collection thread. It then sends the browser to the decoded link. Settings live in
 * static fields that init fills from servlet init parameters, and doGet calls init again while the
 * driver setting is still null.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkEmailServerRedirect extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
    /**
     * Event name stored on every queued record and printed in debug output.
     */
    public String getEvent() {
        return "click";
    }

    /**
     * Static settings shared by every instance, copied from init parameters by init; a null driver
     * means they are not loaded yet, or the parameter is absent.
     */
    private static String driver = null;
    private static String uri = null;
    private static String user = null;
    private static String password = null;
    private static String jms_queue = null;
    private static String jms_factory = null;
    private static String jms_topic = null;
    private static String jms_uri = null;
    private static String jndi_context = null;
    private static String jms_user = null;
    private static String jms_password = null;
    
    /**
     * Read again from the servlet config on every request, so a value set by init is overwritten
     * per request.
     */
    private String table_override = null;
    
    private boolean disabled = false;

    /**
     * Static and sticky: once true, doGet no longer asks the collection thread for its debug
     * setting.
     */
    private static boolean debug = false;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// Any failure while reading the collection thread's debug flag is ignored and the current
		// flag is kept.
		try {
			if (!debug) {
				debug = ServletUtils.getCollectionThread().getDebug();
			}
		}catch (Exception e) {}
		
		Properties rawlist = null;
		try {
			request.setCharacterEncoding("UTF-8");
			// If parsing fails, rawlist stays null and the container-decoded parameter values are
			// used unchanged.
			rawlist = ServletUtils.parseProperties(request.getQueryString());
		}
		catch (Exception e) {
			// Ignore this, just continue.
		}
		Properties plist = new Properties();

		String browser = null;
		try {
			browser = request.getHeader("user-agent");
		}
		catch (Exception e) {
			// ignore
		}
		
		if (browser == null) {
			browser = "";
		}
		
        // The config is still unloaded, so load it now; if driver stays null, the request ends
        // with a 500 below.
        if (driver == null) {
            init();
        }
        
        table_override = getServletConfig().getInitParameter("table_override");
        if ((debug)&&(table_override!=null)) {
        	System.out.println("NOTE: Table override is " + table_override);
        }
        
        if (driver == null) {
            response.sendError(500, "BESS not configured.");
            return;
        }

		// A configured table_override replaces any table named in the request.
		String table = request.getParameter("table");
		if (table_override != null) {
			table = table_override;
		}
		
	    if (debug) {
	        System.out.println("REDIR: Invocation");
	        System.out.println("REDIR URL: " + request.getRequestURL().toString() + "?" + request.getQueryString());
	        System.out.println("REDIR REMOTEHOST: " + request.getRemoteAddr());
	    }

		String link = request.getParameter("link");
        if (link != null) {
            link = URLDecoder.decode(link, "UTF-8");
        }

        // The parameter names are concatenated with no separator into the column signature. For
        // example, _mid_ then link gives "broadcastlink", in the order the container enumerates
        // them.
        Enumeration parameterNames = request.getParameterNames();
        StringBuffer sb = new StringBuffer();

        while (parameterNames.hasMoreElements()) {

            String name = (String)parameterNames.nextElement();

            if (name.equalsIgnoreCase("table"))
                continue;

            String value = request.getParameter(name);

            if (name.equalsIgnoreCase("_mid_"))
                name = "broadcast";
            if (name.equalsIgnoreCase("_lid_"))
                name = "linkid";
            if (name.equalsIgnoreCase("_id_"))
                name = "appid";
            if (name.equalsIgnoreCase("_aol_"))
                name = "aol";

            if (name.equalsIgnoreCase("link"))
                value = link;

            try {
                // The raw-query value wins when present, looked up under the renamed name; link
                // always keeps the doubly decoded value.
                if (rawlist != null && !name.equalsIgnoreCase("link")) {
                    value = rawlist.getProperty(name, value);
                }
            } catch (Exception ignore) {
            }

            plist.setProperty(name, value);
            sb.append(name);
        }

        // A record is only built and queued for a non-empty table; the redirect below happens
        // either way.
        if (table != null && !table.equals("")) {

            if (debug) {
                System.out.println("REDIR: Table for response: " + table);
            }

            if (debug) {
                System.out.println("REDIR: Event is " + getEvent());
            }

            BulkEmailResponseRecord record = new BulkEmailResponseRecordImpl();

            String addr = request.getRemoteAddr();
            // Null remote values become empty strings because Properties, a Hashtable, rejects
            // null values.
            if (addr != null) {
                plist.setProperty("RemoteIPAddress", addr);
            } else {
                plist.setProperty("RemoteIPAddress", "");
            }
            String remhost = request.getRemoteHost();
            if (remhost != null) {
                plist.setProperty("RemoteHost", remhost);
            } else {
                plist.setProperty("RemoteHost", "");
            }
            String remoteUser = request.getRemoteUser();
            if (remoteUser != null) {
                plist.setProperty("RemoteUser", remoteUser);
            } else {
                plist.setProperty("RemoteUser", "");
            }

			plist.setProperty("Browser", browser);
			
			
            record.setProperties(plist);
            record.setDriver(driver);
            record.setURI(uri);
            record.setTable(table);
            
            record.setUserid(user);
            record.setPassword(password);
            record.setEvent(getEvent());
            record.setTime(System.currentTimeMillis());

            // Uses the name string built in the parameter loop above.
            record.setColumnSignature(sb.toString());

            record.setJMSQueue(jms_queue);
            record.setJMSFactory(jms_factory);
            record.setJMSTopic(jms_topic);
            record.setJMSUri(jms_uri);
            record.setJndiContext(jndi_context);
            record.setJMSUser(jms_user);
            record.setJMSPassword(jms_password);

            
			// The collection thread is fetched with the current debug flag and takes the record.
			DataCollectionThread thread = ServletUtils.getCollectionThread(debug);
			thread.addRecord(record);
        }

        // The disabled setting takes precedence over any link and sends every request to a fixed
        // URL.
        if (disabled) {
            response.sendRedirect("http://www.google.com");
            
        } else if (link != null) {
            if (debug) {
                System.out.println("REDIR: redirecting to " + link);
            }

			/*
			 *  Links with a fragment are sent with a Refresh header instead of a redirect
			 */
			if (link.indexOf("#") > -1) {
				response.setHeader("Refresh", "0; URL=" + link);
			} else {
				response.sendRedirect(link);
			}

        } else {
            // Reached when the servlet is enabled and no link parameter was sent.
            response.sendError(500, "Redirect Servlet Found --> Destination not set for redirect.");
        }
	}

    /**
     * Also invoked by the container at startup as the no-argument GenericServlet init hook; doGet
     * repeats the call while driver is null.
     */
    public void init() {

        driver = getServletConfig().getInitParameter("driver");
        uri = getServletConfig().getInitParameter("uri");
        user = getServletConfig().getInitParameter("user");
        password = getServletConfig().getInitParameter("password");
        jms_queue = getServletConfig().getInitParameter("jmsqueue");
        jms_factory = getServletConfig().getInitParameter("jmsfactory");
        jms_topic = getServletConfig().getInitParameter("jmstopic");
        jms_uri = getServletConfig().getInitParameter("jmsuri");
        jndi_context = getServletConfig().getInitParameter("jndicontext");
        jms_user = getServletConfig().getInitParameter("jmsuser");
        jms_password = getServletConfig().getInitParameter("jmspassword");
        table_override = getServletConfig().getInitParameter("table_override");
        String debug_str = getServletConfig().getInitParameter("debug");
        // Any debug value other than "false", in any case, turns debug on; only "true" enables
        // disabled.
        if ((debug_str!=null)&&(!debug_str.equalsIgnoreCase("false"))) {
            debug = true;
        } else {
            debug = false;
        }

        String disabled_str = getServletConfig().getInitParameter("disabled");
              
        if ((disabled_str != null)&&(disabled_str.equalsIgnoreCase("true"))) {
            disabled = true;
        } else {
            disabled = false;
        }
        
        // If validation throws, including NoClassDefFoundError when JMS classes are absent, the
        // queue name becomes "", and queued records then carry that empty name.
        try {
			ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
		}catch (Exception qe) {
			//Ignore this error.
			jms_queue = "";
		}catch (NoClassDefFoundError nf) {
			//Ignore this error.
			jms_queue = "";
		}
        
        // Same fallback for the topic: any validation failure leaves jms_topic as "".
        try {
			ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
		}catch (Exception te) {
			//Ignore this error.
			jms_topic = "";
		}catch (NoClassDefFoundError nf) {
			//Ignore this error.
			jms_topic = "";
		}
    }

}
