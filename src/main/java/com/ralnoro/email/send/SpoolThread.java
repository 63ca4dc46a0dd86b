package com.ralnoro.email.send;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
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
 * Class SpoolThread.
 * This class implements a Java Thread that handles
 * the actual transport of queued messages.
 *
 **/
public class SpoolThread extends Thread
{
  private SpoolManager m_manager = null;
  private boolean alive = true;
  private Vector m_servers = null;
  private Vector m_transports = new Vector();
  private Vector m_sessions = new Vector();
  private int m_counter = 0;

  private static Log log = LoggingService.getInstance().getLog(SpoolThread.class);


  /**
   * Construct a SpoolThread with the SpoolManager and BulkEmailServerConfig we want
   * to use.
   */
  public SpoolThread(SpoolManager manager, BulkEmailServerConfig config) throws Exception
  {
    m_manager = manager;
    m_servers = config.getEmailServers();

    initTransports();
  }

  /**
   * Initialize the transports that we'll use for the actual sending
   * of messages.
   */
  private void initTransports()
  {
    // Existing transports are closed before rebuilding; close errors are only logged.
    for (int i = 0; i < m_transports.size(); i++)
    {
      try
      {
        SMTPTransport t = (SMTPTransport)m_transports.get(i);
        t.close();
      }
      catch (Exception e)
      {
		    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
      }
    }

    m_transports.clear();
    m_sessions.clear();

    for (int i = 0; i < m_servers.size(); i++)
    {
      JavaMailServer s = (JavaMailServer)m_servers.get(i);

      String driver = s.getServerProperties().getProperty("sem.provider", "");
      // Only servers using the spool proxy provider get a transport here.
      if ( driver.equalsIgnoreCase( "com.ralnoro.email.send.SpoolTransportProxy") )
      {
        try
        {
          /*
           * Session.getInstance() messes with the properties passed in
           * so we must clone the list so we don't clobber the
           * properties in the servers config object with, say,
           * the SpoolTransportProxy driver.
           */
          Session mailSession = Session.getInstance( (Properties)
            s.getServerProperties().clone(), s.getAuthenticator());

          /*
           * Track the sessions so we can use them later on, calling
           * message.sendMessage() on an SMTP message requires
           * the session be known to the message.
           */
          SendUtils.setSessionSMTPDriver( mailSession, true );

          SMTPTransport t = new
            SMTPTransport(mailSession, new URLName("smtp:"));
          t.connect( s.getServerProperties().getProperty("mail.smtp.host"),
                     s.getUserid(),s.getPassword() );

          m_transports.add(t);
          m_sessions.add( mailSession );
        }
        catch (Exception e)
	      {
		      // A server that fails to connect is left out until the next rebuild.
		      SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
        }
      }
    }
  }


  /**
   * Main processing logic loop here.
   */
  public void run()
  {
    // With no transport connected, as while the mail servers are down, the thread waits one refresh
    // interval (at least a minute) and reconnects, rather than ending for good.
    while (alive)
    {
      if (m_transports.size() == 0)
      {
        long wait = 10;
        try { wait = Long.parseLong(System.getProperty("SpoolerRefreshInterval", "10")); }
        catch(Exception nocare){;}
        try { Thread.sleep(Math.max(wait, 1) * 1000*60); }
        catch(Exception nocare){;}
        initTransports();
        continue;
      }
      Thread.yield();
      long stime = System.currentTimeMillis();
      // The time spent in getMessage() decides whether the transports are stale enough to rebuild.
      File f = m_manager.getMessage();
      long etime = System.currentTimeMillis();
      long diff = etime - stime;

      //
      // Make sure we re-init after
      // N minutes so we can attempt
      // mail servers that were down.
      //
     try {
      // Interval in minutes, default 10; -1 disables it, and 10 gives 600000 ms. A non-numeric
      // value throws and is ignored.
      String v = System.getProperty("SpoolerRefreshInterval", "10");
      long m = Long.parseLong(v);
      if(m != -1){
        long mm = m * 1000*60;
        if(diff > mm){
          initTransports();
        }
      }
     }
     catch(Exception nocare){;}

      if (f != null && m_transports.size() > 0)
      {
        FileInputStream is = null;

        try
        {
          // When skip_sending is set, the spool file is deleted without being sent.
          if ( Boolean.getBoolean( "sem.spooler.skip_sending") == false)
          {

            is = new FileInputStream( f );
            // Round-robin over the servers; the same counter also picks the session.
            SMTPTransport t = (SMTPTransport)
              m_transports.get(m_counter % m_transports.size());

            /*
             * Necessary in order to call
             * message.sendMessage() on the
             * transport later on; a valid session
             * is required by the message.
             */

            Session s = (Session)
              m_sessions.get(m_counter % m_sessions.size());

            SMTPMessage msg = new SMTPMessage( s, is );

            // spoolMessage stores the envelope sender in this header because it is not part of the
            // written MIME content.
            String mf = msg.getHeader("SDM-MailFrom", "");
            if (mf != null && mf.trim().length() > 0)
            {
              if ( Boolean.getBoolean( "sem.debug" ) )
              {
                System.out.println("SPOOLING NOTE: Setting EM_MAILFROM on the spooled message - " + mf);
              }
              msg.setEnvelopeFrom(mf);
            }

            try
            {
              t.sendMessage(msg, msg.getAllRecipients());
              log.debug("Message (" + f.getName() + ") sent via spooler ");
            }
            catch( Exception e )
            {
              log.debug("Error while sending spool message " + f.getName());

              StringBuffer strContent  = new StringBuffer("");
              if( Boolean.getBoolean("LogCorruptSpoolFile") )
              {
                try {
                    FileInputStream is1 = new FileInputStream(f);
                    int ch;
                    while ((ch = is1.read()) != -1)
                    strContent.append((char) ch);
                    log.debug("CURROPT_FILE_CONTENT " + f.getName() + " --> " + strContent);
                    is1.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
              }

              // Rethrown so the outer handler applies PreserveFailedMessages and reconnects.
              throw e;
            }

            is.close();

            m_counter++;
            if (m_counter == 1000)
            {
              m_counter = 0;
            }
        }

          if (!f.delete())
          {
            f.deleteOnExit();
          }
        }
        catch (Exception e)
        {
       	  log.error("Error while processing spool message " + f, e);
          try
          {
            is.close();
          }
          catch (Exception eatit)
          {
          }

          // If deletion fails, the file is also truncated to zero bytes so its content is not
          // kept.
          if (!Boolean.getBoolean("PreserveFailedMessages"))
          {
            if (!f.delete())
            {
            f.deleteOnExit();
            try {
              FileOutputStream os = new FileOutputStream(f);
              os.close();
            } catch (Exception e2) {
              e2.printStackTrace();
            }
            }
          }

          SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
          // Every failure closes and reconnects all transports.
          initTransports();
        }
      }
      // A file taken after a refresh that connected no server goes back in the queue.
      else if (f != null)
      {
        m_manager.addMessage(f);
      }
    }
  }

}
