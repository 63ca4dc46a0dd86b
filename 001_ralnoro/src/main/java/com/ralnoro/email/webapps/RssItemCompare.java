/*
 * Orders RSS items for a sortable item table, the sort key chosen by a signed column number fixed
 * at construction. A positive number sorts ascending, and its negation swaps the arguments to sort
 * descending. Zero or any unlisted value falls back to ascending title order. Text keys go through
 * a locale collator, while times and click counts compare as longs.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Comparator;
import java.util.Locale;

public class RssItemCompare implements Comparator<RssItem>
{
	private int columnNumber = 0; // default to TITLE column by default
	private SASStringComparator collator;
	/**
	 * Read only by columns 4 and -4, which look up per-item click counts by moniker; only the
	 * constructor that takes a summary sets it.
	 */
	private RssFeedSummary feedSummary;

	public RssItemCompare(int col)
	{
		this(col, Locale.US);
	}

	public RssItemCompare(int col, Locale locale)
	{
		columnNumber = col;
		collator = SASCollatorFactory.createCollator(locale);
	}

	/**
	 * Collation always uses the US locale here, since this constructor delegates to the
	 * locale-less one.
	 */
	public RssItemCompare(RssFeedSummary feedSum, int col) 
	{
	    this(col, Locale.US);
	    feedSummary = feedSum;
	}
	
	public int compare(RssItem rfi1, RssItem rfi2)
	{
		switch (columnNumber)
		{
			case -5: // REVERSE FEED NAME SORT
				// Negative cases pass rfi2 first, so column -1 puts a title such as Zeta before
				// Alpha, the reverse of column 1.
				return collator.compare(rfi2.getRssFeedPartOf(), rfi1.getRssFeedPartOf());
			case -4: // REVERSE TOTAL CLICKS SORT
                Long tc1 = new Long(feedSummary.getItemClicks(rfi2.getMoniker()));
                return tc1.compareTo(Long.valueOf(feedSummary.getItemClicks(rfi1.getMoniker())));
			case -3: // REVERSE END DATE SORT
				Long rev1PartEndTime = new Long(rfi2.getEndTime());
				return rev1PartEndTime.compareTo(Long.valueOf(rfi1.getEndTime()));
			case -2: // REVERSE START DATE SORT
				Long rev2PartEndTime = new Long(rfi2.getStartTime());
				return rev2PartEndTime.compareTo(Long.valueOf(rfi1.getStartTime()));
			case -1: // REVERSE TITLE SORT
				return collator.compare(rfi2.getTitle(), rfi1.getTitle());
			case 1: // TITLE SORT
				return collator.compare(rfi1.getTitle(), rfi2.getTitle());
			case 2: // START DATE SORT
				Long partEndTime = new Long(rfi1.getStartTime());
				return partEndTime.compareTo(Long.valueOf(rfi2.getStartTime()));
			case 3: // END DATE SORT
				Long partEndTime3 = new Long(rfi1.getEndTime());
				return partEndTime3.compareTo(Long.valueOf(rfi2.getEndTime()));
			case 4: // TOTAL CLICKS SORT
				Long tc2 = new Long(feedSummary.getItemClicks(rfi1.getMoniker()));
				return tc2.compareTo(Long.valueOf(feedSummary.getItemClicks(rfi2.getMoniker())));
			case 5: // FEED NAME SORT
				return collator.compare(rfi1.getRssFeedPartOf(), rfi2.getRssFeedPartOf());
			default: // DEFAULT IS TITLE SORT
				return collator.compare(rfi1.getTitle(),rfi2.getTitle());
		}
	}
}
