/*
 * Holds the settings of one broadcast as plain fields with accessors: identity (moniker, name,
 * path, group), audit times and users, per-channel content parts with their encodings, tracked
 * link lists, free-form properties, and data-provider settings that are delegated to a
 * BulkEmailDataProvider. The content getters fetch each part's URL through
 * BulkEmailURLAuthenticator on first use and cache the text. getWebUrl and getWebTestUrl build a
 * public view URL from server configuration plus the moniker, caching the base and appending the
 * caller's number each call. toString and compareTo both use the name, so broadcasts sort by name,
 * ignoring case.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

public class FileBroadcastImpl implements FileBroadcast {

    private static final long serialVersionUID = 1L;

    /**
     * setProvider ignores null, so the provider-delegating accessors further down work on this
     * default until a provider is supplied.
     */
    protected BulkEmailDataProvider m_provider = new BulkEmailDataProviderImpl("");
	
    protected String m_table = "";
    protected String m_desc = "";
    protected String m_moniker = "";
    protected String m_name = "";
    protected long m_creation = 0;
    protected long m_modified = 0;
    protected String m_app_id = "";
    protected String m_locked_user = null;
    protected boolean m_temp_table = false;
    
    /**
     * Subclasses such as MultiChannelFileImpl overwrite this default in their constructors.
     */
    protected int m_type = BulkEmailConstants.DYNAMIC;
	
    protected String m_textpart = "";
    protected String m_htmlpart = "";
    protected String m_aolpart = "";
    protected String m_addrvar = "";
    protected String m_subject = "";
    protected String m_from = "";
    protected String m_mailFrom = "";
    protected String m_replyto = "";
    protected Vector m_cc = null;
    protected Vector m_bcc = null;
    
    /**
     * Null means not fetched yet; the matching get...Content method fills each one on first call,
     * and changing the part URL afterwards does not clear it.
     */
    protected String m_textContent = null;
    protected String m_htmlContent = null;
    protected String m_aolContent = null;
	
    protected String m_textEncoding = "UTF-8";
    protected String m_htmlEncoding = "UTF-8";
    protected String m_aolEncoding = "UTF-8";
    
    protected String m_outboundEncoding = "UTF-8";
    
    protected BulkEmailServerRemoteStream m_aolStream = null;
    protected BulkEmailServerRemoteStream m_textStream = null;
    protected BulkEmailServerRemoteStream m_htmlStream = null;
	
    protected int m_previewCount = -1;
    
    protected int m_send_mode_override = -1;
    
    protected String m_file_path = null;
    
    protected BulkEmailBroadcastGroup m_group = null;
    
    public BulkEmailBroadcastGroup getGroup()
    {
    	return m_group;
    }
    
    /**
     * Clearing the cached path makes the next getGroupPath call read it from the new group.
     */
    protected void setGroup(BulkEmailBroadcastGroup g)
    {
    	m_cached_group_path = null;
    	m_group = g;
    }
    
    /**
     * Takes the moniker as given; only the no-argument constructor generates one.
     */
    public FileBroadcastImpl(String moniker, String path, BulkEmailBroadcastGroup g)
    {
    	m_moniker = moniker;
    	m_file_path = path;
    	m_group = g;
    }
	
    /**
     * The millisecond-based moniker is assigned before the try, so a malformed BaseMonikerTime is
     * printed and that moniker is kept. With the property set, for example base 1000 and current
     * time 1360, v = 360 / 10 = 36, which is "10" in base 36, giving "Broadcast_10".
     */
    public FileBroadcastImpl()
    {
        m_moniker = "Broadcast_"+Long.toString(System.currentTimeMillis(), 36);
        
        try
        {
        	String baseStr = System.getProperty("BaseMonikerTime", null);
        	if(baseStr != null)
        	{
        		long v, base = Long.parseLong(baseStr);
        		v = System.currentTimeMillis()-base;
        		v /= 10;	// elapsed time since the base, in units of 10 ms
        		m_moniker = "Broadcast_"+Long.toString(v, 36);
        	}
        }
        catch(Exception _e){_e.printStackTrace();}
    }
    
    public String getMoniker(){return m_moniker;}
    public String getDesc(){return m_desc;}
    public String getTable(){return m_table;}
    public BulkEmailDataProvider getProvider(){return m_provider;}
    public int getType(){return m_type;}

    public void setType(int type){ m_type = type; }

    /**
     * Modified time is seeded with the creation time only while it is still 0, so a modified time
     * set earlier is not overwritten.
     */
    public void setCreationTime(long datetime)
    {
  	m_creation = datetime;
  	if(m_modified == 0)
  	{
  	    m_modified = m_creation;
  	}
    }
    
    public void setModifiedTime(long datetime)
    {
  	m_modified = datetime;
    }
    
    public long getCreationTime(){ return m_creation; }
    public long getModifiedTime(){ return m_modified; }

    /**
     * These setters ignore null and keep the previous value; setAddrVar, setAppId and the AOL and
     * source setters further down accept null.
     */
    public void setName(String name){ if(name != null) m_name = name;}
    public String getName(){ return m_name;}
    public void setDesc(String desc){ if(desc != null) m_desc = desc;}
    public void setTable(String table){ if(table != null) m_table = table;}

    public void setProvider(BulkEmailDataProvider provider)
    { 
  	if(provider != null)
  		m_provider = provider; 
    }

    public String getTextPart(){ return m_textpart; }
    public String getHtmlPart(){ return m_htmlpart; }
    public String getAddrVar(){ return m_addrvar; }
    public String getFrom(){ return m_from; }
    public String getMailFrom(){ return m_mailFrom; }
    public String getReplyTo(){ return m_replyto; }
    public String getSubject(){ return m_subject; }

    public void setSubject(String subject){ if(subject != null) m_subject = subject; }
    public void setFrom(String from){ if(from != null) m_from = from;}
    public void setMailFrom(String from){ if(from != null) m_mailFrom = from;}
    public void setReplyTo(String replyto){ if(replyto != null) m_replyto = replyto; }

    /**
     * An empty part URL gives null. Otherwise the first call opens the URL through the
     * authenticator, reads it with m_textEncoding and caches the string; a malformed URL or read
     * failure propagates to the caller.
     */
    public String getTextContent() throws Exception 
    {
	if(m_textpart == null || m_textpart.equalsIgnoreCase(""))
	    return null;
    	
	if(m_textContent == null)
	{ 
	    URL url = new URL(m_textpart);
	    BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
	    
	    m_textContent = BulkEmailUtils.getStreamString(authenticator.openStream(), m_textEncoding);
	}

	return m_textContent;
    }

    /**
     * Same fetch-and-cache path as getTextContent, using the HTML part URL and m_htmlEncoding.
     */
    public String getHtmlContent() throws Exception
    {
	if(m_htmlpart == null || m_htmlpart.equalsIgnoreCase(""))
	    return null;
	
	if(m_htmlContent == null)
	{ 
	    URL url = new URL(m_htmlpart);
	    BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
	    
	    m_htmlContent =  BulkEmailUtils.getStreamString(authenticator.openStream(), m_htmlEncoding);
	}
	
	return m_htmlContent;
    }
	
    public void setTextEncoding(String encoding)
    { 
	if(encoding != null) 
	    m_textEncoding = encoding; 
    }
	
    public void setHtmlEncoding(String encoding){ if(encoding != null) m_htmlEncoding = encoding; }
	    
    public String getTextEncoding(){ return m_textEncoding; }
    public String getHtmlEncoding(){ return m_htmlEncoding; }

    public void setTextPart(String text){ if(text != null) m_textpart = text; }
    public void setHtmlPart(String html){ if(html != null) m_htmlpart = html; }

    public void setHtmlStream(BulkEmailServerRemoteStream s){ m_htmlStream = s; }
    public void setTextStream(BulkEmailServerRemoteStream s){ m_textStream = s; }
    public BulkEmailServerRemoteStream getHtmlStream(){ return m_htmlStream; }
    public BulkEmailServerRemoteStream getTextStream(){ return m_textStream; }
    public void setAddrVar(String addrVar){m_addrvar = addrVar;}

    public String getAppId(){ return m_app_id; }
    public void setAppId(String id){ m_app_id = id; }

    /**
     * These read and write through to m_provider rather than keeping copies here.
     */
    public String getProviderURI() { return m_provider.getURI(); }
    public void setProviderURI(String uri) { m_provider.setURI(uri); }
    public String getProviderDriver() { return m_provider.getDriver(); }
    public void setProviderDriver(String driver) { m_provider.setDriver(driver); }    
    public String getProviderUserId() { return m_provider.getUserID(); }
    public void setProviderUserId(String user) { m_provider.setUserID(user); }    
    public String getProviderPassword() { return m_provider.getPassword(); }
    public void setProviderPassword(String password) { m_provider.setPassword(password); }

    public void setPreviewCount(int pcount)
    {
	m_previewCount = pcount;
    }

    public int getPreviewCount()
    {
	return m_previewCount;
    }
    
    public void setSendModeOverride(int mode)
    {
    	m_send_mode_override  = mode;
    }
    
    public int getSendModeOverride()
    {
    	return m_send_mode_override;
    }
    
    public String getPath(){ return m_file_path; }
    public void setPath(String v){ m_file_path = v; }
    
    private String m_cached_group_path = null;
    /**
     * With no group the path is a single backslash. If the group lookup throws, "" is returned
     * without caching, so the next call tries again.
     */
    public String getGroupPath()
    {
    	try{
    		if(m_cached_group_path == null)
    		{
    			if(m_group == null)
    				m_cached_group_path = "\\";
    			else
    				m_cached_group_path = m_group.getGroupPath();
    		}
    	}catch(Exception e) { return ""; }
    	return m_cached_group_path;
    }

	protected Vector m_variables = new Vector();
    /**
     * Sorts the stored Vector in place on every call, so a Vector handed to setBroadcastVariables
     * is reordered too; its elements must be mutually Comparable or Collections.sort throws
     * ClassCastException.
     */
    public Vector getBroadcastVariables(){
    	if(m_variables != null)
    		Collections.sort(m_variables);
    	return m_variables; 
    }
    
    public void setBroadcastVariables(Vector v){
    	m_variables = v;
    }

    public String getAolPart(){ return m_aolpart; }
    
    /**
     * Same fetch-and-cache path as getTextContent, using the AOL part URL and m_aolEncoding.
     */
    public String getAolContent() throws Exception
    {
    	if(m_aolpart == null || m_aolpart.equalsIgnoreCase(""))
    		return null;
    	
    	if(m_aolContent == null)
    	{ 
    		URL url = new URL(m_aolpart);
    		BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
		    m_aolContent =  BulkEmailUtils.getStreamString(authenticator.openStream(), m_aolEncoding);
    	}
	
    	return m_aolContent;
    }
	
    /**
     * Unlike the text and HTML setters, these do not skip null.
     */
    public void setAolEncoding(String encoding){ m_aolEncoding = encoding; }
    public String getAolEncoding(){ return m_aolEncoding; }
    public void setAolPart(String text){ m_aolpart = text; }
    public void setAolStream(BulkEmailServerRemoteStream s){ m_aolStream = s; }
    public BulkEmailServerRemoteStream getAolStream(){ return m_aolStream; }

    public String getLockedUser(){ return m_locked_user; }
    public void setLockedUser(String user){ m_locked_user = user; }
    
    private String m_creation_user = "";
    public String getCreatedUser(){ return m_creation_user; }
    public void setCreatedUser(String user){ m_creation_user = user; }
    
    private String m_last_modified_user = "";
    public String getLastModifiedUser(){ return m_last_modified_user; }
    public void setLastModifiedUser(String user){ m_last_modified_user = user; }
	
    private String m_html_source = "";
    public String getHtmlSource(){ return m_html_source; }
    public void setHtmlSource(String url){ m_html_source = url; }
	
    private String m_text_source = "";
    public String getTextSource(){ return m_text_source; }
    public void setTextSource(String url){ m_text_source = url; }
	
    private String m_aol_source = "";
    public String getAolSource(){ return m_aol_source; }
    public void setAolSource(String url){ m_aol_source = url; }

    private String m_html_source_encoding = "UTF-8";
    public String getHtmlSourceEncoding(){ return m_html_source_encoding; }
    public void setHtmlSourceEncoding(String encoding){ m_html_source_encoding = encoding; } 	
	
    private String m_text_source_encoding = "UTF-8";
    public String getTextSourceEncoding(){ return m_text_source_encoding; }
    public void setTextSourceEncoding(String encoding){ m_text_source_encoding = encoding; } 	
	
    private String m_aol_source_encoding = "UTF-8";
    public String getAolSourceEncoding(){ return m_aol_source_encoding; }
    public void setAolSourceEncoding(String encoding){ m_aol_source_encoding = encoding; } 
	
    private double m_version = 1.0;
    public double getVersion(){ return m_version; }
    public void setVersion(double version){ m_version = version; }
	
    long m_last_execution_time = 0;
    public long getLastExecutionTime(){ return m_last_execution_time; }
    public void setLastExecutionTime(long time){ m_last_execution_time = time; }
    
    private Vector m_tracked_list = null;
    public Vector getTrackedVariables(){ return m_tracked_list; }
    public void setTrackedVariables(Vector v){ m_tracked_list = v; }

    private Vector m_tracked_aol_links = null;
    public Vector getTrackedAolLinks(){ return m_tracked_aol_links; }
    public void setTrackedAolLinks(Vector v){ m_tracked_aol_links = v; }
    public void addTrackedAolLink(String link)
    {
	if(m_tracked_aol_links == null)
	    m_tracked_aol_links = new Vector();
	
	for(int i = 0; i < m_tracked_aol_links.size(); i++)
	{
	    if(m_tracked_aol_links.get(i).toString().equalsIgnoreCase(link))
		return;
	}
	m_tracked_aol_links.add(link);
    }
    
    private Vector m_tracked_links = null;
    /**
     * Built only while the combined list is null, by merging the HTML, AOL and text lists in that
     * order through addTrackedLink's case-insensitive de-duplication. A null source list throws
     * inside its own try and is skipped. Once built it is not rebuilt, so later per-channel
     * additions show up here only after setTrackedLinks(null); if every source is null or empty
     * the result stays null.
     */
    public Vector getTrackedLinks(){
    	if(m_tracked_links == null)
    	{
    		Vector v = null;
    		try{
	    		v = this.getTrackedHtmlLinks();
	    		for(int i = 0;i < v.size(); i++)
	    		{
	    			this.addTrackedLink(v.get(i).toString());
	    		}
    		}catch(Exception _e){}
    		try{
	    		v = this.getTrackedAolLinks();
	    		for(int i = 0;i < v.size(); i++)
	    		{
	    			this.addTrackedLink(v.get(i).toString());
	    		}
    		}catch(Exception _e){}
    		try{
	    		v = this.getTrackedTextLinks();
	    		for(int i = 0;i < v.size(); i++)
	    		{
	    			this.addTrackedLink(v.get(i).toString());
	    		}
    		}catch(Exception _e){}
    	}
    	return m_tracked_links;
    }
    public void setTrackedLinks(Vector v){ m_tracked_links = v; }
    /**
     * Same lazy creation and case-insensitive de-duplication as addTrackedAolLink, on the combined
     * list.
     */
    public void addTrackedLink(String link)
    {
	if(m_tracked_links == null)
	    m_tracked_links = new Vector();
	
	for(int i = 0; i < m_tracked_links.size(); i++)
	{
	    if(m_tracked_links.get(i).toString().equalsIgnoreCase(link))
		return;
	}
	m_tracked_links.add(link);
    }

    private Vector m_tracked_text_links = null;
    public Vector getTrackedTextLinks(){ return m_tracked_text_links; }
    public void setTrackedTextLinks(Vector v){ m_tracked_text_links = v; }
    /**
     * Same case-insensitive de-duplication as addTrackedAolLink, on the text-channel list.
     */
    public void addTrackedTextLink(String link)
    {
	if(m_tracked_text_links == null)
	    m_tracked_text_links = new Vector();
	
	for(int i = 0; i < m_tracked_text_links.size(); i++)
	{
	    if(m_tracked_text_links.get(i).toString().equalsIgnoreCase(link))
		return;
	}
	m_tracked_text_links.add(link);
    }
	    
    private Vector m_tracked_html_links = null;
    public Vector getTrackedHtmlLinks(){ return m_tracked_html_links; }
    public void setTrackedHtmlLinks(Vector v){ m_tracked_html_links = v; }
    /**
     * Same case-insensitive de-duplication as addTrackedAolLink, on the HTML-channel list.
     */
    public void addTrackedHtmlLink(String link)
    {
	if(m_tracked_html_links == null)
	    m_tracked_html_links = new Vector();
	
	for(int i = 0; i < m_tracked_html_links.size(); i++)
	{
	    if(m_tracked_html_links.get(i).toString().equalsIgnoreCase(link))
		return;
	}
	m_tracked_html_links.add(link);
    }
	
    /**
     * Stored by reference as given; either list may be null.
     */
    public void setCc(Vector ccs){ m_cc = ccs; }
	
    public void setBcc(Vector bccs){ m_bcc = bccs; }

    public Vector getCc(){ return m_cc; }
    public Vector getBcc(){ return m_bcc; }

	int m_preview_version = 1;
	public int getPreviewVersion() {
		return m_preview_version;
	}

	public void setPreviewVersion(int v) {
		m_preview_version = v;
	}
	
	public boolean isUsingTempTable() { return m_temp_table; }
	public void setUsingTempTable(boolean n){ m_temp_table = n; }
	
	/**
	 * Per-broadcast free-form settings; getProperty returns the caller's default when the key is
	 * absent.
	 */
	private Properties m_props = new Properties();
	public void setProperty(String p, String v) { m_props.setProperty(p, v); }
	public String getProperty(String p, String dv) { return m_props.getProperty(p, dv); }
	public Properties getProperties(){ return m_props; }

	public String getOutboundEncoding() { return m_outboundEncoding; }
	public void setOutboundEncoding(String encoding) { m_outboundEncoding = encoding; }
	
	  
	private String m_where_clause = null;
	  
	public String getWhereClause() { return m_where_clause; }
	public void setWhereClause(String whereClause) { m_where_clause = whereClause; }
	
	/**
	 * Cached base URLs without the trailing ":ct"; each is built at most once per instance and
	 * then reused for every ct.
	 */
	String m_cached_test_url = null;
	String m_cached_url = null;
	/**
	 * Builds WebAppURL + "pub.jsp?s=" + the server host:port passed through
	 * SecurityUtils.encodePassword and then URL-encoded, then "&id=1:" + the moniker without
	 * "Broadcast_", then ":" + ct. For moniker "Broadcast_10" and ct 2 the URL ends "&id=1:10:2".
	 * WebAppURL is appended with no separator added. On any exception the trace is printed and
	 * null is returned.
	 */
	public String getWebTestUrl(BulkEmailServer s, int ct)
	{
		if(m_cached_test_url != null)
			return m_cached_test_url+":"+ct;
		try{
			Properties p = s.getServerProperties();
			BulkEmailServerConnectionInfo i = s.getConnectionInfo();
			
			String me = i.getServerHost()+":"+i.getPort();
			
			String wurl = p.getProperty("WebAppURL",null);
			// without a configured web application URL, fall back to the tracker-based URL
			if(wurl == null)
				return getWebUrl(s,ct);

			String base = wurl+"pub.jsp";

			me = SecurityUtils.encodePassword(me);
			me = URLEncoder.encode(me, "UTF-8");
		
			base += "?s="+me;
			base+= "&id=1:"+this.getMoniker().replaceAll("Broadcast_","");
			m_cached_test_url = base;
			return base+":"+ct;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	public String getWebUrl(BulkEmailServer s, int ct)
	{
		if(m_cached_url != null && ct == 4)
		{
			return m_cached_url.replaceAll("pub","m")+":"+ct;			
		}else if(m_cached_url != null)
		{
			return m_cached_url+":"+ct;
		}
		
		try{
			long id = BulkEmailUtils.getSelfId(s);
			BulkEmailServerConfig c = s.getConfigObject();
		
			// The negative lookahead matches only a "redir" with no later "redir" after it, so
			// just the last occurrence is replaced.
			String base = c.getTrackerHREF().replaceFirst("redir(?!.*redir)","pub");
			base += "?id="+id+":"+this.getMoniker().replaceAll("Broadcast_","");
			m_cached_url = base;
			
			if(ct == 4)
				return base.replaceAll("pub","m")+":"+ct;			
			
			return base+":"+ct;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	public String toString()
	{
		return m_name;
	}
	
	/**
	 * Compares against the other object's toString, so two broadcasts compare by name regardless
	 * of case; the default empty name sorts before any other.
	 */
	public int compareTo(Object o) {
		return m_name.toUpperCase().compareTo( o.toString().toUpperCase());
	}
}
