package com.ralnoro.email.servlets;

/**
 * Variant of GetContent that records the tpclick event.
 * 
 */
public class GetContentp extends GetContent {
 
  private static final long serialVersionUID = 1L;
  @Override
  public String getEvent() {return "tpclick";}
  
}
