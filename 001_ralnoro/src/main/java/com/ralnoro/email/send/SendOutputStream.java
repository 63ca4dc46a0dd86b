package com.ralnoro.email.send;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;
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
import java.util.Enumeration;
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
 * This class is responsible for catching the output of the email campaign and sending the proper messages with javamail.
 */
public class SendOutputStream extends OutputStream
{
  /**
   * Controls debug output to stdout.
   */
  private boolean m_debug = Boolean.getBoolean("SendDebug");

  /**
   * Suppresses all output to null
   */
  private boolean m_null_stream = Boolean.getBoolean("NullSendStream");

  /**
   * Vector of javamail session for a particular send.
   */
  protected Vector m_mail_sessions = null;
  /**
   * Buffered storage of an individual line from the output
   */
  private ByteArrayOutputStream m_line = null;
  /**
   * The character set of the email we are about to send.
   */
  protected String m_charset = "UTF-8";
  /**
   * Log used to record audit entries and errors.
   */
  protected BulkEmailServerLog m_camplog = null;
  /**
   * A counter of the number of emails processed by this stream
   */
  protected int count = 1;
  /**
   * What mode this SendOutputStream is in.
   */
  protected int m_send_mode = 1;
  /**
   * delay in milliseconds.
   */
  protected int m_delay = 50;

  /**
   * number of send retrys.
   */
  protected int m_retrys = 2;
  /**
   * The campaign that fired this send engine
   */
  protected BulkEmailInternalJob m_job = null;
  /**
   * The currently accumulated email sendable item that is being processed
   */
  private DynamicSendItem currentEmail = null;
  /**
   * The content of the current sendable message being processed.
   */
  private StringBuffer content = new StringBuffer();
  /**
   * A flag indicating if we have found the start of a new message
   */
  private boolean newMessageFound = false;
  /**
   * A flag indicating that we are reading message content.
   */
  private boolean readingContent = false;
  /**
   * a flag indicating that we are scanning content text
   */
  private boolean readingTextContent = false;
  /**
   * a flag indicating that we are scanning content html
   */
  private boolean readingHtmlContent = false;
  /**
   * a flag indicating that we are scanning content aol
   */
  private boolean readingAolContent = false;

  private boolean readingMobileContent = false;

  /**
   * Message properties
   */
  private Properties m_props = SendUtils.getProperties();
  /**
   * These parsing positions and the reading flags below are shared fields, so one stream must be
   * fed by a single writer.
   */
  private int loc = 0;
  private int loc2 = 0;
  private boolean m_spooling = false;
  public boolean m_aol_supported = Boolean.getBoolean("Aol5Supported");
  private boolean m_cc_admin = Boolean.getBoolean("CCAdmin");
  /**
   * This is read once when the class loads, and it applies to every body part when set.
   */
  protected static String m_transfer_encoding = System.getProperty("sem.Content-Transfer-Encoding", null);

  /**
   *  Constructor for the SendOutputStream object
   *
   * @param  mail_sessions A vector of javax.mail.Session objects
   * @param  charset       The default character set of send messages
   * @param  camplog       A BulkEmailServerLog object to be updated with campaign
   *      status information.
   */
  public SendOutputStream(Vector mail_sessions, String charset, BulkEmailServerLog camplog)
  {
    m_mail_sessions = mail_sessions;
    m_line = new ByteArrayOutputStream();
    m_charset = charset;
    m_camplog = camplog;
    if(mail_sessions != null)
    {
      // A non-null vector is expected to hold at least one session. Only the first session's
      // "sem.provider" decides spooling for the whole stream.
      Session s = (Session) mail_sessions.get(0);
      if(s != null)
      {
        m_spooling = (s.getProperties().getProperty("sem.provider", "")).indexOf("sas") != -1;
      }
    }
  }

  /**
   *  Sets the sendMode.  0 is validate mode, 1 is assured delivery, 2 is presend
   *  validate, 3 is simulation
   *
   * @param  mode  The new sendMode value
   */
  public void setSendMode(int mode)
  {
    m_send_mode = mode;
  }

  /**
   *  Sets the delay.
   *
   * @param  delay  The new delay value in milliseconds
   */
  public void setDelay(int delay)
  {
    m_delay = delay;
  }

  /**
   *  Sets the retries that the engine should try to clean out send errors.
   *
   * @param  retrys  The new retries value
   */
  public void setRetrys(int retrys)
  {
    m_retrys = retrys;
  }

  /**
   *  Sets the internal job that fired the send.  This is how we get notified if
   *  the user paused or canceled the job.
   *
   * @param  job  The new job value
   */
  public void setJob(BulkEmailInternalJob job)
  {
    m_job = job;
    if(m_job.getMode() == 6)
    {
      // -1 means no override, so the mode set by setSendMode stands.
      if(m_job.getBroadcast().getSendModeOverride() != -1)
      {
        m_send_mode = m_job.getBroadcast().getSendModeOverride();
      }
    }

    // The HTML source encoding wins when HTML source is present, otherwise the text source
    // encoding is used. A per-message !EM_ENCODING! still overrides this in send.
    if(Boolean.getBoolean("sem.inherit-encoding"))
    {
      BulkEmailBroadcast b = m_job.getBroadcast();
      if((b.getHtmlSource() != null) && (b.getHtmlSource().length() > 0))
      {
        m_charset = b.getHtmlSourceEncoding();
      }
      else
      {
        m_charset = b.getTextSourceEncoding();
      }

      BulkEmailServerConfig c = SupervisorThread.getConfig();
      if(c == null || c.getLoggingLevel() == 3)
      {
        System.out.println(m_props.getProperty("EncodingInherited.txt"));
        System.out.println(SendUtils.formatMessage("EncodingInherited2.txt", m_charset));
      }
    }
  }

