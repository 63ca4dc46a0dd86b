/*
 * Holds the CLIENT_TYPE key name and its two client-type values as string constants.
 */
package com.ralnoro.email.utils;

public class SDMConstants {
	
	public static final String CLIENT_TYPE = "CLIENT_TYPE";
	public static final String CLIENT_TYPE_WEBSTUDIO = "SDM_WebStudio";
	public static final String CLIENT_TYPE_STUDIO = "SDM_Studio";	
}
