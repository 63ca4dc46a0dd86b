/*
 * Produces a visual response report by fetching responseReport.jsp from the server's web
 * application, passing the server, user, password and broadcast moniker as URL-encoded query
 * parameters. With an out file, the returned HTML is rewritten and then saved: it gains absolute
 * progress links, a script block and image crumb built from an ebtool magic URL, and a UTF-8 meta
 * tag. When mailto is set, the saved file is mailed as a related multipart attachment. A mailto
 * with no out gets a temporary out file, so only runs with neither dump the raw report straight to
 * out.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ebVisualreportCommand implements ebCommandInterface 
{
  public ebVisualreportCommand()
  {
  }
  
  public static void doCommand(BulkEmailServer server,
                               Properties cmdLineArguments,
                               boolean debug,
                               PrintWriter out) throws Exception
  {
    // a connection is being posted to the url so we have to open that connection.
    // then we dump the results to the file specified.
    
    Properties props = ebTool.getProperties();
    // WebAppURL must be set in the server properties; page names are appended to it directly, so
    // it needs to end with a path separator.
    String webapp = server.getServerProperties().getProperty("WebAppURL", null);
    if (webapp == null)
    {
      throw new Exception(EmailServerClientUtils.getProperties().getProperty("WebAppURLNotSet.txt"));
    }
    
    String moniker = cmdLineArguments.getProperty("moniker");
    boolean preview = cmdLineArguments.containsKey("preview");
    boolean excel = cmdLineArguments.containsKey("excel");
    String mailto = cmdLineArguments.getProperty("mailto", null);

    File tempFile = null;
    // The generated temp path is written back into cmdLineArguments, so the caller's properties
    // carry the out key after this call.
    if (mailto != null && !cmdLineArguments.containsKey("out"))
    {
        tempFile = File.createTempFile("bes_visual", ".html");
        tempFile.deleteOnExit();
        cmdLineArguments.setProperty("out", tempFile.getAbsolutePath());        
    }
    
    try
    {
      // Sets the JVM-wide default read timeout to 7,200,000 ms, two hours, so a slow report page
      // is not cut off; the setting stays for the rest of the process.
      System.setProperty("sun.net.client.defaultReadTimeout", Long.toString(7200000));      
    } catch (Exception ex) { ex.printStackTrace(); }
    
    String subject = "";
    
    if (preview)
      subject = cmdLineArguments.getProperty("subject", "Visual Preview Report");
    else
      subject = cmdLineArguments.getProperty("subject", "Visual Report");
    
	  // resolve the broadcast to get its moniker, which is URL encoded below.
    BulkEmailBroadcast b = ebTool.resolveBroadcast(server, cmdLineArguments, out);
    // The moniker argument read above is replaced by the resolved broadcast's moniker, so a
    // broadcast identified by other arguments still supplies one.
    moniker = b.getMoniker();
    
	  String encodedMoniker = URLEncoder.encode(moniker, "UTF-8");
  
	  // Server defaults to localhost, and user and password default to empty strings; each is
	  // URL-encoded before going into the query.
	  String s = cmdLineArguments.getProperty("server", "localhost");
    s = URLEncoder.encode(s, "UTF-8");
	  
    String u = cmdLineArguments.getProperty("user", "");
    u = URLEncoder.encode(u, "UTF-8");

    String p = cmdLineArguments.getProperty("password", "");
    p = URLEncoder.encode(p, "UTF-8");
	  
	  String url = webapp + "responseReport.jsp";
	  url += "?server=" + s;
	  url += "&user=" + u;  
	  url += "&password=" + p;
	  url += "&moniker=" + encodedMoniker;
    
	  // Preview mode requests event allp, otherwise event all.
	  if (preview)    
	    url += "&event=allp";
    else
	    url += "&event=all";

    // The debug line goes to System.out, with the encoded password replaced by asterisks.
    if (debug)
      System.out.println("NOTE: Post url - " + url.replace("&password=" + p, "&password=***"));
    
	  URL c = new URL(url);  
	  InputStream i = c.openStream();
	  
	  if (cmdLineArguments.containsKey("out"))
	  {
	    String file = cmdLineArguments.getProperty("out");
	    FileOutputStream fs = new FileOutputStream(file);
	    OutputStreamWriter w = new OutputStreamWriter(new PrintStream(fs), "UTF-8");
      try {
      String html = BulkEmailUtils.getStreamString(i, "UTF-8");
      // The lookbehind rewrites only linkProgress.jsp references not already preceded by a slash,
      // turning a relative link into webapp plus linkProgress.jsp.
      html = html.replaceAll("(?<!/)linkProgress.jsp", webapp + "linkProgress.jsp");
	    
      // Unless excel is set, the first marker comment becomes an opening comment delimiter and the
      // second a closing one, hiding whatever lies between them; in excel mode that section stays
      // visible.
      if (!excel)
      {
        html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E12438722457A9E -->", "<!--");
        html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E12438708202508 -->", "-->");
      }
      
	    // The crumb URL carries the same encoded server, user and password as the report request.
	    String magicCrumb = webapp + "ebtool?action=magic";
	    magicCrumb += "&server=" + s;
	    magicCrumb += "&user=" + u;  
	    magicCrumb += "&password=" + p;
      
      String t = props.getProperty("GroupInit.html.txt");
      // The GroupInit.html.txt template gets the crumb URL in place of {0} and is spliced in at
      // its marker comment.
      t = t.replaceAll("\\{0\\}", magicCrumb);
      html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E1243871430A71F -->", t);

      // Only an exact lowercase <body> tag gains the init handler; the closing marker is then
      // replaced by the crumb image plus the closing body and HTML tags.
      html = html.replaceAll("<body>", "<body onload=\"init()\">");
	    html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E1243871CDE6AEA -->", "<img src=\"" + magicCrumb + "\"/></body></HTML>");
	    // The charset meta tag is prepended ahead of everything, so the saved file declares UTF-8
	    // to match the writer.
	    html = "<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + html;
      
	    w.write(html);
      } finally {
	    w.close();	    
	    fs.close();
      }
      
      // should we send email?
      if (mailto != null)
      {
          BulkEmailServerConfig cfg = server.getConfigObject();
          Session mailSession = BulkEmailUtils.getPreviewSession(cfg);
          
          // The sender address comes from the EmailFrom.txt template filled with the local OS user
          // name, and its personal name is re-set with UTF-8 encoding.
          String fa = EmailServerClientUtils.formatMessage("EmailFrom.txt", System.getProperty("user.name"));
          
          InternetAddress from = new InternetAddress(fa);
          MimeMessage message = new MimeMessage(mailSession);
          from.setPersonal(from.getPersonal(), "UTF-8");
          message.setFrom(from);
          
          // mailto is a comma-separated list; each entry becomes its own To recipient, and one
          // malformed entry makes InternetAddress throw before anything is sent.
          String[] tos = mailto.split(",");
          for (int j = 0; j < tos.length; j++)
          {
            InternetAddress to = new InternetAddress(tos[j]);
            message.addRecipient(Message.RecipientType.TO, to);            
          }
          message.setSubject(subject, "UTF-8");
          
          // A related multipart holds an empty text part followed by the saved report file,
          // attached under the name report.html.
          MimeMultipart mp = new MimeMultipart();
          mp.setSubType("related");
          MimeBodyPart mbp1 = new MimeBodyPart();
          mbp1.setText("");
    
		      MimeBodyPart mbp = new MimeBodyPart();
		      FileDataSource fds = new FileDataSource(file);
		      mbp.setDataHandler(new DataHandler(fds));
		      mbp.setFileName("report.html");
		      
          mp.addBodyPart(mbp1);    
		      mp.addBodyPart(mbp);
            
          message.setContent(mp);
          
          SMTPTransport.send(message);
          // The temp file is deleted right after a successful send; if sending throws,
          // deleteOnExit still removes it later.
          if (tempFile != null) tempFile.delete();
      }
	  }
	  else
	  {
	    // dump the stream.
  	  ebTool.streamDump(i, out);
	  }
  }
  
  public static void doCommandHelp(PrintWriter out) 
  {
    out.println();
    Properties props = ebTool.getProperties();
    out.println(props.getProperty("VisualreportUsage.txt"));
  }
}
