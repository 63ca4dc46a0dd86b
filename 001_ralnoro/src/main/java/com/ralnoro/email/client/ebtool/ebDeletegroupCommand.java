/*
 * Deletes a broadcast group, or a resource group when the resource flag is set, named either by
 * path or by a gid moniker. With clear, it removes the group and recreates an empty one of the
 * same name under the same parent. In xml mode the looked-up path and the deleted path are each
 * wrapped in elements, and errors go through ebTool.postError inside an error element.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.PrintWriter;
import java.util.Properties;

public class ebDeletegroupCommand implements ebCommandInterface
{
  /**
   * doCommand - see interface description
   *
   * @param server handle to the mailer RMI server
   * @param cmdLineArguments The Properties object representing the command line.
   * @param debug true if debug mode is turned on.
   * @throws Exception
   */
  public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, 
  	boolean debug, PrintWriter out) throws Exception
	{
  	String path = null;
    try
    {
			// When gid is given, the path of the group found by that moniker replaces any path
			// argument.
			path = cmdLineArguments.getProperty("path", null);
			String gid = cmdLineArguments.getProperty("gid", null);
			if(gid != null)
			{
				if(cmdLineArguments.containsKey("resource"))
				{
					ResourceGroup g = server.getResourceGroupByMoniker(gid);
					path = g.getGroupPath();
				}
				else
				{
					BulkEmailBroadcastGroup g = server.getGroupByMoniker(gid);
					path = g.getGroupPath();
				}
			}
			if(path == null) throw new Exception("Group must be specified.");
			if(cmdLineArguments.containsKey("xml"))
			{
				out.println("<path>");
				out.println(path);
				out.println("</path>");
			}
			if(cmdLineArguments.containsKey("resource"))
			{
				ResourceGroup g = server.getResourceGroup(path);
				String name = g.getName();
				// Name and parent are read before removal because recreating the group needs both;
				// a group with no parent is only removed, not recreated.
				ResourceGroup p = (ResourceGroup)g.getParentGroup();
				server.removeResourceGroup(g);
				if(cmdLineArguments.containsKey("clear") && p != null)
				{
					server.createResourceGroup(p, name);
				}
			}
			else
			{
				BulkEmailBroadcastGroup g = server.getBroadcastGroup(path);
				String name = g.getName();
				BulkEmailBroadcastGroup p = g.getParentGroup();
				server.removeGroup(g);
				if(cmdLineArguments.containsKey("clear") && p != null)
				{
					server.createGroup(p, name);
				}
			}
			if(cmdLineArguments.containsKey("xml"))
			{
				out.println("<deleted>");
				out.println(path);
				out.println("</deleted>");
			}
      
      // This note is printed in xml mode as well.
      if(cmdLineArguments.containsKey("clear"))
      	out.println("NOTE: \"" + path + "\" cleared.");
      else
      	out.println("NOTE: \"" + path + "\" deleted.");
    }
    catch(Exception e)
    {
      if(cmdLineArguments.containsKey("xml"))out.println("<error>");
			ebTool.postError(out, e.getMessage());
      if(debug)e.printStackTrace(out);
			if(cmdLineArguments.containsKey("xml"))out.println("</error>");
    }
    return;
	}

  /**
   * doCommandHelp - see interface description
   */
  public static void doCommandHelp(PrintWriter out)
  {
  	out.println();
    Properties props = ebTool.getProperties();
		// The usage text comes from the DeleteGroupUsage.txt entry of the tool's properties.
		out.println(props.getProperty("DeleteGroupUsage.txt"));
  }
}
