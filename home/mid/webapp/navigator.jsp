<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.servlet.tbeans.html.TreeView" %>
<%-- The studio's frame: the tree of groups and broadcasts (EmailTreeNode) on the left; a group opens
     its broadcastTable.jsp, a broadcast its wholetabber.jsp in the frame "right". --%>
<%
	if (request.getParameter("InvalidSession") != null || session.getAttribute("user_display_name") == null)
	{
%>
<html><head><title>Session</title></head>
<body><p>Your session is not valid or has ended.</p><p><a href="logon.jsp">Log on</a></p></body></html>
<%
		return;
	}
	String server = (String) session.getAttribute("server");
	String user = (String) session.getAttribute("user");
	String password = (String) session.getAttribute("password");
	TreeView tv = EmailTreeNode.getTreeView(server, user, password);
%>
<html>
<head><title><%= BroadcastUtil.getProperties(request).getProperty("EmailBroadcasts.txt") %></title></head>
<body>
<p><%= BroadcastUtil.escapeEntity((String) session.getAttribute("user_display_name")) %> @ <%= BroadcastUtil.escapeEntity(server) %>
 | <a href="weblist.jsp" target="right">List</a> | <a href="browseGroups.jsp" target="right">Groups</a></p>
<table width="100%"><tr>
<td valign="top" width="30%"><% tv.write(out); %></td>
<td valign="top"><iframe name="right" src="weblist.jsp" width="100%" height="600"></iframe></td>
</tr></table>
</body>
</html>
