package com.ralnoro.jdbc.util.viewer;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.answer;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.choose;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.find;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdt;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdtGet;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.pickTable;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.press;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.type;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.jdbc.explorer.JDBCExplorerTest;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.jdbc.util.writers.CSVTableWriter;
import com.ralnoro.jdbc.util.writers.HTMLTableWriter;
import com.ralnoro.jdbc.util.writers.JDBCTableWriter;
import com.ralnoro.jdbc.util.writers.SQLTableWriter;
import com.ralnoro.jdbc.util.writers.XMLTableWriter;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * The table viewer's Save As: a real H2 table opened in the viewer's table, written through its
 * CSV, SQL, XML and HTML writers; Open table, Insert row and Print on MariaDB. The viewer's table
 * needs a display (it enables dragging).
 */
public class JDBCTableExportTest {

  @Test
  public void savesTheOpenedTableAsCsvSqlXmlAndHtml() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String table = "EXPORT_" + Long.toString(System.nanoTime(), 36).toUpperCase();
    try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:9092/./bulkemail", "sa", "")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE " + table + " (NAME VARCHAR(40), CITY VARCHAR(40))");
      s.execute("INSERT INTO " + table + " VALUES ('Ann', 'Oslo'), ('Bob', 'Rome, Italy'), ('C<d>&e', 'Paris')");
      try {
        ResultSet rs = s.executeQuery("SELECT * FROM " + table + " ORDER BY NAME");
        JDBCTable view = new JDBCTable(table);
        JDBCViewerTableModel model = view.setResultSet(rs);
        long end = System.currentTimeMillis() + 10000;
        // the rows are read in the background: wait for the last value of the last row
        while ((model.getRowCount() < 3 || !"Paris".equals(String.valueOf(model.getValueAt(2, 1)))) && System.currentTimeMillis() < end)
          Thread.sleep(20);
        assertEquals(3, model.getRowCount());

        File dir = Files.createTempDirectory("export").toFile();
        File csv = new File(dir, "t.csv");
        new CSVTableWriter(csv).writeAllRows(table, view);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals("Ann,Oslo,", lines.get(0));
        assertEquals("Bob,\"Rome, Italy\",", lines.get(1));

        // Save As with only the selected rows: every value quoted
        view.setRowSelectionInterval(1, 1);
        new CSVTableWriter(csv).writeSelectedRows(table, view);
        lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertEquals("\"Bob\",\"Rome, Italy\",", lines.get(0));

        File sql = new File(dir, "t.sql");
        new SQLTableWriter(sql).writeAllRows(table, view);
        lines = Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8);
        assertEquals("CREATE TABLE {{TABLE}} (NAME VARCHAR(255),CITY VARCHAR(255))", lines.get(0));
        assertEquals("INSERT INTO {{TABLE}} VALUES ('Ann','Oslo')", lines.get(1));
        assertEquals(4, lines.size());

        File xml = new File(dir, "t.xml");
        new XMLTableWriter(xml).writeAllRows(table, view);
        String x = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(x, x.contains("<NAME>\nC&lt;d&gt;&amp;e\n</NAME>"));
        assertEquals(3, x.split("<row>").length - 1);

        File html = new File(dir, "t.html");
        new HTMLTableWriter(html).writeAllRows(table, view);
        String h = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(h, h.contains("<title>" + table + "</title>"));
        assertTrue(h, h.contains("Rome, Italy"));
        assertTrue(h, h.contains("C&lt;d&gt;&amp;e"));
      } finally {
        s.execute("DROP TABLE " + table);
      }
    }
  }

  @Test
  public void csvKeepsNullCellsAndQuotesCellsWithQuotes() throws Exception {
    JTable t = new JTable(new DefaultTableModel(new Object[][] {{null, "say \"hi\""}}, new Object[] {"NAME", "CITY"}));
    File csv = File.createTempFile("nulls", ".csv");
    csv.deleteOnExit();
    new CSVTableWriter(csv).writeAllRows("", t);
    assertEquals(List.of(",\"say \"\"hi\"\"\","), Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
  }

  @Test
  public void copiesATableWithANullCell() throws Exception {
    String table = "COPY_" + Long.toString(System.nanoTime(), 36).toUpperCase();
    JTable t = new JTable(new DefaultTableModel(new Object[][] {{"Ann", null}}, new Object[] {"NAME", "CITY"}));
    try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:9092/./bulkemail", "sa", "")) {
      try {
        new JDBCTableWriter(c, table).writeAllRows(table, t);
        ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM " + table);
        assertTrue(rs.next());
        assertEquals("Ann", rs.getString(1));
      } finally {
        c.createStatement().execute("DROP TABLE IF EXISTS " + table);
      }
    }
  }

  /** A showing table viewer listing the value in some row of its first column. */
  private static JDBCTableViewer viewerShowing(String value) {
    for (Frame f : Frame.getFrames())
      if (f instanceof JDBCTableViewer && f.isVisible()) {
        JTable t = find((JDBCTableViewer) f, JTable.class);
        for (int r = 0; r < t.getModel().getRowCount(); r++)
          if (value.equals(String.valueOf(t.getModel().getValueAt(r, 0)).trim()))
            return (JDBCTableViewer) f;
      }
    return null;
  }

  @Test
  public void opensATablePickedOnMariaDbAndInsertsARow() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String table = "VIEWER_" + Long.toString(System.nanoTime(), 36).toUpperCase();
    JDBCExplorerTest.shippedConnections();
    try (Connection c = DriverManager.getConnection(JDBCExplorerTest.MARIADB, "bulkemail", "bulkemail")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE " + table + " (NAME VARCHAR(40), CITY VARCHAR(40))");
      s.execute("INSERT INTO " + table + " VALUES ('Ann', 'Oslo')");
      // the viewer's main: Open table, pick the connection and the table
      new Thread(() -> JDBCTableViewer.main(new String[0])).start();
      JDBCOpenTableDialog open = window(JDBCOpenTableDialog.class);
      pickTable(open, "mariadb", "bulkemail", table);
      press(open, "OK");
      JDBCTableViewer viewer = poll(() -> viewerShowing("Ann"), "the picked table shown");
      try {
        assertEquals("bulkemail." + table, viewer.getTable());
        // Insert row: the values typed as a user types them
        SwingUtilities.invokeLater(() -> viewer.processCommand(new XMLCommandEvent(viewer, ActionEvent.ACTION_PERFORMED, "_insert_")));
        AddRowDialog add = window(AddRowDialog.class);
        type(add, 0, "Bob");
        type(add, 1, "Rome");
        press(add, "OK");
        poll(() -> viewerShowing("Bob"), "the inserted row shown");
        ResultSet rs = s.executeQuery("SELECT CITY FROM " + table + " WHERE NAME = 'Bob'");
        assertTrue(rs.next());
        assertEquals("Rome", rs.getString(1));
      } finally {
        onEdt(() -> viewer.dispose());
        s.execute("DROP TABLE " + table);
      }
    }
  }

  @Test
  public void closingTheOpenTableDialogByItsWindowClosesItsConnection() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    JDBCExplorerTest.shippedConnections();
    JDBCOpenTableDialog open = onEdtGet(() -> new JDBCOpenTableDialog((Frame) null));
    SwingUtilities.invokeLater(() -> open.post());
    choose(window(JDBCOpenTableDialog.class), "mariadb");
    JDBCTableSelectionPanel panel = find(open, JDBCTableSelectionPanel.class);
    Connection c = poll(() -> panel.getConnection(), "the connection opened");
    onEdt(() -> open.dispatchEvent(new WindowEvent(open, WindowEvent.WINDOW_CLOSING)));
    poll(() -> c.isClosed(), "the connection closed");
  }

  @Test
  public void insertsATextThatLooksLikeANumberAsTyped() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String table = "CODES_" + Long.toString(System.nanoTime(), 36).toUpperCase();
    try (Connection c = DriverManager.getConnection(JDBCExplorerTest.MARIADB, "bulkemail", "bulkemail")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE " + table + " (CODE VARCHAR(10))");
      JDBCTableViewer viewer = new JDBCTableViewer(null,
          new JDBCDataProviderImpl("org.mariadb.jdbc.Driver", JDBCExplorerTest.MARIADB, "bulkemail", "bulkemail"), table);
      try {
        onEdt(() -> viewer.setVisible(true));
        SwingUtilities.invokeLater(() -> viewer.processCommand(new XMLCommandEvent(viewer, ActionEvent.ACTION_PERFORMED, "_insert_")));
        AddRowDialog add = window(AddRowDialog.class);
        type(add, 0, "007");
        press(add, "OK");
        ResultSet rs = s.executeQuery("SELECT CODE FROM " + table);
        assertTrue(rs.next());
        assertEquals("007", rs.getString(1));
      } finally {
        onEdt(() -> viewer.dispose());
        s.execute("DROP TABLE " + table);
      }
    }
  }

  @Test
  public void printsTheTableToTheDefaultPrinter() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    String table = "PRINT_" + Long.toString(System.nanoTime(), 36).toUpperCase();
    // cups-pdf, the default printer, writes each job of this user to ~/PDF
    File pdfs = new File(System.getProperty("user.home"), "PDF");
    List<File> before = pdfs.exists() ? Arrays.asList(pdfs.listFiles()) : List.of();
    try (Connection c = DriverManager.getConnection(JDBCExplorerTest.MARIADB, "bulkemail", "bulkemail")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE " + table + " (NAME VARCHAR(40), CITY VARCHAR(40))");
      s.execute("INSERT INTO " + table + " VALUES ('Ann', 'Oslo'), ('Bob', 'Lisbon')");
      JDBCTableViewer viewer = new JDBCTableViewer(null,
          new JDBCDataProviderImpl("org.mariadb.jdbc.Driver", JDBCExplorerTest.MARIADB, "bulkemail", "bulkemail"), table);
      try {
        onEdt(() -> viewer.setVisible(true));
        poll(() -> viewerShowing("Bob"), "the table shown");
        SwingUtilities.invokeLater(() -> viewer.processCommand(new XMLCommandEvent(viewer, ActionEvent.ACTION_PERFORMED, "_print_")));
        // the print dialog, accepted as it comes
        answer("Print", viewer);
        String text = poll(() -> {
          for (File f : pdfs.listFiles())
            if (!before.contains(f) && f.getName().endsWith(".pdf")) {
              Process p = new ProcessBuilder("pdftotext", f.getPath(), "-").redirectErrorStream(true).start();
              String t = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
              if (p.waitFor() == 0 && t.contains("Lisbon"))
                return t;
            }
          return null;
        }, "the printed PDF");
        // the page header (title - page n) and the cells
        assertTrue(text, text.contains(table) && text.contains("page 1"));
        assertTrue(text, text.contains("NAME") && text.contains("Oslo"));
      } finally {
        onEdt(() -> viewer.dispose());
        s.execute("DROP TABLE " + table);
      }
    }
  }
}
