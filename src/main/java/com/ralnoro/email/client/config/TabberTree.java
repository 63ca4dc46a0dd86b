/*
 * Builds a split pane with a tree of configuration sections on the left and, on the right, the
 * panel of the selected leaf. The constructor creates the panels from the server and config
 * objects. It then calls init to hang them under category nodes according to the server mode,
 * builds and fully expands the tree, and restores the selection remembered in user preferences.
 * Selecting a leaf swaps the right component. doOK first stores the current selection as the
 * preference, then validates several panels and commits the panels, stopping at the first failure.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.asp.AspPanel;
import com.ralnoro.email.client.config.throttling.DomainPanel;
import com.ralnoro.email.client.execute.DistributionListNode;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.server.ConfigImpl;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TabberTree extends JSplitPane implements TreeExpansionListener, TreeSelectionListener, TreeWillExpandListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Panels shown as tree leaves. securityTab, schedulingTab, jdbcPanel and dlmPanel stay null
	 * when building them throws, and init and doOK check for that before using them.
	 */
	LoggingPanel loggingTab = null;
	ReplyPanel bounceTab = null;
	SendPanel sendTab = null;
	ThreadsPanel generalTab = null;
	TrackingPanel trackingTab = null;
	DynamicPanel dynamicTab = null;
	SASPanel sasTab = null;
	SecurityPanel securityTab = null;
	JMSConfigPanel jmsTab = null;
	SchedulingPanel schedulingTab = null;
	PropertiesPanel propertiesTab = null;
	MAExportDefPanel maExportsTab = null;
	MAResponseHistoryPanel maResponseTab = null;
	MAContactHistoryPanel maContactTab = null;
	DomainPanel domainPanel = null;
	AspPanel aspPanel = null;
	WapConfigPanel wapPanel = null;
	JDBCConnectionPanel jdbcPanel = null;
	
	private JTree m_configTree;
	private DefaultMutableTreeNode m_rootNode;
	private DefaultMutableTreeNode m_serverNode;
	private DefaultMutableTreeNode m_broadcastTransmissionNode;
	private DefaultMutableTreeNode m_broadcastDefinitionNode;
	private DefaultMutableTreeNode m_analyticsNode;
	private DefaultMutableTreeNode m_maNode;
	
	BulkEmailServerConfig m_config = null;
	BulkEmailServerSecurityMgr m_security = null;
	ScheduleManager m_schedule_mgr = null;
	DistributionListNode dlmPanel = null;
	BulkEmailServer m_server = null;
	
	private JPanel m_blankPanel = new JPanel();
	/**
	 * One renderer with all icons cleared, so the tree shows only the text labels.
	 */
	private DefaultTreeCellRenderer dtcr = new DefaultTreeCellRenderer();
	
	/**
	 * Supplies every node label through keys such as "Config.SendTab.txt"; a missing key gives a
	 * node whose label is null.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
	
	/**
	 * Static, so it is shared by all instances and reassigned by each constructor; it holds the
	 * remembered selection under "bes.configtree.selection".
	 */
	private static Preferences m_prefs;
	
	public  TabberTree(BulkEmailServer server, BulkEmailServerConfig config, BulkEmailBounceConfig bconfig)
	{
		
		m_config = config;
		m_server = null;
		m_prefs = Preferences.userNodeForPackage(this.getClass());

		
		loggingTab = new LoggingPanel(config);
		bounceTab = new ReplyPanel(server, config, bconfig);
		sendTab = new SendPanel(config);
		generalTab = new ThreadsPanel(config);
		trackingTab = new TrackingPanel(null, config);
		dynamicTab = new DynamicPanel(config);
		jmsTab = new JMSConfigPanel(config);
		propertiesTab = new PropertiesPanel(server, config);
		sasTab = new SASPanel(server);
		maExportsTab = new MAExportDefPanel(server);
		maResponseTab = new MAResponseHistoryPanel(server);
		maContactTab = new MAContactHistoryPanel(server);
		domainPanel = new  DomainPanel(server);
		aspPanel = new AspPanel(server);
		wapPanel = new WapConfigPanel(server);
		try 
		{
			// If this throws, dlmPanel stays null and init leaves out the distribution list leaf.
			dlmPanel = new DistributionListNode(server);
		} 
		catch (Exception e) 
		{
		
			e.printStackTrace();
		}

		try 
		{
			// If the security manager cannot be fetched, securityTab stays null, so no security
			// leaf is added, no security validation runs and the panel-size copy below is skipped.
			m_security = server.getSecurityManager();
			securityTab = new SecurityPanel(server, config, m_security);
		} 
		catch (Exception e) 
		{
		
			e.printStackTrace();
		}

		try
		{
			try 
			{
				m_schedule_mgr = server.getScheduleManager();
			} 
			catch (Exception e) 
			{
				// Without a schedule manager the panel is built with null
			}

			// Built even when m_schedule_mgr is null; only an exception from the constructor
			// itself leaves schedulingTab null.
			schedulingTab = new SchedulingPanel(server, m_schedule_mgr, config);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try {
			jdbcPanel = new JDBCConnectionPanel(m_props.getProperty("Config.JDBCTab.txt"), false);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		m_rootNode = new DefaultMutableTreeNode(m_props.getProperty("TabberTreeConfiguration.txt"));
		m_serverNode = new DefaultMutableTreeNode(m_props.getProperty("TabberTreeServer.txt"));
		m_broadcastDefinitionNode = new DefaultMutableTreeNode(m_props.getProperty("TabberTreeBroadcastDefinition.txt"));
		m_broadcastTransmissionNode = new DefaultMutableTreeNode(m_props.getProperty("TabberTreeBroadcastTransmission.txt"));
		m_analyticsNode = new DefaultMutableTreeNode(m_props.getProperty("TabberTreeAnalytics.txt"));
		m_maNode = new DefaultMutableTreeNode(m_props.getProperty("MA.txt"));
		
		// Must run before the JTree is built and before getPreference, which takes the first leaf
		// of the first category as its default: the bounce panel in controller mode, otherwise the
		// threads panel.
		init();
		
		m_configTree = new JTree(m_rootNode);
		// With the root hidden, the category nodes appear as the top level, and root handles let
		// them be collapsed.
		m_configTree.setRootVisible(false);
		m_configTree.setShowsRootHandles(true);
	
		dtcr.setLeafIcon(null);
		dtcr.setOpenIcon(null);
		dtcr.setClosedIcon(null);
		m_configTree.setCellRenderer(dtcr);
		expandAll(m_configTree,true);
		
		// Needs m_configTree, because it walks the tree's model root.
		TabberTreeNode preferenceNode = getPreference();
		
		// Set Panel Size to the security panel's size
		if(securityTab != null)
		{
			preferenceNode.getPanel().setPreferredSize(securityTab.getPreferredSize());
		}
		
		setRightComponent(preferenceNode.getPanel());

		// Set the selection path on the tree to the last remembered split node
		TreePath tp = new TreePath(preferenceNode.getPath());
		m_configTree.setSelectionPath(tp);
		
		JScrollPane sp = new JScrollPane(m_configTree);
		setBorder(BorderFactory.createLineBorder(Color.black));
		setLeftComponent(sp);
		// Gives the tree side 15% of any extra width when the pane is resized.
		setResizeWeight(0.15);

		m_configTree.addTreeExpansionListener(this);
		// Single selection keeps getLastSelectedPathComponent in doOK tied to the one node the
		// user picked.
		m_configTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_configTree.addTreeSelectionListener(this);
		m_configTree.addTreeWillExpandListener(this);

		
	}
	
	private void init()
	{		
		// Controller mode gets five categories and every panel; other modes get three categories
		// holding only four panels, with the threads panel placed under broadcast definition
		// instead of transmission.
		if(m_config.getServerMode() == BulkEmailConstants.SERVER_CONTROLLER)
		{
			m_maNode.add(new TabberTreeNode(maExportsTab,m_props.getProperty("MAExportDefs.txt")));		
			m_maNode.add(new TabberTreeNode(maContactTab,m_props.getProperty("MAContactHist.txt")));
			m_maNode.add(new TabberTreeNode(maResponseTab,m_props.getProperty("MAResponseHist.txt")));

			m_analyticsNode.add(new TabberTreeNode(bounceTab,m_props.getProperty("Config.BounceTab.txt")));
			m_analyticsNode.add(new TabberTreeNode(jmsTab,m_props.getProperty("Config.JMSTab.txt")));
			m_analyticsNode.add(new TabberTreeNode(sasTab,m_props.getProperty("Config.SASTab.txt")));

			m_broadcastDefinitionNode.add(new TabberTreeNode(aspPanel, m_props.getProperty("AspProviderDefinitionsManager.txt")));
			if(dlmPanel != null)
			{
				m_broadcastDefinitionNode.add(new TabberTreeNode(dlmPanel, m_props.getProperty("DLManager.txt")));
			}
			m_broadcastDefinitionNode.add(new TabberTreeNode(dynamicTab, m_props.getProperty("Config.DynamicTab.txt")));
			
			m_broadcastTransmissionNode.add(new TabberTreeNode(loggingTab, m_props.getProperty("Config.LoggingTab.txt")));
			m_broadcastTransmissionNode.add(new TabberTreeNode(sendTab, m_props.getProperty("Config.SendTab.txt")));
			m_broadcastTransmissionNode.add(new TabberTreeNode(generalTab, m_props.getProperty("Config.ThreadsTab.txt")));
			m_broadcastTransmissionNode.add(new TabberTreeNode(domainPanel, m_props.getProperty("ThrottledTit.txt")));
	    	
	    	if(schedulingTab != null)
	    	{
	    		m_broadcastTransmissionNode.add(new TabberTreeNode(schedulingTab, m_props.getProperty("Scheduling.txt")));
	    	}
	    	
	    	if(wapPanel != null)
	    	{
	    		m_broadcastTransmissionNode.add(new TabberTreeNode(wapPanel, m_props.getProperty("WapIntegration.txt")));	    		
	    	}
	    	
	    	if(jdbcPanel != null)
	    	{
	    		m_serverNode.add(new TabberTreeNode(jdbcPanel, m_props.getProperty("Config.JDBCTab.txt")));
	    	}
			m_serverNode.add(new TabberTreeNode(trackingTab, m_props.getProperty("Config.TrackingTab.txt")));
	    	m_serverNode.add(new TabberTreeNode(propertiesTab, m_props.getProperty("ServerProperties.txt")));

	    	if(securityTab != null)
	    	{
	    		m_serverNode.add(new TabberTreeNode(securityTab, m_props.getProperty("Config.SecurityTab.txt")));
	    	}
	    	
			// The order of these adds decides which leaf is first and therefore the default
			// selection.
			m_rootNode.add(m_analyticsNode);
			m_rootNode.add(m_broadcastDefinitionNode);
			m_rootNode.add(m_broadcastTransmissionNode);
			m_rootNode.add(m_maNode);
			m_rootNode.add(m_serverNode);
		}
		else
		{
			m_broadcastTransmissionNode.add(new TabberTreeNode(sendTab, m_props.getProperty("Config.SendTab.txt")));
			m_broadcastDefinitionNode.add(new TabberTreeNode(generalTab, m_props.getProperty("Config.ThreadsTab.txt")));
			m_serverNode.add(new TabberTreeNode(trackingTab, m_props.getProperty("Config.TrackingTab.txt")));
			m_broadcastTransmissionNode.add(new TabberTreeNode(domainPanel, m_props.getProperty("ThrottledTit.txt")));
			m_rootNode.add(m_broadcastDefinitionNode);
			m_rootNode.add(m_broadcastTransmissionNode);
			m_rootNode.add(m_serverNode);
		}
	}
	
	public boolean doOK()
	{
		TreeNode node = (TreeNode)m_configTree.getLastSelectedPathComponent();
		
		// A category node is selected, so an empty preference is stored; getPreference will then
		// find no match and fall back to the first leaf.
		if(!(node instanceof TabberTreeNode) && node != null)
		{
			setPreference("");
		}
		else
		{
			// The ternary's type is TreePath, so this calls the TreePath overload, which stores
			// the first leaf's path when nothing is selected. A selected leaf is stored as a
			// one-element path such as "[Tracking]".
			setPreference(node == null ? null : new TreePath(node));
		}

		// The preference is saved above whether or not validation passes. Each failed check
		// returns false before any panel is committed.
		boolean ok = loggingTab.validateData();
		if(!ok) return false;
		
		if(securityTab != null)
		{
			ok = securityTab.validateData();
			if(!ok) return false;
		}
		
		if(schedulingTab != null)
		{
			ok = schedulingTab.validateData();
			if(!ok) return false;
		}
		
		try
		{
			// An exception from the domain panel is shown in a dialog and aborts the save. Panels
			// before this point have only been validated, not committed.
			domainPanel.doOK();
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
		
		loggingTab.doOK();
		bounceTab.doOK();
		sendTab.doOK();
		generalTab.doOK();
		// A false result here returns after logging, bounce, send and threads have already been
		// committed, while the panels after it are not.
		ok = trackingTab.doOK();
		if(!ok) return false;
		
		dynamicTab.doOK();
		jmsTab.doOK();
		propertiesTab.doOK();
		
		if(maExportsTab != null)
		{
			maExportsTab.doOK();
		}
		
		if(maContactTab != null)
		{
			maContactTab.doOK();
		}
		
		if(maResponseTab != null)
		{
			maResponseTab.doOK();
		}
		
		if(securityTab != null)
		{
			securityTab.doOK();
		}
		if(schedulingTab != null)
		{
			schedulingTab.doOK();
		}
		
		if(sasTab != null)
		{
			sasTab.doOK();
		}
		
		if(jdbcPanel != null)
		{
			jdbcPanel.doOK();
		}
		
		if(wapPanel != null)
		{
			wapPanel.doOK();
		}
		
		return true;
	}

	public JTree getTree()
	{
		return m_configTree;
	}
	
	public void treeCollapsed(TreeExpansionEvent arg0) 
	{

	}

	public void treeExpanded(TreeExpansionEvent arg0) 
	{

	}

	/**
	 * Swaps the right side only for leaves; selecting a category throws the ClassCastException
	 * described below and leaves the current panel in place.
	 */
	public void valueChanged(TreeSelectionEvent tse) 
	{
		/*
		 * Only TabberTreeNodes carry a panel; selecting any other node throws
		 * a ClassCastException here, which is caught and ignored.
		 */
		try
		{
			TabberTreeNode node = (TabberTreeNode)tse.getPath().getLastPathComponent();
			if(node == null)
			{
			
				return;
			}

			if(node.isLeaf())
			{
				Dimension dimension = node.getPanel().getPreferredSize();
				// The minimum width of 500 stops the divider from squeezing the panel narrower,
				// while the height still follows its preferred height.
				node.getPanel().setMinimumSize(new Dimension(500,dimension.height));
				setRightComponent(node.getPanel());
			}
		}
		catch(java.lang.ClassCastException cce)
		{
			if(tse.getSource().getClass() != TabberTreeNode.class)
			{
			
			}
		}
	}
	public void treeWillCollapse(TreeExpansionEvent arg0)throws ExpandVetoException 
	{

	}
	public void treeWillExpand(TreeExpansionEvent arg0) throws ExpandVetoException 
	{

	}
	
	/**
	 * Public entry point: it starts the recursive walk at the model root.
	 */
	public void expandAll(JTree tree, boolean expand) 
	{
	    TreeNode root = (TreeNode) tree.getModel().getRoot();
	    // Traverse tree from root
	    expandAll(tree, new TreePath(root), expand);
	}

	/**
	 * Walks depth first over every node, leaves included; per JTree, expandPath on a leaf path has
	 * no effect, so in practice only the category nodes open or close.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand) 
	{
	    // Traverse children
	    TreeNode node = (TreeNode) parent.getLastPathComponent();
	    if (node.getChildCount() >= 0) 
	    {
	        for (Enumeration e=node.children(); e.hasMoreElements(); ) 
	        {
	            TreeNode n = (TreeNode) e.nextElement();
	            TreePath path = parent.pathByAddingChild(n);
	            expandAll(tree, path, expand);
	        }
	    }

	    // Expansion or collapse must be done bottom-up
	    if (expand) 
	    {
	        tree.expandPath(parent);
	    }
	    else 
	    {
	        tree.collapsePath(parent);
	    }
	}

	private void setPreference(String path)
	{
		// Stores the trimmed string as it is given; doOK passes the empty string here when a
		// category is selected.
		m_prefs.put("bes.configtree.selection",path.trim());
	}
	private void setPreference(TreePath tp)
	{
		// Stores a full path string such as "[A, B, C]" for the first leaf. This relies on the
		// root having a first category that itself has a TabberTreeNode child.
		if(tp == null || tp.toString().length() == 0)
		{
			DefaultMutableTreeNode firstMajor = (DefaultMutableTreeNode)m_rootNode.getFirstChild();
			TabberTreeNode first = (TabberTreeNode)firstMajor.getFirstChild();

			TreePath path = new TreePath(first.getPath());
			m_prefs.put("bes.configtree.selection", path.toString());		
		}
		else
		{
			m_prefs.put("bes.configtree.selection", tp.toString());
		}
	}
	
	/**
	 * Reads the stored string, using the first leaf's full path as the default, and returns the
	 * leaf it names, or the first leaf when nothing matches.
	 */
	private TabberTreeNode getPreference()
	{
		
		DefaultMutableTreeNode firstMajor = (DefaultMutableTreeNode)m_rootNode.getFirstChild();
		TabberTreeNode first = (TabberTreeNode)firstMajor.getFirstChild();
		
		TreePath path = new TreePath(first.getPath());
		String pref = m_prefs.get("bes.configtree.selection", path.toString());
		
		TreeNode root = (TreeNode) m_configTree.getModel().getRoot();
	    // Traverse tree from root
	    TabberTreeNode tp = getPreferenceNode(new TreePath(root), pref.trim());
	    if(tp == null)
	    {
	    	return first;
	    }
	    return tp;
	}
	
	/**
	 * Returns the first TabberTreeNode, in depth-first order, whose one-element path string
	 * "[label]" occurs in pref; with duplicate labels the earlier one wins. The "[Tracking]"
	 * written by doOK matches the tracking leaf. A full path "[A, B, C]" does not contain "[C]",
	 * so it matches nothing, and getPreference returns the first leaf, which is the leaf the
	 * default names.
	 */
	private TabberTreeNode getPreferenceNode(TreePath parent, String pref)
	{
		 TreeNode node = (TreeNode) parent.getLastPathComponent();
		    if (node.getChildCount() >= 0) 
		    {
		        for (Enumeration e=node.children(); e.hasMoreElements(); ) 
		        {
		            TreeNode n = (TreeNode) e.nextElement();
		            TreePath n_path = new TreePath(n);
		            if(n instanceof TabberTreeNode && pref.indexOf(n_path.toString(),0) != -1)
		            {
		            	return (TabberTreeNode)n; 
		            }
		            TreePath path = parent.pathByAddingChild(n);
		            TabberTreeNode retNode = getPreferenceNode(path, pref);
		            if(retNode != null)
		            	return retNode;
		        }
		    }
		return null;
	}
	/**
	 * Shows the tree in a frame using a ConfigImpl and null server and bounce config; any
	 * exception thrown while building it is printed.
	 */
	public static void main(String[] args)
	{
		try
		{			
			JFrame frame = new JFrame();
			
			BulkEmailServerConfig config = new ConfigImpl(1);
			
			TabberTree tabber = new TabberTree(null,config,null);
			frame.getContentPane().add(tabber);
			frame.setSize(600,500);
			frame.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
