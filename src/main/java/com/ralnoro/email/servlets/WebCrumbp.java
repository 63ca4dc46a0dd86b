package com.ralnoro.email.servlets;

/**
 * Used for crumb tracking in HTML pages.
 */
public class WebCrumbp extends BulkEmailServerCrumb
{
   
	private static final long serialVersionUID = 1L;
	
   /**
    * Child class returns this.
    */
   @Override
   public String getEvent()
   {
      // Event type reported; differs from WebCrumb only here.
      return "wpview";
   }

 
}
