/*
 * Sends one broadcast, whose bodies are the same for every recipient, to a list of addresses on a
 * worker thread, and also offers static helpers that send a single message or a preview. The
 * thread's run reads the broadcast's text, HTML and AOL bodies, then parses recipient addresses
 * out of an XML stream. For each address it waits out any pause on the job, skips opted-out
 * addresses and hands the rest to sendStaticEmail. sendStaticEmail builds a MIME message, using
 * multipart/alternative when more than one body exists, retries delivery up to a given count and
 * writes audit entries to the log. sendStaticPreview builds the same message and, depending on the
 * bits of a type mask, also sends each body as its own preview. setJob must be called before the
 * thread starts, because run and the parser query the job's dead and paused state.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalOptOutFilter;
import com.sun.mail.smtp.SMTPMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Worker thread for one broadcast run. The per-recipient loop lives in run, while the send and
 * preview entry points are static and use only their arguments plus the class-wide properties and
 * transfer encoding.
 */
public class StaticSendThread extends Thread
{
    // Callers InputStream
    private InputStream m_instream;
    /**
     * Recipient addresses as strings, filled by parseChild in document order. Duplicates are kept,
     * so an address listed twice is sent twice. The list is created at the start of the send phase
     * and cleared at the end of run.
     */
    private Vector m_emails = null;

    // log from caller
    private BulkEmailServerLog m_plog = null;
    /**
     * Number of extra attempts per recipient; the constructor overwrites this default. With 10,
     * sendStaticEmail tries trys = 0 through 10, which is up to 11 deliveries.
     */
    private int m_retrys = 10;

    // Properties file
    private static Properties m_props = SendUtils.getProperties();

    /**
     * Local reference to the broadcast passed by caller.
     */
    private BulkEmailStaticBroadcast m_broadcast;

    // BulkEmailStaticBroadcast params
    private String m_textContent;

    private String m_htmlContent;

    private String m_aolContent;

    /**
     * Delivery behaviour: normal sends through Transport, simulate waits m_delay ms, and null
     * skips the send. setJob may replace this value with the broadcast's override.
     */
    int m_send_mode = BulkEmailConstants.SEND_MODE_NORMAL;
    /**
     * Milliseconds that each simulated send pauses; it has no effect in the other send modes.
     */
    int m_delay = 50;

    /**
     * Job controlling this run. It supplies the dead and paused state, the monitor to wait on
     * while paused, and the opt-out settings. It must be set through setJob before the thread
     * starts.
     */
    BulkEmailInternalJob m_job = null;

    /**
     * Mail session passed to every message built for this run.
     */
    private Session m_session = null;

    /**
     * Read once from the sem.Content-Transfer-Encoding system property when the class loads. When
     * it is non-null, it is written as the Content-Transfer-Encoding header of each body part or
     * single-body message, in both the send and the preview paths.
     */
    private static String m_transfer_encoding = System.getProperty("sem.Content-Transfer-Encoding", null); 

    /**
     * Constructor. The input stream carries an XML block holding the
     * recipient addresses.
     */
    public StaticSendThread ( InputStream instream, BulkEmailStaticBroadcast broadcast, BulkEmailServerLog log, Session session, int retrys )
    {
        // Names the thread so it can be picked out in thread dumps.
        super("Static Execution Work Thread");
        // run closes this stream after parsing, or earlier when the content can't be read or is
        // missing.
        m_instream = instream;
        m_session = session;
        m_plog = log;
        m_broadcast = broadcast;
        m_retrys = retrys;
    }

    public void setSendMode( int m )
    {
        m_send_mode = m;
    }

    public void setJob( BulkEmailInternalJob j )
    {
        m_job = j;
        // The override applies only when the job is executing and the broadcast's override is not
        // -1. A setSendMode call made after setJob replaces it again.
        if( m_job.getMode() == BulkEmailConstants.EXECUTE && m_job.getBroadcast().getSendModeOverride() != -1 )
            m_send_mode = m_job.getBroadcast().getSendModeOverride();
    }

