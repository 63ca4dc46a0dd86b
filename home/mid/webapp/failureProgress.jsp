<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,com.ralnoro.email.rmi.history.*,java.util.*,java.text.DateFormat" %>
<%-- The runs of broadcast moniker with the e-mails each failed or excluded, and the bounce totals (HistoryReportData, BroadcastReportData). --%>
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
	BulkEmailServer s = support.getSDMServer();
	BroadcastReportData brd;
	try
	{
		Vector monikers = new Vector();
		monikers.add(support.getMoniker());
		HistorySummaryReport report = new HistorySummaryReport(s, monikers, false, false, false, 0L);
		brd = (BroadcastReportData) ((GroupHistorySummary) report.getGroupHistorySummaries().get(0)).getBroadcastReportDataObjects().get(0);
	}
	finally
	{
		support.closeSDMServer();
	}
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, BroadcastUtil.getLocale(request));
	HistoryReportData h = brd.getHistoryReportData();
	Vector runs = h == null ? null : h.getHistoryRecords();
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></h2>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Pushed</th><td><%= brd.getPushedString() %></td><td></td></tr>
<tr><th>Not delivered</th><td><%= brd.getFailedEmailCount() %></td><td><%= brd.getNotDeliveredPercent() %></td></tr>
<tr><th>Soft bounces</th><td><%= brd.getSoftBounces() %></td><td><%= brd.getSoftBouncePercent() %></td></tr>
<tr><th>Hard bounces</th><td><%= brd.getHardBounces() %></td><td><%= brd.getHardBouncePercent() %></td></tr>
</table>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Start</th><th>End</th><th>Status</th><th>Failed</th><th>Excluded</th></tr>
<%
	for (int i = 0; runs != null && i < runs.size(); i++)
	{
		HistoryRecord r = (HistoryRecord) runs.get(i);
%>
<tr><td><%= df.format(new Date(r.getStartTime())) %></td><td><%= df.format(new Date(r.getEndTime())) %></td><td><%= BroadcastUtil.escapeEntity(String.valueOf(r.getStatus())) %></td><td><%= r.getNumberFailed() %></td><td><%= r.getNumberExcluded() %></td></tr>
<%
	}
%>
</table>
</body>
</html>
