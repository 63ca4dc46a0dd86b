package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The ScheduledItem object stores details about a ScheduledBroadcast
 * object, along with extra fields used to display
 * the scheduling data in a table.
 */
public class ScheduledItem
{
	ScheduledBroadcast m_sb = null;
	BulkEmailBroadcast m_broadcast = null;
	String m_start = "";
	String m_type = "";
	String m_description = "";
	String m_owner = "";
	Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * The constructor takes two parameters - a scheduledbroadcast
	 * object, and a broadcast object.
	 */
	public ScheduledItem(ScheduledBroadcast sb, BulkEmailBroadcast broadcast) throws Exception
	{
		m_broadcast = broadcast;
		m_sb = sb;
		Locale loc = Locale.getDefault();
		Date date = new Date(sb.getStartTime());
		// The start time is formatted once, in long date and long time style for the default
		// locale at construction. Later locale changes do not alter it.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, loc);
		m_start = format.format(date);
		// schedule type: 1 daily, 2 weekly, 3 monthly, anything else once
		switch (sb.getType())
		{
			case 1:
			{
				m_type = m_props.getProperty("Daily.txt");
				break;
			}
			case 2:
			{
				m_type = m_props.getProperty("Weekly.txt");
				break;
			}
			case 3:
			{
				m_type = m_props.getProperty("Monthly.txt");
				break;
			}
			default:
			{
				m_type = m_props.getProperty("Once.txt");
				break;
			}
		}
		m_description = sb.getDescription();
		m_owner = sb.getUser();
	}

	/**
	 * Returns the schedule description
	 */
	public String toString()
	{
		return m_description;
	}

	/**
	 * Returns the name of the associated broadcast.
	 */
	public String getName()
	{
		if (m_broadcast==null)
		{
			return "";
		}
		else
		{
			return m_broadcast.getName();
		}
	}

	/**
	 * Returns the ScheduledBroadcast object this object was
	 * created from.
	 */
	public ScheduledBroadcast getScheduledBroadcast()
	{
		return m_sb;
	}

	/**
	 * Returns the broadcast associated with this scheduled
	 * broadcast.
	 */
	public BulkEmailBroadcast getBroadcast() throws Exception
	{
		// Unlike getName, which returns "", a missing broadcast here throws with the localized
		// BadScheduledBroadcast message.
		if (m_broadcast==null)
		{
			throw new Exception(m_props.getProperty("BadScheduledBroadcast.txt"));
		}
		else
		{
			return m_broadcast;
		}
	}


	
}
