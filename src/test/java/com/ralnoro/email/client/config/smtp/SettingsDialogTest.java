package com.ralnoro.email.client.config.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.send.JavaMailServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The SMTP settings dialog against the GreenMail SMTP host: OK stores the settings and sends the
 * test message through them; an unreachable host brings the Yes/No prompt, and No keeps the dialog
 * open and reports it not confirmed. Needs a display.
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

  private static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
        return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text);
        if (b != null)
          return b;
      }
    }
    return null;
  }

  private static Boolean[] open(SettingsDialog d) throws Exception {
    Boolean[] r = new Boolean[1];
    new Thread(() -> r[0] = d.post()).start();
    long end = System.currentTimeMillis() + 15000;
    while (!d.isShowing() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    return r;
  }

  private static void ok(SettingsDialog d) throws Exception {
    Field f = SettingsDialog.class.getDeclaredField("okBtn");
    f.setAccessible(true);
    JButton b = (JButton) f.get(d);
    SwingUtilities.invokeLater(() -> b.doClick());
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
    ok(d[0]);
    long end = System.currentTimeMillis() + 20000;
    while ((r[0] == null || mailCount() == before) && System.currentTimeMillis() < end)
      Thread.sleep(100);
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
    AbstractButton no = null;
    end = System.currentTimeMillis() + 20000;
    while (no == null && System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w != d[0] && w.isShowing() && button((Container) w, "No") != null)
          no = button((Container) w, "No");
      Thread.sleep(50);
    }
    assertNotNull("failure prompt", no);
    AbstractButton n = no;
    SwingUtilities.invokeAndWait(() -> n.doClick());
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue("dialog stays open", d[0].isShowing());
    assertEquals(null, r2[0]);
    SwingUtilities.invokeAndWait(() -> d[0].dispose());
    end = System.currentTimeMillis() + 5000;
    while (r2[0] == null && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertFalse(r2[0]);
  }
}
