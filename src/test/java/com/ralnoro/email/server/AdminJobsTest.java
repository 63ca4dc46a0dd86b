package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerListenerAdapter;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.email.rmi.PreviewList;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Server admin: config and properties, status, pause/resume, cleanup, listeners, connections, lists. */
public class AdminJobsTest {

  static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  /** A listener of the given remote interface that records the names of the calls it receives. */
  @SuppressWarnings("unchecked")
  static <T> T recorder(Class<T> type, List<String> calls) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
      if (m.getDeclaringClass() == Object.class)
        return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : "recorder";
      calls.add(m.getName());
      return null;
    });
  }

  static void waitFor(List<String> calls, String name) throws InterruptedException {
    for (int i = 0; i < 100 && !calls.contains(name); i++)
      Thread.sleep(50);
    assertTrue(calls.toString(), calls.contains(name));
  }

  @Test
  public void serverPropertiesAndConfigAreStoredAndReadBack() throws Exception {
    BulkEmailServer server = TestServer.login("admin-props", "");
    Properties p = server.getServerProperties();
    p.setProperty("HTMLMaximumSize", "54321");
    server.setServerProperties(p);
    assertEquals("54321", server.getServerProperty("HTMLMaximumSize", ""));
    String stored = new String(Files.readAllBytes(new File(TestServer.home(), "config/server.properties").toPath()), "UTF-8");
    assertTrue(stored, stored.contains("HTMLMaximumSize=54321"));
    assertEquals(H2, server.getConfigObject().getJDBCUri());
  }

  @Test
  public void pauseAndResumeChangeTheStatusAndTellListeners() throws Exception {
    BulkEmailServer server = TestServer.login("admin-pause", "");
    List<String> calls = new CopyOnWriteArrayList<>();
    BulkEmailServerListenerAdapter listener = new BulkEmailServerListenerAdapter(recorder(BulkEmailServerListener.class, calls));
    server.addServerListener(listener);
    try {
      assertEquals(2, server.getServerStatus().getState());
      server.pauseServer();
      assertEquals(1, server.getServerStatus().getState());
      waitFor(calls, "onPause");
    } finally {
      server.resumeServer();
    }
    assertEquals(2, server.getServerStatus().getState());
    waitFor(calls, "onResume");
    server.removeServerListener(listener);
  }

  @Test
  public void cleanupRemovesLogsOfGoneBroadcastsAndKeepsTheServerLog() throws Exception {
    BulkEmailServer server = TestServer.login("admin-cleanup", "");
    File gone = new File(TestServer.home(), "logs/AdminJobsGone.log");
    Files.write(gone.toPath(), "old".getBytes());
    server.cleanupLogs();
    assertFalse(gone.exists());
    assertTrue(new File(server.getLogFile()).exists());
  }

  @Test
  public void lockListenerHearsAnEditLock() throws Exception {
    BulkEmailServer server = TestServer.login("admin-lock", "");
    List<String> calls = new CopyOnWriteArrayList<>();
    BroadcastLockListener local = recorder(BroadcastLockListener.class, calls);
    BroadcastLockListener remote = (BroadcastLockListener) UnicastRemoteObject.exportObject(local, 0);
    server.addLockListener(remote);
    BulkEmailBroadcastGroup group = server.createGroup(null, "AdminJobs locks");
    BulkEmailBroadcast b = server.newEmailBroadcast(0);
    b.setName("AdminJobs locked");
    b = server.getBroadcast(server.createEmailBroadcast(group, b));
    server.getEditLock(b, "admin-lock");
    waitFor(calls, "onBroadcastLock");
    server.releaseEditLock(b);
    waitFor(calls, "onBroadcastUnLock");
    server.removeLockListener(remote);
    UnicastRemoteObject.unexportObject(local, true);
  }

  @Test
  public void serverListenerHearsABroadcastMove() throws Exception {
    BulkEmailServer server = TestServer.login("admin-move", "");
    List<String> calls = new CopyOnWriteArrayList<>();
    BulkEmailServerListenerAdapter listener = new BulkEmailServerListenerAdapter(recorder(BulkEmailServerListener.class, calls));
    server.addServerListener(listener);
    BulkEmailBroadcastGroup from = server.createGroup(null, "AdminJobs move from");
    BulkEmailBroadcastGroup to = server.createGroup(null, "AdminJobs move to");
    BulkEmailBroadcast b = server.newEmailBroadcast(0);
    b.setName("AdminJobs moved");
    b = server.getBroadcast(server.createEmailBroadcast(from, b));
    server.moveBroadcast(to, b);
    waitFor(calls, "onBroadcastMove");
    server.removeServerListener(listener);
  }

  @Test
  public void threadListenerHearsTheThreadsOfASend() throws Exception {
    BulkEmailServer server = TestServer.login("admin-threads", "");
    List<String> calls = new CopyOnWriteArrayList<>();
    BulkEmailServerThreadListener local = recorder(BulkEmailServerThreadListener.class, calls);
    BulkEmailServerThreadListener remote = (BulkEmailServerThreadListener) UnicastRemoteObject.exportObject(local, 0);
    server.addThreadListener(remote);
    Jobs2Support.recipients("ADMINJOBS_TO", "adminjobs@localhost");
    Jobs2Support.send(server, Jobs2Support.staticBroadcast(server, "AdminJobs threads", "ADMINJOBS_TO", "Hello threads"));
    waitFor(calls, "onStartThread");
    waitFor(calls, "onFinishThread");
    server.removeThreadListener(remote);
    UnicastRemoteObject.unexportObject(local, true);
  }

  @Test
  public void connectionManagerAndTableColumnsReachTheDatabase() throws Exception {
    BulkEmailServer server = TestServer.login("admin-jdbc", "");
    JDBCNamedConnectionManager mgr = server.getConnectionManager();
    assertFalse(mgr.getConnections().isEmpty());
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS ADMINJOBS_COLS (EMAIL VARCHAR(80), FIRSTNAME VARCHAR(40))");
    }
    Vector cols = server.getTableColumns(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""), "ADMINJOBS_COLS");
    assertEquals("[EMAIL, FIRSTNAME]", cols.toString());
  }

  @Test
  public void throttledDomainsDistributionAndPreviewListsAreKept() throws Exception {
    BulkEmailServer server = TestServer.login("admin-lists", "");
    Properties t = new Properties();
    t.setProperty("slow.localhost", "10");
    server.setThrottledDomains(t);
    assertEquals("10", server.getThrottledDomains().getProperty("slow.localhost"));

    Vector previews = new Vector();
    previews.add(new PreviewList("AdminJobs team", "a@localhost,b@localhost"));
    server.setPreviewLists(previews);
    assertEquals("[a@localhost, b@localhost]", ((PreviewList) server.getPreviewLists().get(0)).getAddresses().toString());

    DistributionListImpl d = new DistributionListImpl();
    d.setName("AdminJobs dlist");
    Vector lists = new Vector();
    lists.add(d);
    server.setDistributionLists(lists);
    assertEquals("AdminJobs dlist", server.getDistributionList("AdminJobs dlist").getName());
  }
}
