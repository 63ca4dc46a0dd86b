/*
 * Hosts a tab-mode SchedulePanel (wizardUsage false) filling a BorderLayout panel, and forwards
 * verifyValid and doOK to it.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ScheduleTab extends JPanel
{
	private static final long 		serialVersionUID	= 1L;

	private JPanel  			  	m_panel = this;

	private RssItem					feedItem		= null;

	private RssFeedDefinition  		feed			= null; 

	private BulkEmailServer			m_server;
	
	private SchedulePanel schedulePanel = null;

	public ScheduleTab(BulkEmailServer server, RssFeedDefinition feed, RssItem feedItem)
	{
		this.feedItem = feedItem;
		this.feed			= feed;
		m_server			= server;

		populate();

	}
	
	private void populate()
	{
		try
		{
			// A construction failure is printed and leaves schedulePanel null, so verifyValid then
			// returns false.
			schedulePanel = new SchedulePanel(m_server,
											  feed,
											  feedItem, 
											  false);
			m_panel.setLayout(new BorderLayout());	
			m_panel.add(schedulePanel,"Center");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
		
	public boolean verifyValid()
	{
		return schedulePanel != null && schedulePanel.verifyValid();
	}

	/**
	 * Returns SchedulePanel.doOK's result; any exception thrown instead is shown in a dialog and
	 * the method returns true.
	 */
	public boolean doOK()
	{
		try
		{
			return schedulePanel.doOK();
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
			return true;
		}
		
		
	}

}
