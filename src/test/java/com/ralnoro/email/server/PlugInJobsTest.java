package com.ralnoro.email.server;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.setProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;

import org.junit.Test;

import stubs.gateway.ClickatellGateway;

/** Plug-ins the server loads by name: invokeRemoteMethod targets, property-named exits, ASP decoders, XSLT extensions. */
public class PlugInJobsTest {

  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  private static Vector list(Object... o) {
    return new Vector(Arrays.asList(o));
  }

  @Test
  public void appIdExitsListAndCorrelateAsTheWizardCallsThem() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    assertEquals(list("appid_1", "appid_2", "appid_3"),
        server.invokeRemoteMethod("ExampleAppIdExits", "getApplicationIdentifiers", null, null));

    NewBroadcastInfo info = new NewBroadcastInfo(server, new Properties());
    info.setAppid("appid_2");
    NewBroadcastInfo massaged = (NewBroadcastInfo) server.invokeRemoteMethod("ExampleAppIdExits", "correlateContent",
        list(Object.class), list(info));
    assertEquals("Correlated subject", massaged.getSubject());
    assertEquals("correlated_from@domain.com", massaged.getFrom());
    assertEquals("correlated table", massaged.getJDBCtable());

    // the EMO exit without its ETS database settings lists nothing
    assertEquals(new Vector(), server.invokeRemoteMethod("EMOExtensions", "getApplicationIdentifiers", null, null));

