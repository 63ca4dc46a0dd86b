package com.ralnoro.email.client.asp;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;

import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Test;

/**
 * The ASP definition manager against the test server: Add opens the provider properties, which
 * refuse a provider without a name and store a complete one on the server; Remove, confirmed,
 * deletes it there. Needs a display.
 */
public class AspDefinitionManagerTest {

  @Test
  public void addRefusesNamelessProviderStoresAndRemoves() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2asp", "");
    AspProviderManager asp = server.getAspProviderManager();
    String name = "dt2asp" + System.currentTimeMillis();
    JFrame frame = new JFrame();
    AspDefinitionManager[] m = new AspDefinitionManager[1];
    onEdt(() -> m[0] = new AspDefinitionManager(frame, server));
    try {
      SwingUtilities.invokeLater(() -> m[0].doAdd());
      PropertiesDialog d = window(PropertiesDialog.class);
      GeneralPanel general = find(d, GeneralPanel.class);
      assertEquals("Required", find(find(d, ParmsPanel.class), JTable.class).getColumnName(3));
      assertEquals("Password", find(find(d, AdminParmsPanel.class), JTable.class).getColumnName(4));

      // no name: refused with a message, the dialog stays open
      SwingUtilities.invokeLater(() -> {
        ((JTextComponent) field(general, "nameEntry")).setText("");
        ((AbstractButton) field(d, "okBtn")).doClick();
      });
      answer("OK", d);
      onEdt(() -> { });
      assertTrue(d.isShowing());
      assertFalse(asp.nameExists(name));

      onEdt(() -> {
        ((JTextComponent) field(general, "nameEntry")).setText(name);
        ((JTextComponent) field(general, "descriptionEntry")).setText("dt2 provider");
        ((JTextComponent) field(general, "urlEntry")).setText("http://localhost/asp");
      });
      // accepted after the warning that no parameter carries the address
      SwingUtilities.invokeLater(((AbstractButton) field(d, "okBtn"))::doClick);
      answer("OK", d);
      poll(() -> asp.nameExists(name), "stored on server");

      JList list = field(m[0], "aspList");
      poll(() -> onEdtGet(() -> {
        Integer r = null;
        for (int i = 0; i < list.getModel().getSize(); i++)
          if (((AspProvider) list.getModel().getElementAt(i)).getName().equals(name)) {
            list.setSelectedIndex(i);
            r = i;
          }
        return r;
      }), "listed in the manager");
      SwingUtilities.invokeLater(() -> m[0].doRemove());
      answer("Yes", d);
      poll(() -> !asp.nameExists(name), "removed on server");
    } finally {
      onEdt(() -> {
        m[0].dispose();
        frame.dispose();
      });
    }
  }
}
