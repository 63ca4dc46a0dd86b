/*
 * Parses a line-oriented command stream written to it byte by byte and turns each message block
 * into a DynamicSendItem. Each item is delivered by SMTP, by an HTTP post to Clickatell or by an
 * HTTP request to an ASP endpoint, and the outcome goes to the server log's audit. write()
 * collects bytes up to each newline and routes the line to handleHeaderReading or
 * handleContentReading according to the parse flags. A !EM_SEND! line calls send(), which checks
 * duplicates, aborts and opt-outs, marks the address sent, then builds and transmits the message
 * with retries. Parse flags, the current item, the content buffer and the ASP batch list live
 * across calls, so lines must arrive in stream order, and close() flushes an unfinished ASP batch.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalOptOutFilter;
import com.ralnoro.email.server.SupervisorThread;
import com.sun.mail.smtp.SMTPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * An OutputStream that interprets what is written instead of storing it. The setters change fields
 * that send() reads for each message, so a change takes effect from the next message delivered.
 */
public class SendOutputStream extends OutputStream {

  /**
   * True when the SendDebug system property is "true"; it enables timing lines and the escaped ASP
   * property dump on standard output.
   */
  private boolean debug=Boolean.getBoolean("SendDebug"); //$NON-NLS-1$
  private static Log log = LoggingService.getInstance().getLog(SendOutputStream.class);
  /**
   * When the NullSendStream system property is "true", write() returns at once, so every byte is
   * dropped and nothing is parsed or sent.
   */
  private boolean nullStream=Boolean.getBoolean("NullSendStream"); //$NON-NLS-1$

  /**
   * SMTP sessions, picked in turn by send() through count; entries are cast to javax.mail.Session.
   */
  protected Vector mailSessions;

  /**
   * Holds the bytes of the line being read until a newline arrives, and is reset after each line,
   * including lines whose handling throws.
   */
  private ByteArrayOutputStream line; // reusable buffer

  /**
   * Charset for the subject, personal names and body parts. send() replaces it with the item's
   * encoding when one was given, and that value then stays for later items that have none.
   */
  protected String characterSet = "UTF-8"; //$NON-NLS-1$

  /**
   * Audit and error sink; many paths check it for null and fall back to printStackTrace.
   */
  protected BulkEmailServerLog serverLog;

  /**
   * Round-robin counter for mailSessions. It starts at 1, so with two sessions the first SMTP item
   * uses index 1 and the next index 0.
   */
  protected int count=1;
  /**
   * One of the BulkEmailConstants send modes. Simulate audits "send simulated" without
   * transmitting; the null mode builds the item but neither transmits nor audits a send.
   */
  protected int sendingMode=BulkEmailConstants.SEND_MODE_NORMAL;

  /**
   * Milliseconds send() waits on this object's monitor for each simulated SMTP message.
   */
  protected int delay=50;

  /**
   * Extra SMTP attempts after the first; the loop runs while trys<=retries, so 2 allows up to
   * three attempts.
   */
  protected int retries=2;

  /**
   * Set by setJob; supplies pause and cancel state, the job ID, the broadcast and the opt-out
   * source.
   */
  protected BulkEmailInternalJob internalJob=null;

  /**
   * The item being built. It is created on !EM_NEWMSG! and kept after sending, which lets cleanAsp
   * flush the last ASP batch with it.
   */
  private DynamicSendItem currentEmail=null;

  /**
   * Accumulates the lines of the current body section, newlines included, until an !EM_CT! or
   * !EM_SEND! line moves them into the item.
   */
  private StringBuffer content=new StringBuffer();
  /**
   * Parse state: newMessageFound is set by !EM_NEWMSG!; readingContent switches from header lines
   * to body lines after the first !EM_CT!; the four reading flags tell which body the buffered
   * content belongs to.
   */
  private boolean newMessageFound=false;
  private boolean readingContent=false;
  private boolean readingTextContent=false;
  private boolean readingHtmlContent=false;
  private boolean readingAolContent=false;
  private boolean readingMobileContent=false;

  /**
   * Message texts looked up by key, such as the encoding-inherited notices.
   */
  private Properties properties=SendUtils.getProperties();
  /**
   * Scratch marker positions shared by the parse methods; in content mode loc holds the !EM_SEND!
   * position and loc2 the !EM_CT! position.
   */
  private int loc=0;
  private int loc2=0;
  /**
   * True when the first session is configured for the spool provider; send() then queues messages
   * with SpoolTransportProxy while throttling is on.
   */
  private boolean spooling=false;
  /**
   * When false, send() drops any x-aol body before building the message.
   */
  public boolean aolSupported=Boolean.getBoolean("Aol5Supported"); //$NON-NLS-1$
  /**
   * When true, a first audit of a message returning 1 triggers a proof copy to the configured
   * notification list.
   */
  private boolean m_cc_admin=Boolean.getBoolean("CCAdmin"); //$NON-NLS-1$

  /**
   * Optional Content-Transfer-Encoding value from the sem.Content-Transfer-Encoding property, set
   * on each body part and on single-part messages; null adds no such header.
   */
  protected static String m_transfer_encoding = System.getProperty("sem.Content-Transfer-Encoding", null);

  /**
   * True routes SMTP sends through ThrottleTransport or the spooler; setThrotttled(false) makes
   * send() call Transport.send directly.
   */
  private boolean m_throttled=true;