    // AppIdListerClass: the basic lister reads PossibleAppId1, 2, ... up to the first gap
    Properties saved = setProperties(server, "AppIdListerClass", "BasicAppIdLister",
        "PossibleAppId1", "spring-" + RUN, "PossibleAppId2", "summer-" + RUN, "PossibleAppId4", "winter-" + RUN);
    try {
      assertEquals(list("spring-" + RUN, "summer-" + RUN), server.getApplicationIdentifiers());
    } finally {
      server.setServerProperties(saved);
    }
  }

  @Test
  public void emoExitCorrelatesContentFromTheEtsRecordOfTheAppId() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    try (java.sql.Connection c = java.sql.DriverManager.getConnection(Jobs2Support.H2, "sa", "")) {
      c.createStatement().execute("CREATE SCHEMA IF NOT EXISTS ETS");
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS ETS.TBLAPPS (ID VARCHAR(20), NAME VARCHAR(80), EMAILFORMAT VARCHAR(20),"
          + " BUSINESSCASE VARCHAR(200), APPLINK VARCHAR(200), FROMADDRESS VARCHAR(200), REPLYADDRESS VARCHAR(200))");
      java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO ETS.TBLAPPS VALUES (?, 'Spring news', 'Multipart', ?, 'http://localhost/news/spring.html', ?, NULL)");
      ps.setString(1, "E" + RUN);
      ps.setString(2, "x".repeat(70));
      ps.setString(3, "News desk (marketing) [news@localhost]");
      ps.executeUpdate();
    }
    String[] props = { "EMODriver", "org.h2.Driver", "EMODBURI", Jobs2Support.H2, "EMODBUser", "sa", "EMODBPassword", "",
        "EMOETSDriver", "org.h2.Driver", "EMOETSDBURI", Jobs2Support.H2, "EMOETSDBUser", "sa", "EMOETSDBPassword", "" };
    for (int i = 0; i < props.length; i += 2)
      System.setProperty(props[i], props[i + 1]);
    try {
      NewBroadcastInfo info = new NewBroadcastInfo(server, new Properties());
      info.setAppid("E" + RUN);
      NewBroadcastInfo massaged = (NewBroadcastInfo) server.invokeRemoteMethod("EMOExtensions", "correlateContent",
          list(Object.class), list(info));
      assertEquals("Spring news", massaged.getSubject());
      assertEquals("x".repeat(64), massaged.getDescription());
      assertEquals("http://localhost/news/spring.html", massaged.getHtmlSource());
      assertEquals("http://localhost/news/spring.txt", massaged.getTextSource());
      assertEquals("news@localhost ( News desk  )", massaged.getFrom());
      assertEquals("news@localhost ( News desk  )", massaged.getReplyTo());
      assertEquals(Jobs2Support.H2, massaged.getJDBCURI());
      // the table of app id 12 in the catalog blue, not that of app id 112 listed before it
      System.setProperty("EMODBURI", "jdbc:h2:mem:blue;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE");
      try (java.sql.Connection c = java.sql.DriverManager.getConnection(System.getProperty("EMODBURI"), "sa", "")) {
        c.createStatement().execute("CREATE TABLE IF NOT EXISTS APP_112 (EMAIL VARCHAR(80)); CREATE TABLE IF NOT EXISTS APP_12 (EMAIL VARCHAR(80))");
      }
      info.setAppid("12");
      massaged = (NewBroadcastInfo) server.invokeRemoteMethod("EMOExtensions", "correlateContent", list(Object.class), list(info));
      assertEquals("blue.APP_12", massaged.getJDBCtable());
    } finally {
      for (int i = 0; i < props.length; i += 2)
        System.clearProperty(props[i]);
    }
  }

  @Test
  public void emoHtmlValidationRefusesTextThatIsNotHtml() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    Properties saved = setProperties(server, "HTMLValidationClass", "EMOExtensions");
    try {
      server.validateBroadcastHTML(Jobs2Support.stream("<html><body>fine</body></html>"));
      try {
        server.validateBroadcastHTML(Jobs2Support.stream("<Html lang='en'>plain words</Html>"));
        fail("text without <html> or <body> passed the EMO validation");
      } catch (RemoteException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("doesn't appear to be HTML"));
      }
    } finally {
      server.setServerProperties(saved);
    }
  }

  @Test
  public void sasAdapterJobsAreCreatedListedAndRunThroughTheWorkspaceServer() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    String name = "PlugJob" + RUN;
    String path = (String) server.invokeRemoteMethod("SASOOBAdapterImpl", "newOOBJob",
        list(String.class, String.class), list(name, "batch"));
    assertEquals(new File(BulkEmailUtils.getReportDir(), "batch/" + name + ".sas").getAbsolutePath(), path);
    assertTrue(new File(path).isFile());
    Vector jobs = (Vector) server.invokeRemoteMethod("SASOOBAdapterImpl", "getAdapterJobs", list(String.class), list(""));
    Properties found = null;
    for (Object o : jobs)
      if (name.equals(((Properties) o).getProperty("Name")))
        found = (Properties) o;
    assertEquals("batch", found.getProperty("Type"));
    assertEquals(path, found.getProperty("Path"));
    try {
      server.invokeRemoteMethod("SASOOBAdapterImpl", "newOOBJob", list(String.class, String.class), list(name, "batch"));
      fail("a second job of the same name was created");
    } catch (RemoteException e) {
      // refused
    }

    // with a workspace host the code runs on the workspace server (the IOM stand-in), whose log echoes it
    System.setProperty("WorkspaceHost", "localhost");
    try {
      Vector out = (Vector) server.invokeRemoteMethod("SASOOBAdapterImpl", "runSASCode",
          list(BulkEmailServerRemoteStream.class), list(Jobs2Support.stream("data _null_; put 'plug " + RUN + "'; run;")));
      assertEquals(4, out.size());
      String log = Jobs2Support.text((BulkEmailServerRemoteStream) out.get(0));
      assertTrue(log, log.contains("put 'plug " + RUN + "'"));
    } finally {
      System.clearProperty("WorkspaceHost");
    }
  }

  @Test
  public void sasInstallationIsVerifiedAndServerFilesUpdatedAsTheConfigClientsCallThem() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    File dir = Files.createTempDirectory("plugsas").toFile();
    File good = new File(dir, "sas");
    Files.writeString(good.toPath(), "#!/bin/sh\nexit 0\n");
    File bad = new File(dir, "badsas");
    Files.writeString(bad.toPath(), "#!/bin/sh\nexit 9\n");
    good.setExecutable(true);
    bad.setExecutable(true);
    server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils", "verifySASInstallation",
        list(String.class), list(good.getAbsolutePath()));
    for (File f : new File[] { bad, new File(dir, "missing") }) {
      try {
        server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils", "verifySASInstallation",
            list(String.class), list(f.getAbsolutePath()));
        fail(f + " passed as a SAS installation");
      } catch (RemoteException e) {
        // refused
      }
    }

    String xml = "<templateList><template><name>plug" + RUN + "</name></template></templateList>";
    server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils", "updateServerFile",
        list(String.class, BulkEmailServerRemoteStream.class), list("!BULK_HOME/config/plugtemplates.xml", Jobs2Support.stream(xml)));
    assertEquals(xml, Files.readString(new File(TestServer.home(), "config/plugtemplates.xml").toPath()));
    try {
      server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils", "updateServerFile",
          list(String.class, BulkEmailServerRemoteStream.class), list("!BULK_HOME/../outside" + RUN + ".xml", Jobs2Support.stream(xml)));
      fail("a file outside the install home was written");
    } catch (RemoteException e) {
      assertTrue(!new File(TestServer.home().getParentFile(), "outside" + RUN + ".xml").exists());
    }
  }

  /** A stored ASP broadcast whose provider names the decoder. */
  private static String aspBroadcast(BulkEmailServer server, String decoder) throws Exception {
    AspProviderManager mgr = server.getAspProviderManager();
    AspProvider provider = mgr.newAspProvider();
    provider.setName(decoder + " " + RUN);
    provider.setUrl("http://localhost/send");
    provider.setDecoderClass(decoder);
    provider.setParms(new Vector());
    assertTrue(mgr.addAspProvider(provider));
    AspBroadcast b = (AspBroadcast) server.newEmailBroadcast(8);
    b.setName(decoder + " " + RUN);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", Jobs2Support.H2, "sa", ""));
    b.setTable("PLUG_ASP");
    b.setAddrVar("EMAIL");
    b.setAspTypeName(decoder + " " + RUN);
    b.setUrl(provider.getUrl());
    return server.createEmailBroadcast(server.createGroup(null, decoder + " " + RUN), b);
  }

  @Test
  public void smsAnswersAreDecodedByQueryingTheGateway() throws Exception {
    int port = TestServer.freePort();
    new ClickatellGateway().start(port);
    String id = BroadcastJobsTest.read(new URL("http://localhost:" + port + "/http/sendmsg?to=5551234&text=hi").openStream()).substring(4);
    BulkEmailServer server = TestServer.login("plugins", "");
    String clickatell = aspBroadcast(server, "ClickatellDecoder");
    String asp = aspBroadcast(server, "AspResponseDecoder");
    // the decoders ask the gateway's fixed host: the standard proxy settings send that here
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(port));
    try {
      assertEquals("003 - Delivered, ID=" + id, server.decodeAspResponse("ID: " + id, clickatell));
      assertEquals("001 - Message unknown, ID=nosuch", server.decodeAspResponse("ID: nosuch", clickatell));
      assertEquals("ERR: 105", server.decodeAspResponse("ERR: 105", clickatell));
      assertEquals("003 - Delivered, ID=" + id, server.decodeAspResponse("ID: " + id + " To: 5551234", asp));
      // answers without an ID are read as the other gateway's result codes
      assertEquals("200 : Success ; 405 : Invalid TO Address ; msg_id=77",
          server.decodeAspResponse("result=200,405; msg_id=77", asp));
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }

  @Test
  public void aResultWithoutItsClosingSemicolonIsDecoded() throws Exception {
    // the decoder by name, as decodeAspResponse calls it
    Class decoder = ClassLoader.getSystemClassLoader().loadClass("AspResponseDecoder");
    assertEquals("200 : Success ; ", decoder.getMethod("decode", String.class).invoke(null, "result=200"));
  }

  @Test
  public void dreamweaverSnippetsAreWrittenForTheBroadcastVariables() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    try (java.sql.Connection c = java.sql.DriverManager.getConnection(Jobs2Support.H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS PLUG_DW");
      c.createStatement().execute("CREATE TABLE PLUG_DW (EMAIL VARCHAR(80), CITY VARCHAR(40))");
      c.createStatement().execute("INSERT INTO PLUG_DW VALUES ('a@localhost', 'Rome'), ('b@localhost', 'Oslo')");
    }
    BulkEmailBroadcast b = SendJobsTest.broadcast(server, 4, "PLUG_DW");
    b.setName("PlugDw" + RUN);
    b.setHtmlStream(BroadcastJobsTest.stream("<html><body>Hello</body></html>"));
    b.setBroadcastVariables(list("CITY")); // as the wizard stores the table's columns
    String moniker = server.createEmailBroadcast(null, b);
    b = server.getBroadcast(moniker);
    File dw = Files.createTempDirectory("dreamweaver").toFile();
    new File(dw, "Configuration").mkdir();
    // as EditHTMLThread calls it with the editor command
    BulkEmailUtils.generateDreamweaverSnippets(server, b, "\"" + dw + "/Dreamweaver.exe\" {0}");
    File bc = new File(dw, "Configuration/Snippets/SAS_Digital_Marketing/PlugDw" + RUN + "_(" + moniker + ")");
    String insert = Files.readString(new File(bc, "Variable_with_Default/CITY.csn").toPath());
    assertTrue(insert, insert.contains("{{CITY(default value)}}"));
    String ifRome = Files.readString(new File(bc, "If_Condition_with_val/CITY/CITY=Rome.csn").toPath());
    assertTrue(ifRome, ifRome.contains("<xsl:if test=\"CITY='Rome'\">"));
    assertTrue(new File(bc, "If_Condition_with_val/CITY/CITY=Oslo.csn").isFile());
  }

  @Test
  public void linkUtilitiesTrackLinksFromADynamicTemplate() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    String who = SendJobsTest.address("plug-link");
    SendJobsTest.table("PLUG_LINKS", who);
    BulkEmailBroadcast b = SendJobsTest.broadcast(server, 4, "PLUG_LINKS");
    b.setHtmlStream(BroadcastJobsTest.stream("<html><body>See <xsl:value-of select=\"javaext:LinkUtilities.getTrackedLink("
        + "'http://localhost/redir', 'http://example.com/a b', 'PLUGMID', 'EMAIL', string(EMAIL))\"/></body></html>"));
    String moniker = server.createEmailBroadcast(null, b);
    String previewer = SendJobsTest.address("plug-link-previewer");
    server.previewEmailBroadcast(moniker, previewer);
    List<Message> mail = SendJobsTest.mailbox(previewer, 1);
    assertEquals(1, mail.size());
    String body = SendJobsTest.content(mail.get(0));
    assertTrue(body, body.contains("http://localhost/redir?link=http%253A%252F%252Fexample.com%252Fa%2Bb&_mid_=PLUGMID&EMAIL=" + who));
  }

  @Test
  public void batchSasExtensionRunsTheBatchJobsWhenWoken() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    String name = "PlugBatch" + RUN;
    server.invokeRemoteMethod("SASOOBAdapterImpl", "newOOBJob", list(String.class, String.class), list(name, "batch"));
    assertEquals(Boolean.TRUE, server.invokeRemoteMethod("SASOOBAdapterImpl", "updateOOBJob",
        list(String.class, BulkEmailServerRemoteStream.class, String.class),
        list(name, Jobs2Support.stream("data _null_; put 'batch " + RUN + "'; run;"), "batch")));
    Thread batch = null;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("Batch SAS Manager Thread"))
        batch = t;
    File log = new File(BulkEmailUtils.getLogDir(), "batch_sas.log");
    // the adapter settings a batch job needs: a workspace server, the adapter macros, the web application
    File macros = File.createTempFile("sem", ".sas");
    String[] props = { "ExecuteBatchJobs", "true", "WorkspaceHost", "localhost", "AdapterMacrosPath", macros.getAbsolutePath(),
        "WebAppURL", "http://localhost:8080/", "PreventBesFileCleanup", "true", "PreventPubFileCleanup", "true" };
    for (int i = 0; i < props.length; i += 2)
      System.setProperty(props[i], props[i + 1]);
    try {
      // the thread ServerCore started waits for its next pass: wake it
      synchronized (batch) {
        batch.notify();
      }
      String text = "";
      for (long end = System.currentTimeMillis() + 20000; !text.contains("put 'batch " + RUN + "'") && System.currentTimeMillis() < end; ) {
        Thread.sleep(200);
        text = log.exists() ? Files.readString(log.toPath()) : "";
      }
      assertTrue(text, text.contains("put 'batch " + RUN + "'"));
    } finally {
      for (int i = 0; i < props.length; i += 2)
        System.clearProperty(props[i]);
    }
  }

  @Test
  public void feedCacheKeepsTheIndexPageOfTheFeeds() throws Exception {
    BulkEmailServer server = TestServer.login("plugins", "");
    RssFeedDefinition first = server.newRssFeedDefinition();
    first.setTitle("PlugFeed one " + RUN);
    first.setLink("http://localhost/plugfeed1");
    server.addRssFeedDefinition(first);
    String page = Jobs2Support.text(server.getCachedFeedIndexPage(Locale.ENGLISH, null));
    assertTrue(page, page.contains("PlugFeed one " + RUN));
    RssFeedDefinition second = server.newRssFeedDefinition();
    second.setTitle("PlugFeed two " + RUN);
    second.setLink("http://localhost/plugfeed2");
    server.addRssFeedDefinition(second);
    server.removeRssFeedDefinition(first);
    page = Jobs2Support.text(server.getCachedFeedIndexPage(Locale.ENGLISH, null));
    assertTrue(page, page.contains("PlugFeed two " + RUN) && !page.contains("PlugFeed one " + RUN));
    server.removeRssFeedDefinition(second);
  }
}
