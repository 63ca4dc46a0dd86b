/*
 * Stores response records in a JDBC table and keeps that table's columns in step with the records'
 * property names. verifyTable probes the table with a query that matches no rows, then creates the
 * table or adds missing columns with ALTER TABLE. updateTable sends each record either to
 * updateTableBatch (any driver without "sas" in its name) or to its own loop. Both build an INSERT
 * column list and pass it to prepareValueClauseAndExecute, which either binds the values through
 * updateDB or only prints the statement. The database type is told from substrings of the record's
 * driver name, and column names are renamed and quoted the same way at creation and at insert so
 * the two agree. Public methods synchronize on the instance, and each instance copies its DDL flag
 * from a static default when it is constructed.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.jdbc.util.JDBCUtils;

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
import java.util.regex.Pattern;

/**
 * Class to encapsulate the communication with the database.
 *
 */
public class DataManager  {


   // These are the default columns. Missing default columns are added to the
   // table even when DDL execution is prevented.
   private static String[] defaultColumns = new String[] {
             "BESSEVENT",
             "BESSTIME",
             "JAVATIME",
             "REMOTEHOST",
             "REMOTEUSER",
             "REMOTEIPADDRESS",
             "CONTENT",
             "LINKID",
             "LINK",
             "BROWSER",
             "AOL",
             "CT",
             "APPID",
             "RSS",
             "ITEM",
             "BROADCAST",
             "RTC",
             "S1",
             "S2",
             "S3",
             "S4",
             "S5",
             "MM_LAT",
             "MM_LONG",
             "MM_ZIP",
             "MM_AREA",
             "MM_CITY",
             "MM_COUNTRY",
             "ADDRESS",
             "PROXIED"
      };

   // copy default columns into List
   private static List defaultColumnList;
   static {
      // The list holds the names exactly as in the array, all uppercase, so isDefaultColumn must
      // uppercase a name before the lookup; for example "mm_zip" becomes "MM_ZIP" and matches.
      defaultColumnList = new ArrayList();
      for (int i=0; i < defaultColumns.length; i++) {
         defaultColumnList.add(defaultColumns[i]);
      }
   }


   // flag to allow/disallow DDL execution (alter table, create table)
   // default is true
   private static boolean allowDDLStatic = true;
   /**
    * Per-instance flag read by verifyTable. It decides whether a missing table may be created and
    * whether missing non-default columns may be added.
    */
   private boolean allowDDL = true;

   // flag for debugging
   private boolean m_debug = false;

   /**
    * Copies the static flag at construction, so a later setAllowDDL call only affects instances
    * built after it.
    */
   public DataManager(final boolean debug) {
      m_debug = debug;
      allowDDL = allowDDLStatic;
   }

   /**
    * Takes the DDL flag directly, so the static default set by setAllowDDL plays no part.
    */
   public DataManager(final boolean debug, final boolean allowDDL) {
      m_debug = debug;
      this.allowDDL = allowDDL;
   }

   /**
    * Setting this flag to true will allow executing of DDL statements.
    *
    * @param allowDDL
    */
   public static void setAllowDDL(final boolean allowDDL) {
      // Changes only the value that later one-argument constructions copy; existing instances keep
      // the flag they already hold.
      allowDDLStatic = allowDDL;
   }

