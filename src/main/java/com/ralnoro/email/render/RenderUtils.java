package com.ralnoro.email.render;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utilities used to convert data to XML.
 * The XML is used as input to an XSL transformer.
 */
public class RenderUtils {

    /**
     * Enables debug output to the console.
     */
    public static boolean DEBUG = Boolean.getBoolean("sem.render.debug");
    
    /**
     * Gets the connection to the RDBMS data source.
     */
    public static Connection getDataConnection(String uri, String user, String pass) throws Exception {
        return getDataConnection("com.ralnoro.net.sharenet.ShareNetDriver",
                                 uri, user, pass, null);
    }

    /**
     * Gets the connection to the RDBMS data source.
     */
    public static Connection getDataConnection(String indriver,
                                               String uri,
                                               String user,
                                               String pass,
                                               Properties props) throws Exception {
        if (pass != null) // decode password
            pass = JDBCUtils.decodePassword(pass);

        String driver = indriver;
        String url = uri;
        Properties p = new Properties();
        p.setProperty("user", user);
        if (pass != null)
            p.setProperty("password", pass);
        // Apply formats for the MVA driver.
        if(indriver.equalsIgnoreCase("com.ralnoro.rio.MVADriver"))
            p.setProperty("applyFormats","true");
        if (props != null) {
            // set in the connection properties...
            Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                p.setProperty(name, props.getProperty(name));
            }
        }
        Class.forName(driver);
        Connection c = DriverManager.getConnection(url, p);
        return c;
    }

    /**
     * Get a data set from the remote DB.
     */
    public static ResultSet getDataRS(Connection c, String table) throws Exception {
        Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                        ResultSet.CONCUR_READ_ONLY);
        if (c.getClass().getName().indexOf("mysql") != -1)
            s.setFetchSize(Integer.MIN_VALUE);
        ResultSet rs = s.executeQuery("select * from " + table);
        return rs;
    }

    /**
     * Get a data set from the remote DB.
     */
    public static ResultSet getWhereRS(Connection c, String table, String where) throws Exception {
        Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                        ResultSet.CONCUR_READ_ONLY);
        if (c.getClass().getName().indexOf("mysql") != -1)
            s.setFetchSize(Integer.MIN_VALUE);
        String sql = "select * from " + table;
        if (where != null)
            sql += " where (" + where + ")";
        ResultSet rs = s.executeQuery(sql);
        return rs;
    }


    /**
     * Get a data set from the remote DB.
     */
    public static ResultSet getDataRS(Connection c, String table, String column) throws Exception {
        Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                        ResultSet.CONCUR_READ_ONLY);
        if (c.getClass().getName().indexOf("mysql") != -1)
            s.setFetchSize(Integer.MIN_VALUE);
        ResultSet rs = s.executeQuery("select " + column + " from " + table);
        return rs;
    }

    /**
     * Get a data set from the remote DB.
     */
    public static ResultSet getWhereRS(Connection c, String table, String column, String where) throws Exception {
        Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                        ResultSet.CONCUR_READ_ONLY);
        if (c.getClass().getName().indexOf("mysql") != -1)
            s.setFetchSize(Integer.MIN_VALUE);
        String sql = "select " + column + " from " + table;
        if (where != null)
            sql += " where (" + where + ")";
        ResultSet rs = s.executeQuery(sql);
        return rs;
    }


    /**
     * Convert result set data into XML.
     * @param rs ResultSet that contains the observations.
     * @param nobs The number of observations to convert.
     */
    public static ByteArrayOutputStream convertDataToXML(ResultSet rs, 
                                                         int nobs, BulkEmailServerLog log) throws Exception {
        long stime = System.currentTimeMillis();
        if (DEBUG)
            System.out.println("Getting " + nobs + " Observations!");
        ResultSetMetaData rsmd = null;
        ByteArrayOutputStream out = null;
        BufferedWriter ds = null;
        OutputStreamWriter writer = null;
        try {
            rsmd = rs.getMetaData();
            if (DEBUG)
                System.out.print("<TABLE>\n");
            int cc = rsmd.getColumnCount();
            int i = 0;
            int row = 0;
            
            for(row = 1; row <=nobs; row ++) {
                if (!rs.next()) {
                    // No more rows: close the document and return without the fetch summary.
                    if (out != null) {
                        ds.write("</TABLE>");
                        ds.close();
                        out.close();
                        if (DEBUG)
                            System.out.println("</TABLE>");
                    }
                    return out;
                }
                // Only open the stream if there is at least one row of data,
                // otherwise, we'll bomb on invalid XML output.
                if (out == null) {
                    out = new ByteArrayOutputStream();
                    writer = new OutputStreamWriter(out, "UTF8");
                    ds = new BufferedWriter(writer);
                    ds.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    ds.write("<TABLE>\n");
                }
                if (DEBUG)
                    System.out.print("\t<MERGEDATA>\n");
                ds.write("\t<MERGEDATA>\n");
                for(i = 1 ; i <=cc; i ++) {

                    emitRow(rsmd.getColumnName(i), ds, rs, i, row);

                    // Go duplicate the subject id as an S column name.
                    if (rsmd.getColumnName(i).toUpperCase().indexOf("SUBJECT_ID") != -1) {
                        emitRow(rsmd.getColumnName(i).toUpperCase().replaceAll("SUBJECT_ID","S"), ds, rs, i, row);
                    }
                    // Go duplicate the response tracking cd column as an RTC column.
                    if (rsmd.getColumnName(i).equalsIgnoreCase("RESPTRACKING_CD")) {
                        emitRow("RTC", ds, rs, i, row);
                    }
                }
                if (DEBUG)
                    System.out.print("\t</MERGEDATA>\n");
                ds.write("\t</MERGEDATA>\n");
            }
            if (out != null) {
                ds.write("</TABLE>");
                ds.close();
                out.close();
            }
        } catch (Exception e) {
            throw e;
        }
        long etime = System.currentTimeMillis();        
        if ((log != null) &&
            (log.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3)) {
            Double d = new Double(((double)(etime - stime) / 1000));
            log.addNote(formatMessage("FetchSummary.txt",
                                      Integer.toString(nobs),
                                      d.toString()));
        }
        return out;
    }

    /**
     * Convert result set data into XML.
     * @param rs ResultSet that contains the observations.
     * @param nobs The number of observations to convert.
     * @param out The output stream to write XML into.
     * @param log The audit log object.
     * @return true if nothing to write, else false.
     */
    public static boolean convertDataToXML(ResultSet rs, 
                                           int nobs, 
                                           OutputStream out, BulkEmailServerLog log) throws Exception {

        long stime = System.currentTimeMillis();
        if (DEBUG)
            System.out.println("NOTE: Getting " + nobs + " rows");
        ResultSetMetaData rsmd = null;
        BufferedWriter ds = null;
        OutputStreamWriter writer = null;
            writer = new OutputStreamWriter(out, "UTF8");
            ds = new BufferedWriter(writer);
            ds.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            ds.write("<TABLE>\n");
        
        try {
            rsmd = rs.getMetaData();
            if (DEBUG)
                System.out.print("<TABLE>\n");
            int cc = rsmd.getColumnCount();
            int i = 0;
            int row = 0;
            
            for(row = 1; row <=nobs; row ++) {
                if (!rs.next()) {
                    // No more rows: close the document; true when no row was written.
                    if (out != null) {
                        ds.write("</TABLE>");
                        ds.close();
                        out.close();
                        if (DEBUG)
                            System.out.println("</TABLE>");
                    }
                    if (row == 1)
                        return true;
                    return false;
                }
                if (DEBUG)
                    System.out.print("\t<MERGEDATA>\n");
                ds.write("\t<MERGEDATA>\n");
                for(i = 1 ; i <=cc; i ++) {
                    emitRow(rsmd.getColumnName(i), ds, rs, i, row);                        

                    // Go duplicate the subject id as an S column name.
                    if (rsmd.getColumnName(i).toUpperCase().indexOf("SUBJECT_ID") != -1) {
                        emitRow(rsmd.getColumnName(i).toUpperCase().replaceAll("SUBJECT_ID","S"), ds, rs, i, row);
                    }                    
                    // Go duplicate the response tracking cd column as an RTC column.
                    if (rsmd.getColumnName(i).equalsIgnoreCase("RESPTRACKING_CD")) {
                        emitRow("RTC", ds, rs, i, row);
                    }
                }
                if (DEBUG)
                    System.out.print("\t</MERGEDATA>\n");
                ds.write("\t</MERGEDATA>\n");
            }
            if (out != null) {
                ds.write("</TABLE>");
                ds.close();
                out.close();
            }
        } catch (Exception e) {
            // On any error, close the document and pass the error to the caller.
            if (out != null) {
                ds.write("</TABLE>");
                ds.close();
                out.close();
                if (DEBUG)
                    System.out.println("</TABLE>");
            }            
            throw e;
        }
        long etime = System.currentTimeMillis();        
        if ((log != null) &&
            (log.getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL3)) {
            Double d = new Double(((double)(etime - stime) / 1000));
            log.addNote(formatMessage("FetchSummary.txt",
                                      Integer.toString(nobs),
                                      d.toString()));
        }
        return false;
    }

    private static Properties m_renderprops = null;

    /**
     * Gets the render properties, cached as a static member.
     */
    public static Properties getProperties() {
        try {
            if (m_renderprops == null) {
                RenderUtils utils = new RenderUtils();
                m_renderprops = BulkEmailUtils.getProperties(utils.getClass());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_renderprops;
    }

    /**
     * Formats a localized message given the message file name and an argument.
     * @param p The name of the message file.
     * @param arg1 A single {0} argument for the message text string.
     */
    public static String formatMessage(String p, String arg1) {
        try {
            Properties props = getProperties();
            String str = Message.format(props.getProperty(p),
                                        arg1);
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Formats a localized message given the message file name and an argument.
     * @param p The name of the message file.
     * @param arg1 A first {0} argument for the message text string.
     * @param arg2 A second {1} argument for the message text string.
     */
    public static String formatMessage(String p, String arg1, String arg2) {
        try {
            Properties props = getProperties();
            String str = Message.format(props.getProperty(p),
                                        arg1, arg2);
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Formats a localized message given the message file name and an argument.
     * @param p The name of the message file.
     * @param arg1 A first {0} argument for the message text string.
     * @param arg2 A second {1} argument for the message text string.
     * @param arg3 A third {2} argument for the message text string.
     */
    public static String formatMessage(String p, String arg1, String arg2, String arg3) {
        try {
            Properties props = getProperties();
            String str = Message.format(props.getProperty(p),
                                        arg1, arg2, arg3);
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    private static void emitRow(String tag, BufferedWriter ds, ResultSet rs, 
                                int i, int row) throws Exception {
        ds.write("\t\t<" + tag.toUpperCase() + ">");
        if (DEBUG)
            System.out.print("\t\t<" + tag.toUpperCase() + ">");
        try {
            if (rs.getObject(i) != null) {
                String value = rs.getObject(i).toString().trim();
                if (Boolean.getBoolean("enableEntityEscape")) {
                    value = value.replaceAll("&","&amp;");
                    value = value.replaceAll("<","&lt;");
                    value = value.replaceAll(">","&gt;");
                }
                if(DEBUG)
                    System.out.print(value);
                ds.write(escapeValue(value));
            } 
        }catch (Exception ee){
            if(DEBUG)
                System.out.println("ERROR: Error reading " + tag.toUpperCase() + " at row " + row);
            ee.printStackTrace();
            ds.write("");
        }

        ds.write("</" + tag.toUpperCase() + "> \n");
        if(DEBUG)
            System.out.print("</" + tag.toUpperCase() + "> \n");

        // Double URL-encode the value into the _URL element.
        ds.write("\t\t<" + tag.toUpperCase() + "_URL>");
        if (DEBUG)
            System.out.print("\t\t<" + tag.toUpperCase() + "_URL>");
        try {
            if (rs.getObject(i) != null) {
                String value = rs.getObject(i).toString().trim();
                
                if (Boolean.getBoolean("enableEntityEscape")) {
                    value = value.replaceAll("&","&amp;");
                    value = value.replaceAll("<","&lt;");
                    value = value.replaceAll(">","&gt;");                    
                }
                
                try {
                    value = URLEncoder.encode(URLEncoder.encode(value, "UTF-8"), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (DEBUG)
                    System.out.print(value);
                ds.write(escapeValue(value));
            } 
        }catch (Exception ee){
            if(DEBUG)
                System.out.println("ERROR: Error reading " + tag.toUpperCase() + " at row " + row);
            ee.printStackTrace();
            ds.write("");
        }
        ds.write("</" + tag.toUpperCase() + "_URL> \n");
        if(DEBUG)
            System.out.print("</" + tag.toUpperCase() + "_URL> \n");
    }

    // Wrap output in a CDATA section.
    private static String escapeValue(String value) {
        return "<![CDATA["+value.replace("]]>", "]]]]><![CDATA[>")+"]]>";
    }
}
