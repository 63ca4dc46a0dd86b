/*
 * Creates a broadcast group, or a resource group when the "resource" key is present, on the server
 * from command-line properties, printing NOTE lines and optional XML tags. The parent path comes
 * from "path", from a "fullpath" split on backslashes, or from the group found by the moniker in
 * "gid". The name comes from "name", from the last fullpath segment, or from "namebase" plus a
 * timestamp. With "verify", missing fullpath ancestors are created and an existing target group is
 * reused instead of being created. Any failure is caught and reported through ebTool.postError.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.PrintWriter;
import java.util.Properties;

public class ebMakegroupCommand implements ebCommandInterface {
	
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
		try {
			String path = cmdLineArguments.getProperty("path", null);
			String gid = cmdLineArguments.getProperty("gid", null);
			String name = cmdLineArguments.getProperty("name", null);
			String description = cmdLineArguments.getProperty("description", null);
			String nameBase = cmdLineArguments.getProperty("namebase", null);
			BulkEmailBroadcastGroup g = null;
			BulkEmailBroadcastGroup ng = null;
			
			String fullpath = cmdLineArguments.getProperty("fullpath", null);
			if (fullpath != null) {
				// The regex "\\\\" matches one backslash, so "a\b\c" splits into a, b and c. The
				// loop walks every segment but the last, building path as "a\" then "a\b\", while
				// parent keeps the prefix from before each step.
				String[] parts = fullpath.split("\\\\");
				path = "";
				for (int i=0; i<parts.length-1; i++) {
					String parent = path;
					path += parts[i] + "\\";
					// Ancestors are only created under "verify". An error on one ancestor is
					// printed and the loop goes on to the next segment.
					if (cmdLineArguments.containsKey("verify")) {
						try {							
							if (cmdLineArguments.containsKey("resource")) {
								if (!resGroupExists(server, path)) {
									ResourceGroup pg=server.getResourceGroup(parent);
									// The description is set on the parent pg, not on the child
									// being created.
									if (description != null)
										server.setGroupDescription(pg, description);
									server.createResourceGroup(pg, parts[i]);									
								} else {
									out.println("NOTE: \"" + path + "\" " + "already exists.");
								}
							} else {
								if (!groupExists(server, path)) {
									BulkEmailBroadcastGroup pg=server.getBroadcastGroup(parent);
									if (description != null)
										server.setGroupDescription(pg, description);
									server.createGroup(pg,parts[i]);									
								} else {
									out.println("NOTE: \"" + path + "\" " + "already exists.");
								}
							}
						}	catch (Exception e) {
							out.println("ERROR: " + e.getMessage());
						}
					}
				}				
				// The last fullpath segment replaces any "name" property.
				name = parts[parts.length-1];
			}
			
			// The gid is consulted only when neither "path" nor "fullpath" supplied a path.
			if ((path == null) && (gid != null)) {
				if (cmdLineArguments.containsKey("resource")) {
					g = server.getResourceGroupByMoniker(gid);
					path = g.getGroupPath();
					if (description != null) server.setGroupDescription(g, description);
				} else {
					g = server.getGroupByMoniker(gid);
					path = g.getGroupPath();
					if (description != null) server.setGroupDescription(g, description);
				}				
			}
			
			if (nameBase != null) {
				// For example, namebase "batch" yields "batch_" followed by the current epoch
				// milliseconds. This overrides both "name" and the fullpath segment.
				name = nameBase + "_" + System.currentTimeMillis();
			}
			
			// This echo runs before path defaults to the root, so an empty path element is written
			// when no path was supplied.
			if (cmdLineArguments.containsKey("xml")) {
				out.println("<path>");
				if (path != null) out.println(escape(path));
				out.println("</path>");
				out.println("<name>");
				if (name != null) out.println(escape(name));
				out.println("</name>");
			}
			if (path == null) path = "\\";
			// The message text is read from the tool's properties, not hard-coded.
			if (name == null) throw new Exception(ebTool.getProperties().getProperty("NewGroupeSpecify.txt"));
			
			if (cmdLineArguments.containsKey("resource")) {
				boolean exists = false;
				try {
					// exists becomes true only if the lookup returns without throwing. Any
					// exception leaves it false, and the group is then created under path.
					if (cmdLineArguments.containsKey("verify")) {
						String fp = path + "\\" + name;
						ng = server.getResourceGroup(fp);
						exists = true;
					}
				} catch (Exception e) {}
				
				if (!exists) {
					g = server.getResourceGroup(path);
					if (description != null) server.setGroupDescription(g, description);
					// The cast narrows g back to ResourceGroup, which createResourceGroup takes as
					// the parent.
					ng = server.createResourceGroup((ResourceGroup)g, name);
				}
			} else {
				boolean exists = false;
				try {
					if (cmdLineArguments.containsKey("verify")) {
						String fp = path + "\\" + name;
						ng = server.getBroadcastGroup(fp);
						exists = true;
					}
				} catch (Exception e) {}
				
				if (!exists) {
					g = server.getBroadcastGroup(path);
					if (description != null) server.setGroupDescription(g, description);
					ng = server.createGroup(g, name);
				}
			}
						
			if (cmdLineArguments.containsKey("xml")) {
				out.println("<created>");
				out.println(ng.getGroupPath());
				out.println("</created>");
			}
			if (cmdLineArguments.containsKey("verify")) {
				// Under "verify" this reports "verified" whether the group was found or newly
				// created.
				out.println("NOTE: \"" + ng.getGroupPath() + "\" " + "verified.");
			} else {
				out.println("NOTE: \"" + ng.getGroupPath() + "\" " + "created.");
			}
			
			// g stays null when an existing group was verified without a gid
			if (g != null && g.getDescription() != null) {				
				// ng takes the description of whatever g last held: the parent when a group was
				// created, otherwise the gid group.
				server.setGroupDescription(ng,g.getDescription());
			}
		}	catch (Exception e) {
			if (cmdLineArguments.containsKey("xml")) out.println("<error>");
			// When the exception has no message, its toString is used instead, and the text is
			// escaped so it stays valid inside the XML error element.
			ebTool.postError(out, escape(e.getMessage() != null ? e.getMessage() : e.toString()));
			if (debug) e.printStackTrace(out);
			if (cmdLineArguments.containsKey("xml")) out.println("</error>");
		}
	}


	public static String escape(String in) {
		// The & is replaced first so that the & in the later &lt; and &gt; is not escaped again.
		// For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}

	public static void doCommandHelp(PrintWriter out) {
		out.println();
		Properties props = ebTool.getProperties();
		out.println(props.getProperty("MakeGroupUsage.txt"));
	}
	
	/**
	 * Existence is judged only by whether the lookup throws, so any exception, including a
	 * connection failure, counts as absent.
	 */
	private static boolean groupExists(BulkEmailServer server, String groupPath) {
		try {
			server.getBroadcastGroup(groupPath);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static boolean resGroupExists(BulkEmailServer server, String groupPath) {
		try {
			server.getResourceGroup(groupPath);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
