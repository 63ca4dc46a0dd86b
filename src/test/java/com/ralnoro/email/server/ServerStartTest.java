package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.util.Vector;

import org.junit.Test;

public class ServerStartTest {

  @Test
  public void loginOverRmiListsTheEmptyGroups() throws Exception {
    BulkEmailServer server = TestServer.login("tester", "");
    assertNotNull(server);
    Vector groups = server.getSubGroups(null);
    assertEquals(0, groups.size());
  }
}
