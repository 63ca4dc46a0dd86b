package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * The ebStopCommand class provides access to the stopServer method of the bulk email server.
 * In short, it tells the bulk email server to stop.
 *
 */
public class ebStopCommand implements ebCommandInterface {

/**
 * Executes the command; errors are reported to the output rather than thrown
 * @param server a BulkEmailServer instance
 * @param cmdLineArguments command line arguments provided by the user
 * @param debug if set to true, stack traces of errors are printed
 * @param out PrintWriter to receive output
 * @throws Exception declared by the command interface
 */
public static void doCommand(
	BulkEmailServer server,
	Properties cmdLineArguments,
	boolean debug,
	PrintWriter out)
	throws Exception {
		// Failures are printed rather than thrown, so the caller continues after a failed stop.
		try {
			server.stopServer();
			// The stopped message appears only when stopServer returns without an exception.
			out.println( ebTool.getProperties().getProperty("Stopped.txt") );
		} catch ( Exception e ) {
			// In XML mode the error and any stack trace are wrapped in one error element.
			if ( cmdLineArguments.containsKey( "xml" ) ) {
				out.println( "<error>" );
			}
			ebTool.postError( out, e.getMessage() );
			if ( debug ) {
				e.printStackTrace(out);
			}
			if ( cmdLineArguments.containsKey( "xml" ) ) {
				out.println( "</error>" );
			}
		}
}

/**
 * Displays help for this command
 * @param out PrintWriter to receive output
 */
public static void doCommandHelp(PrintWriter out) {
	out.println();
	Properties props = ebTool.getProperties();
	out.println( props.getProperty("StopUsage.txt") );
}


} //class
