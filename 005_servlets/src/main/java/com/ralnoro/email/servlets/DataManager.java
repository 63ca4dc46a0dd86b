/*
 * Writes response records into a database table over JDBC and keeps that table's columns in step
 * with the records' property names. verifyTable reads the table's column names with a query that
 * returns no rows; if that query fails it creates the table, and otherwise it adds any missing
 * columns. updateTable inserts records, either as one multi-row INSERT when the first record's
 * driver name contains "sas" or through updateTableBatch as a JDBC batch of one INSERT per record.
 * Dialect differences are chosen by searching the connection's class name for "mysql", "mariadb",
 * "teradata", "oracle", "microsoft" or "HPT4Connection". The public methods are synchronized on
 * the instance, so callers sharing one manager run table changes and inserts one at a time.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class DataManager {

   /**
    * When true, each method prints its generated SQL and progress notes to standard output.
    */
   private boolean m_debug=false;

   public DataManager(boolean debug) {
      m_debug=debug;
   }


   /**
    * Builds one INSERT per record and runs them all as a single JDBC batch. The table name comes
    * from the first record, so every record goes into that table, and an empty vector fails at
    * get(0). The column list is rebuilt for each record, so records may carry different property
    * names.
    */
   public synchronized void updateTableBatch(Connection c,Vector records) throws Exception {
	   BulkEmailResponseRecord r=(BulkEmailResponseRecord)records.get(0);
	   String table=r.getTable();
	   Properties prps=r.getProperties();
	   if(m_debug) System.out.println();
	   if(m_debug) System.out.println("NOTE: Batch JDBC SQL Statements: ");
	   if(m_debug) System.out.println();

	   // Except on Teradata, autocommit is switched off so the whole batch commits or rolls back
	   // together; Teradata keeps whatever commit mode the connection already has.
	   if(c.getClass().toString().indexOf("teradata")==-1) {
		   c.setAutoCommit(false);
	   }

	   Statement s=c.createStatement();
	   try {
	   for(int i=0;i<records.size();i++) {
		   r=(BulkEmailResponseRecord)records.get(i);
		   prps=r.getProperties();

		   StringBuffer sqlStatement=new StringBuffer();
		   sqlStatement.append("INSERT INTO ");
		   sqlStatement.append(table);
		   sqlStatement.append(" (JAVATIME,BessTime");
		   Enumeration e=prps.propertyNames();
		   boolean bessEventFound=false;
		   while(e.hasMoreElements()) {
			   String name=(String) e.nextElement();
			   sqlStatement.append(",");
			   // On these dialects the property names from and to, and also type on Teradata, get
			   // a trailing underscore, the same renaming verifyTable uses, so a property "From"
			   // is stored in column "From_".
			   if(c.getClass().toString().indexOf("mysql")!=-1||c.getClass().toString().indexOf("teradata")!=-1||
					   c.getClass().toString().indexOf("oracle")!=-1 ||c.getClass().toString().indexOf("HPT4Connection")!=-1
					   ||c.getClass().toString().indexOf("microsoft")!=-1) {
				   if(name.equalsIgnoreCase("from")) {
					   name+="_";
				   }
				   if(name.equalsIgnoreCase("to")) {
					   name+="_";
				   }
				   if(c.getClass().toString().indexOf("teradata")!=-1&&name.equalsIgnoreCase("type")) {
					   name+="_";
				   }
			   }
			   // An invalid name throws SQLException here, which abandons the whole batch through
			   // the catch below.
			   checkColumnName(c,name);
			   if(name.toUpperCase().indexOf("BESSEVENT")>-1)
				   bessEventFound=true;
			   // Teradata's CT and DOMAIN, and every name on HPT4Connection, are written as quoted
			   // upper-case identifiers to match how verifyTable creates those columns.
			   if(c.getClass().toString().indexOf("teradata")!=-1 &&(name.equalsIgnoreCase("CT")||
					   name.equalsIgnoreCase("DOMAIN"))) {
				   sqlStatement.append("\""+name.toUpperCase()+"\"");
			   }
			   else {
				   if(c.getClass().toString().indexOf("HPT4Connection")==-1) {
					   sqlStatement.append(name);
				   }
				   else {
					   sqlStatement.append("\""+name.toUpperCase()+"\"");
				   }
			   }
		   }
		   // When no property name contains BESSEVENT, the record's event value is supplied as an
		   // extra BessEvent column.
		   if(bessEventFound==false)
			   sqlStatement.append(",BessEvent");
		   sqlStatement.append(") \n");

		   // JAVATIME receives the raw millisecond count and BessTime the Timestamp text in the
		   // JVM's default time zone, so a time of 0 starts the row as VALUES(0,'1970-01-01 ... in
		   // UTC.
		   Timestamp ts=new Timestamp(r.getTime());
		   sqlStatement.append(" VALUES("+r.getTime()+",'");
		   sqlStatement.append(ts.toString());

		   // The same unchanged Properties is enumerated a second time, so the values come out in
		   // the same order as the column names listed above.
		   e=prps.propertyNames();
		   while(e.hasMoreElements()) {
			   String name=(String)e.nextElement();
			   sqlStatement.append("','");
			   String v=prps.getProperty(name);
			   try {
				   // Values are URL-decoded as UTF-8; when decoding throws, for example on a
				   // malformed % escape, the raw value is kept.
				   v=URLDecoder.decode(v, "UTF-8");
			   }
			   catch(Exception x) {}
			   // MySQL and MariaDB treat backslash as an escape inside string literals, so
			   // backslashes are doubled before quotes are doubled; a'b\c becomes a''b\\c.
			   if(c.getClass().toString().indexOf("mysql")!=-1||c.getClass().toString().indexOf("mariadb")!=-1) {
				   v=v.replace("\\", "\\\\");
			   }
			   v=v.replaceAll("'", "''");
			   sqlStatement.append(v);
		   }
		   if(bessEventFound==false) {
			   sqlStatement.append("','");
			   sqlStatement.append(r.getEvent());
		   }
		   sqlStatement.append("') \n");

		   if(m_debug) System.out.println("NOTE: SQL - "+sqlStatement.toString());
		   s.addBatch(sqlStatement.toString());
	   }
	   s.executeBatch();

	   // After a successful batch, non-Teradata connections commit and get autocommit back for
	   // later users of the connection.
	   if(c.getClass().toString().indexOf("teradata")==-1) {
		   c.commit();

		   c.setAutoCommit(true);
	   }
	   }
	   catch(Exception x) {
		   // Rolls back the failed batch; autocommit is restored in the finally even if rollback
		   // throws, and in that case the rollback's exception propagates instead of the original
		   // one.
		   if(c.getClass().toString().indexOf("teradata")==-1) {
			   try {
				   c.rollback();
			   }
			   finally {
				   c.setAutoCommit(true);
			   }
		   }
		   throw x;
	   }
	   finally {
		   // The statement is closed whether the batch succeeded or failed.
		   s.close();
	   }
   }


   /**
    * Sends records to updateTableBatch unless the first record's driver name contains "sas".
    * Otherwise it builds one INSERT whose column list comes only from the first record, so every
    * record must carry the same property names in the same enumeration order. No from/to renaming,
    * quoting or explicit transaction is applied on this path.
    */
   public synchronized void updateTable(Connection c,Vector records) throws Exception {
      BulkEmailResponseRecord r=(BulkEmailResponseRecord)records.get(0);
      String table=r.getTable();
      Properties prps=r.getProperties();
      if(r.getDriver().indexOf("sas")==-1) {
	  updateTableBatch(c, records);
	  return;
      }
      if(m_debug) System.out.println();
      if(m_debug) System.out.println("NOTE: JDBC SQL Statements: ");
      if(m_debug) System.out.println();

      StringBuffer sqlStatement=new StringBuffer();
      sqlStatement.append("INSERT INTO ");
      sqlStatement.append(table);
      sqlStatement.append(" (JAVATIME,BessTime");
      Enumeration e=prps.propertyNames();
      boolean bessEventFound=false;
      while(e.hasMoreElements()) {
         String name=(String) e.nextElement();
         checkColumnName(c,name);
         if(name.toUpperCase().indexOf("BESSEVENT")>-1) bessEventFound=true;
         sqlStatement.append(",");
         sqlStatement.append(name);
      }
      if(bessEventFound==false)
         sqlStatement.append(",BessEvent");
      sqlStatement.append(") \n");
      if(m_debug) System.out.println("NOTE: NUMBER OF INPUT RECORDS "+records.size());
      // Each record adds another VALUES clause to the same statement, so two records give INSERT
      // INTO t (...) VALUES(...) VALUES(...).
      for(int i=0;i<records.size();i++) {
         r=(BulkEmailResponseRecord)records.get(i);
         Timestamp ts=new Timestamp(r.getTime());
         sqlStatement.append(" VALUES("+r.getTime()+",'");
         sqlStatement.append(ts.toString());

         prps=r.getProperties();
         e=prps.propertyNames();
         while(e.hasMoreElements()) {
            String name=(String)e.nextElement();
            sqlStatement.append("','");
            String v=prps.getProperty(name);
            try {
               v=URLDecoder.decode(v, "UTF-8");
            }
            catch(Exception x) {}
            // Only single quotes are doubled on this path; backslashes are left as they are.
            v=v.replaceAll("'", "''");
            sqlStatement.append(v);
         }
         if(bessEventFound==false) {
            sqlStatement.append("','");
            sqlStatement.append(r.getEvent());
         }
         sqlStatement.append("') \n");
      }

      if(m_debug) System.out.println("NOTE: SQL Statements - "+sqlStatement.toString());

      Statement s=c.createStatement();
      s.execute(sqlStatement.toString());
      s.close();
   }

   /**
    * Makes sure the table has JAVATIME, BESSTIME, BESSEVENT and one column for each property name,
    * creating the table or adding columns as needed. notifyAll runs on every exit path, success or
    * failure, waking any thread waiting on this manager's monitor.
    */
   public synchronized void verifyTable(Properties prps,Connection c,String table) throws Exception {
      Statement s=null;
      Vector columns=new Vector();
      // Property columns are varchar(255), except link, which gets varchar(1024), or text(1024) on
      // MySQL.
      String strType="varchar(255)";
      String linkType="varchar(1024)";
      if(c.getClass().toString().indexOf("mysql")!=-1) {
         linkType="text(1024)";
      }
      try {
         ResultSet rs=null;
         try {
            s=c.createStatement();
            // The condition 1=2 returns no rows, only metadata. Any failure of this query, not
            // only a missing table, is treated as "table absent" and leads to a CREATE TABLE.
            rs=s.executeQuery("select * from "+table +" where (1=2)");
            ResultSetMetaData rsmd=rs.getMetaData();
            int cc=rsmd.getColumnCount();
            for(int i=1;i<=cc;i++) columns.add(rsmd.getColumnName(i));
            s.close();
         }
         catch(Exception ex) {
            if(m_debug) System.out.println("NOTE: "+table+" doesn't exist, creating.");
            if(s!=null) s.close();
            s=c.createStatement();
            StringBuffer createString=new StringBuffer("CREATE TABLE "+table);
            // The three fixed columns come first, which is why a property named BessEvent is
            // skipped in the loop below.
            createString.append(" (JAVATIME DOUBLE,BESSTIME varchar(32),BESSEVENT varchar(32)");
            Enumeration e=prps.propertyNames();
            while(e.hasMoreElements()) {
               String name=(String) e.nextElement();
               if(c.getClass().toString().indexOf("mysql")!=-1||c.getClass().toString().indexOf("teradata")!=-1||
                  c.getClass().toString().indexOf("HPT4Connection")!=-1||
                  c.getClass().toString().indexOf("oracle")!=-1||c.getClass().toString().indexOf("microsoft")!=-1) {
                  if(name.equalsIgnoreCase("from")) {
                     name+="_";
                  }
                  if(name.equalsIgnoreCase("to")) {
                     name+="_";
                  }
                  if(c.getClass().toString().indexOf("teradata")!=-1&&name.equalsIgnoreCase("type")) {
                     name+="_";
                  }
               }
               checkColumnName(c,name);
               if(name.equalsIgnoreCase("link")) {
                  if(c.getClass().toString().indexOf("HPT4Connection")==-1)
                     createString.append(","+name.toUpperCase()+" "+linkType);
                  else
                     createString.append(",\""+name.toUpperCase()+"\" "+linkType);
               }
               else if(c.getClass().toString().indexOf("teradata")!=-1 &&(name.equalsIgnoreCase("CT")||
                 name.equalsIgnoreCase("DOMAIN"))) {
                  createString.append(",\""+name.toUpperCase()+"\" "+strType);

               }
               else if(!name.equalsIgnoreCase("BessEvent")) {
                  if(c.getClass().toString().indexOf("HPT4Connection")==-1)
                     createString.append(","+name.toUpperCase()+" "+strType);
                  else
                     createString.append(",\""+name.toUpperCase()+"\" "+strType);
               }
            }
            createString.append(") ");
            if(c.getClass().toString().indexOf("HPT4Connection")!=-1)
               createString.append(" no partition ");
            if(m_debug) System.out.println("NOTE: SQL Statements - "+createString.toString());
            // If the CREATE fails, it is retried once with JAVATIME as NUMERIC(18) on Teradata,
            // NUMERIC(32) on HPT4Connection and plain NUMERIC elsewhere; a second failure reaches
            // the outer catch and is rethrown.
            try {
               s.execute(createString.toString());
            }
            catch(Exception x) {
               if(m_debug) System.out.println("ERROR: "+x.getMessage());
               if(m_debug) System.out.println("NOTE: JAVATIME can't be created as a DOUBLE, try NUMERIC.");
               String sql=createString.toString();
               if(c.getClass().toString().indexOf("teradata")!=-1)
                  sql=sql.replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC(18)");
               else
                  if(c.getClass().toString().indexOf("HPT4Connection")==-1)
                     sql=sql.replaceAll("JAVATIME DOUBLE","JAVATIME NUMERIC");
                  else
                     sql=sql.replaceAll("JAVATIME DOUBLE","JAVATIME NUMERIC(32)");
               if(m_debug) System.out.println("NOTE: SQL Statements - "+sql);
               s.execute(sql);
            }
            s.close();
            notifyAll();
            return;
         }

         // Existing-table path: after the same from/to/type renaming used for inserts, each
         // property name is compared case-insensitively with the existing columns, and any that
         // are missing are added with ALTER TABLE.
         Enumeration e=prps.propertyNames();
         s=c.createStatement();
         while(e.hasMoreElements()) {
            String name=(String) e.nextElement();
            if(c.getClass().toString().indexOf("mysql")!=-1||c.getClass().toString().indexOf("teradata")!=-1||
               c.getClass().toString().indexOf("oracle")!=-1||c.getClass().toString().indexOf("HPT4Connection")!=-1
               ||c.getClass().toString().indexOf("microsoft")!=-1) {
               if(name.equalsIgnoreCase("from")) {
                  name+="_";
               }
               if(name.equalsIgnoreCase("to")) {
                  name+="_";
               }
               if(c.getClass().toString().indexOf("teradata")!=-1&&name.equalsIgnoreCase("type")) {
                  name+="_";
               }
            }
            checkColumnName(c,name);
            if(!columnExists(name,columns)) {
               if(m_debug) System.out.println("NOTE: Adding missing column "+name.toUpperCase());
               if(name.equalsIgnoreCase("link")) {
                  if(c.getClass().toString().indexOf("HPT4Connection")==-1)
                     s.execute("ALTER TABLE "+table+" ADD  "+name.toUpperCase()+" "+linkType);
                  else
                     s.execute("ALTER TABLE "+table+" ADD  \""+name.toUpperCase()+"\" "+linkType);
               }
               else if(c.getClass().toString().indexOf("teradata")!=-1 &&(name.equalsIgnoreCase("CT")||
                  name.equalsIgnoreCase("DOMAIN"))) {
                  s.execute("ALTER TABLE "+table+" ADD  \""+name.toUpperCase()+"\" "+strType);
               }
               else if(c.getClass().toString().indexOf("HPT4Connection")==-1)
                  s.execute("ALTER TABLE "+table+" ADD  "+name.toUpperCase()+" "+strType);
               else
                  s.execute("ALTER TABLE "+table+" ADD  \""+name.toUpperCase()+"\" "+strType);
            }
         }
         // The fixed columns are added too when absent; the comparison ignores case, so JavaTime
         // matches an existing JAVATIME.
         if(!columnExists("BessTime",columns)) {
            if(m_debug) System.out.println("NOTE: Adding missing column: BESSTIME");
            s.execute("ALTER TABLE "+table+" ADD BESSTIME varchar(32)");
         }
         if(!columnExists("JavaTime",columns)) {
            if(m_debug) System.out.println("NOTE: Adding missing column: JAVATIME");
            try {
                               s.execute("ALTER TABLE "+table+" ADD JAVATIME DOUBLE");
            }
            catch(Exception x) {
               if(m_debug) System.out.println("ERROR: "+x.getMessage());
               if(m_debug) System.out.println("NOTE: JAVATIME can't be created as a DOUBLE, try NUMERIC.");
               if(c.getClass().toString().indexOf("teradata")!=-1)
                  s.execute("ALTER TABLE " + table+" ADD JAVATIME NUMERIC(18)");
               else 
            	  if(c.getClass().toString().indexOf("HPT4Connection")==-1)
                     s.execute("ALTER TABLE " + table+" ADD JAVATIME NUMERIC");
               	  else
               		 s.execute("ALTER TABLE " + table+" ADD JAVATIME NUMERIC(32)");
            }
            // Rows that existed before the column was added get JAVATIME -1 rather than being left
            // empty.
            s.execute("UPDATE " + table+" SET JAVATIME=-1");
         }
         if(!columnExists("BessEvent",columns)) {
            if(m_debug) System.out.println("NOTE: Adding missing column: BESSEVENT");
            s.execute("ALTER TABLE "+table+" ADD BESSEVENT varchar(32)");
         }
         s.close();
         notifyAll();
         return;

      }
      catch(Exception e) {
         // Closes the statement and wakes waiters before rethrowing the failure to the caller.
         if(s!=null) s.close();
         notifyAll();
         throw e;
      }
   }

   /**
    * On HPT4Connection a name passes unless it contains a double quote. Elsewhere it must be
    * non-empty and made only of letters, digits, underscore or the driver's extra name characters,
    * so "first name" fails on the space and throws SQLException.
    */
   private static void checkColumnName(Connection c,String name) throws SQLException {
      if(c.getClass().toString().indexOf("HPT4Connection")!=-1) {
         if(name.indexOf('"')==-1) return;
      }
      else {
         String extra=c.getMetaData().getExtraNameCharacters();
         boolean ok=name.length()>0;
         for(int i=0;ok&&i<name.length();i++) {
            char ch=name.charAt(i);
            ok=Character.isLetterOrDigit(ch)||ch=='_'||(extra!=null&&extra.indexOf(ch)!=-1);
         }
         if(ok) return;
      }
      throw new SQLException("Invalid column name: "+name);
   }

   /**
    * Case-insensitive linear search over the column names read by verifyTable, compared through
    * each element's toString.
    */
   private boolean columnExists(String column,Vector v) throws Exception {
      int cc=v.size();
      for(int i=0;i<cc;i++) {
         if(v.get(i).toString().equalsIgnoreCase(column)) return(true);
      }
      return(false);
   }

}