    public void setDelay( int d )
    {
        m_delay = d;
    }

    /**
     * Runs in two guarded phases. The first reads all three bodies once and stops with a NoContent
     * error when none exists. The second parses recipients and sends to each one, checking the job
     * between recipients. Exceptions in either phase are logged rather than thrown.
     */
    public void run()
    {
        // Start time for the elapsed-seconds note written at the end.
        long stime = System.currentTimeMillis();
        try
        {
            m_textContent = m_broadcast.getTextContent();
            m_htmlContent = m_broadcast.getHtmlContent();
            m_aolContent = m_broadcast.getAolContent();
            // Content counts as missing only when all three bodies are null; an empty string still
            // counts as content here.
            if( (m_textContent == null) && (m_htmlContent == null) 
             && (m_aolContent == null ) )
            {
                m_plog.addError( m_props.getProperty("NoContent.txt") );
                m_textContent = null;
                m_htmlContent = null;
                m_instream.close();
                return;
            }
        }
        catch ( Exception e )
        {
            try
            {
                // Logging can itself fail; that failure is dropped so the stream still gets
                // closed.
                m_plog.addException( BulkEmailUtils.exceptionString( e ));
            }
            catch ( Exception le )
            {
                //ignore;
            }
            m_textContent =null;
            m_htmlContent = null;
            m_aolContent = null;
            try
            {
                m_instream.close();
            }
            catch ( Exception ce )
            {
                //ignore;
            }
            return;
        }

        try
        {
            // Progress notes are written only at logging level 3 or higher.
            if( m_plog != null && m_plog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3 )
                m_plog.addNote( m_props.getProperty("SendThreadStarted.txt") );

            m_emails = new Vector();
            // Parsing fills m_emails completely before any mail goes out, which is why the stream
            // can be closed right after it.
            parseEmailBlock();
            m_instream.close();
            m_instream = null;

            // A job killed during parsing stops here with nothing sent.
            if( m_job.isDead() ) return;
            // Each recipient re-checks the dead and paused state first, so a kill or pause takes
            // effect between two sends, not during one.
            for( int i = 0; i < m_emails.size(); i++ )
            {
                // see if we are dead
                if( m_job.isDead() )
                    return;

                // check for pause
                if( m_job != null && m_job.isPaused() )
                {
                    // Blocks on the job's monitor until another thread calls notify on it. Both
                    // flags are re-tested after each wake-up, so a spurious wake-up and a kill
                    // while paused are both handled.
                    while( m_job.isPaused() && m_job.isDead() == false )
                    {
                        try
                        {
                            synchronized (m_job) { m_job.wait(); }
                        }
                        catch( Exception ie )
                        {
                            // An interrupt while paused becomes an IOException, which the outer
                            // catch logs; that ends the run.
                            throw new IOException( ie.getMessage() );
                        }
                    }
                }

                // do opt out check
                boolean optout = isOptOut( (String) m_emails.get( i ) );
                // Opted-out addresses get an optout audit entry and are skipped without any send
                // attempt.
                if( optout == true )
                {
                    m_plog.addAuditError("optout", (String) m_emails.get( i ), "");
                    continue;
                }

                // Each call builds its message from the broadcast afresh. Delivery failures for
                // one address are logged inside the call and do not stop the loop, but an
                // exception that escapes the call ends the run.
                sendStaticEmail( (String) m_emails.get( i ), m_broadcast, 
                                 m_plog, m_retrys, m_session, m_send_mode, m_delay );
            }
            long etime = System.currentTimeMillis();
            if( m_plog != null && m_plog.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3 )
                m_plog.addNote( SendUtils.formatMessage("SendThreadStopped.txt", Double.toString((etime-stime)/1000.0)) );
        }
        catch ( Exception e )
        {
            if( m_plog != null )
            {
                try
                {
                    m_plog.addException( BulkEmailUtils.exceptionString( e ));
                }
                catch ( Exception le )
                {
                    //ignore;
                }
            }
        }
        // Releases the recipient list and bodies so a finished thread object holds no large data.
        if( m_emails != null )
        {
            m_emails.clear();
            m_emails = null;
        }
        m_textContent =null;
        m_htmlContent = null;
    }

