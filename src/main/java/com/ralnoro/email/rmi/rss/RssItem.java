package com.ralnoro.email.rmi.rss;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * One item (article) of an RSS feed. It is stored as <moniker>.xml in the feed's folder and may
 * point back to the broadcast it was made from. Start and end times of -1 mean the item is not
 * scheduled on that side.
 */
public class RssItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every item moniker starts with this, which is how item files are told apart in a feed folder.
	 */
	public static String monikerBase = "RssItem_";

	private String m_moniker = "";
	private String m_title = "";
	private String m_description = "";
	private String m_author = "";
	private String m_link = "";
	private String m_category = "";
	private String m_broadcast_moniker = null;
	private String m_feed_moniker = "";
	private String m_rss_feed_part_of = "";
	private long m_creation = 0;
	private long m_modified = 0;
	private long m_start = -1;
	private long m_end = -1;
	private TimeZone m_timezone = TimeZone.getDefault();

	/**
	 * A new item with a new moniker.
	 */
	public RssItem() {
		m_moniker = monikerBase + Long.toString(BulkEmailUtils.getUniqueMoniker(), 36);
		m_creation = System.currentTimeMillis();
		m_modified = m_creation;
	}

	/**
	 * A new item announcing the given broadcast: it takes the broadcast's name and description.
	 */
	public RssItem(BulkEmailBroadcast broadcast) {
		this();
		if (broadcast != null) {
			m_broadcast_moniker = broadcast.getMoniker();
			setTitle(broadcast.getName());
			setDescription(broadcast.getDesc());
		}
	}

	/**
	 * An existing item, read back by its moniker.
	 */
	public RssItem(String moniker) {
		m_moniker = moniker;
	}

	public String getMoniker() { return m_moniker; }

	public String getTitle() { return m_title; }
	public void setTitle(String title) { if (title != null) m_title = title; }

	public String getDescription() { return m_description; }
	public void setDescription(String desc) { if (desc != null) m_description = desc; }

	public String getAuthor() { return m_author; }
	public void setAuthor(String author) { if (author != null) m_author = author; }

	public String getLink() { return m_link; }
	public void setLink(String link) { if (link != null) m_link = link; }

	public String getCategory() { return m_category; }
	public void setCategory(String category) { if (category != null) m_category = category; }

	public String getBroadcastMoniker() { return m_broadcast_moniker; }
	public void setBroadcastMoniker(String moniker) { m_broadcast_moniker = moniker; }

	public String getFeedMoniker() { return m_feed_moniker; }
	public void setFeedMoniker(String moniker) { if (moniker != null) m_feed_moniker = moniker; }

	public String getRssFeedPartOf() { return m_rss_feed_part_of; }
	public void setRssFeedPartOf(String feeds) { if (feeds != null) m_rss_feed_part_of = feeds; }

	public long getCreationTime() { return m_creation; }
	public void setCreationTime(long time) { m_creation = time; }

	public void setModifiedTime(long time) { m_modified = time; }

	public long getStartTime() { return m_start; }
	public void setStartTime(long time) { m_start = time; }

	public long getEndTime() { return m_end; }
	public void setEndTime(long time) { m_end = time; }

	public TimeZone getTimeZone() { return m_timezone; }
	public void setTimeZone(TimeZone tz) { m_timezone = tz; }

	/**
	 * An item is in the feed from its start time (if any) up to its end time (if any).
	 */
	public boolean isActive() {
		long now = System.currentTimeMillis();
		if (m_start != -1 && now < m_start)
			return false;
		if (m_end != -1 && now > m_end)
			return false;
		return true;
	}

	public String toString() {
		return m_title;
	}
}
