package com.ralnoro.email.server;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.setSecurity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.UserGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** Sessions and users: log in and out, change password, users and groups under none, basic and oma security. */
public class SessionJobsTest {

  private static boolean connected(BulkEmailServer server, String user) throws Exception {
    Vector list = server.getClientConnections();
    for (int i = 0; i < list.size(); i++)
      if (user.equals(((BulkEmailServerConnectionInfo) list.get(i)).getClientUser()))
        return true;
    return false;
  }

  @Test
  public void loginListsTheConnectionAndCloseEndsIt() throws Exception {
    BulkEmailServer server = TestServer.login("session-close", "");
    assertEquals(4, server.getAuthLevel()); // security none: everyone is an administrator
    assertEquals(11, server.getSecurityManager().getType());
    assertTrue(connected(server, "session-close"));
    server.close();
    assertFalse(connected(TestServer.login("session-other", ""), "session-close"));
  }

  @Test
  public void basicSecurityUsersGroupsAndPasswords() throws Exception {
    BulkEmailServer none = TestServer.login("session-basic", "");
    try {
      none.changePassword("a", "b");
      fail("change password needs basic security");
    } catch (java.rmi.RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().length() > 0);
    }
    setSecurity(none, 12);
    try {
      try {
        TestServer.login("admin", "wrong");
        fail("bad password accepted");
      } catch (SecurityException e) {
        // refused
      }
      BulkEmailServer admin = TestServer.login("admin", "admin");
      assertEquals(4, admin.getAuthLevel());
      BulkEmailServerSecurityMgr mgr = admin.getSecurityManager();
      assertEquals(12, mgr.getType());

      mgr.addUser("jobs1user", "pw1", 2);
      try {
        mgr.addUser("JOBS1USER", "x", 1);
        fail("duplicate user accepted");
      } catch (java.rmi.RemoteException e) {
        // refused
      }
      Vector groups = mgr.getUserGroups();
      UserGroup g = mgr.newUserGroup("jobs1group");
      g.addMember("jobs1user");
      groups.add(g);
      mgr.setUserGroups(groups);
      assertTrue(mgr.getUserGroup("jobs1group").isMember("jobs1user"));
      String xml = new String(Files.readAllBytes(new File(TestServer.home(), "config/users.xml").toPath()), "UTF-8");
      assertTrue(xml, xml.contains("jobs1user") && xml.contains("jobs1group"));

      BulkEmailServer user = TestServer.login("jobs1user", "pw1");
      assertEquals(2, user.getAuthLevel());
      try {
        user.getSecurityManager();
        fail("a level 2 user reached the security manager");
      } catch (java.rmi.RemoteException e) {
        // refused
      }
      user.changePassword("pw1", "pw2");
      TestServer.login("jobs1user", "pw2").close();
      try {
        TestServer.login("jobs1user", "pw1");
        fail("old password still accepted");
      } catch (SecurityException e) {
        // refused
      }
      user.close();
      mgr.removeUser("jobs1user");
      setSecurity(admin, 11);
    } finally {
      if (LoginImpl.getSecurityManager().getType() != 11)
        setSecurity(TestServer.login("admin", "admin"), 11);
    }
    assertEquals(11, TestServer.login("session-after", "").getSecurityManager().getType());
  }

  @Test
  public void omaSecurityAsksTheMetadataServer() throws Exception {
    setSecurity(TestServer.login("session-oma", ""), 13);
    try {
      try {
        TestServer.login("someone", "secret");
        fail("metadata login accepted");
      } catch (SecurityException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("No metadata server"));
      }
      // the built-in administrator account needs no metadata server
      BulkEmailServer root = TestServer.login("semroot", "semroot1");
      assertEquals(4, root.getAuthLevel());
      setSecurity(root, 11);
    } finally {
      if (LoginImpl.getSecurityManager().getType() != 11)
        setSecurity(TestServer.login("semroot", "semroot1"), 11);
    }
  }
}
