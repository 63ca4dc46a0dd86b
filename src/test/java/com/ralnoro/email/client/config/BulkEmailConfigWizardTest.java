package com.ralnoro.email.client.config;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.all;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.find;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdt;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.prop;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.monitor.MonitorTestSupport.Home;
import com.ralnoro.email.security.BulkEmailServerUser;
import com.ralnoro.email.server.ConfigImpl;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * The wizard's Finish copies its collected settings (NewConfigInfo) into the server's config object
 * and writes config.xml into the home; the server reads that file with ConfigImpl.
 */
public class BulkEmailConfigWizardTest {

  @Rule
  public Home m_home = new Home();

  @Test
  public void finishWritesTheSettingsTheServerReadsBack() throws Exception {
    ConfigImpl config = new ConfigImpl(1);
    NewConfigInfo info = new NewConfigInfo();
    info.syncConfigObject(config);

    info.setSendRetries(7);
    info.setSendMode(3);
    info.setSendTestDelay(25);
    info.setLoggingLevel(3);
    info.setThreadContextMax(33);
    info.setThreadStaticMax(44);
    info.setSpoolerThreads(5);
    info.setFrom("wizard@localhost");
    info.setReplyTo("reply-wizard@localhost");
    info.setJDBCdriver("org.h2.Driver");
    info.setJDBCURI("jdbc:h2:tcp://localhost:9092/./wizardtest");
    info.setJDBCtable("WIZARD_CONTACTS");
    info.setTrackerHref("http://localhost:8080/tracking/redir?w=1");
    info.setCrumbHref("http://localhost:8080/tracking/crumblet?w=1");

    // what Finish does with the collected settings
    info.updateConfigObject(config);
    ConfigImpl.write(config);

    ConfigImpl read = new ConfigImpl(1);
    assertEquals(7, read.getSendRetrys());
    assertEquals(3, read.getSendMode());
    assertEquals(25, read.getTestDelay());
    assertEquals(3, read.getLoggingLevel());
    assertEquals(33, read.getContextMaxThreads());
    assertEquals(44, read.getStaticMaxThreads());
    assertEquals(5, read.getSpoolerThreads());
    assertEquals("wizard@localhost", read.getDefaultFrom());
    assertEquals("reply-wizard@localhost", read.getDefaultReplyTo());
    assertEquals("org.h2.Driver", read.getJDBCDriver());
    assertEquals("jdbc:h2:tcp://localhost:9092/./wizardtest", read.getJDBCUri());
    assertEquals("WIZARD_CONTACTS", read.getJDBCDefaultTable());
    assertEquals("http://localhost:8080/tracking/redir?w=1", read.getTrackerHREF());
    assertEquals("http://localhost:8080/tracking/crumblet?w=1", read.getCrumbHREF());
    // the SMTP server of the shipped home survives the round trip
    assertEquals(1, read.getEmailServers().size());
    assertTrue(new File(m_home.dir, "config/config.xml").length() > 0);
  }

  @Test
  public void writeKeepsMarkupCharactersTheMailFromAndTheNullMode() throws Exception {
    ConfigImpl config = new ConfigImpl(1);
    config.setDefaultSubject("News & <offers>");
    config.setDefaultMailFrom("bounce@localhost");
    config.setTrackerHREF("http://localhost:8080/tracking/redir?a=1&b=2");
    config.setSendMode(2);
    ConfigImpl.write(config);

    ConfigImpl read = new ConfigImpl(1);
    assertEquals("News & <offers>", read.getDefaultSubject());
    assertEquals("bounce@localhost", read.getDefaultMailFrom());
    assertEquals("http://localhost:8080/tracking/redir?a=1&b=2", read.getTrackerHREF());
    assertEquals(2, read.getSendMode());
  }

  @Test
  public void finishKeepsThePreviewTimeoutTheServerHad() throws Exception {
    ConfigImpl config = new ConfigImpl(1);
    config.setPreviewTimeout(90000);
    NewConfigInfo info = new NewConfigInfo();
    info.syncConfigObject(config);
    info.updateConfigObject(config);
    assertEquals(90000, config.getPreviewTimeout());
  }

