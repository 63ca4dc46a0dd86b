package com.ralnoro.email.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.rmi.RemoteException;

import org.junit.Test;

/** Logs: the server log, a broadcast's log and its audit stream. */
public class LogJobsTest {

  @Test
  public void serverBroadcastAndAuditLogsTellOfASend() throws Exception {
    BulkEmailServer server = TestServer.login("logs-send", "");
    Jobs2Support.recipients("LOGJOBS_TO", "logjobs1@localhost");
    String id = Jobs2Support.staticBroadcast(server, "LogJobs send", "LOGJOBS_TO", "Hello logs");
    Jobs2Support.send(server, id);

    String serverLog = Jobs2Support.text(server.getLogStream());
    assertTrue(serverLog, serverLog.contains(id));
    String log = Jobs2Support.text(server.getBroadcastLogStream(id));
    assertTrue(log, log.contains("Finished execution of LogJobs send (" + id + ")"));
    String audit = Jobs2Support.text(server.getBroadcastAuditStream(id));
    assertTrue(audit, audit.contains(",sent,logjobs1@localhost"));
  }

  @Test
  public void logsOutsideTheLogFolderAreRefused() throws Exception {
    BulkEmailServer server = TestServer.login("logs-outside", "");
    java.nio.file.Files.write(new java.io.File(TestServer.home(), "outside.log").toPath(), "secret".getBytes());
    try {
      server.getBroadcastLogStream("../outside");
      fail("a file outside the log folder was served");
    } catch (RemoteException e) {
      // refused
    }
  }
}
