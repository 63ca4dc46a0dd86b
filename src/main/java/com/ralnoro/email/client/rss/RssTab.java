/*
 * Shows RSS feeds as a split pane, with a tree of feed nodes on the left and the selected node's
 * component on the right. Tree events drive the nodes: when a node is about to expand or collapse,
 * an RssFeedNode is expanded or collapsed and the tree model is told its structure changed. When
 * the selection changes, the old BasicNode is deactivated and the new one is activated.
 * refresh(Properties) rebuilds from the root or refreshes only the matching feed nodes, depending
 * on the Feed and Action entries. The divider position is kept in user Preferences under
 * "expl_splitter_loc", and the busy state is passed on to the monitor around each tree handler.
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

public class RssTab 
extends JSplitPane 
implements RssFeedConsole,TreeSelectionListener,TreeWillExpandListener,TreeExpansionListener
{
  private static final long serialVersionUID = 1L;
  private BulkEmailMonitor m_monitor = null;
  protected JTree feedTree = new JTree();
  private BasicNode m_current = null;
  protected RssFeedRootNode	m_root = null;
  private TreePath ltp = null;
 
  /**
   * The preferences node is per user and is keyed by the package of RssTab.
   */
  protected static Preferences m_prefs = Preferences.userNodeForPackage(RssTab.class);

  public RssTab(BulkEmailMonitor monitor)
  throws Exception
  {
    super();
    m_monitor = monitor;
    init();
  }
  private  void init() 
  throws Exception 
  {
    JScrollPane sp = new JScrollPane(feedTree);
    setLeftComponent(sp);
    // Restores the saved divider position, falling back to 250 pixels when none is stored.
    setDividerLocation(m_prefs.getInt("expl_splitter_loc", 250));
    feedTree.addTreeExpansionListener(this); 

    feedTree.setCellRenderer(new RssFeedRenderer());
    feedTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    feedTree.addTreeSelectionListener(this);
    feedTree.addTreeWillExpandListener(this);
    m_root = new RssFeedRootNode(this);

    // Deferred so that selecting the root happens after construction finishes. The selection fires
    // valueChanged, which activates the root node.
    SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          {
            feedTree.setSelectionPath(m_root.getTreePath());
            feedTree.scrollPathToVisible(m_root.getTreePath());
          }
        }
    );
  }
  /**
   * Reads the optional "Feed", "FeedItem" and "Action" entries. A null p, or one without a Feed,
   * leads to a full rebuild from the root.
   */
  public void refresh(Properties p)
  {
    RssFeedDefinition rfd = null;
    RssItem fi = null;
    String action = "";
    
    if (p != null)
    {
      Object o = p.get("Feed");
      if (o != null)
        rfd = (RssFeedDefinition)o;
      
      o = p.get("FeedItem");
      if (o != null)
        fi = (RssItem)o;
      
      action = (String)p.get("Action");
      if (action == null)
        action = "";
    }

    // A full rebuild happens when there is no feed, or when the action is Remove, Add or Update,
    // compared without regard to case. For example, a Feed with Action "Edit" or no Action falls
    // to refreshFeedDefinition, which refreshes just that feed.
    if ((rfd == null) ||  
        (rfd != null && action.equalsIgnoreCase("Remove")) ||  
        (rfd != null && action.equalsIgnoreCase("Add")) ||
        (rfd != null && action.equalsIgnoreCase("Update")))
    {
      // When a whole feed is removed (no item given), the root path is saved for reselection. When
      // only an item is removed, the current selection is kept.
      if (action.equalsIgnoreCase("Remove"))
      { 
        if (fi == null)
          ltp = m_root.getTreePath();
        else
          ltp = getTree().getSelectionPath();
      }
      else
        ltp = getTree().getSelectionPath();

      try 
      {
        // While refreshAbility is false, nothing is rebuilt; only the path to restore is recorded.
        if (refreshAbility)
        {
          getTree().setEnabled(true);
          if (getRightComponent() != null)
              getRightComponent().setEnabled(true);
          m_root.refresh(this);
          // Reselection is queued with invokeLater so that it runs after the rebuild's tree events
          // are handled. It happens only when a feed was named. ltp is cleared afterwards so a
          // later refresh does not reuse it.
          if (rfd != null)
          {
            SwingUtilities.invokeLater(
                new Runnable()
                {
                  public void run()
                  {
                    try
                    {
                      if (ltp != null)
                        feedTree.setSelectionPath(ltp);

                      ltp = null;
                    }
                    catch (Exception e)
                    {
                      e.printStackTrace();
                    }
                  }
            });
          }
        }
      }
      catch (Exception e) 
      {
        e.printStackTrace();
      }
    }
    else 
      refreshFeedDefinition(rfd);
  }
  /**
   * Walks every node in preorder, the root included. Each node whose user object is an RssFeedNode
   * with a moniker equal to rfd's (ignoring case) is refreshed. A failure on one node is printed
   * and the walk goes on.
   */
  private TreePath refreshFeedDefinition(RssFeedDefinition rfd)
  {
      Enumeration e = ((DefaultMutableTreeNode)m_root).preorderEnumeration();
      while (e.hasMoreElements())
      {
        DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode)e.nextElement();
        Object o = mutableNode.getUserObject();
        if ((o != null) && (o instanceof RssFeedNode))
        {
          RssFeedDefinition fd = ((RssFeedNode)o).getFeedDefinition();
          if (rfd.getMoniker().equalsIgnoreCase(fd.getMoniker()))
          {
            try { ((RssFeedNode)o).refresh(this); } catch (Exception se) { se.printStackTrace(); };
          }
        }
      }
      return null;
  }
  /**
   * Disables the tree and the right pane and blanks the right pane. A later refresh while
   * refreshAbility is true enables them again.
   */
  public void clear()
  {
    m_root.clear();
    getTree().setEnabled(false);
    if (getRightComponent() != null)
      getRightComponent().setEnabled(false);
    setNodeComponent(new JLabel());
  }
  public void setBusy(boolean busy)
  {
    m_monitor.setBusy(busy);
  }
  public JTree getTree() { return feedTree; }

  /**
   * The busy flag is cleared even on failure, because the catch only posts a dialog.
   * nodeStructureChanged makes the tree reload whatever children expandNode left under the node.
   */
  public void treeWillExpand(TreeExpansionEvent evt) 
  {
    setBusy(true);
    try
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
      if (node != null && node instanceof RssFeedNode) 
      {
        RssFeedNode en = (RssFeedNode)node;
        en.expandNode(this);
        DefaultTreeModel m = (DefaultTreeModel)getTree().getModel();
        m.nodeStructureChanged(node);
        getTree().treeDidChange(); 
      }
    }
    catch (Exception e)
    {
      Utils.postExceptionDialog(this,e);
    }
    setBusy(false);
  }
  /**
   * Takes the closed, leaf and open icons from each BasicNode before the superclass chooses among
   * them. The renderer instance is shared, so a value that is not a BasicNode keeps the icons set
   * by the previous call.
   */
  private class RssFeedRenderer 
  extends DefaultTreeCellRenderer
  {
    private static final long serialVersionUID = 1L;
    public Component getTreeCellRendererComponent(
        JTree tree, Object value, boolean sel, boolean expanded,
        boolean leaf, int row, boolean focus)
    {
      if (value instanceof BasicNode)
      {
        BasicNode enode = (BasicNode) value;
        Icon i = enode.getCloseIcon();
        setClosedIcon(i);
        i = enode.getLeafIcon();
        setLeafIcon(i);
        i = enode.getOpenIcon();
        setOpenIcon(i);
      }
      return super.getTreeCellRendererComponent(tree, value, sel, expanded,leaf, row, focus);
    }
  }

  public void treeCollapsed(TreeExpansionEvent evt) 
  {
  }
  public void treeExpanded(TreeExpansionEvent evt) 
  {
  }
  /**
   * Mirrors treeWillExpand, but calls collapseNode instead.
   */
  public void treeWillCollapse(TreeExpansionEvent evt) 
  {
    setBusy(true);
    try
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
      if (node != null && node instanceof RssFeedNode) 
      {
        RssFeedNode en = (RssFeedNode)node;
        en.collapseNode(this);
        DefaultTreeModel m = (DefaultTreeModel)getTree().getModel();
        m.nodeStructureChanged(node);
        getTree().treeDidChange(); 
      }
    }
    catch (Exception e)
    {
      Utils.postExceptionDialog(this,e);
    }
    setBusy(false);
  }
  /**
   * {@inheritDoc}
   */
  public void valueChanged(TreeSelectionEvent e) 
  {
    setBusy(true);
    // Every selected node is cast to BasicNode; a node that is not one ends in an exception
    // dialog. Selecting the node that is already current does nothing.
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
    try
    {
      if (node != null && node != m_current)
      {
        if (m_current != null)
          m_current.deactivateNode(this);

        m_current = (BasicNode) node;
        m_current.activateNode(this);
        m_current.setCommandItemsState();
      }
    }
    catch (Exception ex)
    {
      Utils.postExceptionDialog(this,ex); 
    }
    setBusy(false);
  }
  protected int m_explorer_splitter_loc = m_prefs.getInt("expl_splitter_loc", 200);
  /**
   * The divider position is read and saved before the component is swapped, because
   * setRightComponent can move the divider. It is then put back, so each node's view keeps the
   * user's split. A null component becomes a blank label.
   */
  public void setNodeComponent(JComponent c)
  {
    if (c == null)
      c = new JLabel(" ");
    m_explorer_splitter_loc = getDividerLocation();
    m_prefs.putInt("expl_splitter_loc", m_explorer_splitter_loc);
    setRightComponent(c);
    setDividerLocation(m_explorer_splitter_loc);
  }
  public BulkEmailServer getServerInterface() { return m_monitor.getServerInterface(); }
  public JFrame getFrame() { return m_monitor; }

  /**
   * Starts as true, so refreshes work from construction onwards.
   */
  private boolean refreshAbility = true;
  /**
   * Turning refresh back on triggers a full rebuild with no properties, so no selection is
   * restored.
   */
  public void setRefreshAbility(boolean v)
  {
    refreshAbility = v;
    if (v)
      refresh(null);   
  }
}
