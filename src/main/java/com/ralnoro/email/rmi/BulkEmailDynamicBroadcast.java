/*
 * Adds to a broadcast a template, given as a string or as a remote stream, and a response table
 * name.
 */
package com.ralnoro.email.rmi;

public interface BulkEmailDynamicBroadcast extends BulkEmailBroadcast {

	String getTemplate();

	void setTemplate(String template);

	void setTemplateStream(BulkEmailServerRemoteStream stream);

	BulkEmailServerRemoteStream getTemplateStream();

	String getResponseTable();

	void setResponseTable(String table);
}
