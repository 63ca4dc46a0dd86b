<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.servlet.tbeans.html.TreeView" %>
<%-- Picks a broadcast group (or, with resource=true, a resource group) from the tree that
     BrowseGroupsSupport builds; a click on a group puts its path into selectedPath. --%>
<%
	request.setCharacterEncoding("UTF-8");
	// Only a logged-on session, or a request that names its server, gets this page.
	if (session.getAttribute("user_display_name") == null && request.getParameter("server") == null)
	{
		response.sendRedirect("navigator.jsp?InvalidSession");
		return;
	}
%>
<jsp:useBean id="browse" class="com.ralnoro.email.webapps.BrowseGroupsSupport" scope="request"/>
<%
	request.setCharacterEncoding("UTF-8");
	// Without server, user and password parameters the logged-on session's are used.
	if (request.getParameter("server") == null && session.getAttribute("server") != null)
	{
		browse.setServer((String) session.getAttribute("server"));
		browse.setUser((String) session.getAttribute("user"));
		browse.setPassword((String) session.getAttribute("password"));
	}
%>
<jsp:setProperty name="browse" property="*"/>
<%
	TreeView tv = new TreeView("browseGroups");
	try
	{
		tv.setModel(browse.isResource() ? browse.getResourceTreeModel() : browse.getTreeModel());
	}
	finally
	{
		browse.closeSDMServer();
	}
	String selected = browse.getSelectedPath() == null ? "" : browse.getSelectedPath();
%>
<html>
<head>
<title><%= BroadcastUtil.getProperties(request).getProperty(browse.isResource() ? "ResourceGroup.txt" : "Group.txt") %></title>
<script type="text/javascript">
function setSelectedPath(path)
{
	document.getElementById("selectedPath").value = path;
}
</script>
</head>
<body>
<% tv.write(out); %>
<form method="get" action="browseGroups.jsp">
<input type="hidden" name="resource" value="<%= browse.isResource() %>">
<input type="hidden" name="showAllItems" value="<%= browse.isShowAllItems() %>">
<input id="selectedPath" name="selectedPath" size="60" value="<%= BroadcastUtil.escapeEntity(selected) %>">
<input type="submit" value="OK">
</form>
<% if (browse.getSelectedNode() != null) { %>
<p>Selected: <%= BroadcastUtil.escapeEntity(browse.getSelectedNode().getTitle()) %></p>
<% } %>
</body>
</html>
