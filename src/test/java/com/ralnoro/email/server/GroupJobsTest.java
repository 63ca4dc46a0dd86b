package com.ralnoro.email.server;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.setSecurity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** Broadcast groups: create, rename, move, remove, list, properties and access lists. */
public class GroupJobsTest {

  private static Vector names(Vector groups) throws Exception {
    Vector v = new Vector();
    for (int i = 0; i < groups.size(); i++)
      v.add(((BulkEmailBroadcastGroup) groups.get(i)).getName());
    return v;
  }

  @Test
  public void createRenameMoveRemoveAndList() throws Exception {
    BulkEmailServer server = TestServer.login("groups", "");
    BulkEmailBroadcastGroup a = server.createGroup(null, "GroupJobs A");
    BulkEmailBroadcastGroup b = server.createGroup(null, "GroupJobs B");
    server.createGroup(a, "child");
    assertTrue(names(server.getSubGroups(null)).containsAll(java.util.Arrays.asList("GroupJobs A", "GroupJobs B")));
    assertEquals("[child]", names(server.getSubGroups(a)).toString());
    assertEquals("\\GroupJobs A\\child", ((BulkEmailBroadcastGroup) server.getSubGroups(a).get(0)).getGroupPath());

    try {
      server.createGroup(null, "GroupJobs A");
      fail("duplicate group name accepted");
    } catch (RemoteException e) {
      // refused
    }
    try {
      server.createGroup(null, "GroupJobs/slash");
      fail("group name with a path separator accepted");
    } catch (RemoteException e) {
      // refused
    }

    server.renameGroup(b, "GroupJobs B2");
    Vector top = names(server.getSubGroups(null));
    assertTrue(top.toString(), top.contains("GroupJobs B2") && !top.contains("GroupJobs B"));
    try {
      server.renameGroup(b, "GroupJobs A");
      fail("rename onto an existing group accepted");
    } catch (RemoteException e) {
      // refused
    }

    String moniker = a.getMoniker();
    server.moveGroup(a, b);
    assertFalse(names(server.getSubGroups(null)).contains("GroupJobs A"));
    BulkEmailBroadcastGroup moved = server.getGroupByMoniker(moniker);
    assertEquals("\\GroupJobs B2\\GroupJobs A", moved.getGroupPath());
    assertEquals("[child]", names(server.getSubGroups(moved)).toString());
    try {
      server.moveGroup(b, moved);
      fail("group moved into its own sub group");
    } catch (RemoteException e) {
      // refused
    }

    server.removeGroup(b);
    assertFalse(names(server.getSubGroups(null)).contains("GroupJobs B2"));
    try {
      server.getGroupByMoniker(moniker);
      fail("removed group still found");
    } catch (RemoteException e) {
      // gone
    }
  }

  @Test
  public void groupMovesIntoASiblingWhoseNameStartsWithItsOwn() throws Exception {
    BulkEmailServer server = TestServer.login("groups-prefix", "");
    BulkEmailBroadcastGroup a = server.createGroup(null, "GroupJobs pre");
    BulkEmailBroadcastGroup b = server.createGroup(null, "GroupJobs prefix");
    String moniker = a.getMoniker();
    server.moveGroup(a, b);
    assertEquals("\\GroupJobs prefix\\GroupJobs pre", server.getGroupByMoniker(moniker).getGroupPath());
    server.removeGroup(b);
  }

  @Test
  public void groupMoveKeepsABroadcastFileThatDoesNotLoad() throws Exception {
    BulkEmailServer server = TestServer.login("groups-broken", "");
    BulkEmailBroadcastGroup a = server.createGroup(null, "GroupJobs broken");
    BulkEmailBroadcastGroup b = server.createGroup(null, "GroupJobs keeper");
    File broken = new File(TestServer.home(), "broadcasts/GroupJobs broken/Broken.xml");
    Files.write(broken.toPath(), "not a broadcast".getBytes());
    try {
      server.moveGroup(a, b);
    } catch (RemoteException e) {
      // refused
    }
    assertTrue(broken.exists() || new File(TestServer.home(), "broadcasts/GroupJobs keeper/GroupJobs broken/Broken.xml").exists());
    broken.delete();
    server.removeGroup(a);
    server.removeGroup(b);
  }

  @Test
  public void propertiesAndAccessLists() throws Exception {
    BulkEmailServer admin = TestServer.login("groups-admin", "");
    BulkEmailBroadcastGroup hidden = admin.createGroup(null, "GroupJobs hidden");
    BulkEmailBroadcastGroup readOnly = admin.createGroup(null, "GroupJobs readonly");
    admin.setGroupDescription(readOnly, "read only for reader");
    Properties p = readOnly.getProperties();
    p.setProperty("WriteDenyList", "jobs1reader");
    readOnly = admin.setGroupProperties(readOnly, p);
    assertEquals("read only for reader", readOnly.getDescription());
    Properties h = hidden.getProperties();
    h.setProperty("ReadDenyList", "jobs1reader");
    admin.setGroupProperties(hidden, h);
    // a sub group inherits the access lists of its parent
    assertEquals("jobs1reader", admin.createGroup(readOnly, "inherits").getProperties().getProperty("WriteDenyList"));

    setSecurity(admin, 12);
    BulkEmailServerSecurityMgr mgr = null;
    try {
      BulkEmailServer basicAdmin = TestServer.login("admin", "admin");
      mgr = basicAdmin.getSecurityManager();
      mgr.addUser("jobs1reader", "pw", 3);
      BulkEmailServer reader = TestServer.login("jobs1reader", "pw");
      Vector top = names(reader.getSubGroups(null));
      assertTrue(top.toString(), top.contains("GroupJobs readonly") && !top.contains("GroupJobs hidden"));
      assertTrue(names(basicAdmin.getSubGroups(null)).contains("GroupJobs hidden"));
      try {
        reader.createGroup(readOnly, "denied");
        fail("write-denied group accepted a sub group");
      } catch (RemoteException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("GroupJobs readonly"));
      }
      try {
        reader.setGroupProperties(readOnly, new Properties());
        fail("a non-administrator set group properties");
      } catch (RemoteException e) {
        // refused
      }
      assertEquals("jobs1reader", reader.createGroup(null, "GroupJobs reader's").getLastModifiedUser());
      mgr.removeUser("jobs1reader");
      setSecurity(basicAdmin, 11);
      for (Object g : basicAdmin.getSubGroups(null))
        if (((BulkEmailBroadcastGroup) g).getName().startsWith("GroupJobs"))
          basicAdmin.removeGroup((BulkEmailBroadcastGroup) g);
    } finally {
      if (LoginImpl.getSecurityManager().getType() != 11)
        setSecurity(TestServer.login("admin", "admin"), 11);
    }
  }
}
