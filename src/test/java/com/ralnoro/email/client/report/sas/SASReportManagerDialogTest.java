package com.ralnoro.email.client.report.sas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Test;

/**
 * The SAS report manager against the test server: the server's adapter jobs show in the tree under
 * their type; Rename and Remove (confirmed) act on the server. Needs a display.
 */
public class SASReportManagerDialogTest {

  private static <T> T poll(Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      T t = c.call();
      if (t != null && !Boolean.FALSE.equals(t))
        return t;
      Thread.sleep(50);
    }
    return null;
  }

  private static <T extends Component> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  private static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
        return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text);
        if (b != null)
          return b;
      }
    }
    return null;
  }

  private static JDialog prompt(String buttonText, SASReportManagerDialog m) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w != m && w.isShowing() && button((Container) w, buttonText) != null)
          return (JDialog) w;
      return null;
    });
  }

  /** Selects the node of the named job; false when the tree has none. */
  private static boolean select(JTree tree, String name) throws Exception {
    boolean[] r = new boolean[1];
    SwingUtilities.invokeAndWait(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
        if (n.getUserObject() instanceof SASOOBAdapterJob && ((SASOOBAdapterJob) n.getUserObject()).getJob().equals(name)) {
          tree.setSelectionPath(new TreePath(n.getPath()));
          r[0] = true;
        }
      }
    });
    return r[0];
  }

  private static boolean onServer(BulkEmailServer server, String name) throws Exception {
    for (Object o : SASOOBAdapter.getAvailableJobs(server, null))
      if (((SASOOBAdapterJob) o).getJob().equals(name))
        return true;
    return false;
  }

  @Test
  public void jobsListedRenamedAndRemoved() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2sasmgr", "");
    String name = "Dt2Mgr" + System.currentTimeMillis();
    SASOOBAdapter.newAdapterJob(server, name, "group");
    // reporting is enabled with a workspace host (the IOM stand-in), the adapter macros and the web application
    System.setProperty("WebAppURL", TestWebApps.start() + "/sdm/");
    System.setProperty("WorkspaceHost", "localhost");
    System.setProperty("AdapterMacrosPath", java.io.File.createTempFile("sem", ".sas").getAbsolutePath());
    JFrame frame = new JFrame();
    SASReportManagerDialog[] m = new SASReportManagerDialog[1];
    try {
    SwingUtilities.invokeAndWait(() -> {
      try {
        m[0] = new SASReportManagerDialog(frame, server, null, null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
      Field f = SASReportManagerDialog.class.getDeclaredField("reportTree");
      f.setAccessible(true);
      JTree tree = (JTree) f.get(m[0]);
      assertNotNull("job listed", poll(() -> select(tree, name)));

      SwingUtilities.invokeLater(() -> m[0].doRename());
      JDialog input = prompt("OK", m[0]);
      assertNotNull("rename prompt", input);
      SwingUtilities.invokeAndWait(() -> {
        find(input, JTextField.class).setText(name + "R");
        button(input, "OK").doClick();
      });
      assertNotNull("renamed on server", poll(() -> onServer(server, name + "R") && !onServer(server, name)));

      assertNotNull("renamed job listed", poll(() -> select(tree, name + "R")));
      SwingUtilities.invokeLater(() -> m[0].doRemove());
      JDialog confirm = prompt("Yes", m[0]);
      assertNotNull("remove confirmation", confirm);
      SwingUtilities.invokeAndWait(() -> button(confirm, "Yes").doClick());
      assertNotNull("removed on server", poll(() -> !onServer(server, name + "R")));
      assertTrue(poll(() -> !select(tree, name + "R")) != null);
    } finally {
      System.clearProperty("WorkspaceHost");
      System.clearProperty("AdapterMacrosPath");
      System.clearProperty("WebAppURL");
      SwingUtilities.invokeAndWait(() -> {
        if (m[0] != null)
          m[0].dispose();
        frame.dispose();
      });
    }
  }
}
