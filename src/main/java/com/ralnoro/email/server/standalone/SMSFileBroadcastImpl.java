package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;

/**
 * 
 * @see com.ralnoro.email.rmi.BulkEmailSMSBroadcast
 */
public class SMSFileBroadcastImpl extends DynamicFileBroadcastImpl implements BulkEmailSMSBroadcast {

    public SMSFileBroadcastImpl(String moniker, String path, BulkEmailBroadcastGroup g) {
		
    	super(moniker,path,g);
    	m_type = BulkEmailConstants.SMS;
		
	}
    
    public SMSFileBroadcastImpl() {

    	m_type = BulkEmailConstants.SMS;
    	
    }

	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns the empty string - SMS broadcasts do not do HTML.
	 */
	public String getHtmlPart() {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getHtmlContent() throws Exception {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getHtmlEncoding() {
		return "";
	}
	/**
	 * Returns null.
	 */
	public BulkEmailServerRemoteStream getHtmlStream() {
		return null;
	}
	/**
	 * Returns the empty string. SMS broadcasts do not do AOL source.
	 */
	public String getAolPart() {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getAolContent() throws Exception {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getHtmlSourceEncoding() {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getHtmlSource() {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getAolSource() {
		return "";
	}
	/**
	 * Returns the empty string.
	 */
	public String getAolSourceEncoding() {
		return "";
	}
	
	/**
	 * Returns the empty string.
	 */
	public String getAolEncoding() {
		return "";
	}
	/**
	 * Convenience method for getAddrVar.
	 */
    public String getPhoneNumberVariable() {
    	return getAddrVar();
    }
    
    /**
     * Sets the phone number variable.
     */
    public void setPhoneNumberVariable(String in ) {
    	setAddrVar(in);
    }
    
    private String m_sms_gateway = "";

	public String getSMSGateway() {
		return m_sms_gateway;
	}

	public void setSMSGateway(String in) {
		m_sms_gateway = in;
	}



}
