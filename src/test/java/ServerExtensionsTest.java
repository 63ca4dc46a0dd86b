import static com.ralnoro.email.client.monitor.MonitorTestSupport.RUN;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.address;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.mailing;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.setProperties;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.LoginImpl;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.BulkEmailServerRedirect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import stubs.ma.MAService;

/** SEMServerExtensionN plug-ins, loaded the way ServerCore loads them at start. */
public class ServerExtensionsTest {

  private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/bulkemail";
  private static int s_maPort = 0;

  /** ServerCore's loader: each SEMServerExtensionN system property names a class whose static initServerExtension(ServerCore) gets the server. */
  private static void loadExtensions() throws Exception {
    TestServer.start();
    Field f = LoginImpl.class.getDeclaredField("m_server");
    f.setAccessible(true);
    ServerCore core = (ServerCore) f.get(null);
    for (int i = 1; System.getProperty("SEMServerExtension" + i) != null; i++) {
      Class c = ClassLoader.getSystemClassLoader().loadClass(System.getProperty("SEMServerExtension" + i));
      Method m = c.getMethod("initServerExtension", new Class[] {ServerCore.class});
      m.invoke(null, new Object[] {core});
    }
  }

  /** Starts ExampleExtension over these commands (a pass an hour) and waits up to 10 s for the file; the deadline. */
  private static long startExampleExtension(String commands, File done) throws Exception {
    Files.writeString(new File(TestServer.home(), "config/commands.properties").toPath(), commands + "CommandPeriod=3600000\n");
    System.setProperty("SEMServerExtension1", "ExampleExtension");
    loadExtensions();
    long end = System.currentTimeMillis() + 10000;
    while (!done.exists() && System.currentTimeMillis() < end)
      Thread.sleep(100);
    return end;
  }

