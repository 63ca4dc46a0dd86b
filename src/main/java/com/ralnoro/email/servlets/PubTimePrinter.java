/*
 * Takes PubTime samples that request threads drop into a static bounded queue and prints the
 * average duration for each batch of averageLimit counted samples. When debug is set it also
 * prints every sample. add never blocks, and run waits on the queue until stopPrinter clears the
 * flag.
 */
package com.ralnoro.email.servlets;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Gathers PubContent timings on a separate thread and prints
 * running averages.
 */

public class PubTimePrinter extends Thread {

	/**
	 * Shared by all printers; when 1000 samples are waiting, offer drops new ones.
	 */
	private static BlockingQueue<PubTime> queue = new ArrayBlockingQueue<PubTime>(1000);
	private static boolean debug = false;
	private int averageLimit = 100;
	private boolean shouldRun = true;

	public static void setDebug(boolean debugMode) {
		debug = debugMode;
	}

	public static void add(PubTime pubTime) {
		try {
			queue.offer(pubTime);
		}
		catch (Exception exp) {
			
		}
	}

	/**
	 * A value that is not an integer leaves the previous limit in place.
	 */
	public void setAverageLimit(String avgLimit) {
    	try {
    		averageLimit = Integer.parseInt(avgLimit);
    	}
    	catch (Exception exp) {}
	}

	@Override
	public void run() {
		long totalTime = 0;
		int requestCounter = 0;
		while (shouldRun) {
			try {
				PubTime pubTime = queue.take();
				if (debug)
					System.out.println("PUBLISH: DetailedTimeCheck: " + pubTime);
				long tempTime = pubTime.getTime();
				// Samples with a total of -1 are printed but not counted. For example, 100 counted
				// samples totalling 2550 ms print an average of 25 by integer division, and then
				// both counters restart.
				if (tempTime >= 0) {
					totalTime += tempTime;
					requestCounter++;
				}
				if (requestCounter >= averageLimit) {
					long average = totalTime / requestCounter;
                    System.out.println("PUBLISH: TimeCheck: Average time to serve " + requestCounter + " PubContent requests was " + average + " milliseconds.");
                    totalTime = 0;
                    requestCounter = 0;
				}
			}
			catch (Exception ignore) {}
		}
	}

	/**
	 * The loop checks the flag only after take returns. A waiting printer therefore stops once the
	 * next sample arrives or an interrupt reaches it.
	 */
	public void stopPrinter() {
		shouldRun = false;
	}
}
