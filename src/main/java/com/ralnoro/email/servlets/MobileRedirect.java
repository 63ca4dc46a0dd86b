/*
 * Keeps BulkEmailServerRedirect's behaviour, overriding only the event name to "mclick".
 */
package com.ralnoro.email.servlets;

public class MobileRedirect extends BulkEmailServerRedirect {

	private static final long serialVersionUID = 1L;

	@Override
	public String getEvent() {
		return "mclick";
	}
}
