<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*" %>
<%-- The responses to broadcast moniker: opens and click-throughs by part (HTML, text, AOL), all and
     unique, as BroadcastReportData counts them. --%>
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
		HistorySummaryReport report = new HistorySummaryReport(s, monikers, true, true, false, 0L);
		brd = (BroadcastReportData) ((GroupHistorySummary) report.getGroupHistorySummaries().get(0)).getBroadcastReportDataObjects().get(0);
		exceptions = report.getExceptions();
	}
	finally
	{
		support.closeSDMServer();
	}
	Properties props = BroadcastUtil.getProperties(request);
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(brd.getBroadcast().getName()) %></h2>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th><%= props.getProperty("HtmlTab.txt") %></th><th><%= props.getProperty("TextTab.txt") %></th><th>AOL</th><th>All</th><th>Unique</th></tr>
<tr><th>Opened</th>
<td><%= brd.getNumHtmlEmailOpens() %> (<%= brd.getNumHtmlEmailOpensPercent() %>)</td>
<td><%= brd.getNumTextEmailOpens() %> (<%= brd.getNumTextEmailOpensPercent() %>)</td>
<td><%= brd.getNumAolEmailOpens() %> (<%= brd.getNumAolEmailOpensPercent() %>)</td>
<td><%= brd.getNumberEmailsOpened() %> (<%= brd.getHtmlOpenedPercent() %>)</td>
<td><%= brd.getUniqueEmailsOpened() %> (<%= brd.getUniqueEmailOpensPercent() %>)</td></tr>
<tr><th><%= props.getProperty("ClickThroughs.txt") %></th>
<td><%= brd.getNumHtmlEmailClicks() %> (<%= brd.getNumHtmlEmailClicksPercent() %>)</td>
<td><%= brd.getNumTextEmailClicks() %> (<%= brd.getNumTextEmailClicksPercent() %>)</td>
<td><%= brd.getNumAolEmailClicks() %> (<%= brd.getNumAolEmailClicksPercent() %>)</td>
<td><%= brd.getNumberClickThrus() %> (<%= brd.getNumClickThrusPercent() %>)</td>
<td><%= brd.getUniqueClickThrus() %> (<%= brd.getUniqueClickThrusPercent() %>)</td></tr>
</table>
<% for (int i = 0; i < exceptions.size(); i++) { %><p class="error"><%= BroadcastUtil.escapeEntity(((ReportException) exceptions.get(i)).getFailureDescription()) %></p>
<% } %>
</body>
</html>
