package com.ralnoro.jdbc.explorer;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.all;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.find;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdt;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdtGet;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.jdbc.explorer.properties.KeysTab;
import com.ralnoro.jdbc.explorer.properties.LibraryContentsTab;
import com.ralnoro.jdbc.explorer.properties.TableProperties;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.connections.manager.FileBasedConnectionManagerImpl;
import com.ralnoro.jdbc.util.connections.manager.JDBCNamedConnectionImpl;
import com.ralnoro.jdbc.util.connections.manager.ManagerTree;
import com.ralnoro.jdbc.util.connections.manager.ManagerTreeListener;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The explorer lists the installed connection managers, their connections, a connection's
 * libraries and a library's tables, opens a table and runs a query from its SQL command line, on
 * the shipped connections' MariaDB (a picked table is named LIBRARY.TABLE, as MariaDB reads it).
 */
public class JDBCExplorerTest {

  public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/bulkemail";

  /** Installs the shipped connections (README's sas.jdbc.SystemConnections) as a connection manager of the JVM, once. */
  public static synchronized void shippedConnections() throws Exception {
    for (Object m : JDBCNamedConnectionFactory.getInstalledConnectionManagers())
      if (((JDBCNamedConnectionManager) m).getName().equals("Explorer test connections"))
        return;
    FileBasedConnectionManagerImpl mgr = new FileBasedConnectionManagerImpl(false, new File("home/config/connections.xml"));
    // fixed names: the explorer keeps a preferences node per manager and connection
    mgr.setName("Explorer test connections");
    mgr.setDescription("Explorer test");
    try (InputStream in = JDBCExplorerTest.class.getResourceAsStream("/com/ralnoro/jdbc/explorer/res/FolderGlobal.gif")) {
      mgr.setIcon(in.readAllBytes());
    }
    JDBCNamedConnectionFactory.addConnectionManager(mgr);
  }

  @Test
  public void listsConnectionsLibrariesAndTablesAndRunsSql() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String id = Long.toString(System.nanoTime(), 36).toUpperCase();
    String table = "EXPLORE_" + id;
    shippedConnections();

