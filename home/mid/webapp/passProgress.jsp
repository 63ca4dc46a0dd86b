<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*" %>
<%-- The pass-alongs of broadcast moniker: the readers who passed it on and the readers they reached,
     as BroadcastReportData counts them. --%>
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
	Vector exceptions;
	try
	{
		Vector monikers = new Vector();
		monikers.add(support.getMoniker());
		HistorySummaryReport report = new HistorySummaryReport(s, monikers, false, false, true, 0L);
		brd = (BroadcastReportData) ((GroupHistorySummary) report.getGroupHistorySummaries().get(0)).getBroadcastReportDataObjects().get(0);
		exceptions = report.getExceptions();
	}
	finally
	{
		support.closeSDMServer();
	}
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></h2>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Passed on by</th><td><%= brd.getPassersString() %></td></tr>
<tr><th>Passed on to</th><td><%= brd.getPasseesString() %></td></tr>
</table>
<% for (int i = 0; i < exceptions.size(); i++) { %><p class="error"><%= BroadcastUtil.escapeEntity(((ReportException) exceptions.get(i)).getFailureDescription()) %></p>
<% } %>
</body>
</html>
