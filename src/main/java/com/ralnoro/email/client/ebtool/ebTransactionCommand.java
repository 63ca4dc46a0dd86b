/*
 * Runs a broadcast from the command line. It gathers the broadcast name, moniker or application id
 * plus an XML data source, resolves the broadcast through ebTool, adjusts dynamic and ASP
 * broadcasts, then hands the data to server.executeEmailBroadcast. The data comes from a URL or a
 * file; when neither is given, it comes from a temporary XML document built out of the
 * command-line properties themselves. Only in that last case is the broadcast's address variable
 * checked for among the arguments. Every outcome is printed to out, wrapped in error or success
 * tags when the xml key is present.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  This class implements the transaction command, which executes a broadcast.
 */
public class ebTransactionCommand implements ebCommandInterface 
{
  public static void doCommand(BulkEmailServer server,
                               Properties cmdLineArguments,
                               boolean debug,
                               PrintWriter out) throws Exception
  {
    try
    {
      Properties props = ebTool.getProperties();
      BulkEmailServerConfig config = server.getConfigObject();
      BulkEmailBroadcast broadcast = null;
      
      String name = cmdLineArguments.getProperty("broadcast", null);
      String moniker = cmdLineArguments.getProperty("moniker", null);
      String url = cmdLineArguments.getProperty("url");
      String file = cmdLineArguments.getProperty("file");
      String rtable = cmdLineArguments.getProperty("rtable", null);
      String rtablebase = cmdLineArguments.getProperty("rtablebase", null);
      String subject = cmdLineArguments.getProperty("subject", null);
      String wap_url = cmdLineArguments.getProperty("wap_url", null);
      InputStream xmlStream = null;
      String appid = cmdLineArguments.getProperty("appid", null);

      boolean validateAddrVar = false;
      
      // With no url and no file, the command-line properties themselves are written out as the
      // recipient XML, so they must carry the address field; validateAddrVar arms that check
      // further down.
      if (url == null && file == null)
      {
        validateAddrVar = true;      
        File f = File.createTempFile("bes_temp", ".xml");
        // The temporary file is removed only when the JVM exits, not after the broadcast finishes.
        f.deleteOnExit();
        FileOutputStream fs = new FileOutputStream(f);
        PrintWriter xout = new PrintWriter(new OutputStreamWriter(fs, "UTF-8"));
  
        xout.println("<?xml version=\"1.0\"?>");        
        ebTool.getPropertiesXML(xout, cmdLineArguments);
        xout.close();
      
        // Pointing file at the temp copy lets the later stream-opening step treat generated and
        // user-supplied files alike.
        file = f.getAbsolutePath();      

        if (debug)
        {
          FileInputStream is = new FileInputStream(file);
          out.println(BulkEmailUtils.getStreamString(is));
        }
      }

      // At least one of broadcast, moniker or appid is needed to identify the broadcast; without
      // any, the usage lines are printed and the method returns, after the temp file has already
      // been written.
      if (name == null && moniker == null && appid == null) 
      {
        if (cmdLineArguments.containsKey("xml"))
          out.println("<error>");
        out.println(props.getProperty("BadExecute1.txt"));
        out.println(props.getProperty("BadExecute2.txt"));     
        if (cmdLineArguments.containsKey("xml"))
          out.println("</error>");
        return;
      }
      
      broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);

      // before we get to far into this thing, we should verify that the addrVar 
      // that the broadcast needs has been supplied.
      if (validateAddrVar)
      {
        Enumeration e = cmdLineArguments.keys();
        boolean foundAddress = false;
        
        while (e.hasMoreElements())
        {
          String key = (String)e.nextElement();           
          // Keys are compared ignoring case, so an address variable named Email is satisfied by an
          // argument named email.
          if (key.equalsIgnoreCase(broadcast.getAddrVar()))
            foundAddress = true;
        }
          
        if (!foundAddress)
        {
          if (cmdLineArguments.containsKey("xml"))
            out.println("<error>");
          out.println(ebTool.formatMessage("NoAddrVarSpecified.txt", broadcast.getAddrVar().toUpperCase()));
          if (cmdLineArguments.containsKey("xml"))
            out.println("</error>");
          return;
        }      
      }
      
      // When both url and file are given, url wins and file is ignored.
      if (url != null)
      {
        URL netURL = new URL(url);
        xmlStream = netURL.openStream();
      }
      else
        xmlStream = new FileInputStream(file);

      if (broadcast instanceof BulkEmailDynamicBroadcast)
      {
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
        // rtablebase overrides any explicit rtable: the table becomes the base, an underscore and
        // the moniker from its eleventh character on, so base resp and a moniker whose tail after
        // ten characters is 42 give resp_42; a moniker shorter than ten characters throws and
        // lands in the catch block.
        if (rtablebase != null)
          rtable = rtablebase + "_" + db.getMoniker().substring(10);
        
        if (rtable != null)
          db.setResponseTable(rtable);
      } 

      if (broadcast instanceof AspBroadcast) 
      { 
        AspBroadcast ab = (AspBroadcast)broadcast;
        // Subject and WAP URL are applied only to ASP broadcasts; for other broadcast types these
        // arguments have no effect.
        if (subject != null || wap_url != null)
        {
          if (subject != null) 
            ab.setSubject(subject);
          
          if (wap_url != null)
            ab.setWapUrl(wap_url);
        }
      }      
      
      // The input stream is wrapped so the server side can read it through the remote stream
      // object.
      BulkEmailServerRemoteStreamImpl rstream = new BulkEmailServerRemoteStreamImpl(xmlStream);
      server.executeEmailBroadcast(broadcast, rstream);

      out.println(ebTool.formatMessage("TransactionCompleted.txt", broadcast.getName()));
      
      // any send mode other than 1 only simulates delivery
      if (config.getSendMode() != BulkEmailConstants.SEND_MODE_NORMAL)
        out.println(props.getProperty("SimulateWarning.txt"));

      if (cmdLineArguments.containsKey("xml"))
        out.println("<success/>");        
    }
    catch (Exception e)
    {
      if (cmdLineArguments.containsKey("xml"))
        out.println("<error>");
        
      String msg = e.getMessage();
      if (msg == null)
        msg = e.toString();

      // Messages already prefixed with ERROR: are printed verbatim; anything else goes through
      // ebTool.postError for formatting.
      if (! msg.startsWith("ERROR:"))
        ebTool.postError(out, msg);
      else
        out.println(msg);

      if (debug)
        e.printStackTrace(out);

      if (cmdLineArguments.containsKey("xml"))
        out.println("</error>");
    }
  }

  /**
   * Prints a blank line followed by the usage text from the TransactionUsage.txt property.
   */
  public static void doCommandHelp(PrintWriter out) 
  {
    out.println();
    Properties props = ebTool.getProperties();
    out.println(props.getProperty("TransactionUsage.txt"));
  }
}