   /**
    * Inserts the records one statement per record. Column names are quoted per database and
    * renamed by postfixUnderscore, so they match the names verifyTable creates. The vector must
    * hold at least one record, and its first element supplies the table whose column list and
    * JAVATIME type are used for every record. If the JAVATIME probe or one record's execution
    * throws a SQLException, it propagates and the remaining records are not inserted.
    */
   public synchronized void updateTableBatch(
         final Connection connection,
         final Vector v) throws Exception {

      // the table is taken from the first record
      BulkEmailResponseRecord r = (BulkEmailResponseRecord)v.get(0);

      // This is done to create statements for the java time column
      // according to the type of the column in the database
      int javaTimeType = checkJavaTimeColumnType(connection, r.getTable());

      // get table columns in a List to use on all records
      List tableColumns = getTableColumns(connection, r.getTable());

         // Each record gets a fresh column list that starts with JAVATIME and BessTime.
         // columnCount counts those two first so that it matches the number of placeholders and
         // binds later.
         for (int recordLoop = 0; recordLoop < v.size(); recordLoop++) {
            r = (BulkEmailResponseRecord)v.get(recordLoop);
            // Two for case JavaTime and BessTime
            int columnCount = 2;
            // Set when any property name contains BESSEVENT anywhere, in any case. When it stays
            // false, a BessEvent column is appended and bound from r.getEvent().
            boolean bessEventPresent = false;
            // Latches: once one name fails isInvalidColumnName, later names are not checked again
            // and the record is only logged, not executed.
            boolean sqlInjected = false;
              StringBuffer columns = new StringBuffer();
              columns.append("INSERT INTO ");
              columns.append(r.getTable());
              columns.append(" (JAVATIME,BessTime");

              Properties props = r.getProperties();
              Enumeration theEnum = props.propertyNames();
              // Any property whose column is absent from the table marks the whole record, so it
              // is printed rather than inserted.
              boolean colsMissing = false;
              String missingCols = "";
              // if there are missing columns for whatever reason, we must ignore statement
              // so execution will be skipped
              while (theEnum.hasMoreElements()) {
                 String theName = (String)theEnum.nextElement();
                 columns.append(",");
                // The renamed name is what gets appended and looked up. For example, "from" on a
                // MySQL driver becomes "from_", which matches the column verifyTable created.
                theName = postfixUnderscore(r,theName);

               if(theName.toUpperCase().indexOf("BESSEVENT")> -1)
               {
                   bessEventPresent = true;
               }


              // Teradata quotes CT and DOMAIN, and HPT4 quotes every name. Both uppercase the
              // quoted name so it matches the quoted uppercase names used when verifyTable creates
              // or adds these columns.
              if(isTeradata(r) && (theName.equalsIgnoreCase("CT")  ||  theName.equalsIgnoreCase("DOMAIN")))
              {
                  columns.append("\"" + theName.toUpperCase() + "\"");
              }else if(isNotHPT4(r)){
                  columns.append(theName);
               }else{
                  columns.append("\"" + theName.toUpperCase() + "\"");
              }
            // Example: properties LINK and CT with no BessEvent give 2 + 2 = 4 here, and 5 after
            // the BessEvent column is added below, so five placeholders follow.
            columnCount++;

            if (sqlInjected == false) {
               sqlInjected = isInvalidColumnName(theName);
            }
               // Check the table to see whether this column already exists
               // it will have all columns existing on insert
               if (!columnExists(theName, tableColumns)) {
                  // Builds a comma-separated list for the warning; missing columns A then B give
                  // "A, B".
                  missingCols += colsMissing ? ", " + theName : theName;
                  colsMissing = true;
               }
            }

            if(bessEventPresent == false)
            {
               // BessEvent is appended last, matching updateDB, which binds the event after all
               // property values.
               columns.append(",BessEvent");
               columnCount++;
            }

        // Closes the column list; prepareValueClauseAndExecute appends the VALUES clause after it.
        columns.append(") \n");

      // A skipped record throws nothing, so the loop goes on to the next record.
      prepareValueClauseAndExecute(r, connection, columns, columnCount, javaTimeType, bessEventPresent, sqlInjected, colsMissing, missingCols);
        }
   }

