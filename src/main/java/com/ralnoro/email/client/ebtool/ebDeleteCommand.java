/*
 * Deletes one broadcast, which ebTool.resolveBroadcast finds from the arguments, by calling
 * removeEmailBroadcast on the server. For a multichannel broadcast it first asks the server which
 * feed items the deletion would affect. Without force it reports an error and stops, and with
 * force it deletes those feed items before the broadcast.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ebDeleteCommand implements ebCommandInterface
{
	public ebDeleteCommand ()
	{
	}

	/**
	* Method for command `delete`.
	* Delete broadcast.
	* @param server BulkEmailServer
	* @param cmdLineArguments Properties
	* @param debug boolean
	*/
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
		throws Exception
	{
		BulkEmailBroadcast broadcast = null;
		String msg = "";

		try
		{
			Properties props = ebTool.getProperties();

			boolean force = cmdLineArguments.containsKey("force");
			broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);

			if (broadcast.getType() == BulkEmailConstants.MULTICHANNEL)
			{
				// check for feed items affected by removing this broadcast
				Vector affectedFeedItems = server.getDeleteAffectedFeedItems(broadcast.getMoniker());

				if ((affectedFeedItems != null) && (affectedFeedItems.size() > 0))
				{
					if (!force)
					{
						if (cmdLineArguments.containsKey("xml")) out.println("<error>");
						msg = props.getProperty("ForceDelFi.txt");
						// A message that already starts with ERROR: is printed as it is, and any
						// other message goes through ebTool.postError.
						if (!msg.startsWith("ERROR:")) ebTool.postError(out, msg);
						else out.println(msg);
						if (cmdLineArguments.containsKey("xml")) out.println("</error>");
						return;
					}

					server.deleteFeedItems(affectedFeedItems);
				}
			}

			server.removeEmailBroadcast(broadcast.getMoniker());	
		}
		catch (Exception e)
		{
			if (cmdLineArguments.containsKey("xml")) out.println("<error>");

			// Falls back to the exception's toString when it has no message, so startsWith is
			// never called on null.
			msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
			if (!msg.startsWith("ERROR:")) ebTool.postError(out, msg);
			else out.println(msg);

			if (debug) e.printStackTrace(out);

			if (cmdLineArguments.containsKey("xml")) out.println("</error>");
		}
	}

   public static void doCommandHelp(PrintWriter out) {
      Properties props = ebTool.getProperties();

      out.println();
      out.println(props.getProperty("DeleteUsage.txt"));
   }
}
