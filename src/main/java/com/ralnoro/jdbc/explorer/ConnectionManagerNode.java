package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.explorer.properties.ConnectionProperties;
import com.ralnoro.jdbc.util.JDBCManagerListener;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The ConnectionManagerNode is a <CODE>JDBC Explorer</CODE> class
 * for containing a set of connections managed by a 
 * <CODE>JDBCNamedConnectionManager</CODE> into the tree.
 */

public class ConnectionManagerNode extends JDBCNode
                                   implements ExplorerConsoleNode,
	 		                                  MouseListener,
							                  JDBCManagerListener,
	                       	                  ListSelectionListener 
{
    /**
     * This is a tree node for one JDBCNamedConnectionManager. It has one ConnectionNode child per
     * managed connection. When the node is active, it also shows a table of those connections.
     */
    private static final long serialVersionUID = 1L;

    private JTable m_con_table = new JTable();
    private JScrollPane m_scroll_table = new JScrollPane(m_con_table);
    
    private ConnectionModel m_model = new ConnectionModel();
    private JDBCNamedConnectionManager m_con_mgr = null;
    private ExplorerConsole m_console = null;
    private ImageIcon m_icon = null; 
    private ImageIcon m_server_icon = null;
    private XMLPopupMenu m_table_popup = null;
    private XMLPopupMenu m_node_popup = null; 
    
    /**
     * When this is false, rename, delete and properties stay disabled in both the console and the
     * popup, whatever is selected.
     */
    private boolean m_editable = true;
    
	/**
	 * Constructs a <CODE>ConnectionManagerNode</CODE> to
	 * display connections installed in the specified
	 * <CODE>JDBCNamedConnectionManager</CODE> within the
	 * console's object tree. Note that this only contains
	 * connections. 
	 * 
	 * @param console the <CODE>ExplorerConsole</CODE> in which
	 *                the node will be placed
	 * @param con_mgr the <CODE>JDBCNamedConnectionManager</CODE>
	 *                managing to be displayed
	 * @throws Exception
	 */

    public ConnectionManagerNode(ExplorerConsole console, 
								 JDBCNamedConnectionManager con_mgr) throws Exception 
	{
		super();
		m_console = console;
		// The node serves as its own user object, so the tree shows toString(), which is the
		// manager's name.
		setUserObject(this);
	    m_con_table.setModel(m_model);
	    m_con_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		m_con_mgr = con_mgr;
    	m_editable = con_mgr.connectionsEditable();
		m_icon = new ImageIcon(m_con_mgr.getIcon());
		
		String id_prefix = "com/ralnoro/jdbc/explorer/res/";
		m_server_icon = new ImageIcon(XMLUtility.urlFromFile(id_prefix + "Server.gif"));
		m_con_table.getColumnModel().getColumn(0).setCellRenderer(new IconTableCellRenderer(m_server_icon));
		
	    Border  emptyBorder = BorderFactory.createEtchedBorder();
	    TitledBorder title = BorderFactory.createTitledBorder(emptyBorder,m_con_mgr.getName());
	    title.setTitlePosition(TitledBorder.ABOVE_TOP);
	    m_scroll_table.setBorder(title);
		
		// Add all the connections to the node.
		
		Vector v = m_con_mgr.getConnections();
		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				JDBCNamedConnection c = (JDBCNamedConnection)v.get(i);
				ConnectionNode cn = new ConnectionNode(console, c);
				add(cn);
			}
		}
		
		m_con_table.addMouseListener(this);		
		m_con_table.getSelectionModel().addListSelectionListener(this);
		String id_suffix = "com/ralnoro/jdbc/explorer/res/";
		String resource = "com/ralnoro/jdbc/explorer/res/ManagerPopup.xml";
		// The node popup comes from ManagerPopup.xml and the table popup from ConnectionPopup.xml.
		// Both send their commands to processCommand.
		m_node_popup = MuteXMLPopupMenu.create(resource,id_suffix,id_suffix,0);
		m_node_popup.addCommandListener(this);
	    m_console.getTree().addMouseListener(this);
	    resource = "com/ralnoro/jdbc/explorer/res/ConnectionPopup.xml";
		m_table_popup = MuteXMLPopupMenu.create(resource,id_suffix,id_suffix,0);
	    m_table_popup.addCommandListener(this);
    }

    /**
     * Overridden to return the name of this
     * <CODE>ConnectionManagerNode</CODE>.
     * 
     * @return the name of the
     *         <CODE>ConnectionManagerNode</CODE>
     */
    
	public String toString() 
	{
		try
		{
			return m_con_mgr.getName();
		}
		catch (Exception e) { return ""; }
	}

	/**
	 * Overridden to act as an information viewer
	 * when it is selected.
	 * 
	 * @param console the <CODE>ExplorerConsole</CODE>
	 *                affected
	 * @throws Exception
	 */
	
	public void activateNode(ExplorerConsole console) throws Exception 
	{
		super.activateNode(console);
		console.setNodeComponent(m_scroll_table);
		m_console.getToolBar().setItemsState("up", true);
		// The count is the model's live row count, which is the manager's current connection
		// count.
		m_console.postStatusMessage(m_console.formatMessage("NumberofConnections.txt",Integer.toString(m_model.getRowCount())));		
	}

	/**
	 * Overridden to restore command state after the
	 * node is no longer visible. Clears the selection
	 * in the underlying component.
	 * 
	 * @param console the <CODE>ExplorerConsole</CODE>
	 *                affected
	 * @throws Exception
	 */
	
	public void deactivateNode(ExplorerConsole console) throws Exception 
	{
		super.deactivateNode(console);
		console.setNodeComponent(null);
		m_console.setCommandItemsState("select", false);
		// Clearing the selection fires valueChanged, which disables the edit commands before
		// another node becomes active.
		m_con_table.getSelectionModel().clearSelection();
	}
	
	/**
     * A class to encapsulate the model which allows
     * the connections within the 
     * <CODE>JDBCNamedConnectionManager</CODE> to be
     * viewed in a table format.
     */
    
    private class ConnectionModel extends AbstractTableModel
	{
        private static final long serialVersionUID = 1L;
        public int getColumnCount() { return 3; }
		/**
		 * If there is no manager, or reading it throws, the table shows zero rows rather than
		 * failing.
		 */
		public int getRowCount() 
		{ 
			try
			{
				if (m_con_mgr == null)
					return 0;
				return m_con_mgr.getConnections().size(); 
			}
			catch (Exception e) { return 0; }
		}
		
		/**
		 * For a column other than 0 to 2, or on any error, the cell is an empty string.
		 */
		public Object getValueAt(int row, int col)
		{
			try
			{
				if (m_con_mgr == null)
					return "";
				JDBCNamedConnection c = (JDBCNamedConnection)m_con_mgr.getConnections().get(row);
				switch (col)
				{
					case 0:
						return c.getName();
					case 1:
						return c.getDriver();
					case 2:
						return c.getURI();
				}
				return "";
			}
			catch (Exception e) { return ""; }
		}
		
		public String getColumnName(int col)
		{
			if (col == 0)
				return m_console.getMessage("Name.txt");
			else if (col == 1)
				return m_console.getMessage("Driver.txt");
			else if (col == 2)
				return m_console.getMessage("Uri.txt");
			
			return "";
		}
    }			
    
    /**
     * Overridden to reconstruct the ConnectionNode
     * which corresponds to the managed connections
     * when they have been changed.
     * 
	 * @param console the <CODE>ExplorerConsole</CODE>
	 * affected
     * @throws Exception
     */
    
    public void refresh(ExplorerConsole console) throws Exception
    {
		// The manager is refreshed after the old children are dropped. The nodes rebuilt below
		// then reflect its new list.
		removeAllChildren();
		m_con_mgr.refresh();
	    m_model = new ConnectionModel();
	    // setModel recreates the table columns, which drops the renderer. The server icon
	    // therefore has to be set on column 0 again.
	    m_con_table.setModel(m_model);
		m_con_table.getColumnModel().getColumn(0).setCellRenderer(new IconTableCellRenderer(m_server_icon));

		Vector v = m_con_mgr.getConnections();
		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				JDBCNamedConnection c = (JDBCNamedConnection)v.get(i);
				ConnectionNode cn = new ConnectionNode(console, c);
				add(cn);
			}
		}
		
		DefaultTreeModel m = (DefaultTreeModel)m_console.getTree().getModel();
		// Children were replaced directly rather than through the tree model, so the tree must be
		// told its structure changed.
		m.nodeStructureChanged(this);
		m_console.getTree().treeDidChange();
    }

	/**
	 * Overridden to return the specified icon.
	 */
	
	public Icon getCloseIcon() { return m_icon; }

	/**
	 * Overridden to return the specified icon.
	 */
	
	public Icon getLeafIcon() { return m_icon; }

	/**
	 * Overridden to return the specified icon.
	 */
	
	public Icon getOpenIcon() { return m_icon; }
	
	/**
	 * Overridden to let a double click on a connection
	 * display in the table open the corresponding connection
	 * node in the tree.
	 */
	
	public void mousePressed(MouseEvent e) 
	{
		// Only a double-click on the table counts here. The row's name is matched against the tree
		// children's names.
		if (e.getClickCount() == 2)
		{
			if (e.getSource() instanceof JTable)
			{
				TreePath path = new TreePath(getPath());
				// The node is expanded first so that the selected child is visible.
				m_console.getTree().expandPath(path);
				
				m_console.getTree().treeDidChange();
				int row = m_con_table.getSelectedRow();
				if (row >= 0)
				{
					String con = (String)m_model.getValueAt(row,0);
					for (int i = 0; i < getChildCount(); i++)
					{
						DefaultMutableTreeNode node = 
							(DefaultMutableTreeNode)getChildAt(i);
						String v = node.toString();
				
						// Matching continues after a hit. If several children share a name, the
						// last one ends up selected.
						if (v.equals(con))
						{
							TreePath selpath = new TreePath(node.getPath());
							m_console.getTree().setSelectionPath(selpath);
						}
					}
				}
			}
		}
	}
		
	/**
	 * Provides access to the <CODE>JDBCNamedConnectionManager</CODE>
	 * managed by this <CODE>ConnectionManagerNode</CODE>.
	 * 
	 * @return the <CODE>JDBCNamedConnectionManager</CODE>
	 */
	
	protected JDBCNamedConnectionManager getManager()
	{
		return m_con_mgr;
	}

    /**
     * Overridden to perform actions on the connections based
     * on <CODE>XMLCommandEvent</CODE> originated from
     * <CODE>XMLPopupMenu</CODE>s created by XML resource.
     * 
     * @param event the <CODE>XMLCommandEvent<CODE> 
     */
    
    public void processCommand(XMLCommandEvent event)
    {
		String command = event.getCommand();
		if (command != null)
		{
			if (command.equals("_select_all_"))
				m_con_table.selectAll();
			else if (command.equals("_rename_"))
			{
				int selected_row = m_con_table.getSelectedRow();
			    if (selected_row != -1)
			    {
					String name = (m_con_table.getValueAt(selected_row, 0)).toString();
					// Actions find their node by the name in column 0. If no child has that name,
					// rename and delete do nothing.
					ConnectionNode cn = getConnectionNode(name);
					if (cn != null)
						cn.renameConnection(getManager(), cn.getNamedConnection());
			    }
			}
			else if (command.equals("_node_props_") || command.equals("_props_"))
			{
			    int selected_row = m_con_table.getSelectedRow();
			    if (selected_row != -1)
			    {
					String name = (m_con_table.getValueAt(selected_row, 0)).toString();
					ConnectionNode cn = getConnectionNode(name);
					if (cn == null)
						return;
					cn.initConnection();
		  			m_console.setBusy(true);
					ConnectionProperties pdlg = 
			 			new ConnectionProperties(Utils.getParentFrame(m_console.getTree()),
		 							 				  m_console,
		 							 				  cn.getNamedConnection(),
		 							 		  		  getManager(),
                                        			  cn.getConnection());
					pdlg.post();
		  			m_console.setBusy(false);
			    }
			}
			else if (command.equals("_delete_"))
			{
			  	int selected_row = m_con_table.getSelectedRow();
		    	if (selected_row != -1)
		    	{
					String name = (m_con_table.getValueAt(selected_row, 0)).toString();
					ConnectionNode cn = getConnectionNode(name);
					if (cn != null)
						cn.deleteConnection(getManager(), cn.getNamedConnection());
			    }
			}
			else
			{
			 	// Any command not handled above only produces a warning.
			 	JOptionPane.showMessageDialog(Utils.getParentFrame(m_console.getTree()),
                      		  m_console.formatMessage("CommandNotImplemented.txt",command),
                      		  Utils.warningString(), JOptionPane.WARNING_MESSAGE);
			}
		}
    }

	/**
	 * Overridden to make sure that any command in the
	 * console is enabled or disabled according to the
	 * current selection.
	 */
	
	public void setCommandItemsState()
	{
		// Edit commands need a selected row and an editable manager. "select" is always disabled
		// from here.
		if (m_con_table.getSelectedRowCount() > 0)	
		{
			m_console.setCommandItemsState("rename", m_editable);
			m_console.setCommandItemsState("delete", m_editable);
			m_console.setCommandItemsState("props", m_editable);
		}
		else
		{
			m_console.setCommandItemsState("rename", false);
			m_console.setCommandItemsState("delete", false);
			m_console.setCommandItemsState("props", false);
		}				
		m_console.setCommandItemsState("select", false);
	}
	
	/**
	 * Overridden to remove any listeners from
	 * the connection table and the console tree.
	 */
	
	public void close()
	{
		m_con_table.removeMouseListener(this);
		m_console.getTree().removeMouseListener(this);
	}

	/**
	 * Does nothing.
	 * 
	 * @param manager the <CODE>JDBCNamedConnectionManager</CODE>
	 * affected
	 */
	
	public void managerInstalled(JDBCNamedConnectionManager manager) 
	{

	}

	/**
	 * Does nothing.
	 * 
	 * @param manager the <CODE>JDBCNamedConnectionManager</CODE>
	 * affected
	 */
	
	public void managerUninstalled(JDBCNamedConnectionManager manager) 
	{

	}

	/**
	 * Does nothing.
	 * 
	 * @param manager the <CODE>JDBCNamedConnectionManager</CODE>
	 * affected
	 */
	
	public void managerUpdated(JDBCNamedConnectionManager manager) 
	{

	}
	
	/**
	 * Overridden to display the specified <CODE>XMLPopupMenu</CODE>
	 * at the specified <CODE>MouseEvent</CODE>.
	 * 
	 * @param e the <CODE>MouseEvent</CODE> affected
	 */
	
	public void displayPopup(MouseEvent e)	
	{
		if (m_con_table.getSelectedRowCount() > 0)
		{
			m_table_popup.setItemsState("rename", m_editable);
			m_table_popup.setItemsState("delete", m_editable);
			m_table_popup.setItemsState("props", m_editable);
		}
		else
		{
			m_table_popup.setItemsState("rename", false);
			m_table_popup.setItemsState("delete", false);
			m_table_popup.setItemsState("props", false);
		}
		m_table_popup.show(e.getComponent(),e.getX(),e.getY());
	}
	
	/**
	 * Overridden to display the specified <CODE>XMLPopupMenu</CODE>
	 * at the specified event.
	 * 
	 * @param e the <CODE>MouseEvent</CODE> affected
	 */
	
	public void displayNodePopup(MouseEvent e)
	{
		m_node_popup.show(e.getComponent(),e.getX(),e.getY());
	}

	/**
	 * Overridden to make sure that any command in the
	 * console is enabled or disabled according to the
	 * current selection.
	 */
	
	public void valueChanged(ListSelectionEvent e)
	{
		setCommandItemsState();
	}
	
	/**
	 * Returns the node corresponding to the specified
	 * connection.
	 * 
	 * @param name the name of the corresponding connection
	 * @return the <CODE>ConnectionNode</CODE> corresponding
	 *         to the name
	 */
	
	public ConnectionNode getConnectionNode(String name)
	{
	    try
	    {
			// The first child whose connection name equals name is returned. The result is null if
			// none matches, or if any child is not a ConnectionNode.
			for (int i = 0; i < getChildCount(); i++)
			{
			    ConnectionNode cn = (ConnectionNode)getChildAt(i);
			    JDBCNamedConnection c = cn.getNamedConnection();
			    if (c.getName().equals(name))
					return cn;
			}
			return null;
	    }
	    catch (Exception e) { return null; }
	}
}
