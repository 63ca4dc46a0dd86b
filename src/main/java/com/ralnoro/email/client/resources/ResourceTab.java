/*
 * Shows the resource explorer as a split pane, with a single-selection tree of ResourceNode
 * objects on the left and a node-supplied component on the right. The tree listeners hand work to
 * the nodes. A node loads its children before it expands and releases them before it collapses. On
 * selection the previous node is deactivated, and the new one is activated and asked to update its
 * command items. Each of these steps marks the monitor busy while it runs. setNodeComponent swaps
 * the right side and keeps the divider position, saving it in user preferences. refresh, clear and
 * setRefreshAbility let the owner stop and restart refreshing from the root.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.Utils;

import java.awt.Component;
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
import javax.swing.tree.TreeSelectionModel;

public class ResourceTab extends JSplitPane implements ResourceConsole, TreeSelectionListener,
	TreeWillExpandListener, TreeExpansionListener
{
	private static final long serialVersionUID = 1L;
	private BulkEmailMonitor m_monitor = null;
	private JTree resourceTree = new JTree();
	private ResourceNode m_current = null;	
	private ResourceRootNode m_root = null;
	/**
	 * Static, so every tab reads and writes the same "expl_splitter_loc" divider position.
	 */
	protected static Preferences m_prefs = Preferences.userNodeForPackage(ResourceTab.class);	


	public ResourceTab(BulkEmailMonitor monitor) throws Exception
	{
		m_monitor = monitor;
		init();
	}

	private void init() throws Exception
	{
		JScrollPane sp = new JScrollPane(resourceTree);

		setLeftComponent(sp);
		// Falls back to 250 when no position has been saved.
		setDividerLocation(m_prefs.getInt("expl_splitter_loc", 250));

		// add this class as the tree expansion and selection listener
		resourceTree.addTreeExpansionListener(this);
		resourceTree.setCellRenderer(new ResourceRenderer());
		resourceTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		resourceTree.addTreeSelectionListener(this);
		resourceTree.addTreeWillExpandListener(this);
		
		resourceTree.setDragEnabled(true);
		resourceTree.setTransferHandler(new GroupTreeTransferHandler(m_monitor));
		
		m_root = new ResourceRootNode(this);

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Queued so that the selection happens after construction; it fires valueChanged,
				// which activates the root node.
				resourceTree.setSelectionPath(m_root.getTreePath());
			}
		});
	}
	
	public void refreshView(Properties p)
	{
		Object o = getTree().getLastSelectedPathComponent();
		// Only the selected node is refreshed, and nothing happens when the selection is not a
		// ResourceNode.
		if(o instanceof ResourceNode)
		{
			ResourceNode rn = (ResourceNode)o;
			try
			{
				rn.refreshView(this);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void refresh()
	{
		try
		{
			// While refreshing is disabled this is a no-op; setRefreshAbility(true) calls it again
			// at once.
			if(!refreshAbility)
				return;

			// Re-enables the tree and the right component that clear disabled.
			getTree().setEnabled(true);
			if(getRightComponent() != null)
				getRightComponent().setEnabled(true);
			m_root.refresh(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clear()
	{
		m_root.clear();
		getTree().setEnabled(false);
		// The right side is blanked until a node supplies a new component.
		setNodeComponent(new JLabel());
	}

	public void setBusy(boolean busy)
	{
		m_monitor.setBusy(busy);
	}

	public JTree getTree()
	{
		return resourceTree;
	}
	
	/*
	 *  Tree Expansion Listener functions
	 */ 
	
	// lets the node load its children before it expands
	public void treeWillExpand(TreeExpansionEvent evt)
	{	
		setBusy(true);
		
		try
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
			if((node != null) && (node instanceof ResourceNode))
			{
				ResourceNode en = (ResourceNode)node;
				en.expandNode(this);
				DefaultTreeModel m = (DefaultTreeModel)getTree().getModel();
				
				// Tells the model that the node's children changed, so the tree shows what
				// expandNode loaded; errors go to a dialog instead of propagating out of the
				// listener.
				m.nodeStructureChanged(node);
				getTree().treeDidChange();
			}
		}
		catch(Exception e)
		{
			Utils.postExceptionDialog(this, e);
		}
		
		setBusy(false);
	}

	private class ResourceRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
														boolean leaf, int row, boolean focus)
		{
			if(value instanceof ResourceNode)
			{
				ResourceNode enode = (ResourceNode) value;
				// One renderer paints every row, so each node's icons are set just before that
				// node is drawn.
				Icon i = enode.getCloseIcon();
				setClosedIcon(i);
				i = enode.getLeafIcon();
				setLeafIcon(i);
				i = enode.getOpenIcon();
				setOpenIcon(i);
			}
			return (super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus));
		}
	}							
	
	public void treeCollapsed(TreeExpansionEvent evt) 
	{
	}
	    
	public void treeExpanded(TreeExpansionEvent evt) 
	{
	}
	
	// lets the node release its children before it collapses
	public void treeWillCollapse(TreeExpansionEvent evt)
	{	
		setBusy(true);
		
		try
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
			if((node != null) && (node instanceof ResourceNode))
			{
				ResourceNode en = (ResourceNode)node;
				en.collapseNode(this);
				DefaultTreeModel m = (DefaultTreeModel)getTree().getModel();
				
				m.nodeStructureChanged(node);
				getTree().treeDidChange();
			}
		}
		catch(Exception e)
		{
			Utils.postExceptionDialog(this, e);
		}
		
		setBusy(false);
	}
	
	public void valueChanged(TreeSelectionEvent e)
	{
		setBusy(true);

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		
		try
		{
			// Reselecting the current node does nothing; the cast below expects every selectable
			// node to be a ResourceNode.
			if( (node != null)	&&	(node != m_current) )
			{
				if(m_current != null)
					m_current.deactivateNode(this);

				m_current = (ResourceNode)node;
				m_current.activateNode(this);
				
				m_current.setCommandItemsState();
			}
		}
		catch(Exception ex)
		{
			Utils.postExceptionDialog(this, ex);
		}

		setBusy(false);
	}
	
	/**
	 * Field initializers run before the constructor body, so this value is read before init sets
	 * the divider; the default of 200 differs from the 250 used there.
	 */
	protected int m_explorer_splitter_loc = m_prefs.getInt("expl_splitter_loc", 200);

	public void setNodeComponent(JComponent c)
	{
		if(c == null)
			c = new JLabel(" ");

		// The divider is read before the component is swapped because setRightComponent can move
		// it. For example, if the user dragged it to 320, the new component opens at 320 and 320
		// is saved.
		m_explorer_splitter_loc = getDividerLocation();
		m_prefs.putInt("expl_splitter_loc", m_explorer_splitter_loc);
		setRightComponent(c);
		setDividerLocation(m_explorer_splitter_loc );
	}


	public BulkEmailServer getServerInterface() 
	{
		return m_monitor.getServerInterface();
	}

	public JFrame getFrame() 
	{
		return m_monitor;
	}

	/**
	 * Starts enabled, so refresh works until setRefreshAbility(false) is called.
	 */
	private boolean refreshAbility = true;
	
	public void setRefreshAbility(boolean v)
	{
		refreshAbility = v;
		if(v)
			refresh();
	}
}
