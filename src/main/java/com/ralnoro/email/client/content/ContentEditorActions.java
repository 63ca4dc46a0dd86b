/*
 * Compiles a broadcast's content into an XSL transformer and runs it over merge data, either into
 * output files or into preview mail, and also saves editor state back to a broadcast, sends static
 * previews, checks source syntax and launches browser and editor commands. compileContent asks
 * BulkEmailUtils for a template URL and builds a Transformer from it. generateContent and the
 * dynamic previewContent set the same family of link and table parameters on that transformer,
 * stream a transform of the data string into an output stream, and then release the "client_jid"
 * cache. saveContent and the static previewContent first fetch the stored broadcast by moniker and
 * work on that copy. Command lookups read the editor's preferences and fall back to system
 * properties and an os.name check.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.rmi.BroadcastCacheManager;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.send.CompileOutputStream;
import com.ralnoro.email.send.PreviewOutputStream;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.text.AltSyntaxParser;
import com.sun.mail.smtp.SMTPTransport;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;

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

/**
 * Holds only static methods and no fields, so each call works from its arguments, the server and
 * ContentEditor's shared preferences.
 */
public class ContentEditorActions {

   /**
    *
    * Method: generateContent
    * Description: This method generates the compiled content into the
    * given output files.
    */
   protected    static boolean 
                generateContent(
                BulkEmailServer server,
                BulkEmailBroadcast inb,
                BulkEmailServerConfig c,
                File htmlContent, 
                File textContent,
                File aolContent,
                File mobileContent,
                File outHtml,
                File outText,
                File outAol,
                File outMobile,
                String data
                ) throws Exception
   {

        // A fresh transformer is built on each call, so the parameters set below apply to this run
        // only.
        Transformer t = compileContent(
            server, 
            inb, 
            htmlContent, 
            textContent,
            aolContent,
            mobileContent
            );

        if (t==null)
        {
            // Reaching here means no transformer came back, and the caller gets this message
            // instead.
            throw new Exception("Your XSL content failed to compile.");
        }

        // inb must be a BulkEmailDynamicBroadcast, or this cast throws ClassCastException before
        // any output file is opened.
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)inb;

        // Each base address gets a fixed suffix such as "p", "ap" or "mp" appended. Every
        // parameter name set here is among the xsl:param names that syntaxCheckSource declares in
        // its test stylesheet.
        t.setParameter("crumblet",c.getCrumbHREF()+"p");

        // Only the last "get" in the resolver address is replaced. For example, ".../get" becomes
        // ".../mget" here and ".../pub" on the next line.
        String mg = c.getLinkResolverHREF().replaceFirst("get(?!.*get)","mget");
        String pu = c.getLinkResolverHREF().replaceFirst("get(?!.*get)","pub");

        t.setParameter("puburl", pu+"p");
        t.setParameter("mgetlink",mg+"p");

        // The self id is passed as its decimal string, so 42 becomes "42".
        t.setParameter("sid",Long.toString(c.getSelfId()));

        t.setParameter("mcrumblet", c.getCrumbHREF()+"mp");

        t.setParameter("tracker", c.getTrackerHREF()+"p");
        t.setParameter("atracker", c.getTrackerHREF()+"ap");
        t.setParameter("mtracker", c.getTrackerHREF()+"mp");
        t.setParameter("getlink", c.getLinkResolverHREF()+"p");
        t.setParameter("optout",c.getOptOutServletHREF()+"p");
        t.setParameter("rtable",db.getResponseTable());
        // The response table is passed twice, once as is and once in its BulkEmailUtils.shift13
        // form, so the stylesheet can use either.
        t.setParameter("rtable_s13",BulkEmailUtils.shift13(db.getResponseTable()));
        t.setParameter("moniker",inb.getMoniker());
        t.setParameter("appid",inb.getAppId());
        // A fixed job id is used, and BroadcastCacheManager releases the same "client_jid" key
        // once the transform ends.
        t.setParameter("jid","client_jid");
        // The audit table parameter always gets the fixed value "_null_" in this method.
        t.setParameter("audit_table", "_null_");
        t.setParameter("subject",inb.getSubject());

