<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*,java.net.URLDecoder" %>
<%-- The pass-alongs of the broadcasts of group (its path, URL-encoded twice) that have run: the
     group's totals (GroupHistorySummary) and each broadcast's (BroadcastReportData). --%>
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
	String group = URLDecoder.decode(request.getParameter("group"), "UTF-8");
	BulkEmailServer s = support.getSDMServer();
	Vector summaries;
	Vector exceptions;
	try
	{
		Vector monikers = new Vector();
		List broadcasts = s.getBroadcastForGroup(s.getBroadcastGroup(group));
		for (int i = 0; i < broadcasts.size(); i++)
		{
			if (broadcasts.get(i) instanceof BulkEmailBroadcast && ((BulkEmailBroadcast) broadcasts.get(i)).getLastExecutionTime() != 0)
				monikers.add(((BulkEmailBroadcast) broadcasts.get(i)).getMoniker());
		}
		HistorySummaryReport report = new HistorySummaryReport(s, monikers, false, false, true, 0L);
		summaries = report.getGroupHistorySummaries();
		exceptions = report.getExceptions();
	}
	finally
	{
		support.closeSDMServer();
	}
	java.text.DecimalFormat nf = new java.text.DecimalFormat("#,##0");
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(group) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(group) %></h2>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>Passed on by</th><th>Passed on to</th></tr>
<%
	for (int i = 0; i < summaries.size(); i++)
	{
		GroupHistorySummary ghs = (GroupHistorySummary) summaries.get(i);
%>
<tr><th><%= BroadcastUtil.escapeEntity(ghs.getGroupName()) %></th><td><%= nf.format(ghs.getPassers()) %></td><td><%= nf.format(ghs.getPassees()) %></td></tr>
<%
		Vector data = ghs.getBroadcastReportDataObjects();
		for (int j = 0; j < data.size(); j++)
		{
			BroadcastReportData brd = (BroadcastReportData) data.get(j);
%>
<tr><td><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></td><td><%= brd.getPassersString() %></td><td><%= brd.getPasseesString() %></td></tr>
<%
		}
	}
%>
</table>
<% for (int i = 0; i < exceptions.size(); i++) { %><p class="error"><%= BroadcastUtil.escapeEntity(((ReportException) exceptions.get(i)).getFailureDescription()) %></p>
<% } %>
</body>
</html>
