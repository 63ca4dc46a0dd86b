/*
 * Holds one scheduled broadcast in the form kept in a crontab line: the server address and login,
 * the broadcast moniker and table, JDBC settings held in a data provider, a description, a start
 * time and optional extras. getParameters renders these as shell-quoted ebtool arguments, which
 * CronSchedulerImpl writes into the crontab and later parses back through the setters. compareTo
 * orders instances by start time for sorting.
 */
package com.ralnoro.email.server.scheduling.cron;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;

public class ScheduledCronBroadcast implements ScheduledBroadcast, Comparable {
	private static final long serialVersionUID = 1L;
	private String m_rtable = null;
	private String m_name = "";
	private String m_desc = "";
	private long m_stime = 0;
	private int m_type = 0;
	private String m_moniker = "";
	private String m_table = "";
	private String m_server = "";
	private String m_user = "";
	private String m_password = "";
	private String m_appid = null;
	/**
	 * Defaults to the creation time in milliseconds; it is written as -schedule_id, and
	 * removeScheduledBroadcast finds the crontab line by this value.
	 */
	protected long m_id = System.currentTimeMillis();
	private BulkEmailDataProvider m_provider = null;
	private boolean m_temp_table = false;
	private String m_subject = null;
	private String m_wap_url = null;


	public String getUser() {
		return m_user;
	}
	public String getPassword() {
		return m_password;
	}
	public String getServer() {
		return m_server;
	}
	public String getName() {
		return m_name;
	}
	public String getDescription() {
		return m_desc;
	}
	public long getStartTime() {
		return m_stime;
	}
	public int getType() {
		return m_type;
	}
	public String getMoniker() {
		return m_moniker;
	}
	
	public String getResponseTable() {
	    return m_rtable;
	}
	public void setResponseTable(String rtable) {
	    m_rtable = rtable;
	}
	public String getTable() {
		return m_table;
	}
	public BulkEmailDataProvider getProvider() {
		return m_provider;
	}
	/**
	 * m_provider must be set before this call, because its getters are called directly.
	 */
	public String getParameters() {
		String parms = " -server " + quote(m_server);
		parms += " -user " + quote(m_user);
		parms += " -password " + quote(m_password);
		// The action is always execute; the parser has no branch for it, so it is not read back.
		parms += " -action execute";
		parms += " -moniker " + quote(m_moniker);
		parms += " -table " + quote(m_table);
		parms += " -jdbc_driver " + quote(m_provider.getDriver());
		parms += " -jdbc_uri " + quote(m_provider.getURI());
		parms += " -jdbc_userid " + quote(m_provider.getUserID());
		parms += " -jdbc_password " + quote(m_provider.getPassword());
		// The id and start time are plain numbers and are written without quotes.
		parms += " -schedule_id " + this.getId();
		// Spaces and dashes in the description are encoded; "a - b" becomes "a%20%2d%20b", and
		// CronSchedulerImpl decodes this when parsing.
		parms += " -desc " + quote(this.getDescription().replaceAll(" ", "%20").replaceAll("-", "%2d"));
		parms += " -stime " + this.getStartTime();
		// Optional values are written only when non-null, so a parsed entry keeps null for any
		// value that was absent.
		if (m_appid != null)
			parms += " -appid " + quote(this.getAppId());
		if (m_wap_url != null)
			parms += " -wap_url " + quote(m_wap_url);
		if (m_subject != null) 
			parms += " -subject " + quote(m_subject);
		if (m_rtable != null)
			parms += " -rtable " + quote(m_rtable);
		if (m_temp_table)
			parms += " -temp_table";
		
		return parms;
	}
	private static String quote(String v) {
		// Wraps the value in single quotes and writes each embedded quote as '\'' (close, escaped
		// quote, reopen); it's becomes 'it'\''s', and null becomes 'null' through String.valueOf.
		return "'" + String.valueOf(v).replaceAll("'", "'\\\\''") + "'";
	}
	/**
	 * Rebuilds the ebtool path from the application home on each call, the same way
	 * CronSchedulerImpl builds the path it searches for.
	 */
	public String getCommandLine() {
		File appHome = BulkEmailUtils.getAppHome();
		String ebtool = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "ebtool");
		return ebtool;
	}
	
	public void setStartTime(long stime) {
		m_stime = stime;
	}
	public void setType(int type) {
		m_type = type;
	}
	public void setMoniker(String moniker) {
		m_moniker = moniker;
	}
	public void setTable(String table) {
		m_table = table;
	}
	public void setProvider(BulkEmailDataProvider p) {
		m_provider = p;
	}
	public void setName(String name) {
		m_name = name;
	}
	public void setUser(String user) {
		m_user = user;
	}
	public void setPassword(String pass) {
		m_password = pass;
	}
	public void setServer(String server) {
		m_server = server;
	}
	public void setDescription(String desc) {
		m_desc = desc;
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Returns m_name, which the crontab parser never sets, so parsed entries show an empty
		// string.
		return m_name;
	}
    public String getId() {
        return Long.toString(m_id);
    }
    public boolean isUsingTempTable() {
        return m_temp_table;
    }
    public void setUsingTempTable(boolean n) {
        m_temp_table = n;
    }
    /**
     * Orders by start time ascending; any object of another type compares as equal.
     */
    public int compareTo(Object o) {
    	if (o instanceof ScheduledCronBroadcast) {
    		ScheduledCronBroadcast sb = (ScheduledCronBroadcast)o;
    		return new Long(m_stime).compareTo(new Long(sb.getStartTime()));
    	} else {
    		return 0;
    	}    
    }
	public String getWapUrl() {
		return m_wap_url;
	}
	public String getSubject() {
		return m_subject;
	}
	public void setWapUrl(String wapUrl) {
		m_wap_url = wapUrl;
	}
	public void setSubject(String subject) {
		m_subject = subject;
	}
	public void setAppId(String appid) {
		m_appid = appid;
	}
	public String getAppId() {
		return m_appid;
	}
}
