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
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The class forms the root of the tree. This shows a list
 * of the installed connection managers, and adds nodes for each
 * under it.
 */
public class JDBCTopNode extends JDBCNode implements ExplorerConsoleNode, 
                            MouseListener, JDBCManagerListener {

  private static final long serialVersionUID = 1L;

  private JTable m_con_table = new JTable();
  private JScrollPane m_scroll_table = new JScrollPane( m_con_table );
  private ManagerModel m_model = new ManagerModel();
  private ExplorerConsole m_console = null;
  private Vector m_contents = new Vector();
  private ImageIcon m_icon = null;

  TreePath  selectedPath;
  int       selectedRow;
  JDBCTopNode  m_me = this;

  /**
   * Constructor.
   */
  public JDBCTopNode( ExplorerConsole console ) throws Exception {
    m_console = console;
    // The user object is the node itself, so the tree shows its toString.
    setUserObject(this);
    m_con_table.setModel(m_model);
    m_console.addLogEntry(m_console.getMessage("ExplorerStarted.txt"));

    m_icon = new ImageIcon(XMLUtility.urlFromFile(
                "com/ralnoro/jdbc/explorer/res/JDBCExplorer.gif"));
    m_con_table.getColumnModel().getColumn(0).setCellRenderer(
                                              new MyCellRenderer());

    // Only one row of the table can be selected at a time
    m_con_table.getSelectionModel().setSelectionMode(
                          ListSelectionModel.SINGLE_SELECTION);
    m_con_table.addMouseListener(this);

    // This node becomes the root of a new model, replacing whatever model the console tree had.
    DefaultTreeModel m_tree_model = new DefaultTreeModel(this);
    m_console.getTree().setModel(m_tree_model);

    Vector managers = JDBCNamedConnectionFactory.getInstalledConnectionManagers();
    // Turn each installed manager to a node in the tree and a row in the table
    for (int i = 0; i < managers.size(); i++) {
      JDBCNamedConnectionManager c = (JDBCNamedConnectionManager)managers.get(i);
      ConnectionManagerNode n = new ConnectionManagerNode(m_console, c);
      add(n);
      // m_contents keeps the same order as the children, and table row i reads m_contents.get(i).
      m_contents.add(n);
      m_tree_model.nodeStructureChanged(this);
    }

    // wait for managers to be added or removed
    m_console.addManagerListener(this);

    Border emptyBorder = BorderFactory.createEtchedBorder();
    TitledBorder title = BorderFactory.createTitledBorder(emptyBorder,
                m_console.getMessage("InstalledManagers.txt"));
    title.setTitlePosition(TitledBorder.ABOVE_TOP);
    m_scroll_table.setBorder(title);
  }

  /**
   * Does nothing for the top node.
   */
  protected static void expandNode(ExplorerConsole console, 
                                   DefaultMutableTreeNode p) {
  }

  // the name is cached and shared among all instances of this class.
  private static String m_name = null;

  public String toString() {
    // m_name is static, so the message from the first instance's console is used by every instance
    // for the life of the class.
    if (m_name == null)
       m_name = m_console.getMessage("Connections.txt");
    return m_name;
  }

  /**
   * Activates the node.
   */
  public void activateNode(ExplorerConsole console) throws Exception {
    super.activateNode(console);
    // Activation shows the manager table; deactivation removes it and clears its selection.
    console.setNodeComponent(m_scroll_table);
    m_console.postStatusMessage(" ");
    m_console.getMenuBar().setItemsState("select", false);
    m_console.getToolBar().setItemsState("up", false);
  }

  /**
   * Deactivates the node.
   */
  public void deactivateNode(ExplorerConsole console) throws Exception {
    super.deactivateNode(console);
    console.setNodeComponent(null);
    m_console.setCommandItemsState("select", false);
    m_con_table.getSelectionModel().clearSelection();
  }

  /**
   * Private class for the table.
   */
  private class ManagerModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    public int getColumnCount() {
      // Column 0 holds the node itself, drawn by MyCellRenderer; column 1 holds the manager
      // description.
      return 2;
    }

    public int getRowCount() {
      return m_contents.size();
    }

    public Object getValueAt(int row, int col) {
      // An out-of-range row or a failing description yields "" instead of an exception reaching
      // the table.
      try {
        ConnectionManagerNode n = (ConnectionManagerNode)m_contents.get(row);
        if (col == 0)
          return n;
        return n.getManager().getDescription();
      } catch( Exception e ) {
        e.printStackTrace();
        return "";
      }
    }


    public String getColumnName(int col) {
      if (col == 0)
        return m_console.getMessage("Name.txt");
      else if (col == 1) 
        return m_console.getMessage("Description.txt");
      return "";
    }
  }
    
  /**
   * Inform node to refresh its contents.
   */
  public void refresh( ExplorerConsole guiConsole ) throws Exception {
    // Save the old tree path and display row of the selected object
    Runnable capture = new Runnable() {
       public void run() {
          JTree m_tree = m_console.getTree();
          // The path and row are kept in fields for the second runnable, which is queued after
          // this one and runs after it.
          selectedPath = m_tree.getSelectionPath();
          if (selectedPath != null)
             selectedRow = m_tree.getRowForPath(selectedPath);
       }
    };
    if (SwingUtilities.isEventDispatchThread())
      capture.run();
    else
      SwingUtilities.invokeLater(capture);

    // JDBCNode.removeAllChildren closes each old manager node before it is dropped.
    removeAllChildren();
    DefaultTreeModel model = (DefaultTreeModel)guiConsole.getTree().getModel();
    Vector managers = JDBCNamedConnectionFactory.getInstalledConnectionManagers();
    // The list is rebuilt in the same order as the new children, keeping table rows aligned with
    // tree children.
    m_contents.clear();
    for (int i = 0; i < managers.size(); i++) {
      JDBCNamedConnectionManager c = (JDBCNamedConnectionManager)managers.get(i);
      ConnectionManagerNode n = new ConnectionManagerNode(m_console, c);
      add(n);
      m_contents.add(n);
    }
    model.reload(this);

    // Expand all the children of Connections.
    // Select the old selected row each time the node is refreshed.
  
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        int c = m_me.getChildCount();

        for (int i = 0; i < c; i++) {
          DefaultMutableTreeNode mn =
             (DefaultMutableTreeNode)m_me.getChildAt(i);
          TreePath tp = new TreePath(mn.getPath());
          m_console.getTree().expandPath(tp);
        }

        // Build tree path which is currently the selected item.
        TreePath tPath = m_console.getTree().getPathForRow(selectedRow);
        if (tPath == null)
          return; // the old row no longer exists
        // This assumes every tree row holds an ExplorerConsoleNode and the console is a
        // JDBCExplorerPanel; otherwise a ClassCastException is thrown.
        ExplorerConsoleNode en = (ExplorerConsoleNode)tPath.getLastPathComponent();

        JDBCExplorerPanel panel = (JDBCExplorerPanel)m_console;
        panel.valueChanged(new TreeSelectionEvent(en,tPath,true, selectedPath, tPath));
      }
    });
  }

  /**
   * Returns the close icon for this node.
   */
  public Icon getCloseIcon() {
    return m_icon;
  }

  /**
   * Returns the leaf icon for this node.
   */
  public Icon getLeafIcon() {
    return m_icon;
  }

  /**
   * Returns the open icon for this node.
   */
  public Icon getOpenIcon() {
    return m_icon;
  }

  /**
   * Handles double clicks on the table.
   */
  public void mousePressed( MouseEvent e ) {
    // Only double clicks are handled. This override replaces JDBCNode's popup handling for
    // presses.
    if (e.getClickCount() == 2) { // double click
      if (e.getSource() instanceof JTable) {
        TreePath path = new TreePath(this.getPath());
        m_console.getTree().expandPath(path);
        m_console.getTree().treeDidChange();
  
        // if a row is currently selected, find out which one it is,
        // then find the corresponding node in the children and select
        // it (this tool assumes the name selected in the table is the same
        // one that is shown in the tree)
        int row = m_con_table.getSelectedRow();
  
        if (row >=0) {
          // Matching is by display name. With duplicate names the loop does not stop, so the last
          // matching child ends up selected.
          String con = m_model.getValueAt(row, 0).toString();

          for (int i = 0; i < getChildCount(); i++) {
            DefaultMutableTreeNode node =
              (DefaultMutableTreeNode) getChildAt(i);
            String v = node.toString();
            if (v.equals(con)) {
              TreePath selpath = new TreePath( node.getPath() );
              m_console.getTree().setSelectionPath(selpath);
            }
          }
        }
      }
    }
  }

  /**
   * Handles commands for this node.
   */
  public void processCommand( XMLCommandEvent event ) {
    String command = event.getCommand();
    // A null command is ignored without a message.
    if (command != null) {
      if (command.equals("_select_all_")) {
        m_con_table.selectAll();
      } else {
        JOptionPane.showMessageDialog(Utils.getParentFrame(m_console.getTree()),
             m_console.formatMessage("CommandNotImplemented.txt", command),
                Utils.warningString(),
                javax.swing.JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  /**
   * Turns on or off the commands for connections
   */
  public void setCommandItemsState() {
    if (m_con_table.getSelectedRowCount() > 0) {
    }
    m_console.setCommandItemsState("select", false);
  }

  /**
   * Informs the node to close.
   */
  public void close() {
    // Undoes both listener registrations made in the constructor.
    m_con_table.removeMouseListener(this);
    m_console.removeManagerListener(this);
  }

  /**
   * Private class to handle calls to render the 'Name' column
   */
  private class MyCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getTableCellRendererComponent( JTable table,
         Object value, boolean isSelected, boolean hasFocus, 
                                                    int row, int column) {
      try {
        if (value instanceof ConnectionManagerNode) {
          ConnectionManagerNode n = (ConnectionManagerNode)value;
          setIcon(n.getOpenIcon());
        }
        super.getTableCellRendererComponent(table, value, isSelected, 
                                                  hasFocus, row, column);
        invalidate();
      } catch( Exception e ) {
      }
      return this;
    }
  }

  // Implementation for maintaining the list of managers.

  /**
   * When a manager is installed, log it and rebuild our node list.
   */
  public void managerInstalled( JDBCNamedConnectionManager m ) {
    // Busy and quiet mode are always reset, because refresh errors are caught. The table is
    // notified only after refresh has refilled m_contents.
    m_console.setBusy(true);
    m_console.setQuietMode(true);
    try {
       m_console.addLogEntry(m_console.formatMessage("Installed.txt",m.getName()));
       refresh(m_console);
       m_model.fireTableDataChanged();
    } catch( Exception e ) {
       e.printStackTrace();
    }
    m_console.setQuietMode(false);
    m_console.setBusy(false);
  }

  /**
   * When a manager is uninstalled, log it and rebuild our node list.
   */
  public void managerUninstalled( JDBCNamedConnectionManager m ) {
    m_console.setBusy(true);
    m_console.setQuietMode(true);
    try {
       m_console.addLogEntry(m_console.formatMessage("Uninstalled.txt",m.getName()));
       refresh(m_console);
       m_model.fireTableDataChanged();
    } catch( Exception e ) {
       e.printStackTrace();
    }
    m_console.setQuietMode(false);
    m_console.setBusy(false);
  }

  /**
   * When a manager is updated, log it and rebuild our node list.
   */
  public void managerUpdated( JDBCNamedConnectionManager m ) {
    m_console.setBusy(true);
    m_console.setQuietMode(true);
    try {
       m_console.addLogEntry(m_console.formatMessage("Updated.txt",m.getName()));
       refresh(m_console);
       m_model.fireTableDataChanged();
    } catch( Exception e ) {
       e.printStackTrace();
    }
    m_console.setQuietMode(false);
    m_console.setBusy(false);
  }

}
