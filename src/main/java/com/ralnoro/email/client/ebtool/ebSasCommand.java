/*
 * Implements the ebtool SAS command, which talks to the SAS out-of-band adapter on a bulk email
 * server. doCommand reads its options from the Properties p: "macros" returns the adapter macro
 * library with a generated preamble, "list" prints the available jobs as XML, and otherwise the
 * named "job" is tied to a broadcast or group and then either its SAS source is printed ("source")
 * or it is executed. fetchMacroCode and fetchSourceCode each build their own copy of the same
 * credential, URL, property-export and translation text. When p holds an HttpServletRequest or
 * HttpServletResponse, the locale and the response content type come from them; otherwise output
 * goes only to the PrintWriter.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.client.SASOOBAdapterResults;
import com.ralnoro.email.client.report.sas.SASMessageHelper;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailTextResources;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.webapps.BroadcastUtil;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Encapsulates ebtool command for executing SAS code job via the SAS Email Adapter.
*/

public class ebSasCommand implements ebCommandInterface 
{


/**
 * Option order matters: "macros" is checked before the adapter availability test, so the macro
 * library can be fetched even when the adapter is down, while every other branch returns silently
 * with no output when it is unavailable.
 */
public static void doCommand(BulkEmailServer server, Properties p, boolean verbose, PrintWriter out) throws Exception
   {

   // Fetching sems.sas?
   if (p.containsKey("macros"))
      {
      fetchMacroCode(server, p, out);
      return;
      }
      
   // If the server is not listening to SAS jobs, bail.
   boolean available = SASOOBAdapter.isOOBAdapterAvailable(server);
   if (!available) return;
      
   // Fetching a list of SAS jobs?
   if (p.containsKey("list")) 
      {
      Vector list;
      
      list = SASOOBAdapter.getAvailableJobs(server,null);
      // A null list ends the command with no output at all, not even an empty adapter element.
      if (list == null) return;
      
      {
      int i;
      out.println("<adapter>");
      for (i=0; i<list.size(); i++)
         {
         // Each job becomes one sasjob element, and every value passes through ebTool.escape
         // before it is embedded in the XML.
         SASOOBAdapterJob job = (SASOOBAdapterJob)list.get(i);
         out.println("<sasjob>");
         out.println("<name>" + ebTool.escape(job.getJob()) + "</name>");
         out.println("<desc>" + ebTool.escape(job.getJobDesc()) + "</desc>");
         out.println("<path>" + ebTool.escape(job.getJobPath()) + "</path>");
         out.println("<type>" + ebTool.escape(job.getJobType()) + "</type>"); 
         out.println("</sasjob>");
         }
      out.println("</adapter>");
      return;
      }      
      }

   
   // Execute SAS job?
      {
      String jobName = p.getProperty("job", null);
      Vector list;
      SASOOBAdapterJob job = null;
      
      // A missing job name is an error only on this execute path; the list and macros branches
      // never read it.
      if (jobName == null) throw new Exception("Invalid job specified.");
      
      list = SASOOBAdapter.getAvailableJobs(server,"broadcast");
      // Matching ignores case and does not stop at the first hit, so of two jobs whose names
      // differ only in case the later one wins; a null list leaves job null and ends in the
      // does-not-exist exception.
      for (int i=0; list!=null && i<list.size(); i++)
         {
         SASOOBAdapterJob j = (SASOOBAdapterJob)list.get(i);
         if (j.getJob().equalsIgnoreCase(jobName)) { job = j; }
         }
      if (job == null) throw new Exception("Specified adapter job does not exist.");
      
      // o stays null for job types other than broadcast or group and is passed on as null; for
      // groups the path defaults to the root "/".
      Object o = null;
      if (job.getJobType().equalsIgnoreCase("broadcast"))
         o = ebTool.resolveBroadcast(server, p, out);
      if (job.getJobType().equalsIgnoreCase("group"))
         o = server.getBroadcastGroup(p.getProperty("path","/"));

      // Generate the SAS code only, without actually executing it.
      if (p.containsKey("source"))
         {
         // This branch returns before executeAdapterJob, so asking for source never starts the
         // job.
         fetchSourceCode(server,p,job,o,verbose,out);
         return;
         }
         
      // The results supply the log file, the result file and the meta properties that the branches
      // below read.
      SASOOBAdapterResults results = SASOOBAdapter.executeAdapterJob(server,o,job,null);

      // The servlet response travels in the same Properties object as the options; its absence
      // means the command-line version is running.
      HttpServletResponse response = (HttpServletResponse)p.get("HttpServletResponse");
      
      if (response == null)
         {
         out.println("ERROR: Job output can only be displayed in the web version of ebtool.");
         out.println("ERROR: Job log file will be show instead.");
         out.println();
         // Only the log file is streamed to out; the result file is not shown on this path.
         ebTool.streamDump(new FileInputStream(results.getLogFile()), out);
         } 
      else 
         {
         // A SysRC of 9999 means the job produced no result; show the error and log instead.
         
         if (Long.parseLong(results.getMetaProperties().getProperty("SysRC","9999"))==9999)
            {
            // The 9999 default equals the initial return code that fetchSourceCode's generated
            // header passes to %sem_set_meta, so a job that never updates its meta data lands
            // here; a non-numeric SysRC makes parseLong throw NumberFormatException.
            out.println("The following error occurred:\n\n");
            out.println(results.getMetaProperties().getProperty("Message",""));
            out.println();
            out.println("Job log:");
            ebTool.streamDump(new FileInputStream(results.getLogFile()), out);
            } 
         else 
            {
            // Falls back to "text/plain" when the job sets no MimeType.
            response.setContentType(results.getMetaProperties().getProperty("MimeType","text/plain"));
            // The result bytes go straight to the servlet output stream rather than to out, after
            // the content type has been set.
            FileInputStream output = new FileInputStream(results.getResultFile());
            BulkEmailUtils.copyStream(output,response.getOutputStream());
            }
         }
      }
      
   return;
   } 



   
/**
 * Help output is only a blank line.
 */
public static void doCommandHelp(PrintWriter out) 
   {
   out.println();
   }

   
   
   
   
