package com.ralnoro.email.servlets;

public class RSSRedirect extends BulkEmailServerRedirect {

	private static final long serialVersionUID = 1L;

	/**
	 * Event name for this redirect, a click from a feed.
	 */
	@Override
	public String getEvent() {
		return "rclick";
	}
}