  /**
   * Buffers the output line by line and parses each completed line as a command or message content.
   * @param  ch  The byte written to the stream
   * @exception  IOException  If the job is canceled or interrupted while paused
   */
  public void write(int ch)
      throws IOException
  {
    if(m_null_stream)
      return;
    if(m_job != null)
    {
      // While the out put stream is up., check if we should pause
      while(m_job.isPaused() && !m_job.isDead())
      {
        try
        {
          synchronized(m_job)
          {
            m_job.wait(2000);
          }
        }
        catch(Exception ie)
        {
          throw new IOException(ie.getMessage());
        }
      }
    }
    if(m_job != null)
    {
      // While the out put stream is up., check if we should cancel
      if(m_job.isDead())
        throw new IOException("bes::cancel");
    }
    m_line.write(ch);

    if(ch == '\n')
    {
      try
      {
        m_line.close();
        // Lines are always decoded as UTF-8, whatever m_charset is.
        String s = new String(m_line.toByteArray(), "UTF-8");
        // The line always ends with '\n', so it has at least one character and charAt(0) cannot
        // fail.
        boolean command = (s.charAt(0) == '!');

        // A Special command
        if(command && s.indexOf("!EM_ATTACH!") > -1)
        {
          setAttachment(s);
        }
        else if(command && s.indexOf("!EM_AUDITID!") > -1)
        {
          // The marker is 12 characters long, so offset 13 also skips one separator character. The
          // offsets in these handlers assume the marker starts the line.
          currentEmail.setAuditId(s.substring(13).trim());
        }
        else if(command && s.indexOf("!EM_CLICKATELL_API!") > -1)
        {
          currentEmail.setClickatellAPI(s.substring(20).trim());
        }
        else if(command && s.indexOf("!EM_ASP_API!") > -1)
        {
          currentEmail.setAspAPI(s.substring(13).trim());
        }
        else
          // Search for new message command "!EM_NEWMSG!"
        if(!newMessageFound)
        {
          if(command && s.indexOf("!EM_NEWMSG!") > -1)
          {
            newMessageFound = true;
            currentEmail = new DynamicSendItem();
          }
        }
        else  // Now we are reading the content of the message
          if(readingContent)
          {
            handleContentReading(s, command);
          }
          else  // Now we are reading the header of the message
          {
            handleHeaderReading(s, command);
          }
        m_line.reset();
      }
      catch(Exception ie)
      {
        m_line.reset();
        try
        {
          if(m_camplog != null)
            m_camplog.addException(BulkEmailUtils.exceptionString(ie));
          else ie.printStackTrace();
        }
        catch(Exception ignore) {}
      }
    }
  }

  /**
   * Handles reading/parsing properties that are in the header of the message.
   * These include things like !EM_TO!, !EM_SUBJECT! and other items.
   * @param  s            The line of output we read.
   * @param  command      True if this line of output is a command.
   * @exception  Exception  If parsing fails
   */
  private void handleHeaderReading(String s, boolean command)
      throws Exception
  {
    loc = -1;
    //Sanity checks for parsing headers
    if((loc = s.indexOf("!EM_TO!")) > -1)
    {
      currentEmail.setTo(s.substring(7).trim());
    }
    else if((loc = s.indexOf("!EM_SUBJECT!")) > -1)
    {
      currentEmail.setSubject(s.substring(12).trim());
    }
    else if((loc = s.indexOf("!EM_FROM!")) > -1)
    {
      currentEmail.setFrom(s.substring(9).trim());
    }
    else if((loc = s.indexOf("!EM_REPLYTO!")) > -1)
    {
      currentEmail.setReplyTo(s.substring(12).trim());
    }
    else if((loc = s.indexOf("!EM_CT!")) > -1)
    {
      //Now in content setup the properties for reading the content.
      if((s.substring(7).trim().indexOf("wap")) > -1)
      {
        readingHtmlContent = false;
        readingTextContent = false;
        readingAolContent = false;
        readingMobileContent = true;
      }
      else if((s.substring(7).trim().indexOf("html")) > -1)
      {
        readingHtmlContent = true;
        readingTextContent = false;
        readingAolContent = false;
        readingMobileContent = false;
      }
      else if((s.substring(7).trim().indexOf("plain")) > -1)
      {
        readingTextContent = true;
        readingHtmlContent = false;
        readingAolContent = false;
        readingMobileContent = false;
      }
      else if((s.substring(7).trim().indexOf("x-aol")) > -1)
      {
        readingTextContent = false;
        readingHtmlContent = false;
        readingAolContent = true;
        readingMobileContent = false;
      }
      readingContent = true;
    }
  }

