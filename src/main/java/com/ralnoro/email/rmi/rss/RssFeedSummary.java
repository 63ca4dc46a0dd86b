package com.ralnoro.email.rmi.rss;

import java.io.Serializable;

/**
 * Response counts of one RSS feed: how often the feed was requested and how often each of its items
 * was clicked.
 */
public interface RssFeedSummary extends Serializable {

	/**
	 * Clicks recorded for the item with the given moniker; 0 when none were recorded.
	 */
	public long getItemClicks(String itemMoniker);

	/**
	 * Number of times the feed itself was requested.
	 */
	public long getNumberFeedRequests();
}
