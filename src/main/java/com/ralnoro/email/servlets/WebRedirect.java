package com.ralnoro.email.servlets;

/**
 * Redirect servlet that reports its requests as web click events.
 */
public class WebRedirect extends BulkEmailServerRedirect
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * This method is overridden by the child class to respond with the correct event type.
	 */
  	@Override
  	public String getEvent()
  	{
  		// Event type reported for redirects handled by this servlet.
  		return "wclick";
  	}

}
