package com.ralnoro.email.send;

import com.ralnoro.email.render.RenderThread;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.SupervisorThread;
import com.sun.mail.smtp.SMTPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 ClientPreviewOutputStream can be used to send preview emails from client code.
 It provides a simple stream-based sendMail interface which allows programmers
 to send preview emails without the normal full production email launch.
 */

public class ClientPreviewOutputStream extends SendOutputStream {
    private Vector m_plist = null;
    private long m_preview_count = 0;
    private Session m_session = null;
    private int  m_version = -1;
    private long m_formats = -1L;

    private boolean m_error_state = false;
    private Exception m_exception;
    private String m_default_charset = null;

    BulkEmailServer m_server = null;
    BulkEmailBroadcast m_broadcast = null;

    /********************************************************************************
     ClientPreviewOutputStream constructor.

     @param server the server used for properties and spam scanning
     @param session the session to send with
     @param email_encoding the desired charset
     eg. "ISO-8859-1" look in java.nio.charset.Charset for names
     @param plist a vector of email preview addresses
     @param version the broadcast version number
     @param formats the email type formats to send (formats are OR'd together)
     1 = text, 2 = html, 4 = aol, 8 = multipart, 0x10 = mobile
     @param broadcast the broadcast being previewed
     ********************************************************************************/

