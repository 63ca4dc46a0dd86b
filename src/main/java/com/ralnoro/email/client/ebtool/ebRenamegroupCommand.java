/*
 * Changes a broadcast group or, with -resource, a resource group. It locates the group by path or
 * by moniker, then optionally sets the description, sets or removes one property and renames the
 * group. A note is printed on success and an escaped error message on failure, wrapped in error
 * tags when -xml is set.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * This command renames a broadcast or resource group, or changes its
 * description and properties.
 */

public class ebRenamegroupCommand implements ebCommandInterface 
{
    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception 
    {
        try {
            String path = cmdLineArguments.getProperty("path", null);
            String name = cmdLineArguments.getProperty("name", null);
            
            String desc = cmdLineArguments.getProperty("desc", null);
            String prop_name = cmdLineArguments.getProperty("prop_name", null);
            String prop_value = cmdLineArguments.getProperty("prop_value", null);
            
            String nameBase = cmdLineArguments.getProperty("namebase", null);
            String gid = cmdLineArguments.getProperty("gid", null);
            
            // Allow the group id to be specified instead of the path

            if ( gid != null ) {
                
                // A group id replaces any given path. The -resource flag chooses which kind of
                // group the moniker is looked up as.
                if ( cmdLineArguments.containsKey("resource") ) {
                    ResourceGroup g = server.getResourceGroupByMoniker(gid);
                    path = g.getGroupPath();
                }
                else {                
                    BulkEmailBroadcastGroup g = server.getGroupByMoniker(gid);
                    path = g.getGroupPath();
                }
            }

            // Add a time stamp if requested            
      
            if ( nameBase != null ) {
                // namebase replaces any name. For example, "grp" becomes "grp_" followed by the
                // current time in milliseconds.
                name = nameBase + "_" + System.currentTimeMillis();
            }

            // The path is echoed before the null check, so in -xml mode a missing path is printed
            // before the exception is thrown.
            if ( cmdLineArguments.containsKey("xml") ) {
                out.println("<path>");
                out.println(path);
                out.println("</path>");
            }
            
            if ( path == null ) {
                throw new Exception("Group path must be specified.");
            }
       
            // Passes when any change argument is given. Property changes below also require
            // prop_name, so prop_value on its own changes nothing.
            if ( name == null && desc == null && prop_name == null && prop_value == null ) {
                throw new Exception("New group name must be specified.");
            }
      
            if ( cmdLineArguments.containsKey("resource") ) {
                ResourceGroup g = server.getResourceGroup(path);

                if ( desc != null ) {
                    server.setGroupDescription(g, desc);
                }
                
                // The group's property set is modified and sent back whole. Leaving out prop_value
                // removes the named property.
                if ( prop_name != null ) {
                    Properties p = g.getProperties();

                    if ( prop_value != null ) {
                        p.setProperty(prop_name,prop_value);
                    }
                    else {
                        p.remove(prop_name);
                    }
                    server.setGroupProperties(g, p);
                }
              
                // The description and property changes come first, and the rename runs only when
                // the name actually differs.
                if ( name != null && !g.getName().equals(name) ) {
                    g = server.renameResourceGroup(g,name);
                }
            }
            else {
                BulkEmailBroadcastGroup g = server.getBroadcastGroup(path);

                if ( desc != null ) {
                    server.setGroupDescription(g, desc);
                }
                
                if ( prop_name != null ) {
                    Properties p = g.getProperties();

                    if ( prop_value != null ) {
                        p.setProperty(prop_name,prop_value);
                    }
                    else {
                        p.remove(prop_name);
                    }
                    server.setGroupProperties(g, p);
                }
              
                if ( name != null && !g.getName().equals(name) ) {
                    server.renameGroup(g,name);
                }
            }
            
            // The rename note is printed whenever a name was given, even if the rename was skipped
            // because the name was unchanged.
            if (name != null) {
                out.println("NOTE: \"" + path + "\" renamed \"" + name + "\".");
            }
            else {
                out.println("NOTE: Properties changed for \"" + path + "\".");
            }
        }
        catch (Exception e) {
            if ( cmdLineArguments.containsKey("xml") ) {
                out.println("<error>");
            }        
            // Falls back to toString when the exception has no message, and escapes the text
            // through ebMakegroupCommand.escape before posting it.
            ebTool.postError(out,ebMakegroupCommand.escape(e.getMessage() != null ? e.getMessage() : e.toString()));
            if ( debug ) {
                e.printStackTrace(out);
            }
            if ( cmdLineArguments.containsKey("xml") ) {
                out.println("</error>");
            }        
            
        }
    }

    /**
     * Print out the command line usage for the rename group command.
     * @param   out  a print writer to print the help to
     */
    public static void doCommandHelp(PrintWriter out) 
    {
        out.println();
        Properties props = ebTool.getProperties();
        out.println(props.getProperty("RenameGroupUsage.txt"));
    }

}
