package com.ralnoro.email.servlets;

public class RSSPubContent extends PubContent {

	private static final long serialVersionUID = 1L;

	/**
	 * Web view of a feed item; RSSPubContentp returns "rsspubp".
	 */
	@Override
	public String getEvent() {
		return "rsspub";
	}
}
