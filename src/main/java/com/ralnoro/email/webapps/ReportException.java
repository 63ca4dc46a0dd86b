/*
 * Carries a report failure as a description, an optional cause and, when known, the moniker and
 * the kind of data involved. No constructor passes the description to Exception, so getMessage
 * gives null and the description has to be read through getFailureDescription.
 */
package com.ralnoro.email.webapps;

public class ReportException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private Exception exception = null;
	private String failureDescription = "";
	private String moniker = "";
	private String badDataType = "";
	
	/**
	 * The cause is kept in its own field, not set as the Exception's cause.
	 */
	public ReportException( Exception exception, String failureDescription, String moniker, String badDataType ) {
		this.exception = exception;
		this.failureDescription = failureDescription;
		this.moniker = moniker;
		this.badDataType = badDataType;
	}
	
	/**
	 * Moniker and badDataType stay empty strings when a shorter constructor is used.
	 */
	public ReportException( Exception exception, String failureDescription ) {
		this.exception = exception;
		this.failureDescription = failureDescription;
	}
	
	public ReportException( String failureDescription ) {
		this.failureDescription = failureDescription;
	}
	
	public void setException( Exception exception ){
		this.exception = exception;
	}
	
	public void setFailureDescription( String failureDescription ){
		this.failureDescription = failureDescription;
	}
	
	public Exception getException(){
		
		return exception;		
	}
	
	public String getFailureDescription() {
		return failureDescription;
	}
	
	public String getBadDataType() {
		return badDataType;
	}
	
	public String getMoniker() {
		return moniker;
	}

}
