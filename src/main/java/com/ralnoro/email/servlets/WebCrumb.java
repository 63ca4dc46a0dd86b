package com.ralnoro.email.servlets;

/**
 * Used for crumb tracking in HTML pages.
 */
public class WebCrumb extends BulkEmailServerCrumb
{
   
	private static final long serialVersionUID = 1L;
	
   /**
    * Child class returns this.
    */
   @Override
   public String getEvent()
   {
      // Event type reported for requests handled by this crumb.
      return "wview";
   }

 
}
