package com.ralnoro.email.client.config.smtp;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.send.JavaMailServer;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.stream.IntStream;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The SMTP settings dialog against the GreenMail SMTP host: OK stores the settings and sends the
 * test message through them; an unreachable host brings the Yes/No prompt, and No keeps the dialog
 * open and reports it not confirmed; the window's close control reports it not confirmed too.
 * Needs a display.
 */
public class SettingsDialogTest {

  private static final String TEST_ADDRESS = "test@mail.example";

  private static int mailCount() throws Exception {
    Store store = Session.getInstance(new Properties()).getStore("pop3");
    try {
      store.connect("localhost", 3110, TEST_ADDRESS, TEST_ADDRESS);
    } catch (AuthenticationFailedException e) {
      return 0; // no mail has come to this address yet
    }
    try {
      Folder inbox = store.getFolder("INBOX");
      inbox.open(Folder.READ_ONLY);
      int n = inbox.getMessageCount();
      inbox.close(false);
      return n;
    } finally {
      store.close();
    }
  }

  private static Boolean[] open(SettingsDialog d) throws Exception {
    Boolean[] r = new Boolean[1];
    new Thread(() -> r[0] = d.post()).start();
    poll(() -> d.isShowing(), "the settings dialog");
    return r;
  }

  private static void ok(SettingsDialog d) throws Exception {
    SwingUtilities.invokeLater(((JButton) field(d, "okBtn"))::doClick);
  }

  private static JavaMailServer server(String port) {
    Properties p = new Properties();
    p.setProperty("mail.smtp.host", "localhost");
    p.setProperty("mail.smtp.port", port);
    p.setProperty("mail.smtp.auth", "false");
    p.setProperty("mail.smtp.from", "dt2settings@localhost");
    p.setProperty("mail.smtp.connectiontimeout", "5000");
    p.setProperty("mail.smtp.timeout", "5000");
    return new JavaMailServer(p, "", "");
  }

  @Test
  public void okSendsTestMessageAndUnreachableHostPrompts() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    int before = mailCount();
    JavaMailServer good = server("3025");
    SettingsDialog[] d = new SettingsDialog[1];
    SwingUtilities.invokeAndWait(() -> d[0] = new SettingsDialog(good));
    d[0].setModal(true);
    Boolean[] r = open(d[0]);
    // each provider of the mail library listed once
    JComboBox providers = field(find(d[0], AdvancedPanel.class), "m_provider_cb");
    assertEquals(1, IntStream.range(0, providers.getItemCount()).filter(i -> "com.sun.mail.smtp.SMTPTransport".equals(providers.getItemAt(i))).count());
    ok(d[0]);
    poll(() -> r[0] != null && mailCount() != before, "the test message");
    assertEquals(Boolean.TRUE, r[0]);
    assertEquals(before + 1, mailCount());
    assertEquals("3025", good.getServerProperties().getProperty("mail.smtp.port"));

    // nothing listens on the closed port: the prompt comes, No keeps the dialog open
    int closed;
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    SwingUtilities.invokeAndWait(() -> d[0] = new SettingsDialog(server("" + closed)));
    d[0].setModal(true);
    Boolean[] r2 = open(d[0]);
    ok(d[0]);
    answer("No", d[0]);
    onEdt(() -> { });
    assertTrue("dialog stays open", d[0].isShowing());
    assertEquals(null, r2[0]);
    onEdt(() -> d[0].dispose());
    poll(() -> r2[0] != null, "the dialog's answer");
    assertFalse(r2[0]);
  }

  @Test
  public void closeControlReportsNotConfirmed() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    SettingsDialog d = onEdtGet(() -> new SettingsDialog(server("3025")));
    d.setModal(true);
    Boolean[] r = open(d);
    onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
    poll(() -> r[0] != null, "the dialog's answer");
    assertFalse(r[0]);
  }
}
