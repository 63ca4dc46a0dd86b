/*
 * Static helpers behind the content editor's actions. They compile a broadcast's source files into
 * an XSL transformer, run it over merge data to write compiled output or send a preview, and store
 * sources and compiled streams back on the server. They also syntax-check source and launch
 * external browser and editor commands. compileContent is shared: generateContent and the dynamic
 * previewContent call it, set the same stylesheet parameters from the server config and broadcast,
 * transform, then release the cache for the fixed job id "client_jid" they pass as "jid". The
 * command getters read ContentEditor.m_prefs and fall back to OS-based defaults when the stored
 * value is blank.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.rmi.BroadcastCacheManager;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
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
 * A set of action methods for ContentEditor.
 */
public class ContentEditorActions
{
   /**
    * Transforms the given XML document into an HTML document.
    */
   protected static boolean generateContent(com.ralnoro.email.rmi.BulkEmailServer server, BulkEmailBroadcast inb, BulkEmailServerConfig c, File htmlContent, File textContent, File aolContent, File mobileContent, File outHtml, File outText, File outAol, File outMobile, String data) throws Exception
   {
      // A null transformer is turned into an exception carrying the localized XSLFailed.txt text,
      // so no parameters are set and no output files are written.
      Transformer t = compileContent(server, inb, htmlContent, textContent, aolContent, mobileContent);
      if(t == null) throw new Exception(EmailServerClientUtils.getProperties().getProperty("XSLFailed.txt"));

      // Precondition: inb must be a BulkEmailDynamicBroadcast, or a ClassCastException is thrown
      // before any parameter is set.
      BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)inb;

      // Most link parameters are config hrefs with a suffix appended: "p" for the main form, "mp"
      // for the m-prefixed variants and "ap" for atracker.
      t.setParameter("crumblet", c.getCrumbHREF() + "p");
      // replaceAll rewrites every occurrence of "get" in the resolver href; for an href ending in
      // "/get" this gives "/mget" and "/pub" variants.
      String mg = c.getLinkResolverHREF().replaceAll("get", "mget");
      String pu = c.getLinkResolverHREF().replaceAll("get", "pub");
      t.setParameter("puburl", pu + "p");
      t.setParameter("mgetlink", mg + "p");
      t.setParameter("sid", Long.toString(c.getSelfId()));
      t.setParameter("mcrumblet", c.getCrumbHREF() + "mp");
      t.setParameter("tracker", c.getTrackerHREF() + "p");
      t.setParameter("atracker", c.getTrackerHREF() + "ap");
      t.setParameter("mtracker", c.getTrackerHREF() + "mp");
      t.setParameter("getlink", c.getLinkResolverHREF() + "p");
      t.setParameter("optout", c.getOptOutServletHREF() + "p");
      t.setParameter("rtable", db.getResponseTable());
      // The stylesheet gets the response table both as is and as passed through
      // BulkEmailUtils.shift13.
      t.setParameter("rtable_s13", BulkEmailUtils.shift13(db.getResponseTable()));
      t.setParameter("moniker", inb.getMoniker());
      t.setParameter("appid", inb.getAppId());
      // The fixed job id is the same one whose cache entry is released after the transform;
      // audit_table receives the literal "_null_".
      t.setParameter("jid", "client_jid");
      t.setParameter("audit_table", "_null_");
      t.setParameter("subject", inb.getSubject());

      // Only SMS broadcasts get a "gateway" parameter; for other kinds it stays at the
      // stylesheet's default.
      if (db instanceof com.ralnoro.email.rmi.BulkEmailSMSBroadcast)
      {
         com.ralnoro.email.rmi.BulkEmailSMSBroadcast sb = (com.ralnoro.email.rmi.BulkEmailSMSBroadcast)db;
         t.setParameter("gateway", sb.getSMSGateway());
      }

