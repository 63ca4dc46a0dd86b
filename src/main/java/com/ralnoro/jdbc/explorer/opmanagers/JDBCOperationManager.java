/*
 * Declares the table operations the explorer performs on a named connection: delete, rename,
 * clone, duplicate and an existence test. DefaultOperationManager implements all five, and
 * DB2Manager overrides rename and duplicate.
 */
package com.ralnoro.jdbc.explorer.opmanagers;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;

public interface JDBCOperationManager
{
  public void deleteObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String table, String type) throws Exception;

  public void renameObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String oldname, String newname, String type) throws Exception;

  public void cloneObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String original, String cloneSchema, String clone, String type) throws Exception;

  public void duplicateObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String original, String cloneSchema, String clone, String type) throws Exception;

  /**
   * Reports whether schema.table can be queried; the default implementation returns false instead
   * of throwing on any failure.
   */
  public boolean objectExists(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String table, String type) throws Exception;
}
