/*
 * Pairs a caught exception with the wall-clock time in milliseconds at which it was wrapped.
 */
package com.ralnoro.email.servlets;

public class CollectedException 
{
	Exception e = null;
	long timestamp = 0;
	
	public CollectedException( Exception e )
	{
		this.e = e;
		timestamp = System.currentTimeMillis();
	}

	public Exception getException()
	{
		return e;
	}
	
	public long getTimeStamp()
	{
		return timestamp;
	}
}
