package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static helpers of the web studio: the localized texts of the webapps PropertyBundle, broadcast
 * icons, sorted listings, data rows, previews and the cumulative group report.
 */
public class BroadcastUtil
{
	/** Bundle texts by locale name. */
	private static Hashtable m_prop_cache = new Hashtable();

	/**
	 * The texts of the webapps PropertyBundle for the default locale.
	 */
	public static Properties getProperties()
	{
		return getProperties(Locale.getDefault());
	}

	/**
	 * The texts of the webapps PropertyBundle for the locale of the request (see getLocale).
	 */
	public static Properties getProperties(HttpServletRequest request)
	{
		return getProperties(getLocale(request));
	}

	private static Properties getProperties(Locale locale)
	{
		Properties p = (Properties) m_prop_cache.get(locale.toString());
		if (p != null)
			return p;
		p = new Properties();
		try
		{
			ResourceBundle rb = ResourceBundle.getBundle(RB.class.getPackage().getName() + ".PropertyBundle", locale, RB.class.getClassLoader());
			Enumeration keys = rb.getKeys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				p.setProperty(key, rb.getString(key));
			}
			m_prop_cache.put(locale.toString(), p);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * The locale named by the "lcl" request parameter (language[_country[_variant]]), else the
	 * locale the browser asks for.
	 */
	public static Locale getLocale(HttpServletRequest request)
	{
		String lcl = request.getParameter("lcl");
		if (lcl == null || lcl.length() == 0)
			return request.getLocale();
		String[] parts = lcl.split("_");
		Locale locale = Locale.getDefault();
		if (parts.length == 1)
			locale = new Locale(parts[0]);
		else if (parts.length == 2)
			locale = new Locale(parts[0], parts[1]);
		else if (parts.length >= 3)
		{
			// Variants may hold underbars themselves.
			String variant = parts[2];
			for (int i = 3; i < parts.length; i++)
				variant += "_" + parts[i];
			locale = new Locale(parts[0], parts[1], variant);
		}
		return locale;
	}

	/**
	 * Fills the {n} placeholders of the bundle text named by key, for the default locale. Returns
	 * "" on failure.
	 */
	public static String formatMessage(String key, String arg1)
	{
		return format(getProperties(), key, new String[] { arg1 });
	}

	public static String formatMessage(String key, String arg1, String arg2)
	{
		return format(getProperties(), key, new String[] { arg1, arg2 });
	}

	public static String formatMessage(String key, String arg1, String arg2, String arg3)
	{
		return format(getProperties(), key, new String[] { arg1, arg2, arg3 });
	}

	/**
	 * Same, in the locale of the request; a null request uses the default locale.
	 */
	public static String formatMessage(HttpServletRequest request, String key, String arg1)
	{
		Properties props = request == null ? getProperties() : getProperties(request);
		return format(props, key, new String[] { arg1 });
	}

	private static String format(Properties props, String key, String[] args)
	{
		try
		{
			return Message.format(props.getProperty(key), args);
		}
		catch (Exception e)
		{
		}
		return "";
	}

	/**
	 * Escapes the HTML special characters of a text shown in a page.
	 */
	public static String escapeEntity(String in)
	{
		if (in == null)
			return null;
		StringBuilder out = new StringBuilder(in.length());
		for (int i = 0; i < in.length(); i++)
		{
			char c = in.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * The image name of a broadcast, chosen as the desktop studio's broadcast list does: locked,
	 * edit-locked, ran good, ran bad or never ran, by channel. props are the server properties;
	 * LockSentBroadcasts=true there locks every broadcast that has run.
	 */
	public static String getBroadcastIcon(Properties props, BulkEmailBroadcast broadcast)
	{
		boolean lockSent = props != null && props.getProperty("LockSentBroadcasts", "false").equalsIgnoreCase("true");
		long last = broadcast.getLastExecutionTime();
		int type = broadcast.getType();
		boolean email = type == BulkEmailConstants.DYNAMIC || type == BulkEmailConstants.STATIC;
		boolean mobile = type == BulkEmailConstants.SMS || type == BulkEmailConstants.ASP;

		if (last != 0 && lockSent)
			return "Locked.gif";
		if (broadcast.getLockedUser() != null)
			return "EditBulkEmailSmall.gif";
		if (last > 0)
			return email ? "EmailRanGood.gif" : mobile ? "MobilePhone1.gif" : "MultiChannel.gif";
		if (last < 0)
			return email ? "EmailRanBad.gif" : mobile ? "MobilePhone2.gif" : "MultiChannel.gif";
		if (type == BulkEmailConstants.MULTICHANNEL)
			return "MultiChannel.gif";
		return mobile ? "MobilePhone.gif" : "Email16.gif";
	}

	/**
	 * Sorts a listing of broadcasts and groups on column col (1 name, 2 path, 3 type, 4 modified
	 * by, 5 date; negative for descending) after keeping only the items that contain findText. The
	 * user names come from the server connection the session holds ("sdmServer").
	 */
	public static List sortBroadcastAndGroups(List items, HttpServletRequest request, int col, String findText)
	{
		BulkEmailServerUsers users = null;
		HttpSession session = request.getSession();
		BulkEmailServer server = (BulkEmailServer) session.getAttribute("sdmServer");
		try
		{
			if (server != null)
				users = server.getBulkEmailServerUsers();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (users == null)
			users = new BulkEmailServerUsers(null, null, null);
		GroupContent content = new GroupContent(items, col, getProperties(request), getLocale(request), findText, users);
		return content.getSortedGroupContent();
	}

	/**
	 * Reads row pos (from 0) of the broadcast's data table: each column name maps to the row's
	 * value ("" for SQL null), and "_has_next_" tells whether a further row exists.
	 */
	public static Properties getRow(BulkEmailBroadcast broadcast, int pos) throws Exception
	{
		Properties row = new Properties();
		String sql = "select * from " + broadcast.getTable();
		String where = broadcast.getWhereClause();
		if (where != null && where.trim().length() > 0)
			sql += " where " + where;

		Connection c = BulkEmailUtils.getDataConnection(broadcast.getProvider());
		try
		{
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(sql);
			for (int i = 0; i < pos && rs.next(); i++)
				;
			if (rs.next())
			{
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					String value = rs.getString(i);
					row.setProperty(md.getColumnName(i).trim(), value == null ? "" : value);
				}
			}
			row.setProperty("_has_next_", rs.next() ? "true" : "false");
			rs.close();
			st.close();
		}
		finally
		{
			c.close();
		}
		return row;
	}

	/**
	 * The preview of a broadcast's content of type ct merged with the given variables and values,
	 * made by the server. nop asks for the content without link tracking.
	 */
	public static String quickPreview(BulkEmailServer server, String moniker, Vector vars, Vector vals, boolean nop, String ct) throws Exception
	{
		return server.quickPreview(moniker, vars, vals, nop, ct);
	}

	/**
	 * Sets s and e from two dates, "yyyy-mm-dd" or timestamps "yyyy-mm-dd hh:mm:ss[.f]". When the
	 * start falls after the end, the two are swapped so that s is always the earlier one.
	 */
	public static void getDate(String start, Calendar s, String end, Calendar e)
	{
		s.setTime(parseDate(start));
		e.setTime(parseDate(end));
		if (s.after(e))
		{
			long t = s.getTimeInMillis();
			s.setTimeInMillis(e.getTimeInMillis());
			e.setTimeInMillis(t);
		}
	}

	private static java.util.Date parseDate(String str)
	{
		str = str.trim();
		if (str.length() <= 10)
			return java.sql.Date.valueOf(str);
		return Timestamp.valueOf(str);
	}

	/**
	 * True when the report exceptions hold one for the broadcast moniker of the kind badDataType
	 * ("pass", ...): that data of the broadcast could not be read.
	 */
	public static boolean isBadData(String moniker, String badDataType, Vector exceptions)
	{
		if (exceptions == null)
			return false;
		for (int i = 0; i < exceptions.size(); i++)
		{
			ReportException re = (ReportException) exceptions.get(i);
			if (moniker.equals(re.getMoniker()) && badDataType.equals(re.getBadDataType()))
				return true;
		}
		return false;
	}

	/**
	 * Writes the cumulative report of a group as XML: the totals of each group, then with history
	 * each broadcast's figures, then the failures met. Only broadcasts that ran within the last
	 * period days count (all when period is 0 or less); subs takes in the subgroups too.
	 */
	public static void generateCumXML(BulkEmailServer server, String group, boolean subs, long period, long debug,
			boolean detailedOpenData, boolean detailedViewData, boolean passAlongData, boolean history, PrintWriter out) throws Exception
	{
		BulkEmailBroadcastGroup g = server.getBroadcastGroup(group);
		Vector monikers = new Vector();
		long since = period > 0 ? System.currentTimeMillis() - 86400000L * period : 0;
		addMonikers(server, g, subs, since, monikers);

		HistorySummaryReport report = new HistorySummaryReport(server, monikers, detailedOpenData, detailedViewData, passAlongData, debug);

		out.println("<cumulative group=\"" + escapeEntity(g.getGroupPath()) + "\" period=\"" + period + "\" subs=\"" + subs + "\">");
		Vector summaries = report.getGroupHistorySummaries();
		for (int i = 0; i < summaries.size(); i++)
		{
			GroupHistorySummary s = (GroupHistorySummary) summaries.get(i);
			out.println("<group name=\"" + escapeEntity(s.getGroupName()) + "\">");
			out.println("<executions>" + s.getExecutionCount() + "</executions>");
			out.println("<pushed>" + s.getPushedString() + "</pushed>");
			out.println("<delivered>" + s.getDeliveredEmailCount() + "</delivered>");
			out.println("<deliveredPercent>" + s.getDeliveredPercent() + "</deliveredPercent>");
			out.println("<softBounces>" + s.getSoftBounces() + "</softBounces>");
			out.println("<softBouncePercent>" + s.getSoftBouncePercent() + "</softBouncePercent>");
			out.println("<hardBounces>" + s.getHardBounces() + "</hardBounces>");
			out.println("<hardBouncePercent>" + s.getHardBouncePercent() + "</hardBouncePercent>");
			out.println("<opened>" + s.getNumberEmailsOpened() + "</opened>");
			out.println("<uniqueOpened>" + s.getUniqueEmailsOpened() + "</uniqueOpened>");
			out.println("<clickThrus>" + s.getNumberClickThrus() + "</clickThrus>");
			out.println("<uniqueClickThrus>" + s.getUniqueClickThrus() + "</uniqueClickThrus>");
			if (history)
			{
				Vector data = s.getBroadcastReportDataObjects();
				for (int j = 0; j < data.size(); j++)
				{
					BroadcastReportData brd = (BroadcastReportData) data.get(j);
					BulkEmailBroadcast b = brd.getBroadcast();
					out.println("<broadcast name=\"" + escapeEntity(b.getName()) + "\" moniker=\"" + escapeEntity(b.getMoniker()) + "\">");
					HistoryReportData h = brd.getHistoryReportData();
					if (h != null)
					{
						out.println("<lastExecuted>" + new Timestamp(h.getDateLastExecuted()) + "</lastExecuted>");
						out.println("<lastExecutedBy>" + escapeEntity(h.getLastExecutedBy()) + "</lastExecutedBy>");
					}
					out.println("<executions>" + brd.getExecutionCount() + "</executions>");
					out.println("<pushed>" + brd.getPushedString() + "</pushed>");
					out.println("<delivered>" + brd.getDeliveredEmailCount() + "</delivered>");
					out.println("<softBounces>" + brd.getSoftBounces() + "</softBounces>");
					out.println("<hardBounces>" + brd.getHardBounces() + "</hardBounces>");
					out.println("<opened>" + brd.getNumberEmailsOpened() + "</opened>");
					out.println("<uniqueOpened>" + brd.getUniqueEmailsOpened() + "</uniqueOpened>");
					out.println("<clickThrus>" + brd.getNumberClickThrus() + "</clickThrus>");
					out.println("<uniqueClickThrus>" + brd.getUniqueClickThrus() + "</uniqueClickThrus>");
					out.println("</broadcast>");
				}
			}
			out.println("</group>");
		}
		Vector exceptions = report.getExceptions();
		for (int i = 0; i < exceptions.size(); i++)
		{
			ReportException re = (ReportException) exceptions.get(i);
			out.println("<exception moniker=\"" + escapeEntity(re.getMoniker()) + "\" type=\"" + escapeEntity(re.getBadDataType()) + "\">"
					+ escapeEntity(re.getFailureDescription()) + "</exception>");
		}
		out.println("</cumulative>");
	}

	private static void addMonikers(BulkEmailServer server, BulkEmailBroadcastGroup g, boolean subs, long since, Vector monikers) throws Exception
	{
		List broadcasts = server.getBroadcastForGroup(g);
		for (int i = 0; i < broadcasts.size(); i++)
		{
			if (!(broadcasts.get(i) instanceof BulkEmailBroadcast))
				continue;
			BulkEmailBroadcast b = (BulkEmailBroadcast) broadcasts.get(i);
			long last = Math.abs(b.getLastExecutionTime());
			if (last != 0 && last >= since)
				monikers.add(b.getMoniker());
		}
		if (subs)
		{
			Vector groups = server.getSubGroups(g);
			for (int i = 0; i < groups.size(); i++)
				addMonikers(server, (BulkEmailBroadcastGroup) groups.get(i), subs, since, monikers);
		}
	}
}
