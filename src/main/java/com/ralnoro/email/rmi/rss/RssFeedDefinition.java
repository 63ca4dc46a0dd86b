package com.ralnoro.email.rmi.rss;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * Defines an RSS feed.
*/
public interface RssFeedDefinition extends Serializable {
  /**
   * Set the title.
   */
	public void setTitle(String p_title);
  /**
   * Get the title.
   */
	public String getTitle();
  /**
   * Set the description.
   */
	public void setDesc(String p_desc);
  /**
   * Get the description.
   */
	public String getDesc();
  /**
   * Set the link.
   */

	public void setLink(String p_link);
  /**
   * Get the link.
   */
	public String getLink();

	/**
	 * getActiveFeed has two overloads, one taking only the base href and one that also takes the
	 * server interface.
	 */
	public String getMoniker();
  /**
   * Create the rss feed file and send it back as a File object.
   */
	public File getActiveFeed(String p_base_href) throws Exception;
	public File getActiveFeed(BulkEmailServer iface, String p_base_href) throws Exception;

	public String getResponseTable();
	public void setResponseTable(String p_table);

	/**
	 * Get the properties of the RSS feed definition.
	 */
	public Properties getProperties();
	/**
	 * Set the properties of the RSS feed definition.
	 */
	public RssFeedDefinition setRssFeedProperties(Properties p_props) throws Exception;
	/**
	 * Get the last modified time of an RSS feed.
	 */
	public long getLastModifiedTime();
	/**
	 * Get the feed HTML file reference.
	 */
	public String getFeedHtmlReference(BulkEmailServer p_ifc, int p_preview_size) throws Exception;
	/**
	 * Get the feed HTML file reference.
	 */
	public String getFeedHtmlReference(String p_base_href, long p_bdid, int p_preview_size) throws Exception;
	/**
	 * Get the feed link.
	 */
	public String getFeedLink(BulkEmailServer p_ifc) throws Exception;
	/**
	 * Get the feed link.
	 */
	public String getFeedLink(String p_base_href, long p_bdid) throws Exception;
	/**
	 * Generate the XML representation for this feed.
	 */
	public String generateXML(BulkEmailServer p_ifc, String p_baseURL) throws Exception;

	public String getCloudDomain();
	public String getCloudPath();
	/**
	 * The cloud port is a plain int, and this interface sets no range.
	 */
	public int getCloudPort();
	public String getCloudProtocol();
	public String getCloudRegisterProcedure();
	public String getCopyright();
	public String getImage();
	public String getLanguage();
	public String getManagingEditor();
	/**
	 * skipDays and skipHours are untyped vectors, so callers must agree on the element type.
	 */
	public Vector getSkipDays();
	public Vector getSkipHours();
	public String getWebMaster();

	public void setCloudDomain(String p_val);
	public void setCloudPath(String p_val);
	public void setCloudPort(int p_val);
	public void setCloudProtocol(String p_val);
	public void setCloudRegisterProcedure(String p_val);
	public void setCopyright(String p_val);
	public void setImage(String p_val);
	public void setLanguage(String p_val);
	public void setManagingEditor(String p_val);
	public void setSkipDays(Vector p_vec);
	public void setSkipHours(Vector p_vec);
	public void setWebMaster(String p_val);

  /**
   * Category and last-modified user are plain strings, with no defaults set by this interface.
   */
  public void setCategory(String p_category);
  public String getCategory();
  public String getLastModifiedUser();
  public void setLastModifiedUser(String p_lmu);

}
