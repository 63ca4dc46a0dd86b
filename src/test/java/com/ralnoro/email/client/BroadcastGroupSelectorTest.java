package com.ralnoro.email.client;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;

import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The group selector against the test server: it loads the server's groups, preselects the initial
 * (nested) group, and OK hands that group back; Cancel reports no choice. Needs a display.
 */
public class BroadcastGroupSelectorTest {

  private static Boolean post(BroadcastGroupSelector s, String button) throws Exception {
    Boolean[] r = new Boolean[1];
    Thread t = new Thread(() -> r[0] = s.post());
    t.start();
    poll(() -> s.isShowing(), "the selector");
    onEdt(((JButton) field(s, button))::doClick);
    t.join(15000);
    return r[0];
  }

  @Test
  public void okReturnsThePreselectedGroupCancelReturnsNone() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2select", "");
    BulkEmailBroadcastGroup parent = server.createGroup(null, "dt2 selector " + System.currentTimeMillis());
    BulkEmailBroadcastGroup child = server.createGroup(parent, "dt2 child");
    BroadcastGroupSelector[] s = new BroadcastGroupSelector[1];
    SwingUtilities.invokeAndWait(() -> s[0] = new BroadcastGroupSelector(server, child));
    BroadcastGroupSelectorPanel panel = (BroadcastGroupSelectorPanel) s[0].getContentPane().getComponent(1);
    panel.join();
    assertTrue(post(s[0], "okBtn"));
    BulkEmailBroadcastGroup chosen = s[0].getSelectedGroup();
    assertNotNull("a group chosen", chosen);
    assertEquals(child.getGroupPath(), chosen.getGroupPath());

    SwingUtilities.invokeAndWait(() -> s[0] = new BroadcastGroupSelector(server, child));
    assertFalse(post(s[0], "cancelBtn"));
  }
}
