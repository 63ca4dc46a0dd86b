/*
 * Subclass of GenericCallback whose records keep the same "callback" event.
 */
package com.ralnoro.email.servlets;

public class GenericCallbackp extends GenericCallback {

  private static final long serialVersionUID = 1L;
  @Override
  public String getEvent() {
	  return "callback";
  }
}
