/*
 * A BulkEmailServerCrumb whose only change is reporting "mview" as its event name.
 */
package com.ralnoro.email.servlets;

public class MobileCrumb extends BulkEmailServerCrumb {

	private static final long serialVersionUID = 1L;
	@Override
	public String getEvent() {
		return "mview";
	}	
}
