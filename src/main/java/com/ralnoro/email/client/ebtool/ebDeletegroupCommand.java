/*
 * Deletes a broadcast group, or a resource group when resource is given, located by path or by
 * group moniker. With clear, the group is removed and a new empty group with the same name is
 * created under the same parent, which empties it.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.PrintWriter;
import java.util.Properties;

public class ebDeletegroupCommand implements ebCommandInterface
{
	public ebDeletegroupCommand ()
	{
	}

	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
		throws Exception
	{
		try
		{
			String path = cmdLineArguments.getProperty("path", null);
			String gid = cmdLineArguments.getProperty("gid", null);
			
			// a group id takes precedence over the path
         if (gid != null) {
				// gid takes precedence over path. Its group is looked up in the kind of tree that
				// resource selects, and only its path is kept, because the deletion below works by
				// path.
				if (cmdLineArguments.containsKey("resource")) {					
					ResourceGroup g = server.getResourceGroupByMoniker( gid );
					path = g.getGroupPath();
				} else {					
	            BulkEmailBroadcastGroup g = server.getGroupByMoniker( gid );
					path = g.getGroupPath();
				}	
      	}
			
			if (path == null) {
				throw new Exception( ebTool.getProperties().getProperty( "GroupSpecify.txt" ) );
			}

         if (cmdLineArguments.containsKey("xml")) {
				out.println("<path>");	
            out.println(path);
				out.println("</path>");	
			}

			if (cmdLineArguments.containsKey("resource")) {
	         ResourceGroup g = server.getResourceGroup( path );
				String name = g.getName();
				// The name and parent are read before removal because they are needed to recreate
				// the group. If there is no parent, clear removes the group without recreating it,
				// although the note still says cleared.
				ResourceGroup p = (ResourceGroup)g.getParentGroup();
	        	server.removeResourceGroup( g );
				if (cmdLineArguments.containsKey( "clear" ) && ( p != null )) {
					server.createResourceGroup( p, name );
				}
			} else {
	         BulkEmailBroadcastGroup g = server.getBroadcastGroup( path );
				String name = g.getName();
				BulkEmailBroadcastGroup p = g.getParentGroup();
	         server.removeGroup( g );
				if (cmdLineArguments.containsKey( "clear" ) && ( p != null )) {
					server.createGroup( p, name );
				}
			}

         if (cmdLineArguments.containsKey("xml")) {
				out.println("<deleted>");	
            out.println(path);
				out.println("</deleted>");	
         }

			if (cmdLineArguments.containsKey("clear")) {
	         out.println("NOTE: \"" + path + "\" cleared.");
			} else {
	         out.println("NOTE: \"" + path + "\" deleted.");
			}
			
		}
		catch (Exception e)
		{
			// Failures, including a missing path, are reported here and not rethrown.
			if (cmdLineArguments.containsKey("xml")) out.println("<error>");
			ebTool.postError(out, e.getMessage());
			if (debug) e.printStackTrace(out);
			if (cmdLineArguments.containsKey("xml")) out.println("</error>");
		}
	}

   public static void doCommandHelp(PrintWriter out) {
      out.println();
		Properties props = ebTool.getProperties();
      out.println(props.getProperty("DeleteGroupUsage.txt"));
   }
}