   // Writes the adapter macros together with the generated credential and translation macros.
private static void fetchMacroCode(BulkEmailServer server, Properties p, PrintWriter out) throws Exception
   {
   String sasCode, macroCode, creds;
   
   // AdapterMacrosPath names the macro file on the server; without it the method throws before
   // writing anything, because all text is collected in sasCode and written only at the end.
   Properties config = SASOOBAdapter.getAdapterProperties(server);
   String macroPath = config.getProperty("AdapterMacrosPath");
   if (macroPath==null) throw new Exception("Adapter macros (sems.sas) not found.");
   BulkEmailServerRemoteStream macroStream = server.getServerStream("file:///"+macroPath);
   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(macroStream);            
   macroCode = BulkEmailUtils.getStreamString(adapter,"UTF-8");
   sasCode = "\n";
   
   // The {0}, {1} and {2} placeholders are filled in by server.getGroupReportURL, and any %7B or
   // %7D in its result is turned back into a literal brace.
   creds = "%let sem_server={0};\n";
   creds += "%let sem_user={1};\n";
   creds += "%let sem_password={2};\n";
   creds = server.getGroupReportURL(creds,null);
   creds = creds.replaceAll("\\%7B","{"); 
   creds = creds.replaceAll("\\%7D","}");
   sasCode += creds;
   
   sasCode += "%let sem_url=" + config.getProperty("WebAppURL") + ";\n\n";
   
   // The PreventPropertyMacroExport property can exclude all properties.
   
   Properties plist = server.getServerProperties();
   
   // Unless PreventPropertyMacroExport is "true" (Boolean.valueOf ignores case), the
   // %sem_export_properties call is appended after the macro code, so it follows its definition.
   if (!Boolean.valueOf(plist.getProperty("PreventPropertyMacroExport","false")).booleanValue())
      sasCode += macroCode + "\n\n%sem_export_properties();\n\n";
   else
      sasCode += "\n" + macroCode + "\n";
      
   // Export translations macros if we know the locale
   
   Locale l = Locale.getDefault();
      
   // If reading the request locale fails, the error is printed and the JVM default locale is kept.
   try 
      {
      HttpServletRequest request = (HttpServletRequest)p.get("HttpServletRequest");
      if (request != null) 
         {
         l = BroadcastUtil.getLocale(request);
         }
      } 
      
   catch (Exception e) 
      {
      e.printStackTrace();
      }
     
   // An exception here is printed and the text built so far is kept, so output is still written
   // when translations fail.
   try 
      {
      sasCode += "/* Define macros for translated text. */\n";
      
      Properties strProps = new BulkEmailTextResources(l, SASMessageHelper.class);
      if (strProps != null) 
         {
         sasCode += "\ndata _null_;\n";
         
         // Each text resource key becomes one call symput statement inside a single data _null_
         // step.
         for (Enumeration e = strProps.keys(); e.hasMoreElements();) 
            {
            // Mask characters that are not letters or digits with underbars.
            
            String parm = e.nextElement().toString();
            String value = strProps.getProperty (parm,"");
            StringBuffer massaged = new StringBuffer();
            for(int i=0; i<parm.length(); i++)
               {
               char ch = parm.charAt(i);
               // For example the key "err.job.txt" becomes "err_job_txt".
               if(!Character.isLetterOrDigit(ch))
                  {
                  ch = '_';
                  }
               massaged.append (ch);
               }
            
            String key = massaged.toString();
            // Dots are already underbars here, and the regex dot matches any character, so
            // "err_job_txt" loses "_txt" and becomes "err_job".
            key = key.replaceAll (".txt","");
            // Single quotes are doubled so the value stays inside the quoted SAS literal: it's
            // becomes it''s.
            value = value.replaceAll ("'","''");
            sasCode += "call symput('" + key + "','" + value + "');\n";                     
            }
            
         sasCode += "run;\n";
         }         
      } 
      
   catch (Exception e) 
      {
      e.printStackTrace();
      }  
   
   // write, not println, so no line break is added after the last statement.
   out.write(sasCode);
   
   return;
   }

   
   
   

