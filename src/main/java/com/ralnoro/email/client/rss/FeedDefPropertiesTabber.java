/*
 * Hosts one tab per group of settings for an RSS feed definition. All the tabs share the same
 * server and feed object. On OK it runs every tab's verifyValid and then every tab's doOK, which
 * write into the feed, and finally sends the feed to the server in one update. The security tab is
 * added only for admins, and only when the server's security manager type is not SECURITY_NONE.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.group.properties.SecurityTab;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
* Tabbed editor for the properties of an RSS feed definition.
*/
public class FeedDefPropertiesTabber
extends JTabbedPane
implements ChangeListener {

	private static final long serialVersionUID = 1L;
	BulkEmailServer server;
	RssFeedDefinition feed;
	Properties m_props = null;
	FeedDefGeneralTab gtab = null;
	SecurityTab stab = null;
	FeedHtmlTab htab = null;
	SummaryTab sumtab = null;
	CloudTab atab = null;
	SkipTab sktab = null;
	OptionalTab otab = null;
	/**
	 * Holds any exception thrown while building the tabs. Tabs created after the failure stay
	 * null, so doOK reports this and stops before using them.
	 */
	private Exception initError = null;
	
	/**
* The normal constructor that takes a reference to the email server RMI object
	* @param server BulkEmailServer reference to the RMI object
	* @param feed Feed definition being used for properties
*/
	public FeedDefPropertiesTabber(BulkEmailServer server, RssFeedDefinition feed) {

		this.server = server;
		this.feed = feed;
		this.m_props = EmailServerClientUtils.getProperties();
		
		initTabber();

	}

	/**
* Initialize the user interface of the controller
	*/
	private void initTabber() {

		try {

			// Read once; it sets whether the general tab is editable and whether the security tab
			// is added.
			boolean admin = BulkEmailMonitor.isAdmin(this.server);
			
			gtab = new FeedDefGeneralTab(server, feed, admin);
			// Tab order is General 0, Optional 1, HTML 2, Summary 3, Cloud 4, Skip 5, Security 6.
			// The setSelectedIndex values in doOK depend on this order.
			addTab(m_props.getProperty("General.txt"),gtab);
			
			otab = new OptionalTab(server, feed);
			addTab(m_props.getProperty("Optional.txt", "Optional"), otab);
			
			htab = new FeedHtmlTab(server, feed);
			addTab(m_props.getProperty("Rss.Html.Title"), htab);

			sumtab = new SummaryTab(server, feed);
			addTab(m_props.getProperty("Rss.Summary.Title.txt"), sumtab);
			
			atab = new CloudTab(server,feed);
			addTab(m_props.getProperty("Rss.Cloud.txt"), atab);
			
			sktab = new SkipTab(server,feed);
			addTab(m_props.getProperty("Skip.txt", "Skip"), sktab);
			
			

			if (admin && server.getSecurityManager().getType() != BulkEmailConstants.SECURITY_NONE) {
				stab = new SecurityTab(server, feed);
				addTab(m_props.getProperty("Group.SecurityTabTitle.txt"), stab);
			}
			
		} catch (Exception e) {
			initError = e;
			e.printStackTrace();
		}
		// Registered even when building failed.
		addChangeListener(this);
	}

	/**
* Not implemented
	* @param e ChangeEvent representing panel switch
*/
	public void stateChanged(ChangeEvent e) {

	}
	
	public boolean doOK() {
		
		if (initError != null) {
			EmailServerClientUtils.postExceptionDialog(this, initError);
			return false;
		}
		
		// Close summary nicely
		sumtab.close();
		
		// First phase: check each tab in order. The first failure selects that tab and returns
		// false before anything is written to the feed. The summary tab is not checked, so index 3
		// is never selected.
		boolean done = gtab.verifyValid();
		if (!done) {
			setSelectedIndex(0);
			return done;
		}
		
		done = otab.verifyValid();
		if (!done) {
			setSelectedIndex(1);
			return done;
		}
		
		done = htab.verifyValid();
		if (!done) {
			setSelectedIndex(2);
			return done;
		}
		
		done = atab.verifyValid();
		if (!done) {
			setSelectedIndex(4);
			return done;
		}
		
		done = sktab.verifyValid();
		if (!done) {
			setSelectedIndex(5);
			return done;
		}
		
		if (stab != null) {
			done = stab.verifyValid();
			if (!done) {
				setSelectedIndex(6);
				return done;
			}		
		}
	

		// Second phase: each tab writes into the shared feed. A false here stops the save, but
		// changes already written by earlier tabs stay in the feed object. Because the general tab
		// returns false for non-admins, they never reach the server update.
		if (! gtab.doOK()) return false;
		if (! otab.doOK()) return false;
		if (! htab.doOK()) return false;
		
		if (! atab.doOK()) return false;
		
		if (! sktab.doOK()) return false;
		
		if (stab != null) {
			if (! stab.doOK()) return false;
		}
		
		
		
		try {
			
			// A single server update after every tab has written its values.
			this.server.updateRssFeedDefinition(this.feed);
			return true;
			
		}catch (Exception e) {
			
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
			
		}
	}
}
