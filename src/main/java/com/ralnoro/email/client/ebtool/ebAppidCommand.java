/*
 * Handles the appid command, which lists, removes, modifies, registers or shows application ids on
 * the server and prints each result as XML. One branch runs, checked in the order list, remove,
 * modify, register, then show. Each branch except list ends by printing a single appid and its
 * properties through dumpRegisteredAppId. Every failure is reported inside an error element.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ebAppidCommand
	implements ebCommandInterface {

/**
 * Loaded once when the class loads and used for the error message texts.
 */
private static Properties m_props = ebTool.getProperties();

//////////////////////////////////////////////////////////////////
// Lists, registers, modifies, removes or shows registered
// application ids on the server and prints them as XML.
//////////////////////////////////////////////////////////////////
public static void
doCommand(
	BulkEmailServer	server,
	Properties		cmdLineArguments,
	boolean			debug,
	PrintWriter		out )
throws Exception {

	try {
		Properties plist = new Properties();
		String appid = cmdLineArguments.getProperty("appid");

		//ebtool -server localhost -appid appname -register -opt -opt -opt
		//ebtool -server localhost -appid appname -list
		//ebtool -server localhost -appid appname -remove
		//ebtool -server localhost -appid appname -modify [-clear]
		//ebtool -server localhost -list		

		if (cmdLineArguments.containsKey("list") == true) {

			boolean details = cmdLineArguments.containsKey("details");
			Vector v = server.getRegisteredAppIds();

			for (int i=0; i<v.size(); i++) {
				Properties p = null;
				appid = v.get(i).toString();
				// Without -details, p stays null and each appid is printed with no properties.
				if (details == true)
					p = server.getRegisteredAppIdProperties(appid);

				dumpRegisteredAppId(out, appid, p);					
			}
			return;


		} else if (cmdLineArguments.containsKey("remove") == true) {
			
			if (appid == null)
				throw new Exception( m_props.getProperty("AppidSpecify.txt") );
			// The properties are fetched before removal so the removed appid can still be printed.
			plist = server.getRegisteredAppIdProperties(appid);
			server.removeRegisteredAppId(appid);
		} else if (cmdLineArguments.containsKey("modify") == true) {
			
			String prop_name = cmdLineArguments.getProperty("prop_name");
			String prop_value = cmdLineArguments.getProperty("prop_value");
			boolean clear = cmdLineArguments.containsKey("clear");
			
			if (appid == null)
				throw new Exception( m_props.getProperty("AppidSpecify.txt") );

			if (prop_name == null)
				throw new Exception( m_props.getProperty("PropertySpecify.txt") );

			// A missing -prop_value sets the property to an empty string; with -clear the property
			// is removed instead.
			if (prop_value == null)
				prop_value = "";

			plist = server.getRegisteredAppIdProperties(appid);
			
			if (clear == true)
				plist.remove(prop_name);
			else
				plist.setProperty(prop_name, prop_value);

			// The property list returned by the server, not the local copy, is what gets printed.
			plist = server.setRegisteredAppIdProperties(appid, plist);

		} else if (cmdLineArguments.containsKey("register") == true) {

			Enumeration e = cmdLineArguments.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				// Every command-line argument becomes a property of the new appid, except the keys
				// listed below; "desc" is stored as "Description".
				String val = cmdLineArguments.getProperty(key, "");
				if (key.equalsIgnoreCase("desc"))
					key = "Description";

				if (key.equalsIgnoreCase("password") == true
				 || key.equalsIgnoreCase("HttpServletResponse") == true
				 || key.equalsIgnoreCase("HttpServletRequest") == true
				 || key.equalsIgnoreCase("register") == true
				 || key.equalsIgnoreCase("action") == true
				 || key.equalsIgnoreCase("server") == true
				 || key.equalsIgnoreCase("user") == true
				 || key.equalsIgnoreCase("xml") == true
				 || key.equalsIgnoreCase("appid") == true )
					continue;

				plist.setProperty(key, val);
			}

			// The server chooses and returns the appid, which is then printed.
			appid = server.registerAppId(plist);

		} else {
			if (appid == null)
				throw new Exception( m_props.getProperty("AppidSpecify.txt") );

			// With no action flag, the command shows the appid's current properties.
			plist = server.getRegisteredAppIdProperties(appid);
		}

		dumpRegisteredAppId(out, appid, plist);

	} catch (Exception e) {
		out.println("<error>");
		String msg = e.getMessage();
		// The message is passed through ebTool.descape before printing; the stack trace printed
		// with debug sits inside the error element.
		msg = ebTool.descape(msg);
		out.println(msg);
		if (debug == true)
			e.printStackTrace(out);
		out.println("</error>");
	}
}

public static void 
doCommandHelp(
	PrintWriter out ) {

	out.println();
}

//////////////////////////////////////////////////
//
// Print single appid/property list.
//
protected static void
dumpRegisteredAppId(
	PrintWriter out,
	String appid,
	Properties plist )
{
	Enumeration e = null;
	// A null list yields an appid element with no property children.
	if (plist != null)
		e = plist.keys();
	// The appid, property names and values are passed through ebTool.escape before being written
	// into attributes.
	out.println("\t<appid value=\"" + ebTool.escape(appid) + "\">");
	while (e != null && e.hasMoreElements()) {
		String pn = e.nextElement().toString();
		String value = ebTool.escape(plist.getProperty(pn));
		pn = ebTool.escape(pn);
		out.println("\t\t<property name=\"" + pn + "\" value=\"" + value + "\"/>");
	}

	out.println("\t</appid>");
}
} // end of class
