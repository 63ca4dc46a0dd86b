package com.ralnoro.email.servlets;

public class PubContentp extends PubContent {

	private static final long serialVersionUID = 1L;

	@Override
	public String getEvent() {
		return "wpubp";
	}
	/**
	 * Without ";nop", as MobilePubContentp; "wpubp" on top of "wpub" for the preview.
	 */
	@Override
	public String getContentSuffix() {
		return ";wpub;wpubp";
	}
}
