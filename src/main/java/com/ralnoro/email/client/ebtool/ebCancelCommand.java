/*
 * Cancels broadcast jobs on the server. With -all, it cancels every queued job and then every
 * running job from one status snapshot. Otherwise it uses the -jid given, or the first running job
 * when none is given, and jid2Job finds that job in the queue or among the running jobs before it
 * is cancelled. If no job id can be found, it prints a notice and does nothing.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerState;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public class ebCancelCommand
	implements ebCommandInterface {

	//////////////////////////////////////////////////////////////////
	// Cancels all jobs, the job given by -jid, or else the first
	// currently running job.
	//////////////////////////////////////////////////////////////////
	public static void
doCommand(
	BulkEmailServer	server,
	Properties		cmdLineArguments,
	boolean			debug,
	PrintWriter		out )
throws Exception {
		
		try {
			
			boolean all = cmdLineArguments.containsKey("all");
			Properties props = ebTool.getProperties();
			String jid = cmdLineArguments.getProperty("jid", null);
			
			if (all) {
				// The notice is printed before the server is contacted.
				out.println( props.getProperty("CancelAll.txt") );
				BulkEmailServerState state = server.getServerStatus();
				
				Vector v = state.getJobQueue();
				
				int i = 0;
				// A null vector is treated as empty, so cancelling continues with the running
				// jobs.
				for (i=0; v != null && i<v.size(); i++) {
					BulkEmailJob j = (BulkEmailJob) v.get(i);
					server.cancelEmailBroadcast(j);
				}

				v = state.getCurrentJobs();
				
				for (i=0; v != null && i<v.size(); i++) {
					BulkEmailJob j = (BulkEmailJob) v.get(i);
					server.cancelEmailBroadcast(j);
				}

				return;
			}

			if (jid == null) {

				out.println( props.getProperty("NoJid.txt") );

				BulkEmailServerState state = server.getServerStatus();

				Vector v = state.getCurrentJobs();
				if (v != null && v.size()>0) {
					// Only the first running job is chosen; any others keep running.
					BulkEmailJob j = (BulkEmailJob) v.get(0);
					jid = j.getJID();
				}
			}

			if (jid == null) {
				out.println( props.getProperty("NoJobs.txt") );
				return;
			}
				
			BulkEmailJob job = jid2Job(server, jid);

			server.cancelEmailBroadcast(job);

			// The confirmation names the job's broadcast through the JobKilled.txt message
			// template.
			out.println(
				ebTool.formatMessage(
					"JobKilled.txt",
					job.getBroadcast().getName() ));
		}
		catch ( Exception e ) {
			if (cmdLineArguments.containsKey("xml"))
				out.println("<error>");
			// The error element is written only with -xml; the debug stack trace goes before its
			// closing tag.
			ebTool.postError(out, e.getMessage());
			if (debug == true) {
				e.printStackTrace(out);
			}
			if (cmdLineArguments.containsKey("xml"))
				out.println("</error>");
		}
	
	
	
	} 	
	
public static void
doCommandHelp(
	PrintWriter out ) {

	out.println();
	Properties props = ebTool.getProperties();
	out.println( props.getProperty("CancelUsage.txt") );
}

private static BulkEmailJob
jid2Job(
	BulkEmailServer s,
	String jid )
throws Exception {

	// One status snapshot is searched, queued jobs first and then running jobs.
	BulkEmailServerState state = s.getServerStatus();
	int i = 0;
	for (i=0; i<state.getJobQueue().size(); i++) {

		BulkEmailJob job = (BulkEmailJob) state.getJobQueue().get(i);

		if (job.getJID().equals(jid) == true) {
			return(job);
		}
	}

	for (i=0; i<state.getCurrentJobs().size(); i++) {

		BulkEmailJob job = (BulkEmailJob) state.getCurrentJobs().get(i);

		if (job.getJID().equals(jid) == true) {
			return(job);
		}
	}

	// An unknown jid ends here, and doCommand reports this message as an error.
	throw new RemoteException("Job not found.");

}

} // end of class
