package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.servlets.CrumbImages;

import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * Implements the 'lock' function.
 * This command obtains edit locks on broadcasts to prevent modification by other users.
 */
public class ebLockCommand implements ebCommandInterface
  {

  /**
   * Implementation of the ebCommandInterface.doCommand method for the 'lock' command.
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
    try
      {
      if(cmdLineArguments.containsKey("resource"))
        {
        RemoteFile rf = server.getResourceFile(cmdLineArguments.getProperty("resource")); 
        BulkEmailServerConnectionInfo info = server.getConnectionInfo();
        String lockspec = info.getClientUser() + "@" + info.getClientHost() ;  
        server.getEditLock(rf,lockspec);
        }
      else
        {
        BulkEmailBroadcast broadcast = ebTool.resolveBroadcast(server,cmdLineArguments,out);
        BulkEmailServerConnectionInfo info = server.getConnectionInfo();
        String lockspec = info.getClientUser() + "@" + info.getClientHost() ;  
        server.getEditLock(broadcast,lockspec);
        }
      
      if(cmdLineArguments.containsKey("img"))
        {
        HttpServletResponse response = (HttpServletResponse)cmdLineArguments.get("HttpServletResponse");
        if(response != null)
          {
          response.getOutputStream().write(CrumbImages.getGifCrumb());
          response.setContentType("image/gif");
          }
        else
          {
          out.write(new String(CrumbImages.getGifCrumb()));
          }
        }
      }
    catch(Exception e)
      {
      if(cmdLineArguments.containsKey("xml"))
        out.println("<error>");

      String msg = e.getMessage();
      if(msg == null)
        msg = e.toString();
      if(!cmdLineArguments.containsKey("img"))
        {
        if(!msg.startsWith("ERROR:"))
          ebTool.postError(out,msg);
        else
          out.println(msg);
        }

      if(debug)
        e.printStackTrace(out);

      if(cmdLineArguments.containsKey("xml"))
        {
        out.println("</error>");
        }
      }
    }

  /**
   * Implementation of the ebCommandInterface.doCommandHelp method for the 'lock' command.
   *
   * @param  out   PrintWriter to use for the help message.
   */
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();
    }
  }
