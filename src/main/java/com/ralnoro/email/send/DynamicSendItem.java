package com.ralnoro.email.send;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Represents the contents and metadata of an email message that
 * should be sent.
 */
public class DynamicSendItem
{
   public Vector m_attachments = null;
   public String m_textContent = "";
   public String m_htmlContent = "";
   public String m_mobileContent = "";
   public String m_aolContent = "";
   public String m_replyTo = "";
   /**
    * To, From and Subject start as null, while the other string fields start as "".
    */
   public String m_to;
   public String m_from;
   public String m_mailFrom = "";

   //CC's and BCC's should be vectors of email addresses
   public Vector m_cc = null;
   public Vector m_bcc = null;
   public String m_subject;
   public String m_audit_id = "";
   public String m_clickatell_api = null;
   private String aspApi = null;
   
   /**
    * Indicates if the provider receiving this email item
    * supports batching.
    */
   private boolean batchingSupported;
   
   /**
    * Dictates the maximum allowable batch size. Only used when
    * batching is supported.
    */
   private int batchSize;
   
   /**
    * Selects the authentication method to be used when sending out 
    * the email. 
    */
   private int authenticationMethod;

   public String m_encoding = null;

   /**
    * Headers are name-value pairs.
    */
   public Properties m_headers = new Properties();

   /**
    * Set the <code>To:</code> addresses.
    * In case of multiple recipients, <code>to</code> contains the
    * comma-separated list of email addresses.
    */
   public void setTo(String to)
   {
      m_to = to;
   }

   /**
    * Set the <code>CC:</code> addresses.
    */
   public void setCc(Vector cc)
   {
      m_cc = cc;
   }

   /**
    * Set the <code>BCC:</code> addresses.
    */
   public void setBcc(Vector bcc)
   {
      m_bcc = bcc;
   }
   
   /**
    * Set the <code>From:</code> address.
    */
   public void setFrom(String from)
   {
      if(m_double_decode)
         from = SendUtils.resolveEntities(from);
      m_from = from;
   }

   /**
    * Set the subject line.
    */
   public void setSubject(String subject)
   {
      if(m_double_decode)
         subject = SendUtils.resolveEntities(subject);
      m_subject = subject;
   }

   /**
    * Returns the <code>To:</code> addresses.
    */
   public String getTo()
   {
      return m_to;
   }

   /**
    * Returns the <code>From:</code> address.
    */
   public String getFrom()
   {
      return m_from;
   }

   /**
    * Returns the <code>CC:</code> addresses.
    */
   public Vector getCc()
   {
      return m_cc;
   }

   /**
    * Returns the BCC addresses (Vector).
    */
   public Vector getBcc()
   {
      return m_bcc;
   }

   /**
    * Returns the clickatell email-to-text-message service API.
    * @return String representing the API.
    */
   public String getClickatellAPI()
   {
      return m_clickatell_api;
   }


   /**
    * Returns the ASPmail email-to-text-message service API.
    * @return String representing the API.
    */
   public String getAspAPI()
   {
      return aspApi;
   }

   /**
    * Returns the subject line.
    */
   public String getSubject()
   {
       return m_subject;
   }

   /**
    * Read once per instance at construction: true only if the system property DoubleTextDecode
    * equals "true", ignoring case. Changing the property later does not affect existing items.
    */
   public boolean m_double_decode =
      Boolean.getBoolean("DoubleTextDecode");
   /**
    * Sets the text/plain content of the message.
    * @param textContent String representing the text to be sent.
    * @return always true
    */
   public boolean setTextContent(String textContent)
   {
      // even the null text part should be accepted 
      if(textContent != null && textContent.trim().length() != 0)
      { 
         if(m_double_decode)
            textContent = SendUtils.resolveEntities(textContent);
         m_textContent = textContent;
      }
      else
         m_textContent = "";
      return true;
   }

   /**
    * Sets the HTML content of the message.
    * @param htmlContent A String representing the contents of the
    *   HTML portion of the message.
    */
   public void setHtmlContent(String htmlContent)
   {
      // Unlike setTextContent, null and blank values are stored as given here and in the mobile
      // and AOL setters.
      m_htmlContent = htmlContent;
   }

