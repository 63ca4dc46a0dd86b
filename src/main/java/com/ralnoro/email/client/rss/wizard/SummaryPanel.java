/*
 * Final wizard page: shows a read-only summary of the wizard's NewFeedItemInfo and creates the
 * feed items on the server. The constructor takes the server handle and item from the wizard, then
 * runs initialize before layoutWidgets, because layout adds the widgets that initialize creates.
 * onNewFeedItemUpdated rebuilds the text from getSummaryText each time it is called. validateData
 * returns the result of createNewFeedItem, which adds one RssItem per target feed and reports any
 * failure through an exception dialog.
 */
package com.ralnoro.email.client.rss.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

public class SummaryPanel extends WAPropertyTab implements ActionListener, NewFeedItemInfoChangeListener
{
	private static final long serialVersionUID = 1L;
	
	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	
	private JTextArea summary_text;
	private JScrollPane scrollpane; 
	
	private BulkEmailServer m_emailServer;
	private Properties m_props;
	
	/**
	 * Read once in the constructor; every refresh and the create step read through this reference.
	 */
	private NewFeedItemInfo newFeedItem;
	
	public SummaryPanel(FeedItemWizard wizard)
	{
		m_emailServer = wizard.getBulkEmailServer();
		m_props = EmailServerClientUtils.getProperties();
		newFeedItem = wizard.getNewFeedItem();
		initialize();
		layoutWidgets();		
	}
	
	protected void initialize()
	{
		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("FeedItemSummary.txt"));
		m_header.setPreferredSize(new Dimension(500, 60));
		m_separator = new JSeparator();
		
		summary_text = new JTextArea();
		scrollpane = new JScrollPane(summary_text);
		scrollpane.setPreferredSize(new Dimension(450, 275));
		
		summary_text.setEditable(false);
	}
	
	/**
	 * Places three rows in one column: the header, the separator stretched across, and the scroll
	 * pane filling both ways with a larger top gap. The constraints object is reused, so weightx
	 * set for the first row carries over to the others.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());
		
		c.weightx = 1.0;		
		c.gridx = 0;			c.gridy = 0;
		c.gridwidth = 1;		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;			
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);
		
		c.gridx = 0;			c.gridy = 1;
		c.gridwidth = 1;		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);
		
		c.gridx = 0;			c.gridy = 2;
		c.gridwidth = 1;		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(25, 0, 5, 0);
		m_panel.add(scrollpane, c);
		

		add(m_panel);

	}

	
	/**
	 * The updated part is not consulted; the whole summary is regenerated, and the caret moves to
	 * 0 so the scroll pane shows the start of the text.
	 */
	public void onNewFeedItemUpdated(String updatedPart)
	{
		summary_text.setText(newFeedItem.getSummaryText());
		summary_text.setCaretPosition(0);
    }
	
	
	public void actionPerformed(ActionEvent e)
	{
	}
	
	
	public void onBack()
	{
	}
	
	
	public void Finish()
	{		
	}
	
	public void Cancel()
	{
	}

	/**
	 * True only when an item was added for every target feed; an empty feed list gives true with
	 * no server calls.
	 */
	public boolean validateData() {
		return createNewFeedItem();
	}
	
	public String getHelpTopic() {
		return this.getClass().getName();
	}
	
	/**
	 * For each target feed, asks the server for a new RssItem under the feed's moniker, copies the
	 * wizard values into it, then adds it under the same moniker. Any exception stops the loop, so
	 * items already added for earlier feeds remain on the server while the method returns false.
	 */
	private boolean createNewFeedItem()
	{
		try
		{
			Vector feeds = newFeedItem.getTargetFeeds();
			
			for(int i = 0; i < feeds.size(); i++)
			{
				RssFeedDefinition rfd = (RssFeedDefinition)feeds.get(i);
				String moniker = rfd.getMoniker();
				RssItem ri = null;
				
				// Create a new item tied to this definition
				ri = m_emailServer.newRssFeedItem(moniker, null);
				
				// Set the property values
				ri.setTitle(newFeedItem.getTitle());
				ri.setDescription(newFeedItem.getDescription());
				ri.setLink(newFeedItem.getLink());
				
				// Passed through unchanged, so the -1 values for unset times reach the server as
				// -1.
				ri.setStartTime(newFeedItem.getStartTime());
				ri.setEndTime(newFeedItem.getEndTime());
				ri.setTimeZone(newFeedItem.getTimeZone());
				
				m_emailServer.addRssFeedItem(moniker, ri);
			}

			return true;
		}
		catch(Exception e)
		{
			// The dialog is the only report of the error; the caller only sees false.
			EmailServerClientUtils.postExceptionDialog(this, e);		
			return false;
		}
	}	
}
