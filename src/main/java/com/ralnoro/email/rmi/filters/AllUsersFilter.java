/*
 * Requests every user: it adds one bit to the flags inherited from Filter and builds a template
 * holding an identity group with its member identities plus a single identity, with Identity as
 * the result type.
 */
package com.ralnoro.email.rmi.filters;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;

public class AllUsersFilter extends Filter implements FilterInterface {
	private static final long serialVersionUID = 1;
	private static final int BUFFER_INIT = 128;

	@Override
	public int getOMRFlags() {
		// Keeps every flag set by Filter and ORs in 0x10, rather than replacing them.
		return super.getOMRFlags() | 0x10;
	}

	public String getOMRTemplate() {
		final StringBuffer gtemplate = new StringBuffer(BUFFER_INIT);
		gtemplate.append("<TEMPLATES>");

		// This filter gets all of the users
		gtemplate.append("<IdentityGroup name=\"\"><MemberIdentities/></IdentityGroup>"); //$NON-NLS-1$
		gtemplate.append("<Identity name=\"\"/>");

		gtemplate.append("</TEMPLATES>");
		return gtemplate.toString();
	}

	public String getOMRType() {
		return "Identity";
	}

	public String getType() {
		return null;
	}
}
