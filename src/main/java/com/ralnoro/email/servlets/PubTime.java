/*
 * Collects wall-clock stamps for one request. The constructor stamps the start and the creating
 * thread's id, each record method stamps its stage when reached, and finish stamps the end.
 * toString reports each stage as the gap from the one before it.
 */
package com.ralnoro.email.servlets;

public class PubTime {

	private long id;
	private long start;
	private long end;

	/**
	 * -1 marks a stage that was never recorded.
	 */
	private long link = -1;
	private long cachedConnection = -1;
	private long broadcast = -1;
	private long xmlPreparation = -1;
	private long xmlTransformation = -1;
	
	public PubTime() {
		start = System.currentTimeMillis();
		id = Thread.currentThread().getId();
	}
	
	public void finish() {
		end = System.currentTimeMillis();
	}
	
	public void recordLink() {
		link = System.currentTimeMillis();
	}
	
	public void recordCachedConnection() {
		cachedConnection = System.currentTimeMillis();
	}

	public void recordBroadcast() {
		broadcast = System.currentTimeMillis();
	}

	public void recordXmlPreparation() {
		xmlPreparation = System.currentTimeMillis();
	}

	public void recordXmlTransformation() {
		xmlTransformation = System.currentTimeMillis();
	}

	public long getTime() {
		// Stays -1 until finish is called and at least one millisecond has passed since
		// construction.
		if (end != 0 && end > start)
			return (end-start);
		return -1;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[TId=");
		builder.append(id);
		// Stages print only as an unbroken chain. For example, start 1000, link 1005,
		// cachedConnection 1012 and no broadcast give "Link=5, SDMCon=7" and stop there, even if
		// later stages were recorded.
		if (link >= 0) {
			builder.append(", Link=");
			builder.append(link-start);
			if (cachedConnection >= 0) {
				builder.append(", SDMCon=");
				builder.append(cachedConnection-link);
				if (broadcast >= 0) {
					builder.append(", Broadcast=");
					builder.append(broadcast-cachedConnection);
					if (xmlPreparation >= 0) {
						builder.append(", XmlPrep=");
						builder.append(xmlPreparation-broadcast);
						if (xmlTransformation >= 0) {
							builder.append(", XmlTransf=");
							builder.append(xmlTransformation-xmlPreparation);
						}
					}
				}
			}
		}
		builder.append(", Total=");
		builder.append(getTime());
		builder.append("]");
		return builder.toString();
	}
}
