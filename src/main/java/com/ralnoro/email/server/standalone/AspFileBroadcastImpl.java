/*
 * Holds the settings of an ASP-type dynamic broadcast on top of the file-backed dynamic broadcast
 * it extends: an endpoint url, a type name, separate maps of ordinary and admin parameters,
 * batching settings, an authentication method code, and a WAP url with an on/off flag. Both
 * constructors tag the instance with the ASP type code in the inherited m_type field. Every other
 * member is a plain accessor that stores or returns a value without checks.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.util.Properties;

public class AspFileBroadcastImpl extends DynamicFileBroadcastImpl implements
		AspBroadcast {
	private static final long serialVersionUID = 1L;

	private String url = "", aspTypeName = "";

	/**
	 * addAdminParm writes into this map, and getAdminParms returns this same object rather than a
	 * copy, so callers that change the returned map change this broadcast's settings; getParms and
	 * addParm share parms the same way.
	 */
	private Properties adminParms = new Properties();
	
	private Properties parms = new Properties();

	/**
	 * These three start as false, 0 and 0 until their setters run, and nothing checks that a batch
	 * size is positive.
	 */
	private boolean batchingSupported;

	private int batchSize;

	private int authenticationMethod;
	
	private String wap_url="http://www.google.com/m?q=sas";
	
	private boolean wappy=false;

	public AspFileBroadcastImpl(String broadcastMoniker, String broadcastPath,
			BulkEmailBroadcastGroup parentGroup) {
		super(broadcastMoniker, broadcastPath, parentGroup);
		// This is assigned after super returns, so the ASP code is the value m_type holds once
		// construction ends.
		m_type = BulkEmailConstants.ASP;
	}

	public AspFileBroadcastImpl() {
		// The implicit super() runs first, so the ASP tag here likewise comes last.
		m_type = BulkEmailConstants.ASP;
	}

	public void setUrl(String newurl) {
		this.url = newurl;

	}

	public String getUrl() {
		return url;
	}

	public Properties getParms() {
		return parms;
	}

	public Properties getAdminParms() {
		return adminParms;
	}


	public void addParm(String key, String value) {
		this.parms.put(key, value);
	}

	public void addAdminParm(String key, String value) {
		this.adminParms.put(key, value);
	}

	public String getAspTypeName() {
		return this.aspTypeName;
	}

	public void setBatchingSupported(boolean batchingSupported) {
		this.batchingSupported = batchingSupported;
	}

	public void setAspTypeName(String newName) {
		this.aspTypeName = newName;
	}

	public String getWapUrl() {
		return wap_url;
	}
	public void setWapUrl(String wap_url) {
		this.wap_url = wap_url;
	}

	public boolean isWapDriver() {
		return wappy;
	}

	public void setIsWapDriver(boolean wappy) {
		this.wappy = wappy;
	}
	public int getAuthenticationMethod() {
		return authenticationMethod;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public boolean isBatchingSupported() {
		return batchingSupported;
	}

	public void setAuthenticationMethod(int authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	
}
