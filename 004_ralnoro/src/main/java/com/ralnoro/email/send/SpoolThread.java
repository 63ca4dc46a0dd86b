package com.ralnoro.email.send;

import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.SupervisorThread;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.URLName;

/**
 * Worker that takes spooled files from the manager and sends each one over one of its SMTP
 * connections, rotating among them.
 */
public class SpoolThread extends Thread {
    private SpoolManager m_manager = null;
    private boolean alive = true;
    private Vector m_servers = null;
    private Vector m_transports = new Vector();
    private Vector m_sessions = new Vector();
    private int m_counter = 0;

    /**
     *  Constructor for the SpoolThread object
     *
     *@param  manager                 The spool manager to take messages from
     *@param  config                  The server configuration holding the mail servers
     *@exception  Exception           If the configuration cannot be read
     */
    public SpoolThread( SpoolManager manager, BulkEmailServerConfig config ) throws Exception {
        m_manager = manager;
        m_servers = config.getEmailServers();
        // Connections are opened here. A thread that ends up with none waits in run and reconnects.
        initTransports();
    }


    /**
     *  Re-initialize all SMTP transports
     */
    private void initTransports(){
        //first close all transport objects....
        for( int i = 0; i < m_transports.size(); i++ ){
            try{
                SMTPTransport t = ( SMTPTransport )m_transports.get( i );
                t.close();
            }catch( Exception e ){
                SupervisorThread.getServerLog().addException( BulkEmailUtils.exceptionString( e ) );
            }
        }
        // The list is emptied before reconnecting, so a server that fails to reconnect drops out
        // of the rotation.
        m_transports.clear();
        m_sessions.clear();

        //..then re-create each instance
        for( int i = 0; i < m_servers.size(); i++ ){
            JavaMailServer s = ( JavaMailServer )m_servers.get( i );

            // Only servers whose "sem.provider" names SpoolTransportProxy are used for spooled
            // delivery. All others are skipped.
            String driver = s.getServerProperties().getProperty( "sem.provider", "" );
            if( driver.equalsIgnoreCase( "com.ralnoro.email.send.SpoolTransportProxy" ) ){
                try{
                    // give the session its own copy of the server properties
                    Session mailSession = Session.getInstance( ( Properties )s.getServerProperties().clone(), s.getAuthenticator() );
                    SendUtils.setSessionSMTPDriver( mailSession, true );
                    SMTPTransport t = new SMTPTransport( mailSession, new URLName( "smtp:" ) );
                    // A connect failure is logged and the server is left out. If every server
                    // fails, run waits and reconnects.
                    t.connect( s.getServerProperties().getProperty( "mail.smtp.host" ), s.getUserid(), s.getPassword() );
                    m_transports.add( t );
                    m_sessions.add( mailSession );
                }catch( Exception e ){
                    SupervisorThread.getServerLog().addException( BulkEmailUtils.exceptionString( e ) );
                }
            }
        }
    }


    public void run(){
        // Continous loop
        while( alive ){
            // With no transport connected, as while the mail servers are down, wait one refresh
            // interval (at least a minute) and reconnect, rather than ending for good.
            if( m_transports.size() == 0 ){
                long wait = 10;
                try{ wait = Long.parseLong( System.getProperty( "SpoolerRefreshInterval", "10" ) ); }catch( Exception e ){}
                try{ Thread.sleep( Math.max( wait, 1 ) * 1000 * 60 ); }catch( Exception e ){}
                initTransports();
                continue;
            }

            // Force the thread to yield, allowing the command thread to pick up faster
            yield();
            long stime = System.currentTimeMillis();

            // Get message from spool manager.
            File f = m_manager.getMessage();

            // check for reconnect interval
            long etime = System.currentTimeMillis();
            long diff = etime - stime;
            try{
                // Interval in minutes, default 10, and -1 disables it. 10 gives 10 * 1000 * 60 =
                // 600000 ms. The time measured is the wait inside getMessage: if the thread sat
                // idle longer than the interval, its connections are re-created before sending. A
                // non-numeric value is ignored.
                String v = System.getProperty( "SpoolerRefreshInterval", "10" );
                long m = Long.parseLong( v );
                if( m != -1 ){
                    long mm = m * 1000 * 60;
                    if( diff > mm ){
                        initTransports();
                    }
                }
            }catch( Exception e ){
            }

            if( f != null && m_transports.size() > 0 ){
                try{
                    // If we are just testing, don't actually send the message
                    if( !Boolean.getBoolean( "sem.spooler.skip_sending" ) ){
                        // Load data into mime message and send
                        FileInputStream is = new FileInputStream( f );
                        try{
                        // The counter modulo the list size picks the transport. With 3 transports
                        // a counter of 4 selects index 1. The counter resets at 1000 so it stays
                        // small.
                        SMTPTransport t = ( SMTPTransport )m_transports.get( m_counter % m_transports.size() );
                        Session s = ( Session )m_sessions.get( m_counter % m_sessions.size() );
                        SMTPMessage msg = new SMTPMessage( s, is );
                        // Check for special EM_MAILFROM header and reset if needed
                        String mf = msg.getHeader( "SDM-MailFrom", "" );
                        if ( mf!= null && mf.trim().length()>0 ) {
                            if ( Boolean.getBoolean("sem.debug") )
                                System.out.println("SPOOLING NOTE: Setting EM_MAILFROM on the spooled message - "+mf);
                            msg.setEnvelopeFrom( mf );
                        }
                        t.sendMessage( msg, msg.getAllRecipients() );
                        }finally{
                            is.close();
                        }

                        // Keep track of messages sent for round-robin's sake
                        m_counter++;
                        if( m_counter == 1000 ){
                            m_counter = 0;
                        }
                    }

                    // Delete messages after being sent
                    if( !f.delete() ){
                        f.deleteOnExit();
                    }


                }catch( Exception e ){
                    // Delete bad messages from queue
                    // Unless we are in test mode...
                    //..hence the !boolean test
                    if( !Boolean.getBoolean( "PreserveFailedMessages" ) ){
                        if( !f.delete() ){
                            f.deleteOnExit();
                            try{
                                FileOutputStream os = new FileOutputStream( f );
                                os.close();
                            }catch( Exception e2 ){
                                e2.printStackTrace();
                            }
                        }
                    }
                    // Log exception to log file
                    SupervisorThread.getServerLog().addException( BulkEmailUtils.exceptionString( e ) );
                    //re-initialize the transports
                    initTransports();

                }
            }
            // A file taken after a refresh that connected no server goes back in the queue.
            else if( f != null ){
                m_manager.addMessage( f );
            }
        }
    }
}
