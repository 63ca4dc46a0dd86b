<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*,java.net.URLEncoder" %>
<%-- The custom visual report of broadcast moniker, split in two: above, row "row" (from 0) of the
     broadcast's data table (BroadcastUtil.getRow) with Previous and Next; below, in a frame
     (pane=report), the content customized with that row's values and the click count of each
     tracked link (ResponseReport). part picks the content: html (clicks of event), text or
     mobile. session stands in for the password. --%>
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
	request.setCharacterEncoding("UTF-8");
	support.setHttpSession(session);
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
	int row = support.getRow() == null ? 0 : Integer.parseInt(support.getRow());
	String part = request.getParameter("part") == null ? "html" : request.getParameter("part");
	String event = request.getParameter("event") == null ? "all" : request.getParameter("event");
	String self = "splitcview.jsp?moniker=" + URLEncoder.encode(moniker, "UTF-8")
		+ "&event=" + URLEncoder.encode(event, "UTF-8")
		+ "&server=" + URLEncoder.encode(support.getServer(), "UTF-8")
		+ "&user=" + URLEncoder.encode(support.getUser(), "UTF-8")
		+ "&session=" + URLEncoder.encode(support.getSecurityUtilEncodedPassword(), "UTF-8")
		+ "&lcl=" + URLEncoder.encode(BroadcastUtil.getLocale(request).toString(), "UTF-8");
	if (part.equalsIgnoreCase("text"))
		event = "tall";
	else if (part.equalsIgnoreCase("mobile"))
		event = "mall";

	BulkEmailServer s = support.getSDMServer();
	BulkEmailBroadcast b;
	Properties values;
	Vector vars = new Vector();
	Vector vals = new Vector();
	try
	{
		b = s.getBroadcast(moniker);
		values = BroadcastUtil.getRow(b, row);
		for (Iterator e = new TreeSet(values.stringPropertyNames()).iterator(); e.hasNext();)
		{
			String key = (String) e.next();
			if (key.equals("_has_next_"))
				continue;
			vars.add(key);
			vals.add(values.getProperty(key));
		}
		if ("report".equals(request.getParameter("pane")))
		{
			ResponseReport report = new ResponseReport();
			report.createReport(s, moniker, event, vars, vals, request);
			out.print(report.getModifiedHtml());
			return;
		}
	}
	finally
	{
		support.closeSDMServer();
	}
	Properties props = BroadcastUtil.getProperties(request);
	String[] parts = { "html", "text", "mobile" };
	String[] labels = { props.getProperty("HtmlTab.txt"), props.getProperty("TextTab.txt"), props.getProperty("MobileTab.txt") };
	String here = self + "&part=" + URLEncoder.encode(part, "UTF-8");
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(b.getName()) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(b.getName()) %></h2>
<p>
<%
	for (int i = 0; i < parts.length; i++)
	{
		if (parts[i].equalsIgnoreCase(part)) { %><b><%= labels[i] %></b> <% }
		else { %><a href="<%= BroadcastUtil.escapeEntity(self + "&part=" + parts[i] + "&row=" + row) %>"><%= labels[i] %></a> <% }
	}
%>
</p>
<p>
<% if (row > 0) { %><a href="<%= BroadcastUtil.escapeEntity(here + "&row=" + (row - 1)) %>">Previous</a><% } %>
Row <%= row + 1 %>
<% if (values.getProperty("_has_next_", "false").equals("true")) { %><a href="<%= BroadcastUtil.escapeEntity(here + "&row=" + (row + 1)) %>">Next</a><% } %>
</p>
<table border="1" cellspacing="0" cellpadding="3">
<% for (int i = 0; i < vars.size(); i++) { %><tr><th><%= BroadcastUtil.escapeEntity((String) vars.get(i)) %></th><td><%= BroadcastUtil.escapeEntity((String) vals.get(i)) %></td></tr>
<% } %>
</table>
<iframe src="<%= BroadcastUtil.escapeEntity(here + "&row=" + row + "&pane=report") %>" width="100%" height="600"></iframe>
</body>
</html>
