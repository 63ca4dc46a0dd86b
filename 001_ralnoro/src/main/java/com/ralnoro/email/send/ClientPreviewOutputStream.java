/*
 * Sends preview copies of each DynamicSendItem to every address in the preview list instead of to
 * the item's real recipients. send() strips content that is unsupported or marked for omission,
 * then either sends an abort notice or builds a preview. The preview is either a multipart message
 * or a single-format message, with a standalone message per format on the side. The m_formats
 * bitmask decides which of these go out: 1 text, 2 HTML, 4 AOL, 8 combined multipart, 0x10 mobile.
 * Every message goes through scan_send, which runs it past a remote spam scanner when one is
 * configured. Failures are retried once, then stored for getErrorState.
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

public class ClientPreviewOutputStream extends SendOutputStream{  
	/**
	 * Preview recipient addresses; each element's toString() is added as a TO recipient on every
	 * message built here.
	 */
	private Vector m_plist = null;
	/**
	 * Counts previews sent by this stream; the value goes into every preview subject so successive
	 * previews can be told apart.
	 */
	private long m_preview_count = 0;
	private Session m_session = null;
	private int m_version = -1;
	/**
	 * Bitmask choosing which preview messages are actually sent.
	 */
	private long m_formats = -1;
	private boolean m_error_state = false;
	private Exception m_exception;
	private String m_default_charset = null;
	BulkEmailServer m_server = null;
	BulkEmailBroadcast m_broadcast = null;
	
	public ClientPreviewOutputStream(BulkEmailServer s, Session session,
									String charset, Vector previewList, 
									int version, long format, 
									BulkEmailBroadcast b){
		// The stream is not given a target of its own here; the recipients come only from m_plist.
		super(null, charset,null);
		m_charset = charset;
		m_session = session;
		m_plist = previewList;
		m_version = version;
		m_formats = format;
		// One retry gives two attempts in total, trys 0 and 1, in the loop in send().
		m_retrys = 1;
		m_server = s;
		m_broadcast = b;
		m_aol_supported = ServerProperties.getBoolean(s,"Aol5Supported");
		// Registers text/x-aol with JavaMail's plain-text handler so that String content of that
		// type can be written out; without it setContent with text/x-aol could not be encoded.
		MailcapCommandMap mailcap =  (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mailcap.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
		MailcapCommandMap.setDefaultCommandMap(mailcap);
		
		// Boolean.getBoolean reads a system property; when set, the broadcast's source encoding
		// replaces the charset passed in, taken from the HTML source if it is non-empty, otherwise
		// from the text source.
		if (Boolean.getBoolean("sem.inherit-encoding")) {
			if (b.getHtmlSource() != null && b.getHtmlSource().length() > 0) {
				m_charset = b.getHtmlSourceEncoding();
			} else {
				m_charset = b.getTextSourceEncoding();
			}
			
			BulkEmailServerConfig c = SupervisorThread.getConfig();
			// The notice is printed when no server config is available or the logging level is 3.
			if (c == null || c.getLoggingLevel() == 3) {
				System.out.println(SendUtils.getProperties().getProperty("EncodingInherited.txt"));
				System.out.println(SendUtils.formatMessage("EncodingInherited2.txt", m_charset));
			}
		}
		// Kept so that a per-item encoding set by send() does not carry over to the next item
		// without its own encoding.
		m_default_charset = m_charset;
	}
	
	/**
	 * Rethrows the stored failure if there is one. m_error_state is private and is only set
	 * together with m_exception, so this returns false or throws.
	 */
	public boolean getErrorState() throws Exception{
		if (m_exception != null) {
			throw m_exception;
		} else {
			return m_error_state;
		}
	}
	
	@Override
	protected void send(DynamicSendItem email) throws Exception{
		if (!m_aol_supported){ 
			email.setAolContent(null);
		}
		if (email.getEncoding() != null) {
			m_charset = email.getEncoding();
		} else {
			m_charset = m_default_charset;
		}
		if (email.getOmitHtml()) {
			email.setHtmlContent(null);
		}
		if (email.getOmitText()) {
			email.setTextContent(null);
		}
		if (email.getOmitAol()) {
			email.setAolContent(null);
		}
		if (email.getClickatellAPI() != null){
			sendClickatell(email);
			return;
		}
		
		if (email.getAspAPI() != null){
			sendAsp(email);
			return;
		}
		
		// An aborted item gets a plain-text notice sent to the preview list instead of its
		// content. It is not retried and does not advance m_preview_count.
		if (email.getAborted()){
			Session mailSession = m_session;
			MimeMessage msg = new MimeMessage(mailSession);
			String fa = SendUtils.formatMessage("EmailFrom.txt", System.getProperty("user.name"));
			InternetAddress from = new InternetAddress(fa);
			msg.setFrom(from);
			String s = SendUtils.formatMessage("AbortedPreview.txt", email.getSubject());
			msg.setSubject(s); 
			msg.setContent(SendUtils.getProperties().getProperty("PreviewAborted.txt"), "text/plain");
			for (int i=0;i<m_plist.size();i++){
				msg.addRecipients(javax.mail.Message.RecipientType.TO, m_plist.get(i).toString() );  
			}
			scan_send(msg);
			return;
		}

		this.m_preview_count++;
		Session mailSession = m_session;
		count ++;		
		// With m_retrys at 1, a failure on trys 0 restarts the whole build. Parts already sent on
		// that attempt are sent again.
		for (int trys=0;trys<=m_retrys;trys++){
			try {
				InternetAddress from = new InternetAddress(email.getFrom());
				// Re-applies the display name so it is encoded in the current charset.
				from.setPersonal(from.getPersonal(), this.m_charset);
				
				InternetAddress replyto = null;
				SMTPMessage msg = new SMTPMessage(mailSession);
				msg.setFrom(from);
				for (int i=0;i<m_plist.size();i++){
					msg.addRecipients(javax.mail.Message.RecipientType.TO, m_plist.get(i).toString() ); 
				}
				
				msg.setSubject(email.getSubject(),m_charset);
				Properties headers = email.getHeaders();
				Enumeration e = headers.keys();

				while (e.hasMoreElements()){
					String name = (String)e.nextElement();
					msg.addHeader(name,headers.getProperty(name));
				}

				if (email.getReplyTo() != null && email.getReplyTo().trim().length() > 0 ){
					replyto = new InternetAddress(email.getReplyTo());
					Address a[] = new Address[1];
					a[0] = replyto;
					replyto.setPersonal(replyto.getPersonal(), this.m_charset);
					msg.setReplyTo(a);
				}

				// The envelope sender is only set when mailFrom is not the empty string.
				if (!"".equals(email.getMailFrom()))
					msg.setEnvelopeFrom(email.getMailFrom());

				// In this branch each non-empty format is added to one alternative multipart and
				// also sent alone by its sendXPart helper. The combined message only goes out when
				// bit 8 is set.
				if (SendUtils.needMultiPartMessage(email)) {
					String s = SendUtils.formatMessage("PreviewAllV.txt", Long.toString(m_preview_count),
						Integer.toString(m_version), email.getSubject());
					// Replaces the subject set above with the combined-preview subject that
					// carries the count and version.
					msg.setSubject(s,m_charset);  
					MimeMultipart multi = new MimeMultipart();
					multi.setSubType("alternative");

					
					if (email.getTextContent() != null && !email.getTextContent().equals("")){
						MimeBodyPart plain = new MimeBodyPart();
						plain.setContent(email.getTextContent(), "text/plain; charset="+m_charset);  
						multi.addBodyPart(plain); 

						if (m_transfer_encoding != null)
							plain.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

						sendTextPart(mailSession,email,from,replyto);
					}
					if (email.getHtmlContent() != null && !email.getHtmlContent().equals("")){  
						MimeBodyPart html = new MimeBodyPart();
						html.setContent(email.getHtmlContent(),"text/html; charset="+m_charset); 
						multi.addBodyPart(html);

						if (m_transfer_encoding != null)
							html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

						sendHtmlPart(mailSession,email,from,replyto);
					}

					if (email.getAolContent() != null && !email.getAolContent().equals("")){  
						MimeBodyPart html = new MimeBodyPart();
						html.setContent(email.getAolContent(),"text/x-aol; charset="+m_charset); 
						multi.addBodyPart(html);

						if (m_transfer_encoding != null)
							html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

						sendAolPart(mailSession,email,from,replyto);
					}
					
					if (email.getMobileContent() != null && !email.getMobileContent().equals("")){  
						sendMobilePart(mailSession,email,from,replyto);
					}

					// Wraps the alternative part in a mixed multipart and appends one part per
					// attachment, named from the DataHandler.
					if (email.getAttachmentList() != null){
						Vector alist = email.getAttachmentList();
						MimeMultipart newparent = new MimeMultipart("mixed");
						MimeBodyPart contentPartRoot = new MimeBodyPart();
						contentPartRoot.setContent(multi);
						newparent.addBodyPart(contentPartRoot);

						for (int i=0;i < alist.size();i++){
							CachedAttachment a = (CachedAttachment) alist.get(i);
							MimeBodyPart apart = new MimeBodyPart();
							DataHandler dh = a.getDataHandler();
							apart.setDataHandler(dh);
							apart.setFileName(dh.getName());
							newparent.addBodyPart(apart);
							// Once at least one attachment is added, multi refers to the mixed
							// parent, which is what becomes the message content.
							multi = newparent;
						}
					}
						 
					msg.setContent(multi); 

					if ((m_formats & 8L) != 0)
						scan_send(msg);
						
				} else {
					// Single-format case: only the first non-empty format in the order text, HTML,
					// AOL is used as the body. This message is sent regardless of m_formats.
					if (email.getTextContent() != null && !email.getTextContent().equals("")){
						msg.setContent(email.getTextContent(), "text/plain; charset="+m_charset);  
						msg.setSubject(SendUtils.formatMessage( "PreviewTextV.txt",Long.toString(m_preview_count), 
										Integer.toString(m_version), email.getSubject()) ,m_charset);
					} else  if (email.getHtmlContent() != null && !email.getHtmlContent().equals("")){  
						msg.setContent(email.getHtmlContent(),"text/html; charset="+m_charset);  
						msg.setSubject( SendUtils.formatMessage("PreviewHtmlV.txt",Long.toString(m_preview_count), 
										Integer.toString(m_version), email.getSubject()) ,m_charset);
					} else  if (email.getAolContent() != null && !email.getAolContent().equals("")){  
						msg.setContent(email.getAolContent(),"text/x-aol; charset="+m_charset);   
						msg.setSubject(SendUtils.formatMessage("PreviewAolV.txt",Long.toString(m_preview_count), 
										Integer.toString(m_version), email.getSubject()) ,m_charset);
					}
					
					// The mobile version is always a separate message, gated inside sendMobilePart
					// by bit 0x10.
					if (email.getMobileContent() != null && !email.getMobileContent().equals("")){  
						sendMobilePart(mailSession,email,from,replyto);
					}
					
					if (m_transfer_encoding != null)
						msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

					scan_send(msg);
				}  
				// Reached only when the attempt completes without an exception, so no further
				// retries run.
				break;
			} catch (SendFailedException se){
				// A send failure that reports invalid addresses is not retried, since resending to
				// the same list cannot succeed. Other send failures get the remaining attempts.
				if (trys < m_retrys && se.getInvalidAddresses() == null){
					continue;
				} else {
					// On the last attempt the failure is recorded before being rethrown, so
					// getErrorState reports it afterwards.
					m_error_state = true;
					m_exception = se;
					throw se;
				}
			} catch (Exception e){
				if (trys < m_retrys){
					continue;
				} else {
					m_exception = e;
					m_error_state = true;
					throw e;
				}
			}
		}
	}

	/**
	 * Builds a standalone text preview with the same sender, reply-to and recipients as the
	 * combined message. It is only sent when bit 1 of m_formats is set.
	 */
	private void sendTextPart(Session mailSession, DynamicSendItem email, 
							  InternetAddress from,InternetAddress replyto) throws Exception{

		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getTextContent(), "text/plain; charset="+m_charset);  
		tmsg.setSubject(SendUtils.formatMessage("PreviewTextV.txt",Long.toString(m_preview_count), 
						Integer.toString(m_version), email.getSubject()) ,m_charset);

		Address a[] = new Address[1];
		if (replyto != null){
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), this.m_charset);
			tmsg.setReplyTo(a);
		}

		if (from != null)
			tmsg.setFrom(from);

		for (int i=0;i<m_plist.size();i++)
			tmsg.addRecipients(javax.mail.Message.RecipientType.TO, m_plist.get(i).toString() ); 

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 1L) != 0)
			scan_send(tmsg);
	}
		
	/**
	 * Standalone HTML preview, sent only when bit 2 of m_formats is set.
	 */
	private void sendHtmlPart(Session mailSession, DynamicSendItem email, 
							  InternetAddress from,InternetAddress replyto) throws Exception{

		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getHtmlContent(), "text/html; charset="+m_charset);
		tmsg.setSubject(SendUtils.formatMessage("PreviewHtmlV.txt",Long.toString(m_preview_count), 
						Integer.toString(m_version), email.getSubject()) ,m_charset);

		Address a[] = new Address[1];
		if (replyto != null){
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), this.m_charset);
			tmsg.setReplyTo(a);
		}

		if (from != null)
			tmsg.setFrom(from);

		for (int i=0;i<m_plist.size();i++)
			tmsg.addRecipients(javax.mail.Message.RecipientType.TO, m_plist.get(i).toString() ); 

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 2L) != 0)
			scan_send(tmsg);
	}

	/**
	 * Standalone AOL preview using the text/x-aol type registered in the constructor, sent only
	 * when bit 4 is set.
	 */
	private void sendAolPart(Session mailSession, DynamicSendItem email, 
							  InternetAddress from,InternetAddress replyto) throws Exception{

		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getAolContent(),"text/x-aol; charset="+m_charset);  
		tmsg.setSubject(SendUtils.formatMessage("PreviewAolV.txt",Long.toString(m_preview_count), 
						Integer.toString(m_version), email.getSubject()) ,m_charset);

		Address a[] = new Address[1];
		if (replyto != null){
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), this.m_charset);
			tmsg.setReplyTo(a);
		}

		if (from != null)
			tmsg.setFrom(from);

		for (int i=0;i<m_plist.size();i++)
			tmsg.addRecipients(javax.mail.Message.RecipientType.TO, m_plist.get(i).toString() ); 

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 4L) != 0)
			scan_send(tmsg);
	}

	/**
	 * The mobile content goes out as text/html under its own subject, only when bit 0x10 is set.
	 */
	private void sendMobilePart(Session mailSession, DynamicSendItem email, 
								InternetAddress from,InternetAddress replyto) throws Exception{

		SMTPMessage tmsg = new SMTPMessage(mailSession);
		tmsg.setContent(email.getMobileContent(),"text/html; charset="+m_charset);  
		tmsg.setSubject(SendUtils.formatMessage("PreviewMobileV.txt",Long.toString(m_preview_count), 
						Integer.toString(m_version), email.getSubject()) ,m_charset);

		Address a[] = new Address[1];
		if (replyto != null){
			a[0] = replyto;
			replyto.setPersonal(replyto.getPersonal(), this.m_charset);
			tmsg.setReplyTo(a);
		}

		if (from != null)
			tmsg.setFrom(from);

		for (int i=0;i<m_plist.size();i++)
			tmsg.addRecipients(javax.mail.Message.RecipientType.TO, m_plist.get(i).toString() ); 

		if (m_transfer_encoding != null)
			tmsg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

		if ((m_formats & 0x10L) != 0)
			scan_send(tmsg);
	}

	/**
	 * Sends the message directly unless a SpamScanClass server property is set and a server is
	 * present.
	 */
	private void scan_send(MimeMessage m) throws Exception{ 
		//pass the message through the server's spam scanner when one is configured,
		//otherwise (or if scanning fails) send it as is
		String spamScanClass = ServerProperties.getProperty(m_server, "SpamScanClass", null);
		if (spamScanClass == null || m_server == null){
			Transport.send(m);
			return;
		}
		
		try {  
			String method = "scanMessage";

			// The message is serialized to bytes and handed to the remote scanner as a stream.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			m.writeTo(outStream);
			
			BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(outStream.toByteArray()));
			// sig lists the parameter types and parms the matching arguments for
			// invokeRemoteMethod, one entry each.
			Vector sig = new Vector();
			Vector parms = new Vector();
			sig.add(BulkEmailServerRemoteStream.class);
			parms.add(r);
			
			BulkEmailServerRemoteStream o = (BulkEmailServerRemoteStream)
				m_server.invokeRemoteMethod(spamScanClass, method, sig, parms);
				
			BulkEmailServerStreamAdapter a = new BulkEmailServerStreamAdapter(o);  

			outStream = new ByteArrayOutputStream();
			// The scanner's returned stream is read fully into memory and parsed back into a
			// message in this session before sending.
			BulkEmailUtils.copyStream(a,outStream);
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
				
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			MimeMessage nm = new MimeMessage(m_session,inStream);
			Transport.send(nm);
		} catch (Exception e){
			e.printStackTrace();
			Transport.send(m);
		}

    }  
}
