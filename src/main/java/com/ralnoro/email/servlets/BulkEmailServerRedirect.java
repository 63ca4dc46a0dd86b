package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.security.SecurityUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkEmailServerRedirect extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	public String getEvent() { return "click"; } 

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
	
	private String table_override = null;
	
	private boolean disabled = false;
	private static boolean debug = false;

	// Handles POST:	
	public void doPost( HttpServletRequest request, HttpServletResponse response )
		throws IOException , ServletException
	{
		doGet(request, response);
	}
	
	// Handles GET and POST:
	public void doGet( HttpServletRequest request, HttpServletResponse response )
		throws IOException , ServletException
	{
	// See if debugging is enabled:
		try
		{
			if (!debug){
				debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception e) {}			

		// Parse the meta-data from the encoded string (this is the destination URI):
		Properties rawlist = null;
		try
		{
			request.setCharacterEncoding("UTF-8");
			rawlist = ServletUtils.parseProperties(request.getQueryString());
		}
		catch (Exception e) {}
		Properties plist = new Properties();

		// Get the user agent for this request:
		String browser = null;
		try
		{
			browser = request.getHeader("user-agent");
		}
		catch (Exception e) {}							
		if ( browser == null )
		{
			browser = "";
		}
	
		// Perform initializations:
		if ( driver == null )
		{
			init();
		}

		// See if the table override set in web.xml:
		table_override = getServletConfig().getInitParameter("table_override");
		if (debug && (table_override != null)){
			System.out.println("NOTE: Table override is " + table_override);
		}

		// Check for uninitialized case (forgotten in <servlet> of web.xml):
		if (driver == null)
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "BESS not configured.");
			return;
		}
	
		// The request may have a parameter named "table" that contains the table name.
		// It is only used to record clicks.
		String table = request.getParameter("table");
			
		// Override any table name set by web.xml
		if (table_override != null){
			table = table_override;
		}

		if (debug){
			System.out.println("REDIR: Invocation");	
			System.out.println("REDIR URL: " + request.getRequestURL().toString() + "?" + request.getQueryString());
			System.out.println("REDIR REMOTEHOST: " + request.getRemoteAddr());
		}

		// See if this is a request to get the masked DSN:
		//
		String link = request.getParameter("link");
		if (link != null) link = URLDecoder.decode(link, "UTF-8");
		if ((link != null) && link.equals("EE4ED93910893E4E0EDA38F80DDB736D"))
		{
			response.setContentType("text/xml");
			ServletOutputStream out = response.getOutputStream();
			out.println("<E3E656334FDBD2A2298B4E76>");

			out.println("<A4C7ED0D25919CE246EEFA6A55F274D4>");
			out.println(SecurityUtils.encodePassword(driver));
			out.println("</A4C7ED0D25919CE246EEFA6A55F274D4>");

			out.println("<A4980B72B27BC768209D17A9C>");
			// The server may be localhost in this case. Fix this by swapping in the real name:
			String localhost = "localhost";
			try
			{
				localhost = InetAddress.getLocalHost().getCanonicalHostName();
			}
			catch (Exception jnuhe) {}
			String ruri = uri.replaceAll("localhost", localhost);
			out.println(SecurityUtils.encodePassword(ruri));
			out.println("</A4980B72B27BC768209D17A9C>");

			out.println("<D2E379211E4E5412062573FA>");
			out.println(SecurityUtils.encodePassword(user));
			out.println("</D2E379211E4E5412062573FA>");
			
			out.println("<FF136F581214E663364802EA>");
			out.println(SecurityUtils.encodePassword(password));
			out.println("</FF136F581214E663364802EA>");
						
			out.println("</E3E656334FDBD2A2298B4E76>");
			return;
		}
		

		// Walk through the parameters to generate a properties object for the record:
		// We must include the original parameters as encoded.

		Enumeration e = request.getParameterNames();
		StringBuffer sb = new StringBuffer();
		while (e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			
			// Did we find the master table parameter?
			if ( name.equalsIgnoreCase("table") ) { continue; }
			
			String value = request.getParameter(name);
			
			// Check to see if this is a compressed name:
			if (name.equalsIgnoreCase("_mid_"))
			{
				name = "broadcast";
			}
			if (name.equalsIgnoreCase("_lid_"))
			{
				name = "linkid";
			}
			if (name.equalsIgnoreCase("_id_"))
			{
				name = "appid";
			}
			if (name.equalsIgnoreCase("_aol_"))
			{
				name = "aol";
			}
			
			
			// The link property contains the full-length string which we already have:
			if (name.equalsIgnoreCase( "link" ))
			{
				value = link; 
			}
			
			// Replace the value with the raw query string value if it exists,
			// except for the link which is already decoded:
			try
			{
				if ((rawlist != null) && (!name.equalsIgnoreCase("link")))
				{
					value = rawlist.getProperty(name, value);
				}
			}
			catch (Exception ignore){}
			
			plist.setProperty(name, value);
			sb.append(name);
		}
	
		// If no table was specified, ignore this response:
		if (table != null && !table.equals(""))
		{
			// Stash the response data -
			if (debug)
			{
				System.out.println("REDIR: Table for response: " + table );
			}

			if (debug)
			{
				System.out.println("REDIR: Event is " + getEvent());
			}
					
			// Create the response record:
			BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
						
			// Set the properties:
			String v = request.getRemoteAddr();
			plist.setProperty("RemoteIPAddress", (v != null) ? v : "");
			v = request.getRemoteHost();
			plist.setProperty("RemoteHost", (v != null) ? v : "");
			v = request.getRemoteUser();
			plist.setProperty("RemoteUser", (v != null) ? v : "");
		
			plist.setProperty("Browser", browser);
			r.setProperties(plist);
		
			// Set the parameters for capturing the record:
			r.setDriver(driver);
			r.setURI(uri);
			r.setTable(table);
			r.setUserid(user);
			r.setPassword(password);
			r.setEvent(getEvent());
			r.setTime(System.currentTimeMillis());	
			r.setColumnSignature(sb.toString());
			
			r.setJMSQueue(jms_queue);
			r.setJMSFactory(jms_factory);
			r.setJMSTopic(jms_topic);
			r.setJMSUri(jms_uri);
			r.setJndiContext(jndi_context);
			
			r.setJMSUser(jms_user);
			r.setJMSPassword(jms_password);
		
			// Submit the response record:
			DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
			dt.addRecord(r);
		
		}
		
		// If the servlet is disabled, redirect to Google:
		if ( disabled )
		{
			response.sendRedirect("http://www.google.com");
			return;						
		}


		// Use the link as the url to redirect the response:
		if ( link != null )
		{
			if (debug)
			{
				System.out.println("REDIR: redirecting to " + link);
			}
	
			// If the link has a # then use a Refresh header instead of sendRedirect:
			if (link.indexOf("#") > -1)
			{
				response.setHeader("Refresh", "0; URL=" + link);
			}
			else
			{
				response.sendRedirect(link);
			}
		}
		else
		{		
			// Oops, the destination was not set.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Redirect Servlet Found --> Destination not set for redirect.");
		}
	}
	

	public void init()
	{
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
			
			
		// See if debugging is enabled:
		String debug_str = getServletConfig().getInitParameter("debug");
		if ((debug_str == null) || (debug_str.equalsIgnoreCase("false")))
		{
			debug = false;
		}
		else
		{
			debug = true;
		}		

		// Determine if this servlet is disabled:
		String disabled_str = getServletConfig().getInitParameter("disabled");
		if ((disabled_str != null) && (disabled_str.equalsIgnoreCase("true")))
		{
			disabled = true;
		}
		else
		{
			disabled = false;
		}		


		// See what JMS providers are available:
		// Clear the message response for anything invalid:

	
		try
		{
			// Try queue validation:
			ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue,
				jms_user, jms_password);		
		}
		catch ( Exception qe )
		{
			jms_queue = "";
		}
		catch ( NoClassDefFoundError nf )
		{
			jms_queue = "";
		}

		try
		{
			// Try topic validation:
			ServletJMSUtils.validateJMSTopic( jndi_context, jms_uri, jms_factory, jms_topic,
				jms_user, jms_password );		
		}
		catch ( Exception te )
		{
			jms_topic = "";
		}
		catch ( NoClassDefFoundError nf )
		{
			jms_topic = "";
		}
		
		
	}

}
