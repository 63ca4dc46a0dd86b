/*
 * Delivers preview copies of bulk-mail items to one preview address instead of to their real
 * recipients. send() is the entry point. It strips omitted parts and hands items with a Clickatell
 * or ASP API to sendClickatell or sendAsp. Otherwise it builds SMTP messages: a combined multipart
 * message plus one message per present format, sent through the sendXxxPart helpers. Every
 * outgoing message passes through scan_send, which may run it through a configured scanMessage
 * method (locally by reflection, or remotely through the server) before Transport.send. The
 * m_types bitmask picks which formats are actually sent, and m_preview_count numbers each preview
 * in its subject.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.client.EmailServerClientUtils;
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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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

public class	PreviewOutputStream	extends SendOutputStream
{
	/**
	 * Set by starting the JVM with -DSendDebug=true; when on, sendAsp prints the escaped
	 * properties text it built.
	 */
	private boolean m_debug = Boolean.getBoolean("SendDebug");
	/**
	 * Address every SMTP preview goes to; also used as the "to" parameter for Clickatell posts.
	 */
	private	String m_paddr = null;
	/**
	 * When true and there is no campaign log, failures are shown in an error dialog over parent
	 * instead of being thrown; only the constructor taking a server and component sets it.
	 */
	private boolean postErrors = false;
	/**
	 * Owner of the dialogs; when non-null, sendAsp also shows the API response and offers to copy
	 * it.
	 */
	private Component parent = null;	
	/**
	 * Incremented once per regular preview in send (not for aborted, Clickatell or ASP items) and
	 * written into prefixed subjects, so the first preview is numbered 1.
	 */
	private long m_preview_count = 0;
	/**
	 * Read from system property sem.preview_id_prefix, default true; when true, subjects are
	 * replaced by the Preview*.txt formats carrying the preview number.
	 */
	private	boolean	m_do_prefix	= false;
	/**
	 * Bitmask of formats to send: 1 text, 2 HTML, 4 AOL, 8 combined multipart, 0x10 mobile; the
	 * default 31 sets all five bits.
	 */
	private	int     m_types = 31;
	/**
	 * Only set by the second constructor; when non-null, scanning goes through the server's remote
	 * invocation and server properties.
	 */
	private BulkEmailServer m_server = null;
	
	/**
	 * Logs failures to camplog; with no log, errors are thrown because postErrors stays false.
	 */
	public PreviewOutputStream(Vector mail_sessions, String charset, 
                               BulkEmailServerLog camplog, String paddr) {
		super(mail_sessions,charset,camplog);
		m_charset	= charset;
		// init may replace the passed sessions with the single preview session, so mail_sessions
		// is only used when no preview session is available.
		init();
		m_paddr	= paddr;
		postErrors = false;
		try {
			m_do_prefix	= Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
		}
		catch (Exception ignore) 
		{
		    ignore.printStackTrace();
        }
	}

	/**
	 * Interactive variant: reads AOL support and SpamScanClass from the server's properties, and
	 * reports errors in dialogs over p because there is no campaign log.
	 */
	public PreviewOutputStream(BulkEmailServer server, Vector mail_sessions, String charset,
			String paddr, Component p) {
		super(mail_sessions,charset,null);
		m_charset	= charset;
		m_paddr	= paddr;
		init();
		postErrors = true;
		parent = p;
		m_server = server;
		m_aol_supported = ServerProperties.getBoolean(server,"Aol5Supported");
		try {
			m_do_prefix	= Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
		}
		catch (Exception ignore) 
		{
		    ignore.printStackTrace();
        }
	}

	/**
	 * Like the first constructor but without a campaign log, so send failures are thrown to the
	 * caller.
	 */
	public PreviewOutputStream(Vector mail_sessions, String charset, String paddr) {
		super(mail_sessions,charset,null);
		m_charset	= charset;
		init();
		m_paddr	= paddr;
		try {
			m_do_prefix	= Boolean.valueOf(System.getProperty("sem.preview_id_prefix", "true")).booleanValue();
		}
		catch (Exception ignore) 
		{
		    ignore.printStackTrace();
        }
	}

	/**
	 * Turns the text body into request parameters for the item's ASP API and calls it, reporting
	 * the response or any error in a dialog; exceptions are caught here, so none reach the caller.
	 */
	protected void sendAsp(DynamicSendItem email) throws Exception{
		Properties parms = new Properties();
		String resp = "";
		try {
			ByteArrayOutputStream datum = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(datum,"ISO-8859-1");
			PrintWriter out = new PrintWriter(osw);
			// Each line is read as "name: value": the first colon on a line becomes '=', later
			// colons are kept, and the flag resets after every newline, so the text becomes
			// Properties syntax.
			boolean xlating = true;
			String text = email.getTextContent();
			for(int i = 0; i < text.length(); ++i) {
				if (xlating && text.charAt(i) == ':') {
					out.write('=');
					xlating = false;
				} else {
					if (text.charAt(i) == '\n') 
						xlating = true;
					int ch = text.charAt(i);
					if (ch>127) {
						String hex = Integer.toHexString(ch);
						if (hex.length() == 2) out.write("\\u00"+hex);
						else if (hex.length() == 3) out.write("\\u0"+hex);
						else out.write("\\u"+hex);
					} else {
						out.write(text.charAt(i));
					}
				}
			}
			out.close();
			osw.close();
			if (m_debug) System.out.println("ESCAPED ASP PROPERTIES - " + 
			new String(datum.toByteArray()));
			ByteArrayInputStream in = new ByteArrayInputStream(datum.toByteArray());
			// Properties.load reads the bytes as ISO-8859-1 and decodes the escapes, matching the
			// writer's encoding above.
			parms.load(in);
			String req = BulkEmailUtils.generateURL(email.getAspAPI(),email.getEncoding(),parms);
			// With -DUseASPPosts=true the parameters are posted; otherwise the URL built above is
			// requested.
			if (Boolean.getBoolean("UseASPPosts")) 
				resp = BulkEmailUtils.postThis(email.getAspAPI(),email.getEncoding(),parms);
			else resp = BulkEmailUtils.postURL(req);
			if (parent != null) {
				Object options[] = new Object[2];
				options[0]	= SendUtils.getProperties().getProperty("ASPOk.txt");
				options[1]	= SendUtils.getProperties().getProperty("ASPCopy.txt");
				int n		= JOptionPane.showOptionDialog(parent,
										  resp,
										  SendUtils.getProperties().getProperty("ASPResults.txt"),
										  JOptionPane.YES_NO_OPTION,
										  JOptionPane.QUESTION_MESSAGE,
										  null,
										  options,
										  options[0]);
				// Index 1 is the second button (ASPCopy.txt), which copies the raw response to the
				// system clipboard.
				if (n == 1) {
					Clipboard clippy	= Toolkit.getDefaultToolkit().getSystemClipboard();
					StringSelection s	= new StringSelection(resp);
					clippy.setContents(s,null);
				}
			}
		} catch (Exception e) {
			// With no parent the error is only printed.
			if (parent != null) EmailServerClientUtils.postExceptionDialog(parent,e);
			else e.printStackTrace();
		}
	}
	
	
	/**
	 * Takes the bitmask described on m_types; for example 3 sends only text and HTML previews and
	 * skips the combined message.
	 */
	public void setPreviewTypes(int types) {
		m_types	= types;
	}

	/**
	 * Sends one item's previews. Part omissions and AOL removal come first, so neither the API
	 * branches nor the SMTP messages see dropped parts. m_charset is overwritten by the item's
	 * encoding and stays in effect for later items.
	 */
	protected void send(DynamicSendItem email) throws Exception {
		if (!this.m_aol_supported) {
			email.setAolContent(null);
		}
		
		if  (email.getEncoding() != null) {
			m_charset	= email.getEncoding();
		}
		
		if (email.getOmitHtml()) email.setHtmlContent(null);
		if (email.getOmitText()) email.setTextContent(null);
		if (email.getOmitAol()) email.setAolContent(null);
		
		// Items with an API target bypass SMTP entirely and do not advance m_preview_count.
		if (email.getClickatellAPI() != null) {
			sendClickatell(email);
			return;
		}
		
		if (email.getAspAPI() != null) {
			sendAsp(email);
			return;
		}
		
		// if aborted, always send out an 'aborted' preview message
		if (email.getAborted()) {
			// Sessions rotate by count modulo their number; with three sessions and count 7 the
			// index is 1. After init installs the preview session there is one session, so the
			// index is 0.
			Session mailSession = (Session)m_mail_sessions.get((int)count%m_mail_sessions.size());
			MimeMessage msg = new MimeMessage(mailSession);
			String fa	= SendUtils.formatMessage("EmailFrom.txt",System.getProperty("user.name"));
			InternetAddress from = new InternetAddress(fa);
			msg.setFrom(from);
			msg.setSubject(email.getSubject());
			msg.setContent(SendUtils.getProperties().getProperty("PreviewAborted.txt"),"text/plain");
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(m_paddr));
			scan_send(msg);
			return;
		}
		
		// trys runs from 0 to m_retrys inclusive, allowing m_retrys + 1 attempts; each successful
		// path ends with break.
		int	trys	= 0;
		m_preview_count++;		
		Session mailSession = (Session)m_mail_sessions.get((int)count%m_mail_sessions.size());
		count++;			
		InternetAddress dest = null;
		// Single-format previews already delivered for this item, in the order text, html, aol, mobile.
		boolean[] partSent = new boolean[4];
		
		for (trys=0;(trys<=m_retrys);trys++)
		try {
			dest = new InternetAddress(m_paddr);
			// Checks the item's own recipient, even though the preview is addressed to m_paddr.
			BulkEmailUtils.checkEmailAddress(email.getTo());			
			InternetAddress from = new InternetAddress(email.getFrom());
			// Re-applies the display name with m_charset so it is encoded in that charset in the
			// header.
			from.setPersonal(from.getPersonal(),m_charset);
			InternetAddress replyto = null;
			SMTPMessage msg = new SMTPMessage(mailSession);
			msg.setFrom(from);
			msg.setRecipient(Message.RecipientType.TO, dest);
			msg.setSubject(email.getSubject(),m_charset);
	
			// Copies each custom header of the item onto the preview.
			Properties headers = email.getHeaders();
			Enumeration e = headers.keys();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				msg.addHeader(name,headers.getProperty(name));
			}
	
			if (email.getReplyTo() != null && email.getReplyTo().trim().length() > 0) {
				replyto		= new InternetAddress(email.getReplyTo());
				Address[] a	= new Address[1];
				a[0]		= replyto;
				replyto.setPersonal(replyto.getPersonal(),m_charset);
				msg.setReplyTo(a);
			}
	
			if (!"".equals(email.getMailFrom())) {
				msg.setEnvelopeFrom(email.getMailFrom());
			}
	
			// Multipart path: each non-empty format becomes an alternative part and is also sent
			// alone once. Mobile content is only sent alone and never added to the combined
			// message.
			if (SendUtils.needMultiPartMessage(email)) {
				// make sure that subject includes 'preview' string and original subject, if requested
				if (m_do_prefix) msg.setSubject(SendUtils.formatMessage("PreviewAll.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
				MimeMultipart multi = new MimeMultipart();
				multi.setSubType("alternative");
				// insert text part of message
				if (email.getTextContent() != null && !email.getTextContent().equals("")) {	
					MimeBodyPart plain = new MimeBodyPart();
					plain.setContent(email.getTextContent(),"text/plain; charset=" + m_charset);
					multi.addBodyPart(plain);
					if (m_transfer_encoding != null) plain.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
					if (!partSent[0]) { sendTextPart(mailSession,email,dest,from,replyto); partSent[0] = true; }
				}
			
				// insert HTML part of message
				if (email.getHtmlContent() != null && !email.getHtmlContent().equals("")) {
					MimeBodyPart html = new MimeBodyPart();
					html.setContent(email.getHtmlContent(), "text/html; charset=" + m_charset);
					multi.addBodyPart(html);
					if (m_transfer_encoding != null) html.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
					if (!partSent[1]) { sendHtmlPart(mailSession,email,dest,from,replyto); partSent[1] = true; }
				}
				
				// Add AOL-formatted part.
				if (email.getAolContent() != null && !email.getAolContent().equals("")) {
					MimeBodyPart html = new MimeBodyPart();
					html.setContent(email.getAolContent(), "text/x-aol; charset=" + m_charset);
					multi.addBodyPart(html);
					if (m_transfer_encoding != null) html.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
					if (!partSent[2]) { sendAolPart(mailSession,email,dest,from,replyto); partSent[2] = true; }
				}
	
				if (email.getMobileContent() != null && !email.getMobileContent().equals("")) {
					if (!partSent[3]) { sendMobilePart(mailSession,email,dest,from,replyto); partSent[3] = true; }
				}								
				
				// Seek attachments. And, if so, embed those into the preview, as well.
				if (email.getAttachmentList() != null) {
					Vector alist = email.getAttachmentList();
					MimeMultipart newparent = new MimeMultipart("mixed");
					MimeBodyPart  contentPartRoot = new MimeBodyPart();
					contentPartRoot.setContent(multi);
					newparent.addBodyPart(contentPartRoot);
					for (int i=0; i<alist.size(); i++) {
						CachedAttachment a= (CachedAttachment)alist.get(i);
						MimeBodyPart  apart = new MimeBodyPart();
						DataHandler dh=a.getDataHandler();
						apart.setDataHandler(dh);
						apart.setFileName(dh.getName());
						newparent.addBodyPart(apart);
						multi=newparent;
					}
				}
	
				msg.setContent(multi);
				// The combined message is only sent when bit 8 is set, but the loop ends either
				// way.
				if ((m_types & 8) != 0) scan_send(msg);
				break;
			} else {
				// Single-format path: only the first non-empty of text, HTML and AOL is sent, each
				// gated by its own bit; mobile content is sent in addition whenever present.
				if (email.getTextContent() != null && !email.getTextContent().equals("")) {
					msg.setContent(email.getTextContent(), "text/plain; charset=" + m_charset);
					if (m_transfer_encoding != null) msg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
					if (m_do_prefix) msg.setSubject(SendUtils.formatMessage("PreviewText.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
					if ((m_types & 1) != 0) scan_send(msg);
				} else
				if (email.getHtmlContent() != null && !email.getHtmlContent().equals("")) {
					msg.setContent(email.getHtmlContent(), "text/html; charset=" + m_charset);
					if (m_transfer_encoding != null) msg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
					if (m_do_prefix) msg.setSubject(SendUtils.formatMessage("PreviewHtml.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
					if ((m_types & 2) != 0) scan_send(msg);
				} else
				if (email.getAolContent() != null && !email.getAolContent().equals("")) {
					msg.setContent(email.getAolContent(), "text/x-aol; charset=" + m_charset);
					if (m_transfer_encoding != null) msg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
					if (m_do_prefix) msg.setSubject(SendUtils.formatMessage("PreviewAol.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
					if ((m_types & 4) != 0) scan_send(msg);
				} 
				if (email.getMobileContent() != null && !email.getMobileContent().equals("")) {
					sendMobilePart(mailSession,email,dest,from,replyto);
				}				
				if (m_transfer_encoding != null) 
					msg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
				break; //success
			}
		} catch (SendFailedException se) {
			// Retrying stops on the last attempt or as soon as the failure names invalid
			// addresses; otherwise the loop tries again with a freshly built message.
			if (trys == m_retrys || se.getInvalidAddresses() != null) {
				if (m_camplog != null) {
					m_camplog.addException(BulkEmailUtils.exceptionString(se));
					m_camplog.addError(SendUtils.formatMessage("Abort.txt",(dest != null) ? dest.getAddress() : "",Integer.toString(trys + 1)));	
				} else {
					// Without a log, the failure is rethrown as a plain Exception carrying only
					// the message when postErrors is false, and shown in a dialog otherwise.
					if (postErrors == false)
						throw new Exception(se.getMessage());
					else
						JOptionPane.showMessageDialog(parent,se.getMessage(),EmailServerClientUtils.errorString(),JOptionPane.ERROR_MESSAGE);					
				}
				break;
			}
		} catch (Exception e) {
			// Other failures are retried silently until the last attempt. That attempt either logs
			// an abort line plus a failure exception, or throws or shows the error.
			if (trys == m_retrys) {
				if (m_camplog != null) {

					m_camplog.addError(SendUtils.formatMessage("Abort.txt",
						(dest != null) ? dest.getAddress() : "",Integer.toString(trys + 1)));	
					String failure = null;
					// When the item's To is blank, the message names the broadcast's table and
					// address variable instead, taken from m_job.
					if (email.getTo() != null && email.getTo().trim().length() != 0)
						failure = SendUtils.formatMessage("FailureException.txt",
							email.getTo(),e.getMessage());
					else {
						failure = SendUtils.formatMessage("BlankAddressException1.txt",
							m_job.getBroadcast().getTable(), 
							m_job.getBroadcast().getAddrVar());
					}
					Exception myException = new Exception(failure);
					myException.fillInStackTrace();
					m_camplog.addException(BulkEmailUtils.exceptionString(myException));
				} else {
					// Throw it if we don't have our own error posting scheme in place.
					if (postErrors == false)
						throw e;
					else 					
						JOptionPane.showMessageDialog(parent,e.getMessage(),EmailServerClientUtils.errorString(),JOptionPane.ERROR_MESSAGE);					
				} 					
			}
		}
	}

	/**
	 * Same "name: value" conversion as sendAsp, then posts the parameters to the item's Clickatell
	 * API. Failures go to the campaign log if there is one, are thrown if postErrors is false, and
	 * are shown in a dialog otherwise.
	 */
	protected void sendClickatell(DynamicSendItem email) throws Exception {
		Properties parms = new Properties();
		try {
			ByteArrayOutputStream datum = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(datum,"ISO-8859-1");
			PrintWriter out = new PrintWriter(osw);
			boolean xlating = true;
			String text = email.getTextContent();
			for(int i = 0; i < text.length(); ++i) {
				if (xlating && text.charAt(i) == ':') {
					out.write('=');
					xlating = false;
				} else {
					if (text.charAt(i) == '\n') 
						xlating = true;
					int ch = text.charAt(i);
					if (ch>255) {
						String hex = Integer.toHexString(ch);
						out.write("\\u" + "0000".substring(hex.length()) + hex);
					} else {
						out.write(text.charAt(i));
					}
				}
			}
			out.close();
			osw.close();
			ByteArrayInputStream in = new ByteArrayInputStream(datum.toByteArray());
			parms.load(in);
			// Set after loading, so it overrides any "to" line in the text and sends to the
			// preview address.
			parms.setProperty("to",m_paddr);
			BulkEmailUtils.postURL(email.getClickatellAPI(),parms);
		} catch (Exception e) {
			if (m_camplog != null) m_camplog.addException(BulkEmailUtils.exceptionString(e));
			else if (postErrors == false) throw e;
			else JOptionPane.showMessageDialog(parent,e.getMessage(),EmailServerClientUtils.errorString(),JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Sends the text body alone as its own preview, gated by bit 1. The mobile, HTML and AOL
	 * helpers follow the same steps with their own content, MIME type, subject format and bit.
	 */
	private void sendTextPart(Session mailSession, DynamicSendItem email,
		InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {
		// prevent sending empty parts
		try {if (email.getTextContent().trim().length() == 0) return;} 
		catch (Exception ignore) {}			
		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getTextContent(),"text/plain; charset=" + m_charset);
		if (m_do_prefix) tmsg.setSubject(SendUtils.formatMessage("PreviewText.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
		else tmsg.setSubject(email.getSubject(),m_charset);							
		// The reply-to array is filled only when replyto is given; otherwise no Reply-To header is
		// set.
		Address[] a	= new Address[1];
		if (replyto != null) {
			a[0] = replyto;	
			replyto.setPersonal(replyto.getPersonal(),m_charset);									
			tmsg.setReplyTo(a);	
		}								
		if (from != null) tmsg.setFrom(from);
		tmsg.setRecipient(Message.RecipientType.TO,to);								
		if (m_transfer_encoding != null) tmsg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
		if ((m_types & 1) != 0) scan_send(tmsg);		
	}

	/**
	 * Mobile content is sent as text/html and gated by bit 0x10.
	 */
	private void sendMobilePart(Session mailSession, DynamicSendItem email,
		InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {
		// prevent sending empty parts
		try {if (email.getMobileContent().trim().length() == 0) return;} 
		catch (Exception ignore) {}			
		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getMobileContent(),"text/html; charset=" + m_charset);
		if (m_do_prefix) tmsg.setSubject(SendUtils.formatMessage("PreviewMobile.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
		else tmsg.setSubject(email.getSubject(),m_charset);							
		Address[] a	= new Address[1];
		if (replyto != null) {
			a[0] = replyto;	
			replyto.setPersonal(replyto.getPersonal(),m_charset);									
			tmsg.setReplyTo(a);	
		}								
		if (from != null) tmsg.setFrom(from);
		tmsg.setRecipient(Message.RecipientType.TO,to);								
		if (m_transfer_encoding != null) tmsg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
		if ((m_types & 0x10) != 0)  scan_send(tmsg);	
	}
	
	/**
	 * HTML body alone, gated by bit 2.
	 */
	private void sendHtmlPart(Session mailSession, DynamicSendItem email,
		InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {
		// prevent sending empty parts
		try {if (email.getHtmlContent().trim().length() == 0) return;} 
		catch (Exception ignore) {}			
		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getHtmlContent(),"text/html; charset=" + m_charset);
		if (m_do_prefix) tmsg.setSubject(SendUtils.formatMessage("PreviewHtml.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
		else tmsg.setSubject(email.getSubject(),m_charset);							
		Address[] a	= new Address[1];
		if (replyto != null) {
			a[0] = replyto;	
			replyto.setPersonal(replyto.getPersonal(),m_charset);									
			tmsg.setReplyTo(a);	
		}								
		if (from != null) tmsg.setFrom(from);
		tmsg.setRecipient(Message.RecipientType.TO,to);								
		if (m_transfer_encoding != null) tmsg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
		if ((m_types & 2) != 0)  scan_send(tmsg);	
	}

	/**
	 * AOL body alone with MIME type text/x-aol, gated by bit 4.
	 */
	private void sendAolPart(Session mailSession, DynamicSendItem email,
		InternetAddress to, InternetAddress from, InternetAddress replyto) throws Exception {
		// prevent sending empty parts
		try {if (email.getAolContent().trim().length() == 0) return;} 
		catch (Exception ignore) {}			
		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getAolContent(),"text/x-aol; charset=" + m_charset);
		if (m_do_prefix) tmsg.setSubject(SendUtils.formatMessage("PreviewAol.txt",Long.toString(m_preview_count),email.getSubject()),m_charset);
		else tmsg.setSubject(email.getSubject(),m_charset);							
		Address[] a	= new Address[1];
		if (replyto != null) {
			a[0] = replyto;	
			replyto.setPersonal(replyto.getPersonal(),m_charset);									
			tmsg.setReplyTo(a);	
		}								
		if (from != null) tmsg.setFrom(from);
		tmsg.setRecipient(Message.RecipientType.TO,to);								
		if (m_transfer_encoding != null) tmsg.setHeader("Content-Transfer-Encoding",m_transfer_encoding);
		if ((m_types & 4) != 0)  scan_send(tmsg);	
	}

	/**
	 * Replaces the session list with one preview session when BulkEmailUtils provides one; if it
	 * returns null, the sessions passed to the constructor stay.
	 */
	private void init() {
		Session mailSession	= BulkEmailUtils.getPreviewSession(null);
		if (mailSession != null) {
			m_mail_sessions	= new Vector();
			m_mail_sessions.add(mailSession);
		}
	}

	/**
	 * Server-side scanning: the message is serialized and passed as a remote stream to scanMessage
	 * on the configured class. The returned stream is read back and parsed into a new message,
	 * which is sent in place of the original.
	 */
	private void scan_send_server(MimeMessage m) throws Exception {
		String spamScanClass = null;
		if (m_server != null)
			spamScanClass = ServerProperties.getProperty(m_server,"SpamScanClass",null);
		else
			spamScanClass = System.getProperty("SpamScanClass",null);
		// If no scan class is configured, or any step of the scan fails, the original unscanned
		// message is sent instead; failures are only printed.
		if (spamScanClass != null && m_server != null) {
			try {
				String method = "scanMessage";
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				m.writeTo(outStream);
				BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));
				Vector sig = new Vector();
				Vector parms = new Vector();
				sig.add(BulkEmailServerRemoteStream.class);
				parms.add(r);
				BulkEmailServerRemoteStream o = (BulkEmailServerRemoteStream)m_server.invokeRemoteMethod(spamScanClass,method,sig,parms);
				BulkEmailServerStreamAdapter a = new BulkEmailServerStreamAdapter(o);
				outStream = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(a,outStream);
				ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
				inStream = new ByteArrayInputStream(outStream.toByteArray());
				// The scanned copy is parsed with the first session, so it is sent with that
				// session's settings whichever session built the original.
				MimeMessage nm = new MimeMessage((Session)m_mail_sessions.get(0),inStream);
				Transport.send(nm);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		Transport.send(m);
	}
	
	/**
	 * Every outgoing preview comes through here. It uses server-side scanning when a server is
	 * set, otherwise a local class named by -DSpamScanClass invoked through invokeMethod,
	 * otherwise a direct send.
	 */
	private void scan_send(MimeMessage m) throws Exception {
		if (m_server != null) {
			scan_send_server(m);
			return;
		}
		String spamScanClass = System.getProperty("SpamScanClass",null);
		if (spamScanClass != null) {
			try {
				String method = "scanMessage";
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				m.writeTo(outStream);
				BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));
				Vector sig = new Vector();
				Vector parms = new Vector();
				sig.add(BulkEmailServerRemoteStream.class);
				parms.add(r);
				// scanMessage must be a public static method on that class that takes one
				// BulkEmailServerRemoteStream and returns one.
				BulkEmailServerRemoteStream o = (BulkEmailServerRemoteStream)invokeMethod(spamScanClass,method,sig,parms);
				BulkEmailServerStreamAdapter a = new BulkEmailServerStreamAdapter(o);
				outStream = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(a,outStream);
				ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
				inStream = new ByteArrayInputStream(outStream.toByteArray());
				MimeMessage nm = new MimeMessage((Session)m_mail_sessions.get(0),inStream);
				Transport.send(nm);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		Transport.send(m);
	}
	
	/**
	 * Loads class_name through the system class loader and invokes the named public method with
	 * parameter types from sig and arguments from parms, taken pairwise, so parms needs at least
	 * sig.size() entries. Returns null without calling anything when sig is null or empty.
	 */
	private Object invokeMethod(String class_name, String method, Vector sig, Vector parms) throws RemoteException {
		try {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			Class listerClass = loader.loadClass(class_name);
			Class[] partypes = null;
			Object[] plist = null;
			if (sig == null || sig.size() <= 0) 
				return null;
			partypes = new Class[sig.size()];
			plist = new Object[sig.size()];
			for (int i = 0; i < sig.size(); i++) {
				partypes[i] = (Class)sig.get(i);
				plist[i] = parms.get(i);
			}
			Method meth = listerClass.getMethod(method,partypes);
			// The null target means only static methods work; for an instance method, invoke
			// throws, and that is wrapped below.
			return meth.invoke(null,plist);
		} catch (Exception e) {
			// When the invoked method itself throws, the cause carries its real message; any
			// failure reaches the caller as a RemoteException holding only that message.
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			throw new RemoteException(cause.getMessage());
		}
	}

}
