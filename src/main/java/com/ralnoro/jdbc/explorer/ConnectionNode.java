/*
 * Presents one named JDBC connection as a node in the explorer tree, and as a two-column table
 * panel listing its catalogs, or its schemas when the driver reports no catalogs. initConnection
 * opens the connection lazily and fills m_contents, the metadata and the catalog flag; the table
 * model, the key handler and the double-click handler all read that shared state. expandNode
 * rebuilds the tree children from fresh metadata calls, while refresh closes the connection and
 * then reopens it and rebuilds the children. Popup commands rename or delete the connection in its
 * manager, or open property dialogs, and selecting a table row selects the child node with the
 * same text.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.explorer.properties.ConnectionProperties;
import com.ralnoro.jdbc.explorer.properties.LibraryProperties;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Acts as both the tree node and the listener for its own table, its popups and the console's
 * table events, so one instance owns all of this state.
 */
public class ConnectionNode
	extends JDBCNode
	implements	ExplorerConsoleNode,
				MouseListener,
                ListSelectionListener {
					
	private static final long serialVersionUID = 1L;

	//------------------------------------------------------------------------------------------
	// private members

	// interface components
	private JTable m_lib_table = new JTable();
	/**
	 * The scroll pane is the component shown in the console when the node is active, and the
	 * type-ahead key handler is attached to its descendants.
	 */
	private JScrollPane m_scroll_table = new JScrollPane(m_lib_table);

	// state information
	private ExplorerConsole	m_console = null;
	/**
	 * Every tree icon getter returns this field, so initConnection replaces it with the connected
	 * or failure icon to show the connection status.
	 */
	private ImageIcon m_icon = null;
	private ImageIcon m_icon_connected = null;
	private ImageIcon m_icon_failure = null;
	/**
	 * Holds the TableItem rows; it stays null until a connection succeeds, and ContentsModel
	 * reports zero rows in that case.
	 */
	private Vector m_contents = null;
	private ImageIcon m_lib_icon = null;
	private JDBCNamedConnection m_connection = null;
	/**
	 * A null value means no open connection: initConnection connects only when this is null, and
	 * close and refresh reset it to null.
	 */
	protected Connection m_jdbc_connection = null;
	private ContentsModel m_model = new ContentsModel();
	private DatabaseMetaData m_metadata = null;
	private ResultSet m_rs = null;
	/**
	 * Set both by initConnection and by expandNode, and passed to LibraryProperties to say whether
	 * each library name is a catalog or a schema.
	 */
	private boolean m_has_catalogs = false;
	
	private XMLPopupMenu m_table_popup = null;
	private XMLPopupMenu m_node_popup = null;
	/**
	 * Copied from the named connection's isModifiable flag and used to enable the rename and
	 * delete popup items.
	 */
	private boolean m_editable = true;
	
	//------------------------------------------------------------------------------------------
	// Public constructor
	
	public ConnectionNode(
		ExplorerConsole console,
		JDBCNamedConnection c)
		throws Exception {
		
		m_console = console;
		// The node is its own user object, so the tree renders it through toString, which gives
		// the connection name.
		setUserObject(this);
		m_connection = c;
		m_editable = c.isModifiable();
		
		// initalize the menus
		// ... this popup is for the connection nodes
		m_node_popup = MuteXMLPopupMenu.create("com/ralnoro/jdbc/explorer/res/ConnectionPopup.xml",
		        "com/ralnoro/jdbc/explorer/res/", "com/ralnoro/jdbc/explorer/res/", 0);
		m_node_popup.addCommandListener(this);
		JDBCUtils.getLAF();
		SwingUtilities.updateComponentTreeUI(m_node_popup);
		// The node listens to mouse events on the whole tree, and popup triggers go to the
		// superclass handler.
		m_console.getTree().addMouseListener(this);
		
		// ... this popup is for each table node
		m_table_popup = MuteXMLPopupMenu.create("com/ralnoro/jdbc/explorer/res/LibraryPopup.xml",
		        "com/ralnoro/jdbc/explorer/res/", "com/ralnoro/jdbc/explorer/res/", 0);
		m_table_popup.addCommandListener(this);
		SwingUtilities.updateComponentTreeUI(m_table_popup);
		m_lib_table.addMouseListener(this);
		// Single selection keeps getSelectedRow meaningful for the double-click, Enter and
		// properties handlers.
		m_lib_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_lib_table.getSelectionModel().addListSelectionListener(this);
		addKeyListeners(m_scroll_table, new cKeyHandler());
		
		// load the icons
		m_icon = new ImageIcon(XMLUtility.urlFromFile(
			"com/ralnoro/jdbc/explorer/res/Server.gif"));
		m_icon_connected = new ImageIcon(XMLUtility.urlFromFile(
			"com/ralnoro/jdbc/explorer/res/ServerConnected.gif"));
		m_icon_failure = new ImageIcon(XMLUtility.urlFromFile(
			"com/ralnoro/jdbc/explorer/res/ServerDisconnected.gif"));
		m_lib_icon = new ImageIcon(XMLUtility.urlFromFile(
			"com/ralnoro/jdbc/explorer/res/Library.gif"));
		// set the title
		Border etchedBorder = BorderFactory.createEtchedBorder();
		TitledBorder title = BorderFactory.createTitledBorder(
			etchedBorder, m_console.formatMessage("LibrariesDefined.txt",c.getName()));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
		m_scroll_table.setBorder(title);
		
		setAllowsChildren(true);
		// A blank placeholder child lets the tree show an expand handle before any database call;
		// expandNode removes it with removeAllChildren.
		DefaultMutableTreeNode dummy = new DefaultMutableTreeNode("");
		add(dummy);
		
		// add the table listener
		m_console.addTableListener(this);
	}
	
	//------------------------------------------------------------------------------------------
	// public methods
	
	// override
	public String toString() { return m_connection.getName(); }
	
	/**
	 * Shows the library table, connects if needed, and posts the row count, which is skipped when
	 * m_contents is still null after a failed first connect.
	 */
	public void activateNode(ExplorerConsole console)
		throws Exception {
		
		super.activateNode(console);
		console.setNodeComponent(m_scroll_table);
		initConnection();
		if(m_contents != null) {
			m_console.postStatusMessage(m_console.formatMessage("NumberofLibraries.txt",
                Integer.toString(m_contents.size())));
		}
		
		// disable select, enable up
		m_console.getMenuBar().setItemsState("select",false);
		m_console.getToolBar().setItemsState("up",true);
	}
	
	/**
	 * Removes the panel and clears the table selection; the cleared selection fires valueChanged,
	 * which turns the props command off.
	 */
	public void deactivateNode(ExplorerConsole console)
		throws Exception {
		
		super.deactivateNode(console);
		console.setNodeComponent(null);
		m_console.setCommandItemsState("select",false);
        m_lib_table.getSelectionModel().clearSelection();
	}
	
	/**
	 * A failed close is only printed, so the listeners below are still removed.
	 */
	public void close() {
		try {
			if(m_jdbc_connection != null) { m_jdbc_connection.close(); }
			m_jdbc_connection = null;
		}
		catch(Exception e) {
		    e.printStackTrace();
		}
		m_lib_table.removeMouseListener(this);
		m_console.removeTableListener(this);
	}

	/**
	 * Unlike close, a failure while closing propagates here before the field is reset.
	 * initConnection runs before expandNode, so the initConnection call inside expandNode returns
	 * at once; nodeStructureChanged is fired after the children are rebuilt.
	 */
	public void refresh(ExplorerConsole console)
	throws Exception {
		
		// reset the connection
		if(m_jdbc_connection != null) { m_jdbc_connection.close(); }
		m_jdbc_connection = null;
		
		DefaultTreeModel m = (DefaultTreeModel) m_console.getTree().getModel();
		initConnection();
		expandNode(console);
		m.nodeStructureChanged(this);
		m_console.getTree().treeDidChange();
	}
	
	public Icon getCloseIcon() { return m_icon; }
	public Icon getLeafIcon() { return m_icon; }
	public Icon getOpenIcon() { return m_icon; }
	
	/**
	 * Clears all children first; if no connection can be made, it returns with the node left
	 * childless. Otherwise it adds one LibraryNode per catalog, or per schema when catalogs are
	 * empty, skipped or fail.
	 */
	public void expandNode(ExplorerConsole console)
		throws Exception {
		
		super.expandNode(console);
		removeAllChildren();
		initConnection();
		ResultSet rs = null;
		if (m_jdbc_connection==null) return;
		try {
		    // rs starts as the catalog list and is swapped for the schema list in every branch
		    // where catalogs are not used.
		    rs = m_jdbc_connection.getMetaData().getCatalogs();
		    DatabaseMetaData dbmd = m_jdbc_connection.getMetaData();
		    ResultSet cats = null;
		    
		    // catalogs are not queried for HPT4Connection
		    if (m_jdbc_connection.getClass().toString().indexOf("HPT4Connection")==-1) {
		        // When the connection's class name contains this marker, cats stays null and the
		        // schema branch below is taken.
		        cats = dbmd.getCatalogs();
		    }
		   
		    if(cats != null) {
                // next() only tests for a first row; rs, opened before the test, still supplies
                // every catalog row to the loop below.
                if(cats.next()) {
                    m_has_catalogs = true;
                    cats.close();
                    cats = dbmd.getCatalogs();
                    cats.close();
                    
                }
                else {
                    cats.close();
                    rs.close();
                    // An empty catalog list means schemas name the libraries instead.
                    rs = m_jdbc_connection.getMetaData().getSchemas();
                    m_has_catalogs = false;
                 
                }
		    }   
            
		    else {
                rs.close();
                rs = m_jdbc_connection.getMetaData().getSchemas();
                m_has_catalogs = false;
             
            }
		}
		catch (Exception e) {
		    // Any failure while probing catalogs falls back to schemas.
		    rs = m_jdbc_connection.getMetaData().getSchemas();
		    
		}
	
		// loop through the result set
		while(rs.next()) {
			String lib = rs.getString(1);
			LibraryNode child = new LibraryNode(console,this,lib);
			add(child);
		}
		
		rs.close();
	}
	
	//------------------------------------------------------------------------------------------
	// Protected methods
	protected void initConnection() {
		
		// check for a valid connection
		if(m_jdbc_connection != null) { return; }
		m_console.setBusy(true);
		try {
		    // This is the default label; every branch below replaces it with a term reported by
		    // the driver.
		    String term = "LIBRARY";
			m_jdbc_connection = JDBCUtils.getDataConnection(m_connection.getDriver(),
	        														 m_connection.getURI(),
	        														 m_connection.getUserid(),
	        														 m_connection.getPassword(),
	        														 null);
			m_metadata = m_jdbc_connection.getMetaData();
			try { // try getting catalogs; if none, use schemas
		 	    m_rs = null;
		 	    
		 	    // catalogs are not queried for HPT4Connection
		 	    if (m_jdbc_connection.getClass().toString().indexOf("HPT4Connection")==-1) {
	                m_rs = m_metadata.getCatalogs();
	            }
			    
			   
			   // The probing next() consumes the first row, so the set is closed and fetched again
			   // to list from the start; a null m_rs, as with the marker class, goes to the schema
			   // branch.
			   if (m_rs!=null && m_rs.next()) {
			        m_has_catalogs = true;
			        m_rs.close();
			        m_rs = m_metadata.getCatalogs();
			        // For example, a catalog term of "catalog" becomes "CATALOG" in the Type
			        // column.
			        term = m_metadata.getCatalogTerm();
			        term = term.toUpperCase();
			    }
			   
			    else {
			        m_rs = m_jdbc_connection.getMetaData().getSchemas();
			        term = m_metadata.getSchemaTerm();
			        term = term.toUpperCase();
			        m_has_catalogs = false;
			           
			    }
			   
			}
			catch (Exception e) {
			  // fall back to schemas
			    m_rs = m_metadata.getSchemas();
			    term = m_metadata.getSchemaTerm();
		        term = term.toUpperCase();
		        
             }  
		
			// A new Vector replaces the old rows, so repeated connects don't duplicate entries.
			m_contents = new Vector();
             
			while(m_rs.next()) {
				// TableItem trims the name; a null name makes trim throw, which sends control to
				// the outer catch.
				TableItem ti = new TableItem(m_rs.getString(1),term);
				m_contents.add(ti);
			}
			m_rs.close();
		
			// The model is set and fired on every connect because m_contents was replaced.
			m_lib_table.setModel(m_model);
			m_model.fireTableDataChanged();
			m_icon = m_icon_connected;
			// The icon renderer is installed after setModel, because setting a model can recreate
			// the table's columns and drop an earlier renderer.
			m_lib_table.getColumnModel().getColumn(0).setCellRenderer(new IconTableCellRenderer(m_lib_icon));
		}
		catch(Exception e) {
		    m_console.addLogEntry(e.getMessage());
			if(!m_console.isQuiet()) 
			    Utils.postExceptionDialog(m_console.getTree(),e);
			m_icon = m_icon_failure;
		}
		// Reached on both the success and failure paths, because the catch above handles every
		// failure.
		m_console.setBusy(false);
	}

	/**
	 * Drops a closed connection so initConnection reopens it; if the isClosed check fails, the
	 * existing connection is kept.
	 */
	protected Connection getConnection() {
	    try {
	        if(m_jdbc_connection != null && m_jdbc_connection.isClosed()) { m_jdbc_connection = null; }
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	    
	    initConnection();
		return m_jdbc_connection;
	}
	
	protected JDBCNamedConnection getNamedConnection() { return m_connection; }
	
	protected DatabaseMetaData getMetaData() { return m_metadata; }
	
	protected boolean hasCatalogs() { return m_has_catalogs; }
	
	//------------------------------------------------------------------------------------------
	// Class for holding contents
	
	private class TableItem {
		
		/**
		 * Holds the name shown in column 0 and matched against child node text and typed prefixes.
		 */
		private String m_name = null;
		private String m_type = null;
		
		public TableItem(String name, String type) {
			m_name = name.trim();
			// The type is upper-cased again here, so the column always shows capitals.
			m_type = type.trim().toUpperCase();
		}
		
		// override
		public String toString() { return m_name; }
		public String getName() { return m_name; }
		public String getType() { return m_type; }

	}
	
	//------------------------------------------------------------------------------------------
	// Model for table
	private class ContentsModel
		extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;

		// override
		public int getColumnCount() { return 2; }
		public int getRowCount() { 
		    if(m_contents == null) { return 0; }
		    return m_contents.size();
		}
		
		/**
		 * Bad rows or casts give an empty string instead of an exception, and columns past 1 are
		 * blank.
		 */
		public Object getValueAt(int row, int col) {
			try {
				TableItem ti = (TableItem) m_contents.get(row);
				switch(col) {
					case 0:	{ return ti.getName(); }
					case 1:	{ return ti.getType(); }
					default: { return ""; }
				}
			}
			catch(Exception e) {
				return "";
			}
		}
		
		
		/**
		 * Headers come from the console's localized messages; any other column has an empty
		 * header.
		 */
		public String getColumnName(int col) {
		    
			if (col == 0 ) {
			    return m_console.getMessage("Name.txt");
			}
			if (col == 1) {
			    return m_console.getMessage("Type.txt");
			}
			// otherwise 
			return "";
		}
	}
	
	//------------------------------------------------------------------------------------------
	// methods for the mouse listener
	public void mousePressed(MouseEvent e) {
		// A double-click on the table expands this node's tree path, then selects the child whose
		// text equals the selected row's name.
		if(e.getClickCount() == 2 && e.getSource() instanceof JTable) {
			TreePath path = new TreePath(getPath());
			m_console.getTree().expandPath(path);
			m_console.getTree().treeDidChange();
			int row = m_lib_table.getSelectedRow();

			if(row >= 0) {
				String lib = m_contents.get(row).toString();
				for(int i=0; i<getChildCount(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) getChildAt(i);
					String v = node.toString();
					if (v.equals(lib)) { 
						TreePath selpath = new TreePath(node.getPath());
						m_console.getTree().setSelectionPath(selpath);
					}
				}
			}
		}
		else if(e.isPopupTrigger()) {
			super.mousePressed(e);
		}
	}
	
	//------------------------------------------------------------------------------------------
	// ExplorerConsoleNode interface

	

	public void processCommand(XMLCommandEvent event) {
		String command = event.getCommand();
		if (command != null) {
			if (command.equals("_select_all_")) {
				m_lib_table.selectAll();
			}
			else if (command.equals("_delete_")) {
				// Delete and rename cast the tree parent to ConnectionManagerNode to reach the
				// manager that owns the connection list.
				ConnectionManagerNode n = (ConnectionManagerNode)parent;
				deleteConnection(n.getManager(),m_connection);
			}
			else if (command.equals("_rename_")) {
				ConnectionManagerNode n = (ConnectionManagerNode)parent;
				renameConnection(n.getManager(),m_connection);
			}
	        else if(command.equals("_lib_props_") || command.equals("_props_")) {
	        	// Library properties need a selected row; with none, the command does nothing.
	        	int selected_row = m_lib_table.getSelectedRow();
	        	if(selected_row != -1) {
	        		String lib = m_lib_table.getValueAt(selected_row,0).toString();

	        		m_console.setBusy(true);
	        		LibraryProperties pdlg = new LibraryProperties(Utils.getParentFrame(m_console.getTree()),
																   lib,
																   this.hasCatalogs(),
																   m_console,
																   this.getNamedConnection(),
																   m_jdbc_connection);
	        		pdlg.post();        		
	        		m_console.setBusy(false);
	        	}
	        }
	        else if(command.equals("_node_props_")) {
				ConnectionManagerNode n = (ConnectionManagerNode)parent;
	            m_console.setBusy(true);
	            initConnection();
	            ConnectionProperties pdlg = new ConnectionProperties(Utils.getParentFrame(m_console.getTree()),
																	 m_console,
			                                                         m_connection,
			                                                         n.getManager(),
			                                                         getConnection());	            
	            pdlg.post();
	            m_console.setBusy(false);
	        }
			else {
				JOptionPane.showMessageDialog(
					Utils.getParentFrame(m_console.getTree()),
					m_console.formatMessage("CommandNotImplemented.txt",command),
					Utils.warningString(),
					JOptionPane.WARNING_MESSAGE);
			}
   		}
    }
	
	/**
	 * Props is enabled exactly when at least one row is selected; select is always disabled for
	 * this node.
	 */
	public void setCommandItemsState() {
        if(m_lib_table.getSelectedRowCount() > 0) {
			m_console.setCommandItemsState("props",true);
		}
		else { m_console.setCommandItemsState("props",false); }
		m_console.setCommandItemsState("select",false);
	}
	
	public void schemaChanged(JDBCTableEvent evt) {
        try {
            // Only events for this node's connection are handled; children whose text matches the
            // schema name, ignoring case, are refreshed.
            if (evt.getConnection().equals(m_connection) ) {
                for (int i=0; i < this.getChildCount(); i++) {
                    String schema = this.getChildAt(i).toString();
                    if (schema.equalsIgnoreCase(evt.getSchema())) {
                        // This cast assumes every matching child is an ExplorerConsoleNode; any
                        // exception, including a failed refresh, is only printed.
                        ExplorerConsoleNode cn = (ExplorerConsoleNode)this.getChildAt(i);
                        cn.refresh(m_console);
                    }
                }
            }
        }
        catch (Exception e) { 
            e.printStackTrace(); 
        }
    }
    
	public void displayPopup(MouseEvent e) {
		// The table popup's props item follows the same rule as setCommandItemsState.
		if(m_lib_table.getSelectedRowCount() > 0) { 
			m_table_popup.setItemsState("props",true); 
		}
		else { m_table_popup.setItemsState("props",false); }
		m_table_popup.show(e.getComponent(),e.getX(),e.getY());
	}
	
	/**
	 * Props is always enabled, rename and delete follow m_editable, and any error while showing
	 * the popup is ignored.
	 */
	public void displayNodePopup(MouseEvent e) {
	    try {
            
            m_node_popup.setItemsState("props",true);
            m_node_popup.setItemsState("rename",m_editable);
            m_node_popup.setItemsState("delete",m_editable);
            m_node_popup.show(e.getComponent(),e.getX(),e.getY());
	    }
	    catch (Exception error) {}
	}
	
	/**
	 * Asks for confirmation, then stores in the manager the connections this node does not match,
	 * refreshes the manager and notifies its listeners. Failures are shown in an exception dialog.
	 */
	public void deleteConnection(JDBCNamedConnectionManager mgr, JDBCNamedConnection c) {

        try {
            // need to check to make sure they want to delete
            Object[] options = new Object[2];
            options[0] = new String(m_console.getMessage("Yes.txt"));
            options[1] = new String(m_console.getMessage("No.txt"));
            // The default button is No, options[1], so pressing Enter keeps the connection;
            // choosing Yes returns index 0, which equals YES_OPTION.
            int n = JOptionPane.showOptionDialog(JDBCUtils.getParentFrame(m_console.getTree()),
                            m_console.formatMessage("DeleteConfirmation2.txt", c.getName()),
                            m_console.getMessage("DeleteTit.txt"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[1]);
            if(n==JOptionPane.YES_OPTION) {
                Vector v_add = new Vector();
                Vector connections = mgr.getConnections();
                   
                
                // remove connection from list or connections
                for (int j=0; j < mgr.getConnections().size(); j++) {
                    JDBCNamedConnection conNode = (JDBCNamedConnection) mgr.getConnections().get(j);
                    // keep every connection other than this one
                    if (!this.equals(conNode)) {
                        v_add.add(conNode);
                    }
                    else connections.remove(j) ;
            	}
                
                mgr.setConnections(v_add);
                mgr.refresh();
                // notify listeners that the manager changed
                JDBCNamedConnectionFactory.fireManagerUpdated(mgr);
            }
        } catch (Exception e) {
            JDBCUtils.postExceptionDialog(m_console.getTree(),e);
        }
    } // end delete connection
    
	
	/**
	 * Renames after asking the user: Cancel returns null and stops, the input is trimmed, an
	 * unchanged or empty name does nothing, and a name already in use raises an error that is
	 * shown in a dialog.
	 */
	public void renameConnection(JDBCNamedConnectionManager mgr, JDBCNamedConnection c) {
        try {           
            String oldName = c.getName();
            String newName = null;
            Object[] possibilities = null;
            
            // get user input
            newName = (String)JOptionPane.showInputDialog(
                                JDBCUtils.getParentFrame(m_console.getTree()),
                                m_console.getMessage("RenameConnection.txt") ,
                                m_console.getMessage("Rename.txt"),
                                JOptionPane.PLAIN_MESSAGE,
                                null,
                                possibilities,
                                oldName);
            		
            if (newName==null) return;
            
            newName = newName.trim();
            if (oldName.equals(newName) ) return;
            
            // rename the connection
            if((newName != null) && (newName.length() > 0)) {
                Vector connections = mgr.getConnections();
                
                int size =  mgr.getConnections().size();
                
                // check for name duplication
                for (int i=0; i < size; i++) {
                    // The check is case-sensitive: renaming "A" to "B" fails when "B" exists, but
                    // renaming it to "b" passes.
                    if (newName.equals(((JDBCNamedConnection)connections.get(i)).getName())) {
                            throw new Exception(JDBCUtils.formatMessage("ConnExists.txt",newName));
                    }
                }
                for (int i=0; i < size; i++) {
                    // Every entry whose name equals the current name is renamed, and the same
                    // Vector is then stored back in the manager.
                    if (c.getName().equals(((JDBCNamedConnection)connections.get(i)).getName())){
                        ((JDBCNamedConnection)connections.get(i)).setName(newName);
                    }
                    
                }
                // update the connection manager
                mgr.setConnections(connections);
                // notify listeners that the manager changed
                com.ralnoro.jdbc.util.JDBCNamedConnectionFactory.fireManagerUpdated(mgr);
            }
            
        } catch (Exception e) {
            JDBCUtils.postExceptionDialog(m_console.getTree(),e);
        }
    } // end rename connection
	
	
    // method to handle changes in table selection
    public void valueChanged(ListSelectionEvent e) {
        
       // Keeps the props command in step with the table selection.
       setCommandItemsState();
    	
      
    }
    
    /**
     * This overloads equals and does not override Object.equals; it matches only when m_connection
     * equals the argument and the name, driver, user id and password strings also match.
     */
    public boolean equals(JDBCNamedConnection two) {
    	
        if (m_connection.equals(two) &&
        		m_connection.getName().equals(two.getName()) &&
        		m_connection.getDriver().equals(two.getDriver()) &&
        		m_connection.getUserid().equals(two.getUserid()) &&
        		m_connection.getPassword().equals(two.getPassword()) ) {
        	
        	 return true;
        }
        else return false;
    } // end equals
    
    //------------------------------------------------------------------------------------------
	// Handler for key events
	protected class cKeyHandler
		extends KeyAdapter {
		
		// private members
		private String ss = "";
		/**
		 * Starts at construction time, so the first key after a pause of more than a second begins
		 * a new prefix.
		 */
		private long ltime = System.currentTimeMillis();
		
		public void keyPressed(KeyEvent e) {
			// Shift returns before ltime is updated, so holding it for capitals does not break the
			// one-second window.
			if(e.getKeyCode() == e.VK_SHIFT) { return; }
			// Escape clears the typed prefix.
			if(e.getKeyCode() == e.VK_ESCAPE) {
				ss = "";
				return;
			}
			// Enter is consumed and behaves like a table double-click, expanding the node and
			// selecting the matching child.
			if(e.getKeyCode() == e.VK_ENTER) {
				e.consume();
				TreePath path = new TreePath(getPath());
				m_console.getTree().expandPath(path);
				m_console.getTree().treeDidChange();
				int row = m_lib_table.getSelectedRow();
				if(row >= 0) {
					String lib = m_contents.get(row).toString();
					for(int i=0; i<getChildCount(); i++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) getChildAt(i);
						String v = node.toString();
						if (v.equals(lib)) { 
							TreePath selpath = new TreePath(node.getPath());
							m_console.getTree().setSelectionPath(selpath);
						}
					}
				}
				return;
			}
			// Keys with no character, such as arrows, leave the prefix and timer untouched.
			if(e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) { return; }
			long time = System.currentTimeMillis();
			// For example, typing "S" then "A" within a second gives "SA"; waiting longer than
			// 1000 ms before "A" restarts the prefix as "A".
			if(time - ltime > 1000) { ss = ""; }
			ltime = time;
			int size = m_model.getRowCount();
			ss += e.getKeyChar() + "";
			ss = ss.toUpperCase();
			for(int i=0; i<size; i++) {
				String t = m_model.getValueAt(i,0).toString();
				t = t.toUpperCase();
				if(t.startsWith(ss)) {
					m_lib_table.getSelectionModel().setSelectionInterval(i,i);
					Rectangle rect = m_lib_table.getCellRect(i,0,true);
					m_lib_table.scrollRectToVisible(rect);
					return;
				}
			}
		}
	}
	
	/**
	 * Recursively attaches the handler to every descendant of the container but not to the
	 * container itself, so the handler reaches the viewport and the table inside the scroll pane.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
	    
		Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for(int iComp=0; iComp<nComps; iComp++) {   
        	aComps[iComp].addKeyListener(keyHandler);
        	if(aComps[iComp] instanceof Container) { 
        		addKeyListeners((Container)aComps[iComp], keyHandler);
        	}
        }
	}
};
