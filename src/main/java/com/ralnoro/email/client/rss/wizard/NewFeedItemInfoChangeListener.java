package com.ralnoro.email.client.rss.wizard;

import java.util.EventListener;

/**
 * Implemented by classes interested in being
 * informed of the various state changes that can
 * take place within the NewFeedItemInfo object.
 */
public interface NewFeedItemInfoChangeListener extends EventListener
{
	/**
	 * updatedPart names what changed. SummaryPanel ignores it and rebuilds the whole text.
	 */
	void onNewFeedItemUpdated(String updatedPart);
}
