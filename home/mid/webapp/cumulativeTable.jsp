<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*,java.net.URLEncoder,java.net.URLDecoder" %>
<%-- The cumulative report of a group (ebtool groupreport reads this page): the totals of the group
     and of each broadcast that ran between from and to (GroupHistorySummary, BroadcastReportData),
     as counts or, with percentReport=true, as percentages; subs=true takes in the subgroups. The
     marker comments are where groupreport puts its own HTML. --%>
<%
	request.setCharacterEncoding("UTF-8");
	// Only a logged-on session, or a request that names its server, gets this page.
	if (session.getAttribute("user_display_name") == null && request.getParameter("server") == null)
	{
		response.sendRedirect("navigator.jsp?InvalidSession");
		return;
	}
%>
<%!
	private void addMonikers(BulkEmailServer s, BulkEmailBroadcastGroup g, boolean subs, long from, long to, Vector monikers) throws Exception
	{
		List broadcasts = s.getGroupMembers(g);
		for (int i = 0; i < broadcasts.size(); i++)
		{
			if (!(broadcasts.get(i) instanceof BulkEmailBroadcast))
				continue;
			BulkEmailBroadcast b = (BulkEmailBroadcast) broadcasts.get(i);
			long last = Math.abs(b.getLastExecutionTime());
			if (last != 0 && last >= from && last <= to)
				monikers.add(b.getMoniker());
		}
		if (subs)
		{
			Vector groups = s.getSubGroups(g);
			for (int i = 0; i < groups.size(); i++)
				addMonikers(s, (BulkEmailBroadcastGroup) groups.get(i), subs, from, to, monikers);
		}
	}
%>
<jsp:useBean id="support" class="com.ralnoro.email.webapps.WebListSupport" scope="request"/>
<%
	request.setCharacterEncoding("UTF-8"); support.setHttpSession(session);
	// Without server, user and password parameters the logged-on session's are used.
	if (request.getParameter("server") == null && session.getAttribute("server") != null)
	{
		support.setServer((String) session.getAttribute("server"));
		support.setUser((String) session.getAttribute("user"));
		support.setPassword((String) session.getAttribute("password"));
	}
