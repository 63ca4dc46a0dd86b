/*
 * Declares the serializable definition of one broadcast. It holds the name, moniker, description
 * and group, the table and data provider it reads from, the sender and copy headers, and the text,
 * HTML and AOL bodies. Each body appears in several forms: a part string, content from a method
 * that can throw, an encoding, a BulkEmailServerRemoteStream, and a separate source with its own
 * encoding. Tracking, locking, versioning, preview and send-mode settings and free-form properties
 * complete it, and the raw Comparable lets broadcasts be sorted.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

public interface BulkEmailBroadcast extends Serializable, java.lang.Comparable
{
	public String getMoniker();

	public String getDesc();

	public String getTable();

	/**
	 * The provider is available both as a BulkEmailDataProvider object and, further down, as four
	 * separate strings for URI, driver, user id and password.
	 */
	public BulkEmailDataProvider getProvider();

	public int getType();

	public void setType(int a);

	public void setCreationTime(long ct);

	public void setModifiedTime(long mt);

	public long getCreationTime();

	public long getModifiedTime();

	public void setName(String str);

	public String getName();

	public void setDesc(String str);

	public void setTable(String theTable);

	public void setProvider(BulkEmailDataProvider p);

	public String getTextPart();

	public String getHtmlPart();

	public String getAddrVar();

	public String getFrom();

	public Vector getCc();

	public Vector getBcc();

	public String getMailFrom();

	public String getReplyTo();

	public String getSubject();

	public void setSubject(String s);

	public void setFrom(String from);

	public void setCc(Vector ccVector);

	public void setBcc(Vector bccVector);

	public void setMailFrom(String mailFrom);

	public void setReplyTo(String replyTo);

	/**
	 * Unlike getTextPart, this content accessor declares Exception, so callers must handle a
	 * failure; getHtmlContent and getAolContent do the same.
	 */
	public String getTextContent() throws Exception;

	public String getHtmlContent() throws Exception;

	public void setTextEncoding(String str);

	public void setHtmlEncoding(String str);

	public String getTextEncoding();

	public String getHtmlEncoding();

	public void setTextPart(String content);

	public void setHtmlPart(String content);

	public void setHtmlStream(BulkEmailServerRemoteStream stream);

	public void setTextStream(BulkEmailServerRemoteStream stream);

	public BulkEmailServerRemoteStream getHtmlStream();

	public BulkEmailServerRemoteStream getTextStream();

	public void setAddrVar(String var);

	public String getAppId();

	public void setAppId(String appid);

	public String getProviderURI();

	public void setProviderURI(String uri);

	public String getProviderDriver();

	public void setProviderDriver(String driver);

	public String getProviderUserId();

	public void setProviderUserId(String userid);

	public String getProviderPassword();

	public void setProviderPassword(String password);

	public void setPreviewCount(int i);

	public int getPreviewCount();

	public void setSendModeOverride(int i);

	public int getSendModeOverride();

	/**
	 * getGroup returns a remote BulkEmailBroadcastGroup, so calls on the result go over RMI even
	 * though the broadcast itself was passed by value; getGroupPath gives the path as a plain
	 * string.
	 */
	public BulkEmailBroadcastGroup getGroup();
	public String getGroupPath();

	public Vector getBroadcastVariables();
	public void setBroadcastVariables(Vector v);


	public String getAolPart();
	public String getAolContent() throws Exception;
	public void setAolEncoding(String encoding);
	public String getAolEncoding();
	public void setAolPart(String content);
	public void setAolStream(BulkEmailServerRemoteStream stream);
	public BulkEmailServerRemoteStream getAolStream();

	/**
	 * The locking user pairs with BroadcastLockListener, whose callbacks receive a user name and a
	 * broadcast. The creator and last modifier have getters only.
	 */
	public String getLockedUser();
	public void setLockedUser(String user);
	public String getCreatedUser();
	public String getLastModifiedUser();

	public String getHtmlSource();
	public void setHtmlSource(String content);
	public String getTextSource();
	public void setTextSource(String content);
	public String getAolSource();
	public void setAolSource(String content);
	public String getHtmlSourceEncoding();
	public void setHtmlSourceEncoding(String encoding);
	public String getTextSourceEncoding();
	public void setTextSourceEncoding(String encoding);
	public String getAolSourceEncoding();
	public void setAolSourceEncoding(String encoding);

	public double getVersion();

	public long getLastExecutionTime();
	public void setLastExecutionTime(long last_execution_time);

	public Vector getTrackedVariables();
	public void setTrackedVariables(Vector vars);

	/**
	 * Tracked links are kept as one general list plus one list per body type, each with a setter
	 * that replaces the Vector and an add method for a single link.
	 */
	public Vector getTrackedLinks();
	public void setTrackedLinks(Vector links);
	public void addTrackedLink(String link);

	public Vector getTrackedHtmlLinks();
	public void setTrackedHtmlLinks(Vector html_links);
	public void addTrackedHtmlLink(String link);

	public Vector getTrackedAolLinks();
	public void setTrackedAolLinks(Vector aol_links);
	public void addTrackedAolLink(String link);

	public Vector getTrackedTextLinks();
	public void setTrackedTextLinks(Vector text_links);
	public void addTrackedTextLink(String link);

	public int getPreviewVersion();
	public void setPreviewVersion(int previewVersion);

	public boolean isUsingTempTable();
	public void setUsingTempTable(boolean flag);
	
	public void setProperty(String name, String value);
	
	public String getProperty(String name, String defaultValue);
	
	public String getOutboundEncoding();
	public void setOutboundEncoding(String enc);
	public Properties getProperties();
	
	public String getWhereClause();
	public void setWhereClause(String where);
	
	/**
	 * Both URL builders need a BulkEmailServer and an int part type, so a web view of a part
	 * cannot be formed from the broadcast alone.
	 */
	public String getWebUrl(BulkEmailServer server, int partType);
	public String getWebTestUrl(BulkEmailServer server, int partType);
}
