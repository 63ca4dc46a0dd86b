/*
 * Moves either a whole broadcast group under another group or a single broadcast into a group.
 * Group paths come from "ingroup"/"outgroup" or, when those are absent, from the monikers
 * "ingid"/"outgid". When both paths resolve, the first group is moved into the second. Otherwise
 * the broadcast is found by ebTool.resolveBroadcast and moved to outgroup, and then the
 * destination is listed.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.util.Properties;

public class ebMoveCommand implements ebCommandInterface {

	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {		
				
		try {
			BulkEmailBroadcast broadcast = null;
			
			String ingroup = cmdLineArguments.getProperty("ingroup",null);
			String outgroup = cmdLineArguments.getProperty("outgroup",null);
			String outgid = cmdLineArguments.getProperty("outgid",null);
			String ingid = cmdLineArguments.getProperty("ingid",null);
			
			if ((ingroup == null) && (ingid != null)) {
				BulkEmailBroadcastGroup g = server.getGroupByMoniker(ingid);
				ingroup = g.getGroupPath();
			} 
			
			if ((outgroup == null) && (outgid != null)) {
				BulkEmailBroadcastGroup g = server.getGroupByMoniker(outgid);
				outgroup = g.getGroupPath();
			} 
			
			if ((ingroup == null) || (outgroup == null)) {
				// We have a broadcast to move, not a group
				broadcast = ebTool.resolveBroadcast(server,cmdLineArguments,out);
				// The broadcast branch relies on outgroup as the destination, so it is the ingroup
				// side that is expected to be missing here.
				BulkEmailBroadcastGroup g2 = server.getBroadcastGroup(outgroup);
				server.moveBroadcast(g2,broadcast);
				// Overwriting "path" in the shared properties makes the list command show the
				// destination group.
				cmdLineArguments.setProperty("path",outgroup);
				ebListCommand.doCommand(server,cmdLineArguments,debug,out);
			}	else {
				
				BulkEmailBroadcastGroup g1 = server.getBroadcastGroup(ingroup);
				BulkEmailBroadcastGroup g2 = server.getBroadcastGroup(outgroup);
				server.moveGroup(g1,g2);
			}
		} catch (Exception e) {
			if (cmdLineArguments.containsKey("xml")) out.println("<error>");
			String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
			// Messages that already carry the "ERROR:" prefix are printed as they are, so the
			// prefix is not applied twice; all other messages go through postError.
			if (!msg.startsWith("ERROR:")) {
				ebTool.postError(out,msg);
			} else {
				out.println(msg);
			}
			if (debug) e.printStackTrace(out);
			if (cmdLineArguments.containsKey("xml")) out.println("</error>");			
		}	
	}

	public static void doCommandHelp(PrintWriter out) {
		out.println();
		Properties props = ebTool.getProperties();
		out.println(props.getProperty("MoveUsage.txt"));
	}

}
