/*
 * Static helpers for the JDBC tools: opening connections, reading column names, row counts and
 * result sets, building table specs, and finding which known driver classes are on the classpath.
 * The connection path runs from getDataConnection(provider) into the five-argument overload, which
 * decodes a prefixed password, merges properties and loads the driver class before calling
 * DriverManager. Static fields cache the resource bundles and two driver lists, which are filled
 * on first use and never cleared. Other helpers center windows, walk the AWT parent chain for
 * cursors and exception dialogs, copy streams, join paths and pick a look and feel.
 */
package com.ralnoro.jdbc.util;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.ExceptionDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.UIManager;

import java.util.Base64;

public class JDBCUtils {
	 /**
	  * Display names reused as entries in the provider-name list built by
	  * getSupportedInstalledDrivers; they are public and non-final, so reassigning one changes
	  * what later lists show.
	  */
	 public static String MSSQL = "Microsoft SQL Server";
	 public static String DB2 = "DB2";
	 public static String Oracle = "Oracle";
	 /**
	  * Retrieve the column names of the specified table from the underlying
	  * datasource.
	  * 
	  * @param connection
	  *            The java.sql.Connection to the datasource
	  * @param table
	  *            The name of the table to retrieve the columns for
	  * @return Vector The columns of the specified table
	  */
	 public static Vector getTableColumns(Connection connection, String table, boolean upcase) throws Exception {
	     // Stays null when connection is null, so callers get null rather than an empty Vector.
	     Vector columns = null;
	     ResultSet resultSet = null;
	     Statement statement = null;

	     if (connection != null) {
	         try {
	             statement = connection.createStatement();
	             // The always-false condition 1=2 makes the query return no rows, so only the
	             // result set metadata is read; the table name is concatenated as given.
	             resultSet = statement.executeQuery("select * from " + table + " where (1=2)");
	             ResultSetMetaData rsmd = null;
	             rsmd = resultSet.getMetaData();
	             int columnCount = rsmd.getColumnCount();
	             columns = new Vector(columnCount);
	             // JDBC column indexes start at 1, so the loop runs from 1 to columnCount
	             // inclusive; a three-column table gives indexes 1, 2 and 3.
	             for (int i = 1; i <= columnCount; i++) {
	                 if (upcase) {
	                     // toUpperCase here uses the default locale.
	                     columns.add(rsmd.getColumnName(i).toUpperCase());
	                 } else {
	                     columns.add(rsmd.getColumnName(i));
	                 }
	             }
	             resultSet.close();
	         } catch (Exception e) {
	             // The exception is rethrown unchanged, and the finally block still closes the
	             // statement.
	             throw e;
	         } finally {
	             // Closing the statement also closes any result set it produced, which covers a
	             // failure that happens before resultSet.close runs.
	             if (statement != null) {
	                 statement.close();
	             }
	         }
	     }
	     return columns;
	 }

	 public static Connection getDataConnection(JDBCDataProvider provider) throws Exception {
	     // Passes all five provider values, including its extra properties; the password is
	     // decoded inside the overload.
	     return (getDataConnection(provider.getDriver(), provider.getURI(), provider.getUserID(),provider.getPassword(), provider.getProperties()));
	 }
	 
	 /**
	  * centers a AWT window on the screen
	  * 
	  * @param w
	  *            The AWT window to be centered
	  */
	 public static void centerWindow(Window w) {
	     // Half the window size is subtracted from half the screen size, so an 800x600 window on a
	     // 1920x1080 screen lands at (560, 240); a window not yet sized has its corner placed at
	     // the screen center.
	     java.awt.Dimension s = w.getSize();
	     java.awt.Dimension ss = w.getToolkit().getScreenSize();
	     w.setLocation(ss.width / 2 - s.width / 2, ss.height / 2 - s.height / 2);
	 }

	 /**
	  * Uses the same arithmetic as centerWindow; a Dialog is also a Window, so both methods give
	  * the same placement.
	  */
	 public static void centerDialog(Dialog d) {
	     java.awt.Dimension s = d.getSize();
	     java.awt.Dimension ss = d.getToolkit().getScreenSize();
	     d.setLocation(ss.width / 2 - s.width / 2, ss.height / 2 - s.height / 2);

	 }

