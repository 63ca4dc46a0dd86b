/*
 * Answers query commands by reading rows from a bulk-email server's tracking, reply, audit,
 * RSS-feed or opt-out tables over JDBC and printing them as XML-style elements to a PrintWriter.
 * doCommand picks a branch from the "type" argument and builds a SELECT from the optional "vars",
 * "where", "stime" and "etime" arguments. It hands each ResultSet to convertRSToXML, which writes
 * one element per emitted row and returns how many it wrote. Link queries go through doLinkQuery
 * and doLinkAllQuery, which can drop repeat clicks per link using a key built from the broadcast's
 * tracked variables (generateUniqueKey, mapLink, sortLinks). Rows whose link contains any numbered
 * NegativeLink server property are flagged "-" instead of "+".
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.history.ResponseCollector;
import com.ralnoro.email.servlets.DataManager;
import com.ralnoro.email.webapps.ResponseReport;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * Every method here is static and there are no fields, so calls share no state; each call makes
 * its own DataManager, connections and date formatter.
 */
public class ebQueryCommand implements ebCommandInterface
{

    /**
     * Flags such as map, cdata, compact, errobs and details are tested with containsKey, so only
     * their presence matters, not their value. Raw, optout and replies_all query one named table;
     * rss queries a feed's table; every other type first resolves a broadcast and then prints
     * links, replies, audit rows or response-collector rows for it.
     */
    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
            throws Exception
    {
        // A version request prints one fixed line and returns before any argument parsing or
        // server access.
        if (cmdLineArguments.containsKey("version"))
        {
            out.println("%let sem_url_version=4.4;");
            return;
        } 
        // Without a type argument the request falls through to the final branch and reads the
        // broadcast's response collectors.
        String type = cmdLineArguments.getProperty("type", "response");
        String where = cmdLineArguments.getProperty("where", null);
        boolean map = cmdLineArguments.containsKey("map");
        boolean cdata = cmdLineArguments.containsKey("cdata");
        String pvars = cmdLineArguments.getProperty("vars", null);
        boolean compact = cmdLineArguments.containsKey("compact");
        int period = -1;
        // stime and etime are millisecond values parsed with Long.parseLong, so a non-numeric
        // value throws NumberFormatException out of doCommand; -1 means the bound is not used.
        long stime = Long.parseLong(cmdLineArguments.getProperty("stime", "-1"));
        long etime = Long.parseLong(cmdLineArguments.getProperty("etime", "-1"));
        DataManager dm = new DataManager(debug);

        // A bad period value only prints a stack trace and stays -1, which turns off the age
        // cutoff in convertRSToXML.
        try { period = Integer.parseInt(cmdLineArguments.getProperty("period", "-1")); }catch(Exception e) { e.printStackTrace(); }

        // Blank vars is treated as absent, so each branch falls back to "*" or its default column
        // list.
        if (pvars != null && pvars.trim().length() == 0) pvars = null;

        // response_raw shares this path with raw and optout but, like optout, reads through the
        // tracker servlet provider rather than caller-supplied JDBC settings.
        if (type.equalsIgnoreCase("response_raw") || type.equalsIgnoreCase("raw") || type.equalsIgnoreCase("optout"))
        {
            if (type.equalsIgnoreCase("optout"))
            {
                // Overwrites the table and jdbc_* entries with values from the configured opt-out
                // servlet; these entries stay in the caller's Properties after this call returns.
                BulkEmailServerConfig c = server.getConfigObject();
                BulkEmailDataProvider p = BulkEmailUtils.getOptOutProvider(c.getOptOutServletHREF());
                cmdLineArguments.put("table", BulkEmailUtils.getOptOutTable(c.getOptOutServletHREF()));
                cmdLineArguments.put("jdbc_driver", p.getDriver());
                cmdLineArguments.put("jdbc_uri", p.getURI());
                cmdLineArguments.put("jdbc_userid", p.getUserID());
                cmdLineArguments.put("jdbc_password", p.getPassword());
            } 

            String table = cmdLineArguments.getProperty("table", null);
            // Every raw-style type needs a table, whether the caller gave it or the optout step
            // filled it in.
            if (table == null) throw new Exception("Table must be specified.");

            BulkEmailServerConfig bc = server.getConfigObject();
            BulkEmailDataProvider dp = null;

            // Only raw builds its own provider from the arguments: driver and URI are required,
            // while user and password default to empty strings.
            if (type.equalsIgnoreCase("raw"))
            {
                String jdbc_driver = cmdLineArguments.getProperty("jdbc_driver", null);
                if (jdbc_driver == null) throw new Exception("JDBC Driver must be specified.");
                
                String jdbc_uri = cmdLineArguments.getProperty("jdbc_uri", null);
                if (jdbc_uri == null) throw new Exception("JDBC URI must be specified.");

                String jdbc_userid = cmdLineArguments.getProperty("jdbc_userid", "");
                String jdbc_password = cmdLineArguments.getProperty("jdbc_password", "");

                dp = new BulkEmailDataProviderImpl(jdbc_driver, jdbc_uri, jdbc_userid, jdbc_password);
            }
            else dp = BulkEmailUtils.getServletProvider(bc.getTrackerHREF());
            
            Connection c = null;

            try
            {
                c = BulkEmailUtils.getDataConnection(dp);
                String vars = "*";
                if (pvars != null) vars = pvars;
                String sql = "select "+vars+" from "+table;
                // A forward-only, read-only statement lets rows be read in one pass; for a
                // connection whose class name contains "mysql", a fetch size of Integer.MIN_VALUE
                // makes the MySQL driver stream rows one at a time instead of loading the whole
                // result.
                Statement stmt = c.createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
                if (c.getClass().toString().indexOf("mysql") != -1) stmt.setFetchSize(Integer.MIN_VALUE);

                // The caller's condition is wrapped in parentheses so an OR inside it cannot
                // escape the later AND with the time window.
                if (where != null && where.trim().length() > 0) sql += " WHERE ("+where+")";
                // The time window joins with WHERE or AND depending on whether the text already
                // holds "WHERE". With no where, stime=1000 and etime=2000, the query ends in "
                // WHERE  ( (JAVATIME >= 1000 AND JAVATIME <= 2000 ) OR JAVATIME=-1)". Rows with
                // JAVATIME -1 always pass here and are checked again on BESSTIME in
                // convertRSToXML.
                if (stime != -1 || etime != -1) {
                    String wp = " WHERE ";
                    if (sql.indexOf("WHERE") != -1) wp = " AND ";
                    if (stime != -1 && etime != -1) sql += wp+" ( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)";
                    else if (stime != -1) sql += wp+" ( JAVATIME >= "+stime+" OR JAVATIME=-1)";
                    else if (etime != -1) sql += wp+" ( JAVATIME <= "+etime+" OR JAVATIME=-1)";
                }
                // With debug set, the final SQL text is printed before any row output.
                if (debug) out.println("<SQL>"+ebTool.descape(sql)+"</SQL>");
                // The TABLE attribute names both the table and the provider URI as table@URI;
                // compact mode drops the attribute entirely.
                table = table+"@"+dp.getURI();
                table = ebTool.escape(table);
                String openTag = "<RESPONSE TABLE=\""+table+"\">";
                if (compact) openTag = "<RESPONSE>";
                ResultSet rs = stmt.executeQuery(sql);
                // A null status means raw rows carry no STATUS element, and no extra element is
                // appended.
                convertRSToXML(server, rs, out, openTag, "</RESPONSE>", null, map, cdata, stime, etime, period, null);
            } catch(Exception e) { if (c != null) c.close(); throw e; }
            if (c != null) c.close();
        } else if (type.equalsIgnoreCase("replies_all"))
             {
                Connection c = null;
                try {
                // Replies come from the bounce configuration's own JDBC settings and table, not
                // from the tracker provider.
                BulkEmailBounceConfig bc = server.getBounceConfigObject();

                BulkEmailDataProvider dp = new BulkEmailDataProviderImpl(bc.getJDBCDriver(), bc.getJDBCUri(),
                                                                                    bc.getJDBCUser(),
                                                                                    bc.getJDBCPassword());
                c = BulkEmailUtils.getDataConnection(dp);
                // verifyTable is called on the bounce table before it is queried.
                dm.verifyTable(new Properties(), c, bc.getJDBCTable());

                String vars = "*";
                if (pvars != null) vars = pvars;
                String sql = "select "+vars+" from "+bc.getJDBCTable();
                Statement stmt = c.createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
                if (c.getClass().toString().indexOf("mysql") != -1) stmt.setFetchSize(Integer.MIN_VALUE);

                if (where != null && where.trim().length() > 0) sql += " WHERE ("+where+")";
                if (stime != -1 || etime != -1) {
                    String wp = " WHERE ";
                    if (sql.indexOf("WHERE") != -1) wp = " AND ";
                    if (stime != -1 && etime != -1) sql += wp+" ( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)";
                    else if (stime != -1) sql += wp+" ( JAVATIME >= "+stime+" OR JAVATIME=-1)";
                    else if (etime != -1) sql += wp+" ( JAVATIME <= "+etime+" OR JAVATIME=-1)";
                }
                if (debug) out.println("<SQL>"+ebTool.descape(sql)+"</SQL>");

                String table = bc.getJDBCTable();
                table += "@"+dp.getURI();
                table = ebTool.escape(table);
                String openTag = "<REPLY TABLE=\""+table+"\">";
                if (compact) openTag = "<REPLY>";
                ResultSet rs = stmt.executeQuery(sql);
                // The "reply" status adds a STATUS element to each row.
                int count = convertRSToXML(server, rs, out, openTag, "</REPLY>", "reply", map, cdata, stime, etime, period, null);

                // With errobs or map and no rows, one REPLY element with empty fields is printed
                // so the output still holds a record with these fields.
                if (count == 0)
                {
                    if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                    {
                        out.println("<REPLY>");
                        out.println("<TYPE></TYPE>");
                        out.println("<STATUS></STATUS>");
                        out.println("<BESSTIME></BESSTIME>");
                        out.println("<SUBJECT></SUBJECT>");
                        out.println("<FROM></FROM>");
                        out.println("<ID></ID>");
                        out.println("<EMBEDDED></EMBEDDED>");
                        out.println("</REPLY>");
                    }
                }
                rs.close();
                stmt.close();
                c.close();
                c = null;
                } catch(Exception e)
                  {
                    if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                    {
                        out.println("<REPLY>");
                        out.println("<TYPE></TYPE>");
                        out.println("<STATUS></STATUS>");
                        out.println("<BESSTIME></BESSTIME>");
                        out.println("<SUBJECT></SUBJECT>");
                        out.println("<FROM></FROM>");
                        out.println("<ID></ID>");
                        out.println("<EMBEDDED></EMBEDDED>");
                        out.println("<ERROR>");
                        // A failure while writing the message is ignored so the closing tags are
                        // still printed.
                        try { out.println(ebTool.escape(e.getMessage())); } catch(Exception e2) { }
                        out.println("</ERROR>");
                        out.println("</REPLY>");
                    }
                    if (c != null) c.close();
                  }
        } else if (type.equalsIgnoreCase("rss"))
        {
            String name = cmdLineArguments.getProperty("feed_name", null);
            String moniker = cmdLineArguments.getProperty("feed_moniker", null);
            RssFeedDefinition feed = null;
            // At least one of feed_name and feed_moniker is needed; when both are given the
            // moniker wins.
            if (name == null && moniker == null) throw new Exception("A feed name or moniker must be specified.");
            if (moniker != null) feed = server.getRssFeedDefinition(moniker);
            else if (name != null) feed = server.getRssFeedByName(name);            

            BulkEmailServerConfig sc = server.getConfigObject();

            // Feed rows are read through the tracker servlet provider from the feed's response
            // table.
            BulkEmailDataProvider p = BulkEmailUtils.getServletProvider(sc.getTrackerHREF());
            Connection c = null;

            try {
            c = BulkEmailUtils.getDataConnection(p);
            Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
            if (c.getClass().toString().indexOf("mysql") != -1) s.setFetchSize(Integer.MIN_VALUE);

            String vars = "*";
            if (pvars != null) vars = pvars;
                                    
            // The query starts with a WHERE on the RSS column equal to the feed's moniker, so the
            // where and time filters always join with AND.
            String sql = "SELECT "+vars+" FROM "+feed.getResponseTable()+" where (RSS='"+feed.getMoniker()+"') ";
            if (where != null && where.trim().length() > 0) sql += " AND ("+where+")";
                                    
            if (stime != -1 && etime != -1) sql += " AND ( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)";
            else if (stime != -1) sql += " AND ( JAVATIME >= "+stime+" OR JAVATIME=-1)";
            else if (etime != -1) sql += " AND ( JAVATIME <= "+etime+" OR JAVATIME=-1)";

            if (debug) out.println("<SQL>"+ebTool.descape(sql)+"</SQL>");
                                    
            ResultSet rs = s.executeQuery(sql);

            String table = feed.getResponseTable()+"@"+p.getURI();
            table = ebTool.escape(table);
            String openTag = "<RESPONSE TABLE=\""+table+"\">";
            if (compact) openTag = "<RESPONSE>";
            // Feed rows are labelled with the "response" status like ordinary response rows.
            int count = convertRSToXML(server, rs, out, openTag, "</RESPONSE>", "response", map, cdata, stime, etime, period, null);
                    
            // With no rows and errobs or map, a placeholder RESPONSE with empty BESSTIME,
            // BESSEVENT and RSS fields is printed.
            if (count == 0)
            {
                if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                {
                    out.println("<RESPONSE>");
                    out.println("<BESSTIME></BESSTIME>");
                    out.println("<BESSEVENT></BESSEVENT>");
                    out.println("<RSS></RSS>");
                    out.println("</RESPONSE>");
                }
            }

            rs.close();
            s.close();
            c.close();
            } catch(Exception e)
              {
                  if (c != null) c.close();
                  throw e;
              }
        } else
        {
            // The broadcast description is printed first, before any link, reply, audit or
            // response output for it.
            BulkEmailBroadcast broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);
            ebListCommand.formatBroadcastXml(out, broadcast, cmdLineArguments.containsKey("details"));

            String link = cmdLineArguments.getProperty("link", "");
            if (link.trim().length() == 0) link = null;
            // A non-blank link with type "response" turns the request into a link report; its
            // errors become an ERROR element and the method returns without printing collector
            // rows.
            if (link != null && type.equalsIgnoreCase("response") == true)
            {
                try {
                doLinkQuery(server, cmdLineArguments, debug, out);
                } catch (Exception e)
                {
                    out.println("<ERROR>");
                    try { out.println(ebTool.escape(e.getMessage())); } catch(Exception e2) { }
                    out.println("</ERROR>");
                }
                return;
            }
            // Replies come from ebSummaryCommand.generateReplyVector; the time element reports how
            // many milliseconds that call took and size the number of replies.
            if (type.equalsIgnoreCase("reply") || type.equalsIgnoreCase("replies"))
            {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 

                long tstime = System.currentTimeMillis();
                Vector replies = ebSummaryCommand.generateReplyVector(server, broadcast, cmdLineArguments);
                long tetime = System.currentTimeMillis();
                out.println("<time>"+(tetime-tstime)+"</time>");
                out.println("<size>"+replies.size()+"</size>");
                // An empty reply list with errobs or map still prints one REPLY with empty fields.
                if (replies.size() == 0 && (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map")))
                {
                    out.println("<REPLY>");
                    out.println("<TYPE></TYPE>");
                    out.println("<STATUS></STATUS>");
                    out.println("<BESSTIME></BESSTIME>");
                    out.println("<SUBJECT></SUBJECT>");
                    out.println("<FROM></FROM>");
                    out.println("<ID></ID>");
                    out.println("<EMBEDDED></EMBEDDED>");
                    out.println("</REPLY>");
                }
                for (int i=0; i<replies.size(); i++)
                {
                    ebSummaryCommand.ReplyItem item = (ebSummaryCommand.ReplyItem)replies.get(i);
                    out.println("<REPLY>");
                    out.println("<TYPE>"+ebTool.escape(item.getType())+"</TYPE>");
                    // STATUS is filled from the same getType value as TYPE.
                    out.println("<STATUS>"+ebTool.escape(item.getType())+"</STATUS>");
                    // BESSTIME uses the pattern yyyy-MM-dd'T'HH:mm:ss, with a T between date and
                    // time.
                    out.println("<BESSTIME>"+sf.format(item.getTimestamp())+"</BESSTIME>");
                    out.println("<SUBJECT>"+ebTool.descape(item.getSubject())+"</SUBJECT>");
                    out.println("<FROM>"+ebTool.descape(item.getFrom())+"</FROM>");
                    out.println("<ID>"+ebTool.descape(item.getId())+"</ID>");
                    out.println("<EMBEDDED>"+ebTool.descape(item.getEmbedded())+"</EMBEDDED>");
                    out.println("</REPLY>");
                    // In map mode only the first reply is printed.
                    if (map) break;
                }
            } else {
                if (type.equalsIgnoreCase("audit"))
                {
                    Connection c = null;
                
                    // Audit tables are found through the broadcast's history records rather than
                    // its response collectors.
                    Vector v = server.getAllHistoryRecords(broadcast.getMoniker());
                    Hashtable h = new Hashtable();

                    for (int i=0; i<v.size(); i++)
                    {
                        HistoryRecord r = (HistoryRecord)v.get(i);
                        // Only history records on the email, sms, asp and mobile channels
                        // contribute audit tables.
                        if (r.getChannel().equalsIgnoreCase("email") || r.getChannel().equalsIgnoreCase("sms") ||
                            r.getChannel().equalsIgnoreCase("asp") || r.getChannel().equalsIgnoreCase("mobile"))
                        {
                            // Keying by table@URI makes each table on a given provider queried
                            // once; a later record with the same key replaces an earlier one, so
                            // the CHANNEL printed is that of the last such record.
                            h.put(r.getAuditTable()+"@"+r.getAuditProvider().getURI(), r);
                        } 
                    } 

                    // Hashtable key order is not defined, so audit tables are printed in no fixed
                    // order.
                    Enumeration en = h.keys();

                    while(en.hasMoreElements())
                    {
                        try {
                        String table = en.nextElement().toString();
                        HistoryRecord r = (HistoryRecord)h.get(table);
                        BulkEmailDataProvider p = r.getAuditProvider();
                        // The key is cut back at its first "@" to recover the bare table name for
                        // the query.
                        table = table.substring(0, table.indexOf("@"));
                        c = BulkEmailUtils.getDataConnection(p);
                        dm.verifyTable(new Properties(), c, table);
                        String vars = "*";
                        if (pvars != null) vars = pvars;
                        // A row belongs to the broadcast when either its broadcast or its appid
                        // column equals the moniker.
                        String sql = "select "+vars+" from "+table+" where (broadcast='"+broadcast.getMoniker()+"' or appid='"+broadcast.getMoniker()+"')";
                        Statement stmt = c.createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
                        if (c.getClass().toString().indexOf("mysql") != -1) stmt.setFetchSize(Integer.MIN_VALUE);
                        if (where != null && where.trim().length() > 0) sql += " AND ("+where+")";
                        if (stime != -1 && etime != -1) sql += " AND ( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)";
                        else if (stime != -1) sql += " AND ( JAVATIME >= "+stime+" OR JAVATIME=-1)";
                        else if (etime != -1) sql += " AND ( JAVATIME <= "+etime+" OR JAVATIME=-1)";
                        if (debug) out.println("<SQL>"+ebTool.descape(sql)+"</SQL>");
                        ResultSet rs = stmt.executeQuery(sql);
                        table = table+"@"+p.getURI();
                        table = ebTool.descape(table);
                        String openTag = "<AUDIT TABLE=\""+table+"\">";
                        if (compact) openTag = "<AUDIT>";
                        // Each audit row gets a CHANNEL element, written just before its closing
                        // tag by convertRSToXML.
                        String extra = "<CHANNEL>"+r.getChannel()+"</CHANNEL>";
                        int count = convertRSToXML(server, rs, out, openTag, "</AUDIT>", null, map, cdata, stime, etime, period, extra);

                        if (count == 0)
                        {
                            if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                            {
                                out.println("<AUDIT>");
                                out.println("<STATUS></STATUS>");
                                out.println("<BESSTIME></BESSTIME>");
                                out.println("<BESSEVENT></BESSEVENT>");
                                out.println("<BROADCAST></BROADCAST>");
                                out.println("<DOMAIN></DOMAIN>");
                                out.println("<ADDRESS></ADDRESS>");
                                out.println("<AUDITID></AUDITID>");
                                out.println("<APPID></APPID>");
                                out.println("</AUDIT>");
                            }
                        }

                        rs.close();
                        stmt.close();
                        c.close();
                        c = null;
                        } catch(Exception e)
                          {
                            if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                            {
                                out.println("<AUDIT>");
                                out.println("<STATUS></STATUS>");
                                out.println("<BESSTIME></BESSTIME>");
                                out.println("<BESSEVENT></BESSEVENT>");
                                out.println("<BROADCAST></BROADCAST>");
                                out.println("<DOMAIN></DOMAIN>");
                                out.println("<ADDRESS></ADDRESS>");
                                out.println("<AUDITID></AUDITID>");
                                out.println("<APPID></APPID>");
                                out.println("<ERROR>");
                                try { out.println(ebTool.escape(e.getMessage())); } catch(Exception e2) { }
                                out.println("</ERROR>");
                                out.println("</AUDIT>");
                            }
                            if (c != null) c.close();
                          }   
                    }
                } else
                {
            
                Connection c = null;
                
                // The default branch reads every response collector registered for the broadcast,
                // one table and connection at a time.
                Vector v = server.getResponseCollectors(broadcast.getMoniker());

                for (int i=0; i<v.size(); i++)
                {
                    try {
                    ResponseCollector r = (ResponseCollector)v.get(i);
                    // The table's real columns are read first so the optional aol, link, appid and
                    // browser columns are only selected where they exist.
                    Vector cols = BulkEmailUtils.getTableColumns(r.getDataProvider(), r.getTable());
                    c = BulkEmailUtils.getDataConnection(r.getDataProvider());
                    dm.verifyTable(new Properties(), c, r.getTable());

                    Statement stmt = c.createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
                    if (c.getClass().toString().indexOf("mysql") != -1) stmt.setFetchSize(Integer.MIN_VALUE);
                    String vars = "Broadcast,BessTime,BessEvent,RemoteHost,RemoteUser,RemoteIPAddress";
                    
                    if (containsColumn(cols, "aol")) vars += ",aol";
                    if (containsColumn(cols, "link")) vars += ",link";
                    if (containsColumn(cols, "appid")) vars += ",appid";
                    if (containsColumn(cols, "browser")) vars += ",browser";

                    // Dynamic broadcasts also select each of their tracked variables as a column.
                    if (broadcast instanceof BulkEmailDynamicBroadcast)
                    {
                        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                        Vector tv = db.getTrackedVariables();
                        for (int j=0; j<tv.size(); j++) vars += ","+tv.get(j).toString();                        
                    }
                    
                    // A vars argument replaces the whole default list, tracked variables included.
                    if (pvars != null) vars = pvars; 
                    // Only rows whose broadcast column equals the moniker are read from the
                    // collector's table.
                    String sql = "select "+vars+" from "+r.getTable()+" where broadcast='"+broadcast.getMoniker()+"'";

                    if (where != null && where.trim().length() > 0) sql += " AND ("+where+")";
                    if (stime != -1 && etime != -1) sql += " AND ( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)";
                    else if (stime != -1) sql += " AND ( JAVATIME >= "+stime+" OR JAVATIME=-1)";
                    else if (etime != -1) sql += " AND ( JAVATIME <= "+etime+" OR JAVATIME=-1)";

                    if (debug) out.println("<SQL>"+ebTool.descape(sql)+"</SQL>");
                    ResultSet rs = stmt.executeQuery(sql);

                    String table = r.getTable()+"@"+r.getDataProvider().getURI();
                    table = ebTool.escape(table);
                    String openTag = "<RESPONSE TABLE=\""+table+"\">";
                    if (compact) openTag = "<RESPONSE>";
                    int count = convertRSToXML(server, rs, out, openTag, "</RESPONSE>", "response", map, cdata, stime, etime, period, null);
                    // An empty collector with errobs or map yields one RESPONSE with empty STATUS,
                    // BESSTIME, BESSEVENT, BROADCAST, APPID, AOL and BROWSER fields.
                    if (count == 0)
                    {
                        if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                        {
                            out.println("<RESPONSE>");
                            out.println("<STATUS></STATUS>");
                            out.println("<BESSTIME></BESSTIME>");
                            out.println("<BESSEVENT></BESSEVENT>");
                            out.println("<BROADCAST></BROADCAST>");
                            out.println("<APPID></APPID>");
                            out.println("<AOL></AOL>");
                            out.println("<BROWSER></BROWSER>");
                            out.println("</RESPONSE>");
                        }
                    }

                    rs.close();
                    stmt.close();
                    c.close();
                    c = null;
                } catch(Exception e)
                  {
                    if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                    {
                        out.println("<RESPONSE>");
                        out.println("<STATUS></STATUS>");
                        out.println("<BESSTIME></BESSTIME>");
                        out.println("<BESSEVENT></BESSEVENT>");
                        out.println("<BROADCAST></BROADCAST>");
                        out.println("<APPID></APPID>");
                        out.println("<AOL></AOL>");
                        out.println("<BROWSER></BROWSER>");
                        out.println("<ERROR>");
                        try { out.println(ebTool.escape(e.getMessage())); } catch(Exception e2) { }
                        out.println("</ERROR>");
                        out.println("</RESPONSE>");
                    }
                    if (c != null) c.close();
                  }   
                }
                }
            }
        }
    }

    /**
     * Writes each emitted row as openTag, an optional _FLAG_ and STATUS, one element per column,
     * the optional extra text and closeTag, and returns the number of rows written. A row is
     * skipped when its BESSTIME falls before the period cutoff or outside the stime/etime window;
     * map stops after the first row read.
     */
    public static int convertRSToXML(BulkEmailServer s, ResultSet rs, PrintWriter out, String openTag, String closeTag, String status, boolean map, boolean cdata, long stime, long etime, int period, String extra) throws Exception
    {
        ResultSetMetaData rsmd = null;
        rsmd = rs.getMetaData();
        int cc = rsmd.getColumnCount();
        boolean hasLink = false;
        int i = 0;
        // A LINK column in the result decides whether each row gets a _FLAG_ element.
        for (i=1; i<=cc; i++) {
            try
            {
                String tag = rsmd.getColumnName(i).toUpperCase();
                if (tag.trim().equalsIgnoreCase("LINK")) hasLink = true;
            }catch(Exception e) { e.printStackTrace(); }
        }
        int count = 0;
        Timestamp cutoff = null;
        // The negative link list is read from the server once per call, not once per row.
        Vector badLinks = getNegativeLinks(s);
        // period counts days back from now: period=30 gives 30*24*60*60*1000 = 2,592,000,000 ms,
        // which is more than the int maximum of 2,147,483,647, hence the long arithmetic.
        if (period != -1) cutoff = new Timestamp(System.currentTimeMillis()-(((long)period)*60l*60l*24l*1000l));
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 

        while (rs.next())
        {
            String flag = "+";
            boolean emit = true;
            
            // A row is dropped when its BESSTIME parses and lies before the cutoff; a missing
            // column or a text Timestamp.valueOf cannot parse keeps the row.
            if (cutoff != null)
            {
                try {
                    String bt = rs.getString("BESSTIME");
                    Timestamp ts = Timestamp.valueOf(bt);
                    if (ts.before(cutoff)) emit = false;
                } catch(Exception e) { emit = true; }
            }
            // With either bound set, emit is set afresh from BESSTIME with inclusive bounds:
            // stime=1000 and etime=2000 keep a row at 1500 ms and drop one at 2500 ms; a parse
            // failure keeps the row.
            if (stime != -1 || etime != -1)
            {
                try {
                        emit = false;
                        String bt = rs.getString("BESSTIME");
                        Timestamp ts = Timestamp.valueOf(bt);
                        if (stime != -1 && etime != -1) { if (ts.getTime() >= stime && ts.getTime() <= etime) emit = true; }
                        else
                            if (stime != -1) { if (ts.getTime() >= stime) emit = true; }
                            else
                            {
                                if (etime != -1) if (ts.getTime() <= etime) emit = true;
                            }
                } catch(Exception e) { emit = true; }
            }
            if (emit)
            {
                count++;
                out.println(openTag);
                // LINK is read by name; when the column is absent the exception is ignored and the
                // flag stays "+".
                try {
                    String link = rs.getString("LINK");
                    if (link != null && isNegativeLink(badLinks, link.trim())) flag = "-";                
                } catch(Exception e) { }
                // The flag is printed only when the result has a LINK column.
                if (hasLink) out.println("<_FLAG_>"+flag+"</_FLAG_>");
                if (status != null) out.println("<STATUS>"+ebTool.escape(status)+"</STATUS>");
                for (i=1; i<=cc; i++) {
                    // Column names become tag names: FROM_ and TO_ lose their trailing underscore,
                    // and names starting with COUNT, "_" or a digit become COUNT, so "COUNT(*)",
                    // "_1" and "2X" all print as COUNT.
                    String tag = rsmd.getColumnName(i).toUpperCase();
                    if (tag == null || tag.trim().length() == 0) tag = "COUNT";
                    if (tag.equalsIgnoreCase("FROM_")) tag = "FROM";
                    if (tag.equalsIgnoreCase("TO_")) tag = "TO";
                    if (tag.startsWith("COUNT")) tag = "COUNT";
                    if (tag.startsWith("_")) tag = "COUNT";
                    if (Character.isDigit(tag.charAt(0))) tag = "COUNT";
                    out.print("<"+tag+">");
                    // A null value prints as an empty element.
                    if (rs.getObject(i) != null)
                    {
                        String value = rs.getObject(i).toString().trim();
                        // BESSTIME values are reformatted with the T separator when they parse;
                        // DOMAIN values are upper-cased.
                        if (rsmd.getColumnName(i).equalsIgnoreCase("BESSTIME"))
                        {
                            try {
                                    Timestamp ts = Timestamp.valueOf(value);
                                    value = sf.format(ts);
                            } catch(Exception e) { } 
                        } else
                          if (rsmd.getColumnName(i).equalsIgnoreCase("DOMAIN")) value = value.toUpperCase();
                           else if (rsmd.getColumnName(i).equalsIgnoreCase("EMBEDDED"))
                            {
                                // An EMBEDDED value that InternetAddress cannot parse as an
                                // address is replaced by ".".
                                try { new InternetAddress(value); } catch(Exception e) { value = "."; }
                            }
                         // In cdata mode any "]]>" inside a value is split across two sections, so
                         // "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>" and cannot close the
                         // section early.
                         if (cdata == false) value = ebTool.descape(value);
                         else value = "<![CDATA["+value.replace("]]>", "]]]]><![CDATA[>")+"]]>"; 
                        out.print(value);
                    } 
                    out.println("</"+tag+">");
                }
                if (extra != null) out.println(extra);
                out.println(closeTag);
            }
            // The map break follows the first row read even when that row was filtered out, so map
            // mode can print no record.
            if (map) break;
        }        
        return count;
    }

    public static void doCommandHelp(PrintWriter out)
    {
        out.println();
    }

    /**
     * Matching is case-insensitive on each element's toString, so "AOL" in the column list matches
     * "aol".
     */
    public static boolean containsColumn(Vector v, String col)
    {
        for (int i=0; i<v.size(); i++)
        {
            String test = v.get(i).toString().toUpperCase();
            if (test.equalsIgnoreCase(col)) return true;
        }
        return false;
    }

    /**
     * Reports clicks on one link of the broadcast named by "moniker", or on all links when link is
     * "*" or "all". The link must be present, as a null value fails at the first comparison. With
     * unique="true" repeat rows per link are dropped; otherwise each result set goes through
     * convertRSToXML with the stime/etime window.
     */
    public static void doLinkQuery(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception
    {
        ResponseReport rr = new ResponseReport();
        String moniker = cmdLineArguments.getProperty("moniker");
        String link = cmdLineArguments.getProperty("link");
        String linkid = cmdLineArguments.getProperty("linkid");
        String event = cmdLineArguments.getProperty("event", "all");
        String unique = cmdLineArguments.getProperty("unique", "false");
        long stime = Long.parseLong(cmdLineArguments.getProperty("stime", "-1"));
        long etime = Long.parseLong(cmdLineArguments.getProperty("etime", "-1"));
		
        Vector badLinks = getNegativeLinks(server);

        if (link.equalsIgnoreCase("*") || link.equalsIgnoreCase("all"))
        {
            doLinkAllQuery(server, server.getBroadcast(moniker), cmdLineArguments, debug, out);
            return;
        }

        // The link is URL-decoded twice, so a twice-encoded "%253A" becomes "%3A" and then ":";
        // each pass also turns "+" into a space.
        link = URLDecoder.decode(link, "UTF-8");
        link = URLDecoder.decode(link, "UTF-8");
        
        out.println("<link>"+ebTool.escape(link)+" </link>");
        // getLinkRecords returns one ResultSet per source; a null result only closes the report's
        // connections and prints nothing more.
        Vector linkResultSets = rr.getLinkRecords(server, moniker, link, linkid, event);
        if (linkResultSets == null) {rr.closeConnections(); return; }
        try {
        if (unique.equalsIgnoreCase("true"))
        {
            // implement the must-be-unique flag
            Vector trackList = null;
            // Holds, for each tracked variable, its 1-based column index in the current result; 0
            // means that variable is not in the result.
            int[] trackedVariableIndexTable = null;

            // Left null, so each mapLink call sorts the broadcast's tracked links itself.
            Vector sortedLinks = null;
            // Maps each mapped link to its counter object; it is shared across all result sets, so
            // a repeat in a later result set is also dropped.
            Properties linkTable = new Properties();

            BulkEmailBroadcast bc = null;
            bc = server.getBroadcast(moniker);

            trackList = bc.getTrackedVariables();
            if (trackList != null) trackedVariableIndexTable = new int[trackList.size()];
            for (int j=0; j<linkResultSets.size(); j++)
            {
        
                ResultSet rs = (ResultSet)linkResultSets.get(j);
                ResultSetMetaData rsmd = null;
                rsmd = rs.getMetaData();
                int cc = rsmd.getColumnCount();
                int i = 0;
                int count = 0;
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 


                // Finds the link column and the column of each tracked variable; when a variable
                // name appears twice, the later column wins.
                int linkIndex = -1;
                for (int z=0; z<cc; z++) {
                    String columnName = rsmd.getColumnName(z+1);
                    columnName = columnName.trim();
                    if (columnName.equalsIgnoreCase("link")) linkIndex = z+1;
                    if (trackList != null)
                    {   
                        for (int t=0; t<trackList.size(); t++)
                        {
                            String var = trackList.get(t).toString();
                            if (columnName.equalsIgnoreCase(var))
                            {
                                trackedVariableIndexTable[t] = z+1;
                            }
                        }
                    }
                }

                // A row with a non-empty link is printed only when its key is new for its mapped
                // link. Rows in a result without a link column, or with an empty link, are always
                // printed, and so is every row when the broadcast has no tracked variables, since
                // the key is then null.
                boolean skipRow = false;
                while (rs.next())
                {
                    String flag = "+";
                    skipRow = false;
                    if (linkIndex > 0)
                    {
                        String lk = rs.getString(linkIndex).trim();
                        if (lk.length() != 0)
                        {
                            skipRow = true;
                            lk = mapLink(sortedLinks, lk, bc);
                            LinkCounterObject co = (LinkCounterObject)linkTable.get(lk);
                            if (co == null) co = new LinkCounterObject();
                            linkTable.put(lk, co);
                            // test against a unique key
                            String uniqueKey = generateUniqueKey(rs, trackedVariableIndexTable);
                            if (uniqueKey != null &&
                               co.getUniqueTable().containsKey(uniqueKey) == false)
                            {
                                skipRow = false;
                                co.getUniqueTable().put(uniqueKey, "");
                            }
                            if (uniqueKey == null) skipRow = false;
                        } 
                    }

                    if (!skipRow)
                    {
                        count++;
                        out.println("<RESPONSE>");
                        // Rows here always get the "response" status and descaped values; cdata is
                        // not applied in this path.
                        out.println("<STATUS>"+ebTool.escape("response")+"</STATUS>");

                        for (i=1; i<=cc; i++) {
                            String tag = rsmd.getColumnName(i).toUpperCase();
                            if (tag == null || tag.trim().length() == 0) tag = "COUNT";
                            if (tag.equalsIgnoreCase("FROM_")) tag = "FROM";
                            if (tag.equalsIgnoreCase("TO_")) tag = "TO";
                            if (tag.startsWith("COUNT")) tag = "COUNT";
                            if (tag.startsWith("_")) tag = "COUNT";
                            if (Character.isDigit(tag.charAt(0))) tag = "COUNT";
                            out.print("<"+tag+">");
                            if (rs.getObject(i) != null)
                            {
                                String value = rs.getObject(i).toString().trim();
                                if (rsmd.getColumnName(i).equalsIgnoreCase("BESSTIME"))
                                {
                                try {
                                    Timestamp ts = Timestamp.valueOf(value);
                                    value = sf.format(ts);
                                    } catch(Exception e) { } 
                                }
                                value = ebTool.descape(value);
                                out.print(value);
                            } 
                            out.println("</"+tag+">");
                        }


                        try {
                        String link2 = rs.getString("LINK");
                        if (link2 != null && isNegativeLink(badLinks, link2.trim())) flag = "-";                
                        } catch(Exception e) { e.printStackTrace(); }

                        // Here _FLAG_ follows the columns and is printed for every row, even
                        // without a LINK column.
                        out.println("<_FLAG_>"+flag+"</_FLAG_>");
                        out.println("</RESPONSE>");
                    }                    
                }         
                rs.close();
            }
        } else
          {
              // Without unique, rows use plain RESPONSE tags, no map limit and no period cutoff,
              // but stime and etime still filter on BESSTIME.
              for (int i=0; i<linkResultSets.size(); i++)
              {
                  ResultSet rs = (ResultSet)linkResultSets.get(i);
                  convertRSToXML(server, rs,out,"<RESPONSE>","</RESPONSE>", "response", false, cmdLineArguments.containsKey("cdata"), stime, etime, -1, null);
              }
          }
        } catch(Exception e) { rr.closeConnections(); throw e; }
        rr.closeConnections();
    }

    /**
     * Insertion sort by descending length: each link goes before the first shorter entry, so equal
     * lengths keep their input order; ["/a", "/a/bc", "x"] becomes ["/a/bc", "/a", "x"].
     */
    public static Vector sortLinks(Vector v)
    {
        Vector sortedLinks = new Vector();

        for (int i=0; i<v.size(); i++)
        {
            int j=0;
            String link = v.get(i).toString();
            for (j=0; j<sortedLinks.size(); j++)
            {
                String tl = sortedLinks.get(j).toString();
                if (tl.length() < link.length()) break;
            }
            sortedLinks.add(j, link);
        }
        return sortedLinks;
    }
    
    /**
     * Returns the first entry of the longest-first list that is a prefix of link, else link
     * itself; with tracked "/shop" and "/shop/cart", "/shop/cart?id=3" maps to "/shop/cart". A
     * null list is rebuilt from the broadcast's tracked links for this call only.
     */
    public static String mapLink(Vector sortedLinks, String link, BulkEmailBroadcast broadcast)
    {
        if (sortedLinks == null) sortedLinks = sortLinks(broadcast.getTrackedLinks());
        if (broadcast != null && sortedLinks != null)
        {
            for (int i=0; i<sortedLinks.size(); i++)
            {
                String tl = sortedLinks.get(i).toString();
                if (link.startsWith(tl))
                {
                    return tl;
                }
            }
        }
        
        return link;
    }

    /**
     * Joins the trimmed value of each mapped column, each followed by a comma; an unmapped slot
     * adds only the comma, so positions stay apart: indices [2,0,5] with "a " and "7" give
     * "a,,7,".
     */
    public static String generateUniqueKey(ResultSet rs, int[] itable) throws Exception
    {
        if (itable == null) return null;
        StringBuffer b = new StringBuffer();
        for (int i=0; i<itable.length; i++) {
            if (itable[i] > 0) b.append(rs.getString(itable[i]).trim());
            b.append(",");
        }
        return b.toString(); 
    }
    
    /**
     * Prints click rows for every response collector of the broadcast, filtering on BessEvent from
     * the event argument. unique defaults to "true" here, unlike in doLinkQuery, and the caller's
     * where argument is not read; the condition comes only from event.
     */
    public static void doLinkAllQuery(BulkEmailServer server, BulkEmailBroadcast broadcast, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception
    {
        Connection c = null;                
        Vector v = server.getResponseCollectors(cmdLineArguments.getProperty("moniker", ""));
        
        String pvars = cmdLineArguments.getProperty("vars", null);
        String where = "";
        boolean compact = cmdLineArguments.containsKey("compact");
        String unique = cmdLineArguments.getProperty("unique", "true");
        boolean map = cmdLineArguments.containsKey("map");
        String event = cmdLineArguments.getProperty("event", "all");
        long stime = Long.parseLong(cmdLineArguments.getProperty("stime", "-1"));
        long etime = Long.parseLong(cmdLineArguments.getProperty("etime", "-1"));
        DataManager dm = new DataManager(debug);
		
        Vector badLinks = getNegativeLinks(server);

        // Event codes map to BessEvent conditions: "wall" gives BessEvent='wclick' and forces
        // unique off, "all" covers click, tclick, aclick and mclick, and any unknown code selects
        // the pclick family.
        if (event.equalsIgnoreCase("mall")) where = "BessEvent='mclick'";
        else if (event.equalsIgnoreCase("wall")) {unique = "false"; where = "BessEvent='wclick'";}
             else if (event.equalsIgnoreCase("rall")) {unique = "false"; where = "BessEvent='rclick'";}
                  else if (event.equalsIgnoreCase("mallp")) where = "BessEvent='mpclick'";
                       else if (event.equalsIgnoreCase("wallp")) {unique="false";where = "BessEvent='wpclick'";}
                            else if (event.equalsIgnoreCase("wallr")) {unique="false";where = "BessEvent='rpclick'";}
                                 else if (event.equalsIgnoreCase("all")) where = "BessEvent='click' OR BessEvent='tclick' OR BessEvent='aclick' OR BessEvent='mclick'";
                                      else where = "BessEvent='pclick' OR BessEvent='tpclick' OR BessEvent='apclick' OR BessEvent='mpclick'";

        for (int i=0; i<v.size(); i++)
        {
            try {
                ResponseCollector r = (ResponseCollector)v.get(i);
                Vector cols = BulkEmailUtils.getTableColumns(r.getDataProvider(), r.getTable());
                c = BulkEmailUtils.getDataConnection(r.getDataProvider());
                dm.verifyTable(new Properties(), c, r.getTable());

                Statement stmt = c.createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
                if (c.getClass().toString().indexOf("mysql") != -1) stmt.setFetchSize(Integer.MIN_VALUE);
                String vars = "Broadcast,BessTime,BessEvent,RemoteHost,RemoteUser,RemoteIPAddress";

                if (containsColumn(cols, "aol")) vars += ",aol";
                if (containsColumn(cols, "link")) vars += ",link";
                if (containsColumn(cols, "appid")) vars += ",appid";
                if (containsColumn(cols, "browser")) vars += ",browser";
                
                if (broadcast instanceof BulkEmailDynamicBroadcast)
                {
                    BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                    Vector tv = db.getTrackedVariables();
                    for (int j=0; j<tv.size(); j++) vars += ","+tv.get(j).toString();                        
                }

                if (pvars != null) vars = pvars; 
                String sql = "select "+vars+" from "+r.getTable()+" where broadcast='"+broadcast.getMoniker()+"'";

                // The event condition is parenthesized so its ORs bind before the AND on
                // broadcast.
                if (where != null && where.trim().length() > 0) sql += " AND ("+where+")";
                if (debug) out.println("<SQL>"+ebTool.descape(sql)+"</SQL>");
                ResultSet rs = stmt.executeQuery(sql);
                String table = r.getTable()+"@"+r.getDataProvider().getURI();
                table = ebTool.escape(table);
                // The TABLE opening tag is used only by the non-unique path; unique output prints
                // plain RESPONSE tags.
                String openTag = "<RESPONSE TABLE=\""+table+"\">";
                if (compact) openTag = "<RESPONSE>";

                if (unique.equalsIgnoreCase("true"))
                {
                    // implement the must-be-unique flag
                    Vector trackList = null;
                    int[] trackedVariableIndexTable = null;
            
                    Vector sortedLinks = null;
                    // Declared inside the collector loop, so repeats are only detected within one
                    // collector's table.
                    Properties linkTable = new Properties();
            
                    BulkEmailBroadcast bc = null;
                    bc = broadcast;

                    trackList = bc.getTrackedVariables();
                    if (trackList != null) trackedVariableIndexTable = new int[trackList.size()];

                    ResultSetMetaData rsmd = null;
                    rsmd = rs.getMetaData();
                    int cc = rsmd.getColumnCount();
                    int count = 0;
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 

                    int linkIndex = -1;
                    for (int z=0; z<cc; z++) {
                        String columnName = rsmd.getColumnName(z+1);
                        columnName = columnName.trim();
                        if (columnName.equalsIgnoreCase("link")) linkIndex = z+1;
                        if (trackList != null)
                        {   
                            for (int t=0; t<trackList.size(); t++)
                            {
                                String var = trackList.get(t).toString();
                                if (columnName.equalsIgnoreCase(var))
                                {
                                    trackedVariableIndexTable[t] = z+1;
                                }
                            }
                        }
                    }

                    boolean skipRow = false;
                    while (rs.next())
                    {
                        String flag = "+";
                        skipRow = false;
                        if (linkIndex > 0)
                        {
                            // A null link is treated as empty, so such a row is always printed.
                            String lk = rs.getString(linkIndex);
                            lk = (lk == null) ? "" : lk.trim();
                            if (lk.length() != 0)
                            {
                                skipRow = true;
                                lk = mapLink(sortedLinks, lk, bc);
                                LinkCounterObject co = (LinkCounterObject)linkTable.get(lk);
                                if (co == null) co = new LinkCounterObject();
                                linkTable.put(lk, co);
                                // test against a unique key
                                String uniqueKey = generateUniqueKey(rs, trackedVariableIndexTable);
                                if (uniqueKey != null &&
                                   co.getUniqueTable().containsKey(uniqueKey) == false)
                                {
                                    skipRow = false;
                                    co.getUniqueTable().put(uniqueKey, "");
                                }
                                if (uniqueKey == null) skipRow = false;
                            } 
                        }

                        if (!skipRow)
                        {
                            count++;
                            out.println("<RESPONSE>");
                            out.println("<STATUS>"+ebTool.escape("response")+"</STATUS>");
                    
                            for (int col=1; col<=cc; col++) {
                                String tag = rsmd.getColumnName(col).toUpperCase();
                                if (tag == null || tag.trim().length() == 0) tag = "COUNT";
                                if (tag.equalsIgnoreCase("FROM_")) tag = "FROM";
                                if (tag.equalsIgnoreCase("TO_")) tag = "TO";
                                if (tag.startsWith("COUNT")) tag = "COUNT";
                                if (tag.startsWith("_")) tag = "COUNT";
                                if (Character.isDigit(tag.charAt(0))) tag = "COUNT";
                                out.print("<"+tag+">");
                                if (rs.getObject(col) != null)
                                {
                                    String value = rs.getObject(col).toString().trim();
                                    if (rsmd.getColumnName(col).equalsIgnoreCase("BESSTIME"))
                                    {
                                    try {
                                        Timestamp ts = Timestamp.valueOf(value);
                                        value = sf.format(ts);
                                        } catch(Exception e) { } 
                                    }
                                    value = ebTool.descape(value);
                                    out.print(value);
                                } 
                                out.println("</"+tag+">");
                            }
                    
                    
                            try {
                            String link2 = rs.getString("LINK");
                            if (link2 != null && isNegativeLink(badLinks, link2.trim())) flag = "-";                
                            } catch(Exception e) { e.printStackTrace(); }
                    
                            out.println("<_FLAG_>"+flag+"</_FLAG_>");
                            out.println("</RESPONSE>");
                        }                    
                    }            
                } else
                {
                    // The non-unique path applies stime, etime and map through convertRSToXML; the
                    // unique path above does not filter on time.
                    int count = convertRSToXML(server, rs, out, openTag, "</RESPONSE>", "response", map, cmdLineArguments.containsKey("cdata"), stime, etime, -1, null);
                    if (count == 0)
                    {
                        if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                        {
                            out.println("<RESPONSE>");
                            out.println("<STATUS></STATUS>");
                            out.println("<BESSTIME></BESSTIME>");
                            out.println("<BESSEVENT></BESSEVENT>");
                            out.println("<BROADCAST></BROADCAST>");
                            out.println("<APPID></APPID>");
                            out.println("<AOL></AOL>");
                            out.println("<BROWSER></BROWSER>");
                            out.println("</RESPONSE>");
                        }
                    }
                }

                rs.close();
                stmt.close();
                c.close();
                c = null;
            } catch(Exception e)
              {
                  if (cmdLineArguments.containsKey("errobs") || cmdLineArguments.containsKey("map"))
                  {
                      out.println("<RESPONSE>");
                      out.println("<STATUS></STATUS>");
                      out.println("<BESSTIME></BESSTIME>");
                      out.println("<BESSEVENT></BESSEVENT>");
                      out.println("<BROADCAST></BROADCAST>");
                      out.println("<APPID></APPID>");
                      out.println("<AOL></AOL>");
                      out.println("<BROWSER></BROWSER>");
                      out.println("<ERROR>");
                      try { out.println(ebTool.escape(e.getMessage())); } catch(Exception e2) { }
                      out.println("</ERROR>");
                      out.println("</RESPONSE>");
                  }
                  if (c != null) c.close();
              }   
        }
    }

    /**
     * Plain substring match against each entry: a url containing "unsubscribe" matches that entry
     * anywhere in it; an empty list matches nothing.
     */
    public static boolean isNegativeLink(Vector negativeLinks, String url)
    {
        for (int i=0; i<negativeLinks.size(); i++)
            if (url.indexOf(negativeLinks.get(i).toString()) != -1) return true;
        return false;
    }

    /**
     * Reads NegativeLink1, NegativeLink2 and so on from the server properties, stopping at the
     * first missing number, so properties 1, 2 and 4 yield only the first two.
     */
    public static Vector getNegativeLinks(BulkEmailServer s) throws Exception
    {
     Vector negativeLinks = new Vector();
     Properties server_props = s.getServerProperties();
     String base = "NegativeLink";
     int i = 1;
        for(;;)
        {
            String p = base+i;
            String l = server_props.getProperty(p, null);
            if (l == null) break;
            negativeLinks.add(l);
            i++;
        } 
        return negativeLinks;
    }

}
