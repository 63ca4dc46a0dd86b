/*
 * Builds preview copies of each send item and mails them to every address in a fixed preview list.
 * The send method first strips omitted or unsupported formats. Items with a Clickatell or Asp API
 * setting are handed to sendClickatell or sendAsp, and aborted items get a short notice. Other
 * items become either one multipart message or one single-format message. Along the way each
 * format present may also be mailed alone, gated by a bit in the format mask. Every outgoing
 * message goes through scan_send, which may pass its bytes through a remotely invoked scanner
 * before Transport.send.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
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

public class ClientPreviewOutputStream extends SendOutputStream
{
	/**
	 * Preview recipients; each element's toString is added as a TO address on every message this
	 * class builds, including the per-format copies.
	 */
	private Vector m_plist = null;

	/**
	 * Counts items that reach the normal preview path; aborted and API-routed items return before
	 * it is incremented.
	 */
	private long m_preview_count = 0;

	private Session m_session = null;

	/**
	 * Version number written into every preview subject through the PreviewFormat.txt template,
	 * next to the format tag.
	 */
	private int m_version = -1;

	/**
	 * Bit mask of what is mailed: 1 text, 2 HTML, 4 AOL, 8 combined multipart, 0x10 mobile; a
	 * value of 9 sends only the text copy and the multipart message, while -1 has every bit set.
	 */
	private long m_formats = -1;

	/**
	 * Set together with m_exception only when an attempt fails for the last time; getErrorState
	 * reports both.
	 */
	private boolean m_error_state = false;

	private Exception m_exception;

	BulkEmailServer m_server = null;

	BulkEmailBroadcast m_broadcast = null;

	public ClientPreviewOutputStream(BulkEmailServer server, Session session,
			String charset, Vector previewList, int version, long format, BulkEmailBroadcast broadcast)
	{
		// Passes the charset up but also stores it in characterSet below, which the
		// inherit-encoding branch and per-item encodings may later replace.
		super(null, charset, null);

		characterSet = charset;

		m_session = session;

		m_plist = previewList;

		m_version = version;

		m_formats = format;

		// With one retry the attempt loop in send runs for trys 0 and 1, so an item gets at most
		// two attempts.
		retries = 1;
		m_server = server;
		m_broadcast = broadcast;
		
		// When this is false, send clears each item's AOL content before anything is built.
		aolSupported = ServerProperties.getBoolean(server, "Aol5Supported");

		// Registers a text/x-aol content type with the plain-text handler so that AOL parts set
		// with that type can be written; the change is made to the process-wide default command
		// map.
		MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();
		mailcap
				.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
		MailcapCommandMap.setDefaultCommandMap(mailcap);

		// When the JVM system property is true, the charset follows the broadcast's HTML source
		// encoding if HTML source is non-empty, otherwise its text source encoding, overriding the
		// constructor argument.
		if (Boolean.getBoolean("sem.inherit-encoding"))
		{
			if (broadcast.getHtmlSource() != null && broadcast.getHtmlSource().length() > 0)
			{
				characterSet = broadcast.getHtmlSourceEncoding();
			}
			else
			{
				characterSet = broadcast.getTextSourceEncoding();
			}

			BulkEmailServerConfig config = SupervisorThread.getConfig();

			// The notice is printed when no configuration is loaded or the logging level is 3.
			if (config == null
					|| (config != null && config.getLoggingLevel() == 3))
			{
				System.out.println(SendUtils.getProperties().getProperty(
						"EncodingInherited.txt"));
				System.out.println(SendUtils.formatMessage(
						"EncodingInherited2.txt", characterSet));
			}
		}
	}

	/**
	 * A stored exception is rethrown in preference to returning the flag, so after a final failure
	 * the caller sees the exception rather than true.
	 */
	public boolean getErrorState() throws Exception
	{
		if (m_exception != null)
		{
			throw m_exception;
		}

		return m_error_state;
	}

	protected void send(DynamicSendItem email) throws Exception
	{
		
		// AOL content is dropped here whenever the server lacks AOL support, whatever the item's
		// own omit flags say.
		if (!aolSupported) {
			email.setAolContent(null);
		}
		
		// characterSet is a field, so an item's encoding stays in effect for later items that
		// carry none.
		if (email.getEncoding() != null)
		{
			characterSet = email.getEncoding();
		}

		if (email.getOmitHtml() == true)
		{
			email.setHtmlContent(null);
		}

		if (email.getOmitText() == true)
		{
			email.setTextContent(null);
		}

		if (email.getOmitAol() == true)
		{
			email.setAolContent(null);
		}

		// API-routed items return here, before the preview counter and the send counter are
		// touched.
		if (email.getClickatellAPI() != null)
		{
			sendClickatell(email);

			return;
		}

		if (email.getAspAPI() != null)
		{
			sendAsp(email);

			return;
		}

		// An aborted item gets one plain-text notice, with no retry loop, sent from an address
		// built from the user.name system property.
		if (email.getAborted())
		{
			Session mailSession = m_session;

			MimeMessage msg = new MimeMessage(mailSession);

			String fa = SendUtils.formatMessage("EmailFrom.txt", System
					.getProperty("user.name"));

			InternetAddress from = new InternetAddress(fa);

			msg.setFrom(from);

			String s = SendUtils.formatMessage("AbortedPreview.txt", email
					.getSubject());

			msg.setSubject(s);

			msg.setContent(SendUtils.getProperties().getProperty(
					"PreviewAborted.txt"), "text/plain");

			for (int i = 0; i < m_plist.size(); i++)
			{
				msg.addRecipients(Message.RecipientType.TO, m_plist.get(i)
						.toString());
			}

			scan_send(msg);

			return;
		}

		int trys = 0;

		m_preview_count++;

		Session mailSession = m_session;

		// Inherited send counter; it is incremented once per item, not once per attempt.
		count++;

		// Single-format previews already delivered for this item, in the order text, html, aol,
		// mobile; a retry does not send them again.
		boolean[] partSent = new boolean[4];
		// A successful attempt returns from inside the try; a caught exception falls through to
		// the next attempt unless it was the last one.
		for (trys = 0; trys <= retries; trys++)
		{
			try
			{
				InternetAddress from = new InternetAddress(email.getFrom());

				// Re-applies the display name with characterSet so that a non-ASCII personal name
				// is encoded in that charset.
				from.setPersonal(from.getPersonal(), characterSet);

				InternetAddress replyto = null;

				SMTPMessage msg = new SMTPMessage(mailSession);

				msg.setFrom(from);

				for (int i = 0; i < m_plist.size(); i++)
				{
					msg.addRecipients(Message.RecipientType.TO, m_plist.get(i)
							.toString());
				}

				msg.setSubject(email.getSubject(), characterSet);
				
				Properties headers = email.getHeaders();
				
				Enumeration keys = headers.keys();
				
				while (keys.hasMoreElements()) {
					String name = (String) keys.nextElement();
					
					msg.addHeader(name, headers.getProperty(name));
				}

				if (email.getReplyTo() != null
						&& email.getReplyTo().trim().length() > 0)
				{
					replyto = new InternetAddress(email.getReplyTo());
					Address a[] = new Address[1];
					a[0] = replyto;
					replyto.setPersonal(replyto.getPersonal(), characterSet);
					msg.setReplyTo(a);
				}

				// The envelope sender is set unless mailFrom is exactly empty; a null value also
				// passes this check.
				if (!"".equals(email.getMailFrom()))
				{
					msg.setEnvelopeFrom(email.getMailFrom());
				}
				
				// Multipart path: the subject is tagged MULTIPART, and each non-empty format
				// becomes an alternative part and is also mailed alone once.
				if (SendUtils.needMultiPartMessage(email) == true)
				{
					String subject = SendUtils.formatMessage(
							"PreviewFormat.txt", email.getSubject(), Integer
									.toString(m_version), "MULTIPART");

					msg.setSubject(subject, characterSet);

					MimeMultipart multi = new MimeMultipart();

					multi.setSubType("alternative");

					if (email.getTextContent() != null
							&& !email.getTextContent().equals(""))
					{
						MimeBodyPart plain = new MimeBodyPart();

						plain.setContent(email.getTextContent(),
								"text/plain; charset=" + characterSet);

						multi.addBodyPart(plain);
						
						// The header is set after setContent so that the configured transfer
						// encoding is the one written for this part.
						if (m_transfer_encoding != null)
							plain.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

						if (!partSent[0]) {
							sendTextPart(mailSession, email, from, replyto);
							partSent[0] = true;
						}
					}

					if (email.getHtmlContent() != null
							&& !email.getHtmlContent().equals(""))
					{
						MimeBodyPart html = new MimeBodyPart();

						html.setContent(email.getHtmlContent(),
								"text/html; charset=" + characterSet);

						multi.addBodyPart(html);
						
						if (m_transfer_encoding != null)
							html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

						if (!partSent[1]) {
							sendHtmlPart(mailSession, email, from, replyto);
							partSent[1] = true;
						}
					}

					if (email.getAolContent() != null
							&& !email.getAolContent().equals(""))
					{
						MimeBodyPart html = new MimeBodyPart();

						html.setContent(email.getAolContent(),
								"text/x-aol; charset=" + characterSet);

						multi.addBodyPart(html);
						
						if (m_transfer_encoding != null)
							html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

						if (!partSent[2]) {
							sendAolPart(mailSession, email, from, replyto);
							partSent[2] = true;
						}
					}
					
					// Mobile content is never added to the multipart body; it only goes out as its
					// own message.
					if (email.getMobileContent() != null
							&& !email.getMobileContent().equals(""))
					{

						if (!partSent[3]) {
							sendMobilePart(mailSession, email, from, replyto);
							partSent[3] = true;
						}
					}

					// With at least one attachment, the alternative body is wrapped as the first
					// part of a mixed container and each attachment follows it; an empty list
					// leaves the loop unrun and multi stays the alternative body.
					if (email.getAttachmentList() != null)
					{
						
						Vector alist = email.getAttachmentList();
						MimeMultipart newparent = new MimeMultipart("mixed");
						MimeBodyPart contentPartRoot = new MimeBodyPart();
						contentPartRoot.setContent(multi);
						newparent.addBodyPart(contentPartRoot);

						for (int i = 0; i < alist.size(); ++i)
						{
							CachedAttachment a = (CachedAttachment) alist
									.get(i);
							MimeBodyPart apart = new MimeBodyPart();

							DataHandler dh = a.getDataHandler();

							apart.setDataHandler(dh);
							// For a CachedAttachment the name is the last path segment of its URL.
							apart.setFileName(dh.getName());
							newparent.addBodyPart(apart);

							multi = newparent;
						}
					}

					msg.setContent(multi);

					// The combined message goes out only when bit 8 is set, but the method returns
					// either way, so multipart items never reach the single-format branch.
					if ((m_formats & 8L) != 0)
					{
						scan_send(msg);
					}

					return;
				}
				else
				{
					// Only the first non-empty format in the order text, HTML, AOL becomes the
					// body, and the subject tag names that format.
					if (email.getTextContent() != null
							&& !email.getTextContent().equals(""))
					{
						msg.setContent(email.getTextContent(),
								"text/plain; charset=" + characterSet);

						msg.setSubject(SendUtils.formatMessage(
								"PreviewFormat.txt", email.getSubject(),
								Integer.toString(m_version), "TEXT"),
								characterSet);
					}
					else if (email.getHtmlContent() != null
							&& !email.getHtmlContent().equals(""))
					{
						msg.setContent(email.getHtmlContent(),
								"text/html; charset=" + characterSet);

						msg.setSubject(SendUtils.formatMessage(
								"PreviewFormat.txt", email.getSubject(),
								Integer.toString(m_version), "HTML"),
								characterSet);
					}
					else if (email.getAolContent() != null
							&& !email.getAolContent().equals(""))
					{
						msg
								.setContent(email.getAolContent(),
										"text/x-aol; charset=" + characterSet);

						msg.setSubject(SendUtils.formatMessage(
								"PreviewFormat.txt", email.getSubject(),
								Integer.toString(m_version), "AOL"),
								characterSet);
					}

					// Mobile content is mailed separately here, subject to the 0x10 bit checked
					// inside sendMobilePart.
					if (email.getMobileContent() != null
							&& !email.getMobileContent().equals(""))
					{
						sendMobilePart(mailSession, email, from, replyto);
					}
					
					if (m_transfer_encoding != null)
						msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

					// This single-format message is sent regardless of the format mask bits.
					scan_send(msg);
					return; // if we made it this far, then we're ok. Otherwise,
					// just try again.
				}
			}
			catch (SendFailedException se)
			{
				// Rejected addresses end the item at once without a retry; other send failures on
				// trys 0 loop again, and the failure on trys 1 is recorded and thrown.
				if ( (trys == retries) || (se.getInvalidAddresses() != null))
				{
					m_error_state = true;
					m_exception = se;

					throw se;
				}
			}
			catch (Exception e)
			{
				// Any other exception is retried in the same way and recorded only on the last
				// attempt.
				if (trys == retries)
				{
					m_exception = e;

					m_error_state = true;

					throw e;
				}
			}
		}
	}

	/**
	 * Builds a standalone text copy with the text subject tag; the message is always built, but it
	 * is sent only when bit 1 is set.
	 */
	private void sendTextPart(Session mailSession, DynamicSendItem email,
			InternetAddress from, InternetAddress replyto) throws Exception
	{
		SMTPMessage tmsg = new SMTPMessage(mailSession);

		tmsg.setContent(email.getTextContent(), "text/plain; charset="
				+ characterSet);

		tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt", email
				.getSubject(), Integer.toString(m_version), "TEXT"),
				characterSet);

		Address a[] = new Address[1];

		if (replyto != null)
		{
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null)
		{
			tmsg.setFrom(from);
		}

		for (int i = 0; i < m_plist.size(); i++)
		{
			tmsg.addRecipients(Message.RecipientType.TO, m_plist.get(i)
					.toString());
		}

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 1L) != 0)
		{
			scan_send(tmsg);
		}
	}

	/**
	 * Same as the text copy but for HTML content, with the HTML tag and mask bit 2.
	 */
	private void sendHtmlPart(Session mailSession, DynamicSendItem email,
			InternetAddress from, InternetAddress replyto) throws Exception
	{
		SMTPMessage tmsg = new SMTPMessage(mailSession);

		tmsg.setContent(email.getHtmlContent(), "text/html; charset="
				+ characterSet);

		tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt", email
				.getSubject(), Integer.toString(m_version), "HTML"),
				characterSet);

		Address a[] = new Address[1];

		if (replyto != null)
		{
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null)
		{
			tmsg.setFrom(from);
		}

		for (int i = 0; i < m_plist.size(); i++)
		{
			tmsg.addRecipients(Message.RecipientType.TO, m_plist.get(i)
					.toString());
		}

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 2L) != 0)
		{
			scan_send(tmsg);
		}
	}

	/**
	 * AOL copy with the text/x-aol type registered in the constructor, tagged AOL and gated by
	 * mask bit 4.
	 */
	private void sendAolPart(Session mailSession, DynamicSendItem email,
			InternetAddress from, InternetAddress replyto) throws Exception
	{
		SMTPMessage tmsg = new SMTPMessage(mailSession);

		tmsg.setContent(email.getAolContent(), "text/x-aol; charset="
				+ characterSet);

		tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt", email
				.getSubject(), Integer.toString(m_version), "AOL"),
				characterSet);

		Address a[] = new Address[1];

		if (replyto != null)
		{
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null)
		{
			tmsg.setFrom(from);
		}

		for (int i = 0; i < m_plist.size(); i++)
		{
			tmsg.addRecipients(Message.RecipientType.TO, m_plist.get(i)
					.toString());
		}

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 4L) != 0)
		{
			scan_send(tmsg);
		}
	}

	/**
	 * Mobile copy; its content is labelled text/html, its subject is tagged MOBILE, and it is
	 * gated by mask bit 0x10.
	 */
	private void sendMobilePart(Session mailSession, DynamicSendItem email,
			InternetAddress from, InternetAddress replyto) throws Exception
	{
		SMTPMessage tmsg = new SMTPMessage(mailSession);

		tmsg.setContent(email.getMobileContent(), "text/html; charset="
				+ characterSet);

		tmsg.setSubject(SendUtils.formatMessage("PreviewFormat.txt", email
				.getSubject(), Integer.toString(m_version), "MOBILE"),
				characterSet);

		Address a[] = new Address[1];

		if (replyto != null)
		{
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null)
		{
			tmsg.setFrom(from);
		}

		for (int i = 0; i < m_plist.size(); i++)
		{
			tmsg.addRecipients(Message.RecipientType.TO, m_plist.get(i)
					.toString());
		}

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 0x10L) != 0)
		{
			scan_send(tmsg);
		}
	}

	/**
	 * When a SpamScanClass property is set and a server is present, the message bytes go to that
	 * class's scanMessage method remotely, and the returned stream is parsed into a new message
	 * and sent. Any exception there is printed and the original message is sent instead.
	 */
	private void scan_send(MimeMessage message) throws Exception {

		String spamScanClass = ServerProperties.getProperty(m_server, "SpamScanClass", null);

		if (spamScanClass != null && m_server != null) {

			try {

				String method = "scanMessage";
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();

				// Serializes the full message, headers and body, so the scanner receives the raw
				// MIME text.
				message.writeTo(outStream);

				BulkEmailServerRemoteStreamImpl remoteStream = new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));

				// sig and parms are matched by position: one parameter of the remote stream type,
				// whose value is the stream over the serialized bytes.
				Vector sig = new Vector();
				Vector parms = new Vector();

				sig.add(BulkEmailServerRemoteStream.class);
				parms.add(remoteStream);

				BulkEmailServerRemoteStream remote = (BulkEmailServerRemoteStream)m_server.invokeRemoteMethod(spamScanClass, method, sig, parms);

				BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(remote);

				outStream = new ByteArrayOutputStream();

				BulkEmailUtils.copyStream(adapter, outStream);

				ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
				
				inStream = new ByteArrayInputStream(outStream.toByteArray());
				
				// The returned bytes are reparsed with this instance's session, so the scanner's
				// output fully replaces the original message.
				MimeMessage nm = new MimeMessage(m_session, inStream);

				Transport.send(nm);

				return;
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached when no scanner is configured, no server was given, or scanning failed.
		Transport.send(message);
	}

}
