<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*,java.sql.*" %>
<%-- The response records behind one link of responseReport.jsp: the rows of each response table of
     broadcast moniker for link (linkid) and event, as ResponseReport reads them. --%>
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
	String link = request.getParameter("link");
	BulkEmailServer s = support.getSDMServer();
	ResponseReport report = new ResponseReport();
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(link) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(link) %></h2>
<%
	try
	{
		Vector sets = report.getLinkRecords(s, support.getMoniker(), link, request.getParameter("linkid"), request.getParameter("event"));
		for (int i = 0; i < sets.size(); i++)
		{
			ResultSet rs = (ResultSet) sets.get(i);
			ResultSetMetaData md = rs.getMetaData();
%>
<table border="1" cellspacing="0" cellpadding="3">
<tr><% for (int c = 1; c <= md.getColumnCount(); c++) { %><th><%= BroadcastUtil.escapeEntity(md.getColumnName(c)) %></th><% } %></tr>
<%
			while (rs.next())
			{
%><tr><% for (int c = 1; c <= md.getColumnCount(); c++) { String v = rs.getString(c); %><td><%= v == null ? "" : BroadcastUtil.escapeEntity(v) %></td><% } %></tr>
<%
			}
			rs.close();
%>
</table>
<%
		}
		Vector exceptions = report.getExceptions();
		for (int i = 0; i < exceptions.size(); i++)
		{
%><p class="error"><%= BroadcastUtil.escapeEntity(((ReportException) exceptions.get(i)).getFailureDescription()) %></p><%
		}
	}
	finally
	{
		report.closeConnections();
		support.closeSDMServer();
	}
%>
</body>
</html>
