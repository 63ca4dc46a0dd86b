package com.ralnoro.email.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterTextLink extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static String driver = null;
	private static String uri = null;
	private static String user = null;
	private static String password = null;
	private static String table = null;
	private static boolean debug = false;

	/**
	 * Entry method for registering an Text Link link for tracking usage
	 *
	 * An XML document will be returned with the results of the operation:
	 *
	 * <RegisterTextLink>
	 *   <Link>original link</Link>
	 *   <Id>id for link</Id>
	 * </RegisterTextLink>
	 *
	 * In the event of an error, the following will be returned in the XML document instead:
	 *
	 * <RegisterTextLink>
	 *   <Exception>Error message and stack trace</Exception>
	 * </RegisterTextLink>
	 *
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException
	{
		// pick up the debug flag from the collection thread
		try
		{
			if (!debug)
			{
				debug = ServletUtils.getCollectionThread().getDebug();
			}
		}
		catch (Exception ex)
		{
			/* ignore */
		}

		String link = null;
		String in_id = null;

		TextLinkManager manager = null;

		try
		{
			try
			{
				// init if we need to
				if (table == null)
				{
					init();
				}

				// get the parameters
				link = request.getParameter("link");
				in_id = request.getParameter("id");

				// get the Text Link manager
				manager = TextLinkManager.getTextLinkManager(table, driver, uri, user, password, debug);

				// if an id was passed in, return
				// the associated link
				if (in_id != null)
				{
					long lid = Long.parseLong(in_id);
					lid = Math.abs(lid);
					link = manager.getLink(lid);
				}

				// must have a value for the link
				response.setContentType("text/xml");
				ServletOutputStream out = response.getOutputStream();
				if (link == null || link.trim().length() == 0)
				{
					out.println("<RegisterTextLink>");
					out.println("<Exception>");
					out.println("Link must have a value.");
					out.println("</Exception>");
					out.println("</RegisterTextLink>");
					return;
				}

				// add the link and get an id
				try
				{
					long id = manager.registerLink(link);
					out.println("<RegisterTextLink>");
					out.println("<Link>" + escape(link) + "</Link>");
					out.println("<Id>" + id + "</Id>");
					out.println("</RegisterTextLink>");
				}
				catch (Exception e)
				{
					// retry the registration once
					e.printStackTrace();
					try
					{
						long id = manager.registerLink(link);
						out.println("<RegisterTextLink>");
						out.println("<Link>" + escape(link) + "</Link>");
						out.println("<Id>" + id + "</Id>");
						out.println("</RegisterTextLink>");
					}
					catch (Exception e2)
					{
						if (debug)
						{
							e2.printStackTrace();
						}
						out.println("<RegisterTextLink>");
						out.println("<Exception>");
						StringWriter swriter = new StringWriter();
						PrintWriter pwriter = new PrintWriter(swriter);
						e2.printStackTrace(pwriter);
						pwriter.close();
						out.println(escape(swriter.getBuffer().toString()));
						out.println("</Exception>");
						out.println("</RegisterTextLink>");
					}
				}
			}
			catch (Exception ge)
			{
				throw (ge);
			}
		}
		catch (Exception e)
		{
			throw new ServletException(e.getMessage());
		}
	}


	/**
	 * Loads the configuration parameters for the
	 * servlet from the init parameters in the
	 * web.xml file.
	 */
	public void init()
	{
		driver = getServletConfig().getInitParameter("link_driver");
		uri = getServletConfig().getInitParameter("link_uri");
		user = getServletConfig().getInitParameter("link_user");
		password = getServletConfig().getInitParameter("link_password");
		table = getServletConfig().getInitParameter("link_table");

		try
		{
			debug = Boolean.valueOf(getServletConfig().getInitParameter("debug")).booleanValue();
		}
		catch (Exception e)
		{
			/* ignore errors */
		}
	}


	/**
	 *	Escape out XML special characters.
	 *
	 * @param in Any string
	 * @return The string with escaped characters
	 */
	static private String escape(String in)
	{
		if (in == null)
		{
			return "";
		}

		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}

}
