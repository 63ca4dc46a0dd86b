/*
 * Keeps GetContent's behaviour, overriding only the event name to "mpclick".
 */
package com.ralnoro.email.servlets;

public class MobileGetContentp extends GetContent {
	
	private static final long serialVersionUID = 1L;
	@Override
	public String getEvent() {
		return "mpclick";
	}
}
