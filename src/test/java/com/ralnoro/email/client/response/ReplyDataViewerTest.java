package com.ralnoro.email.client.response;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BounceJobsTest;
import com.ralnoro.email.server.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reply data viewer as the monitor's reply query command opens it: the reply and opt-out tables
 * shown, saved to a file, mailed, and an opt-out removed. Needs a display (skipped when headless).
 */
public class ReplyDataViewerTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;
  private static ReplyDataViewer s_viewer;
  private static final String SUBJECT = "Reply viewer away " + RUN;
  private static final String OPTED = address("reply-viewer-opted");

  /** Sends the menu item of the label as a click does, without waiting for the modal dialog it opens. */
  static void menu(JFrame f, String label) throws Exception {
    JMenuItem item = poll(() -> item(f.getJMenuBar(), label), "the menu item " + label);
    SwingUtilities.invokeLater(() -> item.doClick());
  }

  private static JMenuItem item(Container c, String label) {
    Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
    for (Component k : cs) {
      if (k instanceof JMenuItem && !(k instanceof JMenu) && label.equals(((JMenuItem) k).getText()))
        return (JMenuItem) k;
      if (k instanceof Container && item((Container) k, label) != null)
        return item((Container) k, label);
    }
    return null;
  }

  /** The cell texts of a table, one row a line. */
  static String cells(JTable t) {
    StringBuilder sb = new StringBuilder();
    for (int r = 0; r < t.getRowCount(); r++) {
      for (int c = 0; c < t.getColumnCount(); c++)
        sb.append(t.getValueAt(r, c)).append('|');
      sb.append('\n');
    }
    return sb.toString();
  }

  /** Saves the current tab's table through File / Save as and its file chooser; waits for the file written to hold the text. */
  static void saveAs(JFrame f, String name, String text) throws Exception {
    File dir = Files.createTempDirectory("query").toFile();
    Set<Window> before = windows();
    menu(f, "Save as");
    Window w = window(null, before);
    JFileChooser fc = poll(() -> all(w, JFileChooser.class).get(0), "the file chooser");
    onEdt(() -> {
      fc.setSelectedFile(new File(dir, name));
      fc.approveSelection();
    });
    poll(() -> new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8").contains(text), "the saved file holding " + text);
  }

  /** Mails the current tab's table through File / Email results and its dialog; returns the subject and parts of the mail that came. */
  static String email(JFrame f, String to) throws Exception {
    Set<Window> before = windows();
    menu(f, "Email results");
    Window d = window("Preview address", before);
    type(d, 0, to);
    press(d, "OK");
    mailbox(to);
    Store store = Session.getInstance(new Properties()).getStore("pop3");
    store.connect("localhost", 3110, to, to);
    try {
      Folder inbox = store.getFolder("INBOX");
      inbox.open(Folder.READ_ONLY);
      Message m = inbox.getMessage(1);
      StringBuilder sb = new StringBuilder(m.getSubject()).append('\n');
      Multipart mp = (Multipart) m.getContent();
      for (int i = 0; i < mp.getCount(); i++)
        sb.append(new String(mp.getBodyPart(i).getInputStream().readAllBytes(), "UTF-8")).append('\n');
      return sb.toString();
    } finally {
      store.close();
    }
  }

  /** Mails a reply to the bounce box, which the server reads and records (see BounceJobsTest). */
  static void reply(String from, String subject) throws Exception {
    BounceJobsTest.mailToBounceBox(from, subject, "Thank you.");
    TestServer.login("reply-viewer", "").processBounces(true);
  }

  private static int optOutRows(String upper) throws Exception {
    BulkEmailDataProvider p = s_server.getOptOutProvider();
    try (Connection c = DriverManager.getConnection(p.getURI(), p.getUserID(), p.getPassword());
         PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + s_server.getOptOutTable() + " WHERE ADDRESS = ?")) {
      ps.setString(1, upper);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1);
    }
  }

  @BeforeClass
  public static void openViewer() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("reply-viewer", "");
    reply(address("reply-viewer-from"), SUBJECT);
    // an opted-out address as the opt-out table holds it (see OptOutJobsTest)
    BulkEmailDataProvider op = s_server.getOptOutProvider();
    try (Connection c = DriverManager.getConnection(op.getURI(), op.getUserID(), op.getPassword())) {
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS " + s_server.getOptOutTable() + " (ADDRESS VARCHAR(200))");
      PreparedStatement ins = c.prepareStatement("INSERT INTO " + s_server.getOptOutTable() + " (ADDRESS) VALUES (?)");
      ins.setString(1, OPTED.toUpperCase());
      ins.executeUpdate();
    }
    ReplyDataViewer.m_prefs.clear(); // the viewer keeps the reply types and where clauses of the last run
    s_monitor = open(s_server);
    command(s_monitor, "_bquery_");
    s_viewer = window(ReplyDataViewer.class);
  }

  @AfterClass
  public static void close() throws Exception {
    if (s_viewer != null)
      onEdt(() -> s_viewer.dispose());
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  private static JTable tab(int index) throws Exception {
    JTabbedPane tabs = all(s_viewer, ReplyTabber.class).get(0);
    onEdt(() -> tabs.setSelectedIndex(index));
    return all((Container) tabs.getComponentAt(index), JTable.class).get(0);
  }

  @Test
  public void repliesAreShownSavedAndMailed() throws Exception {
    JTable replies = tab(0);
    poll(() -> cells(replies).contains(SUBJECT), "the reply in the replies tab");
    saveAs(s_viewer, "replies", SUBJECT);
    String mail = email(s_viewer, address("reply-viewer-mail"));
    assertTrue(mail, mail.startsWith("Query results\n") && mail.contains(SUBJECT));
  }

  @Test
  public void anOptOutIsShownAndRemoved() throws Exception {
    JTable optouts = tab(1);
    poll(() -> cells(optouts).contains(OPTED.toUpperCase()), "the opt-out in the opt-out tab");
    Set<Window> before = windows();
    menu(s_viewer, "Remove opt out");
    Window d = window(null, before);
    type(d, 0, OPTED);
    press(d, "OK");
    poll(() -> !cells(optouts).contains(OPTED.toUpperCase()), "the opt-out gone from the tab");
    assertEquals(0, optOutRows(OPTED.toUpperCase()));
  }
}
