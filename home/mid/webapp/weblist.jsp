<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*,java.net.URLEncoder" %>
<%-- The list of all groups and broadcasts (or of group gid), sorted on column col and filtered by
     the find text, as WebListSupport computes it. --%>
<%
	request.setCharacterEncoding("UTF-8");
	// Only a logged-on session, or a request that names its server, gets this page.
	if (session.getAttribute("user_display_name") == null && request.getParameter("server") == null)
	{
		response.sendRedirect("navigator.jsp?InvalidSession");
		return;
	}
%>
<jsp:useBean id="list" class="com.ralnoro.email.webapps.WebListSupport" scope="request"/>
<% request.setCharacterEncoding("UTF-8"); list.setHttpSession(session); %>
<jsp:setProperty name="list" property="*"/>
<%
	Properties props = BroadcastUtil.getProperties(request);
	list.setProperties(props);
	list.init();
	list.initDateFormat(BroadcastUtil.getLocale(request));
	String query = request.getQueryString();
	list.initColumnURLs("weblist.jsp?&" + (query == null ? "" : query));
	Properties serverProps = list.getSDMServer2().getServerProperties();
	List items;
	if (list.getGid() != null && list.getGid().length() > 0)
		items = list.getBroadcastForGroup(request, list.getSDMServer2().getBroadcastGroup(list.getGid()));
	else
		items = list.getAllGroupsAndBroadcasts(request);
%>
<html>
<head><title><%= props.getProperty("EmailBroadcasts.txt") %></title></head>
<body>
<% if (list.isShowMessage() && list.getMessage() != null && list.getMessage().length() > 0) { %>
<p class="message"><%= list.getMessage() %></p>
<% } %>
<% if (list.isShowfind()) { %>
<form method="get" action="weblist.jsp">
<input type="hidden" name="showfind" value="true">
<input name="findText" value="<%= list.getFindText() == null ? "" : BroadcastUtil.escapeEntity(list.getFindText()) %>">
<input type="submit" value="Find">
</form>
<% } %>
<table border="1" cellspacing="0" cellpadding="3">
<tr>
<th><a href="<%= BroadcastUtil.escapeEntity(list.getNameURL()) %>">Name</a></th>
<th><a href="<%= BroadcastUtil.escapeEntity(list.getPathURL()) %>">Path</a></th>
<th><a href="<%= BroadcastUtil.escapeEntity(list.getTypeURL()) %>">Type</a></th>
<th><a href="<%= BroadcastUtil.escapeEntity(list.getModifiedByURL()) %>">Modified by</a></th>
<th><a href="<%= BroadcastUtil.escapeEntity(list.getDateURL()) %>">Date</a></th>
</tr>
<%
	for (int i = 0; i < items.size(); i++)
	{
		Object o = items.get(i);
		if (o instanceof BulkEmailBroadcast)
		{
			BulkEmailBroadcast b = (BulkEmailBroadcast) o;
%>
<tr>
<td><img src="<%= BroadcastUtil.getBroadcastIcon(serverProps, b) %>" alt=""> <a href="wholetabber.jsp?&moniker=<%= URLEncoder.encode(b.getMoniker(), "UTF-8") %>&view=history"><%= BroadcastUtil.escapeEntity(b.getName()) %></a></td>
<td><%= BroadcastUtil.escapeEntity(b.getGroupPath()) %></td>
<td><%= list.getBroadcastType(b) %></td>
<td><%= b.getLastModifiedUser() == null ? "" : BroadcastUtil.escapeEntity(b.getLastModifiedUser()) %></td>
<td><%= list.formatDate(b.getModifiedTime()) %></td>
</tr>
<%
		}
		else if (o instanceof BulkEmailBroadcastGroup)
		{
			BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup) o;
%>
<tr>
<td><img src="BulkEmailFolder.gif" alt=""> <a href="broadcastTable.jsp?&group=<%= URLEncoder.encode(URLEncoder.encode(g.getGroupPath(), "UTF-8"), "UTF-8") %>"><%= BroadcastUtil.escapeEntity(g.getName()) %></a></td>
<td><%= g.getParentGroupPath() == null ? "" : BroadcastUtil.escapeEntity(g.getParentGroupPath()) %></td>
<td><%= props.getProperty("Group.txt") %></td>
<td><%= g.getLastModifiedUser() == null ? "" : BroadcastUtil.escapeEntity(g.getLastModifiedUser()) %></td>
<td><%= list.formatDate(g.getLastModified()) %></td>
</tr>
<%
		}
	}
%>
</table>
</body>
</html>
