package com.ralnoro.email.webapps;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.mailing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.ebtool.EbToolTest;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.Test;

/** The web studio (sdm) in Jetty: log on, ebtool, lists and trees, a broadcast's pages, reports, adapter jobs. */
public class SdmJobsTest {

  static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  static String server() throws Exception {
    return "localhost:" + TestServer.start();
  }

  static String enc(String s) throws Exception {
    return URLEncoder.encode(s, "UTF-8");
  }

  /** Logs on through logon.jsp; returns the session cookie. */
  static String logon(String user) throws Exception {
    HttpURLConnection c = TestWebApps.request("/sdm/logon.jsp", "server=" + enc(server()) + "&user=" + user + "&password=", null);
    assertEquals(TestWebApps.body(c), 302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("navigator.jsp"));
    return c.getHeaderField("Set-Cookie").split(";")[0];
  }

  static String page(String path, String cookie) throws Exception {
    HttpURLConnection c = TestWebApps.request(path, null, cookie);
    String body = TestWebApps.body(c);
    assertEquals(body, 200, c.getResponseCode());
    return body;
  }

  static BulkEmailServerRemoteStreamImpl stream(String s) throws Exception {
    return new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
  }

  /** A group holding a static broadcast that mails the rows of a new H2 table (EMAIL, NAME); returns the broadcast. */
  static BulkEmailBroadcast broadcast(BulkEmailServer s, String name, String table, String html, String... addresses) throws Exception {
    return broadcast(s, 5, null, name, table, html, addresses);
  }

