package com.ralnoro.email.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/*----------------------------------------------------------------------------*/
/**
 * Log is a wrapper for log4j loggers
 */


public final class Log {
	
    /**
     * These values select the level in dumpStack; any other value logs at warn.
     */
    public static final int LOGLEVEL_DEBUG = 1;
    public static final int LOGLEVEL_INFO = 2;
    public static final int LOGLEVEL_WARN = 3;
    public static final int LOGLEVEL_ERROR = 4;
    public static final int LOGLEVEL_FATAL = 5;

    /** The name of the logger. */
    private String _logName;
    /** The log4j logger. */
    private Logger _logger;
	/** The user name. */
	private String _userName;

	/**
	 * The key for the username in logger's Mapped Diagnostic Context (MDC)
	 */
	public static String MDC_KEY_USERNAME = "username";
	/**
	 * The key for the session id in logger's Mapped Diagnostic Context (MDC)
	 */
	public static String MDC_KEY_SESSIONID = "sessionid";
	
   /*-------------------------------------------------------------------------*/
	/**
	 * Create a new instance of this class for the given log name.
	 *  
	 * @param logName The name of this logger.
	 */
	
	public Log(String logName) {
		_logName = logName;
		// log4j returns one shared logger per name, so Log instances with equal names share level
		// and appenders.
		_logger = Logger.getLogger(_logName);
	}
	
	/**
	 * Create a new instance of this class for the given log name and user name.
	 *  
	 * @param logName The name of this logger.
	 * @param userName The name of the user that's logging.
	 */
	
	public Log(String logName, String userName) {
		_logName = logName;
		_userName = userName;
		// log4j's MDC is per thread, so the user name tags later logging on the constructing
		// thread, through any Log, until it is replaced.
		MDC.put(MDC_KEY_USERNAME, _userName);
		_logger = Logger.getLogger(_logName);
	}

 
    /*-------------------------------------------------------------------------*/
    /**
    * Get the name of this log.
    *
    * @return Name of this log.
    */
    public String getName() {
        return _logName;
    }

    /*-------------------------------------------------------------------------*/
    /**
    * Log a "fatal" level message.
    *
    * @return none.
    */
    public void fatal(Object message) {
    	this._logger.fatal(message);
    }

    /*-------------------------------------------------------------------------*/
    /**
    * Log a "fatal" level message.
    *
    * @return none.
    */
    public void fatal(Object message, Throwable cause) {
    	// The cause is folded into the message text, not passed to log4j as a throwable; the trace
    	// string is built before the level is checked.
    	fatal(getStringForExceptionTrace(message, cause));
    }

    /*-------------------------------------------------------------------------*/
    /**
    * Log a "error" level message.
    *
    * @return none.
    */
    public void error(Object message) {
    	this._logger.error(message);
    }

    /*-------------------------------------------------------------------------*/
    /**
    * Log a "error" level message.
    *
    * @return none.
    */
    public void error(Object message, Throwable cause) {
    	error(getStringForExceptionTrace(message, cause));
    }
    
    /*-------------------------------------------------------------------------*/
    /**
    * Log a "warning" level message.
    *
    * @return none.
    */
    public void warn(Object message) {
    	this._logger.warn(message);
    }


    public void warn(Object message, Throwable cause) {
    	warn(getStringForExceptionTrace(message, cause));
    }
    

    /*-------------------------------------------------------------------------*/
    /**
    * Log a "information" level message.
    *
    * @return none.
    */
    public void info(Object message) {
    	this._logger.info(message);
    }

    public void info(Object message, Throwable cause) {
    	info(getStringForExceptionTrace(message, cause));
    }

    /*-------------------------------------------------------------------------*/
    /**
    * Log a "debug" level message.
    *
    * @return none.
    */
    public void debug(Object message) {
    	this._logger.debug(message);
    }

    public void debug(Object message, Throwable cause) {
    	debug(getStringForExceptionTrace(message, cause));
    }

    public boolean isDebugEnabled() {
    	return _logger.isDebugEnabled();
    }
    
    public boolean isInfoEnabled() {
    	return _logger.isInfoEnabled();
    }
    
    public boolean isWarnEnabled() {
    	// log4j's Logger has no isWarnEnabled shortcut, so the level is tested directly.
    	return _logger.isEnabledFor(Level.WARN);	
    }
    
    public boolean isErrorEnabled() {
    	return _logger.isEnabledFor(Level.ERROR);
    }
    
    public boolean isFatalEnabled() {
    	return _logger.isEnabledFor(Level.FATAL);
    }
    
    /*-------------------------------------------------------------------------*/
    /**
     * Format a stack trace to be consumable by Log's method signature.
     */
    public static String getStringForExceptionTrace(Object message, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // message must be non-null; with a null t only the message and a line separator are
        // returned.
        pw.println(message.toString());
        if(t != null)
        {
            t.printStackTrace(pw);
        }
        // Flushed before reading so no buffered text is lost from the result.
        pw.flush();
        String rv = sw.toString();
        pw.close();
        return rv;
    }
    
    /*-------------------------------------------------------------------------*/
    /**
     * Log a stack trace string with header and message detail associated with
     * the source exception.
     *
     * @param exception Exception instance.
     * @param logLevel Type of logger; e.g., Log.LOGLEVEL_DEBUG,
     *                 Log.LOGLEVEL_INFO, Log.LOGLEVEL_WARN, etc.
     */
    public void dumpStack(Exception exception, int logLevel) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (exception != null) {
            exception.printStackTrace(pw);
        }
        pw.flush();
        StringBuffer sb = new StringBuffer(4096);
        sb.append("!!! Exception Trace: ");
        // A null exception yields "!!! Exception Trace: null" followed by an empty trace.
        sb.append(exception != null ? exception.getMessage() : null);
        sb.append("\n");
        sb.append(sw.toString());

        switch (logLevel) {
            case LOGLEVEL_DEBUG: {
                // The StringBuffer itself is passed; log4j renders it through toString.
                debug(sb);
                break;
            }
            case LOGLEVEL_INFO: {
                info(sb);
                break;
            }
            case LOGLEVEL_WARN: {
                warn(sb);
                break;
            }
            case LOGLEVEL_ERROR: {
                error(sb);
                break;
            }
            case LOGLEVEL_FATAL: {
                fatal(sb);
                break;
            }
            default: {
                warn(sb);    
            }
        }
    }

    /*-------------------------------------------------------------------------*/
    public String toString() {
        return _logName;
    }
}
