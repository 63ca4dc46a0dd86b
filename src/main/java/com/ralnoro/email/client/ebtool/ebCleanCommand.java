/*
 * Drops the database table left by each broadcast in a broadcast group, using a JDBC connection
 * built from the command-line settings. Each table name is the -base value, an underscore and the
 * broadcast moniker from its eleventh character on. With -recurse, each subgroup found is handled
 * by a nested call to doCommand, which opens and closes its own connection. A failed DROP is
 * ignored so the remaining tables are still tried.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

public class ebCleanCommand
	implements ebCommandInterface {

	/**
	 * Static and overwritten on every call, so nested calls share one debug setting.
	 */
	private static boolean m_debug = false;

	//////////////////////////////////////////////////////////////////
	// Drops the per-broadcast tables of every broadcast in the
	// given group, recursing into subgroups when -recurse is set.
	//////////////////////////////////////////////////////////////////
	public static void
doCommand(
	BulkEmailServer	server,
	Properties		cmdLineArguments,
	boolean			debug,
	PrintWriter		out )
throws Exception {

		m_debug = debug;
		String driver = cmdLineArguments.getProperty( "jdbc_driver", "" );
		String user = cmdLineArguments.getProperty( "jdbc_userid", "" );
		String password = cmdLineArguments.getProperty( "jdbc_password", "" );
		String base = cmdLineArguments.getProperty( "base", "" );
		// The group path defaults to "//".
		String group = cmdLineArguments.getProperty( "path", "//" );
		String uri = cmdLineArguments.getProperty( "jdbc_uri", "" );
		BulkEmailBroadcastGroup g = server.getBroadcastGroup( group );
		Vector broadcasts = server.getGroupMembers( g );

		out.println( "NOTE: Cleaning broadcast artifacts on group \"" + g.getGroupPath() + "\"" );
		out.println();

		Connection m_connection;
		try {
			// If no connection can be made, only the error message is printed and nothing is
			// dropped.
			m_connection = JDBCUtils.getDataConnection( driver, uri, user, password, null );
		}
		catch ( Exception exception ) {
			out.println( exception.getMessage() );
			return;
		}

		try {
		for (int i=0; i<broadcasts.size(); i++) {

			// recurse if necessary
			if (broadcasts.get(i) instanceof BulkEmailBroadcastGroup
			 && cmdLineArguments.containsKey("recurse")) {
				BulkEmailBroadcastGroup child = (BulkEmailBroadcastGroup) broadcasts.get(i);
				// The child path is passed by overwriting the shared "path" argument, and it keeps
				// that value after the nested call returns.
				cmdLineArguments.setProperty("path", child.getGroupPath());
				out.println();
				doCommand(server,cmdLineArguments,debug,out);
			}

			// delete artifacts, if any
			if (broadcasts.get(i) instanceof BulkEmailBroadcast) {
				BulkEmailBroadcast b = (BulkEmailBroadcast) broadcasts.get(i);
				// Example: base "T" and moniker "0123456789ABCD" give table "T_ABCD"; a moniker
				// shorter than 10 characters makes substring throw.
				String table = base + "_" + b.getMoniker().substring(10);
				out.println("NOTE: Deleting " + table);
				String sql = "DROP TABLE " + table;
				if (m_debug == true)
					out.println("SQL: " + sql);

				try {
					Statement stmt = m_connection.createStatement();
					try {
						stmt.execute(sql);
					} finally {
						// The statement is closed even when the DROP fails.
						stmt.close();
					}
				} catch (Exception e) {
					// A failing DROP, such as one for a table that does not exist, is reported
					// only with debug.
					if (m_debug == true)
						e.printStackTrace(out);
				}

			}
		}

		} finally {
			// The connection is closed even if an exception escapes the loop.
			m_connection.close();
		}
	}

public static void
doCommandHelp(
	PrintWriter out ) {

	out.println();
	Properties props = ebTool.getProperties();
	out.println( props.getProperty("CleanUsage.txt") );
}


} // end of class
