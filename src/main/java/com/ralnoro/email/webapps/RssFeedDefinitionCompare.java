/*
 * Orders RSS feed definitions using a locale collator chosen at construction. The column code
 * picks the field: 1 is title, 2 is description, 6 is last-modified user and 7 is last-modified
 * time. A negated code swaps the two arguments, which reverses the order. Any other code falls
 * back to ascending title.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Comparator;
import java.util.Locale;

/**
 * This class is used to do locale-sensitive sorting of RSS Feeds.
 * It allows sorting based on RSS Feed attributes. A positive column
 * number sorts ascending, the negated number sorts descending.
 * 
 */
public class RssFeedDefinitionCompare implements Comparator<RssFeedDefinition> {

	private int columnNumber = 0;
	private SASStringComparator collator;

	/**
	 * Without an explicit locale, the collator is built for Locale.US.
	 */
	public RssFeedDefinitionCompare(int column) { this(column,Locale.US); }
	
	public RssFeedDefinitionCompare(int column, Locale locale) {
		this.columnNumber = column;
        this.collator = SASCollatorFactory.createCollator(locale);	
	}
	
	public int compare(
		RssFeedDefinition rssFeed1,
		RssFeedDefinition rssFeed2) {
		
		switch ( columnNumber ) {
			case 2:
				return collator.compare(
					rssFeed1.getDesc(),
					rssFeed2.getDesc() );
				  	   
			case -2:
				return collator.compare(
					rssFeed2.getDesc(),
					rssFeed1.getDesc() );
				  	   
			case 1:
				return collator.compare(
					rssFeed1.getTitle(),
					rssFeed2.getTitle() );
				  	   
			case -1:
				return collator.compare(
					rssFeed2.getTitle(),
					rssFeed1.getTitle() );
				  	   
			case 6:
				return collator.compare(
					rssFeed1.getLastModifiedUser(),
					rssFeed2.getLastModifiedUser() );
				  	   
			case -6:
				return collator.compare(
					rssFeed2.getLastModifiedUser(),
					rssFeed1.getLastModifiedUser() );
				  	   
			// Times are compared as numbers rather than through the collator, so 900 sorts before
			// 1000, although the text "1000" would come first.
			case 7:
				return new Long(
						rssFeed1.getLastModifiedTime() ).compareTo( Long.valueOf(rssFeed2.getLastModifiedTime() ));
					
			case -7:
				return new Long(
						rssFeed2.getLastModifiedTime() ).compareTo( Long.valueOf(rssFeed1.getLastModifiedTime() ));

			default:
				return collator.compare(
					rssFeed1.getTitle(),
					rssFeed2.getTitle() );
		}
	}
}
