package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.util.JDBCManagerListener;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 *
 * This is the top node for the JDBC Explorer.
 * It displays the top level nodes and is used to 
 * properly handle all messages from the tree to 
 * ensure propagation if necessary.
 *
 */
public class JDBCTopNode extends JDBCNode implements ExplorerConsoleNode, MouseListener, JDBCManagerListener {
	
	private static final long serialVersionUID = 1L;
	
	/** The table that displays all installed managers */
	private JTable m_con_table = new JTable();

	/** The scroller that allows scrolling of the table */
	private JScrollPane m_scroll_table = new JScrollPane(m_con_table);
	
	/** The tabular model that represents the underlying data */
	private ManagerModel m_model = new ManagerModel();
	
	/** A pointer to the top level console */
	private ExplorerConsole m_console = null;
	
	/** The content of each of the items in the table */
	private Vector m_contents = new Vector();
	
	/** The icon to use for this node */
	private ImageIcon m_icon = null;
	
	/** handle to this so we can operate on this inner class */
	JDBCTopNode m_me = this;
	
	/**
	 * Main constructor for this class, the top node.
	 *
	 * @param console a handle back to the top console
	 * @throws Exception when something is not valid
	 */
	public JDBCTopNode(ExplorerConsole console) throws Exception {
		m_console = console;
		// The node is its own user object, so the tree shows the text from toString.
		setUserObject(this);
		m_con_table.setModel(m_model);
		m_console.addLogEntry(m_console.getMessage("ExplorerStarted.txt"));
		m_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/JDBCExplorer.gif"));
		// set up the renderer for the left table column
		m_con_table.getColumnModel().getColumn(0).setCellRenderer(new MyCellRenderer());
		m_con_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_con_table.addMouseListener(this);
		// seed the tree with all the managers
		DefaultTreeModel m_tree_model = new DefaultTreeModel(this);
		m_console.getTree().setModel(m_tree_model);
		Vector managers = JDBCNamedConnectionFactory.getInstalledConnectionManagers();
		for( int i = 0; i < managers.size(); i++ ) {
			JDBCNamedConnectionManager c = (JDBCNamedConnectionManager) managers.get(i);
			ConnectionManagerNode n = new ConnectionManagerNode(m_console, c);
			add(n);
			// m_contents must hold the same nodes in the same order as the children, because table
			// rows index into it.
			m_contents.add(n);
			// The tree is notified after each manager is added, not once at the end.
			m_tree_model.nodeStructureChanged(this);
		}
		// Registered so that install, uninstall and update events trigger a refresh. close()
		// removes it.
		m_console.addManagerListener(this);
		Border emptyBorder = BorderFactory.createEtchedBorder();
		TitledBorder title = BorderFactory.createTitledBorder(emptyBorder, m_console.getMessage("InstalledManagers.txt"));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
		m_scroll_table.setBorder(title);
	}
	
	/**
	* {@inheritDoc}
	*/
	protected static void expandNode(ExplorerConsole console, DefaultMutableTreeNode p) {
	}
	
	/**
	 * This field is static, so the text from the first console that calls toString is cached and
	 * shared by every instance.
	 */
	private static String m_name = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		if( m_name == null ) {
			m_name = m_console.getMessage("Connections.txt");
		}
		return m_name;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public void activateNode(ExplorerConsole console) throws Exception {
		super.activateNode(console);
		console.setNodeComponent(m_scroll_table);
		// A single space replaces any leftover status text from the previous node.
		m_console.postStatusMessage(" ");
		m_console.getMenuBar().setItemsState("select", false);
		m_console.getToolBar().setItemsState("up", false);
	}
	
	/**
	* {@inheritDoc}
	*/
	@Override
	public void deactivateNode(ExplorerConsole console) throws Exception {
		super.deactivateNode(console);
		// Clears the component this node set in activateNode.
		console.setNodeComponent(null); 
		m_console.setCommandItemsState("select", false);
		// clear the table selection
		m_con_table.getSelectionModel().clearSelection();
	}
	
