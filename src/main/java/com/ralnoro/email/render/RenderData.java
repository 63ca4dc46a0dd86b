package com.ralnoro.email.render;

import com.ralnoro.email.rmi.BulkEmailServerLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class used to pull down pages of data from the database.
 * A page is a number of rows.
 */
public class RenderData {

    private Connection m_connection;

    private ResultSet m_rs;

    /**
     * Retrieves data for an SQL where statement.
     * @param driver The JDBC driver name.
     * @param uri The URI string to the database.
     * @param user The user id for the connection.
     * @param pass The encoded password for the connection.
     * @param props The JDBC driver properties for the connection.
     * @param table The table to retrieve rows from.
     * @param addrcolumn The column to select.
     * @param whereClause The WHERE clause string without the WHERE keyword.
     */
    public RenderData(String driver, String uri,
                      String user, String pass, Properties props, 
                      String table, String addrcolumn, 
                      String whereClause) throws Exception {
        m_connection = RenderUtils.getDataConnection(driver, uri, user, pass,
                                                     props);
        try {
            m_rs = RenderUtils.getWhereRS(m_connection, table, addrcolumn,
                                          whereClause);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * Retrieves data for an SQL where statement.
     * @param driver The JDBC driver name.
     * @param uri The URI string to the database.
     * @param user The user id for the connection.
     * @param pass The encoded password for the connection.
     * @param props The JDBC driver properties for the connection.
     * @param table The table to retrieve rows from.
     * @param whereClause The WHERE clause string without the WHERE keyword.
     */
    public RenderData(String driver, String uri,
                      String user, String pass, Properties props,
                      String table, String whereClause) throws Exception {
        m_connection = RenderUtils.getDataConnection(driver, uri, user, pass,
                                                     props);
        try {
            m_rs = RenderUtils.getWhereRS(m_connection, table, whereClause);
        } catch (Exception e) {
            close();
            throw e;
        }
    }


    /**
     * Get nobs into XML.
     */
    public ByteArrayOutputStream getObservations(int nobs, BulkEmailServerLog log) throws
        Exception {
        ByteArrayOutputStream out = null;
        try {
            out = RenderUtils.convertDataToXML(m_rs, nobs, log);
        } catch (Exception e) {
            throw e;
        }
        return out;
    }

    /**
     * Get nobs into XML.
     */
    public boolean getObservations(int nobs, OutputStream outStream, BulkEmailServerLog log) throws
        Exception {
        boolean done = true;
        try {
            done = RenderUtils.convertDataToXML(m_rs, nobs, outStream, log);
        } catch (Exception e) {
            throw e;
        }
        return done;
    }

    public void close() {
        try {
            if (m_rs != null)
                m_rs.close();
            if (m_connection != null)
                m_connection.close();
        } catch (SQLException sqle) {}
    }

}
