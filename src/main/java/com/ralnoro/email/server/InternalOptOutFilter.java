package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BroadcastCacheListener;
import com.ralnoro.email.rmi.BroadcastCacheManager;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The InternalOptOutFilter keeps per-broadcast, in-memory copies of opt-out data tables. Addresses read from the
 * tables are forced to uppercase and trimmed to remove leading and trailing spaces. Each table is read once per
 * broadcast job and then looked up from memory.
 */

public class InternalOptOutFilter
{

    private static boolean m_debug = false;

    private static Hashtable broadcastJobCache = new Hashtable();
    private static BroadcastCacheListener cacheListener = null;
    private static boolean locked = false;

    private static void initCacheListener()
    {
        m_debug = System.getProperties().getProperty("javaext.debug", "false").equalsIgnoreCase("true");

        if (cacheListener == null)
        {
            cacheListener = new OptOutCacheListener();
            BroadcastCacheManager.addCacheListener(cacheListener);
        }
    }

    public static boolean containsAddress(String jid, String address, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause)
    {
        try
        {
            if (Boolean.getBoolean("DisableOptOutFilter"))
            {
                return false;
            }
            if (!Boolean.getBoolean("ApplyTransactionOptOuts") && jid.indexOf("transaction") != -1)
            {
                return false;
            }
            initCacheListener();
            Hashtable htable = lookupTableEntry(jid, addrVariable, table, driver, uri, userid, password, whereClause);
            if (htable == null)
            {
                return false;
            }
            if (address == null)
            {
                return false;
            }
            return htable.get(address.toUpperCase()) != null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * *
     * This method adds an address to the internally maintained distinct list.
     * No need to re-scan the database
     * 
     * @param jid
     * @param addrVariable
     * @param table
     * @param whereClause
     * @param email
     * @throws Exception
     */
    public static void addOptOutEntry(String jid, String addrVariable, String table, String whereClause, String email) throws Exception
    {

        Hashtable jidTable = (Hashtable) broadcastJobCache.get(jid);

        if (jidTable == null)
            return;

        String subkey = table + "_" + addrVariable + "_" + whereClause;
        if (m_debug)
        {
            System.out.println("ADD: SUBKEY is " + subkey);
        }
        Hashtable htable = (Hashtable) jidTable.get(subkey);

        if (htable == null)
        {
            htable = new Hashtable();
            jidTable.put(subkey, htable);
        }

        if (htable != null)
        {
            htable.put(email.toUpperCase(), "");
        }

    }

    /**
     * This method allows the user to remove an entry from the Local Table
     * No need to re-scan the database
     * 
     * @param jid
     * @param addrVariable
     * @param table
     * @param whereClause
     * @param email
     * @throws Exception
     */
    public static void removeOptOutEntry(String jid, String addrVariable, String table, String whereClause, String email) throws Exception
    {
        Hashtable jidTable = (Hashtable) broadcastJobCache.get(jid);
        if (jidTable != null)
        {
            String subkey = table + "_" + addrVariable + "_" + whereClause;
            Hashtable htable = (Hashtable) jidTable.get(subkey);
            if (htable != null)
            {
                htable.remove(email.toUpperCase());
            }
        }
    }

    private static Hashtable lookupTableEntry(String jid, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) throws Exception
    {

        Hashtable jidTable = (Hashtable) broadcastJobCache.get(jid);

        if (jidTable == null)
        {
            jidTable = new Hashtable();
            broadcastJobCache.put(jid, jidTable);
        }

        String subkey = table + "_" + addrVariable + "_" + whereClause;

        if (m_debug)
        {
            System.out.println("DEBUG: Key for table lookup \"" + subkey + "\"");
        }

        Hashtable htable = (Hashtable) jidTable.get(subkey);

        try
        {
            if (htable == null)
            {
                htable = readTable(jid, addrVariable, table, driver, uri, userid, password, whereClause);
            }

        }
        catch (Exception e)
        {
            if (m_debug)
            {
                e.printStackTrace();
            }
            System.out.println("ERROR: " + e.getMessage());
            System.out.println("ERROR: Opt out processing failed.");
            // suppress the error; the caller treats a missing table as no opt-outs
        }

        return htable;

    }

    /**
     * this method creates a connection object to a relational data source, using the JDBC NOT JNDI model.
     */
    public static Connection getDataConnection(String indriver, String uri, String user, String pass) throws Exception
    {
        String driver = indriver;
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", pass);
        Class.forName(driver);
        Connection c1 = DriverManager.getConnection(uri, p);
        return c1;
    }

    /**
     * This method extracts the email address embedded around the '@' character, cutting it at delimiters such as
     * brackets, parentheses and spaces.
     * 
     * @param addr
     *            The uncleaned email address string
     * @return A forced uppercase, trimmed email address, or the trimmed input if it contains no '@'
     */
    public static String fixupAddress(String addr)
    {
        try
        {
            int pos = addr.indexOf('@');
            int start = 0, end = 0;
            int ep = 0;
            boolean found = false;
            if (pos != -1)
            {

                for (ep = pos; ep >= 0; ep--)
                {
                    if (addr.charAt(ep) == '<' || addr.charAt(ep) == ' ' || addr.charAt(ep) == '(' || addr.charAt(ep) == '[' || addr.charAt(ep) == '>' || addr.charAt(ep) == ')' || addr.charAt(ep) == ']' || addr.charAt(ep) == ':' || addr.charAt(ep) == '\n')
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    start = ep + 1;
                }

                found = false;

                for (ep = pos; ep < addr.length(); ep++)
                {
                    if (addr.charAt(ep) == '>' || addr.charAt(ep) == ' ' || addr.charAt(ep) == ']' || addr.charAt(ep) == ')' || addr.charAt(ep) == '<' || addr.charAt(ep) == '(' || addr.charAt(ep) == '[' || addr.charAt(ep) == '\n')
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    end = ep;
                }
                else
                {
                    end = addr.length();
                }
                String embedded = addr.substring(start, end);
                if (embedded != null)
                {
                    embedded = embedded.toUpperCase().trim();
                }
                return embedded;
            }
        }
        catch (Exception e)
        {
            if (m_debug)
            {
                e.printStackTrace();
            }
        }
        return addr.trim();
    }
    
    /**
     * Reads the distinct addresses of a table into the cache of the given job. If another thread is already reading,
     * this waits for it and then reads the table unless it is cached by now. Rows that can not be read are skipped; a
     * failed query is not cached and its exception is thrown.
     * 
     * @param addrVariable
     *            The name of the column to be retrieved (an email address variable)
     * @param table
     *            The name of the table
     * @param driver
     *            THe JDBC driver class name
     * @param uri
     *            THe JDBC connector url
     * @param userid
     *            A user name for data access
     * @param password
     *            A password for data access
     * @return A hashtable with the contents being the table data
     * @throws Exception
     */
    private static Hashtable readTable(String jid, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) throws Exception
    {

        Hashtable htable = null;
        Exception failure = null;
        Hashtable jidTable = (Hashtable) broadcastJobCache.get(jid);
        String subkey = table + "_" + addrVariable + "_" + whereClause;

        synchronized (broadcastJobCache)
        {
            while (locked == true)
            {
                if (m_debug)
                {
                    System.out.println("DEBUG: Synchronized wait for table read.");
                }
                broadcastJobCache.wait(5000);
            }
            locked = true;
        }
        htable = (Hashtable) jidTable.get(subkey);
        if (htable == null)
        {
            htable = new Hashtable();
            Connection c = null;
            try
            {
                String sqlStatement = "SELECT DISTINCT " + addrVariable + " FROM " + table;
                if ((whereClause != null) && (whereClause.trim().length() != 0))
                {
                    sqlStatement += " WHERE  " + whereClause;
                }
                sqlStatement = URLDecoder.decode(sqlStatement, "UTF-8");
                sqlStatement = sqlStatement.replaceAll("%27", "'");
                sqlStatement = sqlStatement.replaceAll("%22", "\"");
                if (m_debug)
                {
                    System.out.println("DEBUG: Select statement '" + sqlStatement + "'");
                }
                c = getDataConnection(driver, uri, userid, password);
                Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // stream ResultSet data with MySQL drivers
                if (c.getClass().getName().indexOf("mysql") != -1)
                {
                    s.setFetchSize(java.lang.Integer.MIN_VALUE);
                }
                ResultSet rs = s.executeQuery(sqlStatement);
                while (rs.next())
                {
                    try
                    {
                        if (rs.getObject(1) != null)
                        {
                            String addr = fixupAddress(rs.getObject(1).toString());
                            if (addr.length() > 0)
                            {
                                if (m_debug)
                                {
                                    System.out.println("DEBUG: Adding '" + addr + "' to opt-out list.");
                                }
                                htable.put(addr, "");
                            }
                        }
                    }
                    catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
                rs.close();
                s.close();
            }
            catch (Exception e)
            {
                if (m_debug)
                {
                    e.printStackTrace();
                }
                failure = e;
                htable = null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        if (htable != null)
        {
            jidTable.put(subkey, htable);
        }

        synchronized (broadcastJobCache)
        {
            locked = false;
            broadcastJobCache.notifyAll();
        }

        if (failure != null)
        {
            throw failure;
        }
        return htable;

    }

    public static Hashtable getHashtable()
    {
        return broadcastJobCache;
    }

    /**
     * *
     * This method allows the user to create a memory image of the table
     * 
     * @param jid
     * @param addrVariable
     * @param table
     * @param driver
     * @param uri
     * @param userid
     * @param password
     * @param whereClause
     * @throws Exception
     */
    public static void loadTable(String jid, String addrVariable, String table, String driver, String uri, String userid, String password, String whereClause) throws Exception
    {

        try
        {

            String subkey = table + "_" + addrVariable + "_" + whereClause;

            System.out.println("NOTE: Pre-loading audit table for concurrent execution.");
            Hashtable htable = new Hashtable();
            Connection c = null;
            Hashtable jidTable = (Hashtable) broadcastJobCache.get(jid);
            if (jidTable == null)
            {
                jidTable = new Hashtable();
                broadcastJobCache.put(jid, jidTable);
            }

            try
            {
                String sqlStatement = "SELECT DISTINCT " + addrVariable + " FROM " + table;
                if ((whereClause != null) && (whereClause.trim().length() != 0))
                {
                    sqlStatement += " WHERE  " + whereClause;
                }
                sqlStatement = URLDecoder.decode(sqlStatement, "UTF-8");
                sqlStatement = sqlStatement.replaceAll("%27", "'");
                sqlStatement = sqlStatement.replaceAll("%22", "\"");
                if (m_debug)
                {
                    System.out.println("DEBUG: Select statement '" + sqlStatement + "'");
                }
                c = getDataConnection(driver, uri, userid, password);
                Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // stream ResultSet data with MySQL drivers
                if (c.getClass().getName().indexOf("mysql") != -1)
                {
                    s.setFetchSize(java.lang.Integer.MIN_VALUE);
                }
                ResultSet rs = s.executeQuery(sqlStatement);
                while (rs.next())
                {
                    try
                    {
                        if (rs.getObject(1) != null)
                        {
                            String addr = fixupAddress(rs.getObject(1).toString());
                            if (addr.length() > 0)
                            {
                                if (m_debug)
                                {
                                    System.out.println("DEBUG: Adding '" + addr + "' to opt-out list.");
                                }
                                htable.put(addr, "");
                            }
                        }
                    }
                    catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
                rs.close();
                s.close();
            }
            catch (Exception e)
            {
                if (m_debug)
                {
                    e.printStackTrace();
                }
                htable = null;
                System.out.println("ERROR: " + e.getMessage());
                System.out.println("ERROR: Opt out pre-load failed.");
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
            if (htable != null)
            {
                jidTable.put(subkey, htable);
            }
        }
        catch (Exception te)
        {
            te.printStackTrace();
        }

    }

}
