/*
 * Changes a broadcast's name, application id or description. The broadcast is located by
 * ebTool.resolveBroadcast from the arguments, only the supplied fields are set on that local
 * object, and updateBroadcast sends it to the server. In xml mode the updated broadcast is then
 * serialized to out.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.PrintWriter;
import java.util.Properties;

/**
 *
 * Rename broadcast
 *
 *
 */
public class ebRenameCommand implements ebCommandInterface {

  public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
    throws Exception
    {
    try
      {
      BulkEmailBroadcast broadcast=null;
      
      // The new name is read from "newname", so the arguments used to find the broadcast are left
      // unchanged.
      String name=cmdLineArguments.getProperty("newname",null);
      String desc=cmdLineArguments.getProperty("desc",null);
      String appid=cmdLineArguments.getProperty("appid",null);

      broadcast=ebTool.resolveBroadcast(server,cmdLineArguments,out);
      if (name!=null)
        {
        broadcast.setName(name);
        }
      if (appid!=null)
        {
        broadcast.setAppId(appid);
        }
      if (desc!=null)
        {
        broadcast.setDesc(desc);
        }
 
      // The update is sent even when no field was given.
      server.updateBroadcast(broadcast);

      if (cmdLineArguments.containsKey("xml"))
          BulkEmailUtils.serializeBroadcast(out,broadcast,false);
      }
    catch (Exception e)
      {
      if (cmdLineArguments.containsKey("xml"))
        out.println("<error>");

      String msg=(e.getMessage()!=null) ? e.getMessage() : e.toString();

      // Messages already starting with "ERROR:" are printed as they are, and all others go through
      // postError.
      if (!msg.startsWith("ERROR:"))
        ebTool.postError(out,msg);
      else
        out.println(msg);

      if (debug)
        e.printStackTrace(out);

      if (cmdLineArguments.containsKey("xml"))
          out.println("</error>");
      }
    }

  public static void doCommandHelp(PrintWriter out)
    {
    }
  }
