package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Properties;
import java.util.Vector;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ebScheduleCommand implements ebCommandInterface
{
	/****************************************************************************/
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws java.lang.Exception
	/****************************************************************************/
	{
		try
		{
			Properties props = ebTool.getProperties();

			BulkEmailBroadcast broadcast = null;
			// Name and moniker are only tested for presence below; resolveBroadcast reads the
			// arguments itself.
			String name = cmdLineArguments.getProperty("broadcast", null);
			String moniker = cmdLineArguments.getProperty("moniker", null);
			String table = cmdLineArguments.getProperty("table", null);
			String uri = cmdLineArguments.getProperty("jdbc_uri", null);
			String driver = cmdLineArguments.getProperty("jdbc_driver", null);
			String userid = cmdLineArguments.getProperty("jdbc_userid", null);
			String password = cmdLineArguments.getProperty("jdbc_password", null);
			String rtable = cmdLineArguments.getProperty("rtable", null);
			String rtablebase = cmdLineArguments.getProperty("rtablebase", null);
			String start = cmdLineArguments.getProperty("start", null);
			String startInMillis = cmdLineArguments.getProperty("startInMillis", null);
			// Defaults to "" so the delete comparison never receives null.
			String schedule_id = cmdLineArguments.getProperty("delete", "");
			String rvalue = null;
			String type = cmdLineArguments.getProperty("type", "once");
			// "clean" returns before any other action, even when "list" or "delete" is also given.
			boolean clean = cmdLineArguments.containsKey("clean");
			boolean mobile = cmdLineArguments.containsKey("mobile");

			long stime = 0;
			AspBroadcast wapCompanion = null;

			// Perform the cleaning operation if requested
			if (clean)
			{
				ScheduleManager smgr = server.getScheduleManager();
				if (smgr == null)
				{
					if ( cmdLineArguments.containsKey("xml") )
						out.println("<error>");
					out.println(props.getProperty("SchedulingNotSupported.txt"));
					if ( cmdLineArguments.containsKey("xml") )
						out.println("</error>");
					return;
				}

				Vector sblist = smgr.getScheduledBroadcasts();
				for (int i = 0; i < sblist.size(); i++)
				{
					ScheduledBroadcast item = (ScheduledBroadcast) sblist.get(i);
					try
					{
						// The result is discarded. Any exception from the lookup, not only a
						// missing broadcast, gets the schedule deleted.
						server.getBroadcast(item.getMoniker());
					}
					catch(Exception e)
					{
						out.println("NOTE: Deleting \"" + item.getDescription() + "\"");
						smgr.removeScheduledBroadcast(item);
					}
				}
				
				// Get out -- the cleaning operation is the only one I perform...
				return;
			}

			// Figure out the start time for the scheduled broadcast
			if ( !cmdLineArguments.containsKey("list") && !cmdLineArguments.containsKey("delete") )
			{
				if (start == null)
				{
					if (startInMillis == null)
					{
						// With "xml" the message is wrapped in <error> tags; otherwise it is
						// printed bare. Every error exit follows this pattern.
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(props.getProperty("ScheduleError1.txt"));
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						return;
					}
					else
					{
						try
						{
							stime = Long.parseLong(startInMillis);
						}
						catch(Exception e)
						{
							if ( cmdLineArguments.containsKey("xml") )
								out.println("<error>");
							out.println(props.getProperty("ScheduleError2.txt"));
							if ( cmdLineArguments.containsKey("xml") )
								out.println("</error>");
							return;
						}
					}
				}
				else
				{
					try
					{
						// The default-locale date-time format is used, so the accepted text for
						// "start" depends on the JVM locale. When present, "start" takes
						// precedence over "startInMillis".
						stime = (DateFormat.getDateTimeInstance().parse(start)).getTime();
					}
					catch(Exception e)
					{
						String msg = e.getMessage();
						// Messages already prefixed "ERROR:" are printed as is; others go through
						// postError.
						if ( !msg.startsWith("ERROR:") )
						{
							if ( cmdLineArguments.containsKey("xml") )
								out.println("<error>");
							ebTool.postError(out, msg);
							if ( cmdLineArguments.containsKey("xml") )
								out.println("</error>");
						}
						else
							out.println(msg);
						if ( debug )
							e.printStackTrace(out);
						return;
					}
				}

				// Check for the required monikor or identifying broadcast name
				if ((name == null) && (moniker == null))
				{
					if ( cmdLineArguments.containsKey("xml") )
						out.println("<error>");
					out.println(props.getProperty("BadSchedule1.txt"));
					out.println(props.getProperty("BadSchedule2.txt"));
					if ( cmdLineArguments.containsKey("xml") )
						out.println("</error>");
					return;
				}

				// Locate the specified broadcast.  If we cannot find a broadcast that matches, then
				// indicate that there was a problem.

				broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);

				// If the caller indicated that we should create a mobile broadcast for this guy
				// then we need to take some steps...
				if ( mobile )
				{
					// For starters, make sure that the selected broadcast is of the type that can be mobile enabled
					if ( broadcast.getType() != BulkEmailConstants.MULTICHANNEL )
					{
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(props.getProperty("MobileInv1.txt"));
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						return;
					}
 					
					// The broadcast is of the correct type -- get the appropriate ASP based broadcast object
					// and replace the standard one with it...
					try
					{
						// The broadcast's own wap driver moniker wins; otherwise fall back to the
						// server property
						String m_wapDriverMoniker = broadcast.getProperty("WapEnablementBroadcast", ServerProperties.getPropertyDirect(server, "WapEnablementBroadcast", null));
						// A broadcast that is not an AspBroadcast fails the cast and is reported
						// as MobileInv3 by the catch below.
						wapCompanion = (AspBroadcast)server.getBroadcast(m_wapDriverMoniker);
					}
					catch(Exception e)
					{
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(props.getProperty("MobileInv3.txt"));
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						return;
					}

					// If the server does not supply the wap companion broadcast, indicate that we cannot
					// schedule a mobile broadcast...
					if ( wapCompanion == null )
					{
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(props.getProperty("MobileInv2.txt"));
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						return;
					}
				}

				// If the caller indicated that we should treate this as a mobile broadcast, then
				// set various parameters on the AspBroadcast object...
				if ( mobile )
				{
					// The companion takes the original's subject, WAP URL and moniker, then
					// replaces it, so the JDBC overrides, table checks and scheduling below all
					// apply to the companion.
					wapCompanion.setSubject(broadcast.getSubject());
					wapCompanion.setWapUrl(broadcast.getWebUrl(server, 4));
					wapCompanion.setAppId(broadcast.getMoniker());
					broadcast = wapCompanion;
				}
				else
				{
					// For a non-mobile schedule, an AspBroadcast that is a WAP driver gets an
					// empty app id.
					AspBroadcast ab = null;
					if (broadcast instanceof AspBroadcast)
					{
						ab = (AspBroadcast)broadcast;
						if (ab.isWapDriver())
							ab.setAppId("");
					}
				}

				// If the caller specified any of the JDBC parameters then we need to replace ones that
				// we got from the broadcast
				if (uri != null && !uri.equalsIgnoreCase(""))
					broadcast.setProviderURI(uri);
				// Unlike the URI and driver, an empty user id, password or table still replaces
				// the broadcast's value; only an absent argument leaves it unchanged.
				if (driver != null && !driver.equalsIgnoreCase(""))
					broadcast.setProviderDriver(driver);
				if (userid != null)
					broadcast.setProviderUserId(userid);
				if (password != null)
					broadcast.setProviderPassword(password);
				if (table != null)
					broadcast.setTable(table);

				// Read back the effective values, merged from the arguments and the broadcast.
				// These, not the raw arguments, drive the connection and column checks.
				uri = broadcast.getProviderURI();
				password = broadcast.getProviderPassword();
				driver = broadcast.getProviderDriver();
				userid = broadcast.getProviderUserId();
				table = broadcast.getTable();

				// If we have a response table, make sure that we set it as the one 
				// on which to retain response info
				if (rtable != null && broadcast instanceof BulkEmailDynamicBroadcast)
				{
					BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
					db.setResponseTable(rtable);
					rvalue = db.getResponseTable();
				}

				// If we have a response table base, then we need to create our own response table name
				if (rtablebase != null && broadcast instanceof BulkEmailDynamicBroadcast)
				{
					// This runs after the rtable step, so when both are given the generated name
					// wins. For example, base "resp" at 1700000000000 ms gives
					// "resp_1700000000000". Neither applies unless the broadcast is a
					// BulkEmailDynamicBroadcast, and then rvalue stays null.
					BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
					db.setResponseTable(rtablebase + "_" + System.currentTimeMillis());
					rvalue = db.getResponseTable();
				}

				// Make sure that the table exists and that it contains an email address column.
				BulkEmailDataProvider provider = null;
				provider = new BulkEmailDataProviderImpl(driver, uri, userid, password);
				if (provider != null)
				{
					// An empty table is rejected before any connection is opened.
					if (table == null || table.equalsIgnoreCase(""))
					{
						String msg = props.getProperty("BadSchedule5.txt");
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(msg);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						return;
					}
					
					Vector v = null;
					Connection m_connection = null;
					try
					{
						m_connection = JDBCUtils.getDataConnection(driver, uri, userid, password, null);
					}
					catch(Exception exception)
					{
						// The report names the URI, driver and user id, but not the password.
						String msg = ebTool.formatMessage("BadSchedule3.txt", uri, driver, userid);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(msg);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						return;
					}
					try
					{
						v = JDBCUtils.getTableColumns(m_connection, table, true);
					}
					catch (Exception re)
					{
						String msg = ebTool.formatMessage("BadSchedule6.txt", table);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(msg);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						if (m_connection != null)
							m_connection.close();
						return;
					}

					if (v == null)
					{
						String msg = ebTool.formatMessage("BadSchedule4.txt", table);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(msg);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						if (m_connection != null)
							m_connection.close();
						return;
					}

					boolean found = false;
					// The address column must match getAddrVar() ignoring case.
					for (int j = 0; j < v.size(); j++)
					{
						if (((String) v.get(j)).equalsIgnoreCase(broadcast.getAddrVar()))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						String msg = ebTool.formatMessage("BadAddress.txt", broadcast.getAddrVar(), table);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("<error>");
						out.println(msg);
						if ( cmdLineArguments.containsKey("xml") )
							out.println("</error>");
						if (m_connection != null)
							m_connection.close();
						return;
					}
					if (m_connection != null)
						m_connection.close();

					broadcast.setTable(table);
				}
			}

			// At this point, we have all of the parts that we need to instantiate the scheduled
			// broadcast portions...  let's check in with the server and see if they have the
			// scheduler needed to provide the time-based scheduled operations
			ScheduleManager smgr = server.getScheduleManager();
			if (smgr == null)
			{
				if ( cmdLineArguments.containsKey("xml") )
					out.println("<error>");
				out.println(props.getProperty("SchedulingNotSupported.txt"));
				if ( cmdLineArguments.containsKey("xml") )
					out.println("</error>");
			}

			else if ( cmdLineArguments.containsKey("list") )
			{
				Vector sblist = smgr.getScheduledBroadcasts();
				// List output is always tagged, whether or not "xml" was given. Only the
				// description and parameters are escaped.
				out.println("<ScheduleList>");
				for (int i = 0; i < sblist.size(); i++)
				{
					ScheduledBroadcast sb = (ScheduledBroadcast) sblist.get(i);
					
					// Create the tag for this scheduled item
					out.println("<ScheduledItem>");

					// And now the attributes
					out.println("<Name>" + sb.getName() + "</Name>");
					out.println("<Description>" + escape(sb.getDescription()) + "</Description>");
					out.println("<Id>" + sb.getId() + "</Id>");
					out.println("<Moniker>" + sb.getMoniker() + "</Moniker>");
					out.println("<Parameters>" + escape(sb.getParameters()) + "</Parameters>");
					out.println("<StartLong>" + sb.getStartTime() + "</StartLong>");
					out.println("<StartDateTime>" + (DateFormat.getDateTimeInstance()).format(new Date(sb.getStartTime())) + "</StartDateTime>");
					out.println("<Recurrence>" + sb.getType() + "</Recurrence>");
					out.println("<Table>" +  sb.getTable() + "@" + sb.getProvider().getURI() + "</Table>");
					if ( sb.getResponseTable() != null )
						out.println("<ResponseTable>" + sb.getResponseTable() + "</ResponseTable>");
					out.println("<User>" + sb.getUser() + "</User>");

					// Close the tag for this scheduled item
					out.println("</ScheduledItem>");
				}
				out.println("</ScheduleList>");
			}
			else if ( cmdLineArguments.containsKey("delete") )
			{
				boolean deleted = false;
				Vector sblist = smgr.getScheduledBroadcasts();
				// Matches on name or id, ignoring case, and removes only the first hit.
				for (int i = 0; i < sblist.size() && !deleted; i++)
				{
					ScheduledBroadcast sb = (ScheduledBroadcast) sblist.get(i);
					if ( sb.getName().equalsIgnoreCase(schedule_id) || sb.getId().equalsIgnoreCase(schedule_id) )
					{
						smgr.removeScheduledBroadcast(sb);
						deleted = true;
					}
				}
				if ( !deleted )
				{
					if ( cmdLineArguments.containsKey("xml") )
						out.println("<error>");
					out.println(ebTool.formatMessage("BadSchedule7.txt", schedule_id));
					if ( cmdLineArguments.containsKey("xml") )
						out.println("</error>");
				}
				else
					out.println("<DeletedItem>" + schedule_id + "</DeletedItem>");
			}
			else
			{
				ScheduledBroadcast sb = smgr.newScheduledBroadcast();
				sb.setMoniker(broadcast.getMoniker());
				sb.setResponseTable(rvalue);
				sb.setProvider(broadcast.getProvider());
				sb.setTable(broadcast.getTable());
				if ( wapCompanion != null )
					sb.setWapUrl(wapCompanion.getWapUrl());

				String d = EmailServerClientUtils.formatMessage("ScheduledDesc.txt", broadcast.getName(), broadcast.getTable(), broadcast.getProviderURI());
				d = escape(d);
				sb.setDescription(d);

				String sn = EmailServerClientUtils.formatMessage("ScheduledName.txt", broadcast.getMoniker());
				// Double quotes in the name become single quotes before the uniqueness check.
				sn = sn.replace('"','\'');
				sn = generateUniqueName(smgr, sn);
				sb.setName(sn);
				sb.setStartTime(stime);

				// Recurrence: 0 = once, 1 = daily, 2 = weekly, 3 = monthly
				if (type.equalsIgnoreCase("weekly"))
					sb.setType(2);
				else if (type.equalsIgnoreCase("daily"))
					sb.setType(1);
				else if (type.equalsIgnoreCase("monthly"))
					sb.setType(3);
				else
					sb.setType(0);

				BulkEmailServerConnectionInfo info = server.getConnectionInfo();
				// Stored as "host:port" from the connection the command was run against.
				sb.setServer(info.getServerHost() + ":" + info.getPort());
				smgr.addScheduledBroadcast(sb);
				if ( cmdLineArguments.containsKey("xml") )
				{
					out.println("<Moniker>" + broadcast.getMoniker() + "</Moniker>");
					out.println("<ScheduledID>" + sb.getId() + "</ScheduledID>");
					out.println("<ScheduledName>" + sb.getName() + "</ScheduledName>");
					out.println("<ScheduledDesc>" + sb.getDescription() + "</ScheduledDesc>");
					out.println("<Parameters>" + sb.getParameters().trim() + "</Parameters>");
				}
				// The confirmation is printed in both modes, outside any tags.
				out.println(ebTool.formatMessage("Scheduled.txt", broadcast.getName()));
			}
		}
		catch (Exception e)
		{
			// A null exception message leaves only the error tags and, in debug mode, the stack
			// trace.
			if ( cmdLineArguments.containsKey("xml") )
				out.println("<error>");

			String msg = e.getMessage();
			if ( msg != null )
			{
				if ( !msg.startsWith("ERROR:") )
					ebTool.postError(out, msg);
				else
					out.println(msg);
			}
			if ( debug )
				e.printStackTrace(out);

			if ( cmdLineArguments.containsKey("xml") )
				out.println("</error>");
		}
	}

	/****************************************************************************/
	public static void doCommandHelp(PrintWriter out)
	/****************************************************************************/
	{
		out.println();
		Properties props = ebTool.getProperties();
		out.println(props.getProperty("ScheduleUsage.txt"));
	}

	/****************************************************************************/
	private static String escape(String in)
	/****************************************************************************/
	{
		// The ampersand must be replaced first, or the entities added for < and > would be escaped
		// again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, and a
		// null input throws.
		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}

	/****************************************************************************/
	private static String generateUniqueName(ScheduleManager mgr, String base) throws Exception
	/****************************************************************************/
	{
		// Appends " (n)" from 1 until the name is free. If "Job" and "Job (1)" exist, the result
		// is "Job (2)". Any exception falls back to the bare base, which may then duplicate an
		// existing name.
		int count = 1;
		Vector slist = mgr.getScheduledBroadcasts();
		String name = base;

		try
		{
			// The list is fetched once, so names added by others during the loop are not seen.
			while ( vectorContains(slist, name) )
			{
				name = base + " (" + (count++) + ")";
				name = name.replace('"', '\'');
			}
		}
		catch(Exception ignore)
		{
			return base;
		}

		return name;
	}

	/****************************************************************************/
	protected static boolean vectorContains(Vector v, String e)
	/****************************************************************************/
	{
		// Compares each element's toString() ignoring case, so "job" and "JOB" count as equal.
		for (int i = 0; i < v.size(); i++)
		{
			String s = v.get(i).toString();
			if (s.equalsIgnoreCase(e))
				return true;
		}
		return false;
	}

}