  /**
   * Handles reading/parsing properties and lines of email content.
   * @param  s            The line of output we read.
   * @param  command      True if this line of output is a command.
   * @exception  Exception  If parsing fails
   */
  private void handleContentReading(String s, boolean command)
      throws Exception
  {
    if(s.indexOf("!EM_ABORT!") != -1)
      // Check For Dynamic Abort
    {
      currentEmail.setAborted(true);
    }

    // "true" forces duplicate prevention for this message, and any other value turns it off.
    // Either way, this overrides the server default in isPreventDuplicate.
    if(s.indexOf("!EM_PREVENT_DUPS!") != -1)
    {
      // The marker is 17 characters long, so offset 18 skips one separator character.
      String v = s.substring(18).trim();
      if(v.equalsIgnoreCase("true"))
        currentEmail.setDupMode(2);
      else
        currentEmail.setDupMode(1);
    }
    else if(s.indexOf("!EM_DUP!") != -1)
      // Check For duplicate
      {
        currentEmail.markAsDuplicate(true);
      }
    else if(s.indexOf("!EM_OPTOUT!") != -1)
      // Check For opted out
      {
        currentEmail.markAsOptOut(true);
      }
    else if(s.indexOf("!EM_ENCODING!") != -1)
      // Set Encoding
      {
        setEncoding(currentEmail, s);
      }
    else if(s.indexOf("!EM_CC!") != -1)
      // Set !EM_CC!, EM_BCC, and EM_SETHEADER impromptu
      {
        setCC(currentEmail, s);
      }
    else if(s.indexOf("!EM_BCC!") != -1)
      {
        setBcc(currentEmail, s);
      }
    else if(s.indexOf("!EM_SETHEADER!") != -1)
      {
        setHeader(currentEmail, s);
      }
    else if(s.indexOf("!EM_MAILFROM!") != -1)
      {
        setMailFrom(currentEmail, s);
      }
      // Set !EM_TO!, !EM_FROM!, !EM_SUBJECT!, !EM_REPLYTO! properties impromptu
    else if(s.indexOf("!EM_TO!") != -1)
    {
      currentEmail.setTo(s.substring(7).trim());
    }
    else if(s.indexOf("!EM_FROM!") != -1)
    {
      currentEmail.setFrom(s.substring(9).trim());
    }
    else if(s.indexOf("!EM_SUBJECT!") != -1)
    {
      currentEmail.setSubject(s.substring(12).trim());
    }
    else if(s.indexOf("!EM_REPLYTO!") != -1)
    {
      currentEmail.setReplyTo(s.substring(12).trim());
    }
    else if(s.indexOf("!EM_OMIT_HTML!") != -1)
    {
      currentEmail.setOmitHtml(true);
    }
    else if(s.indexOf("!EM_OMIT_TEXT!") != -1)
    {
      currentEmail.setOmitText(true);
    }
    else if(s.indexOf("!EM_OMIT_AOL!") != -1)
    {
      currentEmail.setOmitAol(true);
    }
    else
      //If a send command is found send the message
      //Else add line
    {
      // Only command lines, those starting with '!', can end or switch a part. Ordinary content
      // containing these markers is kept as text.
      if(command)
      {
        loc = s.indexOf("!EM_SEND!");
        loc2 = s.indexOf("!EM_CT!");
      }
      else
      {
        loc = -1;
        loc2 = -1;
      }
      if(loc > -1 || loc2 > -1)
      {
        //Store the accumulated content in the part that was being read.
        if(readingTextContent)
        {
          // The text is trimmed in both branches. The property only decides whether a leading
          // newline is prepended.
          if(Boolean.getBoolean("PreventTextTrim"))
            currentEmail.setTextContent(content.toString().trim());
          else
            currentEmail.setTextContent("\n" + content.toString().trim());
        }
        else if(readingHtmlContent)
          currentEmail.setHtmlContent(content.toString());
        else if(readingAolContent)
          currentEmail.setAolContent(content.toString());
        else if(readingMobileContent)
          currentEmail.setMobileContent(content.toString());

        if((loc > -1))
        {
          readingContent = false;
          readingHtmlContent = false;
          readingTextContent = false;
          readingAolContent = false;
          newMessageFound = false;

          try
          {
            long stime = System.currentTimeMillis();
            // A failed send is logged so the stream keeps reading the next message.
            send(currentEmail);
            long etime = System.currentTimeMillis();

            if(m_debug)
            {
              System.out.println("SEND DEBUG: Total send time is " + (etime - stime) + " milliseconds.");
            }
          }
          catch(Exception fe)
          {
            if(m_camplog != null)
              m_camplog.addException(BulkEmailUtils.exceptionString(fe));
          }
          // The buffer is cleared whether or not the send succeeded.
          content.delete(0, content.length());
        }
        else if(loc2 > -1)
        {
          // A second !EM_CT! starts another part. The text read so far has just been stored in the
          // previous part, so the buffer is cleared.
          content.delete(0, content.length());
          if((s.substring(7).trim().indexOf("wap")) > -1)
          {
            readingTextContent = false;
            readingHtmlContent = false;
            readingAolContent = false;
            readingMobileContent = true;
          }
          else if((s.substring(7).trim().indexOf("html")) > -1)
          {
            readingHtmlContent = true;
            readingTextContent = false;
            readingAolContent = false;
            readingMobileContent = false;
          }
          else if((s.substring(7).trim().indexOf("plain")) > -1)
          {
            readingTextContent = true;
            readingHtmlContent = false;
            readingAolContent = false;
            readingMobileContent = false;
          }
          else if((s.substring(7).trim().indexOf("x-aol")) > -1)
          {
            readingTextContent = false;
            readingHtmlContent = false;
            readingAolContent = true;
            readingMobileContent = false;
          }
        }
      }
      else
        //No send command yet accumulate content as we read
      {
        // Lines still carry their '\n', so content keeps its line breaks.
        content.append(s);
      }
    }
  }

