package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.config.PropertiesPanel;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.report.sas.SASReportManagerDialog;
import com.ralnoro.email.client.response.ReplyDataViewer;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;
import com.ralnoro.email.servlets.config.ServletConfigurationWizard;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.visuals.CalendarPanel;

import stubs.gateway.ClickatellGateway;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * More monitor commands through processCommand and the wizards, dialogs and tabs they open; the
 * result is read on the test server, in H2, in the web studio and in the windows opened. The report
 * commands start the browser: here a script that writes down the URL. Needs a display.
 */
public class BulkEmailMonitorMoreTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;
  private static String s_web;
  private static String s_browser;
  private static File s_urls;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_web = TestWebApps.start();
    s_server = TestServer.login("monitor-more", "");
    s_monitor = open(s_server);
    File dir = Files.createTempDirectory("browser").toFile();
    s_urls = new File(dir, "urls");
    File sh = new File(dir, "browser.sh");
    Files.write(sh.toPath(), ("#!/bin/sh\necho \"$1\" >> " + s_urls + "\n").getBytes("UTF-8"));
    sh.setExecutable(true);
    s_browser = ContentEditor.m_prefs.get("ce.browser.cmd", null);
    ContentEditor.m_prefs.put("ce.browser.cmd", sh + " {0}");
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_browser == null)
      ContentEditor.m_prefs.remove("ce.browser.cmd");
    else
      ContentEditor.m_prefs.put("ce.browser.cmd", s_browser);
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  private static String prop(String key) {
    return EmailServerClientUtils.getProperties().getProperty(key);
  }

  /** The last URL given to the browser that holds the text. */
  private static String browsed(String text) throws Exception {
    return poll(() -> {
      String url = null;
      for (String l : Files.readAllLines(s_urls.toPath()))
        if (l.contains(text))
          url = l;
      return url;
    }, "the browser sent to " + text);
  }

  /** The adapter set up as the server reads it (workspace host, macros, web application), or not. */
  private static void adapter(boolean on) throws Exception {
    String[] values = { "localhost", File.createTempFile("sem", ".sas").getAbsolutePath(), s_web + "/sdm/" };
    String[] keys = { "WorkspaceHost", "AdapterMacrosPath", "WebAppURL" };
    for (int i = 0; i < keys.length; i++)
      if (on)
        System.setProperty(keys[i], values[i]);
      else
        System.clearProperty(keys[i]);
  }

  /** Waits for the tree to show a node of the name (expanding it) and selects it. */
  private static void node(JTree tree, String name) throws Exception {
    poll(() -> {
      for (int r = 0; r < tree.getRowCount(); r++) {
        tree.expandRow(r);
        if (String.valueOf(tree.getPathForRow(r).getLastPathComponent()).equals(name)) {
          tree.setSelectionRow(r);
          return true;
        }
      }
      return null;
    }, name + " in the tree");
  }

  /** Waits for a table in the container to hold a cell with the text and selects its row. */
  private static void row(Container c, String text) throws Exception {
    poll(() -> {
      for (JTable t : all(c, JTable.class))
        for (int r = 0; r < t.getRowCount(); r++)
          for (int k = 0; k < t.getColumnCount(); k++)
            if (String.valueOf(t.getValueAt(r, k)).contains(text)) {
              t.setRowSelectionInterval(r, r);
              return true;
            }
      return null;
    }, text + " in a table");
  }

  /** Shows the tab of the title in the window and returns its page. */
  private static Container tab(Container w, String title) throws Exception {
    JTabbedPane tabs = poll(() -> all(w, JTabbedPane.class).stream().filter(p -> p.indexOfTab(title) >= 0).findFirst().get(), "the " + title + " tab");
    onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
    return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
  }

  private static void check(Window w, String label, boolean on) throws Exception {
    onEdt(() -> all(w, JCheckBox.class).stream().filter(c -> label.equals(c.getText())).forEach(c -> c.setSelected(on)));
  }

  private static int count(String sql) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      ResultSet rs = c.createStatement().executeQuery(sql);
      rs.next();
      return rs.getInt(1);
    }
  }

  /** A broadcast of the type mailing the table's rows, alone in a new group; it is selected in the list. */
  private static BulkEmailBroadcast broadcast(String name, int type, String table) throws Exception {
    BulkEmailBroadcastGroup group = s_server.createGroup(null, name);
    selectGroup(s_monitor, name);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(type);
    mailing(b, name, table);
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("Monitor text".getBytes("UTF-8")), "UTF-8"));
    b = s_server.getBroadcast(s_server.createEmailBroadcast(group, b));
    selectFirstBroadcast(s_monitor, name);
    return b;
  }

  /** Chooses the server's H2 connection in a table dialog, enters the table name and presses OK. */
  private static void tableDialog(Window d, String table) throws Exception {
    choose(d, "bulkemail");
    poll(() -> all(d, JTree.class).get(0).getRowCount() > 1, "the schemas of the connection");
    JTextField f = all(d, JTextField.class).get(0);
    onEdt(() -> {
      f.setText(table);
      f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'A'));
    });
    poll(() -> button(d, "OK").isEnabled(), "OK enabled");
    pressLater(d, "OK");
  }

  @Test
  public void executeWizardSchedulesTheBroadcastOnTheServer() throws Exception {
    schedules("MONITOR_SCHEDULE", java.util.Locale.getDefault());
  }

  /** With the locale override on, the zones are listed in its language and the chosen one is still found. */
  @Test
  public void executeWizardSchedulesUnderTheLocaleOverride() throws Exception {
    System.setProperty("LocaleOverride", "true");
    System.setProperty("LanguageOverride", "de");
    System.setProperty("CountryOverride", "DE");
    try {
      schedules("MONITOR_OVERRIDE", java.util.Locale.GERMANY);
    } finally {
      System.clearProperty("LocaleOverride");
      System.clearProperty("LanguageOverride");
      System.clearProperty("CountryOverride");
    }
  }

  /** Schedules a broadcast mailing the table once, on the 15th of next month in the machine's zone named in the locale. */
  private static void schedules(String table, java.util.Locale zoneLocale) throws Exception {
    table(table, address(table.toLowerCase()));
    BulkEmailBroadcast b = broadcast(table + " " + RUN, 5, table);
    ScheduleManager mgr = s_server.getScheduleManager();
    Set<Window> before = windows();
    command(s_monitor, "_execute_");
    Window w = window(null, before);
    pressLater(w, "Next >");
    poll(() -> texts(w).contains(prop("TimeToStart.txt")), "the time page");
    choose(w, prop("Once.txt"));
    java.util.TimeZone tz = java.util.TimeZone.getDefault();
    choose(w, tz.getID() + " (" + tz.getDisplayName(zoneLocale) + ")");
    CalendarPanel cal = all(w, CalendarPanel.class).get(0);
    onEdt(() -> all(cal, JButton.class).get(1).doClick()); // the next month
    press(w, "15");
    pressLater(w, "Finish");
    // the cron schedule manager writes the user's crontab
    ScheduledBroadcast sb = poll(() -> {
      for (Object o : mgr.getScheduledBroadcasts())
        if (b.getMoniker().equals(((ScheduledBroadcast) o).getMoniker()))
          return (ScheduledBroadcast) o;
      return null;
    }, "the schedule on the server");
    try {
      assertEquals(table, sb.getTable());
      assertEquals(0, sb.getType());
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(sb.getStartTime());
      assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
      // the scheduling tab lists it
      command(s_monitor, "_refresh_");
      row(tab(s_monitor, prop("SchedulingTab.txt")), b.getName());
    } finally {
      mgr.removeScheduledBroadcast(sb);
    }
  }

  @Test
  public void executeWizardPublishesTheBroadcastToAnRssFeed() throws Exception {
    String name = "Monitor rss " + RUN;
    RssFeedDefinition feed = s_server.newRssFeedDefinition();
    feed.setTitle(name);
    feed.setDesc("Monitor feed");
    feed.setLink("http://localhost/monitor");
    s_server.addRssFeedDefinition(feed);
    table("MONITOR_RSS", address("monitor-rss"));
    broadcast(name, 9, "MONITOR_RSS");
    Set<Window> before = windows();
    command(s_monitor, "_execute_");
    Window w = window(null, before);
    poll(() -> button(w, prop("RSS.txt")), "the channel page");
    check(w, prop("Email.txt"), false);
    check(w, prop("Mobile.txt"), false);
    check(w, prop("RSS.txt"), true);
    pressLater(w, "Next >");
    press(window(prop("WebEnableMe.txt"), windows()), prop("Yes.txt"));
    poll(() -> texts(w).contains(prop("ExecuteFeedItemHeader.txt")), "the item page");
    type(w, 0, "Monitor item " + RUN);
    type(w, 1, "Monitor item text");
    pressLater(w, "Next >");
    row(w, name);
    pressLater(w, "Next >");
    poll(() -> texts(w).contains(prop("RssStart.txt")), "the feed schedule page");
    pressLater(w, "Next >");
    poll(() -> texts(w).contains("Title: Monitor item " + RUN), "the summary page");
    pressLater(w, "Finish");
    RssItem item = poll(() -> (RssItem) s_server.getRssFeedItems(feed.getMoniker()).get(0), "the item in the feed");
    assertEquals("Monitor item " + RUN, item.getTitle());
    assertTrue(item.getLink(), item.getLink().contains("rpub") && item.getLink().contains("&item=" + item.getMoniker()));
  }

  @Test
  public void createSampleTableFillsTheTableInTheDatabase() throws Exception {
    String table = ("MONITOR_SAMPLE_" + RUN).toUpperCase();
    Set<Window> before = windows();
    command(s_monitor, "_create_sample_table_");
    tableDialog(window(null, before), table);
    try {
      poll(() -> count("SELECT COUNT(*) FROM " + table) == 50, "the sample rows");
      assertEquals(1, count("SELECT COUNT(*) FROM " + table + " WHERE EMAIL = 'anna.adams1@example.com' AND CITY = 'Boston'"));
      // the shipped samples end pointed at the table, and they run over it
      BulkEmailBroadcast dynamic = poll(() -> sample("\\Samples\\Dynamic", table), "the dynamic sample on the table");
      BulkEmailBroadcast sms = poll(() -> sample("\\Samples\\SMS", table), "the SMS sample on the table");
      assertEquals("50", completed(dynamic).getNumberSent());
      // the gateway stand-in answers for the Clickatell host the SMS sample posts to
      int port = TestServer.freePort();
      new ClickatellGateway().start(port);
      System.setProperty("http.proxyHost", "localhost");
      System.setProperty("http.proxyPort", Integer.toString(port));
      try {
        assertEquals("50", completed(sms).getNumberSent());
      } finally {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
      }
      ByteArrayOutputStream audit = new ByteArrayOutputStream();
      BulkEmailServerRemoteStream in = s_server.getBroadcastAuditStream(sms.getMoniker());
      for (byte[] b = in.read(8192); b != null; b = in.read(8192))
        audit.write(b);
      assertTrue(audit.toString("UTF-8"), audit.toString("UTF-8").contains(",sent,1,,ID: "));
    } finally {
      try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
        c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      }
    }
  }

  @Test
  public void createSampleTableKeepsTheTableWhenTheQuestionIsClosed() throws Exception {
    String table = ("MONITOR_KEEP_" + RUN).toUpperCase();
    table(table, address("monitor-keep"));
    Set<Window> before = windows();
    command(s_monitor, "_create_sample_table_");
    Window d = window(null, before);
    tableDialog(d, table);
    try {
      JDialog q = asking(JDBCUtils.getResourceBundle().getString("No.txt"), d);
      onEdt(() -> q.dispatchEvent(new WindowEvent(q, WindowEvent.WINDOW_CLOSING)));
      onEdt(() -> {});
      assertEquals(1, count("SELECT COUNT(*) FROM " + table + " WHERE EMAIL = '" + address("monitor-keep") + "'"));
    } finally {
      closeNew(before);
      try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
        c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      }
    }
  }

  /** The broadcast of the group once it reads from the table. */
  private static BulkEmailBroadcast sample(String group, String table) throws Exception {
    BulkEmailBroadcast b = (BulkEmailBroadcast) s_server.getGroupMembers(s_server.getBroadcastGroup(group)).get(0);
    return table.equals(b.getTable()) ? b : null;
  }

  /** Executes the broadcast and returns its completed history record. */
  private static HistoryRecord completed(BulkEmailBroadcast b) throws Exception {
    s_server.executeEmailBroadcast(b);
    return poll(() -> {
      Vector v = s_server.getHistoryRecords(b.getMoniker());
      return !v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus()) ? (HistoryRecord) v.get(0) : null;
    }, "the completed run of " + b.getName());
  }

  private static int queued(BulkEmailBroadcast b) throws Exception {
    int n = 0;
    for (Object j : s_server.getServerStatus().getJobQueue())
      if (b.getMoniker().equals(((BulkEmailJob) j).getBroadcast().getMoniker()))
        n++;
    return n;
  }

  @Test
  public void jobQueueTabShowsAQueuedJobThatCancelRemoves() throws Exception {
    String name = "Monitor queue " + RUN;
    table("MONITOR_QUEUE", address("monitor-queue"));
    BulkEmailBroadcast b = broadcast(name, 5, "MONITOR_QUEUE");
    s_server.pauseServer();
    try {
      // the paused supervisor holds the first job it takes; the second waits in the queue
      s_server.executeEmailBroadcast(b);
      s_server.executeEmailBroadcast(b);
      row(tab(s_monitor, prop("JobQ.txt")), name);
      assertEquals("User", all(tab(s_monitor, prop("JobQ.txt")), JTable.class).get(0).getColumnName(4));
      int queued = queued(b);
      Set<Window> before = windows();
      command(s_monitor, "_cancel_");
      press(window(prop("CancelIt.txt"), before), prop("Yes.txt"));
      poll(() -> queued(b) == queued - 1, "the job gone from the server's queue");
    } finally {
      s_server.resumeServer();
    }
  }

  @Test
  public void threadsTabShowsTheSendThreadOfARunningBroadcast() throws Exception {
    String name = "Monitor thread " + RUN;
    table("MONITOR_THREAD", address("monitor-thread"));
    BulkEmailBroadcast b = broadcast(name, 5, "MONITOR_THREAD");
    BulkEmailServerConfig config = s_server.getConfigObject();
    int mode = config.getSendMode();
    int delay = config.getTestDelay();
    // simulated sending: the send thread takes 3 s for its message
    config.setSendMode(3);
    config.setTestDelay(3000);
    s_server.setConfigObject(config);
    try {
      s_server.executeEmailBroadcast(b);
      row(tab(s_monitor, prop("Threads.txt")), name);
    } finally {
      config.setSendMode(mode);
      config.setTestDelay(delay);
      s_server.setConfigObject(config);
    }
  }

  @Test
  public void adapterJobsTabAddsAJobFromItsTemplate() throws Exception {
    String name = "MonitorJob" + RUN;
    Container panel = tab(s_monitor, prop("SASJobsTab.txt"));
    poll(() -> button(panel, prop("SMTP.Add.txt")).isEnabled(), "Add enabled");
    Set<Window> before = windows();
    pressLater(panel, prop("SMTP.Add.txt"));
    Window d = window(prop("SASReportName.txt"), before);
    type(d, 0, name);
    choose(d, prop("BatchJob.txt"));
    check(d, prop("SASOpenNewJob.txt"), false);
    press(d, EmailServerClientUtils.okString());
    Vector string = new Vector(Arrays.asList(String.class));
    Properties job = poll(() -> {
      for (Object o : (Vector) s_server.invokeRemoteMethod("SASOOBAdapterImpl", "getAdapterJobs", string, new Vector(Arrays.asList(""))))
        if (name.equals(((Properties) o).getProperty("Name")))
          return (Properties) o;
      return null;
    }, "the job on the server");
    File f = new File(job.getProperty("Path"));
    try {
      assertEquals("batch", job.getProperty("Type"));
      byte[] template = Files.readAllBytes(new File(TestServer.home(), "config/new_batch_job.sas").toPath());
      poll(() -> Arrays.equals(template, Files.readAllBytes(f.toPath())), "the template in the job");
      node(all(panel, JTree.class).get(0), name);
    } finally {
      f.delete();
    }
  }

  @Test
  public void visualReportsSendTheBrowserToTheBroadcastsReportPages() throws Exception {
    String name = "Monitor visual " + RUN;
    table("MONITOR_VISUAL", address("monitor-visual"));
    BulkEmailBroadcast b = broadcast(name, 4, "MONITOR_VISUAL");
    String server = "&server=localhost:" + TestServer.start() + "&user=monitor-more&";
    command(s_monitor, "_vreport_");
    String url = browsed("responseProgress.jsp?moniker=" + b.getMoniker());
    assertTrue(url, url.startsWith(s_web + "/sdm/") && url.contains(server));
    String page = TestWebApps.get(url.substring(s_web.length()));
    assertTrue(page, page.contains("<h2>" + name + "</h2>"));

    command(s_monitor, "_cvreport_");
    assertTrue(browsed("splitcview.jsp?moniker=" + b.getMoniker()).contains(server));

    // the adapter reports: the broadcast's, then its group's
    adapter(true);
    try {
      command(s_monitor, "_sas_report_");
      assertTrue(browsed("oobreports.jsp?moniker=" + b.getMoniker()).contains(server));
      command(s_monitor, "_run_group_report_");
      String group = browsed("oobreports.jsp?group=");
      assertTrue(group, group.contains("&gmoniker=" + s_server.getBroadcastGroup("\\" + name).getMoniker() + server));
    } finally {
      adapter(false);
    }
  }

  @Test
  public void viewTableShowsTheTableRows() throws Exception {
    table("MONITOR_VIEW", address("monitor-view"));
    Set<Window> before = windows();
    command(s_monitor, "_vt_");
    tableDialog(window(null, before), "MONITOR_VIEW");
    JDBCTableViewer v = window(JDBCTableViewer.class);
    try {
      JTable t = all(v, JTable.class).get(0);
      poll(() -> t.getRowCount() == 1, "the row in the viewer");
      String row = "";
      for (int k = 0; k < t.getColumnCount(); k++)
        row += t.getValueAt(0, k) + "|";
      assertTrue(row, row.contains(address("monitor-view") + "|monitor-view-" + RUN + "|"));
    } finally {
      onEdt(() -> v.dispose());
    }
  }

  /**
   * Opens the server config dialog, sets the dynamic thread maximum on its threads page (and the
   * audit choice shown on its logging page, when given) and presses OK.
   */
  private static Window configDialog(int threads, String... audit) throws Exception {
    Set<Window> before = windows();
    command(s_monitor, "_config_dlg_");
    Window d = window(null, before);
    node(poll(() -> all(d, JTree.class).get(0), "the settings tree"), prop("Config.ThreadsTab.txt"));
    JSpinner spinner = poll(() -> all(d, JSpinner.class).get(0), "the threads page");
    onEdt(() -> spinner.setValue(threads));
    for (String a : audit) {
      node(all(d, JTree.class).get(0), prop("Config.LoggingTab.txt"));
      poll(() -> texts(d).contains(prop("AuditRec.txt")), "the logging page");
      choose(d, a);
    }
    pressLater(d, EmailServerClientUtils.okString());
    return d;
  }

  @Test
  public void serverConfigDialogSavesAValueTheServerThenReturns() throws Exception {
    BulkEmailServerConfig config = s_server.getConfigObject(true);
    int threads = config.getContextMaxThreads();
    int audit = config.getAuditLevel();
    String tracker = config.getTrackerHREF();
    String crumb = config.getCrumbHREF();
    Properties props = s_server.getServerProperties();
    try {
      // a tracking tier on localhost is refused and nothing is saved
      Set<Window> before = windows();
      Window d = configDialog(threads + 1);
      press(window(prop("NoLocalHost.txt"), before), UIManager.getString("OptionPane.okButtonText"));
      assertTrue(d.isShowing());
      node(all(d, JTree.class).get(0), prop("ServerProperties.txt"));
      JTable p = poll(() -> field(find(d, PropertiesPanel.class), "m_parameterTable"), "the properties page");
      assertEquals("Set Group", p.getColumnName(2) + " " + p.getColumnName(3));
      assertEquals(threads, s_server.getConfigObject().getContextMaxThreads());
      onEdt(() -> d.dispose());

      config.setTrackerHREF("");
      config.setCrumbHREF("");
      s_server.setConfigObject(config);
      before = windows();
      Window d2 = configDialog(threads + 1, "None");
      // without a tracking tier the dialog asks whether to go on
      press(window(prop("Config.TrackingError.txt"), before), prop("Yes.txt"));
      poll(() -> !d2.isShowing(), "the dialog closed");
      assertEquals(threads + 1, s_server.getConfigObject().getContextMaxThreads());
      assertEquals(8, s_server.getConfigObject().getAuditLevel()); // the server's "none"
    } finally {
      config = s_server.getConfigObject(true);
      config.setContextMaxThreads(threads);
      config.setAuditLevel(audit);
      config.setTrackerHREF(tracker);
      config.setCrumbHREF(crumb);
      s_server.setConfigObject(config);
      // the dialog also writes its (blank) advanced properties
      s_server.setServerProperties(props);
    }
  }

  @Test
  public void migrateCopiesTheBroadcastIntoAGroupOfTheDestinationServer() throws Exception {
    String name = "Monitor migrate " + RUN;
    table("MONITOR_MIGRATE", address("monitor-migrate"));
    // the destination group first: its event rebuilds the monitor's tree, which clears the list's selection
    BulkEmailBroadcastGroup g = s_server.createGroup(null, "Monitor migrated " + RUN);
    broadcast(name, 5, "MONITOR_MIGRATE");
    Set<Window> before = windows();
    command(s_monitor, "_migrate_");
    Window w = window(null, before);
    pressLater(w, "Next >");
    poll(() -> texts(w).contains(prop("MigrateConnect.txt")), "the connection page");
    type(w, 0, "localhost:" + TestServer.start());
    type(w, 1, "monitor-migrate");
    pressLater(w, "Next >");
    node(poll(() -> all(w, JTree.class).get(0), "the group page"), "Monitor migrated " + RUN);
    pressLater(w, "Finish");
    Vector copies = poll(() -> s_server.getGroupMembers(g).isEmpty() ? null : s_server.getGroupMembers(g), "the copy in the group");
    BulkEmailBroadcast copy = s_server.getBroadcast(((BulkEmailBroadcast) copies.get(0)).getMoniker());
    assertEquals(name, copy.getName());
    assertEquals("MONITOR_MIGRATE", copy.getTable());
    BulkEmailServerRemoteStream text = s_server.getServerStream(copy.getTextPart());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] k = text.read(8192); k != null; k = text.read(8192))
      out.write(k);
    text.close();
    assertEquals("Monitor text", out.toString("UTF-8"));
  }

  @Test
  public void replyQueryOpensOneViewerOnTheServersReplies() throws Exception {
    String subject = "Monitor reply " + RUN;
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      PreparedStatement ins = c.prepareStatement("INSERT INTO " + s_server.getBounceConfigObject().getJDBCTable() + " (JAVATIME, BESSEVENT, TYPE, SUBJECT, FROM_) VALUES (?, 'Reply', 'HardBounce', ?, ?)");
      ins.setDouble(1, System.currentTimeMillis());
      ins.setString(2, subject);
      ins.setString(3, address("monitor-reply"));
      ins.executeUpdate();
    }
    Set<Window> before = windows();
    try {
      command(s_monitor, "_bquery_");
      row(tab(window(ReplyDataViewer.class), prop("RepliesTab.txt")), subject);
      // the command again brings the same viewer back
      command(s_monitor, "_bquery_");
      onEdt(() -> { });
      assertEquals(1, Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ReplyDataViewer && f.isDisplayable()).count());
    } finally {
      for (Window w : Window.getWindows())
        if (!before.contains(w))
          onEdt(() -> w.dispose());
      try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
        PreparedStatement del = c.prepareStatement("DELETE FROM " + s_server.getBounceConfigObject().getJDBCTable() + " WHERE SUBJECT = ?");
        del.setString(1, subject);
        del.executeUpdate();
      }
    }
  }

  @Test
  public void manageReportsListsTheServersAdapterJobs() throws Exception {
    String name = "MonitorManaged" + RUN;
    File job = new File(SASOOBAdapter.newAdapterJob(s_server, name, "group").getJobPath());
    adapter(true);
    Set<Window> before = windows();
    try {
      command(s_monitor, "_manage_sas_reports_");
      node(all(window(SASReportManagerDialog.class), JTree.class).get(0), name);
    } finally {
      closeNew(before);
      adapter(false);
      job.delete();
    }
  }

  @Test
  public void warConfigOpensTheServletWizardOnTheServersConnections() throws Exception {
    File war = new File(TestServer.home(), "mid/bess.war");
    war.delete();
    command(s_monitor, "_war_config_");
    Window w = window(ServletConfigurationWizard.class);
    // the wizard builds the tracking archive of the home
    poll(() -> war.isFile(), "the archive built");
    type(w, 0, war.getAbsolutePath());
    pressLater(w, "Next >");
    // the server's named connection is offered while the wizard runs, and withdrawn after it
    poll(() -> texts(w).contains("\nbulkemail\n") && texts(w).contains("\n" + H2 + "\n"), "the server's connection");
    pressLater(w, "Cancel");
    poll(() -> !w.isShowing(), "the wizard closed");
    onEdt(() -> { });
    assertEquals(null, JDBCNamedConnectionFactory.m_manager);
  }

  @Test
  public void reportCommandsRefuseWhatTheyCannotShow() throws Exception {
    table("MONITOR_NOREPORT", address("monitor-noreport"));
    BulkEmailBroadcast b = broadcast("Monitor no report " + RUN, 5, "MONITOR_NOREPORT");
    String ok = UIManager.getString("OptionPane.okButtonText");
    // a static broadcast has no visual report
    Set<Window> before = windows();
    command(s_monitor, "_vreport_");
    press(window(prop("VisualReportError.txt"), before), ok);
    assertTrue(!s_urls.exists() || !new String(Files.readAllBytes(s_urls.toPath()), "UTF-8").contains(b.getMoniker()));
    // without a workspace server or SAS there are no adapter reports
    before = windows();
    command(s_monitor, "_run_group_report_");
    press(window(prop("NoAdapter2.txt"), before), ok);
    // a table that does not exist is not opened
    before = windows();
    command(s_monitor, "_vt_");
    Window d = window(null, before);
    Set<Window> open = windows();
    tableDialog(d, "MONITOR_NO_SUCH_TABLE");
    window(null, open); // the error
    closeNew(open);
    assertTrue(d.isShowing());
    closeNew(before);
    for (Window w : Window.getWindows())
      assertTrue(!(w instanceof JDBCTableViewer) || !w.isShowing());
  }
}
