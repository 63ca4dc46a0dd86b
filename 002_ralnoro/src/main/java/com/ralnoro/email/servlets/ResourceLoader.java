package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceLoader extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static String link_driver = null;

	private static String link_uri = null;

	private static String link_user = null;

	private static String link_password = null;

	private static String link_table = null;

	private static Vector proxy_list = null;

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

	/* doGet()
	 * Looks up the server for the given id in the link table, forwards the request to a
	 * configured proxy when there is a proxy list, otherwise uses an RMI callback to the
	 * BulkEmailServer to stream the resource to the browser (or redirect when the resource
	 * is a link). Resources that are not WebEnabled are refused, and failures go to the
	 * configurable error page.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		//
		// Go Get the Debug Property
		//

		try {
			if (!debug) {
				debug = ServletUtils.getCollectionThread().getDebug();
			}
		} catch (Exception e) {
		}
		Properties rawlist = null;

		//
		// Local variables.
		//

		CachedConnection cachedConnection = null;
		BulkEmailServer besIface = null;
		String resPath = null;
		String server = null;

		try {
			//
			// Make sure we catch ALL the characters.
			//
			//
			request.setCharacterEncoding("UTF-8");
			//
			// Parse the raw query string for debug output.
			//
			rawlist = ServletUtils.parseProperties(request.getQueryString());
			if (debug) {
				System.out.println("** QUERY STRING**");
				System.out.println(request.getQueryString());
				System.out.println("** RAW VALUES ***");
				rawlist.list(System.out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			//
			// Get User Agent
			//
			String browser = null;
			try {
				browser = request.getHeader("user-agent");
			} catch (Exception e) {
			}
			if (browser == null) {
				browser = "";
			}
			//
			// Get SID
			//
			String id = request.getParameter("id");
			long sid = Long.parseLong(id);
			//
			// Ok here is where we do the link table look up
			//
			TextLinkManager manager = TextLinkManager.getTextLinkManager(
					link_table, link_driver, link_uri, link_user,
					link_password, debug);
			server = manager.getLink(sid);
			server = SecurityUtils.decodePassword(server);
			//
			// Next we check to see if there is a proxy list request.
			//
			if (proxy_list != null) {
				//
				// Pick a proxy server using counter "c"
				//
				long sp = proxy_c % proxy_list.size();
				//
				// Increment 'c'
				//
				proxy_c += 1;
				//
				// Reset proxy 'c' every 10 thousand servlet requests
				//
				if (proxy_c > 10000) {
					proxy_c = 0;
				}
				//
				// Now try the URL proxy call
				//
				try {
					//
					// Try doing the proxy get here
					//
					doProxyGet(server, sp, request, response);
					return;
				} catch (Exception pf1) {
					pf1.printStackTrace();
					System.out
							.println("RESOURCE LOADER PROXY: 1st level proxy failure on "
									+ proxy_list.get((int) sp).toString());
					//
					// Fall over to the rest of the list here.
					//
					for (int i = 0; i < proxy_list.size() && !response.isCommitted(); i++) {
						try {
							System.out
									.println("RESOURCE LOADER PROXY: Attempting fail over on "
											+ proxy_list.get(i).toString());
							response.resetBuffer();
							doProxyGet(server, i, request, response);
							return;
						} catch (Exception pf2) {
							pf2.printStackTrace();
						}
					}
					//
					// Ok nobody is listening, give up with an exception.
					//
					System.out
							.println("RESOURCE LOADER PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
					throw new ServletException(pf1);
				}
			}
			cachedConnection = CachedConnection.getCachedConnection(server);
			besIface = cachedConnection.getConnection();
			//
			// First step was the call to RMI now let's grab the path!
			//
			resPath = request.getParameter("p");
			resPath = java.net.URLDecoder.decode(resPath, "UTF-8");
			//
			// Now get the resource file description from the server.
			//
			RemoteFile rf = besIface.getResourceFile(resPath);
			//
			// Refuse resources that are not web enabled.
			//
			if (!rf.getProperties().getProperty("WebEnabled").equalsIgnoreCase(
					"true")) {
				//
				// Boot this connection at first opportunity.
				//
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
				System.out.println("DENY URL: " + request.getRequestURL()
						+ "?" + request.getQueryString());
				throw new ServletException(ServletUtils.getProperties()
						.getProperty("NotWebEnabled2.txt"));
			}
			//
			// Alright so we seem to be legal, well so far, so good.
			// The BulkEmailServerStreamAdapter makes the RMI call back look
			// just like a java.io.InputStream.
			//
			try {
				BulkEmailServerRemoteStream rs = besIface.getServerStream(rf
						.getUrl());
				if (!rf.getType().equalsIgnoreCase("link")) {
					response.setContentType(rf.getMimeType());
					InputStream is = new BulkEmailServerStreamAdapter(rs);
					//
					// Okay let's check for text/* documents with particular
					// encodings if necessary.
					//
					if (rf.getMimeType().indexOf("text") != -1) {
						String cs = rf.getProperties().getProperty(
								"TextEncoding", null);
						if (cs != null) {
							response.setContentType(rf.getMimeType()
									+ ";charset=" + cs);
						}
					}
					//
					//
					BulkEmailUtils.copyStream(is, response.getOutputStream());
				} else {
					InputStream is = new BulkEmailServerStreamAdapter(rs);
					String l = BulkEmailUtils.getStreamString(is, "UTF-8");
					//
					// Publish the raw link as a refresh header re-direct.
					//
					response.setHeader("Refresh", "0; URL=" + l);
				}
				//
				// Release connection, if it failed we pass out via exception
				// mechanisms.
				//
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
			} catch (Exception te) {
				System.out.println("RESOURCE FAILURE URL: "
						+ request.getRequestURL() + "?"
						+ request.getQueryString());
				if (te.getMessage() != null) {
					System.out.println("RESOURCE ERROR: " + te.getMessage());
				}
				//
				// Release this connection.
				//
				if (cachedConnection != null) {
					cachedConnection.releaseConnection();
					cachedConnection = null;
					besIface = null;
				}
				//
				// Report a publication failure.
				//
				throw new Exception(ServletUtils.getProperties().getProperty(
						"PublicationFailure.txt"));
			}
		} catch (Exception e) {
			//
			// Got an exception, debug as necessary
			//
			if (debug) {
				e.printStackTrace();
			}
			if (cachedConnection != null) {
				cachedConnection.releaseConnection();
				cachedConnection = null;
				besIface = null;
			}
			//
			// Let's try the error page configuration feature, where at we
			// re-direct to an alternate site..which can be configurable
			//
			if (error_page == null || error_page.trim().length() == 0) {
				//
				// No error page configured
				//
				throw new ServletException(e.getMessage());
			}
			try {
				doErrorPage(resPath, response);
			} catch (Exception e2) {
				throw new ServletException(e2.getMessage());
			}
		}
	}

	/* init()
	 * Reads the link table, proxy list, error page, JMS and debug settings from the
	 * servlet init parameters, and blanks the JMS queue/topic when they cannot be validated.
	 */
	public void init() {
		link_driver = getServletConfig().getInitParameter("link_driver");
		link_uri = getServletConfig().getInitParameter("link_uri");
		link_user = getServletConfig().getInitParameter("link_user");
		link_password = getServletConfig().getInitParameter("link_password");
		link_table = getServletConfig().getInitParameter("link_table");
		//
		// List of redundant proxy systems
		//
		String pl = getServletConfig().getInitParameter("proxy_list");
		if (pl != null && pl.trim().length() > 0) {
			String[] pa = pl.split(",");
			proxy_list = new Vector();
			for (int i = 0; i < pa.length; i++) {
				proxy_list.add(pa[i].trim());
			}
		}
		//
		// What is the configurable error page.
		//
		error_page = getServletConfig().getInitParameter("error_page");
		jms_queue = getServletConfig().getInitParameter("jmsqueue");
		jms_factory = getServletConfig().getInitParameter("jmsfactory");
		jms_topic = getServletConfig().getInitParameter("jmstopic");
		jms_uri = getServletConfig().getInitParameter("jmsuri");
		jndi_context = getServletConfig().getInitParameter("jndicontext");
		jms_user = getServletConfig().getInitParameter("jmsuser");
		jms_password = getServletConfig().getInitParameter("jmspassword");
		String debug_str = getServletConfig().getInitParameter("debug");
		if (debug_str != null && !debug_str.equalsIgnoreCase("false")) {
			debug = true;
		} else {
			debug = false;
		}
		//
		// Void Java messaging if it is not around
		//
		try {
			ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri,
					jms_factory, jms_queue, jms_user, jms_password);
		} catch (Exception qe) {
			jms_queue = "";
		} catch (java.lang.NoClassDefFoundError nf) {
			jms_queue = "";
		}
		try {
			ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory,
					jms_topic, jms_user, jms_password);
		} catch (Exception te) {
			jms_topic = "";
		} catch (java.lang.NoClassDefFoundError nf) {
			jms_topic = "";
		}
	}

	/* getXML()
	 * XML dump of the request parameters as merge data, using upper case tags plus a
	 * double URL encoded _URL tag for each value.
	 */
	public String getXML(HttpServletRequest request) {
		//
		// Simple table scan data dump
		//
		Enumeration e = request.getParameterNames();
		StringWriter out = new StringWriter();
		out.write("<TABLE>\n");
		out.write("<MERGEDATA>\n");
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			String v = request.getParameter(k);
			v = v.trim();
			k = k.toUpperCase();
			out.write("<" + k + ">");
			out.write(BulkEmailUtils.escape(v));
			out.write("</" + k + ">" + "\n");
			out.write("<" + k + "_URL>" + "\n");
			//
			// Two URL encodings here, (Or at least two URL decodings over
			// there)
			//
			try {
				out.write(URLEncoder.encode(URLEncoder.encode(v, "UTF-8"),
						"UTF-8"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			out.write("</" + k + "_URL>" + "\n");

		}
		out.write("</MERGEDATA>\n");
		out.write("</TABLE>\n");
		return out.toString();
	}

	/* doErrorPage()
	 * What to do if an error occurs with the resource loader, this tool now supports
	 * 2 modes. 1) re-direct and 2) refresh, refresh is needed if the page trys to inject
	 * content into a IFRAME and defaults to refresh if a # is found in the URL (assumes
	 * you are using Target=_self) otherwise just redirect.
	 */
	private void doErrorPage(String id, HttpServletResponse response)
			throws Exception {
		if (error_page == null || error_page.trim().length() == 0) {
			//
			// No error page configured.
			//
			response.sendError(500, "No content found");
		} else {
			//
			// We have an error page!
			//
			String custom_error_page = error_page + "?id="
					+ (id == null ? "" : URLEncoder.encode(id, "UTF-8"));
			if (custom_error_page.indexOf("#") > -1) {
				response.setHeader("Refresh", "0; URL=" + custom_error_page);
			} else {
				response.sendRedirect(custom_error_page);
			}
			if (debug) {
				System.out.println("ERROR PAGE REDIRECT --> "
						+ custom_error_page);
			}
		}
	}

	private void doProxyGet(String server, long sp,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String purl = proxy_list.get((int) sp).toString();
		//
		// Specify the client tag, this is not user specified.
		//
		purl = purl + "res?" + request.getQueryString()+"&client=true";
		if (debug) {
			System.out.println("RESOURCE LOADER: Proxy URL is " + purl);
		}
		URL url = new URL(purl);
		URLConnection c = url.openConnection();
		response.setContentType(c.getContentType());
		//
		// Just push it down the stream.
		//
		BulkEmailUtils.copyStream(c.getInputStream(), response.getOutputStream());
	}
}
