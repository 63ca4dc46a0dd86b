/*
 * Shows the RSS feed definitions kept on the server, both as child nodes under this tree root and
 * as rows in a table that fills the console's content area while the root is active. The
 * constructor puts a new tree model rooted at this node into the console tree, loads two XML popup
 * menus and listens for mouse events on both the tree and the table, then calls refresh. refresh
 * rebuilds the children and the table model on the Swing event thread and then restores each
 * node's saved expanded and selected state through expandNode, which reports a restored selection
 * through the shared m_selected flag. Popup commands reach processCommand, which acts on the rows
 * selected in the table.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class RssFeedRootNode extends BasicNode implements MouseListener, XMLCommandListener{

	private static final long serialVersionUID = 1L;
	/**
	 * processCommand and mousePressed cast this table's model to RssFeedModel; until refresh
	 * installs one, the default model has no rows, so those row loops never run.
	 */
	protected JTable m_top_table = new JTable();
	private JScrollPane m_scroll_table = new JScrollPane(m_top_table);
	private RssFeedConsole m_console = null;
	/**
	 * Holds the same reference as m_me; both are read from the anonymous Runnable in refresh.
	 */
	private RssFeedRootNode m_this = null;
	private ImageIcon m_open_icon = null;
	private ImageIcon m_close_icon = null;
	RssFeedRootNode m_me = this;
	RssFeedModel m_model = null;
    /**
     * Menu for the root node itself, shown by displayNodePopup; lpopup is the table menu shown by
     * displayPopup, and both stay null if loading fails in the constructor.
     */
    XMLPopupMenu popup;
    XMLPopupMenu lpopup;

	
    /*
	 * creates the tree root node
	 */
	public RssFeedRootNode(RssFeedConsole console) throws Exception
	{

		m_console = console;
		m_this = this;
		// The node is its own user object, and toString supplies the label the tree shows for it.
		setUserObject(this);
		m_close_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedFolder.gif"));
		// Both icons load the same image, so the open and closed folder look alike.
		m_open_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedFolder.gif"));

		// This replaces whatever model the console tree had, and refresh and expandNode later cast
		// getModel() to DefaultTreeModel on that basis.
		DefaultTreeModel m_tree_model = new DefaultTreeModel(this);
		m_console.getTree().setModel(m_tree_model);
		Border emptyBorder = BorderFactory.createEtchedBorder();

		TitledBorder title = BorderFactory.createTitledBorder(
				emptyBorder, m_props.getProperty("AvailFeeds.txt"));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
        // A menu load failure is only printed; construction goes on, with the menu that failed
        // left null.
        try {
    	    popup = MuteXMLPopupMenu.create(
    	          "com/ralnoro/email/client/res/RssRootPopup.xml",
      			  "com/ralnoro/email/client/res/",
                  "com/ralnoro/email/client/res/",
                   1);
          popup.addCommandListener(this);
    	    lpopup = MuteXMLPopupMenu.create(
    	          "com/ralnoro/email/client/res/RssFeedDefinitionPopup.xml",
      			  "com/ralnoro/email/client/res/",
                  "com/ralnoro/email/client/res/",
                   0);
            lpopup.addCommandListener(this);
        }
		catch(Exception e) {e.printStackTrace();}

		m_scroll_table.setBorder(title);
		m_top_table.addMouseListener(this);

		m_console.getTree().addMouseListener(this);
		// The rebuild is only queued here, so the children appear after the event thread runs it,
		// not when the constructor returns.
		refresh(console);

	}
	private static String m_name  = null; 
	public String toString()
	{
		// The tree asks toString for the label each time, so it is read from the properties again
		// on every call; the static m_name keeps only the last value.
		m_name = m_props.getProperty("RSSFeeds.txt");
		return m_name;
	}
	public void activateNode(RssFeedConsole console) throws Exception
	{
		super.activateNode(console);
		console.setNodeComponent(m_scroll_table);
	}
	public void deactivateNode(RssFeedConsole console) throws Exception
	{
		super.deactivateNode(console);
		console.setNodeComponent(null);
	}

	private boolean m_selected = false;
	/**
	 * Returns at once; the actual rebuild is posted with invokeLater and runs on the event thread,
	 * after the caller has moved on.
	 */
	public void refresh(final RssFeedConsole console) throws Exception
	{
		SwingUtilities.invokeLater(
				new Runnable() 
				{
					public void run() {
						try
						{
							// Each run starts from an empty root, so a feed deleted on the server
							// does not survive as a stale node.
							m_this.removeAllChildren();
							BulkEmailServer s = m_console.getServerInterface();
							// With no server, run ends here: the old children are already removed,
							// the model is notified, and no expansion or selection happens.
							if (s == null)
							{
								((DefaultTreeModel)m_console.getTree().getModel()).nodeStructureChanged(m_this);
								return;
							}
							// Every definition becomes one RssFeedNode child, added in the order
							// the server's Vector returns them.
							Vector feeds = s.getRssFeedDefinitions();
							for (int i = 0; i < feeds.size(); i++)
							{
								RssFeedDefinition p = 
									(RssFeedDefinition)feeds.get(i);
								RssFeedNode gn = new RssFeedNode(m_console, p);
								m_this.add(gn);
							}

							// The table model and the column 0 renderer are replaced only while
							// the console still returns a server; otherwise the table keeps its
							// last model.
							if (m_console.getServerInterface() != null)
							{
								m_model = new RssFeedModel(feeds);
								m_top_table.setModel(m_model);
								m_top_table.getColumnModel().getColumn(0)
								.setCellRenderer(new RssFeedCellRenderer(m_this));
							}
							
							DefaultTreeModel m = (DefaultTreeModel)m_console.getTree().getModel();
							m.nodeStructureChanged(m_this);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							// The children are gone, so the tree must drop them too.
							((DefaultTreeModel)m_console.getTree().getModel()).nodeStructureChanged(m_this);
						}
						// The flag is cleared before the walk so that, if no RssFeedNode restores
						// a saved selection, the root itself gets selected; this step runs after
						// an exception too.
						m_selected = false;
						expandNode(m_console, m_me);
						if (!m_selected)
						{
							m_console.getTree().setSelectionPath(m_me.getTreePath());
						}
					}
		});
	}
	public Icon getCloseIcon()
	{
		return m_close_icon;
	}
	public Icon getLeafIcon()
	{
		return m_close_icon;
	}
	public Icon getOpenIcon()
	{
		return m_open_icon;
	}
	
	public void mousePressed(MouseEvent e)
	{
		// Only double clicks on the table act here; double clicks on the tree reach this method
		// but do nothing.
		if (e.getClickCount() == 2)
		{
			//Double clicked
			if (e.getSource() instanceof JTable)
			{
				int rows[] = m_top_table.getSelectedRows();
				if (rows.length > 0)
				{
					// Each selected row gets its own update dialog, visited from the last selected
					// row to the first.
					for (int i = rows.length - 1; i >= 0; i--)
					{
						RssFeedDefinition feed = 
							(RssFeedDefinition)((RssFeedModel)
									m_top_table.getModel()).getObjectAt(rows[i]);
						updateRssFeedDefinition(m_console.getFrame(), 
								m_console.getServerInterface(), feed);
					}
				}
			}
		}
	}

	public void processCommand(XMLCommandEvent arg0) {
		String cmd  = arg0.getCommand();
		// Command names are compared ignoring case and come from the two popup menu definitions.
		if (cmd.equalsIgnoreCase("_new_feed_"))
		{
			addRssFeedDefinition(m_console.getFrame(), m_console.getServerInterface());
		}
		else if (cmd.equalsIgnoreCase("_delete_feed_def_"))
		{
			// The selected definitions are collected first and then removed in a single call, in
			// reverse selection order.
			Vector feeds  = new Vector();
			int rows[] = m_top_table.getSelectedRows();
			if (rows.length > 0)
			{
				for (int i = rows.length - 1; i >= 0; i--)
				{
					RssFeedDefinition feed = 
						(RssFeedDefinition)((RssFeedModel)
								m_top_table.getModel()).getObjectAt(rows[i]);
					feeds.add(feed);
				}
				removeRssFeedDefinitions(m_console.getFrame(), 
						m_console.getServerInterface(),
						feeds);
			}
		}
		else if (cmd.equalsIgnoreCase("_rename_feed_def_"))
		{
			int rows[] = m_top_table.getSelectedRows();
			if (rows.length > 0)
			{
				for (int i = rows.length - 1; i >= 0; i--)
				{
					RssFeedDefinition feed = 
						(RssFeedDefinition)((RssFeedModel)
								m_top_table.getModel()).getObjectAt(rows[i]);
					renameRssFeedDefinition(m_console.getFrame(), 
							m_console.getServerInterface(),
							feed);
				}
			}
		}
		else if (cmd.equalsIgnoreCase("_rss_feed_def_props_"))
		{
			int rows[] = m_top_table.getSelectedRows();
			if (rows.length > 0)
			{
				for (int i = rows.length - 1; i >= 0; i--)
				{
					RssFeedDefinition feed = 
						(RssFeedDefinition)((RssFeedModel)
								m_top_table.getModel()).getObjectAt(rows[i]);
					updateRssFeedDefinition(m_console.getFrame(), 
							m_console.getServerInterface(),
							feed);
					// After each row's update an "RssUpdate" notification with empty properties
					// goes to the server; if it fails, the failure is printed and the next row is
					// still processed.
					try
					{
						Properties plist = new Properties();
						m_console.getServerInterface().fireServerNotification("RssUpdate" , plist);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else if (cmd.equalsIgnoreCase("_add_feed_item_"))
		{
			Vector feedDefs = new Vector();
			int rows[] = m_top_table.getSelectedRows();
			if (rows.length > 0)
			{
				for (int i = rows.length - 1; i >= 0; i--)
				{
					RssFeedDefinition feed = 
						(RssFeedDefinition)((RssFeedModel)
								m_top_table.getModel()).getObjectAt(rows[i]);
					feedDefs.add(feed);
				}
			}
		}
		else if (cmd.equalsIgnoreCase("_run_report_"))
		{
			int[] selected_rows = new int[0];
			
			try
			{
				// This call checks that the report adapter is available by throwing when it is
				// not; the exception is shown in a dialog and no report is opened.
				SASOOBAdapter.isOOBAdapterAvailable(m_console.getServerInterface());
			}
			catch(Exception ee)
			{
				EmailServerClientUtils.postExceptionDialog(m_console.getTree(), ee);
				return;
				
			}
			if (m_top_table != null)
			{
				selected_rows = m_top_table.getSelectedRows();
			}
			for (int j = 0; j < selected_rows.length; j++)
			{
				// Column 0 of the table model must return the RssFeedDefinition itself for this
				// cast to succeed.
				RssFeedDefinition feed = (RssFeedDefinition)m_top_table.getValueAt(selected_rows[j], 0);
				try 
				{
					Locale l = java.util.Locale.getDefault();
					BulkEmailServer m_server = m_console.getServerInterface();
					// For moniker m1 and the default locale en_US, this builds the WebAppURL value
					// followed by
					// oobreports.jsp?moniker=m1&server={0}&user={1}&password={2}&internal=true&lcl=en_US,
					// with the three placeholders left in place for getGroupReportURL.
					String m_url_tmpl = ServerProperties.getProperty(m_server, "WebAppURL", null);
					m_url_tmpl += "oobreports.jsp?moniker=" + feed.getMoniker();
			
					m_url_tmpl += "&server={0}&user={1}&password={2}&internal=true";
					m_url_tmpl += "&lcl=" + l.toString();
					String url = m_server.getGroupReportURL(m_url_tmpl, null);
					if(BulkEmailMonitor.m_debug) System.out.println("NOTE: SAS Reports URL - " + url);
					// The finished URL goes into the browser command template, the command is
					// started as a separate process, and the client frame moves behind it; a
					// failure on one row is shown in a dialog and the loop goes on.
					String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
					if(BulkEmailMonitor.m_debug) System.out.println("NOTE: SAS Reports URL - " + url);
					Runtime.getRuntime().exec(command);
					m_console.getFrame().toBack();

				} 
				catch (Exception ee) 
				{
					EmailServerClientUtils.postExceptionDialog(m_console.getTree(), ee);
				} 
			}
		}
	}
	/**
	 * Removes the children without notifying the tree model, so the tree view does not update
	 * until something else reports the change.
	 */
	public void clear()
	{
		try
		{
			m_me.removeAllChildren();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Walks the subtree depth first; saved preferences default to expanded and not selected, and
	 * if several nodes saved a selection, the last one visited ends up selected.
	 */
	protected void expandNode(RssFeedConsole console, DefaultMutableTreeNode p)
	{
		try
		{
			if (p instanceof RssFeedNode)
			{
				// restore the expanded and selected state saved in the node preferences
				RssFeedNode en = (RssFeedNode)p;
				if (en.getNodePreferences().getBoolean("expanded", true))
				{
					TreePath tp = en.getTreePath();
					en.expandNode(console);
					console.getTree().expandPath(tp);
					DefaultTreeModel m = (DefaultTreeModel)console.getTree().getModel();
					m.nodeStructureChanged(en);

				}
				if (en.getNodePreferences().getBoolean("selected", false))
				{
					TreePath tp = en.getTreePath();
					console.getTree().getSelectionModel().setSelectionPath(tp);
					console.getTree().scrollPathToVisible(tp);
					m_selected = true;
				}

			}

			// Children are counted after the node's own expandNode call, so any children it loads
			// are walked too; each recursive call catches its own exceptions, so a failing child
			// does not stop its siblings.
			int childCount = p.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				DefaultMutableTreeNode c = (DefaultMutableTreeNode)p.getChildAt(i);
				expandNode(console, c);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void displayPopup(MouseEvent e) 
	{
		int selpos = m_top_table.getSelectedRow();
		try 
		{
			// The report group is shown only when the server has a WebAppURL property, since the
			// report command builds its address from it.
			if (
					(ServerProperties.getProperty(m_console.getServerInterface(), "WebAppURL", null)) == null)
			{
				lpopup.setItemsVisible("group_sas_report", false);
			}
			else
			{
				lpopup.setItemsVisible("group_sas_report", true);
			}
			lpopup.setItemsVisible("addfeeditem", false);
			// Editing items are enabled only for an administrator on a server whose security
			// manager type is not SECURITY_NONE; in the other branch the report group keeps
			// whatever enabled state it had before.
			if (BulkEmailMonitor.isAdmin(m_console.getServerInterface()) &&
					(m_console.getServerInterface().getSecurityManager().getType() != BulkEmailConstants.SECURITY_NONE))
			{
				lpopup.setItemsState("newfeed", true);
				if (selpos != -1)
				{
					lpopup.setItemsState("deletefeeddef", true);
					lpopup.setItemsState("renamefeeddef", true);
					lpopup.setItemsState("feeddefprops", true);
					lpopup.setItemsState("group_sas_report", true);
				}
				else
				{
					lpopup.setItemsState("deletefeeddef", false);
					lpopup.setItemsState("renamefeeddef", false);
					lpopup.setItemsState("feeddefprops", false);
					lpopup.setItemsState("group_sas_report", false);
				}
			}
			else
			{
				lpopup.setItemsState("newfeed", false);
				lpopup.setItemsState("deletefeeddef", false);
				lpopup.setItemsState("renamefeeddef", false);
				lpopup.setItemsState("feeddefprops", false);
			}

		} 
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		// This is set outside the try, so it is applied even when a server call above fails,
		// though the item was hidden earlier in the same call.
		if (selpos != -1)
		{
			lpopup.setItemsState("addfeeditem", true);
		}
		else
		{
			lpopup.setItemsState("addfeeditem", false);
		}
		lpopup.show(e.getComponent(), e.getX(), e.getY());
	}
	/**
	 * The root menu only toggles "newfeed", using the same administrator and security-type test as
	 * the table menu.
	 */
	public void displayNodePopup(MouseEvent e) 
	{
		try 
		{
			if (BulkEmailMonitor.isAdmin(m_console.getServerInterface()) &&
					(m_console.getServerInterface().getSecurityManager().getType() != BulkEmailConstants.SECURITY_NONE))
			{
				popup.setItemsState("newfeed", true);

			}
			else
			{
				popup.setItemsState("newfeed", false);
			}

		} 
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
}
