/*
 * Sends a message directly through JavaMail unless one of its TO recipients is in a throttled
 * domain. In that case the whole message is written to a file in the throttle directory and handed
 * to ThrottleManager for paced delivery.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.server.BulkEmailUtils;
import com.sun.mail.smtp.SMTPMessage;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ThrottleTransport
{
  private static Log log = LoggingService.getInstance().getLog(ThrottleTransport.class);

  public static void send( Message msg ) throws Exception
  {
    try
    {
      Address[] alist = msg.getRecipients(Message.RecipientType.TO);

      StringBuffer recipients = new StringBuffer();

      for (int i = 0; i < alist.length; i++)
      {
        Address a = alist[i];

        if (a instanceof InternetAddress)
        {
          InternetAddress ia = (InternetAddress)a;
          String em = ia.getAddress();

          recipients.append( em );
          recipients.append( "; " );

          String[] p = em.split("@");

          // The first throttled TO domain decides; later recipients are not checked, and every
          // recipient travels with the queued message.
          if (ThrottleManager.isMessageThrottled(p[1]))
          {
            File routeDir = BulkEmailUtils.getThrottleDir();
            File tempFile = File.createTempFile("throttled", ".mimemsg", routeDir);
            MimeMessage m = (MimeMessage)msg;

            if ( m instanceof SMTPMessage)
            {
              SMTPMessage sm = (SMTPMessage)m;
              if (sm.getEnvelopeFrom() != null)
              {
                  if ( Boolean.getBoolean( "sem.debug") )
                {
                System.out.println("THROTTLING NOTE: Storing EM_MAILFROM on the throttled message - " + sm.getEnvelopeFrom());
                }
                // Keeps the envelope sender as a header so ThrottleManager can restore it after
                // reading the file back.
                sm.addHeader("SDM-MailFrom", sm.getEnvelopeFrom());
              }
            }

            FileOutputStream s = new FileOutputStream(tempFile);
            try
            {
              m.writeTo(s);
              s.close();
            }
            catch (Exception we)
            {
              try { s.close(); } catch (Exception ce) {}
              tempFile.delete();
              throw we;
            }

       		log.debug( "Adding the message for (" + em + ") to throttle queue.");
            ThrottleManager.getThrottleManager().addMessage(tempFile);
            return;
          }
        }
      }

	  log.debug( "Sending without throttling to " + recipients );
      Transport.send(msg);
	  log.debug( "Sent without throttling to " + recipients );
    }
    catch (Exception e)
    {
      // Any exception, such as no TO recipients, an address without @ or a failed file write,
      // falls back to a direct send. An exception from the first Transport.send also lands here,
      // and the send is tried again.
      Transport.send(msg);
    }
  }

}
