/*
 * Sends preview copies of broadcast items to one preview address instead of each item's own
 * recipient. send() first strips any content the item omits. It then hands items that have a
 * getClickatellAPI value to sendClickatell and items that have a getAspAPI value to sendAsp.
 * Otherwise it builds SMTP messages, retrying up to retries times, and routes every finished
 * message through scan_send, which can pass it through a configured scanMessage hook before
 * Transport.send. The bitmask set by setPreviewTypes decides which formats go out, and
 * m_preview_count numbers each preview in its subject when prefixing is on. Failures go to the
 * server log when one exists; otherwise they are rethrown or shown in a dialog, depending on
 * postErrors.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.sun.mail.smtp.SMTPMessage;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

/**
 * SAS Bulk Email Batch application class for sending a preview email
 *
 */
public class PreviewOutputStream extends SendOutputStream {
	private boolean m_debug = Boolean.getBoolean("SendDebug");
	/**
	 * Every preview, including the abort notice, is addressed here rather than to the item's
	 * getTo() value.
	 */
	private String m_paddr = null;
	/**
	 * When no server log is set, true shows failures in a dialog over parent and false rethrows
	 * them to the caller.
	 */
	private boolean postErrors = false;
	private Component parent = null;
	/**
	 * Incremented once per retried send() call, so a single-format preview and the combined
	 * preview of one item carry the same number in their prefixed subjects.
	 */
	private long m_preview_count = 0;
	private boolean m_do_prefix = false;
	/**
	 * Bitmask tested against the BulkEmailConstants flags before each scan_send; a format whose
	 * bit is clear is built but not sent.
	 */
	private int m_types = 31;
	/**
	 * When non-null, scanning goes through scan_send_server and the server's SpamScanClass
	 * property instead of the local system property.
	 */
	private BulkEmailServer m_server = null;

	/**
	 * Constructor
	 *
	 * @param mail_sessions	vector of session objects
	 * @param charset		character set
	 * @param camplog		server log
	 * @param paddr		string value of email address for third party preview address.
	 */

	public PreviewOutputStream(Vector mail_sessions, String charset, BulkEmailServerLog camplog, String paddr) {
		super(mail_sessions, charset, camplog);
		this.characterSet = charset;
		// init() may replace the session vector just handed to super with a single preview
		// session, so it must run after the super call.
		init();
		m_paddr = paddr;
		postErrors = false;
		try { 
			// Any property value other than "true" (ignoring case) turns off the numbered subject
			// prefixes.
			m_do_prefix = Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
		} catch(Exception ignore) { ignore.printStackTrace(); }
	}
	public PreviewOutputStream(BulkEmailServer server, Vector mail_sessions, String charset, String paddr, Component p) {
		// No server log here, so errors are reported through dialogs because postErrors is set to
		// true below.
		super(mail_sessions, charset, (BulkEmailServerLog)null);
		this.characterSet = charset;
		m_paddr = paddr;
		init();
		postErrors = true;
		this.parent = p;
		m_server = server;
		// When this is false, send() drops the item's aol content before building any message.
		aolSupported = ServerProperties.getBoolean(server, "Aol5Supported");
		try { 
			m_do_prefix = Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
		} catch(Exception ignore) { ignore.printStackTrace(); }
	}

	/**
	 * Constructor
	 *
	 * @param mail_sessions	vector of session objects
	 * @param charset		character set
	 * @param paddr		string value of email address for third party preview address.
	 */
	public PreviewOutputStream(Vector mail_sessions, String charset, String paddr) {
		super(mail_sessions, charset, (BulkEmailServerLog)null);
		this.characterSet = charset;
		init();
		m_paddr = paddr;
		try { 
			m_do_prefix = Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
		} catch(Exception ignore) { ignore.printStackTrace(); }
	}

