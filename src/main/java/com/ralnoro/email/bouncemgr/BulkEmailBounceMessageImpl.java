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
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * A wrapper for a javax.mail.Message instance of an email that bounced
 * <p>
 * Implementation of BulkEmailBounceMessage.
 * 
 * @see com.ralnoro.email.rmi.BulkEmailBounceMessage
 * 
 */
public class BulkEmailBounceMessageImpl extends UnicastRemoteObject implements BulkEmailBounceMessage {
	private static final long serialVersionUID = 1L;
	String m_content = "";
	String m_recipient = "";
	String m_from = "";
	String m_id = "";
	String m_reply_to = "";
	String m_subject = "";
	/**
	 * The field defaults apply only where the constructor does not overwrite them. m_subject and
	 * m_sentdate take whatever the message returns, and JavaMail returns null when the header is
	 * absent.
	 */
	Date m_sentdate = new Date();
	Date m_received_date = new Date();
	String m_type = "";
	File m_file = null;
	Properties m_props = null;

	/**
	 * Constructor
	 * 
	 * @param msg
	 *            the javax.mail.Message instance of this message
	 */
	public BulkEmailBounceMessageImpl(Message msg) throws RemoteException {
		// Every message starts with the Other.txt type; setType reclassifies it later.
		m_type = ReplyManagerUtils.getProperties().getProperty("Other.txt");
		Object content = null;

		try {
			// A failure to read the content is swallowed. Content left null falls through to the
			// plain-text branch, which calls getContent again.
			try {
				content = msg.getContent();
			} catch (Exception ei) {
			}
			;

			// get the content from the body of the message
			if (content != null && content instanceof MimeMultipart) {
				// Get the content by getting the parts of the multipart
				try {
					MimeMultipart mp = (MimeMultipart) content;
					// Only the first part whose content type contains text/plain is used. If there
					// is none, the content stays "".
					for (int i = 0; i < mp.getCount(); i++) {
						MimeBodyPart bp = (MimeBodyPart) mp.getBodyPart(i);
						if (bp.getContentType().indexOf("text/plain") != -1) {
							// It is text; add it.
							try {
								m_content = bp.getContent().toString();
							} catch (java.io.UnsupportedEncodingException ee) {
								// java mail throws an exception if it doesn't
								// understand the encoding of the content.
								// attempt to handle the content ourselves.
								MimePart mpi = (MimePart) bp;
								// When JavaMail rejects the charset, the part's raw stream is read
								// as a string instead.
								InputStream is = mpi.getDataHandler().getInputStream();
								m_content = BulkEmailUtils.getStreamString(is);
							}
							break;
						}
					}
				} catch (Exception igiveup) {
					m_content = "";
				}
			}

			// straight text
			else {
				try {
					try {
						m_content = msg.getContent().toString();
					} catch (java.io.UnsupportedEncodingException ee) {
						// java mail throws an exception if it doesn't
						// understand the encoding of the content.
						// attempt to handle the content ourselves.
						InputStream is = msg.getDataHandler().getInputStream();
						m_content = BulkEmailUtils.getStreamString(is);
					}
				} catch (Exception igiveup) {
					m_content = "";
				}
			}

			// get the subject
			m_subject = msg.getSubject();

			// get the recipent and the ID
			Address[] addresses = null;
			try {
				addresses = msg.getAllRecipients();
				if (addresses != null && addresses.length > 0)
					m_recipient = addresses[0].toString();
				// m_id is the text between '<' and '@'. Without '<', indexOf gives -1, which the
				// increment turns into 0. For example, "Ann <ab12@host>" gives "ab12", and
				// "ab12@host" also gives "ab12". Without '@', m_id stays "".
				int spos = m_recipient.indexOf('<');
				spos++;
				int atpos = m_recipient.indexOf('@');
				if (atpos != -1) {
					m_id = m_recipient.substring(spos, atpos);
				}
			} catch (Exception eatit) {
			}

			// get the reply_to
			addresses = msg.getReplyTo();
			if (addresses != null && addresses.length > 0)
				m_reply_to = addresses[0].toString();

			m_sentdate = msg.getSentDate();

			m_received_date = msg.getReceivedDate();
			// A message with no received date is stamped with the current time.
			if (m_received_date == null) {
				m_received_date = new Date(); // now
			}

			addresses = msg.getFrom();
			if (addresses != null && addresses.length > 0)
				m_from = addresses[0].toString();

		} catch (Exception e) {
			e.printStackTrace();
			// Failures reading the subject, reply-to, dates or sender reach the caller as a
			// RemoteException carrying only the message text.
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Internal routine
	 */
	protected void setFile(File f) {
		// This is the backing file that delete() removes.
		m_file = f;
	}

	public String getContent() throws RemoteException {
		return m_content;
	}

	public String getSubject() throws RemoteException {
		return m_subject;
	}

	public String getFrom() throws RemoteException {
		return m_from;
	}

	public String getRecipient() throws RemoteException {
		return m_recipient;
	}

	public String getReplyTo() throws RemoteException {
		return m_reply_to;
	}

	public Date getSentDate() throws RemoteException {
		return m_sentdate;
	}

	public Date getReceivedDate() throws RemoteException {
		return m_received_date;
	}

	public String getType() throws RemoteException {
		return m_type;
	}

	public String getId() throws RemoteException {
		return m_id;
	}

	public void setType(String type) throws RemoteException {
		m_type = type;
	}

	public void delete() throws RemoteException {
		// Nothing happens when no file is set. A file that cannot be deleted is truncated to zero
		// length instead, so its content is still discarded.
		if (m_file != null) {
			if (m_file.delete() == false) {
				try {
					FileOutputStream os = new FileOutputStream(m_file);
					os.close();
				} catch (Exception e) {
					throw new RemoteException(e.getMessage());
				}
			}
		}
	}
}
