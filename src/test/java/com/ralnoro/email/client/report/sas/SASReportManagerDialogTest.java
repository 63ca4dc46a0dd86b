package com.ralnoro.email.client.report.sas;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;

import java.awt.GraphicsEnvironment;
import java.util.Enumeration;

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

  /** Selects the node of the named job; false when the tree has none. */
  private static boolean select(JTree tree, String name) throws Exception {
    return onEdtGet(() -> {
      boolean r = false;
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
        if (n.getUserObject() instanceof SASOOBAdapterJob && ((SASOOBAdapterJob) n.getUserObject()).getJob().equals(name)) {
          tree.setSelectionPath(new TreePath(n.getPath()));
          r = true;
        }
      }
      return r;
    });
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
      m[0] = onEdtGet(() -> new SASReportManagerDialog(frame, server, null, null));
      JTree tree = field(m[0], "reportTree");
      poll(() -> select(tree, name), "job listed");

      SwingUtilities.invokeLater(() -> m[0].doRename());
      JDialog input = asking("OK", m[0]);
      onEdt(() -> {
        find(input, JTextField.class).setText(name + "R");
        button(input, "OK").doClick();
      });
      poll(() -> onServer(server, name + "R") && !onServer(server, name), "renamed on server");

      poll(() -> select(tree, name + "R"), "renamed job listed");
      SwingUtilities.invokeLater(() -> m[0].doRemove());
      answer("Yes", m[0]);
      poll(() -> !onServer(server, name + "R"), "removed on server");
      poll(() -> !select(tree, name + "R"), "removed job unlisted");
    } finally {
      System.clearProperty("WorkspaceHost");
      System.clearProperty("AdapterMacrosPath");
      System.clearProperty("WebAppURL");
      onEdt(() -> {
        if (m[0] != null)
          m[0].dispose();
        frame.dispose();
      });
    }
  }
}
