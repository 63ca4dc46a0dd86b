package com.ralnoro.email.client.monitor;

import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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
    List<T> l = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (!k.isShowing())
        continue;
      if (type.isInstance(k))
        l.add(type.cast(k));
      if (k instanceof Container)
        l.addAll(all((Container) k, type));
    }
    return l;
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