  /**
   * Handles the !EM_ATTACH! command
   * @param  s            The property line being parsed.
   * @exception  Exception  If logging the failure fails
   */
  private void setAttachment(String s)
      throws Exception
  {
    //Cache the attachment for the job
    String url = s.substring(12);
    url = url.trim();
    // A leading quote of either kind drops the first and last characters. For example, 'a.pdf'
    // becomes a.pdf.
    if(url.indexOf("'") == 0 || url.indexOf("\"") == 0)
    {
      url = url.substring(1, url.length() - 1);
    }
    try
    {
      // Without a job, attachments are cached under the fixed key "client_jid".
      String key = (m_job == null) ? "client_jid" : m_job.getJID();
      currentEmail.addAttachment(key, url);
    }
    catch(Exception ae)
    {
      if(m_camplog != null)
        m_camplog.addException(BulkEmailUtils.exceptionString(ae));
      else
        ae.printStackTrace();
    }
  }

  /**
   * Handles the !EM_CC! command
   * @param  email  The bulk email object being prepared to send.
   * @param  s       The property line being parsed.
   */
  private void setCC(DynamicSendItem email, String s)
  {
    //Validate the addresses and if invalid notifiy the user
    Vector cc = null;
    try
    {
      cc = BulkEmailUtils.parseAddressList(s);
      email.setCc(cc);
    }
    catch(Exception e)
    {
      try
      {
        if(m_camplog != null)
          m_camplog.addException(BulkEmailUtils.exceptionString(e));
        else
          e.printStackTrace();
      }
      catch(Exception ignore)
      {
      }
    }
  }

  /**
   * Handles the !EM_ENCODING! command
   * @param  email  The bulk email object being prepared to send.
   * @param  s       The property line being parsed.
   */
  private void setEncoding(DynamicSendItem email, String s)
  {
    String enc = s.substring(14).trim();
    if(Boolean.getBoolean("sem.debug"))
    {
      System.out.println("NOTE: Parsed !EM_ENCODING! is \"" + enc + "\"");
    }
    email.setEncoding(enc);
  }

  /**
   * Handles the !EM_BCC! command
   * @param  email  The bulk email object being prepared to send.
   * @param  s       The property line being parsed.
   */
  private void setBcc(DynamicSendItem email, String s)
  {
    //Validate the addresses and if invalid notifiy the user
    Vector bcc = null;
    try
    {
      bcc = BulkEmailUtils.parseAddressList(s);
      email.setBcc(bcc);
    }
    catch(Exception e)
    {
      try
      {
        if(m_camplog != null)
          m_camplog.addException(BulkEmailUtils.exceptionString(e));
        else
          e.printStackTrace();
      }
      catch(Exception ignore)
      {
      }
    }
  }

  /**
   * Handles the !EM_MAILFROM! command
   * @param  email  The bulk email object being prepared to send.
   * @param  s       The property line being parsed.
   */
  private void setMailFrom(DynamicSendItem email, String s)
  {
    String stripped = s.substring(13);

    stripped = stripped.trim();
    //Strip surrounding quotation marks
    if(stripped.endsWith("\"") && stripped.charAt(0) == '"')
    {
      stripped = stripped.substring(1, stripped.length()-1);
    }
    email.setMailFrom(stripped);
  }

  /**
   * Handles the !EM_SETHEADER! command
   * @param  email  The bulk email object being prepared to send.
   * @param  s       The property line being parsed.
   */
  private void setHeader(DynamicSendItem email, String s)
  {
    String stripped = s.substring(14);

    stripped = stripped.trim();
    //The first two non-blank quoted parts are the header name and value
    String[] parts = stripped.split("\"");
    String name = "";
    String value = "";
    boolean nameSet = false;
    boolean valueSet = false;

    for(int i = 0; i < parts.length; i++)
    {
      if(!parts[i].trim().equals(""))
      {
        if(!nameSet)
        {
          name = parts[i].trim();
          nameSet = true;
        }
        else
        {
          if(nameSet && !valueSet)
          {
            value = parts[i].trim();
            valueSet = true;
          }
        }
      }
    }
    email.addHeader(name, value);
  }

  /**
   * Sends the message to the SMS API end-point.
   * @param  email   An initialized "email" representing the SMS details.
   * @exception  Exception  MalformedURLException, URLEncoding, IO, InvokeURL
   */
  protected void sendClickatell(DynamicSendItem email)
      throws Exception
  {
    Properties parms = new Properties();
    String v = "";
    try
    {
      //Convert the text content to properties: the first ':' on each line
      //becomes '=', the rest of the line is copied unchanged.
      ByteArrayOutputStream datum = new ByteArrayOutputStream();
      // Properties.load(InputStream) reads ISO-8859-1, so the text is written in that charset
      // before loading. Only the first ':' on a line becomes '='. For example, "to: 123" loads as
      // key "to" with value "123", and later colons on the line stay in the value.
      OutputStreamWriter w = new OutputStreamWriter(datum, "ISO-8859-1");
      PrintWriter out = new PrintWriter(w);
      boolean xlating = true;
      String text = email.getTextContent();
      for(int i = 0; i < text.length(); i++)
      {
        if(xlating && text.charAt(i) == ':')
        {
          out.write('=');
          xlating = false;
        }
        else
        {
          if(text.charAt(i) == '\n')
            xlating = true;
          out.write(text.charAt(i));
        }
      }
      out.close();
      w.close();
      ByteArrayInputStream in = new ByteArrayInputStream(datum.toByteArray());
      parms.load(in);

      //Now we have in our parms Properties object all the HTTP request properties.

      if(isPreventDuplicate(email) && isDuplicate(parms.getProperty("to")))
      {
        //Item Found As Duplicate
        m_camplog.addAuditError("duplicate", parms.getProperty("to"), email.getAuditId());
        return;
      }

      if(email.getAborted())
      {
        //email aborted in post processor
        m_camplog.addAuditError("dynamic abort", parms.getProperty("to"), email.getAuditId());
        return;
      }

      // Presend validation (mode 2) posts nothing and leaves no sent mark or audit.
      if(m_send_mode == 2)
        return;

      long stime = System.currentTimeMillis();
      // The address is marked as sent before the HTTP call so that it counts for duplicate checks.
      // If anything below throws, the catch removes the mark again.
      markSent(parms.getProperty("to"));
      long etime = System.currentTimeMillis();

      if(m_debug)
      {
        System.out.println("SEND DEBUG: Sent marking took " + (etime - stime) + " milliseconds.");
      }

      //Invoke the SMS API end-point
      if(m_send_mode != 3)
        v = BulkEmailUtils.postURL(email.getClickatellAPI(), parms);

      if(m_send_mode == 3)
        m_camplog.addAuditNote("send simulated", parms.getProperty("to"), email.getAuditId(), v, null);
      else
        m_camplog.addAuditNote("sent", parms.getProperty("to"), email.getAuditId(), v, null);

    }
    catch(Exception e)
    {
      removeMarkSent(parms.getProperty("to"));
      m_camplog.addException(BulkEmailUtils.exceptionString(e));
      m_camplog.addAuditError("failed", parms.getProperty("to"), v);
    }
  }

