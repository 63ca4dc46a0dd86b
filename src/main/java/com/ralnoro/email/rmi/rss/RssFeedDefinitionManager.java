package com.ralnoro.email.rmi.rss;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Definitions to manage feeds.
*/
public interface RssFeedDefinitionManager extends Remote {
  // ********************  Central RSS Feeds  **************************************************
  /**
   * Get a vector of the defined rss feeds.  Each element is an RssFeedDefinition.
   */
  public Vector getRssFeedDefinitions() throws RemoteException;
  /**
   * Determines if the title provided has been used.
   */
  public boolean titleExists(String p_title) throws RemoteException;
  /**
   * Looks up a title and returns the definition.
   */
  public RssFeedDefinition lookupRssFeed(String p_title) throws RemoteException;
  /**
   * Adds a new feed definition.
   */
  public boolean addRssFeedDefinition(RssFeedDefinition p_rssFeed) throws RemoteException;
  /**
   * Create a new feed definition.
   */
  public RssFeedDefinition newRssFeedDefinition() throws RemoteException;
  /**
   * Remove an RSS feed definition.
   */
  public boolean removeRssFeedDefinition(RssFeedDefinition p_rssFeed) throws RemoteException;
  /**
   * Update an RSS feed definition.
   */
  public boolean updateRssFeedDefinition(RssFeedDefinition p_rssFeed) throws RemoteException;

}
