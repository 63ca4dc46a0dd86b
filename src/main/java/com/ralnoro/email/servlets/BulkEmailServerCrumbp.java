/*
 * Same tracking servlet, except that the default event is "pview".
 */
package com.ralnoro.email.servlets;

public class BulkEmailServerCrumbp extends BulkEmailServerCrumb {

	
    private static final long serialVersionUID = 1L;
	public String getEvent() {

		return "pview";
	}

}
