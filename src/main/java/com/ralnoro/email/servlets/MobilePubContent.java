/*
 * Keeps PubContent's behaviour but reports event "mpub" and returns ";nop" as its content suffix.
 */
package com.ralnoro.email.servlets;

public class MobilePubContent extends PubContent {

	private static final long serialVersionUID = 1L;

	@Override
	public String getEvent() {
		return "mpub";
	}
	@Override
	public String getContentSuffix() {
		return ";nop";
	}
}
