/*
 * Checks a JDBC data source supplied on the command line. The server tests a provider built from
 * driver, URI, user id and password; the command then optionally confirms that a table exists and
 * that a named library appears among the database's catalogs or schemas. Any failure is caught and
 * reported on out, with RMI wrapping stripped from the message and, in debug mode, the stack trace
 * printed first.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;

/**
 *  This class implements the functionality of the verify command.
 */
public class ebVerifyCommand implements ebCommandInterface 
{
  public static void doCommand(BulkEmailServer server,
                               Properties cmdLineArguments,
                               boolean debug,
                               PrintWriter out) throws Exception
  {
    try
    {
      String table = cmdLineArguments.getProperty("table", null);
      String library = cmdLineArguments.getProperty("library", null);
      String uri = cmdLineArguments.getProperty("jdbc_uri", "");
      String driver = cmdLineArguments.getProperty("jdbc_driver", "");
      String userid = cmdLineArguments.getProperty("jdbc_userid", "");
      String password = cmdLineArguments.getProperty("jdbc_password", "");
      // Missing JDBC arguments default to empty strings rather than null, so the provider is
      // always built and server.testProvider decides whether the settings work.
      BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl(driver, uri, userid, password);
      server.testProvider(p);
      
      if (table != null)
      {
        // test if the table exists
        BulkEmailUtils.getTableColumns(p, table);
      }
      
      Connection c = BulkEmailUtils.getDataConnection(p);
      ResultSet rs = null;
      
      try
      {
      if (library != null)
      {
        boolean found = false;
        try
        {
          // The first connection is swapped for a fresh one before it is closed, so the metadata
          // queries below run on the new connection and the finally block closes that one.
          Connection first = c;
          c = BulkEmailUtils.getDataConnection(p);
          first.close();

          // rs starts as the catalog list; the separate probe below decides whether to keep it.
          rs = c.getMetaData().getCatalogs();

          DatabaseMetaData dbmd = c.getMetaData();
          ResultSet cats = dbmd.getCatalogs();
          if (cats != null)
          {          
            // If the database reports at least one catalog, rs keeps the catalog list and the
            // probe result sets are just closed; an empty or null catalog list switches rs to the
            // schema list instead.
            if (cats.next())
            {
              cats.close();
              cats = dbmd.getCatalogs();
              cats.close();
            }
            else
            {
              cats.close();
              if (rs != null)
                rs.close();
              rs = c.getMetaData().getSchemas();
            }
          }
          else
          {
            if (rs != null)
              rs.close();
            rs = c.getMetaData().getSchemas();
          }
        }
        catch (Exception e)
        {
          // Any error while probing catalogs falls back to matching against the schema list.
          if (rs != null)
            rs.close();
          rs = c.getMetaData().getSchemas();
        }
        while (rs.next())
        {
          // Only the first column is compared, trimmed and ignoring case, so a catalog stored as '
          // SALES ' matches library sales; the loop keeps reading after a match.
          if (rs.getString(1).trim().equalsIgnoreCase(library))
            found = true;
        }

        rs.close();
        c.close();
        
        if (!found)
        {
          throw new Exception("Library '" + library + "' not found.");
        }
      }
      }
      finally
      {
        c.close();
      }
      
      if (cmdLineArguments.containsKey("xml"))
        out.println("<success>true</success>");              
    }
    catch (Exception e)
    {
      if (cmdLineArguments.containsKey("xml"))
        out.println("<error>");
        
      String msg = e.getMessage();
      
      if (debug)
      {
        StringWriter swriter = new StringWriter();
        PrintWriter pwriter = new PrintWriter(swriter);
        
        e.printStackTrace(pwriter);
        pwriter.close();
        swriter.close();
        
        String m = swriter.toString();
        
        if (cmdLineArguments.containsKey("xml"))
        {
          // Ampersands are escaped first so the entities produced for < and > are not escaped a
          // second time.
          m = m.replaceAll("&", "&amp;");
          m = m.replaceAll("<", "&lt;");
          m = m.replaceAll(">", "&gt;");
        }
        
        out.println(m);
      }

      String re = "java.rmi.RemoteException:";
      // Text up to and including the RemoteException marker and the one character after it is
      // dropped, so 'java.rmi.RemoteException: Bad URI' becomes 'Bad URI'; Math.min keeps the cut
      // inside the string when the marker ends the message, leaving an empty message.
      int pos = (msg == null) ? -1 : msg.indexOf(re);
      if (pos != -1)
        msg = msg.substring(Math.min(msg.length(), pos + re.length() + 1));      

      // A null message prints as the word null, since PrintWriter.println writes null strings that
      // way.
      out.println(msg);

      if (cmdLineArguments.containsKey("xml"))
        out.println("</error>");
    }
  }

  public static void doCommandHelp(PrintWriter out) 
  {
    out.println();
    Properties props = ebTool.getProperties();
    out.println(props.getProperty("VerifyUsage.txt"));
  }
}
