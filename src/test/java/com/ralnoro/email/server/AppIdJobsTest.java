package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Properties;

import org.junit.Test;

/** Application ids: register, list, set, remove. */
public class AppIdJobsTest {

  @Test
  public void anAppIdIsRegisteredListedChangedAndRemoved() throws Exception {
    BulkEmailServer server = TestServer.login("appid-admin", "");
    Properties p = new Properties();
    p.setProperty("Name", "AppIdJobs");
    String id = server.registerAppId(p);
    assertTrue(new File(TestServer.home(), "appids/AppId_" + id).exists());
    assertTrue(server.getRegisteredAppIds().contains(id));
    Properties stored = server.getRegisteredAppIdProperties(id);
    assertEquals("AppIdJobs", stored.getProperty("Name"));
    assertEquals("", stored.getProperty("Description"));
    assertTrue(stored.getProperty("Created").length() > 0);

    stored.setProperty("Description", "changed");
    server.setRegisteredAppIdProperties(id, stored);
    assertEquals("changed", server.getRegisteredAppIdProperties(id).getProperty("Description"));

    server.removeRegisteredAppId(id);
    assertFalse(server.getRegisteredAppIds().contains(id));
    try {
      server.getRegisteredAppIdProperties(id);
      fail("a removed app id still has properties");
    } catch (RemoteException e) {
      // gone
    }
  }
}
