import static com.ralnoro.email.client.monitor.MonitorTestSupport.setProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.LoginImpl;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import stubs.ma.MAService;

/** SEMServerExtensionN plug-ins, loaded the way ServerCore loads them at start. */
public class ServerExtensionsTest {

  private static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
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
    // Command2 missing: Command3 never runs
    Files.writeString(new File(TestServer.home(), "config/commands.properties").toPath(),
        "Command1=touch " + done.getAbsolutePath() + "\nCommand3=touch " + more.getAbsolutePath() + "\nCommandPeriod=3600000\n");
    System.setProperty("SEMServerExtension1", "ExampleExtension");
    try {
      loadExtensions();
      long end = System.currentTimeMillis() + 10000;
      while (!done.exists() && System.currentTimeMillis() < end)
        Thread.sleep(100);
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
  public void maxMindExtensionLocatesAddressesAndAddsTheMmColumns() throws Exception {
    File dat = File.createTempFile("GeoCity", ".dat");
    try (FileOutputStream out = new FileOutputStream(dat)) {
      out.write(cityDatabase());
    }
    System.setProperty("MaxMindDatFile", dat.getAbsolutePath());
    System.setProperty("SEMServerExtension1", "MaxMindExtension");
    try {
      loadExtensions();
      MaxMindExtension ext = MaxMindExtension.m_extension;
      MaxMindLocation loc = ext.getLocation("10.1.2.3");
      assertEquals("Testville", loc.getCity());
      assertEquals("US", loc.getCountry());
      assertEquals("10001", loc.getZipCode());
      assertEquals(40.5f, loc.getLatitude(), 0.001f);
      assertEquals(-73.25f, loc.getLongitude(), 0.001f);
      assertEquals("501", loc.getDmaCode());
      assertEquals("212", loc.getAreaCode());
      // an address the database does not hold: nothing is set
      assertNull(ext.getLocation("200.1.2.3").getCity());

      try (Connection c = DriverManager.getConnection(H2, "sa", "");
           Statement s = c.createStatement()) {
        s.execute("DROP TABLE IF EXISTS MMEXT_RESP");
        s.execute("CREATE TABLE MMEXT_RESP (REMOTEIPADDRESS VARCHAR(40), MM_CITY VARCHAR(255), BROADCAST VARCHAR(64))");
        ext.verifyTable(c, "MMEXT_RESP");
        ResultSet rs = s.executeQuery("SELECT * FROM MMEXT_RESP WHERE 1=2");
        assertEquals(9, rs.getMetaData().getColumnCount());
        ext.verifyTable(c, "MMEXT_RESP");
        assertEquals(9, s.executeQuery("SELECT * FROM MMEXT_RESP WHERE 1=2").getMetaData().getColumnCount());
      }
    } finally {
      System.clearProperty("SEMServerExtension1");
      if (MaxMindExtension.m_extension != null)
        MaxMindExtension.m_extension.interrupt();
    }
  }

  /** One marketing-automation stand-in a JVM: the server keeps the model service URL it first got. */
  private static synchronized int maService() throws Exception {
    if (s_maPort == 0) {
      s_maPort = TestServer.freePort();
      new MAService().start(s_maPort);
    }
    return s_maPort;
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
    try {
      String ticket = server.postCIContactData(xmlFile("<rows/>"), xmlFile("<map/>"));
      assertEquals("status.completed", finalStatus(server, ticket));

      // an executed broadcast marked for export, holding that ticket from its last pass
      try (Connection c = DriverManager.getConnection(H2, "sa", "");
           Statement s = c.createStatement()) {
        s.execute("DROP TABLE IF EXISTS CIEXT_TO");
        s.execute("CREATE TABLE CIEXT_TO (EMAIL VARCHAR(80))");
        s.execute("INSERT INTO CIEXT_TO VALUES ('ciext-" + RUN + "@localhost')");
      }
      BulkEmailBroadcast b = server.newEmailBroadcast(5);
      b.setName("CIExt " + RUN);
      b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
      b.setTable("CIEXT_TO");
      b.setAddrVar("EMAIL");
      b.setSubject("CIExt");
      b.setFrom("bulkemail@localhost");
      b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("Hello".getBytes("UTF-8")), "UTF-8"));
      String moniker = server.createEmailBroadcast(server.createGroup(null, "CIExt " + RUN), b);
      server.executeEmailBroadcast(server.getBroadcast(moniker));
      for (int i = 0; i < 200; i++) {
        Vector v = server.getHistoryRecords(moniker);
        if (!v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus()))
          break;
        Thread.sleep(100);
      }
      b = server.getBroadcast(moniker);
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
