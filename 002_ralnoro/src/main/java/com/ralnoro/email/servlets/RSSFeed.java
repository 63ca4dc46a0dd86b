/*
 * Serves one RSS feed chosen by an "id" parameter of the form "<number>:<name>". The number is
 * looked up through TextLinkManager and decoded by SecurityUtils into a server address. The
 * request is then either forwarded round-robin to a configured proxy, failing over to the others,
 * or answered from a pooled BulkEmailServer connection. After a direct answer whose feed
 * definition names a response table, the leftover request parameters and client details are queued
 * as a BulkEmailResponseRecord on the data collection thread. Settings are read in init into
 * static fields that every request shares.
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

public class RSSFeed extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Event name stamped on each response record built in doGet.
	 */
	public String getEvent() { return "rssreq"; }
	public String getContentSuffix() { return ";nop"; }
	
	/**
	 * Database settings copied unchanged into every response record.
	 */
	private static String driver = null;
	private static String uri = null;
	private static String user = null;
	private static String password = null;
	
	/**
	 * Settings passed to TextLinkManager, which maps the numeric part of the id to a server link.
	 */
	private static String link_driver = null;
	private static String link_uri = null;
	private static String link_user = null;
	private static String link_password = null;
	private static String link_table = null;
	/**
	 * Proxy base URLs from init. When null, doGet skips proxying and serves the feed itself.
	 */
	private static Vector proxy_list = null;
	/**
	 * Shared request counter that picks the first proxy to try. It is reset to 0 once it passes
	 * 10000.
	 */
	private static long proxy_c = 0;
	
	/**
	 * JMS settings copied into each record. init blanks the queue or topic to "" when its
	 * validation fails.
	 */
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
	 * POST requests are handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		doGet(request,response);
	}
	public void doGet(HttpServletRequest request,
						HttpServletResponse response)
	throws IOException, ServletException
	{		
		try {
			// This can only switch debug on, never off. Any failure reaching the collection thread
			// is ignored.
			if (!debug) debug = ServletUtils.getCollectionThread().getDebug();
		} catch (Exception x) {}
				
		CachedConnection cachedConnection = null;
		BulkEmailServer besIface = null;
		
		String server = null;
		String moniker = "";
		String remoteIP = request.getRemoteAddr();
		if (remoteIP == null) remoteIP = "";

		try {
			String browser = null;
			try {
				browser = request.getHeader("user-agent");
			} catch (Exception ex) {}
			if (browser == null) browser = "";
			String id = request.getParameter("id");
			String format = request.getParameter("f");
			String cached = request.getParameter("cached");
			// A missing "cached" means the cached feed is served. Only a value other than "true"
			// asks for a fresh feed.
			if (cached == null) cached = "true";
			if (format == null) format = "rss";
			
			if (id == null) {
				this.doErrorPage("_null_", response);
				return;
			}

			// For example, "12:news" gives server "12" and moniker "Rss_news". Any parts after the
			// second are ignored, and a missing colon goes to the error page.
			String[] parts = id.split(":");
			if (parts.length < 2) {
				this.doErrorPage(URLEncoder.encode(id,"UTF-8"), response);
				return;
			}
			server = parts[0];
			moniker = "Rss_" + parts[1];
			
			long sid;
			try {
				// A non-numeric server part also goes to the error page, with the id URL-encoded.
				sid = Long.parseLong(server);
			} catch (NumberFormatException nfe) {
				this.doErrorPage(URLEncoder.encode(id,"UTF-8"), response);
				return;
			}
			TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table,link_driver,link_uri,
					link_user,link_password,debug);
			// server switches from the numeric key to the stored link, which is then decoded.
			server = manager.getLink(sid);
			server = SecurityUtils.decodePassword(server);
			
			if (proxy_list != null) {
				// Round-robin: with 3 proxies and a counter of 7, proxy 1 is tried first.
				long sp = (proxy_c % proxy_list.size());
				proxy_c++;
				if (proxy_c > 10000) proxy_c = 0;
				
				try {
					doProxyGet(server,sp,request,response);
					return;
				} catch (Exception ff) {
					ff.printStackTrace();
					System.out.println("RSS PROXY: 1st level proxy failure on " + proxy_list.get((int)sp).toString());
					// Once output has been committed to the client, no other proxy can be tried.
					// Otherwise resetBuffer drops partial output before failover.
					if (response.isCommitted()) throw new ServletException(ff);
					response.resetBuffer();
					int n = 0;
					// Tries every other proxy in list order, skipping the one that just failed.
					// The first one that succeeds ends the request.
					for (n=0; n < proxy_list.size();n++)
						if (n != sp) try {
							System.out.println("RSS PROXY: Attempting fail over on " + proxy_list.get(n).toString());
							doProxyGet(server,n,request,response);
							return;
						} catch (Exception gg) {
							gg.printStackTrace();
							if (response.isCommitted()) throw new ServletException(gg);
							response.resetBuffer();
						}
					System.out.println("RSS PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
					// Every proxy failed, so the first failure is reported.
					throw new ServletException(ff);
				}
				
			}
			
			// Direct path, used only when no proxy list is configured.
			cachedConnection = CachedConnection.getCachedConnection(server);
			besIface = cachedConnection.getConnection();

			InputStream is = null;
			BulkEmailServerRemoteStream feedStream = null;
			try {
				if (cached != null && cached.equalsIgnoreCase("true"))
					feedStream = besIface.getCachedRssFeed(moniker,format);
				else
					feedStream = besIface.getRssFeed(moniker,format);
				is = new BulkEmailServerStreamAdapter(feedStream);
				response.setContentType("application/xml");
				BulkEmailUtils.copyStream(is,response.getOutputStream());
				// The connection is released right after the feed is copied. Setting it to null
				// stops the outer catch from releasing it again.
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
				}
			} catch (Exception te) {				
				/*
				 * Assemble a hefty error message
				 */
				System.out.println("RSS FAILURE URL: " + 
						request.getRequestURL() + "?" +
						request.getQueryString());
				if ( (te.getMessage() != null) ) {
						System.out.println("RSS ERROR: " +te.getMessage());
				}
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
				// The real error is only logged. The client gets the text stored under
				// "PublicationFailure.txt", which the outer catch wraps in a ServletException.
				throw new Exception(ServletUtils.getProperties().getProperty("PublicationFailure.txt"));
			}
			
			Properties plist = new Properties();
			RssFeedDefinition fd = besIface.getRssFeedDefinition(moniker);
			String table = fd.getResponseTable();
			String evt = getEvent();
			
			if (debug) System.out.println("RSS: Invocation");
			
			// f, id and cached are dropped. RemoteIPAddress and UserAgent replace the client IP
			// and browser; doProxyGet adds these when posting through a proxy. Every other name is
			// recorded, and the names are joined without a separator, so a and b give the
			// signature "ab" in enumeration order.
			Enumeration e = request.getParameterNames();
			StringBuffer sb = new StringBuffer();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				String value = request.getParameter(name);
				if (name.equalsIgnoreCase("f")) continue;
				if (name.equalsIgnoreCase("id")) continue;
				if (name.equalsIgnoreCase("cached")) continue;
				if (name.equalsIgnoreCase("RemoteIPAddress")) {
					remoteIP = value;
					continue;
				}
				if (name.equalsIgnoreCase("UserAgent")) {
					browser = value;
					continue;
				}

				plist.setProperty(name,value);
				sb.append(name);
			}

			// Feeds without a response table are served but not recorded.
			if ((table == null) || (table.equals(""))) return; 

			if (debug) System.out.println("RSS: Table for response: " + table);
			if (debug) System.out.println("RSS: Event is " + getEvent());

			
			BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();

			String v = remoteIP;
			plist.setProperty("RemoteIPAddress",(v == null) ? "" : v);
			v = request.getRemoteHost();
			plist.setProperty("RemoteHost",(v == null) ? "" : v);
			v = request.getRemoteUser();
			plist.setProperty("RemoteUser",(v == null) ? "" : v);
			plist.setProperty("Browser",browser);
						
			plist.setProperty("rss",moniker);
			plist.setProperty("format",format);
			// item defaults to "" when the request did not supply it.
			if (plist.getProperty("item",null) == null) plist.setProperty("item","");
			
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

			// The record is handed to the collection thread, which stores it asynchronously from
			// this request.
			DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
				
			dt.addRecord(r);
			
		} catch (Exception e) { 
				// Releases the connection only if an earlier step has not already done so, then
				// rethrows with just the message.
				if (debug) e.printStackTrace();
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
				throw new ServletException(e.getMessage());
		}
	}
	/**
	 * Runs per servlet instance but writes static fields, so the last instance initialised sets
	 * them for all.
	 */
	public void init() {
		driver = getServletConfig().getInitParameter("driver");
		uri = getServletConfig().getInitParameter("uri");
		user = getServletConfig().getInitParameter("user");
		password = getServletConfig().getInitParameter("password");

		link_driver = getServletConfig().getInitParameter("link_driver");
		link_uri = getServletConfig().getInitParameter("link_uri");
		link_user = getServletConfig().getInitParameter("link_user");
		link_password = getServletConfig().getInitParameter("link_password");
		link_table = getServletConfig().getInitParameter("link_table");
		
		String pl = getServletConfig().getInitParameter("proxy_list");
		// For example, "a, b" gives two entries, "a" and "b". doProxyGet appends its path directly
		// to each entry.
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
		
		String debug_str = getServletConfig().getInitParameter("debug");
		// Any value other than a missing one or "false" turns debug on.
		if ((debug_str == null) || (debug_str.equalsIgnoreCase("false")))
			debug = false;
		else
			debug = true;
		
		// If JMS validation fails, or the JMS classes are absent, the name is blanked to "" rather
		// than failing init.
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
	 * With no error page configured, sends a 500. Otherwise it appends "?id=" and the id. A URL
	 * containing "#" is sent in a Refresh header instead of a redirect.
	 */
	private void doErrorPage(String id, HttpServletResponse response)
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
	 * Forwards the original query string to the chosen proxy's "rss" endpoint with client=true
	 * added. Unless "post" is something other than "true", it adds the client IP, user agent and
	 * proxied=true. It then POSTs the text after "?" to the base URL; otherwise it does a plain
	 * GET. The proxy's body is copied to the client as XML.
	 */
	private void doProxyGet(String server, long sp,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception
	{
		String post = request.getParameter("post");
		if (post == null) post = "true";
		String browser = null;
		try {
			browser = request.getHeader("user-agent");
		} catch (Exception ex) {}
		if (browser == null) browser = "";
		
		String purl = proxy_list.get( (int)sp).toString();
		purl += "rss?" + request.getQueryString() + "&client=true";
		if (debug) {
			System.out.println("RSS: Proxy URL is " + purl);
		}

		InputStream rs = null;
		
		if (post.equalsIgnoreCase("true")) {
			purl += "&RemoteIPAddress=" + URLEncoder.encode(request.getRemoteAddr(),"UTF-8");
			purl += "&UserAgent=" + URLEncoder.encode(browser,"UTF-8");
			purl += "&proxied=true";
			String[] parts = purl.split("\\?");
			if (debug) {
				System.out.println("NOTE: Posting the proxy URL");
				System.out.println("NOTE: Base Proxy URL - " + parts[0]);
				System.out.println("NOTE: Proxy Parameters - " + parts[1]);
			}
			rs = BulkEmailUtils.postThis(parts[0], parts[1]);
		} else {
			URL url = new URL(purl);
			rs = url.openStream();
		}
		response.setContentType("application/xml");
		BulkEmailUtils.copyStream(rs,response.getOutputStream());
	}
}
