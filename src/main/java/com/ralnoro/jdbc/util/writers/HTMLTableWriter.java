package com.ralnoro.jdbc.util.writers;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Writes a table model as an HTML page: the title as heading, then one table with a header row of
 * column names and one row per table row. Null values give empty cells. With the no-argument
 * constructor the HTML goes to a temporary file, which is copied to the clipboard and then
 * deleted.
 */
public class HTMLTableWriter implements TableWriter {

  File m_file = null;
  boolean m_write_to_clipboard = false;

  /**
   * If the temp file cannot be created, the error is printed, the file stays null and clipboard
   * mode stays off.
   */
  public HTMLTableWriter() {
    try{
      m_file = File.createTempFile("table",".html");
      m_write_to_clipboard = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public HTMLTableWriter(File file) {
    m_file = file;
  }

  @Override
  public void writeAllRows(String title, JTable table) throws Exception {
    TableModel model = table.getModel();
    int[] rows = new int[model.getRowCount()];
    for(int i=0; i<rows.length; i++) {
      rows[i] = i;
    }
    write(title, model, rows);
  }

  @Override
  public void writeSelectedRows(String title, JTable table) throws Exception {
    write(title, table.getModel(), table.getSelectedRows());
  }

  private void write(String title, TableModel model, int[] rows) throws Exception {
    OutputStreamWriter w =
        new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8");
    PrintWriter out = new PrintWriter(w);
    try {
    int num_columns = model.getColumnCount();

    out.println("<html>");
    out.println("<head>");
    out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
    out.println("<title>" + escape(title) + "</title>");
    out.println("</head>");
    out.println("<body>");
    if (title != null && title.trim().length() > 0) {
      out.println("<h2>" + escape(title) + "</h2>");
    }
    out.println("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
    out.println("<tr>");
    for(int j=0; j<num_columns; j++) {
      out.println("<th>" + escape(model.getColumnName(j)) + "</th>");
    }
    out.println("</tr>");
    for(int i=0; i<rows.length; i++) {
      out.println("<tr>");
      for(int j=0; j<num_columns; j++) {
        Object v = model.getValueAt(rows[i], j);
        out.println("<td>" + escape(v == null ? "" : v.toString()) + "</td>");
      }
      out.println("</tr>");
    }
    out.println("</table>");
    out.println("</body>");
    out.println("</html>");
    } finally {
    out.close();
    w.close();
    }
    if(m_write_to_clipboard) {
      copyToClipBoard();
    }
  }

  /**
   * The ampersand must be replaced first, or the entities added after it would be escaped again.
   */
  private String escape(String v) {
    if (v == null) {
      return "";
    }
    v = v.replaceAll("&", "&amp;");
    v = v.replaceAll("<", "&lt;");
    v = v.replaceAll(">", "&gt;");
    v = v.replaceAll("\"", "&quot;");
    return v;
  }

  /**
   * Reads the written file back as UTF-8, puts it on the system clipboard and removes the file. If
   * deleting fails, the file is removed at JVM exit instead. Errors are printed and swallowed.
   */
  private void copyToClipBoard() {
    try{
      FileInputStream is = new FileInputStream(m_file);
      try {
        String data = JDBCUtils.getStreamString(is, "UTF-8");
        StringSelection selection = new StringSelection(data);
        Toolkit.getDefaultToolkit()
               .getSystemClipboard().setContents( selection, selection );
      } finally {
        is.close();
        if (!m_file.delete()) {
          m_file.deleteOnExit();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
