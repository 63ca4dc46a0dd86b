/*
 * Writes a JTable's model out as simple XML: a table element holding one row element per row, and
 * inside each row one element per column, named after the column and holding the cell text with &,
 * < and > escaped. The File constructor writes to that file. The no-argument constructor writes to
 * a temporary file, then copies its text to the system clipboard and deletes it. writeAllRows
 * walks every model row, while writeSelectedRows maps each selected view row to its model row
 * first. Column names become element names as they stand, and columns with blank names are
 * skipped.
 */
package com.ralnoro.jdbc.util.writers;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class XMLTableWriter implements TableWriter {
  
  /**
   * Target file; stays null if the no-argument constructor could not create its temporary file.
   */
  File m_file = null;
  /**
   * True only after the no-argument constructor has created its temporary file, which makes each
   * write end with a clipboard copy and deletion.
   */
  boolean m_write_to_clipboard = false;
  
  public XMLTableWriter() {
    try{
      m_file = File.createTempFile("table",".xml");
      m_write_to_clipboard = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public XMLTableWriter(File file) {
    m_file = file;
  }
  
  @Override
  public void writeAllRows(String title, JTable table) throws Exception {
    OutputStreamWriter w =
        new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8");
    PrintWriter out = new PrintWriter(w);
    try {
    TableModel model = table.getModel();

    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<table>");
    for(int i=0; i<model.getRowCount(); i++) {
      int num_columns = model.getColumnCount();
      out.println("<row>");
      for(int j=0; j<num_columns; j++) {
        String t = model.getColumnName(j);
        // A null or whitespace-only column name produces no element, so that column is left out of
        // every row.
        if (t==null || t.trim().length()==0) {
          continue;
        }
        // A null cell becomes an empty element body instead of the text "null".
        String v = Objects.toString(model.getValueAt(i, j), "");
        out.println("<" + t + ">");
        // The ampersand must be replaced first, or the entities added below would have their
        // ampersands escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
        v = v.replaceAll("&", "&amp;");
        v = v.replaceAll("<", "&lt;");
        v = v.replaceAll(">", "&gt;");
        out.println(v);
        out.println("</" + t + ">");
      }
      out.println("</row>");
    }
    out.println("</table>");
    } finally {
    // Closing in finally releases the file even when reading the model throws, in which case the
    // clipboard step below is never reached.
    w.close();
    out.close();
    }
    // The copy runs only after both writers are closed, so it reads the complete, flushed
    // document.
    if(m_write_to_clipboard) {
      copyToClipBoard();
    }
  }
  
  @Override
  public void writeSelectedRows(String title, JTable table) throws Exception {
    OutputStreamWriter w =
        new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8");
    PrintWriter out = new PrintWriter(w);
    try {
    TableModel model = table.getModel();

    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<table>");
    // These are view indices, which differ from model indices when the table is sorted or
    // filtered.
    int[] rows = table.getSelectedRows();
    for(int i=0; i<table.getSelectedRowCount(); i++) {
      int num_columns = model.getColumnCount();
      out.println("<row>");
      for(int j=0; j<num_columns; j++) {
        String t = model.getColumnName(j);
        // Maps the view row to the model row, e.g. with the view sorted so its first row is model
        // row 5, rows[0] = 0 reads model row 5.
        String v = Objects.toString(model.getValueAt(table.convertRowIndexToModel(rows[i]), j), "");
        if (t==null || t.trim().length()==0) {
          continue;
        }
        out.println("<" + t + ">");
        v = v.replaceAll("&", "&amp;");
        v = v.replaceAll("<", "&lt;");
        v = v.replaceAll(">", "&gt;");
        out.println(v);
        out.println("</" + t + ">");
      }
      out.println("</row>");
    }
    out.println("</table>");
    } finally {
    w.close();
    out.close();
    }
    if(m_write_to_clipboard) {
      copyToClipBoard();
    }
  }

  /**
   * Reads the written file back as UTF-8 and puts it on the system clipboard as a StringSelection,
   * which also serves as its owner. It then deletes the file, falling back to deletion at JVM exit
   * if that fails. Errors are printed and not rethrown, so a failed copy does not fail the write.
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
