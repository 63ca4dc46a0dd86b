package com.ralnoro.email.webapps;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.mailing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The sdm pages that the desktop programs and the server reach, by the URLs they build (getGroupReportURL, getResourceTestUrl, getWebTestUrl, WebAppURL). */
public class SdmPagesTest {

  static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  /** A group holding a tracked broadcast (type 4) that mails the rows (EMAIL, NAME) of a new H2 table. */
  static BulkEmailBroadcast broadcast(BulkEmailServer s, String name, String table, String html, String... names) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      c.createStatement().execute("CREATE TABLE " + table + " (EMAIL VARCHAR(80), NAME VARCHAR(40))");
      for (String n : names)
        c.createStatement().execute("INSERT INTO " + table + " VALUES ('" + n + "@localhost', '" + n + "')");
    }
    BulkEmailBroadcast b = s.newEmailBroadcast(4);
    b.addTrackedLink("http://localhost/offer");
    ((BulkEmailDynamicBroadcast) b).setResponseTable(table + "_RESP");
    mailing(b, name, table);
    b.setHtmlStream(stream(html));
    return s.getBroadcast(s.createEmailBroadcast(s.createGroup(null, name), b));
  }

  static BulkEmailServerRemoteStreamImpl stream(String s) throws Exception {
    return new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
  }

  static String page(String url) throws Exception {
    HttpURLConnection c = TestWebApps.request(url.substring(url.indexOf("/sdm/")), null, null);
    String body = TestWebApps.body(c);
    assertEquals(body, 200, c.getResponseCode());
    return body;
  }

  /** The page's link (href) that contains the text, unescaped, as a URL under /sdm/. */
  static String link(String page, String text) {
    Matcher m = Pattern.compile("(?:href|src)=\"([^\"]*" + Pattern.quote(text) + "[^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    return "/sdm/" + m.group(1).replace("&amp;", "&");
  }

  @Test
  public void oobreportsListsTheAdapterJobsOfABroadcastAndAGroupAndRunsThem() throws Exception {
    BulkEmailServer s = TestServer.login("sdmoob", "");
    String base = TestWebApps.start();
    String name = "Sdm oob " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, name, "SDM_OOB", "<html><body>oob</body></html>", "oob");
    BulkEmailBroadcastGroup group = s.getBroadcastGroup("\\" + name);
    String job = "sdmoob" + System.nanoTime();
    File bjob = new File(TestServer.home(), "reports/" + job + ".sas");
    File gjob = new File(TestServer.home(), "reports/group/" + job + "g.sas");
    gjob.getParentFile().mkdirs();
    Files.write(bjob.toPath(), ("data _null_; put 'from " + job + "'; run;\n").getBytes("UTF-8"));
    Files.write(gjob.toPath(), ("data _null_; put 'group " + job + "'; run;\n").getBytes("UTF-8"));
    File macros = File.createTempFile("sem", ".sas");
    String[] keys = { "WorkspaceHost", "AdapterMacrosPath", "WebAppURL" };
    String[] values = { "localhost", macros.getAbsolutePath(), base + "/sdm/" };
    try {
      for (int i = 0; i < keys.length; i++)
        System.setProperty(keys[i], values[i]);
      // the monitor's adapter reports of a broadcast (BroadcastPopup.showSASReportWindow)
      String url = s.getGroupReportURL(base + "/sdm/oobreports.jsp?moniker=" + b.getMoniker()
          + "&server={0}&user={1}&password={2}&internal=true&lcl=en_US", null);
      String out = page(url);
      assertTrue(out, out.contains("<h2>" + name + "</h2>") && out.contains(">" + job + "</a>") && !out.contains(job + "g"));
      out = page(link(out, "job=" + job));
      assertTrue(out, out.contains("Job log:") && out.contains("put 'from " + job + "'") && out.contains(b.getMoniker()));

      // the monitor's group report (BroadcastExplorerView.processGroupReport)
      url = s.getGroupReportURL(base + "/sdm/oobreports.jsp?group={3}&gmoniker={4}"
          + "&server={0}&user={1}&password={2}&internal=true&lcl=en_US", group);
      out = page(url);
      assertTrue(out, out.contains("<h2>\\" + name + "</h2>") && out.contains(">" + job + "g</a>") && !out.contains(">" + job + "</a>"));
      out = page(link(out, "job=" + job + "g"));
      assertTrue(out, out.contains("put 'group " + job + "'") && out.contains("sem_group_moniker=%nrstr(" + group.getMoniker() + ")")
          && out.contains("sem_group=%nrstr(\\" + name + ")"));
    } finally {
      for (int i = 0; i < keys.length; i++)
        System.clearProperty(keys[i]);
      macros.delete();
      bjob.delete();
      gjob.delete();
    }
  }

  @Test
  public void splitcviewShowsTheContentOfEachRecipientWithItsClicks() throws Exception {
    BulkEmailServer s = TestServer.login("sdmsplit", "");
    String base = TestWebApps.start();
    String name = "Sdm split " + System.nanoTime();
    BulkEmailBroadcast b = broadcast(s, name, "SDM_SPLIT", "<html><body>Dear {{NAME}}, <a href=\"http://localhost/offer\">offer</a></body></html>", "alice", "bob");
    // the monitor's custom visual report (BroadcastPopup.handleCustVisualReport)
    String url = s.getGroupReportURL(base + "/sdm/splitcview.jsp?moniker=" + b.getMoniker()
        + "&event=all&part=html&server={0}&user={1}&session={2}&lcl=en_US", null);
    String out = page(url);
    assertTrue(out, out.contains("<h2>" + name + "</h2>") && out.contains("<td>alice</td>") && !out.contains("bob"));
    String report = page(link(out, "pane=report"));
    assertTrue(report, report.contains("Dear alice") && report.contains("[0 Click-throughs]"));
    // the next recipient
    out = page(link(out, "row=1"));
    assertTrue(out, out.contains("<td>bob</td>") && out.contains(">Previous</a>") && !out.contains(">Next</a>"));
    assertTrue(page(link(out, "pane=report")).contains("Dear bob"));
  }

  @Test
  public void resSendsAResourceThatIsNotWebEnabled() throws Exception {
    BulkEmailServer s = TestServer.login("sdmres", "");
    TestWebApps.start();
    ResourceGroup g = s.createResourceGroup(null, "sdmres" + System.nanoTime());
    RemoteFile rf = s.createResourceFile(g, "note.txt", stream("resource text"));
    // the desktop's preview and import (ImageTab, GroupNode, BroadcastPopup.doResourceImport)
    assertEquals("resource text", page(rf.getResourceTestUrl(s)));
  }

  @Test
  public void editResourceLocksShowsAndSavesTheText() throws Exception {
    BulkEmailServer s = TestServer.login("sdmedit", "");
    String base = TestWebApps.start();
    ResourceGroup g = s.createResourceGroup(null, "sdm edit " + System.nanoTime());
    RemoteFile rf = s.createResourceFile(g, "page.html", stream("<p>old & text</p>"));
    // the resource console's edit (GroupNode, SDMResources)
    String p = URLEncoder.encode(rf.getResourcePath(), "UTF-8");
    String url = s.getGroupReportURL(base + "/sdm/editResource.jsp?resource=" + URLEncoder.encode(p, "UTF-8")
        + "&internal=true&server={0}&user={1}&password={2}&internal=true&lcl=en_US", null);
    String out = page(url);
    assertTrue(out, out.contains("&lt;p&gt;old &amp; text&lt;/p&gt;</textarea>"));
    assertTrue(s.getResourceFile(rf.getResourcePath()).getProperties().getProperty("EditLockUser").startsWith("sdmedit@"));
    // Save posts the form's fields with the changed text
    StringBuilder body = new StringBuilder("action=save&content=" + URLEncoder.encode("new text", "UTF-8"));
    Matcher m = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(out);
    while (m.find())
      body.append("&" + m.group(1) + "=" + URLEncoder.encode(m.group(2).replace("&amp;", "&"), "UTF-8"));
    HttpURLConnection c = TestWebApps.request("/sdm/editResource.jsp", body.toString(), null);
    assertTrue(TestWebApps.body(c).contains("Saved."));
    rf = s.getResourceFile(rf.getResourcePath());
    assertEquals("new text", BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(s.getServerStream(rf.getUrl())), "UTF-8"));
    assertNull(rf.getProperties().getProperty("EditLockUser"));
  }

  @Test
  public void pubShowsTheWebVersionOfABroadcastThatIsNotWebEnabled() throws Exception {
    BulkEmailServer s = TestServer.login("sdmpub", "");
    TestWebApps.start();
    BulkEmailBroadcast b = broadcast(s, "Sdm pub " + System.nanoTime(), "SDM_PUB", "<html><body>web <b>version</b></body></html>", "pub");
    String out = page(b.getWebTestUrl(s, 1));
    assertTrue(out, out.contains("web <b>version</b>"));
  }

  @Test
  public void cleanupDeletesTheStaleTemporaryFilesOfTheWebApp() throws Exception {
    BulkEmailServer s = TestServer.login("sdmclean", "");
    TestWebApps.start();
    File f = File.createTempFile("bes_pub_sdm", ".txt");
    f.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L);
    // as CleanupThread posts it
    assertEquals("OK", page(s.getServerProperties().getProperty("WebAppURL") + "cleanup.jsp").trim());
    for (int i = 0; i < 100 && f.exists(); i++)
      Thread.sleep(50);
    assertFalse(f.exists());
  }
}
