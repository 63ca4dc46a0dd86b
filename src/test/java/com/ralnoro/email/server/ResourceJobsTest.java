package com.ralnoro.email.server;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.client.resources.GeneralTab;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;

import org.junit.Test;

/** Resource library: groups and files created, read, renamed and deleted. */
public class ResourceJobsTest {

  private static List<String> names(Vector v) throws Exception {
    List<String> n = new ArrayList<>();
    for (Object o : v)
      n.add(o instanceof ResourceGroup ? ((ResourceGroup) o).getName() : o.toString());
    return n;
  }

  @Test
  public void groupsAndFilesAreCreatedReadRenamedAndDeleted() throws Exception {
    BulkEmailServer server = TestServer.login("resource-jobs", "");
    ResourceGroup group = server.createResourceGroup(null, "ResourceJobs");
    assertTrue(names(server.getResourceSubGroups(null)).contains("ResourceJobs"));

    RemoteFile file = server.createResourceFile(group, "hello.txt", Jobs2Support.stream("Hello resource"));
    assertTrue(new File(TestServer.home(), "resources/ResourceJobs/hello.txt").exists());
    assertEquals("[hello]", names(server.getResourceGroupMembers(group)).toString());
    assertEquals("Hello resource", Jobs2Support.text(server.getServerStream(file.getUrl())));
    assertEquals("resource-jobs", server.getResourceProperties(file).getProperty("CreatedBy"));
    try {
      server.createResourceFile(group, "hello.txt", Jobs2Support.stream("again"));
      fail("a second file of the same name was accepted");
    } catch (RemoteException e) {
      // refused
    }

    file = server.renameResourceFile(file, "renamed.txt");
    assertEquals("Hello resource", Jobs2Support.text(server.getServerStream(file.getUrl())));
    group = server.renameResourceGroup(group, "ResourceJobs renamed");
    List<String> groups = names(server.getResourceSubGroups(null));
    assertTrue(groups.toString(), groups.contains("ResourceJobs renamed") && !groups.contains("ResourceJobs"));
    Vector members = server.getResourceGroupMembers(group);
    assertEquals("[renamed]", names(members).toString());

    server.removeResourceFile((RemoteFile) members.get(0));
    assertTrue(server.getResourceGroupMembers(group).isEmpty());
    server.removeResourceGroup(group);
    assertFalse(names(server.getResourceSubGroups(null)).contains("ResourceJobs renamed"));
    assertFalse(new File(TestServer.home(), "resources/ResourceJobs renamed").exists());
  }

  @Test
  public void propertySheetShowsTheLastModifierNotTheCreator() throws Exception {
    BulkEmailServer maker = TestServer.login("resource-maker", "");
    ResourceGroup group = maker.createResourceGroup(null, "ResourceModifier");
    maker.createResourceFile(group, "page.txt", Jobs2Support.stream("first"));
    BulkEmailServer editor = TestServer.login("resource-editor", "");
    editor.updateResourceFile(group, "page.txt", Jobs2Support.stream("second"));
    RemoteFile file = (RemoteFile) editor.getResourceGroupMembers(group).get(0);
    GeneralTab tab = new GeneralTab(editor, group, file, null);
    assertEquals("resource-editor", ((JLabel) field(tab, "m_modifiedByValue")).getText());
    editor.removeResourceFile(file);
    editor.removeResourceGroup(group);
  }
}
