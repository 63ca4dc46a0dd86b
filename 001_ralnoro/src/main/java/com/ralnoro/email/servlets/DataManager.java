/*
 * Writes records of named property values into a database table over JDBC, and keeps that table's
 * columns in step with the records. verifyTable reads the table's column names with a query that
 * returns no rows; if that query fails it creates the table, and otherwise it adds any missing
 * columns, subject to the static allowDDL switch. updateTable and updateTableBatch build one
 * INSERT per record with columns JAVATIME, BessTime, each property name and, when needed,
 * BessEvent. A statement with a suspect name or a column the table lacks is printed and skipped;
 * the others have their values bound to placeholders and are executed. The Connection's class name
 * decides how names are quoted or renamed.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class DataManager {

	/**
	 * verifyTable may add these names as columns even when allowDDL is false. isDefaultColumn
	 * upper-cases the name before looking it up, so every entry here must stay upper case.
	 */
	private static String[] defaultColumns = {"BESSEVENT", "BESSTIME", "JAVATIME", "REMOTEHOST", "REMOTEUSER", "REMOTEIPADDRESS", "CONTENT", "LINKID", "LINK", "BROWSER", "AOL", "CT", "APPID", "RSS", "ITEM", "BROADCAST", "RTC", "S1", "MM_LAT", "MM_LONG", "MM_ZIP", "MM_AREA", "MM_CITY", "MM_COUNTRY"};
	/**
	 * Filled once from defaultColumns by the static block below and never changed after that.
	 */
	private static List defaultColumnList = new ArrayList();
	/**
	 * Static, so setAllowDDL affects every instance. When false, verifyTable neither creates a
	 * missing table nor adds a non-default column, but it still adds BESSTIME, JAVATIME and
	 * BESSEVENT.
	 */
	private static boolean allowDDL = true;

	/**
	 * Gates only the NOTE and ERROR output; the WARNING lines for skipped statements print
	 * whatever its value.
	 */
	private boolean m_debug=false;
	static{
		for (int i=0; i<defaultColumns.length; i++){
			defaultColumnList.add(defaultColumns[i]);
		}
	}

	public DataManager(boolean debug){
		m_debug=debug;
	}

	/**
	 * Not synchronized; the value is read by later verifyTable calls on any instance.
	 */
	public static void setAllowDDL(boolean allow){
		allowDDL = allow;
	}

	//-----------------------------------------------------
	// Batch mode
	// Batch mode insert into database
	//

	public synchronized void updateTableBatch(Connection conn, Vector recordVector) throws Exception {
		// The first record supplies the table whose columns and JAVATIME type are read once and
		// then reused for every record. An empty vector throws here from get(0).
		BulkEmailResponseRecord record = (BulkEmailResponseRecord)recordVector.get(0);

		if (isSqlInjected(record.getTable())) {
			throw new Exception("Found possible SQL injection in table name: "+record.getTable());
		}

		// Throws SQLException if JAVATIME cannot be selected from the table, so no record is
		// inserted at all.
		int javaTimeColType = checkJavaTimeColumnType(conn, record.getTable());
		int columnCount;

		// Returns an empty list when the probe query fails; every property then counts as missing,
		// and every statement is logged and skipped.
		List tableColumns = getTableColumns(conn, record.getTable());

		// build SQL statements
		for (int i=0; i<recordVector.size(); i++){
			record = (BulkEmailResponseRecord)recordVector.get(i);

			// Starts at 2 for JAVATIME and BessTime, which lead every column list and are bound
			// first and second in updateDB.
			columnCount = 2;

			boolean isBessEventPresent = false;
			// Each record's own table name is checked again, because it goes into this record's
			// INSERT text.
			boolean sqlInjectionFound = isSqlInjected(record.getTable());
			boolean missingColumnsFound = false;
			String missingColumns = "";

			StringBuffer SQLBuffer = new StringBuffer();
			SQLBuffer.append("INSERT INTO ");
			SQLBuffer.append(record.getTable());
			SQLBuffer.append(" (JAVATIME,BessTime");

			Properties recordProperties = record.getProperties();
			Enumeration propertyNamesEnum = recordProperties.propertyNames();

			while (propertyNamesEnum.hasMoreElements()) {
				String name = (String)propertyNamesEnum.nextElement();
				SQLBuffer.append(",");
				// Applies the same underscore renaming that verifyTable used when it created the
				// columns, so columnExists below compares against the stored name.
				name = postfixUnderscore(conn, name);
				// This is a case-insensitive substring test, so any property whose name contains
				// BESSEVENT stops the trailing BessEvent column from being added.
				if (name.toUpperCase().indexOf("BESSEVENT") > -1) {
					isBessEventPresent = true;
				}
				// The name is upper-cased and double-quoted when the connection is HPT4, or when
				// it is Teradata and the name is CT or DOMAIN. In every other case it is appended
				// exactly as given.
				if (!isTeradata(conn) ||
					!(name.equalsIgnoreCase("CT") || name.equalsIgnoreCase("DOMAIN")))
				{
					if (!isNotHPT4(conn)) {
						//put reserved words double quotes for HPT4 connection
						SQLBuffer.append("\""+name.toUpperCase()+"\"");
					} else {
						SQLBuffer.append(name);
					}
				} else {
					SQLBuffer.append("\""+name.toUpperCase()+"\"");
				}
				// There is one slot per property, in the same enumeration order that updateDB
				// binds. For example, properties LINK and APPID without a BessEvent property give
				// 2+2+1 = 5 placeholders.
				columnCount++;

				// sql injection check will be done only once
				if (!sqlInjectionFound){
					sqlInjectionFound = isSqlInjected(name);
				}


				// check if column doesn't exist
				if (!columnExists(name, tableColumns)){
					// Builds a comma-separated list for the warning; missing X and then Y gives
					// "X, Y".
					missingColumns += (missingColumnsFound ? ", "+name : name);
					missingColumnsFound = true;
				}
			}
			// The record's getEvent() value fills this column when no property provides it.
			if (!isBessEventPresent){
				SQLBuffer.append(",BessEvent");
				columnCount++;
			}

			SQLBuffer.append(") \n");

			// Executes or skips this one record. An SQLException from the execution propagates out
			// and leaves the remaining records unprocessed.
			prepareValueClauseAndExecute(record, conn, SQLBuffer, 
				columnCount, javaTimeColType, isBessEventPresent, sqlInjectionFound, missingColumnsFound, missingColumns);

		} // end for i


	}

	//-----------------------------------------------------
	// Insert into database
	//

	public synchronized void updateTable(Connection conn, Vector recordVector) throws Exception {
		// The first record's driver decides the path for the whole vector. An empty vector throws
		// here.
		BulkEmailResponseRecord record = (BulkEmailResponseRecord)recordVector.get(0);
		if (m_debug){
			System.out.println("NOTE: NUMBER OF INPUT RECORDS " + recordVector.size());
			System.out.println();
			System.out.println("NOTE: JDBC SQL Statements: ");
			System.out.println();
		}

		// This is a case-sensitive search for "sas". The branch below differs from
		// updateTableBatch only in how it writes names: each property name is appended as given,
		// with no underscore renaming or quoting.
		if (record.getDriver().indexOf("sas") == -1) {
			updateTableBatch(conn, recordVector);
		}
		else {
			if (isSqlInjected(record.getTable())) {
				throw new Exception("Found possible SQL injection in table name: "+record.getTable());
			}

			int javaTimeColType = checkJavaTimeColumnType(conn, record.getTable());
			int columnCount;

			List tableColumns = getTableColumns(conn, record.getTable());

			// build SQL statements
			for (int i=0; i<recordVector.size(); i++){

				record = (BulkEmailResponseRecord)recordVector.get(i);

				columnCount = 2;
				boolean isBessEventPresent = false;
				boolean sqlInjectionFound = isSqlInjected(record.getTable());
				boolean missingColumnsFound = false;
				String missingColumns = "";

				StringBuffer SQLBuffer = new StringBuffer();
				SQLBuffer.append("INSERT INTO ");
				SQLBuffer.append(record.getTable());
				SQLBuffer.append(" (JAVATIME,BessTime");

				Properties recordProperties = record.getProperties();
				Enumeration propertyNamesEnum = recordProperties.propertyNames();

				while (propertyNamesEnum.hasMoreElements()) {
					// Without postfixUnderscore, a property such as "from" is checked and inserted
					// under its raw name.
					String name = (String)propertyNamesEnum.nextElement();

					if (name.toUpperCase().indexOf("BESSEVENT") > -1) {
						isBessEventPresent = true;
					}
					SQLBuffer.append(",");
					SQLBuffer.append(name);
					columnCount++;

					// sql injection check will be done only once
					if (!sqlInjectionFound){
						sqlInjectionFound = isSqlInjected(name);
					}


					// check if column doesn't exist
					if (!columnExists(name, tableColumns)){
						missingColumns += (missingColumnsFound ? ", "+name : name);
						missingColumnsFound = true;
					}
				}
				if (!isBessEventPresent){
					SQLBuffer.append(",BessEvent");
					columnCount++;
				}

				SQLBuffer.append(") \n");

				prepareValueClauseAndExecute(record, conn, SQLBuffer, 
					columnCount, javaTimeColType, isBessEventPresent, sqlInjectionFound, missingColumnsFound, missingColumns);

			} // end for i
		}
	}

	/**
	 * Statements that will run get placeholders. A statement with literal values built by
	 * appendValues is only ever printed, because reaching that branch means it is skipped below.
	 */
	private void prepareValueClauseAndExecute(BulkEmailResponseRecord record,
		Connection conn, StringBuffer SQLBuffer, int columnCount, int javaTimeColType, boolean isBessEventPresent,
		boolean sqlInjectionFound, boolean missingColumnsFound, String missingColumns) throws SQLException  {

		// Both flags must be clear for the statement to execute, and this is the same test that
		// picks placeholders.
		if (!sqlInjectionFound && !missingColumnsFound){
			appendValuePlaceholders(SQLBuffer, columnCount);
		} else {
			appendValues(SQLBuffer, record, isBessEventPresent);
		}

		String SQL = SQLBuffer.toString();
	
		if (sqlInjectionFound){
			System.out.println("WARNING: FOUND POSSIBLE SQL INJECTION. IGNORING FOLLOWING STATEMENT:");
			System.out.println(SQL);
			System.out.println();
		} else if (missingColumnsFound){
			System.out.println("WARNING: FOUND MISSING COLUMNS : "+missingColumns);
			System.out.println("IGNORING FOLLOWING STATEMENT:");
			System.out.println(SQL);
			System.out.println();
		} else {
			if (m_debug){
				System.out.println("NOTE: SQL Statements - "+SQL);
			}

			updateDB(record, conn, SQL, isBessEventPresent, javaTimeColType);
		}
	}


	/**
	 * Binds values in the same order the column list was written. This depends on two enumerations
	 * of the same unchanged Properties returning names in the same order.
	 */
	private void updateDB(BulkEmailResponseRecord record, Connection conn, 
			String SQL, boolean isBessEventPresent, int javaTimeColType) throws SQLException {

		// create prepared statement
		PreparedStatement ps = conn.prepareStatement(SQL);
		try {

		// JDBC parameter indexes start at 1.
		int columnIdx = 1;
		// set time value
		if (javaTimeColType == Types.DOUBLE) {
			// The type comes from checkJavaTimeColumnType. A DOUBLE column gets the milliseconds
			// as a double; any other type gets an exact BigDecimal of the long, so 1500 is bound
			// as 1500.
			ps.setDouble(columnIdx, (double)record.getTime());
		} else {
			ps.setBigDecimal(columnIdx, new BigDecimal(record.getTime()));
		}
		columnIdx++;

		// set time stamp value
  	Timestamp ts = new Timestamp(record.getTime());
    // BessTime holds Timestamp.toString() of the same milliseconds, formatted in the JVM's default
    // time zone.
    ps.setString(columnIdx, ts.toString());
		columnIdx++;

		Properties recordProperties = record.getProperties();
		Enumeration propertyNamesEnum = recordProperties.propertyNames();

		while (propertyNamesEnum.hasMoreElements()) {
			String name = (String)propertyNamesEnum.nextElement();
			String value = recordProperties.getProperty(name);
			try {
				// Values are URL-decoded as UTF-8, so "a%20b+c" becomes "a b c". On a decoding
				// error, such as a malformed escape, the raw value is kept.
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// ignore
			}
			ps.setString(columnIdx, value);
			columnIdx++;
		}

		// This slot exists only when the column list ended with BessEvent, which keeps the bind
		// count equal to the placeholder count.
		if (!isBessEventPresent){
			ps.setString(columnIdx, record.getEvent());
		  columnIdx++;
		}

		ps.execute();
		} finally {
			// Closing in finally releases the statement even when execute throws, and the
			// exception still reaches the caller.
			ps.close();
		}
	}


	/**
	 * Appends columnCount question marks separated by commas; 3 gives " VALUES(?,?,?) ".
	 */
	private void appendValuePlaceholders(StringBuffer SQLBuffer, int columnCount){
		SQLBuffer.append(" VALUES(");
		for (int i=1; i<=columnCount; i++){
			SQLBuffer.append("?");
			if (i<columnCount){
				SQLBuffer.append(",");
			}
		}

		SQLBuffer.append(") \n");
	}

	/**
	 * Uses the same value order as updateDB: milliseconds, timestamp text, the decoded property
	 * values, then the event. The result only appears in the warning output.
	 */
	private void appendValues(StringBuffer SQLBuffer, BulkEmailResponseRecord record, boolean isBessEventPresent){
		SQLBuffer.append(" VALUES(");
		SQLBuffer.append(record.getTime());
		SQLBuffer.append(",");

		Timestamp ts = new Timestamp(record.getTime());
		SQLBuffer.append(ts.toString());

		Properties recordProperties = record.getProperties();
		Enumeration propertyNamesEnum = recordProperties.propertyNames();

		while (propertyNamesEnum.hasMoreElements()) {
			String name = (String)propertyNamesEnum.nextElement();
			String value = recordProperties.getProperty(name);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// ignore
			}
			// Doubles single quotes, so O'Brien appears as O''Brien in the printed statement.
			value = value.replaceAll("'", "''");
			SQLBuffer.append(",");
			SQLBuffer.append(value);
		}

		if (!isBessEventPresent){
			SQLBuffer.append(",");
			SQLBuffer.append(record.getEvent());
		}
			
		SQLBuffer.append(") \n");

	}


	/**
	 * The condition 1=2 returns no rows, so only the result set's column metadata is read. On
	 * SQLException the trace is printed and whatever was collected, usually nothing, is returned.
	 */
	private List getTableColumns(Connection conn, String tableName){
		List tableColumns = new ArrayList();
			
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// The result set is released when the statement is closed in finally.
			ResultSet rs = stmt.executeQuery("select * from " + tableName + " where (1=2)");

			ResultSetMetaData rsmd = rs.getMetaData();

			int cc = rsmd.getColumnCount();
			for ( int i = 1; i <= cc; i++ ) {
				tableColumns.add(rsmd.getColumnName(i));
			}

		}catch (SQLException se) {
			se.printStackTrace();
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception ignored) {}
		}

		return tableColumns;
	}


	//-----------------------------------------------------
	// Verify table
	// - create table if missing, checks for new column exists
	//

	public synchronized void verifyTable(Properties properties, Connection conn, String tableName) 
		throws Exception {

		// Only the property names matter here; they are the columns to ensure, and their values
		// are ignored. The probe query decides between creating the table and adding columns.
		Statement stmt = null;
		Vector vcColumns = new Vector();
		String VARCHAR="varchar(255)";
		String LINK_VARCHAR="varchar(1024)";
	
		// On MySQL, LINK columns get text(1024) instead of varchar(1024).
		if (isMysql(conn)) {	
			LINK_VARCHAR="text(1024)";
		}
		try {
			if (isSqlInjected(tableName)) {
				throw new Exception("Found possible SQL injection in table name: "+tableName);
			}

			ResultSet rs = null;

			// Any exception from this probe, not only a missing table, leads to the create path
			// below.
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("select * from " + tableName + " where (1=2)");

				ResultSetMetaData rsmd = rs.getMetaData();

				int cc = rsmd.getColumnCount();
				for ( int i = 1; i <= cc; i++ ) {
					vcColumns.add(rsmd.getColumnName(i));
				}

				stmt.close();
			}catch(Exception exx){
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException ignored) {}
					stmt = null;
				}
				if (m_debug){
					System.out.println("NOTE: Table " + tableName + " doesn't exist.");
				}

				// With DDL prevented, the method returns without creating the table.
				if (allowDDL) {
					if (m_debug){
						System.out.println("NOTE: Creating table " + tableName + " ...");
					}

					stmt = conn.createStatement();

					StringBuffer SQLBuffer = new StringBuffer("CREATE TABLE " + tableName);
					// JAVATIME, BESSTIME and BESSEVENT are always created first. A property named
					// BessEvent is skipped below so the column is not declared twice.
					SQLBuffer.append(" (JAVATIME DOUBLE,BESSTIME varchar(32),BESSEVENT varchar(32)");

					String name;
				
					Enumeration propertyNamesEnum = properties.propertyNames();
					while (propertyNamesEnum.hasMoreElements()) {
						name = (String)propertyNamesEnum.nextElement();

						if (isSqlInjected(name)) {
							throw new Exception("Found possible SQL injection. Cannot create column with name: "+name);
						}
								
						name = postfixUnderscore(conn, name);
						// LINK gets the wider LINK_VARCHAR type; every other column gets
						// varchar(255).
						if (name.equalsIgnoreCase("link")) {
							if (isNotHPT4(conn)) {
								SQLBuffer.append("," + name.toUpperCase() + " " + LINK_VARCHAR);
							}
							else {
								SQLBuffer.append(",\""+name.toUpperCase()+"\" " + LINK_VARCHAR);
							}
						}
						else if (isTeradata(conn) && 
								 (name.equalsIgnoreCase("CT")
							    || name.equalsIgnoreCase("DOMAIN"))) 
						{
							SQLBuffer.append(",\""+name.toUpperCase()+"\" " + VARCHAR);
						}
						else if (!name.equalsIgnoreCase("BessEvent")) {
							if (isNotHPT4(conn)) {
								SQLBuffer.append("," + name.toUpperCase() + " " + VARCHAR);
							}
							else {
								SQLBuffer.append(",\""+name.toUpperCase()+"\" " + VARCHAR);
							}
						}
					}
					SQLBuffer.append(") ");
				
					// On HPT4, " no partition " follows the column list.
					if (isHPT4(conn)) {
						SQLBuffer.append(" no partition ");
					}
						
					if (m_debug){
						System.out.println("NOTE: SQL Statements - "+SQLBuffer.toString());
					}

					try {
						stmt.execute(SQLBuffer.toString());
					}
					catch (Exception ex2) {
						if (m_debug){
							System.out.println("ERROR: " + ex2.getMessage());
							System.out.println("NOTE: JAVATIME can't be created as a DOUBLE, trying NUMERIC.");
						}

						// The retry swaps the DOUBLE type for NUMERIC(18) on Teradata, NUMERIC on
						// other non-HPT4 drivers, and NUMERIC(32) on HPT4. A second failure goes
						// to the outer catch, which rethrows it.
						String SQL = SQLBuffer.toString();
						if (isTeradata(conn)){
							SQL = SQL.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC(18)");
						} else if (isNotHPT4(conn))
						{
							SQL = SQL.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC");
						} 
						else {
							SQL = SQL.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC(32)");
						}
						if (m_debug){
							System.out.println("NOTE: SQL Statements - "+SQL.toString());
						}

						stmt.execute(SQL);
					}

					stmt.close();
					// Wakes threads waiting on this instance's monitor; this is legal because the
					// synchronized method holds that lock.
					this.notifyAll();
					return;
				} else {
					//DDL execution is prevented
					if (m_debug){
						System.out.println("NOTE: Cannot create table. DDL execution is prevented.");
					}
					// The table is still absent after this return, so a later insert fails in
					// checkJavaTimeColumnType.
					return;
				}
			} //end catch
	
			String name;

			Enumeration propertyNamesEnum = properties.propertyNames();

			stmt = conn.createStatement();

			while (propertyNamesEnum.hasMoreElements()) {
				name = (String)propertyNamesEnum.nextElement();

				if (isSqlInjected(name)) {
					throw new Exception("Found possible SQL injection. Cannot create column with name: "+name);
				}
						
				// Computed before renaming, so the check uses the property's original name.
				boolean defaultColumn = isDefaultColumn(name);
				name = postfixUnderscore(conn, name);
				if (!columnExists(name, vcColumns)) {

					// A default column is added even when allowDDL is false.
					if (allowDDL || defaultColumn) {
						if (m_debug){
							System.out.println("NOTE: Adding missing column " + name.toUpperCase());
						}
						if (name.equalsIgnoreCase("link")) {
							if (isNotHPT4(conn)) {
								stmt.execute("ALTER TABLE " + tableName + " ADD  " + name.toUpperCase() + " " + LINK_VARCHAR);
							} else {
								stmt.execute("ALTER TABLE " + tableName + " ADD  \""+name.toUpperCase() +"\" " + LINK_VARCHAR);
							}
						}
						else if (isTeradata(conn) 
								&& (name.equalsIgnoreCase("CT")
								|| name.equalsIgnoreCase("DOMAIN"))) 
						{
							stmt.execute("ALTER TABLE " + tableName + " ADD  \""+name.toUpperCase() +"\" " + VARCHAR);
						}
						else {
							if (isNotHPT4(conn)) {
								stmt.execute("ALTER TABLE " + tableName + " ADD  " + name.toUpperCase() + " " + VARCHAR);
							} else {
								stmt.execute("ALTER TABLE " + tableName + " ADD  \""+name.toUpperCase() +"\" " + VARCHAR);
							}
						}
					} else {
						if (m_debug){
							System.out.println("NOTE: Cannot add missing column " + name.toUpperCase() + ". DDL execution is prevented.");
						}
					}
				}
			}

			// These three columns are added whatever allowDDL is, and with fixed types.
			if (!columnExists("BessTime", vcColumns)) {
				if (m_debug){
					System.out.println("NOTE: Adding missing column: BESSTIME");
				}
				stmt.execute("ALTER TABLE " + tableName + " ADD BESSTIME varchar(32)");
			}
			if (!columnExists("JavaTime", vcColumns)) {
				if (m_debug){
					System.out.println("NOTE: Adding missing column: JAVATIME");
				}
				try {
					stmt.execute("ALTER TABLE " + tableName + " ADD JAVATIME DOUBLE");
				}
				catch (Exception ex2) {
					if (m_debug){
						System.out.println("ERROR: " + ex2.getMessage());
					}

					if (m_debug){
						System.out.println("NOTE: JAVATIME can't be created as a DOUBLE, try NUMERIC.");
					}
					if (isTeradata(conn)) {
						stmt.execute("ALTER TABLE " + tableName + " ADD JAVATIME NUMERIC(18)");
					}
					else if (isNotHPT4(conn)) {
						stmt.execute("ALTER TABLE " + tableName + " ADD JAVATIME NUMERIC");
					} 
					else {
						stmt.execute("ALTER TABLE " + tableName + " ADD JAVATIME NUMERIC(32)");
					}
				}
				// Runs right after the column is added, so every existing row holds -1 instead of
				// NULL.
				stmt.execute("UPDATE " + tableName + " SET JAVATIME=-1");
			}
			if (!columnExists("BessEvent", vcColumns)) {
				if (m_debug){
					System.out.println("NOTE: Adding missing column: BESSEVENT");
				}
				stmt.execute("ALTER TABLE " + tableName + " ADD BESSEVENT varchar(32)");
			}
		
			if (stmt != null){
				stmt.close();
			}
			notifyAll();
			return;
		} // try
		catch (Exception ex) {
			// Any failure still closes the statement and notifies waiters before the exception is
			// rethrown.
			if (stmt != null) {
				stmt.close();
			}
			notifyAll();
			throw ex;
		}
	}

	private boolean isSqlInjected(String string){
		if (string == null){
			return true;
		}
		if (string.indexOf((int)';') != -1){
			return true;
		}
		if (string.indexOf((int)'\'') != -1
			|| string.indexOf("--") != -1
			|| string.indexOf("/*") != -1
			|| string.indexOf("*/") != -1){
			return true;
		}

		// Uses Character.isWhitespace, which covers tabs and line breaks as well as spaces.
		char[] chars = string.toCharArray();
		for(int i=0; i<chars.length; i++){
			if (Character.isWhitespace(chars[i])){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Upper-cases the name before looking it up, so "mm_zip" matches MM_ZIP.
	 */
	private boolean isDefaultColumn(String name)
	{
		String myName = name.toUpperCase();
		return defaultColumnList.contains(myName);
	}

	/**
	 * For MySQL, Teradata, HPT4, Oracle and Microsoft connections, "from" and "to" in any case get
	 * "_" appended with their case kept, so "From" becomes "From_". Teradata also renames "type".
	 * Other drivers get the name unchanged.
	 */
	private String postfixUnderscore(Connection conn, String name) 
	{
		String newName = name;
		if (isMysql(conn) 
			|| isTeradata(conn)
			|| isHPT4(conn)
			|| isOracle(conn)
			|| isMicrosoft(conn)
		) {
			if (name.equalsIgnoreCase("from")) {
				newName = name + "_";
			}
			if (name.equalsIgnoreCase("to")) {
				newName = name + "_";
			}		
			if (isTeradata(conn))
			{
				if (name.equalsIgnoreCase("type")) {
					newName = name + "_";
				}
			}
		}
		return newName;
	}


	/**
	 * Driver detection is a case-sensitive substring test on Class.toString(), which is "class "
	 * followed by the class's full name.
	 */
	private boolean isNotHPT4(Connection conn)
	{
		return (conn.getClass().toString().indexOf("HPT4Connection") == -1);
	}


	private boolean isMicrosoft(Connection conn)
	{
		return (conn.getClass().toString().indexOf("microsoft") != -1);
	}


	private boolean isHPT4(Connection conn)
	{
		return (conn.getClass().toString().indexOf("HPT4Connection") != -1);
	}


	private boolean isOracle(Connection conn)
	{
		return (conn.getClass().toString().indexOf("oracle") != -1);
	}


	private boolean isTeradata(Connection conn)
	{
		return (conn.getClass().toString().indexOf("teradata") != -1);
	}


	private boolean isMysql(Connection conn)
	{
		return (conn.getClass().toString().indexOf("mysql") != -1);
	}


	/**
	 * Compares case-insensitively using each element's toString(), so "BessTime" matches a stored
	 * "BESSTIME".
	 */
	private boolean columnExists(String columnName, List vcColumns) {
			int cc = vcColumns.size();
			for (int i=0; i<cc; i++) {
					if (vcColumns.get(i).toString().equalsIgnoreCase(columnName))
							return true;
			}
			return false;
	}

	/**
	 * Returns the java.sql.Types code of JAVATIME as reported by the driver. The DOUBLE default is
	 * only the starting value, because a failed query throws instead of returning.
	 */
	private int checkJavaTimeColumnType(Connection conn, String tableName) throws SQLException{

		int colType = Types.DOUBLE;
		Statement stmt = null;
	
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select JAVATIME from " + tableName + " where (1=2)");

			ResultSetMetaData rsmd = rs.getMetaData();
			colType = rsmd.getColumnType(1);	//column index starts from 1
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
			}
			catch (Exception sqle) {
			}
		}

		return colType;
	}

}
