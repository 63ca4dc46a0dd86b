/*
 * Sends a message directly through JavaMail's Transport.send, unless a TO recipient's domain is
 * throttled. In that case the message is written to a file in the throttle directory and handed to
 * ThrottleManager's queue instead. For an SMTPMessage the envelope sender is saved in an
 * SDM-MailFrom header so the queued copy can restore it. Any error along the throttling path falls
 * back to a direct send.
 */
package com.ralnoro.email.send;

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
    /**
     * Sends the message - or throttles it.
     * 
     * @param msg The message to be sent or throttled.
     * @throws Exception
     */
    
    public static void send(javax.mail.Message msg) throws Exception
    {
        try
        {
            // A message with no TO header makes alist null; the resulting exception leads to a
            // direct send.
            Address[] alist = msg.getRecipients(Message.RecipientType.TO);
            for (int i = 0; i < alist.length; i++)
            {
                Address a = alist[i];
                if (a instanceof InternetAddress)
                {
                    InternetAddress ia = (InternetAddress) a;
                    String em = ia.getAddress();
                    // An address without "@" makes p[1] throw, which also leads to a direct send.
                    String[] p = em.split("@");
                    if (ThrottleManager.isMessageThrottled(p[1]))
                    {
                        File routeDir = BulkEmailUtils.getThrottleDir();
                        // Gives each queued message a unique name inside the throttle directory.
                        File tempFile = File.createTempFile("throttled", ".mimemsg", routeDir);
                        MimeMessage m = (MimeMessage) msg;
                        if (m instanceof SMTPMessage)
                        {
                            SMTPMessage sm = (SMTPMessage) m;
                            if (sm.getEnvelopeFrom() != null)
                            {
                                if (Boolean.getBoolean("sem.debug"))
                                    System.out.println("THROTTLING NOTE: Storing EM_MAILFROM on the throttled message - " + sm.getEnvelopeFrom());
                                    
                                // The header is added to the caller's message object itself, not
                                // to a copy.
                                m.addHeader("SDM-MailFrom", sm.getEnvelopeFrom());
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
                            // A partly written file is removed before the error is rethrown, so
                            // the queue never sees an incomplete message.
                            try { s.close(); } catch (Exception ce) {}
                            tempFile.delete();
                            throw we;
                        }
                        // Queued only after the file is complete, and only once, however many TO
                        // recipients are throttled.
                        ThrottleManager.getThrottleManager().addMessage(tempFile);
                        return;
                    }
                }
            }
            
            // if not throttled, then just send it.
            Transport.send(msg);
        }
        catch (Exception e)
        {
            // if problem throttling, then just send it.
            Transport.send(msg);
        }
    }
}
