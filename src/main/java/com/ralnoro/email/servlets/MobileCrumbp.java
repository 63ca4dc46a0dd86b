/*
 * A BulkEmailServerCrumb whose only change is reporting "mpview" as its event name.
 */
package com.ralnoro.email.servlets;

public class MobileCrumbp extends BulkEmailServerCrumb {

	private static final long serialVersionUID = 1L;
	@Override
	public String getEvent () {
		return "mpview";
	}
}
