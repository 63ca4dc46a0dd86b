package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.BulkEmailClientUWUHelpers;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** Main class for EBTool Command Line Client Utility 
 */
public class ebTool {

	/** Command Line Client Utility to allow the user to issue commands from the command line.
	 *
	 * @param out output writer for messages
	 * @param args command line arguments
	 * @param exit whether to call System.exit when done
	 */

	public static void ebtool(PrintWriter out, String[] args, boolean exit) {

		BulkEmailServer besIface = null;
		PrintWriter xslout = out;
		StringWriter xmlout = null;
		boolean debug=false;
		boolean help=false;
		Class actionClass=null;
		int rc = 0;
		String action = null;

		// Turn the command line arguments into a more usable form

		Properties cmdLineArguments = new Properties();

		// Each token starting with "-" becomes a key without its dash. The following token is its
		// value unless that token also starts with "-", so a value that begins with "-" cannot be
		// passed. For example, "-action list -debug" gives action=list and debug="". A repeated
		// key keeps its last value.
		for (int i=0;i < args.length;i++) {

			String arg = args[i];
			if (arg.equalsIgnoreCase("-debug")) debug=true;
			if (arg.equalsIgnoreCase("-help")) help=true;

			if (args[i].startsWith("-")) {

				try {
					if (!args[i+1].startsWith("-")) {
						String v = args[i+1]; i++;
						cmdLineArguments.put(arg.substring(1),v);
					} else { 
						cmdLineArguments.put(arg.substring(1),""); 
					}
				}
				catch (Exception e) {
					// Reached when a flag is the last argument: args[i+1] runs past the end of the
					// array, so the flag is stored with an empty value.
					cmdLineArguments.put(arg.substring(1),"");
				}
			}
		}

		// If -password is not present, but -session is, then use the session as the password.

		if (cmdLineArguments.containsKey("session") && !cmdLineArguments.containsKey("password")) {
			// Commands receive the session as the password, so either flag authenticates.
			cmdLineArguments.setProperty("password", cmdLineArguments.getProperty("session",""));
		}

		// Evaluate "XSL" to see if we need to capture output to do the Transformation

		if (cmdLineArguments.containsKey("xsl") && !"xsl".equalsIgnoreCase(cmdLineArguments.getProperty("action"))) {
			// From here on all output goes into this buffer. xslout still holds the caller's
			// writer, which receives only the transformed result.
			xmlout = new StringWriter();
			out = new PrintWriter(xmlout);
		}

		// Set up the XML heading (or not)

		getProperties();
		// The XML wrapper is written only with -xml and without -schema.
		boolean emitXMLHeader = cmdLineArguments.containsKey("xml") && !cmdLineArguments.containsKey("schema");

		if (emitXMLHeader) {
			out.println("<?xml version='1.0' encoding='utf-8'?>"); 
			out.println("<ebtool action=\""+cmdLineArguments.getProperty("action","_null_")+"\">");
		} else {
			if (!cmdLineArguments.containsKey("nobanner")) {
				out.println();
				out.println(m_props.getProperty("ToolStart1.txt"));
				out.println(m_props.getProperty("ToolStart2.txt"));
				try {
					out.println(formatMessage("ToolVersion.txt", BulkEmailClientUWUHelpers.getLocalVersion()));
				} catch (Exception e) { }
				out.println();
			}
		}

		if (debug) {
			out.println("DEBUG: Command line arguments."); 
			out.println();
			// Mask credentials before listing the arguments
			Properties shown = (Properties) cmdLineArguments.clone();
			if (shown.containsKey("password")) shown.setProperty("password", "********");
			if (shown.containsKey("session")) shown.setProperty("session", "********");
			shown.list(out); 
			out.println();
		}

		// If the action is NULL or empty, then print out the full usage page once.
		//

		String atest = cmdLineArguments.getProperty("action",null);

		// This return comes before the try block, so no connection is opened and System.exit is
		// not called on this path.
		if (atest == null || atest.trim().length() == 0) {
			if (!help) {
				out.println(m_props.getProperty("NoAction.txt"));
				out.println();
			}
			doCommonHelp(out);
			doActionHelp(out);
			if (emitXMLHeader) out.println("</ebtool>");
			out.close();
			return;
		}

		// For non trivial requests - connect to the server and get going.

		try {

			try {

				// Figure out which class does the work
				// Actions can be either a .class notation (for tests and APIs and so on), or a more verbal
				// form (to make the interface a little easier to type)
				//

				action = cmdLineArguments.getProperty("action");
				String cp = action;

				// A name without a dot maps to a class in this package, in ".schema" with -schema.
				// The case is normalised, so "LIST" loads
				// com.ralnoro.email.client.ebtool.ebListCommand. A name with a dot is used as the
				// class name itself.
				if (action.indexOf(".") == -1) {
					String pkg = "com.ralnoro.email.client.ebtool";
					if (cmdLineArguments.containsKey("schema")) pkg = pkg + ".schema";
					action = action.substring(0,1).toUpperCase() + action.substring(1).toLowerCase();
					cp = "eb" + action + "Command";
					cp = pkg + "." + cp;
				}

				ClassLoader loader = ClassLoader.getSystemClassLoader();

				try {
					actionClass = loader.loadClass(cp);
				}
				catch (Exception e) {
					// If both lookups fail, the exception is reported below and actionClass stays
					// null. The later getMethod call then fails inside the outer try.
					actionClass = loader.loadClass(action);
				}

				// Check that the class implements the interface...

				boolean hasCommandInterface = false;
				// getInterfaces lists only interfaces the class declares itself, not inherited
				// ones. A missing interface only prints a message and execution continues.
				Class[] ifaces = actionClass.getInterfaces();

				for (int i=0;i<ifaces.length;i++) 
				if (ifaces[i] == ebCommandInterface.class) hasCommandInterface=true;

				if (!hasCommandInterface) out.println(formatMessage("NoActionClass1.txt", actionClass.toString()));
			} 

			catch (Exception e) { 
				out.println(formatMessage("NoActionClass2.txt",e.getLocalizedMessage()));
				e.printStackTrace(out);
			}

			// Now the server...

			String serverList = cmdLineArguments.getProperty("server","localhost");
			String user = cmdLineArguments.getProperty("user","anonymous");
			String password = cmdLineArguments.getProperty("password","");

			// If requesting help - skip it...

			if (!help) {

				// The "xsl" action runs without a connection and its doCommand receives a null
				// server.
				if (!action.equalsIgnoreCase("xsl")) {
					// The servers are tried in order and the first successful connection is kept.
					// A failure is rethrown only for the last entry. With "a,b", a failure on a
					// falls through to b, and b is skipped once a connects.
					String[] servers = serverList.split(",");
					for (int i=0;i<servers.length;i++) {
						try {
							if (besIface == null) {
								String server = servers[i];
								besIface = BulkEmailClientConnectionFactory.getServerConnection(server, user, password, false);
								initConnectionEnv(besIface);
							}
						} catch (Exception se) {
							if (i == (servers.length-1)) throw se;
						}
					} 
				}

				// Go do the work.  
				//
				// Class must implement doCommand and doCommandHelp (static)

				Class[] partypes = new Class[4];
				partypes[0] = BulkEmailServer.class;
				partypes[1] = Properties.class;
				partypes[2] = boolean.class;
				partypes[3] = PrintWriter.class;
				// doCommand must be public and static, since it is invoked with a null target, and
				// must take exactly (BulkEmailServer, Properties, boolean, PrintWriter).
				Method meth = actionClass.getMethod("doCommand", partypes);
				Object[] arglist = new Object[4];
				arglist[0] = besIface;
				arglist[1] = cmdLineArguments;
				arglist[2] = new Boolean(debug);
				arglist[3] = out;
				meth.invoke(null, arglist);

				// Apply the XSL 

				if (xmlout != null) {

					// Close off the generated XML

					if (emitXMLHeader) out.println("</ebtool>");
					// The captured XML must be complete before it is transformed. After the
					// transform, out is set to null so the finally block neither closes it again
					// nor writes a second closing tag.
					xmlout.flush(); xmlout.close();

					// Create the XSL Transformer

					Transformer t=null;
					TransformerFactory tFactory = TransformerFactory.newInstance();

					// Open the files

					URL url = new URL(cmdLineArguments.getProperty("xsl"));
					InputStream xslStream = url.openStream();
					StringReader xmlr = new StringReader(xmlout.toString());
					try {

					// Create the Stylesheet

					t = tFactory.newTransformer(new StreamSource(xslStream));

					// Transfer the properties given on the command line.
					//

					Enumeration e = cmdLineArguments.keys(); 
					while (e.hasMoreElements()) {
						String k = e.nextElement().toString();
						// Every command line key becomes a stylesheet parameter of the same name,
						// including password and session.
						t.setParameter(k,cmdLineArguments.getProperty(k));
					}

					// And transform it.

					t.transform(new StreamSource(xmlr), new StreamResult(xslout));
					} finally { xslStream.close(); }

					// Get Out

					xslStream.close(); xmlr.close(); xslout.flush(); xslout.close(); out=null;
				}
			} else {

				// Get Common Help

				doCommonHelp(out);

				// Write the ACTION help to the screen

				Class[] partypes = new Class[1];
				partypes[0] = PrintWriter.class;
				Method meth = actionClass.getMethod("doCommandHelp", partypes);
				Object[] arglist = new Object[1];
				arglist[0] = out;
				meth.invoke(null, arglist);
			}
		}

		catch (Exception e) {
			// With -debug only the stack trace is written. The finally block still runs, so the
			// connection is closed and the exit code honoured.
			rc=-1;
			if (xmlout != null) { out = xslout; emitXMLHeader = false; }
			if (debug) { e.printStackTrace(out); return; }
			if (emitXMLHeader) out.println("<error>");
			if (debug) e.printStackTrace(out);
			postError(out,EmailServerClientUtils.getOriginatingException(e));
			if (emitXMLHeader) out.println("</error>");
		}

		finally {
			// Errors while closing the connection are ignored so that output is still closed and
			// exit still happens.
			try { if (besIface != null) besIface.close(); } catch (Exception e) {}
			if (out != null) {
				if (emitXMLHeader) out.println("</ebtool>");
				out.close();
			}
			if (exit) System.exit(rc);
		}
	}

