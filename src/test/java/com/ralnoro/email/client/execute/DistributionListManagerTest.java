package com.ralnoro.email.client.execute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.email.server.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The distribution list manager and its Add wizard against the test server. Needs a display.
 */
@SuppressWarnings("unchecked")
public class DistributionListManagerTest {

  static <T> T poll(Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      T t = c.call();
      if (t != null && !Boolean.FALSE.equals(t))
        return t;
      Thread.sleep(50);
    }
    return null;
  }

  static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
        return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text);
        if (b != null)
          return b;
      }
    }
    return null;
  }

  private static boolean onServer(BulkEmailServer server, String name) throws Exception {
    for (Object o : server.getDistributionLists())
      if (o.toString().equals(name))
        return true;
    return false;
  }

  private static <T> T onEdt(Callable<T> c) throws Exception {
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

  private static AbstractButton dialogButton(String text) throws Exception {
    return poll(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && button((Container) w, text) != null)
          return button((Container) w, text);
      return null;
    });
  }

  /** A list stored on the server shows in the manager; Remove, confirmed, deletes it there. */
  @Test
  public void listShownAndRemoved() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2dist", "");
    String name = "dt2 list " + System.currentTimeMillis();
    Vector lists = server.getDistributionLists();
    DistributionList nl = new DistributionListImpl();
    nl.setName(name);
    lists.add(nl);
    server.setDistributionLists(lists);
    JFrame frame = new JFrame();
    DistributionListManager m = onEdt(() -> new DistributionListManager(frame, server));
    try {
      Field f = DistributionListManager.class.getDeclaredField("listTable");
      f.setAccessible(true);
      JTable table = (JTable) f.get(m);
      int row = onEdt(() -> {
        for (int i = 0; i < table.getRowCount(); i++)
          if (table.getValueAt(i, 0).toString().equals(name)) {
            table.setRowSelectionInterval(i, i);
            return i;
          }
        return -1;
      });
      assertTrue("shown in the manager", row >= 0);
      SwingUtilities.invokeLater(() -> m.doRemove());
      AbstractButton yes = dialogButton("Yes");
      assertNotNull("delete confirmation", yes);
      SwingUtilities.invokeAndWait(() -> yes.doClick());
      assertNotNull("removed on server", poll(() -> !onServer(server, name)));
    } finally {
      SwingUtilities.invokeAndWait(() -> {
        m.dispose();
        frame.dispose();
      });
    }
  }

  /** Add opens the wizard; its finish without a tracked variable is refused and stores nothing. */
  @Test
  public void wizardRefusesListWithoutTrackedVariable() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2dist", "");
    String name = "dt2 untracked " + System.currentTimeMillis();
    JFrame frame = new JFrame();
    DistributionListManager m = onEdt(() -> new DistributionListManager(frame, server));
    try {
      SwingUtilities.invokeLater(() -> m.doAdd());
      DistributionWizard wizard = poll(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof DistributionWizard && w.isShowing())
            return (DistributionWizard) w;
        return null;
      });
      assertNotNull("wizard opened", wizard);
      Boolean[] finished = new Boolean[1];
      SwingUtilities.invokeLater(() -> {
        try {
          Field f = DistributionGeneralTab.class.getDeclaredField("m_name_field");
          f.setAccessible(true);
          ((JTextField) f.get(wizard.m_general)).setText(name);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        finished[0] = wizard.onFinish();
      });
      AbstractButton ok = dialogButton("OK");
      assertNotNull("no tracked variable warning", ok);
      SwingUtilities.invokeAndWait(() -> ok.doClick());
      poll(() -> finished[0] != null);
      assertFalse(finished[0]);
      assertFalse(onServer(server, name));
      SwingUtilities.invokeAndWait(() -> wizard.dispose());
    } finally {
      SwingUtilities.invokeAndWait(() -> {
        m.dispose();
        frame.dispose();
      });
    }
  }
}
