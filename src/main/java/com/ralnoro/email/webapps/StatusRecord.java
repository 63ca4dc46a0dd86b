/*
 * Holds the fields taken from one bounced email as plain strings: sender, the address embedded in
 * the bounce, received and sent dates, failure type and subject. Each field has a getter and a
 * setter. dump prints the fields one per line to standard output, followed by a separator line.
 */
package com.ralnoro.email.webapps;

/**
 * This class encapsulates a status record, which is intended to 
 * handle the return value from a bounced email.
 */
public class StatusRecord {
	
	/**
	 * These fields are package-private, so classes in this package can read them without the
	 * getters. They start as empty strings, but the constructor and the setters can replace them
	 * with null.
	 */
	String from = "";
	String embeddedEmailAddress = "";
	String receivedDate = "";
	String failureType = "";
	String sentDate = "";
	String subject = "";

	/**
	 * The bounceType argument is stored as failureType, which getFailureType and dump report.
	 */
	public StatusRecord(
		String from,
		String embeddedEmailAddress,
		String receivedDate,
		String bounceType,
		String sentDate,
		String subject) {
		
		this.from = from;
		this.embeddedEmailAddress = embeddedEmailAddress;
		this.receivedDate = receivedDate;
		this.failureType = bounceType;
		this.sentDate = sentDate;
		this.subject = subject;
	}
	
	public void dump() {
		
		System.out.println("From:          " + from );
		System.out.println("Address:       " + embeddedEmailAddress );
		System.out.println("Received:      " + receivedDate );
		System.out.println("Type:          " + failureType );
		System.out.println("Sent:          " + sentDate );
		System.out.println("Subject:       " + subject );
		System.out.println("-------------------------------------" );
		
	}
	
	public String getFailureType() {
		return this.failureType;
	}
	
	public String getEmbeddedEmailAddress() {
		return this.embeddedEmailAddress;
	}
	
	public String getFrom() {
		return this.from;
	}
	
	public String getReceivedDate() {
		return this.receivedDate;
	}
	
	public String getSentDate() {
		return this.sentDate;
	}
	
	public String getSubject() {
		return this.subject;
	}
	
	public void setFailureType(String value) {
		this.failureType = value;
	}
	
	public void setEmbeddedEmailAddress(String value) {
		this.embeddedEmailAddress = value;
	}
	
	public void setFrom(String value) {
		this.from = value;
	}
	
	public void setReceivedDate(String value) {
		this.receivedDate = value;
	}
	
	public void setSentDate(String value) {
		this.sentDate = value;
	}
	
	public void setSubject(String value) {
		this.subject = value;
	}
}