  @Test
  public void userDialogClosedByItsWindowIsNotConfirmed() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    boolean[] ok = { true };
    Thread t = new Thread(() -> ok[0] = new UserDialog(new BulkEmailServerUser("wizuser", "", 3)).post());
    t.start();
    UserDialog d = window(UserDialog.class);
    // a close that comes before show() waits in its modal loop would leave that loop waiting
    poll(() -> t.getState() == Thread.State.WAITING, "the dialog's modal loop");
    onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
    t.join(10000);
    assertFalse(t.isAlive() || ok[0]);
  }

  @Test
  public void gridWizardPagesStoreWhatIsEnteredOnThem() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    ConfigImpl config = new ConfigImpl(2);
    BulkEmailConfigWizard wiz = new BulkEmailConfigWizard(config, new ReplyMgrConfigImpl(), new JFrame());
    try {
      List<JSpinner> threads = all(find(wiz, ThreadsPanel.class), JSpinner.class, true);
      threads.get(0).setValue(Integer.valueOf(21));
      threads.get(threads.size() - 1).setValue(Integer.valueOf(4));
      Container send = find(wiz, SendPanel.class);
      List<JSpinner> sendSpinners = all(send, JSpinner.class, true);
      sendSpinners.get(0).setValue(Integer.valueOf(6));
      sendSpinners.get(1).setValue(Integer.valueOf(35));
      find(send, JCheckBox.class).setSelected(true);

      JButton next = null;
      for (JButton b : all(wiz.getRootPane(), JButton.class, true))
        if (b.getText() != null && b.getText().indexOf("Next") != -1)
          next = b;
      next.doClick(); // intro -> threads
      next.doClick(); // threads -> send: the threads page stores its values
      next.doClick(); // send -> tracking: the send page stores its values
      assertEquals(21, wiz.getNewConfig().getThreadContextMax());
      assertEquals(6, wiz.getNewConfig().getSendRetries());

      // Finish, after the tracking page: the settings into the config object, the file written
      wiz.getNewConfig().updateConfigObject(wiz.getServerConfigObject());
      ConfigImpl.write(wiz.getServerConfigObject());
    } finally {
      wiz.dispose();
    }
    ConfigImpl read = new ConfigImpl(2);
    assertEquals(21, read.getContextMaxThreads());
    assertEquals(4, read.getSpoolerThreads());
    assertEquals(6, read.getSendRetrys());
    assertEquals(3, read.getSendMode());
    assertEquals(35, read.getTestDelay());
  }
  @Test
  public void checklistPageShowsAndSavesTheStepsOfTheHome() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    TestServer.copy(new File("home/doc").toPath(), new File(m_home.dir, "doc").toPath());
    BulkEmailConfigWizard wiz = new BulkEmailConfigWizard(new ConfigImpl(1), new ReplyMgrConfigImpl(), new JFrame());
    File saved = new File(m_home.dir, "checklist.html");
    try {
      wiz.getNewConfig().setConfigureServlets(true);
      // Next on the dynamic page and on the general page, the way to the checklist: each builds it
      find(wiz, DynamicTabPanel.class).onNext();
      find(wiz, ThreadsTabPanel.class).validateData();
      for (JButton b : all(find(wiz, SummaryPanel.class), JButton.class, true))
        if (prop("SaveAs.txt").equals(b.getText()))
          SwingUtilities.invokeLater(() -> b.doClick());
      JFileChooser chooser = poll(() -> {
        for (Window w : Window.getWindows())
          if (w.isShowing() && find(w, JFileChooser.class) != null)
            return find(w, JFileChooser.class);
        return null;
      }, "the save dialog");
      onEdt(() -> {
        chooser.setSelectedFile(saved);
        chooser.approveSelection();
      });
      poll(() -> saved.length() > 0, "the checklist saved");
    } finally {
      onEdt(() -> wiz.dispose());
    }
    String html = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
    for (String part : new String[] { "start", "tracking", "webapp", "replymgr", "foundation", "props", "samples", "first" }) {
      String f = new String(Files.readAllBytes(new File("home/doc/diy/" + part + ".html").toPath()), "UTF-8");
      assertTrue(part, html.contains(f.substring(f.indexOf("<h3>") + 4, f.indexOf("</h3>"))));
    }
    // the host and the WAR files filled in
    assertFalse(html, html.contains("{0}") || html.contains("{1}"));
    assertTrue(html, html.contains(new File(m_home.dir, "deployments/bess.war").getPath()));
    assertTrue(html, html.contains(new File(m_home.dir, "deployments/sdm.war").getPath()));
  }

  @Test
  public void finishBuildsTheStudioWarFromTheHomesWebapp() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    TestServer.copy(new File("home/mid").toPath(), new File(m_home.dir, "mid").toPath());
    BulkEmailConfigWizard wiz = new BulkEmailConfigWizard(new ConfigImpl(1), new ReplyMgrConfigImpl(), new JFrame());
    SecurityManager old = System.getSecurityManager();
    try {
      ProgressDialog pdlg = new ProgressDialog(wiz);
      find(wiz, TrackingPanel.class).createWarFiles(pdlg); // the tracking page packs mid/*.war
      System.setSecurityManager(new SecurityManager() {
        public void checkPermission(Permission p) {
        }

        public void checkExit(int status) {
          throw new SecurityException("exit " + status);
        }
      });
      // exits on success only; a failure shows its modal exception dialog, the thread then stays
      Throwable[] end = new Throwable[1];
      Thread t = new Thread(() -> {
        try {
          wiz.writeWarFiles(pdlg);
        } catch (Throwable e) {
          end[0] = e;
        }
      });
      t.start();
      t.join(30000);
      assertEquals("exit 0", end[0] == null ? "no exit" : end[0].getMessage());
    } finally {
      System.setSecurityManager(old);
      wiz.dispose();
    }
    try (ZipFile war = new ZipFile(new File(m_home.dir, "deployments/sdm.war"))) {
      assertNotNull(war.getEntry("WEB-INF/web.xml"));
      assertNotNull(war.getEntry("broadcastTable.jsp"));
    }
  }
}