      if (db instanceof com.ralnoro.email.rmi.asp.AspBroadcast)
      {
         com.ralnoro.email.rmi.asp.AspBroadcast ap = (com.ralnoro.email.rmi.asp.AspBroadcast)db;
         t.setParameter("asp_wapurl", ap.getWapUrl());
         // Every "id=" in the WAP url becomes "id=-", so "...?id=42" is passed as "...?id=-42" in
         // asp_wapurl_enc.
         String wurlEnc = ap.getWapUrl().replaceAll("id=", "id=-");
         t.setParameter("asp_wapurl_enc", wurlEnc);
      }

      StringReader reader = new StringReader(data);
      // The transform's whole result is written to a CompileOutputStream built from the four
      // output files.
      CompileOutputStream compileStream = new CompileOutputStream(outHtml, outText, outAol, outMobile);
      try
      {
         t.transform(new StreamSource(reader), new StreamResult(compileStream));
      }
      finally
      {
         // Both streams are closed whether or not transform throws.
         reader.close();
         compileStream.close();
      }

      // Runs only after a successful transform; an exception above skips the cache release.
      BroadcastCacheManager.fireReleaseCache("client_jid");

      return true;
   }

   /**
    * Saves source HTML and text content, and the compiled HTML and text
    * content, to the given broadcast in the ServerConfig.
    */
   protected static boolean saveContent(BulkEmailServer server, ContentEditor ce, BulkEmailBroadcast inb, File htmlContent, File textContent, File aolContent, File mobileContent) throws Exception
   {
      // Edits are applied to the server's current copy, looked up by moniker, and written back by
      // updateBroadcast at the end; fields changed only on inb are not saved.
      BulkEmailBroadcast b = server.getBroadcast(inb.getMoniker());

      // For types 4, 6 and 9 the transformer is built and discarded, so a template or XSL error
      // throws before anything is changed on the server.
      if (b.getType() == 4 || b.getType() == 6 ||
          b.getType() == 9)
      {
         compileContent(server, inb, htmlContent, textContent, aolContent, mobileContent);
      }

      // The compiled parts are emptied because compiled content is supplied through the streams
      // attached below.
      b.setHtmlPart("");
      b.setTextPart("");
      b.setAolPart("");

      // Header fields are overwritten only when the editor has a value, while the source fields
      // below are always copied, null included.
      if(ce.getSubject() != null)  b.setSubject(ce.getSubject());
      if(ce.getMailFrom() != null) b.setMailFrom(ce.getMailFrom());
      if(ce.getReplyTo() != null)  b.setReplyTo(ce.getReplyTo());
      if(ce.getFrom() != null)     b.setFrom(ce.getFrom());

      b.setHtmlSource(ce.getHtmlSource());
      b.setHtmlSourceEncoding(ce.getHtmlSourceEncoding());

      b.setTextSource(ce.getTextSource());
      b.setTextSourceEncoding(ce.getTextSourceEncoding());

      b.setAolSource(ce.getAolSource());
      b.setAolSourceEncoding(ce.getAolSourceEncoding());

      if(b instanceof MultiChannelBroadcast)
      {
         MultiChannelBroadcast mc = (MultiChannelBroadcast)b;
         mc.setMobilePart("");
         mc.setMobileSource(ce.getMobileSource());
         mc.setMobileSourceEncoding(ce.getMobileSourceEncoding());
      }

      b.setTrackedVariables(ce.getTrackedColumns());

      // Tracked links are added one at a time as strings; a null vector adds none. The per-channel
      // AOL, HTML and text lists below are set whole, null passed through.
      Vector links = ce.getTrackedLinks();
      if (links != null)
      {
         for(int i=0; i<links.size(); i++) b.addTrackedLink(links.get(i).toString());
      }

      Vector alinks = ce.getStoredTrackedAolLinks();
      b.setTrackedAolLinks(alinks);
      Vector hlinks = ce.getStoredTrackedHtmlLinks();
      b.setTrackedHtmlLinks(hlinks);
      Vector tlinks = ce.getStoredTrackedTextLinks();
      b.setTrackedTextLinks(tlinks);

      // Each supplied file is opened and wrapped as a remote stream, with its encoding recorded as
      // UTF-8, the same encoding compileContent declares for every file. The opened streams are
      // handed to the broadcast and are not closed in this method.
      if(htmlContent != null)
      {
         BulkEmailServerRemoteStreamImpl htmlStream = new BulkEmailServerRemoteStreamImpl(htmlContent.toURL().openStream());
         b.setHtmlStream(htmlStream);
         b.setHtmlEncoding("UTF-8");
      }

      if(textContent != null)
      {
         BulkEmailServerRemoteStreamImpl textStream = new BulkEmailServerRemoteStreamImpl(textContent.toURL().openStream());
         b.setTextStream(textStream);
         b.setTextEncoding("UTF-8");
      }

      if(aolContent != null)
      {
         BulkEmailServerRemoteStreamImpl aolStream = new BulkEmailServerRemoteStreamImpl(aolContent.toURL().openStream());
         b.setAolStream(aolStream);
         b.setAolEncoding("UTF-8");
      }

      // A mobile file is attached only to a MultiChannelBroadcast; for other broadcasts it is
      // ignored.
      if(mobileContent != null && b instanceof MultiChannelBroadcast)
      {
         MultiChannelBroadcast mc = (MultiChannelBroadcast)b;

         BulkEmailServerRemoteStreamImpl mobileStream = new BulkEmailServerRemoteStreamImpl(mobileContent.toURL().openStream());
         mc.setMobileStream(mobileStream);
         mc.setMobileEncoding("UTF-8");
      }

      server.updateBroadcast(b);

      return true;
   }

   /**
    * Generates HTML and text content based on the HTML source and text
    * source associated with the broadcast.
    */
   protected static Transformer compileContent(BulkEmailServer server, BulkEmailBroadcast inb, File htmlContent, File textContent, File aolContent, File mobileContent) throws Exception
   {
      BulkEmailBroadcast b = inb;
      // The template builder is chosen by broadcast kind, with AspBroadcast tested before
      // BulkEmailSMSBroadcast. The ASP and SMS builders use only the text file, so textContent
      // must be non-null for them. The general builder passes "" for each absent file.
      String xsl_template = "";

      if (b instanceof com.ralnoro.email.rmi.asp.AspBroadcast)
      {
         xsl_template = BulkEmailUtils.createAspTemplate((AspBroadcast)b, null, textContent.toURL().toString(), "UTF-8");
      }
      else if (b instanceof BulkEmailSMSBroadcast)
      {
         xsl_template = BulkEmailUtils.createSMSTemplate((BulkEmailSMSBroadcast)b, null, textContent.toURL().toString(), "UTF-8");
      }
      else
      {
         xsl_template = BulkEmailUtils.createTemplate(
               (com.ralnoro.email.rmi.BulkEmailBroadcast)b, null, b.getAddrVar(),
               b.getSubject(), b.getFrom(), b.getReplyTo(), b.getMailFrom(),
               htmlContent != null ? htmlContent.toURL().toString() : "", "UTF-8",
               textContent != null ? textContent.toURL().toString() : "", "UTF-8",
               aolContent != null ? aolContent.toURL().toString() : "", "UTF-8",
               mobileContent != null ? mobileContent.toURL().toString() : "", "UTF-8",
               b.getOutboundEncoding());
      }

      TransformerFactory tFactory = TransformerFactory.newInstance();
      // The builder's return value is treated as a URL; the stylesheet is read from it and
      // compiled, and the stream is closed once newTransformer has parsed it.
      URL url = new URL(xsl_template);
      InputStream is = url.openStream();

      try
      {
         return tFactory.newTransformer(new StreamSource(is));
      }
      finally
      {
         is.close();
      }
   }

   /**
    * Previews the specified EmailBroadcast.
    */
   public static boolean previewContent(com.ralnoro.email.rmi.BulkEmailServer server, BulkEmailBroadcast inb, File htmlContent, File textContent, File aolContent, String paddr) throws Exception
   {
      // This static preview rejects type 4 with the Mismatch.txt message; the dynamic overload
      // below rejects type 5 instead.
      if (inb.getType() == 4) throw new Exception(EmailServerClientUtils.getProperties().getProperty("Mismatch.txt"));

      // The message is built from the server's stored broadcast, not from inb, and sent through
      // the preview session derived from the config.
      BulkEmailBroadcast b = server.getBroadcast(inb.getMoniker());
      BulkEmailServerConfig c = server.getConfigObject();

      Session mailSession = BulkEmailUtils.getPreviewSession(c);
      return previewStaticEmail(paddr, b, htmlContent, textContent, aolContent, mailSession);
   }

   /**
    * Previews the specified EmailBroadcast.
    */
   public static boolean previewContent(Component parent, BulkEmailServer server, BulkEmailBroadcast inb, File htmlContent, File textContent, File aolContent, File mobileContent, String data, String paddr) throws Exception
   {
      // Precondition: inb must also be a BulkEmailDynamicBroadcast, because of the cast below.
      if (inb.getType() == 5) throw new Exception(EmailServerClientUtils.getProperties().getProperty("Mismatch.txt"));

      BulkEmailServerConfig c = server.getConfigObject();
      BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)inb;
      Transformer t = compileContent(server, inb, htmlContent, textContent, aolContent, mobileContent);

      // Sets the same parameters as generateContent, plus asp_preview.
      t.setParameter("crumblet", c.getCrumbHREF() + "p");
      t.setParameter("mcrumblet", c.getCrumbHREF() + "mp");
      t.setParameter("tracker", c.getTrackerHREF() + "p");
      t.setParameter("atracker", c.getTrackerHREF() + "ap");
      t.setParameter("mtracker", c.getTrackerHREF() + "mp");

      t.setParameter("sid", Long.toString(c.getSelfId()));
      String mg = c.getLinkResolverHREF().replaceAll("get", "mget");
      String pu = c.getLinkResolverHREF().replaceAll("get", "pub");
      t.setParameter("puburl", pu + "p");
      t.setParameter("mgetlink", mg + "p");
      t.setParameter("getlink", c.getLinkResolverHREF() + "p");

      t.setParameter("rtable", db.getResponseTable());
      t.setParameter("optout", c.getOptOutServletHREF() + "p");
      t.setParameter("rtable_s13", BulkEmailUtils.shift13(db.getResponseTable()));
      t.setParameter("moniker", inb.getMoniker());
      t.setParameter("appid", inb.getAppId());
      t.setParameter("jid", "client_jid");
      t.setParameter("audit_table", "_null_");
      t.setParameter("subject", inb.getSubject());

      if (db instanceof com.ralnoro.email.rmi.BulkEmailSMSBroadcast)
      {
         com.ralnoro.email.rmi.BulkEmailSMSBroadcast sb = (com.ralnoro.email.rmi.BulkEmailSMSBroadcast)db;
         t.setParameter("gateway", sb.getSMSGateway());
      }
      else if (db instanceof com.ralnoro.email.rmi.asp.AspBroadcast)
      {
         t.setParameter("asp_preview", paddr);
      }

      if (db instanceof com.ralnoro.email.rmi.asp.AspBroadcast)
      {
         com.ralnoro.email.rmi.asp.AspBroadcast ap = (com.ralnoro.email.rmi.asp.AspBroadcast)db;
         t.setParameter("asp_wapurl", ap.getWapUrl());
         String wurlEnc = ap.getWapUrl().replaceAll("id=", "id=-");
         t.setParameter("asp_wapurl_enc", wurlEnc);
      }

      StringReader reader = new StringReader(data);
      // The session comes from the first configured email server's properties and authenticator;
      // an empty server list makes get(0) throw before anything is sent.
      Vector serverList = c.getEmailServers();
      SendServer s = (SendServer)serverList.get(0);
      Session mailSession = Session.getInstance(s.getServerProperties(), s.getAuthenticator());
      Vector sessionList = new Vector();
      sessionList.add(mailSession);

      // The transform output goes to a PreviewOutputStream that gets the server, the one-session
      // list, UTF-8, the preview address and the parent component.
      PreviewOutputStream previewStream = new PreviewOutputStream(server, sessionList, "UTF-8", paddr, parent);
      try
      {
         t.transform(new StreamSource(reader), new StreamResult(previewStream));
      }
      finally
      {
         reader.close();
         previewStream.close();
      }

      BroadcastCacheManager.fireReleaseCache("client_jid");
      return true;
   }

   /**
    * Previews the specified static broadcast.
    */
   public static boolean previewStaticEmail(String to, BulkEmailBroadcast b, File htmlFile, File textFile, File aolFile, Session session) throws Exception
   {
      String textContent = null, htmlContent = null, aolContent = null;
      String charset = "UTF-8";

      // Each supplied file is read fully as a UTF-8 string; a null file leaves its part null,
      // which decides the MIME layout below.
      if(textFile != null) textContent = BulkEmailUtils.getStreamString(new FileInputStream(textFile), "UTF-8");
      if(htmlFile != null) htmlContent = BulkEmailUtils.getStreamString(new FileInputStream(htmlFile), "UTF-8");
      if(aolFile  != null) aolContent  = BulkEmailUtils.getStreamString(new FileInputStream(aolFile), "UTF-8");

      InternetAddress dest      = new InternetAddress(to);
      InternetAddress from      = new InternetAddress(b.getFrom());
      // The personal name is set again with an explicit UTF-8 charset so the name is encoded in
      // that charset in the header.
      from.setPersonal(from.getPersonal(), "UTF-8");
      InternetAddress replyto = null;
      MimeMessage msg        = new MimeMessage(session);
      msg.setFrom(from);
      msg.setRecipient(Message.RecipientType.TO, dest);
      msg.setSubject(b.getSubject(), charset);

      // Boolean.valueOf is true only for "true" in any case, so the prefix is on when the property
      // is absent and off for any other value.
      boolean previewIdPrefix = Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true"));

      // Replaces the charset-qualified subject set above with the formatted
      // StaticPreviewPrefix.txt message built around the original subject.
      if (previewIdPrefix) msg.setSubject(BulkEmailUtils.formatMessage("StaticPreviewPrefix.txt", b.getSubject()));

      // Reply-To is set only when non-blank, and it takes the From address's personal name rather
      // than its own.
      if(b.getReplyTo() != null && b.getReplyTo().trim().length() > 0)
      {
         replyto = new InternetAddress(b.getReplyTo());

         Address replyArray[] = new Address[1];
         replyArray[0] = (Address)replyto;
         replyto.setPersonal(from.getPersonal(), "UTF-8");

         msg.setReplyTo(replyArray);
      }

      // With two or more parts the message is multipart/alternative in the fixed order text, HTML,
      // AOL; with exactly one, that part is the whole body; with none, no content is set.
      int partCount = 0;
      if(textContent != null) partCount++;
      if(htmlContent != null) partCount++;
      if(aolContent  != null) partCount++;

      if(partCount > 1)
      {
         MimeMultipart multi = new MimeMultipart();
         multi.setSubType("alternative");

         if(textContent != null)
         {
            MimeBodyPart plain = new MimeBodyPart();
            plain.setContent(textContent, "text/plain; charset=" + charset);
            multi.addBodyPart(plain);
         }

         if(htmlContent != null)
         {
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(htmlContent, "text/html; charset=" + charset);
            multi.addBodyPart(html);
         }

         if(aolContent != null)
         {
            MimeBodyPart aol = new MimeBodyPart();
            aol.setContent(aolContent, "text/x-aol; charset=" + charset);
            multi.addBodyPart(aol);
         }

         msg.setContent(multi);
      }
      else if(textContent != null) msg.setContent(textContent, "text/plain; charset=" + charset);
      else if(htmlContent != null) msg.setContent(htmlContent, "text/html; charset=" + charset);
      else if(aolContent  != null) msg.setContent(aolContent, "text/x-aol; charset=" + charset);

      // Sends through the transport configured by the message's session.
      SMTPTransport.send( msg );
      return true;
   }

   /**
    * Performs Xsl syntax check on source.
    */
   public static void syntaxCheckSource(String source) throws Exception
   {
      // Alternate syntax is converted to XSL first, so the check covers what the compiler actually
      // sees.
      source = AltSyntaxParser.compileAlternateSyntax(source);
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      OutputStreamWriter w   = new OutputStreamWriter(outStream, "UTF-8");
      PrintWriter out = new PrintWriter(w);

      // The source is wrapped in a stylesheet that declares the same parameter names the
      // transforms set, so references to them resolve during the check.
      out.print("<?xml version='1.0' encoding='utf-8'?>");
      out.print("<!-- ********************************************************** -->");
      out.print("<!-- XSL Header.                                                -->");
      out.print("<!-- ********************************************************** -->");
      out.print("<xsl:stylesheet version='1.0'");
      out.print("               xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:java='java' xmlns:javaext='http://xml.apache.org/xslt/java'>");
      out.print("<xsl:output method='html' encoding='utf-8'/>");
      out.print("<xsl:param name=\"tracker\"></xsl:param>");
      out.print("<xsl:param name=\"atracker\"></xsl:param>");
      out.print("<xsl:param name=\"crumblet\"></xsl:param>");
      out.print("<xsl:param name=\"optout\"></xsl:param>");
      out.print("<xsl:param name=\"rtable\"></xsl:param>");
      out.print("<xsl:param name=\"rtable_s13\"></xsl:param>");
      out.print("<xsl:param name=\"moniker\"></xsl:param>");
      out.print("<xsl:param name=\"appid\"></xsl:param>");
      out.print("<xsl:param name=\"jid\"></xsl:param>");
      out.print("<xsl:param name=\"gateway\"></xsl:param>");
      out.print("<xsl:param name=\"web\"></xsl:param>");
      out.print("<xsl:param name=\"getlink\"></xsl:param>");
      out.print("<xsl:param name=\"mcrumblet\"></xsl:param>");
      out.print("<xsl:param name=\"mtracker\"></xsl:param>");
      out.print("<xsl:param name=\"mgetlink\"></xsl:param>");
      out.print("<xsl:param name=\"address\"></xsl:param>");
      out.print("<xsl:param name=\"asp_wapurl\"></xsl:param>");
      out.print("<xsl:param name=\"audit_table\"></xsl:param>");
      out.println("<xsl:param name=\"sid\"></xsl:param>");
      out.println("<xsl:param name=\"puburl\"></xsl:param>");
      out.print("<xsl:param name=\"asp_to\"></xsl:param>");
      out.println("<xsl:param name=\"asp_wapurl_enc\"></xsl:param>");
      out.println("<xsl:param name=\"subject\"></xsl:param>");
      out.print("<xsl:param name=\"asp_preview\"></xsl:param>");

      out.print("<xsl:template match='TABLE/MERGEDATA'>");
      out.print("<xsl:variable name=\"aol\" select=\"substring(contains('test','aol'),1,1)\"/>");

      StringWriter sourceWriter = new StringWriter();
      StringReader sourceReader = new StringReader(source);
      // The source is run through HtmlEncoder before it is embedded in the template body.
      HtmlEncoder.encode(sourceReader, sourceWriter);

      out.print(sourceWriter.getBuffer().toString());
      out.print("</xsl:template> ");
      out.print("</xsl:stylesheet> ");
      // Closing flushes the PrintWriter and OutputStreamWriter chain so outStream holds the
      // complete document.
      out.close();

      ByteArrayInputStream sourceStream = new ByteArrayInputStream(outStream.toByteArray());
      // Two checks run in turn: a plain XML parse, then compilation as XSLT. A failure in either
      // surfaces as an exception, and normal return means the source passed. A fresh byte stream
      // is needed because the parse consumes the first one.
      BulkEmailUtils.parseXML(sourceStream);

      sourceStream = new ByteArrayInputStream(outStream.toByteArray());
      InputStreamReader reader = new InputStreamReader(sourceStream, "UTF-8");
      TransformerFactory tFactory = TransformerFactory.newInstance();
      tFactory.newTransformer(new StreamSource(reader));
      reader.close();
   }

   /**
    * Opens the supplied file with the command returned by
    * getBrowserCommand().
    */
   public static void openInBrowser(File f) throws Exception
   {
      try
      {
         // The command template's {0} is replaced by the file's absolute path; for example, on
         // Windows with no preference set this gives explorer "C:\x.html".
         String command = com.ralnoro.text.Message.format(getBrowserCommand(), f.getAbsolutePath());
         Runtime.getRuntime().exec(command);
      }
      catch(Exception e)
      {
         // Any failure, in formatting or in exec, is rethrown with a BrowserCmdFailed.txt message
         // naming the configured command, with the cause kept.
         String msg = EmailServerClientUtils.formatMessage("BrowserCmdFailed.txt", getBrowserCommand());
         throw new Exception(msg, e);
      }
   }

   /**
    * Opens the supplied url with the command returned by
    * getBrowserCommand().
    */
   public static void openInBrowser(String url) throws Exception
   {
      try
      {
         // Same as the File overload, but {0} is the url as given.
         String command = com.ralnoro.text.Message.format(getBrowserCommand(), url);
         Runtime.getRuntime().exec(command);
      }
      catch(Exception e)
      {
         String msg = EmailServerClientUtils.formatMessage("BrowserCmdFailed.txt", getBrowserCommand());
         throw new Exception(msg, e);
      }
   }

   /**
    * Gets the system-specified browser execution command.
    */
   public static String getBrowserCommand()
   {
      // A stored preference that is empty or only whitespace falls back to the OS default as if
      // unset.
      String cmd = ContentEditor.m_prefs.get("ce.browser.cmd", getDefaultBrowserCommand());

      if(cmd.trim().length() == 0) cmd = getDefaultBrowserCommand();
      return cmd;
   }

   /**
    * Gets the system default browser execution command
    */
   public static String getDefaultBrowserCommand()
   {
      String os = System.getProperty("os.name");

      if(os.indexOf("Windows") > -1) return "explorer \"{0}\"";
      else return "netscape \"file:///{0}\"";
   }

   /**
    * A HTMLEditorCommand system property overrides the OS-based default; its value is returned as
    * is, even when empty.
    */
   public static String getDefaultEditCommand()
   {
      // Reads the system property HTMLEditorCommand.
      String hec = System.getProperty("HTMLEditorCommand", null);
      if (hec != null) return hec;

      String os = System.getProperty("os.name");
      if(os.indexOf("Windows") > -1) return "NOTEPAD \"{0}\"";
      else return "xedit \"{0}\"";
   }

   /**
    * Gets the system-specified HTML editor execution command
    *
    * @return String editor execution command
    */
   public static String getEditorCommand()
   {
      // Blank preference values fall back to getDefaultEditCommand, and so to the
      // HTMLEditorCommand property when it is set.
      String cmd = ContentEditor.m_prefs.get("ce.html.editor.command", getDefaultEditCommand());

      if(cmd.trim().length() == 0) cmd = getDefaultEditCommand();

      return cmd;
   }

   /**
    * Gets the system default text editor execution command
    */
   public static String getDefaultTextEditCommand()
   {
      // A TextEditorCommand system property overrides the OS-based default, as HTMLEditorCommand
      // does for HTML.
      String tec = System.getProperty("TextEditorCommand", null);
      if (tec != null) return tec;

      String os = System.getProperty("os.name");
      if(os.indexOf("Windows") > -1) return "NOTEPAD \"{0}\"";
      else return "xedit \"{0}\"";
   }

   /**
    * Returns true if the server's security manager can be retrieved.
    */
   public static boolean isAdmin(BulkEmailServer s)
   {
      try
      {
         // Any exception from the call, whatever its cause, is reported as not being an admin.
         s.getSecurityManager();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Gets the system-specified text editor execution command
    */
   public static String getTextEditorCommand()
   {
      // Blank preference values fall back to getDefaultTextEditCommand.
      String cmd = ContentEditor.m_prefs.get("ce.text.editor.command", getDefaultTextEditCommand());

      if(cmd.trim().length() == 0) cmd = getDefaultTextEditCommand();

      return cmd;
   }
}