    /**
     * Parses the whole stream as XML and passes each child of the document's first node to
     * parseChild. It returns 0 on every path. Parse errors are logged and swallowed, leaving
     * m_emails with whatever addresses were gathered before the error.
     */
    private int parseEmailBlock()
        throws Exception
    {
        try
        {
            Document doc = BulkEmailUtils.parseXML( m_instream );
            // The first node itself and its direct children are never compared with the address
            // element name; only elements below them are.
            NodeList myNodeList = doc.getFirstChild().getChildNodes();
            for ( int i=0; i<myNodeList.getLength( ); i++ )
            {
                Node n = myNodeList.item( i );
                if( m_job.isDead() )
                    return 0;
                parseChild( n );
            }
        }
        catch ( Exception e )
        {
            if( m_plog != null )
                m_plog.addException( BulkEmailUtils.exceptionString( e ));
        }
        return 0;
    }

    private void parseChild( Node n )
    {
        NodeList myNodeList = n.getChildNodes( );
        for ( int i=0; i<myNodeList.getLength( ); i++ )
        {
            if( m_job.isDead() )
                return;
            Node cn = myNodeList.item( i );
            switch ( cn.getNodeType( ) )
            {
                case Node.ELEMENT_NODE:

                    if( cn.getNodeName( ).equalsIgnoreCase( m_broadcast.getAddrVar() ) )
                    {
                        // An empty address element has no child and is skipped. Only the first
                        // child is read, and its value is not trimmed, so whitespace inside the
                        // element reaches the send.
                        if ( cn.getChildNodes().item( 0 ) != null )
                        {
                            String to = cn.getChildNodes().item( 0 ).getNodeValue( );
                            m_emails.add( to );
                        }
                    }
                    else parseChild( cn );
                    break;
            }
        }
    }