	 /**
	  * Ends the JVM with status 0 when no Frame returned by Frame.getFrames is showing, so calling
	  * it after a frame is hidden or disposed ends the program once the last window closes.
	  */
	 public static void exitCheck() {
	     Frame[] frames = Frame.getFrames();
	     int count = 0;
	     for (int i = 0; i < frames.length; i++) {
	         if (frames[i].isShowing()) {
	             count++;
	         }
	     }
	     if (count == 0) {
	         System.exit(0);
	     }
	 }

	 /**
	  * Looks up message as a key in the utility bundle and fills its placeholder with arg1; a
	  * missing key or bundle, or a formatting failure, is swallowed and the empty string is
	  * returned.
	  */
	 public static String formatMessage(String message, String arg1) {
	     try {
	         ResourceBundle bundle = getResourceBundle();
	         String value = bundle.getString(message);
	         return Message.format(value, arg1);
	     } catch (Exception e) {
	     }
	     return "";

	 }

	 /**
	  * Two-argument form; any failure again yields the empty string.
	  */
	 public static String formatMessage(String message, String arg1, String arg2) {
	     try {
	         ResourceBundle bundle = getResourceBundle();
	         return Message.format(bundle.getString(message), arg1, arg2);
	     } catch (Exception e) {
	     }
	     return "";
	 }

	 /**
	  * Three-argument form with the same empty-string result on failure.
	  */
	 public static String formatMessage(String message, String arg1, String arg2, String arg3) {
	     try {
	         ResourceBundle bundle = getResourceBundle();
	         return Message.format(bundle.getString(message), arg1, arg2, arg3);
	     } catch (Exception e) {
	     }
	     return "";
	 }

	 /**
	  * Input that already carries the {sas001} prefix is returned unchanged, so a second call adds
	  * no second layer; otherwise the prefix is followed by the Base64 form of the bytes in the
	  * default charset. A null input throws NullPointerException.
	  */
	 public static String encodePassword(String inpassword) {
	     if(inpassword.startsWith("{sas001}")) {
	         return inpassword;
	     }
	     Base64.Encoder encode = Base64.getEncoder();
	     String encoded = "{sas001}" + encode.encodeToString(inpassword.getBytes());
	     return encoded;
	 }

	 /**
	  * Both accepted prefixes are eight characters long, so substring(8) strips either one and the
	  * rest is MIME-decoded, which reverses encodePassword; text with neither prefix is returned
	  * as is.
	  */
	 public static String decodePassword(String encoded) throws Exception {
	     String cleartext = encoded;

	     if (encoded.startsWith("{base64}") || encoded.startsWith("{sas001}")) {
	         Base64.Decoder decoder = Base64.getMimeDecoder();
	         cleartext = new String(decoder.decode(encoded.substring(8, encoded.length())));
	     }
	     return cleartext;

	 }

