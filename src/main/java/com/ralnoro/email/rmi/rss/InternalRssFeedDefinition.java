/*
 * Adds server-side operations to a feed definition: per-user read and write checks, access to the
 * in-memory item collection, title-based item lookup, item creation, update and removal, and
 * generation of the feed XML and its summary.
 */
package com.ralnoro.email.rmi.rss;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A feed definition.
*/
public interface InternalRssFeedDefinition extends RssFeedDefinition {
	public boolean canRead(BulkEmailServerUserContext p_u) throws RemoteException;
	public boolean canWrite(BulkEmailServerUserContext p_user)  throws RemoteException;
  
	/**
   * Get the in memory collection of rss items.
   */
	public Vector getRssItems();

  /**
   * Both lookups take an item title, so a caller can check for an existing title before adding an
   * item.
   */
  public boolean feedItemTitleExists(String p_title);
  public RssItem getRssFeedItem(String p_title);
  public void deleteRssItem(RssItem p_item);
  public RssItem updateRssItem(RssItem p_item) throws Exception;
  public RssItem newRssItem(BulkEmailBroadcast p_broadcast);
  public void addRssItem(RssItem p_item) throws Exception;
  public String generateXML(String p_base_href) throws Exception;
  public RssFeedSummary getFeedSummary() throws Exception;

}