  private static void stopThread(String name) {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals(name))
        t.interrupt();
  }

  @Test
  public void exampleExtensionRunsTheCommandsOfCommandsProperties() throws Exception {
    TestServer.start();
    File done = new File(TestServer.home(), "example-extension-ran");
    File more = new File(TestServer.home(), "example-extension-skipped");
    try {
      // Command2 missing: Command3 never runs
      long end = startExampleExtension("Command1=touch " + done.getAbsolutePath() + "\nCommand3=touch " + more.getAbsolutePath() + "\n", done);
      assertTrue("Command1 did not run", done.exists());
      // the pass is over once the worker waits for the next period
      for (Thread t : Thread.getAllStackTraces().keySet())
        while (t.getName().equals("ExampleExtension worker thread created.") && t.getState() != Thread.State.TIMED_WAITING
            && System.currentTimeMillis() < end)
          Thread.sleep(50);
      assertTrue("Command3 ran after a missing Command2", !more.exists());
    } finally {
      System.clearProperty("SEMServerExtension1");
      stopThread("ExampleExtension worker thread created.");
    }
  }

  @Test
  public void exampleExtensionGoesOnAfterACommandThatWritesMuchOutput() throws Exception {
    TestServer.start();
    File done = new File(TestServer.home(), "example-extension-after-output");
    done.delete();
    try {
      // Command1 writes more than a pipe holds; Command2 runs once Command1 has ended
      startExampleExtension("Command1=head -c 1000000 /dev/zero\nCommand2=touch " + done.getAbsolutePath() + "\n", done);
      assertTrue("the worker hangs on Command1's output", done.exists());
    } finally {
      System.clearProperty("SEMServerExtension1");
      stopThread("ExampleExtension worker thread created.");
    }
  }

  @Test
  public void maxMindExtensionLocatesTheAddressesOfAResponseTableOnMariaDb() throws Exception {
    File dat = File.createTempFile("GeoCity", ".dat");
    try (FileOutputStream out = new FileOutputStream(dat)) {
      out.write(cityDatabase());
    }
    BulkEmailServer server = TestServer.login("extensions", "");
    String table = "MMEXT_RESP_" + RUN;
    // a tracking tier whose responses go to MariaDB: an execution records it as the response provider
    Server jetty = new Server(new InetSocketAddress("localhost", 0));
    ServletContextHandler tracking = new ServletContextHandler();
    tracking.setContextPath("/mm");
    ServletHolder redir = tracking.addServlet(BulkEmailServerRedirect.class, "/redir");
    redir.setInitParameter("driver", "org.mariadb.jdbc.Driver");
    redir.setInitParameter("uri", MARIADB);
    redir.setInitParameter("user", "bulkemail");
    redir.setInitParameter("password", "bulkemail");
    jetty.setHandler(tracking);
    jetty.start();
    BulkEmailServerConfig config = server.getConfigObject(true);
    String tracker = config.getTrackerHREF();
    config.setTrackerHREF("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/mm/redir");
    server.setConfigObject(config);
    String moniker;
    try {
      moniker = executed(server, 4, "MMExt", table);
    } finally {
      config.setTrackerHREF(tracker);
      server.setConfigObject(config);
      jetty.stop();
    }
    try (Connection c = DriverManager.getConnection(MARIADB, "bulkemail", "bulkemail")) {
      c.createStatement().execute("CREATE TABLE " + table + " (REMOTEIPADDRESS VARCHAR(40), MM_CITY VARCHAR(255), BROADCAST VARCHAR(64))");
      PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (REMOTEIPADDRESS, BROADCAST) VALUES (?, ?)");
      // two addresses the city database holds, one it does not
      for (String ip : new String[] {"10.1.2.3", "10.9.8.7", "200.1.2.3"}) {
        ps.setString(1, ip);
        ps.setString(2, moniker);
        ps.executeUpdate();
      }
    }
    System.setProperty("MaxMindDatFile", dat.getAbsolutePath());
    System.setProperty("SEMServerExtension1", "MaxMindExtension");
    try {
      loadExtensions();
      // the first pass starts 20 seconds after the extension when the server keeps a log
      long end = System.currentTimeMillis() + 60000;
      List<String> rows = located(table);
      while (!rows.contains("10.9.8.7 Testville US 10001 40.5 -73.25") && System.currentTimeMillis() < end) {
        Thread.sleep(500);
        rows = located(table);
      }
      assertEquals("[10.1.2.3 Testville US 10001 40.5 -73.25, 10.9.8.7 Testville US 10001 40.5 -73.25, 200.1.2.3 null null null null null]",
          rows.toString());
    } finally {
      System.clearProperty("SEMServerExtension1");
      if (MaxMindExtension.m_extension != null)
        MaxMindExtension.m_extension.interrupt();
    }
  }

  /** The response table's addresses with their MM_ columns, once the pass has added them. */
  private static List<String> located(String table) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Connection c = DriverManager.getConnection(MARIADB, "bulkemail", "bulkemail");
         Statement s = c.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT REMOTEIPADDRESS, MM_CITY, MM_COUNTRY, MM_ZIP, MM_LAT, MM_LONG FROM " + table + " ORDER BY 1");
      while (rs.next())
        rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6));
    } catch (java.sql.SQLException e) {
      // the pass has not added the MM_ columns yet
    }
    return rows;
  }

  /** A broadcast of the type in a group of its own, mailing one row of an H2 table, executed to completion; returns its moniker. */
  private static String executed(BulkEmailServer server, int type, String name, String responseTable) throws Exception {
    String to = name.toUpperCase() + "_TO";
    table(to, address(name.toLowerCase()));
    BulkEmailBroadcast b = mailing(server.newEmailBroadcast(type), name + " " + RUN, to);
    if (responseTable != null)
      ((BulkEmailDynamicBroadcast) b).setResponseTable(responseTable);
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("Hello".getBytes("UTF-8")), "UTF-8"));
    String moniker = server.createEmailBroadcast(server.createGroup(null, name + " " + RUN), b);
    server.executeEmailBroadcast(server.getBroadcast(moniker));
    for (int i = 0; i < 200; i++) {
      Vector v = server.getHistoryRecords(moniker);
      if (!v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus()))
        break;
      Thread.sleep(100);
    }
    return moniker;
  }

  /** One marketing-automation stand-in a JVM: the server keeps the model service URL it first got. */
  private static synchronized int maService() throws Exception {
    if (s_maPort == 0) {
      s_maPort = TestServer.freePort();
      new MAService().start(s_maPort);
    }
    return s_maPort;
  }

  /** setServerProperties resets the MA caches, releasing the cached session, on a thread of its own; waits for it to end. */
  private static void maResetDone() throws Exception {
    poll(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("MAUtils$ResetThread")), "the MA caches reset");
  }

  private static String finalStatus(BulkEmailServer server, String ticket) throws Exception {
    String status = server.getCITicketStatus(ticket, false);
    for (int i = 0; i < 100 && (status.equals("status.pending") || status.equals("status.executing")); i++) {
      Thread.sleep(100);
      status = server.getCITicketStatus(ticket, false);
    }
    return status;
  }

  private static String xmlFile(String text) throws Exception {
    File f = File.createTempFile("ciupdate", ".xml");
    Files.writeString(f.toPath(), text);
    return f.toURI().toString();
  }

  @Test
  public void commonModelUpdatesArePostedToTheMarketingAutomationService() throws Exception {
    BulkEmailServer server = TestServer.login("extensions", "");
    int port = maService();
    Properties saved = setProperties(server, "MAWebAppURL", "http://localhost:" + port + "/ma", "MAUserid", "ma", "MAPassword", "secret");
    maResetDone();
    try {
      assertEquals(new Vector(), server.getMABusinessContexts());
      String map = xmlFile("<map/>");
      String ticket = server.postCIContactData(xmlFile("<rows/>"), map);
      assertEquals("status.completed", finalStatus(server, ticket));
      String failed = server.postCIResponseData(new File(TestServer.home(), "no-such-data.xml").toURI().toString(), map);
      assertEquals("status.failed", finalStatus(server, failed));
      // a disposed ticket is unknown to the service
      server.getCITicketStatus(ticket, true);
      assertEquals("status.bogus", server.getCITicketStatus(ticket, false));
    } finally {
      server.setServerProperties(saved);
    }
  }

  @Test
  public void ciExtensionRetiresTheCompletedTicketOfAnExportedBroadcast() throws Exception {
    BulkEmailServer server = TestServer.login("extensions", "");
    int port = maService();
    Properties saved = setProperties(server, "MAWebAppURL", "http://localhost:" + port + "/ma", "CIModelRefreshInterval", "1");
    maResetDone();
    try {
      String ticket = server.postCIContactData(xmlFile("<rows/>"), xmlFile("<map/>"));
      assertEquals("status.completed", finalStatus(server, ticket));

      // an executed broadcast marked for export, holding that ticket from its last pass
      String moniker = executed(server, 5, "CIExt", null);
      BulkEmailBroadcast b = server.getBroadcast(moniker);
      b.setProperty("MAExport", "CIExt");
      b.setProperty("CIContactHistoryTicket", ticket);
      server.updateBroadcast(b);

      System.setProperty("SEMServerExtension1", "CIExtension");
      loadExtensions();
      long end = System.currentTimeMillis() + 10000;
      while (server.getBroadcast(moniker).getProperty("CIContactHistoryTicket", null) != null && System.currentTimeMillis() < end)
        Thread.sleep(100);
      assertNull(server.getBroadcast(moniker).getProperty("CIContactHistoryTicket", null));
      assertEquals("status.bogus", server.getCITicketStatus(ticket, false)); // disposed at the service
    } finally {
      System.clearProperty("SEMServerExtension1");
      stopThread("CI Model Extension");
      server.setServerProperties(saved);
    }
  }

  /**
   * The smallest GeoIP legacy city database (revision 1): one tree node whose left branch (first
   * address bit 0) leads to one US record and whose right branch is "not found" (the segment
   * count), then the record area (offset 0 unused), then the structure info (FF FF FF, type 2,
   * segment count 1).
   */
  private static byte[] cityDatabase() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int segments = 1;
    write3(b, segments + 1); // left: record at offset 1 of the record area
    write3(b, segments);     // right: not found
    b.write(0);
    int start = b.size();
    b.write(225); // "US" in LookupService's country table
    b.write("NY\u0000Testville\u000010001\u0000".getBytes(StandardCharsets.ISO_8859_1)); // region, city, postal code
    write3(b, (int) Math.round((40.5 + 180) * 10000));
    write3(b, (int) Math.round((-73.25 + 180) * 10000));
    write3(b, 501 * 1000 + 212);
    while (b.size() < start + 64)
      b.write(0);
    b.write(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, 2});
    write3(b, segments);
    return b.toByteArray();
  }

  private static void write3(ByteArrayOutputStream b, int v) {
    b.write(v & 0xff);
    b.write((v >> 8) & 0xff);
    b.write((v >> 16) & 0xff);
  }
}
