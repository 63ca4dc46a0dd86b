package com.ralnoro.email.client;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.rmi.ServerProperties;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * The BroadcastItem object wraps a BulkEmailBroadcast for the broadcast
 * tables, along with the user currently running it. It shows as the
 * broadcast's name.
 */
public class BroadcastItem implements Comparable
{
	BulkEmailBroadcast m_broadcast = null;
	String m_running_user = null;

	public BroadcastItem(BulkEmailBroadcast broadcast)
	{
		m_broadcast = broadcast;
	}

	public BulkEmailBroadcast getBroadcast()
	{
		return m_broadcast;
	}

	public void setBroadcast(BulkEmailBroadcast broadcast)
	{
		m_broadcast = broadcast;
	}

	/**
	 * The user running the broadcast, as last seen by the renderer; null when it is not running.
	 */
	public String getRunningUser()
	{
		return m_running_user;
	}

	public void setRunningUser(String user)
	{
		m_running_user = user;
	}

	/**
	 * The modification time as a Timestamp, so the column sorts by time and shows it readably.
	 */
	public Timestamp getModifiedTime()
	{
		return new Timestamp(m_broadcast.getModifiedTime());
	}

	/**
	 * True when the server holds a schedule entry for the broadcast with this moniker. A failed
	 * lookup counts as not scheduled.
	 */
	public boolean isScheduled(BulkEmailMonitor monitor, String moniker)
	{
		try
		{
			ScheduleManager manager = monitor.getScheduleManager();
			if (manager == null)
				return false;
			Vector list = manager.getScheduledBroadcasts();
			for (int i = 0; i < list.size(); i++)
			{
				ScheduledBroadcast sb = (ScheduledBroadcast)list.get(i);
				if (sb.getMoniker() != null && sb.getMoniker().equalsIgnoreCase(moniker))
					return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * With LockSentBroadcasts set on the server, a broadcast that has been sent (time non-zero)
	 * or is scheduled can no longer be edited. Otherwise every broadcast is editable.
	 */
	public boolean isBroadcastEditable(BulkEmailMonitor monitor, long time, String moniker)
	{
		try
		{
			if (!ServerProperties.getBoolean(monitor.getServerInterface(), "LockSentBroadcasts"))
				return true;
		}
		catch (Exception e)
		{
			return true;
		}
		if (time != 0)
			return false;
		return !isScheduled(monitor, moniker);
	}

	/**
	 * Items sort by their broadcast name, ignoring case.
	 */
	public int compareTo(Object o)
	{
		return toString().compareToIgnoreCase(o.toString());
	}

	public String toString()
	{
		return m_broadcast.getName();
	}
}
