package com.ralnoro.email.server;

import java.io.Serializable;

/**
 * Server BuildInfo.class
 */
public class BuildInfo implements Serializable {

	/**
	 * getBuildDate()
	 * 
	 * This is the static method invoked to determine the
	 * build date of the current server.
	 */

	//DC-I18N (Var not localizable)
	public static String getBuildDate() 
			throws Exception
	{						
		com.ralnoro.framework.commons.util.BuildInfo buildinfo;
		String buildInfo = null;
		
		buildinfo = new com.ralnoro.framework.commons.util.BuildInfo();
		// The framework build id is what this class reports as the build date.
		buildInfo =  buildinfo.getBuildId();
		
		return buildInfo;    	
	}

	/**
	 * getBuildInfoVersion()
	 * 
	 * This is the static method invoked to determine the
	 * version  of the current server.
	 */

	//DC-I18N (Var not localizable)
	public static String getBuildInfoVersion() 
			throws Exception
	{						
		com.ralnoro.framework.commons.util.BuildInfo buildinfo;
		String buildInfo = null;
		
		buildinfo = new com.ralnoro.framework.commons.util.BuildInfo();
		// Format is app_version, then " (", info version, ".", build id, ")". For app_version 4.4,
		// info version 2 and build id 77 the result is "4.4 (2.77)".
		buildInfo =  buildinfo.getApplicationDataValue
		("app_version") + " ("+buildinfo.getBuildInfoVersion() + "." +getBuildDate()+")";
		
		return buildInfo;    	
	}
	
}