   /**
    * Inserts the BulkEmailResponseRecords of this vector into the
    * database table specified.
    *
    * @param connection - database connection object
    * @param v - vector containing BulkEmailResponseRecords
    */
   public synchronized void updateTable(
         final Connection connection,
         final Vector v) throws Exception {

         // The first record's driver chooses the path for the whole vector. The debug notes print
         // before either path runs.
         BulkEmailResponseRecord r = (BulkEmailResponseRecord)v.get(0);

         if(m_debug) {
            System.out.println("NOTE: NUMBER OF INPUT RECORDS " + v.size());
            System.out.println();

            System.out.println("NOTE: JDBC SQL Statements: ");
            System.out.println();

         }
         // Case-sensitive match on "sas" anywhere in the driver name. Any other driver goes to
         // updateTableBatch and this method returns. The SAS path below appends names unquoted and
         // without postfixUnderscore renaming.
         if (r.getDriver().indexOf("sas") == -1) {
            updateTableBatch(connection, v);
            return;
         }

         // This is done to create statements for the java time column
         // according to the type of the column in the database
         int javaTimeType = checkJavaTimeColumnType(connection, r.getTable());

         // get table columns in a List to use on all records
         List tableColumns = getTableColumns(connection, r.getTable());

         // Same per-record steps as updateTableBatch: fixed JAVATIME and BessTime columns, one
         // column per property, then BessEvent if no property name contains it.
         for (int i = 0; i < v.size(); i++) {
            r = (BulkEmailResponseRecord)v.get(i);
            // There will be BessTime and JavaTime columns, so 2
            int columnCount = 2;
            boolean bessEventPresent = false;
            boolean sqlInjected = false;
            // colsMissing indicate if there are missing columns for whatever reason,
            // so execution will be skipped
            boolean colsMissing = false;
            StringBuffer columns = new StringBuffer();
            columns.append("INSERT INTO ");
            columns.append(r.getTable());
            columns.append(" (JAVATIME,BessTime");
            Properties props = r.getProperties();
            Enumeration theEnum = props.propertyNames();
            String missingCols = "";
            while (theEnum.hasMoreElements()) {
               String theName = (String)theEnum.nextElement();

               if(theName.toUpperCase().indexOf("BESSEVENT")> -1)
               {
                   bessEventPresent = true;
               }

               columns.append(",");
               columns.append(theName);
               columnCount++;

               // Only the first invalid name needs to be found; after that the record is logged
               // instead of executed.
               if (sqlInjected == false) {
                  sqlInjected = isInvalidColumnName(theName);
               }

               // Check the table to see whether this column already exists
               // it will have all columns existing on insert
               if (!columnExists(theName, tableColumns)) {
                  missingCols += colsMissing ? ", " + theName : theName;
                  colsMissing = true;
               }
            }

            if(bessEventPresent == false)
            {
               columns.append(",BessEvent");
               columnCount++;
            }

        columns.append(") \n");

      // The table columns and JAVATIME type used here come from the first record's table, as in
      // updateTableBatch.
      prepareValueClauseAndExecute(r, connection, columns, columnCount, javaTimeType, bessEventPresent, sqlInjected, colsMissing, missingCols);

         }
   }

   /**
    * Chooses between a parameterized insert that is executed and a literal statement that is only
    * printed. Placeholders and updateDB are used only when every name is valid and present. If a
    * name is invalid, that warning is printed instead of the missing-columns warning. Skipped
    * records raise no exception.
    */
   private void prepareValueClauseAndExecute(BulkEmailResponseRecord r, Connection connection,  StringBuffer columns, int columnCount, int javaTimeType, boolean bessEventPresent, boolean sqlInjected, boolean colsMissing, String missingCols) throws SQLException {

      // if there is possible SQL injection or missing columns, build a
      // plain text statement which is only logged and NOT executed
      if (!sqlInjected && !colsMissing) {
         // Note we already added BessTime, BessEvent and JavaTime to the columns list
         appendValuePlaceholders(columns, columnCount);
      } else {
         // Literal values are rendered only so the printed warning shows the data that was not
         // stored.
         appendValues(columns, r, bessEventPresent);
      }

      String stmt = columns.toString();

      if (sqlInjected) {
         System.out.println("WARNING: FOUND POSSIBLE SQL INJECTION. IGNORING FOLLOWING STATEMENT:");
         System.out.println(stmt);
         System.out.println();
      } else if (colsMissing) {
         System.out.println("WARNING: FOUND MISSING COLUMNS : " + missingCols);
         System.out.println("IGNORING FOLLOWING STATEMENT:");
         System.out.println(stmt);
         System.out.println();
      } else {
         if(m_debug) {
            System.out.println("NOTE: SQL Statements - " + stmt);
         }
         // Here columns holds the column list plus the placeholder VALUES clause, ready for
         // binding.
         updateDB(r, connection, stmt, bessEventPresent, javaTimeType);
      }
   }

