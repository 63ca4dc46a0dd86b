/*
 * Runs a broadcast from the command line. It resolves the broadcast and applies argument overrides
 * for the JDBC provider, input table, response table and ASP subject or WAP URL. Before
 * scheduling, it checks that the database is reachable, that the table's columns can be read, and
 * that the address column exists. Any failed check prints a message from ebTool's property bundle,
 * wrapped in error tags when "xml" is present, and returns without scheduling. A remote error
 * whose cause message equals the InputTableEmpty.txt text is reported as a successful schedule.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

public class ebExecuteCommand implements ebCommandInterface {

    /**
     * Static method to execute the execute command
     */
    public static void doCommand( BulkEmailServer server,
            Properties cmdLineArguments,
            boolean debug,
            PrintWriter out ) throws Exception {

        java.util.Properties props = ebTool.getProperties();
        BulkEmailBroadcast broadcast = null;
        BulkEmailJob job = null;
        try {

            String name = cmdLineArguments.getProperty("broadcast",null);
            String moniker = cmdLineArguments.getProperty("moniker", null );
            String table = cmdLineArguments.getProperty("table",null);
            String uri = cmdLineArguments.getProperty("jdbc_uri",null);
            String driver = cmdLineArguments.getProperty("jdbc_driver",null);
            String userid = cmdLineArguments.getProperty("jdbc_userid",null);
            String password = cmdLineArguments.getProperty("jdbc_password",null);
            String rtable = cmdLineArguments.getProperty("rtable",null);
            String subject = cmdLineArguments.getProperty("subject",null);
            String wap_url = cmdLineArguments.getProperty("wap_url",null);
            String rtablebase = cmdLineArguments.getProperty("rtablebase",null);
            String appid = cmdLineArguments.getProperty("appid",null);

            // Tracks whether the broadcast object itself must be sent for execution rather than
            // just its moniker; a table argument or an ASP subject or wap_url sets it, but JDBC
            // provider arguments alone leave it false.
            boolean override = false;

            if ( table != null )
                override = true;

            // At least one of broadcast or moniker is required; otherwise the two usage lines are
            // printed and nothing runs.
            if ( name==null && moniker==null ) {
                if ( cmdLineArguments.containsKey("xml") )
                    out.println("<error>");
                out.println( props.getProperty("BadExecute1.txt") );
                out.println( props.getProperty("BadExecute2.txt") );
                if ( cmdLineArguments.containsKey("xml") )
                    out.println("</error>");
                return;
            }


            broadcast = ebTool.resolveBroadcast( server, cmdLineArguments, out );

            // An empty uri or driver is ignored, but userid and password are applied even when
            // empty.
            if ( uri != null && !uri.equalsIgnoreCase("") )
                broadcast.setProviderURI(uri);

            if ( driver != null && !driver.equalsIgnoreCase("") )
                broadcast.setProviderDriver( driver );

            if ( userid != null )
                broadcast.setProviderUserId( userid );

            if ( password != null )
                broadcast.setProviderPassword( password );

            if ( table!=null )
                broadcast.setTable( table );

            // Reads the values back so the locals hold the effective settings: the argument when
            // one was given, otherwise the broadcast's stored value. These drive the connection
            // check below.
            uri = broadcast.getProviderURI();
            password = broadcast.getProviderPassword();
            driver = broadcast.getProviderDriver();
            userid = broadcast.getProviderUserId();
            table = broadcast.getTable();

            if ( rtable != null && broadcast instanceof BulkEmailDynamicBroadcast ) {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                db.setResponseTable( rtable );
            }

            // Applied after rtable, so it wins when both are given; for example, base "resp" at
            // 1000 milliseconds gives response table "resp_1000".
            if ( rtablebase != null && broadcast instanceof BulkEmailDynamicBroadcast ) {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
                db.setResponseTable( rtablebase + "_" + System.currentTimeMillis() );
            }

            if ( broadcast instanceof AspBroadcast ) {

                AspBroadcast ab = (AspBroadcast)broadcast;

                // Subject and wap_url apply only to ASP broadcasts, and either one forces the
                // object itself to be sent.
                if ( subject != null || wap_url != null ) {
                    if ( subject != null )
                        ab.setSubject(subject);
                    if ( wap_url != null )
                        ab.setWapUrl(wap_url);

                    override = true;
                }
            }

            BulkEmailDataProvider provider = null;

            provider = new BulkEmailDataProviderImpl(driver,uri,userid,password);

            if ( provider !=null ) {
                // A null or empty effective table fails with BadExecute5.txt and nothing is
                // scheduled.
                if ( table!=null  && !table.equalsIgnoreCase("") ) {
                    // make sure we are connected
                    Vector v = null;
                    Connection m_connection = null;
                    // Opens a connection with the effective settings purely as a check; if it
                    // fails, BadExecute3.txt reports the uri, driver and user id.
                    try {
                        // check if we can connect with the url passed in.
                        m_connection = JDBCUtils.getDataConnection(driver, uri, userid, password, null );
                    } catch ( Exception exception ) {
                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("<error>");

                        String msg = ebTool.formatMessage("BadExecute3.txt", uri, driver, userid );
                        out.println( msg );

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("</error>");

                        return;
                    }

                    // check if we can read from the table
                    try {
                        // If reading the column names fails, the table is treated as unreadable
                        // (BadExecute6.txt), and the connection is closed before returning.
                        v = JDBCUtils.getTableColumns(m_connection, table, true);
                    }
                    catch ( Exception re ) {

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("<error>");

                        String msg = ebTool.formatMessage("BadExecute6.txt", table );
                        out.println( msg );

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("</error>");

                        if ( m_connection != null ) m_connection.close();
                        return;
                    }
                    // A null column list is reported separately from a read failure, with
                    // BadExecute4.txt.
                    if (v==null) {

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("<error>");

                        String msg = ebTool.formatMessage("BadExecute4.txt", table );
                        out.println( msg );

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("</error>");

                        if ( m_connection != null ) m_connection.close();
                        return;
                    }

                    // check for the addr variable existing
                    boolean found = false;
                    // The address variable is matched against column names case-insensitively; for
                    // example, address variable "EMAIL" matches column "email".
                    for ( int j = 0; j < v.size(); j++ )
                        if ( ((String)v.get(j)).equalsIgnoreCase( broadcast.getAddrVar() ) )
                        {
                            found = true;
                            break;
                        }

                    if ( !found ) {

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("<error>");

                        String msg = ebTool.formatMessage("BadAddress.txt", broadcast.getAddrVar(), table );
                        out.println( msg );

                        if ( cmdLineArguments.containsKey("xml") )
                            out.println("</error>");

                        if ( m_connection != null ) m_connection.close();
                        return;
                    }

                    // The check connection is closed here and is not used for scheduling.
                    if ( m_connection != null )
                        m_connection.close();
                } else {

                    if ( cmdLineArguments.containsKey("xml") )
                        out.println("<error>");

                    String msg = props.getProperty("BadExecute5.txt");
                    out.println( msg );

                    if ( cmdLineArguments.containsKey("xml") )
                        out.println("</error>");

                    return;
                }

                broadcast.setTable( table );

                // Only the presence of temp_table matters; its value is ignored.
                broadcast.setUsingTempTable(cmdLineArguments.containsKey("temp_table"));

                // Without an override only the moniker goes to the server; with one, the broadcast
                // object is passed after appid is applied.
                if ( !override )
                    job = server.executeEmailBroadcast( broadcast.getMoniker() );
                else {
                    if ( appid != null )
                        broadcast.setAppId( appid );
                    job = server.executeEmailBroadcast( broadcast );
                }

                if ( cmdLineArguments.containsKey("xml") )
                    out.println("<success/>");

                // The job id returned by the server is printed after the schedule confirmation.
                out.println( ebTool.formatMessage( "Scheduled.txt", broadcast.getName() ) );
                out.println( ebTool.formatMessage( "ScheduledJid.txt", job.getJID() ) );

            } else {
                if ( cmdLineArguments.containsKey("xml") )
                    out.println("<error>");

                String msg = ebTool.formatMessage( "BadExecute3.txt", uri, driver, userid );
                out.println( msg );

                if ( cmdLineArguments.containsKey("xml") )
                    out.println("</error>");
            }
        } catch ( Exception e ) {

            // A RemoteException's detail holds the cause; its message is compared
            // case-insensitively with the InputTableEmpty.txt text.
            String messsage = null;
            if ( e instanceof RemoteException && ((RemoteException)e).detail != null )
                messsage = ((RemoteException)e).detail.getMessage();
            String inputTableEmptyMsg = props.getProperty("InputTableEmpty.txt");
            // An empty input table still counts as scheduled, so the success tag and message are
            // printed and the stack trace goes to standard error rather than to out.
            if ( e instanceof RemoteException && inputTableEmptyMsg.equalsIgnoreCase(messsage)) {
                if ( cmdLineArguments.containsKey("xml") )
                    out.println("<success/>");
                out.println( ebTool.formatMessage( "ScheduledWithEmptyInputTable.txt", broadcast.getName() ) );
                e.printStackTrace();
            } else {
                if ( cmdLineArguments.containsKey("xml") )
                    out.println("<error>");

                // Falls back to toString when the exception has no message, so the checks below
                // always have a non-null string.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();

                // Messages that already start with "ERROR:" are printed unchanged; all others go
                // through postError.
                if (!msg.startsWith("ERROR:"))
                    ebTool.postError( out, msg);
                else
                    out.println(msg);

                if ( debug )
                    e.printStackTrace( out );

                if ( cmdLineArguments.containsKey("xml") )
                    out.println("</error>");
            }
        }

    }


    /**
     * Static method to print help for the execute command
     */
    public static void doCommandHelp( PrintWriter out ) {
        // Prints the ExecuteUsage.txt entry of ebTool's property bundle after a blank line.
        out.println();
        java.util.Properties props = ebTool.getProperties();
        out.println( props.getProperty("ExecuteUsage.txt" ) );
    }
}
