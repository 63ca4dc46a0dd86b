package com.ralnoro.email.servlets;

public class RSSPubContentp extends PubContentp {

	private static final long serialVersionUID = 1L;

	/**
	 * Preview of a feed item; RSSPubContent returns "rsspub".
	 */
	@Override
	public String getEvent() {
		return "rsspubp";
	}
}
