/*
 * Sends any GET request on to testmain.jsp. Other HTTP methods get the HttpServlet defaults.
 */
package com.ralnoro.email.servlets;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkEmailServletsTest extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	static Properties m_props = ServletUtils.getProperties();
	public BulkEmailServletsTest()
	{
		super();
	}
		
	/**
	 * The redirect target is relative, so the browser resolves testmain.jsp against this servlet's
	 * own path.
	 */
	public void doGet( HttpServletRequest request, HttpServletResponse response )
		throws IOException , ServletException
	{
	    // Transition to the testmain.jsp:
	    response.sendRedirect("testmain.jsp");
	}
}
