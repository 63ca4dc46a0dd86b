/*
 * Shows a broadcast's content in one of two ways. With the source flag, it fetches the stored
 * mobile, HTML, AOL or text part straight from the server and prints it, HTML-encoded by default.
 * Otherwise it asks the server for a rendered quick preview in the requested format, optionally
 * fed with XML built from the command-line properties, and streams it to out or to a file. In both
 * paths the format argument, defaulting to getContentType, picks the part or preview type. Errors
 * are reported on out in the same style as the other commands.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

/**
 *  This class implements the functionality of previewing a broadcast.
 */
public class ebViewCommand implements ebCommandInterface 
{
  public static void doCommand(BulkEmailServer server,
                               Properties cmdLineArguments,
                               boolean debug,
                               PrintWriter out) throws Exception
  {
    PrintWriter outstream = null;
    try
    {
      if (cmdLineArguments.containsKey("source"))
      {
        BulkEmailBroadcast broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);
   
        // Encoding is on unless no_xsl_escape is present, so raw markup is shown as text by
        // default.
        boolean escape_xsl = ! cmdLineArguments.containsKey("no_xsl_escape");
        String ct = cmdLineArguments.getProperty("format", ebViewCommand.getContentType());

        // Format is matched by substring in a fixed order: mobile first, and only for a
        // MultiChannelBroadcast, then html, then aol, else text. So format text/mobile on a plain
        // broadcast falls through to the text part, and the default text/html picks the HTML part.
        if (ct.indexOf("mobile") != -1 && broadcast instanceof MultiChannelBroadcast)
        {
          MultiChannelBroadcast mc = (MultiChannelBroadcast)broadcast;
          // Each branch reads its part fully into a string as UTF-8 and closes both the remote
          // stream and its adapter before printing.
          BulkEmailServerRemoteStream stream = server.getServerStream(mc.getMobilePart()); 
          BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
          String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");
          stream.close();
          adapter.close();
          
          if (escape_xsl)
          {
            Reader reader = new StringReader(data);
            Writer writer = new StringWriter();
            HtmlEncoder.edit_encode(reader, writer);
            writer.close();
            reader.close();
          
            out.println(writer.toString());
          } 
          else
          {
            out.println(data);
          }
        }
        else if (ct.indexOf("html") != -1)
        {
          BulkEmailServerRemoteStream stream = server.getServerStream(broadcast.getHtmlPart()); 
          BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
          String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");
          stream.close();
          adapter.close();
          
          if (escape_xsl)
          {
            Reader reader = new StringReader(data);
            Writer writer = new StringWriter();
            HtmlEncoder.edit_encode(reader, writer);
            writer.close();
            reader.close();
  
            out.println(writer.toString());
          } 
          else
          {
            out.println(data);
          }
        }
        else if (ct.indexOf("aol") != -1)
        {
          BulkEmailServerRemoteStream stream = server.getServerStream(broadcast.getAolPart()); 
          BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
          String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");
          stream.close();
          adapter.close();
          if (escape_xsl)
          {
            Reader reader = new StringReader(data);
            Writer writer = new StringWriter();
            HtmlEncoder.edit_encode(reader, writer);
            writer.close();
            reader.close();
  
            out.println(writer.toString());
          } 
          else
          {
            out.println(data);
          }
        }
        else
        {
          BulkEmailServerRemoteStream stream = server.getServerStream(broadcast.getTextPart()); 
          BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
          String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");
          stream.close();
          adapter.close();
  
          if (escape_xsl)
          {
            Reader reader = new StringReader(data);
            Writer writer = new StringWriter();
            HtmlEncoder.edit_encode(reader, writer);
            writer.close();
            reader.close();
            
            out.println(writer.toString());
          } 
          else
          {
            out.println(data);
          }
        }
      } 
      else
      {
        boolean inxml = cmdLineArguments.containsKey("inxml");
        boolean nop = cmdLineArguments.containsKey("nop");        
        BulkEmailBroadcast broadcast = null;
        String ct = cmdLineArguments.getProperty("format", ebViewCommand.getContentType());

        // nop is carried to the server as a suffix on the content type; for example, text/html
        // becomes text/html;nop.
        if (nop) 
          ct += ";nop";

        // Any mobile format is replaced outright by text/wap, which also discards a ;nop suffix
        // added just above.
        if (ct.indexOf("mobile") != -1)
          ct = "text/wap";
        
        // With out set, the preview goes to that file as UTF-8; otherwise outstream is the
        // caller's writer.
        if (cmdLineArguments.containsKey("out"))
        {
          String file = cmdLineArguments.getProperty("out");
          FileOutputStream fs = new FileOutputStream(file);
          outstream = new PrintWriter(new OutputStreamWriter(fs, "UTF-8"));
        } 
        else 
        { 
          outstream = out; 
        }
        
        // Resolution errors and messages go to out, not to the output file.
        broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);
        
        BulkEmailServerRemoteStream stream = null;
        if (inxml)
        {
          // The argument XML is written to a temp file and read back as a UTF-8 string, then the
          // file is deleted right away instead of waiting for JVM exit.
          File f = File.createTempFile("bes_temp", ".xml");
          FileOutputStream fs = new FileOutputStream(f);
          PrintWriter xout = new PrintWriter(new OutputStreamWriter(fs, "UTF-8"));

          xout.println("<?xml version=\"1.0\"?>");        
          ebTool.getPropertiesXML(xout, cmdLineArguments);
          xout.close();
          
          FileInputStream is = new FileInputStream(f);
          String xml = BulkEmailUtils.getStreamString(is, "UTF-8");
          f.delete();
          
          if (debug)
            out.println(xml);
            
          // This form sends the generated XML along with the moniker and content type; the other
          // branch sends only the moniker and content type.
          stream = server.getQuickPreview(broadcast.getMoniker(), ct, xml);
        }
        else
          stream = server.getQuickPreview(broadcast.getMoniker(), ct);
        
        BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
        long count = ebTool.streamDump(adapter, outstream);
        // A count of zero from streamDump means the preview produced nothing, so a NoContentMsg
        // built from the content type and broadcast name is written in its place.
        if (count == 0)
          outstream.println(ebTool.formatMessage("NoContentMsg.txt",
                                                 ct, 
                                                 broadcast.getName()));
        // Only a writer opened here is closed; the caller's out stays open.
        if (outstream != out)
          outstream.close();
        
        stream.close();
        adapter.close();
      }

    }
    catch (Exception e)
    {
      // The file writer is closed on failure too, again leaving the caller's writer open.
      if (outstream != null && outstream != out)
        outstream.close();

      if (cmdLineArguments.containsKey("xml"))
        out.println("<error>");
        
      String msg = e.getMessage();
      if (msg == null)
        msg = e.toString();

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

  public static void doCommandHelp(PrintWriter out) {
    out.println();
    Properties props = ebTool.getProperties();
    out.println(props.getProperty("ViewUsage.txt"));
  }

  /**
   * Serves as the format fallback in both paths, so with no format argument the HTML part or an
   * HTML preview is shown.
   */
  public static String getContentType() {
    // the content type of the html part, this is the default
    return "text/html";
  }  
}
