package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;

import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed pane holding the General and Schedule tabs for one feed item.
 */
public class FeedItemPropertiesTabber
	extends JTabbedPane
	implements ChangeListener {
	private static final long serialVersionUID = 1L;
	BulkEmailServer server;
	RssFeedDefinition feed;
	RssItem feedItem;
	Properties m_props = null;
	GeneralTab gtab = null;
	ScheduleTab stab = null;

	//Constructor for the tabber
	public FeedItemPropertiesTabber(BulkEmailServer server, RssFeedDefinition feed, RssItem feedItem) {
		this.server = server;
		this.feed = feed;
		this.feedItem = feedItem;
		m_props = EmailServerClientUtils.getProperties();
		initTabber();
	}

	//Initialize the tabber
	private void initTabber() {
		try {
			//Create the tabs
			gtab = new GeneralTab(server, feed, feedItem);
			stab = new ScheduleTab(server, feed, feedItem);

			//Add the tabs
			this.addTab(m_props.getProperty("General.txt"), gtab);
			this.addTab(m_props.getProperty("Schedule.txt"), stab);

		} catch (Exception e) {
			e.printStackTrace();
		}
		addChangeListener(this);
	}

	public void stateChanged(ChangeEvent e) {

	}
	
	//Switch to the tab with invalid data, and call verify valid on the tab to get it to post its error
	public boolean doOK(){
		boolean done = gtab.verifyValid();
		if ( !done )
		{
			// Indices 0 and 1 follow the addTab order in initTabber, so reordering the tabs means
			// changing them here.
			this.setSelectedIndex(0);
			return done;
		}
		done = stab.verifyValid();
		if ( !done )
		{
			this.setSelectedIndex(1);
			return done;
		}
		//Everything is okay, proceed
		if ( !gtab.doOK() ) { return false; }
		if ( !stab.doOK() ) { return false; }
		
		return true;
	}
}