    try (Connection c = DriverManager.getConnection(MARIADB, "bulkemail", "bulkemail")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE " + table + " (ID INT)");
      s.execute("INSERT INTO " + table + " VALUES (7)");
      JDBCExplorer explorer = new JDBCExplorer();
      try {
        JDBCExplorerPanel console = explorer.mainPanel;
        TreeNode root = (TreeNode) console.getTree().getModel().getRoot();
        ConnectionManagerNode mnode = (ConnectionManagerNode) child(root, "Explorer test connections");
        assertNotNull(names(root).toString(), mnode);
        assertEquals(2, mnode.getChildCount());
        ConnectionNode cnode = (ConnectionNode) child(mnode, "mariadb");
        assertNotNull(cnode);

        cnode.expandNode(console);
        LibraryNode lib = (LibraryNode) child(cnode, "bulkemail");
        assertNotNull(names(cnode).toString(), lib);

        lib.activateNode(console);
        JTable listing = poll(() -> tableListing(explorer.getContentPane(), table), "the table listed");

        // Open on the listed table: a viewer of bulkemail.<table> shows its row
        onEdt(() -> {
          for (int r = 0; r < listing.getRowCount(); r++)
            if (String.valueOf(listing.getValueAt(r, 0)).trim().equals(table))
              listing.setRowSelectionInterval(r, r);
          lib.processCommand(new XMLCommandEvent(listing, ActionEvent.ACTION_PERFORMED, "_open_"));
        });
        poll(() -> viewerShowing("7"), "the opened table shown").dispose();

        // the SQL command line on the selected connection: a query opens its result in a viewer
        console.getTree().setSelectionPath(new TreePath(cnode.getPath()));
        console.m_command_line.getEditorPane().setText("SELECT ID FROM " + table);
        console.m_command_line.submitSQLImmediate(new ProgressDialog());
        poll(() -> viewerShowing("7"), "the query result shown").dispose();
      } finally {
        // the explorer's own dispose ends the process once no window is left
        explorer.mainPanel.close();
        s.execute("DROP TABLE " + table);
      }
    }
  }

  @Test
  public void metadataListsAColumnWithoutSize() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String table = "META_" + Long.toString(System.nanoTime(), 36).toUpperCase();
    shippedConnections();

    try (Connection c = DriverManager.getConnection(MARIADB, "bulkemail", "bulkemail")) {
      Statement s = c.createStatement();
      // MariaDB gives a YEAR column no column size
      s.execute("CREATE TABLE " + table + " (ID INT, MADE YEAR)");
      JDBCExplorer explorer = new JDBCExplorer();
      try {
        JDBCExplorerPanel console = explorer.mainPanel;
        TreeNode mnode = child((TreeNode) console.getTree().getModel().getRoot(), "Explorer test connections");
        ConnectionNode cnode = (ConnectionNode) child(mnode, "mariadb");
        cnode.expandNode(console);
        LibraryNode lib = (LibraryNode) child(cnode, "bulkemail");
        lib.activateNode(console);
        JTable listing = poll(() -> tableListing(explorer.getContentPane(), table), "the table listed");

        String meta = onEdtGet(() -> {
          for (int r = 0; r < listing.getRowCount(); r++)
            if (String.valueOf(listing.getValueAt(r, 0)).trim().equals(table))
              listing.setRowSelectionInterval(r, r);
          return lib.getSelectedMetadata();
        });
        assertNotNull(meta);
        assertTrue(meta, meta.contains("MADE,"));
      } finally {
        explorer.mainPanel.close();
        s.execute("DROP TABLE " + table);
      }
    }
  }

  @Test
  public void keysTabLabelsTheKeysOtherTablesImportAsExported() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String id = Long.toString(System.nanoTime(), 36).toUpperCase();
    try (Connection c = DriverManager.getConnection(MARIADB, "bulkemail", "bulkemail")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE P_" + id + " (ID INT PRIMARY KEY)");
      s.execute("CREATE TABLE C_" + id + " (PID INT, FOREIGN KEY (PID) REFERENCES P_" + id + " (ID))");
      try {
        TableProperties props = onEdtGet(() -> new TableProperties(null, "bulkemail", "P_" + id, "TABLE", true, null,
            new JDBCNamedConnectionImpl("mariadb", "org.mariadb.jdbc.Driver", MARIADB, "bulkemail", "bulkemail"), c));
        JTable keys = find(find(props, KeysTab.class), JTable.class);
        // the primary key, then the key that C_ imports from P_
        assertEquals("C_" + id + ".PID", keys.getValueAt(1, 1));
        assertEquals("Exported key", keys.getValueAt(1, 2));
        onEdt(props::dispose);
      } finally {
        s.execute("DROP TABLE C_" + id);
        s.execute("DROP TABLE P_" + id);
      }
    }
  }

  @Test
  public void managerTreeAnnouncesASelectionOnceAfterARefresh() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    shippedConnections();
    int[] selected = new int[1];
    ManagerTree tree = onEdtGet(() -> new ManagerTree());
    onEdtGet(() -> {
      // as when a manager is installed, uninstalled or updated
      tree.refresh(true);
      tree.addListener(new ManagerTreeListener() {
        public void connectionSelected(JDBCNamedConnectionManager m, JDBCNamedConnection c) { selected[0]++; }
        public void connectionDeselected(JDBCNamedConnectionManager m, JDBCNamedConnection c) {}
        public void managerSelected(JDBCNamedConnectionManager m) {}
        public void managerDeselected(JDBCNamedConnectionManager m) {}
      });
      TreeNode mnode = child((TreeNode) tree.getModel().getRoot(), "Explorer test connections");
      tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) child(mnode, "mariadb")).getPath()));
      // detaches the tree from the manager events; nothing was edited, so nothing is written
      tree.saveModifications();
      return null;
    });
    assertEquals(1, selected[0]);
  }

  @Test
  public void managerTreeKeepsItsSelectionOverARefreshAndDropsItWhenCleared() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    shippedConnections();
    List<String> seen = new Vector<String>();
    ManagerTree tree = onEdtGet(() -> new ManagerTree());
    onEdtGet(() -> {
      TreeNode mnode = child((TreeNode) tree.getModel().getRoot(), "Explorer test connections");
      tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) child(mnode, "mariadb")).getPath()));
      tree.refresh(true);
      // the rebuilt tree's own node is selected and current
      Object node = tree.getLastSelectedPathComponent();
      seen.add(node + " " + (node != null && ((DefaultMutableTreeNode) node).getUserObject() == tree.getSelectedConnection()));
      tree.addListener(new ManagerTreeListener() {
        public void connectionSelected(JDBCNamedConnectionManager m, JDBCNamedConnection c) { seen.add("selected " + c.getName()); }
        public void connectionDeselected(JDBCNamedConnectionManager m, JDBCNamedConnection c) { seen.add("deselected " + c.getName()); }
        public void managerSelected(JDBCNamedConnectionManager m) {}
        public void managerDeselected(JDBCNamedConnectionManager m) {}
      });
      tree.clearSelection();
      seen.add("current " + tree.getSelectedConnection());
      tree.saveModifications();
      return null;
    });
    assertEquals("[mariadb true, deselected mariadb, current null]", seen.toString());
  }

  @Test
  public void libraryContentsTabFillsItsTableOnTheEventThread() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    try (Connection c = DriverManager.getConnection(MARIADB, "bulkemail", "bulkemail")) {
      List<Boolean> onEventThread = new Vector<Boolean>();
      onEdt(() -> find(new LibraryContentsTab(null, "bulkemail", true, c), JTable.class)
          .addPropertyChangeListener("model", e -> onEventThread.add(SwingUtilities.isEventDispatchThread())));
      assertEquals("[true]", poll(() -> onEventThread.isEmpty() ? null : onEventThread.toString(), "the table filled"));
    }
  }

  private static TreeNode child(TreeNode parent, String name) {
    for (int i = 0; i < parent.getChildCount(); i++)
      if (parent.getChildAt(i).toString().trim().equals(name))
        return parent.getChildAt(i);
    return null;
  }

  private static List<String> names(TreeNode parent) {
    List<String> l = new ArrayList<String>();
    for (int i = 0; i < parent.getChildCount(); i++)
      l.add(parent.getChildAt(i).toString());
    return l;
  }

  /** A showing table viewer listing the value in its first column. */
  private static JDBCTableViewer viewerShowing(String value) {
    for (Frame f : Frame.getFrames())
      if (f instanceof JDBCTableViewer && f.isVisible() && tableListing(((JDBCTableViewer) f).getContentPane(), value) != null)
        return (JDBCTableViewer) f;
    return null;
  }

  /** A table, showing or not, listing the name in its first column. */
  private static JTable tableListing(Container c, String name) {
    for (JTable t : all(c, JTable.class, true))
      for (int r = 0; r < t.getModel().getRowCount(); r++)
        if (String.valueOf(t.getModel().getValueAt(r, 0)).trim().equals(name))
          return t;
    return null;
  }
}