    /**
     * Builds and sends one message to a single address, rebuilding it on every attempt. It returns
     * after the first successful send or simulation, and immediately in null mode. It also returns
     * after logging when a SendFailedException names invalid addresses or when the final attempt
     * fails. Other failures before the last attempt lead to another try without any log entry.
     */
    public static void sendStaticEmail( String to,
                                        BulkEmailStaticBroadcast camp, 
                                        BulkEmailServerLog log, 
                                        int retrys, Session session, 
                                        int send_mode, int delay )
        throws Exception
    {
        int trys = 0;

        String textContent = null;

        String htmlContent = null;
        
        String aolContent = null;

        // Default charset for the subject, the personal names and the body content types, unless
        // the inherit-encoding property is set.
        String charset = "UTF-8";
        
        Session mailSession;
        InternetAddress dest;

        // check for override of Encoding...
        if( java.lang.Boolean.getBoolean( "sem.inherit-encoding" ) )
        {
            BulkEmailBroadcast b = camp;
            if ( b.getHtmlSource() != null && b.getHtmlSource().length() > 0 )
            {
                charset = b.getHtmlSourceEncoding();
            }
            else
            {
                charset = b.getTextSourceEncoding();
            }
        }

        try
        {
            textContent = camp.getTextContent();
            htmlContent = camp.getHtmlContent();
            aolContent = camp.getAolContent();
            mailSession = session;
            dest = null;
            trys = 0;
        }
        catch ( Exception e )
        {
            log.addException( BulkEmailUtils.exceptionString( e ));
            return;
        }

        // trys runs from 0 to retrys inclusive, so retrys = 0 still makes one attempt. A retry
        // happens only when a catch block falls through without returning.
        for( ; trys <= retrys; trys++ )
        {
            try
            {
                // Parsing is repeated on every attempt; an AddressException from it is reported as
                // invalid once the last attempt is reached.
                dest = new InternetAddress( to );
                BulkEmailUtils.checkEmailAddress( to );
                InternetAddress from = new InternetAddress( camp.getFrom() );
                // Re-applies the existing personal name so that it is encoded with the chosen
                // charset.
                from.setPersonal( from.getPersonal(), charset );
                InternetAddress replyto = null;


                // Start constructing the message.
                MimeMessage msg = new MimeMessage( mailSession );
                if( m_transfer_encoding != null )
                {
                }
                msg.setFrom( from );
                msg.setRecipient( Message.RecipientType.TO, dest );
                msg.setSubject( camp.getSubject(), charset );

                // set cc stuff
                Vector ccs = camp.getCc();
                InternetAddress[] ccAddresses = null;
                // Cc and bcc lists are optional; an unparsable entry throws AddressException and
                // fails the attempt.
                if( ccs != null && ccs.size() > 0 )
                {
                    ccAddresses = new InternetAddress[ccs.size()];
                    for( int i = 0; i < ccs.size(); i++ )
                    {
                        ccAddresses[i] = new InternetAddress( (String)ccs.get( i ) );
                    }
                    msg.setRecipients( Message.RecipientType.CC, ccAddresses );
                }

                // set bcc stuff
                Vector bccs = camp.getBcc();
                InternetAddress[] bccAddresses = null;
                if( bccs != null && bccs.size() > 0 )
                {
                    bccAddresses = new InternetAddress[bccs.size()];
                    for ( int i = 0; i < bccs.size(); i++ )
                    {
                        bccAddresses[i] = new InternetAddress( (String)bccs.get( i ) );
                    }
                    msg.setRecipients( Message.RecipientType.BCC, bccAddresses );
                }

                // Reply-to is set only when it is non-blank after trimming.
                if( camp.getReplyTo() != null && camp.getReplyTo().trim().length() > 0 )
                {
                    replyto = new InternetAddress( camp.getReplyTo() );
                    Address[] a = new Address[1];
                    a[0] = replyto;
                    replyto.setPersonal( replyto.getPersonal(), charset );
                    msg.setReplyTo( a );
                }

                // Counting the non-null bodies picks the layout. With text and HTML both present
                // the count is 2, and a multipart/alternative is built with plain first, then
                // HTML, then AOL. With a single body, that body becomes the whole message.
                int contentCount = 0;
                if( textContent != null ) contentCount++;
                if( htmlContent != null ) contentCount++;
                if( aolContent != null ) contentCount++;
                if( contentCount > 1 )
                {
                    MimeMultipart multi = new MimeMultipart();
                    multi.setSubType( "alternative" );
                    if( textContent != null )
                    {
                        MimeBodyPart plain = new MimeBodyPart();
                        plain.setContent( textContent,
                                          "text/plain; charset=" + charset );
                        multi.addBodyPart( plain );
                        if( m_transfer_encoding != null )
                            plain.setHeader("Content-Transfer-Encoding",
                                            m_transfer_encoding);
                    }
                    if( htmlContent != null)
                    {
                        MimeBodyPart html = new MimeBodyPart();
                        html.setContent( htmlContent,
                                          "text/html; charset=" + charset );
                        multi.addBodyPart(html);
                        msg.setContent(multi);
                        if( m_transfer_encoding != null )
                            html.setHeader("Content-Transfer-Encoding",
                                            m_transfer_encoding);
                    }
                    if( aolContent != null )
                    {
                        MimeBodyPart aol = new MimeBodyPart();
                        aol.setContent( aolContent,
                                          "text/x-aol; charset=" + charset );
                        multi.addBodyPart(aol);
                        msg.setContent(multi);
                        if( m_transfer_encoding != null )
                            aol.setHeader("Content-Transfer-Encoding",
                                            m_transfer_encoding);
                    }
                }
                else
                {
                    if( textContent != null )
                        msg.setContent( textContent,
                                        "text/plain; charset=" + charset );
                    else if( htmlContent != null )
                        msg.setContent( htmlContent,
                                        "text/html; charset=" + charset );
                    else if( aolContent != null )
                        msg.setContent( aolContent,
                                        "text/x-aol; charset=" + charset );
                    // With a single body, the transfer encoding goes on the message itself instead
                    // of on a part.
                    if( m_transfer_encoding != null )
                        msg.setHeader("Content-Transfer-Encoding",
                                        m_transfer_encoding);
                }

                // send mode 3 simulates the send, 2 skips it
                if( send_mode == BulkEmailConstants.SEND_MODE_SIMULATE )
                {
                    // The wait is on a message that no other thread sees, so it acts as a timed
                    // pause of delay milliseconds in place of the real send.
                    synchronized( msg )
                    {
                        msg.wait( delay );
                    }
                }
                else if( send_mode == BulkEmailConstants.SEND_MODE_NULL )
                {
                    // Null mode returns before logging, so no audit entry is written for the
                    // address.
                    return;
                }
                else Transport.send(msg);
                if( log != null )
                {
                    // The audit entry says send simulated or sent, depending on the mode.
                    if( send_mode == BulkEmailConstants.SEND_MODE_SIMULATE )
                        log.addAuditNote("send simulated", dest.getAddress(),"");
                    else log.addAuditNote("sent", dest.getAddress(), "");
                }
                return;
            }
            catch ( SendFailedException se )
            {
                // A SendFailedException ends the attempts when it is the last attempt or when the
                // server named invalid addresses; otherwise the loop tries again. Example: with
                // retrys = 2, failures on trys 0 and 1 are silent, and a third failure is logged
                // with attempt count 3.
                if( log != null && ( trys == retrys
                                     || se.getInvalidAddresses( ) != null ) )
                {
                    log.addException( BulkEmailUtils.exceptionString( se ));
                    log.addError( SendUtils.formatMessage(
                        "Abort.txt", dest != null ? dest.getAddress() : "",
                        Integer.toString( trys + 1 ) ) );
                    if( log != null )
                    {
                        Address[] a;
                        a = se.getInvalidAddresses( );
                        if ( a != null )
                        {
                            for( int i = 0; i < a.length; i++ )
                            {
                                // Each invalid address gets its own invalid audit entry, and each
                                // valid but unsent address gets a failed entry.
                                log.addAuditError( "invalid", a[i].toString(), "" );
                            }
                        }
                        a = se.getValidUnsentAddresses( );
                        if ( a != null )
                        {
                            for( int i = 0; i < a.length; i++ )
                            {
                                log.addAuditError( "failed", a[i].toString(), "" );
                            }
                        }
                    }
                    return;
                }
            }
            catch ( Exception e )
            {
                // Other exceptions are logged only on the last attempt; earlier ones fall through
                // to another try.
                if( log != null && trys == retrys )
                {
                    log.addError( SendUtils.formatMessage(
                        "Abort.txt", dest != null ? dest.getAddress() : "",
                        Integer.toString( trys + 1 ) ) );

                    // A malformed address is audited as invalid, and any other failure as abort.
                    if( e instanceof AddressException )
                        log.addAuditError("invalid", dest != null ? dest.getAddress() : "", "" );
                    else log.addAuditError("abort", dest != null ? dest.getAddress() : "","" );
                    String failure = null;
                    // A null or blank recipient uses a separate message text that has no address
                    // in it.
                    if( to != null && to.trim().length() != 0 )
                        failure = SendUtils.formatMessage("FailureException.txt",
                                                          to, e.getMessage() );
                    else failure = SendUtils.formatMessage("BlankAddressException2.txt", "");
                    // The failure text is wrapped in a new exception so it goes through the same
                    // exceptionString formatting as other errors.
                    Exception myException = new Exception(failure);
                    myException.fillInStackTrace();
                    log.addException( BulkEmailUtils.exceptionString( myException ));
                }
            }
        }
    }

