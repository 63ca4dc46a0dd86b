package com.ralnoro.email.server;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.rss.GeneralTab;
import com.ralnoro.email.client.rss.SummaryTab;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;

import java.awt.Window;
import java.util.Locale;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** RSS feeds: definitions, items, the feed and its summary, the index page. */
public class RssJobsTest {

  @Test
  public void aFeedWithItemsIsPublishedSummarisedAndIndexed() throws Exception {
    BulkEmailServer server = TestServer.login("rss-jobs", "");
    RssFeedDefinition feed = server.newRssFeedDefinition();
    feed.setTitle("RssJobs feed");
    feed.setDesc("News of the RSS job test");
    feed.setLink("http://localhost/rssjobs");
    server.addRssFeedDefinition(feed);
    String id = feed.getMoniker();
    assertEquals("RssJobs feed", server.getRssFeedDefinition(id).getTitle());
    assertEquals(id, server.getRssFeedByName("RssJobs feed").getMoniker());

    RssItem item = server.newRssFeedItem(id, null);
    item.setTitle("RssJobs first item");
    item.setDescription("the first");
    item.setLink("http://localhost/rssjobs/1");
    server.addRssFeedItem(id, item);
    item.setTitle("RssJobs item renamed");
    server.updateRssFeedItem(id, item);
    assertEquals("RssJobs item renamed", server.getRssFeedItem(id, item.getMoniker()).getTitle());
    assertEquals(1, server.getRssFeedItems(id).size());

    String rss = Jobs2Support.text(server.getRssFeed(id, "rss"));
    assertTrue(rss, rss.contains("<rss version=\"2.0\">") && rss.contains("<title>RssJobs feed")
        && rss.contains("<title>RssJobs item renamed") && rss.contains("<link>http://localhost/rssjobs/1"));
    assertEquals(0, server.getRssFeedSummary(feed).getNumberFeedRequests());
    String index = Jobs2Support.text(server.getFeedIndexPage(Locale.ENGLISH, id));
    assertTrue(index, index.contains("<a href=\"http://localhost/rssjobs\">RssJobs feed</a>"));

    feed.setTitle("RssJobs feed renamed");
    server.updateRssFeedDefinition(feed);
    assertEquals("RssJobs feed renamed", server.getRssFeedDefinition(id).getTitle());
    server.deleteRssFeedItem(feed, item);
    assertTrue(server.getRssFeedItems(id).isEmpty());
    assertFalse(Jobs2Support.text(server.getRssFeed(id, "rss")).contains("RssJobs item renamed"));
    server.removeRssFeedDefinition(feed);
    assertFalse(server.getRssFeedDefinitions().toString().contains("RssJobs feed"));
  }

  @Test
  public void summaryTabFillsItsTableOnTheEventThread() throws Exception {
    BulkEmailServer server = TestServer.login("rss-summary", "");
    RssFeedDefinition feed = server.newRssFeedDefinition();
    feed.setTitle("RssJobs summary");
    feed.setLink("http://localhost/rsssummary");
    server.addRssFeedDefinition(feed);
    boolean[] off = new boolean[1];
    JTable table = onEdtGet(() -> {
      JTable t = field(new SummaryTab(server, feed), "summaryTable");
      t.addPropertyChangeListener("model", e -> off[0] |= !SwingUtilities.isEventDispatchThread());
      return t;
    });
    poll(() -> table.getColumnModel().getColumn(0).getPreferredWidth() == 300, "the summary table filled");
    assertFalse("the table model was set off the event thread", off[0]);
    server.removeRssFeedDefinition(feed);
  }

  @Test
  public void generalTabOfAnItemWhoseBroadcastIsGoneIsWholeAndValid() throws Exception {
    BulkEmailServer server = TestServer.login("rss-general", "");
    RssFeedDefinition feed = server.newRssFeedDefinition();
    feed.setTitle("RssJobs general");
    feed.setLink("http://localhost/rssgeneral");
    server.addRssFeedDefinition(feed);
    RssItem item = server.newRssFeedItem(feed.getMoniker(), null);
    item.setTitle("RssJobs general item");
    item.setDescription("tied to a deleted broadcast");
    item.setLink("http://localhost/rssgeneral/1");
    item.setFeedMoniker(feed.getMoniker());
    item.setBroadcastMoniker("RssJobsGone" + RUN);
    Set<Window> before = windows();
    GeneralTab[] tab = new GeneralTab[1];
    try {
      SwingUtilities.invokeLater(() -> tab[0] = new GeneralTab(server, feed, item));
      onEdt(() -> { }); // after the tab is built, or inside the error dialog it shows
      assertTrue("the tab stopped at an error dialog", tab[0] != null);
      assertTrue(onEdtGet(() -> tab[0].verifyValid()));
    } finally {
      closeNew(before);
      server.removeRssFeedDefinition(feed);
    }
  }
}
