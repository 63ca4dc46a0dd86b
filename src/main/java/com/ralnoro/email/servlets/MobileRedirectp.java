/*
 * Keeps BulkEmailServerRedirect's behaviour, overriding only the event name to "mpclick".
 */
package com.ralnoro.email.servlets;

public class MobileRedirectp extends BulkEmailServerRedirect {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getEvent() {
		return "mpclick";
	}
}
