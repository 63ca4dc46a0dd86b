package com.ralnoro.email.client.broadcast.wizard;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.jdbc.explorer.JDBCExplorerTest;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The new broadcast wizard as the monitor's New command opens it, driven page by page to Finish;
 * the broadcast it makes is read back on the test server. Needs a display (skipped when headless).
 */
public class BroadcastWizardTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("wizard", "");
    s_monitor = open(s_server);
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  private static BulkEmailBroadcast stored(String name) throws Exception {
    Vector v = s_server.getEmailBroadcasts();
    for (int i = 0; i < v.size(); i++)
      if (((BulkEmailBroadcast) v.get(i)).getName().equals(name))
        return (BulkEmailBroadcast) v.get(i);
    return null;
  }

  /** Opens the wizard with the New command and fills the name page and the type page. */
  private static BroadcastWizard start(String name, String type) throws Exception {
    Set<Window> before = windows();
    command(s_monitor, "_new_");
    BroadcastWizard w = (BroadcastWizard) window("Broadcast name", before);
    poll(() -> texts(w).contains("Broadcast name"), "the name page");
    type(w, 0, name);
    next(w, "Broadcast type:");
    choose(w, type);
    return w;
  }

  /** Presses Next and waits for the page showing the text. */
  private static void next(BroadcastWizard w, String page) throws Exception {
    javax.swing.SwingUtilities.invokeLater(() -> w.getNextButton().doClick());
    poll(() -> texts(w).contains(page), "the page showing " + page + " (now " + texts(w) + ")");
  }

  /** Types the value into the last showing text field. */
  private static void typeLast(BroadcastWizard w, String value) throws Exception {
    onEdt(() -> {
      java.util.List<javax.swing.text.JTextComponent> t = all(w, javax.swing.text.JTextComponent.class);
      t.get(t.size() - 1).setText(value);
    });
  }

  /** Goes on to the table page and picks the table of the bulkemail connection. */
  private static void source(BroadcastWizard w, String table) throws Exception {
    next(w, "Table structure source");
    choose(w, "bulkemail");
    typeLast(w, table);
  }

  /** Unticks opening the new broadcast and presses Finish. */
  private static void finish(BroadcastWizard w) throws Exception {
    onEdt(() -> {
      for (JCheckBox c : all(w, JCheckBox.class))
        c.setSelected(false);
    });
    press(w, "Finish");
    poll(() -> !w.isShowing(), "the wizard closed");
  }

  @Test
  public void dynamicEmailBroadcastFromATablePickedOnMariaDb() throws Exception {
    String name = "Wizard dynamic " + RUN;
    String table = "WIZARD_DYNAMIC_" + RUN;
    try (Connection c = DriverManager.getConnection(JDBCExplorerTest.MARIADB, "bulkemail", "bulkemail")) {
      c.createStatement().execute("CREATE TABLE " + table + " (EMAIL VARCHAR(200), NAME VARCHAR(100))");
    }
    Set<Window> before = windows();
    BroadcastWizard w = start(name, "Dynamic");
    next(w, "Table structure source");
    // the picker names the table as MariaDB reads it: database.table
    pickTable(w, "mariadb", "bulkemail", table);
    next(w, "E-mail address variable");
    type(w, 0, "Wizard dynamic subject");
    next(w, "Dynamic content");
    next(w, "Summary");
    assertTrue(texts(w), texts(w).contains("bulkemail." + table));
    finish(w);
    closeNew(before);

    BulkEmailBroadcast b = poll(() -> stored(name), "the broadcast on the server");
    assertEquals("Wizard dynamic subject", b.getSubject());
    assertEquals("bulkemail." + table, b.getTable());
  }

  @Test
  public void staticEmailBroadcastWhenTheServerOffersIt() throws Exception {
    String name = "Wizard static " + RUN;
    java.io.File text = java.io.File.createTempFile("wizard-static", ".txt");
    java.nio.file.Files.write(text.toPath(), "Static wizard text".getBytes("UTF-8"));
    table("WIZARD_STATIC", address("wizard-static"));
    java.util.Properties saved = (java.util.Properties) s_server.getServerProperties().clone();
    java.util.Properties p = (java.util.Properties) saved.clone();
    p.setProperty("StaticEmailSupported", "true");
    com.ralnoro.email.rmi.ServerProperties.setProperties(s_server, p);
    Set<Window> before = windows();
    try {
      BroadcastWizard w = start(name, "Static");
      source(w, "PUBLIC.WIZARD_STATIC");
      next(w, "E-mail address variable");
      type(w, 0, "Wizard static subject");
      next(w, "Static content");
      typeLast(w, text.toURI().toString());
      next(w, "Summary");
      assertTrue(texts(w), texts(w).contains("Static broadcast"));
      finish(w);
    } finally {
      com.ralnoro.email.rmi.ServerProperties.setProperties(s_server, saved);
      closeNew(before);
    }
    BulkEmailBroadcast b = poll(() -> stored(name), "the broadcast on the server");
    assertEquals("Wizard static subject", b.getSubject());
    assertEquals("PUBLIC.WIZARD_STATIC", b.getTable());
    assertEquals(5, b.getType());
  }

  @Test
  public void fromKeptAfterTheAddressWarningStillStoresTheHeaders() throws Exception {
    String name = "Wizard from " + RUN;
    table("WIZARD_FROM", address("wizard-from"));
    // the wizard keeps the From as the next wizard's default: put it back afterwards
    String lastFrom = WizardPreferences.m_prefs.get("BESWizLastFrom", "bulkemail@localhost");
    Set<Window> before = windows();
    try {
      BroadcastWizard w = start(name, "Dynamic");
      source(w, "PUBLIC.WIZARD_FROM");
      next(w, "E-mail address variable");
      EmailHeaderPanel h = find(w, EmailHeaderPanel.class);
      onEdt(() -> {
        ((JTextField) field(h, "subject_entry")).setText("Wizard from subject");
        ((JTextField) field(h, "from_entry")).setText("Sales, Team <sales@localhost>");
        ((JTextField) field(h, "reply_entry")).setText("reply@localhost");
      });
      javax.swing.SwingUtilities.invokeLater(() -> w.getNextButton().doClick());
      // the From fails the syntax check and the user keeps it
      answer("Yes", w);
      poll(() -> texts(w).contains("Dynamic content"), "the content page");
      next(w, "Summary");
      finish(w);
    } finally {
      closeNew(before);
      WizardPreferences.m_prefs.put("BESWizLastFrom", lastFrom);
    }
    BulkEmailBroadcast b = poll(() -> stored(name), "the broadcast on the server");
    assertEquals("Wizard from subject", b.getSubject());
    assertEquals("Sales, Team <sales@localhost>", b.getFrom());
    assertEquals("reply@localhost", b.getReplyTo());
  }

  @Test
  public void smsBroadcastFromAJdbcTable() throws Exception {
    String name = "Wizard sms " + RUN;
    Set<Window> before = windows();
    try {
      table("WIZARD_SMS", address("wizard-sms"));
      BroadcastWizard w = start(name, "SMS");
      before.add(w);
      source(w, "PUBLIC.WIZARD_SMS");
      next(w, "Enter the SMS header");
      type(w, 1, "Wizard sms subject");
      type(w, 2, "sms@localhost");
      next(w, "SMS content");
      type(w, 0, "Wizard sms text");
      next(w, "Summary");
      assertTrue(texts(w), texts(w).contains("SMS broadcast"));
      finish(w);
    } finally {
      closeNew(before);
    }
    BulkEmailBroadcast b = poll(() -> stored(name), "the broadcast on the server");
    assertEquals("Wizard sms subject", b.getSubject());
    assertEquals("PUBLIC.WIZARD_SMS", b.getTable());
    assertEquals(6, b.getType());
  }

  @Test
  public void smsHeaderAsksForAGatewayWhenNoneLoaded() throws Exception {
    java.io.File g = new java.io.File(TestServer.home(), "config/gateways.xml"), off = new java.io.File(g + ".off");
    Set<Window> before = windows();
    try {
      table("WIZARD_NOGATEWAY", address("wizard-nogateway"));
      assertTrue(g.renameTo(off));
      BroadcastWizard w = start("Wizard no gateway " + RUN, "SMS");
      before.add(w);
      source(w, "PUBLIC.WIZARD_NOGATEWAY");
      next(w, "Enter the SMS header");
      SMSHeaderPanel h = find(w, SMSHeaderPanel.class);
      poll(() -> ((javax.swing.JComboBox) field(h, "gateway_combo")).isEditable(), "the gateways loaded");
      onEdt(() -> ((JTextField) field(h, "from_entry")).setText("sms@localhost"));
      javax.swing.SwingUtilities.invokeLater(() -> w.getNextButton().doClick());
      answer("OK", w);
      assertTrue(texts(w), texts(w).contains("Enter the SMS header"));
    } finally {
      off.renameTo(g);
      closeNew(before);
    }
  }

  @Test
  public void trackedVariablesStaySelectedAfterASingleVariableUpdate() throws Exception {
    Set<Window> before = windows();
    try {
      BroadcastWizard w = start("Wizard tracked " + RUN, "Dynamic");
      before.add(w);
      w.getNewBroadcast().setTableVariableList(new Vector(java.util.List.of("CITY", "EMAIL", "NAME")));
      w.getNewBroadcast().setTrackColumns(new Vector(java.util.List.of("CITY", "NAME")));
      DynamicContent3Panel p = onEdtGet(() -> new DynamicContent3Panel(w));
      int[] selected = onEdtGet(() -> {
        p.onNewBroadcastUpdated("ClickatellContent");
        p.onNewBroadcastUpdated("DynamicContent1");
        return ((javax.swing.JList) field(p, "trackCol_list")).getSelectedIndices();
      });
      assertEquals(2, selected.length);
    } finally {
      closeNew(before);
    }
  }

  @Test
  public void appIdCorrelationKeepsTheMobileContentUrl() throws Exception {
    Set<Window> before = windows();
    java.util.Properties saved = setProperties(s_server, "AppIdCorrelationClass", "ExampleAppIdExits");
    try {
      BroadcastWizard w = start("Wizard appid " + RUN, "Dynamic");
      before.add(w);
      w.getNewBroadcast().setMobileSource("file:/wizard/mobile.html");
      MultiContentPanel mcp = onEdtGet(() -> new MultiContentPanel(w));
      poll(() -> field(mcp, "mobileURL_entry"), "the content page built");
      javax.swing.SwingUtilities.invokeLater(() -> mcp.onNewBroadcastUpdated("appid"));
      poll(() -> "Correlated subject".equals(w.getNewBroadcast().getSubject()), "the correlated broadcast");
      // the exit leaves the mobile source as it was: the mobile field shows it
      assertEquals("file:/wizard/mobile.html",
          onEdtGet(() -> ((com.ralnoro.visuals.common.SmartComboBox) field(mcp, "mobileURL_entry")).getText()));
    } finally {
      s_server.setServerProperties(saved);
      closeNew(before);
    }
  }
}