  /**
   * ASP batch state shared by sendAsp and cleanAsp: recipients holds the addresses removed from
   * each item's parameters, batchedRecipientCount counts them, and parameters keeps the last
   * item's properties for the final flush on close.
   */
  protected int batchedRecipientCount=0;
  protected List<String> recipients=new ArrayList<String>();
  protected Properties parameters;

/**
 * Spool mode is decided once here, from whether the first session's sem.provider property contains
 * "sas". A non-null vector must therefore hold at least one element for get(0).
 */
@SuppressWarnings("unchecked")
public SendOutputStream(Vector sessions,String charset,BulkEmailServerLog camplog) {
    mailSessions=sessions;
    line=new ByteArrayOutputStream();
    characterSet=charset;
    serverLog=camplog;

    if (mailSessions!=null) {
      Session s=(Session)mailSessions.get(0);
      if (s!=null)
        spooling=s.getProperties().getProperty("sem.provider","").indexOf("sas")!=-1; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * setJob replaces this value when the broadcast carries a send-mode override, so for the
   * override to win this must be called before setJob.
   */
  public void setSendMode(int mode) {
    sendingMode=mode;
  }

  /**
   * Takes effect on the next simulated SMTP send.
   */
  public void setDelay(int delay) {
    this.delay=delay;
  }

  public void setRetrys(int retrys) {
    retries=retrys;
  }

  // if internal, we may pause/stop
  public void setJob(BulkEmailInternalJob job) {
    // The job must not be null, as the lines below dereference it. write() consults it for pause
    // and cancel on every byte, and isDuplicate, markSent and removeMarkSent read its broadcast
    // and job ID.
    internalJob=job;

    // apply the broadcast's send mode override
    if (internalJob.getMode()==BulkEmailConstants.EXECUTE &&
        internalJob.getBroadcast().getSendModeOverride()!=-1) {
      // -1 marks no override, and only jobs in EXECUTE mode take one.
      sendingMode=internalJob.getBroadcast().getSendModeOverride();
    }

    // With sem.inherit-encoding set, the broadcast's source encoding replaces the constructor
    // charset; an item's !EM_ENCODING! line still overrides it later in send().
    if (Boolean.getBoolean("sem.inherit-encoding")) { //$NON-NLS-1$
      BulkEmailBroadcast b=internalJob.getBroadcast();

      // html takes precedence over text for encoding
      if (b.getHtmlSource()!=null && b.getHtmlSource().length()>0) {
        characterSet=b.getHtmlSourceEncoding();
      } else {
        characterSet=b.getTextSourceEncoding();
      }

      // The notices are printed when no config is loaded or the logging level is LOGGING_LEVEL3.
      BulkEmailServerConfig c=SupervisorThread.getConfig();
      if (c==null || c.getLoggingLevel()==BulkEmailConstants.LOGGING_LEVEL3) {
        System.out.println(properties.getProperty("EncodingInherited.txt")); //$NON-NLS-1$
        System.out.println(SendUtils.formatMessage("EncodingInherited2.txt", characterSet)); //$NON-NLS-1$
      }
    }
  }


  /**
   * Each byte is buffered, and nothing is parsed until a '\n' completes the line, so trailing
   * bytes without a newline are not handled.
   */
  public void write(int ch) throws IOException {
    if (nullStream) return;

    // handle pause/resume/stop
    while (internalJob!=null && internalJob.isPaused() && !internalJob.isDead()) {
      // Blocks while the job is paused, re-checking every two seconds; an interrupt or other
      // exception ends the write with an IOException.
      try {
        synchronized (internalJob) {
          internalJob.wait(2000);
        }
      } catch (Exception ie) {
        throw new IOException(ie.getMessage());
      }
    }

    // A dead job cancels the stream by throwing an IOException, which ends the caller's writing;
    // this check runs for every byte.
    if (internalJob!=null) {
      if (internalJob.isDead())
          throw new IOException("bes::cancel"); //$NON-NLS-1$
    }

    line.write(ch);
    if (ch=='\n') {
      try {

        // Closing a ByteArrayOutputStream has no effect, so the buffer stays usable after reset.
        line.close();

        // Lines are decoded as UTF-8 whatever characterSet holds; characterSet only affects the
        // outgoing MIME parts.
        String transformedLine = new String(line.toByteArray(), "UTF-8");
        // A command line starts with '!'. Each line holds at least the newline, so charAt(0) has a
        // character to read.
        boolean command=transformedLine.charAt(0)=='!';

        // These settings are accepted in any parse state but apply to currentEmail, so they take
        // effect only after !EM_NEWMSG! has created it. Each substring offset is the marker length
        // plus one separator, assuming the marker starts the line: "!EM_AUDITID! 42" has a
        // 12-character marker, so substring(13) yields "42".
        if (command && transformedLine.indexOf("!EM_ATTACH!")>-1) { //$NON-NLS-1$
          setAttachment(transformedLine);
        }
        else if (command && transformedLine.indexOf("!EM_AUDITID!")>-1) { //$NON-NLS-1$
          currentEmail.setAuditId(transformedLine.substring(13).trim());
        }
        else if (command && transformedLine.indexOf("!EM_CLICKATELL_API!")>-1) { //$NON-NLS-1$
          currentEmail.setClickatellAPI(transformedLine.substring(20).trim());
        }
        else if (command && transformedLine.indexOf("!EM_ASP_API!")>-1) { //$NON-NLS-1$
          currentEmail.setAspAPI(transformedLine.substring(13).trim());
        }
        else if (command && transformedLine.indexOf("!EM_ASP_BATCH_SUPPORT!")>-1) { //$NON-NLS-1$
          // Boolean.parseBoolean gives false for anything but "true", ignoring case.
          boolean batchSupport =  Boolean.parseBoolean(transformedLine.substring(23).trim());
          currentEmail.setBatchingSupported(batchSupport);
        }
        else if (command && transformedLine.indexOf("!EM_ASP_BATCH_SIZE!")>-1) { //$NON-NLS-1$
          // A non-numeric size throws NumberFormatException, which the catch below logs, and the
          // setting is skipped.
          int size =  Integer.parseInt(transformedLine.substring(20).trim());
          currentEmail.setBatchSize(size);
        }
        else if (command && transformedLine.indexOf("!EM_ASP_AUTHENTICATION!")>-1) { //$NON-NLS-1$
          // 2 selects HTTP basic authentication in sendToASPInternal.
          int authMethod = Integer.parseInt(transformedLine.substring(24).trim());
          currentEmail.setAuthenticationMethod(authMethod);
        }
        else if (!newMessageFound) {
          if (command && transformedLine.indexOf("!EM_NEWMSG!")>-1) { //$NON-NLS-1$
            newMessageFound=true;
            currentEmail=new DynamicSendItem();
          }
        }
        else if (this.readingContent){
          handleContentReading(transformedLine, command);
        }
        else {
          handleHeaderReading(transformedLine, command);
        }
        line.reset();
      }
      catch (Exception ie) {
        // A failure while handling one line is logged and the line is dropped; the parse state
        // stays as it was, so the stream continues.
        line.reset();
        try {
          if (serverLog!=null)
            serverLog.addException(BulkEmailUtils.exceptionString(ie));
          else ie.printStackTrace(); // no db logging
        }
        catch (Exception ignore) {}
      }
    }
  }

  /**
   * Markers are found anywhere in the line, but values are taken at fixed offsets from the start,
   * so the marker must begin the line: "!EM_TO! x" yields "x". Lines matching none of the markers
   * are ignored.
   */
  private void handleHeaderReading(String transformedLine, boolean command)throws Exception
  {
    loc=-1;
    loc=transformedLine.indexOf("!EM_TO!"); //$NON-NLS-1$
    if (loc>-1)
      currentEmail.setTo(transformedLine.substring(7).trim());
    else {
      loc=transformedLine.indexOf("!EM_SUBJECT!"); //$NON-NLS-1$
      if (loc>-1)
        currentEmail.setSubject(transformedLine.substring(12).trim());
      else {
        loc=transformedLine.indexOf("!EM_FROM!"); //$NON-NLS-1$
        if (loc>-1)
          currentEmail.setFrom(transformedLine.substring(9).trim());
        else {
          loc=transformedLine.indexOf("!EM_REPLYTO!"); //$NON-NLS-1$
          if (loc>-1)
            currentEmail.setReplyTo(transformedLine.substring(12).trim());
          else {
            // check for CT
            loc=transformedLine.indexOf("!EM_CT!"); //$NON-NLS-1$
            // The body type is chosen by substring, tested in the order wap, html, plain, x-aol,
            // so "!EM_CT! text/html" selects html. An unknown type leaves the previous flags but
            // still enters content mode, so its lines join whichever body was active.
            if (loc>-1) {
              if (transformedLine.substring(7).trim().indexOf("wap")>-1) { //$NON-NLS-1$
                readingHtmlContent=false;
                readingTextContent=false;
                readingAolContent=false;
                readingMobileContent=true;
              }
              else if (transformedLine.substring(7).trim().indexOf("html")>-1) { //$NON-NLS-1$
                readingHtmlContent=true;
                readingTextContent=false;
                readingAolContent=false;
                readingMobileContent=false;
              }
              else if (transformedLine.substring(7).trim().indexOf("plain")>-1) { //$NON-NLS-1$
                readingTextContent=true;
                readingHtmlContent=false;
                readingAolContent=false;
                readingMobileContent=false;
              }
              else if (transformedLine.substring(7).trim().indexOf("x-aol")>-1) { //$NON-NLS-1$
                readingTextContent=false;
                readingHtmlContent=false;
                readingAolContent=true;
                readingMobileContent=false;
              }
              // From here on, lines go to handleContentReading.
              readingContent=true;
            }
          }
        }
      }
    }
  }

  /**
   * In-body commands are found by searching anywhere in the line, even without a leading '!'. A
   * body line containing one of these markers is therefore taken as that command and not added to
   * the content. Only !EM_SEND! and !EM_CT! require the line to start with '!'.
   */
  private void handleContentReading(String transformedLine, boolean command) throws Exception
  {
    // !EM_ABORT! is tested on its own, so the same line can also match one of the markers below.
    if (transformedLine.indexOf("!EM_ABORT!") != -1) { //$NON-NLS-1$
      currentEmail.setAborted(true);
    }

    // A value of "true" sets dup mode 2, which turns the duplicate check on; any other value sets
    // mode 1, which turns it off. Either one overrides the server setting in isPreventDuplicate.
    if (transformedLine.indexOf("!EM_PREVENT_DUPS!")!=-1) { //$NON-NLS-1$
      String v=transformedLine.substring(18).trim();

      if (v.equalsIgnoreCase("true")) //$NON-NLS-1$
        currentEmail.setDupMode(2);
      else {
        currentEmail.setDupMode(1);
      }
    }
    else if (transformedLine.indexOf("!EM_DUP!")!=-1) { //$NON-NLS-1$
      currentEmail.markAsDuplicate(true);
    }
    else if (transformedLine.indexOf("!EM_OPTOUT!")!=-1) { //$NON-NLS-1$
      currentEmail.markAsOptOut(true);
    }
    else if (transformedLine.indexOf("!EM_ENCODING!")!=-1) { //$NON-NLS-1$
      setEncoding(currentEmail, transformedLine);
    }
    else if (transformedLine.indexOf("!EM_CC!")!=-1) { //$NON-NLS-1$
      setCC(currentEmail, transformedLine);
    }
    else if (transformedLine.indexOf("!EM_BCC!")!=-1) {
      setBcc(currentEmail, transformedLine);
    }
    else if (transformedLine.indexOf("!EM_SETHEADER!")!=-1) { //$NON-NLS-1$
      setHeader(currentEmail, transformedLine);
    }
    else if (transformedLine.indexOf("!EM_MAILFROM!")!=-1) { //$NON-NLS-1$
      setMailFrom(currentEmail, transformedLine);
    }
    else if (transformedLine.indexOf("!EM_TO!")!=-1) { //$NON-NLS-1$
      currentEmail.setTo(transformedLine.substring(7).trim());
    }
    else if (transformedLine.indexOf("!EM_FROM!")!=-1) { //$NON-NLS-1$
      currentEmail.setFrom(transformedLine.substring(9).trim());
    }
    else if (transformedLine.indexOf("!EM_SUBJECT!")!=-1) { //$NON-NLS-1$
      currentEmail.setSubject(transformedLine.substring(12).trim());
    }
    else if (transformedLine.indexOf("!EM_REPLYTO!")!=-1) { //$NON-NLS-1$
      currentEmail.setReplyTo(transformedLine.substring(12).trim());
    }
    else if (transformedLine.indexOf("!EM_OMIT_HTML!")!=-1) currentEmail.setOmitHtml(true); //$NON-NLS-1$
    else if (transformedLine.indexOf("!EM_OMIT_TEXT!")!=-1) currentEmail.setOmitText(true); //$NON-NLS-1$
    else if (transformedLine.indexOf("!EM_OMIT_AOL!")!=-1) currentEmail.setOmitAol(true); //$NON-NLS-1$
    else {
      // Non-command lines cannot end a section, so both positions become -1 and the line is
      // appended.
      if (command) {
        loc=transformedLine.indexOf("!EM_SEND!"); //$NON-NLS-1$
        loc2=transformedLine.indexOf("!EM_CT!"); //$NON-NLS-1$
      }
      else loc=loc2=-1;
      if (loc>-1 || loc2>-1) {

        // The buffered section goes into the body chosen by the last !EM_CT!. Text bodies are
        // trimmed either way and, unless PreventTextTrim is true, prefixed with one newline; html,
        // aol and mobile bodies keep the text as read.
        if (readingTextContent) {
          if (Boolean.getBoolean("PreventTextTrim")) //$NON-NLS-1$
            currentEmail.setTextContent(content.toString().trim());
          else currentEmail.setTextContent("\n"+content.toString().trim()); //$NON-NLS-1$
        }
        else if (readingHtmlContent) {
          currentEmail.setHtmlContent(content.toString());
        }
        else if (readingAolContent) {
          currentEmail.setAolContent(content.toString());
        }
        else if (readingMobileContent) {
          currentEmail.setMobileContent(content.toString());
        }

        // !EM_SEND! wins over !EM_CT! when both appear. It resets the parse state, so the stream
        // waits for the next !EM_NEWMSG!.
        if (loc>-1) {

          // end of this message
          readingContent=false;
          readingHtmlContent=false;
          readingTextContent=false;
          readingAolContent=false;
          newMessageFound=false;

          // finally, deliver
          try {
            // A failed send is logged, not rethrown, so the stream moves on to the next message.
            // This catch also receives the RuntimeException from a failed opt-out lookup.
            long stime = System.currentTimeMillis();
            send(currentEmail);
            long etime = System.currentTimeMillis();
            if (debug){
              System.out.println("SEND DEBUG: Total send time is " //$NON-NLS-1$
                  +(etime-stime)+" milliseconds."); //$NON-NLS-1$
            }
          }
          catch (Exception fe) {
            if (serverLog!=null)
              serverLog.addException(BulkEmailUtils.exceptionString(fe));
          }
          // The buffer is cleared whether or not the send succeeded.
          content.delete(0, content.length());
        }
        else if (loc2>-1) {
          // A further !EM_CT! starts the next body section of the same message with an empty
          // buffer.
          content.delete(0, content.length());
          if (transformedLine.substring(7).trim().indexOf("wap")>-1) { //$NON-NLS-1$
            readingTextContent=false;
            readingHtmlContent=false;
            readingAolContent=false;
            readingMobileContent=true;
          }
          else if (transformedLine.substring(7).trim().indexOf("html")>-1) { //$NON-NLS-1$
            readingHtmlContent=true;
            readingTextContent=false;
            readingAolContent=false;
            readingMobileContent=false;
          }
          else if (transformedLine.substring(7).trim().indexOf("plain")>-1) { //$NON-NLS-1$
            readingTextContent=true;
            readingHtmlContent=false;
            readingAolContent=false;
            readingMobileContent=false;
          }
          else if (transformedLine.substring(7).trim().indexOf("x-aol")>-1) { //$NON-NLS-1$
            readingTextContent=false;
            readingHtmlContent=false;
            readingAolContent=true;
            readingMobileContent=false;
          }
        }
      }
      else content.append(transformedLine);
    }
  }

  /**
   * Strips the 11-character marker and one separator. If the value starts with a single or double
   * quote, its first and last characters are removed, so "'a.pdf'" becomes a.pdf.
   */
  private void setAttachment(String s) throws Exception {
    String url=s.substring(12);
    url=url.trim();
    if (url.indexOf("'")==0 || url.indexOf("\"")==0) //$NON-NLS-1$ //$NON-NLS-2$
      url=url.substring(1, url.length()-1);

    // Attachments are keyed by the job ID, or by the fixed key client_jid when no job is set.
    try {

      // use jobid to ID attachments
      String key=(internalJob==null)?"client_jid":internalJob.getJID(); //$NON-NLS-1$

      currentEmail.addAttachment(key, url);

    } catch (Exception ae) {
      if (serverLog!=null)
        serverLog.addException(BulkEmailUtils.exceptionString(ae));
      else ae.printStackTrace(); // no db logging; write to server logs
    }
  }

  /**
   * The whole line, marker included, goes to BulkEmailUtils.parseAddressList. A parse failure is
   * logged, and the item's CC list is not set.
   */
  @SuppressWarnings("unchecked")
private void setCC(DynamicSendItem email, String s) {
    try {
      Vector cc=BulkEmailUtils.parseAddressList(s);
      email.setCc(cc);
    } catch (Exception e) {
      try {
        if (serverLog!=null)
          serverLog.addException(BulkEmailUtils.exceptionString(e));
        else e.printStackTrace(); // no db logging
      }
      catch (Exception ignore) {}
    }
  }

  /**
   * The value after the 13-character marker and a separator becomes the item's charset, which
   * send() adopts for this and later items.
   */
  private void setEncoding(DynamicSendItem email, String s) {
	String enc = s.substring(14).trim();
    if(Boolean.getBoolean("sem.debug")) {
  	  System.out.println("NOTE: Parsed !EM_ENCODING! is \""+enc+"\"");
  	}
    email.setEncoding(enc);
  }

  /**
   * Same pattern as setCC, for the BCC list.
   */
  @SuppressWarnings("unchecked")
private void setBcc(DynamicSendItem email, String s) {
    try {
      Vector bcc=BulkEmailUtils.parseAddressList(s);
      email.setBcc(bcc);
    } catch (Exception e) {
      try {
        if (serverLog!=null)
          serverLog.addException(BulkEmailUtils.exceptionString(e));
        else e.printStackTrace(); // no db logging
      }
      catch (Exception ignore) {}
    }
  }

  /**
   * Surrounding double quotes are stripped only when both ends have one. send() uses the result as
   * the envelope sender unless it is empty.
   */
  private void setMailFrom(DynamicSendItem email, String s) {
	String stripped = s.substring(13);
	stripped = stripped.trim();
	if( stripped.endsWith("\"") && (stripped.charAt(0) == '\"') )
		stripped = stripped.substring( 1, stripped.length() - 1 );
	email.setMailFrom(stripped);
  }

  /**
   * Reads a quoted name and value: "!EM_SETHEADER! \"X-Tag\" \"abc\"" splits on quotes into "",
   * "X-Tag", " ", "abc", giving the name X-Tag and the value abc.
   */
  private void setHeader(DynamicSendItem email, String s) {
	String stripped = s.substring(14);
	stripped = stripped.trim();
	String[] parts = stripped.split("\"");
	String name="", value="";
	boolean nameSet=false, valueSet=false;
    // Blank pieces are skipped; the first non-blank piece is the name, the second the value, and
    // later pieces are ignored.
    for( int i=0; i < parts.length; i++ ) {
	  if( parts[i].trim().equals("") )
	    continue;
	  if( !nameSet ) {
		  name = parts[i].trim();
		  nameSet = true;
	  } else if( nameSet && !valueSet ) {
		  value = parts[i].trim();
          valueSet = true;
	  }
	}
	// Name or value stays "" when the line had too few quoted parts.
	email.addHeader(name, value);
  }

  // posts the text content as Clickatell parameters
  protected void sendClickatell(DynamicSendItem email) throws Exception {
    // The text body is read as "name: value" lines. Failures are audited as "failed" under the
    // "to" value and not rethrown.
    Properties parms=new Properties();
    String v="";
    try {
      // Only the first colon of each line becomes '=': "to: 123" loads as key "to" with value
      // "123", and later colons stay in the value.
      loadProperties(email.getTextContent(),parms);

      // Mode 2 builds the item but posts and audits nothing.
      if (sendingMode==BulkEmailConstants.SEND_MODE_NULL) return;

      // In simulate mode no request is made, and v stays empty in the audit note.
      if (sendingMode!=BulkEmailConstants.SEND_MODE_SIMULATE)
        v=BulkEmailUtils.postURL(email.getClickatellAPI(),parms);

      if (sendingMode==BulkEmailConstants.SEND_MODE_SIMULATE)
      {
        serverLog.addAuditNote("send simulated", parms.getProperty("to"), email.getAuditId(), v, null,false); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
    	  serverLog.addAuditNote("sent", parms.getProperty("to"), email.getAuditId(), v, null,false); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } catch (Exception e) {
      serverLog.addException(BulkEmailUtils.exceptionString(e));
      serverLog.addAuditError("failed", parms.getProperty("to"),v); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * The item's To is the name of the parameter that holds the recipient, not the address itself:
   * with a text body line "phone: 555" and To "phone", toValue is "555". The duplicate and abort
   * checks remove that parameter before returning.
   */
  protected void sendAsp(DynamicSendItem item) throws Exception {
    parameters=new Properties();
    String status="";
    String toVar=item.getTo();
    String toValue="";
    try {
      loadProperties(item.getTextContent(), parameters);
      toValue=parameters.getProperty(toVar);

      if (isPreventDuplicate(item) && isDuplicate(toValue)) {
          serverLog.addAuditError("duplicate", toValue, item.getAuditId()); //$NON-NLS-1$
          getAndRemoveRecipeint(parameters, toVar);
          return;
      }

      if (item.getAborted()) {
        serverLog.addAuditError("dynamic abort", toValue, item.getAuditId()); //$NON-NLS-1$
        getAndRemoveRecipeint(parameters, toVar);
        return;
      }

      // Mode 2 builds the item but marks, posts and audits nothing.
      if (sendingMode==BulkEmailConstants.SEND_MODE_NULL) return;

      long startTime = System.currentTimeMillis();
      // The address is marked before any request, so a duplicate check on a later item sees it;
      // the catch below unmarks it if something throws.
      markSent(toValue);

      long endTime = System.currentTimeMillis();
      if (debug==true)
      {
      System.out.println("SEND DEBUG: Sent marking took " //$NON-NLS-1$
          +(endTime - startTime)+" milliseconds."); //$NON-NLS-1$
      }


      if (sendingMode!=BulkEmailConstants.SEND_MODE_SIMULATE) {

        // With batching, each item's recipient is taken out of its parameters and queued. The
        // request goes out only when the count equals the batch size; a smaller remainder is sent
        // by cleanAsp on close.
        if (item.isBatchingSupported()) {
          recipients.add(getAndRemoveRecipeint(parameters, toVar));
          batchedRecipientCount = batchedRecipientCount + 1;
          if (batchedRecipientCount == item.getBatchSize()) {
            // The batch uses this item's parameters and encoding, so every value other than the
            // recipients comes from the item that completed the batch.
            String[] requestResponse = sendToASPInternal(item, parameters, recipients);
            // log artifact to aspRequest column in audit table
            if (serverLog!=null) {

              // Only the last recipient's audit row carries the request and response: with a batch
              // of 3, rows 1 and 2 get empty strings and row 3 gets both. A null response marks
              // every recipient in the batch failed.
              int i = 1;
              for (String recipient : recipients) {
                String aspRequest = (i < recipients.size() ? "" : requestResponse[0]);
                String aspResponse = (i < recipients.size() ? "" : requestResponse[1]);

                // requestResponse[1] will contain the response code and if that is null we will write a failure.
                if (requestResponse[1] != null) {
                  serverLog.addAuditNote("sent", recipient, item.getAuditId(), aspResponse, aspRequest, true);
                } else {
                  serverLog.addAuditError("failed", recipient, item.getAuditId(), "", aspRequest, true);
                }

                i++;
              }
            }
            // reset size
            recipients.clear();
            batchedRecipientCount = 0;
          }
        } else {
            // Without batching, the shared recipients list is passed as it is, and the recipient
            // stays in the parameters.
            String[] requestResponse = sendToASPInternal(item, parameters, recipients);
            // log artifact to aspRequest column in audit table
            if (serverLog != null) {
              // requestResponse[1] will contain the response code and if that is null we will write a failure.
              if (requestResponse[1] != null) {
                status = "sent";
                serverLog.addAuditNote(status, toValue, item.getAuditId(), requestResponse[1], requestResponse[0], false);
              } else {
                status = "failed";
                serverLog.addAuditError(status, toValue, item.getAuditId(), "", requestResponse[0], false);
              }
            }
        }
      } else {
        // Simulation makes no request and records the ASP URL in the request column.
        status="send simulated";
        if (serverLog!=null)
          serverLog.addAuditNote(status, toValue, item.getAuditId(), "", item.getAspAPI(), false); //$NON-NLS-1$
      }
    }
    catch (Exception e) {
      // On any exception, every queued batch recipient and this item's address are unmarked, so
      // the duplicate check no longer counts them; the queue itself is kept.
      for (String recipient : recipients) {
        removeMarkSent(recipient);
      }
      removeMarkSent(toValue);
      if (serverLog!=null) {
        serverLog.addException(BulkEmailUtils.exceptionString(e));
        serverLog.addAuditError("failed",toValue,""); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /* Sends to the ASP
   * @param item the dynamic send item
   * @param parameters with name and value pairs to be picked up by the ASP
   * @param recipientList list with the recipient from the parameters collection
   * returns array String[] with the ASP request and response
   *   String[0] ASP request, String[1] ASP response
   * @throws Exception an error happened
   */
  protected String[] sendToASPInternal(DynamicSendItem item, Properties parameters, List<String> recipientList) throws Exception {
    // One of four request paths runs, chosen by the URL scheme and the UseASPPosts property.
    // Transport errors are printed, not thrown, and leave response null, which the callers audit
    // as a failure. The request string is built either way, so the audit records what was
    // attempted.
    String encoding=item.getEncoding(),request,response,baseURL=item.getAspAPI();
    // Authentication method 2 means HTTP basic, with the credentials taken from the item's
    // username and password parameters.
    boolean basicAuthentication=2==item.getAuthenticationMethod();
    boolean useHTTPPost=Boolean.getBoolean("UseASPPosts");

    if (basicAuthentication) {
      final String user=getAndRemoveUsername(parameters);
      final String pass=getAndRemovePassword(parameters);
      final String host=new URL(baseURL).getHost();
      final Thread sender=Thread.currentThread();
      // Authenticator.setDefault is JVM-wide, so these credentials answer only this thread's
      // challenges from the ASP's host. Username and password are removed first so they are not
      // sent as request parameters.
      Authenticator.setDefault(new Authenticator() {
        protected PasswordAuthentication
        getPasswordAuthentication() {
          if (Thread.currentThread()!=sender || !host.equalsIgnoreCase(getRequestingHost()))
            return null;
          return new PasswordAuthentication(user,
              new String(pass).toCharArray());
        }});
    }

    // The scheme check ignores case.
    if (this.isHTTPSRequired(baseURL)) {
        if (useHTTPPost) {
            String paramString = BulkEmailUtils.prepareParameters(encoding,parameters,item.getTo(),recipientList);
            try{
                response=BulkEmailUtils.sendWithHTTPSPost(baseURL,paramString);
            }catch(Exception exp){
                response = null;
                if(debug){
                    exp.printStackTrace();
                }else {
                    System.out.println(exp.getMessage());
                }
            }
            // For POST, the audited request is the base URL plus the encoded parameters in
            // query-string form.
            request = baseURL+"?"+paramString;
        } else {
            // prepareRequest builds the full GET URL from the same inputs that prepareParameters
            // uses for POST.
            request = BulkEmailUtils.prepareRequest(baseURL,encoding,parameters,item.getTo(), recipientList);
            try{
                response=BulkEmailUtils.sendWithHTTPSGet(request);
            }catch(Exception exp){
                response = null;
                if(debug){
                    exp.printStackTrace();
                }else {
                    System.out.println(exp.getMessage());
                }
            }
        }
    } else {
        if (useHTTPPost){
            String paramString = BulkEmailUtils.prepareParameters(encoding,parameters,item.getTo(),recipientList);
            try{
                response=BulkEmailUtils.sendWithHTTPPost(baseURL,paramString);
            }catch(Exception exp){
                response = null;
                if(debug){
                    exp.printStackTrace();
                }else {
                    System.out.println(exp.getMessage());
                }
            }
            request = baseURL+"?"+paramString;
        } else {
            request = BulkEmailUtils.prepareRequest(baseURL,encoding,parameters,item.getTo(), recipientList);
            try{
                response=BulkEmailUtils.sendWithHTTPGet(request);
            }catch(Exception exp){
                response = null;
                if(debug){
                    exp.printStackTrace();
                }else {
                    System.out.println(exp.getMessage());
                }
            }
        }

    }

    return new String[]{request,response};
  }

  protected boolean isHTTPSRequired(String url) {
    String tempUrl=url.toUpperCase();
    return tempUrl.startsWith("HTTPS");
  }

  /**
   * Returns null and changes nothing when the key is absent; removing the key keeps the recipient
   * out of the request parameters.
   */
  protected String getAndRemoveRecipeint(Properties params, String recipientKey) {
    String recipient=(String) params.get(recipientKey);
    params.remove(recipientKey);
    return recipient;
  }

  protected String getAndRemoveUsername(Properties params) {
    String usernameKey="username";
    String username=(String) params.get(usernameKey);
    params.remove(usernameKey);
    return username;
  }

  /**
   * A password with the {sas001} prefix goes through SecurityUtils.decodePassword; others are
   * returned as stored. The password parameter must be present, since startsWith is called on it.
   */
  protected String getAndRemovePassword(Properties params) throws Exception {
    String passwordKey="password";
    String password=(String) params.get(passwordKey);
    params.remove(passwordKey);

    if (password.startsWith("{sas001}"))
      password = SecurityUtils.decodePassword(password);

    return password;
  }

  /**
   * Turns "name: value" lines into Properties by replacing the first colon of each line with '='.
   * "to: 1:2" loads as key "to" with value "1:2".
   */
  protected void loadProperties(String content, Properties properties) throws UnsupportedEncodingException, IOException {
    ByteArrayOutputStream datum=new ByteArrayOutputStream();
    OutputStreamWriter w=new OutputStreamWriter(datum, "ISO-8859-1"); //$NON-NLS-1$
    PrintWriter out=new PrintWriter(w);
    // xlating stays true until the current line's first ':' has become '=', and turns true again
    // after each newline.
    boolean xlating=true;
    for (int i=0;i<content.length();i++) {
      if (xlating && content.charAt(i)==':') {
        out.write('=');
        xlating=false;
      } else {
        if (content.charAt(i)=='\n')
          xlating=true;
        int ch = content.charAt(i);

        if (ch > 127)
          {
          String hex = Integer.toHexString(ch);

          if (hex.length() == 2)
              {
              out.write("\\u00" + hex);
              }
          else if (hex.length() == 3)
              {
              out.write("\\u0" + hex);
              }
          else
              {
              out.write("\\u" + hex);
              }
          }
        else out.write(content.charAt(i));
      }
    }
    out.close();
    w.close();

    // The debug dump masks any password line before printing.
    if (debug==true)
      System.out.println("ESCAPED ASP PROPERTIES - " + new String(datum.toByteArray())
          .replaceAll("(?m)^(\\s*password\\s*=).*$", "$1****"));

    ByteArrayInputStream in = new ByteArrayInputStream(datum.toByteArray());
    properties.load(in);
  }

  /**
   * Applies the omit flags, routes Clickatell and ASP items to their senders, then for SMTP items
   * rejects duplicates, aborts and opt-outs before marking the address and entering the retry
   * loop. Each rejection is audited and returns without marking.
   */
  protected void send(DynamicSendItem email) throws Exception {
    log.debug("Processing request for send to "+email.getTo());
    int trys=0;

    // The item's encoding replaces characterSet for this and later items.
    if(email.getEncoding()!=null) this.characterSet=email.getEncoding();

    // aol content only when supported
    if (!aolSupported) email.setAolContent(null);
    if (email.getOmitHtml()) email.setHtmlContent(null);
    if (email.getOmitText()) email.setTextContent(null);
    if (email.getOmitAol()) email.setAolContent(null);

    // Clickatell wins over ASP when both are set, and neither of those paths runs the opt-out
    // check below.
    if (email.getClickatellAPI()!=null) {
      sendClickatell(email);
      return;
    } else if (email.getAspAPI()!=null) {
      sendAsp(email);
      return;
    }

    // The duplicate check runs before the abort and opt-out checks.
    if (isPreventDuplicate(email) && isDuplicate(email.getTo())) {
        serverLog.addAuditError("duplicate",email.getTo(),email.getAuditId()); //$NON-NLS-1$
        return;
    }

    if (email.getAborted()) {
      serverLog.addAuditError("dynamic abort",email.getTo(),email.getAuditId()); //$NON-NLS-1$
      return;
    }

    long stime = System.currentTimeMillis();
    // Either the job's opt-out source or an !EM_OPTOUT! line in the stream opts the address out.
    boolean optout=isOptOut(email.getTo());
    if (optout==false)
      optout=email.isOptOut();
    long etime = System.currentTimeMillis();
    if (debug==true){
    System.out.println("SEND DEBUG: Optout check took " //$NON-NLS-1$
        +(etime-stime)+" milliseconds."); //$NON-NLS-1$
    }

    if (optout) {
      serverLog.addAuditError("optout",email.getTo(),email.getAuditId()); //$NON-NLS-1$
      return;
    }

    // Marking happens before the SMTP attempts and is undone by removeMarkSent when the retry loop
    // gives up.
    if (sendingMode!=BulkEmailConstants.SEND_MODE_NULL)
    {
      stime = System.currentTimeMillis();
      markSent(email.getTo());
      etime = System.currentTimeMillis();
      System.out.println("SEND DEBUG: Sent marking took " //$NON-NLS-1$
          +(etime-stime)+" milliseconds."); //$NON-NLS-1$
    }

    // alternate across all sessions
    Session mailSession=(Session)mailSessions.get(count%mailSessions.size());
    // The counter advances once per item, not per attempt, so retries reuse the same session.
    count++;

    trys=0;
    InternetAddress dest=null;
    SMTPMessage msg=null;
    // Each pass rebuilds the whole message; an exception before the last attempt falls through to
    // trys++ and the loop tries again.
    while (trys<=retries) {
      try {
        // Validate email address
        if (email.getTo()!=null && email.getTo().trim().length()!=0) {
          try {
            // A validation AddressException is audited as invalid and any other validation failure
            // as abort; both return without retrying or unmarking.
            BulkEmailUtils.checkEmailAddress(email.getTo());
            dest = new InternetAddress(email.getTo());
          } catch (AddressException e) {
            serverLog.addAuditError("invalid" ,email.getTo(),email.getAuditId()); //$NON-NLS-1$
            return;
          } catch (Exception exp) {
            // any other validation failure is logged as abort
            serverLog.addAuditError("abort",email.getTo(),email.getAuditId()); //$NON-NLS-1$
            return;
          }

          InternetAddress from=new InternetAddress(email.getFrom());
          // Setting the personal name again applies characterSet to its encoding.
          from.setPersonal(from.getPersonal(),characterSet);
          InternetAddress replyto=null;

          msg = new SMTPMessage(mailSession);
          msg.setFrom(from);
          msg.setRecipient(Message.RecipientType.TO, dest);

          @SuppressWarnings("unchecked")
		  Vector ccs=email.getCc();
          InternetAddress[] ccAddresses=null;
          // CC and BCC addresses come from !EM_CC! and !EM_BCC! lines; an unparsable entry throws
          // AddressException inside the retry loop.
          if (ccs!=null && ccs.size()>0) {
            ccAddresses = new InternetAddress[ccs.size()];
            for (int i=0;i<ccs.size();i++) {
              ccAddresses[i] = new InternetAddress((String)ccs.get(i));
            }
            msg.setRecipients(Message.RecipientType.CC, ccAddresses);
          }

          @SuppressWarnings("unchecked")
		  Vector bccs=email.getBcc();
          InternetAddress[] bccAddresses=null;
          if (bccs!=null && bccs.size()>0) {
            bccAddresses = new InternetAddress[bccs.size()];
            for (int i=0;i<bccs.size();i++) {
              bccAddresses[i] = new InternetAddress((String)bccs.get(i));
            }
            msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
          }

          msg.setSubject(email.getSubject(),characterSet);

          // Reply-To is set only for a non-blank value, with its personal name encoded in
          // characterSet.
          if (email.getReplyTo()!=null && email.getReplyTo().trim().length()>0) {
            replyto=new InternetAddress(email.getReplyTo());

            Address[] a = new Address[1];
            a[0]=replyto;
            replyto.setPersonal(replyto.getPersonal(),characterSet);
            msg.setReplyTo(a);
          }

          // envelope sender, if given
          if (!"".equals(email.getMailFrom()))
            msg.setEnvelopeFrom(email.getMailFrom());
          
          // custom named headers
          Properties headers = email.getHeaders();
          // Headers from !EM_SETHEADER! are added rather than replaced.
          Enumeration e = headers.keys();
          while(e.hasMoreElements()) {
        	String name = (String)e.nextElement();
        	msg.addHeader(name,headers.getProperty(name));
          }

          // The alternative part holds text, then html, then aol, skipping empty bodies.
          if (SendUtils.needMultiPartMessage(email)) {

            MimeMultipart multi=new MimeMultipart();
            multi.setSubType("alternative");

            if (email.getTextContent()!=null && !email.getTextContent().equals("")) { //$NON-NLS-1$
              MimeBodyPart plain=new MimeBodyPart();
              plain.setContent(email.getTextContent(),"text/plain; charset="+characterSet);
              multi.addBodyPart(plain);
              if( m_transfer_encoding != null )
                  plain.setHeader( "Content-Transfer-Encoding", m_transfer_encoding );
            }

            if (email.getHtmlContent()!=null && !email.getHtmlContent().equals("")) { //$NON-NLS-1$
              MimeBodyPart html=new MimeBodyPart();
              html.setContent(email.getHtmlContent(),"text/html; charset="+characterSet); //$NON-NLS-1$
              multi.addBodyPart(html);
              if (m_transfer_encoding != null)
                  html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
            }

            if (email.getAolContent()!=null && !email.getAolContent().equals("")) { //$NON-NLS-1$
              MimeBodyPart aol=new MimeBodyPart();
              aol.setContent(email.getAolContent(),"text/x-aol; charset="+characterSet); //$NON-NLS-1$
              multi.addBodyPart(aol);
              if (m_transfer_encoding != null)
                  aol.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
            }

            // With attachments, the alternative part becomes the first part of a multipart/mixed,
            // followed by one part per CachedAttachment, named from its DataHandler.
            if (email.getAttachmentList()!=null) {

              @SuppressWarnings("unchecked")
			  Vector alist=email.getAttachmentList();

              // nest existing multi into new multi level to preserve atachments
              MimeMultipart newparent = new MimeMultipart("mixed");
              MimeBodyPart contentPartRoot = new MimeBodyPart();
              contentPartRoot.setContent(multi);
              newparent.addBodyPart(contentPartRoot);

              for (int i=0;i<alist.size();i++) {
                CachedAttachment a=(CachedAttachment)alist.get(i);
                MimeBodyPart apart=new MimeBodyPart();

                // set filename
                DataHandler dh = a.getDataHandler();
                apart.setDataHandler(dh);
                apart.setFileName(dh.getName());
                newparent.addBodyPart(apart);
                // After the first attachment, multi points to the mixed parent; an empty list
                // leaves multi as the alternative part.
                multi=newparent;
              }
            }

            msg.setContent(multi); // use final version of multi
          } else {
            // A single-part message uses the first non-empty body in the order text, html, aol.
            // With none, no content is set, and attachments are only added on the multipart path.
            if (email.getTextContent()!=null && !email.getTextContent().equals("")) { //$NON-NLS-1$
              msg.setContent(email.getTextContent(),"text/plain; charset="+characterSet);
            } else if (email.getHtmlContent()!=null && !email.getHtmlContent().equals("")) { //$NON-NLS-1$
              msg.setContent(email.getHtmlContent(),"text/html; charset="+characterSet);
            } else if (email.getAolContent()!=null && !email.getAolContent().equals("")) { //$NON-NLS-1$
              msg.setContent(email.getAolContent(),"text/x-aol; charset="+characterSet);
            }

            if (m_transfer_encoding != null)
                msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);

          }

          // Simulate waits delay milliseconds instead of transmitting, holding the monitor that
          // wait() requires, then falls through to the "send simulated" audit.
          if (sendingMode == BulkEmailConstants.SEND_MODE_SIMULATE) {
            synchronized (this) {
              wait(delay);
            }
          } else if (sendingMode == BulkEmailConstants.SEND_MODE_NULL) {
            // The null mode leaves after building the message, so nothing is audited and the
            // address was not marked.
            return;
          } else {

            stime = System.currentTimeMillis();
            // Direct Transport.send when unthrottled; otherwise ThrottleTransport, or the spooler
            // when the first session named the spool provider.
            if (!m_throttled) {
              Transport.send(msg);
              log.debug("Sent email without throttling successfully : "+email.getTo()); //$NON-NLS-1$
            } else if (!spooling) {
              ThrottleTransport.send(msg);
            }
            else {
              if (trys==0)
                log.debug("Adding the message for ("+email.getTo()+") to spooler.");
              else
                log.debug("Adding the message for ("+email.getTo()+") to spooler. RETRY : "+trys);
              SpoolTransportProxy.spoolMessage(msg);
            }
            etime = System.currentTimeMillis();
            if (debug==true){
            System.out.println("SEND DEBUG: MTA time was " //$NON-NLS-1$
                +(etime-stime)+" milliseconds."); //$NON-NLS-1$
            }
          }
        } else {
          // A missing or blank To is audited as invalid with an empty address and is not retried.
          serverLog.addAuditError("invalid","",email.getAuditId()); //$NON-NLS-1$ //$NON-NLS-2$
          return;
        }
        // pos holds the audit note's return value; the proof copy below is sent only when it
        // equals 1.
        long pos=0;

        stime = System.currentTimeMillis();

        if (sendingMode==BulkEmailConstants.SEND_MODE_SIMULATE)
        {
        	pos=serverLog.addAuditNote("send simulated",dest.getAddress(),email.getAuditId()); //$NON-NLS-1$
        } else {
        	pos=serverLog.addAuditNote("sent",dest.getAddress(),email.getAuditId()); //$NON-NLS-1$
        }

        etime = System.currentTimeMillis();
        if (debug==true){
        System.out.println("SEND DEBUG: Audit update took " //$NON-NLS-1$
            +(etime-stime)+" milliseconds."); //$NON-NLS-1$
        }

        // The proof copy reuses the built message with a reformatted subject and sends it to the
        // notification list instead of the message's recipients. Its failures are logged and do
        // not change the audit already written.
        if (pos==1 && m_cc_admin) {
          try {
          // send "proof" of msg to admin list
          BulkEmailServerConfig c=SupervisorThread.getConfig();
          Vector forwardList=c.getNotificationList();

          if (forwardList!=null && forwardList.size()>0 && mailSession!=null) {
            InternetAddress[] alist=new InternetAddress[forwardList.size()];
            for (int z=0;z<forwardList.size();z++) {
              String a=forwardList.get(z).toString();
              alist[z]= new InternetAddress(a);
            }

            // modify subject
            msg.setSubject(SendUtils.formatMessage("ProofSubject.txt",msg.getSubject())); //$NON-NLS-1$

            Transport.send(msg,alist);
            // This return and the break below both end the retry loop after the audit.
            return;
          }
          } catch (Exception pe) {
            try {
              serverLog.addException(BulkEmailUtils.exceptionString(pe));
            } catch (Exception ignore) {}
          }
        }
        break;
      }
      catch (SendFailedException se) {

        // give up on the last try or when the address was rejected
        if (trys==retries || se.getInvalidAddresses()!=null)
        {
          // Undoes the earlier mark, then logs and audits the failure; the attempt count in the
          // message is trys+1. Otherwise the loop retries.
          removeMarkSent(dest.getAddress());
          serverLog.addException(BulkEmailUtils.exceptionString(se));
          serverLog.addError(SendUtils.formatMessage("Abort.txt", dest!=null?dest.getAddress():"", Integer.toString(trys+1))); //$NON-NLS-1$
          serverLog.addAuditError("failed", dest.getAddress(), email.getAuditId()); //$NON-NLS-1$
          return;
        }
      }
      catch (Exception e) {
        // Before the last attempt, other exceptions are dropped and the loop retries. On the last
        // one, the failure is audited as invalid for an AddressException and as abort otherwise.
        if (trys==retries)
        {
          removeMarkSent(dest.getAddress());
          try {

            serverLog.addError(SendUtils.formatMessage("Abort.txt", dest!=null?dest.getAddress():email.getTo(), Integer.toString(trys+1))); //$NON-NLS-1$

            if (e instanceof AddressException)
              serverLog.addAuditError("invalid",dest!=null?dest.getAddress():email.getTo(), email.getAuditId()); //$NON-NLS-1$
            else serverLog.addAuditError("abort",dest!=null?dest.getAddress():email.getTo(), email.getAuditId()); //$NON-NLS-1$
          }
          catch (Exception ignore) {}

          // The logged exception names the address and cause or, for a blank address, the
          // broadcast's table and address variable.
          String failure=null;
          if (email.getTo()!=null && email.getTo().trim().length()!=0)
            failure=SendUtils.formatMessage("FailureException.txt",email.getTo(),e.getLocalizedMessage()); //$NON-NLS-1$
          else failure=SendUtils.formatMessage("BlankAddressException1.txt",internalJob.getBroadcast().getTable(), //$NON-NLS-1$
                  internalJob.getBroadcast().getAddrVar());

          Exception myException=new Exception(failure);
          myException.fillInStackTrace();
          serverLog.addException(BulkEmailUtils.exceptionString(myException));
        }
      }
      trys++;
    }
  }

  /**
   * The session counter, which starts at 1 and grows by one per item that reaches session
   * selection.
   */
  public int getCount() {
    return count;
  }

  /**
   * Dup mode 1 turns the check off and 2 turns it on; any other mode follows the server's
   * duplication-elimination setting. Without a loaded config the check is off.
   */
  private boolean isPreventDuplicate(DynamicSendItem item) {
    boolean prevent=false;

    if (SupervisorThread.getConfig()!=null) {
        if (1==item.getDupMode()) {
            prevent=false;
        }
        else if (2==item.getDupMode()) {
            prevent=true;
        }
        else if (SupervisorThread.getConfig().getDuplicationElimination()) {
            prevent=true;
        }
    }

    return prevent;
  }

  /**
   * Looks the address up among this broadcast's audit rows with status sent or send simulated,
   * using the audit database from the server config. Without a server log or config, or on any
   * lookup error, it reports false, so the item is sent.
   */
  @SuppressWarnings("deprecation")
private boolean isDuplicate(String address) {
    boolean duplicate=false;

    try {
      if (serverLog!=null && SupervisorThread.getConfig()!=null) {
          BulkEmailServerConfig config = SupervisorThread.getConfig();

          String where=" broadcast=%27"
                  +internalJob.getBroadcast().getMoniker()+"%27 and (status=%27sent%27 or status=%27send " //$NON-NLS-1$
                  +"simulated%27)"; //$NON-NLS-1$

          duplicate=InternalOptOutFilter.containsAddress(
              internalJob.getJID(),
              address,
              "Address", //$NON-NLS-1$
              serverLog.getAuditTable(),
              config.getAuditDriver(),
              config.getAuditUri(),
              config.getAuditUser(),
              config.getAuditPassword(), where);
      }
    } catch (Exception e) {
    }

    return duplicate;
  }

  /**
   * Registers the address through InternalOptOutFilter under the job ID, with the same audit-table
   * filter that isDuplicate uses; errors are printed only in debug mode.
   */
  private void markSent(String address) {
    try {
      if (serverLog!=null) {
        // handle both sent and simulation
        String where=" broadcast=%27"
          +internalJob.getBroadcast().getMoniker()+"%27 and (status=%27sent%27 or status=%27send " //$NON-NLS-1$
          +"simulated%27)"; //$NON-NLS-1$

        InternalOptOutFilter.addOptOutEntry(
            internalJob.getJID(),
            "Address", //$NON-NLS-1$
            serverLog.getAuditTable(),
            where,
            address);
      }
    } catch (Exception e) {
      if (debug){
      System.out.println("Exception while marking address "+address+" as sent."); //$NON-NLS-1$ //$NON-NLS-2$
      e.printStackTrace();
      }
    }
  }

  /**
   * Reverses markSent for one address; errors are ignored.
   */
  private void removeMarkSent(String address) {
    try {
      if (serverLog!=null) {
          // handle both sent and simulation
          String where=" broadcast=%27"
            +internalJob.getBroadcast().getMoniker()+"%27 and (status=%27sent%27 or status=%27send simulated%27)"; //$NON-NLS-1$ //$NON-NLS-2$

          InternalOptOutFilter.removeOptOutEntry(
              internalJob.getJID(),
              "Address", //$NON-NLS-1$
              serverLog.getAuditTable(),
              where,
              address);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Checks the job's opt-out table through its data provider, with no where clause.
   */
  @SuppressWarnings("deprecation")
private boolean isOptOut(String address) {
    try {
        // Opt-outs are checked only when the job processes them and has a provider. A lookup
        // failure stops the send of this item.
        if (!internalJob.processingOptOuts()) return false;
        if (internalJob.getOptOutProvider()==null) return false;

        BulkEmailDataProvider p = internalJob.getOptOutProvider();

        return InternalOptOutFilter.containsAddress(
            internalJob.getJID(),
            address,
            "Address", //$NON-NLS-1$
            internalJob.getOptOutTable(),
            p.getDriver(),
            p.getURI(),
            p.getUserID(),
            p.getPassword(), null);
    } catch (Exception e) {
        throw new RuntimeException(e);
    }
  }

  // in-server throttle setting
  public void setThrotttled(boolean throttled) {
    m_throttled=throttled;
  }

    /**
     * Flushes any queued ASP batch before closing.
     */
    public void close() throws IOException {
        cleanAsp();
        super.close();
    }

    /**
     * Sends the rest of a batch only when the last item was a batching ASP item. It reuses that
     * item and the parameters kept from its sendAsp call, and audits like sendAsp, with the
     * request and response on the last row.
     */
    private void cleanAsp() {
        if (currentEmail!=null
                && currentEmail.getAspAPI()!=null
                && currentEmail.isBatchingSupported()
                && !recipients.isEmpty()) {
            try {
                String[] requestAndResponse = sendToASPInternal(currentEmail,parameters,recipients);
                // log artifact to aspRequest column in audit table
                if (serverLog!=null) {

                    int i = 1;
                    for (String recipient : recipients) {
                        String aspRequest = (i < recipients.size() ? "" : requestAndResponse[0]);
                        String aspResponse = (i < recipients.size() ? "" : requestAndResponse[1]);

                        // requestResponse[1] will contain the response code and if that is null we will write a failure.
                        if (requestAndResponse[1] != null) {
                            serverLog.addAuditNote("sent", recipient, currentEmail.getAuditId(), aspResponse, aspRequest, true);
                        } else {
                            serverLog.addAuditError("failed", recipient, currentEmail.getAuditId(), "", aspRequest, true);
                        }

                        i++;
                    }
                }
            } catch (Exception e) {
                if (serverLog!=null)
                    try {
                        serverLog.addException(BulkEmailUtils.exceptionString(e));
                        serverLog.addAuditError("failed","","");
                    } catch (RemoteException e1) {
                    }
            }
        }
    }
}