	/**
	 * A private subclass that acts as a data model for the specialized display
	 * of all installed managers. It handles the presentation of names along with
	 * the defined description for the manager. 
	 *
	 */
	private class ManagerModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			// Rows follow m_contents, so any change to it needs fireTableDataChanged before the
			// table shows it.
			return m_contents.size();
		}

		public Object getValueAt(int row, int col) {
			try {
				ConnectionManagerNode n = (ConnectionManagerNode) m_contents.get(row);
				// Returning the node itself lets MyCellRenderer add the icon, while the cell text
				// still comes from toString.
				if ( col == 0 )
					return n;
				else
					return n.getManager().getDescription();
			} catch (Exception e) {
				e.printStackTrace();
				// On a bad row or a failing manager, the cell shows an empty string.
				return "";
			}
		}
		
		/**
		 * {@inheritDoc}
		 * 
		 * Returns the name of the column given the ordinal position. The following
		 * names are represented:
		 * <ul>
		 * <li>0 - Name</li>
		 * <li>1 - Description</li>
		 * </ul>
		 * 
		 */
		@Override
		public String getColumnName(int col) {
			// Any column other than 0 or 1 gets an empty header.
			if ( col == 0 )
				return m_console.getMessage("Name.txt");
			else if ( col == 1 )
				return m_console.getMessage("Description.txt");
			else
				return "";
		}
	}
	
	/**
	 * @see com.ralnoro.jdbc.explorer.ExplorerConsoleNode#refresh
	 */
	@Override
	public void refresh(ExplorerConsole console) throws Exception {
		// remove all added nodes, they will be readded
		removeAllChildren();
		DefaultTreeModel model = (DefaultTreeModel) console.getTree().getModel();
		Vector managers = JDBCNamedConnectionFactory.getInstalledConnectionManagers();
		// Cleared here so that m_contents is rebuilt in step with the children added below.
		m_contents.clear();
		for( int i = 0; i < managers.size(); i++ ) {
			JDBCNamedConnectionManager c = (JDBCNamedConnectionManager) managers.get(i);
			ConnectionManagerNode n = new ConnectionManagerNode(m_console, c);
			add(n);
			m_contents.add(n);
		}
		// The tree is reloaded after the new children are added.
		model.reload(this);
		// expand the children later on the event queue
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// loop on children and expand
				int c = m_me.getChildCount();
				for ( int i = 0; i < c; i++ ) {
					DefaultMutableTreeNode mn = (DefaultMutableTreeNode) m_me.getChildAt(i);
					TreePath tp = new TreePath(mn.getPath());
					m_console.getTree().expandPath(tp);
				}
			}
		});
	}
	
	/** 
	* {@inheritDoc}
	*/
	@Override
	public Icon getCloseIcon() {
		return m_icon;
	}

	/** 
	* {@inheritDoc}
	*/
	@Override
	public Icon getLeafIcon() {
		return m_icon;
	}

	/** 
	* {@inheritDoc}
	*/
	@Override
	public Icon getOpenIcon() {
		return m_icon;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if ( e.getClickCount() == 2 && e.getSource() instanceof JTable ) {
			// only open this node on a table double click
			TreePath path = new TreePath(getPath());
			m_console.getTree().expandPath(path);
			m_console.getTree().treeDidChange();
			// This is -1 when nothing is selected, and in that case only the expand above happens.
			int row = m_con_table.getSelectedRow();
			if ( row >= 0 ) {
				// The tree node is found by matching display names. If several children share a
				// name, the last match stays selected.
				String con = m_model.getValueAt(row, 0).toString();
				for (int i = 0; i < this.getChildCount(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.getChildAt(i);
					String v = node.toString();
					if( v.equals(con) )	{
						// match the tree node by its display name
						TreePath selpath = new TreePath(node.getPath());
						m_console.getTree().setSelectionPath(selpath);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Process the following commands:
	 * <ul>
	 * <li>_select_all_
	 * 	Selects all rows of the manager table.
	 * </li>
	 * </ul>
	 * Any other command is reported as not implemented.
	 */
	@Override
	public void processCommand(XMLCommandEvent event) {
		String command = event.getCommand();
		if ( command != null ) {
			if ( command.equals("_select_all_") )
				m_con_table.selectAll();
			else
				JOptionPane.showMessageDialog(Utils.getParentFrame(m_console.getTree()), m_console.formatMessage("CommandNotImplemented.txt", command), Utils.warningString(), JOptionPane.WARNING_MESSAGE);						
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCommandItemsState() {
		if ( m_con_table.getSelectedRowCount() > 0 ) {
		}
		// The "select" command is disabled whether or not any rows are selected.
		m_console.setCommandItemsState("select", false);
	}
	
	/**
	 * @see com.ralnoro.jdbc.explorer.ExplorerConsoleNode#close
	 */
	@Override
	public void close() {
		// Undoes the listeners registered in the constructor.
		m_con_table.removeMouseListener(this);
		m_console.removeManagerListener(this);
	}

	/**
	 * A table cell renderer that places the logo icon in column zero of the
	 * table display for the known database connection managers.
	 * 
	 *
	 */
	private class MyCellRenderer
		extends DefaultTableCellRenderer {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
			try {
					// Only manager nodes set an icon. Other values go to the superclass with
					// whatever icon the renderer already has.
					if( value instanceof ConnectionManagerNode ) {
					ConnectionManagerNode n = (ConnectionManagerNode) value;
					setIcon(n.getOpenIcon());
				}
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				invalidate();
				} catch ( Exception e ) {}
			return this;
		}
	}

	/**
	 * @see com.ralnoro.jdbc.util.JDBCManagerListener#managerInstalled
	 */
	public void managerInstalled(JDBCNamedConnectionManager m) {
		// Busy and quiet mode wrap the refresh. Because exceptions are caught, both are always
		// reset afterwards.
		m_console.setBusy(true);
		m_console.setQuietMode(true);
		try {
			m_console.addLogEntry(m_console.formatMessage("Installed.txt", m.getName()));
			refresh(m_console);
			// Fired after refresh, because refresh replaces the rows in m_contents.
			m_model.fireTableDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_console.setQuietMode(false);
		m_console.setBusy(false);
	}

	/**
	 * @see com.ralnoro.jdbc.util.JDBCManagerListener#managerUninstalled
	 */
	public void managerUninstalled(JDBCNamedConnectionManager m) {
		// Same sequence as managerInstalled, but with the uninstall log message.
		m_console.setBusy(true);
		m_console.setQuietMode(true);
		try {
			m_console.addLogEntry(m_console.formatMessage("Uninstalled.txt", m.getName()));
			refresh(m_console);
			m_model.fireTableDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_console.setQuietMode(false);
		m_console.setBusy(false);
	}

	/**
	 * @see com.ralnoro.jdbc.util.JDBCManagerListener#managerUpdated
	 */
	public void managerUpdated(JDBCNamedConnectionManager m) {
		// Same sequence as managerInstalled, but with the update log message.
		m_console.setBusy(true);
		m_console.setQuietMode(true);
		try {
			m_console.addLogEntry(m_console.formatMessage("Updated.txt", m.getName()));
			refresh(m_console);
			m_model.fireTableDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_console.setQuietMode(false);
		m_console.setBusy(false);
	}

}
