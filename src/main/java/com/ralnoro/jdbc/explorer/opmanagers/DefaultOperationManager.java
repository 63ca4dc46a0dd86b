/*
 * Default implementation of the table operations, each written as generic SQL against
 * schema-qualified names built by plain concatenation. Every method opens a fresh connection from
 * the named connection's driver, URI and credentials, runs one or more statements, and closes the
 * connection. The methods that change tables then fire a table event through
 * JDBCNamedConnectionFactory. Failures close the connection and rethrow, except in objectExists,
 * which reports them as false. DB2Manager extends this class, overrides some operations and shares
 * the debug flag.
 */
package com.ralnoro.jdbc.explorer.opmanagers;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.sql.Connection;

public class DefaultOperationManager implements JDBCOperationManager
{
  /**
   * Read once per instance from the jdbc_debug system property; true only when it is set to
   * "true", ignoring case, and then each executed statement is logged whenever a console is given.
   */
  protected boolean m_debug = Boolean.getBoolean("jdbc_debug");
  /**
   * Drops schema.table and fires the deleted event only after the statement succeeds and the
   * connection is closed.
   */
  public void deleteObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String table, String type) throws Exception
  {
    Connection c= null;
    try
    {
      c = JDBCUtils.getDataConnection(conParms.getDriver(),conParms.getURI(),conParms.getUserid(),conParms.getPassword(),null);
      String sql ="DROP TABLE "+schema+"."+table;
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);

      c.createStatement().execute(sql);
      c.close();

      JDBCTableEvent table_evt = new JDBCTableEvent(conParms,schema,table);
      JDBCNamedConnectionFactory.fireTableDeleted(table_evt);
    }
    catch(Exception e)
    {
      if (c != null)
        c.close();
      throw e;
    }

  }

  /**
   * Rename is done as copy and drop: CREATE TABLE AS SELECT copies oldname into newname, then
   * oldname is dropped. It throws instead when the probe for newname succeeds; the probe returns
   * no rows because of WHERE (1=2).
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

      sql ="CREATE TABLE "+schema+"."+newname+" AS SELECT * FROM  "+schema+"."+oldname;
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
   * Creates a table with the original's structure via LIKE, copying no rows, then fires a created
   * event for cloneSchema.clone.
   */
  public void cloneObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String original, String cloneSchema, String clone, String type) throws Exception
  {
    Connection c= null;
    try
    {
      c = JDBCUtils.getDataConnection(conParms.getDriver(),conParms.getURI(),conParms.getUserid(),conParms.getPassword(),null);
      String sql ="CREATE TABLE "+cloneSchema+"."+clone +" LIKE "+schema+"."+original;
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

  /**
   * Copies structure and rows into cloneSchema.clone with a single CREATE TABLE ... AS SELECT
   * statement.
   */
  public void duplicateObject(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String original, String cloneSchema, String clone, String type) throws Exception
  {
    Connection c= null;
    try
    {
      c = JDBCUtils.getDataConnection(conParms.getDriver(),conParms.getURI(),conParms.getUserid(),conParms.getPassword(),null);
      String sql ="CREATE TABLE "+cloneSchema+"."+clone +" AS SELECT * FROM "+schema+"."+original;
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

  /**
   * Probes with a query that matches no rows, so success means the table exists. Any exception,
   * from connecting as well as from the query, yields false rather than propagating.
   */
  public boolean objectExists(ExplorerConsole console, JDBCNamedConnection conParms, String schema, String table, String type) throws Exception
  {
    Connection c= null;
    try
    {
      c = JDBCUtils.getDataConnection(conParms.getDriver(),conParms.getURI(),conParms.getUserid(),conParms.getPassword(),null);
      String sql ="SELECT * FROM "+schema+"."+table+ " where (1=2)";
      if (m_debug && console != null)
        console.addLogEntry("Executed SQL - "+sql);

      c.createStatement().execute(sql);
      c.close();
      return true;
    }
    catch(Exception e)
    {
      if (c != null)
        c.close();
      return false;
    }
  }
}
