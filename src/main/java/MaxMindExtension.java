/*
 * Runs a background thread that adds geographic data, looked up per remote IP address through the
 * com.maxmind.geoip library, to the response tables of dynamic broadcasts and RSS feeds. The
 * constructor finds the data file, opens a lookup service on it, and caches the reflected lookup
 * method and Location fields that getLocation reads. Each pass of run connects to the bulk email
 * server, lists recent broadcasts and all feeds, and hands each one to augmentBroadcast or
 * augmentFeed. Those call verifyTable to add any missing MM_ columns, read the distinct addresses
 * whose location is still empty, and write one UPDATE per address. After a pass, closeService
 * closes and reopens the lookup service, and the thread waits before the next pass.
 */
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs as its own thread; initServerExtension creates one instance and starts it.
 */
public class MaxMindExtension extends Thread
{
   /**
    * Gates every "NOTE:" progress line except the start, wait and added-column messages, which
    * always print.
    */
   private static boolean m_debug          = true;
   /**
    * Holds the instance created by initServerExtension; it stays null if construction threw.
    */
   public  static MaxMindExtension m_extension = null;

   /**
    * The LookupService instance, reached only through reflection; closeService replaces it after
    * each pass.
    */
   private      Object   m_ip_service       = null;
   /**
    * Absolute or relative path of the data file, kept so closeService can reopen the same file.
    */
   private      String   m_datfile          = null;

   /**
    * LookupService.getLocation(String), invoked by getLocation for each address.
    */
   private      Method   m_lookup_method    = null;
   /**
    * Public Location fields read by getLocation; each is resolved once here rather than on every
    * lookup.
    */
   private      Field    m_lat_field        = null;
   private      Field    m_long_field       = null;
   private      Field    m_dma_field        = null;
   private      Field    m_country_field    = null;
   private      Field    m_zip_field        = null;
   private      Field    m_area_field       = null;
   private      Field    m_city_field       = null;


   /**
    * Throws if the data file can't be opened or the library classes aren't on the system class
    * path, so initServerExtension never starts a thread without a working lookup service.
    */
   public MaxMindExtension() throws Exception
   {
      // An explicit MaxMindDatFile system property skips the search below entirely.
      m_datfile = System.getProperty("MaxMindDatFile",null);
      if(m_datfile==null)
      {
         File appHome = BulkEmailUtils.getAppHome();
         String tp = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"config","GeoCity.dat");
         if(m_debug)System.out.println("NOTE: Checking for \"" + tp + "\"");
         File tf = new File(tp);
         if(!tf.exists())
         {
            tp = BulkEmailUtils.joinPath(appHome.getAbsolutePath(),"config","GeoLiteCity.dat");
            if(m_debug)System.out.println("NOTE: Checking for \"" + tp + "\"");
            tf = new File(tp);
            if(!tf.exists())
            {
               // Used when neither file exists under the config directory; it is not checked here,
               // but the open test below fails if it is missing too.
               tp = "c:\\geocity\\GeoLiteCity.dat";
            }
         }

         m_datfile = tp;
      }
      // Opening and at once closing the file makes a missing or unreadable file throw before any
      // reflection work is done.
      File f = new File(m_datfile);
      FileInputStream is = new FileInputStream(f);
      is.close();

      // The library is reached only by reflection, so this class compiles without it; if it is
      // absent, loadClass throws ClassNotFoundException.
      ClassLoader loader = ClassLoader.getSystemClassLoader();

      Class serviceClass = loader.loadClass ("com.maxmind.geoip.LookupService");
      if(serviceClass==null)throw new Exception ("Unable to find com.maxmind.geoip.LookupService");

      Constructor init;

      Class partypes[] = new Class[1];
      Object plist[] = new Object[1];
      partypes[0] = String.class;
      plist[0] = f.getAbsolutePath();
      init = serviceClass.getConstructor(partypes);
      if(init==null)throw new Exception ("Constructor not found for com.maxmind.geoip.LookupServer");

