/*
 * Runs an ebtool command named by the action parameter. It copies the request parameters and the
 * request and response objects into a Properties, maps the action to a class, checks that the
 * class implements ebCommandInterface, and connects to the first server in the comma-separated
 * list that accepts the connection. It then calls the class's static doCommand through reflection.
 * Output can be wrapped in XML and, when an xsl URL is given, buffered and transformed before it
 * is written. The action "magic" returns an image and stores credentials in the session. The
 * connection is closed in finally.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.client.ebtool.ebCommandInterface;
import com.ralnoro.email.client.ebtool.ebTool;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ebToolServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	/**
	 * The doPost method. Delegates to doGet.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doGet(request,response);
	}
	
	/**
	 * The doGet method. Runs the ebtool action named by the request parameters.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{

		try
		{
			// This must come before any getParameter call so that values are decoded as UTF-8; a
			// failure is ignored.
			request.setCharacterEncoding("UTF-8");
		}
		catch(Exception iee) {}

		// If the UIclient is sending the request - we need to verify the session:
		if ("SDM_WebStudio".equals(request.getParameter("CLIENT_TYPE")))
		{						
			// getSession(false) does not create a session, so a missing one is rejected as
			// invalid.
			HttpSession session = request.getSession(false);
			
			if (session == null || session.getAttribute("user_display_name") == null) {
				response.sendRedirect("navigator.jsp?InvalidSession");								
				return;
			}
		}
		

		boolean debug=false;
		BulkEmailServer besIface = null;
		Properties cmdLineArguments = new Properties();

		// These two are stored as non-String values, and the XSL parameter loop later skips them.
		cmdLineArguments.put("HttpServletRequest", request);
		cmdLineArguments.put("HttpServletResponse", response);

		
		// xslout keeps the real response writer while out may be switched to a buffer.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		PrintWriter xslout = out;
		StringWriter xmlout = null;
		boolean xslerror = false;
		
		try
		{

			Class actionClass = null;
			response.setContentType("text/plain");

			Enumeration e = request.getParameterNames();
			while (e.hasMoreElements())
			{
				String name = ((String) e.nextElement());
				// Takes only the first value of a parameter that has several.
				String value = request.getParameter(name);

				cmdLineArguments.setProperty(name, value);
			}

			if (cmdLineArguments.getProperty("action", "").equalsIgnoreCase("magic"))
			{
				doMagic(request, response, cmdLineArguments);
				return;
			}

			if (cmdLineArguments.containsKey("xsl"))
			{
				// need to check the XSL will open before we allow processing
				xslerror = true;
				URL url = new URL(cmdLineArguments.getProperty("xsl"));
				InputStream xslCheck = url.openStream();
				
				xslCheck.close();
				xslerror = false;
				xmlout = new StringWriter();
				out = new PrintWriter(xmlout);
			}

			if (cmdLineArguments.containsKey("schema"))
			{
				// A schema request drops the xml flag, so no ebtool wrapper is written.
				cmdLineArguments.remove("xml");
			}
			
			if (cmdLineArguments.containsKey("xml"))
			{
				out.println("<?xml version='1.0' encoding='utf-8'?>");
				out.println("<ebtool action=\"" + escape(cmdLineArguments.getProperty("action", "_null_")).replaceAll("\"", "&quot;") + "\">");
			}

			String action = null;
			String className = action = cmdLineArguments.getProperty("action", null);
			
			if (null == action || action.trim().length() == 0)
			{

				//  First see if this is an XML Request.  If so, this is an Error
				if (cmdLineArguments.containsKey("xml") && !cmdLineArguments.containsKey("help"))
				{
					out.println("<error>");
					out.println("An action must be specified.");
					out.println("</error>");
				}

				ebTool.doCommonHelp(out);
				ebTool.doActionHelp(out);
				out.flush();
				return;
			}

			if (action.indexOf(".") == -1)
			{

				// For example, "LIST" becomes "List" and then ebListCommand in the ebtool package,
				// or in its schema subpackage. An action that contains a dot is used as the full
				// class name.
				action = action.substring(0, 1).toUpperCase() + action.substring(1).toLowerCase();

				className = "eb" + action + "Command";
				if (cmdLineArguments.containsKey("schema"))
				{
					className = "com.ralnoro.email.client.ebtool.schema." + className;
				}
				else
				{
					className = "com.ralnoro.email.client.ebtool." + className;
				}
			}

			ClassLoader loader = this.getClass().getClassLoader();

			// First, load the action class
			try
			{
				actionClass = loader.loadClass(className);
			}
			catch (Exception e1)
			{
				// Falls back to the raw action text; if that also fails, the exception reaches the
				// outer catch.
				actionClass = loader.loadClass(action);
			}

			// Check and see if this implements ebCommandInterface
			boolean hasCommandInterface = false;
			// getInterfaces lists only the interfaces that this class declares itself.
			Class[] ifaces = actionClass.getInterfaces();
			for (int i = 0; i < ifaces.length; i++)
			{
				if (ifaces[i] == ebCommandInterface.class)
				{
					hasCommandInterface = true;
				}
			}

			if (!hasCommandInterface)
			{
				throw new Exception(ebTool.formatMessage("NoActionClass1.txt", actionClass.toString()));
			}

			if (cmdLineArguments.containsKey("session"))
			{
				// The session value stands in for the password only when no password parameter is
				// given.
				if (!cmdLineArguments.containsKey("password"))
				{
					cmdLineArguments.setProperty("password", cmdLineArguments.getProperty("session", ""));
				}
			}

			String serverList = cmdLineArguments.getProperty("server", "localhost");
			String user = cmdLineArguments.getProperty("user", "anonymous");
			String password = cmdLineArguments.getProperty("password", "");
			boolean help = cmdLineArguments.containsKey("help");
			debug = cmdLineArguments.containsKey("debug");
			
			if (!help)
			{
				// Tries the servers in order and stops once one connects. Failures on earlier
				// servers are swallowed, and only the last server's error is rethrown.
				String[] servers = serverList.split(",");
				for (int i=0; i<servers.length; i++)
				{
					try
					{
						if (besIface == null)
						{
							String server = servers[i];
							besIface = BulkEmailClientConnectionFactory.getServerConnection(server,user,password,false);
						}
					}
					catch (Exception se)
					{
						if (i == servers.length-1) throw se;
					}
				}
				
				// Now let's get it up and running
				Class partypes[] = new Class[4];
				partypes[0] = BulkEmailServer.class;
				partypes[1] = Properties.class;
				partypes[2] = boolean.class;
				partypes[3] = PrintWriter.class;

				// doCommand is invoked with a null target, so it has to be public static and take
				// (BulkEmailServer, Properties, boolean, PrintWriter).
				Method commandMethod = actionClass.getMethod("doCommand", partypes);
				Object arglist[] = new Object[4];
				arglist[0] = besIface;
				arglist[1] = cmdLineArguments;
				arglist[2] = new Boolean(debug);
				arglist[3] = out;
				

				try
				{
					// Get the MIME type of something that is expected to be returned
					Method contentTypeMethod = actionClass.getMethod("getContentType", null);
					// getContentType is optional and must be static; if it is missing, text/plain
					// stays in place. The ct parameter set below overrides both.
					String type = (String)contentTypeMethod.invoke((Object)null, (Object[])null);
					response.setContentType(type);
				}
				catch (Exception ignore)
				{
					// nothing to do here
				}
				
				String ct = cmdLineArguments.getProperty("ct", null);
				if (ct != null)
				{
					response.setContentType(ct);
				}
				

				commandMethod.invoke((Object)null, arglist);

				String redir = cmdLineArguments.getProperty("redir", null);
				// Redirects only to a relative URL without a scheme, or to the same host name as
				// the request; a URL with a scheme but no host is refused.
				if (redir != null && isSameHost(request, redir))
				{
					response.sendRedirect(redir);
				}
				else if (cmdLineArguments.containsKey("xsl"))
				{
					if (cmdLineArguments.containsKey("xml"))
					{
						out.println("</ebtool>");
					}
					
					// The whole command output has to be complete in the buffer before the
					// transform reads it.
					xmlout.flush();
					xmlout.close();
					
					Transformer transformer=null;
					TransformerFactory tFactory = TransformerFactory.newInstance();
					tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
					URL url = new URL(cmdLineArguments.getProperty("xsl"));
					InputStream xslStream = url.openStream();

					StringReader xmlr = new StringReader(xmlout.toString());
					
					try
					{
					transformer = tFactory.newTransformer(new StreamSource(
							xslStream));
					
					Enumeration keys = cmdLineArguments.keys();
					while (keys.hasMoreElements())
					{						
						String key = keys.nextElement().toString();
						// the request and response objects ride along; only the string arguments are parameters
						if (cmdLineArguments.get(key) instanceof String)
							transformer.setParameter(key, cmdLineArguments.getProperty(key));
					}
					
					transformer.transform(new StreamSource(xmlr), new StreamResult(xslout));
					}
					finally
					{
						xslStream.close();
					}
					xmlr.close();
					xslout.flush();
				}
			}
			else
			{
				// The help path makes no server connection and prints the common help before the
				// command's static doCommandHelp(PrintWriter).
				ebTool.doCommonHelp(out);

				// Now let's get it up and running
				Class partypes[] = new Class[1];
				partypes[0] = PrintWriter.class;

				Method commandMethod = actionClass.getMethod("doCommandHelp", partypes);
				Object arglist[] = new Object[1];
				arglist[0] = out;

				commandMethod.invoke((Object)null, arglist);
			}

		}
		catch (Exception se)
		{
			StringWriter str = new StringWriter();
			PrintWriter err = new PrintWriter(str);
			se.printStackTrace(err);
			
			if (xmlout != null)
			{
				// Switches back to the response writer, which discards the buffered command
				// output.
				out = xslout;
			}
			
			// When xsl was requested, the opening tag was either never written or went into the
			// discarded buffer, so it is written again here.
			if((xslerror || xmlout != null) && cmdLineArguments.containsKey("xml"))
			{
				out.println("<ebtool>");
			}
			
			if (se.getMessage() != null)
				out.println("ERROR: " + escape(se.getMessage()));

			out.println();

			if (cmdLineArguments.containsKey("xml"))
			{
				out.println("<error>");
			}

			out.println(escape(str.getBuffer().toString()));

			if (cmdLineArguments.containsKey("xml"))
			{
				out.println("</error>");
			}

			response.setContentType("text/plain");
			return;
		}
		finally
		{
			try
			{
				if (besIface != null)
				besIface.close();
			}
			catch (Exception close)
			{
				// ignore errors while closing
			}			
			// This runs after the catch as well. text/xml replaces the text/plain that the catch
			// set.
			if (cmdLineArguments.containsKey("xml"))
			{
				out.println("</ebtool>");
				response.setContentType("text/xml");
			}
		
			out.flush();
		}

		
	}

	private void doMagic(HttpServletRequest request, HttpServletResponse response, Properties args) throws IOException,
			ServletException
	{
		response.setContentType("image/gif");
		response.getOutputStream().write(MagicImages.getMagicGIF());

		if (request.getSession() != null)
		{
			// getSession() creates a session when there is none, so this branch is always taken.
			request.getSession().setAttribute("server", args.getProperty("server", "localhost"));
			request.getSession().setAttribute("user", args.getProperty("user", ""));
			request.getSession().setAttribute("password", args.getProperty("password", ""));
			// the studio pages admit a session holding this name, as after logon.jsp, once the server accepts the user
			if (credentialsAccepted(args))
				request.getSession().setAttribute("user_display_name", args.getProperty("user", ""));
		}
	}

	private boolean credentialsAccepted(Properties args)
	{
		// Returns true as soon as any listed server accepts the connection, and closes that
		// connection right away.
		String[] servers = args.getProperty("server", "localhost").split(",");
		for (int i = 0; i < servers.length; i++)
		{
			try
			{
				BulkEmailServer check = BulkEmailClientConnectionFactory.getServerConnection(servers[i], args.getProperty("user", ""), args.getProperty("password", ""), false);
				try { check.close(); } catch (Exception ignore) {}
				return true;
			}
			catch (Exception e)
			{
				// try the next server
			}
		}
		return false;
	}

	private static boolean isSameHost(HttpServletRequest request, String target)
	{
		try
		{
			URI uri = new URI(target);
			// A relative reference has neither host nor scheme and counts as the same host.
			if (uri.getHost() == null)
				return uri.getScheme() == null;
			return uri.getHost().equalsIgnoreCase(request.getServerName());
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	protected static String escape(String in)
	{
		// "&" is replaced first so the entities added by the later replacements are not escaped a
		// second time; quotes are left unchanged.
		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}

}