   /**
    * Binds values in the same order the column list was built: JAVATIME, BessTime, each property,
    * then BessEvent if no property held it. The property order relies on propertyNames()
    * enumerating the same Properties object in the same order as it did during column building.
    * The statement is closed in finally even when binding or execute throws.
    */
   private void updateDB(BulkEmailResponseRecord r, Connection connection, String stmt, boolean bessEventPresent, int javaTimeType) throws SQLException {
      PreparedStatement otherStmt = connection.prepareStatement(stmt);
      try {
      // start at index 1 for first element (binds are numbered from 1)
      int columnPosition = 1;
      // set the JavaTime value first
      if (javaTimeType == Types.DOUBLE) {
         // JAVATIME is bound as a double only when the column reports Types.DOUBLE. Any other type
         // code, such as NUMERIC, gets an exact BigDecimal built from the long millisecond value.
         otherStmt.setDouble(columnPosition, r.getTime());
      } else {
         otherStmt.setBigDecimal(columnPosition, new BigDecimal(r.getTime()));
      }
      columnPosition++;
      // BessTime receives the Timestamp text of the same millisecond value, in the form yyyy-mm-dd
      // hh:mm:ss.fffffffff in the JVM's default time zone.
      Timestamp ts = new Timestamp(r.getTime());
      otherStmt.setString(columnPosition, ts.toString());
      columnPosition++;
      Properties props = r.getProperties();
      Enumeration theEnum = props.propertyNames();
      while (theEnum.hasMoreElements()) {
         String theName = (String)theEnum.nextElement();
         String value = props.getProperty(theName);
         // Every property value is bound as a string, whatever the column type.
         otherStmt.setString(columnPosition, value);
         columnPosition++;
      }

      if(bessEventPresent == false)
      {
         otherStmt.setString(columnPosition, r.getEvent());
         columnPosition++;
      }

      otherStmt.execute();
      } finally {
         otherStmt.close();
      }
   }

   /**
    * Example: columnCount 5 gives " VALUES(?,?,?,?,?)". Commas go only between placeholders, so
    * the count must equal the number of columns listed.
    */
   private void appendValuePlaceholders(StringBuffer columns, int columnCount) {
      columns.append(" VALUES(");
      for (int i=1; i <= columnCount; i++) {
         columns.append("?");
         if (i < columnCount) {
            columns.append(",");
         }
      }
      columns.append(") \n");
   }

   /**
    * Renders the values as text for the warning, in column order: the time as a number, the
    * timestamp, each property value, then the event when BessEvent was added.
    */
   private void appendValues(StringBuffer columns, BulkEmailResponseRecord r, boolean bessEventPresent) {
      columns.append(" VALUES(");
      columns.append(r.getTime());
      columns.append(",");
      Timestamp ts = new Timestamp(r.getTime());
      columns.append(ts.toString());
      Properties props = r.getProperties();
      Enumeration theEnum = props.propertyNames();
      while (theEnum.hasMoreElements()) {
         String theName = (String)theEnum.nextElement();
         String value = props.getProperty(theName);
         try {
            // A value that is not valid URL encoding keeps its original text, because the
            // exception is swallowed.
            value = URLDecoder.decode(value, "UTF-8");
         } catch (Exception ignore) {
            // keep the undecoded value
         }

         // Single quotes are doubled, so O'Neil becomes O''Neil; values are not otherwise quoted,
         // since this text is only printed.
         value = value.replaceAll("'", "''");
         columns.append(",");
         columns.append(value);
      }

      if(bessEventPresent == false)
      {
         columns.append(",");
         columns.append( r.getEvent());
      }

      columns.append(") \n");
   }

   /**
    * Reads the table's column names from the result metadata of a query that returns no rows. On a
    * SQLException it prints the stack trace and returns what it had collected, usually nothing.
    * With an empty list every property counts as missing, so each record with properties is logged
    * and skipped. Closing the statement also closes its result set.
    */
   private List getTableColumns(final Connection connection, final String table) {
      List list = new ArrayList();
      Statement stmt = null;
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      try {
         stmt = connection.createStatement();
         // The always-false condition yields the column metadata without fetching any rows.
         rs = stmt.executeQuery("select * from " + table + " where (1=2)");
         rsmd = rs.getMetaData();
         int cc = rsmd.getColumnCount();
         for (int x=1; x<=cc; x++) {
            list.add(rsmd.getColumnName(x));
         }
      } catch (SQLException sqle) {
         sqle.printStackTrace();
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (Exception ignored) {}
      }
      return list;
   }

   /**
    * Verifies the table for callers that hold only the column names. The type of
    * database is told from the class of the connection.
    *
    * @param props column names
    * @param connection database connection
    * @param table fully qualified name to be checked
    * @throws Exception on possible SQL injection in names or database errors
    */
   public synchronized void verifyTable(
         final Properties props,
         final Connection connection,
         final String table) throws Exception {
      // Wraps the column names in a fresh record whose driver is the connection's class name, so
      // the database checks in the other overload match on that class name. Only the property
      // names matter when verifying; the values are not used.
      BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
      r.setDriver(connection.getClass().getName());
      r.setProperties(props);
      verifyTable(r, connection, table);
   }