  /**
   * Sends the message to the ASP API end-point
   * @param  email   An initialized "email" representing the SMS details.
   * @exception  Exception  MalformedURLException, URLEncoding, IO, InvokeURL
   */
  protected void sendAsp(DynamicSendItem email)
      throws Exception
  {
    Properties parms = new Properties();
    String resp = "";

    //The property holding the recipient address
    String toVar = email.getTo();

    try
    {
      //Convert the text content to properties: the first ':' on each line
      //becomes '=', non-ASCII characters are written as unicode escapes.
      ByteArrayOutputStream datum = new ByteArrayOutputStream();
      OutputStreamWriter w = new OutputStreamWriter(datum, "ISO-8859-1");
      PrintWriter out = new PrintWriter(w);
      boolean xlating = true;
      String text = email.getTextContent();
      for(int i = 0; i < text.length(); i++)
      {
        if(xlating && text.charAt(i) == ':')
        {
          out.write('=');
          xlating = false;
        }
        else
        {
          if(text.charAt(i) == '\n')
            xlating = true;

          int ch = text.charAt(i);

          if(ch > 127)
          {
            String hex = Integer.toHexString(ch);
            if(hex.length() == 2)
              out.write("\\u00" + hex);
            else if(hex.length() == 3)
              out.write("\\u0" + hex);
            else
              out.write("\\u" + hex);
          }
          else
          {
            out.write(text.charAt(i));
          }
        }
      }
      out.close();
      w.close();
      if(m_debug)
        System.out.println("ESCAPED ASP PROPERTIES - " + new String(datum.toByteArray()));

      ByteArrayInputStream in = new ByteArrayInputStream(datum.toByteArray());
      parms.load(in);

      //Now we have in our parms Properties object all the HTTP request properties.

      if(isPreventDuplicate(email) && isDuplicate(parms.getProperty(toVar)))
      {
        m_camplog.addAuditError("duplicate", parms.getProperty(toVar), email.getAuditId());
        return;
      }

      if(email.getAborted())
      {
        //email aborted in post processor
        m_camplog.addAuditError("dynamic abort", parms.getProperty(toVar), email.getAuditId());
        return;
      }

      // Presend validation (mode 2) posts nothing and leaves no sent mark or audit.
      if(m_send_mode == 2)
        return;

      long stime = System.currentTimeMillis();
      markSent(parms.getProperty(toVar));
      long etime = System.currentTimeMillis();

      if(m_debug)
      {
        System.out.println("SEND DEBUG: Sent marking took " + (etime - stime) + " milliseconds.");
      }

      //Invoke the ASP end-point.
      String req = BulkEmailUtils.generateURL(email.getAspAPI(), email.getEncoding(), parms);
      // The request URL is built even in simulation so that the audit records what would have been
      // sent.
      if(m_send_mode != 3)
      {
        if(Boolean.getBoolean("UseASPPosts"))
        {
          resp = BulkEmailUtils.postThis(email.getAspAPI(), email.getEncoding(), parms);
        }
        else
          resp = BulkEmailUtils.postURL(req);
        if(m_camplog != null)
          m_camplog.addAuditNote("sent", parms.getProperty(toVar), email.getAuditId(), resp, req);
      }
      else
      {
        if(m_camplog != null)
          m_camplog.addAuditNote("send simulated", parms.getProperty(toVar), email.getAuditId(), resp, req);
      }
    }
    catch(Exception e)
    {
      removeMarkSent(parms.getProperty(toVar));
      if(m_camplog != null)
      {
        m_camplog.addException(BulkEmailUtils.exceptionString(e));
        m_camplog.addAuditError("failed", parms.getProperty(toVar), resp);
      }
    }
  }

