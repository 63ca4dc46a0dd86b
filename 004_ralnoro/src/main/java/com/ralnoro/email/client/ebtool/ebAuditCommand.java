/*
 * Prints the audit records of bulk email broadcasts, either as a dump of one broadcast's
 * server-side audit stream or as XML rows for one recipient. For the recipient audit,
 * doRecipientAudit picks dynamic broadcasts executed within a period of days and hands each one to
 * scanBroadcast. scanBroadcast removes duplicate audit tables from the broadcast's history, then
 * queries each remaining table for the recipient. convertRSToXML writes each row as an element and
 * counts the rows. A ConnectionCache created per recipient audit is shared by every scanned
 * broadcast and closed once at the end.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.webapps.ConnectionCache;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

public class ebAuditCommand implements ebCommandInterface {

	//////////////////////////////////////////////////////////////////
	// Dumps the audit stream of a broadcast, or the audit rows of
	// a single recipient when -recipient is given.
	//////////////////////////////////////////////////////////////////
	public static void 
doCommand(
	BulkEmailServer	server,
	Properties		cmdLineArguments,
	boolean			debug,
	PrintWriter		out )
throws Exception {

		try {

			PrintWriter outstream = null;

			BulkEmailBroadcast broadcast = null;

			// The recipient branch is checked before -out is read, so a recipient audit always
			// writes to out, never to a file.
			if (cmdLineArguments.containsKey("recipient")) {
				doRecipientAudit(server,cmdLineArguments,debug,out);			
				return;
			}
			
			if (cmdLineArguments.containsKey("out")) {
				String file = cmdLineArguments.getProperty("out");
				FileOutputStream fs = new FileOutputStream(file);
				// The file is written as UTF-8 through its own PrintWriter, while errors still go
				// to out.
				outstream = new PrintWriter( new OutputStreamWriter(fs,"UTF-8") );
			} else {
				outstream = out;
			}

			// Resolve broadcast
			broadcast = ebTool.resolveBroadcast(server,cmdLineArguments,out);

			// The audit stream is fetched by the resolved broadcast's moniker and wrapped in an
			// adapter so ebTool.streamDump can read it.
			BulkEmailServerRemoteStream audit = 
			    server.getBroadcastAuditStream(broadcast.getMoniker());
			
			BulkEmailServerStreamAdapter adapter = 
			    new BulkEmailServerStreamAdapter(audit);
			
			ebTool.streamDump(adapter,outstream);
			// Flushing pushes any buffered text to the file before the streams are closed.
			outstream.flush();
			audit.close();
			adapter.close();
		}
		catch ( Exception e ) {
			if (cmdLineArguments.containsKey("xml"))
				out.println("<error>");
			// Some exceptions carry no message, so toString is used instead of printing null.
			String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
			// Messages that already begin with "ERROR:" are printed as they are; any other message
			// goes through ebTool.postError.
			if (!msg.startsWith("ERROR:"))
				ebTool.postError(out, msg);
			else
				out.println(msg);

			if (cmdLineArguments.containsKey("xml"))
				out.println("</error>");
			if (debug) {
				e.printStackTrace(out);
			}
		}
	
	
	
	} 	
	
public static void 
doCommandHelp(
	PrintWriter out ) {

	out.println();
	Properties props = ebTool.getProperties();
	out.println( props.getProperty("AuditUsage.txt") );
}

public static void
doRecipientAudit(
	BulkEmailServer	server, 
	Properties		cmdLineArguments,
	boolean			debug,
	PrintWriter		out )
throws Exception {

	String addr = cmdLineArguments.getProperty("recipient", null);
	if (addr == null)
		throw new Exception( ebTool.getProperties().getProperty("RecipientSpecify.txt") );

	// The period is in days and defaults to 14; a value that is not a number makes parseLong throw
	// out of this method.
	String pValue = cmdLineArguments.getProperty("period", "14");

	long period = Long.parseLong(pValue);
	long cutoff = System.currentTimeMillis(); 
	long size = 0;
	ConnectionCache connectionCache = new ConnectionCache();

	// period is given in days
	if (period != 0) {
		// Days are turned into milliseconds, e.g. 14 * 86,400,000 = 1,209,600,000 ms subtracted
		// from the current time.
		period *= 1000 * 60 * 60 * 24;
		cutoff -= period;
	} else {
		// A zero period gives a cutoff of -1, which is passed to the server, and the filter below
		// then accepts every dynamic broadcast.
		cutoff = -1;
	}

	Vector v = server.getEmailBroadcasts(cutoff);

		for (int i=0; i<v.size(); i++) {

		Object o = v.get(i);
		
		// Only dynamic broadcasts are scanned; every other object in the vector is skipped.
		if (o instanceof BulkEmailDynamicBroadcast == false)
			continue;

		BulkEmailDynamicBroadcast b = (BulkEmailDynamicBroadcast) o;

		// Only scan broadcasts last executed after the cutoff
		if (period == 0 || (Math.abs(b.getLastExecutionTime()) > cutoff)) {
			// The absolute value of the last execution time is compared with the cutoff, so a
			// negative stored time counts by its magnitude.
			size += scanBroadcast(server, cmdLineArguments, addr, b, out, connectionCache);
		}

	}

	// The total row count goes to standard output, not to the out writer.
	System.out.println( size );
	
	try {
		// Cached connections are closed after every broadcast has been scanned; any error while
		// closing is ignored.
		if (connectionCache!=null)
	 		connectionCache.closeConnections();
	} catch (Exception ignore) {
	}
}

private static long
scanBroadcast(
	BulkEmailServer s, 
	Properties		cmdLineArguments,
	String			addr, 
	BulkEmailBroadcast b, 
	PrintWriter		out,
	ConnectionCache connectionCache ) {

	Connection connection = null;
	boolean debug = cmdLineArguments.containsKey("debug");
	long count = 0;

	try {
		// Each history record can name its own audit table and data provider.
		Vector historyRecords = s.getHistoryRecords(b.getMoniker());
		int i, j;

		// Drop records without audit info and duplicate audit tables
		for (i=historyRecords.size()-1; i>=0; i--) {

			// Walking backwards means removing entry i never shifts the entries still to be
			// visited, so the earliest record for each table and provider is kept.
			HistoryRecord historyRecord1 = (HistoryRecord) historyRecords.get(i);
	
			if (historyRecord1.getAuditTable() == null || historyRecord1.getAuditProvider() == null) {
				historyRecords.removeElementAt(i);
				continue;
			}
			
			// Record i is compared only with earlier records; e.g. in [A, B, A2] where A2 has A's
			// table and provider URI, A2 is removed.
			for (j=0; j<i; j++) {

				HistoryRecord historyRecord2 = (HistoryRecord) historyRecords.get(j);
				
				if (historyRecordAuditTableDuplicate( historyRecord1, historyRecord2) == true) {
					historyRecords.removeElementAt(i);				
					break;
				}
			}
		}

		for (int k=0; k<historyRecords.size(); k++) {

			HistoryRecord historyRecord = (HistoryRecord)historyRecords.get(k);
			BulkEmailDataProvider dataProvider = historyRecord.getAuditProvider();
			String table = historyRecord.getAuditTable();

			try {

				// Connections come from the shared cache, so several tables on one provider reuse
				// one connection.
				connection = connectionCache.getConnection(dataProvider);

				// The vars list may name only columns the audit table's metadata lists
				String vars = cmdLineArguments.getProperty("vars", "*");
				if (!vars.trim().equals("*")) {
					Vector columns = JDBCUtils.getTableColumns(connection, table, true);
					String varray[] = vars.split(",");
					for (int n=0; n<varray.length; n++) {
						if (!columns.contains(varray[n].trim().toUpperCase()))
							throw new Exception("No column " + varray[n].trim() + " in " + table + ".");
					}
				}

				// The result holds the requested columns of the audit rows that match both the
				// broadcast moniker and the address.
				String sql = "select " + vars + " from " + table;

				sql += " where (broadcast=? ";

				sql += "and address=?)";

	            PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	            
	            // stream rows one at a time with the mysql jdbc driver
	            if (connection.getClass().toString().indexOf("mysql")!=-1) {
	                // The check only looks for "mysql" in the connection's class name; other
	                // drivers keep their default fetch size.
	                stmt.setFetchSize(Integer.MIN_VALUE);
	            }

				stmt.setString(1, b.getMoniker());
				// The address is lower-cased before binding, so the lookup matches only addresses
				// stored in lower case.
				stmt.setString(2, addr.toLowerCase());

				ResultSet rs = stmt.executeQuery();

				// With -count the rows are still counted but not written as XML.
				count += convertRSToXML(
								s,
								rs, 
								out,
								"<AUDIT>", 
								"</AUDIT>", 
								!cmdLineArguments.containsKey("count"), // don't convert if COUNT is passed
								cmdLineArguments.containsKey("cdata"),
								b);
				
				rs.close();

			} catch (Exception je) {
				// A failing table, including one that fails the -vars check, is skipped; its stack
				// trace is printed only with -debug.
				if (debug)
					je.printStackTrace();
			}

		}

	} catch (Exception e) {
		e.printStackTrace();
	}

	return count;	
}

public static boolean
historyRecordAuditTableDuplicate(
	HistoryRecord hr1, HistoryRecord hr2 ) {

	String table1 = hr1.getAuditTable();
	BulkEmailDataProvider uri1 = hr1.getAuditProvider();
	String table2 = hr2.getAuditTable();
	BulkEmailDataProvider uri2 = hr2.getAuditProvider();
	
	return isDuplicateProviderAndTable(table1, uri1, table2, uri2);	
}

public static boolean
isDuplicateProviderAndTable(
	String table1, BulkEmailDataProvider dp1,
	String table2, BulkEmailDataProvider dp2 ) {

	// Both the table name and the provider URI must be equal, compared case-sensitively.
	if (table1.equals(table2) && dp1.getURI().equals(dp2.getURI()))
		return true;
	else
		return false;
}

public static long
convertRSToXML(
	BulkEmailServer s,
	ResultSet rs, 
	PrintWriter out, 
	String openTag, 
	String closeTag,
	boolean emit,
	boolean cdata,
	BulkEmailBroadcast b ) throws Exception {

	ResultSetMetaData rsmd = null;
	String value;
	rsmd = rs.getMetaData();
	int cc = rsmd.getColumnCount();
	int i = 0;
	String tag;
	long count = 0;
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	// Every row is counted, whether or not it is written.
	while (rs.next()) {
		count++;

		if (emit == true) {
			out.println(openTag);

			for (i=1; i<=cc; i++) {

				// Column names become tag names, e.g. "count(*)" becomes "COUNT(*)" and then
				// "COUNT", and "FROM_" becomes "FROM"; names starting with "_" or a digit also
				// become "COUNT".
				tag = rsmd.getColumnName(i).toUpperCase();
				if (tag == null || tag.trim().length() == 0)
					tag = "COUNT";
				if (tag.equalsIgnoreCase("FROM_"))
					tag = "FROM";
				if (tag.equalsIgnoreCase("TO_"))
					tag = "TO";
				if (tag.startsWith("COUNT"))
					tag = "COUNT";
				if (tag.startsWith("_"))
					tag = "COUNT";
				if (Character.isDigit(tag.charAt(0)))
					tag = "COUNT";

				out.print("<" + tag + ">");
				// A null column value produces an empty element.
				if (rs.getObject(i) != null) {
					value = rs.getObject(i).toString().trim();

					// A BESSTIME value that parses as a JDBC timestamp is rewritten in
					// yyyy-MM-dd'T'HH:mm:ss form, without fractional seconds; if it does not
					// parse, it is left unchanged.
					if (rsmd.getColumnName(i).equalsIgnoreCase("BESSTIME")) {
						try {
							Timestamp ts = Timestamp.valueOf(value);
							value = sf.format(ts);
						} catch (Exception e) {

						}
					} else if (rsmd.getColumnName(i).equalsIgnoreCase("DOMAIN")) {
						value = value.toUpperCase();
					} else if (rsmd.getColumnName(i).equalsIgnoreCase("EMBEDDED")) {
						try {
							// An EMBEDDED value that InternetAddress cannot parse is replaced by
							// ".".
							new InternetAddress(value);
						} catch (Exception e) {
							value = ".";
						}
					}

					// With -cdata the value is wrapped in a CDATA section; otherwise it is passed
					// through ebTool.descape.
					if (cdata == false) {
						value = ebTool.descape(value);
					} else {
						value = "<![CDATA[" + value + "]]>";
					}

					out.print(value);
				}
				out.println("</" + tag + ">");
			}

			out.println(closeTag);
		}

	}

	return count;

}

} // end of class
