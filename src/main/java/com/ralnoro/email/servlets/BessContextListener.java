package com.ralnoro.email.servlets;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This class is a servlet context listener for the BESS web app. It's use is to ensure the collection thread has been
 * instantiated before any client side events are called.
 * 
 */
public class BessContextListener implements ServletContextListener {

	private PubTimePrinter printer;

	/**
	 * {@inheritDoc}
	 */
	public void contextInitialized(ServletContextEvent contextEvent) {

		ServletContext context = contextEvent.getServletContext();
		String ddlProp = context.getInitParameter("prevent_ddl");

		System.out.println("NOTE: Property prevent_ddl = " + ddlProp);

		boolean result = (new Boolean(ddlProp)).booleanValue();
		DataManager.setAllowDDL(!result);

		// ensure that the background thread has been started.
		ServletUtils.getCollectionThread();

		printer = new PubTimePrinter();

		String averageLimT = context.getInitParameter("average_limit");

		if (averageLimT != null) {

			System.out.println("NOTE: Property average_limit = " + averageLimT);
			printer.setAverageLimit(averageLimT);
		}

		printer.start();
	}

	/**
	 * {@inheritDoc}
	 */
	public void contextDestroyed(ServletContextEvent contextEvent) {

		PubContentConnectionPool.destroy();
		DataCollectionThread thread = ServletUtils.getCollectionThread();
		thread.kill();
		printer.stopPrinter();

	}
}
