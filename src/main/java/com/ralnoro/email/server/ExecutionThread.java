/*
 * Contract for a job-running thread the server can start, pause, resume, abort and join, exposing
 * its job and controller and marking each message's start and end.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailJob;

public interface ExecutionThread 
{
	public BulkEmailJob getJob();
	public BulkEmailDynamicController getController();
	public void startMessage();
	public void endMessage();
	public void pauseThread();
	public void resumeThread();
	public void abortThread();
	public void start();
	public void join() throws InterruptedException;
	public void join( long wbtime ) throws InterruptedException;
	public boolean isAlive();	
}
