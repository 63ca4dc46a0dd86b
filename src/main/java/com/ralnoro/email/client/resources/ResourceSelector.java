/*
 * Presents a modal dialog in which the user picks one or more remote resource files. A tree on the
 * left lists the server's resource groups, and a table on the right lists the files of the
 * selected group. Construction builds the window and queues populateGroupsImmediate on the event
 * dispatch thread. That method loads and sorts the groups, drops the images or links branches when
 * they are excluded, and selects the node that matches the initial group. Selecting a tree node
 * refreshes the shared GroupModel, and selecting table rows enables OK. post blocks until the
 * dialog closes and returns true only for OK or a double click; the caller then reads
 * getSelectedResource or getSelectedResources.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ResourceSelector extends ClientDialog implements ActionListener, TreeSelectionListener, ListSelectionListener, MouseListener
{
	private static final long serialVersionUID = 1L;

	protected JPanel topPanel = new JPanel();
	protected JButton okBtn = null;
	protected JButton cancelBtn = null;
	protected JLabel topLine = null;
	protected GroupModel m_model = null;
	protected JTree tree = null;
	protected Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Root node with a null group, so its label comes from the WebResources.txt property and its
	 * path is "\\".
	 */
	protected DefaultMutableTreeNode topNode = new DefaultMutableTreeNode(new GroupInfo(null));
	protected Component m_parent;
	protected boolean verify = true;
	protected BulkEmailServer m_server = null;
	/**
	 * Set true only by OK or a double click on a selected row; post returns this value.
	 */
	protected boolean execute = false;
	private JTable m_res_table = null;
	private JScrollPane m_res_sp = null;
	/**
	 * Node selected once the tree is filled; it stays topNode unless addGroup finds a group whose
	 * path matches m_group_path.
	 */
	protected DefaultMutableTreeNode initialSelection = topNode;
	/**
	 * Path of the group to preselect; its default "\\" is compared only against server groups in
	 * addGroup, so the root stays selected.
	 */
	private String m_group_path = "\\";
	/**
	 * When false, top-level groups whose path starts with "\\images" are left out of the tree;
	 * include_links does the same for "\\links".
	 */
	private boolean include_images = true;
	private boolean include_links = true;

	/**
	 * This constructor does not set its parent so it will show in the middle
	 * of the screen
	 */
	public ResourceSelector(BulkEmailServer server, BulkEmailBroadcastGroup initial, boolean images, boolean links)
	{
		include_images = images;
		include_links = links;
		setModal(true);
		
		// A failure while reading the initial group's path is only printed, so the root becomes
		// the initial selection.
		try 
		{
			if(initial != null)
				m_group_path = initial.getGroupPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setResizable(false);
		m_server = server;
		// initWindow needs m_server set before it runs, because it builds the table model from it
		// and queues the tree population.
		initWindow();
	}
	
	public ResourceSelector(Dialog p, BulkEmailServer server, BulkEmailBroadcastGroup initial, boolean images, boolean links)
	{
		super(p);
		include_images = images;
		include_links = links;
		
		try 
		{
			if(initial != null)
				m_group_path = initial.getGroupPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setModal(true);
		setResizable(false);
		m_server = server;
		// m_parent is used by setLocationRelativeTo in initWindow, so it must be set before that
		// call; the other parent-typed constructors follow the same order.
		m_parent = p;
		initWindow();
	}

	public ResourceSelector(Frame p, BulkEmailServer server, BulkEmailBroadcastGroup initial, boolean images, boolean links)
	{
		super(p);
		include_images = images;
		include_links = links;		
		
		
		try 
		{
			if(initial != null)
				m_group_path = initial.getGroupPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setModal(true);
		setResizable(false);
		m_server = server;
		m_parent = p;
		initWindow();
	}

	public ResourceSelector(JDialog p, BulkEmailServer server, BulkEmailBroadcastGroup initial, boolean images, boolean links)
	{
		super(p);
		include_images = images;
		include_links = links;		
		
	
		
		try 
		{
			if(initial != null)
				m_group_path = initial.getGroupPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setModal(true);
		setResizable(false);
		m_server = server;
		m_parent = p;
		initWindow();
	}

	public ResourceSelector(JFrame p, BulkEmailServer server, BulkEmailBroadcastGroup initial, boolean images, boolean links)
	{
		super(p);
		include_images = images;
		include_links = links;				
		
		try 
		{
			if(initial != null)
				m_group_path = initial.getGroupPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setModal(true);
		setResizable(false);
		m_server = server;
		m_parent = p;
		initWindow();
	}

	public boolean post()
	{
		// Because the dialog is modal, show returns only after the dialog is hidden by OK, Cancel,
		// Escape or a double click.
		show();
		return execute;
	}

	private void initWindow()
	{
		EmailServerClientUtils.setLookAndFeel(this);
		JPanel buttonPanel = new JPanel();
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
		topLine = new JLabel(m_props.getProperty("SelectResourceMessage.txt"));

		topLine.setPreferredSize(new Dimension(525, 100));

		tree = new JTree();

		JScrollPane tree_sp = new JScrollPane(tree);
		JSplitPane sp = new JSplitPane();
		
		// OK stays disabled until at least one table row is selected; see the ListSelectionEvent
		// handler.
		okBtn.setEnabled(false);

		sp.setLeftComponent(tree_sp);

		m_res_table = new JTable();
		// Turning auto-resize off keeps the preferred widths set below, and the table scrolls
		// horizontally instead of shrinking its columns.
		m_res_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		try
		{
			// The model starts with no group, and the first tree selection fills it. If this
			// fails, m_model stays null and the table keeps its default model with no columns.
			m_model = new GroupModel(m_server, null);
			m_res_table.setModel(m_model);
			// Column 0 holds RemoteFile values, which getSelectedResource and getSelectedResources
			// cast directly.
			m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
			m_res_table.getSelectionModel().addListSelectionListener(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		m_res_sp = new JScrollPane(m_res_table);
		TableColumn column = null;
		int i = 0;
		// Widths are chosen by column index; any column past index 5 keeps its default width.
		for (i = 0; i < m_res_table.getColumnModel().getColumnCount(); i++) 
		{
			column = m_res_table.getColumnModel().getColumn(i);
			
			switch(i)
			{
				case 0:
					column.setPreferredWidth(200);
					break;
				case 1:
					column.setPreferredWidth(100);
					break;
				case 2:
				case 5:
					column.setPreferredWidth(150);
					break;
				case 3:
				case 4:
					column.setPreferredWidth(250);
					break;
					
			}
		}		
					
		// use folder icons for the group tree nodes
		try
		{
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/URLFolder.gif"));
			ImageIcon ic2 = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/URLFolderOpen.gif"));
	
			DefaultTreeCellRenderer renderer= new DefaultTreeCellRenderer();
			renderer.setLeafIcon(ic);
			renderer.setClosedIcon(ic);
			renderer.setOpenIcon(ic2);
			tree.setCellRenderer(renderer);
		}
		catch(Exception e){}		
		
		sp.setRightComponent(m_res_sp);
		sp.setDividerLocation(200);
		
		tree.addTreeSelectionListener(this);
		GridBagConstraints c = new GridBagConstraints();
		topPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0,0);
		topPanel.add(topLine, c);

		c = new GridBagConstraints();

		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

		// Both buttons take the wider of the two preferred sizes, so OK and Cancel look the same
		// whatever their localized text.
		if(ok_dim.getWidth() > cancel_dim.getWidth())
			cancelBtn.setPreferredSize(ok_dim);
		else
			okBtn.setPreferredSize(cancel_dim);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(15, 12, 10, 12);
		contentPane.add(topPanel, c);

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// A weighty of 100 against 1 for the other rows gives the split pane almost all of the
		// extra vertical space.
		c.weighty = 100.0;
		c.insets = new Insets(5, 12, 5, 12);
		c.fill = GridBagConstraints.BOTH;
		contentPane.add(sp, c);

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.insets = new Insets(5, 12, 5, 12);
		c.fill = GridBagConstraints.BOTH;
		contentPane.add(buttonPanel, c);
		
		setWindowTitle(m_props.getProperty("SelectResourceTit.txt"));
		
		this.setSize(550, 400);
		setLocationRelativeTo(m_parent);

		// Key events go to the focused child rather than to the dialog, so the Escape handler is
		// attached to every nested component. This only works after all components have been
		// added.
		addKeyListeners(this, new cKeyHandler());
		
		// Enter presses OK through the root pane, but only while OK is enabled.
		getRootPane().setDefaultButton(okBtn);				
		
		EmailServerClientUtils.setLookAndFeel(this);
		
		m_res_table.addMouseListener(this);
		
		// The tree is filled later on the event thread, after construction returns; the include
		// flags and m_group_path are already set by then.
		populate(m_server);
	}

	private void setWindowTitle(String title)
	{
		setTitle(title);
	}

	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode)
			{
				case KeyEvent.VK_ESCAPE :
					// Escape closes without setting execute, so post returns false.
					setVisible(false);
					dispose();
					break;
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == okBtn)
		{
			setVisible(false);
			dispose();
			execute = true;
		}
		else if (source == cancelBtn)
		{
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Fills the group tree later on the event dispatch thread
	 */
	public void populate(BulkEmailServer server)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				populateGroupsImmediate();
			}
		});
	}
	
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		// Walks the current component hierarchy depth first and adds the handler to containers as
		// well as to their children; components added later get no handler.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container)aComps[iComp], keyHandler);
		}
	}

	public RemoteFile getSelectedResource()
	{
		try
		{
			// Only the first selected row is used. With no selection the empty array makes this
			// index throw, and the catch returns null.
			int pos = m_res_table.getSelectedRows()[0];
			RemoteFile rf = (RemoteFile) m_model.getValueAt(pos, 0);
		
			return rf;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public Vector getSelectedResources()
	{
		// Returns an empty vector when nothing is selected; if a row fails, the files collected
		// before it are still returned.
		Vector v = new Vector();
		try
		{
			int rows[] = m_res_table.getSelectedRows();
			for (int i=0; i < rows.length; i++) 
			{
				RemoteFile rf = (RemoteFile) m_model.getValueAt(rows[i],0);
				v.add(rf);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return v;
	}	
	
	public void setSelectionMode(int mode) 
	{
		// Takes a ListSelectionModel mode; call it before post to allow several rows for
		// getSelectedResources.
		m_res_table.getSelectionModel().setSelectionMode(mode);
    }
	
    public void valueChanged(ListSelectionEvent e)
	{
    	int rows = m_res_table.getSelectedRowCount();
    	
    	// OK is enabled exactly while one or more rows are selected.
    	if(rows <= 0)
    		okBtn.setEnabled(false);
    	else
    		okBtn.setEnabled(true);
	}	
	
	public void valueChanged(TreeSelectionEvent e)
	{
		try
		{
			TreePath[] selections = tree.getSelectionPaths();
			if(selections != null)
			{
				for(int i = 0; i < selections.length; i++)
				{
					DefaultMutableTreeNode o = (DefaultMutableTreeNode) selections[i].getLastPathComponent();
					// The root's GroupInfo has no group, so selecting the root refreshes the model
					// with a null group.
					GroupInfo g = (GroupInfo) o.getUserObject();

					m_model.refresh(m_server, (ResourceGroup) g.getGroup());
					m_res_table.setModel(m_model);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setDialogTitle(String title)
	{
		setTitle(title);
	}

	public void setDialogMessage(String message)
	{
		topLine.setText(message);
	}

	/**
	 * Rebuilds the group tree from the server's resource groups and selects the initial group
	 */
	protected void populateGroupsImmediate()
	{
		// Clearing first keeps repeated calls from adding each branch twice.
		topNode.removeAllChildren();

		// Without a server no groups are loaded and no initial selection is made.
		if(m_server == null)
			return;

		// Create a tree data model and show it in the tree.
		TreeModel treeModel = new DefaultTreeModel(topNode);

		tree.setModel(treeModel);

		try
		{
			Vector children = m_server.getAllResourceGroups();
			Vector massaged_children = new Vector();

			for(int i = 0; i < children.size(); i++)
			{
				// Each server group is expected to be a BulkEmailBroadcastGroupProxy. GroupInfo
				// sorts the groups by server name and supplies the property labels for the images
				// and links groups.
				GroupInfo info = new GroupInfo((BulkEmailBroadcastGroupProxy) children.get(i));
				massaged_children.add(info);
			}

			Collections.sort(massaged_children);
			for(int i = 0; i < massaged_children.size(); i++)
			{
				GroupInfo gi = (GroupInfo) massaged_children.get(i);
				// Filtering applies only at the top level, and a skipped group takes its whole
				// subtree with it, because only addGroup adds children. For example, with
				// include_images false, a group at "\\images" is left out, and so is one at
				// "\\images2", since the test is startsWith.
				if( (include_images || !gi.getGroupPath().startsWith("\\images"))	&&
					(include_links  || !gi.getGroupPath().startsWith("\\links" )) )
				{
					addGroup(topNode, (GroupInfo) massaged_children.get(i));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// The tree is expanded before the selection is made so that the path of a nested initial
		// group is open.
		expandAll(tree, true);

		TreePath tp = new TreePath(initialSelection.getPath());
		// Setting the selection fires the tree selection handler, which loads the initial group's
		// files into the table.
		tree.getSelectionModel().setSelectionPath(tp);
		tree.scrollPathToVisible(tp);
	}

	private void addGroup(DefaultMutableTreeNode n, GroupInfo info)
	{
		// Add this branch's data to the tree at this level
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(info);
		n.add(newNode);

		try
		{
			// The match ignores case. If several groups match, the last one visited wins, because
			// each match overwrites initialSelection.
			if((m_group_path != null) && (m_group_path.equalsIgnoreCase(info.m_group.getGroupPath())))
				initialSelection = newNode;

			// Recursion depth follows the nesting of the groups, and each level is sorted by
			// server name before it is added.
			Vector children = info.m_group.getSubGroupProxies();
			Vector massaged_children = new Vector();

			for(int i = 0; i < children.size(); i++)
			{
				GroupInfo newInfo = new GroupInfo((BulkEmailBroadcastGroupProxy) children.get(i));
				massaged_children.add(newInfo);
			}

			Collections.sort(massaged_children);
			for(int i = 0; i < massaged_children.size(); i++)
			{
				addGroup(newNode, (GroupInfo) massaged_children.get(i));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * expandAll
	 * 
	 * @param tree JTree
	 * @param expand boolean
	 */
	public void expandAll(JTree tree, boolean expand)
	{
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		// Starts the recursive walk at whatever root the current model has, so it should be called
		// after tree.setModel.
		expandAll(tree, new TreePath(root), expand);
	}

	/**
	 * expandAll
	 * 
	 * @param tree JTree
	 * @param parent TreePath
	 * @param expand boolean
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand)
	{
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0)
		{
			for (Enumeration e = node.children(); e.hasMoreElements();)
			{
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}
		// Expansion or collapse must be done bottom-up
		if (expand)
			tree.expandPath(parent);
		else
			tree.collapsePath(parent);
	}


	/**
	 * Tree user object wrapping a group proxy, where a null proxy stands for the root. The groups
	 * whose path equals "\\images" or "\\links" (ignoring case) show labels from properties; any
	 * other group shows its server name.
	 */
	public class GroupInfo implements Comparable
	{
		private BulkEmailBroadcastGroupProxy m_group = null;
		private String m_name = null;

		public GroupInfo(BulkEmailBroadcastGroupProxy group)
		{
			m_group = group;
			if(group != null)
			{
				if(group.getGroupPath().equalsIgnoreCase("\\images"))
					m_name = m_props.getProperty("ImageNode.txt");
				else if(group.getGroupPath().equalsIgnoreCase("\\links"))
					m_name = m_props.getProperty("LinksNode.txt");
			}
		}

		public BulkEmailBroadcastGroup getGroup()
		{
			// Returns null for the root; the tree selection handler passes that on to the model.
			if(m_group != null)
				return m_group.getRemoteGroup();
			else
				return null;
		}

		public String toString()
		{
			if(m_group == null)
				return m_props.getProperty("WebResources.txt");
			else if(m_name != null)
				return m_name;
			else
			{
				try
				{
					return m_group.getName();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// If the name cannot be read, the node is shown with an empty label.
					return "";
				}
			}
		}

		public String getGroupPath()
		{
			// The root reports "\\", the same value m_group_path defaults to.
			if(m_group != null)
				return m_group.getGroupPath();
			else
				return "\\";
		}

		/**
		 * Compares this group's server name with the other group's server name. For images and
		 * links the server name is used, not the property label. Calling this on the root
		 * throws, because it has no group.
		 */
		public int compareTo(Object o)
		{
			String v = ((GroupInfo) o).m_group.getName();
			return m_group.getName().compareTo(v);
		}
	}

	public void setFilterOptions(Hashtable filterTable, boolean mobileEnabled)
	{
		// Both options go to the shared table model, so m_model must have been created
		// successfully in initWindow.
		m_model.setMobileEnabled(mobileEnabled);
		m_model.setMimeTypeFilter(filterTable);
	}

	// mouse listener methods
	public void mouseClicked(MouseEvent e)
	{
    }
    
	public void mouseEntered(MouseEvent e)
	{
    }

	public void mousePressed(MouseEvent e)
	{
    }

	public void mouseReleased(MouseEvent e)
	{
    	// a double click accepts the selected resource
    	if(e.getClickCount() == 2)
    	{
    		// Only a click count of exactly 2 is handled. With no row selected,
    		// getSelectedResource returns null and the dialog stays open.
    		RemoteFile rf = getSelectedResource();
    		if(rf != null)
    		{
    			setVisible(false);
    			dispose();
    			execute = true;
    		}
    	}
    }

	public void mouseExited(MouseEvent e)
	{
    }	
}
