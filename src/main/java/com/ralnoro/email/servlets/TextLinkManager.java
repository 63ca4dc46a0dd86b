package com.ralnoro.email.servlets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The TextLinkManager is responsible for storing and retrieving the text based link utilities
 * when needed.
 */
public class TextLinkManager
{
   private String driver = null;
   private String uri = null;
   private String user = null;
   private String password = null;
   private String table = null;

   private boolean debug = false;

   private static TextLinkManager m_manager = null;
   private Connection m_connection = null;
   /**
    * Set while a registerLink call is running. Other callers wait on this object until it is
    * cleared and they are notified.
    */
   private boolean m_update_lock = false;

   /**
    * Maps the id as a string to its trimmed link. Only found links are stored, and entries are
    * never removed.
    */
   private Hashtable m_hash_table = new Hashtable();

   /**
    * Returns an instance of this singeton class for global use.
    */
   public static synchronized TextLinkManager getTextLinkManager(String table, String driver, String uri, String user,
            String password, boolean debug) throws Exception
   {
      // Only the first call's arguments are used. Later calls return the same instance whatever
      // table or credentials they pass.
      if (m_manager != null)
         return m_manager;
      m_manager = new TextLinkManager(table, driver, uri, user, password, debug);
      return m_manager;
   }

   /**
    * Constructor, initializes the driver/database connection information needed by the class.
    */
   public TextLinkManager(String table, String driver, String uri, String user, String password,
            boolean debug)
   {
      this.table = table;
      this.driver = driver;
      this.uri = uri;
      this.user = user;
      this.password = password;
      this.debug = debug;
   }

   public synchronized String getLink(long id) throws Exception
   {
      // Id 0 always maps to "image" without any lookup.
      if (id == 0)
         return "image";

      Statement s = null;
      ResultSet rs = null;
      String link = null;
      String key = null;

      try
      {
         key = Long.toString(id);
         link = (String) m_hash_table.get(key);
         if (link == null)
         {
            if (debug)
               System.out.println("Content not found in hashtable.");
            initConnection();

            // Start the query.
            s = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                     ResultSet.CONCUR_READ_ONLY);

            // Mysql support. Need to set the fetch size to an lowwer number.
            if (m_connection.getClass().getName().indexOf("mysql") != -1)
               s.setFetchSize(Integer.MIN_VALUE);

            // The id is compared as a quoted string because the ID column is created as varchar.
            String sql = "select link from " + table + " where id='" + id + "'";
            if (debug)
               System.out.println(sql);
            rs = s.executeQuery(sql);
            if (rs != null && rs.next())
            {
               link = rs.getString(1).trim();
            }

            // Misses are not cached, so an unknown id queries the database on every call.
            if (link != null)
               m_hash_table.put(key, link.trim());

            // Close the connection to make sure that we are not locking resources.
            rs.close();
            s.close();
         }
         else
         {
            if (debug)
               System.out.println("Content found in hashtable.");
         }
      }
      catch (Exception ex)
      {
         // The connection is dropped so the next call reconnects, and the error is rethrown.
         if (debug)
            ex.printStackTrace();
         // Close the open items.
         try
         {
            if (rs != null)
               rs.close();
            if (s != null)
               s.close();
         }
         catch (Exception ignore)
         {
         }
         try
         {
            if (m_connection != null)
               m_connection.close();
         }
         catch (Exception ignore)
         {
         }
         m_connection = null;
         throw ex;
      }

      if (debug)
      {
         System.out.println("Results for a content lookup.");
         System.out.println("link=" + link);
         System.out.println("key=" + key);
         System.out.println("id=" + id);
      }

