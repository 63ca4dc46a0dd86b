/*
 * Holds what the feed-item wizard collects (title, link, description, target feeds, start and end
 * times, time zone) and turns it into a readable summary. Every fixed piece of summary text comes
 * from the client properties loaded in the constructor or from the templates used by
 * EmailServerClientUtils.formatMessage. Start and end times use -1 to mean unset, which the
 * summary shows as the Now and Indefinitely texts instead of a formatted date.
 */
package com.ralnoro.email.client.rss.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class NewFeedItemInfo
{
	private String title = "";
	private String description = "";
	private String link = "";
	
	/**
	 * Holds RssFeedDefinition objects, because getSummaryText casts each element to that type;
	 * setTargetFeeds stores the caller's Vector itself, so later changes to that Vector show here
	 * too.
	 */
	private Vector feeds = new Vector();
	
	private Properties m_props;
	
	/**
	 * Milliseconds passed to java.util.Date; only -1 is treated as unset, so any other value,
	 * including 0, is formatted as a real instant.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private TimeZone timeZone = null;
	
	public NewFeedItemInfo(BulkEmailServer besIface)
	{
		m_props = EmailServerClientUtils.getProperties();
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getLink()
	{
		return link;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setLink(String link)
	{
		this.link = link;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Concatenates, in order: the item header, title, link and description, the feeds header with
	 * one line per target feed title, then the schedule header with start and end. With startTime
	 * -1 the start line uses Now.txt; with endTime -1 the end line uses Indefinitely.txt.
	 */
	public String getSummaryText()
	{
		String summary = "";
		
		summary += m_props.getProperty("FISummary.FeedItem.txt");
		
		summary += EmailServerClientUtils.formatMessage("FISummary.Title.txt", title);
		summary += EmailServerClientUtils.formatMessage("FISummary.Link.txt", link);
		summary += EmailServerClientUtils.formatMessage("FISummary.Description.txt", description);
		
		summary += m_props.getProperty("FISummary.Feeds.txt");
		
		for(int i = 0; i < feeds.size(); i++)
			summary += EmailServerClientUtils.formatMessage("FISummary.Description.txt", ((RssFeedDefinition)feeds.get(i)).getTitle());
		
		summary += m_props.getProperty("FISummary.Schedule.txt");
		
		String start = "";
		String end = "";		
		// Medium date and time style in the default locale; the cast relies on this factory
		// returning a SimpleDateFormat.
		SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());  
		
		// Both times are shown in the item's own zone, not the machine's zone.
		dateFormat.setTimeZone(timeZone);
		
		if(startTime == -1)
			start = m_props.getProperty("Now.txt");
		else
			start = dateFormat.format(new Date(startTime));
		
		if(endTime == -1)
			end = m_props.getProperty("Indefinitely.txt");
		else
			end = dateFormat.format(new Date(endTime));

		summary += EmailServerClientUtils.formatMessage("FISummary.Start.txt", start);
		summary += EmailServerClientUtils.formatMessage("FISummary.End.txt", end);
		
		return summary;
	}
	
	
	public Vector getTargetFeeds()
	{
		return feeds;
	}
	
	
	public void setTargetFeeds(Vector tf)
	{
		feeds = tf;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public void setEndTime(long time)
	{
		endTime = time;
	}
	
	public void setStartTime(long time)
	{
		startTime = time;
	}
	
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
	
	public void setTimeZone(TimeZone tz)
	{
		timeZone = tz;
	}
}
