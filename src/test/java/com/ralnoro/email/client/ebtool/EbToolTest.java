package com.ralnoro.email.client.ebtool;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.address;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.mailbox;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.setProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.bouncemgr.ClassificationRuleImpl;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The ebtool commands, run through ebTool's own entry as the command line does, against the test server. */
public class EbToolTest {

  static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  /** Makes names and addresses of one run unique: H2 and the mail server keep their data between runs. */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  static final String[] ALL = ("appid audit cancel ciproxy ciquery clean config delete deletegroup dlist duplicate execute groupreport"
      + " history list load lock log makegroup move pause preview previewlist properties query regress rename renamegroup replicate"
      + " replytest resource rss sas schedule security status stop summary transaction unlock update verify view visualreport webview xsl")
      .split(" ");

  /** Runs ebtool as "ebtool -server localhost:port -user user -nobanner args..." and returns what it printed. */
  static String ebtool(String user, String... args) throws Exception {
    List<String> a = new ArrayList<>(List.of("-server", "localhost:" + TestServer.start(), "-user", user, "-nobanner"));
    a.addAll(List.of(args));
    StringWriter out = new StringWriter();
    String host = System.getProperty("java.rmi.server.hostname");
    try {
      ebTool.ebtool(new PrintWriter(out), a.toArray(new String[0]), false);
    } finally {
      // the client connection sets the RMI host name of this JVM; the shared test server keeps localhost
      System.setProperty("java.rmi.server.hostname", host);
    }
    return out.toString();
  }

