package com.ralnoro.email.send;

import com.ralnoro.email.server.BulkEmailUtils;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 *  A simple proxy driver for the spooler.
 */

public class SpoolTransportProxy extends Transport {
    /**
     * A javax.mail Transport that, while a SpoolManager exists in this JVM, writes messages to
     * spool files for SpoolThreads to deliver. Otherwise it hands them to a wrapped SMTPTransport.
     */
    private boolean hasSpooler = true;
    private SMTPTransport m_sun_transport = null;
    private static String m_nl = null;

    /**
     *  Constructor for the SpoolTransportProxy object
     *
     *@param  session                 The mail session
     *@param  urlname                 The URL name of the transport
     *@exception  MessagingException  If the SMTP transport cannot be created
     */
    public SpoolTransportProxy( Session session, URLName urlname ) throws MessagingException {
        super( session, urlname );
        // Captured once: a manager booted after this transport is built is not seen by it.
        hasSpooler = SpoolManager.getSpoolManager() != null;
        m_sun_transport = new SMTPTransport( session, urlname );
    }

    public void close(){
        // On close, make sure to kill the sun transport object...
        try{
            if( m_sun_transport != null ){
                m_sun_transport.close();
            }
        }catch( Exception e ){
        }
        try{
            super.close();
        }catch( Exception e ){
        }
    }

    /**
     *  We need to override this method so that we are able to create a connection
     *  only if we are not using a spooler. If we do not have a spooler, or if
     *  the session property "sem.nospool" has been set, do a "real" connect on
     *  to the SMTP server. If we have a spooler, return true without doing
     *  anything....
     *
     *@param  hostList                The SMTP host
     *@param  port                    The SMTP port
     *@param  user                    The user name
     *@param  password                The password
     *@return                         Always true
     *@exception  MessagingException  If the real connect fails
     */
    protected boolean protocolConnect( String hostList, int port, String user, String password ) throws MessagingException {
        Properties p = session.getProperties();
        // "sem.nospool" is tested by presence only, so any value, even "false", turns spooling
        // off.
        if( !hasSpooler || p.containsKey( "sem.nospool" ) ){
            if( !m_sun_transport.isConnected() ){
                m_sun_transport.connect( hostList, port, user, password );
            }
        }
        // Returns true even when nothing is connected, so Transport treats this object as
        // connected and accepts sendMessage calls for spooling.
        return true;
    }


    /**
     *  Depending on the existence of a valid spool manager, send the message
     *  either to the spooler or to the registered SMTP transport proxy.
     *
     *@param  message                 The message to send
     *@param  nAddresses              The recipients
     *@exception  MessagingException  If spooling or sending fails
     */
    public void sendMessage( Message message, Address[] nAddresses ) throws MessagingException {
        Properties p = session.getProperties();
        // Must match the test in protocolConnect, or a message would go to a wrapped transport
        // that was never connected.
        if( hasSpooler && !p.containsKey( "sem.nospool" ) ){
            spoolMessage( message );
        }else{
            m_sun_transport.sendMessage( message, nAddresses );
        }
    }


