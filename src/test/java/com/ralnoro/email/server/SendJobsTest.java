package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.monitor.MonitorTestSupport;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLogin;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.send.JavaMailServer;
import com.ralnoro.email.send.SpoolManager;
import com.ralnoro.email.send.SpoolThread;
import com.ralnoro.email.servlets.OptOut;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/** Preview and execute: the mail a broadcast sends arrives in the mail server (GreenMail on localhost). */
public class SendJobsTest {

  static final String URI = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  /** Makes the addresses of one test run unique: the mail server keeps its mailboxes between runs. */
  static final String RUN = MonitorTestSupport.RUN;

  static String address(String name) {
    return MonitorTestSupport.address(name);
  }

  /** A recipient table with an EMAIL and a NAME column. */
  static void table(String name, String... addresses) throws Exception {
    MonitorTestSupport.table(name, addresses);
  }

  /** The messages in a GreenMail mailbox, read over POP3 (user and password are the address). */
  static List<Message> mailbox(String address, int atLeast) throws Exception {
    return MonitorTestSupport.mailbox(address, atLeast);
  }

  /** The text of a message and its parts. */
  static String content(Part m) throws Exception {
    Object c = m.getContent();
    if (c instanceof Multipart) {
      StringBuilder b = new StringBuilder();
      Multipart mp = (Multipart) c;
      for (int i = 0; i < mp.getCount(); i++)
        b.append(content(mp.getBodyPart(i)));
      return b.toString();
    }
    return String.valueOf(c);
  }

  static BulkEmailBroadcast broadcast(BulkEmailServer server, int type, String table) throws Exception {
    BulkEmailBroadcast b = server.newEmailBroadcast(type);
    b.setName(table);
    b.setSubject("Hello from " + table);
    b.setFrom("sender@localhost");
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", URI, "sa", ""));
    b.setTable(table);
    b.setAddrVar("EMAIL");
    return b;
  }

  /** A broadcast of the type sending the html to a new table of the addresses, created on the server; its moniker. */
  private static String create(BulkEmailServer server, int type, String table, String html, String... addresses) throws Exception {
    table(table, addresses);
    BulkEmailBroadcast b = broadcast(server, type, table);
    b.setHtmlStream(BroadcastJobsTest.stream(html));
    return server.createEmailBroadcast(null, b);
  }