      // Builds the service with the data file's absolute path, the same argument closeService uses
      // when it reopens.
      m_ip_service = init.newInstance(plist);

      // Reuses the single String parameter type array, matching getLocation(String).
      m_lookup_method = serviceClass.getMethod("getLocation",partypes);

      // Every Location field must exist as a public field, or getField throws and construction
      // fails.
      Class locationClass = loader.loadClass("com.maxmind.geoip.Location");
      m_lat_field       = locationClass.getField("latitude");
      m_long_field      = locationClass.getField("longitude");
      m_country_field   = locationClass.getField("countryCode");
      m_zip_field       = locationClass.getField("postalCode");
      m_area_field      = locationClass.getField("area_code");
      m_dma_field       = locationClass.getField("dma_code");
      m_city_field      = locationClass.getField("city");
   }


   /**
    * Loops forever: each pass augments tables, then waits. A failed pass is printed and the loop
    * goes on. Only an error outside the inner try, such as an interrupted wait or a non-numeric
    * MaxMindInterval, ends the thread.
    */
   public void run()
   {
      Object waitObject = new Object();
      try
      {
         System.out.println("NOTE: MaxMind extension now running.");

         // When a server log exists, the first pass is delayed by 20 seconds.
         if(SupervisorThread.getServerLog()!=null)
         {
            synchronized(waitObject)
            {
               waitObject.wait(20000);
            }
         }

         // Each pass opens its own server interface and closes it at the end, so no connection is
         // held during the wait.
         while(true)
         {
            BulkEmailServer iface = null;
            try
            {
               // Server properties take priority; system properties are used only when the server
               // has none loaded.
               Properties p = ServerCore.m_server_properties;
               if(p==null)p=System.getProperties();

               String server     = p.getProperty("MaxMindServer"  ,"localhost:9221");
               String user       = p.getProperty("MaxMindUser"    ,"admin");
               String pass       = p.getProperty("MaxMindPassword","admin1");
               // MaxMindPeriod is in days, and a non-numeric value fails only this pass.
               long   period     = Long.parseLong(p.getProperty("MaxMindPeriod","30"));
           
               long cutoff = System.currentTimeMillis();
               // Converts days to milliseconds: the default 30 gives 30 × 86,400,000 =
               // 2,592,000,000 ms, so the cutoff is now minus 30 days.
               period = period * (1000L * 60L * 60L * 24L);
               cutoff = cutoff - period;

               // Prefers the in-process server connection and falls back to a client connection
               // using the MaxMindServer, MaxMindUser and MaxMindPassword settings.
               iface = ServerCore.getInternalConnection();
               if(iface==null)
               {
                  iface = BulkEmailClientConnectionFactory.getServerConnection(server, user, pass, false);
               }

               // Only broadcasts newer than the cutoff are returned; of those, only dynamic
               // broadcasts are augmented.
               Vector v = iface.getEmailBroadcasts(cutoff);

               long tstime = System.currentTimeMillis();
               for(int i=0;i<v.size();i++)
               {
                  BulkEmailBroadcast b = (BulkEmailBroadcast)v.get(i);
                  if(b instanceof BulkEmailDynamicBroadcast)
                  {
                     long stime = System.currentTimeMillis();
                     if(m_debug)System.out.println("NOTE: Augmenting response table for '" + b.getName() + "' (" + b.getMoniker() + ")");
                     augmentBroadcast(iface,b);
                     long etime = System.currentTimeMillis();
                     if(m_debug)System.out.println("NOTE: Augmentation took " + (etime-stime) + " milliseconds.");
                  }
               }

               // Feeds are not filtered by the cutoff; every defined feed is processed on each
               // pass.
               v = iface.getRssFeedDefinitions();
               for(int i=0;i<v.size();i++)
               {
                  RssFeedDefinition feed = (RssFeedDefinition)v.get(i);
                  long stime = System.currentTimeMillis();
                  if(m_debug)System.out.println("NOTE: Augmenting response table for '" + feed.getTitle() + "' (" + feed.getMoniker() + ")");
                  augmentFeed(iface,feed);
                  long etime = System.currentTimeMillis();
                  if(m_debug)System.out.println("NOTE: Augmentation took " + (etime-stime) + " milliseconds.");
               }
               long tetime = System.currentTimeMillis();
               if(m_debug)System.out.println("NOTE: Complete geographic augmentation took " + ((tetime-tstime)/1000) + " seconds.");

               iface.close();
               iface = null;
               // Reopens the lookup service so the next pass starts on a freshly opened file; this
               // runs only when the pass succeeded.
               closeService();
            }
            catch(Exception e)
            {
               e.printStackTrace();
               // Closing is attempted quietly here so a second failure does not hide the first
               // stack trace.
               if(iface!=null)try{iface.close();}catch(Exception e2){}
            }

            synchronized(waitObject)
            {
               long minutes = 15;
               // Read from system properties only, unlike the settings above; the default 15
               // minutes gives 15 × 60 × 1000 = 900,000 ms.
               String v = System.getProperty("MaxMindInterval","15");
               minutes = Long.parseLong(v);

               long millis = minutes * 60L * 1000L;

               System.out.println("NOTE: MaxMind extension is waiting " + minutes + " minutes.");
               waitObject.wait(millis);
            }
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return;
      }
   }


   /**
    * Entry point for installing the extension in a server. The core argument is not used, so main
    * passes null. Construction failures are printed and no thread is started.
    */
   public static void initServerExtension(ServerCore core)
   {
      try
      {
         System.out.println("NOTE: MaxMind extension being installed.");
         m_extension = new MaxMindExtension();
         m_extension.start();
      }
      catch(Exception e)
      {
         System.out.println("ERROR MaxMind extension failed to install.\n");
         e.printStackTrace();
      }
   }


   /**
    * Returns a MaxMindLocation for one address. Each field is copied in its own try, so a missing
    * or null value leaves that property at the object's default instead of failing the lookup.
    * When the service finds no match and returns null, every read throws and is swallowed, and an
    * all-default location comes back. Exceptions from the reflective invoke itself do propagate.
    */
   public MaxMindLocation getLocation(String ipAddress) throws Exception
   {
      Object parms[] = new Object[1];
      parms[0] = ipAddress;

      Object loc = m_lookup_method.invoke(m_ip_service,parms);

      MaxMindLocation mmloc = new MaxMindLocation();

      try{mmloc.setLatitude    (m_lat_field.getFloat     (loc));}catch(Exception e){}
      try{mmloc.setLongitude   (m_long_field.getFloat    (loc));}catch(Exception e){}
      // String fields go through toString, so a null value throws inside the try and is skipped.
      try{mmloc.setZipCode     (m_zip_field.get          (loc).toString());}catch(Exception e){}
      try{mmloc.setAreaCode    (m_area_field.get         (loc).toString());}catch(Exception e){}
      try{mmloc.setDmaCode     (m_dma_field.get          (loc).toString());}catch(Exception e){}

      try{mmloc.setCountry     (m_country_field.get      (loc).toString());}catch(Exception e){}
      try{mmloc.setCity        (m_city_field.get         (loc).toString());}catch(Exception e){}

      return(mmloc);
   }


   /**
    * Stand-alone start, useful for running the extension outside a server.
    */
   public static void main(String args[])
   {
      try
      {
             initServerExtension(null);
      }
      catch(Exception e)
      {
             e.printStackTrace();
      }
   }


   /**
    * Despite the name, this closes the current lookup service and then opens a new one on
    * m_datfile, so m_ip_service is non-null again afterwards. If reopening throws, m_ip_service
    * stays null and later lookups fail until a reopen succeeds.
    */
   private void closeService() throws Exception
   {
      ClassLoader loader = ClassLoader.getSystemClassLoader();

      Class serviceClass = loader.loadClass("com.maxmind.geoip.LookupService");

      if(m_ip_service!=null)
      {
         // A null argument list selects the no-argument close method.
         Method meth = serviceClass.getMethod("close",null);
         meth.invoke(m_ip_service,null);
         m_ip_service = null;
      }

      Constructor init;
      Class partypes[] = new Class[1];
      Object plist[] = new Object[1];
      partypes[0] = String.class;
      File f = new File(m_datfile);
      plist[0] = f.getAbsolutePath();
      init = serviceClass.getConstructor(partypes);
      if(init==null)throw new Exception ("Constructor not found for com.maxmind.geoip.LookupServer");

      m_ip_service = init.newInstance(plist);
   }



   /**
    * Processes each distinct response table used by the broadcast's history. For every one, it
    * opens a connection, ensures the MM_ columns exist, gathers unresolved addresses, and writes
    * their locations. A failure on one table is printed and the loop moves to the next.
    */
   private void augmentBroadcast(BulkEmailServer server, BulkEmailBroadcast broadcast)
   {
      Connection read_con  = null;
      Connection write_con = null;

      try
      {
              // compressHistory drops records without a provider or table and keeps one record per
              // table and URI, so each table is scanned once.
              Vector v = server.getHistoryRecords(broadcast.getMoniker());
              v = compressHistory(v);

              for(int i=0;i<v.size();i++)
              {
                 // Closes any connections left from the previous record before this one opens its
                 // own.
                 if(read_con!=null)read_con.close();
                 if(write_con!=null)write_con.close();

                 HistoryRecord hr = (HistoryRecord)v.get(i);
                 try
                 {
                    BulkEmailDataProvider p = hr.getResponseDataProvider();

                    read_con = getDataConnection(  p.getDriver()
                                                 , p.getURI()
                                                 , p.getUserID()
                                                 , p.getPassword() );


                    // Must run before the SELECT, which names MM_LONG and MM_LAT and would fail on
                    // a table without them.
                    verifyTable(read_con,hr.getResponseTable());

                    // First tries rows whose coordinates are empty strings, as written by the ADD
                    // column step or earlier runs; if none are found, it falls back to rows where
                    // MM_LONG is NULL.
                    String sql = "SELECT DISTINCT REMOTEIPADDRESS,MM_LONG,MM_LAT FROM " + hr.getResponseTable() + " WHERE(MM_LONG='' AND MM_LAT='' AND BROADCAST=?)";
                    PreparedStatement s = prepareRead(read_con, sql, broadcast.getMoniker());
                    ResultSet rs = s.executeQuery();
                    if(!rs.next())
                    {
                       s.close();
                       sql = "SELECT DISTINCT REMOTEIPADDRESS,MM_LONG,MM_LAT FROM " + hr.getResponseTable() + " WHERE(ISNULL(MM_LONG) AND BROADCAST=?)";
                       s = prepareRead(read_con, sql, broadcast.getMoniker());
                    }
                    // Executes again whichever statement was chosen, so the row consumed by the
                    // probe above is read again here.
                    rs = s.executeQuery();

                    Vector ipList = new Vector();
                    while(rs.next())
                          ipList.add(rs.getString(1).trim());

                    // The read connection is closed before the write connection opens, so only one
                    // is open per table at a time.
                    s.close();
                    read_con.close();


                    if(m_debug)System.out.println("NOTE: Found " + ipList.size() + " IP addresses to resolve.");

                    write_con = getDataConnection(  p.getDriver()
                                                  , p.getURI()
                                                  , p.getUserID()
                                                  , p.getPassword() );

                    for(int j=0;j<ipList.size();j++)
                    {
                       try
                       {
                          String ipaddr = ipList.get(j).toString();

                          // A lookup with no match still yields a location with default values,
                          // which is then written like any other.
                          MaxMindLocation mmloc = getLocation(ipaddr);

                          sql = "UPDATE " + hr.getResponseTable() + " SET ";
                          sql = sql + "MM_LAT=? ," ;
                          sql = sql + "MM_LONG=? ," ;

                          sql = sql + "MM_ZIP=? ," ;
                          sql = sql + "MM_DMA=? ," ;
                          sql = sql + "MM_AREA=? ," ;
                          sql = sql + "MM_CITY=? ," ;
                          sql = sql + "MM_COUNTRY=? WHERE " ;
                          // The WHERE clause matches on address alone, so every row in the table
                          // with that address is updated, whatever its BROADCAST value.
                          sql = sql + "(REMOTEIPADDRESS=?)";

                          PreparedStatement ps = write_con.prepareStatement(sql);
                          try
                          {
                          // All values are stored as strings to match the varchar(255) columns
                          // that verifyTable adds.
                          ps.setString(1, String.valueOf(mmloc.getLatitude()));
                          ps.setString(2, String.valueOf(mmloc.getLongitude()));
                          ps.setString(3, String.valueOf(mmloc.getZipCode()));
                          ps.setString(4, String.valueOf(mmloc.getDmaCode()));
                          ps.setString(5, String.valueOf(mmloc.getAreaCode()));
                          ps.setString(6, mmloc.getCity().toString());
                          ps.setString(7, String.valueOf(mmloc.getCountry()));
                          ps.setString(8, ipaddr);
                          ps.execute();
                          }
                          finally
                          {
                             ps.close();
                          }

                          // Fires when j is a nonzero multiple of 100: j = 100, 200, and so on.
                          if(j!=0 && (j%100)==0)
                          {
                             if(m_debug)System.out.println("NOTE: Completed 100 IP updates.");
                          }
                       }
                       catch(Exception e2)
                       {
                          // A failure for one address, whether lookup, null city or SQL, is
                          // printed with the statement text and skipped.
                          if(m_debug)System.out.println("NOTE: Offending SQL statements - \n\n" + sql + "\n\n");
                          e2.printStackTrace();
                       }
                    }
                    ipList.clear();
                    write_con.close();
                 }
                 catch(Exception e)
                 {
                    e.printStackTrace();
                 }
                 // Runs after both success and a caught failure, so connections from this record
                 // are not left open.
                 if(read_con!=null)read_con.close();
                 if(write_con!=null)write_con.close();
              }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }


   /**
    * Same flow as augmentBroadcast for a single table, with two differences: the connection comes
    * from the server's response provider rather than history records, and rows are matched on the
    * RSS column instead of BROADCAST.
    */
   private void augmentFeed(BulkEmailServer server, RssFeedDefinition feed)
   {
      Connection read_con  = null;
      Connection write_con = null;

      try
      {
                 BulkEmailDataProvider p = server.getResponseProvider();

                 read_con = getDataConnection(  p.getDriver()
                                              , p.getURI()
                                              , p.getUserID()
                                              , p.getPassword() );


                 // Adds any missing MM_ columns before the SELECT that names them.
                 verifyTable(read_con,feed.getResponseTable());

                 String sql = "SELECT DISTINCT REMOTEIPADDRESS,MM_LONG,MM_LAT FROM " + feed.getResponseTable() + " WHERE(MM_LONG='' AND MM_LAT='' AND RSS=?)";
                 PreparedStatement s = prepareRead(read_con, sql, feed.getMoniker());
                 ResultSet rs = s.executeQuery();
                 // If no empty-string rows match, this falls back to NULL MM_LONG; the later
                 // executeQuery reruns whichever statement was kept.
                 if(!rs.next())
                 {
                    s.close();
                    sql = "SELECT DISTINCT REMOTEIPADDRESS,MM_LONG,MM_LAT FROM " + feed.getResponseTable() + " WHERE(ISNULL(MM_LONG) AND RSS=?)";
                    s = prepareRead(read_con, sql, feed.getMoniker());
                 }
                 rs = s.executeQuery();

                 Vector ipList = new Vector();
                 while(rs.next())
                       ipList.add(rs.getString(1).trim());

                 s.close();
                 // Addresses are buffered in ipList so the read connection can close before writes
                 // begin.
                 read_con.close();


                 if(m_debug)System.out.println("NOTE: Found " + ipList.size() + " IP addresses to resolve.");

                 write_con = getDataConnection(  p.getDriver()
                                               , p.getURI()
                                               , p.getUserID()
                                               , p.getPassword() );

                 for(int j=0;j<ipList.size();j++)
                 {
                    try
                    {
                       String ipaddr = ipList.get(j).toString();

                       MaxMindLocation mmloc = getLocation(ipaddr);

                       sql = "UPDATE " + feed.getResponseTable() + " SET ";
                       sql = sql + "MM_LAT=? ," ;
                       sql = sql + "MM_LONG=? ," ;

                       sql = sql + "MM_ZIP=? ," ;
                       sql = sql + "MM_DMA=? ," ;
                       sql = sql + "MM_AREA=? ," ;
                       sql = sql + "MM_CITY=? ," ;
                       sql = sql + "MM_COUNTRY=? WHERE " ;
                       // As with broadcasts, this updates every row holding the address, not only
                       // rows for this feed.
                       sql = sql + "(REMOTEIPADDRESS=?)";

                       PreparedStatement ps = write_con.prepareStatement(sql);
                       try
                       {
                       ps.setString(1, String.valueOf(mmloc.getLatitude()));
                       ps.setString(2, String.valueOf(mmloc.getLongitude()));
                       ps.setString(3, String.valueOf(mmloc.getZipCode()));
                       ps.setString(4, String.valueOf(mmloc.getDmaCode()));
                       ps.setString(5, String.valueOf(mmloc.getAreaCode()));
                       ps.setString(6, mmloc.getCity().toString());
                       ps.setString(7, String.valueOf(mmloc.getCountry()));
                       ps.setString(8, ipaddr);
                       ps.execute();
                       }
                       finally
                       {
                          ps.close();
                       }

                       // Progress note at each nonzero multiple of 100 addresses.
                       if(j!=0 && (j%100)==0)
                       {
                          if(m_debug)System.out.println("NOTE: Completed 100 IP updates.");
                       }
                    }
                    catch(Exception e2)
                    {
                       if(m_debug)System.out.println("NOTE: Offending SQL statements - \n\n" + sql + "\n\n");
                       e2.printStackTrace();
                    }
                 }
                 ipList.clear();
                 write_con.close();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         // Closing again here is harmless after the normal closes, and it covers the paths where
         // an exception skipped them.
         try{if(read_con!=null)read_con.close();}catch(Exception e){}
         try{if(write_con!=null)write_con.close();}catch(Exception e){}
      }
   }


   /**
    * Adds any of the seven MM_ columns the table lacks, as varchar(255). It is synchronized on the
    * extension, so two calls can't inspect and alter tables at the same time.
    */
   public synchronized void verifyTable(Connection c, String table) throws Exception
   {
          Statement s = null;
          Vector columns = new Vector();
          ResultSet rs = null;

          s  = c.createStatement();

          // Empty query, only used to read the table's column names
          rs = s.executeQuery( "select * from " + table + " where (1=2)");
          
          // Column names come from metadata, so this works for any table shape the driver can
          // describe.
          ResultSetMetaData rsmd = rs.getMetaData();

          int cc = rsmd.getColumnCount();
          for(int i=1;i<=cc;i++)
          {
              columns.add(rsmd.getColumnName(i));
          }

          // Columns this class reads or writes; the SELECT and UPDATE statements elsewhere depend
          // on all of them existing.
          Vector mm_list = new Vector();
          mm_list.add("MM_LONG");
          mm_list.add("MM_LAT");
          mm_list.add("MM_ZIP");
          mm_list.add("MM_COUNTRY");
          mm_list.add("MM_DMA");
          mm_list.add("MM_AREA");
          mm_list.add("MM_CITY");

          for(int i=0;i<mm_list.size();i++)
          {
              String name = mm_list.get(i).toString();
              // Matching ignores case, since drivers may report column names in upper or lower
              // case.
              if(!columnExists(name,columns))
              {
                 System.out.println("NOTE: Adding missing column " + name + " to '" + table +"'");
                 s.execute( "ALTER TABLE " + table + " ADD  " + name + " varchar(255)");
              }
          }

          s.close();
          notifyAll();
   }
   

   /**
    * Prepares a forward-only, read-only query and binds the moniker to its first and only
    * parameter.
    */
   private PreparedStatement prepareRead(Connection c, String sql, String moniker) throws Exception
   {
       PreparedStatement s = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
       // Detects a MySQL connection by its class name. With that driver, a fetch size of
       // Integer.MIN_VALUE streams rows one by one instead of loading the whole result into
       // memory.
       if(c.getClass().getName().indexOf("mysql")!=-1)
       {
          s.setFetchSize(Integer.MIN_VALUE);
       }
       s.setString(1, moniker);
       return(s);
   }

   /**
    * Linear, case-insensitive search of the column list from verifyTable.
    */
   private boolean columnExists(String column, Vector v) throws Exception
   {
       int cc = v.size();
       for(int i=0;i<cc;i++)
       {
           if(v.get(i).toString().equalsIgnoreCase(column))return true;
       }
       return false;
   }

   /**
    * Loads the driver class by name, then connects with user and password set only when they are
    * non-null, so a null credential is left out rather than sent as a value.
    */
   public static Connection getDataConnection( String indriver
                                             , String  uri
                                             , String user
                                             , String password ) throws Exception
   {
        String      driver    = indriver;
        String      url       = uri;
        Properties  p         = new Properties();

        if(user != null)p.setProperty("user"       , user);
        if(password != null)p.setProperty("password"   , password);

        // Loading the class lets a pre-JDBC-4 driver register itself with DriverManager before the
        // connect call.
        Class.forName(driver);

        Connection c1 = DriverManager.getConnection(url, p);

        return(c1);
   }


   /**
    * Keeps the first history record for each response table and provider URI pair, both compared
    * without case. For example, records (Resp, uriA), (RESP, uriA), (Resp, uriB) reduce to two.
    * Records lacking a provider or table are dropped.
    */
   private Vector compressHistory(Vector in)
   {
          Vector out = new Vector();
          try
          {
                 for(int i=0;i<in.size();i++)
                 {
                     HistoryRecord hr = (HistoryRecord)in.get(i);
                     // These checks keep the comparison below from calling methods on null.
                     if(hr.getResponseDataProvider()==null)continue;
                     if(hr.getResponseTable()==null)continue;

                     boolean found = false;

                     for(int j=0;j<out.size();j++)
                     {
                         HistoryRecord hr2 = (HistoryRecord)out.get(j);
                         // The scan continues after a match; it only sets the flag, so the outcome
                         // is the same.
                         if(hr.getResponseTable().equalsIgnoreCase(hr2.getResponseTable()) && hr.getResponseDataProvider().getURI().equalsIgnoreCase(hr2.getResponseDataProvider().getURI()))found=true;
                     }

                     if(found==false)
                     {
                        out.add(hr);
                     }
                 }
          }
          catch(Exception e){e.printStackTrace();}
          // If an exception stops the scan, the records gathered up to that point are still
          // returned.
          return(out);
   }
   
  
}