  /**
   *  Sends the given message after multi-part building/marking as sent/etc.
   *
   * @param  email          The message to send
   * @exception  Exception  If the send fails
   */
  protected void send(DynamicSendItem email)
      throws Exception
  {
    // The charset is a field, so an !EM_ENCODING! on one message remains in effect for every later
    // message that does not set its own.
    if(email.getEncoding() != null)
    {
      m_charset = email.getEncoding();
    }
    if(!m_aol_supported)
    {
      email.setAolContent(null);
    }

    if(email.getOmitHtml())
    {
      email.setHtmlContent(null);
    }

    if(email.getOmitText())
    {
      email.setTextContent(null);
    }

    if(email.getOmitAol())
    {
      email.setAolContent(null);
    }

    //If clickatell integration then code this way
    if(email.getClickatellAPI() != null)
    {
      sendClickatell(email);
      return;
    }
    else if(email.getAspAPI() != null)   //Else if ASP integration code this way
    {
      sendAsp(email);
      return;
    }

    // Sanity Check -- Prevent Duplication
    if(isPreventDuplicate(email) && isDuplicate(email.getTo()))
    {
      //Item Found As Duplicate
      m_camplog.addAuditError("duplicate", email.getTo(), email.getAuditId());
      return;
    }

    if(email.getAborted())
    {
      //email aborted in post processor
      m_camplog.addAuditError("dynamic abort", email.getTo(), email.getAuditId());
      return;
    }

    boolean optout = false;
    long stime = System.currentTimeMillis();
    optout = isOptOut(email.getTo());
    if(!optout)
      optout = email.isOptOut();
    long etime = System.currentTimeMillis();

    if(m_debug)
    {
      System.out.println("SEND DEBUG: Optout check took " + (etime - stime) + " milliseconds.");
    }

    if(optout)
    {
      m_camplog.addAuditError("optout", email.getTo(), email.getAuditId());
      return;
    }
    else
    {
      if(m_send_mode != 2)
      {
        stime = System.currentTimeMillis();
        // Presend validation (mode 2) leaves no sent marker, so a later real send is not treated
        // as a duplicate.
        markSent(email.getTo());
        etime = System.currentTimeMillis();

        System.out.println("SEND DEBUG: Sent marking took " + (etime - stime) + " milliseconds.");


      }
    }

    // Add try catch for SendFailed Exception here. This will allow
    // for continued sending if part of the message failed.
    int trys = 0;
    // Round-robin over the sessions. Because count starts at 1, the first message with three
    // sessions uses session 1, then 2, then 0. count only advances for messages that get this far,
    // so duplicates, opt-outs, aborts and SMS/ASP items do not move the rotation.
    Session mailSession = (Session) m_mail_sessions.get(count % m_mail_sessions.size());
    count++;
    InternetAddress dest = null;
    // The loop makes m_retrys + 1 attempts (3 with the default of 2). The whole message is rebuilt
    // on every attempt, and a successful attempt leaves through the return at the end of the try.
    for(trys = 0; trys <= m_retrys; trys++)
    {
      try
      {
        BulkEmailUtils.checkEmailAddress(email.getTo());
        dest = new InternetAddress(email.getTo());
        InternetAddress from = new InternetAddress(email.getFrom());
        // Re-setting the display name with m_charset makes it encode in the message charset.
        from.setPersonal(from.getPersonal(), m_charset);
        InternetAddress replyto = null;
        SMTPMessage msg = new SMTPMessage(mailSession);
        msg.setFrom(from);

        msg.setRecipient(Message.RecipientType.TO, dest);

        //Construct the address list for CC addresses
        Vector ccs = email.getCc();
        InternetAddress[] ccAddresses = null;
        if(ccs != null && ccs.size() > 0)
        {
          ccAddresses = new InternetAddress[ccs.size()];
          for(int i = 0; i < ccs.size(); i++)
          {
            ccAddresses[i] = new InternetAddress((String) ccs.get(i));
          }
          msg.setRecipients(Message.RecipientType.CC, ccAddresses);
        }

        //Construct the address list for BCC addresses
        Vector bccs = email.getBcc();
        InternetAddress[] bccAddresses = null;
        if(bccs != null && bccs.size() > 0)
        {
          bccAddresses = new InternetAddress[bccs.size()];
          for(int i = 0; i < bccs.size(); i++)
          {
            bccAddresses[i] = new InternetAddress((String) bccs.get(i));
          }
          msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
        }

        msg.setSubject(email.getSubject(), m_charset);
        if(email.getReplyTo() != null && email.getReplyTo().trim().length() > 0)
        {
          replyto = new InternetAddress(email.getReplyTo());
          Address[] a = new Address[1];
          a[0] = replyto;
          replyto.setPersonal(replyto.getPersonal(), m_charset);
          msg.setReplyTo(a);
        }

        if(email.getMailFrom() != "")
          msg.setEnvelopeFrom(email.getMailFrom());

        // Headers from !EM_SETHEADER! are added after the standard ones. addHeader appends, so a
        // repeated name gives several header lines.
        Properties headers = email.getHeaders();
        Enumeration e = headers.keys();
        while(e.hasMoreElements())
        {
          String name = (String)(String) e.nextElement();
          msg.addHeader(name, headers.getProperty(name));
        }

        // In multipart/alternative, clients prefer the last part they can show (RFC 2046). The
        // parts are added as text, then HTML, then AOL. Empty or null parts are skipped.
        if(SendUtils.needMultiPartMessage(email))
        {
          //Support Multi-Part.
          MimeMultipart multi = new MimeMultipart();
          multi.setSubType("alternative");
          if(email.getTextContent() != null && !email.getTextContent().equals(""))
          {
            //Create the text part.
            MimeBodyPart plain = new MimeBodyPart();
            plain.setContent(email.getTextContent(), "text/plain; charset=" + m_charset);
            multi.addBodyPart(plain);
            if(m_transfer_encoding != null)
              plain.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
          }

          if(email.getHtmlContent() != null && !email.getHtmlContent().equals(""))
          {
            //Create the html part.
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(email.getHtmlContent(), "text/html; charset=" + m_charset);
            multi.addBodyPart(html);
            if(m_transfer_encoding != null)
              html.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
          }

          if(email.getAolContent() != null && !email.getAolContent().equals(""))
          {
            //Create the aol part.
            MimeBodyPart aol = new MimeBodyPart();
            aol.setContent(email.getAolContent(), "text/x-aol; charset=" + m_charset);
            multi.addBodyPart(aol);
            if(m_transfer_encoding != null)
              aol.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
          }

          //If the message has cached attachments add them in now
          //under a new multipart/mixed
          if(email.getAttachmentList() != null)
          {
            Vector alist = email.getAttachmentList();
            //Create a new MIME Body Part
            MimeMultipart newparent = new MimeMultipart("mixed");
            //Copy contents of current parent to MimeMultiPart for content/alt tags
            MimeBodyPart contentPartRoot = new MimeBodyPart();
            contentPartRoot.setContent(multi);
            newparent.addBodyPart(contentPartRoot);
            //Now handle each attachment
            for(int i = 0; i < alist.size(); i++)
            {
              CachedAttachment a = (CachedAttachment) alist.get(i);
              MimeBodyPart apart = new MimeBodyPart();
              DataHandler dh = a.getDataHandler();
              apart.setDataHandler(dh);
              //Preserve attachment name as it would appear on the filesystem
              apart.setFileName(dh.getName());
              newparent.addBodyPart(apart);
              multi = newparent;
            }
          }

          msg.setContent(multi);
        }
        else
        {
          // Use the preferred text order when sending emails
          if(email.getTextContent() != null && !email.getTextContent().equals(""))
          {
            msg.setContent(email.getTextContent(), "text/plain; charset=" + m_charset);
          }
          else if(email.getHtmlContent() != null && !email.getHtmlContent().equals(""))
          {
            msg.setContent(email.getHtmlContent(), "text/html; charset=" + m_charset);
          }
          else if(email.getAolContent() != null && !email.getAolContent().equals(""))
          {
            msg.setContent(email.getAolContent(), "text/x-aol; charset=" + m_charset);
          }
          if(m_transfer_encoding != null)
            msg.setHeader("Content-Transfer-Encoding", m_transfer_encoding);
        }

        // Simulation stands in for MTA time by waiting m_delay milliseconds on this object, which
        // requires holding its monitor. wait(0) blocks until notified, so the delay needs to be
        // positive here.
        if(m_send_mode == 3)
        {
          synchronized(this)
          {
            wait(m_delay);
          }
        }
        else
        if(m_send_mode == 2)
        {
          // Don't actually send the email. Just return now.
          return;
        }
        else
        {
          stime = System.currentTimeMillis();
          // Throttling is on by default. Whether it goes through the spool was decided once in the
          // constructor, from the first session.
          if(!m_throttled)
            Transport.send(msg);
          else
          {
            if(!m_spooling)
            {
              ThrottleTransport.send(msg);
            }
            else
            {
              SpoolTransportProxy.spoolMessage(msg);
            }
          }

          etime = System.currentTimeMillis();
          if(m_debug)
            System.out.println("SEND DEBUG: MTA time was " + (etime - stime) + " milliseconds.");
        }

        long pos = 0;
        stime = System.currentTimeMillis();
        if(m_send_mode == 3)
          pos = m_camplog.addAuditNote("send simulated", dest.getAddress(), email.getAuditId());
        else
          pos = m_camplog.addAuditNote("sent", dest.getAddress(), email.getAuditId());
        etime = System.currentTimeMillis();
        if(m_debug)
          System.out.println("SEND DEBUG: Audit update took " + (etime - stime) + " milliseconds.");

        // addAuditNote returning 1 marks the first audited message. Only that one is copied to the
        // notification list, and only when CCAdmin is set. The subject is rewritten after the real
        // recipient's copy has gone out.
        if(pos == 1 && m_cc_admin)
        {
          try
          {
          // Forward one proof copy to the notification list when CC Admin is enabled
          BulkEmailServerConfig c = SupervisorThread.getConfig();
          Vector forwardList = c.getNotificationList();

          if(forwardList != null && forwardList.size() > 0 && mailSession != null)
          {
            InternetAddress[] alist = new InternetAddress[forwardList.size()];
            for(int z = 0; z < forwardList.size(); z++)
            {
              String a = forwardList.get(z).toString();
              alist[z] = new InternetAddress(a);
            }

            //Update the message Subject to Reflect the Proof
            msg.setSubject(SendUtils.formatMessage("ProofSubject.txt", msg.getSubject()));
            // The proof goes straight through Transport with an explicit recipient list, so the
            // throttle and spool paths are not used and the message's own recipients are not
            // contacted again.
            Transport.send(msg, alist);
          }
          }
          catch(Exception pe)
          {
            try
            {
              m_camplog.addException(BulkEmailUtils.exceptionString(pe));
            }
            catch(Exception ignore) {}
          }
        }

        return;
      }
      catch(SendFailedException se)
      {
        // If we ran out of trys or the error is simply invalid address then we should abort the send.
        if(trys == m_retrys || se.getInvalidAddresses() != null)
        {
          removeMarkSent(dest.getAddress());
          m_camplog.addException(BulkEmailUtils.exceptionString(se));
          m_camplog.addError(SendUtils.formatMessage("Abort.txt", ((dest != null) ? dest.getAddress() : ""), Integer.toString(trys + 1)));
          m_camplog.addAuditError("failed", dest.getAddress(), email.getAuditId());
          return;
        }
      }
      catch(Exception e)
      {
        // Non-transport errors, including a malformed address, are retried like any other. They
        // are only reported and unmarked on the final attempt, where an AddressException is
        // audited as "invalid" and anything else as "abort".
        if(trys == m_retrys)
        {
          removeMarkSent((dest != null) ? dest.getAddress() : email.getTo());
          try{
          m_camplog.addError(SendUtils.formatMessage("Abort.txt", ((dest != null) ? dest.getAddress() : email.getTo()), Integer.toString(trys + 1)));
          if(e instanceof AddressException)
          {
            m_camplog.addAuditError("invalid", ((dest != null) ? dest.getAddress() : email.getTo()), email.getAuditId());
          }
          else
          {
            m_camplog.addAuditError("abort", ((dest != null) ? dest.getAddress() : email.getTo()), email.getAuditId());
          }
          }catch(Exception ignore){};
          String failure = null;
          if(email.getTo() == null || email.getTo().trim().length() == 0)
          {
            failure = SendUtils.formatMessage("BlankAddressException1.txt", m_job.getBroadcast().getTable(), m_job.getBroadcast().getAddrVar());
          }
          else
          {
            failure = SendUtils.formatMessage("FailureException.txt", email.getTo(), e.getLocalizedMessage());
          }
          Exception myException = new Exception(failure);

          // Gather our error into a nice exception trace
          myException.fillInStackTrace();
          m_camplog.addException(BulkEmailUtils.exceptionString(myException));
        }
      }
    }
  }

