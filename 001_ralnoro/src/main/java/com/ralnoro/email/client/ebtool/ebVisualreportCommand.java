/*
 * Builds a report URL from the server's WebAppURL, the resolved broadcast's moniker and the
 * server, user and password arguments, downloads the page, and either copies it unchanged to the
 * writer or rewrites it and saves it to a file. When mailto is given without out, a temp file path
 * is stored back into cmdLineArguments as out, which routes the run into the file branch so the
 * rewritten page can be attached to a mail. The file must be fully written and closed before the
 * mail is built, since the attachment reads it from disk.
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

/**
 * Implements the "ebtool visualreport" command. E.g.:<br>
 * <br>
 * ebtool visualreport -moniker 9d9c21780c3d235eb0da57510c22627d -mailto foo@example.com -excel<br>
 * <br>
 * Generates visual report and emails it to the specified user in HTML format. If "excel" option is specified, the excel
 * specific html is kept in the report.<br>
 * <br>
 * ebtool visualreport -moniker 9d9c21780c3d235eb0da57510c22627d -excel<br>
 * <br>
 * Displays visual report in HTML format to standard out.<br>
 * <br> 
 */
public class ebVisualreportCommand implements ebCommandInterface {

    /**
     * Throws before any network or file work if WebAppURL is unset; the moniker argument read
     * below is later replaced by the one from the resolved broadcast.
     */
    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
        Properties props = ebTool.getProperties();
        
        String webapp = server.getServerProperties().getProperty("WebAppURL", null);
        if(webapp == null) {
            throw new Exception("WebAppURL server property has not been set.");
        }

        String moniker         = cmdLineArguments.getProperty("moniker");
        boolean preview        = cmdLineArguments.containsKey("preview");
        boolean excel          = cmdLineArguments.containsKey("excel");
        String  mailto         = cmdLineArguments.getProperty("mailto", null);

        File tempFile = null;
        // Only when mailing without an explicit out; the temp path written into cmdLineArguments
        // is what sends the report into the file branch, and deleteOnExit covers runs that stop
        // before the delete after sending.
        if(mailto != null && !cmdLineArguments.containsKey("out")) {
            tempFile = File.createTempFile("bes_visual", ".html");
            tempFile.deleteOnExit();
            cmdLineArguments.setProperty("out", tempFile.getAbsolutePath());
        }

        // Set default read timeout to avoid a timeout exception for large reports
        try {
            // Two hours in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000. The property is
            // process-wide, and a failure here is only printed so the command carries on.
            System.setProperty("sun.net.client.defaultReadTimeout", Long.toString(1000 * 60 * 60 * 2));
        } catch(Exception e) {
            e.printStackTrace();
        }

        String subject = "";
        if (preview) {
            subject        = cmdLineArguments.getProperty("subject", "Visual Preview Report");
        }
        else {
            subject        = cmdLineArguments.getProperty("subject", "Visual Report");
        }

