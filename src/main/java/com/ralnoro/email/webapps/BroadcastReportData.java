/*
 * Builds the statistics for one broadcast at construction time and then serves them to a report as
 * numbers and formatted strings. The constructor sets two flags from the broadcast type, then
 * gatherData fetches history totals from the server, counts bounces from the bounce
 * configuration's reply table, and, where enabled, counts opens, clicks and pass-alongs by
 * querying each response collector's table over connections taken from hsr. Most failures during
 * gathering are not thrown; each one is wrapped in a ReportException and appended to the caller's
 * exceptions vector, and the affected counters keep whatever was counted before the failure. The
 * getters divide counts by getPushed() for percentages, and return noValue where the broadcast
 * type has no bounce or response data.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.server.history.ResponseCollector;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Vector;

/***************************************************************************
 * This object holds data collected for an individual broadcast. This
 * object is created per broadcast, so many objects are created
 * for a single report.
 * 
 * This class collects the bounce, open, click-through and pass along
 * statistics of the broadcast and formats them for the report.
 * 
 **************************************************************************/
public class
BroadcastReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Server handle used for the history totals, the response collector list, history records and
     * the bounce configuration; gatherData calls it unconditionally, so it must not be null.
     */
    private BulkEmailServer besIface    = null;
    /**
     * Supplies the type, moniker, name, group path and tracked variables; the constructor
     * dereferences it at once, so a null broadcast fails before any gathering.
     */
    private BulkEmailBroadcast broadcast = null;
    /**
     * Stays null until gatherData stores the server's history data; most getters that read it fall
     * back to "0", 0 or "0.00%" while it is null.
     */
    private HistoryReportData historyData = null;

    /**
     * Caller-owned list shared across many BroadcastReportData objects; every recorded failure is
     * appended as a ReportException and this class never reads the list back, so the caller
     * decides how to show them.
     */
    private Vector exceptions = null;

    /**
     * Broadcast identifier copied in the constructor; it is the lookup key for every server call
     * and the value of the broadcast filter in every SQL query built here.
     */
    private String moniker       = "";
    /**
     * Incremented once per reply row whose trimmed type equals HardBounce, ignoring case; held as
     * a double so the divisions by getPushed() in the percentage getters stay in floating point.
     */
    private double hardBounces     = 0.0;        // bounce count (hard, soft)
    /**
     * Incremented for every other reply row with a non-null type, including an empty one; rows
     * with a null type count as neither kind.
     */
    private double softBounces     = 0.0;        // bounce count (hard, soft)
    /**
     * Filled by classifyData("view"), one increment per response row at most, bucketed with
     * numAolEmailOpens and numTextEmailOpens by the category column; a row with a null or
     * unrecognised category value counts in none of the three.
     */
    private double numHtmlEmailOpens     = 0.0;  // total number of times 1or more email were opened
    private double numAolEmailOpens      = 0.0;
    private double numTextEmailOpens     = 0.0;
    /**
     * Click counterparts of the open counters, filled the same way by classifyData("click"); these
     * and the open counters add up across every response collector of the broadcast.
     */
    private double numHtmlEmailClicks     = 0.0;  // total number of times 1or more email were clicked through
    private double numAolEmailClicks      = 0.0;
    private double numTextEmailClicks     = 0.0;
    /**
     * After processPassAlongs, passers is the number of runs of at least two adjacent rows with
     * equal tracked values, and passees is the number of rows in those runs after each run's first
     * row.
     */
    private double passers       = 0.0;
    private double passees       = 0.0;

    /**
     * Bit mask copied from hsr; the TRACE bit prints the start message and the PERFORMANCE bit
     * prints timings. It stays 0 when hsr is null, which turns all of this output off.
     */
    private long debug = 0;
    /**
     * Cleared for ASP, SMS and STATIC broadcasts; when false, no open, click or pass-along queries
     * run and the response getters return noValue instead of a number.
     */
    private boolean hasResponseData = true;
    /**
     * Cleared only for ASP and SMS broadcasts; when false, the reply table is not queried and the
     * bounce and delivery getters return noValue.
     */
    private boolean hasBounceData = true;

    // these are used to make the numbers look nicer to the user.
    DecimalFormat format = new DecimalFormat( "0.00" );
    /**
     * nodecimalformat renders counts as whole numbers, so 7.0 becomes "7", while format keeps two
     * decimals for percentages, so 12.5 becomes "12.50" before the getters append "%".
     */
    DecimalFormat nodecimalformat = new DecimalFormat( "0" );

    /**
     * Source of pooled connections via getConnectionFromCache for every gather step, and of the
     * debug level; the constructor only reads the debug level when hsr is non-null.
     */
    HistorySummaryReport hsr = null;

    /**
     * Placeholder returned by the string getters when the broadcast type has no data of the asked
     * kind; being public, static and not final, a change to it affects every instance.
     */
    public static String noValue = ".";

    /***************************************************************************
     * Create a BroadcastReportData object. This is used to encapsulate all data
     * that pertains to an individual broadcast.
     * 
     * @param besIface      The bulk email server used to look up history and
     *                      response data.
     * @param broadcast     A BroadcastReportData object represents reportable
     *                      data for a single broadcast. The broadcast object
     *                      refers to a per-group broadcast reference. Each
     *                      group that the broadcast belongs to will spawn a 
     *                      broadcastReportData object. 
     * @param detailedOpenData    This boolean indicates if open data
     *                            should be gathered
     * @param detailedClickData    This boolean indicates if click-through data
     *                            should be gathered
     * @param passAlongData    This boolean indicates if pass along data
     *                            should be gathered
     * @param exceptions        This vector is used to collect any exceptions
     *                          that occur during the creation and collection
     *                          of data for a broadcast during report gen.
     * @param hsr               An instance of the summary report object.
     *                          Basically used to get access to DB connections
     *                          (uses connection pool). 
     *                          
     * @throws Exception
     ***************************************************************************/
    public BroadcastReportData( final BulkEmailServer besIface,
                                final BulkEmailBroadcast broadcast,
                                final boolean detailedOpenData,
                                final boolean detailedClickData,
                                final boolean passAlongData,
                                final Vector exceptions,
                                final HistorySummaryReport hsr ) throws Exception {

        // Every field is set before gatherData runs at the end of the constructor, because each
        // gather step reads besIface, broadcast, exceptions and hsr.
        this.besIface = besIface;
        this.broadcast = broadcast;
        this.exceptions = exceptions;
        this.hsr = hsr;
        // ASP and SMS broadcasts get neither bounce nor response data, STATIC keeps bounce data
        // only, and every other type keeps both flags true; these flags gate gathering and the
        // getters' noValue fallback.
        if( broadcast.getType() == BulkEmailConstants.ASP ||
            broadcast.getType() == BulkEmailConstants.SMS) {
            hasResponseData = false;
            hasBounceData = false;
        } else if( broadcast.getType() == BulkEmailConstants.STATIC ) {
            hasResponseData = false;
        }

        // Without hsr the mask stays 0, so neither trace nor timing output is printed.
        if( hsr != null )
            debug = hsr.getDebugLevel();

        if( (debug & WebAppConstants.TRACE) != 0 )
            System.out.println("Starting Broadcast Report Data " +
                               "report for " + broadcast.getName() );
        
        // Read before gatherData because the moniker is the key for every lookup and query that
        // follows.
        moniker = broadcast.getMoniker();

        // All querying happens here, synchronously, so a constructed object already holds its
        // final counts; an exception thrown by the history lookup leaves the constructor and no
        // object is created.
        gatherData( detailedOpenData, detailedClickData, passAlongData );
    }   // BroadcastReportData

    private void gatherData( boolean detailedOpenData, boolean detailedClickData,
                             boolean passAlongData ) throws Exception {

        // Steps run in a fixed order: the history totals first, then bounces, then opens, clicks
        // and pass-alongs, each of the last three gated by hasResponseData and its own flag. Only
        // the history lookup has no catch of its own, so its failure is the one passed up to the
        // caller.
        try {
            long stime = System.currentTimeMillis();
            historyData = besIface.getHistoryReportData(moniker);
            long etime = System.currentTimeMillis();
            
            if( (debug & WebAppConstants.PERFORMANCE) != 0 ) {
                // Milliseconds are divided as longs, so a 1999 ms lookup prints as 1 second and
                // anything under 1000 ms prints as 0.
                System.out.println("History report data run time:       " + (etime-stime)/1000 + " seconds." );
            }

            if( hasBounceData ) {
                gatherBounceData();
            }

            if( hasResponseData ) {

                if( detailedOpenData )
                    gatherOpenData();

                if( detailedClickData )
                    gatherClickData();

                if( passAlongData ) 
                    gatherPassAlongData();
            }   //  END   hasResponseData == true
        } catch( Exception e ){
            // Rethrows unchanged; the catch adds no handling, so the caller sees the original
            // exception.
            throw e;
        }
    }   // gatherData

    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private static String quoteSql( String value ) {
        // Example: a moniker O'Brien becomes O''Brien inside the quoted literal. A null value
        // passes through as null, which string concatenation then writes as the text null.
        return value == null ? null : value.replace( "'", "''" );
    }


    /***************************************************************************
     * gatherOpenData
     **************************************************************************/
    private void gatherOpenData(  ) {
        long stime = System.currentTimeMillis();
        // Fills the open counters; the timing around the call only matters when the PERFORMANCE
        // bit is set.
        classifyData( "view" );
        long etime = System.currentTimeMillis();
        if( (debug & WebAppConstants.PERFORMANCE) != 0 ) {
            System.out.println("View data run time:       " + (etime-stime)/1000 + " seconds." );
        }
    }   // gatherOpenData

    /***************************************************************************
     * gatherClickData
     **************************************************************************/
    private void gatherClickData(  ) {
        long stime = System.currentTimeMillis();
        // Fills the click counters through the same classification as opens, with the event name
        // "click".
        classifyData( "click" );
        long etime = System.currentTimeMillis();
        if( (debug & WebAppConstants.PERFORMANCE) != 0 ) {
            System.out.println("Click data run time:       " + (etime-stime)/1000 + " seconds." );
        }
    }   // gatherClickData

    
    /***************************************************************************
     * gatherPassAlongData
     *
     **************************************************************************/
    private void gatherPassAlongData( ) {

        // Counts pass-alongs by building the tracked-variable column list, querying each response
        // collector for distinct view rows sorted by those columns, and passing each result to
        // processPassAlongs, which adds to passers and passees across all collectors.
        long stime = System.currentTimeMillis();

        String commaSepTrkVar = "";

        Vector trackList = broadcast.getTrackedVariables();
        // Without tracked variables there is nothing to group by, so the failure is recorded and
        // passers and passees stay at 0.
        if( trackList == null ) {

            ReportException re = new ReportException( null,
                BroadcastUtil.formatMessage("NoTrackPass.txt",
                                            broadcast.getGroupPath(),
                                            broadcast.getName(),
                                            moniker ), moniker, "pass" );
            exceptions.add(re);
            return;
        }

        // Joins the tracked names with commas and no trailing comma, so [email, custId] gives
        // "email,custId"; the same string is both the leading select columns and the sort key of
        // the query.
        for( int i=0; i<trackList.size(); i++ ) {
            String var = trackList.get(i).toString();
            commaSepTrkVar += var;
            if( i < (trackList.size()-1) )
                commaSepTrkVar += ",";
        }

        Vector responseCollectors = null;
        try {
            // Either a null list or a failed lookup is recorded and ends pass-along gathering for
            // this broadcast.
            responseCollectors = besIface.getResponseCollectors(moniker);
            if( responseCollectors == null ) {
                ReportException re = new ReportException(null,
                    BroadcastUtil.formatMessage("NoRespTablePass.txt",
                                                broadcast.getGroupPath(),
                                                broadcast.getName(), moniker ),
                                                moniker, "pass");
                exceptions.add(re);
                return;
            }
        } catch( Exception e ) {
            ReportException re = new ReportException(e,
                         BroadcastUtil.formatMessage("NoRespTableAqPass.txt",
                                                     broadcast.getGroupPath(),
                                                     broadcast.getName(),
                                                     moniker ), moniker, "pass");
            exceptions.add(re);
            return;
        }

        Connection connection = null;
        ResultSet rs = null;
  
        // Each collector can have its own data provider and table, so a connection and statement
        // are obtained per collector.
        for(int rc=0; rc<responseCollectors.size(); rc++) {
            // Null entries in the collector list are skipped without recording anything.
            ResponseCollector dc = (ResponseCollector)responseCollectors.get(rc);
            if( dc == null )
                continue;

            BulkEmailDataProvider dataProvider = dc.getDataProvider();
            String table = dc.getTable();

            // clean up result set, don't wanna hold on to too many resources.
            try {
                // Closes a result set still open from the previous collector before rs is reused;
                // close errors are only printed.
                if( rs != null )
                    rs.close();
            } catch( Exception ex ) { ex.printStackTrace(); }
            rs = null;

            Statement stmt = null;
            try {
                connection = hsr.getConnectionFromCache( dataProvider );
                // A forward-only, read-only statement is enough because processPassAlongs reads
                // each row once, in order.
                stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY ,ResultSet.CONCUR_READ_ONLY );
                // When the connection's class name contains "mysql", a fetch size of
                // Integer.MIN_VALUE makes the MySQL JDBC driver stream rows one at a time instead
                // of loading the whole result into memory.
                if (connection.getClass().toString().indexOf("mysql") != -1) {
                    stmt.setFetchSize(java.lang.Integer.MIN_VALUE);
                }       

            } catch( Exception e ){
                // The failure is recorded with the provider's URI and driver plus a notice that
                // pass-along data is incomplete, and the loop carries on.
                ReportException re = new ReportException(e,
                    BroadcastUtil.formatMessage("NoRespProviderAquired.txt",
                                                dataProvider.getURI(),
                                                dataProvider.getDriver() ) +
                    BroadcastUtil.formatMessage("IncompletePass.txt",
                                                broadcast.getGroupPath(),
                                                broadcast.getName(),
                                                moniker ), moniker, "pass");
                exceptions.add(re);
            }

            // For tracked variable email and moniker m1 this builds: select distinct
            // email,RemoteHost,RemoteUser from T where (broadcast='m1') AND (BessEvent='view')
            // order by email. The distinct means repeated opens by the same host and user with the
            // same tracked values count once, and the sort puts equal tracked values next to each
            // other.
            String whereClause = "select distinct "+ commaSepTrkVar +
                                 ",RemoteHost,RemoteUser from " + table +
                                    " where " + "(broadcast='"+quoteSql(moniker)+"')" +
                                 " AND " + "(BessEvent='view')" +
                                 " order by " + commaSepTrkVar ;

            // The query runs only when a connection was obtained for this collector.
            if( connection != null ) {
                try {
                    // A failed query is recorded and leaves rs null, and processPassAlongs returns
                    // at once on a null result set.
                    rs = stmt.executeQuery(whereClause);
                } catch(Exception e) {
                    ReportException re = new ReportException(e,
                    BroadcastUtil.formatMessage("QueryFailedRP.txt",
                                                whereClause,
                                                dataProvider.getURI(),
                                                dataProvider.getDriver() ) +
                    BroadcastUtil.formatMessage("IncompletePass.txt",
                                                broadcast.getGroupPath(),
                                                broadcast.getName() ),
                                                moniker, "pass");
                    exceptions.add(re);
                }

                // trackList.size() tells processPassAlongs how many leading columns hold tracked
                // values; RemoteHost and RemoteUser follow them and are not compared.
                processPassAlongs( rs, trackList.size() );

                try {
                // Closes this collector's statement and result set, ignoring any close error.
                if( stmt != null ) stmt.close();
                if( rs != null ) rs.close();
                } catch(Exception e) {}
            }
        }

        // The timing covers every collector, not just one query.
        long etime = System.currentTimeMillis();
        if( (debug & WebAppConstants.PERFORMANCE) != 0 ) {
            System.out.println("Pass along data run time: " +
                               (etime-stime)/1000 + " seconds." );
        }
    }   // gatherPassAlongData

    
    /***************************************************************************
     * processPassAlongs
     *
     **************************************************************************/
    private void processPassAlongs( ResultSet rs, int numTrkVars ) {

        // row holds the trimmed tracked values of the first row of the current run, and
        // passerFound records that the current run has already added one to passers; both start
        // fresh on each call, while passers and passees keep adding up across calls.
        Vector row = new Vector();
        boolean passerFound = false;

        // A null result set, left by a failed query, adds nothing.
        if( rs == null )
            return;

        try {
            while( rs.next() ) {
                
                
                // While row is empty, the current row only seeds it and is not counted; this also
                // repeats for rows whose tracked values are all null, since nothing gets added to
                // row.
                if( row.size() == 0 ) {
                    for( int i=0; i<numTrkVars; i++ ) {
                        // Tracked columns are read from index 1 up and cast to String, so a
                        // non-string column throws, and the catch below records the failure.
                        Object o = rs.getObject(i+1);
                        if( o != null )
                        row.add( ((String)o).trim() );
                    }
                    continue;
                }
                
                // Example with sorted tracked values A, A, A, B, C, C: the first A seeds, the next
                // two give passers 1 and passees 2, B reseeds, the first C reseeds, and the last C
                // gives passers 2 and passees 3.
                if( trackVarsMatch(row,rs,numTrkVars) ) {
                    if( ! passerFound ) {
                        passers += 1;
                        passerFound = true;
                    }
                    passees += 1;
                    
                } else {
                    // clear the row vec and recollect the current record's tracked vars.
                    passerFound = false;
                    // A mismatch starts a new run, with the current row as its seed; that seed row
                    // is not counted.
                    row.clear();
                    for( int i=0; i<numTrkVars; i++ ) {
                        Object o = rs.getObject(i+1);
                        if( o != null )
                        row.add( ((String)o).trim() );
                    }
                }
            }
        } catch( Exception e ) {
            // A failure partway through the rows keeps the counts added before it and is recorded
            // as a pass-along processing failure.
            ReportException re = new ReportException( e,
                  BroadcastUtil.formatMessage("PassProcFailed.txt",
                                              broadcast.getGroupPath(),
                                              broadcast.getName(),
                                              moniker ), moniker, "pass" );
            exceptions.add(re);
        }
    }   // processPassAlongs


    /***************************************************************************
     * trackVarsMatch
     *
     **************************************************************************/
    private boolean trackVarsMatch( Vector v, ResultSet rs, int numTrkVars ) {
        // Compares the current row's first numTrkVars columns, trimmed, with the stored values by
        // position. A null column is skipped and counts as a match. Any exception, such as v
        // holding fewer values than numTrkVars, prints a stack trace and returns false, which
        // processPassAlongs treats as the start of a new run.
        String rsVal = "";
        String vecVal = "";
        Object o = null;
        try {
            for( int i=0; i<numTrkVars; i++ ){
                o = rs.getObject( i+1 );
                if( o != null ) {
                    rsVal = ((String) o).trim();
                    vecVal = (String)v.get( i );
                    if( ! rsVal.equals(vecVal) )
                        return false;
                }
            }
            // Reached only when every non-null tracked column equals the stored value at the same
            // position.
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }   // trackVarsMatch

    
    /***************************************************************************
     * classifyData
     * 
     * @param eventType
     **************************************************************************/
    private void classifyData( String eventType ) {

        // Counts one event type per response collector table: callers here pass only "view" or
        // "click", and each matching row goes into the html, Aol or text counter for that event,
        // chosen by the category column.
        Vector responseCollectors = null;
        
        String insert = "";
        // insert is the wording used in failure messages: "view" becomes "open", "click" becomes
        // "click through", and any other event type is used as given.
        if( eventType.equalsIgnoreCase("view") )
            insert += "open";
        else if( eventType.equalsIgnoreCase("click") )
            insert += "click through";
        else
            insert += eventType;
            

        try {
            // A null collector list or a failed lookup is recorded with an incomplete-data notice,
            // and nothing is counted for this event.
            responseCollectors = besIface.getResponseCollectors(moniker);
            if( responseCollectors == null ) {
                ReportException re = new ReportException(null,
                    BroadcastUtil.formatMessage("NoResponseTable.txt",
                                                broadcast.getGroupPath(),
                                                broadcast.getName(),
                                                moniker ) +
                    BroadcastUtil.formatMessage("IncompleteData.txt",
                                                insert ), moniker, eventType );
                exceptions.add(re);
                return;
            }

        } catch( Exception e ) {
            ReportException re = new ReportException(e,
                 BroadcastUtil.formatMessage("NoResponseTableAcquired.txt",
                                             broadcast.getGroupPath(),
                                             broadcast.getName(),
                                             moniker ) +
                 BroadcastUtil.formatMessage("IncompleteData.txt",
                                             insert ), moniker, eventType );
            exceptions.add(re);
            return;
        }

        if( responseCollectors == null )
            return;

        try {
            // The returned records are not used; the call only acts as a check, and if fetching
            // the history records fails, the failure is recorded and classification stops before
            // any table is queried.
            besIface.getHistoryRecords( moniker );
        } catch(Exception e ) {
            ReportException re = new ReportException(e,
                   BroadcastUtil.formatMessage("NoHistory.txt",
                                               broadcast.getGroupPath(),
                                               broadcast.getName(),
                                               moniker ) +
                   BroadcastUtil.formatMessage("IncompleteData.txt",
                                               insert ), moniker, eventType );
            exceptions.add(re);
            return;
        }

        ResultSet rs = null;
        Connection connection = null;
        Statement stmt = null;

        for(int rc=0; rc<responseCollectors.size(); rc++) {
            ResponseCollector dc = (ResponseCollector)responseCollectors.get(rc);
            if( dc == null )
                continue;
            
            BulkEmailDataProvider dataProvider = dc.getDataProvider();
            String table = dc.getTable();

            // clean up result set, don't wanna hold on to too many resources.
            try {
                // The previous collector's result set and statement are closed before new ones are
                // made, because after the loop only the last statement is closed.
                if( rs != null ) {
                    rs.close();
                    rs = null;
                }
            } catch( Exception ex ) { ex.printStackTrace(); }

            try {
                if( stmt != null ) stmt.close();
            } catch( Exception ex ) {}
            stmt = null;

            // Resetting connection and rs means a failed acquisition below leaves connection null,
            // which skips this collector's query instead of reusing the previous one.
            connection = null;
            rs = null;
            try {
                connection = hsr.getConnectionFromCache( dataProvider );
                stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY ,ResultSet.CONCUR_READ_ONLY );
                // Same streaming setting as in pass-along gathering, applied when the connection
                // class name contains "mysql".
                if (connection.getClass().toString().indexOf("mysql") != -1) {
                    stmt.setFetchSize(java.lang.Integer.MIN_VALUE);
                }       
            } catch( Exception e ){
                ReportException re = new ReportException(e,
                     BroadcastUtil.formatMessage("NoRespProviderAquired.txt",
                                                 dataProvider.getURI(),
                                                 dataProvider.getDriver() )+
                     BroadcastUtil.formatMessage("IncompleteDataForBroadcast.txt",
                                                 insert,
                                                 broadcast.getGroupPath(),
                                                 broadcast.getName() ),
                                                 moniker, eventType );
                exceptions.add(re);
            }

            // For moniker m1 and event view this builds: select * from T where (broadcast='m1')
            // AND (BessEvent='view'); every column is fetched so the category column can be found
            // by name.
            String whereClause = "select * from " + table +
                                 " where " + "(broadcast='"+quoteSql(moniker)+"')" +
                                 " AND " + "(BessEvent='"+eventType+"')";


            if( connection != null ) {
            try {
                // A failed query is recorded and leaves rs null, so the counting block below is
                // skipped for this collector.
                rs = stmt.executeQuery(whereClause);
            }catch(Exception e) {
                ReportException re = new ReportException(e,
                     BroadcastUtil.formatMessage("QueryFailedRP.txt",
                                                 whereClause,
                                                 dataProvider.getURI(),
                                                 dataProvider.getDriver() ) +
                     BroadcastUtil.formatMessage("IncompleteDataForBroadcast.txt",
                                                 insert,
                                                 broadcast.getGroupPath(),
                                                 broadcast.getName() ),
                                                 moniker, eventType );
                exceptions.add(re);
            }

            // iterate through rs, calculate results.
            if( rs != null ) {

                try {

                    // -1 means the table has no category column.
                    int categoryIndex = -1;

                    ResultSetMetaData rsmd = null;

                    rsmd = rs.getMetaData();
                
                    // Column names are matched against "_aol_" or "aol" ignoring case, and JDBC
                    // indexes start at 1, hence i+1; if both names exist, the later column wins.
                    for( int i=0; i<rsmd.getColumnCount(); i++ ) {
                        String columnName = rsmd.getColumnName(i+1);
                        if( columnName.equalsIgnoreCase("_aol_") ||
                            columnName.equalsIgnoreCase("aol") ) {

                            categoryIndex = i+1;
                        }
                    }
                
                    // Each row increments at most one counter, for the event type given.
                    while( rs.next() ) {
                        if( eventType.equalsIgnoreCase( "view" )) {
                            // With no category column, every view row counts as an html open.
                            if( categoryIndex == -1 ) {
                                // table doesn't have category column. all
                                // dat gots to be html content.
                                numHtmlEmailOpens++;
                            } else {
                                // data is aol, text or html viewing.
                                Object o = rs.getObject(categoryIndex);
                                // A null category value counts in none of the three open counters.
                                if( o != null ) {
                                    String value = ((String)o).trim();
                                    // After trimming, and ignoring case, "t" counts as Aol,
                                    // "_blank_" as text and "f" as html, so " T " counts as Aol
                                    // and any other value counts nowhere.
                                    if( value.equalsIgnoreCase("t") )
                                        numAolEmailOpens++;
                                    else if( value.equalsIgnoreCase("_blank_") )
                                        numTextEmailOpens++;
                                    else if( value.equalsIgnoreCase("f") )
                                        numHtmlEmailOpens++;
                                        
                                }
                            }

                        } else if( eventType.equalsIgnoreCase( "click" )) {
                            // Click rows follow the same rules as view rows: html when there is no
                            // category column, otherwise "t", "_blank_" or "f" picks the counter.
                            if( categoryIndex == -1 ) {
                                // table doesn't have category column. all
                                // dat gots to be html content.
                                numHtmlEmailClicks++;
                            } else {
                                // data is aol, text or html viewing.
                                Object o = rs.getObject(categoryIndex);
                                if( o != null ) {
                                    String value = ((String)o).trim();
                                    if( value.equalsIgnoreCase("t") )
                                        numAolEmailClicks++;
                                    else if( value.equalsIgnoreCase("_blank_") )
                                        numTextEmailClicks++;
                                    else if( value.equalsIgnoreCase("f") )
                                        numHtmlEmailClicks++;
                                        
                                }
                            }
                        }   // END   eventType == clicks
                    }   // END   while rs.next
                } catch(Exception e ) {
                    // The catch is per collector, so counts from rows read before the failure stay
                    // and later collectors are still queried.
                    ReportException re = new ReportException(e,
                         BroadcastUtil.formatMessage("ProcessingFailed.txt",
                                                     insert) +
                         BroadcastUtil.formatMessage("IncompleteDataForBroadcast.txt",
                                                     insert,
                                                     broadcast.getGroupPath(),
                                                     broadcast.getName() ),
                                                     moniker, eventType );
                    exceptions.add(re);
                }
                
                try {
                // Closes this collector's result set; its statement stays open until the next pass
                // or the close after the loop.
                if( rs != null ) rs.close();
                } catch(Exception e) {}
            }
            }
        }

        try {
        // Closes the statement of the last collector, which the loop left open.
        if( stmt != null ) stmt.close();
        } catch(Exception e) {}
        
    }   // classifyData




    
    public BulkEmailBroadcast 
    getBroadcast() { return broadcast; }

    public HistoryReportData 
    getHistoryReportData() { return historyData; }

    /**
     * Raw count without the hasResponseData check; it stays 0 when pass-along data was not
     * gathered.
     */
    public double getPassers() { return passers; }

    public double getPassees() { return passees; }

    /**
     * Whole-number string, or noValue when the broadcast type has no response data.
     */
    public String getPassersString() { 
        if( hasResponseData )
            return nodecimalformat.format( passers ); 
        else
            return noValue;
    }

    public String getPasseesString() { 
        if( hasResponseData)
            return nodecimalformat.format( passees );
        else
            return noValue;
    }
    
    

    /**
     * Total attempted sends, successful plus failed from the history totals, for example 950 + 50
     * = 1000. It returns 0 without history, and every percentage getter divides by it.
     */
    public double getPushed() {
        if( historyData != null )
        return historyData.getSuccessfulEmailCount() +
               historyData.getFailedEmailCount();
        else
        return 0;
    }   

    /**
     * Whole-number execution count from the history totals, or "0" when there is no history.
     */
    public String getExecutionCount( ) {
        if( historyData != null )
        return nodecimalformat.format( historyData.getExecutionCount() );
        else
        return "0";
    }   

    /**
     * Numeric form of the execution count, 0 when there is no history.
     */
    public double getExecutionCountDouble( ) {
        if( historyData != null )
        return historyData.getExecutionCount();
        else
        return 0;
    }   

    /**
     * No flag check: the pushed count is shown for every broadcast type.
     */
    public String getPushedString() { 
        return nodecimalformat.format( getPushed() );
    }

    /**
     * Whole-number soft bounce count, or noValue when the broadcast type has no bounce data.
     */
    public String getSoftBounces() { 
        if( hasBounceData )
            return nodecimalformat.format( softBounces );
        else 
            return noValue;
    }   // getSoftBounces

    /**
     * Whole-number hard bounce count, or noValue when the broadcast type has no bounce data.
     */
    public String getHardBounces() { 
        if( hasBounceData )
            return nodecimalformat.format( hardBounces );
        else 
            return noValue;
    }   // getHardBounces

    /**
     * Raw count, without the flag check; it stays 0 when bounce data was not gathered.
     */
    public double getSoftBouncesDouble() { return softBounces; }

    public double getHardBouncesDouble() { return hardBounces; }


    /**
     * Taken straight from the history totals, without the hasBounceData or hasResponseData check.
     */
    public String getSuccessfulEmailCount() { 
        if( historyData == null )
            return "0";
        else
            return nodecimalformat.format( historyData.getSuccessfulEmailCount() );
    }   // getSuccessfulEmailCount

    /**
     * Delivered is pushed minus failed minus both bounce kinds. With 950 successful, 50 failed, 20
     * soft and 10 hard bounces: 1000 − (50 + 20 + 10) = 920, shown as "920".
     */
    public String getDeliveredEmailCount() {
        if( hasBounceData ) {
            if( historyData == null ) {
                return "0";
            } else {
                return nodecimalformat.format( getPushed() - 
                                               (historyData.getFailedEmailCount()+
                                               softBounces+hardBounces) );
            }   
        } else {
            return noValue;
        }
    }   // getDeliveredEmailCount

    /**
     * Numeric form of the delivered count, without the hasBounceData check; getDeliveredPercent
     * divides it by getPushed().
     */
    public double getDeliveredEmailCountDouble() {
        if( historyData == null ) {
            return 0;
        } else {
            return ( getPushed() - 
                     (historyData.getFailedEmailCount()+
                      softBounces+hardBounces) );
        }   
    }   // getDeliveredEmailCountDouble

    /**
     * Failed sends plus both bounce kinds, so the same example gives 50 + 20 + 10 = 80; this and
     * the delivered count add up to the pushed count.
     */
    public String getFailedEmailCount() { 
        if( hasBounceData ) {
            if( historyData == null )
                return "0";
            else {
                return nodecimalformat.format( historyData.getFailedEmailCount()+
                                               softBounces+hardBounces );
            }
        } else {
            return noValue;
        }
    }   // getFailedEmailCount

    
    /**
     * Read from the history totals, not from the local open counters; as in the next three
     * getters, a missing history gives "0" before the flag is checked.
     */
    public String getNumberEmailsOpened() { 
        if( historyData == null )
            return "0";
        else {
            if( hasResponseData )
                return nodecimalformat.format( historyData.getNumberEmailsOpened() );
            else
                return noValue;
        }
    }   // getNumberEmailsOpened

    
    /**
     * Unique opens from the history totals; "0" without history, noValue for types without
     * response data.
     */
    public String getUniqueEmailsOpened() { 
        if( historyData == null ) 
            return "0";
        else {
            if( hasResponseData )
                return nodecimalformat.format( historyData.getUniqueEmailsOpened() );
            else
                return noValue;
        }
    }   // getUniqueEmailsOpened

    /**
     * Total click-throughs from the history totals; "0" without history, noValue for types without
     * response data.
     */
    public String getNumberClickThrus() { 
        if( historyData == null ) 
            return "0";
        else {
            if( hasResponseData )
                return nodecimalformat.format( historyData.getNumberClickThrus() );
            else
                return noValue;
        }
    }   // getNumberClickThrus

    /**
     * Unique click-throughs from the history totals; "0" without history, noValue for types
     * without response data.
     */
    public String getUniqueClickThrus() { 
        if( historyData == null ) 
            return "0";
        else {
            if( hasResponseData )
                return nodecimalformat.format( historyData.getUniqueClickThrus() );
            else
                return noValue;
        }
    }   // getUniqueClickThrus

    
    /**
     * The zero-pushed guard avoids dividing by zero; otherwise 920 delivered out of 1000 pushed
     * gives 92.0 and "92.00%".
     */
    public String getDeliveredPercent() {
        if( hasBounceData ) {
            if( historyData == null || getPushed() == 0 )
                return "0.00%";

             double pct = (getDeliveredEmailCountDouble()/getPushed())*100;
             return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getDeliveredPercent();

    /**
     * Uses the history's total opens, not numHtmlEmailOpens. The missing-history and zero-pushed
     * check comes before the flag, so such a broadcast shows "0.00%" even when it has no response
     * data.
     */
    public String getHtmlOpenedPercent() {
        if( historyData == null || getPushed() == 0 )
            return "0.00%";

        if( hasResponseData ) {
            double pct = (historyData.getNumberEmailsOpened()/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getHtmlOpenedPercent();

    /**
     * Total click-throughs over pushed: 40 out of 1000 gives "4.00%"; the same check order as the
     * open percentage applies.
     */
    public String getNumClickThrusPercent() {
        if( historyData == null || getPushed() == 0 )
            return "0.00%";

        if( hasResponseData ) {
            double pct = (historyData.getNumberClickThrus()/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getNumClickThrusPercent();

    
    /**
     * Unique click-throughs over pushed, for example 25 out of 1000 gives "2.50%".
     */
    public String getUniqueClickThrusPercent() {
        if( historyData == null || getPushed() == 0 )
            return "0.00%";

        if( hasResponseData ) {
            double pct = (historyData.getUniqueClickThrus()/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getUniqueClickThrusPercent();

    /**
     * Unique opens over pushed, for example 250 out of 1000 gives "25.00%".
     */
    public String getUniqueEmailOpensPercent() {
        if( historyData == null || getPushed() == 0 )
            return "0.00%";

        if( hasResponseData ) {
            double pct = (historyData.getUniqueEmailsOpened()/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getUniqueEmailOpensPercent();

    /**
     * (failed + soft + hard) over pushed: 80 out of 1000 gives "8.00%", which with the delivered
     * percentage adds up to 100.
     */
    public String getNotDeliveredPercent() {
        if( hasBounceData ) {
            if( historyData == null || getPushed() == 0 )
                return "0.00%";
            double pct = ((historyData.getFailedEmailCount()+
                           softBounces+hardBounces)/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getNotDeliveredPercent

    
    /**
     * No history check is needed, since getPushed() already returns 0 without history; 20 soft
     * bounces out of 1000 gives "2.00%".
     */
    public String getSoftBouncePercent() {
        if( hasBounceData ) {
            if( getPushed() == 0 )
                return "0.00%";
                
            double pct = (softBounces/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getSoftBouncePercent

    /**
     * 10 hard bounces out of 1000 pushed gives "1.00%".
     */
    public String getHardBouncePercent() {
        if( hasBounceData ) {
            if( getPushed() == 0 )
                return "0.00%";
            double pct = (hardBounces/getPushed())*100;
            return format.format( pct )+"%";
        } else {
            return noValue;
        }
    }   // getHardBouncePercent

    /***************************************************************************
     * gatherBounceData
     * 
     * This method counts soft and hard bounces for the broadcast from the
     * reply table of the bounce configuration. Rows whose type is
     * "HardBounce" count as hard bounces, all other typed rows as soft bounces.
     * 
     **************************************************************************/
    private void gatherBounceData() {
        // conn is never closed by this method; only stmt is closed, on each path that created one.
        Connection conn = null;
        BulkEmailBounceConfig c = null;
        try {
            // A failed lookup is recorded, and either that failure or a null configuration ends
            // bounce gathering with both counts at 0.
            c = besIface.getBounceConfigObject();
        }catch(Exception e) {
            ReportException re = new ReportException(e,
                BroadcastUtil.formatMessage("ReplyMgrNotAcquired.txt",
                                            broadcast.getGroupPath(),
                                            broadcast.getName(),
                                            moniker), moniker, "bounce");
            exceptions.add(re);
        }
        if( c == null ) 
            return;

        // The configuration's JDBC driver, URI, user and password form the provider that hsr uses
        // to supply the connection.
        BulkEmailDataProvider dp = new BulkEmailDataProviderImpl( 
                    c.getJDBCDriver(), c.getJDBCUri(), c.getJDBCUser(), c.getJDBCPassword() );

        Statement stmt = null;
        try {
            // A failed connection is recorded, and the null conn then ends the method before any
            // query is built.
            conn = hsr.getConnectionFromCache( dp );
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY ,ResultSet.CONCUR_READ_ONLY );
            if (conn.getClass().toString().indexOf("mysql") != -1) {
                stmt.setFetchSize(java.lang.Integer.MIN_VALUE);
            }
        } catch( Exception e ){
            ReportException re = new ReportException(e,
                     BroadcastUtil.formatMessage("NoReplyTableConn.txt",
                                                 dp.getURI(),
                                                 dp.getDriver() ) +
                     BroadcastUtil.formatMessage("IncompleteDataForBroadcast.txt",
                                                 "reply",
                                                 broadcast.getGroupPath(),
                                                 broadcast.getName() ),
                                                 moniker, "bounce" );
            exceptions.add(re);
        }

        if( conn == null )
            return;
        
        // LIKE '%moniker%' matches every reply id that contains the moniker anywhere in it.
        String sql = "select id,type from " +
                     c.getJDBCTable() + 
                     " where (id LIKE '%"+ quoteSql(broadcast.getMoniker()) +"%')";

        // When the connection class name contains "teradata", the type column is named type_;
        // either way it is read as column 2.
        if( conn.getClass().toString().indexOf("teradata") != -1 ) {
            sql = "select id,type_ from " + c.getJDBCTable() +
                  " where (id LIKE '%"+ quoteSql(broadcast.getMoniker()) +"%')";
        }

        
        ResultSet rs = null;
        try {
            // A failed query is recorded and leaves rs null, which closes the statement and
            // returns below.
            rs = stmt.executeQuery(sql);
        } catch( Exception e ) {
            ReportException re = new ReportException(e,
                        BroadcastUtil.formatMessage("QueryFailedRT.txt",
                                                    sql,
                                                    dp.getURI(),
                                                    dp.getDriver() ) +
                        BroadcastUtil.formatMessage("IncompleteReplyDataForBroadcast.txt",
                                                    broadcast.getGroupPath(),
                                                    broadcast.getName(),
                                                    moniker ), moniker, "bounce");
            exceptions.add(re);
        }

        if( rs == null ) {
            try {
            if( stmt != null )
                stmt.close();
            }catch(Exception e ) {}
            return;
        }

        try {
            while( rs.next() ) {
                // Column 2 is the type; rows with a null type are skipped entirely, and the rest
                // are trimmed and compared ignoring case, so "hardbounce " counts as hard.
                String type = rs.getString( 2 );
                if( type == null)
                    continue;
                type = type.trim();
                
                if( type.equalsIgnoreCase("HardBounce") )
                    hardBounces++;
                else 
                    softBounces++;
            }
            // The result set is closed here only after a full read; on failure it stays open until
            // the statement close below, which under JDBC also closes it.
            try {
                if( rs != null )
                    rs.close();
            }catch(Exception e) {}
        } catch( Exception e ) {
            ReportException re = new ReportException(e,
                BroadcastUtil.formatMessage("ProcessingFailed.txt",
                                            "reply") +
                BroadcastUtil.formatMessage("IncompleteReplyDataForBroadcast.txt",
                                            broadcast.getGroupPath(),
                                            broadcast.getName(),
                                            moniker ), moniker, "bounce");
            exceptions.add(re);
        }
        
        try {
        // Closes the statement on both the success and the failure path.
        if( stmt != null )
            stmt.close();
        }catch(Exception e ) {}
    }   // gatherBounceData

    
    /**
     * Raw open counters, unformatted and without the hasResponseData check.
     */
    public double getNumAolEmailOpensDouble() { return numAolEmailOpens; }
    public double getNumHtmlEmailOpensDouble() { return numHtmlEmailOpens; }
    public double getNumTextEmailOpensDouble() { return numTextEmailOpens; }

    /**
     * Whole-number string of the local Aol open counter, or noValue for types without response
     * data.
     */
    public String getNumAolEmailOpens() { 
        if( hasResponseData )
            return nodecimalformat.format( numAolEmailOpens );
        else
            return noValue;
    }
    public String getNumHtmlEmailOpens() { 
        if( hasResponseData )
            return nodecimalformat.format( numHtmlEmailOpens );
        else
            return noValue;
    }
    public String getNumTextEmailOpens() {
        if( hasResponseData )
            return nodecimalformat.format( numTextEmailOpens );
        else
            return noValue;
    }

    /**
     * Uses the local counter, not the history totals: 30 Aol opens out of 1000 pushed gives
     * "3.00%".
     */
    public String getNumAolEmailOpensPercent() { 
        if( hasResponseData ) {
            if( getPushed() == 0 )
                return "0.00%";
            double pct = (numAolEmailOpens/getPushed())*100;
            return format.format( pct )+"%";
        } else
            return noValue;

    }   // getNumAolEmailOpensPercent

    /**
     * numHtmlEmailOpens over pushed, so 600 out of 1000 gives "60.00%"; this differs from
     * getHtmlOpenedPercent, which uses the history's total opens.
     */
    public String getNumHtmlEmailOpensPercent() {
        if( hasResponseData ) {
            if( getPushed() == 0 )
                return "0.00%";
            
            double pct = (numHtmlEmailOpens/getPushed())*100;
            return format.format( pct )+"%";
        } else
            return noValue;
    }   // getNumHtmlEmailOpensPercent

    /**
     * Local text open counter over pushed, for example 5 out of 1000 gives "0.50%".
     */
    public String getNumTextEmailOpensPercent() { 
        if( hasResponseData ) {
            if( getPushed() == 0 )
                return "0.00%";
            
            double pct = (numTextEmailOpens/getPushed())*100;
            return format.format( pct )+"%";
        } else
            return noValue;
    }   // getNumTextEmailOpensPercent

    /**
     * These setters overwrite the counters that classifyData filled, and the string and percentage
     * getters then report the new values; nothing in this class calls them.
     */
    public void setNumAolEmailOpens( double d ) { numAolEmailOpens = d; }
    public void setNumHtmlEmailOpens( double d ) { numHtmlEmailOpens = d; }
    public void setNumTextEmailOpens( double d ) { numTextEmailOpens = d; }

    // CLICK THRU  //////////////////////////////////////////////////////////
    public double getNumAolEmailClicksDouble() { return numAolEmailClicks; }
    public double getNumHtmlEmailClicksDouble() { return numHtmlEmailClicks; }
    public double getNumTextEmailClicksDouble() { return numTextEmailClicks; }

    /**
     * Whole-number strings of the local click counters, or noValue for types without response
     * data.
     */
    public String getNumAolEmailClicks() { 
        if( hasResponseData )
            return nodecimalformat.format( numAolEmailClicks );
        else
            return noValue;
    }
    public String getNumHtmlEmailClicks() { 
        if( hasResponseData )
            return nodecimalformat.format( numHtmlEmailClicks );
        else
            return noValue;
    }
    public String getNumTextEmailClicks() {
        if( hasResponseData )
            return nodecimalformat.format( numTextEmailClicks );
        else
            return noValue;
    }

    /**
     * Local Aol click counter over pushed, for example 12 out of 1000 gives "1.20%".
     */
    public String getNumAolEmailClicksPercent() { 
        if( hasResponseData ) {
            if( getPushed() == 0 )
                return "0.00%";
            double pct = (numAolEmailClicks/getPushed())*100;
            return format.format( pct )+"%";
        } else
            return noValue;

    }   // getNumAolEmailClicksPercent

    /**
     * Local html click counter over pushed, so 40 out of 1000 gives "4.00%".
     */
    public String getNumHtmlEmailClicksPercent() {
        if( hasResponseData ) {
            if( getPushed() == 0 )
                return "0.00%";
            
            double pct = (numHtmlEmailClicks/getPushed())*100;
            return format.format( pct )+"%";
        } else
            return noValue;
    }   // getNumHtmlEmailClicksPercent

    /**
     * Local text click counter over pushed; "0.00%" when nothing was pushed.
     */
    public String getNumTextEmailClicksPercent() { 
        if( hasResponseData ) {
            if( getPushed() == 0 )
                return "0.00%";
            
            double pct = (numTextEmailClicks/getPushed())*100;
            return format.format( pct )+"%";
        } else
            return noValue;
    }   // getNumTextEmailClicksPercent


    /********************************************************************
     * 
     * DYNAMIC STUFF
     *
     *******************************************************************/
    
    
    public String getDynamicAbortCount() {
        // Whole-number string of the history's excluded email count; it reads historyData
        // directly, with no "0" fallback.
        return nodecimalformat.format( historyData.getExcludedEmailCount() );
    }

    public double getDynamicAbortCountDouble() {
        // Numeric form of the excluded email count, read directly from historyData.
        return historyData.getExcludedEmailCount();
    }
    
}   // BroadcastReportData
