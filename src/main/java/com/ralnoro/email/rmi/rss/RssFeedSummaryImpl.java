package com.ralnoro.email.rmi.rss;

import java.util.Hashtable;

/**
 * Feed summary built from the feed's response table: the request total and a table of item moniker
 * to click count (Long).
 */
public class RssFeedSummaryImpl implements RssFeedSummary {

	private static final long serialVersionUID = 1L;

	private long m_requests = 0;

	private Hashtable m_clicks = null;

	public RssFeedSummaryImpl(long requests, Hashtable clicks) {
		m_requests = requests;
		m_clicks = (clicks == null) ? new Hashtable() : clicks;
	}

	public long getItemClicks(String itemMoniker) {
		if (itemMoniker == null)
			return 0;
		Object o = m_clicks.get(itemMoniker);
		if (o == null)
			return 0;
		return ((Number) o).longValue();
	}

	public long getNumberFeedRequests() {
		return m_requests;
	}
}
