package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts RSS feed definitions by table column. A negative column sorts the same field descending by
 * swapping the arguments. Unlisted values, including 3 and 5, sort by title.
 */
public class RssFeedDefinitionCompare implements Comparator<RssFeedDefinition>
{
	private int columnNumber = 0; // default to TITLE column by default
	private SASStringComparator collator;

	public RssFeedDefinitionCompare(int col)
	{
		this(col, Locale.US);
	}

	public RssFeedDefinitionCompare(int col, Locale locale)
	{
		columnNumber = col;
		collator = SASCollatorFactory.createCollator(locale);
	}

	public int compare(RssFeedDefinition rfd1, RssFeedDefinition rfd2)
	{
		switch (columnNumber)
		{
			case -6: // REVERSE MODIFIED BY SORT
				return collator.compare(rfd2.getLastModifiedUser(), rfd1.getLastModifiedUser());
			case -4: // REVERSE MODIFIED ON SORT
				// Modification times compare as numbers, newest first here.
				Long rev4PartEndTime = new Long(rfd2.getLastModifiedTime());
				return rev4PartEndTime.compareTo(Long.valueOf(rfd1.getLastModifiedTime()));
			case -2: // REVERSE DESCRIPTION SORT 
				return collator.compare(rfd2.getDesc(), rfd1.getDesc());
			case -1: // REVERSE TITLE SORT
				return collator.compare(rfd2.getTitle(), rfd1.getTitle());
			case 1: // TITLE SORT
				return collator.compare(rfd1.getTitle(), rfd2.getTitle());
			case 2: // DESCRIPTION SORT
				return collator.compare(rfd1.getDesc(), rfd2.getDesc());
			case 4: // MODIFIED ON SORT
				Long partEndTime = new Long(rfd1.getLastModifiedTime());
				return partEndTime.compareTo(Long.valueOf(rfd2.getLastModifiedTime()));
			case 6: // MODIFIED BY SORT
				return collator.compare(rfd1.getLastModifiedUser(), rfd2.getLastModifiedUser());
			default: // DEFAULT IS TITLE SORT
				return collator.compare(rfd1.getTitle(),rfd2.getTitle());
		}
	}
}