   /**
    * Method to verify the existence of the necessary table and columns in the database.
    *
    * @param connection database connection
    * @param table fully qualified name to be checked
    * @throws Exception on possible SQL injection in names or database errors
    */
   public synchronized void verifyTable(
         final BulkEmailResponseRecord r,
         final Connection connection,
         final String table) throws Exception {
      // One statement variable is reused for the probe, the CREATE and the ALTERs. The outer catch
      // closes whichever statement is open before rethrowing.
      Statement stmt = null;
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;

      // col size for SAS char fields (VARCHAR)
      String colSize = "varchar(255)";
      // LINK columns get this larger type. MySQL uses text(1024) instead of varchar.
      String linkSize = "varchar(1024)";

      if(isMysql(r))
      {
         linkSize = "text(1024)";
      }

      // Collects the existing column names, which the add-missing-columns pass checks against.
      Vector v = new Vector();

      try {

         // Table names containing a semicolon or whitespace are rejected before any SQL runs.
         // Other characters pass, such as the dot in lib.table.
         if (isSqlInjected(table)) {
            throw new Exception("Found possible SQL injection in table name: " + table);
         }
         try {
            stmt = connection.createStatement();
            // Any failure of this probe is taken to mean that the table may not exist, and control
            // moves to the creation branch.
            rs = stmt.executeQuery("select * from " + table + " where (1=2)");
            rsmd = rs.getMetaData();
            int cc = rsmd.getColumnCount();
            for (int x=1; x<=cc; x++) {
               v.add(rsmd.getColumnName(x));
            }
            stmt.close();
         } catch (Exception e) {
            if (stmt != null) {
               try {
                  stmt.close();
               } catch (SQLException ignored) {}
               stmt = null;
            }
            System.out.println("Exception occurred while querying the table " + table);
            if(m_debug) e.printStackTrace();

            // now let's check if table exist in SAS dataset - let's ask library level
            if (isSas(r)) {
               // SAS table name can be specified as libname.tablename
               String[] nameParts = table.split(Pattern.quote("."));
               // A SAS name must have exactly two dot-separated parts; for example LIB.EVENTS
               // splits into LIB and EVENTS. If the dataset lookup finds the table, the original
               // exception is rethrown instead of creating it. Otherwise control falls through to
               // creation.
               if (nameParts.length != 2) {
                  throw new Exception("Invalid table name " + table);
               } else {
                  boolean exist = JDBCUtils.tableExistInSasDataSet(connection, nameParts[0], nameParts[1]);
                  if (exist) {
                     System.out.println("Table exist in SAS dataset. It might be temporarely unavailable.");
                     throw e;
                  }
               }
            }

            if (m_debug) {
               System.out.println("NOTE: Table " + table + " doesn't exist.");
            }
            // Creation runs for non-SAS drivers after any probe failure, and for SAS drivers when
            // the dataset lookup did not find the table.
            if(allowDDL) {
               if (m_debug) {
                  System.out.println("NOTE: Creating table " + table + " ...");
               }
               stmt = connection.createStatement();
               // javaTime can be NUMERIC, Teradata NUMERIC must have precision
               StringBuffer createSql = new StringBuffer("CREATE TABLE " + table);
               // A new table always starts with JAVATIME, BESSTIME and BESSEVENT; the property
               // columns follow in enumeration order.
               createSql.append(" (JAVATIME DOUBLE,BESSTIME varchar(32),BESSEVENT varchar(32)");
               Properties props = r.getProperties();
               Enumeration theEnum = props.propertyNames();

               while (theEnum.hasMoreElements()) {

                  //defaults are written below...
                  String theName = (String)theEnum.nextElement();

                  // One bad name aborts the whole creation through the outer catch, before any
                  // CREATE statement runs.
                  if (isInvalidColumnName(theName)) {
                     throw new Exception("Found possible SQL injection. Cannot create column with name: " + theName);
                  }

                  theName = postfixUnderscore(r,theName);

                  // LINK gets linkSize, Teradata CT and DOMAIN are quoted, and HPT4 quotes every
                  // name. All of these are uppercased, matching how updateTableBatch writes names
                  // at insert.
                  if(theName.equalsIgnoreCase("link")){
                      if(isNotHPT4(r)){
                          createSql.append("," + theName.toUpperCase() + " " + linkSize);
                      }else{
                          createSql.append(",\"" + theName.toUpperCase() + "\" " + linkSize);
                      }
                  }else if(isTeradata(r) && (theName.equalsIgnoreCase("CT") || theName.equalsIgnoreCase("DOMAIN"))){
                          createSql.append(",\"" + theName.toUpperCase() + "\" " + colSize);
                  }else{
	                  // A BessEvent property is skipped because the fixed prefix already holds
	                  // that column. This check is reached only after the LINK and Teradata cases
	                  // have been ruled out.
	                  if (theName.equalsIgnoreCase("BessEvent")) {
	                     // BessEvent is already part of the default columns
	                     continue;
	                  }
	                  if(isNotHPT4(r)){
	                     createSql.append("," + theName.toUpperCase() + " " + colSize);
	                  }else{
	                      createSql.append(",\"" + theName.toUpperCase() + "\" " + colSize);
	                  }
                  }
               }
                // append closing bracket 
               createSql.append(") ");

               // append NO PARTITION for HPT4
               if(isHPT4(r)) {
                  // Appended after the closing bracket, so it applies to the table as a whole.
                  createSql.append(" no partition ");
               }

               if(m_debug) {
                  System.out.println("NOTE: SQL Statements - " + createSql.toString());
               }

               try {
                  stmt.execute(createSql.toString());
               } catch (Exception outerException) {
                  if (m_debug) {
                     System.out.println("ERROR: " + outerException.getMessage());
                     System.out.println("NOTE: JAVATIME can't be created as a DOUBLE, trying NUMERIC.");
                  }

                  // The retry changes only the JAVATIME type: Teradata gets NUMERIC(18), HPT4
                  // NUMERIC(32), and other databases plain NUMERIC. If the retry fails too, the
                  // exception reaches the outer catch and is rethrown.
                  String transformedSQL = createSql.toString();

                  if(isTeradata(r)){
                      transformedSQL = transformedSQL.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC(18)");
                  }else if(isNotHPT4(r)){
                      transformedSQL = transformedSQL.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC");
                  }else{
                      transformedSQL = transformedSQL.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC(32)");
                  }

                  if (m_debug) {
                     System.out.println("NOTE: SQL Statements - " + transformedSQL);
                  }

                  stmt.execute(transformedSQL);
               }

               stmt.close();
               // When we create the table we don't need to extend it.
               notifyAll();
               return;
            } else {

               if (m_debug) {
                  System.out.println("NOTE: Cannot create table. DDL execution is prevented.");
               }
               // With DDL prevented, the method returns without error and the table stays absent.
               return;
            }
         }
         Properties props = r.getProperties();
         Enumeration theEnum = props.propertyNames();
         stmt = connection.createStatement();
         while (theEnum.hasMoreElements()) {

            String theName = (String)theEnum.nextElement();

            // Names are checked one at a time while adding, so a bad name throws after earlier
            // missing columns have already been added.
            if (isInvalidColumnName(theName)) {
               throw new Exception("Found possible SQL injection. Cannot create column with name: " + theName);
            }

            // Computed from the name before renaming, because the default list holds names such as
            // LINK, not renamed forms such as from_.
            boolean isDefaultColumn = isDefaultColumn(theName);

            theName = postfixUnderscore(r,theName);

            // Check whether this column exists in the table specified
            if (!columnExists(theName, v)) {

               // Missing default columns are added even when DDL is prevented; other missing
               // columns are skipped.
               if (!allowDDL && !isDefaultColumn) {

                  if (m_debug) {
                     System.out.println("NOTE: Cannot add missing column " + theName.toUpperCase()
                                        + ". DDL execution is prevented.");
                  }
                  continue;
               }

               if (m_debug) {
                  System.out.println("NOTE: Adding missing column " + theName.toUpperCase());
               }

               // Types and quoting match the creation branch, so added columns look the same as
               // created ones.
               if(theName.equalsIgnoreCase("link")){
                   if(isNotHPT4(r)){
                        stmt.execute("ALTER TABLE " + table + " ADD  " + theName.toUpperCase() + " " + linkSize);
                   }else{
                        stmt.execute("ALTER TABLE " + table + " ADD  \"" + theName.toUpperCase() + "\" " + linkSize);
                   }
              }else if(isTeradata(r) && (theName.equalsIgnoreCase("CT") || theName.equalsIgnoreCase("DOMAIN"))){
                  stmt.execute("ALTER TABLE " + table + " ADD  \"" + theName.toUpperCase() + "\" " + colSize);
              }else{
                  if(isNotHPT4(r)){
                     stmt.execute("ALTER TABLE " + table + " ADD  " + theName.toUpperCase() + " " + colSize);
                  }else{
                     stmt.execute("ALTER TABLE " + table + " ADD  \"" + theName.toUpperCase() + "\" " + colSize);
                  }
              }
            }
         }

         // The three fixed columns are added whenever they are missing, whatever allowDDL says.
         if (!columnExists("BessTime", v)) {
            if(m_debug) {
               System.out.println("NOTE: Adding missing column: BESSTIME");
            }
            stmt.execute("ALTER TABLE " + table + " ADD BESSTIME varchar(32)");
         }

         if (!columnExists("JavaTime", v)) {
            if(m_debug) {
               System.out.println("NOTE: Adding missing column: JAVATIME");
            }
            try {
               stmt.execute("ALTER TABLE " + table + " ADD JAVATIME DOUBLE");
            } catch (Exception e) {
               if(m_debug)
                  System.out.println("ERROR: " + e.getMessage());
               if(m_debug)
                  System.out.println("NOTE: JAVATIME can't be created as a DOUBLE, try NUMERIC.");
               // We will try again to add NUMERIC to the table
               if(isTeradata(r)){
                 stmt.execute("ALTER TABLE " + table + " ADD JAVATIME NUMERIC(18)");
              }else if(isNotHPT4(r)){
                 stmt.execute("ALTER TABLE " + table + " ADD JAVATIME NUMERIC");
              }else{
                 stmt.execute("ALTER TABLE " + table + " ADD JAVATIME NUMERIC(32)");
              }
            }
            // Rows that existed before the column was added get -1 in JAVATIME. New inserts bind
            // their real time.
            stmt.execute("UPDATE " + table + " SET JAVATIME=-1");
         }

         if (!columnExists("BessEvent", v)) {
            if(m_debug) {
               System.out.println("NOTE: Adding missing column: BESSEVENT");
            }
            stmt.execute("ALTER TABLE " + table + " ADD BESSEVENT varchar(32)");

         }

         if (stmt != null) {
            stmt.close();
         }
         // Wakes threads waiting on this instance after the table has been extended.
         notifyAll();
      } catch (Exception e) {
         if (stmt != null) {
            stmt.close();
         }
         // Runs on every failure path, including injection rejections, before the exception is
         // rethrown to the caller.
         notifyAll();
         throw e;
      }
   }

