/*
 * Shows RSS feeds as a lazily expanded tree on the left of a split pane and the selected node's
 * component on the right. The tab listens to its own tree. A new selection deactivates the old
 * node and activates the new one, which can place its component through setNodeComponent. Expand
 * and collapse events let feed nodes load or drop their children. Change notices reach refresh as
 * a Properties bag and either refresh one feed in place or rebuild from the root and restore the
 * prior selection. setBusy, the server interface and the frame all come from the owning monitor.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.visuals.common.Utils;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class RssTab extends JSplitPane implements RssFeedConsole, TreeSelectionListener, TreeWillExpandListener, TreeExpansionListener  {
	private static final long serialVersionUID = 1L;
	private BulkEmailMonitor m_monitor = null;
	protected JTree feedTree = new JTree();
	private BasicNode m_current = null;
	protected RssFeedRootNode m_root = null;
	/**
	 * Selection to restore after a root refresh; shared with the deferred Runnable in refresh,
	 * which clears it after use.
	 */
	private TreePath ltp = null;
	/**
	 * Static and per-user, so the saved divider position is shared by all instances and survives
	 * restarts.
	 */
	protected static Preferences m_prefs = Preferences.userNodeForPackage(RssTab.class);
	
	public RssTab(BulkEmailMonitor monitor) throws Exception {
		super();
		m_monitor = monitor;
		init();
	}
	
	private void init() throws Exception {
		JScrollPane sp = new JScrollPane(feedTree);
		setLeftComponent(sp);
		
		setDividerLocation(250);

		// let me know when things open and close
		feedTree.addTreeExpansionListener(this);

		feedTree.setCellRenderer(new RssFeedRenderer());
		feedTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		feedTree.addTreeSelectionListener(this);
		feedTree.addTreeWillExpandListener(this);

		m_root = new RssFeedRootNode(this);

        // Deferred until construction has finished; selecting the root fires valueChanged, which
        // activates it.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		feedTree.setSelectionPath(m_root.getTreePath());
        		feedTree.scrollPathToVisible(m_root.getTreePath());
   		    }
   		});
	}
	
	public void refresh(Properties p) {
		RssFeedDefinition rfd = null;
		RssItem fi = null;
		String action = "";
		// A missing action becomes an empty string so the comparisons below never meet null.
		if (p != null) {
			Object o = p.get("Feed"); if (o != null) { rfd = (RssFeedDefinition)o; }
			o = p.get("FeedItem"); if (o != null) { fi = (RssItem)o; }
			action = (String)p.get("Action"); if (action == null) { action = ""; }
		}
		// Only a feed whose action is not Remove, Add or Update takes the narrow path: Feed=X with
		// no Action refreshes just X's nodes and returns, while Feed=X with Update, or no feed at
		// all, rebuilds from the root.
		if (rfd == null) {
			// do nothing
		} else if (rfd != null && action.equalsIgnoreCase("Remove")) {
			// do nothing
		} else if (rfd != null && action.equalsIgnoreCase("Add")) {
			// do nothing
		} else if (rfd != null && action.equalsIgnoreCase("Update")) {
			// do nothing
		} else {
			refreshFeedDefinition(rfd);
			return;
		}

		if (action.equalsIgnoreCase("Remove")) {
			// Removing a whole feed moves selection to the root, since the selected path may lie
			// inside that feed; removing one item keeps the current selection.
			if (fi == null) {
				ltp = m_root.getTreePath();
			} else {
				ltp = getTree().getSelectionPath();
			}
		} else {
			ltp = getTree().getSelectionPath();
		}
		
		try {
			// Re-enables what clear disabled; with refreshing switched off nothing here runs,
			// though ltp is still recorded.
			if (refreshAbility) {
		    	getTree().setEnabled(true);
		    	if (getRightComponent() != null) { getRightComponent().setEnabled(true); }
				m_root.refresh(this);
				 // Deferred so reselection runs after the tree has handled the model changes from
				 // m_root.refresh.
				 if (rfd != null) {               	
		           	 SwingUtilities.invokeLater(new Runnable() {
		           		 public void run() {
		           			 try {
		           				 if (ltp != null) { feedTree.setSelectionPath(ltp); }
		           				 ltp = null;
		           			 } catch (Exception e) { e.printStackTrace(); }
		            	 }
		           	 });
				 }
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	private TreePath refreshFeedDefinition(RssFeedDefinition rfd) {
		// Walks every node in preorder and refreshes each whose user object is an RssFeedNode with
		// the same moniker, compared case-insensitively; a failing node is printed and the walk
		// goes on. The result is null in every case.
		for (Enumeration nodes = ((DefaultMutableTreeNode)m_root).preorderEnumeration(); nodes.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			Object o = node.getUserObject();
			if (o != null) {
				if (o instanceof RssFeedNode) {
					RssFeedDefinition fd = ((RssFeedNode)o).getFeedDefinition();
					if (rfd.getMoniker().equalsIgnoreCase(fd.getMoniker())) {
						try {
							((RssFeedNode)o).refresh(this);	
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
			}
		}
		return null;
	}
	
	public void clear() {
		m_root.clear();
		getTree().setEnabled(false);
    	if (getRightComponent() != null) { getRightComponent().setEnabled(false); }
	}
	
	public void setBusy(boolean busy) {
		m_monitor.setBusy(busy);
	}

	public JTree getTree() { return feedTree; }
	
    /**
     * Lets a feed node load its children before Swing expands it, then reports the structure
     * change so the tree shows them; errors go to a dialog and busy is still cleared.
     */
    public void treeWillExpand(TreeExpansionEvent evt) {
        setBusy(true);
		try {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
			if (node != null && (node instanceof RssFeedNode)) {
				RssFeedNode en = (RssFeedNode)node;
				en.expandNode(this);
				DefaultTreeModel m = (DefaultTreeModel)getTree().getModel();
				m.nodeStructureChanged(node);
				getTree().treeDidChange();
			}
		} catch (Exception e) {
			Utils.postExceptionDialog(this, e);
		}
		setBusy(false);
    }
    
    private class RssFeedRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
			if (value instanceof BasicNode) {
				BasicNode enode = (BasicNode)value;
				Icon i = enode.getCloseIcon(); setClosedIcon(i);
				i      = enode.getLeafIcon(); setLeafIcon(i);
				i      = enode.getOpenIcon(); setOpenIcon(i);
			}
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
		}
	}	
    
    public void treeCollapsed(TreeExpansionEvent evt) {}
    public void treeExpanded(TreeExpansionEvent evt) {}

    public void treeWillCollapse(TreeExpansionEvent evt) {
    	setBusy(true);
		try {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
			if (node != null && (node instanceof RssFeedNode)) {
				RssFeedNode en = (RssFeedNode)node;
				en.collapseNode(this);
				DefaultTreeModel m = (DefaultTreeModel)getTree().getModel();
				m.nodeStructureChanged(node);
				getTree().treeDidChange();
			}
		} catch (Exception e) {
			Utils.postExceptionDialog(this, e);
		}
		setBusy(false);
    }

	public void valueChanged(TreeSelectionEvent e) {
		setBusy(true);

		DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
		try {
			// Reselecting the current node does nothing; otherwise the old node is deactivated
			// before the new one is activated, and a node that is not a BasicNode fails the cast
			// into the error dialog.
			if ( node!=null && node!=m_current ) {
				if ( m_current!=null ) { m_current.deactivateNode(this); }
				m_current = (BasicNode)node;
				m_current.activateNode(this);
				m_current.setCommandItemsState();
			}
		} catch (Exception ex) { Utils.postExceptionDialog(this, ex); }
		
		setBusy(false);
	}
    
    protected int m_explorer_splitter_loc = m_prefs.getInt("expl_splitter_loc", 200);
	/**
	 * A null component becomes a blank label; the divider position is read and saved before the
	 * swap and applied after it, so it stays put and persists.
	 */
	public void setNodeComponent(JComponent c) {
        if (c==null) {
        	c = new JLabel(" ");
        }
        m_explorer_splitter_loc = getDividerLocation();
        m_prefs.putInt("expl_splitter_loc", m_explorer_splitter_loc);
        setRightComponent( c );
        setDividerLocation(m_explorer_splitter_loc);
	}
	public BulkEmailServer getServerInterface() {
		return m_monitor.getServerInterface();
	}
	public JFrame getFrame() { return m_monitor; }

	private boolean refreshAbility = true;
	/**
	 * Turning refresh back on calls refresh(null), which rebuilds from the root without
	 * reselecting because no feed is given.
	 */
	public void setRefreshAbility(boolean v) {
		this.refreshAbility = v;
		if (v) { refresh(null); }
	}
}
