package com.ralnoro.email.client.response;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static com.ralnoro.email.client.response.ReplyDataViewerTest.*;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.AspJobsTest;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.email.servlets.TestWebApps;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gateway.Air2WebGateway;

/**
 * The query viewer as the monitor's query command opens it on a tracked broadcast that was sent
 * (audit rows), opened and clicked (event and link rows in its response table) and replied to: each
 * tab's records, saved to a file and mailed. Needs a display (skipped when headless).
 */
public class QueryViewerTest {

  private static final String NAME = "Query viewer " + RUN;
  private static final String TO = address("query-viewer-to");
  private static final String LINK = "http://localhost/query-viewer-offer";
  private static final String REPLY = "Query viewer reply " + RUN;
  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;
  private static QueryViewer s_viewer;

  @BeforeClass
  public static void sendAndOpen() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    TestWebApps.start(); // the tracking tier the server tracks through
    s_server = TestServer.login("query-viewer", "");
    table("QV_TO", TO);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(4);
    b.setName(NAME);
    b.setSubject(NAME);
    b.setFrom("bulkemail@localhost");
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable("QV_TO");
    b.setAddrVar("EMAIL");
    b.setHtmlStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(("<html><body><a href=\"" + LINK + "\">offer</a></body></html>").getBytes("UTF-8")), "UTF-8"));
    Vector links = new Vector();
    links.add(LINK);
    b.setTrackedHtmlLinks(links);
    b.setTrackedVariables(new Vector());
    ((BulkEmailDynamicBroadcast) b).setResponseTable("QV_RESP_" + RUN);
    String moniker = send(b);
    mailbox(TO);
    // the recipient opens and clicks (the tracking tier writes the rows, see BessJobsTest) and replies
    String q = "table=QV_RESP_" + RUN + "&_mid_=" + moniker + "&_id_=" + URLEncoder.encode(TO, "UTF-8");
    TestWebApps.request("/bess/crumblet?" + q, null, null).getResponseCode();
    TestWebApps.request("/bess/redir?" + q + "&_lid_=1&link=" + URLEncoder.encode(LINK, "UTF-8"), null, null).getResponseCode();
    reply(TO, REPLY);

    // the monitor's query command on the broadcast selected in the explorer
    QueryViewer.m_prefs.clear(); // the viewers keep the event types and where clauses of the last run
    s_monitor = open(s_server);
    select(NAME);
    command(s_monitor, "_query_");
    s_viewer = window(QueryViewer.class);
  }

  /** Creates the broadcast in a group of its name and sends it with the audit table QV_AUDIT; returns its moniker. */
  private static String send(BulkEmailBroadcast b) throws Exception {
    BulkEmailServerConfig config = s_server.getConfigObject();
    String auditTable = config.getAuditTable();
    int auditLevel = config.getAuditLevel();
    config.setAuditTable("QV_AUDIT");
    config.setAuditDriver("org.h2.Driver");
    config.setAuditUri(H2);
    config.setAuditUser("sa");
    config.setAuditPassword("");
    config.setAuditLevel(9);
    s_server.setConfigObject(config);
    try {
      String moniker = s_server.createEmailBroadcast(s_server.createGroup(null, b.getName()), b);
      s_server.executeEmailBroadcast(s_server.getBroadcast(moniker));
      poll(() -> {
        Vector v = s_server.getHistoryRecords(moniker);
        return !v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus());
      }, "the completed send");
      return moniker;
    } finally {
      config = s_server.getConfigObject();
      config.setAuditTable(auditTable);
      config.setAuditLevel(auditLevel);
      s_server.setConfigObject(config);
    }
  }

  /** Selects the group of the name in the explorer tree, then its broadcast in the list, as clicks do. */
  private static void select(String name) throws Exception {
    selectGroup(s_monitor, name);
    selectBroadcast(name);
  }

  private static void selectBroadcast(String name) throws Exception {
    JTable list = poll(() -> all(s_monitor.getBroadcastExplorerView(), JTable.class).get(0), "the broadcast list");
    poll(() -> list.getRowCount() > 0 && name.equals(((BroadcastItem) list.getValueAt(0, 0)).getBroadcast().getName()), "the broadcast in the list");
    onEdt(() -> {
      list.setRowSelectionInterval(0, 0);
      list.dispatchEvent(new FocusEvent(list, FocusEvent.FOCUS_GAINED));
    });
  }

  @AfterClass
  public static void close() throws Exception {
    if (s_viewer != null)
      onEdt(() -> s_viewer.dispose());
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  private static JTable tab(String title) throws Exception {
    JTabbedPane tabs = s_viewer.getTabber();
    int i = tabs.indexOfTab(title);
    onEdt(() -> tabs.setSelectedIndex(i));
    return all((Container) tabs.getComponentAt(i), JTable.class).get(0);
  }

  @Test
  public void eventsAreShownAndMailed() throws Exception {
    JTable t = tab("Events");
    choose(s_viewer, "Query all events");
    poll(() -> cells(t).contains("view|") && cells(t).contains("click|"), "the open and the click");
    String mail = email(s_viewer, address("query-viewer-mail"));
    assertTrue(mail, mail.startsWith("Query results for " + NAME + "\n") && mail.contains("\nview,") && mail.contains("\nclick,") && mail.contains(LINK));
  }

  @Test
  public void linksAndRepliesAreShown() throws Exception {
    JTable links = tab("Links");
    poll(() -> cells(links).contains(LINK), "the clicked link");
    JTable replies = tab("Replies");
    poll(() -> cells(replies).contains(REPLY), "the reply");
  }

  @Test
  public void auditIsShownAndSaved() throws Exception {
    JTable t = tab("Audit");
    poll(() -> cells(t).contains("sent|") && cells(t).contains(TO), "the sent row");
    saveAs(s_viewer, "audit", TO);
  }

  @Test
  public void eventTypeAndWhereClauseNarrowTheEventsAndABrokenClauseIsRefused() throws Exception {
    JTable t = tab("Events");
    choose(s_viewer, "Query view events");
    poll(() -> cells(t).contains("view|") && !cells(t).contains("click|"), "the open alone");
    choose(s_viewer, "Query all events");
    JTextField where = all((Container) s_viewer.getTabber().getSelectedComponent(), JTextField.class).get(0);
    onEdt(() -> {
      where.setText("LINK IS NOT NULL");
      where.postActionEvent();
    });
    poll(() -> cells(t).contains("click|") && !cells(t).contains("view|"), "the click alone");
    Set<Window> before = windows();
    onEdt(() -> where.setText("LINK = 'x"));
    SwingUtilities.invokeLater(() -> where.postActionEvent());
    Window w = window("The query failed.", before);
    onEdt(() -> w.dispose());
    assertTrue(cells(t), cells(t).contains("click|"));
    onEdt(() -> {
      where.setText("");
      where.postActionEvent();
    });
    poll(() -> cells(t).contains("view|"), "all events again");
  }

  @Test
  public void aStaticBroadcastWithoutAnAuditIsNotQueried() throws Exception {
    String name = "Query viewer static " + RUN;
    BulkEmailBroadcastGroup g = s_server.createGroup(null, name);
    selectGroup(s_monitor, name); // then the new broadcast comes to the list by its event
    BulkEmailBroadcast b = s_server.newEmailBroadcast(5);
    b.setName(name);
    s_server.createEmailBroadcast(g, b);
    selectBroadcast(name);
    Set<Window> before = windows();
    command(s_monitor, "_query_");
    Window w = window("The static query failed.", before);
    onEdt(() -> w.dispose());
  }

  @Test
  public void anAspBroadcastShowsItsAuditAndSavesIt() throws Exception {
    int port = TestServer.freePort();
    new Air2WebGateway().start(port);
    // a provider and a broadcast as AspJobsTest sends them
    AspProviderManager mgr = s_server.getAspProviderManager();
    AspProvider provider = AspJobsTest.gateway(mgr, "Query viewer gateway " + RUN, "http://localhost:" + port + "/send");
    provider.setDecoderClass("Air2WebDecoder");
    mgr.addAspProvider(provider);
    try (java.sql.Connection c = java.sql.DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS QV_ASP");
      c.createStatement().execute("CREATE TABLE QV_ASP (EMAIL VARCHAR(80), ID VARCHAR(20))");
      c.createStatement().execute("INSERT INTO QV_ASP VALUES ('5550042', 'qv-id-42')");
    }
    String name = "Query viewer ASP " + RUN;
    AspBroadcast b = (AspBroadcast) s_server.newEmailBroadcast(8);
    b.setName(name);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable("QV_ASP");
    b.setAddrVar("EMAIL");
    b.setAspTypeName(provider.getName());
    b.setUrl(provider.getUrl());
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("!EM_AUDITID! <xsl:value-of select='ID'/>\nto:<xsl:value-of select='EMAIL'/>\n".getBytes("UTF-8")), "UTF-8"));
    BulkEmailBroadcast sent = s_server.getBroadcast(send(b));
    // selected and asked again while the send's late events reload the list under the selection
    QueryViewer v = poll(() -> {
      if (QueryViewer.getQueryViewer(sent) == null) {
        select(name);
        command(s_monitor, "_query_");
        Thread.sleep(2000);
      }
      return QueryViewer.getQueryViewer(sent);
    }, "the ASP query viewer");
    try {
      JTable t = all(v.getTabber(), JTable.class).get(0);
      poll(() -> cells(t).contains("5550042"), "the sent row");
      assertTrue(cells(t), cells(t).contains("|qv-id-42|")); // its audit id
      saveAs(v, "asp", "5550042");
    } finally {
      onEdt(() -> v.dispose());
    }
  }
}
