/*
 * Callbacks ThreadManager fires when a submitted thread starts and finishes.
 */
package com.ralnoro.email.server;

import java.util.EventListener;

public interface ThreadManagerListener extends EventListener {
	
	public void onThreadStart(Thread t);
	public void onThreadFinish(Thread t);

}