   /**
    * Sets the mobile specific content of the message.
    * @param mobileContent A string representing the content of the
    *   mobile specific portion of the message.
    */
   public void setMobileContent(String mobileContent)
   {
      m_mobileContent = mobileContent;
   }

   /**
    * Sets the Aol (Americal Online) content of the message.
    * @param aolContent A String representing the contents of the
    *   Aol (Americal Online) portion of the message.
    */
   public void setAolContent(String aolContent)
   {
      m_aolContent = aolContent;
   }

   /**
    * Sets the <code>ReplyTo</code> address.
    * @param replyTo A String representing a ReplyTo: header for this
    *       message.
    * @returns void
    */
   public void setReplyTo(String replyTo)
   {
      if(m_double_decode)
         replyTo = SendUtils.resolveEntities(replyTo);
      m_replyTo = replyTo;
   }

   /**
    * Adds a custom header into the outgoing mail.
    * @param name String representing the header name.
    * @param value String representing the header value.
    * @returns void
    */
   public void addHeader(String name, String value)
   {
      // A header with the same name replaces the earlier value. Properties rejects a null name or
      // value with a NullPointerException.
      m_headers.setProperty(name, value);
   }

   /**
    * Returns headers, inserted into the outgoing mail message.
    * @returns Properties All headers for this DynamicSendItem.
    */
   public Properties getHeaders()
   {
      // This is the live header table, so changes made by the caller affect this item.
      return m_headers;
   }

   /**
    * Sets the Mail From: (return path) to be used when sending the
    * messages.
    * @param mailFrom String representing the MAIL FROM: used when
    *   establishing an SMTP connection.
    */
   public void setMailFrom(String mailFrom)
   {
      this.m_mailFrom = mailFrom;
   }

   /**
    * Gets the mail from used when sending email.
    * @returns String representing the MAIL FROM: to be used when
    *   establishing an SMTP connection.
    */
   public String getMailFrom()
   {
      return m_mailFrom;
   }

   /**
    * Returns the text/plain version of the email.
    */
   public String getTextContent()
   {
      return m_textContent;
   }

   /**
    * Returns the text/html version of the email.
    */
   public String getHtmlContent()
   {
      return m_htmlContent;
   }

   /**
    * Returns the text/mobile version of the email.
    */
   public String getMobileContent()
   {
      return m_mobileContent;
   }

   /**
    * Returns the Aol version of the email.
    */
   public String getAolContent()
   {
      return m_aolContent;
   }

   /**
    * Returns the <code>Reply-To</code> address.
    */
   public String getReplyTo()
   {
      return m_replyTo;
   }
   
   public boolean m_is_dup=false;
   public boolean m_aborted=false;

   public void setAborted(boolean aborted)
   {
	   m_aborted = aborted;
   }
   
   public boolean getAborted()
   {
	   return m_aborted;
   }

   public void markAsDuplicate(boolean dup)
   {
      m_is_dup = dup;
   }
   
   public boolean isDup()
   {
      return m_is_dup;
   }

   private boolean m_is_optout = false;

   public void markAsOptOut(boolean out)
   {
     m_is_optout = out;
   }

   public boolean isOptOut()
   {
     return m_is_optout;
   }

   /**
    * Returns a vector of <code>CachedAttachment</code> objects representing
    * the attachments for this DyamicSendItem. The returned object
    * is a real reference to an internal data structure.
    */
   public Vector getAttachmentList()
   {
	   // The system property is read on every call, so setting DisableAttachments to "true" hides
	   // attachments that were already added. The list is also null until the first addAttachment
	   // call, so callers must handle null either way.
	   if(Boolean.getBoolean("DisableAttachments"))
		   return null;
		   
      return m_attachments;
   }

