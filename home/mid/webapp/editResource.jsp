<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*,com.ralnoro.email.server.BulkEmailUtils,java.io.ByteArrayInputStream,java.net.URLEncoder,java.net.URLDecoder" %>
<%-- Edits the text of resource "resource" (its path, URL-encoded twice), a text/plain or text/html
     file: the page takes the resource's edit lock for the user and shows the text; Save stores
     the text posted and Cancel leaves it, both releasing the lock. --%>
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
	String path = URLDecoder.decode(request.getParameter("resource"), "UTF-8");
	String action = request.getParameter("action");
	String text = null;
	String note = null;
	RemoteFile rf;
	BulkEmailServer s = support.getSDMServer();
	try
	{
		rf = s.getResourceFile(path);
		String encoding = rf.getProperties().getProperty("TextEncoding", "UTF-8");
		if ("save".equals(action))
		{
			byte[] data = request.getParameter("content").getBytes(encoding);
			rf = s.updateResourceFile(rf, new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(data), encoding));
			s.releaseEditLock(rf);
			note = "Saved.";
		}
		else if ("cancel".equals(action))
		{
			s.releaseEditLock(rf);
			note = "Not saved.";
		}
		else
		{
			s.getEditLock(rf, support.getUser() + "@" + request.getRemoteHost());
			text = BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(s.getServerStream(rf.getUrl())), encoding);
		}
	}
	finally
	{
		support.closeSDMServer();
	}
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(rf.getName()) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(path) %></h2>
<% if (note != null) { %><p><%= note %></p><% } else { %>
<form method="post" action="editResource.jsp">
<input type="hidden" name="resource" value="<%= BroadcastUtil.escapeEntity(URLEncoder.encode(path, "UTF-8")) %>">
<input type="hidden" name="server" value="<%= BroadcastUtil.escapeEntity(support.getServer()) %>">
<input type="hidden" name="user" value="<%= BroadcastUtil.escapeEntity(support.getUser()) %>">
<input type="hidden" name="password" value="<%= BroadcastUtil.escapeEntity(support.getSecurityUtilEncodedPassword()) %>">
<input type="hidden" name="lcl" value="<%= BroadcastUtil.escapeEntity(BroadcastUtil.getLocale(request).toString()) %>">
<textarea name="content" rows="30" cols="100"><%= BroadcastUtil.escapeEntity(text) %></textarea>
<p><button type="submit" name="action" value="save">Save</button>
<button type="submit" name="action" value="cancel">Cancel</button></p>
</form>
<% } %>
</body>
</html>
