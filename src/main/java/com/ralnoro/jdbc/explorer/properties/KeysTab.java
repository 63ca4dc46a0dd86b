/*
 * Lists the primary, imported and exported keys of one table. populate asks DatabaseMetaData for
 * each of the three key sets in turn. It turns every result row into a KeyObject holding a key
 * name, a TABLE.COLUMN string and a type label from the TableProperties resource bundle, and
 * appends it to m_keys. KeysModel is installed only after all three sets are read, and it serves
 * m_keys row by row as a three-column grid. When hasCatalogs is true the entity is passed as the
 * catalog; otherwise it is passed as the schema.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class KeysTab extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  private JPanel m_panel = null;

  /**
   * A plain JTable whose KeysModel is set at the end of populate.
   */
  private JTable m_table = null;

  // connection to be worked on
  protected Connection m_jdbc_connection = null;

  // metadata for the connection being worked on
  private DatabaseMetaData m_metadata = null;

  // resources from props file
  private ResourceBundle m_props = TableProperties.m_props;

  private String m_entity = "";

  private String m_table_name = "";

  /**
   * Chooses whether m_entity goes in the catalog slot or the schema slot of each metadata call.
   */
  private boolean m_has_catalogs = false;

  /**
   * Connection properties
   * @param connection named conection from explorer tree
   * @param entity for catalog/schema
   * @param table name
   * @param hasCatalogs true for catalogs, false for schemas
   * @param jdbc_connection for metadata
   */
  public KeysTab(JDBCNamedConnection connection, String entity, String table,
      boolean hasCatalogs, Connection jdbc_connection) {
    m_entity = entity;
    m_table_name = table;
    m_has_catalogs = hasCatalogs;
    m_jdbc_connection = jdbc_connection; // may be null!

    populate();
  }

  private void populate() {
    m_panel = this;
    m_table = new JTable();

    // Without a connection, m_metadata stays null, so each key lookup below ends in its own catch
    // and adds no rows.
    try {
      if (m_jdbc_connection != null)
        m_metadata = m_jdbc_connection.getMetaData();
    } catch (Exception e) {
      e.printStackTrace();
    }

    m_panel.setLayout(new BorderLayout());

    JScrollPane sp = new JScrollPane(m_table);

    try {
      ResultSet rs = null;
      // The schema is taken from the table spec only when the spec has three dot-separated parts.
      // For example, a."s".t gives parts[1] = "s", and stripping its first and last characters
      // leaves s.
      String fullspec = JDBCUtils.getTableSpec(m_jdbc_connection, m_entity,
          m_table_name);
      String[] parts = fullspec.split("\\.");

      String schema = null;
      // For any other part count the schema stays null, which JDBC metadata calls take as not
      // narrowing by schema.
      if (parts.length == 3) {
        schema = parts[1];
        schema = schema.substring(1, schema.length() - 1); // strip enclosing delimiters
      }

      // Each key kind has its own try, so a failure in one kind still lets the others load. Rows
      // added before a failure are kept.
      try {
        if (m_has_catalogs) {
          rs = m_metadata.getPrimaryKeys(m_entity, schema, m_table_name);
        } else {
          rs = m_metadata.getPrimaryKeys(null, m_entity, m_table_name);
        }

        while (rs.next()) {
          // For a primary key the name is the key column and the column is this table's
          // TABLE.COLUMN; for example, orders.id becomes ORDERS.ID.
          String column = rs.getString("TABLE_NAME") + "."
              + rs.getString("COLUMN_NAME");
          String name = rs.getString("COLUMN_NAME");
          String type = m_props.getString("Primary.txt");

          column = column.toUpperCase();
          name = name.toUpperCase();

          KeyObject ko = new KeyObject();
          ko.setName(name);
          ko.setType(type);
          ko.setColumn(column);

          m_keys.add(ko);
        }

        rs.close();
      } catch (Exception re) {
        re.printStackTrace();
      }

      try {
        if (m_has_catalogs) {
          rs = m_metadata.getImportedKeys(m_entity, schema, m_table_name);
        } else {
          rs = m_metadata.getImportedKeys(null, m_entity, m_table_name);
        }

        while (rs.next()) {
          // For an imported key the name is the local foreign key column and the column is the
          // referenced primary key. For example, CUST_ID pointing at customers.id gives name
          // CUST_ID and column CUSTOMERS.ID.
          String column = rs.getString("PKTABLE_NAME") + "."
              + rs.getString("PKCOLUMN_NAME");
          String name = rs.getString("FKCOLUMN_NAME");
          String type = m_props.getString("Imported.txt");

          column = column.toUpperCase();
          name = name.toUpperCase();

          KeyObject ko = new KeyObject();
          ko.setName(name);
          ko.setType(type);
          ko.setColumn(column);

          m_keys.add(ko);
        }

        rs.close();
      } catch (Exception re) {
        re.printStackTrace();
      }

      try {
        if (m_has_catalogs) {
          rs = m_metadata.getExportedKeys(m_entity, schema, m_table_name);
        } else {
          rs = m_metadata.getExportedKeys(null, m_entity, m_table_name);
        }

        while (rs.next()) {
          // For an exported key the column is the foreign key in the referencing table, and the
          // name is this table's primary key column it points at.
          String column = rs.getString("FKTABLE_NAME") + "."
              + rs.getString("FKCOLUMN_NAME");
          String name = rs.getString("PKCOLUMN_NAME");
          String type = m_props.getString("Exported.txt");

          column = column.toUpperCase();
          name = name.toUpperCase();

          KeyObject ko = new KeyObject();
          ko.setName(name);
          ko.setType(type);
          ko.setColumn(column);

          m_keys.add(ko);
        }

        rs.close();
      } catch (Exception re) {
        re.printStackTrace();
      }

      // Rows appear in the order primary, then imported, then exported, because the model reads
      // m_keys in insertion order.
      KeysModel mk = new KeysModel();
      m_table.setModel(mk);
    } catch (Exception e) {
      e.printStackTrace();
    }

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

  /**
   * Filled once during construction and then only read by KeysModel. Its initializer runs before
   * the constructor body, so it exists before populate adds to it.
   */
  private Vector m_keys = new Vector();

  // Support objects for grid.
  public class KeyObject {
    /**
     * Fields default to empty strings, so an unset value displays as blank rather than null.
     */
    private String m_name = "";

    @Override
    public String toString() {
      return m_name;
    }

    public String getName() {
      return m_name;
    }

    public void setName(String v) {
      m_name = v;
    }

    private String m_type = "";

    public String getType() {
      return m_type;
    }

    public void setType(String v) {
      m_type = v;
    }

    private String m_column = "";

    public String getColumn() {
      return m_column;
    }

    public void setColumn(String v) {
      m_column = v;
    }
  } // end key object

  // model class for the keys table
  public class KeysModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at three, matching the cases in getValueAt and getColumnName.
     */
    public int getColumnCount() {
      return 3;
    }

    public int getRowCount() {
      return m_keys.size();
    }

    /**
     * Grid column 0 is the name, 1 is the TABLE.COLUMN string and 2 is the type label. Any
     * exception, such as a row past the end of m_keys, yields an empty string instead of failing
     * the paint.
     */
    public Object getValueAt(int row, int col) {
      try {
        KeyObject item = (KeyObject) m_keys.get(row);

        switch (col) {
        case 0:
          return item.getName();

        case 1:
          return item.getColumn();

        case 2:
          return item.getType();

        default:
          return "";
        }
      } catch (Exception e) {
        return "";
      }
    }

    @Override
    public String getColumnName(int col) {
      // Header texts come from the shared resource bundle; any column past 2 gets an empty header.
      switch (col) {
      case 0:
        return m_props.getString("Name.txt");

      case 1:
        return m_props.getString("Column.txt");

      case 2:
        return m_props.getString("Type.txt");

      default:
        return "";
      }
    }
  }

}

// end KeysTab.java