	 /**
	  * Builds one Properties object for DriverManager: user and password first, then a
	  * driver-specific flag, then every entry of props, which overrides any earlier key of the
	  * same name, user and password included.
	  */
	 public static Connection getDataConnection(String indriver, String uri, String user, String pass, Properties props) throws Exception {
	     String driver = indriver;
	     if (pass != null) {
	         // The password is decoded before use, so stored values may carry either prefix or
	         // none.
	         pass = decodePassword(pass);
	     }
	     String url = uri;

	     Properties p = new Properties();
	     if (user != null) {
	         p.setProperty("user", user);
	     }
	     if (pass != null) {
	         p.setProperty("password", pass);
	     }
	     // indriver must not be null here, while user, pass and props may be.
	     if (indriver.equalsIgnoreCase("com.ralnoro.rio.MVADriver")) {
	         p.setProperty("applyFormats", "true");
	     }
	     if (props != null) {
	         // propertyNames also returns keys from the defaults of props, so inherited settings
	         // are copied too.
	         for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
	             String name = (String) e.nextElement();
	             p.setProperty(name, props.getProperty(name));
	         }
	     }
	     // Loading the class lets drivers register themselves with DriverManager; a missing class
	     // throws ClassNotFoundException to the caller.
	     Class.forName(driver);
	     return DriverManager.getConnection(url, p);

	 }


	 /**
	  * Opens a connection without the provider's extra properties and closes it at once, returning
	  * true when that succeeds.
	  */
	 public static boolean testProvider(JDBCDataProvider provider) throws Exception {
	     Connection c = null;
	     try {
	         c = getDataConnection(provider.getDriver(), provider.getURI(), provider.getUserID(), provider.getPassword(), null);
	         // A null connection counts as a failed test.
	         if (c == null) {
	             return false;
	         }
	         c.close();
	         return true;
	     } catch (Exception e) {
	         // Any failure is rewrapped in a plain Exception that keeps only the message, so the
	         // original type and stack trace are not passed on.
	         throw new Exception(e.getMessage());
	     }
	 }
	 
	 /**
	  * Walks up getParent starting from comp itself and returns the first JFrame found, or null if
	  * none is in the chain; setting parent to null ends the loop.
	  */
	 public static JFrame getParentFrame(Component comp) {
		 JFrame parentFrame = null;
		 Component parent = comp;
		      while (parent != null) {
		        if (parent instanceof JFrame) {
		        	parentFrame = (JFrame) parent;
		          parent = null;
		        } else {
		          parent = parent.getParent();
		        }
		      }
		      return parentFrame;
		    }
	 
	 /**
	  * Same walk as getParentFrame, matching any Dialog, which includes Swing JDialog windows.
	  */
	 public static Dialog getParentDialog(Component comp) {
		 Dialog parentDialog = null;
		 Component parent = comp;
		      while (parent != null) {
		        if (parent instanceof Dialog) {
		        	parentDialog = (Dialog) parent;
		          parent = null;
		        } else {
		          parent = parent.getParent();
		        }
		      }
		      return parentDialog;
		    }


	 /**
	  * Applies the cursor to comp and then to each ancestor in turn, up to the top of the parent
	  * chain.
	  */
	 public static void setCursor(Component comp, Cursor cursor) {
	     Component parent = comp;
	     while (parent != null) {
	         parent.setCursor(cursor);
	         parent = parent.getParent();
	     }

	 }

	 /**
	  * Follows getCause to the deepest throwable, so for a chain A to B to C it returns the
	  * localized message of C; an exception with no cause returns its own getMessage.
	  */
	 public static String getOriginatingException(Exception e) {
	     Throwable t = e.getCause();
	     Throwable lastCause = null;
	     while (t != null) {
	         lastCause = t;
	         t = t.getCause();
	     }
	     if (lastCause == null) {
	         return e.getMessage();
	     } else {
	         return lastCause.getLocalizedMessage();
	     }
	 }
	 
	 /**
	  * Creates the dialog with d as owner; the instance is not kept here.
	  */
	 public static void postExceptionDialog(Dialog d, Exception e){
		 new ExceptionDialog(d, e);
	 }
	 public static void postExceptionDialog(Frame f, Exception e){
		 new ExceptionDialog(f, e);
	 }
	 /**
	  * Prefers the nearest enclosing Dialog as owner and falls back to the nearest JFrame; because
	  * f is declared as a Frame, the Frame overload is called, and it receives null when neither
	  * is found.
	  */
	 public static void postExceptionDialog(Component c, Exception e){
			Dialog d = JDBCUtils.getParentDialog(c);
			Frame f = null;
			if (d == null) {
				f = JDBCUtils.getParentFrame(c);
			}
			if (d != null) {
				postExceptionDialog(d, e);
			}
			else {
				postExceptionDialog(f, e);

			}
	 }


	 /**
	  * Returns the result set without closing the statement, so the caller owns both and reaches
	  * the statement through getStatement on the result set.
	  */
	 public static ResultSet getDataRS (Connection connection, String table) throws Exception{
	     Statement statement =connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	     // the MySQL driver streams rows only with this fetch size
	     if(connection.getClass().getName().indexOf("mysql")!=-1) {
	         statement.setFetchSize(Integer.MIN_VALUE);
	     }
	     return statement.executeQuery("select * from " + table);
	 }

	 /**
	  * Same as the two-argument form, but a non-null wc is added in parentheses as the WHERE
	  * condition; for table T and wc a=1 the SQL is select * from T where (a=1).
	  */
	 public static ResultSet getDataRS (Connection connection, String table, String wc) throws Exception{
	     Statement statement =connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	     // the MySQL driver streams rows only with this fetch size
	     if(connection.getClass().getName().indexOf("mysql")!=-1) {
	         statement.setFetchSize(Integer.MIN_VALUE);
	     } 
	     String sql = "select * from " + table;
	     if(wc!=null) {
	         sql+=" where ("+wc+")";
	     }
	     return statement.executeQuery(sql);
	 }

	 /**
	  * Bundle cache for this class's package, filled by getResourceBundle() and also returned
	  * early by getResourceBundle(Class).
	  */
	 private static ResourceBundle m_bundle = null;
	 /**
	  * Bundle cache for the explorer package.
	  */
	 private static ResourceBundle m_explorer_bundle = null;

	 public static ResourceBundle getExplorerResourceBundle() {
	     //this method loads the localized bundle
	     try {
	         // On failure the trace is printed and null is returned; the field stays null, so the
	         // next call tries to load again.
	         if (m_explorer_bundle == null) {
	             m_explorer_bundle = getResourceBundle(com.ralnoro.jdbc.explorer.ExplorerConsole.class);
	         }
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return m_explorer_bundle;
	 }
	 
	 public static ResourceBundle getResourceBundle() {
	     //this method loads the localized bundle
	     try {
	         // A null result here makes formatMessage fail inside its try block, so it returns the
	         // empty string.
	         if (m_bundle == null) {
	             m_bundle = getResourceBundle(com.ralnoro.jdbc.util.JDBCUtils.class);
	         }
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return m_bundle;
	 }

	 public static ResourceBundle getResourceBundle(Class clazz) throws Exception {
	     //this method loads the localized bundle
	     if (m_bundle != null && clazz == JDBCUtils.class) {
	         return m_bundle;
	     }
	     Locale locale = Locale.getDefault();
	     // Boolean.getBoolean reads the system property LocaleOverride; when it is true, language
	     // and country come from LanguageOverride and CountryOverride, which default to en and US.
	     if (Boolean.getBoolean("LocaleOverride")) {
	         locale = new Locale(System.getProperty("LanguageOverride", "en"), System.getProperty("CountryOverride", "US"));
	     }

	     String strClassName = clazz.getName();
	     // clazz must be in a named package: with no dot, lastIndexOf returns -1 and substring
	     // throws. For com.x.Foo the base name becomes com.x.PropertyBundle.
	     String strPackageName = strClassName.substring(0, strClassName.lastIndexOf('.'));
	     String base = strPackageName + "." + "PropertyBundle";
	     return ResourceBundle.getBundle(base, locale, clazz.getClassLoader());
	 }

	 /**
	  * Reads the whole stream into memory and then decodes it with the named charset; an unknown
	  * encoding or read failure prints the trace and returns null.
	  */
	 public static String getStreamString(InputStream in, String encoding) {
	     try {
	         ByteArrayOutputStream out = new ByteArrayOutputStream();
	         copyStream(in, out);
	         return new String(out.toByteArray(), encoding);
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return null;
	 }

	 /**
	  * Copies in 2048-byte chunks until read returns -1 and writes only the i bytes actually read;
	  * both streams are closed in the finally block, so callers cannot reuse them.
	  */
	 public static void copyStream(InputStream in, OutputStream out) throws Exception {
	     byte[] buffer = new byte[2048];
	     int i = 0;
	     i = in.read(buffer);
	     try {
	         while (i != -1) {
	             out.write(buffer, 0, i);
	             i = in.read(buffer);
	         }
	     } catch (Exception e) {
	         e.printStackTrace();
	         throw e;
	     } finally {
	         in.close();
	         out.close();
	     }
	 }

	 /**
	  * Fully qualified names of the driver classes found, in probe order; null until the first
	  * probe, then kept for the life of the JVM.
	  */
	 private static Vector m_driver_list = null;
	 /**
	  * Display names for the drivers found, filled during the same probe.
	  */
	 private static Vector m_provider_list = null;

	 /**
	  * Runs the probe first so this list is filled, then returns the same cached Vector each time,
	  * so changes a caller makes show up in later calls.
	  */
	 public static Vector getSupportedProviderNames() {
	     //returns a list of the display friendly names for the installed drivers
	     getSupportedInstalledDrivers();
	     return m_provider_list;
	 }

	 /**
	  * Each probe loads a driver class by name and records it when found, skipping it quietly when
	  * absent; only ClassNotFoundException is caught, so other loading errors propagate.
	  */
	 public static Vector getSupportedInstalledDrivers() {
	     if (m_driver_list != null) {
	         return m_driver_list;
	     }
	     // Once the lists exist the method never probes again, so drivers added to the classpath
	     // later are not picked up.
	     m_driver_list = new Vector();
	     m_provider_list = new Vector();
	     //this is the table of supported drivers, we save the class name for use if it is found
	     Class c = null;
	     try {
	         c = Class.forName("com.ralnoro.net.sharenet.ShareNetDriver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add("SAS Share");
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("com.ralnoro.rio.MVADriver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add("SAS MVA");
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("com.ibm.db2.jcc.DB2Driver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add(DB2);
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("oracle.jdbc.driver.OracleDriver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add(Oracle);
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("com.mysql.jdbc.Driver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add("MySQL");
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add(MSSQL);
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("com.ralnoro.tkts.TKTSDriver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add("SAS TKTS");
	     } catch (ClassNotFoundException e) {
	     }

	     // This probe and the next add no display name, so from here on the two lists no longer
	     // line up by index.
	     try {
	         c = Class.forName("com.hp.t4jdbc.HPT4Driver");
	         m_driver_list.add(c.getName());
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("com.teradata.jdbc.TeraDriver");
	         m_driver_list.add(c.getName());
	     } catch (ClassNotFoundException e) {
	     }

	     try {
	         c = Class.forName("org.h2.Driver");
	         m_driver_list.add(c.getName());
	         m_provider_list.add("H2");
	     } catch (ClassNotFoundException e) {
	     }

	     return m_driver_list;
	 }

	 /**
	  * Returns the row count of table, optionally filtered by where, or -1 when connecting or
	  * querying fails; errors are printed, not thrown.
	  */
	 public static long getTableSize(String driver, String uri, String user, String password, String table, String where) {
		 long size = -1;
		 Connection c = null;
		 try {
			 c = getDataConnection(driver, uri, user, password, null);
			 Statement s = c.createStatement();
			 String sql = "select count(*) from " + table;
			 if (where != null) {
				 sql += " where (" + where + ")";
			 }
			 ResultSet rs = s.executeQuery(sql);
			 // count(*) returns one row; if none comes back, size stays at -1.
			 if (rs.next()) {
				 size = rs.getLong(1);
			 }
			 rs.close();
			 s.close();
			 c.close();
			 // Clearing c marks a normal close, so the block below only closes a connection left
			 // open by an exception.
			 c = null;
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 try {
			 if (c != null) {
				 c.close();
			 }
		 } catch (Exception ignore) {
			 ignore.printStackTrace();
		 }
		 return size;
	 }

	 
	 /**
	  * Tries the jdbcexplorer.laf property first, then the platform look and feel, and returns the
	  * class name that was applied; if both fail it returns the cross-platform name without
	  * applying it.
	  */
	 public static String getLAF(){
	     //sets the look and feel to use, we try first the jdbcexplorer.laf
	     //property...if it is not set we use the system look and feel,
	     //as a last resort we use java
	     String laf = System.getProperty("jdbcexplorer.laf",null);
	     
	     if(laf!=null){
	         try{
	             UIManager.setLookAndFeel(laf);
	             UIManager.setLookAndFeel(laf);
	             return laf;
	         }catch(Exception e){
	             e.printStackTrace();
	         }
	     }
	     try{
	         laf = UIManager.getSystemLookAndFeelClassName();
	         UIManager.setLookAndFeel(laf);
	         UIManager.setLookAndFeel(laf);
	         return laf;
	     }catch(Exception eatit){}
	     return UIManager.getCrossPlatformLookAndFeelClassName();
	 }

	 /**
	  * Returns lib.table for most drivers. When the connection class name contains microsoft, it
	  * scans the tables and views in catalog lib and, on a case-insensitive name match, returns a
	  * quoted three-part name: lib Sales, schema dbo and table Orders give "Sales"."dbo"."Orders".
	  * With no match or on error it falls back to lib.table.
	  */
	 public static String getTableSpec(Connection c, String lib, String table) {
	     String sep = ".";
	     String driver = c.getClass().toString();
	     String fullspec = lib + sep + table;

	     if (driver.indexOf("microsoft") != -1) {
	         sep = "..";
	         try {
	             String types[] = { "TABLE", "VIEW" };
	             // In getTables results, columns 2 and 3 hold the schema and table name;
	             // try-with-resources closes the result set even after the break.
	             try (ResultSet rs = c.getMetaData().getTables(lib, null, null, types)) {
	             while (rs.next()) {
	                 String ct = rs.getString(3);
	                 String schema = rs.getString(2);
	                 if (ct.equalsIgnoreCase(table)) {
	                     fullspec = "\"" + lib + "\".\"" + schema + "\".\"" + table + "\"";
	                     break;
	                 }
	             }
	             }
	         } catch (Exception e) {
	             e.printStackTrace();
	         }

	         return fullspec;
	     } else {
	         return fullspec;
	     }
	 }

	 /**
	  * Removes every trailing separator from path1 and every leading one from path2, then joins
	  * them with exactly one; where the separator is /, a// and /b give a/b, and an empty path1
	  * gives a path that starts with the separator.
	  */
	 public static String joinPath(String path1, String path2) {
	     String sPath = "";
	     String sTemp1 = path1;
	     String sTemp2 = path2;
	     while (sTemp1.endsWith(File.separator)) {
	         sTemp1 = sTemp1.substring(0, sTemp1.length() - 1);
	     }
	     while (sTemp2.startsWith(File.separator)) {
	         sTemp2 = sTemp2.substring(1, sTemp2.length());
	     }
	     sPath = sTemp1 + File.separator + sTemp2;
	     return sPath;
	 }

	 /**
	  * Joins from left to right, so separators are normalized at both joins.
	  */
	 public static String joinPath(String path1, String path2, String path3) {
	     return (joinPath(joinPath(path1, path2), path3));
	 }

	 /**
	  * Fills the URL into the command template and runs the result through Runtime.exec, which
	  * returns once the process has started without waiting for it to finish.
	  */
	 public static void openInBrowser(String url) throws Exception {
	     try {
	         String command = Message.format(getBrowserCommand(), url);
	         Runtime.getRuntime().exec(command);
	     } catch (Exception e) {
	         throw e;
	     }
	 }

	 public static String getBrowserCommand() {
	     // Template with a single {0} placeholder, which openInBrowser fills with the URL through
	     // Message.format.
	     return "explorer \"{0}\"";
	 }
	 
	    /**
	     * Counts rows in dictionary.tables whose member and library names match without regard to
	     * case; the method returns true when the count is above zero.
	     */
	    public static boolean tableExistInSasDataSet(Connection connection, String libName,
	        String tableName) throws SQLException
	    {
	        boolean exists = false;
	        // single quotes are doubled so the names stay inside the SQL literals
	        String tableSql = "select count(*) from dictionary.tables where " +
	            "UPCASE(memname)='" + tableName.toUpperCase().replace("'", "''") +"' and " + 
	            "UPCASE(libname)='" + libName.toUpperCase().replace("'", "''") + "'";
	        Statement stmt = connection.createStatement();
	        try {
	        ResultSet rs = stmt.executeQuery(tableSql);
	        // A null result set or a missing row is treated as table not found.
	        if (rs != null && rs.next())
	        {
	            int count = rs.getInt(1);
	            exists = (count > 0);
	        }
	        // A failure while closing the result set is only printed to standard output, so the
	        // answer is still returned; the statement is closed in finally either way.
	        try
	        {
	            rs.close();
	        }
	        catch (Exception exp)
	        {
	            System.out.println("Exception while closing the resultset - " + exp.getMessage());
	        }
	        } finally {
	            stmt.close();
	        }
	        return exists;
	    }	 
}
