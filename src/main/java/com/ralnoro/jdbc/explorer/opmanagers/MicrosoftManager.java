package com.ralnoro.jdbc.explorer.opmanagers;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.sql.Connection;

/**
 * Microsoft Manager class for various object handling operations such as Delete,Rename,Duplicate, etc
 */
public class MicrosoftManager extends DefaultOperationManager {

	/**
	 * Delete the given object using SQL-DROP TABLE <object> 
	 * @param console
	 * @param conParms
	 * @param schema
	 * @param table
	 * @param type (not used)
	 * @throws Exception
	 */
	public void deleteObject (ExplorerConsole console, JDBCNamedConnection conParms, String schema, String table, String type) throws Exception {
		
		// Any failure below closes the connection and rethrows, so the table-deleted event fires
		// only after the DROP succeeded.
		Connection c = null;
		try {
			c = JDBCUtils.getDataConnection(conParms.getDriver(), conParms.getURI(), conParms.getUserid(), conParms.getPassword(), null);
			String spec = JDBCUtils.getTableSpec(c, schema, table);
			String sql = "DROP TABLE " + spec;
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
			c.createStatement().execute(sql);			
			c.close();
			JDBCTableEvent table_evt = new JDBCTableEvent(conParms, schema, table);
			JDBCNamedConnectionFactory.fireTableDeleted(table_evt);
		}
		catch (Exception e) {
			if (c != null) {
				c.close();
			}
			throw e;
		}

	}

	/**
	 * Rename the given schema.table into newName using SQL -(SELECT * INTO ...) 
	 * @param console
	 * @param conParms
	 * @param schema
	 * @param originalName
	 * @param newName
	 * @param type (Not used)
	 * @throws Exception
	 */
	public void renameObject (ExplorerConsole console, JDBCNamedConnection conParms, String schema, String originalName, String newName, String type) throws Exception {
		Connection c = null;
		try {
			c = JDBCUtils.getDataConnection(conParms.getDriver(), conParms.getURI(), conParms.getUserid(), conParms.getPassword(), null);
			String spec = JDBCUtils.getTableSpec(c, schema, originalName);
			String newspec = JDBCUtils.getTableSpec(c, schema, newName);
			
			// WHERE (1=2) matches no rows, so this probe succeeds only when the target table
			// already exists.
			String sql = "SELECT * FROM " + newspec + " where(1=2)";
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
			boolean exists = true;
			try {
				c.createStatement().execute(sql);
			}
			catch(Exception e) {
				// Every error, not only a missing table, counts as "absent" here.
				exists = false;
			}
			if (exists)
				throw new Exception(spec + " already exists.");
			
			// The copy runs before the DROP, so a failed copy leaves the original untouched. If
			// the DROP fails, the copy remains and no rename event fires.
			sql = "SELECT * INTO " + intoTarget(schema, newName) + " FROM " + spec;		
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
			c.createStatement().execute(sql);
			sql = "DROP TABLE " + spec;
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
			c.createStatement().execute(sql);
			
			JDBCTableEvent table_evt = new JDBCTableEvent(conParms, schema, newName, originalName);
			JDBCNamedConnectionFactory.fireTableRenamed(table_evt);
			
			c.close();
		}
		catch (Exception e) {
			if (c != null) {
				c.close();
			}
			throw e;
		}		
	
	}
	/**
	 * Clone the structure of the given object into cloneSchema.cloneName using SQL-SELECT * INTO ... where (1=2)
	 * @param console
	 * @param conParms
	 * @param schema
	 * @param originalName
	 * @param cloneSchema
	 * @param cloneName
	 * @param type (not used)
	 * @throws Exception
	 */
	public void cloneObject (ExplorerConsole console, JDBCNamedConnection conParms, String schema, String originalName, String cloneSchema, String cloneName, String type) throws Exception {
		Connection c = null;
		try {
			c = JDBCUtils.getDataConnection(conParms.getDriver(), conParms.getURI(), conParms.getUserid(), conParms.getPassword(), null);
			String spec = JDBCUtils.getTableSpec(c, schema, originalName);
			// WHERE (1=2) is never true, so SELECT INTO creates the clone with the source's
			// columns and no rows.
			String sql = "SELECT * INTO " + intoTarget(cloneSchema, cloneName) + " FROM " + spec + " where (1=2)";
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
		
			c.createStatement().execute(sql);			
			c.close();
			JDBCTableEvent table_evt = new JDBCTableEvent(conParms, cloneSchema, cloneName);
			JDBCNamedConnectionFactory.fireTableCreated(table_evt);
		}
		catch (Exception e) {
			if (c != null) {
				c.close();
			}
			throw e;
		}		
	}
	
	/**
	 * Duplicate the object into duplicateSchema.duplicateName using SQL -(SELECT * INTO ...)
	 * @param console
	 * @param conParms
	 * @param schema
	 * @param originalName
	 * @param duplicateSchema
	 * @param duplicateName
	 * @param type (Not Used)
	 * @throws Exception
	 */
	public void duplicateObject (ExplorerConsole console, JDBCNamedConnection conParms, String schema, String originalName, String duplicateSchema, String duplicateName, String type) throws Exception {
		Connection c = null;
		try {
			c = JDBCUtils.getDataConnection(conParms.getDriver(), conParms.getURI(), conParms.getUserid(), conParms.getPassword(), null);
			String spec = JDBCUtils.getTableSpec(c, schema, originalName);
			// Unlike cloneObject, there is no WHERE clause, so both the columns and all rows are
			// copied.
			String sql = "SELECT * INTO " + intoTarget(duplicateSchema, duplicateName) + " FROM " + spec;
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
		
			c.createStatement().execute(sql);						
			c.close();
			JDBCTableEvent table_evt = new JDBCTableEvent(conParms, duplicateSchema, duplicateName);
			JDBCNamedConnectionFactory.fireTableCreated(table_evt);
		}
		catch (Exception e) {
			if (c != null) {
				c.close();
			}
			throw e;
		}		
	}
	
	/**
	 * Check if the given object exist using 'SELECT * FROM where 1=2' statement.
	 * @param console
	 * @param conParms
	 * @param schema
	 * @param table
	 * @param spec (not used)
	 * @return boolean
	 * @throws Exception
	 */
	public boolean objectExists (ExplorerConsole console, JDBCNamedConnection conParms, String schema, String table, String spec) throws Exception {
		
		Connection c = null;
		try {
			c = JDBCUtils.getDataConnection(conParms.getDriver(), conParms.getURI(), conParms.getUserid(), conParms.getPassword(), null);
			String tablespec = JDBCUtils.getTableSpec(c, schema, table);
			// The query returns no rows; it serves only to see whether the table can be read.
			String sql = "SELECT * FROM " + tablespec + " where(1=2)";
			if (m_debug && console != null) {
				console.addLogEntry("Executed SQL - " + sql);
			}
			c.createStatement().execute(sql);			
			c.close();
			return true;
		}
		catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Wraps the name in double quotes and doubles embedded ones, e.g. a"b becomes "a""b".
	 */
	private static String quoteName(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds a database..table target with an empty middle part, e.g. ("db", "t") gives "db".."t".
	 * A null or empty database gives .."t".
	 */
	private static String intoTarget(String database, String table) {
		String prefix = (database == null || database.length() == 0) ? "" : quoteName(database);
		return prefix + ".." + quoteName(table);
	}
	
}
