/*
 * Keeps PubContent's behaviour but reports event "mpubp" and returns an empty content suffix.
 */
package com.ralnoro.email.servlets;

public class MobilePubContentp extends PubContent {

	private static final long serialVersionUID = 1L;

	@Override
	public String getEvent() {
		return "mpubp";
	}
	@Override
	public String getContentSuffix() {
		return "";
	}
}