%>
<jsp:setProperty name="support" property="*"/>
<%
	Properties props = BroadcastUtil.getProperties(request);
	boolean percent = "true".equalsIgnoreCase(request.getParameter("percentReport"));
	boolean subs = "true".equalsIgnoreCase(request.getParameter("subs"));
	String group = request.getParameter("group");
	if (group != null)
		group = URLDecoder.decode(group, "UTF-8");
	long from = 0, to = Long.MAX_VALUE;
	if (request.getParameter("from") != null && request.getParameter("to") != null)
	{
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		BroadcastUtil.getDate(request.getParameter("from"), start, request.getParameter("to"), end);
		from = start.getTimeInMillis();
		to = end.getTimeInMillis();
	}

	BulkEmailServer s = support.getSDMServer();
	Vector summaries;
	Vector exceptions;
	String groupPath;
	String creds;
	try
	{
		BulkEmailBroadcastGroup g = s.getBroadcastGroup(group);
		groupPath = g.getGroupPath();
		Vector monikers = new Vector();
		addMonikers(s, g, subs, from, to, monikers);
		HistorySummaryReport report = new HistorySummaryReport(s, monikers, false, false, false, 0L);
		summaries = report.getGroupHistorySummaries();
		exceptions = report.getExceptions();
		creds = s.getGroupReportURL("?server={0}&user={1}&password={2}&lcl=" + BroadcastUtil.getLocale(request), null);
	}
	finally
	{
		support.closeSDMServer();
	}
	String title = request.getParameter("t") != null ? request.getParameter("t") : groupPath;
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title><%= BroadcastUtil.escapeEntity(title) %></title>
<!-- BA7B9D060CC4AA0C0E1243871430A71F -->
<!-- BA7B9D060CC4AA0C0E12438722457A9E -->
<style type="text/css">td { mso-number-format:"\@"; }</style>
<!-- BA7B9D060CC4AA0C0E12438708202508 -->
</head>
<body>
<h2><%= BroadcastUtil.escapeEntity(title) %></h2>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th><%= props.getProperty("Group.txt") %></th><th>Broadcast</th><th>Runs</th><th>Pushed</th><th>Delivered</th>
<th>Soft bounces</th><th>Hard bounces</th><th>Opened</th><th>Unique opens</th>
<th><%= props.getProperty("ClickThroughs.txt") %></th><th>Unique click-throughs</th><th></th></tr>
<%
	for (int i = 0; i < summaries.size(); i++)
	{
		GroupHistorySummary ghs = (GroupHistorySummary) summaries.get(i);
		String gp = URLEncoder.encode(URLEncoder.encode(ghs.getGroupName(), "UTF-8"), "UTF-8");
%>
<tr>
<th><%= BroadcastUtil.escapeEntity(ghs.getGroupName()) %></th><th></th>
<td><%= ghs.getExecutionCount() %></td>
<td><%= ghs.getPushedString() %></td>
<td><%= percent ? ghs.getDeliveredPercent() : ghs.getDeliveredEmailCount() %></td>
<td><%= percent ? ghs.getSoftBouncePercent() : ghs.getSoftBounces() %></td>
<td><%= percent ? ghs.getHardBouncePercent() : ghs.getHardBounces() %></td>
<td><%= percent ? ghs.getHtmlOpenedPercent() : ghs.getNumberEmailsOpened() %></td>
<td><%= percent ? ghs.getUniqueEmailOpensPercent() : ghs.getUniqueEmailsOpened() %></td>
<td><%= percent ? ghs.getNumClickThrusPercent() : ghs.getNumberClickThrus() %></td>
<td><%= percent ? ghs.getUniqueClickThrusPercent() : ghs.getUniqueClickThrus() %></td>
<td><a href="eventGroupProgress.jsp<%= creds %>&group=<%= gp %>">Events</a>
 <a href="passGroupProgress.jsp<%= creds %>&group=<%= gp %>">Pass-alongs</a></td>
</tr>
<%
		Vector data = ghs.getBroadcastReportDataObjects();
		for (int j = 0; j < data.size(); j++)
		{
			BroadcastReportData brd = (BroadcastReportData) data.get(j);
			String m = URLEncoder.encode(brd.getBroadcast().getMoniker(), "UTF-8");
%>
<tr>
<td></td><td><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></td>
<td><%= brd.getExecutionCount() %></td>
<td><%= brd.getPushedString() %></td>
<td><a href="successProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getDeliveredPercent() : brd.getDeliveredEmailCount() %></a></td>
<td><a href="failureProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getSoftBouncePercent() : brd.getSoftBounces() %></a></td>
<td><a href="failureProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getHardBouncePercent() : brd.getHardBounces() %></a></td>
<td><a href="responseProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getHtmlOpenedPercent() : brd.getNumberEmailsOpened() %></a></td>
<td><a href="responseProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getUniqueEmailOpensPercent() : brd.getUniqueEmailsOpened() %></a></td>
<td><a href="responseProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getNumClickThrusPercent() : brd.getNumberClickThrus() %></a></td>
<td><a href="responseProgress.jsp<%= creds %>&moniker=<%= m %>"><%= percent ? brd.getUniqueClickThrusPercent() : brd.getUniqueClickThrus() %></a></td>
<td><a href="eventProgress.jsp<%= creds %>&moniker=<%= m %>">Events</a>
 <a href="passProgress.jsp<%= creds %>&moniker=<%= m %>">Pass-alongs</a></td>
</tr>
<%
		}
	}
%>
</table>
<%
	for (int i = 0; i < exceptions.size(); i++)
	{
%><p class="error"><%= BroadcastUtil.escapeEntity(((ReportException) exceptions.get(i)).getFailureDescription()) %></p>
<%
	}
%>
<!-- BA7B9D060CC4AA0C0E1243871CDE6AEA -->
