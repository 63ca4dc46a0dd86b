package com.ralnoro.email.log;

/*----------------------------------------------------------------------------*/
/**
 *  Class for managing different type of loggers used by the email client
 *  framework.
 */


public final class LoggingService {
	
	// Singleton instance.
	
	protected static LoggingService _instance = new LoggingService();

	// JSP logger prefix
	
	private static String _JSP = "JSP.";

	/**
	 * Make the constructor private for singleton.
	 */
	
	private LoggingService() {}
	
	/*-------------------------------------------------------------------------*/
	/**
	 * Get the instance of the logging service.
	 */
	
	public static synchronized LoggingService getInstance() {
		// Created when the class loads, so this never returns null.
		return _instance;
	}
	
	/*-------------------------------------------------------------------------*/
	/**
	 * Get a logger with given name.
	 * 
	 * @param logName	Name of the logger to create.
	 * @return 			The logger.
	 */
	
	public final Log getLog(String logName) {
		// A new wrapper on every call; the log4j logger behind a given name is shared.
		return new Log(logName);
	}
	
	/*-------------------------------------------------------------------------*/
	
	/**
	 * Get a logger for the given class.
	 * 
	 * @param callerClass	Class to create logger for.
	 * @return 				The logger.
	 */
	
	public final Log getLog(Class callerClass) {
		return new Log(callerClass.getName());
	}
	
	/*-------------------------------------------------------------------------*/
	
	/**
	 * Get a JSP logger with given name.
	 * 
	 * @param logName	Name of the JSP logger to create.
	 * @return 			The JSP logger.
	 */
	
	public final Log getJSPLog(String logName) {
		// Names are prefixed, e.g. "index" becomes "JSP.index", so log4j settings for the "JSP"
		// category cover every JSP logger.
		return new Log(_JSP + logName);
	}

}
