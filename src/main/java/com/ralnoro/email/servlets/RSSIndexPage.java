/*
 * Serves the feed index page of one server, chosen by the numeric id parameter. doGet turns the id
 * into a server value through TextLinkManager. It then either relays the request to a configured
 * proxy through doProxyGet, in round robin with failover, or reads the cached or freshly built
 * index page over a cached BulkEmailServer connection. In the direct case the page is streamed as
 * UTF-8 HTML. Failures go to the configured error page when there is one, else to a
 * ServletException. Settings live in static fields filled by init and shared by all instances.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RSSIndexPage extends HttpServlet  {
	
	private static final long serialVersionUID = 1L;
	
	private static String link_driver = null;
	private static String link_uri = null;
	private static String link_user = null;
	private static String link_password = null;
	private static String link_table = null;
	private static Vector proxy_list = null;
	/**
	 * Round-robin counter shared by all requests; doGet sets it back to 0 once it passes 10000.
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
	private static boolean debug = false;
	
	
	/**
	 * Sends a 500 when no error page is set, else redirects with the id appended unencoded; a '#'
	 * anywhere, the id included, selects the client-side Refresh header.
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
			response.setHeader("Refresh","0; URL=" + custom_error_page);
		}
		else {
			response.sendRedirect(custom_error_page);
		}

		if (debug)	
			System.out.println("ERROR PAGE REDIRECT --> " + custom_error_page);
	}	

	/**
	 * Relays the request as a GET to "feeds" under the proxy prefix at index sp, with the raw
	 * query string and the resolved server in "_s_". The proxy's own content type is passed
	 * through, so its answer need not be HTML.
	 */
	private void doProxyGet(String server, long sp,
		    HttpServletRequest request, HttpServletResponse response) throws Exception {
		    	    		    
		    // Form the proxy url		    		    			    		    
		    String purl = proxy_list.get((int)sp).toString();			            
		    purl += "feeds" + "?" + request.getQueryString();
			purl += "&" + "_s_" + "=" + URLEncoder.encode(server, "UTF-8");   
		    
	    	if (debug)	System.out.println("RSS INDEX LOADER: Proxy URL is " + purl);	    
			
		    // Open Connection
		    URL url = new URL(purl);
			URLConnection c = url.openConnection();        		
		
			// Copy over the content 
			response.setContentType(c.getContentType());
			BulkEmailUtils.copyStream(c.getInputStream(),response.getOutputStream());			    
	}
	
	/**
	 * Resolves the server from the id, then serves the index page through the proxies if any are
	 * configured, else directly.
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
										
		Properties rawlist = null;							
		BulkEmailServer besIface = null;	
		String resPath = null;
		String server = null;
		
		try {			
			// Access the raw values
			// with no decoding.
			request.setCharacterEncoding("UTF-8");
			// A parse failure is only printed and the request goes on; the parsed list is printed
			// when debug is on.
			rawlist = ServletUtils.parseProperties(request.getQueryString());
			
			// Debug output
			if (debug) {
				System.out.println("** QUERY STRING**");
				System.out.println(request.getQueryString());
				System.out.println("** RAW VALUES ***");
				rawlist.list(System.out);				
			}
		}	
		catch (Exception e) {
			e.printStackTrace(); // Continue			
		}
		
		try {	
			// Get the users browser, defaulting if we have to
			String browser = null;
			try {
				browser = request.getHeader("user-agent");
			} catch (Exception e){}
			if (browser == null)	browser = "";						

			//
			// Get the server id
			//
			String id = request.getParameter("id");			
			// resPath keeps the id as given, so an id that makes parseLong throw still reaches the
			// error page; e.g. "abc" redirects with id=abc, and a missing id with id=null.
			resPath = id;
			long sid = Long.parseLong(id);	
			
			String cached = request.getParameter("cached");	// Query cached feeds?
			// A missing value selects the cached page; any value other than "true" (any case) asks
			// for a freshly built one.
			if (cached == null)	cached = "true";
			
			// Look up the server
			// in the server table			
			if (server == null) {						
				// server is still null here, so the link table is always consulted and its value
				// decoded by SecurityUtils.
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
		    
		    	// A committed response cannot take another proxy's answer, so only an uncommitted
		    	// one is reset and retried.
		    	if (response.isCommitted()) throw new ServletException(pf1);
		    	response.resetBuffer();
		    	// Failover of proxy
		    	pf1.printStackTrace();
		    	System.out.println("RRSS INDEX PROXY: 1st level proxy failure on " + proxy_list.get((int)sp).toString());
		    	boolean ok = false;
		    	
		    	// Tries each other proxy once, in list order, stopping at the first success; if
		    	// all fail, the first failure is rethrown.
		    	for (int i=0; i < proxy_list.size(); i++) {
		    		if (i == sp) continue;
		    		try {
		    			System.out.println("RSS INDEX PROXY: Attempting fail over on " + proxy_list.get(i).toString());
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
		    		System.out.println("RSS INDEX PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
		    		throw new ServletException(pf1);
		    	}
		    	else return;					
	    	}
		}
		
			// Use a cached connection
			besIface = CachedConnection.getCachedConnection(server).getConnection();
						
			// Determine if we have to reconnect or not
			boolean done = false;
			int tryCount = 0;			
						
			// tryCount starts at 0 and must stay below 1, so the body runs at most once.
			while (!done && tryCount < 1) {
			
				tryCount++;			
			
				try {
					
					BulkEmailServerRemoteStream rs;
					if (cached == null || !cached.equalsIgnoreCase("true"))
						rs = besIface.getFeedIndexPage(request.getLocale(), null);
					else
						// Query cached feeds
						rs = besIface.getCachedFeedIndexPage(request.getLocale(), null);
						
					// Output the response
					response.setContentType("text/html;charset=utf-8");
					InputStream is = new BulkEmailServerStreamAdapter(rs);
						
						// Copy content
					BulkEmailUtils.copyStream(is,response.getOutputStream());	
					
					// Release the connection
					if (besIface != null) {	
						// The connection goes back to the cache right after copying; besIface is
						// cleared so the outer catch does not release it again.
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
					System.out.println("RSS INDEX FAILURE URL: " + request.getRequestURL() + "?" + request.getQueryString());			
					
					// Debug message
					if (te.getMessage() != null)
						System.out.println("RSS INDEX ERROR: " + te.getMessage());	
						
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
				
			// Releases the connection taken in the catch block above; the exception then reaches
			// the outer catch and the error page.
			if (!done) {
				// Releases the connection
				if (server != null) {								
					CachedConnection.getCachedConnection(server).releaseConnection();							
				}	
				
				throw new Exception("Web publication failure, try again later.");
			}				
		}
		catch (Exception e) {
			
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
			
			// Redirect to an error page
			if (error_page != null && error_page.trim().length() != 0) {
				
				try {
					doErrorPage(resPath, response);
					return;			
				}
				catch (Exception e2) {								
					throw new ServletException(e2.getMessage());
				}						
			}					
			else 	
				throw new ServletException(e.getMessage());
		}
	}
	
	/**
	 * Reads the settings into the static fields. The debug flag is on for any value other than
	 * "false", and a JMS queue or topic that fails validation, or whose classes are missing, is
	 * blanked.
	 */
	public void init() {		
		link_driver =  getServletConfig().getInitParameter("link_driver");
		link_uri =  getServletConfig().getInitParameter("link_uri");
		link_user = getServletConfig().getInitParameter("link_user");
		link_password =  getServletConfig().getInitParameter("link_password");		
		link_table =  getServletConfig().getInitParameter("link_table");		
		
		// Failover and LB via comma list
		String pl = getServletConfig().getInitParameter("proxy_list");	
		// An absent or blank list leaves proxy_list null, which makes doGet serve pages directly.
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
		if (debug_str != null && !debug_str.equalsIgnoreCase("false")) {
			debug = true;
        }
        else		
			debug = false;
			
		// Try out the queue
		try {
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
