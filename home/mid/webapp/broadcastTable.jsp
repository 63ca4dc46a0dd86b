<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,java.util.*,java.net.URLEncoder,java.net.URLDecoder,java.text.DateFormat" %>
<%-- The members of one group, sorted on column col and filtered by the find text: broadcasts and
     subgroups through GroupContent or, with resource=true, files and subgroups of a resource group
     through ResGroupContent. group is the group path, URL-encoded twice; empty for the root. --%>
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
<% request.setCharacterEncoding("UTF-8"); support.setHttpSession(session); %>
<jsp:setProperty name="support" property="*"/>
<%
	Properties props = BroadcastUtil.getProperties(request);
	Locale locale = BroadcastUtil.getLocale(request);
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
	boolean resource = "true".equalsIgnoreCase(request.getParameter("resource"));
	String group = request.getParameter("group");
	group = group == null ? "" : URLDecoder.decode(group, "UTF-8");
	BulkEmailServer s = support.getSDMServer2();
	int col = support.getSortedColumn();
	Properties serverProps = s.getServerProperties();

	String groupPath;
	List items;
	if (resource)
	{
		ResourceGroup g = s.getResourceGroup(group.length() == 0 ? null : group);
		groupPath = g.getGroupPath();
		items = new ResGroupContent(s.getResourceGroupMembers(g), col, props, locale).getSortedGroupContent();
	}
	else
	{
		BulkEmailBroadcastGroup g = s.getBroadcastGroup(group.length() == 0 ? null : group);
		groupPath = g.getGroupPath();
		items = new GroupContent(s.getGroupMembers(g), col, props, locale, support.getFindText(), s.getBulkEmailServerUsers()).getSortedGroupContent();
	}
	String self = "broadcastTable.jsp?&group=" + URLEncoder.encode(URLEncoder.encode(groupPath, "UTF-8"), "UTF-8") + (resource ? "&resource=true" : "");
	String[] heads = { "Name", "Path", "Type", "Modified by", "Date" };
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(groupPath) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(groupPath) %></h2>
<table border="1" cellspacing="0" cellpadding="3">
<tr>
<% for (int c = 1; c <= heads.length; c++) { %>
<th><a href="<%= self %>&col=<%= (col == c) ? -c : c %>"><%= heads[c - 1] %></a></th>
<% } %>
</tr>
<%
	for (int i = 0; i < items.size(); i++)
	{
		Object o = items.get(i);
		String name, path, type, by, link = null, icon;
		long date;
		if (o instanceof BulkEmailBroadcast)
		{
			BulkEmailBroadcast b = (BulkEmailBroadcast) o;
			name = b.getName(); path = b.getGroupPath(); by = b.getLastModifiedUser(); date = b.getModifiedTime();
			switch (b.getType())
			{
				case 4: type = props.getProperty("TrackedEmail.txt"); break;
				case 5: type = props.getProperty("StaticEmail.txt"); break;
				case 6: type = props.getProperty("SMS.txt"); break;
				case 8: type = props.getProperty("ASP.txt"); break;
				case 9: type = props.getProperty("MultiChannel.txt"); break;
				default: type = "";
			}
			icon = BroadcastUtil.getBroadcastIcon(serverProps, b);
			link = "wholetabber.jsp?&moniker=" + URLEncoder.encode(b.getMoniker(), "UTF-8") + "&view=history";
		}
		else if (o instanceof RemoteFile)
		{
			RemoteFile f = (RemoteFile) o;
			name = f.getName(); path = f.getResourcePath(); by = f.getLastModifiedUser(); date = f.lastModified();
			type = f.getType() + " (" + f.getMimeType() + ")";
			icon = f.getIconName();
		}
		else if (o instanceof ResourceGroup)
		{
			ResourceGroup g = (ResourceGroup) o;
			name = g.getName(); path = g.getParentGroupPath(); by = g.getLastModifiedUser(); date = g.getLastModified();
			type = props.getProperty("ResourceGroup.txt");
			icon = "BulkEmailFolder.gif";
			link = "broadcastTable.jsp?&resource=true&group=" + URLEncoder.encode(URLEncoder.encode(g.getGroupPath(), "UTF-8"), "UTF-8");
		}
		else
		{
			BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup) o;
			name = g.getName(); path = g.getParentGroupPath(); by = g.getLastModifiedUser(); date = g.getLastModified();
			type = props.getProperty("Group.txt");
			icon = "BulkEmailFolder.gif";
			link = "broadcastTable.jsp?&group=" + URLEncoder.encode(URLEncoder.encode(g.getGroupPath(), "UTF-8"), "UTF-8");
		}
%>
<tr>
<td><img src="<%= icon %>" alt=""> <% if (link != null) { %><a href="<%= link %>"><% } %><%= BroadcastUtil.escapeEntity(name) %><% if (link != null) { %></a><% } %></td>
<td><%= path == null ? "" : BroadcastUtil.escapeEntity(path) %></td>
<td><%= type == null ? "" : BroadcastUtil.escapeEntity(type) %></td>
<td><%= by == null ? "" : BroadcastUtil.escapeEntity(by) %></td>
<td><%= df.format(new Date(date)) %></td>
</tr>
<%
	}
%>
</table>
</body>
</html>
