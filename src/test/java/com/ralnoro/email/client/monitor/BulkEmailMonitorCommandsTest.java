package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.TestServer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * More of the monitor's commands through processCommand and the dialogs they open: views, find,
 * summary, query, response table, RSS index page, log, keys, preferences and password. Needs a
 * display (skipped when headless).
 */
public class BulkEmailMonitorCommandsTest {

  private static final String OK = UIManager.getString("OptionPane.okButtonText");

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("monitor-commands", "");
    s_monitor = open(s_server);
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  private static JTable list() {
    return s_monitor.getBroadcastExplorerView().table;
  }

  private static String listed() throws Exception {
    StringBuilder sb = new StringBuilder();
    onEdt(() -> {
      for (int r = 0; r < list().getRowCount(); r++)
        sb.append(list().getValueAt(r, 0)).append('\n');
    });
    return sb.toString();
  }

  /** A group of the name holding one broadcast of the type (5 static, 4 dynamic) mailing the table. */
  private static BulkEmailBroadcast broadcast(String name, int type, String table) throws Exception {
    BulkEmailBroadcastGroup group = s_server.createGroup(null, name);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(type);
    mailing(b, name, table);
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("Monitor text".getBytes("UTF-8")), "UTF-8"));
    if (type == 4) {
      Vector v = new Vector();
      v.add("NAME");
      b.setTrackedVariables(v);
    }
    b = s_server.getBroadcast(s_server.createEmailBroadcast(group, b));
    // its create event has come: no later event lists it again under the selection
    poll(() -> s_monitor.getEventTextArea().getText().contains(name + "\\" + name), "the broadcast's event");
    return b;
  }

  /**
   * Selects the group in the tree and its broadcast in the list, as clicks do, again until the
   * selection outlasts the tree's rebuilds that the server's group events bring.
   */
  private static void select(String name) throws Exception {
    JTree tree = s_monitor.getBroadcastExplorerView().getTree();
    poll(() -> {
      Enumeration en = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
      while (en.hasMoreElements()) {
        DefaultMutableTreeNode d = (DefaultMutableTreeNode) en.nextElement();
        if (d.getParent() != null && d.getUserObject().toString().equals(name)) {
          onEdt(() -> {
            tree.setSelectionPath(new TreePath(d.getPath()));
            tree.dispatchEvent(new FocusEvent(tree, FocusEvent.FOCUS_GAINED));
            if (list().getRowCount() >= 1) {
              list().setRowSelectionInterval(0, 0);
              list().dispatchEvent(new FocusEvent(list(), FocusEvent.FOCUS_GAINED));
            }
          });
          Thread.sleep(300);
          // a broadcast event that comes after the group's load lists the broadcast twice
          return list().getSelectedRow() == 0 && listed().replace(name + "\n", "").isEmpty();
        }
      }
      return null;
    }, "the broadcast " + name + " selected");
  }

  @Test
  public void listViewListsEveryBroadcastAndExplorerViewTheGroups() throws Exception {
    String one = "Monitor view one " + RUN, two = "Monitor view two " + RUN;
    broadcast(one, 5, "MONITOR_VIEW");
    broadcast(two, 5, "MONITOR_VIEW");
    select(one);
    Component tree = s_monitor.getBroadcastExplorerView().splitPane.getLeftComponent();
    try {
      command(s_monitor, "_listview_");
      poll(() -> !tree.isShowing() && listed().contains(one) && listed().contains(two), "both broadcasts listed without the tree");
    } finally {
      command(s_monitor, "_explorerview_");
    }
    poll(() -> tree.isShowing() && tree.getWidth() > 100, "the tree shown again");
    String l = poll(() -> listed().contains(one) ? listed() : null, "the group's broadcast");
    assertFalse(l, l.contains(two));
  }

  @Test
  public void deleteRemovesTheSelectedBroadcastAfterItsColumnIsMoved() throws Exception {
    String name = "Monitor moved column " + RUN;
    broadcast(name, 5, "MONITOR_VIEW");
    select(name);
    onEdt(() -> list().moveColumn(0, 1));
    try {
      command(s_monitor, "_delete_");
      answer(prop("Yes.txt"), null);
      poll(() -> !s_server.broadcastExists(s_server.getBroadcastGroup("\\" + name), name), "the broadcast deleted on the server");
    } finally {
      onEdt(() -> list().moveColumn(1, 0));
    }
  }

  /** A showing window of the title that is not in the given set. */
  private static Window titled(String title, Set<Window> before) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && !before.contains(w) && (w instanceof Dialog && title.equals(((Dialog) w).getTitle())
            || w instanceof Frame && title.equals(((Frame) w).getTitle())))
          return w;
      return null;
    }, "a window titled " + title);
  }

  @Test
  public void logIsSavedToTheChosenFileClearedAndCleanedUpOnTheServer() throws Exception {
    s_server.createGroup(null, "Monitor log " + RUN);
    poll(() -> s_monitor.getEventTextArea().getText().contains("Monitor log " + RUN), "the group event in the log");
    File saved = File.createTempFile("monitor-log", ".txt");
    saved.delete();
    Set<Window> before = windows();
    command(s_monitor, "_save_log_");
    JFileChooser chooser = poll(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && !before.contains(w) && !all(w, JFileChooser.class).isEmpty())
          return all(w, JFileChooser.class).get(0);
      return null;
    }, "the file chooser");
    onEdt(() -> {
      chooser.setSelectedFile(saved);
      chooser.approveSelection();
    });
    poll(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Monitor log " + RUN), "the log saved");
    saved.delete();

    command(s_monitor, "_clear_");
    poll(() -> s_monitor.getEventTextArea().getText().isEmpty(), "the log cleared");

    // cleanup removes the server's logs of broadcasts that are gone
    File gone = new File(TestServer.home(), "logs/MonitorGone" + RUN + ".log");
    Files.write(gone.toPath(), "old".getBytes());
    command(s_monitor, "_cleanup_");
    poll(() -> !gone.exists(), "the old log removed");
    assertTrue(new File(s_server.getLogFile()).exists());
  }

  @Test
  public void rssIndexPageOpensTheTrackersFeedPageInTheBrowser() throws Exception {
    File dir = Files.createTempDirectory("monitor-browser").toFile();
    File opened = new File(dir, "opened.txt");
    File browser = new File(dir, "browser.sh");
    Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened + "\n").getBytes());
    browser.setExecutable(true);
    String old = ContentEditor.m_prefs.get("ce.browser.cmd", null);
    ContentEditor.m_prefs.put("ce.browser.cmd", browser + " {0}");
    try {
      command(s_monitor, "_rss_index_page_");
      String url = poll(() -> opened.exists() ? new String(Files.readAllBytes(opened.toPath()), "UTF-8").trim() : null, "the browser started");
      // the tracker's .../redir becomes .../feeds?id=<the server's id>
      String tracker = s_server.getConfigObject().getTrackerHREF();
      assertEquals(tracker.substring(0, tracker.lastIndexOf("redir")) + "feeds?id=" + s_server.getConfigObject().getSelfId(), url);
    } finally {
      if (old == null)
        ContentEditor.m_prefs.remove("ce.browser.cmd");
      else
        ContentEditor.m_prefs.put("ce.browser.cmd", old);
      opened.delete();
      browser.delete();
      dir.delete();
    }
  }

  @Test
  public void findSelectsTheBroadcastOrTellsItIsNotFound() throws Exception {
    String name = "Monitor find " + RUN;
    broadcast(name, 5, "MONITOR_FIND");
    Set<Window> before = windows();
    command(s_monitor, "_find_");
    Window d = titled(prop("FindBroadcast.txt"), before);
    try {
      JTextField field = all(d, JTextField.class).get(0);
      type(d, 0, "no such " + RUN);
      // the key typed enables the button
      onEdt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_H, 'h')));
      onEdt(() -> all(d, JCheckBox.class).get(0).setSelected(true));
      press(d, prop("FindNext.txt"));
      poll(() -> texts(d).contains(prop("BroadcastNotFound.txt")), "the not-found message");

      type(d, 0, name);
      press(d, prop("FindNext.txt"));
      poll(() -> String.valueOf(s_monitor.getBroadcastExplorerView().getTree().getSelectionPath().getLastPathComponent()).equals(name)
          && list().getSelectedRow() >= 0 && String.valueOf(list().getValueAt(list().getSelectedRow(), 0)).equals(name), "the broadcast selected");
    } finally {
      onEdt(() -> d.dispose());
    }
  }

  @Test
  public void manageKeysAddsAndRemovesAKeyOnTheServer() throws Exception {
    String desc = "Monitor key " + RUN;
    Set<Window> before = windows();
    command(s_monitor, "_manage_keys_");
    Window keys = titled("Manage Integration Keys (PROTOTYPE)", before);
    pressLater(keys, prop("AddButton.txt"));
    Window ask = window("Enter the new key description", before);
    type(ask, 0, desc);
    press(ask, OK);
    String key = poll(() -> {
      for (Object k : s_server.getRegisteredAppIds())
        if (desc.equals(s_server.getRegisteredAppIdProperties(k.toString()).getProperty("Description")))
          return k.toString();
      return null;
    }, "the key on the server");
    // the new key is the selected row
    pressLater(keys, prop("SMTP.Remove.txt"));
    press(window("Are you sure you want to delete the selected key?", before), prop("Yes.txt"));
    poll(() -> !s_server.getRegisteredAppIds().contains(key), "the key removed");
    press(keys, OK);
    poll(() -> !keys.isShowing(), "the dialog closed");
  }

  @Test
  public void preferencesSaveTheEditorSettingsAndRefuseATestWithoutTheFilePlace() throws Exception {
    Preferences p = ContentEditor.m_prefs;
    String[] keys = { "ce.html.editor.command", "ce.text.editor.command", "ce.xsl.escaping", "ce.editor.semantic" };
    String[] old = new String[keys.length];
    for (int i = 0; i < keys.length; i++)
      old[i] = p.get(keys[i], null);
    Set<Window> before = windows();
    try {
      command(s_monitor, "_prefs_");
      Window d = titled(prop("Preferences.txt"), before);
      type(d, 1, "monitor-editor");
      List<AbstractButton> tests = new ArrayList<>();
      for (AbstractButton b : all(d, AbstractButton.class))
        if (prop("Test.txt").equals(b.getText()))
          tests.add(b);
      SwingUtilities.invokeLater(() -> tests.get(1).doClick());
      Window refused = window(prop("EditTestFailure.txt"), before);
      press(refused, OK);

      type(d, 1, "monitor-editor-" + RUN + " {0}");
      choose(d, prop("EditTextExternally.txt"));
      press(d, OK);
      poll(() -> !d.isShowing(), "the dialog closed");
      assertEquals("monitor-editor-" + RUN + " {0}", ContentEditorActions.getTextEditorCommand());
      assertEquals("text", p.get("ce.editor.semantic", null));
    } finally {
      closeNew(before);
      for (int i = 0; i < keys.length; i++)
        if (old[i] == null)
          p.remove(keys[i]);
        else
          p.put(keys[i], old[i]);
    }
  }

  /** Switches the server's security (an administrator sets the config). */
  @Test
  public void changePasswordWorksForTheNextLoginAndRefusesAMismatch() throws Exception {
    String user = "monpw" + RUN;
    setSecurity(s_server, 12);
    BulkEmailMonitor m = null;
    Set<Window> before = windows();
    try {
      BulkEmailServerSecurityMgr mgr = TestServer.login("admin", "admin").getSecurityManager();
      mgr.addUser(user, "old" + RUN, 2);
      m = open(TestServer.login(user, "old" + RUN));
      command(m, "_change_password_");
      Window d = titled(prop("ChangePassword.txt"), before);
      type(d, 0, "old" + RUN);
      type(d, 1, "new" + RUN);
      type(d, 2, "other" + RUN);
      pressLater(d, prop("OK.txt"));
      press(window(prop("UserDialog.PassNoMatch.txt"), before), OK);

      type(d, 2, "new" + RUN);
      pressLater(d, prop("OK.txt"));
      press(window(prop("PasswordChanged.txt"), before), OK);
      TestServer.login(user, "new" + RUN).close();
      try {
        TestServer.login(user, "old" + RUN);
        fail("the old password still works");
      } catch (SecurityException e) {
        // refused
      }
      mgr.removeUser(user);
    } finally {
      closeNew(before);
      if (m != null) {
        BulkEmailMonitor mm = m;
        onEdt(() -> mm.dispose());
      }
      setSecurity(TestServer.login("admin", "admin"), 11);
    }
  }

  /** Executes the broadcast on the server and waits for its completed history record. */
  private static void run(BulkEmailBroadcast b) throws Exception {
    s_server.executeEmailBroadcast(b.getMoniker());
    poll(() -> {
      Vector v = s_server.getHistoryRecords(b.getMoniker());
      return !v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus());
    }, "the completed run of " + b.getName());
  }

  @Test
  public void summarizeOpensTheReportOfTheRun() throws Exception {
    String name = "Monitor summary " + RUN;
    table("MONITOR_SUMMARY", address("monitor-summary"));
    run(broadcast(name, 5, "MONITOR_SUMMARY"));
    select(name);
    Set<Window> before = windows();
    command(s_monitor, "_summarize_");
    Window w = titled(EmailServerClientUtils.formatMessage("ReportViewer.txt", name), before);
    try {
      poll(() -> texts(w).replaceAll("\\s+", "").contains("<td>E-mailssent</td><td>1</td>"), "the run's sent count in the report");
    } finally {
      onEdt(() -> w.dispose());
    }
  }

  @Test
  public void responseTableChangeIsSavedAndTheTableMade() throws Exception {
    String name = "Monitor response " + RUN, table = "MONITOR_RESP_" + RUN.toUpperCase();
    BulkEmailBroadcast b = broadcast(name, 4, "MONITOR_RESPONSE");
    select(name);
    Set<Window> before = windows();
    command(s_monitor, "_response_");
    Window d = titled(prop("ChangeResponseTable.txt"), before);
    type(d, 0, table);
    press(d, prop("OK.txt"));
    poll(() -> !d.isShowing(), "the dialog closed");
    assertEquals(table, ((BulkEmailDynamicBroadcast) s_server.getBroadcast(b.getMoniker())).getResponseTable());
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().executeQuery("SELECT BESSEVENT, NAME FROM " + table).close();
    }
  }

  @Test
  public void rejectedResponseTableIsNotKeptAfterCancel() throws Exception {
    String name = "Monitor response cancel " + RUN;
    broadcast(name, 4, "MONITOR_RESPONSE");
    select(name);
    BulkEmailBroadcast b = onEdtGet(() -> ((BroadcastItem) list().getValueAt(0, 0)).getBroadcast());
    String old = ((BulkEmailDynamicBroadcast) b).getResponseTable();
    Set<Window> before = windows();
    command(s_monitor, "_response_");
    Window d = titled(prop("ChangeResponseTable.txt"), before);
    // a name the database cannot make
    type(d, 0, "BAD NAME");
    pressLater(d, prop("OK.txt"));
    answer(prop("OK.txt"), d);
    press(d, prop("Cancel.txt"));
    poll(() -> !d.isShowing(), "the dialog closed");
    assertEquals(old, ((BulkEmailDynamicBroadcast) b).getResponseTable());
  }

  @Test
  public void queryOpensTheViewerWithTheBroadcastsAuditRecords() throws Exception {
    // a static broadcast without audit records has nothing to query
    broadcast("Monitor query none " + RUN, 5, "MONITOR_QUERY");
    select("Monitor query none " + RUN);
    Set<Window> none = windows();
    command(s_monitor, "_query_");
    window(prop("StaticQueryError.txt"), none);
    closeNew(none);

    String name = "Monitor query " + RUN;
    table("MONITOR_QUERY", address("monitor-query"));
    BulkEmailServerConfig config = s_server.getConfigObject();
    BulkEmailServerConfig saved = s_server.getConfigObject();
    BulkEmailBroadcast b = broadcast(name, 5, "MONITOR_QUERY");
    try {
      // the run is audited into a table
      config.setAuditLevel(9);
      config.setAuditTable("MONITOR_AUDIT");
      config.setAuditDriver("org.h2.Driver");
      config.setAuditUri(H2);
      config.setAuditUser("sa");
      config.setAuditPassword("");
      s_server.setConfigObject(config);
      run(b);
    } finally {
      s_server.setConfigObject(saved);
    }
    select(name);
    Set<Window> before = windows();
    command(s_monitor, "_query_");
    Window w = titled(EmailServerClientUtils.formatMessage("QueryViewer.txt", name), before);
    try {
      JTabbedPane tabs = poll(() -> all(w, JTabbedPane.class).get(0), "the viewer's tabs");
      onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(prop("AuditTab.txt"))));
      poll(() -> {
        String[] d = new String[1];
        onEdt(() -> d[0] = BulkEmailMonitorTabsTest.data(w, null));
        return d[0].contains(address("monitor-query"));
      }, "the audit record in the viewer");
    } finally {
      onEdt(() -> w.dispose());
    }
  }
}