	/**
	 * send item to ASP
	 *
	 * @param item		SAS Broadcast Item instance
	 */
	protected void sendAsp(DynamicSendItem item) throws Exception {
		// A fresh Properties object is filled on each call from the item's text content, which
		// holds the request parameters line by line.
		parameters = new java.util.Properties();

		try {
			loadProperties(item.getTextContent(), parameters);
			String[] requestAndResponse;
			if (item.isBatchingSupported()) {
				// In batching mode each call only queues one recipient. With a batch size of 3,
				// the first two calls return early, and the third posts all three and resets the
				// batch.
				recipients.add(getAndRemoveRecipeint(parameters, item.getTo()));
				batchedRecipientCount++;
				if (batchedRecipientCount != item.getBatchSize())
					return;
				requestAndResponse = sendToASPInternal(item, parameters, recipients);
				recipients.clear();
				batchedRecipientCount = 0;
			}
			else {
				// Without batching the request is posted at once with whatever the recipients list
				// already holds.
				requestAndResponse = sendToASPInternal(item, parameters, recipients);
			}
			if (parent != null) {
				Object[] options = new Object[2];
				options[0] = SendUtils.getProperties().getProperty("ASPOk.txt");
				options[1] = SendUtils.getProperties().getProperty("ASPCopy.txt");
				// Shows the response text, element 1 of the returned pair, and offers two buttons.
				// Choosing the second button (index 1) copies that text to the system clipboard.
				int n = JOptionPane.showOptionDialog(parent, requestAndResponse[1], SendUtils.getProperties().getProperty("ASPResults.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				if (n == 1)
				{
					Clipboard clippy = Toolkit.getDefaultToolkit().getSystemClipboard();
					StringSelection s = new StringSelection(requestAndResponse[1]);
					clippy.setContents(s, null);
				}
			}
		}
		catch (Exception e) {
			// Failures never leave this method: they go to a dialog when there is a parent window,
			// otherwise to stderr.
			if (parent != null)
				EmailServerClientUtils.postExceptionDialog(parent, e);
			else
				e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole format mask, so a caller must combine every wanted BulkEmailConstants
	 * flag in one value.
	 */
	public void setPreviewTypes(int value) {
		m_types = value;
	}

	/**
	 * Sends a preview email message
	 *
	 * @param email		a SAS Email Broadcast Item
	 */
	protected void send(DynamicSendItem email) throws Exception {
		// These omit flags null out content, and every later branch treats null or empty content
		// as absent.
		if (!aolSupported)
			email.setAolContent(null);
		if (email.getEncoding() != null)
			characterSet = email.getEncoding();
		if (email.getOmitHtml())
			email.setHtmlContent(null);
		if (email.getOmitText())
			email.setTextContent(null);
		if (email.getOmitAol())
			email.setAolContent(null);

		// These dispatches return before the session index or the preview counter advances.
		if (email.getClickatellAPI() != null) {
			sendClickatell(email);
			return;
		}

		if (email.getAspAPI() != null) {
			sendAsp(email);
			return;
		}

		if (email.getAborted()) {
			// Picks a session round-robin. With 3 sessions and count 4 this is index 1; count is
			// not advanced on this path.
			Session mailSession = (Session)mailSessions.get(count % mailSessions.size());
			MimeMessage msg = new MimeMessage(mailSession);
			String fa = SendUtils.formatMessage("EmailFrom.txt", System.getProperty("user.name"));
			InternetAddress from = new InternetAddress(fa);
			msg.setFrom(from);
			msg.setSubject(email.getSubject());
			msg.setContent(SendUtils.getProperties().getProperty("PreviewAborted.txt"), "text/plain");
			// The abort notice replaces the item's content entirely and is sent once, without
			// retries or the format mask.
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(m_paddr));
			scan_send(msg);
			return;
		}
		int trys = 0;

		m_preview_count++;
		/* get mail session for this iteration */
		Session mailSession = (Session)mailSessions.get(count % mailSessions.size());
		count++;

		InternetAddress dest = null;
		// Single-format previews already delivered for this item, in the order text, html, aol, mobile.
		boolean[] partSent = new boolean[4];

		// Runs at most retries + 1 attempts; with retries 2, trys takes the values 0, 1 and 2.
		while (trys <= retries) {
			try {
				// Recipient
				dest = new InternetAddress(m_paddr);

				// To address
				String target = email.getTo();
				// The item's own To address is validated even though the message goes to the
				// preview address; an invalid one fails the attempt and enters the retry path.
				BulkEmailUtils.checkEmailAddress(target);

				InternetAddress from = new InternetAddress(email.getFrom());
				// Resets the display name so it is encoded with the current character set.
				from.setPersonal(from.getPersonal(), characterSet);
				InternetAddress replyto = null;

				// Construct
				SMTPMessage msg = new SMTPMessage(mailSession);
				msg.setFrom(from);

				// Add recipient
				msg.setRecipient(Message.RecipientType.TO, dest);

				// Add subject
				msg.setSubject(email.getSubject(), characterSet);

				// add headers  if any
				Properties headers = email.getHeaders();
				for (Enumeration e = headers.keys(); e.hasMoreElements();) {
					String name = (String)e.nextElement();
					msg.addHeader(name, headers.getProperty(name));
				}

				// Set reply-to if present.
				if (email.getReplyTo() != null && email.getReplyTo().trim().length() > 0) {
					replyto = new InternetAddress(email.getReplyTo());
					Address[] a = new Address[1];
					a[0] = replyto;
					replyto.setPersonal(replyto.getPersonal(), characterSet);
					msg.setReplyTo(a);
				}
				// The envelope sender is set whenever the item's mail-from value is not the empty
				// string.
				if (!"".equals(email.getMailFrom()))
					msg.setEnvelopeFrom(email.getMailFrom());

				// check to see if both text/html exist
				if (SendUtils.needMultiPartMessage(email)) { // multi-mime
					if (m_do_prefix)
						msg.setSubject(SendUtils.formatMessage("PreviewAll.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
					MimeMultipart multi = new MimeMultipart();
					multi.setSubType("alternative");
					if ((email.getTextContent() != null) && (!email.getTextContent().equals(""))) {
						MimeBodyPart plain = new MimeBodyPart();
						plain.setContent(email.getTextContent(), "text/plain; charset=" + characterSet);
						multi.addBodyPart(plain);
						if (m_transfer_encoding != null)
							plain.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
						if (!partSent[0]) {
							// Besides going into the combined message, each present format is also
							// sent as a standalone preview. One item can therefore yield up to
							// five messages: text, html, aol, mobile and the combined one.
							sendTextPart(mailSession, email, dest, from, replyto);
							partSent[0] = true;
						}
					}
					if ((email.getHtmlContent() != null) && (!email.getHtmlContent().equals(""))) {
						MimeBodyPart html = new MimeBodyPart();
						html.setContent(email.getHtmlContent(), "text/html; charset=" + characterSet);
						multi.addBodyPart(html);
						if (m_transfer_encoding != null)
							html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
						if (!partSent[1]) {
							sendHtmlPart(mailSession, email, dest, from, replyto);
							partSent[1] = true;
						}
					}
					if ((email.getAolContent() != null) && (!email.getAolContent().equals(""))) {
						MimeBodyPart html = new MimeBodyPart();
						html.setContent(email.getAolContent(), "text/x-aol; charset=" + characterSet);
						multi.addBodyPart(html);
						if (m_transfer_encoding != null)
							html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
						if (!partSent[2]) {
							sendAolPart(mailSession, email, dest, from, replyto);
							partSent[2] = true;
						}
					}
					// Mobile content never goes into the alternative multipart; it is only sent as
					// its own message.
					if ((email.getMobileContent() != null) && (!email.getMobileContent().equals("")) && !partSent[3]) {
						sendMobilePart(mailSession, email, dest, from, replyto);
						partSent[3] = true;
					}

					if (email.getAttachmentList() != null) {
						Vector alist = email.getAttachmentList();

						// With attachments, the alternative multipart becomes the first body part
						// of a mixed multipart, and each attachment follows, named from its
						// DataHandler.
						MimeMultipart newparent = new MimeMultipart("mixed");
						MimeBodyPart contentPartRoot = new MimeBodyPart();

						contentPartRoot.setContent(multi);
						newparent.addBodyPart(contentPartRoot);

						for (int i = 0; i < alist.size(); i++)
						{
							CachedAttachment a = (CachedAttachment)alist.get(i);
							MimeBodyPart apart = new MimeBodyPart();			
							DataHandler dh = a.getDataHandler();
							apart.setDataHandler(dh);
							apart.setFileName(dh.getName());
							newparent.addBodyPart(apart);
							multi = newparent;
						}
					}

					// set Content
					msg.setContent(multi);
 					// The combined message is only sent when the MULTIPART bit is set, but the
 					// standalone copies above have already been sent regardless.
 					if((m_types & BulkEmailConstants.MULTIPART) != 0)
						scan_send(msg);

				} else {
					// Only the first non-empty format in the order text, html, aol goes into this
					// message, and the others are not sent.
					if ((email.getTextContent() != null) && (!email.getTextContent().equals(""))) {
						msg.setContent(email.getTextContent(), "text/plain; charset=" + characterSet);
						if (m_transfer_encoding != null)
							msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
						if (m_do_prefix)
							msg.setSubject(SendUtils.formatMessage("PreviewText.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
						if((m_types & BulkEmailConstants.TEXT) != 0)
							scan_send(msg);
					} else if ((email.getHtmlContent() != null) && (!email.getHtmlContent().equals(""))) {
						msg.setContent(email.getHtmlContent(), "text/html; charset=" + characterSet);
						if (m_transfer_encoding != null)
							msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
						if (m_do_prefix)
							msg.setSubject(SendUtils.formatMessage("PreviewHtml.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
						if((m_types & BulkEmailConstants.HTML) != 0)
							scan_send(msg);				
					} else if ((email.getAolContent() != null) && (!email.getAolContent().equals(""))) {
						msg.setContent(email.getAolContent(), "text/x-aol; charset=" + characterSet);
						if (m_transfer_encoding != null)
							msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
						if (m_do_prefix)
							msg.setSubject(SendUtils.formatMessage("PreviewAol.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
						if((m_types & BulkEmailConstants.AOL) != 0)
							scan_send(msg);
					}
					// Mobile content is sent separately here whether or not one of the formats
					// above was sent.
					if ((email.getMobileContent() != null) && (!email.getMobileContent().equals(""))) {
						sendMobilePart(mailSession, email, dest, from, replyto);
					}
					if (m_transfer_encoding != null)
						msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
				}

				return;
			} catch (SendFailedException se) {
				// A failure that lists invalid addresses ends retrying at once, as does any
				// failure on the last attempt. Other send failures fall through to the next
				// attempt.
				if (trys == retries || se.getInvalidAddresses() != null ) {
					if (serverLog != null) {
						serverLog.addException(BulkEmailUtils.exceptionString(se));
						// The attempt count is reported one-based, so failing on the third try
						// (trys 2) reports 3.
						serverLog.addError(SendUtils.formatMessage("Abort.txt", dest != null ? dest.getAddress() : "", Integer.toString(trys + 1)));
					}
					else
						if (!postErrors)
							throw new Exception(se.getMessage());
						else
							JOptionPane.showMessageDialog(parent, se.getMessage(), com.ralnoro.email.client.EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);					
					// Stops here so that a logged or displayed failure is not retried.
					return;
				}
			} catch (Exception e) {
				// Earlier attempts swallow the exception and loop again; only the last one reports
				// it.
				if (trys == retries) {
					if (serverLog != null) {
						serverLog.addError(SendUtils.formatMessage("Abort.txt", dest != null ? dest.getAddress() : "", Integer.toString(trys + 1)));
						String failure = null;
						// A blank To address is reported with the broadcast's table and address
						// variable instead of the exception's own message.
						if (email.getTo() == null || email.getTo().trim().length() == 0) {
							failure = SendUtils.formatMessage("BlankAddressException1.txt", internalJob.getBroadcast().getTable(), internalJob.getBroadcast().getAddrVar());
						}
						else {
							failure = SendUtils.formatMessage("FailureException.txt", email.getTo(), e.getMessage());
						}
						Exception myException = new Exception(failure);
						myException.fillInStackTrace();
						serverLog.addException(BulkEmailUtils.exceptionString(myException));
					}
					else
						if (!postErrors)
							throw e;
						else
							JOptionPane.showMessageDialog(parent, e.getMessage(), com.ralnoro.email.client.EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);			

				}
			}
			// After a displayed failure on the last attempt this increment ends the loop, so
			// send() returns normally.
			trys++;
		}
	}

	/**
	 * Sends a preview Clickatell message
	 *
	 * @param email		a SAS Email Broadcast Item
	 */
	protected void sendClickatell(DynamicSendItem email) throws Exception {
		Properties parms = new Properties();
		try {
			// Only the first ':' on each line becomes '=', so "text:a:b" loads as key "text" with
			// value "a:b".
			loadProperties(email.getTextContent(), parms);

			// The preview address overrides any "to" entry loaded from the content.
			parms.setProperty("to", this.m_paddr);
			BulkEmailUtils.postURL(email.getClickatellAPI(), parms);
		} catch (Exception e) {
			// Reported the same way as failures in send(): server log first, else rethrow or
			// dialog depending on postErrors.
			if (serverLog != null)
				serverLog.addException(BulkEmailUtils.exceptionString(e));
			else if (!postErrors)
				throw e;
			else
				JOptionPane.showMessageDialog(parent, e.getMessage(), com.ralnoro.email.client.EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void sendTextPart(Session mailSession, DynamicSendItem email, InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {

		// Returns without sending when the content is blank or whitespace only; send() only calls
		// this when the content is non-null and non-empty.
		try { if (email.getTextContent().trim().length() == 0) return; } catch (Exception ignore) {}

		// Builds a fresh standalone message rather than reusing the multipart one, so only the
		// text content is carried.
		SMTPMessage tmsg = new SMTPMessage(mailSession);

		tmsg.setContent(email.getTextContent(), "text/plain; charset=" + this.characterSet);
		if (m_do_prefix)
			tmsg.setSubject(SendUtils.formatMessage("PreviewText.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
		else
			tmsg.setSubject(email.getSubject(), characterSet);

		Address[] a = new Address[1];
		if (replyto != null) {
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null) 
			tmsg.setFrom(from);

		tmsg.setRecipient(Message.RecipientType.TO, to);

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		// The same TEXT bit also gates the single-format text message in send().
		if((m_types & BulkEmailConstants.TEXT) != 0)
			scan_send(tmsg);
	}

	private void sendMobilePart(Session mailSession, DynamicSendItem email, InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {

		// Returns when the mobile content is blank or whitespace only.
		try { if (email.getMobileContent().trim().length() == 0) return; } catch (Exception ignore) {}

		SMTPMessage tmsg = new SMTPMessage(mailSession);

		// Mobile content is sent with a text/html content type.
		tmsg.setContent(email.getMobileContent(), "text/html; charset=" + this.characterSet);
		if (m_do_prefix)
			tmsg.setSubject(SendUtils.formatMessage("PreviewMobile.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
		else
			tmsg.setSubject(email.getSubject(), characterSet);

		Address[] a = new Address[1];
		if (replyto != null) {
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null) 
			tmsg.setFrom(from);

		tmsg.setRecipient(Message.RecipientType.TO, to);

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		// Mobile previews have their own MOBILE bit, separate from the HTML bit.
		if((m_types & BulkEmailConstants.MOBILE) != 0)
			scan_send(tmsg);
	}

	private void sendHtmlPart(Session mailSession, DynamicSendItem email, InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {

		// Returns when the html content is blank or whitespace only.
		try { if (email.getHtmlContent().trim().length() == 0) return; } catch (Exception ignore) {}

		SMTPMessage tmsg = new SMTPMessage(mailSession);

		tmsg.setContent(email.getHtmlContent(), "text/html; charset=" + this.characterSet);
		if (m_do_prefix)
			tmsg.setSubject(SendUtils.formatMessage("PreviewHtml.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
		else
			tmsg.setSubject(email.getSubject(), characterSet);

		Address[] a = new Address[1];
		if (replyto != null) {
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null)
			tmsg.setFrom(from);

		tmsg.setRecipient(Message.RecipientType.TO, to);

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		// Gated by the same HTML bit as the single-format html branch in send().
		if((m_types & BulkEmailConstants.HTML) != 0)
			scan_send(tmsg);
	}

	private void sendAolPart(Session mailSession, DynamicSendItem email, InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {

		// Returns when the aol content is blank or whitespace only.
		try { if (email.getAolContent().trim().length() == 0) return; } catch (Exception ignore) {}

		SMTPMessage tmsg = new SMTPMessage(mailSession);

		// Uses the text/x-aol content type, the same one send() uses for its aol part.
		tmsg.setContent(email.getAolContent(), "text/x-aol; charset=" + this.characterSet);
		if (m_do_prefix)
			tmsg.setSubject(SendUtils.formatMessage("PreviewAol.txt", Long.toString(m_preview_count), email.getSubject()), characterSet);
		else
			tmsg.setSubject(email.getSubject(), characterSet);

		Address[] a = new Address[1];
		if (replyto != null) {
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), characterSet);
			tmsg.setReplyTo(a);
		}

		if (from != null) 
			tmsg.setFrom(from);

		tmsg.setRecipient(Message.RecipientType.TO, to);

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if((m_types & BulkEmailConstants.AOL) != 0)
			scan_send(tmsg);
	}
	private void init() {
		// When a preview session is available, it becomes the only session, so every later
		// round-robin lookup and the scan paths' get(0) use it.
		Session mailSession = BulkEmailUtils.getPreviewSession(null);
		if (mailSession != null) {
			mailSessions = new Vector();
			mailSessions.add(mailSession);
		}
	}

	private void scan_send_server(MimeMessage m) throws Exception {
		String spamScanClass = null;
		
		if (m_server != null)
			spamScanClass = ServerProperties.getProperty(m_server, "SpamScanClass", null);
		else
			spamScanClass = System.getProperty("SpamScanClass", null);

		// The server-side hook is read from the server's properties when a server is set, and from
		// the system property otherwise.
		if (spamScanClass != null && m_server != null) {			
			try {
				String method = "scanMessage";
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// Serializes the full message so the remote scanMessage method receives a stream
				// of its raw bytes.
				m.writeTo(outStream);
				
				BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));
				Vector sig = new Vector(), parms = new Vector();
				sig.add(BulkEmailServerRemoteStream.class); parms.add(r);
				// The remote call returns a stream holding the scanned message, which is read back
				// whole and parsed into a new message on the first session.
				BulkEmailServerRemoteStream o = (BulkEmailServerRemoteStream)m_server.invokeRemoteMethod(spamScanClass, method, sig, parms);
				BulkEmailServerStreamAdapter a = new BulkEmailServerStreamAdapter(o);
				outStream = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(a, outStream);
				
				ByteArrayInputStream inStream =  new ByteArrayInputStream(outStream.toByteArray());
				inStream = new ByteArrayInputStream(outStream.toByteArray());
				MimeMessage nm = new MimeMessage((Session)mailSessions.get(0), inStream);
				// On success the rescanned message is sent in place of the original.
				Transport.send(nm);
				return;
			} catch(Exception e) { e.printStackTrace(); }
		}
		Transport.send(m);
	}
	
	private void scan_send(MimeMessage m) throws Exception {
		if (m_server != null) {
			// With a server present, all scanning goes through the server path, and the code below
			// is not reached.
			scan_send_server(m);
			return;
		}

		String spamScanClass = System.getProperty("SpamScanClass", null);
		
		if (spamScanClass != null) {
			try {
				String method = "scanMessage";
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				m.writeTo(outStream);
				
				BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));
				java.util.Vector sig = new java.util.Vector(), parms = new java.util.Vector();
				sig.add(com.ralnoro.email.rmi.BulkEmailServerRemoteStream.class); parms.add(r);
				// Without a server, the scan class is loaded locally and its scanMessage is called
				// through reflection.
				BulkEmailServerRemoteStream o = (BulkEmailServerRemoteStream) invokeMethod(spamScanClass, method, sig, parms);
				BulkEmailServerStreamAdapter a = new BulkEmailServerStreamAdapter(o);
				outStream = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(a, outStream);
				
				ByteArrayInputStream inStream =  new ByteArrayInputStream(outStream.toByteArray());
				inStream = new ByteArrayInputStream(outStream.toByteArray());
				MimeMessage nm = new MimeMessage((Session)mailSessions.get(0), inStream);
				Transport.send(nm);
				// A failure anywhere in the scan is printed, and the original message below is
				// sent unchanged.
				return;
			} catch(Exception e) { e.printStackTrace(); }
		}
		Transport.send(m);
	}

	private Object invokeMethod(String className, String method, Vector signature, Vector parms) throws RemoteException {
		try {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			// Loads the class through the system class loader, so it must be on the application
			// class path.
			Class targetClass = loader.loadClass(className);
			Class paramTypes[] = null;
			Object paramValues[] = null;

			// A null or empty signature returns null without looking up or calling any method.
			if (signature == null || signature.size() <= 0) return null;

			paramTypes = new Class[signature.size()];
			paramValues = new Object[signature.size()];
			for (int i = 0; i < signature.size(); i++) {
				paramTypes[i] = (Class)signature.get(i);
				paramValues[i] = parms.get(i);
			}
			// Resolves a public method whose parameter types match the signature exactly.
			Method remoteMethod = targetClass.getMethod(method, paramTypes);

			// Invokes with a null target, so the method must be static.
			return remoteMethod.invoke((Object)null, paramValues);
		} catch (Exception e) {
			// Wraps any failure in a RemoteException, using the underlying cause's message when
			// there is one, such as the exception thrown inside the invoked method.
			throw new RemoteException((e.getCause() != null ? e.getCause() : e).getMessage());
		}
	}
}
