/*
 * Turns a callback request, sent by GET or POST, into a response record. The climsgid parameter
 * supplies broadcast, table, tracked value and appid; all other parameters except table become
 * record properties. The record is queued on the shared DataCollectionThread only when a table is
 * known. The reply is a redirect when fwd is given, plain text when reply is given, and a GIF
 * otherwise. Settings are static, filled by init, and doGet retries init while driver is null.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet creates data collection records from callback requests.
 *
 */
public class GenericCallback extends HttpServlet {

  private static final long serialVersionUID = 1L;

/**
 * Used for RMI and relational data indentification.
 */
	public String getEvent() {return "callback";};

/**
 * Handles POST requests the same way as GET requests.
 */	
	 public void doPost
		 (HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException 
		{
			// Form fields reach the same getParameter calls as query fields; only query-string
			// values can be replaced from rawlist.
			doGet(request, response);
	 	}


	  /**
	   * Shared by all instances, subclasses included; init sets them, and a null driver marks a
	   * missing configuration.
	   */
	  private static String driver 		= null;
	  private static String uri 			= null;
	  private static String user 			= null;
	  private static String password 		= null;
	  private static String jms_queue 		= null;
	  private static String jms_factory 	= null;
	  private static String jms_topic 		= null;
	  private static String jms_uri 		= null;
	  private static String jndi_context 	= null;
	  private static String jms_user 		= null;
	  private static String jms_password 	= null;	
	  private static boolean debug 			= false;	
	
	//Method that processes both GET and POST requests
	public void doGet
		(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		String reply	 = request.getParameter("reply");
		String fwd		 = request.getParameter("fwd"); 
		

        try{
            if (!debug)
                debug = ServletUtils.getCollectionThread().getDebug();
        } catch (Exception e) {
        }		
		Properties rawlist = null;
        try{
            request.setCharacterEncoding("UTF-8");
            rawlist = ServletUtils.parseProperties(request.getQueryString());
        } catch (Exception e) {
        }	
		

		try{
			String browser 	= null;
			
			/*set client browser type*/
			try{
				browser 	= request.getHeader("user-agent");
			} catch (Exception e) {
				browser = null;
			}	
			if (browser==null) browser = "";

			String broadcast = "_null_";
			String tvalue	 = "";
			String appid	 = "";
			Properties plist = new Properties();
			
			if (driver == null)
				init();
			
			if (driver == null)
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SEM not configured properly.");
				return;
			}

			String table 	 = request.getParameter("table");
			String evt   	 = request.getParameter("event");
			// The event parameter only fills the BessEvent property; the record's event always
			// comes from getEvent().
			if (evt == null) evt = "callback";
			
			if (debug) System.out.println("GET: Invocation");
			
			/*get message ID from form fields*/
			String climsgid = request.getParameter("climsgid");
			if (climsgid == null) climsgid = request.getParameter("CLIMSGID");
			if (climsgid == null) climsgid = request.getParameter("cliMsgId");
						
			if (climsgid!=null)
			{
				try{
					// climsgid has the form broadcast:table:tracked[:appid]; e.g. "-45:t1:abc:7"
					// gives "Broadcast_45", table t1, tracked value abc and appid 7, and this
					// table replaces the table parameter. A non-numeric first part is kept as
					// written.
					String [] parts = climsgid.split("\\:");
					if (parts!=null && parts.length>0) 
					{

						try{
							long l = Long.parseLong(parts[0]);
							// flip the negative message id to a positive id
							l = Math.abs(l);
							parts[0]= Long.toString(l);
						}catch(Exception e)
						{						
						}
						broadcast = "Broadcast_"+parts[0];
						// With fewer than three parts an index error ends parsing early and is
						// printed: "45:t1" sets broadcast and table but leaves the tracked value
						// empty.
						table    = parts[1];
						tvalue 	 = parts[2];
						if (parts.length > 3)
							appid = parts[3];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Enumeration e    = request.getParameterNames();
			StringBuffer sb  = new StringBuffer();
			
			// Only table is skipped, so climsgid, event, reply and fwd are recorded as properties
			// too; sb joins the names with no separator as the column signature.
			while (e.hasMoreElements())
			{
				String name  = (String)e.nextElement();
				
				/*put into this check all reserved words*/
				if(	name.equalsIgnoreCase("table") )	
					continue;
				
				String value = request.getParameter(name);
            	// A value parsed from the raw query string replaces the container's value when
            	// present.
            	try{
                	if (rawlist!=null)
                    	value = rawlist.getProperty(name, value);
            	} catch (Exception ignore) {
            	}					
				plist.setProperty(name, value);
				sb.append(name);
			}
			
			// The table is used exactly as given here; the fixed properties set next overwrite
			// request parameters with the same names.
			if (table!=null && !table.equals(""))
			{
				if (debug) System.out.println("GET: Table for response: " + table);
				if (debug) System.out.println("GET: Event is " + evt);
				BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
				String v = request.getRemoteAddr();
				plist.setProperty("RemoteIPAddress", v!=null? v : "");
				v = request.getRemoteHost();
				plist.setProperty("RemoteHost", v!=null? v : "");
				v = request.getRemoteUser();				
				plist.setProperty("RemoteUser", v!=null? v : "");
				plist.setProperty("appid", appid);
				plist.setProperty("broadcast", broadcast);
				plist.setProperty("trackedvalue", tvalue);
				plist.setProperty("BessEvent", evt);
				plist.setProperty("Browser", browser);

				r.setProperties(plist);
				r.setDriver(driver);
				r.setURI(uri);
				r.setTable(table);
				r.setUserid(user);
				r.setPassword(password);
				r.setEvent(getEvent());
				r.setTime(System.currentTimeMillis());
				r.setColumnSignature( sb.toString() );

				
				// Set Message Queue data access params
				// -----------------------------
				r.setJMSQueue(jms_queue);
				r.setJMSFactory(jms_factory);
				r.setJMSTopic(jms_topic );
				r.setJMSUri(jms_uri);
				r.setJndiContext(jndi_context);
				r.setJMSUser(jms_user);
				r.setJMSPassword(jms_password);					
									
				DataCollectionThread dt = 
						ServletUtils.getCollectionThread(debug);		
				dt.addRecord(r);	
			}
			
			// fwd takes precedence over reply; the redirect passes the whole query string, fwd
			// included, on to the target.
			if (fwd != null) {
				String target  	=	fwd+ "?" + request.getQueryString();
				response.sendRedirect(target);
			}else if (reply ==null){
				response.setContentType("image/gif");
				response.getOutputStream().write(
					CrumbImages.getGifCrumb());       	          
	        } else {
				response.setContentType("text/plain");
		       	response.getWriter().println(reply);	        	
	        }		
		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
	}
    /**
     * Reads the same database, JMS and debug settings as GetContent.init, with no link or
     * error-page settings; a failed JMS queue or topic check, including NoClassDefFoundError,
     * blanks that name to "".
     */
    public void init(){
   	 driver 		= getServletConfig().getInitParameter("driver");   	
        uri 		= getServletConfig().getInitParameter("uri");
        user 		= getServletConfig().getInitParameter("user");
        password 	= getServletConfig().getInitParameter("password");
        jms_queue 		= getServletConfig().getInitParameter("jmsqueue");
        jms_factory 	= getServletConfig().getInitParameter("jmsfactory");
        jms_topic 		= getServletConfig().getInitParameter("jmstopic");
        jms_uri 		= getServletConfig().getInitParameter("jmsuri");
        jndi_context 	= getServletConfig().getInitParameter("jndicontext");
        jms_user 		= getServletConfig().getInitParameter("jmsuser");
        jms_password 	= getServletConfig().getInitParameter("jmspassword");	
        	
        String debug_str = getServletConfig().getInitParameter("debug");
        if (debug_str == null || debug_str.equalsIgnoreCase("false"))
        	debug = false;
        else
        	debug = true;
        
        try {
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
