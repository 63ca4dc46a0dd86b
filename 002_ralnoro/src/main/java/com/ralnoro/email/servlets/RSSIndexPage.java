/*
 * Serves the feed index page for a numeric "id". The id is resolved to a server link through
 * TextLinkManager and SecurityUtils. The page is fetched either through a round-robin proxy list
 * with failover or, if no proxies are set, from a pooled BulkEmailServer connection using the
 * request's locale. Any failure releases the connection and redirects to the configured error
 * page, or raises a ServletException when none is set. Settings are read in init into static
 * fields shared by every request.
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
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RSSIndexPage extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static String link_driver = null;
	private static String link_uri = null;
	private static String link_user = null;
	private static String link_password = null;
	private static String link_table = null;
	/**
	 * Proxy base URLs. When null, doGet fetches the page directly.
	 */
	private static Vector proxy_list = null;
	/**
	 * Shared counter choosing the first proxy. It is reset to 0 once it passes 10000.
	 */
	private static long proxy_c = 0;
	
	private static String jms_queue = null;
	private static String jms_factory = null;
	private static String jms_topic = null;
	private static String jms_uri = null;
	private static String jndi_context = null;
	private static String jms_user = null;
	private static String jms_password = null;
	
	/**
	 * Redirect target for failures. When it is missing or blank, doGet throws instead.
	 */
	private static String error_page = null;
	
	private static boolean debug = false;

	public void doGet(HttpServletRequest request,
						HttpServletResponse response)
	throws IOException, ServletException
	{		
		try {
			// Can only switch debug on. Errors are ignored.
			if (!debug) debug = ServletUtils.getCollectionThread().getDebug();
		} catch (Exception x) {}
		
		Properties rawlist = null; 
		CachedConnection cachedConnection = null;
		BulkEmailServer besIface = null;
		
		String resPath = null;
		String server = null;
		
		try {
			// The encoding is set before the query string is parsed. A parse failure is printed
			// and does not stop the request.
			request.setCharacterEncoding("UTF-8");
			rawlist = ServletUtils.parseProperties(request.getQueryString());
			if (debug) {
				System.out.println("** QUERY STRING**");
				System.out.println(request.getQueryString());
				System.out.println("** RAW VALUES ***");
				rawlist.list(System.out);
			}
		} catch (Exception qe) {
			qe.printStackTrace();
		}
		try {
			String browser = null;
			try {
				browser = request.getHeader("user-agent");
			} catch (Exception ex) {}
			if (browser == null) browser = "";
			
			String id = request.getParameter("id");
			// The raw id is kept before parsing, so a non-numeric or missing id still reaches the
			// error page. A missing id gives "?id=null".
			resPath = id;
			long sid = Long.parseLong(id);
			String cached = request.getParameter("cached");
			if (cached == null) cached = "true";

			TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table,link_driver,link_uri,
					link_user,link_password,debug);
			server = manager.getLink(sid);
			server = SecurityUtils.decodePassword(server);
			
			if (proxy_list != null) {
				// With 4 proxies and a counter of 9, proxy 1 is tried first.
				long sp = (proxy_c % proxy_list.size());
				proxy_c++;
				if (proxy_c > 10000) proxy_c = 0;
				
				try {
					doProxyGet(server,sp,request,response);
					return;
				} catch (Exception ff) {
					ff.printStackTrace();
					System.out.println("RRSS INDEX PROXY: 1st level proxy failure on " + proxy_list.get((int)sp).toString());
					// After a commit the response cannot be retried. Otherwise the buffer is
					// cleared before the next proxy is tried.
					if (response.isCommitted()) throw new ServletException(ff);
					response.resetBuffer();
					int n = 0;
					// Tries each other proxy in order. The first success returns.
					for (n=0; n < proxy_list.size();n++)
						if (n != sp) try {
							System.out.println("RSS INDEX PROXY: Attempting fail over on " + proxy_list.get(n).toString());
							doProxyGet(server,n,request,response);
							return;
						} catch (Exception gg) {
							gg.printStackTrace();
							if (response.isCommitted()) throw new ServletException(gg);
							response.resetBuffer();
						}
					System.out.println("RSS INDEX PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
					throw new ServletException(ff);
				}
			}
			
			cachedConnection = CachedConnection.getCachedConnection(server);
			besIface = cachedConnection.getConnection();
			try {
				BulkEmailServerRemoteStream rs = null;
				// Unless "cached" is something other than "true", the cached index page is used.
				// Both calls get the request locale and null as the second argument.
				if (cached != null && cached.equalsIgnoreCase("true"))
					rs = besIface.getCachedFeedIndexPage(request.getLocale(),null);
				else
					rs = besIface.getFeedIndexPage(request.getLocale(),null);
				response.setContentType("text/html;charset=utf-8");
				InputStream is = new BulkEmailServerStreamAdapter(rs);
				BulkEmailUtils.copyStream(is,response.getOutputStream());
				// Released here so the catch blocks below do not release it twice.
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
			} catch (Exception te) {				
				/*
				 * Assemble a hefty error message
				 */
				System.out.println("RSS INDEX FAILURE URL: " + 
						request.getRequestURL() + "?" +
						request.getQueryString());
				if ( (te.getMessage() != null) ) {
						System.out.println("RSS INDEX ERROR: " +te.getMessage());
				}
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
				// The client gets the "PublicationFailure.txt" text instead of the real cause,
				// which is only logged.
				throw new Exception(ServletUtils.getProperties().getProperty("PublicationFailure.txt"));
			}
			
		} catch (Exception e) { 
				if (debug) e.printStackTrace();
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}				
				// With no error page, the failure becomes a ServletException. Otherwise the client
				// is redirected, and a failed redirect is also wrapped.
				if ((error_page == null) || (error_page.trim().length() == 0)) {
					throw new ServletException(e.getMessage());
				}
				try {
					doErrorPage(resPath,response);
				} catch (Exception f) {
					throw new ServletException(f.getMessage());
				}
		}

	}

	public void init() {
		link_driver = getServletConfig().getInitParameter("link_driver");
		link_uri = getServletConfig().getInitParameter("link_uri");
		link_user = getServletConfig().getInitParameter("link_user");
		link_password = getServletConfig().getInitParameter("link_password");
		link_table = getServletConfig().getInitParameter("link_table");
		
		// Comma-separated and trimmed. doProxyGet appends "feeds?" directly to each entry.
		String pl = getServletConfig().getInitParameter("proxy_list");
		if ( (pl != null) && (pl.trim().length() > 0))
		{
			String[] pa = pl.split(",");
			proxy_list = new Vector();
			for (int i=0; i < pa.length; i++)
				proxy_list.add(pa[i].trim());
		}

		error_page = getServletConfig().getInitParameter("error_page");

		jms_queue = getServletConfig().getInitParameter("jmsqueue");
		jms_factory = getServletConfig().getInitParameter("jmsfactory");
		jms_topic = getServletConfig().getInitParameter("jmstopic");
		jms_uri = getServletConfig().getInitParameter("jmsuri");
		jndi_context = getServletConfig().getInitParameter("jndicontext");
		jms_user = getServletConfig().getInitParameter("jmsuser");
		jms_password = getServletConfig().getInitParameter("jmspassword");
		
		// Any value other than a missing one or "false" enables debug.
		String debug_str = getServletConfig().getInitParameter("debug");
		if ((debug_str == null) || (debug_str.equalsIgnoreCase("false")))
			debug = false;
		else
			debug = true;
		
		// A failed validation or missing JMS classes blanks the name instead of failing init.
		try {
			ServletJMSUtils.validateJMSQueue(jndi_context,jms_uri,jms_factory,jms_queue,jms_user,jms_password);
		} catch (Exception qe) {
			jms_queue = "";
		} catch (java.lang.NoClassDefFoundError nf) {
			jms_queue = "";
		}
		try {
			ServletJMSUtils.validateJMSTopic(jndi_context,jms_uri,jms_factory,jms_topic,jms_user,jms_password);
		} catch (Exception te) {
			jms_topic = "";
		} catch (java.lang.NoClassDefFoundError nf) {
			jms_topic = "";
		}
	}
	/**
	 * Appends "?id=" and the id to the error page. A URL containing "#" goes in a Refresh header
	 * instead of a redirect.
	 */
	private void doErrorPage(String id,
		HttpServletResponse response)
	throws Exception {
		if ((error_page == null) || (error_page.trim().length() == 0)) {
			response.sendError(500,"No content found");
			return;
		}
				
		String custom_error_page = error_page + "?id=" + id;
		if (custom_error_page.indexOf("#") > -1)
			response.setHeader("Refresh","0; URL=" + custom_error_page);
		else 
			response.sendRedirect(custom_error_page);
		if (debug)
			System.out.println("ERROR PAGE REDIRECT --> " + custom_error_page);
	}
	
	/**
	 * Plain GET to the proxy's "feeds" endpoint with the original query string. The proxy's
	 * content type and body are passed through unchanged.
	 */
	private void doProxyGet(String server, long sp,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception
	{
		String purl = proxy_list.get( (int)sp).toString();
		purl += "feeds?" + request.getQueryString();
		if (debug) {
			System.out.println("RSS INDEX LOADER: Proxy URL is " + purl);
		}
		
		URL url = new URL(purl);
		URLConnection c = url.openConnection();
		response.setContentType(c.getContentType());
		BulkEmailUtils.copyStream(c.getInputStream(),response.getOutputStream());
	}
	
}
