package com.ralnoro.email.webapps;

public class WebAppConstants
{
	// Logging events
	public static final int TRACE = 1; 			// Entering and exiting a step in the code.
	public static final int EXCEPTIONS = 2; 	// Exceptions
	public static final int PERFORMANCE = 4; 	// Execution progress, passing a point in the code
	
}
