package com.ralnoro.email.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.TestServer;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/** The tracking web app (bess) in Jetty: clicks, opens, links, pages, opt-outs, collector control, feeds, resources, callbacks. */
public class BessJobsTest {

  static Connection db() throws Exception {
    return DriverManager.getConnection("jdbc:h2:tcp://localhost:9092/./bulkemail", "sa", "");
  }

  /** Polls (bounded) until the table holds rows matching where; returns their count. */
  static int rows(String table, String where) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where)) {
        rs.next();
        if (rs.getInt(1) > 0 || System.currentTimeMillis() > end)
          return rs.getInt(1);
      } catch (Exception e) {
        if (System.currentTimeMillis() > end)
          throw e;
      }
      Thread.sleep(200);
    }
  }

  static String path(String url) throws Exception {
    return url.substring(TestWebApps.start().length());
  }

  static BulkEmailServerRemoteStreamImpl stream(String s) throws Exception {
    return new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
  }

  /** A web-enabled tracked broadcast with HTML content (a merge field, NAME), created over RMI. */
  static BulkEmailBroadcast webBroadcast(BulkEmailServer server, String name) throws Exception {
    BulkEmailBroadcastGroup group = server.createGroup(null, name);
    BulkEmailBroadcast b = server.newEmailBroadcast(4);
    b.setName(name);
    b.setSubject(name);
    b.setHtmlStream(stream("<html><body>Dear {{NAME}}, hello from " + name + "</body></html>"));
    b.setTextStream(stream("Hello from " + name));
    b.setProperty("WebEnabled", "true");
    return server.getBroadcast(server.createEmailBroadcast(group, b));
  }

  @Test
  public void clickRecordsARowAndRedirects() throws Exception {
    String table = "RESP_CLICK_" + System.nanoTime();
    String link = "http://localhost/landing?x=1";
    HttpURLConnection c = TestWebApps.request("/bess/redir?table=" + table + "&_mid_=Broadcast_1&_id_=click%40localhost&_lid_=1&link="
        + URLEncoder.encode(link, "UTF-8"), null, null);
    assertEquals(302, c.getResponseCode());
    assertEquals(link, c.getHeaderField("Location"));
    assertEquals(1, rows(table, "BESSEVENT = 'click' AND APPID = 'click@localhost' AND LINK = '" + link + "'"));
  }

  @Test
  public void crumbletRecordsAViewAndReturnsAnImage() throws Exception {
    String table = "RESP_VIEW_" + System.nanoTime();
    HttpURLConnection c = TestWebApps.request("/bess/crumblet?table=" + table + "&_mid_=Broadcast_1&_id_=view%40localhost", null, null);
    assertEquals(200, c.getResponseCode());
    assertEquals("image/gif", c.getContentType());
    assertTrue(TestWebApps.body(c).startsWith("GIF"));
    assertEquals(1, rows(table, "BESSEVENT = 'view' AND BROADCAST = 'Broadcast_1'"));

    // test=true: the tier checks itself and sends the browser to its success page, which exists
    c = TestWebApps.request("/bess/crumblet?test=true", null, null);
    assertEquals(302, c.getResponseCode());
    String success = c.getHeaderField("Location");
    assertTrue(success, success.endsWith("success.jsp"));
    assertEquals(200, TestWebApps.request(path(success), null, null).getResponseCode());
  }

  @Test
  public void reglinkRegistersALinkAndGetResolvesIt() throws Exception {
    String link = "http://localhost/registered/" + System.nanoTime();
    String xml = TestWebApps.get("/bess/reglink?link=" + URLEncoder.encode(link, "UTF-8"));
    assertTrue(xml, xml.contains("<Link>" + link + "</Link>"));
    String id = xml.replaceAll("(?s).*<Id>\\s*(-?\\d+)\\s*</Id>.*", "$1");
    // the same link registers once
    assertTrue(TestWebApps.get("/bess/reglink?link=" + URLEncoder.encode(link, "UTF-8")).contains("<Id>" + id + "</Id>"));

    String table = "RESP_GET_" + System.nanoTime();
    HttpURLConnection c = TestWebApps.request("/bess/get?id=" + id + ".1:1:" + table, null, null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").startsWith(link));
  }

  /** Registers the link; returns its id. */
  static String reglink(String link) throws Exception {
    String xml = TestWebApps.get("/bess/reglink?link=" + URLEncoder.encode(link, "UTF-8"));
    return xml.replaceAll("(?s).*<Id>\\s*(-?\\d+)\\s*</Id>.*", "$1");
  }

  @Test
  public void getFillsAPlaceholderAndKeepsTheLinksCase() throws Exception {
    String link = "http://localhost/Offer/" + System.nanoTime() + "?who={{NAME}}";
    HttpURLConnection c = TestWebApps.request("/bess/get?id=" + reglink(link) + ".1:1:RESP_GETCASE&NAME=Bob", null, null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").startsWith(link.replace("{{NAME}}", "Bob")));
  }

  @Test
  public void pubShowsAWebEnabledBroadcast() throws Exception {
    BulkEmailServer server = TestServer.login("webpub", "");
    TestWebApps.start();
    BulkEmailBroadcast b = webBroadcast(server, "Bess pub " + System.nanoTime());
    String url = b.getWebUrl(server, 1);
    // the recipient's values come with the link
    HttpURLConnection c = TestWebApps.request(path(url) + "&NAME=Alice", null, null);
    String body = TestWebApps.body(c);
    assertEquals(body, 200, c.getResponseCode());
    assertTrue(body, body.contains("Dear Alice, hello from " + b.getName()));
  }

  @Test
  public void getPassesAValueWithEqualsSignsAlong() throws Exception {
    String link = "http://localhost/pass/" + System.nanoTime() + "?x=1";
    HttpURLConnection c = TestWebApps.request("/bess/get?id=-" + reglink(link) + ".1:1:RESP_GETEQ&TOKEN=YWJj==", null, null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("TOKEN=YWJj%3D%3D"));
  }

  @Test
  public void aFeedItemsOpenIsRecordedInTheFeedsTable() throws Exception {
    BulkEmailServer server = TestServer.login("webrpub", "");
    TestWebApps.start();
    BulkEmailBroadcast b = webBroadcast(server, "Bess rpub " + System.nanoTime());
    String table = "RESP_RPUB_" + System.nanoTime();
    ((BulkEmailDynamicBroadcast) b).setResponseTable(table);
    server.updateBroadcast(b);
    RssFeedDefinition feed = server.newRssFeedDefinition();
    feed.setTitle("Bess rpub feed " + System.nanoTime());
    feed.setLink("http://localhost/feed");
    feed.setResponseTable(table + "_FEED");
    server.addRssFeedDefinition(feed);
    RssItem item = server.newRssFeedItem(feed.getMoniker(), b);
    // the item link as the execute wizard builds it
    String link = b.getWebUrl(server, 1).replaceAll("pub", "rpub") + "&rss=" + feed.getMoniker() + "&item=" + item.getMoniker();
    assertEquals(200, TestWebApps.request(path(link), null, null).getResponseCode());
    assertEquals(1, rows(table + "_FEED", "BESSEVENT = 'rsspub' AND BROADCAST = '" + b.getMoniker() + "'"));
    assertEquals(1, rows(table, "BESSEVENT = 'rsspub'"));
  }

  @Test
  public void optoutWritesTheAddressAndShowsItsPage() throws Exception {
    String address = "optout" + System.nanoTime() + "@localhost";
    HttpURLConnection c = TestWebApps.request("/bess/optout?Address=" + URLEncoder.encode(address, "UTF-8") + "&table=RESP_OPT", null, null);
    assertEquals(200, c.getResponseCode());
    String page = TestWebApps.body(c);
    assertTrue(page, page.contains("has been removed from the mailing list") && page.toUpperCase().contains(address.toUpperCase()));
    assertEquals(1, rows("OPTOUTS", "UPPER(ADDRESS) = '" + address.toUpperCase() + "'"));
  }

  @Test
  public void optoutWithAPercentSignInAValueIsWritten() throws Exception {
    String address = "optpct" + System.nanoTime() + "@localhost";
    HttpURLConnection c = TestWebApps.request("/bess/optout?Address=" + URLEncoder.encode(address, "UTF-8") + "&S1=" + URLEncoder.encode("Spring 50% sale", "UTF-8"), null, null);
    assertEquals(200, c.getResponseCode());
    assertEquals(1, rows("OPTOUTS", "UPPER(ADDRESS) = '" + address.toUpperCase() + "'"));
  }

  @Test
  public void operateAnswersWithTheCollectorStatusAndCleansTheCache() throws Exception {
    HttpURLConnection c = TestWebApps.request("/bess/operate?action=status", null, null);
    assertEquals(200, c.getResponseCode());
    String body = TestWebApps.body(c);
    assertTrue(body, body.contains("<transactions>") && body.contains("<averagetime>"));
    body = TestWebApps.get("/bess/operate?action=cleanBHCache&moniker=Broadcast_1");
    assertTrue(body, body.contains("Success"));
  }

  @Test
  public void operateWithoutAnActionShowsTheStatus() throws Exception {
    HttpURLConnection c = TestWebApps.request("/bess/operate", null, null);
    assertEquals(200, c.getResponseCode());
    assertTrue(TestWebApps.body(c).contains("<transactions>"));
  }

  @Test
  public void rssFeedsIndexAndResourceAreServed() throws Exception {
    BulkEmailServer server = TestServer.login("webfeeds", "");
    TestWebApps.start();
    BulkEmailBroadcast b = webBroadcast(server, "Bess rss " + System.nanoTime());
    RssFeedDefinition feed = server.newRssFeedDefinition();
    feed.setTitle("Bess feed " + System.nanoTime());
    feed.setDesc("a feed");
    feed.setLink("http://localhost/feed");
    server.addRssFeedDefinition(feed);
    RssItem item = server.newRssFeedItem(feed.getMoniker(), b);
    item.setTitle("item of " + b.getName());
    server.addRssFeedItem(feed.getMoniker(), item);

    String rss = TestWebApps.get(path(feed.getFeedLink(server)) + "&cached=false");
    assertTrue(rss, rss.contains("<rss") && rss.contains("item of " + b.getName()));

    String index = TestWebApps.get("/bess/feeds?id=" + server.getConfigObject().getSelfId() + "&cached=false");
    assertTrue(index, index.contains(feed.getTitle()));

    String name = "bess" + System.nanoTime() + ".txt";
    ResourceGroup g = server.createResourceGroup(null, "bess" + System.nanoTime());
    RemoteFile rf = server.createResourceFile(g, name, stream("resource body"));
    rf.getProperties().setProperty("WebEnabled", "true");
    server.setResourceProperties(rf, rf.getProperties());
    assertEquals("resource body", TestWebApps.get(path(rf.getResourceUrl(server))));
  }

  @Test
  public void feedsAndResourcesUseTheServerOfTheirLinkNotOneNamedInTheQuery() throws Exception {
    BulkEmailServer server = TestServer.login("webfeeds", "");
    TestWebApps.start();
    RssFeedDefinition feed = server.newRssFeedDefinition();
    feed.setTitle("Bess own server " + System.nanoTime());
    feed.setDesc("a feed");
    feed.setLink("http://localhost/feed");
    server.addRssFeedDefinition(feed);
    RemoteFile rf = server.createResourceFile(server.createResourceGroup(null, "bess" + System.nanoTime()), "own.txt", stream("own body"));
    rf.getProperties().setProperty("WebEnabled", "true");
    server.setResourceProperties(rf, rf.getProperties());
    String other = "&_s_=localhost:1";
    assertTrue(TestWebApps.get(path(feed.getFeedLink(server)) + "&cached=false" + other).contains("<rss"));
    assertTrue(TestWebApps.get("/bess/feeds?id=" + server.getConfigObject().getSelfId() + "&cached=false" + other).contains(feed.getTitle()));
    assertEquals("own body", TestWebApps.get(path(rf.getResourceUrl(server)) + other));
  }

  @Test
  public void callbackRecordsItsEvent() throws Exception {
    String table = "RESP_CB_" + System.nanoTime();
    HttpURLConnection c = TestWebApps.request("/bess/callback?event=delivered&climsgid=7:" + table + ":tv1&reply=OK", null, null);
    assertEquals(200, c.getResponseCode());
    assertEquals("OK", TestWebApps.body(c).trim());
    assertEquals(1, rows(table, "BESSEVENT = 'delivered' AND BROADCAST = 'Broadcast_7' AND TRACKEDVALUE = 'tv1'"));
  }

  @Test
  public void aNewLinkTableIsCreatedOnItsFirstLinkAndEachLinkGetsAnIdOfItsOwn() throws Exception {
    String table = "LINKS_" + System.nanoTime();
    TextLinkManager m = new TextLinkManager(table, "org.h2.Driver", "jdbc:h2:tcp://localhost:9092/./bulkemail", "sa", "", false);
    assertEquals(1, m.registerLink("http://localhost/first"));
    assertEquals(2, m.registerLink("http://localhost/second"));
    assertEquals("http://localhost/second", m.getLink(2));
    // a link registered after a removed one
    try (Connection db = db()) {
      db.createStatement().execute("DELETE FROM " + table + " WHERE ID = '1'");
    }
    long id = m.registerLink("http://localhost/three");
    assertEquals("http://localhost/three", m.getLink(id));
    assertEquals("http://localhost/second", m.getLink(2));
  }

  @Test
  public void refusalsAndErrorPaths() throws Exception {
    BulkEmailServer server = TestServer.login("webrefuse", "");
    TestWebApps.start();
    // a broadcast that is not web-enabled is not published
    BulkEmailBroadcast b = webBroadcast(server, "Bess private " + System.nanoTime());
    b.setProperty("WebEnabled", "false");
    server.updateBroadcast(b);
    // the tracking tier caches broadcasts: clean its cache for the changed one
    TestWebApps.get("/bess/operate?action=cleanBHCache&moniker=" + b.getMoniker());
    HttpURLConnection c = TestWebApps.request(path(b.getWebUrl(server, 1)), null, null);
    assertTrue(c.getResponseCode() >= 400);
    assertTrue(TestWebApps.body(c).indexOf("hello from") == -1);
    // a click without a destination
    assertEquals(500, TestWebApps.request("/bess/redir?table=RESP_NOLINK&_mid_=Broadcast_1", null, null).getResponseCode());
    // reglink without a link
    assertTrue(TestWebApps.get("/bess/reglink").contains("<Exception>"));
    // an invalid address is not opted out
    String bad = "bad" + System.nanoTime() + ";x@localhost";
    String page = TestWebApps.get("/bess/optout?Address=" + URLEncoder.encode(bad, "UTF-8"));
    assertTrue(page, page.contains("The opt-out request could not be processed."));
    try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM OPTOUTS WHERE UPPER(ADDRESS) = '" + bad.toUpperCase() + "'")) {
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
  }

  @Test
  public void testAndConfigurationPages() throws Exception {
    HttpURLConnection c = TestWebApps.request("/bess/test", null, null);
    assertEquals(302, c.getResponseCode());
    String main = TestWebApps.get(path(c.getHeaderField("Location")));
    assertTrue(main, main.contains("crumblet?test=true"));

    // the JMS page sends a test message through the broker
    c = TestWebApps.request("/bess/testjms", null, null);
    assertEquals(302, c.getResponseCode());
    String jms = TestWebApps.body(TestWebApps.request(path(c.getHeaderField("Location")), "jndicontext=org.apache.activemq.jndi.ActiveMQInitialContextFactory"
        + "&jmsuri=" + URLEncoder.encode("tcp://localhost:61616", "UTF-8") + "&jmsfactory=ConnectionFactory&jmsqueue=dynamicQueues/BESS.TEST&jmstopic=", null));
    assertTrue(jms, jms.contains("JMS queue dynamicQueues/BESS.TEST validated."));

    // the configuration page points the server at this tracking tier
    String base = TestWebApps.start();
    c = TestWebApps.request("/bess/config", null, null);
    assertEquals(302, c.getResponseCode());
    String page = TestWebApps.body(TestWebApps.request(path(c.getHeaderField("Location")),
        "server=" + URLEncoder.encode("localhost:" + TestServer.start(), "UTF-8") + "&user=webconfig&password=", null));
    assertTrue(page, page.contains("now tracks through"));
    assertEquals(base + "/bess/redir", TestServer.login("webconfig", "").getConfigObject().getTrackerHREF());
    assertEquals(base + "/bess/crumblet", TestServer.login("webconfig", "").getConfigObject().getCrumbHREF());
  }
}