  @Test
  public void previewArrivesAtThePreviewAddress() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    String moniker = create(server, 5, "SEND_PREVIEW", "<html><body>Preview body</body></html>", address("preview-one"), address("preview-two"));
    server.previewEmailBroadcast(moniker, address("previewer"));
    List<Message> mail = mailbox(address("previewer"), 1);
    assertEquals(1, mail.size()); // a static broadcast previews one copy
    assertTrue(mail.get(0).getSubject(), mail.get(0).getSubject().contains("Hello from SEND_PREVIEW"));
    assertTrue(content(mail.get(0)).contains("Preview body"));
    assertEquals(0, mailbox(address("preview-one"), 0).size());
  }

  @Test
  public void dynamicPreviewMergesTheSampleRowsForThePreviewAddress() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    String moniker = create(server, 4, "SEND_DYNPREVIEW", "<html><body>Hi <xsl:value-of select='NAME'/></body></html>", address("dp-one"), address("dp-two"));
    server.previewEmailBroadcast(moniker, address("dyn-previewer"));
    List<Message> mail = mailbox(address("dyn-previewer"), 2);
    assertEquals(2, mail.size()); // one a sample row, both to the preview address
    String bodies = content(mail.get(0)) + content(mail.get(1));
    assertTrue(bodies, bodies.contains("Hi dp-one-" + RUN) && bodies.contains("Hi dp-two-" + RUN));
    assertEquals(0, mailbox(address("dp-one"), 0).size());
  }

  @Test(timeout = 20000)
  public void aRegulatedThreadManagerWithNoLimitStartsItsThreads() throws Exception {
    ThreadManager m = new ThreadManager(0, true); // a context max of 0 means no limit
    m.startThread(new Thread());
    m.join();
  }

  @Test
  public void aSpoolThreadOutlivesAMailServerThatIsDown() throws Exception {
    TestServer.start();
    Properties p = new Properties();
    p.setProperty("sem.provider", "com.ralnoro.email.send.SpoolTransportProxy");
    p.setProperty("mail.smtp.host", "localhost");
    p.setProperty("mail.smtp.port", Integer.toString(TestServer.freePort())); // nothing answers there
    Vector servers = new Vector(List.of(new JavaMailServer(p, null, null)));
    SpoolThread t = new SpoolThread(new SpoolManager(), (BulkEmailServerConfig) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {BulkEmailServerConfig.class}, (o, m, a) -> servers));
    t.setDaemon(true);
    t.start();
    t.join(1000);
    assertTrue(t.isAlive()); // it reconnects later instead of ending
  }

  static String readStream(BulkEmailServerRemoteStream s) throws Exception {
    return BroadcastJobsTest.read(new BulkEmailServerStreamAdapter(s));
  }

  @Test
  public void staticExecutionSendsOneMailARecipientAndAuditsIt() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    BulkEmailServerConfig config = server.getConfigObject();
    int audit = config.getAuditLevel();
    config.setAuditLevel(9);
    server.setConfigObject(config);
    try {
      String moniker = create(server, 5, "SEND_STATIC", "<html><body>Static body</body></html>", address("static-one"), address("static-two"), address("static-three"));
      server.executeEmailBroadcast(moniker);
      for (String who : new String[] { "static-one", "static-two", "static-three" }) {
        List<Message> mail = mailbox(address(who), 1);
        assertEquals(who, 1, mail.size());
        assertTrue(content(mail.get(0)).contains("Static body"));
      }
      String log = readStream(server.getBroadcastAuditStream(moniker));
      for (String who : new String[] { "static-one", "static-two", "static-three" })
        assertTrue(log, log.contains(",sent," + address(who) + ","));
      assertTrue(readStream(server.getBroadcastLogStream(moniker)).contains("Finished execution of SEND_STATIC"));
    } finally {
      config = server.getConfigObject();
      config.setAuditLevel(audit);
      server.setConfigObject(config);
    }
  }

  @Test
  public void dynamicExecutionSendsTrackedMailFromItsXslTemplate() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    table("SEND_DYNAMIC", address("dyn-one"), address("dyn-two"));
    BulkEmailBroadcast b = broadcast(server, 4, "SEND_DYNAMIC");
    b.setHtmlStream(BroadcastJobsTest.stream("<html><body>Dynamic body</body></html>"));
    Vector links = new Vector();
    links.add("http://example.com/offer");
    b.setTrackedHtmlLinks(links);
    b.setTrackedVariables(new Vector()); // as the new-broadcast wizard sets them
    String moniker = server.createEmailBroadcast(null, b);
    // the content editor's save: the server makes the links trackable and adds the open-tracking image
    assertTrue(server.saveEditorContent("<html><body>Dear <xsl:value-of select='NAME'/>, see "
        + "<a href=\"http://example.com/offer\">the offer</a></body></html>", "Dynamic text", "null", moniker, ""));
    server.executeEmailBroadcast(moniker);
    for (String who : new String[] { "dyn-one", "dyn-two" }) {
      List<Message> mail = mailbox(address(who), 1);
      assertEquals(who, 1, mail.size());
      String body = content(mail.get(0));
      assertTrue(body, body.contains("Dear " + address(who).substring(0, address(who).indexOf('@')) + ","));
      assertTrue(body, body.contains("href=\"http://localhost:8080/tracking/redir?link=http%253A%252F%252Fexample.com%252Foffer&"));
      assertTrue(body, body.contains("_mid_=" + moniker));
      assertTrue(body, body.contains("<img src=\"http://localhost:8080/tracking/crumblet?"));
      assertTrue(body, body.contains("Dynamic text"));
    }
  }

  @Test
  public void editorSavesAnIfConstructWithAPlus() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    table("SEND_ALTSYNTAX", address("alt-one"));
    BulkEmailBroadcast b = broadcast(server, 4, "SEND_ALTSYNTAX");
    b.setHtmlStream(BroadcastJobsTest.stream("<html><body>Old body</body></html>"));
    b.setTrackedVariables(new Vector()); // as the new-broadcast wizard sets them
    String moniker = server.createEmailBroadcast(null, b);
    // the alternate syntax {{#if(...)}} compiles to an xsl:if whatever characters its test holds
    assertTrue(server.saveEditorContent("<html><body>{{#if(AGE+1 > 18)}}Offer{{#endif}}</body></html>", "Text", "null", moniker, ""));
  }

  @Test
  public void dynamicExecutionOnAMasterIsRenderedOnItsGridNode() throws Exception {
    File nodeLog = File.createTempFile("gridnode", ".log");
    File masterLog = File.createTempFile("gridmaster", ".log");
    int nodePort = TestServer.freePort();
    int masterPort = TestServer.freePort();
    // each a server of its own in a child JVM: a grid node (mode 2) and its master
    Process node = TestServer.child(nodePort, nodeLog, "-gridnode");
    Process master = TestServer.child(masterPort, masterLog);
    try {
      BulkEmailServer server = ((BulkEmailServerLogin) Naming.lookup("//localhost:" + masterPort + "/BulkEmailServerLogin"))
          .getServerInterface("grid", "", "localhost", "grid");
      MonitorTestSupport.setProperties(server, "NoLocalHostCheck", "true"); // the node is on this machine
      BulkEmailServerConfig config = server.getConfigObject();
      Vector contexts = new Vector();
      contexts.add(new ContextHostImpl("localhost:" + nodePort, null, null));
      config.setExecutionContexts(contexts);
      server.setConfigObject(config);
      String moniker = create(server, 4, "SEND_GRID", "<html><body>Grid <xsl:value-of select='NAME'/></body></html>", address("grid-one"), address("grid-two"));
      server.executeEmailBroadcast(moniker);
      for (String who : new String[] { "grid-one", "grid-two" }) {
        List<Message> mail = mailbox(address(who), 1);
        assertEquals(who, 1, mail.size());
        assertTrue(content(mail.get(0)), content(mail.get(0)).contains("Grid " + who + "-" + RUN));
      }
      // the sender prints a line a mail: both were rendered and sent in the node's JVM, none in the master's
      assertEquals(3, new String(Files.readAllBytes(nodeLog.toPath())).split("SEND DEBUG: Sent marking", -1).length);
      assertFalse(new String(Files.readAllBytes(masterLog.toPath())).contains("SEND DEBUG: Sent marking"));
    } finally {
      master.destroyForcibly();
      node.destroyForcibly();
      masterLog.delete();
      nodeLog.delete();
    }
  }

  /** The number of messages in a mailbox, once it holds at least atLeast or the wait ends. */
  static int count(String address, int atLeast, long waitMillis) throws Exception {
    long end = System.currentTimeMillis() + waitMillis;
    while (true) {
      int n = 0;
      Store store = Session.getInstance(new Properties()).getStore("pop3");
      try {
        store.connect("localhost", 3110, address, address);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        n = inbox.getMessageCount();
        inbox.close(false);
        store.close();
      } catch (AuthenticationFailedException e) {
        // no mail yet
      }
      if (n >= atLeast || System.currentTimeMillis() > end)
        return n;
      Thread.sleep(100);
    }
  }

  private static BulkEmailJob currentJob(BulkEmailServer server, String moniker) throws Exception {
    Vector jobs = server.getServerStatus().getCurrentJobs();
    for (int i = 0; i < jobs.size(); i++) {
      BulkEmailJob j = (BulkEmailJob) jobs.get(i);
      if (j.getBroadcast().getMoniker().equals(moniker))
        return j;
    }
    return null;
  }

  @Test
  public void cancelStopsARunningJob() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    String to = address("cancel");
    String[] rows = new String[400];
    Arrays.fill(rows, to);
    String moniker = create(server, 5, "SEND_CANCEL", "<html><body>Cancelled body</body></html>", rows);
    server.executeEmailBroadcast(moniker);
    BulkEmailJob job = null;
    for (long end = System.currentTimeMillis() + 20000; job == null && System.currentTimeMillis() < end; Thread.sleep(20))
      job = currentJob(server, moniker);
    assertTrue("the job never ran", job != null);
    count(to, 1, 20000); // sending has begun
    assertEquals(0, server.cancelEmailBroadcast(job));
    for (long end = System.currentTimeMillis() + 20000; currentJob(server, moniker) != null && System.currentTimeMillis() < end;)
      Thread.sleep(50);
    assertNull(currentJob(server, moniker));
    int sent = count(to, 400, 1000);
    assertTrue("sent " + sent, sent > 0 && sent < 400);
  }

  @Test
  public void optOutFilterDropsAnOptedOutAddress() throws Exception {
    BulkEmailServer server = TestServer.login("sender", "");
    Properties oc = new Properties();
    try (FileInputStream in = new FileInputStream(new File(TestServer.home(), "config/optoutconnection.properties"))) {
      oc.load(in);
    }
    String optTable = oc.getProperty("OptoutTable");
    try (Connection c = DriverManager.getConnection(URI, "sa", "")) {
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS " + optTable + " (ADDRESS VARCHAR(200))");
      PreparedStatement p = c.prepareStatement("INSERT INTO " + optTable + " (ADDRESS) VALUES (?)");
      p.setString(1, address("opted-out").toUpperCase());
      p.executeUpdate();
    }
    // the tracking tier's opt-out servlet, configured from optoutconnection.properties as the servlet wizard does
    Server jetty = new Server(0);
    ServletContextHandler ctx = new ServletContextHandler();
    ctx.setContextPath("/tracking");
    ServletHolder h = new ServletHolder(new OptOut());
    h.setInitParameter("optout_driver", oc.getProperty("OptoutDriver"));
    h.setInitParameter("optout_uri", oc.getProperty("OptoutUri"));
    h.setInitParameter("optout_user", oc.getProperty("OptoutUser"));
    h.setInitParameter("optout_password", oc.getProperty("OptoutPassword"));
    h.setInitParameter("optout_table", optTable);
    ctx.addServlet(h, "/optout");
    jetty.setHandler(ctx);
    jetty.start();
    BulkEmailServerConfig config = server.getConfigObject();
    String tracker = config.getTrackerHREF();
    int audit = config.getAuditLevel();
    config.setTrackerHREF("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/tracking/redir");
    config.setOptOutApplication(true);
    config.setAuditLevel(9);
    server.setConfigObject(config);
    try {
      String moniker = create(server, 5, "SEND_OPTOUT", "<html><body>Opt-out body</body></html>", address("opted-out"), address("opted-in"));
      server.executeEmailBroadcast(moniker);
      assertEquals(1, mailbox(address("opted-in"), 1).size());
      String log = "";
      for (long end = System.currentTimeMillis() + 10000; !log.contains("Finished") && System.currentTimeMillis() < end; Thread.sleep(100))
        log = readStream(server.getBroadcastLogStream(moniker));
      assertEquals(0, count(address("opted-out"), 0, 0));
      String auditLog = readStream(server.getBroadcastAuditStream(moniker));
      assertTrue(auditLog, auditLog.contains("optout," + address("opted-out")));
      assertTrue(auditLog, auditLog.contains("sent," + address("opted-in")));
    } finally {
      config = server.getConfigObject();
      config.setTrackerHREF(tracker);
      config.setOptOutApplication(false);
      config.setAuditLevel(audit);
      server.setConfigObject(config);
      jetty.stop();
    }
  }
}
