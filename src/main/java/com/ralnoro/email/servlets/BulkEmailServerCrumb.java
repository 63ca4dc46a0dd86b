/*
 * Records tracking hits. Request parameters are gathered into properties and tagged with the
 * client address, host, user and user-agent. They are wrapped with database and JMS settings in a
 * BulkEmailResponseRecord and queued on the shared DataCollectionThread, and the reply is a small
 * GIF or JPEG image. Settings live in static fields loaded by init. When test=true, the reply is
 * instead a redirect chosen by the exceptions collected during the request.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkEmailServerCrumb extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    
	/**
	 * These fields are static and so shared by every instance of this servlet and its subclasses.
	 * Each instance's init overwrites them.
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
	private static String img_format = null;
	/**
	 * Re-read from the servlet config on every request, and it replaces any table named in the
	 * request.
	 */
	private String table_override = null;
	
	private static boolean debug = false;

	public String getEvent() {
	    
	    return "view";
	    
	}


	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException {

	    
	    
	    try {
	        // Once debug is true it stays true, since the collection thread is only asked while
	        // debug is false.
	        if(!debug) {
	            debug = ServletUtils.getCollectionThread().getDebug();
	        }
	    } catch (Exception e) {}
	    
	    Properties rawlist = null;
	    
   
	    try {
	        
	        request.setCharacterEncoding("UTF-8");
	        // The query string is parsed separately, and its values take precedence at the loop
	        // below. If parsing fails, rawlist stays null and the container-decoded values are
	        // used.
	        rawlist = ServletUtils.parseProperties(request.getQueryString());
	        
	    } catch (Exception e) {}
	    
	    String test = request.getParameter("test");
		
	    // This stays 0 outside test mode.
	    long startTime = 0;
	    
	    if(test != null && test.equalsIgnoreCase("true")) {
	        startTime = System.currentTimeMillis();
	    }
	    
		Properties plist = new Properties();
		
		
		if(driver == null) {
		    // init runs again on each request while no driver is configured.
		    init();
		}
		
		table_override = this.getServletConfig().getInitParameter("table_override");
		
		if(debug && table_override != null) 
		    System.out.println("NOTE: Table override is " + table_override);
		
		if(driver == null) {
		    
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "BESS not configured.");
			return;
			
		}
				
		String evt = request.getParameter("_evt_");
		
		// The default event is "view" here and "pview" in BulkEmailServerCrumbp.
		if (evt == null) evt = getEvent(); 
		
		String table = request.getParameter("table");
			
		if(table == null) {
		    
		    // "table" wins over "gnory", whose value is passed through BulkEmailUtils.shift13
		    // first.
		    table = request.getParameter("gnory");
		    
		    if(table != null)
		        table = BulkEmailUtils.shift13(table);
		    
		}

		String browser = null;

		try { 
		    browser = request.getHeader("user-agent");
		} catch (Exception e) {}

		if (browser == null) browser = "";
		
		if (table_override != null)
		    table = table_override;
		
			
		if(debug) System.out.println("CRUMBLET: Invocation");
		
		Enumeration e = request.getParameterNames();
			
		    
		StringBuffer sb = new StringBuffer();
			
		while(e.hasMoreElements()) {
		    
			String name  = (String) e.nextElement();
			
			// The table parameters are not recorded. Four reserved names are renamed, for example
			// _mid_ becomes broadcast.
			if(name.equalsIgnoreCase("table") || name.equalsIgnoreCase("gnory")) 
			    continue;
			
			String value = request.getParameter(name);
			
			if(name.equalsIgnoreCase("_mid_")) name = "broadcast";
			if(name.equalsIgnoreCase("_id_")) name = "appid";
			if(name.equalsIgnoreCase("_aol_")) name = "aol";
			if(name.equalsIgnoreCase("_evt_")) name = "event";
			
			
			try {
			    
			    if(rawlist != null) {
			        // The lookup uses the renamed name, so a renamed parameter takes its raw value
			        // only if the query string itself uses the new name.
			        value = rawlist.getProperty(name,value);
			    }
			    
			} catch (Exception ignore) {}
			
			plist.setProperty(name, value);
			
			// Names are joined with no separator in the container's enumeration order. For
			// example, parameters a and b give "ab".
			sb.append(name);
			    
			
		}
			
		// With no table, nothing is recorded, but the image is still returned.
		if(table == null || table.equals("")) {

		} else {
		    
		    
			if(debug) System.out.println("CRUMBLET: Table for response: " + table);
			if(debug) System.out.println("CRUMBLET: Event is " + getEvent());
			
		
			BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
		
			String v = request.getRemoteAddr();
			// Null header values are stored as empty strings because Properties rejects null
			// values.
			plist.setProperty("RemoteIPAddress", v != null ? v : "");
		
			v = request.getRemoteHost();
			plist.setProperty("RemoteHost", v != null ? v : "");
			
			v = request.getRemoteUser();
			plist.setProperty("RemoteUser", v != null ? v : "");

			plist.setProperty("Browser", browser);
		
		
			r.setProperties(plist);
			r.setDriver(driver);
			r.setURI(uri); 
			r.setTable(table);
			r.setUserid(user);
			r.setPassword(password);
			r.setEvent(evt);
			r.setTime(System.currentTimeMillis());
			
			r.setJMSQueue(jms_queue);
			r.setJMSFactory(jms_factory);
			r.setJMSTopic(jms_topic);
			r.setJMSUri(jms_uri);
			r.setJndiContext(jndi_context);
			r.setJMSUser(jms_user);
			r.setJMSPassword(jms_password);
		
			r.setColumnSignature(sb.toString());
		
			DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
			// The record is stored asynchronously, so storage errors reach the exception collector
			// rather than this request.
			dt.addRecord(r);
			
		}
		
	
		try {
	
		    if(test != null && test.equalsIgnoreCase("true")) {

		        

		        // Only exceptions collected by the end of this one-second pause are checked.
		        Thread.sleep(1000);
		        
		        Vector exceptions = ServletUtils.getExceptionCollector().getExceptions();

                if(exceptions.size() == 0) {
                    response.sendRedirect("success.jsp");
                    return;
                }

                for(int z = 0; z < exceptions.size(); z++) {
                    CollectedException ce = (CollectedException) exceptions.get(z);
                    // The first exception stamped after this request started decides the answer.
                    // In debug mode it redirects to the error page; otherwise it prints the
                    // exception and sends a 500.
                    if(ce.getTimeStamp() > startTime) {
                        if(ServletUtils.getCollectionThread().getDebug()) {
                            response.sendRedirect("errorPage.jsp");
                        } else {
                            
                            ce.getException().printStackTrace();
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Tracking tier error, contact your web master.");
                        }
                        return;
                    }
                }
		        
		        response.sendRedirect("success.jsp");

		        
		        return;
		        
		    }
		    
			// Only a "format" init parameter of "jpg", in any case, selects JPEG; the default set
			// in init is "gif".
			if(img_format != null && img_format.equalsIgnoreCase("jpg")) {

				response.setContentType("image/jpeg");
				response.getOutputStream().write(CrumbImages.getJpegCrumb());
				return;
				
			} 
	
				//Everything else gets a gif.
				
				response.setContentType("image/gif");
				response.getOutputStream().write(CrumbImages.getGifCrumb());

		} catch (Exception ex) {
		    // Write failures are recorded in the exception collector instead of being thrown to
		    // the container.
		    ex.printStackTrace();
		    ServletUtils.getExceptionCollector().collectException(ex);
		}
		
	}
    
	public void init() {
	    
		driver = this.getServletConfig().getInitParameter("driver");
		uri = this.getServletConfig().getInitParameter("uri");
		user = this.getServletConfig().getInitParameter("user");
		password = this.getServletConfig().getInitParameter("password");
		jms_queue = this.getServletConfig().getInitParameter("jmsqueue");
		jms_factory = this.getServletConfig().getInitParameter("jmsfactory");
		jms_topic = this.getServletConfig().getInitParameter("jmstopic");
		jms_uri = this.getServletConfig().getInitParameter("jmsuri");
		jndi_context = this.getServletConfig().getInitParameter("jndicontext");
		jms_user = this.getServletConfig().getInitParameter("jmsuser");
		jms_password = this.getServletConfig().getInitParameter("jmspassword");
		img_format = this.getServletConfig().getInitParameter("format");
		table_override = this.getServletConfig().getInitParameter("table_override");
		
		if(img_format == null) img_format = "gif";
		
		String debug_str = this.getServletConfig().getInitParameter("debug");
		
		// Any value other than "false", in any case, enables debug; a missing parameter disables
		// it.
		if(debug_str != null && !debug_str.equalsIgnoreCase("false"))
		    debug = true;
		else 
		    debug = false;
		
		try {
		    
			ServletJMSUtils.validateJMSQueue(
					jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
			
		} catch (Exception qe) {
		    
			// A failed validation, or JMS classes missing at runtime, blanks the queue name, so
			// records carry an empty queue.
			jms_queue = "";
			
		} catch (NoClassDefFoundError nf) {
		    
			jms_queue = "";
		}
		
		try {
		    
			ServletJMSUtils.validateJMSTopic(
					jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
			
		} catch (Exception te) {
		    
			// The topic is blanked the same way, independently of the queue.
			jms_topic = "";
			
		} catch (NoClassDefFoundError nf) {
		    
			jms_topic = "";
			
		}
	    
	}
	
}
