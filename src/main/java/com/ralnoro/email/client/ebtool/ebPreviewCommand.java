/*
 * Implements the preview command of the ebtool client. It checks the broadcast and preview-address
 * arguments, resolves the broadcast through ebTool and applies any JDBC provider, table and
 * response-table overrides from the command line. It then takes one of four paths. With -inxml,
 * the arguments are written as XML to a temporary file and streamed to the server. With -client,
 * dynamic and multichannel broadcasts are rendered locally by doClientPreview, and static ones are
 * built into MIME messages by doStaticClientPreview. Otherwise the server previews either the
 * stored broadcast by moniker or the modified broadcast object.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.send.ClientPreviewOutputStream;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
 * This command previews a broadcast.
 */

public class ebPreviewCommand implements ebCommandInterface 
{
    /**
     * Reports every outcome on out rather than to the caller. Missing arguments and validation
     * failures print a message and return, and any exception thrown in the body is caught at the
     * end and printed. With -xml, each error message is wrapped in error tags.
     */
    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception
    {
        try {
            // Holds the message texts that the error and usage output look up by key, such as
            // "BadExecute1.txt".
            Properties props = ebTool.getProperties();
            
            BulkEmailBroadcast broadcast = null;

            // Each argument defaults to null when absent, and the later checks treat null as "not
            // given on the command line".
            String name = cmdLineArguments.getProperty("broadcast", null);
            String moniker = cmdLineArguments.getProperty("moniker", null);
            String paddr = cmdLineArguments.getProperty("paddr", null);
            String table = cmdLineArguments.getProperty("table", null);

            String uri = cmdLineArguments.getProperty("jdbc_uri", null);
            String driver = cmdLineArguments.getProperty("jdbc_driver", null);
            String userid = cmdLineArguments.getProperty("jdbc_userid", null);
            String password = cmdLineArguments.getProperty("jdbc_password", null);

            String rtable = cmdLineArguments.getProperty("rtable", null);
            String rtablebase = cmdLineArguments.getProperty("rtablebase", null);
            
            
            // Whether the entire broadcast definition is sent as XML instead of just the broadcast name or moniker

            boolean inxml = cmdLineArguments.containsKey("inxml");
       
            // Decides at the end of the method whether the server previews the stored broadcast by
            // its moniker or the in-memory broadcast object that carries the replaced table.
            boolean override = false;
            
            // If the table argument is given, the modified broadcast object is previewed
            // instead of the stored broadcast identified by its moniker

            if ( table != null ) {
                override = true;
            }

            // A broadcast name or a moniker must be present before the broadcast can be resolved.
            if ( name == null && moniker == null ) {
                
                if ( cmdLineArguments.containsKey("xml") ) {
                    out.println("<error>");
                }        
                out.println(props.getProperty("BadExecute1.txt"));
                out.println(props.getProperty("BadExecute2.txt"));
                if ( cmdLineArguments.containsKey("xml") ) {
                    out.println("</error>");
                }        
                return;
            
            }
       
            // The preview addresses are required on every path, because each preview is sent to
            // them.
            if ( paddr == null ) {
                
                if ( cmdLineArguments.containsKey("xml") ) {
                    out.println("<error>");
                }        
                out.println(props.getProperty("BadPreview1.txt"));
                out.println(props.getProperty("BadPreview2.txt"));
                if ( cmdLineArguments.containsKey("xml") ) {
                    out.println("</error>");
                }        
                return;

            }
            
            // Resolve the broadcast only after the required arguments have been checked.
            
            broadcast = ebTool.resolveBroadcast(server,cmdLineArguments,out);
          
            // An empty URI or driver string is ignored, so it cannot blank the stored value. The
            // user id and password, by contrast, are applied even when empty.
            if ( uri != null && !uri.equalsIgnoreCase("") ) {
                broadcast.setProviderURI(uri);
            }
            if ( driver != null && !driver.equalsIgnoreCase("") ) {
                broadcast.setProviderDriver(driver);
            }
            if ( userid != null ) {
                broadcast.setProviderUserId(userid);
            }
            if ( password != null ) {
                broadcast.setProviderPassword(password);
            }
            if ( table != null ) {
                broadcast.setTable(table);
            }

            // Reads the values back so the checks below use the merged result: the command-line
            // value where one was given, otherwise the value stored on the broadcast.
            uri = broadcast.getProviderURI();
            password = broadcast.getProviderPassword();
            driver = broadcast.getProviderDriver();
            userid = broadcast.getProviderUserId();
            table = broadcast.getTable();
    
            // The response-table arguments only affect dynamic broadcasts. rtablebase is applied
            // second, so it wins when both are given. For example, rtablebase "resp" gives "resp_"
            // followed by the current time in milliseconds.
            if ( rtable != null && broadcast instanceof BulkEmailDynamicBroadcast ) {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                db.setResponseTable(rtable);
            }
    
            if ( rtablebase != null && broadcast instanceof BulkEmailDynamicBroadcast ) {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                db.setResponseTable(rtablebase+"_"+System.currentTimeMillis());
            }
            
            BulkEmailDataProvider provider = null;
            // The constructor result is never null, so the validation block below runs exactly
            // when neither -inxml nor -client is given.
            provider = new BulkEmailDataProviderImpl(driver,uri,userid,password);

            if ( provider != null && !inxml && !cmdLineArguments.containsKey("client") ) {
            
                // A missing or empty table name is reported with BadExecute5 before any connection
                // is opened.
                if ( table != null && !table.equalsIgnoreCase("") ) {
                                  
                    Vector columns = null;
            
                    Connection m_connection = null;
                    
                    try {
                    	// A failure to connect prints BadExecute3, filled in with the URI, driver
                    	// and user id, and ends the command.
                    	m_connection = JDBCUtils.getDataConnection(driver,uri,userid,password,null);
                    }
                    catch (Exception exception) {
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("<error>");
                        }        
                        String msg = ebTool.formatMessage("BadExecute3.txt",uri,driver,userid);
                        out.println(msg);
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("</error>");
                        }        
                        return;
                    }
            
                    try {
                        // A failure to list the columns prints BadExecute6. The finally block
                        // closes the connection on both the success path and the failure path.
                        columns = JDBCUtils.getTableColumns(m_connection, table, true);
                    }
                    catch (Exception re) {
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("<error>");
                        }        
                        String msg = ebTool.formatMessage("BadExecute6.txt",table);
                        out.println(msg);
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("</error>");
                        }        
                        return;
                    }
            
