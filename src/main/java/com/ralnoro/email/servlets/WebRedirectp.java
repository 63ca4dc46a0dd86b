package com.ralnoro.email.servlets;

/**
 * Redirect servlet that reports its requests as web click events.
 */
public class WebRedirectp extends BulkEmailServerRedirect
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * This method is overridden by the child class to respond with the correct event type.
	 */
  	@Override
  	public String getEvent()
  	{
  		// Event type reported; differs from WebRedirect only here.
  		return "wpclick";
  	}

}
