package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The monitor's bottom tabs show the server's data. Needs a display (skipped when headless). */
public class BulkEmailMonitorTabsTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("monitor-tabs", "");
    s_monitor = open(s_server);
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  /** The rows of the showing tables and the nodes of the showing trees of the component, as text. */
  static String data(Container c, String select) {
    StringBuilder sb = new StringBuilder();
    for (JTable t : all(c, JTable.class))
      for (int r = 0; r < t.getRowCount(); r++) {
        for (int k = 0; k < t.getColumnCount(); k++)
          sb.append(t.getValueAt(r, k)).append('|');
        sb.append('\n');
      }
    for (JTree t : all(c, JTree.class))
      for (int r = 0; r < t.getRowCount(); r++) {
        t.expandRow(r);
        if (String.valueOf(t.getPathForRow(r).getLastPathComponent()).equals(select) && !t.isRowSelected(r))
          t.setSelectionRow(r);
        sb.append(t.getPathForRow(r).getLastPathComponent()).append('\n');
      }
    return sb.toString();
  }

  /** Shows the bottom tab of the title and waits for its data to hold the text. */
  private static String tab(String title, String text) throws Exception {
    return tab(title, null, text);
  }

  /** Shows the bottom tab of the title, selects the tree node of the name and waits for the tab's data to hold the text. */
  private static String tab(String title, String select, String text) throws Exception {
    JTabbedPane tabs = poll(() -> {
      for (JTabbedPane p : all(s_monitor, JTabbedPane.class))
        if (p.indexOfTab(title) >= 0)
          return p;
      return null;
    }, "the " + title + " tab");
    onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
    Container c = (Container) tabs.getComponentAt(tabs.indexOfTab(title));
    String[] last = new String[1];
    try {
      return poll(() -> {
        String[] d = new String[1];
        onEdt(() -> d[0] = data(c, select));
        last[0] = d[0];
        return d[0].contains(text) ? d[0] : null;
      }, text + " in the " + title + " tab");
    } catch (AssertionError e) {
      throw new AssertionError(e.getMessage() + ": " + last[0]);
    }
  }

  @Test
  public void usersTabListsTheLoggedInUser() throws Exception {
    assertTrue(tab("Users", "monitor-tabs|localhost|").length() > 0);
  }

  @Test
  public void webResourcesTabShowsTheServersGroupsAndFiles() throws Exception {
    com.ralnoro.email.rmi.ResourceGroup g = s_server.createResourceGroup(null, "Monitor resources " + RUN);
    s_server.createResourceFile(g, "monitor-" + RUN + ".txt", new com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl(new java.io.ByteArrayInputStream("Monitor resource".getBytes("UTF-8")), "UTF-8"));
    command(s_monitor, "_refresh_");
    tab("Web resources", "Monitor resources " + RUN);
    tab("Web resources", "Monitor resources " + RUN, "monitor-" + RUN + "|TXT (text/plain)|");
  }

  @Test
  public void rssTabShowsTheServersFeedsAndItems() throws Exception {
    com.ralnoro.email.rmi.rss.RssFeedDefinition feed = s_server.newRssFeedDefinition();
    feed.setTitle("Monitor feed " + RUN);
    feed.setDesc("Monitor feed");
    feed.setLink("http://localhost/monitor");
    s_server.addRssFeedDefinition(feed);
    com.ralnoro.email.rmi.rss.RssItem item = s_server.newRssFeedItem(feed.getMoniker(), null);
    item.setTitle("Monitor item " + RUN);
    item.setDescription("Monitor item");
    item.setLink("http://localhost/monitor/1");
    s_server.addRssFeedItem(feed.getMoniker(), item);
    command(s_monitor, "_refresh_");
    tab("RSS feeds", "Monitor feed " + RUN);
    tab("RSS feeds", "Monitor feed " + RUN, "Monitor item " + RUN);
  }

  @Test
  public void rssItemScheduleKeepsItsTimeZone() throws Exception {
    com.ralnoro.email.rmi.rss.RssFeedDefinition feed = s_server.newRssFeedDefinition();
    feed.setTitle("Zone feed " + RUN);
    feed.setDesc("Zone feed");
    feed.setLink("http://localhost/zone");
    s_server.addRssFeedDefinition(feed);
    com.ralnoro.email.rmi.rss.RssItem item = s_server.newRssFeedItem(feed.getMoniker(), null);
    item.setTitle("Zone item " + RUN);
    item.setDescription("Zone item");
    item.setLink("http://localhost/zone/1");
    item.setStartTime(System.currentTimeMillis() + 86400000L);
    item.setEndTime(System.currentTimeMillis() + 2 * 86400000L);
    item.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
    s_server.addRssFeedItem(feed.getMoniker(), item);
    com.ralnoro.email.rmi.rss.RssItem stored = s_server.getRssFeedItem(feed.getMoniker(), item.getMoniker());
    assertTrue(onEdtGet(() -> new com.ralnoro.email.client.rss.SchedulePanel(s_server, feed, stored, false).doOK()));
    assertEquals("Asia/Tokyo", s_server.getRssFeedItem(feed.getMoniker(), item.getMoniker()).getTimeZone().getID());
  }
}
