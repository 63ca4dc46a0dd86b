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

/**
 * This servlet provides access to any file that has been uploaded to the BulkEmailServer
 * by creating a connection to the server, getting the file URL (this also checks
 * to ensure that the uploader is allowing this file to be accessed via the web) and
 * returning the file to the browser.
 */
public class ResourceLoader extends HttpServlet
{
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

	/**
	 * Performs a request for a resource based on a "response id".
	 *
	 * @param request
	 * @param response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException
	{
		try
		{
			if (!debug)
			{
				debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception ex)
		{
			/* ignore errors */
		}

		Properties rawlist = null;
		BulkEmailServer besIface = null;
		String resPath = null;
		String server = null;

		try
		{
			request.setCharacterEncoding("UTF-8");
			rawlist = ServletUtils.parseProperties(request.getQueryString());

			if (debug)
			{
				System.out.println("** QUERY STRING**");
				System.out.println(request.getQueryString());

				System.out.println("** RAW VALUES ***");
				rawlist.list(System.out);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			String browser = null;
			try
			{
				browser = request.getHeader("user-agent");
			}
			catch (Exception e)
			{
				/* ignore */
			}

			if (browser == null)
			{
				browser = "";
			}

			String id = request.getParameter("id");
			long sid = Long.parseLong(id);
			if (server == null)
			{
				TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table, link_driver, link_uri, link_user, link_password, debug);
				server = manager.getLink(sid);
				server = SecurityUtils.decodePassword(server);
			}

			//
			// Are we using REST proxies?
			//
			// If so then pick one from the pool and do the work
			// through it.
			//
			if (proxy_list != null)
			{
				long sp = proxy_c % proxy_list.size();
				proxy_c++;
				if (proxy_c > 10000)
				{
					proxy_c = 0;
				}

				try
				{
					doProxyGet(server, sp, request, response);
					return;
				}
				catch (Exception pf1)
				{
					// there was a failure to connect to the proxy
					pf1.printStackTrace();
					System.out.println("RESOURCE LOADER PROXY: 1st level proxy failure on " + proxy_list.get((int) sp).toString());

					// now failover to remaining proxies
					for (int i = 0; i < proxy_list.size() && !response.isCommitted(); i++)
					{
						try
						{
							System.out.println("RESOURCE LOADER PROXY: Attempting fail over on " + proxy_list.get(i).toString());
							response.resetBuffer();
							doProxyGet(server, i, request, response);
							return;
						}
						catch (Exception pf2)
						{
							pf2.printStackTrace();
						}
					}

					// nobody could take the job
					System.out.println("RESOURCE LOADER PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
					throw new ServletException(pf1);
				}
			}
			else
			{
				besIface = CachedConnection.getCachedConnection(server).getConnection();
				resPath = request.getParameter("p");
				resPath = URLDecoder.decode(resPath, "UTF-8");

				//
				// Get the resource file metadata and check to see if the resource
				// is available on the web or not. If not then deny entry now
				//
				RemoteFile rf = besIface.getResourceFile(resPath);
				if (!rf.getProperties().getProperty("WebEnabled").equalsIgnoreCase("true"))
				{
					if (besIface != null)
					{
						try
						{
							if (server != null)
							{
								CachedConnection.getCachedConnection(server).releaseConnection();
							}
							besIface = null;
						}

						catch (Exception ie)
						{
							ie.printStackTrace();
						}
					}

					System.out.println("DENY URL: " + request.getRequestURL() + "?" + request.getQueryString());
					throw (new ServletException(ServletUtils.getProperties().getProperty("NotWebEnabled2.txt")));
				}
				boolean done = false;
				int tryCount = 0;

				//
				// Fetch the resource stream from the server; on failure the
				// connection is released and a fresh one obtained.
				//
				while (!done && (tryCount < 1) )
				{
					tryCount++;
					try
					{
						BulkEmailServerRemoteStream rs = besIface.getServerStream(rf.getUrl());

						//
						// If the type is link then do automatic redirect...
						//
						if (!rf.getType().equalsIgnoreCase("link"))
						{

							response.setContentType(rf.getMimeType());

							// set the content encoding
							InputStream is = new BulkEmailServerStreamAdapter(rs);
							if (rf.getMimeType().indexOf("text") != -1)
							{
								String cs = rf.getProperties().getProperty("TextEncoding", null);
								if (cs != null)
								{
									response.setContentType(rf.getMimeType() + ";charset=" + cs);
								}
							}

							BulkEmailUtils.copyStream(is, response.getOutputStream());
						}
						else
						{
							InputStream is = new BulkEmailServerStreamAdapter(rs);
							String l = BulkEmailUtils.getStreamString(is, "UTF-8");
							response.setHeader("Refresh", "0; URL=" + l);
						}

						if (besIface != null)
						{
							try
							{
								if (server != null)
								{
									CachedConnection.getCachedConnection(server).releaseConnection();
								}
								besIface = null;
							}
							catch (Exception ie)
							{
								ie.printStackTrace();
							}
						}

						done = true;
					}
					catch (Exception te)
					{
						System.out.println("RESOURCE FAILURE URL: " + request.getRequestURL() + "?" + request.getQueryString());
						if (te.getMessage() != null)
						{
							System.out.println("RESOURCE ERROR: " + te.getMessage());
						}

						if (besIface != null)
						{
							try
							{
								if (server != null)
								{
									CachedConnection.getCachedConnection(server).releaseConnection();
								}
								besIface = null;
							}
							catch (Exception ie)
							{
								if (debug)
								{
									ie.printStackTrace();
								}
							}
						}
						besIface = CachedConnection.getCachedConnection(server).getConnection();
						done = false;
					}
				}

				if (!done)
				{
					if (server != null)
					{
						CachedConnection.getCachedConnection(server).releaseConnection();
					}
					besIface = null;
					throw (new Exception(ServletUtils.getProperties().getProperty("PublicationFailure.txt")));
				}
			}
		}
		catch (Exception e)
		{
			if (debug)
			{
				e.printStackTrace();
			}
			if (besIface != null)
			{
				try
				{
					if (server != null)
					{
						CachedConnection.getCachedConnection(server).releaseConnection();
					}
					besIface = null;
				}
				catch (Exception ie)
				{
					ie.printStackTrace();
				}
			}

			if (error_page != null && error_page.trim().length() != 0)
			{
				try
				{
					doErrorPage(resPath == null ? null : URLEncoder.encode(resPath, "UTF-8"), response);
					return;
				}
				catch (Exception e2)
				{
					throw new ServletException(e2.getMessage());
				}
			}
			else
			{
				throw new ServletException(e.getMessage());
			}

		}
	}

	/**
	 * Loads the configuration parameters for the
	 * servlet from the init parameters in the
	 * web.xml file.
	 */
	public void init()
	{
		link_driver = getServletConfig().getInitParameter("link_driver");
		link_uri = getServletConfig().getInitParameter("link_uri");
		link_user = getServletConfig().getInitParameter("link_user");
		link_password = getServletConfig().getInitParameter("link_password");
		link_table = getServletConfig().getInitParameter("link_table");

		//
		// check for proxies (optional)
		//
		String pl = getServletConfig().getInitParameter("proxy_list");
		if (pl != null && pl.trim().length() > 0)
		{
			String pa[] = pl.split(",");
			proxy_list = new Vector();
			for (int i = 0; i < pa.length; i++)
			{
				proxy_list.add(pa[i].trim());
			}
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
		if (debug_str == null || debug_str.equalsIgnoreCase("false"))
		{
			debug = false;
		}
		else
		{
			debug = true;
		}

		try
		{
			ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
		}
		catch (Exception qe)
		{
			jms_queue = "";
		}
		catch (NoClassDefFoundError nf)
		{
			/* jms is not in classpath */
			jms_queue = "";
		}

		try
		{
			ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
		}
		catch (Exception te)
		{
			jms_topic = "";
		}
		catch (NoClassDefFoundError nf)
		{
			/* jms is not in classpath */
			jms_topic = "";
		}
	}

	/**
	 *
	 * Return an XML string representing the
	 * name-value pairs included in the request.
	 *
	 * @param request The HTTP request
	 * @return String An XML representation
	 */
	public String getXML(HttpServletRequest request)
	{
		Enumeration e = request.getParameterNames();
		StringWriter out = new StringWriter();
		out.write("<TABLE>\n");
		out.write("<MERGEDATA>\n");

		while (e.hasMoreElements())
		{
			String k = e.nextElement().toString();
			String v = request.getParameter(k);
			v = v.trim();
			k = k.toUpperCase();

			// write the raw entry
			out.write("<" + k + ">");
			out.write(BulkEmailUtils.escape(v));
			out.write("</" + k + ">\n");

			// write the encoded url entry
			out.write("<" + k + "_URL>\n");
			try
			{
				out.write(URLEncoder.encode(URLEncoder.encode(v, "UTF-8"), "UTF-8"));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			out.write("</" + k + "_URL>\n");
		}

		out.write("</MERGEDATA>\n");
		out.write("</TABLE>\n");

		return out.toString();
	}

	/**
	 * Renders the user defined error page.
	 * @param id String id passed on to the error page
	 * @param response A HttpServletResponse object
	 * @throws java.lang.Exception In the event of an error
	 */
	private void doErrorPage(String id, HttpServletResponse response)throws Exception
	{

		if (error_page == null || error_page.trim().length() == 0)
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No content found");
		}
		else
		{
			String custom_error_page = error_page + "?id=" + id;

			if (custom_error_page.indexOf("#") > -1)
			{
				response.setHeader("Refresh", "0; URL=" + custom_error_page);
			}
			else
			{
				response.sendRedirect(custom_error_page);
			}

			if (debug)
			{
				System.out.println("ERROR PAGE REDIRECT --> " + custom_error_page);
			}
		}
	}

	/**
	 * Proxies through to a different web application using the RESTful web services
	 * end points
	 *
	 * @param server The encoded server name which identifies the BulkEmailServer that contains the resource
	 * @param sp The index of the proxy in the proxy list
	 * @param request A HttpServletRequest object
	 * @param response A HttpServletResponse object
	 * @throws java.lang.Exception In the event of an error
	 */
	private void doProxyGet(String server, long sp, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		String purl = proxy_list.get((int) sp).toString();

		// Get a connection to the REST proxy using the resource path from this request
		purl = purl + "res?" + request.getQueryString() + "&client=true&_s_=" + URLEncoder.encode(server, "UTF-8");
		if (debug)
		{
			System.out.println("RESOURCE LOADER: Proxy URL is " + purl);
		}

		URL url = new URL(purl);
		URLConnection c = url.openConnection();

		// Get the streams
		response.setContentType(c.getContentType());
		BulkEmailUtils.copyStream(c.getInputStream(), response.getOutputStream());
	}

}