        // The broadcast's own moniker, not the raw argument, is what goes into the URL.
        BulkEmailBroadcast broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);
        moniker = broadcast.getMoniker();
        
        // Encode parameters
        moniker = URLEncoder.encode(moniker, "UTF-8");
        // Each value is URL-encoded as UTF-8 so characters such as & or spaces cannot break the
        // query; server defaults to localhost, user and password to empty.
        String encodedServer = cmdLineArguments.getProperty("server", "localhost");
        encodedServer = URLEncoder.encode(encodedServer, "UTF-8");
        String encodedUser = cmdLineArguments.getProperty("user", "");
        encodedUser = URLEncoder.encode(encodedUser, "UTF-8");
        String encodedPassword = cmdLineArguments.getProperty("password", "");
        encodedPassword = URLEncoder.encode(encodedPassword, "UTF-8");
        

        // Create url
        String url = webapp+"responseReport.jsp";
        url += "?server="+encodedServer;
        url += "&user="+encodedUser;
        url += "&password="+encodedPassword;
        url += "&moniker="+moniker;
        // Preview requests event allp and other runs event all, matching the subject default
        // chosen above.
        if(preview) {
            url += "&event=allp";
        }
        else {
            url += "&event=all";
        }

        if(debug) {
            // Mask the password in the logged url
            System.out.println("NOTE: Post url - "+url.replace("&password="+encodedPassword, "&password=****"));
        }

        // Get report
        URL reportUrl = new URL(url);
        // The connection opens here for both branches; the stream is read fully in the file branch
        // or handed to streamDump otherwise.
        InputStream inputStream = reportUrl.openStream();
             
        // Check output dest
        if(cmdLineArguments.containsKey("out")) {
            // Write to file
            String outFile = cmdLineArguments.getProperty("out");
            FileOutputStream fileStream = new FileOutputStream(outFile);
            OutputStreamWriter writer = new OutputStreamWriter(new PrintStream(fileStream), "UTF-8");
            try {
            String html = BulkEmailUtils.getStreamString(inputStream, "UTF-8");
            
            // Substitute in web app addr
            html = html.replaceAll("(?<!/)linkProgress.jsp", webapp+"linkProgress.jsp");

            // Strip out excel specific html
            if(!excel) {
                // Without excel these two markers become an opening and a closing HTML comment,
                // hiding the markup between them.
                html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E12438722457A9E -->", "<!--");
                html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E12438708202508 -->", "-->");
            }

            // Inject javascript to wakeup broadcast
            String magicCrumb = webapp+"ebtool?action=magic";
            magicCrumb += "&server="+encodedServer;
            magicCrumb += "&user="+encodedUser;
            magicCrumb += "&password="+encodedPassword;
            String groupInitHtml = props.getProperty("GroupInit.html.txt");
            // Every {0} placeholder in the GroupInit.html.txt template receives the magic URL,
            // which carries the same encoded credentials as the report URL.
            groupInitHtml = groupInitHtml.replaceAll("\\{0\\}", magicCrumb);
            html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E1243871430A71F -->", groupInitHtml);

            // Each body tag gains an onload call to init().
            html = html.replaceAll("<body>", "<body onload=\"init()\">");
            // This marker becomes an image pointing at the magic URL plus the closing body and
            // HTML tags.
            html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E1243871CDE6AEA -->", "<img src=\""+magicCrumb+"\"/></body></HTML>");

            // Write with UTF-8 encoding info lost on conversion to stream
            html = "<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + html;
            writer.write(html);
            } finally {
            // Closing in finally flushes the file before the mail reads it, even when the rewrite
            // throws.
            writer.close();
            fileStream.close();
            }

            if(mailto != null) {
                // Send via email
                BulkEmailServerConfig config = server.getConfigObject();
                Session session = BulkEmailUtils.getPreviewSession(config);
                String fromText = EmailServerClientUtils.formatMessage("EmailFrom.txt", System.getProperty("user.name"));
                InternetAddress from = new InternetAddress(fromText);
                MimeMessage message = new MimeMessage(session);
                // Re-setting the display name with UTF-8 lets a non-ASCII name be encoded in the
                // From header.
                from.setPersonal(from.getPersonal(),"UTF-8");
                message.setFrom(from);

                // Recipients are comma-separated and each token is parsed on its own, so one
                // malformed address throws before anything is sent.
                String[] tokens = mailto.split(",");
                for (int i=0; i<tokens.length; i++)
                {
                    InternetAddress to = new InternetAddress(tokens[i]);
                    message.addRecipient(Message.RecipientType.TO, to);
                }
                
                message.setSubject(subject,"UTF-8");

                MimeMultipart messageContent = new MimeMultipart();
                // A related multipart holding an empty text part first, then the saved report
                // attached as report.html.
                messageContent.setSubType("related");

                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText("");
                
                MimeBodyPart htmlPart = new MimeBodyPart();
                FileDataSource fileDataSource = new FileDataSource(outFile);
                htmlPart.setDataHandler(new DataHandler(fileDataSource));
                htmlPart.setFileName("report.html");
                
                messageContent.addBodyPart(textPart);
                messageContent.addBodyPart(htmlPart);

                message.setContent(messageContent);

                SMTPTransport.send(message);
                // The temp file is removed only after send returns; an explicit out file is never
                // deleted here.
                if(tempFile != null) tempFile.delete();
            }
            
        }
        else {
            // Write to out
            ebTool.streamDump(inputStream, out);
        }
    }

    /**
     * Prints a blank line and then the usage text from the tool's properties.
     */
    public static void doCommandHelp(PrintWriter out) {
        out.println();
        Properties props = ebTool.getProperties();
        out.println(props.getProperty("VisualreportUsage.txt"));
    }
}
