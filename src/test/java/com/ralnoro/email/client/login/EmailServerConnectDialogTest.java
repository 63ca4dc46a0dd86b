package com.ralnoro.email.client.login;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManager;
import com.ralnoro.email.rmi.BulkEmailConnectionManagerFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The connect dialog against the test server: a saved connection chosen in the dialog and accepted
 * with OK gives a live server session; Cancel gives none. Needs a display.
 */
@SuppressWarnings("unchecked")
public class EmailServerConnectDialogTest {

  private static void click(EmailServerConnectDialog d, String button) {
    ((JButton) field(d, button)).doClick();
  }

  @Test
  public void savedConnectionOpensSessionAndCancelGivesNone() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    TestServer.start();
    BulkEmailConnectionManager mgr = BulkEmailConnectionManagerFactory.getConnectionManager();
    Vector saved = new Vector(mgr.getConnections());
    BulkEmailConnection before = mgr.getDefaultConnection();
    BulkEmailConnection c = mgr.newConnection();
    c.setConnectionName("dt2 connect " + System.currentTimeMillis());
    c.setServer("localhost:" + TestServer.start());
    c.setUser("dt2connect");
    c.setPassword("");
    mgr.getConnections().add(c);
    try {
      EmailServerConnectDialog[] d = new EmailServerConnectDialog[1];
      SwingUtilities.invokeAndWait(() -> d[0] = new EmailServerConnectDialog());
      BulkEmailServer[] got = new BulkEmailServer[1];
      Thread t = new Thread(() -> got[0] = d[0].getConnection(false));
      t.start();
      poll(() -> d[0].isShowing(), "the connect dialog");
      SwingUtilities.invokeAndWait(() -> {
        for (int i = 0; i < d[0].m_connection_combo.getItemCount(); i++)
          if (d[0].m_connection_combo.getItemAt(i).toString().equals(c.toString()))
            d[0].m_connection_combo.setSelectedIndex(i);
        click(d[0], "m_btnOK");
      });
      t.join(30000);
      assertNotNull("session opened", got[0]);
      assertNotNull(got[0].getAllGroups());

      SwingUtilities.invokeAndWait(() -> d[0] = new EmailServerConnectDialog());
      got[0] = null;
      t = new Thread(() -> got[0] = d[0].getConnection(false));
      t.start();
      poll(() -> d[0].isShowing(), "the connect dialog");
      SwingUtilities.invokeAndWait(() -> click(d[0], "m_btnCancel"));
      t.join(30000);
      assertNull(got[0]);
      assertEquals(false, t.isAlive());
    } finally {
      mgr.setConnections(saved);
      mgr.makeDefaultConnection(before);
    }
  }

  @Test
  public void dialogOpensWithNoSavedConnections() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailConnectionManager mgr = BulkEmailConnectionManagerFactory.getConnectionManager();
    Vector saved = new Vector(mgr.getConnections());
    BulkEmailConnection before = mgr.getDefaultConnection();
    mgr.getConnections().clear();
    try {
      EmailServerConnectDialog d = onEdtGet(() -> new EmailServerConnectDialog());
      assertEquals(0, d.m_connection_combo.getItemCount());
      onEdt(() -> d.dispose());
    } finally {
      mgr.setConnections(saved);
      mgr.makeDefaultConnection(before);
    }
  }
}
