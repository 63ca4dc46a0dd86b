/*
 * Runs the appid subcommand against the mailer server. Depending on which flag key appears in the
 * command-line Properties, it lists registered application ids, or removes, modifies, registers or
 * shows one. Every branch except list ends in one call to dumpRegisteredAppId, which prints an
 * appid element with a property child per entry. Any exception is caught and written to out inside
 * an error element, with the stack trace added in debug mode.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ebAppidCommand implements ebCommandInterface
{
	/**
	 * doCommand - see interface description
	 */
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, 
      boolean debug, PrintWriter out) throws Exception
	{
  	try
    {
	  	Properties plist = new Properties();
	  	String appid = cmdLineArguments.getProperty("appid");
	  	
	  	// Flags are tested in the order list, remove, modify, register, and the first one present
	  	// wins; with none of them, the named appid is just shown.
	  	if(cmdLineArguments.containsKey("list"))
	  	{
	  		boolean details = cmdLineArguments.containsKey("details");
	  		Properties p = null;
	  		Vector v = server.getRegisteredAppIds();

	  		for(int i = 0; i < v.size(); i++)
	  		{
	  			// p is reset on each pass, so without details the dump gets null and prints an
	  			// empty appid element.
	  			p = null;
	  			appid = v.get(i).toString();

	  			if(details)
	  				p = server.getRegisteredAppIdProperties(appid);

	  			dumpRegisteredAppId(out, appid, p);
	  		}
	  		// Returning here skips the single dump at the end, because each id has already been
	  		// printed.
	  		return;
	  	}
	  	else if(cmdLineArguments.containsKey("remove"))
	  	{
	  		if(appid == null)
        {
          throw new Exception("appid parameter must be specified.");
        }
	  		// The properties are read before removal so the output still shows what the removed id
	  		// held.
	  		plist = server.getRegisteredAppIdProperties(appid);
	  		server.removeRegisteredAppId(appid);
	  	}
	  	else if(cmdLineArguments.containsKey("modify"))
	  	{
	  		String prop_name = cmdLineArguments.getProperty("prop_name");
	  		String prop_value = cmdLineArguments.getProperty("prop_value");
	  		boolean clear = cmdLineArguments.containsKey("clear");
	  		
	  		if(appid == null)
        {
          throw new Exception("appid parameter must be specified.");
        }
	  	  if(prop_name == null)
        {
          throw new Exception("prop_name must be specified.");
        }
	  	  // A missing prop_value is stored as an empty string, unless clear is set, in which case
	  	  // the property is removed instead.
	  	  if(prop_value == null) prop_value = "";
	  	  
	  	  plist = server.getRegisteredAppIdProperties(appid);
	  		
	  		if(clear)
	  			plist.remove(prop_name);
	  		else
	  			plist.setProperty(prop_name, prop_value);
	  		
	  		// The whole set is written back, and the set the server returns is what gets printed.
	  		plist = server.setRegisteredAppIdProperties(appid, plist);
	  	}
	  	else if(cmdLineArguments.containsKey("register"))
	  	{
	  	  // Every command-line key except the listed control keys becomes a registration property;
	  	  // desc is renamed, so desc=Sales is stored as Description=Sales.
	  	  Enumeration e = cmdLineArguments.keys();
	  	  while(e.hasMoreElements())
	  	  {
	  	  	String key = e.nextElement().toString();
	  	  	String val = cmdLineArguments.getProperty(key, "");
	  	  	if(key.equalsIgnoreCase("desc"))
	  	  		key = "Description";
	  	  	if(key.equalsIgnoreCase("password")) continue;
	  	  	if(key.equalsIgnoreCase("HttpServletResponse")) continue;
	  	  	if(key.equalsIgnoreCase("HttpServletRequest")) continue;
	  	  	if(key.equalsIgnoreCase("register")) continue;
	  	  	if(key.equalsIgnoreCase("action")) continue;
	  	  	if(key.equalsIgnoreCase("server")) continue;
	  	  	if(key.equalsIgnoreCase("user")) continue;
	  	  	if(key.equalsIgnoreCase("xml")) continue;
	  	  	if(key.equalsIgnoreCase("appid")) continue;
	  	  	plist.setProperty(key, val);
	  	  }
	  	  // The server assigns the new id, which the final dump prints.
	  	  appid = server.registerAppId(plist);
	  	}
	  	else
	  	{
	  		if(appid == null)
        {
          throw new Exception("appid parameter must be specified.");
        }
	  	  plist = server.getRegisteredAppIdProperties(appid);
	  	}
	  	dumpRegisteredAppId(out, appid, plist);
    }
    catch(Exception e)
    {
      out.println("<error>");
      String msg = e.getMessage();
      msg = ebTool.descape(msg);
      out.println(msg);
      if(debug)e.printStackTrace(out);
      out.println("</error>");
    }
	}
	
	/**
   * doCommandHelp - see interface description
	 */
	public static void doCommandHelp(PrintWriter out)
	{
		out.println();
	}
	
  protected static void dumpRegisteredAppId(PrintWriter out, String appid, 
  	Properties plist)
  {
  	String pn = null, value = null;
  	Enumeration e = null;
  	
  	if(plist != null) e = plist.keys();
  	
  	out.println("\t<appid value=\"" + ebTool.escape(appid) + "\">");
  	while(e != null && e.hasMoreElements())
  	{
  		pn = e.nextElement().toString();
  		value = ebTool.escape(plist.getProperty(pn));
  		pn = ebTool.escape(pn);
  		out.println("\t\t<property name=\"" + pn + "\" value=\"" + value + "\"/>");
  	}
  	out.println("\t</appid>");
  }
}
