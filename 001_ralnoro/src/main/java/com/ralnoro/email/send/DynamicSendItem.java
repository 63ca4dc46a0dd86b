package com.ralnoro.email.send;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents the content part of an email.
 * Create an empty instance, then add recipient email addresses and content.
 * Use setOmit methods to supress formats or attachments on a per recipient basis.
 */
   
public class DynamicSendItem {

	/**
	 * Holds attachments
	 */
	public java.util.Vector m_attachments = null;

	/**
	 * Holds text Content
	 */
	public String m_textContent = "";

	/**
	 * Holds html Content
	 */
	public String m_htmlContent = "";

	/**
	 * Holds mobile Content
	 */
	public String m_mobileContent = "";

	/**
	 * Holds aol Content
	 */
	public String m_aolContent = "";

	/**
	 * Holds replyto
	 */
	public String m_replyTo = "";

	/**
	 * Holds to
	 */
	public String m_to;

	/**
	 * Holds from
	 */
	public String m_from;
	/**
	 * Holds mailFrom
	 */
	public String  m_mailFrom = "";

	public Vector m_cc = null;

	public Vector m_bcc = null;
		
	/**
	 * Holds Subject
	 */
	public String m_subject;

	public String m_audit_id = "";

	public String m_clickatell_api = null;
	
	public String m_asp_api = null;

	public String m_encoding = null;

	/**
	 * Holds Headers
	 */
	public Properties m_headers = new Properties();

	/**
	 * Sets Recipient `to` email address
	 * @param  _to type <code>String</code>
	 */
	public void setTo(String _to){
		m_to = _to;
	}

	public void setCc(Vector cc){
		m_cc = cc;		
	}

	public void setBcc(Vector bcc){
		m_bcc = bcc;
	}


	/**
	 * Sets sender email address
	 * @param  _from type <code>String</code>
	 */
	public void setFrom(String _from){
		if (m_double_decode)
			_from = SendUtils.resolveEntities(_from);

		m_from = _from;
	}

	/**
	 * Sets email subject
	 * @param  _subject type <code>String</code>
	 */
	public void setSubject(String _subject){
		if (m_double_decode)
			_subject = SendUtils.resolveEntities(_subject);

		m_subject = _subject;
	}

	/**
	 * Gets email to
	 */
	public String getTo(){
		return m_to;
	}

	/**
	 * Gets email from
	 */
	public String getFrom(){
		return m_from;
	}

	public Vector getCc(){
		return m_cc;
	}

	public Vector getBcc(){
		return m_bcc;
	}

	/**
	 * Gets email Clickatell API
	 */
	public String getClickatellAPI(){
		return m_clickatell_api;
	}

	/**
	 * Gets email ASP API
	 */
	public String getAspAPI(){
		return m_asp_api;
	}


	/**
	 * Gets email subject
	 */
	public String getSubject(){
		return m_subject;
	}

	public boolean m_double_decode = Boolean.getBoolean("DoubleTextDecode");	
	
	/**Sets Text part of the mail<br>
	 * Generally no tags are allowed in this content, <br>
	 * HTML will be resolved as text and tags will be visible
	 * @param _textContent
	 */
	public boolean setTextContent(String _textContent){
		if (_textContent  == null || _textContent.trim().length() == 0){
			m_textContent = "";
			return true;
		}

		if (m_double_decode)
			_textContent = SendUtils.resolveEntities(_textContent);
		
		m_textContent =  _textContent;
		return true;
	}


	/**Sets HTML part of the mail
	 * @param htmlContent
	 */
	public void setHtmlContent(String htmlContent){
		m_htmlContent = htmlContent;
	}

	/**Sets Mobile part of the mail
	 * @param mobileContent
	 */
	public void setMobileContent(String mobileContent){
		m_mobileContent =  mobileContent;
	}

	/**Sets AOL part of the mail
	 * @param aolContent
	 */
	public void setAolContent(String aolContent){
		m_aolContent = aolContent;
	}

	/**Sets Reply To in mail Headers
	 * @param replyTo
	 */
	public void setReplyTo(String replyTo){
		if (m_double_decode)
			replyTo = SendUtils.resolveEntities(replyTo);	
		m_replyTo = replyTo;
	}

	/**
	 * Use with care, add a custom header name/value pair and value to the mail headers
	 * @param name
	 * @param value
	 */
	public void addHeader(String name, String value){
		m_headers.setProperty(name, value);
	}

