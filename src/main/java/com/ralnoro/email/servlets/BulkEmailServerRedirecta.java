/*
 * Tags each redirect click recorded by the inherited handler as aclick.
 */
package com.ralnoro.email.servlets;

public class BulkEmailServerRedirecta extends BulkEmailServerRedirect 
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getEvent() { return "aclick"; } 
}
