/*
 * Adds a mobile channel to a dynamic file broadcast: a mobile part, source, their encodings, a
 * remote stream and a list of tracked mobile links, all stored and returned as plain fields. Each
 * constructor runs the superclass constructor first and then sets the inherited type to
 * MULTICHANNEL, so that is the type once construction ends.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.MultiChannelBroadcast;

import java.util.Vector;

public class MultiChannelFileImpl extends DynamicFileBroadcastImpl implements MultiChannelBroadcast{

    private static final long serialVersionUID = 1L;

    private String m_mobile_encoding = "UTF-8";
    private String m_mobile_part = "";
    private String m_mobile_src = "";
    private String m_mobile_src_encoding = "UTF-8";
    
    private BulkEmailServerRemoteStream m_mobile_stream = null;
    
    /**
     * Starts as an empty Vector rather than null, so getTrackedMobileLinks returns a list until
     * setTrackedMobileLinks replaces it, possibly with null.
     */
    private Vector m_mobile_links = new Vector();
    
	public MultiChannelFileImpl(String moniker, String path, BulkEmailBroadcastGroup g) {
		super(moniker, path, g);
		m_type = BulkEmailConstants.MULTICHANNEL;
	}
	
	public MultiChannelFileImpl() {
		m_type = BulkEmailConstants.MULTICHANNEL;
	}

	public String getMobileEncoding() {
		return m_mobile_encoding;
	}

	public String getMobilePart() {
		return m_mobile_part;
	}

	public String getMobileSource() {
		return m_mobile_src;
	}

	public String getMobileSourceEncoding() {
		return m_mobile_src_encoding;
	}

	public BulkEmailServerRemoteStream getMobileStream() {
		return m_mobile_stream;
	}

	public Vector getTrackedMobileLinks() {
		return m_mobile_links;
	}

	/**
	 * The mobile setters store whatever they are given, including null.
	 */
	public void setMobileEncoding(String encoding) {
		m_mobile_encoding = encoding;		
	}

	public void setMobilePart(String text) {
		m_mobile_part = text;				
	}

	public void setMobileSource(String url) {
		m_mobile_src = url;		
	}

	public void setMobileSourceEncoding(String encoding) {
		m_mobile_src_encoding = encoding;		
	}

	public void setMobileStream(BulkEmailServerRemoteStream s) {
		m_mobile_stream = s;
	}

	public void setTrackedMobileLinks(Vector v) {
		m_mobile_links = v;
	}
}
