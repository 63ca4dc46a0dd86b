package com.ralnoro.email.servlets;

/**
 * Content servlet that reports its requests as web click events.
 */
public class WebGetContent extends GetContent
{
  
	private static final long serialVersionUID = 1L;
	
	/**
	 * This method is overridden by the child class to respond with the correct event type.
	 */
  	@Override
  	public String getEvent()
  	{
  		// Event type reported for content requests through this servlet.
  		return "wclick";
  	}

}
