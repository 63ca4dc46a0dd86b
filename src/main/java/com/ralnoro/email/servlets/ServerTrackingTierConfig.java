/*
 * Answers every GET by redirecting the browser to the server update page.
 */
package com.ralnoro.email.servlets;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet redirects to the tracking tier configuration page.
 */
public class ServerTrackingTierConfig extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Filled once when the class is first loaded and shared by all instances.
	 */
	static Properties m_props = ServletUtils.getProperties();

	public void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException
	{
		// With no leading slash, the container resolves this path against the current request URL.
		response.sendRedirect("updateserver.jsp");
	}
}
