/*
 * Serves one RSS feed, chosen by an id of the form serverNumber:feedName, and logs the hit. doGet
 * turns the server number into a server value through TextLinkManager. If proxies are configured,
 * doProxyGet relays the request to them in round robin, failing over to the others. Otherwise
 * doGet reads the feed over a cached BulkEmailServer connection and streams it as XML, then
 * fetches the feed definition. When that definition names a response table, doGet builds a
 * BulkEmailResponseRecord from the request and hands it to the DataCollectionThread. All settings
 * are static fields filled by init and shared by every instance of the servlet.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RSSFeed extends HttpServlet  {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Event name stamped on every logged response record; a subclass can override it to log under
	 * another name.
	 */
	public String getEvent() { return "rssreq";}
	public String getContentSuffix() { return ";nop";}
	private static String driver = null;
	private static String uri = null;
	private static String user = null;
	private static String password = null;
	private static String link_driver = null;
	private static String link_uri = null;
	private static String link_user = null;
	private static String link_password = null;
	private static String link_table = null;
	private static Vector proxy_list = null;
	/**
	 * Round-robin counter shared by all requests; doGet takes it modulo the proxy count to pick
	 * the first proxy and sets it back to 0 once it passes 10000.
	 */
	private static long proxy_c = 0;	
	private static String jms_queue = null;
	private static String jms_factory = null;
	private static String jms_topic = null;
	private static String jms_uri = null;
	private static String jndi_context = null;
	private static String jms_user = null;
	private static String jms_password = null;
	private static String error_page = null;
	/**
	 * Set from the "debug" init parameter; doGet also switches it on when the collection thread
	 * reports debug, and after that only init can turn it off again.
	 */
	private static boolean debug = false;
	
	
	/**
	 * Rebuilds a query string from the decoded parameters, URL-encoding each name and value as
	 * UTF-8 and repeating a name once per value; e.g. a=[1,2] and b="x y" give "a=1&a=2&b=x+y".
	 */
	private static String buildQuery(HttpServletRequest request) throws IOException {
		StringBuffer q = new StringBuffer();
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String [] values = request.getParameterValues(name);
			for (int i = 0; i < values.length; i++) {
				if (q.length() > 0)	q.append("&");
				q.append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(values[i], "UTF-8"));
			}
		}
		return q.toString();
	}

	/**
	 * Sends a 500 when no error page is configured; otherwise sends the client to the error page
	 * with the failing id as its "id" parameter, appended as given and not URL-encoded.
	 */
	private void doErrorPage(String id, HttpServletResponse response)
								 throws Exception {

		if (error_page == null || error_page.trim().length() == 0) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							   "No content found");
			return;
		}
				
		// Otherwise redirect the user
		String custom_error_page = error_page + "?" + "id=" + id;
		
		// If we detect a pound sign (#) in
		// the error page then use a client side
		// redirect. Otherwise server side.
		if (custom_error_page.indexOf("#") > -1) {
			// A Refresh header with delay 0 makes the browser load the URL itself instead of
			// following a 302 redirect.
			response.setHeader("Refresh","0; URL=" + custom_error_page);
		}
		else {
			response.sendRedirect(custom_error_page);
		}
		
		if (debug)	System.out.println("ERROR PAGE REDIRECT --> " + custom_error_page);
	}		

	private void doProxyGet(String server, long sp,
		    HttpServletRequest request, HttpServletResponse response) 
				throws Exception {
				
		    // Get the post option
		    // Default to true.
		    String post = request.getParameter("post");
		    // Any value other than "true" (any case) makes the call a plain GET on the full URL.
		    if (post == null)	post = "true";
		   	    
		   	// Get the users browser, defaulting if we have to
		   	String browser = null;
			try {
				browser = request.getHeader("user-agent");
			} catch (Exception e){}
			if (browser == null)	browser = "";  	    
		    
		    // Form the proxy url		    		    			    		    
		    String purl = proxy_list.get((int)sp).toString();			            
		    String query = request.getQueryString();
		    // For a POST the raw query string lacks the body fields, so the query is rebuilt from
		    // all parameters instead.
		    if (query == null || "POST".equalsIgnoreCase(request.getMethod()))	query = buildQuery(request);
		    purl += "rss" + "?" + query + "&client=true";
			purl += "&" + "_s_" + "=" + URLEncoder.encode(server, "UTF-8");			    
		    
	    	if (debug)	System.out.println("RSS: Proxy URL is " + purl);	    
				    		
		    InputStream rs = null;
		    // doGet reads RemoteIPAddress and UserAgent parameters as overrides of the client
		    // address and browser it logs; only POST mode passes them on.
		    if (post.equalsIgnoreCase("true")) {
			    // Pass the client's address and agent on to the proxy
			    purl += "&RemoteIPAddress=" + URLEncoder.encode(request.getRemoteAddr(), "UTF-8");				    
			    purl += "&UserAgent=" + URLEncoder.encode(browser, "UTF-8");
			    purl += "&proxied=true";
			    			    
			    // Chop the query part of the URL off
			    String [] parts = purl.split("\\?");
			    
			    // Supposedly the split has to yield two values
			    if (debug) {
			    	System.out.println("NOTE: Posting the proxy URL");
			    	System.out.println("NOTE: Base Proxy URL - " + parts[0]);				    
			    	System.out.println("NOTE: Proxy Parameters - " + parts[1]);
			    }

				// postThis takes the base URL and the parameter string separately, hence the split
				// at '?' above.
				rs = BulkEmailUtils.postThis(parts[0], parts[1]);	
		    }
		    else {
		    
			    URL url = new URL(purl);
			    rs = url.openStream(); 
		    }
		    // The content type must be set before anything is written to the output stream.
		    response.setContentType("application/xml");	
			BulkEmailUtils.copyStream(rs,response.getOutputStream());			    
	}
		
    	/**
    	 * POST is handled like GET; doProxyGet checks the method to decide whether the query must
    	 * be rebuilt.
    	 */
    	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException { 
		doGet(request,response);
	}
	
	/**
	 * Validates the id and looks up its server, then serves the feed through the proxies if any
	 * are configured, else directly. The hit is logged only on the direct path.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		 throws IOException, ServletException { 	 
			 
		// Debug mode?			 
		try {
			// Prefer the over ride
			// to be in the web.xml file
			if (!debug)
				debug = ServletUtils.getCollectionThread().getDebug();
		} catch (Exception e) {}				 			 
			 
		BulkEmailServer besIface = null;	
		String server = null;
		String moniker = "";
		String remoteIP = request.getRemoteAddr();
		if (remoteIP == null)	remoteIP = "";		 
			 
		try {	
			// Get the users browser, defaulting if we have to
			String browser = null;
			try {
				browser = request.getHeader("user-agent");
			} catch (Exception e){}
			if (browser == null)	browser = "";						
			
			String id = request.getParameter("id");			
			String format = request.getParameter("f");
			String cached = request.getParameter("cached");	// Query cached feeds?
			// A missing value means the cached copy is queried; any value other than "true" (any
			// case) asks for a freshly built feed.
			if (cached == null)	cached = "true";
					
			if (format == null)	format = "rss";											
			
			// besIface and server are still null here, so this branch only shows the error page
			// with the id "_null_".
			if (id == null) {			
												
				// Release the connection
				if (besIface != null) {	
					try {				
						if (server != null) {									
							CachedConnection.getCachedConnection(server).releaseConnection();						
						}
						besIface = null; 
					}catch (Exception ie) {
						ie.printStackTrace();
					}
				}									
				doErrorPage("_null_",response);				
				return;
			}
			
			// Now we look it up
			String [] parts = id.split(":");		
			// The id needs a ':' and a server part of 1 to 18 digits with optional sign, so
			// Long.parseLong below cannot fail or overflow (18 nines is below Long.MAX_VALUE).
			// E.g. "42:news" gives 42 and moniker "Rss_news"; "42:a:b" gives "Rss_a", since later
			// parts are dropped.
			if (parts.length < 2 || !parts[0].matches("[-+]?\\d{1,18}")) {
				doErrorPage(id, response);
				return;
			}
			server = parts[0];
			moniker = "Rss_" + parts[1];	
		
			long sid = Long.parseLong(server);		
			
			// Look up the server
			// in the server table
			server = null;  
			if (server == null) {						
				TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table, 
						link_driver, link_uri, link_user, link_password, debug);
				server = manager.getLink(sid);
				server = SecurityUtils.decodePassword(server);	
			}
		if (proxy_list != null) {
		    // Use the proxy
		    
		    // Do simple RR to prevent bottlenecks
		    long sp = proxy_c % proxy_list.size();
		    
		    proxy_c++;
		    if (proxy_c > 10000) proxy_c = 0;
		    		    
		    try {
		    
			    // Make the call		    
			    doProxyGet(server, sp, request, response);			    
			    return;
		    }
		    catch (Exception pf1) {
		    
		    	// Once bytes have reached the client another proxy's answer cannot be sent, so
		    	// only an uncommitted response is reset and retried.
		    	if (response.isCommitted()) throw new ServletException(pf1);
		    	response.resetBuffer();
		    	// Failover of proxy
		    	pf1.printStackTrace();
		    	System.out.println("RSS PROXY: 1st level proxy failure on " + proxy_list.get((int)sp).toString());
		    	boolean ok = false;
		    	
		    	// Tries each other proxy once, in list order, stopping at the first success; if
		    	// all fail, the first failure is rethrown.
		    	for (int i=0; i < proxy_list.size(); i++) {
		    		if (i == sp) continue;
		    		try {
		    			System.out.println("RSS PROXY: Attempting fail over on " + proxy_list.get(i).toString());
		    			doProxyGet(server, i, request, response);		    			
		    			ok = true;
		    			break;
		    		}
		    		catch (Exception pf2) {		    			
		    			pf2.printStackTrace();
		    			if (response.isCommitted()) throw new ServletException(pf2);
		    			response.resetBuffer();
		    		}
		    	}
		    	
		    	if (!ok) {
		    		System.out.println("RSS PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
		    		throw new ServletException(pf1);
		    	}
		    	else return;					
	    	}
		}
            
		
			// Use a cached connection
			besIface = CachedConnection.getCachedConnection(server).getConnection();
						
			// Open Stream			
			InputStream is = null;			
			BulkEmailServerRemoteStream feedStream = null;
			
			// Determine if we have to reconnect or not
			boolean done = false;
			int tryCount = 0;			
						
			// tryCount starts at 0 and must stay below 1, so the body runs at most once; a failure
			// leaves done false and ends in the exception below.
			while (!done && tryCount < 1) {
			
				tryCount++;			
			
				try {
						if (cached == null || !cached.equalsIgnoreCase("true"))
							feedStream = besIface.getRssFeed(moniker, format);		 		
						else
							// Query cache store
							feedStream = besIface.getCachedRssFeed(moniker, format);		 		
											
						// Open the stream, even if empty
						is = new BulkEmailServerStreamAdapter(feedStream); 
						response.setContentType("application/xml");										
						BulkEmailUtils.copyStream(is,response.getOutputStream());		
												
						// Release the connection
						if (besIface != null) {	
							// The connection goes back to this server's cache as soon as the feed
							// is copied; besIface is cleared so the outer catch does not release
							// it again.
							try {				
								if (server != null) {									
									CachedConnection.getCachedConnection(server).releaseConnection();								
								}
								besIface = null;
							}catch (Exception ie) {
								ie.printStackTrace();
							}
						}		
										
						// Break somehow
						done = true;			
				}		 	
				// If anything went wrong
				catch (Exception te) {						
					
					// Something went wrong, go to the source
					System.out.println("RSS FAILURE URL: " + request.getRequestURL() + "?" + request.getQueryString());			
					
					// Debug message
					if (te.getMessage() != null)
						System.out.println("RSS ERROR: " + te.getMessage());	
						
					// And we're not done
					// Release the connection
					if (besIface != null) {	
						try {				
							if (server != null) {									
								CachedConnection.getCachedConnection(server).releaseConnection();								
							}
								besIface = null;
						}catch (Exception ie) {
							if (debug)	ie.printStackTrace();
						}						
					}		
					
					// Try and get it again.
					besIface = CachedConnection.getCachedConnection(server).getConnection();			
					done = false;												
				}
			}			
				
			// Releases the connection taken in the catch block above before reporting the failure.
			if (!done) {
				// Releases the connection
				if (server != null) {								
					CachedConnection.getCachedConnection(server).releaseConnection();							
				}																					
				besIface = null;
				throw new Exception("Web publication failure, try again later.");
			}							
									
			// Get the rss feed definition
			Properties plist = new Properties();
			// The feed definition is read on its own connection, released at once, so none is held
			// while the record is built.
			besIface = CachedConnection.getCachedConnection(server).getConnection();
			RssFeedDefinition fd = besIface.getRssFeedDefinition(moniker);
			besIface = null;
			CachedConnection.getCachedConnection(server).releaseConnection();
			// A null or empty response table means the hit is not logged.
			String table = fd.getResponseTable();
			String evt = getEvent();		
			if (debug)
				System.out.println("RSS: Invocation");
						
			// The control parameters _s_, f, id and cached are skipped, RemoteIPAddress and
			// UserAgent replace the logged client address and browser, and every other parameter
			// becomes a record property. Only the first value of each is taken.
			Enumeration e = request.getParameterNames();
			StringBuffer sb = new StringBuffer();
			
			// Assemble the parameters
			while(e.hasMoreElements()) {
					String name = (String)e.nextElement();
					String value = request.getParameter(name);	
					if (!name.equalsIgnoreCase("_s_") && !name.equalsIgnoreCase("f") && !name.equalsIgnoreCase("id") 
							&& !name.equalsIgnoreCase("cached"))	{
						
						if (name.equalsIgnoreCase("RemoteIPAddress"))
							remoteIP = value; // Over ride
						else if (name.equalsIgnoreCase("UserAgent"))
							browser = value;
						else {																		
							plist.setProperty(name,value);
							// Names are joined with no separator in enumeration order; parameters
							// "a" and "b" give the column signature "ab".
							sb.append(name);
						}
					}											
			}
						
			// Log this hit if the feed has a response table
			if (table != null && !table.equals("")) {
				if (debug)	System.out.println("RSS: Table for response: " + table);				
				if (debug)	System.out.println("RSS: Event is " + getEvent());								
										
				// Route the request
				BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();								
										
		 		String v = remoteIP;
		 		// Properties rejects null values, so each request value falls back to "".
		 		plist.setProperty("RemoteIPAddress", v==null ? "" : v );
						 								
						v = request.getRemoteHost();																								
						plist.setProperty("RemoteHost", v==null ? "" : v );

						v = request.getRemoteUser();																								
						plist.setProperty("RemoteUser", v==null ? "" : v );
		 		
						plist.setProperty("Browser",browser);						
						plist.setProperty("rss",moniker);
						plist.setProperty("format",format);	
						// "item" is always present in the record, empty when the request gave
						// none.
						if (plist.getProperty("item",null) == null)
							plist.setProperty("item","");										
							r.setProperties(plist);
															
						// Database settings come from init; the JMS settings follow, with the
						// queue or topic name blanked if init could not validate it.
						r.setDriver(driver);
						r.setURI(uri);
						r.setTable(table);
						r.setUserid(user);
						r.setPassword(password);
						r.setEvent(evt);										
						r.setTime(System.currentTimeMillis());										
									
						// JMS
						r.setJMSQueue(jms_queue);
						r.setJMSFactory(jms_factory);
						r.setJMSTopic(jms_topic);
						r.setJMSUri(jms_uri);
						r.setJndiContext(jndi_context);
						r.setJMSUser(jms_user);
						r.setJMSPassword(jms_password);
												
						// Column signature from the parameter names
						r.setColumnSignature(sb.toString());														
						
						// Add
						DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
						// The record is handed to the collection thread obtained with the current
						// debug flag.
						dt.addRecord(r);																
			}																											 		
		}
		catch (Exception e) {
			
			// Also reached when logging fails after the feed has been copied; a held connection is
			// released, and the ServletException carries only the message text.
			if (debug)	
				e.printStackTrace();
												
			// Release the connection
			if (besIface != null) {	
				try {				
					if (server != null) {									
						CachedConnection.getCachedConnection(server).releaseConnection();								
					}
					besIface = null;					
				}catch (Exception ie) {
					ie.printStackTrace();
				}
				
			}						
					
			throw new ServletException(e.getMessage());
		}
	}
	
	/**
	 * Reads the servlet settings into the static fields. proxy_list stays null unless "proxy_list"
	 * is non-blank, and null makes doGet serve feeds directly.
	 */
	public void init() {
		driver =  getServletConfig().getInitParameter("driver");
		uri =  getServletConfig().getInitParameter("uri");
		user = getServletConfig().getInitParameter("user");
		password =  getServletConfig().getInitParameter("password");		
		link_driver =  getServletConfig().getInitParameter("link_driver");
		link_uri =  getServletConfig().getInitParameter("link_uri");
		link_user = getServletConfig().getInitParameter("link_user");
		link_password =  getServletConfig().getInitParameter("link_password");		
		link_table =  getServletConfig().getInitParameter("link_table");		
		
		// Failover and LB via comma list
		String pl = getServletConfig().getInitParameter("proxy_list");	
		if (pl != null && pl.trim().length() > 0) {
			
			// Get the values
			String [] pa = pl.split(",");
			proxy_list = new Vector();
			for (int i = 0; i<pa.length; i++) {
				proxy_list.add(pa[i].trim());
			}
		}							
		
		error_page = getServletConfig().getInitParameter("error_page");		
		jms_queue = getServletConfig().getInitParameter("jmsqueue");
	 	jms_factory = getServletConfig().getInitParameter("jmsfactory");
		jms_topic =  getServletConfig().getInitParameter("jmstopic");
		jms_uri =  getServletConfig().getInitParameter("jmsuri");
		jndi_context = getServletConfig().getInitParameter("jndicontext");
		jms_user = getServletConfig().getInitParameter("jmsuser");				
		jms_password =  getServletConfig().getInitParameter("jmspassword");				
		
		// Debug mode
		String debug_str = getServletConfig().getInitParameter("debug");
		// Any value other than "false", including an empty one, enables debug.
		if (debug_str != null && !debug_str.equalsIgnoreCase("false")) {
			debug = true;
        }
        else		
			debug = false;
			
		// Try out the queue
		try {
			// A failed validation, or JMS classes missing at runtime, blanks the queue name
			// instead of failing init; the topic below is handled the same way.
			ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue,jms_user,jms_password);
		}catch (Exception qe) {
			jms_queue = "";
		}
		catch (NoClassDefFoundError nf) {
			jms_queue = "";		
		}

		// Try out the topic		
		try {
			ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic,jms_user,jms_password);
		}catch (Exception te) {
			jms_topic = "";
		}		catch (NoClassDefFoundError nf) {
			jms_topic = "";		
		}
	}	
}
