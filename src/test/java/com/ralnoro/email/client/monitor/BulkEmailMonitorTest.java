package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.SplashScreen;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManager;
import com.ralnoro.email.rmi.BulkEmailConnectionManagerFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.workspace.Workspace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor window against the test server: commands go through processCommand as the menus and
 * tool bar send them, the dialogs they open are answered, and the result is read on the server and
 * in the window. Needs a display (skipped when headless).
 */
public class BulkEmailMonitorTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("monitor", "");
    s_monitor = open(s_server);
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  /** Labels and text, not that of text fields, of all components, hidden ones too. */
  private static String texts(Container c) {
    StringBuilder sb = new StringBuilder();
    for (Component k : c.getComponents()) {
      if (k instanceof javax.swing.JLabel)
        sb.append(((javax.swing.JLabel) k).getText()).append('\n');
      if (k instanceof JTextComponent && !(k instanceof JTextField))
        sb.append(((JTextComponent) k).getText()).append('\n');
      if (k instanceof Container)
        sb.append(texts((Container) k));
    }
    return sb.toString();
  }

  /** A showing dialog holding the text (any new dialog for null) that is not in the given set. */
  private static Dialog dialog(String text, Set<Window> before) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && !before.contains(w) && (text == null || texts(w).contains(text)))
          return (Dialog) w;
      return null;
    }, "a dialog showing " + text);
  }

  private static Dialog dialog(String text) throws Exception {
    return dialog(text, new HashSet<Window>());
  }

  /** Presses OK in an option pane, or the default button of another dialog. */
  private static void ok(Dialog d) throws Exception {
    onEdt(() -> {
      AbstractButton b = button(d, javax.swing.UIManager.getString("OptionPane.okButtonText"));
      if (b == null)
        b = ((javax.swing.RootPaneContainer) d).getRootPane().getDefaultButton();
      b.doClick();
    });
  }

  private static void answer(Dialog d, String value) throws Exception {
    onEdt(() -> find(d, JTextField.class).setText(value));
    ok(d);
  }

  @Test
  public void startConnectsToTheSavedDefaultConnection() throws Exception {
    s_server.createGroup(null, "Monitor at start");
    BulkEmailConnectionManager mgr = BulkEmailConnectionManagerFactory.getConnectionManager();
    Vector saved = new Vector(mgr.getConnections());
    BulkEmailConnection before = mgr.getDefaultConnection();
    BulkEmailConnection c = mgr.newConnection();
    c.setConnectionName("monitor test");
    c.setServer("localhost:" + TestServer.start());
    c.setUser("monitor-start");
    mgr.getConnections().add(c);
    mgr.makeDefaultConnection(c);
    BulkEmailMonitor[] started = new BulkEmailMonitor[1];
    Set<Window> windows = windows();
    try {
      // as main does: the window connects to the default connection without the connect dialog
      Thread t = new Thread(() -> started[0] = new BulkEmailMonitor(2, ""));
      t.start();
      t.join(30000);
      assertNotNull("the start asked for a connection", started[0]);
      assertEquals(TestServer.start(), started[0].getConnectionInfo().getPort());
      onEdt(() -> started[0].setVisible(true));
      poll(() -> {
        TreeNode root = (TreeNode) started[0].getBroadcastExplorerView().getTree().getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
          if (root.getChildAt(i).toString().equals("Monitor at start"))
            return true;
        return false;
      }, "the server's groups in the explorer");
    } finally {
      if (started[0] != null)
        onEdt(() -> started[0].dispose());
      for (Window w : Window.getWindows())
        if (!windows.contains(w) && w instanceof Dialog)
          onEdt(() -> w.dispose());
      mgr.setConnections(saved);
      mgr.makeDefaultConnection(before);
    }
  }

  @Test
  public void splashWithoutAFrameClosesWhenTheWorkspaceIsActivated() throws Exception {
    Workspace ws = onEdtGet(() -> new Workspace("Splash test"));
    // its image takes longer than the splash's 100 ms wait for the workspace frame
    SplashScreen splash = onEdtGet(() -> new SplashScreen(null, 0) {
      public void pack() {
        try { Thread.sleep(300); } catch (InterruptedException e) {}
        super.pack();
      }
    });
    try {
      poll(() -> {
        for (WindowListener l : ws.getWindowListeners())
          l.windowActivated(new WindowEvent(ws, WindowEvent.WINDOW_ACTIVATED));
        return !splash.isDisplayable();
      }, "the splash closed");
    } finally {
      onEdt(() -> { splash.dispose(); ws.dispose(); });
      // no workspace for the other tests, as before
      Field f = Workspace.class.getDeclaredField("m_workspace");
      f.setAccessible(true);
      f.set(null, null);
    }
  }

  @Test
  public void newGroupIsCreatedOnTheServerAndShownInTheExplorer() throws Exception {
    command(s_monitor, "_new_group_");
    answer(dialog(prop("BroadcastGroupName.txt")), "Monitor new group");
    assertNotNull(poll(() -> s_server.getBroadcastGroup("\\Monitor new group"), "the group on the server"));
    // the server's group event reaches the window's listener, which rebuilds the tree
    assertNotNull(poll(() -> treeNode(s_monitor, "Monitor new group"), "the group in the tree"));
  }

  @Test
  public void blankAndDuplicateGroupNamesShowTheirMessage() throws Exception {
    s_server.createGroup(null, "Monitor twice");
    int before = s_server.getSubGroups(null).size();

    command(s_monitor, "_new_group_");
    answer(dialog(prop("BroadcastGroupName.txt")), "  ");
    ok(dialog(prop("BlankName.txt")));

    command(s_monitor, "_new_group_");
    answer(dialog(prop("BroadcastGroupName.txt")), "Monitor twice");
    ok(dialog("already exists"));

    assertEquals(before, s_server.getSubGroups(null).size());
  }

  @Test
  public void renameAndDeleteTheGroupSelectedInTheExplorer() throws Exception {
    s_server.createGroup(null, "Monitor old name");
    selectGroup(s_monitor, "Monitor old name");
    command(s_monitor, "_rename_");
    answer(dialog(prop("RenameGroup.txt")), "Monitor new name");
    poll(() -> treeNode(s_monitor, "Monitor new name"), "the renamed group in the tree");
    assertNotNull(s_server.getBroadcastGroup("\\Monitor new name"));

    selectGroup(s_monitor, "Monitor new name");
    command(s_monitor, "_delete_");
    press(dialog("Monitor new name"), prop("Yes.txt"));
    poll(() -> treeNode(s_monitor, "Monitor new name") == null, "the group gone from the tree");
    try {
      assertNull(s_server.getBroadcastGroup("\\Monitor new name"));
    } catch (java.rmi.RemoteException e) {
      // not found
    }
  }

  @Test
  public void broadcastCommandsOpenTheirWindowsOnTheSelectedBroadcast() throws Exception {
    BulkEmailBroadcastGroup g = s_server.createGroup(null, "Monitor broadcasts");
    BulkEmailBroadcast b = s_server.newEmailBroadcast(5);
    b.setName("Monitor offer");
    s_server.createEmailBroadcast(g, b);
    // once its event has come, the list is not rebuilt under the selection below
    poll(() -> s_monitor.getEventTextArea().getText().contains("Monitor offer"), "the broadcast's event");
    // selecting the group lists its broadcast
    selectGroup(s_monitor, "Monitor broadcasts");
    javax.swing.JTable table = s_monitor.getBroadcastExplorerView().table;
    poll(() -> table.getRowCount() >= 1, "the new broadcast in the list");
    // selected again before each command, as a click on the row does
    Runnable select = () -> {
      table.setRowSelectionInterval(0, 0);
      table.dispatchEvent(new FocusEvent(table, FocusEvent.FOCUS_GAINED));
    };
    onEdt(select);

    Set<Window> before = windows();
    command(s_monitor, "_props_");
    Window props = dialog(null, before);
    assertTrue(texts(props), texts(props).contains("Monitor offer") || props.getClass().getName().indexOf("Propert") != -1);
    onEdt(() -> props.dispose());

    onEdt(select);
    before = windows();
    command(s_monitor, "_preview_");
    Window preview = dialog(null, before);
    assertTrue(preview.getClass().getName(), preview.getClass().getName().indexOf("Wizard") != -1 || preview.getClass().getName().indexOf("Preview") != -1);
    onEdt(() -> preview.dispose());

    before = windows();
    command(s_monitor, "_new_");
    Window wizard = dialog(null, before);
    assertTrue(wizard.getClass().getName(), wizard.getClass().getName().indexOf("Wizard") != -1);
    onEdt(() -> wizard.dispose());
  }

  @Test
  public void pauseAndResumeReachTheServerAndTheStatusLine() throws Exception {
    try {
      command(s_monitor, "_pause_");
      poll(() -> s_server.getServerStatus().getState() == 1, "the server paused");
    } finally {
      command(s_monitor, "_resume_");
      poll(() -> s_server.getServerStatus().getState() != 1, "the server resumed");
    }
    assertFalse(s_server.getServerStatus().getState() == 1);
  }

  @Test
  public void fullLogShowsTheServerLogAndRefreshKeepsIt() throws Exception {
    command(s_monitor, "_full_log_");
    String full = poll(() -> {
      String t = s_monitor.getEventTextArea().getText();
      return t.contains("<-- FULL SERVER LOG -->") ? t : null;
    }, "the server log in the log tab");
    assertTrue(full, full.contains("NOTE:"));

    // refresh re-reads the groups and the server log and registers the listener again
    s_server.createGroup(null, "Monitor before refresh");
    command(s_monitor, "_refresh_");
    onEdt(() -> {}); // the refresh has run: its listener is registered again
    poll(() -> treeNode(s_monitor, "Monitor before refresh"), "the tree after a refresh");
    s_server.createGroup(null, "Monitor after refresh");
    poll(() -> treeNode(s_monitor, "Monitor after refresh"), "a group event after a refresh");
    assertTrue(s_monitor.getEventTextArea().getText().contains("<-- FULL SERVER LOG -->"));

    command(s_monitor, "_full_log_");
    poll(() -> !s_monitor.getEventTextArea().getText().contains("<-- FULL SERVER LOG -->"), "the monitor log alone");
  }
}
