package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;

import java.sql.Connection;
import java.util.ResourceBundle;

import javax.swing.JTabbedPane;

/**
 * TableTabber is the general tabber window for table properties.
 */
public class TableTabber extends JTabbedPane
{
  private static final long serialVersionUID = 1L;
  /**
   * The properties file.
   */
  private ResourceBundle m_props = TableProperties.m_props;
  private JDBCNamedConnection m_connection = null;
  private TableGeneralTab generalTab = null;
  private TableColumnsTab columnsTab = null;
  private KeysTab keysTab = null;
  protected Connection m_jdbc_connection = null;

  /**
   * Construct a new TableTabber window.
   *
   * @param connection the JDBCNamedConnection JDBCNamedConnection object.
   * @param entity String entity of the table.
   * @param table String table name.
   * @param type String type of table.
   * @param hasCatalogs Boolean indicating if catalogs are included in the entity.  
   *                                         Schema and catalog may be interchangeable depending on driver.
   * @param jdbc_connection the java.sql.Connection object.
   * @param console the ExplorerConsole object.
   */
  public TableTabber(JDBCNamedConnection connection,
                     String entity,
                     String table,
                     String type,
                     boolean hasCatalogs,
                     Connection jdbc_connection,
                     ExplorerConsole console)
  {
    // By now the field initializer has already read TableProperties.m_props. If that is still
    // null, the first getString throws, the catch below prints it, and the pane has no tabs.
    super();
    try
    {
      m_connection = connection;
      m_jdbc_connection = jdbc_connection;

      columnsTab = new TableColumnsTab(m_connection, entity, table, hasCatalogs, m_jdbc_connection);
      generalTab = new TableGeneralTab(m_connection, entity, table, type, hasCatalogs, m_jdbc_connection);
      keysTab = new KeysTab(m_connection, entity, table, hasCatalogs, m_jdbc_connection);

      // Tab order follows these addTab calls, not the order the tabs were constructed above.
      addTab(m_props.getString("General.txt"), generalTab);
      addTab(m_props.getString("Columns.txt"), columnsTab);
      addTab(m_props.getString("Keys.txt"), keysTab);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Process the OK button.
   */
  public boolean doOK()
  {
    // This always accepts, so OK always closes the dialog, and nothing from the tabs is applied
    // here.
    return true;
  }
}