      return link;

   }

   /**
    * Returns the id already stored for this link, or inserts a new row and returns its id.
    */
   public synchronized long registerLink(String link) throws Exception
   {
      long id = -1;
      // The flag is rechecked after each wake-up because notifyAll wakes every waiter.
      while (m_update_lock)
      {
         wait();
      }
      m_update_lock = true;
      try
      {
         // Get the required objects.
         Statement s = null;
         ResultSet rs = null;
         initConnection();

         if (m_connection == null)
            throw new Exception(ServletUtils.getProperties().getProperty("UnableToConnect.txt"));

         // Look for an id already registered for this link.
         try
         {
            String rslink = "";
            String sql = "select id,link from " + table + " where link=?";
            if (debug)
               System.out.println(sql);
            PreparedStatement ps = m_connection.prepareStatement(sql);
            s = ps;
            ps.setString(1, link);
            rs = ps.executeQuery();
            if (rs != null && rs.next())
            {
               id = Long.parseLong(rs.getString(1).trim());
               rslink = rs.getString(2).trim();
            }
            // Close the statement.
            rs.close();
            s.close();

            // The stored link is trimmed and the argument is not. A link with surrounding spaces
            // never matches and is inserted again.
            if (!rslink.equals(link))
               id = -1;
         }
         catch (Exception ex)
         {
            // A failed lookup counts as "not registered" and leads to an insert.
            if (debug)
               ex.printStackTrace();
            if (s != null)
            {
               try
               {
                  s.close();
               }
               catch (Exception ignore)
               {
               }
            }
         }

         // Will need to register a new piece of content, a query did not result in a success.
         if (id == -1)
         {
            if (debug)
               System.out.println("**** We've got to register a new link.");
            // inserting this into the database.
            verifyTable(m_connection, table);
            if (debug)
               System.out.println("***** insuring that the table is valid.");

            // Get the row count.
            s = m_connection.createStatement();
            // The new id is the highest stored id plus one. The ids are parsed as doubles so a
            // value like "41.0" also works.
            rs = s.executeQuery("select id from " + table);
            id = 0;
            while (rs.next())
            {
               String v = rs.getString(1);
               if (v != null)
                  id = Math.max(id, (long) Double.parseDouble(v.trim()));
            }

            id++;
            // Inc the identifiier, and close.
            rs.close();
            s.close();

            if (debug)
               System.out.println("**** New id is going to be " + id);

            // upload the new row.
            String sql = "insert into " + table + " (link,id) VALUES (?,?)";
            if (debug)
               System.out.println(sql);
            PreparedStatement ps = m_connection.prepareStatement(sql);
            s = ps;
            ps.setString(1, link);
            ps.setString(2, Long.toString(id));
            ps.execute();
            s.close();
         }

      }
      catch (Exception ex)
      {
         // On any failure the shared connection is dropped so the next call reconnects. Waiters
         // are released before the message is rethrown.
         if (debug)
            ex.printStackTrace();
         // log off and go away...this table is broken.
         try
         {
            if (m_connection != null)
               m_connection.close();
         }
         catch (Exception ignore)
         {
         }
         m_connection = null;
         m_update_lock = false;
         notifyAll();
         throw new Exception(ex.getMessage());
      }
      // Releases the update lock and wakes the callers waiting in the loop above.
      m_update_lock = false;
      notifyAll();

      return id;
   }


   /**
    * Internal connection manager for the link table.
    */
   private Connection initConnection() throws Exception
   {
      // The connection is opened once and reused. The failure paths clear it.
      if (m_connection != null)
         return m_connection;
      m_connection = ServletUtils.getDataConnection(driver, uri, user, password);

      return m_connection;
   }


   /**
    * Verifies that the link table exists and has the required columns.
    */
   public synchronized void verifyTable(Connection c, String table) throws Exception
   {
      Statement s = null;
      Vector columns = new Vector();

      try
      {
         ResultSet rs = null;
         try
         {
            // This will throw exception if the table does not exist.
            s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            // Mysql support. Need to set the fetch size to an lowwer number.
            if (c.getClass().getName().indexOf("mysql") != -1)
               s.setFetchSize(Integer.MIN_VALUE);

            // The condition 1=2 returns no rows. The query only supplies the metadata that lists
            // the column names.
            rs = s.executeQuery("select * from " + table + " where(1=2)");
            // get column names in the existing table
            ResultSetMetaData rsmd = rs.getMetaData();
            int cc = rsmd.getColumnCount();
            for (int i = 1; i <= cc; i++)
            {
               columns.add(rsmd.getColumnName(i));
            }
            s.close();
         }
         catch (Exception ex)
         {
            // Any failure of the probe is taken to mean the table is missing. It is created with
            // only ID, which is put in columns, so only LINK is added below.
            if (debug)
               System.out.println(table + " doesn't exist, creating.");

            try
            {
               if (s != null)
                  s.close();
            }
            catch (Exception ignore)
            {
            }
            s = c.createStatement();
            // build a SQL statement create this table.
            StringBuffer createString = new StringBuffer("CREATE TABLE " + table);
            createString.append("(ID varchar(128))");
            if (debug)
               System.out.println(createString);
            s.execute(createString.toString());
            s.close();
            columns.add("ID");

            notifyAll();
         }

         // add any missing columns
         if (!columnExists("link", columns))
         {
            // If varchar(1024) is rejected, LINK is added as a blob instead.
            try
            {
               s = c.createStatement();
               if (debug)
                  System.out.println("Adding missing column: LINK");
               s.execute("ALTER TABLE " + table + " ADD LINK varchar(1024)");
               s.close();
            }
            catch (Exception notmischoracle)
            {
               try
               {
                  if (s != null)
                     s.close();
               }
               catch (Exception ignore)
               {
               }
               s = c.createStatement();
               s.execute("ALTER TABLE " + table + " ADD LINK blob");
               s.close();
            }
         }

         if (!columnExists("id", columns))
         {
            s = c.createStatement();
            if (debug)
               System.out.println("Adding missing column: ID");
            s.execute("ALTER TABLE " + table + " ADD ID varchar(128)");
            s.close();
         }

         notifyAll();
      }
      catch (Exception ex)
      {
         if (s != null)
            s.close();
         notifyAll();
         throw ex;
      }
   }


   /**
    * returns true if the column exists.
    */
   private boolean columnExists(String column, Vector v) throws Exception
   {
      int cc = v.size();
      for (int i = 0; i < cc; i++)
      {
         // Compared case-insensitively because drivers may report column names in a different
         // case.
         if (v.get(i).toString().equalsIgnoreCase(column))
            return true;
      }
      return false;
   }

}
