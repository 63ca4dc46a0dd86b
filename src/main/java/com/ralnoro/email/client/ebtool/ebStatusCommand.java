package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerState;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * The ebStatusCommand class provides the means of displaying
 * server status.
 *
 */
public class ebStatusCommand implements ebCommandInterface {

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
		// Any failure, including fetching the status, is caught and printed, so this command does
		// not throw.
		try {

			boolean details = cmdLineArguments.containsKey( "details" );
			BulkEmailServerState state = server.getServerStatus();
			// Running jobs are listed first, then queued ones; a null list is skipped.
			Vector jobs = state.getCurrentJobs();
			String msg = state.getPrintableState();
			out.println( ebTool.formatMessage( "ToolNote.txt", msg ) );
			if ( jobs != null ) {
				out.println();
				for ( int i = 0; i < jobs.size(); i++ ) {
					formatJob( (BulkEmailJob) jobs.get( i ), true, details, out );
				}
			}
			jobs = state.getJobQueue();
			if ( jobs != null ) {
				for ( int i = 0; i < jobs.size(); i++ ) {
					formatJob( (BulkEmailJob) jobs.get( i ), false, details, out );
				}
			}

		} catch ( Exception e ) {
			// In XML mode the message, and the stack trace when debug is set, are wrapped in one
			// error element.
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
 * Formats a BulkEmailJob for output
 * @param job job to be formated
 * @param running pass true if the job is running
 * @param details pass true if more details are desired
 * @param out PrintWriter to receive output
 */
public static void formatJob(BulkEmailJob job, boolean running, boolean details, PrintWriter out) {
	String v = "";
	// Running jobs show their start time, queued jobs their queue time.
	if (running == true)
		v = ebTool.getDateString(job.getStartTime());
	else
		v = ebTool.getDateString(job.getQueuedTime());
	String state = ebTool.getProperties().getProperty("Queued.txt");
	if (running == true)
		state = ebTool.getProperties().getProperty("Running.txt");
	out.print(v);
	// Pads the date to 33 columns before the state; a 20-character date gets 13 spaces, and one of
	// 33 or more gets none.
	for (int j = v.length(); j <= 32; j++)
		out.print(" ");
	out.println(state + "\t" + job.getBroadcast().getName());
	BulkEmailBroadcast b = job.getBroadcast();
	if (details == true) {
		out.println(ebTool.formatMessage("JobId.txt", job.getJID()));
		out.println(ebTool.formatMessage("Moniker.txt", b.getMoniker()));
		out.println(ebTool.formatMessage("Description.txt", b.getDesc()));
		out.println(ebTool.formatMessage("Subject.txt", b.getSubject()));
	}
}

/*
 * Displays the help text for this command
 */
public static void doCommandHelp(PrintWriter out) {
	out.println();
	Properties props = ebTool.getProperties();
	out.println( props.getProperty("StatusUsage.txt") );
}


} //class
