package com.ralnoro.email.client.monitor;

import static org.junit.Assert.fail;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.rules.ExternalResource;

/** Shared steps of the monitor window tests: commands as the menus send them, dialogs, pages, mail, tables. */
public class MonitorTestSupport {

  public static final String H2 = "jdbc:h2:tcp://localhost:9092/./bulkemail";

  /** Makes names of one run unique: the mail server and H2 keep their data between runs. */
  public static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  public static BulkEmailMonitor open(BulkEmailServer server) throws Exception {
    BulkEmailMonitor[] m = new BulkEmailMonitor[1];
    SwingUtilities.invokeAndWait(() -> {
      m[0] = new BulkEmailMonitor(2, server);
      m[0].setVisible(true);
    });
    return m[0];
  }

  /** Sends the command as a menu item does, without waiting for the dialogs it opens. */
  public static void command(BulkEmailMonitor m, String c) {
    SwingUtilities.invokeLater(() -> m.processCommand(new XMLCommandEvent(m, ActionEvent.ACTION_PERFORMED, c)));
  }

  public static <T> T poll(Callable<T> c, String what) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      T t = null;
      try {
        t = c.call();
      } catch (Exception e) {
        // not there yet
      }
      if (t != null && !Boolean.FALSE.equals(t))
        return t;
      Thread.sleep(50);
    }
    fail("timed out waiting for " + what);
    return null;
  }

  public static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Runs the step on the event thread and returns its value. */
  @SuppressWarnings("unchecked")
  public static <T> T onEdtGet(Callable<T> c) throws Exception {
    Object[] r = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        r[0] = c.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return (T) r[0];
  }

  /** The value of the object's field of that name, declared in its class or a superclass. */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object o, String name) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    throw new AssertionError("no field " + name + " in " + o.getClass());
  }

  /** The client's text of the key, as the monitor shows it. */
  public static String prop(String key) {
    return EmailServerClientUtils.getProperties().getProperty(key);
  }

  /** The node of the group of that name in the monitor's explorer tree; null when there is none. */
  public static DefaultMutableTreeNode treeNode(BulkEmailMonitor m, String name) {
    TreeNode root = (TreeNode) m.getBroadcastExplorerView().getTree().getModel().getRoot();
    Enumeration en = ((DefaultMutableTreeNode) root).breadthFirstEnumeration();
    while (en.hasMoreElements()) {
      DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
      if (n != root && n.getUserObject().toString().equals(name))
        return n;
    }
    return null;
  }

  /** Selects the group in the monitor's tree once it is there and gives the tree the focus, as a click on it does. */
  public static void selectGroup(BulkEmailMonitor m, String name) throws Exception {
    DefaultMutableTreeNode n = poll(() -> treeNode(m, name), "group " + name + " in the tree");
    onEdt(() -> {
      JTree tree = m.getBroadcastExplorerView().getTree();
      tree.setSelectionPath(new TreePath(n.getPath()));
      tree.dispatchEvent(new FocusEvent(tree, FocusEvent.FOCUS_GAINED));
    });
  }

  /**
   * Selects the group in the monitor's tree and the first broadcast of its list, again until the selection outlasts
   * the tree's rebuilds that the server's group events bring; a broadcast event that comes after the group's load
   * lists the broadcast twice.
   */
  public static void selectFirstBroadcast(BulkEmailMonitor m, String name) throws Exception {
    JTable list = m.getBroadcastExplorerView().table;
    JTree tree = m.getBroadcastExplorerView().getTree();
    poll(() -> {
      DefaultMutableTreeNode n = treeNode(m, name);
      if (n == null)
        return null;
      onEdt(() -> {
        if (!String.valueOf(tree.getLastSelectedPathComponent()).equals(name)) {
          tree.setSelectionPath(new TreePath(n.getPath()));
          tree.dispatchEvent(new FocusEvent(tree, FocusEvent.FOCUS_GAINED));
        } else if (list.getRowCount() >= 1) {
          list.setRowSelectionInterval(0, 0);
          list.dispatchEvent(new FocusEvent(list, FocusEvent.FOCUS_GAINED));
        }
      });
      Thread.sleep(300);
      return list.getSelectedRow() == 0 && String.valueOf(tree.getLastSelectedPathComponent()).equals(name);
    }, "the broadcast of " + name + " selected");
  }

  public static Set<Window> windows() {
    return new HashSet<Window>(Arrays.asList(Window.getWindows()));
  }

  /** Labels, buttons and text of the showing components. */
  public static String texts(Container c) {
    StringBuilder sb = new StringBuilder();
    for (Component k : c.getComponents()) {
      if (!k.isShowing())
        continue;
      if (k instanceof javax.swing.JLabel)
        sb.append(((javax.swing.JLabel) k).getText()).append('\n');
      if (k instanceof JTextComponent)
        sb.append(((JTextComponent) k).getText()).append('\n');
      if (k instanceof Container)
        sb.append(texts((Container) k));
    }
    return sb.toString();
  }

  /** A showing window holding the text (any for null) that is not in the given set. */
  public static Window window(String text, Set<Window> before) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && !before.contains(w) && (text == null || texts(w).contains(text)))
          return w;
      return null;
    }, "a window showing " + text);
  }

  /** A showing window of the class. */
  public static <T extends Window> T window(Class<T> type) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && type.isInstance(w))
          return type.cast(w);
      return null;
    }, "a " + type.getSimpleName());
  }

  /** Closes the showing dialogs opened since the set was taken. */
  public static void closeNew(Set<Window> before) throws Exception {
    for (Window w : Window.getWindows())
      if (!before.contains(w) && w instanceof Dialog && w.isShowing())
        onEdt(() -> w.dispose());
  }

  public static <T extends Component> List<T> all(Container c, Class<T> type) {
    return all(c, type, false);
  }

  /** The components of the class, the hidden ones too when asked. */
  public static <T extends Component> List<T> all(Container c, Class<T> type, boolean hidden) {
    List<T> l = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (!hidden && !k.isShowing())
        continue;
      if (type.isInstance(k))
        l.add(type.cast(k));
      if (k instanceof Container)
        l.addAll(all((Container) k, type, hidden));
    }
    return l;
  }

  /** The first component of the class, showing or not; null when there is none. */
  public static <T extends Component> T find(Container c, Class<T> type) {
    List<T> l = all(c, type, true);
    return l.isEmpty() ? null : l.get(0);
  }

  public static AbstractButton button(Container c, String label) {
    for (AbstractButton b : all(c, AbstractButton.class))
      if (label.equals(b.getText()))
        return b;
    return null;
  }

  public static void press(Container c, String label) throws Exception {
    AbstractButton b = poll(() -> button(c, label), "a button " + label);
    onEdt(() -> b.doClick());
  }

  /** A showing dialog other than the given window with a button of the label: a message or a question. */
  public static JDialog asking(String label, Window except) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w != except && w.isShowing() && button(w, label) != null)
          return (JDialog) w;
      return null;
    }, "a dialog with " + label);
  }

  /** Presses the button of the label in the showing dialog, other than the given window, that has one. */
  public static void answer(String label, Window except) throws Exception {
    press(asking(label, except), label);
  }

  /** Presses the button without waiting for the modal dialog it may open. */
  public static void pressLater(Container c, String label) throws Exception {
    AbstractButton b = poll(() -> button(c, label), "a button " + label);
    SwingUtilities.invokeLater(() -> b.doClick());
  }

  /** Types the value into the n-th showing text field. */
  public static void type(Container c, int n, String value) throws Exception {
    onEdt(() -> all(c, JTextComponent.class).get(n).setText(value));
  }

  /** Selects the item shown as the text in the first showing combo box that lists it. */
  public static void choose(Container c, String item) throws Exception {
    onEdt(() -> {
      for (JComboBox b : all(c, JComboBox.class))
        for (int i = 0; i < b.getItemCount(); i++)
          if (item.equals(String.valueOf(b.getItemAt(i)))) {
            b.setSelectedIndex(i);
            return;
          }
      throw new AssertionError("no combo lists " + item + " in " + texts(c));
    });
  }

  /** Picks a table as a user does in a JDBC table picker: the connection in its list, then the library and the table in its tree. */
  public static void pickTable(Container c, String connection, String library, String table) throws Exception {
    choose(c, connection);
    JTree tree = find(find(c, JDBCTableSelectionPanel.class), JTree.class);
    DefaultMutableTreeNode lib = poll(() -> child((TreeNode) tree.getModel().getRoot(), library), "the library " + library);
    onEdt(() -> tree.expandPath(new TreePath(lib.getPath())));
    DefaultMutableTreeNode node = poll(() -> child(lib, table), "the table " + table);
    onEdt(() -> tree.setSelectionPath(new TreePath(node.getPath())));
  }

  private static DefaultMutableTreeNode child(TreeNode parent, String text) {
    for (int i = 0; i < parent.getChildCount(); i++)
      if (parent.getChildAt(i).toString().trim().equals(text))
        return (DefaultMutableTreeNode) parent.getChildAt(i);
    return null;
  }

  /** A fresh home holding a copy of the shipped config, the bulkemail.home of one test. */
  public static class Home extends ExternalResource {
    public File dir;
    private String m_old;

    @Override
    protected void before() throws Exception {
      m_old = System.getProperty("bulkemail.home");
      dir = Files.createTempDirectory("test-home").toFile();
      TestServer.copy(new File("home/config").toPath(), new File(dir, "config").toPath());
      System.setProperty("bulkemail.home", dir.getAbsolutePath());
    }

    @Override
    protected void after() {
      if (m_old == null)
        System.clearProperty("bulkemail.home");
      else
        System.setProperty("bulkemail.home", m_old);
    }
  }

  /** Switches the server's security the way the configuration tool does (an administrator sets the config). */
  public static void setSecurity(BulkEmailServer admin, int level) throws Exception {
    BulkEmailServerConfig config = admin.getConfigObject();
    config.setSecurityLevel(level);
    admin.setConfigObject(config);
  }

  /** Sets server properties through the server's property API; returns the ones to put back. */
  public static Properties setProperties(BulkEmailServer server, String... kv) throws Exception {
    Properties saved = (Properties) server.getServerProperties().clone();
    Properties p = (Properties) saved.clone();
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    server.setServerProperties(p);
    return saved;
  }

  /** Sets the broadcast to mail the EMAIL column of the H2 table from bulkemail@localhost, with its name as subject. */
  public static BulkEmailBroadcast mailing(BulkEmailBroadcast b, String name, String table) throws Exception {
    b.setName(name);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable(table);
    b.setAddrVar("EMAIL");
    b.setSubject(name);
    b.setFrom("bulkemail@localhost");
    return b;
  }

  public static String address(String name) {
    return name + "-" + RUN + "@localhost";
  }

  /** A recipient table with an EMAIL and a NAME column. */
  public static void table(String name, String... addresses) throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      Statement s = c.createStatement();
      s.execute("DROP TABLE IF EXISTS " + name);
      s.execute("CREATE TABLE " + name + " (EMAIL VARCHAR(200), NAME VARCHAR(100))");
      PreparedStatement p = c.prepareStatement("INSERT INTO " + name + " VALUES (?, ?)");
      for (String a : addresses) {
        p.setString(1, a);
        p.setString(2, a.substring(0, a.indexOf('@')));
        p.executeUpdate();
      }
    }
  }

  /** The messages in a GreenMail mailbox (user and password are the address), waiting (bounded) for atLeast. */
  public static List<Message> mailbox(String address, int atLeast) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      List<Message> list = new ArrayList<Message>();
      Store store = Session.getInstance(new Properties()).getStore("pop3");
      try {
        store.connect("localhost", 3110, address, address);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        for (Message m : inbox.getMessages())
          list.add(new MimeMessage((MimeMessage) m));
        inbox.close(false);
        store.close();
      } catch (AuthenticationFailedException e) {
        // no mail has come to this address yet
      }
      if (list.size() >= atLeast || System.currentTimeMillis() > end)
        return list;
      Thread.sleep(200);
    }
  }

  /** The subjects of the mail in a GreenMail mailbox, read over POP3, once at least one has come. */
  public static List<String> mailbox(String address) throws Exception {
    return poll(() -> {
      Store store = Session.getInstance(new Properties()).getStore("pop3");
      try {
        store.connect("localhost", 3110, address, address);
      } catch (AuthenticationFailedException e) {
        return null; // no mail has come to this address yet
      }
      try {
        Folder f = store.getFolder("INBOX");
        f.open(Folder.READ_ONLY);
        List<String> l = new ArrayList<String>();
        for (Message m : f.getMessages())
          l.add(m.getSubject());
        f.close(false);
        return l.isEmpty() ? null : l;
      } finally {
        store.close();
      }
    }, "mail for " + address);
  }
}
