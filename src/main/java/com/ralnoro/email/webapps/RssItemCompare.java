/*
 * Orders RSS items for a sortable list. The column code selects the key: 1 is title, 3 is start
 * time, 4 is end time, 5 is the click count looked up in the feed summary by the item's moniker, 8
 * is the feed the item belongs to, and 9 is a status label. Negating a code reverses the order.
 * Text keys go through a locale collator, and numeric keys are compared as longs.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

/**
 * This class is used to do locale-sensitive sorting of RSS items.
 * It allows sorting based on RSS item attributes. A positive column
 * number sorts ascending, the negated number sorts descending.
 * 
 */
public class RssItemCompare implements Comparator<RssItem> {

	private int columnNumber = 0;
	private SASStringComparator collator;
	private RssFeedSummary feedSummary;
	private Properties properties;
	/**
	 * Localized status labels, filled from the properties by initStatus. They stay empty strings
	 * when no properties are given, and become null for any key the properties lack.
	 */
	private String statusFuture = "", statusCurrent = "", statusExpired = "";

	public RssItemCompare(RssFeedSummary summary, int col, Locale locale, Properties properties ) {
		this.columnNumber = col;
        this.collator = SASCollatorFactory.createCollator(locale);
        this.feedSummary = summary;
        this.properties = properties;
        
        initStatus();
	}
	
	private void initStatus() {
		if ( properties != null ) {
			statusCurrent = properties.getProperty( "Current.txt" );
			statusExpired = properties.getProperty( "Expired.txt" );
			statusFuture = properties.getProperty( "Future.txt" );
		}
	}
	
	public int compare(RssItem rssItem1, RssItem rssItem2) {
		
		switch ( columnNumber ) {
			// default sits ahead of case 1 and falls into it, so any unmatched code sorts by
			// ascending title.
			default:
			case 1:
				return collator.compare(
					rssItem1.getTitle(),
					rssItem2.getTitle() );
			case -1:
				return collator.compare(
					rssItem2.getTitle(),
					rssItem1.getTitle() );
			case 8:
				return collator.compare(
					rssItem1.getRssFeedPartOf(),
					rssItem2.getRssFeedPartOf() );
			case -8:
				return collator.compare(
					rssItem2.getRssFeedPartOf(),
					rssItem1.getRssFeedPartOf() );
			case 5:
				return new Long(
						feedSummary.getItemClicks(rssItem1.getMoniker()) ).
						            compareTo( Long.valueOf(feedSummary.getItemClicks(rssItem2.getMoniker()))); 
			case -5:
				return new Long(
						feedSummary.getItemClicks(rssItem2.getMoniker()) ).
						            compareTo( Long.valueOf(feedSummary.getItemClicks(rssItem1.getMoniker()))); 
			case 3:
				return new Long(
						rssItem1.getStartTime() ).compareTo(Long.valueOf(rssItem2.getStartTime())); 
			case -3:
				return new Long(
						rssItem2.getStartTime() ).compareTo(Long.valueOf(rssItem1.getStartTime())); 
			case 4:
				return new Long(
						rssItem1.getEndTime() ).compareTo(Long.valueOf(rssItem2.getEndTime())); 
			case -4:
				return new Long(
						rssItem2.getEndTime() ).compareTo(Long.valueOf(rssItem1.getEndTime())); 
			case 9:
				return collator.compare(
					getStatus( rssItem1 ), getStatus( rssItem2 ) );
			case -9:
				return collator.compare(
					getStatus( rssItem2 ), getStatus( rssItem1 ) );
		}
	}
	
	/**
	 * Status is computed against the clock on every call, so two comparisons in one sort can see
	 * different times. A start time in the future gives the future label and is checked first.
	 * Otherwise an end time already passed gives the expired label. A value of -1 disables its
	 * test, so an item with both times at -1 is current.
	 */
	private String getStatus( RssItem item ) {
		
		Long currentTime = System.currentTimeMillis();
		String status = "";

		// check status; -1 means no start or end time is set
		if ( item.getStartTime() > currentTime && item.getStartTime() != -1L) {
			status = statusFuture;
		}
		else if (  currentTime > item.getEndTime() && item.getEndTime() != -1L) {
			status = statusExpired;
		}
		else {
			status = statusCurrent;
		}
		
		return status;
	}
}
