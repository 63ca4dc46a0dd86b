package com.ralnoro.email.servlets;

public class RSSCrumb extends BulkEmailServerCrumb {

	private static final long serialVersionUID = 1L;
	/**
	 * Event name for this crumb, an open from a feed.
	 */
	@Override
	public String getEvent() {
		return "rview";
	}
}