  static void table(String name, String... addresses) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS " + name);
      c.createStatement().execute("CREATE TABLE " + name + " (EMAIL VARCHAR(80))");
      for (String a : addresses)
        c.createStatement().execute("INSERT INTO " + name + " VALUES ('" + a + "')");
    }
  }

  /** A static text broadcast mailing the rows of an H2 table, in the given group; returns its moniker. */
  static String broadcast(BulkEmailServer server, BulkEmailBroadcastGroup group, String name, String table) throws Exception {
    BulkEmailBroadcast b = server.newEmailBroadcast(5);
    b.setName(name);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable(table);
    b.setAddrVar("EMAIL");
    b.setSubject(name + " subject");
    b.setFrom("bulkemail@localhost");
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(("Text of " + name).getBytes("UTF-8")), "UTF-8"));
    return server.createEmailBroadcast(group, b);
  }

  static boolean groupExists(BulkEmailServer server, String path) {
    try {
      return server.getBroadcastGroup(path) != null;
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  public void helpOfEveryCommandPrintsItsUsage() throws Exception {
    // These commands have no usage text of their own: their doCommandHelp prints nothing or a blank line.
    List<String> noUsage = List.of("appid", "dlist", "lock", "query", "rename", "replytest", "sas", "unlock", "xsl");
    for (String c : ALL) {
      String out = ebtool("help", "-action", c, "-help");
      assertTrue(c + ": " + out, out.startsWith("Usage: ebtool -action <action>"));
      String usage = "Usage: ebtool -action " + ("webview".equals(c) ? "view" : c);
      assertEquals(c + ": " + out, !noUsage.contains(c), out.contains(usage));
    }
    String all = ebtool("help", "-help");
    for (String c : ALL)
      assertTrue(c, all.contains(" " + c));
  }

  @Test
  public void makegroupRenamegroupDeletegroupAndList() throws Exception {
    BulkEmailServer server = TestServer.login("ebgroups", "");
    String name = "EbGroup" + RUN;
    assertEquals("NOTE: \"\\" + name + "\" created.", ebtool("ebgroups", "-action", "makegroup", "-name", name).trim());
    String out = ebtool("ebgroups", "-action", "makegroup", "-fullpath", "\\" + name + "\\Sub", "-verify");
    assertTrue(out, out.contains("NOTE: \"\\" + name + "\\Sub\" verified."));
    out = ebtool("ebgroups", "-action", "makegroup", "-fullpath", name + "\\Sub2\\Sub3", "-verify");
    assertTrue(out, out.contains("NOTE: \"\\" + name + "\\Sub2\\Sub3\" verified."));
    assertTrue(ebtool("ebgroups", "-action", "list", "-path", "\\" + name + "\\Sub2").contains("Group\tSub3"));
    assertTrue(groupExists(server, "\\" + name + "\\Sub"));
    String list = ebtool("ebgroups", "-action", "list");
    assertTrue(list, list.contains("Group\t" + name));
    assertTrue(ebtool("ebgroups", "-action", "list", "-path", "\\" + name).contains("Group\tSub"));

    String renamed = ebtool("ebgroups", "-action", "renamegroup", "-path", "\\" + name, "-name", name + "R");
    assertTrue(renamed, renamed.contains("renamed"));
    assertFalse(groupExists(server, "\\" + name));
    assertTrue(groupExists(server, "\\" + name + "R\\Sub"));

    String deleted = ebtool("ebgroups", "-action", "deletegroup", "-path", "\\" + name + "R");
    assertTrue(deleted, deleted.contains("deleted"));
    assertFalse(groupExists(server, "\\" + name + "R"));
    assertFalse(ebtool("ebgroups", "-action", "list").contains("Group\t" + name));
  }

  @Test
  public void lockAndUnlock() throws Exception {
    BulkEmailServer server = TestServer.login("eblock", "");
    table("EBLOCK_TO");
    String m = broadcast(server, null, "EbLock" + RUN, "EBLOCK_TO");
    assertEquals("", ebtool("eblock", "-action", "lock", "-moniker", m).trim());
    assertTrue(server.getBroadcast(m).getLockedUser(), server.getBroadcast(m).getLockedUser().startsWith(System.getProperty("user.name") + "@"));
    assertEquals("", ebtool("eblock", "-action", "unlock", "-moniker", m).trim());
    String locked = server.getBroadcast(m).getLockedUser();
    assertTrue(locked, locked == null || locked.isEmpty());
  }

  @Test
  public void statusPauseConfigAndProperties() throws Exception {
    BulkEmailServer server = TestServer.login("ebadmin", "");
    assertTrue(ebtool("ebadmin", "-action", "status").startsWith("NOTE: "));
    try {
      assertEquals("Paused", ebtool("ebadmin", "-action", "pause").trim());
      assertEquals(1, server.getServerStatus().getState());
      assertEquals("NOTE: Paused", ebtool("ebadmin", "-action", "status").trim());
    } finally {
      server.resumeServer();
    }
    String tracker = server.getConfigObject().getTrackerHREF();
    try {
      ebtool("ebadmin", "-action", "config", "-tracker_url", "http://localhost:1/eb" + RUN);
      assertEquals("http://localhost:1/eb" + RUN, server.getConfigObject().getTrackerHREF());
      String xml = ebtool("ebadmin", "-action", "config", "-query", "-xml");
      assertTrue(xml, xml.contains("<config>") && xml.contains("http://localhost:1/eb" + RUN));
    } finally {
      ebtool("ebadmin", "-action", "config", "-tracker_url", tracker == null ? "" : tracker);
    }

    String out = ebtool("ebadmin", "-action", "properties", "-prop_name", "EbProp" + RUN, "-prop_value", "v1");
    assertTrue(out, out.contains("EbProp" + RUN + "=v1"));
    assertEquals("v1", server.getServerProperties().getProperty("EbProp" + RUN));
    ebtool("ebadmin", "-action", "properties", "-clear_prop", "EbProp" + RUN);
    assertEquals(null, server.getServerProperties().getProperty("EbProp" + RUN));
  }

  @Test
  public void renameDuplicateMoveAndDelete() throws Exception {
    BulkEmailServer server = TestServer.login("ebbcast", "");
    table("EBBCAST_TO");
    BulkEmailBroadcastGroup g = server.createGroup(null, "EbBcast" + RUN);
    BulkEmailBroadcastGroup to = server.createGroup(null, "EbBcastTo" + RUN);
    String m = broadcast(server, g, "EbOld", "EBBCAST_TO");
    assertEquals("", ebtool("ebbcast", "-action", "rename", "-moniker", m, "-newname", "EbNew").trim());
    assertEquals("EbNew", server.getBroadcast(m).getName());
    String dup = ebtool("ebbcast", "-action", "duplicate", "-moniker", m, "-newname", "EbCopy");
    assertTrue(dup, dup.contains("Static\tEbCopy"));
    List<String> names = new ArrayList<>();
    for (Object o : server.getGroupMembers(server.getBroadcastGroup(g.getGroupPath())))
      names.add(((BulkEmailBroadcast) o).getName() + "/" + ((BulkEmailBroadcast) o).getSubject());
    java.util.Collections.sort(names);
    assertEquals(List.of("EbCopy/EbOld subject", "EbNew/EbOld subject"), names);
    String out = ebtool("ebbcast", "-action", "move", "-moniker", m, "-outgroup", to.getGroupPath());
    assertTrue(out, out.contains("Listing of " + to.getGroupPath()) && out.contains("Static\tEbNew"));
    assertEquals(to.getGroupPath(), server.getBroadcast(m).getGroupPath());
    assertEquals("", ebtool("ebbcast", "-action", "delete", "-moniker", m).trim());
    try {
      server.getBroadcast(m);
      fail("deleted broadcast still there");
    } catch (Exception expected) {
    }
  }

  @Test
  public void previewMailsTheAddressAndExecuteMailsTheTable() throws Exception {
    BulkEmailServer server = TestServer.login("ebsend", "");
    table("EBSEND_TO", address("ebsend-a"), address("ebsend-b"));
    String m = broadcast(server, null, "EbSend" + RUN, "EBSEND_TO");
    String out = ebtool("ebsend", "-action", "preview", "-moniker", m, "-paddr", address("ebsend-preview"));
    assertTrue(out, out.contains("complete"));
    List<Message> mail = mailbox(address("ebsend-preview"), 1);
    assertEquals(1, mail.size());
    assertEquals("EbSend" + RUN + " subject", mail.get(0).getSubject());

    out = ebtool("ebsend", "-action", "execute", "-moniker", m);
    assertTrue(out, out.contains("Job ID: " + m));
    for (String r : new String[] {"ebsend-a", "ebsend-b"}) {
      mail = mailbox(address(r), 1);
      assertEquals(1, mail.size());
      assertTrue(String.valueOf(mail.get(0).getContent()).contains("Text of EbSend" + RUN));
    }
  }

  @Test
  public void logHistoryQueryViewAndWebview() throws Exception {
    BulkEmailServer server = TestServer.login("ebread", "");
    table("EBREAD_TO");
    String m = broadcast(server, null, "EbRead" + RUN, "EBREAD_TO");
    String out = ebtool("ebread", "-action", "log", "-moniker", m);
    assertTrue(out, out.contains("Broadcast " + m + " created"));
    out = ebtool("ebread", "-action", "history", "-moniker", m);
    assertTrue(out, out.contains("<moniker>" + m + "</moniker>") && out.contains("<executionCount>0</executionCount>"));
    out = ebtool("ebread", "-action", "query", "-moniker", m);
    assertTrue(out, out.contains("<name>EbRead" + RUN + "</name>") && out.contains("<subject>EbRead" + RUN + " subject</subject>"));
    out = ebtool("ebread", "-action", "view", "-moniker", m, "-format", "text/plain");
    assertEquals("Text of EbRead" + RUN, out.trim());
    out = ebtool("ebread", "-action", "view", "-moniker", m);
    assertEquals("No text/html content in broadcast EbRead" + RUN + ".", out.trim());
    out = ebtool("ebread", "-action", "webview", "-moniker", m, "-format", "text/plain");
    assertTrue(out, out.startsWith("<html><title>EbRead" + RUN + "</title><pre>") && out.contains("Text of EbRead" + RUN));
    File file = File.createTempFile("eblog", ".txt");
    ebtool("ebread", "-action", "log", "-moniker", m, "-out", file.getPath());
    assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Broadcast " + m + " created"));
    file.delete();
  }

  @Test
  public void appidPreviewlistAndDlist() throws Exception {
    BulkEmailServer server = TestServer.login("eblists", "");
    List<Object> before = new ArrayList<>(server.getRegisteredAppIds());
    String out = ebtool("eblists", "-action", "appid", "-register", "-desc", "Eb app " + RUN);
    List<Object> added = new ArrayList<>(server.getRegisteredAppIds());
    added.removeAll(before);
    assertEquals(out, 1, added.size());
    String appid = added.get(0).toString();
    assertTrue(out, out.contains("<appid value=\"" + appid + "\">"));
    assertEquals("Eb app " + RUN, server.getRegisteredAppIdProperties(appid).getProperty("Description"));
    out = ebtool("eblists", "-action", "appid", "-list", "-details");
    assertTrue(out, out.contains("<property name=\"Description\" value=\"Eb app " + RUN + "\"/>"));
    ebtool("eblists", "-action", "appid", "-remove", "-appid", appid);
    assertFalse(server.getRegisteredAppIds().contains(appid));

    String list = "EbPreview" + RUN;
    out = ebtool("eblists", "-action", "previewlist", "-list", list, "-addr", address("eb-p1"));
    assertTrue(out, out.contains(list + "=" + address("eb-p1")));
    out = ebtool("eblists", "-action", "previewlist", "-list", list, "-addr", address("eb-p2"), "-concat");
    assertTrue(out, out.contains(list + "=" + address("eb-p1") + "," + address("eb-p2")));
    out = ebtool("eblists", "-action", "previewlist", "-list", list, "-addr", "x", "-removelist");
    assertFalse(out, out.contains(list + "="));

    table("EBDLIST_TO", "a@localhost");
    out = ebtool("eblists", "-action", "dlist", "-addlist", "EbDlist" + RUN, "-table", "EBDLIST_TO",
        "-jdbc_driver", "org.h2.Driver", "-jdbc_uri", H2, "-jdbc_userid", "sa", "-desc", "eb list", "-tracked_vars", "EMAIL", "-addr_var", "EMAIL", "-rtable", "EBDLIST_R");
    assertEquals("NOTE: Distribution list \"EbDlist" + RUN + "\" created.", out.trim());
    // (the -list output stops at a list without a table, which other tests may leave in the shared server)
    com.ralnoro.email.rmi.DistributionList d = server.getDistributionList("EbDlist" + RUN);
    assertEquals("EBDLIST_R", d.getResponseTable());
    assertEquals("eb list", d.getDescription());
    assertEquals("EBDLIST_TO", ((com.ralnoro.email.rmi.DistributionListTableElement) d.getElements().get(0)).getTable());
    assertEquals("", ebtool("eblists", "-action", "dlist", "-deletelist", "EbDlist" + RUN).trim());
    for (Object o : server.getDistributionLists())
      assertFalse(("EbDlist" + RUN).equals(((com.ralnoro.email.rmi.DistributionList) o).getName()));
  }

  @Test
  public void dlistRenameToTheSameNameInOtherCase() throws Exception {
    String name = "EbDlistCase" + RUN;
    table("EBDLISTCASE_TO", "a@localhost");
    String out = ebtool("eblists", "-action", "dlist", "-addlist", name, "-table", "EBDLISTCASE_TO",
        "-jdbc_driver", "org.h2.Driver", "-jdbc_uri", H2, "-jdbc_userid", "sa", "-tracked_vars", "EMAIL", "-addr_var", "EMAIL", "-rtable", "EBDLISTCASE_R");
    assertEquals("NOTE: Distribution list \"" + name + "\" created.", out.trim());
    try {
      out = ebtool("eblists", "-action", "dlist", "-modifylist", name, "-newname", name.toUpperCase());
      assertEquals("NOTE: Distribution list \"" + name + "\" updated.", out.trim());
    } finally {
      ebtool("eblists", "-action", "dlist", "-deletelist", name);
    }
  }

  @Test
  public void verifyLoadAndClean() throws Exception {
    BulkEmailServer server = TestServer.login("ebdata", "");
    table("EBDATA_TO", "a@localhost");
    String[] jdbc = {"-jdbc_driver", "org.h2.Driver", "-jdbc_uri", H2, "-jdbc_userid", "sa"};
    List<String> a = new ArrayList<>(List.of("-action", "verify", "-table", "EBDATA_TO", "-xml"));
    a.addAll(List.of(jdbc));
    assertTrue(ebtool("ebdata", a.toArray(new String[0])).contains("<success>true</success>"));
    a.set(3, "EBDATA_NOSUCH");
    String out = ebtool("ebdata", a.toArray(new String[0]));
    assertTrue(out, out.contains("<error>") && out.contains("EBDATA_NOSUCH") && !out.contains("<success>"));

    File sql = File.createTempFile("ebload", ".sql");
    Files.write(sql.toPath(), ("DROP TABLE IF EXISTS {{TABLE}}\nCREATE TABLE {{TABLE}} (EMAIL VARCHAR(80))\n"
        + "INSERT INTO {{TABLE}} VALUES ('loaded@localhost')\n").getBytes("UTF-8"));
    a = new ArrayList<>(List.of("-action", "load", "-in", sql.getPath(), "-table", "EBDATA_LOADED"));
    a.addAll(List.of(jdbc));
    out = ebtool("ebdata", a.toArray(new String[0]));
    assertTrue(out, out.contains("NOTE: Processing SQL command 3"));
    sql.delete();
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      ResultSet rs = c.createStatement().executeQuery("SELECT EMAIL FROM EBDATA_LOADED");
      assertTrue(rs.next());
      assertEquals("loaded@localhost", rs.getString(1));
    }

    BulkEmailBroadcastGroup g = server.createGroup(null, "EbClean" + RUN);
    String m = broadcast(server, g, "EbClean", "EBDATA_TO");
    String rtable = "EBCLEAN_" + m.substring(10);
    table(rtable);
    a = new ArrayList<>(List.of("-action", "clean", "-path", g.getGroupPath(), "-base", "EBCLEAN"));
    a.addAll(List.of(jdbc));
    out = ebtool("ebdata", a.toArray(new String[0]));
    assertTrue(out, out.contains("NOTE: Deleting " + rtable));
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      assertFalse(c.getMetaData().getTables(null, null, rtable.toUpperCase(), null).next());
    }
  }

  @Test
  public void summaryWritesAndMailsTheReport() throws Exception {
    BulkEmailServer server = TestServer.login("ebsummary", "");
    table("EBSUMMARY_TO");
    String m = broadcast(server, null, "EbSummary" + RUN, "EBSUMMARY_TO");
    File file = File.createTempFile("ebsummary", ".html");
    String out = ebtool("ebsummary", "-action", "summary", "-moniker", m, "-out", file.getPath());
    assertEquals("", out.trim());
    String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(html, html.contains("<h2>Broadcast report</h2>") && html.contains("<td>Executions</td><td>0</td>"));
    file.delete();
    out = ebtool("ebsummary", "-action", "summary", "-moniker", m, "-mailto", address("ebsummary"), "-subject", "EbSummary " + RUN);
    assertEquals("", out.trim());
    List<Message> mail = mailbox(address("ebsummary"), 1);
    assertEquals(1, mail.size());
    assertEquals("EbSummary " + RUN, mail.get(0).getSubject());
  }

  @Test
  public void repliesGoToTheOutputFile() throws Exception {
    BulkEmailServer server = TestServer.login("ebreplies", "");
    table("EBREPLIES_TO");
    String m = broadcast(server, null, "EbReplies" + RUN, "EBREPLIES_TO");
    for (String action : new String[] {"summary", "history"}) {
      File file = File.createTempFile("ebreplies", ".xml");
      String out = ebtool("ebreplies", "-action", action, "-moniker", m, "-replies", "-out", file.getPath());
      String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
      file.delete();
      assertTrue(action + ": " + xml, xml.contains("<replies count=\"0\">") && !out.contains("<replies"));
    }
  }

  @Test
  public void replicateCopiesTheBroadcastsOfAGroup() throws Exception {
    BulkEmailServer server = TestServer.login("ebreplicate", "");
    table("EBREPLICATE_TO");
    BulkEmailBroadcastGroup from = server.createGroup(null, "EbRepFrom" + RUN);
    BulkEmailBroadcastGroup to = server.createGroup(null, "EbRepTo" + RUN);
    broadcast(server, from, "EbRep1", "EBREPLICATE_TO");
    broadcast(server, from, "EbRep2", "EBREPLICATE_TO");
    String out = ebtool("ebreplicate", "-action", "replicate", "-ingroup", from.getGroupPath(), "-outgroup", to.getGroupPath());
    assertTrue(out, out.contains("Static\tEbRep1") && out.contains("Static\tEbRep2"));
    List<String> names = new ArrayList<>();
    for (Object o : server.getGroupMembers(server.getBroadcastGroup(to.getGroupPath())))
      names.add(((BulkEmailBroadcast) o).getName() + "/" + ((BulkEmailBroadcast) o).getTable());
    java.util.Collections.sort(names);
    assertEquals(List.of("EbRep1/EBREPLICATE_TO", "EbRep2/EBREPLICATE_TO"), names);
  }

  @Test
  public void transactionMailsTheAddressGivenOnTheCommandLine() throws Exception {
    BulkEmailServer server = TestServer.login("ebtx", "");
    table("EBTX_TO");
    String m = broadcast(server, null, "EbTx" + RUN, "EBTX_TO");
    String out = ebtool("ebtx", "-action", "transaction", "-moniker", m, "-EMAIL", address("ebtx"));
    assertTrue(out, out.contains("Transaction EbTx" + RUN + " completed."));
    List<Message> mail = mailbox(address("ebtx"), 1);
    assertEquals(1, mail.size());
    assertEquals("EbTx" + RUN + " subject", mail.get(0).getSubject());
    out = ebtool("ebtx", "-action", "transaction", "-moniker", m, "-NAME", "x");
    assertTrue(out, out.contains("EMAIL") && !out.contains("completed"));
  }

  @Test
  public void xslTransformsTheInputAndTheOutputOfACommand() throws Exception {
    File xml = File.createTempFile("ebxsl", ".xml");
    Files.write(xml.toPath(), "<a><b>hello</b></a>".getBytes("UTF-8"));
    File xsl = File.createTempFile("ebxsl", ".xsl");
    Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:param name='who'/><xsl:template match='/'>"
        + "B=<xsl:value-of select='a/b'/> A=<xsl:value-of select='ebtool/@action'/> W=<xsl:value-of select='$who'/>"
        + "</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
    String out = ebtool("ebxsl", "-action", "xsl", "-in", xml.toURI().toString(), "-xsl", xsl.toURI().toString(), "-who", "me");
    assertEquals("B=hello A= W=me", out.trim());
    out = ebtool("ebxsl", "-action", "status", "-xml", "-xsl", xsl.toURI().toString(), "-who", "you");
    assertEquals("B= A=status W=you", out.trim());
    assertEquals("ERROR: Input data (-in) and XSL (-xsl) must be specified.", ebtool("ebxsl", "-action", "xsl", "-in", "x").trim());
    assertEquals("ERROR: Security ebtool action only supported with basic security.",
        ebtool("ebxsl", "-action", "security", "-listusers", "-xml", "-xsl", xsl.toURI().toString()).trim());
    xml.delete();
    xsl.delete();
  }

  @Test
  public void streamDumpKeepsCharactersThatCrossAChunk() throws Exception {
    String s = "a" + "\u00e9".repeat(3000);
    StringWriter out = new StringWriter();
    ebTool.streamDump(new ByteArrayInputStream(s.getBytes("UTF-8")), new PrintWriter(out));
    assertEquals(s, out.toString());
  }

  @Test
  public void updateChangesTheBroadcast() throws Exception {
    BulkEmailServer server = TestServer.login("ebupdate", "");
    table("EBUPDATE_TO");
    String m = broadcast(server, null, "EbUpdate" + RUN, "EBUPDATE_TO");
    File html = File.createTempFile("ebupdate", ".html");
    Files.write(html.toPath(), "<html><body>Updated html</body></html>".getBytes("UTF-8"));
    String out = ebtool("ebupdate", "-action", "update", "-moniker", m, "-subject", "EbUpdated", "-desc", "eb desc", "-html", html.getPath());
    assertEquals("", out.trim());
    BulkEmailBroadcast b = server.getBroadcast(m);
    assertEquals("EbUpdated", b.getSubject());
    assertEquals("eb desc", b.getDesc());
    assertTrue(ebtool("ebupdate", "-action", "view", "-moniker", m, "-source").contains("Updated html"));
    html.delete();
  }

  @Test
  public void resourceAddAndList() throws Exception {
    BulkEmailServer server = TestServer.login("ebres", "");
    File f = new File(Files.createTempDirectory("ebres").toFile(), "ebres" + RUN + ".txt");
    Files.write(f.toPath(), "resource text".getBytes("UTF-8"));
    String out = ebtool("ebres", "-action", "resource", "-add", "-in", f.getPath(), "-desc", "eb resource");
    assertTrue(out, out.contains("NOTE: New resource 'ebres" + RUN + ".txt added to '\\'"));
    out = ebtool("ebres", "-action", "resource", "-list");
    assertTrue(out, out.contains("TXT (text/plain)          ebres" + RUN + ".txt"));
    assertEquals("eb resource", server.getResourceFile("\\ebres" + RUN + ".txt").getProperties().getProperty("Description"));
  }

  @Test
  public void rssAddFeedAndList() throws Exception {
    String name = "EbFeed" + RUN;
    String out = ebtool("ebrss", "-action", "rss", "-add_feed", "-feed_name", name, "-link", "http://localhost/eb", "-desc", "eb feed");
    assertEquals("", out.trim());
    out = ebtool("ebrss", "-action", "rss", "-list", "-feed_name", name);
    assertTrue(out, out.contains("<title>" + name + "</title>\n<description>eb feed</description>\n<link>http://localhost/eb</link>"));
    ebtool("ebrss", "-action", "rss", "-remove_feed", "-feed_name", name);
    try {
      TestServer.login("ebrss", "").getRssFeedByName(name);
      fail("removed feed still there");
    } catch (java.rmi.RemoteException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Specified feed not found."));
    }
  }

  @Test
  public void auditListsTheRecipientsOfARun() throws Exception {
    BulkEmailServer server = TestServer.login("ebaudit", "");
    table("EBAUDIT_TO", address("ebaudit"));
    String m = broadcast(server, null, "EbAudit" + RUN, "EBAUDIT_TO");
    ebtool("ebaudit", "-action", "config", "-audit_level", "all");
    try {
      assertEquals(9, server.getConfigObject().getAuditLevel());
      assertTrue(ebtool("ebaudit", "-action", "execute", "-moniker", m).contains("Job ID: " + m));
      assertEquals(1, mailbox(address("ebaudit"), 1).size());
    } finally {
      ebtool("ebaudit", "-action", "config", "-audit_level", "none");
    }
    assertEquals(8, server.getConfigObject().getAuditLevel());
    String out = "";
    for (long end = System.currentTimeMillis() + 10000; !out.contains(",sent," + address("ebaudit")) && System.currentTimeMillis() < end; Thread.sleep(200))
      out = ebtool("ebaudit", "-action", "audit", "-moniker", m);
    assertTrue(out, out.contains(",sent," + address("ebaudit")));
  }

  @Test
  public void replytestMailsRepliesToTheDynamicBroadcasts() throws Exception {
    BulkEmailServer server = TestServer.login("ebreply", "");
    table("EBREPLY_TO");
    BulkEmailBroadcastGroup g = server.createGroup(null, "EbReply" + RUN);
    BulkEmailBroadcast b = server.newEmailBroadcast(4);
    b.setName("EbReplyDyn");
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable("EBREPLY_TO");
    b.setAddrVar("EMAIL");
    b.setSubject("dyn");
    b.setFrom("bulkemail@localhost");
    String m = server.createEmailBroadcast(g, b);
    String out = ebtool("ebreply", "-action", "replytest", "-path", g.getGroupPath(), "-addr", address("ebreply"), "-domain", "localhost");
    assertEquals("", out.trim()); // its notes go to the console (System.out)
    // one reply a bounce category, from the first rule of the category that matches any sender
    List<String> subjects = new ArrayList<>();
    for (Message x : mailbox(m + "@localhost", 3)) {
      subjects.add(x.getSubject());
      assertEquals(address("ebreply"), x.getFrom()[0].toString());
    }
    assertEquals(List.of("HardBounce - *", "SoftBounce - *", "Other - *"), subjects);
  }

  @Test
  public void groupreportAndVisualreportFetchTheWebStudioReports() throws Exception {
    BulkEmailServer server = TestServer.login("ebreport", "");
    table("EBREPORT_TO", address("ebreport"));
    BulkEmailBroadcastGroup g = server.createGroup(null, "EbReport" + RUN);
    String m = broadcast(server, g, "EbReportB", "EBREPORT_TO");
    File html = File.createTempFile("ebreport", ".html");
    Files.write(html.toPath(), "<html><body><a href=\"http://localhost/eb\">EbLink</a></body></html>".getBytes("UTF-8"));
    assertEquals("", ebtool("ebreport", "-action", "update", "-moniker", m, "-html", html.getPath()).trim());
    String webapp = TestWebApps.start() + "/sdm/";
    assertTrue(ebtool("ebreport", "-action", "execute", "-moniker", m).contains("Job ID: " + m));
    assertEquals(1, mailbox(address("ebreport"), 1).size());
    // (the report pages take their password from the request: an empty one falls back to a web session there is none of)
    String out = "";
    for (long end = System.currentTimeMillis() + 10000; !out.contains("EbReportB") && System.currentTimeMillis() < end; Thread.sleep(200))
      out = ebtool("ebreport", "-password", "pw", "-action", "groupreport", "-path", g.getGroupPath());
    assertTrue(out, out.contains("<td>EbReportB</td>\n<td>1</td>\n<td>1</td>")); // runs, pushed
    ebtool("ebreport", "-password", "pw", "-action", "groupreport", "-path", g.getGroupPath(), "-out", html.getPath());
    out = new String(Files.readAllBytes(html.toPath()), "UTF-8");
    // the saved report links to the web studio pages by their full address
    assertTrue(out, out.contains("<a href=\"" + webapp + "successProgress.jsp?") && out.contains("<body onload=\"init()\">"));

    out = ebtool("ebreport", "-password", "pw", "-action", "visualreport", "-moniker", m);
    // the broadcast's html with the click count of each tracked link
    assertTrue(out, out.contains("EbLink") && out.contains("link=http%3A%2F%2Flocalhost%2Feb") && out.contains("[0 Click-throughs]"));
    // the saved report links to the drill-down page by its one full address
    ebtool("ebreport", "-password", "pw", "-action", "visualreport", "-moniker", m, "-out", html.getPath());
    out = new String(Files.readAllBytes(html.toPath()), "UTF-8");
    assertTrue(out, out.contains("href=" + webapp + "linkProgress.jsp?"));
    html.delete();
  }

  @Test
  public void regressSendsTheGroupAndReadsItsMailOverPop3() throws Exception {
    BulkEmailServer server = TestServer.login("ebregress", "");
    String to = address("ebregress");
    table("EBREGRESS_TO", to);
    // regress follows the links of the mail it reads
    List<String> hits = new java.util.concurrent.CopyOnWriteArrayList<>();
    HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    web.createContext("/", x -> {
      hits.add(x.getRequestURI().getPath());
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    web.start();
    BulkEmailBroadcastGroup g = server.createGroup(null, "EbRegress" + RUN);
    String m = null;
    for (String n : new String[] {"r1", "r2"}) {
      BulkEmailBroadcast b = server.newEmailBroadcast(4);
      b.setName("EbRegress" + n);
      b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
      b.setTable("EBREGRESS_TO");
      b.setAddrVar("EMAIL");
      b.setSubject(n);
      b.setFrom("bulkemail@localhost");
      b.setHtmlStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(("<html><body><a href=\"http://localhost:"
          + web.getAddress().getPort() + "/" + n + "\">" + n + "</a></body></html>").getBytes("UTF-8")), "UTF-8"));
      m = server.createEmailBroadcast(g, b);
    }
    ebtool("ebregress", "-action", "preview", "-moniker", m, "-paddr", to); // the mailbox regress first empties
    assertEquals(1, mailbox(to, 1).size());
    PrintStream console = System.out;
    ByteArrayOutputStream notes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(notes, true, "UTF-8")); // its notes go to the console
    try {
      notes.write(ebtool("ebregress", "-action", "regress", "-path", g.getGroupPath(), "-mail_server", "localhost", "-mail_userid", to, "-mail_password", to).getBytes("UTF-8"));
    } finally {
      System.setOut(console);
      web.stop(0);
    }
    String out = notes.toString("UTF-8");
    assertTrue(out, out.contains("NOTE: Beginning regression suite on group \"" + g.getGroupPath() + "\"")
        && out.contains("NOTE: Downloading e-mail messages for simulation.") && out.contains("NOTE: Regression test suite completed."));
    java.util.Collections.sort(hits);
    assertEquals(List.of("/r1", "/r2"), hits);
    assertEquals(0, mailbox(to, 0).size());
  }

  /**
   * A web-enabled dynamic broadcast mailing a new table's rows (the recipient's first, all with NAME Alice and the tracked
   * RTC 77 and S1 A), its HTML given tracked links, an open image and a web link by ebtool update, then sent; returns its
   * moniker and the HTML mailed to the recipient.
   */
  public static String[] trackedSend(String user, String... more) throws Exception {
    BulkEmailServer server = TestServer.login(user, "");
    TestWebApps.start();
    String table = user.toUpperCase() + "_TO";
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      c.createStatement().execute("CREATE TABLE " + table + " (EMAIL VARCHAR(80), NAME VARCHAR(20), RTC VARCHAR(9), S1 VARCHAR(9))");
      List<String> to = new ArrayList<>(List.of(address(user)));
      to.addAll(List.of(more));
      PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, 'Alice', '77', 'A')");
      for (String a : to) {
        ps.setString(1, a);
        ps.executeUpdate();
      }
    }
    BulkEmailBroadcast b = server.newEmailBroadcast(4);
    b.setName(user + RUN);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable(table);
    b.setAddrVar("EMAIL");
    b.setSubject(user);
    b.setFrom("bulkemail@localhost");
    b.setTrackedVariables(new Vector<>(List.of("RTC", "S1")));
    b.setProperty("WebEnabled", "true");
    ((BulkEmailDynamicBroadcast) b).setResponseTable(table + "_RESP");
    String m = server.createEmailBroadcast(null, b);
    File html = File.createTempFile(user, ".html");
    Files.write(html.toPath(), "<html><body>\n<p>Dear {{NAME}}, <a href=\"http://localhost/offer\">offer</a></p></body></html>".getBytes("UTF-8"));
    assertEquals("", ebtool(user, "-action", "update", "-moniker", m, "-html", html.getPath(), "-web_link", "true").trim());
    html.delete();
    ebtool(user, "-action", "execute", "-moniker", m);
    return new String[] { m, mailbox(address(user), 1).get(0).getContent().toString() };
  }

  /** The path (on the test web apps) of the first link of the page to the given servlet. */
  public static String link(String page, String servlet) throws Exception {
    String url = page.replaceAll("(?s).*?\"(http[^\"]*" + servlet + "\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
    return url.substring(TestWebApps.start().length());
  }

  @Test
  public void theWebLinkOpensTheWebViewWhoseClicksAndOpensAreWebEvents() throws Exception {
    String[] sent = trackedSend("ebwebview");
    // the link after the body tag, the content after it whole
    assertTrue(sent[1], sent[1].contains("View this message in your web browser</a></p>") && sent[1].contains("<p>Dear Alice, "));
    String page = TestWebApps.get(link(sent[1], "/bess/pub"));
    assertTrue(page, page.contains("<p>Dear ") && !page.contains("web browser"));
    assertEquals(302, TestWebApps.request(link(page, "/bess/redirw"), null, null).getResponseCode());
    assertEquals(200, TestWebApps.request(link(page, "/bess/crumbletw"), null, null).getResponseCode());
    poll(() -> {
      try (Connection c = DriverManager.getConnection(H2, "sa", "");
           PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM EBWEBVIEW_TO_RESP WHERE BROADCAST = ?"
               + " AND (BESSEVENT = 'wclick' AND LINK = 'http://localhost/offer' OR BESSEVENT = 'wview')")) {
        ps.setString(1, sent[0]);
        ResultSet rs = ps.executeQuery();
        return rs.next() && rs.getInt(1) == 2;
      }
    }, "the web click and open");
  }

  @Test
  public void theWebTestPageRecordsPreviewEventsAndNoResponseOfTheFirstRecipient() throws Exception {
    String[] sent = trackedSend("ebwebtest");
    BulkEmailServer server = TestServer.login("ebwebtest", "");
    String url = server.getBroadcast(sent[0]).getWebTestUrl(server, 1);
    String page = TestWebApps.get(url.substring(TestWebApps.start().length()));
    assertEquals(302, TestWebApps.request(link(page, "/bess/redirwp"), null, null).getResponseCode());
    assertEquals(200, TestWebApps.request(link(page, "/bess/crumbletwp"), null, null).getResponseCode());
    // the preview click and open; then no web view or click of the recipient
    int responses = poll(() -> {
      try (Connection c = DriverManager.getConnection(H2, "sa", "");
           PreparedStatement ps = c.prepareStatement("SELECT COUNT(CASE WHEN BESSEVENT IN ('wpclick', 'wpview') THEN 1 END),"
               + " COUNT(CASE WHEN BESSEVENT IN ('wclick', 'wview') THEN 1 END) FROM EBWEBTEST_TO_RESP WHERE BROADCAST = ?")) {
        ps.setString(1, sent[0]);
        ResultSet rs = ps.executeQuery();
        return rs.next() && rs.getInt(1) == 2 ? rs.getInt(2) : null;
      }
    }, "the preview click and open");
    assertEquals(0, responses);
  }

  @Test
  public void theOptOutLinkOptsTheRecipientOut() throws Exception {
    BulkEmailServer server = TestServer.login("eboptout", "");
    Properties saved = setProperties(server, "IncludeOptOutLink", "true");
    try {
      String[] sent = trackedSend("eboptout");
      assertTrue(sent[1], sent[1].contains("Unsubscribe from these messages</a></p></body>"));
      String page = TestWebApps.get(link(sent[1], "/bess/optout"));
      assertTrue(page, page.contains("has been removed from the mailing list"));
      poll(() -> {
        try (Connection c = DriverManager.getConnection(H2, "sa", "");
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM OPTOUTS WHERE ADDRESS = ? AND BROADCAST = ?")) {
          ps.setString(1, address("eboptout").toUpperCase());
          ps.setString(2, sent[0]);
          ResultSet rs = ps.executeQuery();
          return rs.next() && rs.getInt(1) == 1;
        }
      }, "the opt-out");
    } finally {
      server.setServerProperties(saved);
    }
  }

  @Test
  public void visualreportCountsTheClicksOfTheTrackedLinks() throws Exception {
    String[] sent = trackedSend("ebvisual");
    assertEquals(302, TestWebApps.request(link(sent[1], "/bess/redir"), null, null).getResponseCode());
    String out = poll(() -> {
      String o = ebtool("ebvisual", "-password", "pw", "-action", "visualreport", "-moniker", sent[0]);
      return o.replaceAll("\\s+", " ").contains("[1 Click-through]") ? o : null;
    }, "the click in the visual report");
    assertTrue(out, out.contains("Dear Alice") && out.contains("link=http%3A%2F%2Flocalhost%2Foffer"));
  }

  @Test
  public void ciqueryAuditModesReturnTheSendsWithTheirTrackingCodes() throws Exception {
    BulkEmailServer server = TestServer.login("ebciaudit", "");
    Properties properties = setProperties(server, "MARecordInvalid", "true");
    // the run is audited into a table (the tracking tier's config kept); replies of a category of our own are failed contacts
    TestWebApps.start();
    BulkEmailServerConfig saved = server.getConfigObject();
    BulkEmailServerConfig config = server.getConfigObject();
    config.setAuditLevel(9);
    config.setAuditTable("EBCIAUDIT_AUDIT");
    config.setAuditDriver("org.h2.Driver");
    config.setAuditUri(H2);
    config.setAuditUser("sa");
    config.setAuditPassword("");
    server.setConfigObject(config);
    BulkEmailBounceConfig bounces = server.getBounceConfigObject();
    BounceCategory away = bounces.addCategory("EbCiAway");
    bounces.getCategoryList().remove(away);
    bounces.getCategoryList().add(0, away);
    away.setIsMaFilter(true);
    away.setIsMaFailedContact(true);
    bounces.addRule(new ClassificationRuleImpl("EbCiAway", "91", "*", "EbCiAway", "*", "1"));
    server.setBounceConfigObject(bounces);
    try {
      String[] sent = trackedSend("ebciaudit", "not an address");
      // a reply of the recipient to the broadcast, read from the bounce box
      Properties mail = new Properties();
      mail.put("mail.smtp.host", "localhost");
      mail.put("mail.smtp.port", "3025");
      MimeMessage reply = new MimeMessage(Session.getInstance(mail));
      reply.setFrom(address("ebciaudit"));
      reply.setRecipients(Message.RecipientType.TO, sent[0] + "@localhost");
      reply.setSubject("EbCiAway " + RUN);
      reply.setText("I am away.");
      Transport.send(reply, new InternetAddress[] { new InternetAddress("bounce@localhost") });
      server.processBounces(true);
      // the failed send (audit) and the replied one (replych)
      for (String mode : List.of("audit", "replych")) {
        String out = poll(() -> {
          String o = ebtool("ebciaudit", "-action", "ciquery", "-moniker", sent[0], "-mode", mode);
          return o.contains("<rec>") ? o : null;
        }, "the " + mode + " record");
        assertTrue(out, out.replaceAll("\\s", "").matches("(?s).*<CHSTATUS_CD>_30</CHSTATUS_CD><RESPTRACKING_CD>77</RESPTRACKING_CD><SUBJECT_ID1>A</SUBJECT_ID1></rec>.*"));
      }
      // the recipient audit selects the columns named, and no other text
      String to = address("ebciaudit");
      assertTrue(ebtool("ebciaudit", "-action", "audit", "-recipient", to, "-vars", "address").contains("<ADDRESS>" + to + "</ADDRESS>"));
      assertFalse(ebtool("ebciaudit", "-action", "audit", "-recipient", to, "-vars", "'x'").contains("<'X'>"));
    } finally {
      server.setServerProperties(properties);
      server.setConfigObject(saved);
      BulkEmailBounceConfig restore = server.getBounceConfigObject();
      restore.removeCategory(restore.getCategory("EbCiAway"));
      server.setBounceConfigObject(restore);
    }
  }

  static String crontab() throws Exception {
    Process p = new ProcessBuilder("crontab", "-l").redirectErrorStream(true).start();
    return new String(p.getInputStream().readAllBytes(), "UTF-8");
  }

  @Test
  public void scheduleListAndDelete() throws Exception {
    BulkEmailServer server = TestServer.login("ebschedule", "");
    table("EBSCHEDULE_TO");
    table("EBSCHEDULE_OTHER", address("ebschedule"));
    String m = broadcast(server, null, "EbSchedule" + RUN, "EBSCHEDULE_TO");
    String out = ebtool("ebschedule", "-action", "schedule", "-moniker", m, "-table", "EBSCHEDULE_OTHER", "-jdbc_driver", "org.h2.Driver",
        "-jdbc_uri", H2, "-jdbc_userid", "sa", "-jdbc_password", "", "-type", "once", "-xml",
        "-startInMillis", Long.toString(System.currentTimeMillis() + 3L * 24 * 3600 * 1000));
    assertTrue(out, out.contains("Broadcast EbSchedule" + RUN + " scheduled.") && out.contains("<ScheduledID>"));
    String id = out.substring(out.indexOf("<ScheduledID>") + 13, out.indexOf("</ScheduledID>"));
    try {
      assertTrue(crontab().contains(id));
      out = ebtool("ebschedule", "-action", "schedule", "-list");
      assertTrue(out, out.contains("<Id>" + id + "</Id>\n<Moniker>" + m + "</Moniker>") && out.contains("<Table>EBSCHEDULE_OTHER@" + H2 + "</Table>"));
      // the line's command, run as cron runs it (\% is a %; sh -c with a bare environment), calls home/ebtool
      Files.write(new File(TestServer.home(), "classpath").toPath(), System.getProperty("java.class.path").getBytes("UTF-8"));
      String line = crontab().lines().filter(l -> l.contains(id)).findFirst().get();
      ProcessBuilder cron = new ProcessBuilder("/bin/sh", "-c", line.split(" ", 6)[5].replace("\\%", "%"));
      cron.environment().clear();
      cron.environment().putAll(java.util.Map.of("PATH", "/usr/bin:/bin", "SHELL", "/bin/sh", "HOME", System.getProperty("user.home"),
          "LOGNAME", System.getProperty("user.name")));
      assertEquals(0, cron.start().waitFor());
      List<Message> mail = mailbox(address("ebschedule"), 1);
      assertEquals(1, mail.size());
      assertEquals("EbSchedule" + RUN + " subject", mail.get(0).getSubject());
      assertEquals("<DeletedItem>" + id + "</DeletedItem>", ebtool("ebschedule", "-action", "schedule", "-delete", id).trim());
    } finally {
      for (Object o : server.getScheduleManager().getScheduledBroadcasts())
        if (id.equals(((ScheduledBroadcast) o).getId()))
          server.getScheduleManager().removeScheduledBroadcast((ScheduledBroadcast) o);
    }
    assertFalse(ebtool("ebschedule", "-action", "schedule", "-list").contains(id));
    assertFalse(crontab().contains(id));
  }

  @Test
  public void stopEndsTheServer() throws Exception {
    File log = File.createTempFile("ebstop", ".log");
    int port = TestServer.freePort();
    Process p = TestServer.child(port, log); // the shared server must not stop
    try {
      StringWriter out = new StringWriter();
      String host = System.getProperty("java.rmi.server.hostname");
      ebTool.ebtool(new PrintWriter(out), new String[] {"-server", "localhost:" + port, "-user", "ebstop", "-nobanner", "-action", "stop"}, false);
      if (host != null)
        System.setProperty("java.rmi.server.hostname", host);
      assertEquals("Stopped", out.toString().trim());
      assertTrue("the server process ended", p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
    } finally {
      p.destroyForcibly();
      log.delete();
    }
  }

  @Test
  public void scheduleMistakesGiveTheirMessage() throws Exception {
    assertEquals("Specify a start time with -start or -startInMillis.", ebtool("ebschedule", "-action", "schedule", "-moniker", "x").trim());
    String out = ebtool("ebschedule", "-action", "schedule", "-startInMillis", "soon", "-xml");
    assertTrue(out, out.contains("<ebtool action=\"schedule\">\n<error>\nThe start time is not valid.\n</error>\n</ebtool>"));
    assertEquals("The broadcast could not be scheduled.\nSpecify the broadcast with -broadcast or -moniker.",
        ebtool("ebschedule", "-action", "schedule", "-startInMillis", "1").trim());
    assertEquals("No schedule with ID EbNoSuch" + RUN + ".", ebtool("ebschedule", "-action", "schedule", "-delete", "EbNoSuch" + RUN).trim());
  }

  @Test
  public void mistakesGiveTheirMessage() throws Exception {
    String nosuch = "EbNoSuch" + RUN;
    assertEquals("ERROR: No broadcast named " + nosuch + ".", ebtool("eberr", "-action", "delete", "-broadcast", nosuch).trim());
    assertEquals("ERROR: No broadcast named " + nosuch + ".", ebtool("eberr", "-action", "audit", "-broadcast", nosuch).trim());
    assertEquals("ERROR: Specify a broadcast with -broadcast, -moniker or -appid.", ebtool("eberr", "-action", "summary").trim());
    assertEquals("ERROR: New group name must be specified.", ebtool("eberr", "-action", "makegroup").trim());
    assertEquals("ERROR: Job not found.", ebtool("eberr", "-action", "cancel", "-jid", "nope").trim());
    assertEquals("ERROR: A sql file must be specified (-in).", ebtool("eberr", "-action", "load", "-table", "X").trim());
    assertEquals("<error>\nSpecify an application ID with -appid.\n</error>", ebtool("eberr", "-action", "appid", "-remove").trim());
    assertEquals("The preview could not be sent.\nSpecify a preview address with -paddr.", ebtool("eberr", "-action", "preview", "-broadcast", nosuch).trim());
    String out = ebtool("eberr", "-action", "renamegroup", "-path", "\\" + nosuch, "-name", "x");
    assertTrue(out, out.startsWith("ERROR: ") && out.contains("The folder does not exist."));
    out = ebtool("eberr", "-action", "log", "-moniker", "Broadcast_" + nosuch);
    assertTrue(out, out.startsWith("ERROR: ") && out.contains("The broadcast does not exist."));
    assertEquals("ERROR: Security ebtool action only supported with basic security.", ebtool("eberr", "-action", "security", "-listusers").trim());
    out = ebtool("eberr", "-action", "nosuchcmd");
    assertTrue(out, out.startsWith("The command could not be loaded: Nosuchcmd"));
    assertTrue(ebtool("eberr").startsWith("No action was given."));
    assertEquals("ERROR: Set SASExePath or WorkspaceHost in the server properties.", ebtool("eberr", "-action", "sas").trim());
    assertEquals("ERROR: Customer Intelligence web service is not configured.", ebtool("eberr", "-action", "ciproxy").trim());
    assertEquals("<error>\nERROR: Specify a broadcast with -broadcast, -moniker or -appid.\n</error>", ebtool("eberr", "-action", "ciquery").trim());
  }
}
