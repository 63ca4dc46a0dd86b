/*
 * Keeps GetContent's behaviour, overriding only the event name to "mclick".
 */
package com.ralnoro.email.servlets;

public class MobileGetContent extends GetContent {
	private static final long serialVersionUID = 1L;
	@Override
	public String getEvent() {
		return "mclick";
	}	
}