    /**
     * Looks the address up in the job's opt-out table through InternalOptOutFilter, using the
     * connection details of the job's data provider. Returns false when opt-outs are off, when no
     * provider is set, or when the lookup throws, so a failed lookup lets the message go out.
     */
    private boolean isOptOut( String address )
    {
        try
        {
            if( m_job.processingOptOuts() == false )
                return false;
            if( m_job.getOptOutProvider() == null )
                return false;
            BulkEmailDataProvider p = m_job.getOptOutProvider();
            return InternalOptOutFilter.containsAddress(
                                          m_job.getJID(),
                                          address,
                                          "Address",
                                          m_job.getOptOutTable(),
                                          p.getDriver(),
                                          p.getURI(),
                                          p.getUserID(),
                                          p.getPassword(),
                                          null); 
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Sends a preview of the broadcast to one address with no retries and no opt-out check. types
     * is a bit mask. With several bodies, each of TEXT, HTML and AOL sends that body alone as its
     * own message, and MULTIPART sends the combined message. With a single body, the message is
     * sent whatever types holds. Send failures propagate to the caller.
     */
    public static void sendStaticPreview( String to,
                                        BulkEmailStaticBroadcast camp,
                                        BulkEmailServerLog log,
                                        Session session, 
                                        int types)
        throws Exception
    {
        String textContent = null;
        String htmlContent = null;
        String aolContent = null;
        boolean do_prefix = false;

        Session mailSession;
        InternetAddress dest;

        String charset = "UTF-8";
        // Subject prefixes are on unless the sem.preview_id_prefix system property holds something
        // other than true, compared ignoring case.
        do_prefix = Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
        
        // check for override of Encoding...
        if( java.lang.Boolean.getBoolean( "sem.inherit-encoding" ) )
        {
            BulkEmailBroadcast b = camp;
            if ( b.getHtmlSource() != null && b.getHtmlSource().length() > 0 )
            {
                charset = b.getHtmlSourceEncoding();
            }
            else
            {
                charset = b.getTextSourceEncoding();
            }
        }

        try
        {
            textContent = camp.getTextContent();
            htmlContent = camp.getHtmlContent();
            aolContent = camp.getAolContent();
            mailSession = session;
            dest = null;
        }
        catch ( Exception e )
        {
            log.addException( BulkEmailUtils.exceptionString( e ));
            return;
        }

        try
        {
            dest = new InternetAddress( to );
            InternetAddress from = new InternetAddress( camp.getFrom() );
            from.setPersonal( from.getPersonal(), charset );
            InternetAddress replyto = null;


            // Start constructing the message.
            MimeMessage msg = new MimeMessage( mailSession );
            msg.setFrom( from );
            msg.setRecipient( Message.RecipientType.TO, dest );
            // With prefixes on, the subject goes through the StaticPreviewAll message text, which
            // lets the combined preview be told apart from the per-body ones.
            if( do_prefix == true )
                msg.setSubject( SendUtils.formatMessage("StaticPreviewAll.txt", camp.getSubject()), charset );
            else msg.setSubject( camp.getSubject(), charset );

            // set cc stuff
            Vector ccs = camp.getCc();
            InternetAddress[] ccAddresses = null;
            if( ccs != null && ccs.size() > 0 )
            {
                ccAddresses = new InternetAddress[ccs.size()];
                for( int i = 0; i < ccs.size(); i++ )
                {
                    ccAddresses[i] = new InternetAddress( (String)ccs.get( i ) );
                }
                msg.setRecipients( Message.RecipientType.CC, ccAddresses );
            }

            // set bcc stuff
            Vector bccs = camp.getBcc();
            InternetAddress[] bccAddresses = null;
            if( bccs != null && bccs.size() > 0 )
            {
                bccAddresses = new InternetAddress[bccs.size()];
                for ( int i = 0; i < bccs.size(); i++ )
                {
                    bccAddresses[i] = new InternetAddress((String)bccs.get( i ));
                }
                msg.setRecipients( Message.RecipientType.BCC, bccAddresses );
            }

            // set replyTo stuff
            if( camp.getReplyTo() != null && camp.getReplyTo().trim().length() > 0 )
            {
                replyto = new InternetAddress(camp.getReplyTo());
                Address[] a = new Address[1];
                a[0] = replyto;
                replyto.setPersonal( replyto.getPersonal(), charset );
                msg.setReplyTo( a );
            }

            int contentCount = 0;
            if( textContent != null ) contentCount++;
            if( htmlContent != null ) contentCount++;
            if( aolContent != null ) contentCount++;
            // Example: types = TEXT | MULTIPART with text and HTML present sends two messages, the
            // plain-only preview and the combined alternative one. The HTML preview is built but
            // not sent.
            if( contentCount > 1 )
            {
                MimeMultipart multi = new MimeMultipart();
                multi.setSubType( "alternative" );
                if( textContent != null )
                {
                    MimeBodyPart plain = new MimeBodyPart();
                    plain.setContent( textContent,
                                      "text/plain; charset=" + charset );
                    multi.addBodyPart( plain );
                    if( m_transfer_encoding != null )
                        plain.setHeader("Content-Transfer-Encoding",
                                        m_transfer_encoding);
                    
                    // build text part
                    sendTextPart(session, charset, do_prefix, types, camp, dest, from, replyto);
                }
                if( htmlContent != null )
                {
                    MimeBodyPart html = new MimeBodyPart();
                    html.setContent( htmlContent,
                                      "text/html; charset=" + charset );
                    multi.addBodyPart(html);
                    msg.setContent(multi);
                    if( m_transfer_encoding != null )
                        html.setHeader("Content-Transfer-Encoding",
                                        m_transfer_encoding);
                    
                    // build the html part
                    sendHtmlPart(session, charset, do_prefix, types, camp, dest, from, replyto);
                }
                if( aolContent != null )
                {
                    MimeBodyPart aol = new MimeBodyPart();
                    aol.setContent( aolContent,
                                      "text/x-aol; charset=" + charset );
                    multi.addBodyPart(aol);
                    msg.setContent(multi);
                    if( m_transfer_encoding != null )
                        aol.setHeader("Content-Transfer-Encoding",
                                        m_transfer_encoding);
                    
                    // build the aol part
                    sendAolPart(session, charset, do_prefix, types, camp, dest, from, replyto);
                }

                // bit 8 of types sends the combined multipart message
                if( (types & BulkEmailConstants.MULTIPART) != 0 )
                    Transport.send(msg);
            }
            else
            {
                if( textContent != null )
                    msg.setContent( textContent, "text/plain; charset=" + charset );
                else if( htmlContent != null )
                    msg.setContent( htmlContent, "text/html; charset=" + charset );
                else if( aolContent != null )
                    msg.setContent( aolContent, "text/x-aol; charset=" + charset );
                if( m_transfer_encoding != null )
                    msg.setHeader("Content-Transfer-Encoding",
                                    m_transfer_encoding);
                // A single-body preview is always sent; types is not consulted.
                Transport.send(msg);
            }
        }
        catch ( SendFailedException se )
        {
            // Rethrown unchanged; this method writes nothing to the log about send failures.
            throw se;
        }
    }

    /**
     * Builds a standalone text/plain preview as an SMTPMessage and sends it only when the TEXT bit
     * is set in types. The message is built either way.
     */
    private static void sendTextPart(Session mailSession, String charset, 
        boolean doPrefix, int types, BulkEmailBroadcast b, InternetAddress to,
        InternetAddress from, InternetAddress replyto)
        throws Exception
    {
        // do text preview
		try
		{
			// Empty or whitespace-only text skips this preview. If reading the text throws, the
			// check is skipped and building continues.
			if( b.getTextContent().trim().length() == 0 )
				return;
		}
		catch( Exception e ) { } // its ok not to have text so ignore
        SMTPMessage tmsg = new SMTPMessage( mailSession );
        tmsg.setContent( b.getTextContent(),
                          "text/plain; charset=" + charset );
        // The prefix uses the StaticPreviewText message text.
        if( doPrefix == true )
            tmsg.setSubject( SendUtils.formatMessage("StaticPreviewText.txt", b.getSubject()), charset );
        else tmsg.setSubject( b .getSubject(), charset );
        Address[] a = new Address[1];
        // Reply-to and from are optional here; the only recipient is the preview address.
        if( replyto != null )
        {
            a[0] = replyto;
            replyto.setPersonal( replyto.getPersonal(), charset );
            tmsg.setReplyTo( a );
        }
        if( from != null )
            tmsg.setFrom( from );
        tmsg.setRecipient( Message.RecipientType.TO, to );
        if( m_transfer_encoding != null )
            tmsg.setHeader("Content-Transfer-Encoding",
                            m_transfer_encoding);
        if( (types & BulkEmailConstants.TEXT) != 0 )
            Transport.send(tmsg);
    }

    /**
     * Same steps as sendTextPart, but for the HTML body: text/html content, the StaticPreviewHtml
     * prefix, and a send only when the HTML bit is set.
     */
    private static void sendHtmlPart(Session mailSession, String charset, 
        boolean doPrefix, int types, BulkEmailBroadcast b, InternetAddress to,
        InternetAddress from, InternetAddress replyto)
        throws Exception
    {
        // do html preview
		try
		{
			if( b.getHtmlContent().trim().length() == 0 )
				return;
		}
		catch( Exception e ) { } // its ok not to have html so ignore
        SMTPMessage tmsg = new SMTPMessage( mailSession );
        tmsg.setContent( b.getHtmlContent(),
                          "text/html; charset=" + charset );
        if( doPrefix == true )
            tmsg.setSubject( SendUtils.formatMessage("StaticPreviewHtml.txt", b.getSubject()), charset );
        else tmsg.setSubject( b .getSubject(), charset );
        Address[] a = new Address[1];
        if( replyto != null )
        {
            a[0] = replyto;
            replyto.setPersonal( replyto.getPersonal(), charset );
            tmsg.setReplyTo( a );
        }
        if( from != null )
            tmsg.setFrom( from );
        tmsg.setRecipient( Message.RecipientType.TO, to );
        if( m_transfer_encoding != null )
            tmsg.setHeader("Content-Transfer-Encoding",
                            m_transfer_encoding);
        if( (types & BulkEmailConstants.HTML) != 0 )
            Transport.send(tmsg);
    }

    /**
     * Same steps for the AOL body: text/x-aol content, the StaticPreviewAol prefix, and the AOL
     * bit of types.
     */
    private static void sendAolPart(Session mailSession, String charset, 
        boolean doPrefix, int types, BulkEmailBroadcast b, InternetAddress to,
        InternetAddress from, InternetAddress replyto)
        throws Exception
    {
        // do aol preview
		try
		{
			if( b.getAolContent().trim().length() == 0 )
				return;
		}
		catch( Exception e ) { } // its ok not to have aol content so ignore
        SMTPMessage tmsg = new SMTPMessage( mailSession );
        tmsg.setContent( b.getAolContent(),
                          "text/x-aol; charset=" + charset );
        if( doPrefix == true )
            tmsg.setSubject( SendUtils.formatMessage("StaticPreviewAol.txt", b.getSubject()), charset );
        else tmsg.setSubject( b .getSubject(), charset );
        Address[] a = new Address[1];
        if( replyto != null )
        {
            a[0] = replyto;
            replyto.setPersonal( replyto.getPersonal(), charset );
            tmsg.setReplyTo( a );
        }
        if( from != null )
            tmsg.setFrom( from );
        tmsg.setRecipient( Message.RecipientType.TO, to );
        if( m_transfer_encoding != null )
            tmsg.setHeader("Content-Transfer-Encoding",
                           m_transfer_encoding);
        // The AOL preview goes out only when the AOL bit is set; otherwise the built message is
        // discarded.
        if( (types & BulkEmailConstants.AOL) != 0 )
            Transport.send(tmsg);
    }
}
