package com.ralnoro.email.client.config;

import java.util.EventListener;

/**
 * Event listener for a new email configuration
 **/
public interface NewConfigInfoChangeListener extends EventListener
{
	/** The new object has been assigned, but not necessarily saved. */
	public void onNewConfigUpdated(String configObjectFile);
}
