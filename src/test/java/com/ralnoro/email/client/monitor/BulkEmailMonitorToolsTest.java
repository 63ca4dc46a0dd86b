package com.ralnoro.email.client.monitor;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.bouncemgr.BulkEmailBounceManager;
import com.ralnoro.email.client.asp.AspDefinitionManager;
import com.ralnoro.email.client.broadcast.wizard.EmailHeaderPanel;
import com.ralnoro.email.client.broadcast.wizard.StaticContentPanel;
import com.ralnoro.email.client.broadcast.wizard.WizardPreferences;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.client.execute.DistributionListManager;
import com.ralnoro.email.client.login.EmailServerConnectDialog;
import com.ralnoro.email.jms.QueueMonitor;
import com.ralnoro.email.jms.TopicMonitor;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManager;
import com.ralnoro.email.rmi.BulkEmailConnectionManagerFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.jdbc.explorer.JDBCExplorer;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor's commands that start the other programs (external editor, browser, managers,
 * explorer, JMS monitors, help, a second connection), through processCommand: each program opens
 * on the monitor's server and shows that server's data. Needs a display (skipped when headless).
 */
@SuppressWarnings("unchecked")
public class BulkEmailMonitorToolsTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("monitor-tools", "");
    s_monitor = open(s_server);
  }

  @AfterClass
  public static void closeMonitor() throws Exception {
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  /** A group of the name holding one static broadcast, selected in the tree and the list as clicks do. */
  private static BulkEmailBroadcast broadcast(String name) throws Exception {
    return broadcast(name, "Tools text");
  }

  private static BulkEmailBroadcast broadcast(String name, String text) throws Exception {
    BulkEmailBroadcastGroup group = s_server.createGroup(null, name);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(5);
    mailing(b, name, "MONITOR_TOOLS");
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"));
    b = s_server.getBroadcast(s_server.createEmailBroadcast(group, b));
    // after its create event no later event lists it again under the selection
    poll(() -> s_monitor.getEventTextArea().getText().contains(name + "\\" + name), "the broadcast's event");
    JTree tree = s_monitor.getBroadcastExplorerView().getTree();
    JTable list = s_monitor.getBroadcastExplorerView().table;
    poll(() -> {
      Enumeration en = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
      while (en.hasMoreElements()) {
        DefaultMutableTreeNode d = (DefaultMutableTreeNode) en.nextElement();
        if (d.getParent() != null && d.getUserObject().toString().equals(name)) {
          onEdt(() -> {
            tree.setSelectionPath(new TreePath(d.getPath()));
            tree.dispatchEvent(new FocusEvent(tree, FocusEvent.FOCUS_GAINED));
            if (list.getRowCount() == 1) {
              list.setRowSelectionInterval(0, 0);
              list.dispatchEvent(new FocusEvent(list, FocusEvent.FOCUS_GAINED));
            }
          });
          Thread.sleep(300);
          return list.getRowCount() == 1 && list.getSelectedRow() == 0;
        }
      }
      return null;
    }, "the broadcast " + name + " selected");
    return b;
  }

  private static File script(String body) throws Exception {
    File f = File.createTempFile("monitor-tools", ".sh");
    f.deleteOnExit();
    Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("UTF-8"));
    f.setExecutable(true);
    return f;
  }

  /** The preference set to the value for the step, then put back. */
  private static void withPref(String key, String value, Callable step) throws Exception {
    String old = ContentEditor.m_prefs.get(key, null);
    ContentEditor.m_prefs.put(key, value);
    try {
      step.call();
    } finally {
      if (old == null)
        ContentEditor.m_prefs.remove(key);
      else
        ContentEditor.m_prefs.put(key, old);
    }
  }

  private interface Callable {
    void call() throws Exception;
  }

  @Test
  public void editTextPutsTheExternallyEditedTextOnTheServer() throws Exception {
    BulkEmailBroadcast b = broadcast("Tools edit text " + RUN);
    File editor = script("sleep 1\nprintf 'Edited %s' \"" + RUN + "\" > \"$1\"");
    withPref("ce.text.editor.command", editor + " {0}", () -> {
      command(s_monitor, "_edit_text_");
      poll(() -> {
        BulkEmailBroadcast now = s_server.getBroadcast(b.getMoniker());
        return now.getLockedUser() == null && ("Edited " + RUN).equals(BulkEmailUtils.getStreamString(
            new BulkEmailServerStreamAdapter(s_server.getServerStream(now.getTextPart())), "UTF-8"));
      }, "the edited text on the server and the lock released");
    });
  }

  @Test
  public void editTextGivesBackTheQuotesOfTheTextsTags() throws Exception {
    BulkEmailBroadcast b = broadcast("Tools edit quotes " + RUN, "Dear <xsl:value-of select='NAME'/><xsl:if test='NAME!=1'>!</xsl:if>");
    File editor = script("sleep 1\nsed -i 's/Dear/Hello/' \"$1\"");
    withPref("ce.text.editor.command", editor + " {0}", () -> {
      command(s_monitor, "_edit_text_");
      poll(() -> {
        BulkEmailBroadcast now = s_server.getBroadcast(b.getMoniker());
        return now.getLockedUser() == null && "Hello <xsl:value-of select='NAME'/><xsl:if test='NAME!=1'>!</xsl:if>".equals(
            BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(s_server.getServerStream(now.getTextPart())), "UTF-8"));
      }, "the edited text with its quotes on the server");
    });
  }

  @Test
  public void anErrorDialogShowsTheErrorsMessage() throws Exception {
    broadcast("Tools edit error " + RUN);
    Set<Window> before = windows();
    withPref("ce.text.editor.command", "/nonexistent/editor-" + RUN + " {0}", () -> {
      command(s_monitor, "_edit_text_");
      try {
        window("An error occurred: error=2, No such file or directory", before);
      } finally {
        closeNew(before);
      }
    });
  }

  @Test
  public void webEditOpensTheBrowserOnTheBroadcastsNavigatorPage() throws Exception {
    BulkEmailBroadcast b = broadcast("Tools web edit " + RUN);
    File opened = File.createTempFile("monitor-tools", ".url");
    opened.delete();
    File browser = script("echo \"$1\" > " + opened);
    String base = "http://localhost/tools-" + RUN + "/";
    Properties saved = setProperties(s_server, "WebAppURL", base);
    ServerProperties.reset(s_server);
    try {
      withPref("ce.browser.cmd", browser + " {0}", () -> {
        command(s_monitor, "_web_edit_");
        String url = poll(() -> opened.exists() ? new String(Files.readAllBytes(opened.toPath()), "UTF-8").trim() : null, "the browser started");
        assertTrue(url, url.startsWith(base + "navigator.jsp?moniker=" + b.getMoniker() + "&CLIENT_TYPE=SDM_Studio&internal=true&server="));
        assertTrue(url, url.contains("&user=monitor-tools&"));
      });
    } finally {
      s_server.setServerProperties(saved);
      ServerProperties.reset(s_server);
      opened.delete();
    }
  }

  @Test
  public void browserGetsAPageWhosePathHasASpaceAsOneArgument() throws Exception {
    File dir = Files.createTempDirectory("monitor tools").toFile();
    File page = new File(dir, "page.html");
    File opened = new File(dir, "opened.txt");
    File browser = script("echo \"$1\" > \"" + opened + "\"");
    withPref("ce.browser.cmd", browser + " {0}", () -> {
      ContentEditorActions.openInBrowser(page);
      String path = poll(() -> opened.length() > 0 ? new String(Files.readAllBytes(opened.toPath()), "UTF-8").trim() : null, "the browser started");
      assertEquals(page.getAbsolutePath(), path);
    });
  }

  @Test
  public void browserGetsAQuotedPageArgumentWithoutTheQuotes() throws Exception {
    File dir = Files.createTempDirectory("monitor tools").toFile();
    File page = new File(dir, "page.html");
    File opened = new File(dir, "opened.txt");
    File browser = script("echo \"$1\" > \"" + opened + "\"");
    withPref("ce.browser.cmd", browser + " \"{0}\"", () -> {
      ContentEditorActions.openInBrowser(page);
      String path = poll(() -> opened.length() > 0 ? new String(Files.readAllBytes(opened.toPath()), "UTF-8").trim() : null, "the browser started");
      assertEquals(page.getAbsolutePath(), path);
    });
  }

  @Test
  public void newContentWizardPutsTheChosenHtmlAndSubjectOnTheBroadcast() throws Exception {
    BulkEmailBroadcast b = broadcast("Tools content " + RUN);
    File html = File.createTempFile("monitor-tools", ".html");
    html.deleteOnExit();
    Files.write(html.toPath(), ("<html><body>Tools content " + RUN + "</body></html>").getBytes("UTF-8"));
    // the wizard keeps its entries as the next wizard's defaults: put them back afterwards
    Preferences prefs = WizardPreferences.m_prefs;
    Properties kept = new Properties();
    for (String k : prefs.keys())
      kept.setProperty(k, prefs.get(k, ""));
    Set<Window> before = windows();
    command(s_monitor, "_new_content_");
    NewBroadcastContentWizard w = window(NewBroadcastContentWizard.class);
    try {
      EmailHeaderPanel header = poll(() -> find(w, EmailHeaderPanel.class), "the header page");
      onEdt(() -> ((JTextComponent) field(header, "subject_entry")).setText("Tools content subject " + RUN));
      SwingUtilities.invokeLater(() -> w.getNextButton().doClick());
      StaticContentPanel content = poll(() -> find(w, StaticContentPanel.class).isShowing() ? find(w, StaticContentPanel.class) : null, "the content page");
      onEdt(() -> ((SmartComboBox) field(content, "htmlURL_entry")).setText(html.toURI().toString()));
      SwingUtilities.invokeLater(() -> w.getNextButton().doClick());
      poll(() -> w.getFinishButton().isEnabled(), "the summary page");
      onEdt(() -> {
        // the new content is not opened in the editor
        for (JCheckBox c : all(w, JCheckBox.class))
          c.setSelected(false);
      });
      press(w, "Finish");
      poll(() -> !w.isShowing(), "the wizard closed");
      BulkEmailBroadcast now = s_server.getBroadcast(b.getMoniker());
      assertEquals("Tools content subject " + RUN, now.getSubject());
      assertEquals("<html><body>Tools content " + RUN + "</body></html>",
          BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(s_server.getServerStream(now.getHtmlPart())), "UTF-8"));
    } finally {
      closeNew(before);
      for (String k : prefs.keys())
        if (!kept.containsKey(k))
          prefs.remove(k);
      for (String k : kept.stringPropertyNames())
        prefs.put(k, kept.getProperty(k));
    }
  }

  @Test
  public void aspManagerListsTheServersProviders() throws Exception {
    AspProviderManager asp = s_server.getAspProviderManager();
    AspProvider p = asp.newAspProvider();
    p.setName("Tools asp " + RUN);
    p.setUrl("http://localhost/asp");
    asp.addAspProvider(p);
    try {
      command(s_monitor, "_manage_asp_");
      AspDefinitionManager m = window(AspDefinitionManager.class);
      try {
        JList list = field(m, "aspList");
        poll(() -> onEdtGet(() -> {
          for (int i = 0; i < list.getModel().getSize(); i++)
            if (((AspProvider) list.getModel().getElementAt(i)).getName().equals("Tools asp " + RUN))
              return true;
          return false;
        }), "the provider listed");
      } finally {
        onEdt(() -> m.dispose());
      }
    } finally {
      asp.removeAspProvider(asp.getAspProvider("Tools asp " + RUN));
    }
  }

  @Test
  public void distributionListManagerListsTheServersLists() throws Exception {
    String name = "Tools list " + RUN;
    Vector lists = s_server.getDistributionLists();
    DistributionList l = new DistributionListImpl();
    l.setName(name);
    lists.add(l);
    s_server.setDistributionLists(lists);
    try {
      command(s_monitor, "_manage_dlists_");
      DistributionListManager m = window(DistributionListManager.class);
      try {
        JTable table = field(m, "listTable");
        poll(() -> onEdtGet(() -> {
          for (int i = 0; i < table.getRowCount(); i++)
            if (table.getValueAt(i, 0).toString().equals(name))
              return true;
          return false;
        }), "the list shown");
      } finally {
        onEdt(() -> m.dispose());
      }
    } finally {
      lists = s_server.getDistributionLists();
      lists.removeIf(o -> o.toString().equals(name));
      s_server.setDistributionLists(lists);
    }
  }

  private static List<String> children(TreeNode n) {
    List<String> l = new ArrayList<String>();
    for (int i = 0; i < n.getChildCount(); i++)
      l.add(n.getChildAt(i).toString().trim());
    return l;
  }

  @Test
  public void jdbcExplorerShowsTheServersConnections() throws Exception {
    JDBCNamedConnectionManager mgr = s_server.getConnectionManager();
    command(s_monitor, "_jdbc_explorer_");
    JDBCExplorer e = window(JDBCExplorer.class);
    try {
      JTree tree = all(e, JTree.class).get(0);
      TreeNode root = (TreeNode) tree.getModel().getRoot();
      TreeNode node = poll(() -> {
        for (int i = 0; i < root.getChildCount(); i++)
          if (root.getChildAt(i).toString().trim().equals(mgr.getName()))
            return root.getChildAt(i);
        return null;
      }, "the server's connection manager in " + children(root));
      for (Object c : mgr.getConnections())
        assertTrue(children(node).toString(), children(node).contains(((JDBCNamedConnection) c).getName()));
    } finally {
      onEdt(() -> e.dispose());
    }
  }

  @Test
  public void bounceManagerOpensOnTheServersReturnedMailCategories() throws Exception {
    command(s_monitor, "_bouncemgr_");
    BulkEmailBounceManager m = window(BulkEmailBounceManager.class);
    try {
      assertSame(s_server, field(m, "m_server"));
      JTree tree = all(m, JTree.class).get(0);
      List<String> shown = children((TreeNode) tree.getModel().getRoot());
      Vector categories = s_server.getBounceConfigObject().getCategoryList();
      assertTrue(shown.toString(), categories.size() > 0);
      for (Object c : categories)
        assertTrue(shown.toString(), shown.contains(((BounceCategory) c).getLabel()));
    } finally {
      onEdt(() -> m.dispose());
    }
  }

  @Test
  public void queueAndTopicMonitorsOpenWithTheServersJmsSettings() throws Exception {
    BulkEmailServerConfig saved = s_server.getConfigObject();
    BulkEmailServerConfig c = s_server.getConfigObject();
    c.setJndiContext("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    c.setJmsUri("tcp://localhost:61616");
    c.setJmsFactory("ToolsFactory" + RUN);
    c.setJmsQueue("dynamicQueues/tools-" + RUN);
    c.setJmsTopic("dynamicTopics/tools-" + RUN);
    c.setJmsUser("tools-" + RUN);
    s_server.setConfigObject(c);
    BulkEmailMonitor m = null;
    try {
      // the monitor reads the server's settings as it connects
      m = open(TestServer.login("monitor-tools", ""));
      for (String[] k : new String[][] { { "_queue_monitor_", "dynamicQueues/tools-" }, { "_topic_monitor_", "dynamicTopics/tools-" } }) {
        command(m, k[0]);
        Class<? extends QueueMonitor> type = k[0].startsWith("_queue") ? QueueMonitor.class : TopicMonitor.class;
        QueueMonitor q = window(type);
        try {
          assertEquals(k[0].startsWith("_topic"), q instanceof TopicMonitor);
          assertEquals(k[1] + RUN, ((JTextComponent) field(q, "m_q")).getText());
          assertEquals("tcp://localhost:61616", ((JTextComponent) field(q, "m_uri")).getText());
          assertEquals("org.apache.activemq.jndi.ActiveMQInitialContextFactory", ((JTextComponent) field(q, "m_context")).getText());
          assertEquals("ToolsFactory" + RUN, ((JTextComponent) field(q, "m_factory")).getText());
          assertEquals("tools-" + RUN, ((JTextComponent) field(q, "m_user")).getText());
        } finally {
          onEdt(() -> q.dispose());
        }
      }
    } finally {
      s_server.setConfigObject(saved);
      if (m != null) {
        BulkEmailMonitor mm = m;
        onEdt(() -> mm.dispose());
      }
    }
  }

  @Test
  public void helpItemsShowTheIntroductionAndTheComponentsTopics() throws Exception {
    Set<Window> before = windows();
    command(s_monitor, "_help1_");
    Window help = window("The server sends e-mail broadcasts", before);
    try {
      command(s_monitor, "_help2_");
      poll(() -> texts(help).contains("This page describes the Components of the server."), "the components topic");
    } finally {
      onEdt(() -> help.dispose());
    }
  }

  @Test
  public void newConnectionOpensASecondMonitorOnTheChosenConnection() throws Exception {
    BulkEmailConnectionManager mgr = BulkEmailConnectionManagerFactory.getConnectionManager();
    Vector saved = new Vector(mgr.getConnections());
    BulkEmailConnection def = mgr.getDefaultConnection();
    BulkEmailConnection c = mgr.newConnection();
    c.setConnectionName("Tools connect " + RUN);
    c.setServer("localhost:" + TestServer.start());
    c.setUser("monitor-tools2");
    c.setPassword("");
    mgr.getConnections().add(c);
    s_server.createGroup(null, "Tools connect " + RUN);
    Set<Window> before = windows();
    Window second = null;
    try {
      command(s_monitor, "_new_connection_");
      EmailServerConnectDialog d = window(EmailServerConnectDialog.class);
      JComboBox combo = field(d, "m_connection_combo");
      onEdt(() -> {
        for (int i = 0; i < combo.getItemCount(); i++)
          if (combo.getItemAt(i).toString().equals(c.toString()))
            combo.setSelectedIndex(i);
        ((JButton) field(d, "m_btnOK")).doClick();
      });
      second = poll(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof BulkEmailMonitor && w.isShowing() && !before.contains(w))
            return w;
        return null;
      }, "the second monitor");
      BulkEmailMonitor m = (BulkEmailMonitor) second;
      assertNotSame(s_server, m.getServerInterface());
      // the new connection shows the server's groups
      poll(() -> treeNode(m, "Tools connect " + RUN), "the server's group in the second monitor");
      assertTrue(s_monitor.isShowing());
    } finally {
      mgr.setConnections(saved);
      mgr.makeDefaultConnection(def);
      if (second != null) {
        Window w = second;
        onEdt(() -> w.dispose());
      }
      closeNew(before);
    }
  }
}
