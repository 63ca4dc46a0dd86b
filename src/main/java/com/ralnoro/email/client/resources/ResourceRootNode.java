/*
 * Acts as the root of the resources console tree. It installs a new DefaultTreeModel on the
 * console's tree with itself as root and adds three folder nodes for SDM, image and link
 * resources. When activated, it shows a titled one-column table of those folders. refresh queues
 * work on the Swing event thread: it refreshes the three folders, then restores expansion and
 * selection from each node's saved preferences, selecting the root if no node asks to be selected.
 * clear empties the three folders.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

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

public class ResourceRootNode extends BasicNode implements ResourceNode, MouseListener {
	
	SDMResources resNode = null;
	
	ImageResources imgNode = null;
	
	LinkResources linkNode = null;
	
	private static final long serialVersionUID = 1L;

	protected JTable	m_top_table = new JTable();
	
	private JScrollPane	m_scroll_table = new JScrollPane(m_top_table);
	
	private ResourceConsole	m_console = null;
	
	private ImageIcon	m_open_icon = null;
	
	private ImageIcon	m_close_icon = null;
	
	/**
	 * Self reference used by the anonymous Runnable in refresh.
	 */
	ResourceRootNode m_me = this;
	
	ResourceModel 	m_model = null;
	
	public ResourceRootNode(ResourceConsole console) throws Exception {
		m_console = console;
		setUserObject(this);
		// The same image serves as both the open and closed icon.
		m_close_icon = (new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Web.gif")));
		m_open_icon = (new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Web.gif")));
		DefaultTreeModel m_tree_model = new DefaultTreeModel(this);
		// make sure the tree model is available for this console
		m_console.getTree().setModel(m_tree_model);

		// create a folder for sdm artifacts
		resNode = new SDMResources(m_console);
		add(resNode);
		
		// create a folder for images
		imgNode = new ImageResources(m_console);
		add(imgNode);
		
		// create a folder for links
		linkNode = new LinkResources(m_console);
		add(linkNode);
		
		// Fired once, after all three folders are added, so the tree redraws the root's children.
		m_tree_model.nodeStructureChanged(this);
		
		// create a top level table for the resource folders
		Border emptyBorder = BorderFactory.createEtchedBorder();
		TitledBorder title = BorderFactory.createTitledBorder(emptyBorder,m_props.getProperty("AvailableResources.txt"));
		title.setTitlePosition(TitledBorder.TOP);
		m_scroll_table.setBorder(title);
			
		// Built after the folders are added, because ResourceModel copies the children at
		// construction; built earlier, the table would show no rows.
		m_model = new ResourceModel(this);
		m_top_table.setModel(m_model);
		m_top_table.getColumnModel().getColumn(0).setCellRenderer(new ResourceCellRenderer());
	}//end of constructor
	
	private String m_name = m_props.getProperty("WebResources.txt");
	
	public String toString() {
		return(m_name);
	}
	
	public void activateNode(ResourceConsole console) throws Exception {
		super.activateNode(console);
		console.setNodeComponent(m_scroll_table);
	}
	
	public void deactivateNode(ResourceConsole console) throws Exception {
		super.deactivateNode(console);
		console.setNodeComponent(null);
	}

	private boolean m_selected = false;
	
	/**
	 * Stops a second refresh from being queued while one is waiting. Calls made in the meantime
	 * return at once, and the flag clears at the end of the queued run. The console argument is
	 * not used; the run works against the console given at construction.
	 */
	private boolean m_pending = false;

	public void refresh(final ResourceConsole console) throws Exception {

		if ( m_pending ) {
			return;
		}
		m_pending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// An exception here skips the remaining folder refreshes, but the expansion
					// and selection steps below still run.
					resNode.refresh(m_console);
					linkNode.refresh(m_console);
					imgNode.refresh(m_console);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Reset before the walk so that the check below shows whether any node's
					// preferences asked to be selected.
					m_selected = false;
					expandNode(m_console,m_me);
					if ( !m_selected ) {
						m_console.getTree().setSelectionPath(m_me.getTreePath());
					}
				m_pending = false;
			}
		});
	}

	public Icon getCloseIcon() {
		return(m_close_icon);
	}

	public Icon getLeafIcon() {
		return(m_close_icon);
	}

	public Icon getOpenIcon() {
		return(m_open_icon);
	}

	public void mousePressed(MouseEvent e) {
		if ( e.getClickCount() == 2 ) {
			if ( e.getSource() instanceof JTable ) { 
			}
		}
	}
	
	public void processCommand( XMLCommandEvent event ) {
	}

	public void setCommandItemsState() {
	}
	
	public void clear() {
		// If one folder throws, the folders after it are not cleared.
		try {
		imgNode.removeAllChildren();
		linkNode.removeAllChildren();
		resNode.removeAllChildren();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree depth first. A node is expanded when its "expanded" preference is true, which
	 * is the default, and its children are visited only if it was expanded. For example, if the
	 * image folder's preference is false, none of its descendants are expanded or selected. A node
	 * that is not a ResourceNode is never expanded, so its subtree is skipped too.
	 */
	protected void expandNode(ResourceConsole console, DefaultMutableTreeNode p) {

		try {

			boolean expand = false;

			if ( p instanceof ResourceNode ) {
				ResourceNode en = (ResourceNode)p;
				
            	if ( en.getNodePreferences().getBoolean("expanded",true) ) {
            		TreePath tp = en.getTreePath();
            		en.expandNode(console);
            		console.getTree().expandPath(tp);
            		DefaultTreeModel m = (DefaultTreeModel)console.getTree().getModel();
            		// Refires the structure event after en.expandNode, so any children it has
            		// loaded are shown.
            		m.nodeStructureChanged(en);
            		expand = true;
            	}
            	// Defaults to false. Each match overwrites the selection, so the last selected
            	// node reached in the walk ends up selected.
            	if ( en.getNodePreferences().getBoolean("selected",false) ) {
	            		m_selected = true;
	            		TreePath tp = en.getTreePath();
	            		console.getTree().getSelectionModel().setSelectionPath(tp);
	            		console.getTree().scrollPathToVisible(tp);
            	}	            	
			}// end if p instanceof resourcenode
				
			if ( expand ) {

				int childCount = p.getChildCount();
				for (int i = 0; i < childCount; i++) {
					DefaultMutableTreeNode c = (DefaultMutableTreeNode)p.getChildAt(i);
					expandNode(console,c);
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}//end of class
