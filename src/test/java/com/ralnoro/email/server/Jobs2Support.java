package com.ralnoro.email.server;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.mailing;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.history.HistoryRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Vector;

/** Shared steps of the server job tests: remote streams, a recipient table in H2, a static send. */
class Jobs2Support {

  static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  /** Reads a server stream to its end as UTF-8 text. */
  static String text(BulkEmailServerRemoteStream s) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] b = s.read(8192); b != null; b = s.read(8192))
      out.write(b);
    s.close();
    return out.toString("UTF-8");
  }

  /** A stream of the given text, exported for the server to read. */
  static BulkEmailServerRemoteStream stream(String text) throws Exception {
    return new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
  }

  /** Creates (again) an H2 table with an EMAIL column holding the given addresses. */
  static void recipients(String table, String... addresses) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      c.createStatement().execute("CREATE TABLE " + table + " (EMAIL VARCHAR(80))");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?)")) {
        for (String a : addresses) {
          ps.setString(1, a);
          ps.executeUpdate();
        }
      }
    }
  }

  /** Creates a static text broadcast in a new group that mails the rows of an H2 table; returns its moniker. */
  static String staticBroadcast(BulkEmailServer server, String name, String table, String text) throws Exception {
    BulkEmailBroadcastGroup group = server.createGroup(null, name);
    BulkEmailBroadcast b = server.newEmailBroadcast(5);
    mailing(b, name, table);
    b.setTextStream(stream(text));
    return server.createEmailBroadcast(group, b);
  }

  /** Executes a broadcast through the server and waits (bounded) for its completed history record. */
  static HistoryRecord send(BulkEmailServer server, String moniker) throws Exception {
    server.executeEmailBroadcast(server.getBroadcast(moniker));
    for (int i = 0; i < 200; i++) {
      Vector v = server.getHistoryRecords(moniker);
      if (!v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus()))
        return (HistoryRecord) v.get(0);
      Thread.sleep(100);
    }
    assertTrue("no completed history record for " + moniker, false);
    return null;
  }

  /** The first history record of a broadcast whose run was started, once one is written. */
  static HistoryRecord firstRecord(BulkEmailServer server, String moniker) throws Exception {
    Vector v = new Vector();
    for (long end = System.currentTimeMillis() + 20000; v.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100))
      v = server.getAllHistoryRecords(moniker);
    return (HistoryRecord) v.get(0);
  }
}
