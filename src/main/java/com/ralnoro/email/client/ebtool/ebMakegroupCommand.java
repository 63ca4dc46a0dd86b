/*
 * Creates a broadcast group, or with the resource option a resource group, under a parent found
 * through path, gid or a backslash-separated fullpath. With verify, missing ancestors from
 * fullpath are created on the way down and an existing target is reused rather than created again.
 * Results go to the writer as NOTE lines, wrapped in escaped XML elements when xml is set.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.PrintWriter;
import java.util.Properties;

public class ebMakegroupCommand implements ebCommandInterface {

	public static void doCommand(BulkEmailServer server,
			Properties cmdLineArguments, boolean debug, PrintWriter out)
			throws Exception {
		try {
			String path = cmdLineArguments.getProperty("path", null);
			String gid = cmdLineArguments.getProperty("gid", null);
			String name = cmdLineArguments.getProperty("name", null);
			String nameBase = cmdLineArguments.getProperty("namebase", null);

			BulkEmailBroadcastGroup g = null;
			BulkEmailBroadcastGroup ng = null;
			String fullpath = cmdLineArguments.getProperty("fullpath", null);
			if (fullpath != null) {
				// Splits on single backslashes: A\B\C gives parts A, B, C, the loop builds path
				// "A\" then "A\B\", and C becomes the name; the first level's parent is "".
				String[] parts = fullpath.split("\\\\");
				path = "";
				for (int i = 0; i < parts.length - 1; i++) {
					String parent = path;
					path = new StringBuilder().append(path).append(parts[i])
							.append("\\").toString();
					if (cmdLineArguments.containsKey("verify")) {
						try {
							if (cmdLineArguments.containsKey("resource")) {
								if (!resGroupExists(server, path)) {
									ResourceGroup pg = server
											.getResourceGroup(parent);
									server.createResourceGroup(pg, parts[i]);
								} else {
									out.println(new StringBuilder()
											.append("NOTE: \"").append(path)
											.append("\" already exists.")
											.toString());
								}
							} else {
								if (!groupExists(server, path)) {
									BulkEmailBroadcastGroup pg = server
											.getBroadcastGroup(parent);
									server.createGroup(pg, parts[i]);
								} else {
									out.println(new StringBuilder()
											.append("NOTE: \"").append(path)
											.append("\" already exists.")
											.toString());
								}
							}
						} catch (Exception e) {
							// A failure at one level is reported and the loop moves on to the
							// next.
							out.println(new StringBuilder().append("ERROR: ")
									.append(e.getMessage()).toString());
						}
					}
				}
				name = parts[(parts.length - 1)];
			}

			// gid is consulted only when neither path nor fullpath supplied a parent.
			if ((path == null) && (gid != null)) {
				if (cmdLineArguments.containsKey("resource")) {
					g = server.getResourceGroupByMoniker(gid);
					path = g.getGroupPath();
				} else {
					g = server.getGroupByMoniker(gid);
					path = g.getGroupPath();
				}
			}

			// namebase overrides any other name: namebase=batch gives batch_ followed by the
			// current time in milliseconds.
			if (nameBase != null) {
				name = new StringBuilder().append(nameBase).append("_")
						.append(System.currentTimeMillis()).toString();
			}

			// These are the values before the root default below, so a missing path prints an
			// empty element.
			if (cmdLineArguments.containsKey("xml")) {
				out.println("<path>");
				if (path != null) {
					out.println(escape(path));
				}
				out.println("</path>");
				out.println("<name>");
				if (name != null) {
					out.println(escape(name));
				}
				out.println("</name>");
			}
			if (path == null) {
				path = "\\";
			}
			if (name == null) {
				throw new Exception("New group name must be specified.");
			}
			if (cmdLineArguments.containsKey("resource")) {
				boolean exists = false;
				// With verify, a group already at path\name is reused, and a lookup that throws
				// means it is absent; the separator is added only when path lacks a trailing
				// backslash.
				try {
					if (cmdLineArguments.containsKey("verify")) {
						String fp = path.endsWith("\\") ? path + name : path + "\\" + name;
						ng = server.getResourceGroup(fp);
						exists = true;
					}
				} catch (Exception ignored) {
				}
				if (!exists) {
					g = server.getResourceGroup(path);
					ng = server.createResourceGroup((ResourceGroup) g, name);
				}
			} else {
				boolean exists = false;
				try {
					if (cmdLineArguments.containsKey("verify")) {
						String fp = path.endsWith("\\") ? path + name : path + "\\" + name;
						ng = server.getBroadcastGroup(fp);
						exists = true;
					}
				} catch (Exception ignored) {
				}
				if (!exists) {
					g = server.getBroadcastGroup(path);
					ng = server.createGroup(g, name);
				}
			}
			if (cmdLineArguments.containsKey("xml")) {
				out.println("<created>");
				out.println(escape(ng.getGroupPath()));
				out.println("</created>");
			}
			// The "verified" wording appears whenever verify is set, whether the group was found
			// or created.
			if (cmdLineArguments.containsKey("verify"))
				out.println(new StringBuilder().append("NOTE: \"")
						.append(ng.getGroupPath()).append("\" verified.")
						.toString());
			else {
				out.println(new StringBuilder().append("NOTE: \"")
						.append(ng.getGroupPath()).append("\" created.")
						.toString());
			}
		} catch (Exception e) {
			if (cmdLineArguments.containsKey("xml")) {
				out.println("<error>");
			}
			// Falls back to toString when the message is null; in xml mode the error is wrapped in
			// an error element.
			ebTool.postError(out, escape(e.getMessage() != null ? e.getMessage() : e.toString()));
			if (debug)
				e.printStackTrace(out);
			if (cmdLineArguments.containsKey("xml"))
				out.println("</error>");
		}
	}

	/**
	 * Replaces only &, < and >, with & first so the entities added for < and > are not escaped
	 * twice.
	 */
	static public String escape(String in) {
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
	 * Any exception from the lookup counts as the group not existing.
	 */
	private static boolean groupExists(BulkEmailServer s, String group) {
		try {
			s.getBroadcastGroup(group);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	private static boolean resGroupExists(BulkEmailServer s, String group) {
		try {
			s.getResourceGroup(group);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
