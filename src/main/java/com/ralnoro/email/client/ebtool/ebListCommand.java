/*
 * Handles the 'list' command: it walks the server's broadcast groups and broadcasts and prints
 * them as plain text or as XML. doCommand picks one of four paths from the arguments: a flat XML
 * list of every broadcast, which can be filtered by date and group; a recursive XML tree from the
 * root group; a plain-text list of every broadcast; or a one-level listing of a single group's
 * members. dumpXmlForGroup writes a group's header and hands off to cascade, which calls itself
 * for each nested group, so closing tags come out in depth-first order. The format helpers only
 * write to the PrintWriter they are given.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements the 'list' function.
 * This command lists groups, broadcasts and broadcast details.
 */

public class ebListCommand implements ebCommandInterface
  {
  /**
   * Implementation of the ebCommandInterface.doCommand method for the 'list' command.
   *
   * @param  server             Reference to the bulk e-mail server.
   * @param  cmdLineArguments   Properties object containing the command line arguments.
   * @param  debug              Flag indicating if debug mode is enabled.
   * @param  out                PrintWriter to use for any non-error output results.
   * @exception Exception Thrown if the command fails.
   */
  public static void doCommand(BulkEmailServer server,Properties cmdLineArguments,boolean debug,PrintWriter out)
    throws Exception
    {
    boolean details = cmdLineArguments.containsKey("details");
    boolean xml     = cmdLineArguments.containsKey("xml");
    boolean flat    = cmdLineArguments.containsKey("flat");
    // The period argument is a number of days, and 0 means no date filter. A value that is not a
    // number makes parseLong throw before anything is printed.
    long cutoff = Long.parseLong(cmdLineArguments.getProperty("period","0"));
    long now = System.currentTimeMillis();
    
    String groupParm = cmdLineArguments.getProperty("group",null);
    
    Properties props = ebTool.getProperties();
 
    HttpServletRequest request = (HttpServletRequest)cmdLineArguments.get("HttpServletRequest");
    Locale l = Locale.getDefault();
    // The locale chosen here is used only when building XML group names, to resolve a group's
    // DisplayKey into a localized name.
    l = ebSummaryCommand.getLocale(cmdLineArguments,request);
    PrintWriter pout = out;
    
    if( cmdLineArguments.containsKey("all") )
      {
    	
    	
      // The flat XML form needs both the xml and flat arguments. With xml alone the output is the
      // nested group tree instead.
      if( xml && flat){
    	  
    	  //cutoff is the number of days given.  Convert to ms.
    	  if (cutoff !=0){
    		  // cutoff is a long, so the product is computed in long arithmetic. For example,
    		  // period 2 gives 2*1000*60*60*24 = 172800000 ms, and now is moved that far into the
    		  // past.
    		  cutoff = cutoff*1000*60*60*24;
    		  now = now - cutoff;
    	  }
    	  else {
    		  // With no period, -1 is passed to the server as the time bound. The cutoff == 0 test
    		  // below then lets every returned broadcast through.
    		  now = -1;
    	  }
          Vector v = server.getEmailBroadcasts(now);         

          for(int i=0;i<v.size();i++)
              {
        	  	  Object o = v.get(i);
        	  	  if (o instanceof BulkEmailBroadcast) {
		              BulkEmailBroadcast b = (BulkEmailBroadcast)o;
		              
		              // The size of the last execution time is compared, matching the Math.abs in
		              // formatBroadcastXml, so broadcasts whose time is stored negated are still
		              // dated correctly. A broadcast passes when it last ran after now minus the
		              // period.
		              if (cutoff == 0 || (Math.abs(b.getLastExecutionTime()) > now)){
		                  //if the group isn't specified, then ignore to see if the group is a match.
		                  if(groupParm == null || groupParm.equalsIgnoreCase("\\") || groupParm.equalsIgnoreCase("//") ||
		               		   (b.getGroupPath().equals(groupParm)) ||
		               		   (b.getGroupPath().startsWith(groupParm +"\\") ||
		               	        b.getGroupPath().startsWith(groupParm +"//")))
		                  	  formatBroadcastXml(pout,(BulkEmailBroadcast)o,details);
		              }
        	  	  }
              }
      	}      	
      else if( xml )
        {
    	  // The XML tree starts at the group named "\\" and is written recursively through
    	  // dumpXmlForGroup and cascade.
    	  BulkEmailBroadcastGroup g = server.getBroadcastGroup("\\");
    	  dumpXmlForGroup(l,server,g,pout,details);
        }
      else
        {
        out.println(props.getProperty("ListingAll.txt"));
        out.println();
        Vector broadcasts = server.getEmailBroadcasts();
        for(int i=0;i<broadcasts.size();i++)
          {
          BulkEmailBroadcast b = (BulkEmailBroadcast)broadcasts.get(i);
          formatBroadcast(out,b,details);
          }
        }
      }
    else
      {
      // With no path argument, "/" is used, which lists the members of the top level.
      String path = cmdLineArguments.getProperty("path","/");
      path = path.trim();
      BulkEmailBroadcastGroup g = null;
      
      try
        {
        // For "/" no group is looked up, so g stays null and getGroupMembers(null) below returns
        // the top-level members.
        if(!path.equalsIgnoreCase("/") )
          g = server.getBroadcastGroup(path);
        }
      catch(Exception ge)
        {
        // A bad path produces only an error and no output. The early return comes before the
        // opening XML tag, so no unclosed element is left behind.
        ebTool.postError(out,ge.getMessage());
        return;
        }

      if(xml)
        {
        pout.println("<BroadcastGroup>");
        pout.println("<path>" + ebTool.escape(path) + "</path>");
        }
      else
        {
        out.println(ebTool.formatMessage("ListingFor.txt",path));
        out.println();
        }

      Vector broadcasts = null;

      if(g != null)
        {
        // The name element is written only when a real group was resolved, so the top-level
        // listing has a path but no name.
        if(xml)
          pout.println("<name>" + ebTool.escape(g.getName()) + "</name>");
        
        broadcasts = server.getGroupMembers(g); 
        }
      else
        {
        broadcasts = server.getGroupMembers(null); 
        }
        
      for(int i=0;i<broadcasts.size();i++)
        {
        Object o = broadcasts.get(i);
        if(o instanceof BulkEmailBroadcast)
          {
          BulkEmailBroadcast b = (BulkEmailBroadcast)broadcasts.get(i);
          if(xml)
            formatBroadcastXml(pout,b,details);
          else
            formatBroadcast(out,b,details);
          }
        else
          {
          // Any member that is not a broadcast is cast to a group. Groups are written one level
          // deep only, without their own members.
          BulkEmailBroadcastGroup group = (BulkEmailBroadcastGroup)broadcasts.get(i);
          if(xml)
            formatBroadcastGroupXml(l,pout,group,details);
          else
            formatBroadcastGroup(out,group,details);
          }
        }
      if(xml)
        pout.println("</BroadcastGroup>");
      }

    // Only the XML paths flush here, so the whole document is pushed out at once after the closing
    // tag.
    if(xml)
      pout.flush();
    }

  /**
   * Writes every member of group in the order the server returns them. Subgroups get a full header
   * and then a recursive call before their closing tag, so nesting in the output follows group
   * nesting. Broadcasts are written through formatBroadcastXml.
   */
  public static void cascade(Locale l,BulkEmailServer s,BulkEmailBroadcastGroup group,PrintWriter pout,boolean details)
    throws Exception
    {
    Vector groups = s.getGroupMembers(group);

    Properties lprops = EmailServerClientUtils.getProperties(l);
    
    for(int j=0;j<groups.size();j++)
      {
      if(groups.get(j) instanceof BulkEmailBroadcastGroup)
        {
        BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup)groups.get(j);
        pout.println("<BroadcastGroup>");
        pout.println("<path>" + ebTool.escape(g.getGroupPath()) + "</path>");
        String gname = g.getName(); 
        try {
        	if (g != null){
	        	// A DisplayKey property maps the group to a localized name in lprops. If the key
	        	// is absent from lprops, or the lookup throws, gname keeps the group's own name.
	        	String key = g.getProperties().getProperty("DisplayKey",null);
	        	if (key != null){
	        		  gname = lprops.getProperty(key,gname);
	        	}
        	}
        } catch (Exception e) {
        	
        }
        gname = ebTool.escape(gname);
        pout.println("<name>" + gname + "</name>");
        pout.println("<moniker>" + ebTool.escape(g.getMoniker()) + "</moniker>");
        pout.println("<desc>" + ebTool.escape(g.getDescription()) + "</desc>");
        
        // With details, each group property becomes an element named after its key, and only the
        // value is escaped.
        if(details && g.getProperties() != null)
            {
            Properties props = g.getProperties();
            pout.println("<properties>");
            Enumeration e = props.propertyNames();
            while(e.hasMoreElements())
              {
              String name = (String)e.nextElement();
              pout.println("<" + name + ">" + ebTool.escape(props.getProperty(name)) + "</" + name + ">");
              }
            pout.println("</properties>");
            }
        
        // The recursion happens before the closing tag, so a subgroup's members appear inside its
        // own BroadcastGroup element.
        cascade(l,s,g,pout,details);
        pout.println("</BroadcastGroup>");
        }
      else if (groups.get(j) instanceof BulkEmailBroadcast)
        {
      	BulkEmailBroadcast b = (BulkEmailBroadcast)groups.get(j);
      	formatBroadcastXml(pout,b,details);
        }
      }
    }
  
  /**
   * Writes the same header that cascade writes for a subgroup, but for g itself. It then calls
   * cascade, so the output is the complete subtree rooted at g.
   */
  public static void dumpXmlForGroup(Locale l,BulkEmailServer s,BulkEmailBroadcastGroup g,PrintWriter pout,boolean details)
  throws Exception
  {
	Properties lprops = EmailServerClientUtils.getProperties(l);

    pout.println("<BroadcastGroup>");
    pout.println("<path>" + ebTool.escape(g.getGroupPath()) + "</path>");
    String gname = g.getName(); 
    try {
    	if (g != null){
        	String key = g.getProperties().getProperty("DisplayKey",null);
        	if (key != null){
        		  gname = lprops.getProperty(key,gname);
        	}
    	}
    } catch (Exception e) {
    	
    }
    gname = ebTool.escape(gname);
    pout.println("<name>" + gname + "</name>");
    pout.println("<moniker>" + ebTool.escape(g.getMoniker()) + "</moniker>");
    pout.println("<desc>" + ebTool.escape(g.getDescription()) + "</desc>");
    
    if(details && g.getProperties() != null)
        {
        Properties props = g.getProperties();
        pout.println("<properties>");
        Enumeration e = props.propertyNames();
        while(e.hasMoreElements())
          {
          String name = (String)e.nextElement();
          pout.println("<" + name + ">" + ebTool.escape(props.getProperty(name)) + "</" + name + ">");
          }
        pout.println("</properties>");
        }
    
    cascade(l,s,g,pout,details);
    pout.println("</BroadcastGroup>");
  }
  
  /**
   * With details, the full serialized form from BulkEmailUtils is written. Otherwise only a
   * summary Broadcast element is written.
   */
  public static void formatBroadcastXml(PrintWriter pout,BulkEmailBroadcast b,boolean details)
    throws Exception
    {
    if(details)
      {
      BulkEmailUtils.serializeBroadcast(pout,b,false);
      }
    else
      {
      pout.println("<Broadcast>");
      pout.println("<name>" + ebTool.escape(b.getName()) + "</name>");
      String appid = b.getAppId(); 
      // A missing app id still produces an empty appid element, so readers can rely on the element
      // being present.
      if (appid == null) appid = "";
      pout.println("<appid>" + ebTool.escape(appid) + "</appid>");
      pout.println("<path>" + ebTool.escape(b.getGroupPath()) + "</path>");
      pout.println("<moniker>" + b.getMoniker() + "</moniker>");
      pout.println("<desc>" + ebTool.escape(b.getDesc()) + "</desc>");
      pout.println("<subject>" + ebTool.escape(b.getSubject()) + "</subject>");
      // A last execution time of zero means no timestamp element is written. Other values are made
      // positive and formatted as local date and time to the second, with no zone offset.
      if (b.getLastExecutionTime() != 0){
	      long t = b.getLastExecutionTime();
	      t = Math.abs(t);
	      SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	      String v = sf.format(new Timestamp(t));
	      pout.println("<lastexecute_ts>" + ebTool.escape(v) + "</lastexecute_ts>");
      }
      pout.println("</Broadcast>");
      }
    }
  
  /**
   * Writes the same group header as dumpXmlForGroup but closes the element at once. This gives a
   * one-level entry with no members.
   */
  public static void formatBroadcastGroupXml(Locale l,PrintWriter ppout,BulkEmailBroadcastGroup g,boolean details)
    throws Exception
    {
	Properties lprops = EmailServerClientUtils.getProperties(l);

      ppout.println("<BroadcastGroup>");
      ppout.println("<path>" + ebTool.escape(g.getGroupPath()) + "</path>");
      String gname = g.getName();
      try {
      	if (g != null){
          	String key = g.getProperties().getProperty("DisplayKey",null);
          	if (key != null){
          		  gname = lprops.getProperty(key,gname);
          	}
      	}
      } catch (Exception e) {
      	
      }
      gname = ebTool.escape(gname);
      ppout.println("<name>" + gname + "</name>");
      ppout.println("<moniker>" + ebTool.escape(g.getMoniker()) + "</moniker>");
      ppout.println("<desc>" + ebTool.escape(g.getDescription()) + "</desc>");

      if(details && g.getProperties() != null)
          {
          Properties props = g.getProperties();
          ppout.println("<properties>");
          Enumeration e = props.propertyNames();
          while(e.hasMoreElements())
            {
            String name = (String)e.nextElement();
            ppout.println("<" + name + ">" + ebTool.escape(props.getProperty(name)) + "</" + name + ">");
            }
          ppout.println("</properties>");
          }

      ppout.println("</BroadcastGroup>");
    }

  public static void formatBroadcast(PrintWriter out,BulkEmailBroadcast b,boolean details)
    {
    Properties props = ebTool.getProperties();
    // Every broadcast is labelled static unless it is a BulkEmailDynamicBroadcast.
    String type = props.getProperty("Static.txt");
    if(b instanceof BulkEmailDynamicBroadcast)
      type = props.getProperty("Dynamic.txt");

    String v = ebTool.getDateString(b.getModifiedTime());
    
    out.print(v);
    // This pads the date to 33 characters, printing 33 minus its length in spaces, so the type
    // column lines up. For example, a 20-character date gets 13 spaces. Dates of 33 or more
    // characters get no padding.
    for(int j=v.length();j<=32;j++)
      out.print(" ");
    
    out.println(type + "\t" +  b.getName());
    // Details add one localized line per field under the summary line.
    if(details)
      {
      out.println(ebTool.formatMessage("Moniker.txt",b.getMoniker()));
      out.println(ebTool.formatMessage("Description.txt",b.getDesc()));
      out.println(ebTool.formatMessage("Subject.txt",b.getSubject()));
      out.println(ebTool.formatMessage("From.txt",b.getFrom()));
      out.println(ebTool.formatMessage("Created.txt",ebTool.getDateString(b.getCreationTime())));
      out.println(ebTool.formatMessage("GroupPath.txt",b.getGroupPath()));
      }
    }

  public static void formatBroadcastGroup(PrintWriter out,BulkEmailBroadcastGroup g,boolean details)
    throws Exception
    {
    Properties props = ebTool.getProperties();
    String type = props.getProperty("Group.txt");
    // Groups use their last-modified time and the same 33-column padding as formatBroadcast, so
    // groups and broadcasts line up in one listing.
    String v = ebTool.getDateString(g.getLastModified());
    out.print(v);
    for(int j=v.length();j<=32;j++)
      out.print(" ");
    out.println(type + "\t" +  g.getName());
    if(details)
      out.println(ebTool.formatMessage("GroupPath.txt",g.getGroupPath()));
    }

  /**
   * Implementation of the ebCommandInterface.doCommandHelp method for the 'list' command.
   *
   * @param  out   PrintWriter to use for the help message.
   */
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();
    Properties props = ebTool.getProperties();
    // The usage text comes from the ListUsage.txt entry in ebTool's properties, after a blank
    // line.
    out.println(props.getProperty("ListUsage.txt"));
    }

  }
