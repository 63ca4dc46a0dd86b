package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class ServerStartTest {

  /** A client logs in over RMI behind the licence check and lists the broadcast groups of the store. */
  @Test
  public void loginOverRmiListsTheGroups() throws Exception {
    BulkEmailServer server = TestServer.login("tester", "");
    assertNotNull(server);
    Vector groups = server.getSubGroups(null);
    File[] dirs = BulkEmailUtils.getBroadcastDir().listFiles(File::isDirectory);
    assertEquals(dirs == null ? 0 : dirs.length, groups.size());
  }
}
