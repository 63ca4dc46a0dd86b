package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Implements the 'log' function.
 * This command retrieves and dumps the server log or a broadcast log stream.
 */
public class ebLogCommand implements ebCommandInterface
  {
  /**
   * Implementation of the ebCommandInterface.doCommand method for the 'log' command.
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
    PrintWriter logout = null;
    try
      {
      BulkEmailBroadcast broadcast = null;
      String name = cmdLineArguments.getProperty("broadcast",null);
      String moniker = cmdLineArguments.getProperty("moniker",null);
      if(cmdLineArguments.containsKey("out"))
        {
        String file = cmdLineArguments.getProperty("out");
        FileOutputStream fs = new FileOutputStream(file);
        logout = new PrintWriter(new OutputStreamWriter(fs,"UTF-8"));
        }
      else
        {
        logout = out;
        }
        
      if(name == null && moniker == null)
        {
        BulkEmailServerRemoteStream log = server.getLogStream();
        BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(log);
        ebTool.streamDump(adapter,logout);
        logout.flush();
        adapter.close();
        return;
        }
      else
        {
        broadcast = ebTool.resolveBroadcast(server,cmdLineArguments,out);
        }
      
      BulkEmailServerRemoteStream log = server.getBroadcastLogStream(broadcast.getMoniker());
      BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(log);
      ebTool.streamDump(adapter,logout);
      if(logout != out)
        logout.close();
      adapter.close();
      }
    catch(Exception e)
      {
      if(cmdLineArguments.containsKey("xml"))
        out.println("<error>");

      String msg = e.getMessage();
      if(msg == null)
        msg = e.toString();
      if(!msg.startsWith("ERROR:"))
        ebTool.postError(out,msg);
      else
        out.println(msg);

      if(debug)
        e.printStackTrace(out);

      if(cmdLineArguments.containsKey("xml"))
        {
        out.println("</error>");
        }
      }
    finally
      {
      if(logout != null && logout != out)
        logout.close();
      }
    }

  /**
   * Implementation of the ebCommandInterface.doCommandHelp method for the 'log' command.
   *
   * @param  out   PrintWriter to use for the help message.
   */
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();
    Properties props = ebTool.getProperties();
    out.println(props.getProperty("LogUsage.txt"));
    }
  }
