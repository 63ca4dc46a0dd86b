/*
 * Shows the SQL types the connection supports as a table. populate loads seven type icons into
 * fields, fills a JDBCTable named "con_types" from DatabaseMetaData.getTypeInfo when a connection
 * was given, and installs MyCellRenderer on the first column. That renderer reads the icon fields
 * each time a cell paints. Each loading step catches its own exceptions, so a missing icon or a
 * failing metadata call still leaves a scrolled table in the panel. doOK and verifyValid accept in
 * every case.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class ConnectionTypesTab extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  /**
   * Set to this in populate, so the layout and the scroll pane apply to the tab itself.
   */
  private JPanel m_panel = null;

  private JDBCTable m_table = null;

  // connection to be worked on
  protected Connection m_jdbc_connection = null;

  // metadata for the connection being worked on
  private DatabaseMetaData m_metadata = null;

  /**
   * Connection properties
   * @param connection named conection from explorer tree
   * @param jdbc_connection for metadata
   */
  public ConnectionTypesTab(JDBCNamedConnection connection,
      Connection jdbc_connection) {
    // With a null connection, populate never gives the table a result set and skips the type
    // query.
    m_jdbc_connection = jdbc_connection; // may be null!

    populate();
  }

  /**
   * The icons are loaded before the renderer is installed because MyCellRenderer reads the icon
   * fields at paint time.
   */
  private void populate() {
    m_panel = this;
    m_table = new JDBCTable("con_types");

    try {
      // The icon fields are declared further down, but their null initializers run before the
      // constructor body, so these assignments are not overwritten.
      URL num = XMLUtility
          .urlFromFile("com/ralnoro/jdbc/explorer/res/TypeNumeric.gif");
      m_numeric_icon = new ImageIcon(num);

      URL chr = XMLUtility
          .urlFromFile("com/ralnoro/jdbc/explorer/res/TypeCharacter.gif");
      m_char_icon = new ImageIcon(chr);

      URL dat = XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeDate.gif");
      m_date_icon = new ImageIcon(dat);

      URL tim = XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeTime.gif");
      m_time_icon = new ImageIcon(tim);

      URL bin = XMLUtility
          .urlFromFile("com/ralnoro/jdbc/explorer/res/TypeBinary.gif");
      m_binary_icon = new ImageIcon(bin);

      URL boo = XMLUtility
          .urlFromFile("com/ralnoro/jdbc/explorer/res/TypeBoolean.gif");
      m_boolean_icon = new ImageIcon(boo);

      URL arr = XMLUtility
          .urlFromFile("com/ralnoro/jdbc/explorer/res/TypeArray.gif");
      m_array_icon = new ImageIcon(arr);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      if (m_jdbc_connection != null) {
        m_metadata = m_jdbc_connection.getMetaData();
        // getTypeInfo returns one row per type the database supports.
        ResultSet rs = m_metadata.getTypeInfo();
        m_table.setResultSet(rs);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // The catch is empty because, if the table has no columns, getColumn(0) throws and the
      // column is simply left with its default renderer.
      m_table.getColumnModel().getColumn(0)
          .setCellRenderer(new MyCellRenderer());
    } catch (Exception e) {
    }

    m_panel.setLayout(new BorderLayout());

    JScrollPane sp = new JScrollPane(m_table);

    TableColumn column = null;
    // Column 0 gets 200 pixels and every other column gets 100; with five columns that is 200 + 4
    // × 100 = 600.
    for (int i = 0; i < m_table.getColumnModel().getColumnCount(); i++) {
      column = m_table.getColumnModel().getColumn(i);

      switch (i) {
      case 0:
        column.setPreferredWidth(200);
        break;

      default:
        column.setPreferredWidth(100);
        break;
      }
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

  private ImageIcon m_numeric_icon = null;

  private ImageIcon m_char_icon = null;

  private ImageIcon m_date_icon = null;

  private ImageIcon m_time_icon = null;

  private ImageIcon m_binary_icon = null;

  private ImageIcon m_boolean_icon = null;

  private ImageIcon m_array_icon = null;

  /**
   * Renders column 0 with its text plus an icon chosen from the java.sql.Types code of the same
   * row.
   */
  private class MyCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      try {
        // Only String cells get an icon set.
        if (value instanceof String) {
          // The type code is read from model column 1 of the same row, not from this cell. For
          // example, "12" (Types.VARCHAR) selects the character icon.
          int type = Integer.parseInt(m_table.getModel().getValueAt(row, 1)
              .toString());

          switch (type) {
          case Types.BOOLEAN:
          case Types.BIT:
            setIcon(m_boolean_icon);
            break;

          case Types.BINARY:
          case Types.BLOB:
          case Types.LONGVARBINARY:
            setIcon(m_binary_icon);
            break;

          case Types.CHAR:
          case Types.VARCHAR:
          case Types.CLOB:
          case Types.LONGVARCHAR:
            setIcon(m_char_icon);
            break;

          case Types.DATE:
            setIcon(m_date_icon);
            break;

          case Types.TIME:
          case Types.TIMESTAMP:
            setIcon(m_time_icon);
            break;

          case Types.ARRAY:
            setIcon(m_array_icon);
            break;

          // Any code not listed above, such as Types.INTEGER (4), falls here and gets the numeric
          // icon.
          default:
            setIcon(m_numeric_icon);
            break;
          }
        }

        // The super call sets the text and selection colours and keeps the icon set above.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
            row, column);
        invalidate();
      } catch (Exception e) {
      }

      return this;
    }
  }

}
