/*
 * Renames a resource group or a broadcast group, and can also set its description or change one of
 * its properties. The "resource" argument decides which kind of group is handled. The group is
 * found by path, or by moniker when gid is given, and the gid lookup replaces any path. Every
 * failure is caught and written to out, wrapped in error tags in xml mode, and doCommand never
 * rethrows.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.PrintWriter;
import java.util.Properties;

/**
 *
 * Rename destination or resource group
 *
 *
 */
public class ebRenamegroupCommand implements ebCommandInterface {

    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
        throws Exception
      {
      try
        {
        String path=cmdLineArguments.getProperty("path",null);
        String name=cmdLineArguments.getProperty("name",null);
        String desc=cmdLineArguments.getProperty("desc",null);
        String prop_name=cmdLineArguments.getProperty("prop_name",null);
        String prop_value=cmdLineArguments.getProperty("prop_value",null);
        String nameBase=cmdLineArguments.getProperty("namebase",null);
        String gid=cmdLineArguments.getProperty("gid",null);

        // A gid takes precedence over the path argument: the group's own path is read from the
        // server, so the resource flag must match the kind of group the moniker names.
        if (gid!=null)
          {

          //Resolve object
          if (cmdLineArguments.containsKey("resource"))
            {
            ResourceGroup g=server.getResourceGroupByMoniker(gid);
            path=g.getGroupPath();
            }
          else
            {
            BulkEmailBroadcastGroup g=server.getGroupByMoniker(gid);
            path=g.getGroupPath();
            }
          }
        // namebase overrides any explicit name with a timestamped one, e.g. namebase "batch" gives
        // "batch_" followed by the current epoch milliseconds.
        if (nameBase!=null)
          name=nameBase+"_"+System.currentTimeMillis();

        // The path is echoed before it is validated, so it appears in the xml output even when the
        // checks below fail.
        if (cmdLineArguments.containsKey("xml"))
          {
          out.println("<path>");
          out.println(path);
          out.println("</path>");
          }

        if (path==null)
          throw new Exception(ebTool.getProperties().getProperty("GroupPathMustSpecify.txt"));

        // At least one change must be requested, and a prop_name alone is enough because it
        // deletes that property.
        if (name==null && desc==null && prop_name==null && prop_value==null)
          throw new Exception(ebTool.getProperties().getProperty("NewGroupPathMustSpecify.txt"));

        if (cmdLineArguments.containsKey("resource"))
          {
          ResourceGroup g=server.getResourceGroup(path);

          //Set description
          if (desc!=null)
            server.setGroupDescription(g,desc);

          //Set a property
          if (prop_name!=null)
            {
            // The group's whole property set is edited locally and then written back in one
            // setGroupProperties call; a prop_name without prop_value removes the key instead of
            // setting it.
            Properties p=g.getProperties();

            if (prop_value!=null)
              p.setProperty(prop_name,prop_value);
            else
              p.remove(prop_name);

            server.setGroupProperties(g,p);
            }

          // The rename call is skipped when the name already matches, so repeating the command
          // with the same name makes no rename request.
          if (name!=null && !g.getName().equals(name))
            g=server.renameResourceGroup(g,name);
          }
        else
          {
          BulkEmailBroadcastGroup g=server.getBroadcastGroup(path);

          //Set description
          if (desc!=null)
            server.setGroupDescription(g,desc);

          //Set a property
          if (prop_name!=null)
            {
            Properties p=g.getProperties();

            if (prop_value!=null)
              p.setProperty(prop_name,prop_value);
            else
              p.remove(prop_name);

            server.setGroupProperties(g,p);
            }

          if (name!=null && !g.getName().equals(name))
            server.renameGroup(g,name);
          }

        // The rename message is printed whenever a name was supplied, including when it equalled
        // the current name and no rename was sent.
        if (name!=null)
          out.println("NOTE: \"" + path + "\" renamed \"" + name + "\".");
        else
          out.println("NOTE: Properties changed for \"" + path + "\".");
        }
      catch (Exception e)
        {
        if (cmdLineArguments.containsKey("xml"))
          out.println("<error>");

        // Falls back to the exception's toString when it has no message, so postError always gets
        // some text.
        ebTool.postError(out,ebMakegroupCommand.escape(e.getMessage() != null ? e.getMessage() : e.toString()));

        if (debug)
          e.printStackTrace(out);

        if (cmdLineArguments.containsKey("xml"))
          out.println("</error>");
        }
    }
  

  /**
   * Prints the usage text stored under RenameGroupUsage.txt in ebTool's properties.
   */
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();

    Properties props=ebTool.getProperties();

    out.println(props.getProperty("RenameGroupUsage.txt"));
    }
  }
