/*
 * Shows one RSS feed definition as a node in the console's tree and, when the node is activated,
 * puts a table of that feed's items into the console. Activation places the scroll-wrapped table,
 * then refresh fetches the definition again by moniker and loads its items into a new item model.
 * The node listens for mouse presses on the table, the tree and the scroll pane; a double-click on
 * the table opens properties for each selected item. Two popup menus built from XML resources send
 * their commands to processCommand, which routes each one to a definition or item action, or
 * launches a report in a browser.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class RssFeedNode extends BasicNode implements MouseListener, XMLCommandListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The table lives inside the scroll pane, and that pane is the component handed to the console
	 * on activation.
	 */
	private JTable m_rss_table = new JTable();
	private JScrollPane m_scroll_table = new JScrollPane(m_rss_table);
	
	private RssFeedConsole m_console = null;
	private ImageIcon m_open_icon = null;
	private ImageIcon m_close_icon = null;

	RssFeedNode m_me = this;
	
	/**
	 * Replaced on every refresh by the definition the server returns for the same moniker.
	 */
	RssFeedDefinition feed = null;
	
	/**
	 * popup holds the definition commands shown on the tree node, lpopup the item commands shown
	 * on the table; both stay null if their creation throws.
	 */
	XMLPopupMenu popup;
	XMLPopupMenu lpopup;
	
	public RssFeedNode(RssFeedConsole console, RssFeedDefinition feedDefinition) throws Exception {
		super();
		
		m_console = console;

		feed = feedDefinition;
		
		// The node is its own user object, so the tree labels it with toString, which is the feed
		// title.
		setUserObject(this);
		
		// Both icons load the same image, so the node looks the same open or closed.
		m_close_icon = new ImageIcon(
			XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedIcon.gif"));
		
		m_open_icon = new ImageIcon(
			XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedIcon.gif"));
		
		m_rss_table.addMouseListener(this);
		// Each feed node registers on the console's shared tree, so every node receives tree
		// presses; mousePressed acts only on presses whose source is a JTable.
		m_console.getTree().addMouseListener(this);
		m_scroll_table.addMouseListener(this);

		Border emptyBorder = BorderFactory.createEtchedBorder();
		// The border title is formatted from the definition passed to the constructor.
		TitledBorder title = BorderFactory.createTitledBorder(emptyBorder, 
				EmailServerClientUtils.formatMessage("FeedItems.txt", feed.toString()));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
		m_scroll_table.setBorder(title);
		
		// A failure to build either menu is only printed, and the constructor still completes.
		try {
		  popup = MuteXMLPopupMenu.create(
			"com/ralnoro/email/client/res/RssFeedDefinitionPopup.xml", 
			"com/ralnoro/email/client/res/",
			"com/ralnoro/email/client/res/",
			0);
		  popup.addCommandListener(this);
		  lpopup = MuteXMLPopupMenu.create(
			"com/ralnoro/email/client/res/RssFeedItemPopup.xml", 
			"com/ralnoro/email/client/res/",
			"com/ralnoro/email/client/res/",
			0);
		  lpopup.addCommandListener(this);
		}
		catch(Exception e) {
		  e.printStackTrace();
		}
	}
	
	/**
	 * String representation of this node - its the feed title
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		
		try {
			return feed.getTitle();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Reached only when getTitle throws, so the tree shows an empty label instead of failing.
		return "";
	}
	
	
	/**
	 * The Feed table model
	 */
	private RssFeedItemModel m_model = null;
	
	/**
	 * activateNode - shows the feed item table and reloads it
	 */
	public void activateNode(RssFeedConsole console) throws Exception {
		super.activateNode(m_console);
		// The table is placed before refresh, so it is already visible if refresh throws.
		console.setNodeComponent(m_scroll_table);
		refresh(m_console);
		m_rss_table.getColumnModel().getColumn(0).setCellRenderer(new RssItemCellRenderer());
	}

	/**
	 * deactivateNode - removes the feed item table from the console
	 */
	public void deactivateNode(RssFeedConsole console) throws Exception {
		super.deactivateNode(console);
		console.setNodeComponent(null);
	}
	
	/**
	 * refresh - overrides the super classes and updates the data model
	 */
	public void refresh(RssFeedConsole console) throws Exception {
		// Feed nodes keep no tree children; items are shown in the table.
		removeAllChildren();

		try {
		  // The rethrow leaves the exception unchanged, so a failed fetch stops refresh before the
		  // table model is replaced.
		  feed = m_console.getServerInterface().getRssFeedDefinition(feed.getMoniker());
		}
		catch(Exception e) {
		  throw e;
		}

		// As with the definition fetch, a failure here goes to the caller.
		Vector feedItems = m_console.getServerInterface().getRssFeedItems(feed.getMoniker());
		m_model = new RssFeedItemModel(feedItems);
		// setModel rebuilds the table's columns from the new model, which drops any earlier
		// renderer, so the renderer must be set again after it.
		m_rss_table.setModel(m_model);
		m_rss_table.getColumnModel().getColumn(0).setCellRenderer(new RssItemCellRenderer());
	}
	
	
	/**
	 * getCloseIcon - the feed icon
	 */
	public Icon getCloseIcon() {
		return m_close_icon;
	}

	/**
	 * getLeafIcon - the feed icon
	 */
	public Icon getLeafIcon() {
		return m_close_icon;
	}

	/**
	 * getOpenIcon - the feed icon
	 */
	public Icon getOpenIcon() {
		return m_open_icon;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
	
		// Only a click count of exactly 2 counts; a third rapid click has count 3 and is ignored.
		if(e.getClickCount() == 2 && e.getSource() instanceof JTable) {
			int[] rows = m_rss_table.getSelectedRows();
			if(rows.length > 0) {
				// Selected rows are visited last to first, each opening its own properties action;
				// selected rows {1, 4} handle row 4, then row 1.
				for(int i=rows.length-1; i>=0; i--) {
					RssItem feedItem = 
						(RssItem)((RssFeedItemModel)m_rss_table.getModel()).getObjectAt(rows[i]);
					updateRssFeedItem(
						m_console.getFrame(),
						m_console.getServerInterface(),
						feed,
						feedItem);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.visuals.util.XMLCommandListener#setCommandItemsState()
	 */
	public void setCommandItemsState() {
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.visuals.util.XMLCommandListener#processCommand(com.ralnoro.visuals.util.XMLCommandEvent)
	 */
	public void processCommand(XMLCommandEvent event) {
		
		String cmd = event.getCommand();

		// Commands match case-insensitively; a command matching no branch does nothing.
		if(cmd.equalsIgnoreCase("_new_feed_")) {
			addRssFeedDefinition(
				m_console.getFrame(),
				m_console.getServerInterface());
		}
		else if(cmd.equalsIgnoreCase("_delete_feed_def_")) {
			removeRssFeedDefinition(
				m_console.getFrame(),
				m_console.getServerInterface(),
				feed);
		}
		else if(cmd.equalsIgnoreCase("_rename_feed_def_")) {
			renameRssFeedDefinition(
				m_console.getFrame(),
				m_console.getServerInterface(),
				feed);
		}
	    else if(cmd.equalsIgnoreCase("_rss_feed_def_props_")) {
			updateRssFeedDefinition(
			    m_console.getFrame(),
				m_console.getServerInterface(),
				feed);
		}
	    else if(cmd.equalsIgnoreCase("_add_feed_item_")) {
			// The add-item action takes a vector of definitions; this node passes only its own,
			// with null as the last argument.
			Vector feedDefs = new Vector();
			feedDefs.add(feed);
			addRssFeedItem(
			  m_console.getFrame(),
			  m_console.getServerInterface(),
			  feedDefs,
			  null);
		}
	    else if(cmd.equalsIgnoreCase("_delete_feed_item_")) {
			int[] rows = m_rss_table.getSelectedRows();
			if(rows.length > 0) {
				Vector feedItems = new Vector();
				// Items are gathered last to first and removed in a single call.
				for(int i=rows.length-1; i>=0; i--) {
					RssItem feedItem = (RssItem)((RssFeedItemModel)m_rss_table.getModel()).getObjectAt(rows[i]);
					feedItems.add(feedItem);
				}
				removeRssFeedItems(
					m_console.getFrame(),
					m_console.getServerInterface(),
					feed,
					feedItems);
			}
		}
	    else if(cmd.equalsIgnoreCase("_rename_feed_item_")) {
			int[] rows = m_rss_table.getSelectedRows();
			if(rows.length > 0) {
				for(int i=rows.length-1; i>=0; i--) {
					RssItem feedItem = (RssItem)((RssFeedItemModel)m_rss_table.getModel()).getObjectAt(rows[i]);
					renameRssFeedItem(
						m_console.getFrame(),
						m_console.getServerInterface(),
						feed,
						feedItem);
				}
			}
		}
	    else if(cmd.equalsIgnoreCase("_rss_feed_item_props_")) {
			int[] rows = m_rss_table.getSelectedRows();
			if(rows.length > 0) {
				for(int i=rows.length-1; i>=0; i--) {
					RssItem feedItem = (RssItem)((RssFeedItemModel)m_rss_table.getModel()).getObjectAt(rows[i]);
					updateRssFeedItem(
						m_console.getFrame(),
						m_console.getServerInterface(),
						feed,
						feedItem);
				}
			}
		}		
	    else if(cmd.equalsIgnoreCase("_run_report_")) {

			try {
				// If the adapter check throws, the error is shown in a dialog and no report is
				// launched.
				SASOOBAdapter.isOOBAdapterAvailable(m_console.getServerInterface());
			}
			catch(Exception ee) {
				EmailServerClientUtils.postExceptionDialog(
				m_console.getTree(), ee);
				return;
			}

			try {
				Locale l = Locale.getDefault();
				BulkEmailServer m_server = m_console.getServerInterface();
				// With WebAppURL "W/", moniker "M" and locale en_US the template becomes
				// "W/oobreports.jsp?moniker=M&server={0}&user={1}&password={2}&internal=true&lcl=en_US";
				// the braced placeholders stay in the template passed to getGroupReportURL.
				String m_url_tmpl = ServerProperties.getProperty(m_server, "WebAppURL", null);
				m_url_tmpl += "oobreports.jsp?moniker=" + feed.getMoniker();
				m_url_tmpl += "&server={0}&user={1}&password={2}&internal=true";
				m_url_tmpl += "&lcl=" + l.toString();
	
				String url = m_server.getGroupReportURL(m_url_tmpl, null);
				if(BulkEmailMonitor.m_debug) {
					System.out.println("NOTE: SAS Reports URL - " + url);
				}
				// The returned URL is put into the browser command template, which Runtime.exec
				// splits on whitespace and runs.
				String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
				if(BulkEmailMonitor.m_debug) {
					System.out.println("NOTE: SAS Reports URL - " + url);
				}
				Runtime.getRuntime().exec(command);
				
				// Sends the console frame behind other windows so the browser window is not hidden
				// by it.
				m_console.getFrame().toBack();
			}
			catch(Exception ee) {
				EmailServerClientUtils.postExceptionDialog(
					m_console.getTree(), ee);
			}
		}
	}

	/**
	 * displayPopup - shows the feed item popup menu
	 */
	public void displayPopup(MouseEvent e) {
		
		try {
			// The report group shows only when the server has a WebAppURL property; if the lookup
			// throws, the error is printed and the menu still opens with its previous visibility.
			if(ServerProperties.getProperty(m_console.getServerInterface(), "WebAppURL", null) == null) {
				lpopup.setItemsVisible("group_sas_report", false);
			}
			else {
				lpopup.setItemsVisible("group_sas_report", true);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// The delete, rename and properties entries are enabled only while a table row is
		// selected.
		int selpos = m_rss_table.getSelectedRow();
		if(selpos != -1) {
			lpopup.setItemsState("deletefeeditem", true);
			lpopup.setItemsState("renamefeeditem", true);
			lpopup.setItemsState("feeditemprops", true);
		}
		else {
			lpopup.setItemsState("deletefeeditem", false);
			lpopup.setItemsState("renamefeeditem", false);
			lpopup.setItemsState("feeditemprops", false);
		}
		
		// The menu opens at the press point within whichever component raised the event.
		lpopup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * displayNodePopup - shows the feed definition popup menu
	 */
	public void displayNodePopup(MouseEvent e) {

		try {
			if(ServerProperties.getProperty(m_console.getServerInterface(),
				"WebAppURL", null) == null) {
				popup.setItemsVisible("group_sas_report", false);
			}
			else {
				popup.setItemsVisible("group_sas_report", true);
			}
			// definition editing only for admins, and not with security manager type 11
			if(BulkEmailMonitor.isAdmin(m_console.getServerInterface()) &&
				(m_console.getServerInterface().getSecurityManager().getType() != BulkEmailConstants.SECURITY_NONE)) {
				popup.setItemsState("newfeed", true); 
				popup.setItemsState("deletefeeddef", true);
				popup.setItemsState("renamefeeddef", true);
				popup.setItemsState("feeddefprops", true);
			}
			else {
				popup.setItemsState("newfeed", false); 
				popup.setItemsState("deletefeeddef", false);
				popup.setItemsState("renamefeeddef", false);
				popup.setItemsState("feeddefprops", true);
			}
		}
		catch(Exception ee) {
			ee.printStackTrace();
		}
		
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * May return a different object after refresh, since refresh replaces the stored definition.
	 */
	public RssFeedDefinition getFeedDefinition() {
		return feed;
	}
}