    public ClientPreviewOutputStream(BulkEmailServer server,
                                     Session session,
                                     String email_encoding,
                                     Vector plist,
                                     int      version,
                                     long     formats,
                                     BulkEmailBroadcast broadcast)
    {
        super(null, email_encoding, null);
        characterSet = email_encoding;

        m_session    = session;
        m_plist      = plist;
        m_version    = version;
        m_formats    = formats;
        // One retry gives each item two attempts in send.
        retries      = 1;

        m_server = server;
        m_broadcast = broadcast;

        // When this is false, send drops AOL content from every item.
        aolSupported = ServerProperties.getBoolean(server, "Aol5Supported");

        // fix the javamail AOL handler
        MailcapCommandMap mailcap =
                (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // This registers text/x-aol with the plain-text handler so JavaMail can write AOL parts.
        // It changes the default command map for the whole JVM, and the entry is added again on
        // every construction.
        mailcap.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
        MailcapCommandMap.setDefaultCommandMap(mailcap);

        // check for system property to use whatever encoding was specified in the broadcast templates
        if (Boolean.getBoolean("sem.inherit-encoding")) {
            // use the html source encoding if there is html source, otherwise the text source encoding
            if (broadcast.getHtmlSource() != null && broadcast.getHtmlSource().length() > 0) {
                // When HTML source is present, its encoding wins even if text source also exists.
                characterSet = broadcast.getHtmlSourceEncoding();
            }
            else {
                characterSet = broadcast.getTextSourceEncoding();
            }

            BulkEmailServerConfig c = SupervisorThread.getConfig();
            // Notice lines are printed only when there is no server config or the logging level is
            // 3.
            if ((c == null) || (c.getLoggingLevel() == BulkEmailConstants.LOGGING_LEVEL3)) {
                System.out.println(SendUtils.getProperties().getProperty("EncodingInherited.txt"));
                System.out.println(SendUtils.formatMessage("EncodingInherited2.txt", characterSet));
            }
        }
        m_default_charset = characterSet;
    }

    /**
     * m_exception is never cleared in this class, so after the first recorded failure every call
     * throws.
     */
    public boolean getErrorState() throws Exception {
        if (m_exception != null) {
            throw m_exception;
        }
        else {
            return m_error_state;
        }
    }

    /********************************************************************************
     send method to be called by addToOutputStream. The email_item param
     contains the parsed email_template from the outputstream.

     @param email_item the parsed email template parameters.
     ********************************************************************************/
    protected void send(DynamicSendItem email_item) throws Exception
    {
        // output render logger if using render thread
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof RenderThread) {
            ((RenderThread)currentThread).setLatestEmail(email_item.getTo());
        }

        // if the server does not allow aol, then don't send it
        if (!aolSupported) {
            // Content removal happens before the Clickatell and ASP branches, so those paths also
            // see the trimmed item.
            email_item.setAolContent(null);
        }

        if (email_item.getEncoding() != null) {
            // An item's encoding applies to that item only; items without one use the stream's
            // charset.
            characterSet = email_item.getEncoding();
        }
        else {
            characterSet = m_default_charset;
        }

        if (email_item.getOmitHtml()) {
            email_item.setHtmlContent(null);
        }

        if (email_item.getOmitText()) {
            email_item.setTextContent(null);
        }

        if (email_item.getOmitAol()) {
            email_item.setAolContent(null);
        }

        // check if we should send via the Clickatell HTTP interface ...
        if (email_item.getClickatellAPI() != null) {
            sendClickatell(email_item);
            return;
        }

        // check if we should send via the ASP interface ...
        if (email_item.getAspAPI() != null) {
            sendAsp(email_item);
            return;
        }

        // if this email was aborted, then deliver an email to notify the preview recipients
        if (email_item.getAborted()) {
            // The abort notice is sent once, with no retry, and is not counted in m_preview_count
            // or count.
            Session session = m_session;
            MimeMessage msg = new MimeMessage(session);

            // The From header is built from the local OS user name, not from the item.
            String fromHeader = SendUtils.formatMessage("EmailFrom.txt", System.getProperty("user.name"));
            InternetAddress fromAddress = new InternetAddress(fromHeader);
            msg.setFrom(fromAddress);

            String abortMessage = SendUtils.formatMessage("AbortedPreview.txt", email_item.getSubject());
            msg.setSubject(abortMessage);

            String email_body = SendUtils.getProperties().getProperty("PreviewAborted.txt");
            msg.setContent(email_body, "text/plain");

            // Each entry's string form is added as recipients, so an entry may hold a
            // comma-separated list.
            for(int i=0;i<m_plist.size();i++)
            {
                msg.addRecipients(Message.RecipientType.TO,
                                  m_plist.get(i).toString());
            }

            scan_send(msg);
            return;
        }

        int trys = 0;
        // Both counters advance once per item, before the retry loop, so retries are not counted
        // twice.
        m_preview_count++;
        Session session = m_session;
        count++;
        // Single-format previews already delivered for this item, in the order text, html, aol, mobile.
        boolean[] partSent = new boolean[4];

        // With retries set to 1 in the constructor, each item gets at most two attempts.
        for(trys=0;trys<=retries;trys++)
        {
            try
            {
                InternetAddress fromAddress =
                        new InternetAddress(email_item.getFrom());
                fromAddress.setPersonal(fromAddress.getPersonal(), characterSet);

                InternetAddress replytoAddress = null;

                SMTPMessage msg             = new SMTPMessage(session);
                msg.setFrom(fromAddress);

                // Add the preview recipients
                for(int i=0;i<m_plist.size();i++)
                {
                    msg.addRecipients(Message.RecipientType.TO,
                                      m_plist.get(i).toString());
                }

                // This subject is replaced by the preview-format subject on the multipart path and
                // on the text, html and aol single-part paths.
                msg.setSubject(email_item.getSubject(), characterSet);

                // Add custom headers
                Properties headers = email_item.getHeaders();
                // Only entries set directly in the Properties are enumerated, not its defaults. A
                // key that is not a String throws here and takes the generic retry path.
                Enumeration e      = headers.keys();

                while (e.hasMoreElements()) {
                    String name = (String)e.nextElement();
                    msg.addHeader(name, headers.getProperty(name));
                }

                if (email_item.getReplyTo() != null
                    && email_item.getReplyTo().trim().length() > 0)
                {
                    replytoAddress = new  InternetAddress(email_item.getReplyTo());
                    Address[] replytoArray = new Address[1];
                    replytoArray[0] = replytoAddress;
                    replytoAddress.setPersonal(
                            replytoAddress.getPersonal(), characterSet);
                    msg.setReplyTo(replytoArray);
                }

                // Only an exact empty string skips this step; a null mail-from is passed through
                // to setEnvelopeFrom.
                if(!"".equals(email_item.getMailFrom()))
                {
                    msg.setEnvelopeFrom(email_item.getMailFrom());
                }

                // The multipart path also sends each format as its own preview. For example,
                // formats 0x03 sends the text and html previews separately and builds the
                // multipart without sending it, because bit 8 is clear.
                if (SendUtils.needMultiPartMessage(email_item)) {
                    msg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                           email_item.getSubject(),
                                                           Integer.toString(m_version),
                                                           "MULTIPART"),
                                   characterSet);
                    MimeMultipart multi = new MimeMultipart();
                    // With the alternative subtype, readers show the last part they can display,
                    // so the order text, html, aol matters.
                    multi.setSubType("alternative");

                    // check to see if there is any text content and put it into the correct send part
                    if (email_item.getTextContent() != null
                        && !email_item.getTextContent().equals(""))
                    {
                        MimeBodyPart plain = new MimeBodyPart();
                        plain.setContent(email_item.getTextContent(), "text/plain; charset="+characterSet);
                        multi.addBodyPart(plain);
                        if (m_transfer_encoding != null) {
                            plain.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
                        }

                        // The single-format previews are sent while the multipart is still being
                        // built; each one is remembered so a retry does not send it again.
                        if (!partSent[0]) {
                            sendTextPart(session, email_item, fromAddress, replytoAddress);
                            partSent[0] = true;
                        }
                    }

                    // check to see if there is any html content and put it into the correct send part
                    if (email_item.getHtmlContent() != null
                        && !email_item.getHtmlContent().equals(""))
                    {
                        MimeBodyPart html = new MimeBodyPart();
                        html.setContent(email_item.getHtmlContent(), "text/html; charset="+characterSet);

                        multi.addBodyPart(html);
                        if (m_transfer_encoding != null) {
                            html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
                        }

                        if (!partSent[1]) {
                            sendHtmlPart(session, email_item, fromAddress, replytoAddress);
                            partSent[1] = true;
                        }
                    }

                    // check to see if there is any aol content and put it into the correct send part
                    if ( (email_item.getAolContent() != null)
                         && !(email_item.getAolContent().equals(""))
                            )
                    {
                        MimeBodyPart html = new MimeBodyPart();
                        html.setContent(email_item.getAolContent(), "text/x-aol; charset="+characterSet);
                        multi.addBodyPart(html);
                        if (m_transfer_encoding != null) {
                            html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
                        }

                        if (!partSent[2]) {
                            sendAolPart(session, email_item, fromAddress, replytoAddress);
                            partSent[2] = true;
                        }
                    }

                    // check to see if there is any mobile content and send it separately
                    if ( (email_item.getMobileContent() != null)
                         && !(email_item.getMobileContent().equals(""))
                            )
                    {
                        // Mobile content is never added to the multipart; it only goes out as its
                        // own preview under bit 0x10.
                        if (!partSent[3]) {
                            sendMobilePart(session, email_item, fromAddress, replytoAddress);
                            partSent[3] = true;
                        }
                    }

                    // Create a multipart message with attachments.
                    // For every attachment, make a body part and embed it into the Multipart
                    if (email_item.getAttachmentList() != null)
                    {
                        Vector alist = email_item.getAttachmentList();

                        // With attachments, the alternative part is wrapped as the first body part
                        // of a mixed multipart, and the attachments follow it.
                        MimeMultipart newparent = new MimeMultipart("mixed");
                        // The first item has to be the content.
                        MimeBodyPart contentPartRoot = new MimeBodyPart();
                        contentPartRoot.setContent(multi);
                        newparent.addBodyPart(contentPartRoot);

                        // Now add all the attachments to the content.
                        for (int i = 0; i < alist.size(); i++) {
                            CachedAttachment ca = (CachedAttachment) alist.get(i);
                            MimeBodyPart apart = new MimeBodyPart();
                            DataHandler dh = ca.getDataHandler();
                            apart.setDataHandler(dh);
                            apart.setFileName(dh.getName());
                            newparent.addBodyPart(apart);
                            // multi is replaced only inside the loop, so an empty attachment list
                            // leaves the alternative multipart as the message body.
                            multi = newparent;
                        }
                    }


                    msg.setContent(multi);
                    // check if the multipart bit is selected, and send
                    if ((m_formats & BulkEmailConstants.MULTIPART) != 0L) {
                        scan_send(msg);
                    }
                } else {
                    // Only the first non-empty body is used, in the order text, html, aol.
                    if ((email_item.getTextContent() != null)
                        && !(email_item.getTextContent().equals(""))) {
                        msg.setContent(email_item.getTextContent(), "text/plain; charset="+characterSet);
                        msg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                               email_item.getSubject(),
                                                               Integer.toString(m_version),
                                                               "TEXT"),
                                       characterSet);
                    } else if ((email_item.getHtmlContent() != null)
                               && !(email_item.getHtmlContent().equals(""))) {
                        msg.setContent(email_item.getHtmlContent(), "text/html; charset="+characterSet);
                        msg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                               email_item.getSubject(),
                                                               Integer.toString(m_version),
                                                               "HTML"),
                                       characterSet);
                    } else if ((email_item.getAolContent() != null)
                               && !(email_item.getAolContent().equals(""))) {
                        msg.setContent(email_item.getAolContent(), "text/x-aol; charset="+characterSet);
                        msg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                               email_item.getSubject(),
                                                               Integer.toString(m_version),
                                                               "AOL"),
                                       characterSet);
                    }


                    // check to see if there is any mobile content and send it separately
                    if ( (email_item.getMobileContent() != null)
                         && !(email_item.getMobileContent().equals(""))
                            )
                    {
                        sendMobilePart(session, email_item, fromAddress, replytoAddress);
                    }

                    if (m_transfer_encoding != null) {
                        msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
                    }
                    // The single-part message is sent whatever the format bits are. If text, html
                    // and aol are all empty, it goes out with no content set and with the raw
                    // subject.
                    scan_send(msg);
                }

                // On success the loop is left so the message is not sent again.
                break;
            }
            catch(SendFailedException se)
            {
                // A SendFailedException that names invalid addresses is rethrown at once without
                // another attempt, since resending to the same list would fail the same way. Any
                // other failure is retried until the last attempt, which records it for
                // getErrorState and rethrows.
                if(trys == retries || se.getInvalidAddresses() != null)
                {
                    m_error_state = true;
                    m_exception = se;
                    throw se;
                }
            }
            catch(Exception e)
            {
                if(trys == retries){
                    m_exception = e;
                    m_error_state = true;
                    throw e;
                }
            }
        }
    }

    //  convenience method to send a text version
    private void sendTextPart(Session session,
                              DynamicSendItem email_item,
                              InternetAddress from,
                              InternetAddress replyto) throws Exception {
        SMTPMessage tmsg = new SMTPMessage(session);

        // Set the content and set headers
        tmsg.setContent(email_item.getTextContent(), "text/plain; charset="+characterSet);
        tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                email_item.getSubject(),
                                                Integer.toString(m_version),
                                                "TEXT"),
                        characterSet);

        // set the replyto and from
        Address[] replyto_item = new Address[1];

        // replyto is null when the item has no non-blank reply-to, and the preview then carries
        // none.
        if (replyto != null) {
            replyto_item[0] = replyto;
            // This mutates the shared reply-to object on each call. It is reapplied with the same
            // characterSet every time, so the result is unchanged.
            replyto.setPersonal(replyto.getPersonal(), characterSet);
            tmsg.setReplyTo(replyto_item);
        }
        if (from != null) {
            tmsg.setFrom(from);
        }

        // Add the recipients
        for(int i = 0; i<m_plist.size();i++) {
            tmsg.addRecipients(Message.RecipientType.TO,
                               m_plist.get(i).toString());
        }

        // set the transfer encoding if needed
        if (m_transfer_encoding != null) {
            tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
        }

        // check if the text format bit is selected, and send
        if ((m_formats & BulkEmailConstants.TEXT) != 0L) {
            scan_send(tmsg);
        }
    }


    //  convenience method to send a html version
    private void sendHtmlPart(Session session,
                              DynamicSendItem email_item,
                              InternetAddress from,
                              InternetAddress replyto) throws Exception {
        SMTPMessage tmsg = new SMTPMessage(session);

        // Set the content and set headers
        tmsg.setContent(email_item.getHtmlContent(), "text/html; charset="+characterSet);
        tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                email_item.getSubject(),
                                                Integer.toString(m_version),
                                                "HTML"),
                        characterSet);

        // set the replyto and from
        Address[] replyto_item = new Address[1];

        if (replyto != null) {
            replyto_item[0] = replyto;
            replyto.setPersonal(replyto.getPersonal(), characterSet);
            tmsg.setReplyTo(replyto_item);
        }
        if (from != null) {
            tmsg.setFrom(from);
        }

        // Add the recipients
        for(int i = 0; i<m_plist.size();i++) {
            tmsg.addRecipients(Message.RecipientType.TO,
                               m_plist.get(i).toString());
        }

        // set the transfer encoding if needed
        if (m_transfer_encoding != null) {
            tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
        }

        // check if the html format bit is selected, and send
        if ((m_formats & BulkEmailConstants.HTML) != 0L) {
            scan_send(tmsg);
        }
    }

    //  convenience method to send a aol version
    private void sendAolPart(Session session,
                             DynamicSendItem email_item,
                             InternetAddress from,
                             InternetAddress replyto) throws Exception {
        SMTPMessage tmsg = new SMTPMessage(session);

        // Set the content and set headers
        tmsg.setContent(email_item.getAolContent(), "text/x-aol; charset="+characterSet);
        tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                email_item.getSubject(),
                                                Integer.toString(m_version),
                                                "AOL"),
                        characterSet);

        // set the replyto and from
        Address[] replyto_item = new Address[1];

        if (replyto != null) {
            replyto_item[0] = replyto;
            replyto.setPersonal(replyto.getPersonal(), characterSet);
            tmsg.setReplyTo(replyto_item);
        }
        if (from != null) {
            tmsg.setFrom(from);
        }

        // Add the recipients
        for(int i = 0; i<m_plist.size();i++) {
            tmsg.addRecipients(Message.RecipientType.TO,
                               m_plist.get(i).toString());
        }

        // set the transfer encoding if needed
        if (m_transfer_encoding != null) {
            tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
        }

        // check if the aol format bit is selected, and send
        if ((m_formats & BulkEmailConstants.AOL) != 0L) {
            scan_send(tmsg);
        }
    }

    //  convenience method to send a mobile device version
    private void sendMobilePart(Session session,
                                DynamicSendItem email_item,
                                InternetAddress from,
                                InternetAddress replyto) throws Exception {
        SMTPMessage tmsg = new SMTPMessage(session);

        // Set the content and set headers
        tmsg.setContent(email_item.getMobileContent(), "text/html; charset="+characterSet);
        tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt",
                                                email_item.getSubject(),
                                                Integer.toString(m_version),
                                                "MOBILE"),
                        characterSet);

        // set the replyto and from
        Address[] replyto_item = new Address[1];

        if (replyto != null) {
            replyto_item[0] = replyto;
            replyto.setPersonal(replyto.getPersonal(), characterSet);
            tmsg.setReplyTo(replyto_item);
        }
        if (from != null) {
            tmsg.setFrom(from);
        }

        // Add the recipients
        for(int i = 0; i<m_plist.size();i++) {
            tmsg.addRecipients(Message.RecipientType.TO,
                               m_plist.get(i).toString());
        }

        // set the transfer encoding if needed
        if (m_transfer_encoding != null) {
            tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
        }

        // check if the mobile format bit is selected, and send
        if ((m_formats & BulkEmailConstants.MOBILE) != 0L) {
            scan_send(tmsg);
        }
    }

    private void scan_send(MimeMessage message) throws Exception {
        String spamScanClass = ServerProperties.getProperty(m_server, "SpamScanClass", null);

        // Scanning needs both a configured scan class and a server. Without either, the message is
        // sent as is.
        if ((spamScanClass == null) || (m_server == null)) {
            Transport.send(message);
            return;
        }

        try {
            String method = "scanMessage";

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The message is written out in full so it can be passed over the remote stream. The
            // scanner returns a complete message, which is parsed again with this object's session
            // before sending.
            message.writeTo(outStream);

            BulkEmailServerRemoteStreamImpl remoteStream =
                            new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));

            Vector sig = new Vector();
            Vector parms = new Vector();

            sig.add(BulkEmailServerRemoteStream.class);
            parms.add(remoteStream);
            // The scanner class is invoked by name through the server, calling scanMessage with a
            // single remote-stream argument.
            BulkEmailServerRemoteStream remote =
                          (BulkEmailServerRemoteStream) m_server.invokeRemoteMethod(spamScanClass, method, sig, parms);

            // turn the remote stream back into an inputstream
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(remote);

            // copy stream
            outStream = new ByteArrayOutputStream();
            BulkEmailUtils.copyStream(adapter, outStream);

            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // m_session is the same session that send uses, so the scanned copy is sent with the
            // same settings.
            MimeMessage newMessage = new MimeMessage(m_session, inStream);

            Transport.send(newMessage);
            return;
        } catch (Exception e) {
            // Any failure here falls through to sending the original unscanned message. That
            // includes the remote call, reparsing the returned bytes, and the send of the scanned
            // copy. A failed send of newMessage therefore leads to a second attempt with the
            // original.
            e.printStackTrace();
        }

        // the spam scan failed, so send the original message unfiltered
        Transport.send(message);
    }
}
