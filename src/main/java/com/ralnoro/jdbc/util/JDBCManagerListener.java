package com.ralnoro.jdbc.util;

import java.util.EventListener;

/**
 * The JDBCManagerListener interface is used to notify listeners of
 * changes to existing JDBCManagers or the creation/deletion
 * of JDBCManagers.
 *
 */
public interface JDBCManagerListener extends EventListener {
  /**
   * The manager was installed.
   */
  void managerInstalled(JDBCNamedConnectionManager m);
  /**
   * The manager was uninstalled.
   */
  void managerUninstalled(JDBCNamedConnectionManager m);
  /**
   * Something in the manager's connection collection was updated.
   */
  void managerUpdated(JDBCNamedConnectionManager m);
}