	/** Public interface to allow the running of ebTool command from inside Java code.
	 *
	 * @param args command line arguments
	 * @return File Name (as a String) of the generated output file.
	 */

	public static String ebtool(String args) throws Exception {

		// The temporary file is kept after return; the caller gets its path.
		File tmpfile = File.createTempFile("bes_ebtool",".txt");
		FileOutputStream outStream = new FileOutputStream(tmpfile);
		// SASPrintStream is an inner class, so creating it needs an enclosing instance.
		ebTool kludge = new ebTool();
		ebTool.SASPrintStream sout = kludge.new SASPrintStream(outStream);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(sout,"UTF-8"));

		try {
			ebtool(out,args);
		}
		catch (Exception e) { 
			e.printStackTrace();
		}

		outStream.close(); out.close();
		return tmpfile.getAbsolutePath();
	}

        /**
         * Flushes after every println(String) so console output appears line by line.
         */
        protected static class SASPrintWriter extends PrintWriter { public SASPrintWriter(OutputStreamWriter w) { super(w); } public void println(String line) { super.println(line); flush(); } }

        /**
         * Only println(String) expands tabs to four spaces; bytes passed to write() are left
         * unchanged.
         */
        protected class SASPrintStream extends PrintStream { public SASPrintStream(FileOutputStream f) { super(f); } public void println(String line) { line=line.replaceAll("\t","    "); super.println(line); } }


	/** Public interface to command line tool, again, suitable for running inside Java code.
	 * @param args string to pass to the command line tool in single arguments where signified by double quotes.
	 * @param out output stream for messages.
	 */

	public static void ebtool(PrintWriter out, String args) throws Exception {

		// Splitting happens on whitespace only. Quotes are removed only from a token that both
		// starts and ends with one, so "\"a b\"" yields "\"a" and "b\"".
		StringTokenizer st = new StringTokenizer(args);
		int argc = st.countTokens();
		String[] argv = new String[argc];

		for (int i = 0; st.hasMoreTokens(); i++) {
			String arg = st.nextToken();
			if (arg.startsWith("\"") && arg.endsWith("\"")) arg=arg.substring(1,arg.length()-1);
			argv[i]=arg;
		}
		ebtool(out,argv,false); 
	}

	/** Main program method, called by the command line itself.
	 */

	public static void main(String[] args)  {
		try { ebtool(new SASPrintWriter(new OutputStreamWriter(System.out,"UTF-8")),args, true); } catch (Exception e) { e.printStackTrace(); }
	}

	/** Property Messages.
	 */

	private static Properties m_props = null; 
	
	public static Properties getProperties() {

		// Loaded once. If loading fails, an empty set is used, and message lookups then return
		// null.
		if (m_props == null) {
			try { m_props = BulkEmailUtils.getProperties(ebTool.class); }
			catch (Exception e) { m_props = new Properties(); }
		}

		return m_props;
	}

	/**
	 * Any exception during formatting yields an empty string instead of propagating.
	 */
	public static String formatMessage(String key, String first) {
		try {
			Properties props = getProperties();
			return Message.format(props.getProperty(key), first);
		} catch (Exception e) { return ""; }
	}

	public static String formatMessage(String key, String first, String second) {
		try {
			Properties props = getProperties();
			return Message.format(props.getProperty(key), first, second);
		} catch (Exception e) { return ""; }
	}

	public static String formatMessage(String key, String first, String second, String third) {
		try {
			Properties props = getProperties();
			return Message.format(props.getProperty(key), first, second, third);
		} catch (Exception e) { return ""; }
	}

	/** Post Error messages
	 */

	public static void postError(PrintStream out,String error) {
		out.println(formatMessage("ToolError.txt",error));
	}

	public static void postError(PrintWriter out,String error) {
		out.println(formatMessage("ToolError.txt",error));
	}

	public static void postNote(PrintWriter out, String note) {
		// The note key is looked up in m_props before formatMessage runs, so getProperties must
		// already have been called.
		out.println(formatMessage("ToolNote.txt",m_props.getProperty(note)));
	}

	public static void postNote(PrintStream out, String note) {
		out.println(formatMessage("ToolNote.txt",m_props.getProperty(note)));
	}


	/** Do generic online Help
	 */

	public static void doCommonHelp(PrintWriter out) {
		getProperties();
		out.println(m_props.getProperty("CommonUsage.txt"));
	}

	/** Do generic online Help for Actions
	 *
	 * Report on the available Actions that can run
	 */

	public static void doActionHelp(PrintWriter out) {

		out.println(); 
		getProperties();
		out.println(m_props.getProperty("ActionUsage.txt"));

	}

	/** Utility method to provide the nice looking formatting of dates.
	 */

	protected static String getDateString(long time) {
		// Uses the default locale and time zone.
		Date d = new Date(time);
		DateFormat f = DateFormat.getDateTimeInstance();
		return f.format(d);
	}

	/** Utility routine to set up the EBTOOL.CMD file
	 */

	public static void makeCmdFileKludge() {

		try {

			String osname = System.getProperty("os.name");
			String javahome = System.getProperty("java.home");
			osname = osname.toUpperCase();

			// Does nothing outside Windows. Every error in this method is ignored.
			if (osname.indexOf("WIN") != -1) {
				File appHome = BulkEmailUtils.getAppHome();
				File cmdFile = new File(BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"ebtool.cmd"));
				File libDir = BulkEmailUtils.getLibDir();
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(cmdFile),"UTF-8");
				PrintWriter out = new PrintWriter(w);
 				out.println("@echo off");
				// A batch file sees only %1 to %9. Shifting 101 times collects the first argument
				// plus up to 101 more into targs, and each missing argument adds a trailing space.
				out.println("set targs=%1"); for (int i=0;i<=100;i++) { out.println("shift"); out.println("set targs=%targs% %1"); }

				String java_exe = BulkEmailUtils.joinPath(javahome,"bin","java.exe");
				out.print("\"" + java_exe +"\"  ");
				out.print("-Dbulkemail.home=\""+appHome.getAbsolutePath()+"\" ");
				String t = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"config","java.policy");

				if (System.getProperty("sas.app.repository.path",null) == null) System.setProperty("sas.app.repository.path","C:\\Program Files\\SAS\\SASVersionedJarRepository\\9.2\\eclipse");

				String ext_config = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"sas.java.ext.config");
				String picklist = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"picklist");
				out.print("-Dsas.ext.config=\""+ext_config+"\" ");
				out.print("-Dsas.app.launch.config=\""+picklist+"\" ");
				out.print("-Dsas.app.repository.path=\""+System.getProperty("sas.app.repository.path")+"\" ");
				out.print("-Djava.security.policy=\""+t+"\" ");
				out.print("-Djava.system.class.loader=com.ralnoro.app.AppClassLoader ");
				out.print("-Dsas.app.class.dirs=\"" + libDir.getAbsolutePath()+"\" ");
				out.print("-Djava.library.path=\"" + libDir.getAbsolutePath()+"\" ");
				out.print("-Dsas.app.class.path=. ");

				String launcher_jar = BulkEmailUtils.joinPath(System.getProperty("sas.app.repository.path"),"plugins","sas.launcher.jar");
				out.print("-cp \"" +launcher_jar + "\" ");
				out.println("com.ralnoro.email.client.ebtool.ebTool %targs%");

				out.close();
				w.close();

				// Set the java executable in sem.conf and gridnode.conf

				java_exe=java_exe.replaceAll("\\\\","\\\\\\\\");
				File configDir = BulkEmailUtils.getConfigDir();
				File sem_conf = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(),"sem.conf"));
				File gridnode_conf = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(),"gridnode.conf"));

				String data = BulkEmailUtils.getStreamString(new FileInputStream(sem_conf));
				// "JAVA.EXE" is a regex, so the dot matches any character.
				String newdata = data.replaceAll("JAVA.EXE",java_exe);
				// The file is rewritten only when the placeholder was found.
				if (!data.equalsIgnoreCase(newdata)) {
					w=new OutputStreamWriter(new FileOutputStream(sem_conf),"UTF-8");
					out = new PrintWriter(w);
					out.write(newdata);
					out.close();
					w.close();
				}

				data = BulkEmailUtils.getStreamString(new FileInputStream(gridnode_conf));
				newdata = data.replaceAll("JAVA.EXE",java_exe); 
				if (!data.equalsIgnoreCase(newdata)) {
					w=new OutputStreamWriter(new FileOutputStream(gridnode_conf),"UTF-8");
					out = new PrintWriter(w);
					out.write(newdata);
					out.close();
					w.close();
				}

				// Now do the same thing with EBEXE.CMD - different arguments though

				cmdFile = new File(BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"ebexe.cmd"));
				w = new OutputStreamWriter(new FileOutputStream(cmdFile),"UTF-8");
				out = new PrintWriter(w);
				java_exe=BulkEmailUtils.joinPath(javahome,"bin","java.exe");
 				out.println("@echo off");
				out.println("set targs=%1"); for (int i=0;i<=100;i++) { out.println("shift"); out.println("set targs=%targs% %1"); }
				out.print("\"" + java_exe +"\"  ");
				out.print("-Dbulkemail.home=\""+appHome.getAbsolutePath()+"\" ");
				t = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"config","java.policy");

				// ebexe.cmd adds a 1024 MB heap and Java2D options. It names no main class, so its
				// first argument must supply one.
				out.print("-Xmx1024m -Dsun.java2d.ddoffscreen=false -Dsun.java2d.d3d=false -Dsun.java2d.noddraw=true ");
				if (System.getProperty("sas.app.repository.path",null) == null) System.setProperty("sas.app.repository.path","C:\\Program Files\\SAS\\SASVersionedJarRepository\\9.2\\eclipse");

				out.print("-Dsas.ext.config=\""+ext_config+"\" ");
				out.print("-Dsas.app.launch.config=\""+picklist+"\" ");
				out.print("-Dsas.app.repository.path=\""+System.getProperty("sas.app.repository.path")+"\" ");
				out.print("-Djava.security.policy=\""+t+"\" ");
				out.print("-Djava.system.class.loader=com.ralnoro.app.AppClassLoader ");
				out.print("-Dsas.app.class.dirs=\"" + libDir.getAbsolutePath()+"\" ");
				out.print("-Djava.library.path=\"" + libDir.getAbsolutePath()+"\" ");
				out.print("-Dsas.app.class.path=. ");

				launcher_jar = BulkEmailUtils.joinPath(System.getProperty("sas.app.repository.path"),"plugins","sas.launcher.jar");
				out.print("-cp \"" +launcher_jar + "\" ");
				out.println(" %targs%");

				out.close();
				w.close();

			}
		}
		catch (Exception e) { }
	}

	/**
	 * Returns the number of bytes copied.
	 */
	protected static long streamDump(InputStream in,PrintStream w) throws Exception {
		long count=0;
		byte[] buffer = new byte[4096];
		for (int len = in.read(buffer); len != -1; len = in.read(buffer)) { 
			count+=len;
			w.write(buffer,0,len); 
		}
		return count;
	}

	/**
	 * The stream is decoded as UTF-8 in chunks of up to 4096 characters. The count is the sum of
	 * trimmed character lengths per chunk, not a byte count.
	 */
	protected static long streamDump(InputStream in,PrintWriter w) throws Exception {
		long count=0;
		char[] buffer = new char[4096];
		InputStreamReader r = new InputStreamReader(in,"UTF-8");
		for (int len = r.read(buffer); len != -1; len = r.read(buffer)) { 
			String s = new String(buffer,0,len);
			w.print(s);
			try { count+=s.trim().length(); } catch (Exception e) { }
		}
		return count;
	}

	/** Utility program to find a broadcast starting with appid/moniker/name
	 *
	 * @param server BulkEmailServer object
	 * @param cmdLineArguments command line arguments
	 * @param out output writer for warnings
	 *
	 */

	public static BulkEmailBroadcast resolveBroadcast(BulkEmailServer server, Properties cmdLineArguments, PrintWriter out) throws Exception {

		Properties props = getProperties();

		// Get the required properties from the command line

		BulkEmailBroadcast broadcast=null;
		String path = cmdLineArguments.getProperty("path",null);
		String name = cmdLineArguments.getProperty("broadcast",null);
		String moniker = cmdLineArguments.getProperty("moniker",null);
		String appid = cmdLineArguments.getProperty("appid",null);
		String nowarn = cmdLineArguments.getProperty("nowarn",null);

		// If we have an appid and no moniker/name, then use appid to retrieve either:
		//
		// a) the broadcast if singular
		// b) the first broadcast returned for that ID

		if (appid != null && moniker == null && name == null) {
			Vector list = server.getAppBroadcasts(appid);
			// With no match, moniker stays null and the next check throws.
			if (list == null || list.size() == 0) out.println(m_props.getProperty("AppIdFailure.txt"));
			else {
				if (list.size()>1 && nowarn == null) {
					out.println(m_props.getProperty("MultWarning3.txt"));
					out.println(m_props.getProperty("MultWarning4.txt"));
				}
				BulkEmailBroadcast b = (BulkEmailBroadcast) list.get(0);
				moniker = b.getMoniker();
			}
		}

		// Check that we have enough information in the command line to be able to resolve a broadcast.

		if (name == null && moniker == null) throw new Exception(props.getProperty("NoAuditBroadcast.txt"));

		// Retrieve the broadcast by moniker...

		if (moniker != null) {
			// Returns whatever the server gives for the moniker, without the null check below.
			broadcast = server.getBroadcast(moniker);
			return broadcast;
		}

		// .. Or go looking by name
		//

		if (moniker == null) {

			// Find the group, and list its members

			BulkEmailBroadcastGroup g = null;
			if (path != null) path=path.trim();
			// With no path, all broadcasts are searched. A path of "/" passes a null group to
			// getGroupMembers.
			if (path != null && !path.equalsIgnoreCase("/")) g = server.getBroadcastGroup(path); 

			Vector members = null;
			if (g == null && path == null) members = server.getEmailBroadcasts();
			else members = server.getGroupMembers(g);

			int icount=0;
			for (int i=0;i < members.size() && broadcast == null;i++) {
				Object o = members.get(i);
				if (o instanceof BulkEmailBroadcast) {
					BulkEmailBroadcast b = (BulkEmailBroadcast) o;
					if (b.getName().equals(name)) icount++;
				}
			}

			int count=0;
			for (int i=0;i < members.size() && broadcast == null;i++) {
				Object o = members.get(i);
				if (o instanceof BulkEmailBroadcast) {
					BulkEmailBroadcast b = (BulkEmailBroadcast) o;
					if (b.getName().equals(name)) count++;
				}
			}

			// Warn users if the name matches more than one broadcast and no path was specified
			//

			if (path == null && (count > 1 || icount > 1)) {
				out.println(m_props.getProperty("MultWarning1.txt"));
				out.println(m_props.getProperty("MultWarning2.txt"));
			}

			// Here name is non-null, since the earlier check requires a name or a moniker. An
			// exact match is preferred over the case-insensitive pass that follows.
			for (int i=0;i < members.size() && broadcast == null;i++) {
				Object o = members.get(i);
				if (o instanceof BulkEmailBroadcast) {
					BulkEmailBroadcast b = (BulkEmailBroadcast) o;
					if (b.getName().equals(name)) broadcast = b;
				}
			}

			// Fall back to a case-insensitive match
			//

			for (int i=0;i < members.size() && broadcast == null;i++) {
				Object o = members.get(i);
				if (o instanceof BulkEmailBroadcast) {
					BulkEmailBroadcast b = (BulkEmailBroadcast) o;
					if (b.getName().equalsIgnoreCase(name)) broadcast = b;
				}
			}
		}

		// Give up when you get to this point

		if (broadcast == null) throw new Exception(formatMessage("NotResolved.txt",name));

		// Let the caller deal with this.
		//
		return broadcast;
	}

	/** Utility method to escape method arguments for XML reporting.
	 */

	public static String escape(String in) {
		if (in == null) return "";
		// "&" must be replaced first, or the entities added after it would be escaped again.
		String out = in.replaceAll("&","&amp;");
		out = out.replaceAll("<","&lt;");
		out = out.replaceAll(">","&gt;");
		out = out.replaceAll("\"","&quot;");
		out = out.replaceAll("'","&apos;");
		// NUL and character 26 are not allowed in XML 1.0, so they become spaces.
		out = out.replace((char)0,' ');
		out = out.replace((char)26,' ');
		return out;
	}

	/** Utility method to escape escapes.
	 */

	public static String descape(String in) { return escape(escape(in)); } 

	/** Method to write properties to the String writer in XML format.
	 */

	public static void getPropertiesXML(PrintWriter out, Properties p) {

		// A ready-made "xmldat" value is written as is, replacing the generated table.
		String xmldat = p.getProperty("xmldat",null);

		if (xmldat != null) {
			out.println(xmldat);
			return;
		}

		Enumeration e = p.keys();
		out.println("<TABLE>");
		out.println("<MERGEDATA>");

		while (e.hasMoreElements()) {

			String k = e.nextElement().toString(); String v = p.getProperty(k);

			// Upper-cased keys become element names unescaped, so a key must already be a valid
			// XML name.
			k=k.toUpperCase();

			out.print("<"+k+">"); out.print(escape(v)); out.println("</"+k+">");
			out.print("<"+k+"_URL>"); 

			try {
 				// Encoded twice: "a b" becomes "a+b", then "a%2Bb".
 				out.print(URLEncoder.encode(URLEncoder.encode(v,"UTF-8"),"UTF-8"));
			} 
			catch (Exception ex) { ex.printStackTrace(); }

			out.println("</"+k+"_URL>");

			if (k.equalsIgnoreCase("RESPTRACKING_CD")) {
				out.print("<RTC>"); out.print(escape(v)); out.println("</RTC>");
				out.print("<RTC_URL>"); out.print(escape(v)); out.println("</RTC_URL>");
			}

			if (k.toUpperCase().indexOf("SUBJECT_ID") != -1) {
				// For example, CUSTOMER_SUBJECT_ID also produces CUSTOMER_S.
				String kprime = k.toUpperCase().replaceAll("SUBJECT_ID","S");
				out.print("<"+kprime+">"); out.print(escape(v)); out.println("</"+kprime+">");
				out.print("<"+kprime+"_URL>"); out.print(escape(v)); out.println("</"+kprime+"_URL>");
			}

		}

		out.println("</MERGEDATA>");
		out.println("</TABLE>");
	}

	/** Configure the connection properties
	 */

	private static void initConnectionEnv(BulkEmailServer emailServer) {

		try {

			BulkEmailServerConfig serverConfig = emailServer.getConfigObject();

			String m_proxy = serverConfig.getProxyHost();
			int m_proxy_port = serverConfig.getProxyPort();

			if (m_proxy == null || m_proxy.trim().length() == 0) {
				// These are JVM-wide system properties, so they affect every later connection in
				// the process.
				System.getProperties().put("proxySet", "false");
			} else {
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", m_proxy);
				System.getProperties().put("proxyPort", String.valueOf(m_proxy_port));
			}

			System.getProperties().put("sem.preview_split",Boolean.toString(serverConfig.getPreviewSplitting()));
			System.getProperties().put("sem.preview_id_prefix",Boolean.toString(serverConfig.getPreviewPrefixing()));
			System.getProperties().put("sem.Content-Transfer-Encoding", serverConfig.getTransferEncoding());

			Properties m_current_props = emailServer.getServerProperties();

			Enumeration e = m_current_props.propertyNames();
			while (e.hasMoreElements()) {
				String p= e.nextElement().toString(); 
				String v = m_current_props.getProperty(p);
				// Server properties are copied last and can override the values set above. Any
				// failure in this method is ignored.
				System.getProperties().setProperty(p,v);
			}
		} catch (Exception e) { }
	}
}
