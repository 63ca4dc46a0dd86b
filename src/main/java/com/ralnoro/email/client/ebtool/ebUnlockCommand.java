/*
 * Releases the server-side edit lock on a resource file when a resource argument is given, and
 * otherwise on the broadcast resolved from the arguments. With the img flag it then answers with a
 * small GIF crumb: through the servlet response when one was placed in the properties, and
 * otherwise as text on out.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.servlets.CrumbImages;

import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 *  This class releases the edit lock on a broadcast or a resource file.
 */
public class ebUnlockCommand implements ebCommandInterface 
{
  public static void doCommand(BulkEmailServer server,
                               Properties cmdLineArguments,
                               boolean debug,
                               PrintWriter out) throws Exception
  {
    try
    {
      if (cmdLineArguments.containsKey("resource"))
      {
        RemoteFile rf = server.getResourceFile(cmdLineArguments.getProperty("resource"));
        server.releaseEditLock(rf);
      }
      else
      {
        BulkEmailBroadcast broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);
        server.releaseEditLock(broadcast);
      }

      // The response is looked up as an object under the HttpServletResponse key, so a caller
      // running inside a servlet must put it into the properties beforehand.
      if (cmdLineArguments.containsKey("img"))
      {
        HttpServletResponse response = (HttpServletResponse)cmdLineArguments.get("HttpServletResponse");
        if (response != null) {
          response.getOutputStream().write(CrumbImages.getGifCrumb());
          response.setContentType("image/gif");
        }
        else
          out.write(new String(CrumbImages.getGifCrumb()));
      }
    }
    catch (Exception e)
    {
      if (cmdLineArguments.containsKey("xml"))
        out.println("<error>");
        
      String msg = e.getMessage();
      if (msg == null)
        msg = e.toString();

      // In img mode no error text is printed, so only the xml tags and a debug stack trace can
      // reach out.
      if (!cmdLineArguments.containsKey("img"))
      {
        if (! msg.startsWith("ERROR:"))
          ebTool.postError(out, msg);
        else
          out.println(msg);
      }

      if (debug)
        e.printStackTrace(out);

      if (cmdLineArguments.containsKey("xml"))
        out.println("</error>");
    }
  }

  public static void doCommandHelp(PrintWriter out) 
  {
    out.println();
  }
}
