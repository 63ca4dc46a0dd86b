package com.ralnoro.email.servlets.config;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.connections.manager.FileBasedConnectionManagerImpl;
import com.ralnoro.jdbc.util.connections.manager.ManagerCombo;
import com.ralnoro.workspace.WizardTabInfo;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Test;

/**
 * The servlet configuration wizard driven page by page through its components and Next/Finish:
 * the tracking WAR it writes carries the chosen connection, link and opt-out tables, extra jar,
 * proxy and JMS settings in its web.xml. Needs a display and the H2 server.
 */
public class ServletConfigurationWizardTest {

  /** The component of the given type in a showing window other than the wizard. */
  private static <T extends Component> T inDialog(Window wizard, Class<T> type) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w != wizard && w.isShowing() && find(w, type) != null)
          return find(w, type);
      return null;
    }, "a " + type.getSimpleName());
  }

  private static JTextField text(Object o, String name) {
    return field(o, name);
  }

  private static Object page(BulkEmailWizard w) {
    return ((WizardTabInfo) w.getWizardModel().getCurrent()).getTab();
  }

  /** Presses Next (later, as a page may post a dialog) and waits for the page of the given class. */
  private static Object next(BulkEmailWizard w, Class<?> to) throws Exception {
    AbstractButton b = (AbstractButton) field(w, "m_btnNext");
    SwingUtilities.invokeLater(b::doClick);
    return poll(() -> to.isInstance(page(w)) ? page(w) : null, "reached " + to.getSimpleName());
  }

  @Test
  public void pagesWriteTheirSettingsIntoTheTrackingWar() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    TestServer.start(); // a disposable copy of the home, whose mid/tracking the wizard packs
    String id = Long.toString(System.nanoTime(), 36).toUpperCase();
    String links = "WIZLINK_" + id, optout = "WIZOPT_" + id, manager = "Wizard test " + id, conn = "wizard-h2-" + id;
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("CREATE TABLE " + links + " (ID INT)");
    }
    File xml = File.createTempFile("connections", ".xml");
    Files.write(xml.toPath(), ("<connections><connection name=\"" + conn + "\" driver=\"org.h2.Driver\" provider=\"\" uri=\""
        + H2 + "\" userid=\"sa\" password=\"\"/></connections>").getBytes(StandardCharsets.UTF_8));
    FileBasedConnectionManagerImpl mgr = new FileBasedConnectionManagerImpl(true, xml);
    mgr.setName(manager);
    mgr.setDescription(manager);
    try (InputStream in = ServletConfigurationWizardTest.class.getResourceAsStream("/com/ralnoro/jdbc/explorer/res/Library.gif")) {
      mgr.setIcon(in.readAllBytes());
    }
    JDBCNamedConnectionFactory.addConnectionManager(mgr);
    File jar = File.createTempFile("wizextra" + id, ".jar");
    new JarOutputStream(new FileOutputStream(jar)).close();
    File out = new File(Files.createTempDirectory("wizout").toFile(), "bess.war");

    JFrame parent = new JFrame();
    ServletConfigurationWizard[] wiz = new ServletConfigurationWizard[1];
    try {
      wiz[0] = onEdtGet(() -> new ServletConfigurationWizard(parent));
      ServletConfigurationWizard w = wiz[0];
      SwingUtilities.invokeLater(w::show);
      File src = new File(TestServer.home(), "mid/bess.war");
      poll(src::exists, "tracking WAR built");

      // WAR selection: a missing WAR is refused with a message, the page stays
      WarSelectionPanel war = (WarSelectionPanel) poll(() -> w.isShowing() ? page(w) : null, "the wizard");
      onEdt(() -> text(war, "war_entry").setText(src.getAbsolutePath() + ".missing"));
      SwingUtilities.invokeLater(((AbstractButton) field(w, "m_btnNext"))::doClick);
      dismiss(w);
      assertTrue(page(w) == war);
      onEdt(() -> text(war, "war_entry").setText(src.getAbsolutePath()));

      // connection: pick the test connection in the manager tree, debug on
      ConnectionSelectionPanel cp = (ConnectionSelectionPanel) next(w, ConnectionSelectionPanel.class);
      JTree tree = (JTree) field(field(cp, "m_connection_panel"), "connectionTree");
      onEdt(() -> {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
          DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
          if (n.toString().equals(conn) && n.getParent().toString().equals(manager))
            tree.setSelectionPath(new TreePath(n.getPath()));
        }
        ((AbstractButton) field(cp, "m_debug")).setSelected(true);
      });

      // link table with an error page
      LinkTableSelectionPanel lp = (LinkTableSelectionPanel) next(w, LinkTableSelectionPanel.class);
      selectTable(field(lp, "m_table_panel"), manager, conn, links);
      onEdt(() -> {
        ((AbstractButton) field(lp, "m_errorPageDirections")).doClick();
        text(lp, "m_errorPage").setText("http://www.example.com/wizerror" + id);
      });

      // opt-out table (the page creates it)
      OptOutTableSelectionPanel op = (OptOutTableSelectionPanel) next(w, OptOutTableSelectionPanel.class);
      selectTable(field(op, "m_table_panel"), manager, conn, optout);

      // an extra jar through the file chooser
      AdditionalJarsPanel jp = (AdditionalJarsPanel) next(w, AdditionalJarsPanel.class);
      AbstractButton addJar = (AbstractButton) field(jp, "addJar_button");
      SwingUtilities.invokeLater(addJar::doClick);
      JFileChooser chooser = inDialog(w, JFileChooser.class);
      onEdt(() -> {
        chooser.setSelectedFiles(new File[] {jar});
        chooser.approveSelection();
      });

      // a proxy that fails the servlet test, added when confirmed
      ProxyPanel pp = (ProxyPanel) next(w, ProxyPanel.class);
      AbstractButton addProxy = (AbstractButton) field(pp, "addProxy_button");
      SwingUtilities.invokeLater(addProxy::doClick);
      JOptionPane input = inDialog(w, JOptionPane.class);
      String proxy = "http://localhost:1/wizproxy" + id + "/";
      onEdt(() -> {
        find(input, JTextField.class).setText(proxy);
        button(input, "OK").doClick();
      });
      answer("OK", w); // the failed test's exception
      answer("Yes", w); // add anyway

      // JMS
      JMSSpecificationPanel mp = (JMSSpecificationPanel) next(w, JMSSpecificationPanel.class);
      Object jms = field(mp, "m_jmsPanel");
      onEdt(() -> {
        AbstractButton check = (AbstractButton) field(jms, "m_check");
        if (!check.isSelected())
          check.doClick();
        text(jms, "m_uri").setText("tcp://localhost:61616");
        text(jms, "m_q").setText("WIZ.QUEUE." + id);
      });

      // save location, Finish
      // save location: the source WAR itself is refused, then Finish writes the new one
      SaveLocationPanel sp = (SaveLocationPanel) next(w, SaveLocationPanel.class);
      AbstractButton finish = (AbstractButton) field(w, "m_btnFinish");
      onEdt(() -> text(sp, "war_entry").setText(src.getAbsolutePath()));
      SwingUtilities.invokeLater(finish::doClick);
      dismiss(w);
      assertTrue(w.isDisplayable());
      onEdt(() -> text(sp, "war_entry").setText(out.getAbsolutePath()));
      SwingUtilities.invokeLater(finish::doClick);
      poll(() -> !w.isDisplayable(), "wizard closed after writing");

      File webXml = File.createTempFile("web", ".xml");
      WarUpdater.GetFile(out.getAbsolutePath(), "WEB-INF/web.xml", webXml);
      String x = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", "");
      for (String s : new String[] {"<param-name>link_table</param-name><param-value>" + links + "<",
          "<param-name>error_page</param-name><param-value>http://www.example.com/wizerror" + id + "<",
          "<param-name>optout_table</param-name><param-value>" + optout + "<",
          "<param-name>proxy_list</param-name><param-value>" + proxy + "<",
          "<param-name>debug</param-name><param-value>true<",
          "<param-name>jmsenabled</param-name><param-value>true<",
          "<param-name>jmsuri</param-name><param-value>tcp://localhost:61616<",
          "<param-name>jmsqueue</param-name><param-value>WIZ.QUEUE." + id + "<"})
        assertTrue(s, x.contains(s));
      try (ZipFile z = new ZipFile(out)) {
        assertNotNull("extra jar packed", z.getEntry("WEB-INF/lib/" + jar.getName()));
      }
      try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
        c.createStatement().executeQuery("select * from " + optout).close();
      }
    } finally {
      onEdt(() -> {
        if (wiz[0] != null)
          wiz[0].dispose();
        parent.dispose();
      });
      JDBCNamedConnectionFactory.removeConnectionManager(mgr);
    }
  }

  /** Closes the message a refused page shows. */
  private static void dismiss(Window wizard) throws Exception {
    JDialog refusal = asking("OK", wizard);
    press(refusal, "OK");
    poll(() -> !refusal.isShowing(), "refusal closed");
  }

  /** Picks the connection in the table selector's combo once it is idle, then types the table. */
  private static void selectTable(Object tablePanel, String manager, String conn, String table) throws Exception {
    ManagerCombo combo = (ManagerCombo) field(tablePanel, "treeCombo");
    poll(combo::isEnabled, "table selector idle");
    JTextComponent entry = (JTextComponent) field(tablePanel, "tableEntry");
    onEdt(() -> {
      combo.select(manager, conn);
      entry.setText(table);
    });
    assertTrue("connection picked", conn.equals(combo.getSelectedConnection().getName()));
  }
}
