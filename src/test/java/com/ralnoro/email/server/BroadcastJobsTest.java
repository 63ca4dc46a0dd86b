package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** Broadcasts: new (each type), create, update, move, remove, exists, list, edit locks, content streams, HTML validation. */
public class BroadcastJobsTest {

  static BulkEmailServerRemoteStreamImpl stream(String s) throws Exception {
    return new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
  }

  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
    return out.toString("UTF-8");
  }

  private static Vector monikers(Vector members) throws Exception {
    Vector v = new Vector();
    for (int i = 0; i < members.size(); i++)
      if (members.get(i) instanceof BulkEmailBroadcast)
        v.add(((BulkEmailBroadcast) members.get(i)).getMoniker());
    return v;
  }

  @Test
  public void newBroadcastOfEachType() throws Exception {
    BulkEmailServer server = TestServer.login("broadcasts", "");
    BulkEmailBroadcastGroup group = server.createGroup(null, "BroadcastJobs types");
    int[] types = { 4, 5, 6, 8, 9 };
    for (int i = 0; i < types.length; i++) {
      BulkEmailBroadcast b = server.newEmailBroadcast(types[i]);
      assertEquals(types[i], b.getType());
      b.setName("type " + types[i]);
      String moniker = server.createEmailBroadcast(group, b);
      BulkEmailBroadcast stored = server.getBroadcast(moniker);
      assertEquals(types[i], stored.getType());
      assertEquals(b.getClass(), stored.getClass());
      assertEquals("broadcasts", stored.getCreatedUser());
    }
    Vector created = monikers(server.getGroupMembers(group));
    assertEquals(types.length, created.size());
    server.removeGroup(group); // with its broadcasts
    Vector left = monikers(server.getEmailBroadcasts());
    for (int i = 0; i < created.size(); i++)
      assertFalse(left.contains(created.get(i)));
  }

  @Test
  public void createUpdateMoveRemoveAndContentStreams() throws Exception {
    BulkEmailServer server = TestServer.login("broadcasts", "");
    BulkEmailBroadcastGroup from = server.createGroup(null, "BroadcastJobs from");
    BulkEmailBroadcastGroup to = server.createGroup(null, "BroadcastJobs to");
    BulkEmailBroadcast b = server.newEmailBroadcast(5);
    b.setName("spring offer");
    b.setSubject("Spring");
    b.setFrom("<<Name>> <sender@localhost>");
    b.setHtmlStream(stream("<html><body>Hello <b>spring</b></body></html>"));
    b.setTextStream(stream("Hello spring"));
    String moniker = server.createEmailBroadcast(from, b);

    assertTrue(server.broadcastExists(from, "spring offer"));
    assertFalse(server.broadcastExists(to, "spring offer"));
    assertTrue(monikers(server.getEmailBroadcasts()).contains(moniker));
    BulkEmailBroadcast stored = server.getBroadcast(moniker);
    assertEquals("spring offer <sender@localhost>", stored.getFrom());
    assertEquals("\\BroadcastJobs from", stored.getGroupPath());
    assertEquals("<html><body>Hello <b>spring</b></body></html>",
        read(new BulkEmailServerStreamAdapter(server.getServerStream(stored.getHtmlPart()))));
    assertEquals("Hello spring", read(new BulkEmailServerStreamAdapter(server.getServerStream(stored.getTextPart()))));

    BulkEmailBroadcast twin = server.newEmailBroadcast(5);
    twin.setName("Spring Offer");
    try {
      server.createEmailBroadcast(from, twin);
      fail("a second broadcast of the same name in one group accepted");
    } catch (RemoteException e) {
      // refused
    }

    stored.setSubject("Spring, updated");
    stored.setHtmlStream(stream("<html><body>new</body></html>"));
    stored.setMailFrom("<<Moniker>>@localhost");
    server.updateBroadcast(stored);
    stored = server.getBroadcast(moniker);
    assertEquals("Spring, updated", stored.getSubject());
    assertEquals(moniker + "@localhost", stored.getMailFrom());
    assertEquals("<html><body>new</body></html>",
        read(new BulkEmailServerStreamAdapter(server.getServerStream(stored.getHtmlPart()))));

    server.moveBroadcast(to, stored);
    assertEquals("[" + moniker + "]", monikers(server.getGroupMembers(to)).toString());
    assertEquals(0, monikers(server.getGroupMembers(from)).size());
    assertEquals("\\BroadcastJobs to", server.getBroadcast(moniker).getGroupPath());
    BulkEmailBroadcastGroup sub = server.createGroup(to, "sub");
    BulkEmailBroadcast other = server.newEmailBroadcast(5);
    other.setName("in the sub group");
    String otherMoniker = server.createEmailBroadcast(sub, other);
    Vector deep = monikers(new Vector(server.getBroadcastForGroup(to)));
    assertTrue(deep.toString(), deep.contains(moniker) && deep.contains(otherMoniker));
    assertTrue(monikers(new Vector(server.getAllGroupsAndBroadcasts())).containsAll(deep));

    assertEquals(0, server.removeEmailBroadcast(moniker));
    assertFalse(server.broadcastExists(to, "spring offer"));
    assertFalse(monikers(server.getEmailBroadcasts()).contains(moniker));
    try {
      server.getBroadcast(moniker);
      fail("removed broadcast still found");
    } catch (RemoteException e) {
      // gone
    }
    try {
      server.removeEmailBroadcast(moniker);
      fail("removed broadcast removed again");
    } catch (RemoteException e) {
      // gone
    }
    server.removeGroup(from);
    server.removeGroup(to);
  }

  @Test
  public void editLocks() throws Exception {
    BulkEmailServer server = TestServer.login("broadcasts", "");
    BulkEmailBroadcast b = server.newEmailBroadcast(5);
    b.setName("BroadcastJobs locked");
    BulkEmailBroadcastGroup group = server.createGroup(null, "BroadcastJobs locks");
    String moniker = server.createEmailBroadcast(group, b);
    b = server.getBroadcast(moniker);
    server.getEditLock(b, "broadcasts@localhost");
    assertEquals("broadcasts@localhost", server.getBroadcast(moniker).getLockedUser());
    server.releaseEditLock(b);
    assertNull(server.getBroadcast(moniker).getLockedUser());
    server.removeGroup(group);
  }

  @Test
  public void htmlValidation() throws Exception {
    BulkEmailServer server = TestServer.login("broadcasts", "");
    server.validateBroadcastHTML(stream("<html>no validation class set</html>"));
    Properties saved = (Properties) server.getServerProperties().clone();
    Properties p = (Properties) saved.clone();
    p.setProperty("HTMLValidationClass", "com.ralnoro.email.server.HTMLSizeValidation");
    p.setProperty("HTMLMaximumSize", "40");
    server.setServerProperties(p);
    try {
      server.validateBroadcastHTML(stream("<html><body>small</body></html>"));
      try {
        server.validateBroadcastHTML(stream("<html><body>" + "x".repeat(100) + "</body></html>"));
        fail("oversized HTML accepted");
      } catch (RemoteException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("0.1 KB"));
      }
    } finally {
      server.setServerProperties(saved);
    }
  }
}
