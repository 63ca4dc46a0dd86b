<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,com.ralnoro.email.rmi.history.*,java.util.*,java.net.URLEncoder,java.text.DateFormat" %>
<%-- One broadcast in tabs: view=history shows its report figures and its runs (BroadcastReportData,
     HistoryReportData); view=response shows its content with the clicks of each link
     (responseReport.jsp). --%>
<%
	request.setCharacterEncoding("UTF-8");
	// Only a logged-on session, or a request that names its server, gets this page.
	if (session.getAttribute("user_display_name") == null && request.getParameter("server") == null)
	{
		response.sendRedirect("navigator.jsp?InvalidSession");
		return;
	}
%>
<jsp:useBean id="support" class="com.ralnoro.email.webapps.WebListSupport" scope="request"/>
<% request.setCharacterEncoding("UTF-8"); support.setHttpSession(session); %>
<jsp:setProperty name="support" property="*"/>
<%
	String moniker = support.getMoniker();
	String view = request.getParameter("view");
	if (view == null) view = "history";
	BulkEmailServer s = support.getSDMServer2();
	BulkEmailBroadcast b = s.getBroadcast(moniker);
	String m = URLEncoder.encode(moniker, "UTF-8");
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, BroadcastUtil.getLocale(request));
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(b.getName()) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(b.getName()) %></h2>
<p>
<% if (view.equals("history")) { %><b>History</b><% } else { %><a href="wholetabber.jsp?&moniker=<%= m %>&view=history">History</a><% } %> |
<% if (view.equals("response")) { %><b>Responses</b><% } else { %><a href="wholetabber.jsp?&moniker=<%= m %>&view=response">Responses</a><% } %>
</p>
<%
	if (view.equals("response"))
	{
%>
<iframe src="responseReport.jsp?moniker=<%= m %>&event=all" width="100%" height="600"></iframe>
<%
	}
	else
	{
		Vector monikers = new Vector();
		monikers.add(moniker);
		HistorySummaryReport report = new HistorySummaryReport(s, monikers, false, false, false, 0L);
		GroupHistorySummary ghs = (GroupHistorySummary) report.getGroupHistorySummaries().get(0);
		BroadcastReportData brd = (BroadcastReportData) ghs.getBroadcastReportDataObjects().get(0);
%>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Runs</th><td><%= brd.getExecutionCount() %></td><td></td></tr>
<tr><th>Pushed</th><td><%= brd.getPushedString() %></td><td></td></tr>
<tr><th>Delivered</th><td><%= brd.getDeliveredEmailCount() %></td><td><%= brd.getDeliveredPercent() %></td></tr>
<tr><th>Not delivered</th><td><%= brd.getFailedEmailCount() %></td><td><%= brd.getNotDeliveredPercent() %></td></tr>
<tr><th>Soft bounces</th><td><%= brd.getSoftBounces() %></td><td><%= brd.getSoftBouncePercent() %></td></tr>
<tr><th>Hard bounces</th><td><%= brd.getHardBounces() %></td><td><%= brd.getHardBouncePercent() %></td></tr>
<tr><th>Opened</th><td><%= brd.getNumberEmailsOpened() %></td><td><%= brd.getHtmlOpenedPercent() %></td></tr>
<tr><th>Unique opens</th><td><%= brd.getUniqueEmailsOpened() %></td><td><%= brd.getUniqueEmailOpensPercent() %></td></tr>
<tr><th><%= BroadcastUtil.getProperties(request).getProperty("ClickThroughs.txt") %></th><td><%= brd.getNumberClickThrus() %></td><td><%= brd.getNumClickThrusPercent() %></td></tr>
<tr><th>Unique click-throughs</th><td><%= brd.getUniqueClickThrus() %></td><td><%= brd.getUniqueClickThrusPercent() %></td></tr>
</table>
<%
		Vector exceptions = report.getExceptions();
		for (int i = 0; i < exceptions.size(); i++)
		{
%><p class="error"><%= BroadcastUtil.escapeEntity(((ReportException) exceptions.get(i)).getFailureDescription()) %></p><%
		}
		HistoryReportData h = brd.getHistoryReportData();
		Vector runs = h == null ? new Vector() : h.getHistoryRecords();
%>
<h3>Runs</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Start</th><th>End</th><th>Status</th><th>User</th><th>Sent</th><th>Failed</th><th>Excluded</th></tr>
<%
		for (int i = 0; runs != null && i < runs.size(); i++)
		{
			HistoryRecord r = (HistoryRecord) runs.get(i);
%>
<tr><td><%= df.format(new Date(r.getStartTime())) %></td><td><%= df.format(new Date(r.getEndTime())) %></td>
<td><%= BroadcastUtil.escapeEntity(String.valueOf(r.getStatus())) %></td><td><%= BroadcastUtil.escapeEntity(String.valueOf(r.getUserid())) %></td>
<td><%= r.getNumberSent() %></td><td><%= r.getNumberFailed() %></td><td><%= r.getNumberExcluded() %></td></tr>
<%
		}
%>
</table>
<%
	}
%>
</body>
</html>
