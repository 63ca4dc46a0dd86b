package com.ralnoro.email.client.asp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Test;

/**
 * The ASP definition manager against the test server: Add opens the provider properties, which
 * refuse a provider without a name and store a complete one on the server; Remove, confirmed,
 * deletes it there. Needs a display.
 */
@SuppressWarnings("unchecked")
public class AspDefinitionManagerTest {

  private static <T> T poll(Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      T t = c.call();
      if (t != null && !Boolean.FALSE.equals(t))
        return t;
      Thread.sleep(50);
    }
    return null;
  }

  private static <T extends Component> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  private static AbstractButton button(Container c, String text) {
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

  private static <T> T field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  /** Clicks the button of that text in a showing message dialog. */
  private static void answer(String text) throws Exception {
    AbstractButton b = poll(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && !(w instanceof PropertiesDialog) && w.isShowing() && button((Container) w, text) != null)
          return button((Container) w, text);
      return null;
    });
    assertNotNull("dialog with " + text, b);
    SwingUtilities.invokeAndWait(() -> b.doClick());
  }

  @Test
  public void addRefusesNamelessProviderStoresAndRemoves() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2asp", "");
    AspProviderManager asp = server.getAspProviderManager();
    String name = "dt2asp" + System.currentTimeMillis();
    JFrame frame = new JFrame();
    AspDefinitionManager[] m = new AspDefinitionManager[1];
    SwingUtilities.invokeAndWait(() -> m[0] = new AspDefinitionManager(frame, server));
    try {
      SwingUtilities.invokeLater(() -> m[0].doAdd());
      PropertiesDialog d = poll(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof PropertiesDialog && w.isShowing())
            return (PropertiesDialog) w;
        return null;
      });
      assertNotNull("properties opened", d);
      GeneralPanel general = find(d, GeneralPanel.class);

      // no name: refused with a message, the dialog stays open
      SwingUtilities.invokeLater(() -> {
        try {
          ((JTextComponent) field(general, "nameEntry")).setText("");
          ((AbstractButton) field(d, "okBtn")).doClick();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      answer("OK");
      SwingUtilities.invokeAndWait(() -> { });
      assertTrue(d.isShowing());
      assertFalse(asp.nameExists(name));

      SwingUtilities.invokeAndWait(() -> {
        try {
          ((JTextComponent) field(general, "nameEntry")).setText(name);
          ((JTextComponent) field(general, "descriptionEntry")).setText("dt2 provider");
          ((JTextComponent) field(general, "urlEntry")).setText("http://localhost/asp");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      // accepted after the warning that no parameter carries the address
      SwingUtilities.invokeLater(() -> {
        try {
          ((AbstractButton) field(d, "okBtn")).doClick();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      answer("OK");
      assertNotNull("stored on server", poll(() -> asp.nameExists(name)));

      JList list = field(m[0], "aspList");
      Integer row = poll(() -> {
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
          for (int i = 0; i < list.getModel().getSize(); i++)
            if (((AspProvider) list.getModel().getElementAt(i)).getName().equals(name)) {
              list.setSelectedIndex(i);
              r[0] = i;
            }
        });
        return (Integer) r[0];
      });
      assertNotNull("listed in the manager", row);
      SwingUtilities.invokeLater(() -> m[0].doRemove());
      answer("Yes");
      assertNotNull("removed on server", poll(() -> !asp.nameExists(name)));
    } finally {
      SwingUtilities.invokeAndWait(() -> {
        m[0].dispose();
        frame.dispose();
      });
    }
  }
}
