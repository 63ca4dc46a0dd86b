package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.viewer.JDBCTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Read-only tab listing every table in one catalog or schema. It is filled on a background thread,
 * so the tab can open without waiting for getTables.
 */
public class LibraryContentsTab extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  private JPanel m_panel = null;

  private JDBCTable m_table = null;

  // connection to be worked on
  protected Connection m_jdbc_connection = null;

  // metadata for the connection being worked on
  private DatabaseMetaData m_metadata = null;

  private String m_entity = "";

  private boolean m_has_catalogs = false;

  /**
   * Connection properties
   * @param connection named conection from explorer tree
   * @param entity for catalog/schema
   * @param hasCatalogs true for catalogs, false for schemas
   * @param jdbc_connection for metadata
   */
  public LibraryContentsTab(JDBCNamedConnection connection, String entity,
      boolean hasCatalogs, Connection jdbc_connection) {
    m_entity = entity;
    m_has_catalogs = hasCatalogs;
    m_jdbc_connection = jdbc_connection; // may be null!

    populate();
  }

  private void populate() {
    m_panel = this;
    m_table = new JDBCTable("getTables");

    try {
      if (m_jdbc_connection != null)
        m_metadata = m_jdbc_connection.getMetaData();
    } catch (Exception e) {
      e.printStackTrace();
    }

    m_panel.setLayout(new BorderLayout());

    JScrollPane sp = new JScrollPane(m_table);

    // The scroll pane is added right after the thread starts, so the table may still be empty when
    // first shown.
    PopulateThread pt = new PopulateThread();
    pt.start();

    m_panel.add(sp, BorderLayout.CENTER);
  }

  public boolean doOK() {
    if (verifyValid()) {
      return true;
    }

    return false;
  }

  public boolean verifyValid() {
    return true;
  }

  // simple action listener
  public void actionPerformed(ActionEvent e) {
  }

  public class PopulateThread extends Thread {
    @Override
    public void run() {
      try {
        ResultSet rs = null;

        // With catalogs the entity is passed as the catalog, otherwise as the schema. Null
        // patterns for the table name and types match all tables. With null metadata (no
        // connection) this throws, the exception is printed and the table stays empty.
        if (m_has_catalogs) {
          rs = m_metadata.getTables(m_entity, null, null, null);
        } else {
          rs = m_metadata.getTables(null, m_entity, null, null);
        }

        // The table is changed on the event thread. Waiting here keeps an error from it in the
        // catch below.
        final ResultSet tables = rs;
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            m_table.setResultSet(tables);

            // Widths apply to whatever columns the result set produced: 100 pixels for the first
            // and 200 for the rest.
            TableColumn column = null;
            for (int i = 0; i < m_table.getColumnModel().getColumnCount(); i++) {
              column = m_table.getColumnModel().getColumn(i);

              switch (i) {
              case 0:
                column.setPreferredWidth(100);
                break;

              default:
                column.setPreferredWidth(200);
                break;
              }
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