   /**
    * Returns true for any semicolon or any whitespace character as judged by
    * Character.isWhitespace, such as "a;b" or "my table". Table names are checked only by this
    * test, so dots and quotes pass.
    */
   private boolean isSqlInjected(final String columnName) {
      // check if column contains semicolon or whitespace
      if (columnName.indexOf(';') != -1) {
         return true;
      }
      char[] chars = columnName.toCharArray();
      for (int i=0; i < chars.length; i++) {
         if (Character.isWhitespace(chars[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Stricter test for column names: besides isSqlInjected, every character must be a letter or
    * digit (any script, per Character.isLetterOrDigit), underscore, $ or #. For example MM_LAT
    * passes and LINK-ID fails.
    */
   private boolean isInvalidColumnName(final String columnName) {
      // column names must be plain identifiers
      if (isSqlInjected(columnName)) {
         return true;
      }
      char[] chars = columnName.toCharArray();
      for (int i=0; i < chars.length; i++) {
         char c = chars[i];
         if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
            return true;
         }
      }
      return false;
   }

   /**
    * Case-insensitive membership test in the default column list; "link" becomes "LINK" and
    * returns true.
    */
   private boolean isDefaultColumn(String columnName) {
      String column = columnName.toUpperCase();
      return defaultColumnList.contains(column);
   }

   /**
    * For MySQL, Teradata, HPT4, Oracle, Microsoft, or any driver name containing h2, appends an
    * underscore to FROM and TO in any case while keeping that case, so "From" becomes "From_".
    * Teradata also renames TYPE. Other drivers, including SAS, get the name unchanged.
    * String.valueOf turns a null driver into "null", so the h2 test does not throw.
    */
   private String postfixUnderscore(BulkEmailResponseRecord r, String theName) {
      String result = theName;

      // FROM is a reserved word in H2 too
      if (isMysql(r) || isTeradata(r) || isHPT4(r) || isOracle(r) || isMicrosoft(r) || String.valueOf(r.getDriver()).toLowerCase().indexOf("h2") != -1) {
            if ( theName.equalsIgnoreCase("from") ) {
                  result = theName + "_" ;
            }

            if ( theName.equalsIgnoreCase("to") ) {
                  result = theName + "_" ;
            }

            if(isTeradata(r)){
               if ( theName.equalsIgnoreCase("type") ) {
                  result = theName + "_" ;
               }
            }
      }

      return result;
   }
   
   /**
    * Returns true unless the lowercased driver name contains hpt4. If reading the driver throws,
    * for example on a null name, the error is printed and true is returned.
    */
   private boolean isNotHPT4(final BulkEmailResponseRecord r) {
      boolean ret = true;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("hpt4") == -1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - HPT4 - " + e.getMessage());
      }
      return ret;
   }

   /**
    * Like the other detectors below, matches a lowercase substring of the driver name and returns
    * false if reading it throws, after printing the error.
    */
   private boolean isMicrosoft(final BulkEmailResponseRecord r) {
      boolean ret = false;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("microsoft") != -1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - Microsoft - " + e.getMessage());
      }
      return ret;
   }

   /**
    * Mirror of isNotHPT4, except that a failure to read the driver yields false here.
    */
   private boolean isHPT4(final BulkEmailResponseRecord r) {
      boolean ret = false;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("hpt4") != -1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - HPT4 - " + e.getMessage());
      }
      return ret;
   }

   private boolean isOracle(final BulkEmailResponseRecord r) {
      boolean ret = false;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("oracle") != -1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - Oracle - " + e.getMessage());
      }
      return ret;
   }

