/*
 * Overrides the default rename and duplicate operations with SQL that first creates the target
 * with CREATE TABLE ... LIKE and then fills it with INSERT ... SELECT *, in place of the default
 * CREATE TABLE ... AS SELECT. Each method opens its own connection from the named connection's
 * parameters and logs each statement to the console when debugging is on. It fires a table event
 * after success, and on failure closes the connection and rethrows.
 */
package com.ralnoro.jdbc.explorer.opmanagers;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.sql.Connection;

public class DB2Manager extends DefaultOperationManager
{
  /**
   * Steps run in order: probe for newname, create it from oldname's definition, copy the rows,
   * drop oldname, then fire the rename event. The probe's WHERE (1=2) returns no rows, so only
   * whether it throws matters; any exception counts as the table not existing.
   */
  public void renameObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String oldname, String newname, String type) throws Exception
  {
    Connection c= null;
    try
    {
      c = JDBCUtils.getDataConnection(conParms.getDriver(),conParms.getURI(),conParms.getUserid(),conParms.getPassword(),null);
      String sql ="SELECT * FROM "+schema+"."+newname+ " where(1=2)";
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);

      boolean exists= true;
      try
      {
        c.createStatement().execute(sql);
      }
      catch(Exception e)
      {
        exists = false;
      }

      if (exists)
      {
        throw new Exception(schema+"."+newname+" already exists.");
      }

      sql ="CREATE TABLE "+schema+"."+newname+" LIKE "+schema+"."+oldname;
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);

      c.createStatement().execute(sql);


      sql = "INSERT INTO  "+schema+"."+newname+" SELECT * FROM "+schema+"."+oldname;
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);
      c.createStatement().execute(sql);

      sql = "DROP TABLE "+schema+"."+oldname;
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);
      c.createStatement().execute(sql);
      JDBCTableEvent table_evt = new JDBCTableEvent(conParms,schema,newname,oldname);
      JDBCNamedConnectionFactory.fireTableRenamed(table_evt);
      c.close();

    }
    catch(Exception e)
    {
      if (c != null)
        c.close();
      throw e;
    }
  }

  /**
   * No existence check is made before CREATE; the source table is left in place, and the created
   * event names cloneSchema and clone.
   */
  public void duplicateObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String original, String cloneSchema, String clone, String type) throws Exception
  {
    Connection c= null;
    try
    {
      c = JDBCUtils.getDataConnection(conParms.getDriver(),conParms.getURI(),conParms.getUserid(),conParms.getPassword(),null);
      String sql ="CREATE TABLE "+cloneSchema+"."+clone+" LIKE "+schema+"."+original;
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);

      c.createStatement().execute(sql);


      sql ="INSERT INTO  "+cloneSchema+"."+clone+" SELECT * FROM "+schema+"."+original;
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);
      c.createStatement().execute(sql);
      c.close();

      JDBCTableEvent table_evt = new JDBCTableEvent(conParms,cloneSchema,clone);
      JDBCNamedConnectionFactory.fireTableCreated(table_evt);
    }
    catch(Exception e)
    {
      if (c != null)
        c.close();
      throw e;
    }
  }
}