  /**
   *  Gets the count of the number of emails processed by this OutputStream
   *
   * @return    The count value
   */
  public int getCount()
  {
    return count;
  }

  /**
   * Adds an entry to the opt out table as a marking mechanism.
   */
  private void markSent(String address)
  {
    try
    {
      if(m_camplog != null)
      {
        // %27 is the percent-encoded single quote. This filter must stay identical in markSent,
        // isDuplicate and removeMarkSent so that all three address the same audit rows.
        String where = " broadcast=%27" + m_job.getBroadcast().getMoniker() + "%27 and (status=%27sent%27 or status=%27send simulated%27)";

        InternalOptOutFilter.addOptOutEntry(m_job.getJID(), "Address", m_camplog.getAuditTable(), where, address);
      }
    }
    catch(Exception e)
    {
      if(m_debug)
      {
        System.out.println("Exception occured while marking address " + address + " as sent.");
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true if email should prevent duplication
   */
  private boolean isPreventDuplicate(DynamicSendItem item)
  {
    boolean prevent = false;

    if(SupervisorThread.getConfig() != null)
    {
      // A per-message dup mode of 1 turns prevention off and 2 turns it on. Any other value falls
      // back to the server setting. Without a server config, duplicates are never prevented.
      if(1 == item.getDupMode())
      {
        prevent = false;
      }
      else if(2 == item.getDupMode())
      {
        prevent = true;
      }
      else if(SupervisorThread.getConfig().getDuplicationElimination())
      {
        prevent = true;
      }
    }
    return prevent;
  }

  /**
   * Returns true if the address was already marked as sent for this broadcast.
   */
  private boolean isDuplicate(String address)
  {
    boolean duplicate = false;

    try
    {
      if(m_camplog != null && SupervisorThread.getConfig() != null)
      {
        BulkEmailServerConfig config = SupervisorThread.getConfig();
        String where = " broadcast=%27" + m_job.getBroadcast().getMoniker() + "%27 and (status=%27sent%27 or status=%27send simulated%27)";

        duplicate = InternalOptOutFilter.containsAddress(m_job.getJID(), address, "Address", m_camplog.getAuditTable(), config.getAuditDriver(), config.getAuditUri(), config.getAuditUser(), config.getAuditPassword(), where);
      }
    }
    catch(Exception e)
    {}

    return duplicate;
  }

  /**
   * Removes the sent marking entry from the opt out table.
   */
  private void removeMarkSent(String address)
  {
    try
    {
      if(m_camplog != null)
      {
        String where = " broadcast=%27" + m_job.getBroadcast().getMoniker() + "%27 and (status=%27sent%27 or status=%27send simulated%27)";

        InternalOptOutFilter.removeOptOutEntry(m_job.getJID(), "Address", m_camplog.getAuditTable(), where, address);
      }
    }
    catch(Exception e)
    {
      if(m_debug)
      {
        System.out.println("Exception occured while removing address " + address + " as sent.");
        e.printStackTrace();
      }
    }
  }

  /**
   * Checks if the email address passed in is on the optout list.
   *
   * @return true if the email is on the list.
   */
  private boolean isOptOut(String address)
  {
    try
    {
      //Shortcut methods if no optout.
      if(!m_job.processingOptOuts())
      {
        return false;
      }
      if(m_job.getOptOutProvider() == null)
      {
        return false;
      }
      BulkEmailDataProvider p = m_job.getOptOutProvider();
      return InternalOptOutFilter.containsAddress(m_job.getJID(), address, "Address", m_job.getOptOutTable(), p.getDriver(), p.getURI(), p.getUserID(), p.getPassword(), null);
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // flag to allow throttling.
  private boolean m_throttled = true;

  /**
   * Set the throttled flag.
   */
  public void setThrotttled(boolean throttled)
  {
    m_throttled = throttled;
  }
}  // End Of CLASS
