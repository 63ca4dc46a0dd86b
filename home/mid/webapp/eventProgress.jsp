<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.server.history.ResponseCollector,com.ralnoro.email.rmi.*,java.util.*,java.sql.*" %>
<%-- The response events of broadcast moniker: the rows of each of its response tables, gathered in
     an EventCollection per table. --%>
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
	String moniker = support.getMoniker();
	BulkEmailServer s = support.getSDMServer();
	Vector collections = new Vector();
	String name;
	ConnectionCache cache = new ConnectionCache();
	try
	{
		name = s.getBroadcast(moniker).getName();
		Vector collectors = s.getResponseCollectors(moniker);
		for (int i = 0; collectors != null && i < collectors.size(); i++)
		{
			ResponseCollector rc = (ResponseCollector) collectors.get(i);
			Connection c = cache.getConnection(rc.getDataProvider());
			PreparedStatement ps = c.prepareStatement("select * from " + rc.getTable() + " where broadcast=?");
			ps.setString(1, moniker);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			Vector headers = new Vector();
			for (int j = 1; j <= md.getColumnCount(); j++)
				headers.add(md.getColumnName(j));
			EventCollection events = new EventCollection(rc.getDataProvider(), rc.getTable(), headers);
			while (rs.next())
			{
				Vector row = new Vector();
				for (int j = 1; j <= md.getColumnCount(); j++)
					row.add(rs.getString(j) == null ? "" : rs.getString(j).trim());
				events.addEvent(row);
			}
			rs.close();
			ps.close();
			collections.add(events);
		}
	}
	finally
	{
		cache.closeConnections();
		support.closeSDMServer();
	}
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(name) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(name) %></h2>
<%
	for (int i = 0; i < collections.size(); i++)
	{
		EventCollection events = (EventCollection) collections.get(i);
		Vector headers = events.getEventColumnHeaders();
		Vector records = events.getEventRecords();
%>
<h3><%= BroadcastUtil.escapeEntity(events.getTable()) %> (<%= BroadcastUtil.escapeEntity(events.getDataProvider().getURI()) %>)</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><% for (int j = 0; j < headers.size(); j++) { %><th><%= BroadcastUtil.escapeEntity((String) headers.get(j)) %></th><% } %></tr>
<%
		for (int k = 0; k < records.size(); k++)
		{
			Vector values = ((EventRecord) records.get(k)).getColumnValues();
%><tr><% for (int j = 0; j < values.size(); j++) { %><td><%= BroadcastUtil.escapeEntity((String) values.get(j)) %></td><% } %></tr>
<%
		}
%>
</table>
<%
	}
%>
</body>
</html>