   // Writes the complete SAS source for a job, including the generated header, without executing it.
private static void fetchSourceCode(BulkEmailServer server, Properties p, SASOOBAdapterJob job, Object o, boolean verbose, PrintWriter out) throws Exception
   {
   String sasCode, creds, macroCode, jobCode;
   BulkEmailBroadcast b = null;
   BulkEmailBroadcastGroup g = null;
      
   // At most one of b and g is set; when o is null or another type, both stay null and no
   // broadcast or group macros are emitted.
   if (o instanceof BulkEmailBroadcast) b = (BulkEmailBroadcast)o;
   if (o instanceof BulkEmailBroadcastGroup) g = (BulkEmailBroadcastGroup)o;
   
   Properties config = SASOOBAdapter.getAdapterProperties(server);
   String macroPath = config.getProperty("AdapterMacrosPath");
   if (macroPath==null) throw new Exception("Adapter macros (sems.sas) not found.");
      
   BulkEmailServerRemoteStream macroStream = server.getServerStream("file:///"+macroPath);
   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(macroStream);            
   macroCode = BulkEmailUtils.getStreamString(adapter,"UTF-8");
   
   // The job's own SAS program is read from its job path in the same way as the macro library.
   BulkEmailServerRemoteStream codeStream = server.getServerStream("file:///"+job.getJobPath());
   adapter = new BulkEmailServerStreamAdapter(codeStream);
   jobCode = BulkEmailUtils.getStreamString(adapter,"UTF-8");
   
   creds = "%let sem_server={0};\n";
   creds += "%let sem_user={1};\n";
   creds += "%let sem_password={2};\n";
   creds = server.getGroupReportURL(creds,null);
   creds = creds.replaceAll("\\%7B","{"); 
   creds = creds.replaceAll("\\%7D","}");

   // Unlike fetchMacroCode, the macro library comes first and the generated header follows it, so
   // all later code can call the macros.
   sasCode = macroCode + "\n";
   sasCode += "/* Generated SEM job header. */\n\n";
   sasCode += creds;
   
   if (b != null)
      {
      sasCode += "%let sem_broadcast_moniker=" + b.getMoniker() + ";\n";
      // Names are wrapped in %nrstr so that percent signs and ampersands in them are not resolved
      // by the SAS macro processor; moniker and type are written without it.
      sasCode += "%let sem_broadcast_name=%nrstr(" + b.getName() + ");\n";
      sasCode += "%let sem_broadcast_type=" + b.getType() + ";\n";

      if (b instanceof BulkEmailDynamicBroadcast)
         {
         try 
            {
            BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;
            
            Vector trackedVars = db.getTrackedVariables();
            // A null list is treated as empty, giving %nrstr() in both macros; for variables a, b
            // and c the two macros get "a b c" and "a,b,c".
            if (trackedVars == null) trackedVars = new Vector();
            sasCode += "%let sem_broadcast_track_vars=%nrstr(";
            for (int i=0; i<trackedVars.size(); i++)
               {
               String v = trackedVars.get(i).toString();
               sasCode += v;
               if (i<(trackedVars.size()-1)) sasCode += " ";
               }
            sasCode += ");\n";
   
            sasCode += "%let sem_broadcast_track_csv=%nrstr(";
            for (int i=0; i<trackedVars.size(); i++)
               {
               String v = trackedVars.get(i).toString();
               sasCode += v;
               if (i<(trackedVars.size()-1)) sasCode += ",";
               }
            sasCode += ");\n";
            } 
            
         catch (Exception e) 
            {
            // A failure while reading tracked variables is printed, and the header is still
            // produced.
            e.printStackTrace();
            }      
         }
      }   
      
   else if (g != null)
      {
      sasCode += "%let sem_group=%nrstr(" + g.getGroupPath() + ");\n";
      sasCode += "%let sem_group_moniker=%nrstr(" + g.getMoniker() + ");\n";
      // URLEncoder turns a path such as /sales team into %2Fsales+team.
      sasCode += "%let sem_group_encoded=%nrstr(" + URLEncoder.encode(g.getGroupPath(),"UTF-8") + ");\n";
      sasCode += "%let sem_group_name=%nrstr(" + g.getName() + ");\n";
      }
      
   sasCode += "%let sem_url=" + config.getProperty("WebAppURL") + ";\n\n";

   Properties plist = server.getServerProperties();
   // Only the call is added here because the macro definitions are already at the top of sasCode.
   if (!Boolean.valueOf(plist.getProperty("PreventPropertyMacroExport","false")).booleanValue())
      sasCode += "%sem_export_properties();\n\n";
      
   // Export translations macros if we know the locale
   
   Locale l = Locale.getDefault();
      
   try 
      {
      HttpServletRequest request = (HttpServletRequest)p.get("HttpServletRequest");
      if (request != null) 
         {
         l = BroadcastUtil.getLocale(request);
         }
      } 
      
   catch (Exception e) 
      {
      e.printStackTrace();
      }
     
   try 
      {
      sasCode += "/* Define macros for translated text. */\n";
      
      Properties strProps = new BulkEmailTextResources(l, SASMessageHelper.class);
      if (strProps != null) 
         {
         sasCode += "\ndata _null_;\n";
         
         for (Enumeration e = strProps.keys(); e.hasMoreElements();) 
            {
            // Mask characters that are not letters or digits with underbars.
            
            String parm = e.nextElement().toString();
            String value = strProps.getProperty (parm,"");
            StringBuffer massaged = new StringBuffer();
            for(int i=0; i<parm.length(); i++)
               {
               char ch = parm.charAt(i);
               if(!Character.isLetterOrDigit(ch))
                  {
                  ch = '_';
                  }
               massaged.append (ch);
               }
            
            String key = massaged.toString();
            key = key.replaceAll (".txt","");
            value = value.replaceAll ("'","''");
            sasCode += "call symput('" + key + "','" + value + "');\n";                     
            }
            
         sasCode += "run;\n";
         }         
      } 
      
   catch (Exception e) 
      {
      e.printStackTrace();
      }  

   sasCode += "\n\n/* Include sem macros  */\n\n";
   // The initial meta values give a text/plain .txt result with return code 9999 and a no-results
   // message, which doCommand treats as a failed run.
   sasCode += "%sem_set_meta(text/plain,.txt,9999,Job initialized and produced no results. \nSee log for details.);\n";
   sasCode += "%sem_init();\n\n";
      
   // The job code runs between %sem_init and %sem_term, after the whole generated header.
   sasCode += "\n\n/* Include the job to execute */\n\n";
   sasCode += jobCode;
      
   sasCode += "\n\n%sem_term();";  
   
   out.println(sasCode);
      
   HttpServletResponse response = (HttpServletResponse)p.get("HttpServletResponse");
   if (response != null)
      {
      // The content type is set only in the web version, where a response object is present.
      response.setContentType("text/plain");
      }
               
   return;
   }

}
