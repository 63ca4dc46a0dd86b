/*
 * Passes requests to a configured web service and copies its raw reply to the output. The service
 * URL comes from BulkEmailUtils.getCommonModelService, and the MAUserid and MAPassword server
 * properties supply the credentials, both empty when unset. The -response, -contact and -ticket
 * flags are checked in that order and the first one present chooses the request; the first two
 * need both -data and -map.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ma.MAUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Properties;

public class ebCiproxyCommand
	implements ebCommandInterface {

//////////////////////////////////////////////////////////////////
// Forwards response history, contact history or ticket status
// requests to the Customer Intelligence web service and dumps
// the raw reply.
//////////////////////////////////////////////////////////////////
public static void
doCommand(
	BulkEmailServer	server,
	Properties		cmdLineArguments,
	boolean			debug,
	PrintWriter		out )
throws Exception {
		
		try {
			
			Properties props = server.getServerProperties();
			String url = BulkEmailUtils.getCommonModelService(server);
			// Missing credentials default to empty strings and are still passed to the service.
			String u = props.getProperty("MAUserid", "");
			String p = props.getProperty("MAPassword", "");
			// Only the text "true", in any case, turns on dispose for the ticket status request.
			String dispose = cmdLineArguments.getProperty("dispose", "false");

			// A null or empty URL stops the command before any argument is checked.
			if(url==null || url.length()==0)
				throw new RemoteException("Customer Intelligence web service is not configured.");
			
			String xml = cmdLineArguments.getProperty("data", null);
			String map = cmdLineArguments.getProperty("map", null);			

			if (cmdLineArguments.containsKey("response") == true) {

				if (xml == null)
					throw new Exception("XML payload must be specified (-data)");
				if (map == null)
					throw new Exception("XML map payload must be specified (-map)");
		
								InputStream rs = MAUtils.updateCIResponseHistoryRaw(
									url,
									xml,
									map,									
									u,
									p);																
				
				ebTool.streamDump(rs, out);

			} else if (cmdLineArguments.containsKey("contact") == true) {

				if (xml == null)
					throw new Exception("XML payload must be specified (-data)");
				if (map == null)
					throw new Exception("XML map payload must be specified (-map)");			
								
				InputStream rs =
					MAUtils.updateCIContactHistoryRaw(
						url,
						xml,
						map,						
						u,
						p);
				
				ebTool.streamDump(rs, out);					
			
			} else if (cmdLineArguments.containsKey("ticket") == true) {
				// A -ticket given with no value is sent as an empty ticket id.
				String ticket = cmdLineArguments.getProperty("ticket", "");			
								
				InputStream rs = 				
					MAUtils.getCITicketStatusRaw(
						url,
						ticket,						
						u,
						p, 
						dispose.equalsIgnoreCase("true"));

				ebTool.streamDump(rs, out);
			} else {
				// Reached when none of the three request flags is given.
				throw new Exception("CI Proxy request failed");
			}
		}
		catch ( Exception e ) {
			// Errors are wrapped in an error element only with -xml.
			if (cmdLineArguments.containsKey("xml"))
				out.println("<error>");
			ebTool.postError(out, e.getMessage());
			if (debug == true) {
				e.printStackTrace(out);
			}
			if (cmdLineArguments.containsKey("xml"))
				out.println("</error>");
		}
	
	return;
	
	} 	
	
public static void
doCommandHelp(
	PrintWriter out ) {

	out.println();
	Properties props = ebTool.getProperties();
	out.println( props.getProperty("CiproxyUsage.txt") );
}

} // end of class
