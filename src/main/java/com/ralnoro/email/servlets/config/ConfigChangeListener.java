/*
 * A listener callback that receives a string naming which configuration change occurred, such as
 * "JarSelection".
 */
package com.ralnoro.email.servlets.config;

import java.util.EventListener;

public interface ConfigChangeListener extends EventListener
{
	public void onConfigUpdated(String val);
}
