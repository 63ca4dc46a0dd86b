package com.ralnoro.jdbc.util;

/**
 * The JDBCTableEvent class is used to notify listeners of
 * events that occurred on a jdbc table.
 *
 */
public class JDBCTableEvent {
  /**
   * The fields are package-visible, so classes in this package can change an event after it is
   * built.
   */
  JDBCNamedConnection m_connection= null;
  String m_schema = null;
  String m_table = null;
  /**
   * This stays null unless the four-argument constructor is used, which is meant for rename
   * events.
   */
  String m_original_table = null;

  /**
   * Construct a new JDBCTableEvent.
   * @param c the JDBCNamedConnection.
   * @param schema the schema of the table data.
   * @param table the table name.
   */
  public JDBCTableEvent(JDBCNamedConnection c, String schema, String table)
  {
    m_connection = c;
    m_schema = schema;
    m_table = table;
  }

  /**
   * Construct a new JDBCTableEvent.
   * @param c the JDBCNamedConnection.
   * @param schema the schema of the table data.
   * @param table the table name.
   * @param original the name of the old/original table - used for rename events.
   */
  public JDBCTableEvent(JDBCNamedConnection c, String schema, String table, String original)
  {
    m_connection = c;
    m_schema = schema;
    m_table = table;

    m_original_table = original;
  }

  /**
   * Get the original table name - used for rename events.
   *
   * @return  the name of the original table.
   */
  public String getOriginalTable()
  {
    return m_original_table;
  }

  /**
   * Get the JDBCNamedConnection for which this event has occurred.
   *
   * @return  the connection.
   */
  public JDBCNamedConnection getConnection()
  {
    return m_connection;
  }

  /**
   * Get the schema for which this event has occurred.
   * @return  the schema.
   */
  public String getSchema()
  {
    return m_schema;
  }

  /**
   * Get the table name for which this event has occurred.
   * @return  the table name.
   */
  public String getTable()
  {
    return m_table;
  }

  /**
   * Get the fully qualified table name.
   *
   * @return  schema.table
   */
  public String  getFullTableName()
  {
    // Nulls are concatenated as text. Schema "SALES" with table "ORDERS" gives "SALES.ORDERS", and
    // a null schema gives "null.ORDERS".
    return m_schema + "." + m_table;
  }
}