   /**
    * Adds a reference to a <code>CachedAttachment</code> object to
    * this DynamicSendItem.
    * @param key String passed to the AttachmentManager together with the URL.
    * @param url String representing the URL of the attachment to be
    *      added.
    * @see AttachmentManager
    */
   public void addAttachment(String key, String url)
       throws Exception
   {
      try
      {
         // prefix local file paths with the file: scheme

         url = normalizeURL(url);
         // lazy initialize

         if (m_attachments == null) {
        	 m_attachments = new Vector();
         }

         // skip duplicate attachments

         for (int i = 0; i < m_attachments.size(); i++) {
           CachedAttachment a = (CachedAttachment) m_attachments.get(i);
           // Stored attachments are assumed to return a non-null URL here.
           if (a.getURL().equals(url)) {
             return;
           }
         }

         CachedAttachment na = AttachmentManager.getAttachment(key, url);
         m_attachments.add(na);
      }
      catch (Exception e)
      {
         throw e;
      }
  }

  /**
   * Adds a file: prefix to the URL if it names an existing local file.
   */
  private String normalizeURL(String url) throws Exception
  {
      File temp = new File(url);
      if(temp.exists())
         return "file:///" + temp.getAbsolutePath();
      return url;
  }

  /**
   * Gets the ID of the batch item that this instance of 
   * <code>DynamicSendItem</code> belongs to.
   * @returns String representing the email's audit ID, correlating
   *      emails with their metadata.
   */
  public String getAuditId()
  {
       return m_audit_id;
  }

  /**   
   * Sets the ID of the batch item that this instance of
   * <code>DynamicSendItem</code> belongs to.
   * @param id String representing the email's audit ID, correlating
   *      emails with their metadata.
   * @returns void
   */
  public void setAuditId(String id)
  {
      // A null id leaves the previous audit id unchanged.
      if(id != null)
      {
         // strip the &nbsp;

         m_audit_id = id.replaceAll("&nbsp;","");
      }
      else { id = ""; }
  }

  /**
   * Sets the clickatell http interface API.
   * @returns void
   * @param api String representing the text-message API.
   */
  public void setClickatellAPI(String api)
  {
      m_clickatell_api = api;
  }

  /**
   * Sets the ASPmail http interface API.
   * @returns void
   * @param api String representing the text-message API.
   */
  public void setAspAPI(String api)
  {
      aspApi = api;
  }

  private boolean m_omit_html = false;
  public boolean getOmitHtml() { return m_omit_html; };
  public void setOmitHtml(boolean v) { m_omit_html = v; };

  private boolean m_omit_text = false;
  public boolean getOmitText() { return m_omit_text; };
  public void setOmitText(boolean v) { m_omit_text = v; };

  private boolean m_omit_aol = false;


  /**
   * Indicates this message my be sent successfully multiple times,
   * although a duplicate message is always undesired.
   */
  final static int ALLOW_DUPS = 1;

  /**
   * Indicates that this message should not be delivered more than once,
   * duplicates must be prevented strictly.
   */
  final static int PREVENT_DUPS = 2;

  /**
   * Indicates that the strictness should be enforced along the lines of
   * the global (configured) duplicate policy.
   */
  final static int GLOBAL_DUP_POLICY = 0;

  public boolean getOmitAol() { return m_omit_aol; };
  public void setOmitAol(boolean v) { m_omit_aol = v; };

  public String getEncoding() { return m_encoding; }
  public void setEncoding(String v) { this.m_encoding = v; }

  /**
   * Indicates the duplicate strictness for this specific item.
   */
   int m_dup_mode=GLOBAL_DUP_POLICY;

   /**
    * Sets the duplicate mode.
    */
   public void setDupMode(int mode)
   {
      m_dup_mode=mode;
   }

   /**
    * Gets the duplicate mode.
    */
   public int getDupMode()
   {
      return m_dup_mode;
   }

   public boolean isBatchingSupported() {
      return batchingSupported;
   }

   public void setBatchingSupported(boolean batchingSupported) {
      this.batchingSupported = batchingSupported;
   }

   /**
    * Defaults to 0 and is only read when batching is supported.
    */
   public int getBatchSize() {
      return batchSize;
   }

   public void setBatchSize(int batchSize) {
      this.batchSize = batchSize;
   }

   public int getAuthenticationMethod() {
      return authenticationMethod;
   }

   public void setAuthenticationMethod(int authenticationMethod) {
      this.authenticationMethod = authenticationMethod;
   }

}
