<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.server.history.ResponseCollector,com.ralnoro.email.rmi.*,java.util.*,java.sql.*,java.net.URLDecoder" %>
<%-- The response events of every broadcast of group (its path, URL-encoded twice): the rows of the
     broadcasts' response tables, gathered in an EventCollection per broadcast and table. --%>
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
	Vector collections = new Vector();
	Vector names = new Vector();
	ConnectionCache cache = new ConnectionCache();
	try
	{
		List broadcasts = s.getBroadcastForGroup(s.getBroadcastGroup(group));
		for (int b = 0; b < broadcasts.size(); b++)
		{
			if (!(broadcasts.get(b) instanceof BulkEmailBroadcast))
				continue;
			BulkEmailBroadcast broadcast = (BulkEmailBroadcast) broadcasts.get(b);
			String moniker = broadcast.getMoniker();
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
				names.add(broadcast.getName());
			}
		}
	}
	finally
	{
		cache.closeConnections();
		support.closeSDMServer();
	}
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(group) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(group) %></h2>
<%
	for (int i = 0; i < collections.size(); i++)
	{
		EventCollection events = (EventCollection) collections.get(i);
		Vector headers = events.getEventColumnHeaders();
		Vector records = events.getEventRecords();
%>
<h3><%= BroadcastUtil.escapeEntity((String) names.get(i)) %>: <%= BroadcastUtil.escapeEntity(events.getTable()) %></h3>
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