	/**
	 * Use with care, gets the custom mail headers.
	 */
	public java.util.Properties getHeaders(){
		return m_headers;
	}

	/**
	 * Set The Mail From address
	 * @param mailFrom
	 */
	public void setMailFrom(String mailFrom){
		m_mailFrom = mailFrom;
	}

	/**
	 * Get The Mail From address
	 */
	public String getMailFrom(){
		return m_mailFrom;
	}

	/**Gets text part of the mail
	 *@return String Email text  content
	 */
	public String getTextContent(){
		return m_textContent;
	}

	/**Gets html part of the mail
	 *@return String Email HTML content
	 */
	public String getHtmlContent(){
		return m_htmlContent;
	}

	/**
	 * Gets mobile part of the mail
	 *
	 */
	public String getMobileContent(){
		return m_mobileContent;
	}

	/**
	 * Gets AOL part of the mail
	 *
	 */
	public String getAolContent(){
		return m_aolContent;
	}

	/**Gets Reply To in mail Headers
	 *@return  String Email Reply To
	 */
	public String getReplyTo(){
		return m_replyTo;
	}

	/**
	 * Marked internally as a duplicate or as aborted
	 */
	public boolean m_is_dup = false;
	public boolean m_aborted = false;

	public void setAborted(boolean b){
		m_aborted = b;
	}

	public boolean getAborted(){
		return m_aborted;
	}

	public void markAsDuplicate(boolean b){
		m_is_dup = b;
	}

	public boolean isDup(){
		return m_is_dup;
	}

	private boolean m_is_optout = false;

	/**
	 * Marked internally as an optout
	 */
	public void markAsOptOut(boolean b){
		m_is_optout = b;
	}

	/**
	 * Determine if this item was opted out based on some criteria
	 */
	public boolean isOptOut(){
		return m_is_optout;
	}
/* attachement routines */
	/**
	 * Returns the attachments, or null when attachments are disabled
	 */
	public Vector getAttachmentList(){
		if (Boolean.getBoolean("DisableAttachments"))
			return null;

		return m_attachments;
	}

	/**
	 * Add attachments prior to send. An attachment with the same URL is only added once.
	 *
	 * @param key the attachment key
	 * @param url the attachment URL; a path to an existing local file is turned into a file:/// URL
	 *
	 */
	public void addAttachment(String key,String url) throws Exception{
		try{
			url = normalizeURL(url);

			if (m_attachments == null)
				m_attachments = new Vector();

			for(int i=0;i<m_attachments.size();i++){
				CachedAttachment a = (CachedAttachment)m_attachments.get(i);
				if (a.getURL().equals(url))
					return;
			}
			CachedAttachment na = com.ralnoro.email.send.AttachmentManager.getAttachment(key,url);
			m_attachments.add(na);
		} catch (Exception e){
			throw e;
		}

	}

	private String normalizeURL(String url) throws Exception{
		File temp = new File(url);
		if (temp.exists())
			return "file:///"+temp.getAbsolutePath();
		return url;
	}

	public String getAuditId() {
		return m_audit_id;
	}

	public void setAuditId(String id) {
		if (id != null)
			m_audit_id = id.replaceAll("&nbsp;","");
		else
			m_audit_id = "";
	}

	public void setClickatellAPI(String api) {
		m_clickatell_api = api;
	}

	public void setAspAPI(String api) {
		m_asp_api = api;
	}

	private boolean m_omit_html = false;

	public boolean getOmitHtml() {
		return m_omit_html;
	}

	public void setOmitHtml(boolean v) {
		m_omit_html = v;
	}	

	private boolean m_omit_text = false;

	public boolean getOmitText() {
		return m_omit_text;
	}

	public void setOmitText(boolean v) {
		m_omit_text = v;
	}	

	private boolean m_omit_aol = false;

	public boolean getOmitAol() {
		return m_omit_aol;
	}

	public void setOmitAol(boolean v) {
		m_omit_aol = v;
	}

	public String getEncoding() {
		return m_encoding;
	}

	public void setEncoding(String v) {
		m_encoding = v;
	}	
	static final int ALLOW_DUPS = 1;
	static final int PREVENT_DUPS = 2;
	static final int GLOBAL_DUP_POLICY = 0;
   int m_dup_mode = GLOBAL_DUP_POLICY;

   public void setDupMode(int mode) {
      m_dup_mode = mode;
   }

   public int getDupMode() {
      return m_dup_mode;
   }
}
