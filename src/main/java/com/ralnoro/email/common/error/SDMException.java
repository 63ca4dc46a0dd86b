package com.ralnoro.email.common.error;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checked exception for SDM errors.
 */
public class SDMException extends Exception 
{

	private static final long serialVersionUID = 1L;

	public SDMException(Throwable cause) 
	{
		super(cause);
	}

	public SDMException(String message) 
	{
		super(message);
	}

	public SDMException(String message, Throwable cause) 
	{
		super(message, cause);
	}
	
	/**
	 * Returns the stacktrace of the base exception as a String for 
	 * use with dialogs.
	 * 
	 * @return the stack trace text
	 */
	public String getStackTraceAsString()
	{
		// Gives the full trace, including any causes, as text. The writer is flushed before the
		// buffer is read so no printed output is left behind.
		StringWriter out = new StringWriter();
		PrintWriter printWriter = new PrintWriter(out);
		
		super.printStackTrace(printWriter);
		printWriter.flush();
		
		String result = out.toString();
		printWriter.close();
		
		return result;
	}

	
}//End of Class
