package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.ByteArrayInputStream;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor's broadcast commands on a broadcast selected in the explorer, through processCommand
 * and the wizards and dialogs they open; the result is read on the test server and in the mail
 * server. Needs a display (skipped when headless).
 */
public class BulkEmailMonitorJobsTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("monitor-jobs", "");
    s_monitor = open(s_server);
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  /**
   * A static text broadcast mailing the table's rows, alone in a new group selected in the explorer
   * tree; the broadcast is then selected in the list, as clicks do.
   */
  private static BulkEmailBroadcast broadcast(String name, String table) throws Exception {
    return broadcast(name, table, 5);
  }

  /** As above, of the type; a dynamic one (4) records its responses in the table's _RESP table. */
  private static BulkEmailBroadcast broadcast(String name, String table, int type) throws Exception {
    BulkEmailBroadcastGroup group = s_server.createGroup(null, name);
    selectGroup(s_monitor, name);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(type);
    if (type == 4)
      ((BulkEmailDynamicBroadcast) b).setResponseTable(table + "_RESP");
    mailing(b, name, table);
    b.setTextStream(new com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("Monitor text".getBytes("UTF-8")), "UTF-8"));
    b = s_server.getBroadcast(s_server.createEmailBroadcast(group, b));
    // the server's broadcast event adds the row to the listed group
    JTable list = s_monitor.getBroadcastExplorerView().table;
    poll(() -> list.getRowCount() == 1, "the broadcast " + name + " in the list");
    onEdt(() -> {
      list.setRowSelectionInterval(0, 0);
      list.dispatchEvent(new FocusEvent(list, FocusEvent.FOCUS_GAINED));
    });
    return b;
  }

  @Test
  public void previewWizardMailsThePreviewAddress() throws Exception {
    String name = "Monitor preview " + RUN;
    table("MONITOR_PREVIEW", address("monitor-row"));
    broadcast(name, "MONITOR_PREVIEW");
    Set<Window> before = windows();
    command(s_monitor, "_preview_");
    Window w = window(null, before);
    poll(() -> texts(w).contains("This wizard sends a preview of the broadcast."), "the first page");
    pressLater(w, "Next >");
    poll(() -> texts(w).contains("Enter a preview list."), "the preview page");
    onEdt(() -> all(w, javax.swing.JComboBox.class).stream().filter(c -> c.isEditable()).findFirst().get().setSelectedItem(address("monitor-preview")));
    pressLater(w, "Next >");
    poll(() -> !w.isShowing(), "the wizard closed");
    assertEquals(java.util.Arrays.asList(name), mailbox(address("monitor-preview")));
  }

  @Test
  public void executeWizardSendsToTheTableRows() throws Exception {
    String name = "Monitor execute " + RUN;
    table("MONITOR_EXECUTE", address("monitor-execute"));
    broadcast(name, "MONITOR_EXECUTE");
    finish(windows());
    assertEquals(java.util.Arrays.asList(name), mailbox(address("monitor-execute")));
  }

  @Test
  public void executeWizardProbesTheTrackingServletsBeforeItSends() throws Exception {
    TestWebApps.start();
    String name = "Monitor tracked " + RUN;
    table("MONITOR_TRACKED", address("monitor-tracked"));
    broadcast(name, "MONITOR_TRACKED", 4);
    // the tracking tier answers the probes: no warning stops the send
    finish(windows());
    assertEquals(java.util.Arrays.asList(name), mailbox(address("monitor-tracked")));
    // with the tracker on a closed port the warning asks whether to send anyway; No leaves the wizard open, unsent
    BulkEmailServerConfig config = s_server.getConfigObject(true);
    String tracker = config.getTrackerHREF();
    config.setTrackerHREF("http://localhost:" + TestServer.freePort() + "/bess/redir");
    s_server.setConfigObject(config);
    table("MONITOR_UNTRACKED", address("monitor-untracked"));
    broadcast("Monitor untracked " + RUN, "MONITOR_UNTRACKED", 4);
    Set<Window> before = windows();
    try {
      Window w = finish(before);
      Window warning = window(prop("ServletsUnavail.txt"), before);
      assertTrue(prop("ServletsUnavail.txt").endsWith("?"));
      press(warning, prop("No.txt"));
      poll(() -> !warning.isShowing(), "the warning closed");
      assertTrue(w.isShowing());
    } finally {
      closeNew(before);
      config.setTrackerHREF(tracker);
      s_server.setConfigObject(config);
    }
  }

  /** Runs the Execute wizard on the selected broadcast to its Finish, pressed without waiting; returns the wizard. */
  private static Window finish(Set<Window> before) throws Exception {
    command(s_monitor, "_execute_");
    Window w = window(null, before);
    poll(() -> texts(w).contains("This wizard executes the broadcast."), "the first page");
    pressLater(w, "Next >");
    poll(() -> texts(w).contains("Time to start"), "the time page");
    pressLater(w, "Finish");
    return w;
  }

  @Test
  public void duplicateThenSelectAllInTheList() throws Exception {
    String name = "Monitor duplicate " + RUN;
    table("MONITOR_DUPLICATE", address("monitor-duplicate"));
    BulkEmailBroadcast b = broadcast(name, "MONITOR_DUPLICATE");
    Set<Window> before = windows();
    command(s_monitor, "_duplicate_");
    Window d = window("Name of the copy:", before);
    type(d, 0, name + " copy");
    press(d, javax.swing.UIManager.getString("OptionPane.okButtonText"));
    JTable list = s_monitor.getBroadcastExplorerView().table;
    poll(() -> list.getRowCount() == 2, "the copy in the list");
    closeNew(before);
    assertEquals(2, s_server.getGroupMembers(s_server.getBroadcastGroup("\\" + name)).size());

    command(s_monitor, "_select_all_");
    poll(() -> list.getSelectedRowCount() == 2, "both broadcasts selected");
  }

  @Test
  public void aboutAndHelpTopicOpenTheirWindows() throws Exception {
    Set<Window> before = windows();
    command(s_monitor, "_about_");
    Window about = window("Bulk E-mail Server Monitor", before);
    assertTrue(texts(about), texts(about).contains("System information"));
    assertTrue(texts(about), texts(about).contains("Copyright (C) "));
    assertEquals("Java home: " + System.getProperty("java.home"), all(about, JList.class).get(0).getModel().getElementAt(0));
    closeNew(before);

    before = windows();
    command(s_monitor, "_goto_topic_");
    Window ask = window("Enter help topic:", before);
    type(ask, 0, "bes_bescomps");
    press(ask, javax.swing.UIManager.getString("OptionPane.okButtonText"));
    Set<Window> b2 = before;
    Window help = poll(() -> {
      for (Window x : Window.getWindows())
        if (!b2.contains(x) && x != ask && x.isShowing())
          return x;
      return null;
    }, "the help window");
    poll(() -> texts(help).contains("Components of the server"), "the topic in the help window");
    onEdt(() -> help.dispose());
  }
}