  /** As above, of the given type, with a tracked link (when not null). */
  static BulkEmailBroadcast broadcast(BulkEmailServer s, int type, String tracked, String name, String table, String html, String... addresses) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      c.createStatement().execute("CREATE TABLE " + table + " (EMAIL VARCHAR(80), NAME VARCHAR(40))");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
        for (String a : addresses) {
          ps.setString(1, a);
          ps.setString(2, a.substring(0, a.indexOf('@')));
          ps.executeUpdate();
        }
      }
    }
    BulkEmailBroadcastGroup group = s.createGroup(null, name);
    BulkEmailBroadcast b = s.newEmailBroadcast(type);
    if (tracked != null) {
      b.addTrackedLink(tracked);
      ((BulkEmailDynamicBroadcast) b).setResponseTable(table + "_RESP");
    }
    mailing(b, name, table);
    b.setHtmlStream(stream(html));
    b.setTextStream(stream("text of " + name));
    return s.getBroadcast(s.createEmailBroadcast(group, b));
  }

  static int responses(String table, String moniker) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "");
         PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE BROADCAST = ?")) {
      ps.setString(1, moniker);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1);
    } catch (java.sql.SQLException e) {
      return 0;
    }
  }

  /** Executes the broadcast; returns its history record once completed. */
  static HistoryRecord run(BulkEmailServer s, BulkEmailBroadcast b) throws Exception {
    s.executeEmailBroadcast(b);
    for (int i = 0; i < 200; i++) {
      Vector v = s.getHistoryRecords(b.getMoniker());
      if (!v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus()))
        return (HistoryRecord) v.get(0);
      Thread.sleep(100);
    }
    throw new AssertionError("not completed: " + b.getName());
  }

  @Test
  public void logonWithAServerUser() throws Exception {
    HttpURLConnection c = TestWebApps.request("/sdm/logon", null, null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").contains("logon.jsp"));
    assertTrue(page("/sdm/logon.jsp", null).contains("name=\"password\""));

    String cookie = logon("sdmlogon");
    String nav = page("/sdm/navigator.jsp", cookie);
    assertTrue(nav, nav.contains("sdmlogon @ " + server()));

    // a wrong server is refused on the page
    c = TestWebApps.request("/sdm/logon.jsp", "server=localhost:1&user=x&password=", null);
    assertEquals(200, c.getResponseCode());
    assertTrue(TestWebApps.body(c).contains("class=\"error\""));
    // without a session the pages send the browser back
    assertTrue(page("/sdm/navigator.jsp", null).contains("logon.jsp"));
  }

  @Test
  public void ebtoolRunsACommand() throws Exception {
    BulkEmailServer s = TestServer.login("sdmebtool", "");
    String name = "Sdm ebtool " + System.nanoTime();
    s.createGroup(null, name);
    TestWebApps.start();
    String out = page("/sdm/ebtool?action=list&server=" + enc(server()) + "&user=sdmebtool&password=", null);
    assertTrue(out, out.contains(name));
    // xml output
    out = page("/sdm/ebtool?action=list&xml=true&server=" + enc(server()) + "&user=sdmebtool&password=", null);
    assertTrue(out, out.startsWith("<?xml") && out.contains("<ebtool action=\"list\">") && out.contains(name) && out.trim().endsWith("</ebtool>"));
    // an unknown command and an unknown server are reported in the output
    assertTrue(page("/sdm/ebtool?action=nosuchcommand&server=" + enc(server()), null).contains("ERROR: "));
    assertTrue(page("/sdm/ebtool?action=list&server=localhost:1&user=x", null).contains("ERROR: "));
    // magic logs a browser session in: an image back, and the session remembered
    HttpURLConnection c = TestWebApps.request("/sdm/ebtool?action=magic&server=" + enc(server()) + "&user=sdmebtool&password=", null, null);
    assertEquals("image/gif", c.getContentType());
    assertTrue(TestWebApps.body(c).startsWith("GIF"));
    assertTrue(c.getHeaderField("Set-Cookie").startsWith("JSESSIONID="));
    // the studio's own requests need a logged-on session
    c = TestWebApps.request("/sdm/ebtool?CLIENT_TYPE=SDM_WebStudio&action=list", null, null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").contains("navigator.jsp?InvalidSession"));
  }

  @Test
  public void ebtoolTransformsItsXmlAnswerWithTheXsl() throws Exception {
    BulkEmailServer s = TestServer.login("sdmxsl", "");
    String name = "Sdm xsl " + System.nanoTime();
    s.createGroup(null, name);
    File xsl = File.createTempFile("ebtool", ".xsl");
    Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\"/><xsl:param name=\"user\"/>"
        + "<xsl:template match=\"/\">listed for <xsl:value-of select=\"$user\"/>: <xsl:value-of select=\"/ebtool\"/></xsl:template>"
        + "</xsl:stylesheet>").getBytes("UTF-8"));
    try {
      String out = page("/sdm/ebtool?action=list&xml=true&xsl=" + enc(xsl.toURI().toString()) + "&server=" + enc(server()) + "&user=sdmxsl&password=", null);
      assertTrue(out, out.startsWith("listed for sdmxsl: ") && out.contains(name) && !out.contains("<ebtool"));
    } finally {
      xsl.delete();
    }
  }

  @Test
  public void pagesAdmitTheSessionOfTheMagicLogin() throws Exception {
    BulkEmailServer s = TestServer.login("sdmmagic", "");
    String name = "Sdm magic " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, name, "SDM_MAGIC", "<html><body>magic</body></html>", "magic@localhost");
    HttpURLConnection c = TestWebApps.request("/sdm/ebtool?action=magic&server=" + enc(server()) + "&user=sdmmagic&password=", null, null);
    assertEquals(200, c.getResponseCode());
    String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
    String list = page("/sdm/weblist.jsp", cookie);
    assertTrue(list, list.contains(name + "</a>"));
    assertTrue(page("/sdm/navigator.jsp", cookie).contains("sdmmagic @ " + server()));
    assertTrue(page("/sdm/editContentBottom.jsp?moniker=" + enc(b.getMoniker()), cookie).contains("magic"));
  }

  @Test
  public void magicLoginOnAWrongServerLeavesTheSessionOut() throws Exception {
    TestWebApps.start();
    HttpURLConnection c = TestWebApps.request("/sdm/ebtool?action=magic&server=localhost:1&user=x&password=", null, null);
    assertEquals("image/gif", c.getContentType());
    assertTrue(page("/sdm/navigator.jsp", c.getHeaderField("Set-Cookie").split(";")[0]).contains("logon.jsp"));
  }

  @Test
  public void responseReportWithAnEmptyPassword() throws Exception {
    BulkEmailServer s = TestServer.login("sdmempty", "");
    BulkEmailBroadcast b = broadcast(s, 4, "http://localhost/empty", "Sdm empty " + System.nanoTime(), "SDM_EMPTY",
        "<html><body><a href=\"http://localhost/empty\">empty offer</a></body></html>", "empty@localhost");
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    int files = tmp.list((d, n) -> n.startsWith("bes_rr_")).length;
    // jsp:setProperty skips the empty password: the bean falls back to the page's session
    String report = page("/sdm/responseReport.jsp?moniker=" + enc(b.getMoniker()) + "&event=all&server=" + enc(server()) + "&user=sdmempty&password=", null);
    assertTrue(report, report.contains("empty offer") && report.contains("[0 Click-throughs]"));
    assertEquals("the report's temporary file removed", files, tmp.list((d, n) -> n.startsWith("bes_rr_")).length);
  }

  @Test
  public void browseGroupsAndBroadcasts() throws Exception {
    BulkEmailServer s = TestServer.login("sdmbrowse", "");
    String name = "Sdm browse " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, name, "SDM_BROWSE", "<html><body>browse</body></html>", "browse@localhost");
    String cookie = logon("sdmbrowse");
    String list = page("/sdm/weblist.jsp", cookie);
    assertTrue(list, list.contains(name + "</a>") && list.contains("moniker=" + b.getMoniker()));
    String tree = page("/sdm/browseGroups.jsp", cookie);
    assertTrue(tree, tree.contains(name));
  }

  @Test
  public void broadcastTableAndContent() throws Exception {
    BulkEmailServer s = TestServer.login("sdmcontent", "");
    String name = "Sdm content " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, name, "SDM_CONTENT", "<html><body>Dear <<NAME>>, welcome</body></html>", "alice@localhost", "bob@localhost");
    String cookie = logon("sdmcontent");
    String table = page("/sdm/broadcastTable.jsp?group=" + enc(enc(b.getGroupPath())), cookie);
    assertTrue(table, table.contains(name + "</a>"));
    String content = page("/sdm/editContentBottom.jsp?moniker=" + enc(b.getMoniker()), cookie);
    assertTrue(content, content.contains("welcome"));
  }

  @Test
  public void recipientGridListsTheTableAndPreviewsARow() throws Exception {
    BulkEmailServer s = TestServer.login("sdmgrid", "");
    String name = "Sdm grid " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, 4, null, name, "SDM_GRID", "<html><body>Dear {{NAME}}, welcome</body></html>", "ann@localhost", "ben@localhost");
    String cookie = logon("sdmgrid");
    String grid = page("/sdm/editContentTop.jsp?moniker=" + enc(b.getMoniker()) + "&showNoTableMessage=true", cookie);
    assertTrue(grid, grid.contains("Rows 1 to 2 of 2") && grid.contains("value=\"ann@localhost\"") && grid.contains("value=\"ben\""));
    assertTrue(grid, grid.contains("<th>EMAIL</th><th>NAME</th>") && grid.contains("name=\"restore\" value=\"true\">Restore</button>"));
    String preview = page(SdmPagesTest.link(grid, "row=2"), cookie);
    assertTrue(preview, preview.contains("Dear ben, welcome"));
    // an edited cell goes with the next window and into the row's preview; the table keeps its row
    String form = "moniker=" + enc(b.getMoniker()) + "&tableName=SDM_GRID&startIndex=1&endIndex=2&action=2"
        + "&rowId_2_edited=2&columnName_0=EMAIL&columnName_1=NAME&columnId_2_1=ben%40localhost&columnId_2_2_changed=Bea";
    grid = TestWebApps.body(TestWebApps.request("/sdm/editContentTop.jsp", form, cookie));
    assertTrue(grid, grid.contains("value=\"Bea\""));
    assertTrue(page(SdmPagesTest.link(grid, "row=2"), cookie).contains("Dear Bea, welcome"));
    // the Restore button drops the edits
    grid = TestWebApps.body(TestWebApps.request("/sdm/editContentTop.jsp", "moniker=" + enc(b.getMoniker()) + "&tableName=SDM_GRID&restore=true", cookie));
    assertTrue(grid, grid.contains("value=\"ben\"") && !grid.contains("value=\"Bea\""));
    try (Connection c = DriverManager.getConnection(H2, "sa", ""); ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM SDM_GRID WHERE EMAIL = 'ben@localhost'")) {
      assertTrue(rs.next() && rs.getString(1).equals("ben"));
    }
  }

  @Test
  public void reportsShowTheResponsesTheTrackingAppRecorded() throws Exception {
    BulkEmailServer s = TestServer.login("sdmreport", "");
    String base = TestWebApps.start();
    String name = "Sdm report " + System.nanoTime();
    String link = "http://localhost/offer";
    BulkEmailBroadcast b = broadcast(s, 4, link, name, "SDM_REPORT", "<html><body><a href=\"" + link + "\">offer</a></body></html>", "report@localhost");
    String rtable = run(s, b).getResponseTable();
    // a click through the tracking app
    HttpURLConnection c = TestWebApps.request("/bess/redir?table=" + rtable + "&_mid_=" + b.getMoniker() + "&_id_=report%40localhost&_lid_=1&link=" + enc(link), null, null);
    assertEquals(302, c.getResponseCode());
    c = TestWebApps.request("/bess/crumblet?table=" + rtable + "&_mid_=" + b.getMoniker() + "&_id_=report%40localhost", null, null);
    assertEquals(200, c.getResponseCode());
    assertEquals("SDM_REPORT_RESP", rtable);
    // the collector writes both rows
    for (int i = 0; i < 100 && responses(rtable, b.getMoniker()) < 2; i++)
      Thread.sleep(100);

    String cookie = logon("sdmreport");
    String cumulative = page("/sdm/cumulativeTable.jsp?group=" + enc(b.getGroupPath()), cookie);
    // one run, one delivered, one open, one click-through
    assertTrue(cumulative, cumulative.replaceAll("\\s", "").contains("<td></td><td>" + name.replaceAll(" ", "") + "</td><td>1</td><td>1</td>"));
    assertTrue(cumulative, cumulative.replaceAll("\\s", "").contains("<th>\\" + name.replaceAll(" ", "") + "</th><th></th><td>1</td><td>1</td><td>1</td><td>0</td><td>0</td><td>1</td><td>1</td><td>1</td><td>1</td>"));
    String report = page("/sdm/responseReport.jsp?moniker=" + enc(b.getMoniker()) + "&event=all", cookie);
    assertTrue(report, report.contains("href=\"" + link + "\"") && report.contains("linkProgress.jsp") && report.contains("[1 Click-through]"));
  }

  @Test
  public void linkProgressListsTheClicksOfALink() throws Exception {
    BulkEmailServer s = TestServer.login("sdmlinks", "");
    TestWebApps.start();
    String link = "http://localhost/links";
    BulkEmailBroadcast b = broadcast(s, 4, link, "Sdm links " + System.nanoTime(), "SDM_LINKS", "<html><body><a href=\"" + link + "\">offer</a></body></html>", "links@localhost");
    String rtable = run(s, b).getResponseTable();
    assertEquals(302, TestWebApps.request("/bess/redir?table=" + rtable + "&_mid_=" + b.getMoniker() + "&_id_=links%40localhost&_lid_=1&link=" + enc(link), null, null).getResponseCode());
    for (int i = 0; i < 100 && responses(rtable, b.getMoniker()) < 1; i++)
      Thread.sleep(100);
    String page = page("/sdm/linkProgress.jsp?moniker=" + enc(b.getMoniker()) + "&link=" + enc(link) + "&event=all", logon("sdmlinks"));
    assertTrue(page, page.contains("<td>click</td>"));
  }

  @Test
  public void responseProgressCountsTheOpensByPart() throws Exception {
    String[] sent = EbToolTest.trackedSend("sdmprogress");
    // the open image of the HTML part
    assertEquals(200, TestWebApps.request(EbToolTest.link(sent[1], "/bess/crumblet"), null, null).getResponseCode());
    for (int i = 0; i < 100 && responses("SDMPROGRESS_TO_RESP", sent[0]) < 1; i++)
      Thread.sleep(100);
    String page = page("/sdm/responseProgress.jsp?server=" + enc(server()) + "&user=sdmprogress&password=pw&moniker=" + enc(sent[0]), null);
    // HTML, text, AOL
    assertTrue(page, page.replaceAll("\\s", "").contains("<tr><th>Opened</th><td>1(100.00%)</td><td>0(0.00%)</td><td>0(0.00%)</td>"));
  }

  @Test
  public void cumulativeTableTakesASubgroupOnceAndOnlyWithSubs() throws Exception {
    BulkEmailServer s = TestServer.login("sdmsubs", "");
    String name = "Sdm subs " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, name, "SDM_SUBS", "<html><body>subs</body></html>", "subs1@localhost", "subs2@localhost");
    BulkEmailBroadcastGroup top = s.createGroup(null, "Top of " + name);
    run(s, b);
    s.moveGroup(s.getBroadcastGroup(b.getGroupPath()), top);
    String cookie = logon("sdmsubs");
    String q = "/sdm/cumulativeTable.jsp?group=" + enc(top.getGroupPath());
    // one run, two pushed
    String subs = page(q + "&subs=true", cookie).replaceAll("\\s", "");
    assertTrue(subs, subs.contains("<td></td><td>" + name.replaceAll(" ", "") + "</td><td>1</td><td>2</td>"));
    String own = page(q + "&subs=false", cookie);
    assertTrue(own, own.contains(top.getGroupPath()) && !own.contains("<td>" + name + "</td>"));
  }

  @Test
  public void sasReportServletRunsAnAdapterJobThroughTheWorkspaceStandIn() throws Exception {
    BulkEmailServer s = TestServer.login("sdmsas", "");
    String base = TestWebApps.start();
    BulkEmailBroadcast b = broadcast(s, "Sdm sas " + System.nanoTime(), "SDM_SAS", "<html><body>sas</body></html>", "sas@localhost");
    String job = "sdmjob" + System.nanoTime();
    Files.write(new File(TestServer.home(), "reports/" + job + ".sas").toPath(), ("data _null_; put 'from " + job + "'; run;\n").getBytes("UTF-8"));
    File macros = File.createTempFile("sem", ".sas");
    String[] keys = { "WorkspaceHost", "AdapterMacrosPath", "WebAppURL" };
    String[] values = { "localhost", macros.getAbsolutePath(), base + "/sdm/" };
    try {
      for (int i = 0; i < keys.length; i++)
        System.setProperty(keys[i], values[i]);
      String q = "/sdm/SasReportServlet?server=" + enc(server()) + "&user=sdmsas&password=&moniker=" + enc(b.getMoniker());
      // the job runs on the workspace, which echoes the submitted program (with the job's code) in its log
      String out = page(q + "&job=" + job, null);
      assertTrue(out, out.contains("Job log:") && out.contains("put 'from " + job + "'") && out.contains(b.getMoniker()));
      // a job that does not exist
      out = page(q + "&job=nosuchjob", null);
      assertTrue(out, out.contains("The adapter job does not exist."));
      // without a workspace host (nor SAS) the job fails with the reason
      System.clearProperty("WorkspaceHost");
      out = page(q + "&job=" + job, null);
      assertTrue(out, out.contains("SAS job failed") && out.contains("Set SASExePath or WorkspaceHost") && !out.contains("Job log:"));
    } finally {
      for (int i = 0; i < keys.length; i++)
        System.clearProperty(keys[i]);
      macros.delete();
    }
  }
}
