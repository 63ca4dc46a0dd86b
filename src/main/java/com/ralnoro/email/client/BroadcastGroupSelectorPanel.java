package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel holding a tree of the server's broadcast groups. The root node stands for the top
 * level and has no group. The tree is read on a background thread; join() waits for it.
 */
public class BroadcastGroupSelectorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private BulkEmailServer m_server = null;
	private JTree m_tree = null;
	private DefaultMutableTreeNode m_root = null;
	private Thread m_loader = null;

	/**
	 * Reads the groups and waits until the tree is filled.
	 */
	public BroadcastGroupSelectorPanel(BulkEmailServer server, BulkEmailBroadcastGroup initial)
	{
		this(server, initial, true);
	}

	/**
	 * With join false the constructor returns while the groups are still being read; call join()
	 * before using the tree's rows.
	 */
	public BroadcastGroupSelectorPanel(BulkEmailServer server, BulkEmailBroadcastGroup initial, boolean join)
	{
		m_root = new DefaultMutableTreeNode(new GroupInfo(null, server));
		m_tree = new JTree(new DefaultTreeModel(m_root));
		m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		m_tree.setShowsRootHandles(true);
		setLayout(new BorderLayout());
		add(new JScrollPane(m_tree), BorderLayout.CENTER);
		populate(server, initial);
		if (join)
			join();
	}

	public JTree getTree()
	{
		return m_tree;
	}

	/**
	 * Waits until the last started read of the groups has finished.
	 */
	public void join()
	{
		try
		{
			if (m_loader != null)
				m_loader.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Rebuilds the tree from the server on a new thread and selects the initial group (or the
	 * root when it is null or not found). A null server leaves only the root.
	 */
	public void populate(BulkEmailServer server, BulkEmailBroadcastGroup initial)
	{
		m_server = server;
		m_loader = new LoadThread(server, initial);
		m_loader.start();
	}

	/**
	 * The group of the first selected node; null when nothing or the root is selected.
	 */
	public BulkEmailBroadcastGroup getGroup()
	{
		TreePath path = m_tree.getSelectionPath();
		if (path == null)
			return null;
		return getGroup(path.getLastPathComponent());
	}

	/**
	 * The group of a node of this tree; null for the root.
	 */
	public BulkEmailBroadcastGroup getGroup(Object node)
	{
		if (node instanceof DefaultMutableTreeNode)
		{
			Object o = ((DefaultMutableTreeNode)node).getUserObject();
			if (o instanceof GroupInfo)
				return ((GroupInfo)o).getGroup();
		}
		return null;
	}

	/**
	 * The groups of all selected nodes, in selection order; the root adds null.
	 */
	public Vector getGroups()
	{
		Vector v = new Vector();
		TreePath[] paths = m_tree.getSelectionPaths();
		if (paths != null)
		{
			for (int i = 0; i < paths.length; i++)
				v.add(getGroup(paths[i].getLastPathComponent()));
		}
		return v;
	}

	private void addChildren(DefaultMutableTreeNode parent, Vector proxies)
	{
		if (proxies == null)
			return;
		for (int i = 0; i < proxies.size(); i++)
		{
			BulkEmailBroadcastGroupProxy p = (BulkEmailBroadcastGroupProxy)proxies.get(i);
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new GroupInfo(p, m_server));
			parent.add(node);
			addChildren(node, p.getSubGroupProxies());
		}
	}

	private class LoadThread extends Thread
	{
		private BulkEmailServer t_server;
		private BulkEmailBroadcastGroup t_initial;

		public LoadThread(BulkEmailServer s, BulkEmailBroadcastGroup initial)
		{
			t_server = s;
			t_initial = initial;
		}

		public void run()
		{
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(new GroupInfo(null, t_server));
			String initial_path = null;
			try
			{
				if (t_server != null)
				{
					// getAllGroups returns the first level with every level below filled in
					addChildren(root, t_server.getAllGroups());
					if (t_initial != null)
						initial_path = t_initial.getGroupPath();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_root = root;
			m_tree.setModel(new DefaultTreeModel(root));

			DefaultMutableTreeNode select = root;
			if (initial_path != null)
			{
				java.util.Enumeration en = root.breadthFirstEnumeration();
				while (en.hasMoreElements())
				{
					DefaultMutableTreeNode n = (DefaultMutableTreeNode)en.nextElement();
					if (initial_path.equalsIgnoreCase(((GroupInfo)n.getUserObject()).getGroupPath()))
					{
						select = n;
						break;
					}
				}
			}
			TreePath path = new TreePath(select.getPath());
			m_tree.expandPath(path);
			m_tree.setSelectionPath(path);
			m_tree.scrollPathToVisible(path);
		}
	}

	/**
	 * User object of the tree nodes: the group (null for the root), its name and its full path.
	 */
	public static class GroupInfo extends com.ralnoro.email.client.monitor.GroupInfo
	{
		private static final long serialVersionUID = 1L;

		public GroupInfo(BulkEmailBroadcastGroupProxy group, BulkEmailServer server)
		{
			super(group, server);
		}
	}
}
