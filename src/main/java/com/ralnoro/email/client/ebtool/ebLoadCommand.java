package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Implements the 'load' function.
 * This command runs a series of SQL statements thru JDBC.
 */
public class ebLoadCommand implements ebCommandInterface
  {

  /**
   * Implementation of the ebCommandInterface.doCommand method for the 'load' command.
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
    Connection c = null;
    BufferedReader br = null;
    try
      {
      String in = cmdLineArguments.getProperty("in",null);
      if (in == null)
        throw new Exception("A sql file must be specified (-in).");
      
      FileReader fr = new FileReader(new File(in));    
      br = new BufferedReader(fr);
      
      String table = cmdLineArguments.getProperty("table",null);
      if (table == null)
        throw new Exception("An output table must be specified (-table).");
      
      String uri = cmdLineArguments.getProperty("jdbc_uri",null);
      if (uri == null)
        throw new Exception("An output jdbc uri must be specified (-jdbc_uri).");
      
      String driver = cmdLineArguments.getProperty("jdbc_driver",null);
      if (driver == null)
        throw new Exception("An output jdbc driver must be specified (-jdbc_driver).");
      
      String userid = cmdLineArguments.getProperty("jdbc_userid","");
      String password = cmdLineArguments.getProperty("jdbc_password","");

      BulkEmailDataProvider provider = null;
      
      provider = new BulkEmailDataProviderImpl(driver,uri,userid,password);
      
      c = BulkEmailUtils.getDataConnection(provider);
      Statement s = c.createStatement();
      String sql = br.readLine();
      int count = 0;
      while (sql != null){
    	  count++;
    	  if(cmdLineArguments.containsKey("xml"))
  	        {
    		  out.println("<note>");
    		  out.println("Writing row "+ count);
    		  out.println("</note>");
    	        }
          else
  	        {
        	  out.println("NOTE: Processing SQL command "+count);
  	        }
    	  if (sql != null && sql.trim().length() > 0) {
    		  sql = sql.replaceAll("\\{\\{TABLE\\}\\}",Matcher.quoteReplacement(table));
    		  s.execute(sql);
    	  }
    	  sql = br.readLine();
      }
      c.close();
      c = null;
      br.close();
      }
    
    catch (Exception e)
      {
      if (c != null)
        c.close();
      if(cmdLineArguments.containsKey("xml"))
        out.println("<error>");
        ebTool.postError(out,e.getMessage());
        if(debug)
          e.printStackTrace(out);
        if(cmdLineArguments.containsKey("xml"))
          out.println("</error>");
      }
    finally
      {
      if (br != null)
        br.close();
      }
    }

  /**
   * Implementation of the ebCommandInterface.doCommandHelp method for the 'load' command.
   *
   * @param  out   PrintWriter to use for the help message.
   */
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();
    Properties props = ebTool.getProperties();
    out.println(props.getProperty("LoadUsage.txt"));
    }
  }
