package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLogin;
import com.ralnoro.email.server.TestServer;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.rmi.Naming;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * The monitor's stop command against a server of its own in a child JVM (the shared test server must
 * not stop): No keeps it running, Yes ends its process. Needs a display (skipped when headless).
 */
public class BulkEmailMonitorStopTest {

  @Test
  public void stopAsksThenEndsTheServerProcess() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    if (System.getProperty("java.rmi.server.hostname") == null)
      System.setProperty("java.rmi.server.hostname", "localhost"); // as TestServer sets it: the monitor's listener calls back here
    File out = File.createTempFile("stop-server", ".log");
    int port = TestServer.freePort();
    Process p = TestServer.child(port, out);
    BulkEmailMonitor m = null;
    try {
      String url = "//localhost:" + port + "/BulkEmailServerLogin";
      BulkEmailServer server = ((BulkEmailServerLogin) Naming.lookup(url)).getServerInterface("monitor-stop", "", "localhost", "monitor-stop");
      m = open(server);
      BulkEmailMonitor monitor = m;

      Set<Window> before = windows();
      command(m, "_stop_");
      press(window(prop("StopServer.txt"), before), prop("No.txt"));
      onEdt(() -> {});
      assertFalse(monitor.serverStopped);
      server.getServerStatus(); // still answers
      assertTrue(p.isAlive());

      before = windows();
      command(m, "_stop_");
      press(window(prop("StopServer.txt"), before), prop("Yes.txt"));
      assertTrue("the server process ended", p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
      poll(() -> monitor.serverStopped, "the monitor's stopped state");
      assertNull(monitor.emailServer);
      try {
        Naming.lookup(url);
        fail("a stopped server still takes logins");
      } catch (Exception e) {
        // refused: nothing listens on the port any more
      }
    } finally {
      if (m != null) {
        BulkEmailMonitor d = m;
        onEdt(() -> d.dispose());
      }
      p.destroyForcibly();
      out.delete();
    }
  }
}
