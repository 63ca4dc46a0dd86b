/*
 * Runs one resource-management action against a BulkEmailServer, picked from the keys present in
 * the command-line Properties: add a local file, store a URL as a ".link" resource, delete, rename
 * or update properties, bulk-load a directory tree, or list a group as text or XML. doCommand
 * turns the server's resource-loading flag on first, then turns it off and fires a
 * "ResGroupUpdate" notification whether the action finishes or throws an Exception. Each add path
 * checks presence with exists, updates when "replace" is given and otherwise creates, then sets
 * WebEnabled, Description and one custom property and sends them with setResourceProperties. XML
 * listing recurses through formatGroupXml and formatResourceXml.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ebResourceCommand implements ebCommandInterface
{
	
	/**
	 * The first key found, in the order add, addlink, delete, rename or update, load, list,
	 * decides the action. With none of them, only the loading flag and the notification happen.
	 * Exceptions are reported through ebTool.postError (inside an error element in XML mode) and
	 * are not rethrown.
	 */
	public static void doCommand ( BulkEmailServer server, 
								   Properties cmdLineArguments, 
								   boolean debug, 
								   PrintWriter out )
		throws Exception
	{

		// Set before any server call so both exit paths below can clear it.
		server.setResourceLoading(true);
		try {
			
			
			String webEnabled = cmdLineArguments.getProperty("web_enabled", null);
			
			
			String path = cmdLineArguments.getProperty("path", null);
			String desc = cmdLineArguments.getProperty("desc", null);		
			String prop_name = cmdLineArguments.getProperty("prop_name", null);		
			String prop_value = cmdLineArguments.getProperty("prop_value", null);
			String getEnabledOnly = cmdLineArguments.getProperty("get_enabled_only", "false");
			
			// Only the presence of "links" matters; in XML listings it adds each resource's stored
			// link text.
			boolean resolveLinks = (cmdLineArguments.containsKey("links"));
				
				
			// Gives a value that trim can work on when only prop_name is supplied.
			if(prop_value==null) prop_value ="";
					
			// The path is echoed as given, before the root default below is applied.
			if(cmdLineArguments.containsKey("xml")) {
				out.print("<path>");
				out.print(path);
				out.println("</path>");
			}
			
			// With no path the action works on the root group "\".
			if(path==null) {
				path ="\\";
			}
			
			if(cmdLineArguments.containsKey("add")) {
				String file = cmdLineArguments.getProperty("in", null);
				if(file==null) {
					throw new Exception("Input resource file to add must be specified.");
				}
				ResourceGroup g =server.getResourceGroup(path);
				File f = new File(file);
				if(f.exists()==false) {
					throw new Exception("Input resource file to add does not exist.");
				}
				if(f.isDirectory()) {
					throw new Exception("Input to add is a directory not a file.");
				}
				if(cmdLineArguments.containsKey("xml")) {
					out.print("<in>");
					out.print(f.getAbsolutePath());
					out.println("</in>");
				}
				FileInputStream is = new FileInputStream(file);
				BulkEmailServerRemoteStreamImpl rstream= new BulkEmailServerRemoteStreamImpl(is);
				RemoteFile rf = null;
				// A create happens when the name is new or when "replace" is absent; an update
				// needs both an existing name and "replace".
				boolean exists = ebResourceCommand.exists(server, g, f.getName());
				if(exists && cmdLineArguments.containsKey("replace")) {
					rf = server.updateResourceFile(g, f.getName(), rstream);
				}
				else {
					rf = server.createResourceFile(g, f.getName(), rstream );
				}
				// Edits are made to the returned file's Properties and then sent in one
				// setResourceProperties call.
				if(webEnabled!=null) {
					rf.getProperties().setProperty("WebEnabled", webEnabled);					
				}
				if(desc!=null) {
					rf.getProperties().setProperty("Description",desc.trim());					
				}
				if(prop_name!=null) {
					rf.getProperties().setProperty(prop_name.trim(),prop_value.trim());
				}
				server.setResourceProperties(rf, rf.getProperties());
				out.println("NOTE: New resource \'" + f.getName() + " added to \'" + path + "\'");
				
			} else if(cmdLineArguments.containsKey("addlink")) {
				String link = cmdLineArguments.getProperty("link", null);
				String name = cmdLineArguments.getProperty("name", null);
				if(link==null) {
					throw new Exception("Input resource link must be specified.");
				}
				// A link added at the root is placed in the "\links" group instead.
				if(path.equalsIgnoreCase("\\")) {
					path ="\\links";
				}
				ResourceGroup g =server.getResourceGroup(path);
				URL tUrl = new URL(link);
				if(name==null) {
					name =(new File(tUrl.getFile()).getName());
				}
				if(cmdLineArguments.containsKey("xml")) {
					out.print("<in>");
					out.print(link);
					out.println("</in>");
				}
				// The link resource's content is the URL text in UTF-8. Closing the PrintWriter
				// flushes it into ldata, which must happen before toByteArray is read.
				ByteArrayOutputStream ldata = new ByteArrayOutputStream();
				OutputStreamWriter w = new OutputStreamWriter(ldata, "UTF-8");
				PrintWriter pout = new PrintWriter(w);
				pout.write(link);
				pout.close();
				w.close();
				
				InputStream istream = new ByteArrayInputStream(ldata.toByteArray());
			
				BulkEmailServerRemoteStreamImpl rstream= new BulkEmailServerRemoteStreamImpl(istream);
				// The suffix is added before the existence check, so "replace" matches an existing
				// "name.link".
				if(name.endsWith(".link")==false) {
					name = name + ".link";
				}				
				RemoteFile rf = null;
				boolean exists = ebResourceCommand.exists(server, g, name);
				if(exists && cmdLineArguments.containsKey("replace")) {
					rf = server.updateResourceFile(g, name, rstream);
				}
				else {
					rf = server.createResourceFile(g, name, rstream );
				}
				
				if(webEnabled!=null) {
					rf.getProperties().setProperty("WebEnabled", webEnabled);					
				}				
				if(desc!=null) {
					rf.getProperties().setProperty("Description",desc.trim());					
				}
				if(prop_name!=null) {
					rf.getProperties().setProperty(prop_name.trim(),prop_value.trim());
				}
				server.setResourceProperties(rf, rf.getProperties());
				out.println("NOTE: New URL \'" + link + "\' added as \'" + name + "\' in \'" + path +"\'");
				
			} else if(cmdLineArguments.containsKey("delete")) {
				// Here the path must name a resource file, not a group.
				RemoteFile rf =server.getResourceFile(path);
				server.removeResourceFile(rf);
			} else if(cmdLineArguments.containsKey("rename") || cmdLineArguments.containsKey("update") ) {
				// Here the path also names a file. The rename happens first, so the property edits
				// apply to the renamed file; web_enabled is not applied in this branch.
				RemoteFile rf =server.getResourceFile(path);
				String name = cmdLineArguments.getProperty("name", null);
				if(prop_value==null) prop_value ="";
				if(name!=null) {
					rf = server.renameResourceFile(rf, name);
				}
				
				if(desc!=null) {
					rf.getProperties().setProperty("Description",desc.trim());					
				}
				if(prop_name!=null) {
					rf.getProperties().setProperty(prop_name.trim(),prop_value.trim());
				}
				server.setResourceProperties(rf, rf.getProperties());
			} else if(cmdLineArguments.containsKey("load")){
				// The target group must already exist; each subdirectory of indir becomes a child
				// group under it.
				ResourceGroup g =server.getResourceGroup(path);
				String dir = cmdLineArguments.getProperty("indir", null);
				if(dir==null) {
					throw new Exception("Input directory for bulk load must be specified.");
				}
				File df = new File(dir);
				if(df.exists()==false || df.isDirectory()==false) {					
					throw new Exception("Unable to verify the input directory.");
				}
				if(cmdLineArguments.containsKey("xml")) {
					out.print("<in>");
					out.print(df.getAbsolutePath());
					out.println("</in>");
				}
				// On failure the log element is closed before rethrowing, so the outer error
				// element follows a closed log.
				if(cmdLineArguments.containsKey("xml")) {
					out.println("<log>");
				}
				try {
					ebResourceCommand.loadGroup(server, cmdLineArguments, out, g,df);
				} catch(Exception e) {
					if(cmdLineArguments.containsKey("xml")) {
						out.println("</log>");
					}
					throw e;
				}
				if(cmdLineArguments.containsKey("xml")) {
					out.println("</log>");
				}
			} else if(cmdLineArguments.containsKey("list")) {
				// "all" ignores path and lists the whole tree from the root with recursion always
				// on.
				if(cmdLineArguments.containsKey("all")) {
					ResourceGroup g =server.getResourceGroup("\\");
					ebResourceCommand.formatGroupXml(out,server, g, cmdLineArguments.containsKey("details"),true,getEnabledOnly,cmdLineArguments.containsKey("flat"),resolveLinks);
				} else {
					ResourceGroup g =server.getResourceGroup(path);
					Vector members =server.getResourceGroupMembers(g);
					if(cmdLineArguments.containsKey("xml")==false) {
						out.println("Resource listing for \"" + path + "\"");
						out.println();
					}
					
					// Base URL for resource downloads, derived from the crumb link
					long self = BulkEmailUtils.getSelfId(server);
					String base = server.getConfigObject().getCrumbHREF();
					base = base.replaceAll("crumblet","res");	
					base =base + "?id=" + self;
					
					// Text output lists only direct members; child groups are shown but not
					// entered.
					for(int i=0; i < members.size(); i++) {
						if(cmdLineArguments.containsKey("xml")==false) {
							Object o = members.get(i);
							if(o instanceof ResourceGroup) {
								ebResourceCommand.formatGroup(out, (ResourceGroup) o, cmdLineArguments.containsKey("details"));
							} else if(o instanceof RemoteFile) {
								ebResourceCommand.formatResource(out,(RemoteFile)o,cmdLineArguments.containsKey("details"));
							}
						} else {
							Object o = members.get(i);
							if(o instanceof ResourceGroup) {
								// In XML, child groups are expanded only when "recurse" is given.
								ebResourceCommand.formatGroupXml(out, server, (ResourceGroup) o, cmdLineArguments.containsKey("details"),cmdLineArguments.containsKey("recurse"), getEnabledOnly,cmdLineArguments.containsKey("flat"),resolveLinks);
							} else if(o instanceof RemoteFile) {
								ebResourceCommand.formatResourceXml(server, base, out,(RemoteFile)o,cmdLineArguments.containsKey("details"),getEnabledOnly,g.getGroupPath(),resolveLinks);
							}
						}
					}
				}
			}
		} catch(Exception e) {
						
			// Failures end here and are not rethrown, so the caller sees only the printed error.
			if(cmdLineArguments.containsKey("xml")) out.println("<error>");
			ebTool.postError(out, e.getMessage());
			if(debug) e.printStackTrace(out);
			if(cmdLineArguments.containsKey("xml")) out.println("</error>");
			server.setResourceLoading(false);
			Properties p =new Properties();
			server.fireServerNotification("ResGroupUpdate", p);	
			return;
		}
		
		server.setResourceLoading(false);
		Properties p =new Properties();
		server.fireServerNotification("ResGroupUpdate", p);	

	}
	
	/**
	 * Prints the ResourceUsage.txt entry from the tool's properties.
	 */
	public static void doCommandHelp(PrintWriter out) {
		out.println();
		Properties props = ebTool.getProperties();
				
		out.println(props.getProperty("ResourceUsage.txt"));				
		
	}
	
	
	/**
	 * The check succeeds when a lookup of the group path plus "\" plus the name, such as "\docs"
	 * and "a.txt" giving "\docs\a.txt", does not throw. Any exception counts as absent.
	 */
	private static boolean exists(BulkEmailServer s, ResourceGroup g, String file) {
		try {
			String path = g.getGroupPath() + "\\"+ file;
			s.getResourceFile(path);
			return true;
		} catch(Exception e) {
			return false;
		}		
	}

	
	/**
	 * Mirrors a local directory into a group depth-first. Each subdirectory becomes a child group
	 * loaded by a recursive call, and each file is added with the same create-or-replace and
	 * property rules as the single add.
	 */
	private static void loadGroup(BulkEmailServer server, Properties options, PrintWriter out, ResourceGroup group, File dir) throws Exception {	
		
		String desc = options.getProperty("desc", null);					
		String prop_name = options.getProperty("prop_name", null);					
		String prop_value = options.getProperty("prop_value", null);
		if(prop_value==null) {
			prop_value ="";
		}	
		String webEnabled = options.getProperty("web_enabled", null);
		
		// listFiles returns null when the directory can't be read; that case and an empty
		// directory add nothing.
		File[] listing =dir.listFiles();
		if(listing!=null && listing.length >0) { 
			for(int i=0; i < listing.length; i++) {
				File f = listing[i];
				if(f.isDirectory()) {					
					ResourceGroup child =null;
					// A failed lookup leaves child null, meaning there is no existing group to
					// replace.
					try {
						child =server.getResourceGroup(group.getGroupPath() + "\\"+ f.getName());
					}catch (Exception e) {
						// group does not exist yet
					}
					
					// With "replace", an existing group is removed with its contents before being
					// created again.
					if(options.containsKey("replace") && child != null) {
						out.println("NOTE: Replacing existing group \'" + child.getGroupPath() +"\'");
						server.removeResourceGroup(child);
					}
					out.println("NOTE: Creating group \'" + group.getGroupPath() + "\\" + f.getName() + "\'");
					child =server.createResourceGroup(group, f.getName());
					ebResourceCommand.loadGroup( server, options, out, child, f);
				} else {
					out.println("NOTE: Adding resource file \'" + group.getGroupPath() + "\\" + f.getName() + "\'");
					FileInputStream is = new FileInputStream(f);
					BulkEmailServerRemoteStreamImpl rstream= new BulkEmailServerRemoteStreamImpl(is);
					RemoteFile rf = null;
					boolean exists = ebResourceCommand.exists(server, group, f.getName());
					if(exists && options.containsKey("replace")) {
						rf = server.updateResourceFile(group, f.getName(), rstream);
					}
					else {
						rf = server.createResourceFile(group, f.getName(), rstream );
					}			
					if(webEnabled!=null) {
						rf.getProperties().setProperty("WebEnabled", webEnabled);					
					}
					if(desc!=null) {
						rf.getProperties().setProperty("Description",desc.trim());					
					}
					if(prop_name!=null) {
						rf.getProperties().setProperty(prop_name.trim(),prop_value.trim());
					}
					server.setResourceProperties(rf, rf.getProperties());									
				}
			}
		}
	}

	/**
	 * Writes one text row: the date padded to column 33, the type label padded to 26 characters,
	 * then the name. The loop prints 33 minus the length, so a 19-character date gets 14 spaces.
	 * Longer values get no padding and run into the next column.
	 */
	public static void formatGroup(PrintWriter out, ResourceGroup g, boolean details) throws Exception {		
	
		
		Properties props = ebTool.getProperties();
		String type = props.getProperty("Group.txt");
		String v = ebTool.getDateString(g.getLastModified());
		out.print(v);
		for(int j=v.length(); j <= 32; j++) {
			out.print(" ");
		} 
		out.print(type);
		for(int j= type.length(); j <= 25; j++) {
			out.print(" ");
		}
		out.println(g.getName());
		
		if(details) {
			out.println(ebTool.formatMessage("GroupPath.txt",g.getGroupPath()));
		}
		
	}
	
	/**
	 * Uses the same column layout as formatGroup with "type (mime)" as the type; details is not
	 * used here.
	 */
	public static void formatResource(PrintWriter out, RemoteFile f, boolean details) {
		String type = f.getType() + " (" + f.getMimeType() + ")";
		String v = ebTool.getDateString(f.lastModified());
		out.print(v);
		for(int j= v.length(); j <= 32; j++) {
			out.print(" ");
		}
		out.print(type);
		
		for(int j=type.length(); j <=25; j++) {
			out.print(" ");
		}
		out.println(f.getName());		
	}
	
	/**
	 * Writes one group as XML. When flat is set, the element closes right after the group's own
	 * fields, so members appear as following siblings; otherwise they are nested inside it.
	 * modified is formatted in the default time zone, and ts holds the raw milliseconds.
	 */
	public static void formatGroupXml(PrintWriter ppout, BulkEmailServer s, BulkEmailBroadcastGroup g, boolean details, boolean recurse, String getEnabledOnly,boolean flat,boolean resolveLinks) throws Exception {	
		ppout.println("<ResourceGroup>");
		ppout.println("<path>" + ebTool.escape(g.getGroupPath()) + "</path>");
		ppout.println("<name>" + ebTool.escape(g.getName()) + "</name>");
		ppout.println("<moniker>" + ebTool.escape(g.getMoniker()) + "</moniker>");
		ppout.println("<desc>" + ebTool.escape(g.getDescription()) + "</desc>");
		long t =(g.getLastModified());
	
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");	
		String v = sf.format(new Timestamp(t));
		ppout.println( "<modified>" + ebTool.escape(v) +"</modified>");
		ppout.println( "<ts>" + t + "</ts>");
		
		// Property names are written as element names; only the values are escaped.
		if(details && g.getProperties()!=null) {
			Properties props = g.getProperties();
			ppout.println("<properties>");			
			Enumeration e = props.propertyNames();
			while(e.hasMoreElements()){
				String name = (String) e.nextElement();
				ppout.println( "<" + name + ">" + ebTool.escape(props.getProperty(name)) +"</" + name + ">");
			}
			ppout.println("</properties>");
		}
		
		if(flat) {
			ppout.println("</ResourceGroup>");
		}
		
		// The download base is rebuilt for each group visited.
		if(recurse) {
			
			// Base URL for resource downloads, derived from the crumb link
			long self = BulkEmailUtils.getSelfId(s);
			String base = s.getConfigObject().getCrumbHREF();
			base = base.replaceAll("crumblet","res");	
			base =base + "?id=" + self;
			
			// The cast means callers must pass a ResourceGroup when recurse is true.
			Vector members =s.getResourceGroupMembers((ResourceGroup )g);
			for(int i=0; i < members.size(); i++) {				
				Object o = members.get(i);
				if(o instanceof ResourceGroup) {
					ebResourceCommand.formatGroupXml(ppout, s, (ResourceGroup) o, details,recurse, getEnabledOnly,flat,resolveLinks);
				} else if(o instanceof RemoteFile) {
					ebResourceCommand.formatResourceXml(s, base,ppout,(RemoteFile)o,details,getEnabledOnly,g.getGroupPath(),resolveLinks);
				}				
			}			
			
		}
		if(flat==false) {
			ppout.println("</ResourceGroup>");
		}
		
	}
	
	
	
	/**
	 * When getEnabledOnly is "true" in any case, a resource whose WebEnabled property is "false"
	 * is left out. The url element joins base and the encoded resource path.
	 */
	public static void formatResourceXml(BulkEmailServer s, String base, PrintWriter pout,RemoteFile f, boolean details, String getEnabledOnly, String group, boolean resolveLinks) throws Exception {				
		if(getEnabledOnly.equalsIgnoreCase("true")) {
			if(f.getProperties()!=null&&( f.getProperties().getProperty("WebEnabled").equalsIgnoreCase("false"))) {
				return;
			}
		}		
		pout.println("<Resource>");
		pout.println( "<name>" + ebTool.escape(f.getName()) +"</name>");
		pout.println( "<type>" + ebTool.escape(f.getType()) +"</type>");
		pout.println( "<group>" + ebTool.escape(group) +"</group>");
		pout.println( "<toString>" + ebTool.escape(f.toString()) +"</toString>");
		pout.println( "<path>" + ebTool.escape(f.getResourcePath()) +"</path>");
		pout.println( "<file>" + ebTool.escape(f.getFile().getAbsolutePath()) +"</file>");
		
		long t =(f.lastModified());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");	
		String v = sf.format(new Timestamp(t));
		pout.println( "<modified>" + ebTool.escape(v) +"</modified>");
		pout.println( "<ts>" + t + "</ts>");
		
		// The path is URL-encoded twice. For example "\docs\a b.txt" becomes "%5Cdocs%5Ca+b.txt",
		// then "%255Cdocs%255Ca%2Bb.txt".
		String e =URLEncoder.encode(f.getResourcePath(), "UTF-8");		
		String url =base + "&p=" + URLEncoder.encode(e, "UTF-8");
		pout.println( "<url>" + ebTool.escape(url) +"</url>");		
		
		if(resolveLinks) {
			// The link text is the resource's stored content, read back from the server.
			String link = resolveLink(s, f);
			pout.println( "<link>" + ebTool.escape(link) +"</link>");	
		}
		
		if(details && f.getProperties()!=null) {
			Properties props = f.getProperties();
			pout.println("<properties>");
			Enumeration en = props.propertyNames();
			while(en.hasMoreElements()){
				String name = (String) en.nextElement();				
				pout.println( "<" + name + ">" + ebTool.escape(props.getProperty(name)) +"</" + name + ">");
				
			}
			pout.println("</properties>");				
		}
		pout.println("</Resource>");
	}
	
	/**
	 * Reads the file's content through a server stream as UTF-8 and trims it. On any failure it
	 * prints the stack trace to standard error and returns an empty string, so the listing
	 * continues.
	 */
	private static String resolveLink(BulkEmailServer s, RemoteFile rf) {
		try {
			BulkEmailServerRemoteStream rs = s.getServerStream(rf.getUrl());
			InputStream is = new BulkEmailServerStreamAdapter(rs);
			String url = BulkEmailUtils.getStreamString(is,"UTF-8");
			return url.trim();
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
		
	}

}
