/*
 * Shows and edits the server-wide properties. An optional clear_prop key is removed first, and
 * then an optional prop_name is set to prop_value. After each change the whole Properties object
 * is written back and read again. Because the clear runs first, naming the same key in both leaves
 * it set. All properties are then printed as XML attributes or in Properties.list form.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 *
 * Server properties
 *
 *
 */
public class ebPropertiesCommand implements ebCommandInterface {

    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
        throws Exception
      {
      try
        {
        String prop_name=cmdLineArguments.getProperty("prop_name",null);
        String clear_prop=cmdLineArguments.getProperty("clear_prop",null);
        // prop_value defaults to empty, so prop_name alone stores an empty value rather than
        // removing the key.
        String prop_value=cmdLineArguments.getProperty("prop_value","");

        Properties server_props=server.getServerProperties();
        if (clear_prop!=null)
          {
          // A failed clear is reported on standard error, not on out, and the properties are read
          // again so the set step starts from the server's state.
          try
            {
            server_props.remove(clear_prop);
            server.setServerProperties(server_props);
            server_props=server.getServerProperties();
            }
          catch (Exception e)
            {
            e.printStackTrace();
            server_props=server.getServerProperties();
            }
          }
        if (prop_name!=null)
          {
          if (cmdLineArguments.containsKey("xml"))
            {
            out.print("<name>");
            out.print(ebTool.escape(prop_name));
            out.println("</name>");

            out.print("<value>");
            out.print(ebTool.escape(prop_value));
            out.println("</value>");
            }

          // The local copy is changed and then sent whole; the reread shows exactly what the
          // server kept.
          server_props.setProperty(prop_name,prop_value);
          server.setServerProperties(server_props);
          server_props=server.getServerProperties();
          }
        if (cmdLineArguments.containsKey("xml"))
          {
          out.println("<properties>");
 
          // keys() follows Hashtable order, so properties appear in no defined order.
          Enumeration e=server_props.keys();
          while (e.hasMoreElements())
            {
            String k=e.nextElement().toString(); 
            String v=server_props.getProperty(k);
   
            out.println("<property name=\""+ebTool.escape(k)+"\" value=\""+ebTool.escape(v)+"\"/>");
            }

          out.println("</properties>");
          }
        else
          {
          // Properties.list writes a header line and shortens values longer than 40 characters, so
          // the plain output can differ from the stored values; the whole text is then escaped.
          StringWriter swriter=new StringWriter();
          PrintWriter pwriter=new PrintWriter(swriter);
          server_props.list(pwriter);
          pwriter.close();
          out.print(ebTool.escape(swriter.getBuffer().toString()));
          }
        }
      catch (Exception e)
        {
        if (cmdLineArguments.containsKey("xml"))
          out.println("<error>");

        if (debug)
          e.printStackTrace(out);
          
        ebTool.postError(out,e.getMessage());

        if (cmdLineArguments.containsKey("xml"))
          out.println("</error>");
        }
    }
  
  
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();

    Properties props=ebTool.getProperties();

    out.println(props.getProperty("PropertiesUsage.txt"));
    }
  }
