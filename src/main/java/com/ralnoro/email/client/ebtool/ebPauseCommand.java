/*
 * Pauses the server through one remote call, then prints the "Paused.txt" text from the tool's
 * properties. A failure is reported through postError, wrapped in error tags when "xml" is
 * present, with the stack trace added under debug.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.util.Properties;

public class ebPauseCommand implements ebCommandInterface {

	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
		try {
			server.pauseServer();
			// The confirmation is printed only after pauseServer returns, so an exception skips
			// it.
			out.println(ebTool.getProperties().getProperty("Paused.txt"));			
		} catch (Exception e) {
			if (cmdLineArguments.containsKey("xml")) out.println("<error>");
			ebTool.postError(out,e.getMessage());
			if (debug) e.printStackTrace(out);
			if (cmdLineArguments.containsKey("xml")) out.println("</error>");
		}		
	}

	public static void doCommandHelp(PrintWriter out) {
		out.println();
		Properties props = ebTool.getProperties();
		out.println(props.getProperty("PauseUsage.txt"));
	}

}
