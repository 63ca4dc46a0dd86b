package com.ralnoro.email.client.execute;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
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

  private static boolean onServer(BulkEmailServer server, String name) throws Exception {
    for (Object o : server.getDistributionLists())
      if (o.toString().equals(name))
        return true;
    return false;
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
    DistributionListManager m = onEdtGet(() -> new DistributionListManager(frame, server));
    try {
      JTable table = field(m, "listTable");
      int row = onEdtGet(() -> {
        for (int i = 0; i < table.getRowCount(); i++)
          if (table.getValueAt(i, 0).toString().equals(name)) {
            table.setRowSelectionInterval(i, i);
            return i;
          }
        return -1;
      });
      assertTrue("shown in the manager", row >= 0);
      SwingUtilities.invokeLater(() -> m.doRemove());
      answer("Yes", null);
      poll(() -> !onServer(server, name), "removed on server");
    } finally {
      onEdt(() -> {
        m.dispose();
        frame.dispose();
      });
    }
  }

  /**
   * Add opens the wizard; its finish without a tracked variable is refused and stores nothing; a
   * response table the database refuses brings the question whether to go on.
   */
  @Test
  public void wizardRefusesListWithoutTrackedVariable() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2dist", "");
    String name = "dt2 untracked " + System.currentTimeMillis();
    JFrame frame = new JFrame();
    DistributionListManager m = onEdtGet(() -> new DistributionListManager(frame, server));
    try {
      SwingUtilities.invokeLater(() -> m.doAdd());
      DistributionWizard wizard = window(DistributionWizard.class);
      Boolean[] finished = new Boolean[1];
      SwingUtilities.invokeLater(() -> {
        ((JTextField) field(wizard.m_general, "m_name_field")).setText(name);
        finished[0] = wizard.onFinish();
      });
      answer("OK", wizard);
      poll(() -> finished[0] != null, "finish returned");
      assertFalse(finished[0]);
      assertFalse(onServer(server, name));
      Boolean[] valid = new Boolean[1];
      SwingUtilities.invokeLater(() -> {
        ((JRadioButton) field(wizard.m_general, "m_email_cb")).setSelected(true);
        ((JTextField) field(wizard.m_general, "m_response_field")).setText("not a table");
        valid[0] = wizard.m_general.validateData();
      });
      JDialog q = asking("No", wizard);
      assertTrue(texts(q), texts(q).contains("Continue anyway?"));
      press(q, "No");
      poll(() -> valid[0] != null, "the general page checked");
      assertFalse(valid[0]);
      onEdt(() -> wizard.dispose());
    } finally {
      onEdt(() -> {
        m.dispose();
        frame.dispose();
      });
    }
  }

  /**
   * The preview's unique values keep rows whose values differ, however they split across the unique columns; the
   * rows are added on the event thread.
   */
  @Test
  public void uniqueValuesKeepRowsSplitDifferently() throws Exception {
    String table = "DT2_UNIQUE";
    try (Connection c = DriverManager.getConnection(H2, "sa", "")) {
      c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      c.createStatement().execute("CREATE TABLE " + table + " (EMAIL VARCHAR(40), A VARCHAR(10), B VARCHAR(10))");
      c.createStatement().execute("INSERT INTO " + table + " VALUES ('x@localhost', 'a', 'bc'), ('y@localhost', 'ab', 'c'), ('z@localhost', 'a', 'bc')");
    }
    int[] onEdtRows = new int[1];
    UniqueValuesModel m = onEdtGet(() -> {
      UniqueValuesModel u = new UniqueValuesModel("EMAIL", new JDBCDataProviderImpl("org.h2.Driver", H2, "sa", ""), table, new Vector(Arrays.asList("A", "B")));
      u.addTableModelListener(e -> onEdtRows[0] += SwingUtilities.isEventDispatchThread() ? 1 : 0);
      return u;
    });
    poll(() -> ((Connection) field(m, "m_connection")).isClosed(), "the rows read");
    assertEquals(2, (int) onEdtGet(() -> m.getRowCount()));
    assertEquals(2, (int) onEdtGet(() -> onEdtRows[0]));
  }
}
