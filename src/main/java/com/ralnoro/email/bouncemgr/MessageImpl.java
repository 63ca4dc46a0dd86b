/*
 * Wraps one javax.mail Message in an RMI object for the bounce manager. The constructor pulls out
 * the body text, the subject, the first recipient, reply-to and sender addresses, both dates, and
 * an id taken from the recipient's local part, and stores them in fields. The getters only return
 * those stored values, so the message is never read again. setType and setFile change state after
 * construction, and delete acts on the file given to setFile. Exceptions that the inner try blocks
 * do not catch, such as those from the date lookups, turn into a RemoteException.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BulkEmailBounceMessage;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Remote view of one bounce message. The plain-text body and the headers are read once, in the
 * constructor, and the getters return those copies. Every field defaults to empty so the getters
 * do not return null for a missing header.
 */
public class MessageImpl extends UnicastRemoteObject
                         implements BulkEmailBounceMessage {

	private static final long serialVersionUID = 1L;
    String m_content = "";
    String m_recipient = "";
    String m_from = "";
    /**
     * Holds the text of the first recipient between '<' (or its start) and '@', and stays empty
     * when there is no '@'.
     */
    String m_id = "";
    String m_reply_to = "";
    String m_subject = "";
    /**
     * Every instance that is built has both dates replaced by the constructor. The sent date can
     * end up null.
     */
    Date m_sentdate = new Date();
    Date m_received_date = new Date();
    String m_type = "";
    /**
     * Only setFile assigns this. delete reads it.
     */
    File m_file = null;
    Properties m_props = null;

    public MessageImpl(Message msg)
        throws RemoteException {
        // Exporting through the UnicastRemoteObject constructor can itself throw RemoteException
        // before any field is filled.
        super();

        // Type is "Other" until setType is called.
        m_type = "Other"; // Unknown.

        Object content = null;
        try {
            try {
                // A failure here leaves content null, so the else branch runs and calls getContent
                // a second time. If that call fails too, the body is empty.
                content = msg.getContent();
            } catch(Exception ei) {
                ei.printStackTrace();
            }

            // For multipart mail, the first top-level text/plain part supplies the body. A
            // multipart/alternative part supplies its first text/plain child. That inner break
            // leaves only the inner loop, so later top-level parts are still examined and can
            // replace the text.
            if(content != null && content instanceof MimeMultipart) {

                try {

                    MimeMultipart mp = (MimeMultipart)content;
                    // What is inside?
                    for(int i = 0; i < mp.getCount(); i++) {
                        // A part that is not a MimeBodyPart throws ClassCastException. The igiveup
                        // catch handles it and clears any text already found.
                        MimeBodyPart bp = (MimeBodyPart)mp.getBodyPart(i);
                        // The Content-Type header is matched as a substring, so a value such as
                        // "text/plain; charset=..." also matches. The match is case-sensitive.
                        if(bp.getContentType().indexOf("text/plain") != - 1) {

                            try {
                                m_content = bp.getContent().toString();
                            } catch(UnsupportedEncodingException ee) {
                                ee.printStackTrace();
                                MimePart mpi = (MimePart)bp;
                                // With an unsupported charset the decoded content is unavailable,
                                // so the text is read from the part's data handler stream instead.
                                InputStream is = mpi.getDataHandler().getInputStream();
                                 m_content = BulkEmailUtils.getStreamString(is);
                            }
                            break;
                        }
                        // A multipart/alternative part holds nested parts;
                        // take its text/plain part.
                        if(bp.getContentType().indexOf("multipart/alternative") != - 1) {
                            // Example: with parts [multipart/alternative, text/plain], the
                            // alternative's plain child is stored first. The later top-level
                            // text/plain part then overwrites it and stops the loop.
                            try {
                                Object o = bp.getContent();
                                if(o != null && o instanceof MimeMultipart) {
                                    MimeMultipart mimePart = (MimeMultipart)o;
                                    for(int j = 0; j < mimePart.getCount(); j++) {
                                        MimeBodyPart mbp = (MimeBodyPart)mimePart.getBodyPart(j);
                                        if(mbp.getContentType().indexOf("text/plain") != - 1) {

                                            try {
                                                m_content = mbp.getContent().toString();
                                            } catch(UnsupportedEncodingException ee) {
                                                ee.printStackTrace();
                                                MimePart mpi = (MimePart)mbp;
                                                InputStream is = mpi.getDataHandler().getInputStream();
                                                m_content = BulkEmailUtils.getStreamString(is);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } catch(UnsupportedEncodingException ee) {
                                ee.printStackTrace();
                                MimePart mpi = (MimePart)bp;
                                InputStream is = mpi.getDataHandler().getInputStream();
                                m_content = BulkEmailUtils.getStreamString(is);
                                // Unlike the break inside the nested loop, this one leaves the
                                // top-level loop, so no later part is examined.
                                break;
                            }
                        }
                    }
                }
                catch(Exception igiveup) {
                    igiveup.printStackTrace();
                    m_content = "";
                }
            }
            else {
                // The inner try handles the charset fallback. The outer one catches every other
                // failure, including a failing fallback, and empties the body without printing a
                // trace.
                try {
                    try {
                        // A non-multipart message uses toString of whatever getContent returns.
                        m_content = msg.getContent().toString();
                    } catch(UnsupportedEncodingException ee) {
                        ee.printStackTrace();
                        InputStream is = msg.getDataHandler().getInputStream();
                        m_content = BulkEmailUtils.getStreamString(is);
                    }
                } catch(Exception igiveup) {
                    m_content = "";
                }
            }

            try {
                String subject = msg.getSubject();
                // A message with no subject keeps the empty default.
                if(subject != null) {
                    m_subject = subject;
                }
            }
            catch(Exception e) {
                // Do nothing.
            }

            Address[] addresses = null;
            try {
                addresses = msg.getAllRecipients();
                if(addresses != null && addresses.length > 0) {
                    if(addresses[0] instanceof InternetAddress) {
                        InternetAddress internetAddress = (InternetAddress)addresses[0];
                        // getAddress gives the bare address without a personal name, so '<' is
                        // normally absent from m_recipient.
                        m_recipient = internetAddress.getAddress();
                    }
                    else {
                        m_recipient = addresses[0].toString();
                    }
                }
                int spos = m_recipient.indexOf('<');
                spos++;
                int atpos = m_recipient.indexOf('@');
                // If '@' comes before '<', substring throws. The eatit catch swallows that, and
                // m_id stays empty while m_recipient keeps its value.
                if(atpos != -1) {
                    m_id = m_recipient.substring(spos,atpos);
                }
            }
            catch(Exception eatit) {
            }

            addresses = null;
            try {
                addresses = msg.getReplyTo();
            }
            catch(Exception e) {
                // Do nothing.
            }
            // Only the first reply-to address is kept. Any others are ignored.
            if(addresses != null && addresses.length > 0) {
                if(addresses[0] instanceof InternetAddress) {
                    InternetAddress internetAddress = (InternetAddress)addresses[0];
                    m_reply_to = internetAddress.getAddress();
                }
                else {
                    m_reply_to = addresses[0].toString();
                }
            }

            // The sent date may be null, and the dialog shows that as blank. A missing received
            // date is replaced with the time this object was built.
            m_sentdate = msg.getSentDate();
            m_received_date = msg.getReceivedDate();
            if(m_received_date == null) {
                m_received_date = new Date();
            }

            addresses = null;
            try {
                addresses = msg.getFrom();
            }
            catch(Exception e) {
                // Do nothing.
            }
            // Like reply-to, only the first sender is kept. With none, m_from stays empty.
            if(addresses != null && addresses.length > 0) {
                if(addresses[0] instanceof InternetAddress) {
                    InternetAddress internetAddress = (InternetAddress)addresses[0];
                    m_from = internetAddress.getAddress();
                }
                else {
                    m_from = addresses[0].toString();
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            // The caller receives only the original exception's message text, not its type or
            // stack trace.
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * The file is not checked here. Its existence matters only when delete runs.
     */
    public void setFile(File f) {
        m_file = f;
    }

    public String getContent()
        throws RemoteException {
        return m_content;
    }

    public String getSubject()
        throws RemoteException {
        return m_subject;
    }

    public String getFrom()
        throws RemoteException {
        return m_from;
    }

    public String getRecipient()
        throws RemoteException {
        return m_recipient;
    }

    public String getReplyTo()
        throws RemoteException {
        return m_reply_to;
    }

    /**
     * This can return null when the message had no sent date. Every other getter returns a
     * non-null value unless setType was given null.
     */
    public Date getSentDate()
        throws RemoteException {
        return m_sentdate;
    }

    public Date getReceivedDate()
        throws RemoteException {
        // This is never null, because the constructor substitutes the construction time for a
        // missing date.
        return m_received_date;
    }

    public String getType()
        throws RemoteException {
        return m_type;
    }

    public String getId()
        throws RemoteException {
        return m_id;
    }

    /**
     * This replaces the "Other" default. null is stored as given and getType will then return it.
     */
    public void setType(String type)
        throws RemoteException {
        m_type = type;
    }

    /**
     * With no file set, this does nothing. If the file cannot be deleted, it is truncated to zero
     * length. A failure to truncate is rethrown as RemoteException.
     */
    public void delete()
        throws RemoteException {
        if(m_file != null) {
            if(m_file.delete() == false) {
                // Could not delete the file; truncate it to empty instead.
                try {
                    // Opening the stream without append mode truncates the file. Closing it at
                    // once, with nothing written, leaves the file at zero length.
                    FileOutputStream os = new FileOutputStream(m_file);
                    os.close();
                }
                catch(Exception e) {
                    throw new RemoteException(e.getMessage());
                }
            }
        }
        return;
    }

}
