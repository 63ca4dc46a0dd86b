package com.ralnoro.email.rmi.asp;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

/**
 * A broadcast sent through an application service provider (an HTTP gateway named by its ASP type),
 * with its own request URL, request parameters and, for WAP drivers, a WAP URL.
 */
public interface AspBroadcast extends BulkEmailBroadcast {

	public void addParm(String key, String value);

	public String getAspTypeName();

	public void setAspTypeName(String name);

	public String getUrl();

	public void setUrl(String url);

	public String getWapUrl();

	public void setWapUrl(String url);

	public boolean isWapDriver();
}
