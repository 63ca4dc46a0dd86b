package com.ralnoro.jdbc.explorer;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.all;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.connections.manager.FileBasedConnectionManagerImpl;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The explorer lists the installed connection managers, their connections, a connection's
 * libraries and a library's tables, on the H2 server, and runs a query from its SQL command line.
 */
public class JDBCExplorerTest {

  @Test
  public void listsConnectionsLibrariesAndTablesAndRunsSql() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String id = Long.toString(System.nanoTime(), 36).toUpperCase();
    String table = "EXPLORE_" + id;
    File xml = File.createTempFile("connections", ".xml");
    Files.write(xml.toPath(), ("<connections><connection name=\"h2-explorer-test\" driver=\"org.h2.Driver\" provider=\"\""
        + " uri=\"jdbc:h2:tcp://localhost:9092/./bulkemail\" userid=\"sa\" password=\"\"/></connections>")
        .getBytes(StandardCharsets.UTF_8));
    FileBasedConnectionManagerImpl mgr = new FileBasedConnectionManagerImpl(false, xml);
    // fixed names: the explorer keeps a preferences node per manager and connection
    mgr.setName("Explorer test connections");
    mgr.setDescription("Explorer test");
    try (InputStream in = getClass().getResourceAsStream("/com/ralnoro/jdbc/explorer/res/FolderGlobal.gif")) {
      mgr.setIcon(in.readAllBytes());
    }
    JDBCNamedConnectionFactory.addConnectionManager(mgr);

    try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:9092/./bulkemail", "sa", "")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE " + table + " (ID INT)");
      s.execute("INSERT INTO " + table + " VALUES (7)");
      JDBCExplorer explorer = new JDBCExplorer();
      try {
        JDBCExplorerPanel console = explorer.mainPanel;
        TreeNode root = (TreeNode) console.getTree().getModel().getRoot();
        ConnectionManagerNode mnode = (ConnectionManagerNode) child(root, "Explorer test connections");
        assertNotNull(names(root).toString(), mnode);
        assertEquals(1, mnode.getChildCount());
        ConnectionNode cnode = (ConnectionNode) child(mnode, "h2-explorer-test");
        assertNotNull(cnode);

        cnode.expandNode(console);
        LibraryNode lib = (LibraryNode) child(cnode, "BULKEMAIL");
        assertNotNull(names(cnode).toString(), lib);

        lib.activateNode(console);
        poll(() -> tableListing(explorer.getContentPane(), table), "the table listed");

        // the SQL command line on the selected connection: a query opens its result in a viewer
        console.getTree().setSelectionPath(new TreePath(cnode.getPath()));
        console.m_command_line.getEditorPane().setText("SELECT ID FROM " + table);
        console.m_command_line.submitSQLImmediate(new ProgressDialog());
        JDBCTableViewer viewer = poll(() -> {
          for (Frame f : Frame.getFrames())
            if (f instanceof JDBCTableViewer && f.isVisible() && tableListing(((JDBCTableViewer) f).getContentPane(), "7") != null)
              return (JDBCTableViewer) f;
          return null;
        }, "the query result shown");
        viewer.dispose();
      } finally {
        // the explorer's own dispose ends the process once no window is left
        explorer.mainPanel.close();
        s.execute("DROP TABLE " + table);
      }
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

  /** A table, showing or not, listing the name in its first column. */
  private static JTable tableListing(Container c, String name) {
    for (JTable t : all(c, JTable.class, true))
      for (int r = 0; r < t.getModel().getRowCount(); r++)
        if (String.valueOf(t.getModel().getValueAt(r, 0)).trim().equals(name))
          return t;
    return null;
  }
}
