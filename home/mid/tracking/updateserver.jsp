<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.rmi.*" %>
<%-- The tracking tier configuration page (ServerTrackingTierConfig sends the browser here): tells a
     server (host:port, user, password) to track opens and clicks through this web application, by
     setting the tracker and crumblet addresses of its configuration. --%>
<%
	request.setCharacterEncoding("UTF-8");
	String server = request.getParameter("server");
	String user = request.getParameter("user");
	String password = request.getParameter("password");
	String url = request.getRequestURL().toString();
	String base = url.substring(0, url.lastIndexOf('/'));
	String message = null;
	if ("POST".equals(request.getMethod()))
	{
		try
		{
			BulkEmailServer s = BulkEmailClientConnectionFactory.getServerConnection(server, user, password == null ? "" : password, false);
			BulkEmailServerConfig c = s.getConfigObject(true);
			c.setTrackerHREF(base + "/redir");
			c.setCrumbHREF(base + "/crumblet");
			s.setConfigObject(c);
			s.close();
			message = "The server " + server + " now tracks through " + base + "/redir and " + base + "/crumblet.";
		}
		catch (Exception e)
		{
			message = "The server could not be updated: " + (e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}
%>
<html>
<head><title>Tracking tier configuration</title></head>
<body>
<h1>Tracking tier configuration</h1>
<% if (message != null) { %><p><%= message.replaceAll("&", "&amp;").replaceAll("<", "&lt;") %></p><% } %>
<form method="post" action="updateserver.jsp">
<table>
<tr><td>Server (host:port)</td><td><input name="server" value="<%= server == null ? "" : server.replaceAll("\"", "&quot;") %>"></td></tr>
<tr><td>User</td><td><input name="user" value="<%= user == null ? "" : user.replaceAll("\"", "&quot;") %>"></td></tr>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
</table>
<input type="submit" value="Update">
</form>
</body>
</html>