                    finally {
                        if (m_connection != null) {
                            m_connection.close();
                        }
                    }
                    if (columns == null) {
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("<error>");
                        }        
                        String msg = ebTool.formatMessage("BadExecute4.txt",table);
                        out.println(msg);
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("</error>");
                        }        
                        return;
                    }
            
                    // The broadcast's address variable must name a column of the table, compared
                    // without regard to case. For example, the address variable "EMAIL" matches a
                    // column named "email".
                    boolean found = false;
                    for (int j = 0; j < columns.size(); j++) {
                        if (((String)columns.get(j)).equalsIgnoreCase(broadcast.getAddrVar())) {
                            found = true;
                            break;
                        }
                    }
                    if ( !found ) {
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("<error>");
                        }        
                        String msg = ebTool.formatMessage("BadAddress.txt",broadcast.getAddrVar(),table);
                        out.println(msg);
                        if ( cmdLineArguments.containsKey("xml") ) {
                            out.println("</error>");
                        }        
                        return;
                    }
            
                    if (m_connection != null) {
                        m_connection.close();
                    }

                    broadcast.setTable(table);
                }
                else {
                    if ( cmdLineArguments.containsKey("xml") ) {
                        out.println("<error>");
                    }        
                    String msg = props.getProperty("BadExecute5.txt");
                    out.println(msg);
                    if ( cmdLineArguments.containsKey("xml") ) {
                        out.println("</error>");
                    }        
                    return;
                }
            }

            // If we are sending the entire broadcast definition info in XML (i.e. -inxml)
            // then create the XML and save it to a temporary file so that we can hand it off
            // to the preview code to process.
            
            if ( inxml ) {
                                
                // For SMS broadcasts, a bare phone number is stripped and joined to the
                // broadcast's SMS gateway to form an SMTP address. A value that already contains
                // '@' is left as it is. The rewrite only affects this -inxml path.
                if (broadcast.getType() == BulkEmailConstants.SMS) {
                    BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast)broadcast;       
    
                    // Construct SMTP address for this phone number

                    if (paddr.trim().indexOf("@") == -1) { 
                        String number = BulkEmailUtils.stripPhoneNumber(paddr.trim());
                        paddr = number + "@" + sb.getSMSGateway();
                    }
                }
             
                // The arguments are serialized as UTF-8 XML into a temporary file. xout.close()
                // flushes the content so the file can be reread below.
                File f = File.createTempFile("bes_temp", ".xml");
                FileOutputStream fs = new FileOutputStream(f);
                PrintWriter xout = new PrintWriter(new OutputStreamWriter(fs, "UTF-8"));
                xout.println("<?xml version=\"1.0\"?>");
                ebTool.getPropertiesXML(xout, cmdLineArguments);
                xout.close();
            
                // In debug mode, the generated XML is echoed to the output before it is sent.
                if (debug) {
                    FileInputStream is = new FileInputStream(f);
                    out.println(BulkEmailUtils.getStreamString(is));
                }

                // The finally block closes the stream and deletes the temporary file even when the
                // server call throws.
                FileInputStream fis = new FileInputStream(f);
                try {
                    BulkEmailServerRemoteStreamImpl rstream = new BulkEmailServerRemoteStreamImpl(fis);
                    server.previewEmailBroadcast(broadcast.getMoniker(),paddr,rstream);
                }
                finally {
                    fis.close();
                    f.delete();
                }
            }
            else if ( cmdLineArguments.containsKey("client") && 
                      ((broadcast.getType() == BulkEmailConstants.DYNAMIC) || 
                       (broadcast.getType() == BulkEmailConstants.STATIC) ||
                       (broadcast.getType() == BulkEmailConstants.MULTICHANNEL)) ) {
                
                // For dynamic broadcasts, we use the style sheet associated with that broadcast.
                // For static broadcasts, the message parts are sent directly.
    
                if ( (broadcast.getType() == BulkEmailConstants.DYNAMIC) || 
                	 (broadcast.getType() == BulkEmailConstants.MULTICHANNEL)) {
                	// Fetches the broadcast's stylesheet template from the server and copies it to
                	// a local temporary file, which is then opened for the transformer.
                	BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                    BulkEmailServerRemoteStream rstream = server.getServerStream(db.getTemplate());
                    
                    File xslFile = EmailServerClientUtils.createTemporaryFile(rstream);
                    FileInputStream xslStream = new FileInputStream(xslFile);
                    try {
                    
                    InputStream dataStream = null;
                    
                    // A table with no rows is turned into an exception, so it falls into the same
                    // fallback as a failure to build the preview XML from row data.
                    long size = JDBCUtils.getTableSize(db.getProviderDriver(),
                                                       db.getProviderURI(),
                                                       db.getProviderUserId(),
                                                       db.getProviderPassword(),
                                                       db.getTable(), null);
                    try {
                        if ( size < 1 ) {
                            throw new Exception("No data");
                        }
                        dataStream = BulkEmailUtils.getPreviewXMLStream(db,1);
                    }
                    catch (Exception e) {
                        // The fallback builds one MERGEDATA record with an empty element and an
                        // empty "_URL" element for each broadcast variable. For example, the
                        // variable Name yields <Name></Name> and <Name_URL></Name_URL>, so the
                        // stylesheet still runs, with blank values.
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        Writer writer = new OutputStreamWriter(outStream, "UTF-8");
                        writer.write("<?xml version=\"1.0\"?>\n");
                        writer.write("<TABLE>\n");
                        writer.write("<MERGEDATA>\n");
                        for (int i = 0; i < broadcast.getBroadcastVariables().size(); i++)
                        {           
                        	writer.write("<" + broadcast.getBroadcastVariables().get(i) + ">");
                        	writer.write("");
                        	writer.write("</" + broadcast.getBroadcastVariables().get(i) + ">\n");
        
                        	writer.write("<" + broadcast.getBroadcastVariables().get(i) + "_URL>");
                        	writer.write("");
                        	writer.write("</" + broadcast.getBroadcastVariables().get(i) + "_URL>\n");
                        }
                        writer.write("</MERGEDATA>\n");            
                        writer.write("</TABLE>\n");
                        writer.close();
                        dataStream = new ByteArrayInputStream(outStream.toByteArray());
                    }
        
                    BulkEmailServerConfig c = server.getConfigObject();
                    
                    String[] aary = null;
                    // The semicolon separator takes precedence over the comma. For example,
                    // "a;b,c" splits into the two entries "a" and "b,c".
                    if ( paddr.indexOf(";") != -1 ) {
                        aary = paddr.split(";");

                    }
                    else {
                        aary = paddr.split(",");
                    }
                    
                    Vector av = new Vector();
                    for (int i = 0; i < aary.length; i++) {
                        av.add(aary[i]);
                    }

                    // Builds the format bitmask from the flags: text 1, html 2, aol 4, multipart 8
                    // and mobile 0x10. For example, -html together with -multipart gives 10.
                    long formats = 0;
                    if ( cmdLineArguments.containsKey("text") ) {
                        formats |= 1L;
                    }
                    if ( cmdLineArguments.containsKey("aol") ) {
                        formats |= 4L;
                    }
                    if ( cmdLineArguments.containsKey("html") ) {
                        formats |= 2L;
                    }
                    if ( cmdLineArguments.containsKey("multipart") ) {
                        formats |= 8L;
                    }
                    if ( cmdLineArguments.containsKey("mobile") ) {
                        formats |= 0x10L;
                    }
                    
                    // Default to text and html
                    if (formats == 0) {
                        formats = 3L;
                    }

                    // The current preview version goes to the output stream. doClientPreview
                    // stores the version plus one only after an error-free run.
                    int previewVersion = broadcast.getPreviewVersion();
     
                    doClientPreview(server, c, broadcast, xslStream, dataStream, av, formats, previewVersion);
                        
                    dataStream.close();
                    }
                    finally {
                        // The local copy of the stylesheet is removed whether or not the preview
                        // succeeds.
                        xslStream.close();
                        xslFile.delete();
                    }
                }
                else {
                    // Static broadcasts are previewed from their stored message parts, so no
                    // stylesheet or table data is involved.
                    doStaticClientPreview(server, broadcast, cmdLineArguments);
                }
            }
            else if ( !override ) {
                // When no table override was given, the server previews the stored broadcast by
                // its moniker. Otherwise the modified object is sent so that the replaced table is
                // used.
                server.previewEmailBroadcast(broadcast.getMoniker(),paddr);
            }
            else {
                server.previewEmailBroadcast(broadcast,paddr);
            }
            
            // Reached only when none of the paths above returned early or threw.
            if (cmdLineArguments.containsKey("xml")) {
                out.println("<success/>");
            }
            out.println(ebTool.formatMessage("PreviewComplete.txt",broadcast.getName()));
        }
        catch (Exception e) {
            if ( cmdLineArguments.containsKey("xml") ) {
                out.println("<error>");
            }        
            
            // A message that already starts with "ERROR:" is printed as it is, and any other
            // message goes through ebTool.postError. An exception with a null message prints
            // nothing apart from the tags and, in debug mode, the stack trace.
            String msg = e.getMessage();
            if ( msg != null ) {
                if ( !msg.startsWith("ERROR:") ) {
                    ebTool.postError(out,msg);
                }
                else {
                    out.println(msg);
                }
            }
            
            if ( debug ) {
                e.printStackTrace(out);
            }
            if ( cmdLineArguments.containsKey("xml") ) {
                out.println("</error>");
            }        
        }
    }

    /**
     * Print out the command line usage for the preview command.
     * @param   out  a print writer to print the help to
     */
    public static void doCommandHelp(PrintWriter out) 
    {
        // Prints a blank line and then the usage text stored under PreviewUsage.txt.
        out.println();
        Properties props = ebTool.getProperties();
        out.println(props.getProperty("PreviewUsage.txt"));
    }

    /**
     * Builds JavaMail messages from a static broadcast's text, html and aol parts, fetched from
     * the server, and sends them to every preview address. Throws if the broadcast is not static
     * or paddr is missing.
     */
    public static void doStaticClientPreview(BulkEmailServer server, BulkEmailBroadcast b, Properties cmdLineArguments) throws Exception 
    {

        // Maps text/x-aol to the plain-text content handler in the default command map, so
        // JavaMail can write parts of that type. The registration must happen before any message
        // is built.
        MailcapCommandMap mailcap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mailcap.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
        MailcapCommandMap.setDefaultCommandMap(mailcap);

        if (b.getType() != BulkEmailConstants.STATIC) {
            throw new Exception("Static broadcast expected");
        }

        String paddr = cmdLineArguments.getProperty("paddr", null);
        if (paddr == null) {
            throw new Exception("No preview addresses specified.");
        }

        BulkEmailServerConfig c = server.getConfigObject();
        
        String[] aary = null;
        if ( paddr.indexOf(";") != -1 ) {
            aary = paddr.split(";");

        }
        else {
            aary = paddr.split(",");
        }            
        
        Vector av = new Vector();
        for (int i = 0; i < aary.length; i++) {
            av.add(aary[i]);
        }
    
        // Reads the same flags as the client path, except that mobile is not read here. With no
        // flags, the mask defaults to 3, which is text plus html.
        long formats = 0;
        if ( cmdLineArguments.containsKey("text") ) {
            formats |= 1L;
        }
        if ( cmdLineArguments.containsKey("aol") ) {
            formats |= 4L;
        }
        if ( cmdLineArguments.containsKey("html") ) {
            formats |= 2L;
        }
        if ( cmdLineArguments.containsKey("multipart") ) {
            formats |= 8L;
        }

        // Default to text and html
        if (formats == 0) {
            formats = 3L;
        }
   
        // Each part is fetched only when its URL is non-empty and is decoded with that part's own
        // encoding. A part left null is skipped when the messages are built.
        String text = null;
        String url = b.getTextPart();
        if ( url != null && url.length() > 0 ) {
            BulkEmailServerRemoteStream rstream = server.getServerStream(url);
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);
            text = BulkEmailUtils.getStreamString(adapter,b.getTextEncoding());
        }
             
        String html = null;
        url = b.getHtmlPart();
        if ( url != null && url.length() > 0 ) {
            BulkEmailServerRemoteStream rstream = server.getServerStream(url);       
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);
            html = BulkEmailUtils.getStreamString(adapter,b.getHtmlEncoding());
        }
          
        String aol = null;
        url = b.getAolPart();        
        if ( url != null && url.length() > 0 ) {
            BulkEmailServerRemoteStream rstream = server.getServerStream(url);       
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);
            aol = BulkEmailUtils.getStreamString(adapter,b.getAolEncoding());
        }
        
        // Every part is written out as UTF-8, whatever encoding the source used.
        String charset = "UTF-8";
        Session s = BulkEmailUtils.getPreviewSession(c);
        
        InternetAddress dest = null;

        InternetAddress from = new InternetAddress(b.getFrom());
        // Setting the personal name again with an explicit charset lets a non-ASCII display name
        // be encoded in the header.
        from.setPersonal(from.getPersonal(),charset);
        InternetAddress replyto = null;
            
        MimeMessage msg = new MimeMessage(s);
        msg.setFrom(from);
        msg.setSubject(b.getSubject(),charset);
        // The system property sem.preview_id_prefix defaults to true. When it is true, the subject
        // is replaced by a prefixed form taken from message templates, and each single-format send
        // below swaps in its own prefix.
        boolean doPrefix = Boolean.valueOf(System.getProperty("sem.preview_id_prefix","true"));

        if ( doPrefix ) {
            msg.setSubject(BulkEmailUtils.formatMessage("StaticPreviewPrefix.txt",b.getSubject()));
        }
        
        if ( b.getReplyTo() != null && b.getReplyTo().trim().length() > 0 ) {
            replyto = new InternetAddress(b.getReplyTo());
            Address[] replyToArray = new Address[1];;
            replyToArray[0] = replyto;
            // The reply-to address is given the From address's personal name, not a name of its
            // own.
            replyto.setPersonal(from.getPersonal(),charset);
            msg.setReplyTo(replyToArray);
        }

        // All preview addresses are added as TO recipients of the one message, so every send below
        // goes to all of them.
        for (int i = 0; i < av.size(); i++) {
            dest = new InternetAddress(av.get(i).toString());
            msg.addRecipient(Message.RecipientType.TO,dest);
        }
    
        int partCount = 0;
        if ( text != null ) {
            partCount++;
        }
        if ( html != null ) {
            partCount++;
        }
        if ( aol != null ) {
            partCount++;
        }

        // The multipart message is sent only when more than one part exists and the multipart flag
        // is set. The single-format sends still follow. For example, a mask of 11 with text and
        // html parts sends three messages: the alternative one, a text-only one and an html-only
        // one.
        if ( partCount > 1 && ((formats & 8L) != 0) ) {
            MimeMultipart multi = new MimeMultipart();
            multi.setSubType("alternative");
            if ( text != null ) {
                MimeBodyPart plain = new MimeBodyPart();
                plain.setContent(text,"text/plain; charset=" + charset);
                multi.addBodyPart(plain);
            }
            if ( html != null ) {
                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setContent(html,"text/html; charset=" + charset);
                multi.addBodyPart(htmlPart);
            }
            if ( aol != null ) {
                MimeBodyPart aolPart = new MimeBodyPart();
                aolPart.setContent(aol,"text/x-aol; charset=" + charset);
                multi.addBodyPart(aolPart);
            }
            msg.setContent(multi);
            // Sends through the session attached to the message, which is the preview session
            // built from the server configuration.
            SMTPTransport.send(msg);
        }
        
        // If we have a text part, then send it as long as the
        // text format was requested

        if ( text != null && ((formats & 1L) != 0) ) {
            if ( doPrefix ) {
                msg.setSubject(BulkEmailUtils.formatMessage("StaticTextPreviewPrefix.txt",b.getSubject()));
            }
            // The same message object is reused, and setContent replaces the previous body before
            // each send.
            msg.setContent(text,"text/plain; charset=" + charset);
            SMTPTransport.send(msg);
        }

        // If we have an html part, then send it as long as the
        // html format was requested

        if ( html != null && ((formats & 2L) != 0) ) {
            // The html-only send overwrites both the subject prefix and the body that the text
            // send left on the message.
            if ( doPrefix ) {
                msg.setSubject(BulkEmailUtils.formatMessage("StaticHtmlPreviewPrefix.txt",b.getSubject()));
            }
            msg.setContent(html,"text/html; charset=" + charset);
            SMTPTransport.send(msg);
        }

        // If we have an aol part, then send it as long as the
        // aol format was requested

        if ( aol != null && ((formats & 4L) != 0) ) {
            // The aol part needs both the fetched content and bit 4 of the mask, and it uses the
            // text/x-aol type registered at the start of the method.
            if ( doPrefix ) {
                msg.setSubject(BulkEmailUtils.formatMessage("StaticAolPreviewPrefix.txt",b.getSubject()));
            }
            msg.setContent(aol,"text/x-aol; charset=" + charset);
            SMTPTransport.send(msg);
        }
    }

    /**
     * Compiles the stylesheet, feeds it the link bases and identifiers from the server
     * configuration and the broadcast, and transforms the merge data into a
     * ClientPreviewOutputStream that builds and sends the previews. After the stream closes with
     * no error, the preview version is incremented and stored on the server.
     */
    public static void doClientPreview(BulkEmailServer server, BulkEmailServerConfig c, BulkEmailBroadcast b, 
                                       InputStream xslStream, InputStream dataStream,
                                       Vector previewList, long formats, int version) throws Exception 
    {
        Transformer t = null;        
        // The cast requires a dynamic broadcast. The only caller in this class passes dynamic or
        // multichannel broadcasts.
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;
        
        TransformerFactory tFactory = TransformerFactory.newInstance();
        t = tFactory.newTransformer(new StreamSource(xslStream));
        
        // Each link base from the configuration gets a suffix. For example, the crumb HREF plus
        // "mp" becomes mcrumblet, and the crumb HREF plus "p" becomes crumblet.
        t.setParameter("mcrumblet", c.getCrumbHREF() + "mp");
        t.setParameter("crumblet", c.getCrumbHREF() + "p");
        t.setParameter("tracker", c.getTrackerHREF() + "p");
        t.setParameter("atracker", c.getTrackerHREF() + "ap");
        t.setParameter("mtracker", c.getTrackerHREF() + "mp");
        t.setParameter("getlink", c.getLinkResolverHREF() + "p");
        t.setParameter("sid", Long.toString(c.getSelfId()));

        // Only the last "get" in the HREF, the resolver's path part, is replaced.
        String mg = c.getLinkResolverHREF().replaceFirst("get(?!.*get)","mget");
        String pu = c.getLinkResolverHREF().replaceFirst("get(?!.*get)","pub");
        
        t.setParameter("puburl",pu + "p");
        t.setParameter("mgetlink", mg + "p");
        t.setParameter("rtable",db.getResponseTable());
        
        t.setParameter("optout",c.getOptOutServletHREF() + "p");

        t.setParameter("rtable_s13",BulkEmailUtils.shift13(db.getResponseTable()));
        t.setParameter("moniker",b.getMoniker());
        t.setParameter("appid",b.getAppId());
        
        // Fixed values stand in for the job id and the audit table in client-side previews.
        t.setParameter("jid", "client_jid");
        t.setParameter("audit_table","_null_");
    
        Session s = BulkEmailUtils.getPreviewSession(c);
        // The output stream receives the transformed output together with the session, recipients,
        // preview version and format mask, and it does the sending.
        ClientPreviewOutputStream previewStream = new ClientPreviewOutputStream(server,s,"UTF-8",previewList,version,formats,b);
                    
        t.transform(new StreamSource(dataStream), new StreamResult(previewStream));
                            
        xslStream.close();
        dataStream.close();
        previewStream.close();
        
        // The stream's error state is read only after close(). The version is bumped and pushed to
        // the server with updateBroadcast only when the preview had no errors.
        if ( previewStream.getErrorState() == false ) {
            b.setPreviewVersion(b.getPreviewVersion()+1);
            server.updateBroadcast(b);
        }
    }
}
