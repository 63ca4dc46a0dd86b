package com.ralnoro.jdbc.explorer.opmanagers;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.sql.Connection;

/**
 * Oracle Manager class for various object handling operations such as Delete,Rename,Duplicate, etc
 */

public class OracleManager extends DefaultOperationManager {

	
	/**
	 * Clone the given table into cloneSchema.cloneName using  SQL-CREATE TABLE AS SELECT.... 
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
		// Any failure closes the connection and rethrows, so the created event fires only after
		// the statement succeeded.
		Connection c = null;
		try {
			c = JDBCUtils.getDataConnection(conParms.getDriver(), conParms.getURI(), conParms.getUserid(), conParms.getPassword(), null);
			
			// WHERE (1=2) is never true, so CREATE TABLE AS SELECT copies only the column
			// structure. The statement fails if the target already exists.
			String sql = "CREATE TABLE " + JDBCUtils.getTableSpec(c, cloneSchema, cloneName) + " AS SELECT * FROM  " + JDBCUtils.getTableSpec(c, schema, originalName) + " where(1=2)";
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
	
	
}