        // The SMS and ASP checks are separate ifs, so an object of both types gets both the
        // gateway and the WAP parameters.
        if (db instanceof BulkEmailSMSBroadcast)
        {
            BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast)db;
            t.setParameter("gateway",sb.getSMSGateway());
        }
        

        if (db instanceof AspBroadcast)
        {
            AspBroadcast ap = (AspBroadcast)db;
            t.setParameter("asp_wapurl",ap.getWapUrl());

            // replaceAll rewrites every "id=" occurrence, including one inside a longer name such
            // as "pid="; for example "w?id=7" becomes "w?id=-7".
            String wurlEnc = ap.getWapUrl().replaceAll("id=","id=-");

            t.setParameter("asp_wapurl_enc", wurlEnc);

        }

        // The merge data string is the XML input that the transform reads.
        StringReader reader = new StringReader(data);

        // The transform's output goes into this stream, which is built on the four output files.
        CompileOutputStream compileStream =
            new CompileOutputStream(
                outHtml,
                outText,
                outAol,
                outMobile
                );        

        try
        {
        t.transform(
            new StreamSource(reader), 
            new StreamResult(compileStream));
        }
        finally
        {
        // The reader is closed first and then the stream. The nested finally makes the cache
        // release run even when the transform or the stream close throws.
        reader.close();
        try
        {
            compileStream.close();
        }
        finally
        {
            BroadcastCacheManager.fireReleaseCache("client_jid");
        }
        }

        // Returns true whenever it is reached, because every failure leaves as an exception
        // instead.
        return true;
    
   }



   /**
    * Method: saveContent
    * Description: This method saves the content and settings of the
    * content editor.
    */
    protected static boolean 
                saveContent(
                BulkEmailServer server, 
                ContentEditor ce, 
                BulkEmailBroadcast inb,
                File htmlContent, 
                File textContent,
                File aolContent,
                File mobileContent
                ) throws Exception
   {

        // get the original broadcast and update the content
        BulkEmailBroadcast b =
            server.getBroadcast(inb.getMoniker());

        // these broadcast types have their content compiled
        // when saved.
        if (b.getType()==BulkEmailConstants.DYNAMIC || 
            b.getType()==BulkEmailConstants.SMS ||
            b.getType()==BulkEmailConstants.MULTICHANNEL)
        {

               // The compile uses inb, not the fetched copy b, and the returned transformer is
               // dropped. What matters is the exception: a stylesheet that cannot be built stops
               // the save before b is changed or sent.
               compileContent(
                    server,
                    inb,
                    htmlContent,
                    textContent,
                    aolContent,
                    mobileContent
                    );

        }

        // start with a clean slate to make sure obsolete fields get set to "" 
        // if need be.

        b.setHtmlPart("");
        b.setTextPart("");
        b.setAolPart("");

        // Header fields are copied only when the editor has a value, so a null keeps the stored
        // one. The source fields below are copied even when they are null.
        if (ce.getSubject()!=null)
        {
            b.setSubject(ce.getSubject());
        }

        if (ce.getMailFrom()!=null)
        {
            b.setMailFrom(ce.getMailFrom());
        }

        if (ce.getReplyTo()!=null)
        {
            b.setReplyTo(ce.getReplyTo());
        }

        if (ce.getFrom()!=null)
        {
            b.setFrom(ce.getFrom());
        }

        b.setHtmlSource(ce.getHtmlSource());
        b.setHtmlSourceEncoding(ce.getHtmlSourceEncoding());
        b.setTextSource(ce.getTextSource());
        b.setTextSourceEncoding(ce.getTextSourceEncoding());
        b.setAolSource(ce.getAolSource());
        b.setAolSourceEncoding(ce.getAolSourceEncoding());


        // Mobile fields exist only on MultiChannelBroadcast, so for any other type the editor's
        // mobile source is not saved.
        if (b instanceof MultiChannelBroadcast)
        {
            // one more time with a clean slate.
            MultiChannelBroadcast mc = (MultiChannelBroadcast)b;
            mc.setMobilePart("");
            mc.setMobileSource(ce.getMobileSource());
            mc.setMobileSourceEncoding(ce.getMobileSourceEncoding());

        }

        // Grab the tracked variables and links from the ContentEditor
        // and store in the broadcast b.  Then, when the broadcast
        // is saved it will contain links created in the ContentEditor.

        b.setTrackedVariables(ce.getTrackedColumns());

        // Each link is added through its toString form, and a null vector adds none.
        Vector links = ce.getTrackedLinks();
        if (links!=null)
        {
            for (int i=0 ; i<links.size() ; i++)
            {
                b.addTrackedLink(links.get(i).toString());
            }
        }

        // The per-format link vectors are set as returned, null included.
        Vector alinks = ce.getStoredTrackedAolLinks();
        b.setTrackedAolLinks(alinks);

        Vector hlinks = ce.getStoredTrackedHtmlLinks();
        b.setTrackedHtmlLinks(hlinks);

        Vector tlinks = ce.getStoredTrackedTextLinks();
        b.setTrackedTextLinks(tlinks);


        // Each present content file is opened as a URL stream and wrapped for remote transfer. Its
        // encoding is fixed at UTF-8, the same encoding compileContent names in its templates.
        if (htmlContent!=null)
        {
            BulkEmailServerRemoteStreamImpl htmlStream = 
                new BulkEmailServerRemoteStreamImpl(htmlContent.toURL().openStream());

            b.setHtmlStream(htmlStream);
            b.setHtmlEncoding("UTF-8");
        }


        if (textContent!=null)
        {
            BulkEmailServerRemoteStreamImpl textStream=
                new BulkEmailServerRemoteStreamImpl(textContent.toURL().openStream());

            b.setTextStream(textStream);
            b.setTextEncoding("UTF-8");
        }


        if (aolContent!=null)
        {
            BulkEmailServerRemoteStreamImpl aolStream= 
                new BulkEmailServerRemoteStreamImpl(aolContent.toURL().openStream());


            b.setAolStream(aolStream);
            b.setAolEncoding("UTF-8");
        }

        // A mobile file is ignored for any broadcast that is not a MultiChannelBroadcast.
        if (mobileContent!=null && b instanceof MultiChannelBroadcast)
        {
            MultiChannelBroadcast mc = 
                (MultiChannelBroadcast)b;

            BulkEmailServerRemoteStreamImpl mobileStream= 
                new BulkEmailServerRemoteStreamImpl(mobileContent.toURL().openStream());

            mc.setMobileStream(mobileStream);
            mc.setMobileEncoding("UTF-8");
        }

        // None of the changes above reach the server until this single update call.
        server.updateBroadcast(b);

        return true;

   }



    /**
    * Method: compileContent
    * Description: This method compiles the content of b using server and 
    * returns the XSL Transformer used by compileContent to compile.
    */
    protected static Transformer 
                compileContent(
                BulkEmailServer server,
                BulkEmailBroadcast inb,
                File htmlContent, 
                File textContent,
                File aolContent,
                File mobileContent
                ) throws Exception
    {

        BulkEmailBroadcast b=inb;

        // generate the configuration stylesheet

        String xsl_template = "";

        // AspBroadcast is tested before BulkEmailSMSBroadcast, so an object of both types gets the
        // ASP template.
        if (b instanceof AspBroadcast)
        {
            // The ASP and SMS templates take only the text content file, which must be non-null
            // here or toURL throws a NullPointerException.
            xsl_template =
                BulkEmailUtils.createAspTemplate(
                    (AspBroadcast)b,
                    null,
                    textContent.toURL().toString(),
                    "UTF-8");
        }
        else if (b instanceof BulkEmailSMSBroadcast)
        {
             xsl_template = 
                BulkEmailUtils.createSMSTemplate(
                    (BulkEmailSMSBroadcast)b,
                    null,
                    textContent.toURL().toString(),
                    "UTF-8");
        }
        else
        {

            // Absent content files are passed as empty strings. Every part is declared as UTF-8,
            // and the broadcast's outbound encoding is passed last.
            xsl_template = 
                BulkEmailUtils.createTemplate(
                    b,
                    null,
                    b.getAddrVar(),
                    b.getSubject(),
                    b.getFrom(),
                    b.getReplyTo(),
                    b.getMailFrom(),
                    htmlContent!=null?htmlContent.toURL().
                        toString():"",
                    "UTF-8",
                    textContent!=null?textContent.toURL().
                        toString():"",
                    "UTF-8",
                    aolContent!=null?aolContent.toURL().
                        toString():"",
                    "UTF-8", 
                    mobileContent!=null?mobileContent.toURL().toString():"",
                    "UTF-8", b.getOutboundEncoding());

        }

        // Use JAXP to compile the stylesheet. 

        TransformerFactory
        tFactory = TransformerFactory.newInstance();

        // The template builder returns a URL string, so the stylesheet is read from that location
        // rather than passed as text.
        URL url = new URL(xsl_template);
        InputStream is = url.openStream();
        // The stream is closed whether or not the stylesheet compiles. A stylesheet error surfaces
        // from newTransformer as an exception.
        try
        {
        return tFactory.newTransformer(
            new StreamSource(is));
        }
        finally
        {
        is.close();
        }

    }



   /**
    * Method: previewContent
    * Description: This method previews the content of the broadcast 
    */
    public static boolean previewContent(
            BulkEmailServer server, 
            BulkEmailBroadcast inb,
            File htmlContent, 
            File textContent,
            File aolContent,
            String paddr
            )
            throws Exception
    {

        // Only dynamic broadcasts are rejected here, because this overload sends the content files
        // as a plain static message.
        if (inb.getType()==BulkEmailConstants.DYNAMIC)
        {
            throw new Exception("Broadcast type mismatch.");
        }

        // get the original broadcast
        BulkEmailBroadcast b =
            server.getBroadcast(
                inb.getMoniker()
                );


        // The mail session comes from the server configuration here, while the other overload
        // builds its session from the first configured email server.
        BulkEmailServerConfig c =
            server.getConfigObject();

        Session mailSession =
            BulkEmailUtils.getPreviewSession(c);

        // The stored copy b, not inb, supplies the subject, From and Reply-To.
        return 
            previewStaticEmail(
                paddr,
                b,
                htmlContent,
                textContent,
                aolContent,
                mailSession);       
   }


   /**
    * Method: previewContent
    * Description: This method previews the content of the broadcast 
    */
    public static boolean previewContent(
            Component parent,
            BulkEmailServer server, 
            BulkEmailBroadcast inb,
            File htmlContent, 
            File textContent,
            File aolContent,
            File mobileContent,
            String data,
            String paddr
            )
            throws Exception
    {


        // Static broadcasts are rejected. inb must also be a BulkEmailDynamicBroadcast, or the
        // cast below throws.
        if (inb.getType()==BulkEmailConstants.STATIC)
        {
            throw new Exception("Broadcast type mismatch.");
        }

        BulkEmailServerConfig c =
            server.getConfigObject();

        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)inb;

        // This is the same compile step and largely the same parameter set as generateContent,
        // plus asp_preview for ASP broadcasts.
        Transformer t =
            compileContent(
                server, 
                inb, 
                htmlContent, 
                textContent,
                aolContent,
                mobileContent
                );

            t.setParameter("crumblet",c.getCrumbHREF()+"p");
            t.setParameter("mcrumblet",c.getCrumbHREF()+"mp");
            t.setParameter("tracker", c.getTrackerHREF()+"p");
            t.setParameter("atracker", c.getTrackerHREF()+"ap");
            t.setParameter("mtracker", c.getTrackerHREF()+"mp");
            t.setParameter("sid",Long.toString(c.getSelfId()));

        // Derived exactly as in generateContent.
        String mg = c.getLinkResolverHREF().replaceFirst("get(?!.*get)","mget");
        String pu = c.getLinkResolverHREF().replaceFirst("get(?!.*get)","pub");

        t.setParameter("puburl", pu+"p");
        t.setParameter("mgetlink",mg+"p");

            t.setParameter("getlink", c.getLinkResolverHREF()+"p");
            t.setParameter("rtable",db.getResponseTable());
            t.setParameter("optout",c.getOptOutServletHREF()+"p");
            t.setParameter("rtable_s13",BulkEmailUtils.shift13(db.getResponseTable()));
            t.setParameter("moniker",inb.getMoniker());
            t.setParameter("appid",inb.getAppId());
            t.setParameter("jid","client_jid");
            t.setParameter("audit_table","_null_");
            t.setParameter("subject",inb.getSubject());
            
            // Because of the else-if, asp_preview carries the preview address only when the
            // broadcast is not SMS.
            if (db instanceof BulkEmailSMSBroadcast)
            {
                BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast)db;
                t.setParameter("gateway",sb.getSMSGateway());
            }
            else if (db instanceof AspBroadcast)
            {
                t.setParameter("asp_preview",paddr);
            }

            if (db instanceof AspBroadcast)
            {
                AspBroadcast ap = (AspBroadcast)db;
                t.setParameter("asp_wapurl",ap.getWapUrl());
                // This is the same id= rewrite as in generateContent.
                String wurlEnc = ap.getWapUrl().replaceAll("id=","id=-");
                t.setParameter("asp_wapurl_enc", wurlEnc);
            }


        StringReader reader = new StringReader(data);

        // Only the first configured server is used, and an empty list makes get(0) throw before
        // anything is sent.
        Vector serverList = c.getEmailServers();

        SendServer s = (SendServer)serverList.get(0);

        // A new session is built from that server's properties and authenticator, then handed on
        // as a one-element list.
        Session mailSession = 
            Session.getInstance(
                s.getServerProperties(),
                s.getAuthenticator());

        Vector sessionList = new Vector();
        sessionList.add(mailSession);

        // The transform output goes to this stream, which gets the server, the session list,
        // UTF-8, the preview address and the parent component.
        PreviewOutputStream previewStream = 
            new PreviewOutputStream(
                server,
                sessionList,
                "UTF-8",
                paddr,
                parent
                );

        try
        {
        t.transform(
            new StreamSource(reader), 
            new StreamResult(previewStream));
        }
        finally
        {
        // This uses the same close order and the same cache release as generateContent.
        reader.close();
        try
        {
            previewStream.close();
        }
        finally
        {
            BroadcastCacheManager.fireReleaseCache("client_jid");
        }
        }

        return true;
   }


   /**
    * Method: previewStaticEmail
    * Description: This method constructs and sends the static email from the
    * html, text, and aol streams.
    */
    public static boolean previewStaticEmail(
            String to, 
            BulkEmailBroadcast b,
            File htmlFile, 
            File textFile,
            File aolFile, 
            Session session) throws Exception
    {

        // Each part stays null when its file is null, and that null state decides both the part
        // count and which body parts are built.
        String textContent = null;
        String htmlContent = null;
        String aolContent = null;
        String charset = "UTF-8";


        // create the content
        if (textFile != null) {
            // Files are read as UTF-8 and sent declared with that same charset.
            textContent = 
                BulkEmailUtils.getStreamString(
                    new FileInputStream(textFile), "UTF-8");
        }

        if (htmlFile!=null) {
            htmlContent = 
                BulkEmailUtils.getStreamString(
                    new FileInputStream(htmlFile), "UTF-8");
        }

        if (aolFile!=null) {
            aolContent = 
                BulkEmailUtils.getStreamString(
                    new FileInputStream(aolFile), "UTF-8");
        }

        // send the MIME message
        InternetAddress dest = new InternetAddress(to);
        // b.getFrom() must parse as an address. The personal name is set again with the UTF-8
        // charset so that a non-ASCII name is encoded.
        InternetAddress from = new InternetAddress(b.getFrom());
        from.setPersonal(from.getPersonal(),charset);

        InternetAddress replyto = null;

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(from);
        msg.setRecipient(Message.RecipientType.TO,dest);
        // This subject may be replaced just below.
        msg.setSubject(b.getSubject(),charset);

        // Boolean.valueOf is true only for "true", ignoring case. The default "true" turns the
        // prefix on, and any other value, such as "yes", turns it off.
        boolean enabled = Boolean.
            valueOf(System.getProperty("sem.preview_id_prefix","true"));

        if (enabled)
        {
           // The subject is rebuilt through the StaticPreviewPrefix.txt message with the original
           // subject as its argument. This call passes no charset, unlike the one above.
           msg.setSubject(
               BulkEmailUtils.formatMessage(
                   "StaticPreviewPrefix.txt", b.getSubject()));

        }

        // A Reply-To that is null, empty or whitespace-only is skipped, so none is set.
        if (b.getReplyTo() != null &&
            b.getReplyTo().trim().length() > 0)
        {
            replyto = new InternetAddress(b.getReplyTo());
            Address[] a = new Address[1];
            a[0] = replyto;
            // The reply-to address takes the From address's personal name, not its own.
            replyto.setPersonal(from.getPersonal(),charset);
            msg.setReplyTo(a);
        }

        // For example, text and html present give a count of 2, so a multipart/alternative is
        // built; text alone gives 1 and is set directly below.
        int partCount = 0;
        if (textContent!=null)
        {
            partCount++;
        }
        if (htmlContent!=null)
        {
            partCount++;
        }
        if (aolContent!=null)
        {
            partCount++;
        }

        if (partCount > 1)
        {
            // Parts are added in the order text, html, aol. Under multipart/alternative, a mail
            // reader prefers the last part it can show.
            MimeMultipart multi = 
                new MimeMultipart();
            multi.setSubType("alternative");

            if (textContent!=null)
            {
                MimeBodyPart plain = new MimeBodyPart();
                plain.setContent(
                    textContent,"text/plain; charset="+charset);
                multi.addBodyPart(plain);
            }

            if (htmlContent!=null)
            {
                MimeBodyPart html = new MimeBodyPart();
                html.setContent(
                    htmlContent,"text/html; charset="+charset);
                multi.addBodyPart(html);
            }

            if (aolContent!=null)
            {
                MimeBodyPart aol = new MimeBodyPart();
                aol.setContent(
                    aolContent,"text/x-aol; charset="+charset);
                multi.addBodyPart(aol);
            }

          msg.setContent(multi);

        }
        else if (textContent!=null)
        {
            // With a single part, the body is set directly with its content type. When all three
            // files were null, no content is set before sending.
            msg.setContent(
                textContent,"text/plain; charset="+charset);
        }
        else if (htmlContent!=null)
        {
            msg.setContent(
                htmlContent,"text/html; charset="+charset);
        }
        else if (aolContent!=null)
        {
            msg.setContent(
                aolContent,"text/x-aol; charset="+charset);
        }
        // The static send uses the session the message was constructed with.
        SMTPTransport.send(msg);

        return true;


   }


   /**
    * Method: syntaxCheckSource
    * Description: This method checks the XML integrity of the source
    * content.
    */
   public static void syntaxCheckSource(String source)
   	throws Exception
   {


        // The check runs on the source after alternate-syntax conversion, not on the raw text.
        source = 
            AltSyntaxParser.
                compileAlternateSyntax(source);

        ByteArrayOutputStream outStream =
            new ByteArrayOutputStream();
        // The stylesheet is written as UTF-8 bytes, matching the encoding declared in the XML
        // header printed next.
        OutputStreamWriter w = 
            new OutputStreamWriter(outStream, "UTF-8");

        PrintWriter out = new PrintWriter(w);
        out.print(
            "<?xml version='1.0' encoding='utf-8'?>");
        out.print(
            "<!-- ********************************************************** -->");
        out.print(
            "<!-- XSL Header.                                                -->");
        out.print(
            "<!-- ********************************************************** -->");
        out.print(
            "<xsl:stylesheet version='1.0'");
        out.print(
            "               xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:java='java' xmlns:javaext='http://xml.apache.org/xslt/java'>");
        out.print(
            "<xsl:output method='html' encoding='utf-8'/>");
        // Each parameter the transforms may pass is declared empty, so source that refers to one
        // of them can compile here.
        out.print(
            "<xsl:param name=\"tracker\"></xsl:param>");
        out.print(
            "<xsl:param name=\"atracker\"></xsl:param>");
        out.print(
            "<xsl:param name=\"crumblet\"></xsl:param>");
        out.print(
            "<xsl:param name=\"optout\"></xsl:param>");
        out.print(
            "<xsl:param name=\"rtable\"></xsl:param>");
        out.print(
            "<xsl:param name=\"rtable_s13\"></xsl:param>");
        out.print(
            "<xsl:param name=\"moniker\"></xsl:param>");
        out.print(
            "<xsl:param name=\"appid\"></xsl:param>");
        out.print(
            "<xsl:param name=\"jid\"></xsl:param>");
        out.print(
            "<xsl:param name=\"gateway\"></xsl:param>");
        out.print(
            "<xsl:param name=\"web\"></xsl:param>");
        out.print(
            "<xsl:param name=\"getlink\"></xsl:param>");
        out.print(
            "<xsl:param name=\"mcrumblet\"></xsl:param>");
        out.print(
            "<xsl:param name=\"mtracker\"></xsl:param>");
        out.print(
            "<xsl:param name=\"mgetlink\"></xsl:param>");
        out.print(
            "<xsl:param name=\"address\"></xsl:param>");
        out.print(
            "<xsl:param name=\"asp_wapurl\"></xsl:param>");
        out.print(
            "<xsl:param name=\"audit_table\"></xsl:param>");
        out.println(
            "<xsl:param name=\"sid\"></xsl:param>");
        out.println(
            "<xsl:param name=\"puburl\"></xsl:param>");
        out.print(
            "<xsl:param name=\"asp_to\"></xsl:param>");
        out.println(
            "<xsl:param name=\"asp_wapurl_enc\"></xsl:param>");
        out.println(
            "<xsl:param name=\"subject\"></xsl:param>");
        out.print(
           "<xsl:param name=\"asp_preview\"></xsl:param>");
        out.print(
            "<xsl:template match='TABLE/MERGEDATA'>");
        // An aol variable is declared so that source referring to $aol also compiles.
        out.print(
        "<xsl:variable name=\"aol\" select=\"substring(contains('test','aol'),1,1)\"/>");

        StringWriter sourceWriter = new StringWriter();
        StringReader sourceReader = new StringReader(source);

        // encode the source so it can be embedded in the stylesheet.
        HtmlEncoder.encode(sourceReader,sourceWriter); 

        // The encoded source becomes the body of the template that matches TABLE/MERGEDATA.
        out.print(sourceWriter.getBuffer().toString());
        out.print("</xsl:template> ");
        out.print("</xsl:stylesheet> ");
        // Closing flushes the PrintWriter and OutputStreamWriter. Without it, buffered text would
        // be missing from the byte array.
        out.close();

        // The first pass checks the bytes as well-formed XML.
        ByteArrayInputStream sourceStream =
            new ByteArrayInputStream(outStream.toByteArray());

        // parse it
        BulkEmailUtils.parseXML(sourceStream);

        // The parse consumed the first stream, so a fresh one over the same bytes feeds the
        // compile.
        sourceStream = 
            new ByteArrayInputStream(outStream.toByteArray());

        InputStreamReader reader = 
            new InputStreamReader(sourceStream, "UTF-8");

        // compile it as a stylesheet to make sure it will run
        TransformerFactory
        tFactory = TransformerFactory.newInstance();

        // Building a transformer proves the stylesheet compiles. The transformer is discarded, and
        // any error leaves as an exception.
        tFactory.newTransformer(
            new StreamSource(reader));

        reader.close();

   }



    /**
     * Method: openInBrowser
     * Description: This method opens the file in a browser
     */
    public static void      
            openInBrowser(File f)
            throws Exception {

        try
        {

            // The command is split on whitespace outside double quotes first, then each {0}
            // placeholder receives the file's absolute path, so a path with spaces stays one argument.
            String[] command = com.ralnoro.xsl.editor.util.XslEditorActions.splitCommand(getBrowserCommand());
            for (int i = 0; i < command.length; i++)
                command[i] = com.ralnoro.text.Message.format(command[i], f.getAbsolutePath());

            // The array form of exec passes each element as one argument without going through a
            // shell.
            Runtime.getRuntime().exec(command);

        }
        catch (Exception e)
        {
            // Any failure, whether from splitting, formatting or launching, is rethrown with a
            // message naming the browser command and with the original exception as its cause.
            String msg =
                EmailServerClientUtils.formatMessage(
                "BrowserCmdFailed.txt",getBrowserCommand());
            throw new Exception(msg,e);
        }

    }



    /**
     * Method: openInBrowser
     * Description: This method opens the url in a browser
     */
    public static void      
            openInBrowser(String url)
            throws Exception {

        try
        {

            // The url replaces {0} in the whole command string.
            String command = 
                com.ralnoro.text.Message.format(
                    getBrowserCommand(),
                    url);

            // exec(String) splits the formatted command at whitespace and gives quotes no special
            // meaning, unlike the File overload, which splits before substituting.
            Runtime.getRuntime().exec(command);

        }
        catch (Exception e)
        {
            String msg =
                EmailServerClientUtils.formatMessage(
                "BrowserCmdFailed.txt",getBrowserCommand());
                throw new Exception(msg,e);
        }

    }





   /**
    *
    * Method: getBrowserCommand
    * Description: This method returns the configured browser command,
    * falling back to the default one.
    */
    public static String
            getBrowserCommand() {
        // A stored preference wins. A missing key gives the OS default, and a stored blank value
        // also falls back to it.
        String cmd =
            ContentEditor.m_prefs.get("ce.browser.cmd", getDefaultBrowserCommand());
        if (cmd.trim().length() == 0)
        {
            cmd = getDefaultBrowserCommand();
        }
        return cmd;
    }



   /**
    *
    * Method: getDefaultBrowserCommand
    * Description: This method returns the default browser command for the
    * current operating system.
    */
    public static String
            getDefaultBrowserCommand()
    {
        String os = 
            System.getProperty("os.name");

        // Any os.name containing "Windows" selects the first command, and every other system gets
        // the second.
        if (os.indexOf("Windows")>-1)
        {
            // openInBrowser fills the {0} placeholder with a file path or a URL.
            return "explorer \"{0}\"";
        }
        else
        {
            return "netscape \"file:///{0}\"";
        }

    }




   /**
    *
    * Method: getDefaultEditCommand
    * Description: This method returns the default HTML editor command.
    */
    public static String
            getDefaultEditCommand()
    {

        // The HTMLEditorCommand system property overrides the OS default. An empty value is
        // returned as is, since only null falls through.
        String hec = System.getProperty("HTMLEditorCommand",null);

        if (hec!=null)
        {
            return hec;
        }

        String os = 
            System.getProperty("os.name");

        if (os.indexOf("Windows")>-1)
        {
            return "C:\\Program Files\\Microsoft Office\\Office\\FRONTPG.EXE \"{0}\"";
        }
        else
        {
            return "xedit \"{0}\"";
        }

    }



   /**
    *
    * Method: isAdmin
    * Description: This method returns whether or not the current user is
    * a registered admin.
    */
    public static boolean
            isAdmin
            (BulkEmailServer s)
    {
        try
        {
            // The returned manager is ignored, because only whether the call throws matters.
            s.getSecurityManager();
            return true;
        }
        catch (Exception e)
        {
            // Any exception, whatever its cause, is read as not admin.
            return false;
        }
    }




   /**
    *
    * Method: getEditorCommand
    * Description: This method returns the configured HTML editor command.
    */
    public static String
            getEditorCommand() {

            // This is the same lookup as getBrowserCommand, under the "ce.html.editor.command"
            // key.
            String cmd = ContentEditor.m_prefs.get("ce.html.editor.command", getDefaultEditCommand());

            if (cmd.trim().length() == 0)
            {
                cmd = getDefaultEditCommand();
            }

            return cmd;
    }






   /**
    *
    * Method: getDefaultTextEditCommand
    * Description: This method returns the default text editor command.
    */
    public static String
            getDefaultTextEditCommand()
    {

        // This follows the same override rule as getDefaultEditCommand, using the
        // TextEditorCommand property.
        String tec = 
            System.getProperty("TextEditorCommand",null);

        if (tec!=null)
        {
            return tec;
        }

        String os = 
            System.getProperty("os.name");

        if (os.indexOf("Windows")>-1)
        {
            return "NOTEPAD \"{0}\"";
        }
        else
        {
            return "xedit \"{0}\"";
        }

    }



   /**
    *
    * Method: getTextEditorCommand
    * Description: This method returns the configured text editor command.
    */
    public static String
            getTextEditorCommand()
    {

            // This is the same lookup again, under the "ce.text.editor.command" key.
            String cmd = ContentEditor.m_prefs.get("ce.text.editor.command", getDefaultTextEditCommand());

            if (cmd.trim().length() == 0)
            {
                cmd = getDefaultTextEditCommand();
            }

            return cmd;

    }


}

// eof: ContentEditorActions.java
