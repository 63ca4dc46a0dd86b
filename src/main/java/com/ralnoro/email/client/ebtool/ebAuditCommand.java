/*
 * Reports audit data for broadcasts. By default it resolves one broadcast through
 * ebTool.resolveBroadcast and copies its remote audit stream to out, or to a UTF-8 file when the
 * out option is given. With recipient it instead scans dynamic broadcasts from the last period
 * days: doRecipientAudit picks the broadcasts, and scanBroadcast deduplicates each one's audit
 * tables by table name and provider URI, then queries rows for the address. convertRSToXML prints
 * each row as an AUDIT element and counts it. One ConnectionCache is shared by every scan and
 * closed at the end, and the total row count goes to standard output.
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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

public class ebAuditCommand implements ebCommandInterface
{
  /**
   * doCommand - see interface description
   *
   * @param server handle to the mailer RMI server
   * @param cmdLineArguments The Properties object representing the command line.
   * @param debug true if debug mode is turned on.
   * @throws Exception
   */
  public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, 
  	boolean debug, PrintWriter out) throws Exception
	{
    FileOutputStream fs = null;
    try
    {
    	PrintWriter outstream = null;
      BulkEmailBroadcast broadcast = null;

    	// Recipient mode returns before the out file is opened, so the out option has no effect
    	// there.
    	if(cmdLineArguments.containsKey("recipient"))
    	{
    		doRecipientAudit(server, cmdLineArguments, debug, out);
    		return;
    	}

    	if(cmdLineArguments.containsKey("out"))
    	{
        String file = cmdLineArguments.getProperty("out");
    		fs = new FileOutputStream(file);
    		outstream = new java.io.PrintWriter(new OutputStreamWriter(fs, "UTF-8"));
    	}
      else
      {
      	outstream = out;
      }

      // get broadcast and broadcast details
      broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);

      // get audit
      BulkEmailServerRemoteStream audit = server.getBroadcastAuditStream(broadcast.getMoniker());

      // create local adapter from the remote stream
      BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(audit);

      // dump the results to the print writer
      ebTool.streamDump(adapter, outstream);

			// Flushing first matters for the file case, whose writer buffers; the file stream
			// itself is closed in finally, also after an error.
			outstream.flush();
			audit.close();
			adapter.close();
    }
    catch(Exception e)
    {
    	if(cmdLineArguments.containsKey("xml"))out.println("<error>");
			// A null message falls back to toString so startsWith cannot fail; text already
			// starting with ERROR: is printed as is, and anything else goes through postError.
			String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
			if(!msg.startsWith("ERROR:"))
			{
				ebTool.postError(out, msg);
			}
			else
			{
      	out.println(msg);
			}
    	if(cmdLineArguments.containsKey("xml"))out.println("</error>");
      if(debug)e.printStackTrace(out);
    }
    finally
    {
      if(fs != null)
      {
        try { fs.close(); } catch(Exception ignore){}
      }
    }
	}

  /**
   * doCommandHelp - see interface description
   */
  public static void doCommandHelp(PrintWriter out)
  {
  	out.println();
    Properties props = ebTool.getProperties();
		out.println(props.getProperty("AuditUsage.txt"));
  }

  /**
	 * Method doRecipientAudit
	 *
	 * @param server
	 * @param cmdLineArguments
	 * @param debug
	 * @param out
	 * @throws Exception
	 */
	public static void doRecipientAudit(BulkEmailServer server, Properties 
		cmdLineArguments, boolean debug, PrintWriter out) throws Exception
	{
		long size = 0;
		String addr = cmdLineArguments.getProperty("recipient", null);
		if(addr == null) throw new Exception("A recipient must be specified.");
		// period is in days, with a default of 14; 14 days gives 14 * 86,400,000 = 1,209,600,000
		// ms subtracted from now. Zero sets the cutoff to -1 and lets every returned dynamic
		// broadcast through.
		String pValue = cmdLineArguments.getProperty("period", "14");
		long period = Long.parseLong(pValue);
		long cutoff = System.currentTimeMillis();
		ConnectionCache connectionCache = new ConnectionCache();

		if(period != 0)
		{
			period = (period * 1000L * 60L * 60L * 24L);
			cutoff = cutoff - period;
		}
		else
		{
			cutoff = -1;
		}

		Vector v = server.getEmailBroadcasts(cutoff);
		for(int i = 0; i < v.size(); i++)
		{
			Object o = v.get(i);
			if(o instanceof BulkEmailDynamicBroadcast)
			{
				BulkEmailDynamicBroadcast b = (BulkEmailDynamicBroadcast)o;
				// Only dynamic broadcasts are scanned, and only those whose last execution time,
				// taken as an absolute value, is later than the cutoff.
				if(period == 0 || Math.abs(b.getLastExecutionTime()) > cutoff)
				{
					size += scanBroadcast(server, cmdLineArguments, addr, b, out, 
						connectionCache);
				}
			}
		}
		
		// The total match count always goes to standard output.
		System.out.println(size);
		
		try
		{
			// The cache is closed only after all scans, since each scanBroadcast call draws its
			// connections from it.
			if(connectionCache != null) connectionCache.closeConnections();
		}
		catch(Exception ignore){}
	}
	
  /**
	 * Method scanBroadcast
	 *
	 * @param server
	 * @param cmdLineArguments
	 * @param addr
	 * @param b
	 * @param out
	 * @param connectionCache 
	 * @return long
	 */
	private static long scanBroadcast(BulkEmailServer server, Properties cmdLineArguments, 
		String addr, BulkEmailBroadcast b, PrintWriter out, ConnectionCache connectionCache)
	{
		// Local variables
		Connection connection = null;
		boolean debug = cmdLineArguments.containsKey("debug");
		long count = 0;
		
		try
		{
			Vector historyRecords = server.getHistoryRecords(b.getMoniker());
			// Walking backwards, records lacking an audit table or provider are dropped, as is any
			// record whose table and provider URI match an earlier one, so each table is queried
			// once; for A@p1, B@p1, A@p1, the last record is removed when compared with the first.
			for(int i = (historyRecords.size() - 1); i >= 0 ; i --)
			{
				HistoryRecord historyRecord1 = (HistoryRecord)historyRecords.get(i);
				if(historyRecord1.getAuditTable() == null || historyRecord1.getAuditProvider() == null)
				{
					historyRecords.removeElementAt(i);
					continue;
				}
				for(int j = 0; j < i; j ++)
				{
					HistoryRecord historyRecord2 = (HistoryRecord)historyRecords.get(j);
					if(historyRecordAuditTableDuplicate(historyRecord1, historyRecord2))
					{
						historyRecords.removeElementAt(i);
						break;
					}
				}
			}
			// Each remaining table is queried separately; a failure there is swallowed, with a
			// stack trace only in debug mode, so the other tables still count.
			for(int k = 0; k < historyRecords.size(); k ++)
			{
				HistoryRecord historyRecord = (HistoryRecord)historyRecords.get(k);
				BulkEmailDataProvider dataProvider = historyRecord.getAuditProvider();
				String table = historyRecord.getAuditTable();
				java.sql.PreparedStatement stmt = null;
				java.sql.ResultSet rs = null;
				try
				{
					// create your connection and statement
					connection = connectionCache.getConnection(dataProvider);

					// The vars list may name only columns the audit table's metadata lists
					String vars = cmdLineArguments.getProperty("vars", "*");
					// Each comma-separated name is trimmed and upper-cased before the lookup, so
					// vars="address, besstime" checks ADDRESS and BESSTIME; one unknown name skips
					// this table.
					if(!vars.trim().equals("*"))
					{
						Vector columns = JDBCUtils.getTableColumns(connection, table, true);
						String varray[] = vars.split(",");
						for(int n = 0; n < varray.length; n++)
						{
							if(!columns.contains(varray[n].trim().toUpperCase()))
								throw new Exception("No column " + varray[n].trim() + " in " + table + ".");
						}
					}
					// Rows match on the broadcast moniker as a string and on the lower-cased
					// address.
					String sql = "select " + vars + " from " + table;
					sql += " where (broadcast=? ";
					sql += "and address=?)";

					stmt = connection.prepareStatement(sql, 
						java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);

					// With the MySQL driver, a fetch size of Integer.MIN_VALUE on a forward-only,
					// read-only statement makes it stream rows instead of loading the whole
					// result.
					if(connection.getClass().toString().indexOf("mysql") != -1)
   	 				stmt.setFetchSize(Integer.MIN_VALUE);

					stmt.setString(1, String.valueOf(b.getMoniker()));
					stmt.setString(2, addr.toLowerCase());

					rs = stmt.executeQuery();

					// With count set, emit is false and rows are only counted; cdata selects CDATA
					// wrapping for values.
					count += convertRSToXML(server, rs, out, "<AUDIT>", "</AUDIT>", 
						(!cmdLineArguments.containsKey("count")), 
						(cmdLineArguments.containsKey("cdata")), b);
          rs.close();
		    }
				catch (java.lang.Exception je)
				{
					if(debug) je.printStackTrace();
				}
				finally
				{
					try { if(rs != null) rs.close(); } catch(Exception ignore){}
					try { if(stmt != null) stmt.close(); } catch(Exception ignore){}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}

  /**
	 * Method historyRecordAuditTableDuplicate
	 *
	 * @param hr1
	 * @param hr2
	 * @return boolean
	 */
	public static boolean historyRecordAuditTableDuplicate(HistoryRecord hr1, HistoryRecord hr2)
	{
		// Local variables
		boolean result = false;

		String table1 = hr1.getAuditTable(), table2 = hr2.getAuditTable();
		BulkEmailDataProvider uri1 = hr1.getAuditProvider(), uri2 = hr2.getAuditProvider();

		result = isDuplicateProviderAndTable(table1, uri1, table2, uri2);

		return result;
	}

  /**
	 * Method isDuplicateProviderAndTable
	 *
	 * @param table1
	 * @param dp1
	 * @param table2
	 * @param dp2
	 * @return boolean
	 */
	public static boolean isDuplicateProviderAndTable(String table1, BulkEmailDataProvider dp1, String table2, BulkEmailDataProvider dp2)
	{
		// Local variables
		boolean result = false;

		// Two records duplicate each other only when both the table names and the providers' URIs
		// are equal.
		if(table1.equals(table2) && dp1.getURI().equals(dp2.getURI()))
		{
			result = true;
		}
		return result;
	}

  /**
	 * Method convertRSToXML
	 *
	 * @param s
	 * @param rs
	 * @param out
	 * @param openTag
	 * @param closeTag
	 * @param emit
	 * @param cdata
	 * @param b
	 * @return long
	 * @throws Exception
	 */
	public static long convertRSToXML(BulkEmailServer s, ResultSet rs, PrintWriter out, String openTag, String closeTag, boolean emit, boolean cdata, BulkEmailBroadcast b) throws Exception
	{
		java.sql.ResultSetMetaData rsmd = null;
		rsmd = rs.getMetaData();
		int cc = rsmd.getColumnCount();
		int i = 0;
		long count = 0;

		// ISO8601 Date format
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// iterate the result set
		while(rs.next())
		{
			// increment row count
			count++;
			// count grows for every row, even when nothing is printed.
			if(emit)
			{
				// dump the start tag
				out.println(openTag);

				// dump the column values
				for (i = 1; i <= cc; i++)
				{
					// In case of empty column, use "count" for the tag
					String tag = rsmd.getColumnName(i).toUpperCase();
					// Column names are mapped to tags: an empty name becomes COUNT, FROM_ and TO_
					// become FROM and TO, and any name starting with COUNT, an underscore or a
					// digit becomes COUNT, so COUNT(*) is tagged COUNT.
					if (tag == null || tag.trim().length() == 0)
					{
						tag = "COUNT";
					}
					else if (tag.equalsIgnoreCase("FROM_"))
					{
						tag = "FROM";
					}
					else if (tag.equalsIgnoreCase("TO_"))
					{
						tag = "TO";
					}

					if (tag.startsWith("COUNT"))
					{
						tag = "COUNT";
					}
					else if (tag.startsWith("_"))
					{
						tag = "COUNT";
					}
					else if (java.lang.Character.isDigit(tag.charAt(0)))
					{
						tag = "COUNT";
					}


					out.print("<" + tag + ">");

					// A null value leaves the element empty
					if(rs.getObject(i) != null)
					{
						String value = rs.getObject(i).toString().trim();

						// BESSTIME values are reformatted with the pattern above; a value that
						// Timestamp.valueOf cannot parse is kept unchanged.
						if(rsmd.getColumnName(i).equalsIgnoreCase("BESSTIME"))
						{
							try
							{
								Timestamp ts = java.sql.Timestamp.valueOf(value);
								value = sf.format(ts);
							}
							catch(Exception e){}
						}
						else if(rsmd.getColumnName(i).equalsIgnoreCase("DOMAIN"))
						{
							value = value.toUpperCase();
						}
						else if(rsmd.getColumnName(i).equalsIgnoreCase("EMBEDDED"))
						{
							try
							{
								// An EMBEDDED value that InternetAddress rejects is replaced by a
								// single dot.
								new javax.mail.internet.InternetAddress(value);
							}
							catch(Exception e)
							{
								value = ".";
							}
						}

						// Without cdata the value goes through ebTool.descape; with cdata, each
						// ]]> is split across two sections so the data cannot end the section
						// early, turning a]]>b into <![CDATA[a]]]]><![CDATA[>b]]>.
						if(!cdata)
						{
							value = ebTool.descape(value);
						}
						else
						{
							value = "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>";
						}
						out.print(value);
					}
					out.println("</" + tag + ">");
				}
				// dump the end tag
				out.println(closeTag);
			}
		}
		// The returned figure is the number of rows read, whether printed or not.
		return count;
	}
}