    /**
     *  Spool a message for later delivery. This methods makes sure we only accept
     *  MimeMessages and calls the spool manager to make
     *  the message visible to all transports.
     *
     *@param  message                 The message to spool.
     *@exception  MessagingException  Thrown if this is not a MimeMessage.
     */
    protected static void spoolMessage( Message message ) throws MessagingException {

        // pre-block recipients for throttled domains - if any...
        if( message instanceof MimeMessage ){

            // Only TO recipients are checked for throttling. The first one in a throttled domain
            // sends the whole message to the throttle directory. If writing that file fails, the
            // loop goes on and the message may end up spooled normally.
            Address[] alist = message.getRecipients( Message.RecipientType.TO );
            for( int i = 0; alist != null && i < alist.length; i++ ){

                Address a = alist[ i ];

                if( a instanceof InternetAddress ){
                    InternetAddress ia = ( InternetAddress )a;
                    String em = ia.getAddress();
                    //check each a address for a throttled domain...
                    String p[] = em.split( "@" );
                    if( p.length > 1 && ThrottleManager.isMessageThrottled( p[ 1 ] ) ){
                        // write message to throttle dir and store
                        try{
                            File routeDir = BulkEmailUtils.getThrottleDir();
                            File tempFile = File.createTempFile( "spool", ".mimemsg", routeDir );
                            MimeMessage m = ( MimeMessage )message;
                            if ( m instanceof SMTPMessage ) {
                                SMTPMessage sm = (SMTPMessage)m;
                                if ( sm.getEnvelopeFrom()!=null ) {
                                    if ( Boolean.getBoolean("sem.debug") )
                                        System.out.println("SPOOLING NOTE: Storing EM_MAILFROM on the spooled/throttled message - "+sm.getEnvelopeFrom());
                                    // The header is added to the caller's message object.
                                    // SpoolThread reads it back to restore the envelope sender.
                                    sm.addHeader("SDM-MailFrom", sm.getEnvelopeFrom() );
                                }
                            }
                            FileOutputStream s = new FileOutputStream( tempFile );
                            try{
                                m.writeTo( s );
                            }catch( Exception we ){
                                try{ s.close(); }catch( Exception ce ){}
                                tempFile.delete();
                                throw we;
                            }
                            s.close();
                            ThrottleManager.getThrottleManager().addMessage( tempFile );
                            return;
                        }catch( Exception e ){
                            e.printStackTrace();
                        }
                    }
                }
            }

            // if we fall out of the above block, or if the message is not throttled, just spool it...
            File tempFile = null;
            FileOutputStream s = null;
            try{
                File queueDir = BulkEmailUtils.getSpoolDir();
                // The file is fully written and closed before addMessage, so a spool thread never
                // reads it half-written. Any failure is rethrown as a MessagingException that
                // keeps only the message text.
                tempFile = File.createTempFile( "spool", ".mimemsg", queueDir );
                MimeMessage m = ( MimeMessage )message;
                s = new FileOutputStream( tempFile );
                if ( m instanceof SMTPMessage ) {
                    SMTPMessage sm = (SMTPMessage)m;
                    if ( sm.getEnvelopeFrom()!=null ) {
                        if ( Boolean.getBoolean("sem.debug") )
                            System.out.println("NOTE: Storing EM_MAILFROM on the spooled message - "+sm.getEnvelopeFrom());
                        sm.addHeader("SDM-MailFrom", sm.getEnvelopeFrom() );
                    }
                }

                // determine if we want to write x-sender/x-receiver headers...
                boolean header = Boolean.getBoolean( "sem.spooler.headers" );

                if( header ){
                    //If we are doing headers, determine the line termination string...
                    // use the "sem.spooler.nl" property to set the nl value for the headers
                    // CRLF is assumed if the property is not found...
                    // trying to account for all oddities in the \r\n notation...
                    if( m_nl == null ){
                        String nl = System.getProperties().getProperty( "sem.spooler.nl", "\r\n" );
                        //allow the user to write the line breaks as literal \r and \n escapes
                        nl = nl.replaceAll( "\\\\r", "\r" );
                        m_nl = nl.replaceAll( "\\\\n", "\n" );
                    }

                    alist = message.getFrom();
                    if( alist != null ){
                        // Only the first From address and the first of all recipients, CC and BCC
                        // included, are recorded. These lines precede the MIME content in the file
                        // and are encoded with the platform default charset.
                        String from = alist[ 0 ].toString();
                        from = extractAddress( from );
                        String x_sender = "x-sender: " + from + m_nl;
                        s.write( x_sender.getBytes() );
                    }

                    // add x-receiver header with the first recipient
                    alist = message.getAllRecipients();
                    if( alist != null ){
                        String to = alist[ 0 ].toString();
                        to = extractAddress( to );
                        String x_receiver = "x-receiver: " + to + m_nl;
                        s.write( x_receiver.getBytes() );
                    }

                }

                m.writeTo( s );
                s.close();
                s = null;

                // May block while the manager starts its spool threads.
                SpoolManager.getSpoolManager().addMessage( tempFile );
            }catch( Exception e ){
                if( s != null ){
                    try{ s.close(); }catch( Exception ce ){}
                    tempFile.delete();
                }
                throw new MessagingException( e.getMessage() );
            }
        }else{
            throw new MessagingException( "Only MimeMessages are supported by the spooler." );
        }
    }

    /**
     * Extract an email address found in an inet header string. We will look for an embedded <> html-esque
     * standard for the address (i.e. embedded in extraneous text), but in the event that we do not find any,
     * we will return the original string passed unchanged so that we do preserve any header content we find.
     * @param in the header string
     * @return the embedded address, or the original string
     */
    private static String extractAddress ( String in ) {
        // Scans back from the first '@' to the nearest '<', space, '(', '[', ':' or newline, and
        // forward to the nearest '>', space, ']', ')' or newline. For example "x <u@h>" gives
        // "u@h" and "(u@h)" gives "u@h". Input without '@' is returned unchanged.
        try {
        // search for some embedded text in this string...
        int pos = in.indexOf('@');
        int start = 0, end=0;
        int ep = 0;
        boolean found = false;
        if ( pos == -1 )
            return in;

        for ( ep=pos; ep>=0; ep-- ) {
            if ( in.charAt(ep)=='<' || in.charAt(ep)==' ' || in.charAt(ep)=='('
                    || in.charAt(ep)=='[' || in.charAt(ep)==':' || in.charAt(ep)=='\n' ) {
                found = true;
                break;
            }
        }
        if ( found )
            start = ep+1;

        found = false;
        for ( ep=pos; ep<in.length(); ep++ ) {
            if ( in.charAt(ep)=='>' || in.charAt(ep)==' ' || in.charAt(ep)==']'
                    || in.charAt(ep)==')' || in.charAt(ep)=='\n' ) {
                found = true;
                break;
            }
        }
        if ( found )
            end = ep;
        else
            end = in.length();

        String embedded = in.substring(start, end);
        return embedded;
        } catch ( Exception e ) {
            return in;
        }
    }
}