   /**
    * Teradata detection also drives the quoting of CT and DOMAIN and the NUMERIC(18) fallback for
    * JAVATIME.
    */
   private boolean isTeradata(final BulkEmailResponseRecord  r) {
      boolean ret = false;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("teradata") != -1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - Teradata - " + e.getMessage());
      }
      return ret;
   }

   /**
    * MySQL detection also selects text(1024) as the LINK column type.
    */
   private boolean isMysql(final BulkEmailResponseRecord  r) {
      boolean ret = false;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("mysql") != -1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - MySQL - " + e.getMessage());
      }
      return ret;
   }



   /**
    * SAS is recognized by either of two package-like substrings, a narrower test than the plain
    * "sas" match in updateTable.
    */
   private boolean isSas(final BulkEmailResponseRecord r) {
      boolean ret = false;
      try {
         String driver = r.getDriver().toLowerCase();
         if(driver.indexOf("sas.rio.mva") != -1 || driver.indexOf("sas.net.sharenet")!=-1) {
            ret = true;
         } else {
            ret = false;
         }
      } catch (Exception e) {
         System.out.println("Exception while determining the driver type - SAS MVA - " + e.getMessage());
      }
      return ret;
   }

   /**
    * Compares case-insensitively against each element's toString, so "BessTime" matches BESSTIME.
    * An empty list gives false for every name.
    */
   private boolean columnExists(final String theColumn, final List v) throws Exception {
      int theCount = v.size();
      for (int i = 0; i < theCount; i++) {
         if (v.get(i).toString().equalsIgnoreCase(theColumn)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the java.sql.Types code of JAVATIME from the metadata of a query that returns no
    * rows. If the table or column is missing, the SQLException propagates after the finally block
    * closes the statement. updateDB binds the column with setDouble for DOUBLE and with a
    * BigDecimal for any other code.
    */
   private int checkJavaTimeColumnType(final Connection conn, final String theTableName) throws SQLException {
      int retVal = Types.DOUBLE;
      Statement stmt = null;
      try {
         stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("select JAVATIME from " + theTableName + " where (1=2)");
         ResultSetMetaData rsmd = rs.getMetaData();
         retVal = rsmd.getColumnType(1);
      } finally {
         try {
            if(stmt != null) stmt.close();
         } catch (Exception ignored) {}
      }
      return retVal;
   }

}
