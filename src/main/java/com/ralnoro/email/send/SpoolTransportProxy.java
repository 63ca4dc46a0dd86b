/*
 * Acts as a JavaMail transport that writes each MIME message to a file and queues it for
 * background delivery instead of speaking SMTP itself. It falls back to a wrapped SMTPTransport
 * when no SpoolManager exists or the session has the sem.nospool property. A message with a TO
 * recipient in a throttled domain goes to the throttle directory and ThrottleManager; any other
 * message goes to the spool directory and SpoolManager. An SDM-MailFrom header carries the
 * envelope sender inside the file so the delivering thread can restore it.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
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

public class SpoolTransportProxy extends Transport
{
  /**
   * Decided once at construction: false when no SpoolManager exists, which sends every connect and
   * send to the wrapped SMTP transport.
   */
  private boolean hasSpooler = true;
  private SMTPTransport m_sun_transport = null;
  /**
   * Line separator for the optional x-sender and x-receiver lines; static and computed on first
   * use, so later changes to sem.spooler.nl are not seen.
   */
  private static String m_nl = null;

  private static Log log = LoggingService.getInstance().getLog(SpoolTransportProxy.class);

  public SpoolTransportProxy(Session session, URLName urlname) throws MessagingException {
    super(session, urlname);

    if (SpoolManager.getSpoolManager() == null)
    {
      hasSpooler = false;
    }

    m_sun_transport = new SMTPTransport(session, urlname);
  }

  public void close()
  {
    try
    {
      if (m_sun_transport != null)
      {
        m_sun_transport.close();
      }
    }
    catch (Exception e) {;}
    try
    {
      super.close();
    }
    catch (Exception e) {;}
  }

  /**
   * Connect to the mail host using the provided authentication
   * information.
   */
  protected boolean protocolConnect(String hostList, int port, String user, String password) throws MessagingException
  {
    // The real SMTP connection is opened only when messages will go out directly; in spooling mode
    // nothing connects, yet true is returned so JavaMail treats the transport as connected.
    Properties p = session.getProperties();
    if (hasSpooler == false || p.containsKey("sem.nospool"))
    {
      if (m_sun_transport.isConnected() == false)
      {
        m_sun_transport.connect(hostList,port,user,password);
      }
    }
    return true;
  }

  /**
   * Send the defined message to the recepients
   */
  public void sendMessage(final Message message, final Address[] addresses)
                                         throws
                                                MessagingException
  {
    Properties p = session.getProperties();

    if (hasSpooler && p.containsKey("sem.nospool") == false)
    {
      spoolMessage( message );
    }
    else
    {
	    m_sun_transport.sendMessage(message, addresses);
    }

  }

  /**
   * Internal operation, spools the message into the spooling queue.
   */
  protected static void spoolMessage(Message message) throws MessagingException
  {
    if (message instanceof MimeMessage)
    {

        // Only TO recipients are checked, so CC and BCC domains never route a message to
        // throttling; the first TO recipient with a throttled domain sends the whole message
        // there, other recipients included.
        Address[] alist = message.getRecipients(Message.RecipientType.TO);
        for (int i = 0; alist != null && i < alist.length; i++)
        {
          Address a = alist[i];

          if (a instanceof InternetAddress)
          {
            InternetAddress ia = (InternetAddress)a;
            String em = ia.getAddress();
            String[] p = em.split("@");
            // p.length > 1 skips addresses with no @; the domain part is looked up upper-cased by
            // ThrottleManager.
            if (p.length > 1 && ThrottleManager.isMessageThrottled(p[1]))
            {
              try
              {
                File routeDir = BulkEmailUtils.getThrottleDir();
                File tempFile = File.createTempFile("spool", ".mimemsg", routeDir);

                MimeMessage m = (MimeMessage)message;

                // Spool the MAIL FROM from the individual message
                if ( m instanceof SMTPMessage)
                {
                  SMTPMessage sm = (SMTPMessage)m;
                  if (sm.getEnvelopeFrom() != null)
                  {
                    if (Boolean.getBoolean("sem.debug"))
                    {
                      System.out.println("SPOOLING NOTE: Storing EM_MAILFROM on the spooled/throttled message - " + sm.getEnvelopeFrom());
                    }
                    // The envelope sender is not part of the MIME text, so it is kept as a header
                    // that the delivering thread reads back; this adds the header to the caller's
                    // message object.
                    sm.addHeader("SDM-MailFrom", sm.getEnvelopeFrom());
                  }
                }

                FileOutputStream s = new FileOutputStream(tempFile);
                try
                {
                  m.writeTo(s);
                }
                catch (Exception we)
                {
                  try { s.close(); } catch (Exception ce) {;}
                  tempFile.delete();
                  throw we;
                }
                s.close();

                ThrottleManager.getThrottleManager().addMessage(tempFile);
                return;
              }
              catch (Exception e)
              {
                // A failure here only prints the trace; the loop goes on to later recipients, and
                // if none succeeds the message falls through to the normal spool.
                e.printStackTrace();
              }

            }
          }
        }
      File tempFile = null;
      FileOutputStream s = null;
      try
      {
		    File queueDir = BulkEmailUtils.getSpoolDir();
        tempFile = File.createTempFile("spool", ".mimemsg", queueDir);
        MimeMessage m = (MimeMessage)message;
        s = new FileOutputStream(tempFile);

        // Spool the MAIL FROM from the individual message
        if ( m instanceof SMTPMessage)
        {
          SMTPMessage sm = (SMTPMessage)m;
          if (sm.getEnvelopeFrom() != null)
          {
            if (Boolean.getBoolean("sem.debug"))
            {
              System.out.println("NOTE: Storing EM_MAILFROM on the spooled message - " + sm.getEnvelopeFrom());
            }
            sm.addHeader("SDM-MailFrom", sm.getEnvelopeFrom());
          }
        }

        boolean header = Boolean.getBoolean("sem.spooler.headers");
        if (header)
        {
          if (m_nl == null)
          {
            // Literal backslash-r and backslash-n sequences in the property become real CR and LF,
            // so a value typed as the four characters \r\n yields CRLF.
            String nl = System.getProperties().getProperty("sem.spooler.nl", "\r\n");
            nl = nl.replaceAll("\\\\r", "\r");
            m_nl = nl.replaceAll("\\\\n", "\n");
          }

          alist = message.getFrom();
          if (alist != null)
          {
             // Only the first From address and the first of all recipients are written, each
             // reduced to its bare address by extractAddress.
             String from = alist[0].toString();
             from = extractAddress(from);
             String x_sender = "x-sender: " + from + m_nl;
             s.write(x_sender.getBytes());
          }

          alist = message.getAllRecipients();
          if (alist != null)
          {
            String to = alist[0].toString();
            to = extractAddress(to);
            String x_receiver = "x-receiver: " + to + m_nl;
            s.write(x_receiver.getBytes());
          }
        }

        m.writeTo(s);
        s.close();
        s = null;

        SpoolManager.getSpoolManager().addMessage(tempFile);
        log.debug("Added message to spool file " + tempFile.getName());
      }
      catch (Exception e)
      {
        // Cleanup runs only while the stream is still open; once it is closed, a failure such as
        // one from addMessage leaves the written file on disk. Each failure is rethrown as a
        // MessagingException carrying only the message text.
        if (s != null)
        {
          try { s.close(); } catch (Exception ce) {;}
          tempFile.delete();
        }
        log.error(e.getMessage(), e);
        throw new MessagingException(e.getMessage());
      }
    }
    else
    {
      MessagingException me = new MessagingException("Only MimeMessages are supported by the spooler.");
      log.error("Only MimeMessages are supported by the spooler.", me);
      throw me;
    }
  }

  private static String extractAddress(String in)
  {
    try
    {
      // find the @
      int pos = in.indexOf('@');
      int start = 0;
      int end = 0;
      int ep = 0;
      boolean found = false;

      if (pos != -1)
      {
        // look backwards
        for (ep = pos; ep >= 0; ep--)
        {
          if ((in.charAt(ep) == '<') ||
              (in.charAt(ep) == ' ') ||
              (in.charAt(ep) == '(') ||
              (in.charAt(ep) == '[') ||
              (in.charAt(ep) == ':') ||
              (in.charAt(ep) == '\n'))
          {
            found = true;
            break;
          }
        }

        if (found)
        {
          start = ep + 1;
        }

        found = false;

        for (ep = pos; ep < in.length(); ep++)
        {
          if ( (in.charAt(ep) == '>') ||
               (in.charAt(ep) == ' ') ||
               (in.charAt(ep) == ']') ||
               (in.charAt(ep) == ')') ||
               (in.charAt(ep) == '\n'))
          {
            found = true;
            break;
          }
        }

        if (found)
        {
          end = ep;
        }
        else
        {
          end = in.length();
        }

        String embedded = in.substring(start,end);
        return embedded;
      }
      else
      {
        return in;
      }
    }
    catch (Exception e) {;}

    return in;
  }

}
