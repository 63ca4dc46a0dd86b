package com.ralnoro.jdbc.util;

import java.util.EventListener;

/**
 * The JDBCTableListener interface is used to notify listeners of
 * changes to data tables.
 *
 */
public interface JDBCTableListener extends EventListener {
  /**
   * A table was created.
   */
  void tableCreated(JDBCTableEvent evt);
  /**
   * A table was deleted.
   */
  void tableDeleted(JDBCTableEvent evt);
  /**
   * A table was renamed.
   */
  void tableRenamed(JDBCTableEvent evt);
  /**
   * A table's structure was changed.
   */
  void tableStructureChanged(JDBCTableEvent evt);
  /**
   * A table's data was changed.
   */
  void tableChanged(JDBCTableEvent evt);

  /**
   * This event is used when something about the schema has changed.
   */
  void schemaChanged(JDBCTableEvent evt);
}
