<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*" %>
<%-- Logs a person on: the server connection is made once and kept in the session ("sdmServer"),
     together with server, user and password, which the other pages and ebtool read. --%>
<jsp:useBean id="logon" class="com.ralnoro.email.webapps.WebListSupport" scope="request"/>
<% logon.setHttpSession(session); %>
<jsp:setProperty name="logon" property="*"/>
<%
	request.setCharacterEncoding("UTF-8");
	String error = null;
	if ("POST".equals(request.getMethod()))
	{
		session.removeAttribute("sdmServer");
		session.setAttribute("server", logon.getServer());
		session.setAttribute("user", logon.getUser());
		session.setAttribute("password", logon.getPassword() == null ? "" : logon.getPassword());
		try
		{
			logon.getSDMServer2();
			session.setAttribute("user_display_name", logon.getUser());
			response.sendRedirect("navigator.jsp");
			return;
		}
		catch (Exception e)
		{
			session.removeAttribute("sdmServer");
			session.removeAttribute("user_display_name");
			error = e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}
	String server = logon.getServer() == null ? "localhost" : logon.getServer();
	String user = logon.getUser() == null ? "" : logon.getUser();
%>
<html>
<head><title>Log on</title></head>
<body>
<h1>Log on</h1>
<% if (error != null) { %><p class="error"><%= BroadcastUtil.escapeEntity(error) %></p><% } %>
<form method="post" action="logon.jsp">
<input type="hidden" name="debug" value="<%= logon.isDebug() %>">
<table>
<tr><td><label for="server">Server</label></td><td><input id="server" name="server" value="<%= BroadcastUtil.escapeEntity(server) %>"></td></tr>
<tr><td><label for="user">User</label></td><td><input id="user" name="user" value="<%= BroadcastUtil.escapeEntity(user) %>"></td></tr>
<tr><td><label for="password">Password</label></td><td><input id="password" type="password" name="password"></td></tr>
</table>
<input type="submit" value="Log on">
</form>
</body>
</html>
