<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,java.util.*" %>
<%-- The content editor of broadcast moniker: one tab per part (HTML, text, mobile) with the part
     merged with recipient row and its editable source (EditContentSupport); a post saves the
     edited sources. --%>
<%
	request.setCharacterEncoding("UTF-8");
	// Only a logged-on session, or a request that names its server, gets this page.
	if (session.getAttribute("user_display_name") == null && request.getParameter("server") == null)
	{
		response.sendRedirect("navigator.jsp?InvalidSession");
		return;
	}
%>
<jsp:useBean id="edit" class="com.ralnoro.email.webapps.EditContentSupport" scope="request"/>
<% request.setCharacterEncoding("UTF-8"); edit.setHttpSession(session); %>
<jsp:setProperty name="edit" property="*"/>
<%
	edit.setProperties(BroadcastUtil.getProperties(request));
	String saved = null;
	if (edit.isSaveEditor())
		saved = edit.saveEditorContent(request) ? "Saved." : "The content could not be saved.";
	Map content = edit.quickPreview(edit.getRow());
	String tab = request.getParameter("tab");
	if (tab == null || !content.containsKey(tab)) tab = "HTML";
	String base = "editContentBottom.jsp?moniker=" + java.net.URLEncoder.encode(edit.getMoniker(), "UTF-8") + "&row=" + edit.getRow();
	List display = (List) content.get(tab);
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(edit.getBroadcastName()) %></title></head>
<body>
<% if (saved != null) { %><p><%= saved %></p><% } %>
<p>
<%
	String[] tabs = { "HTML", "Text", "Mobile" };
	for (int i = 0; i < tabs.length; i++)
	{
		if (!content.containsKey(tabs[i])) continue;
		if (tabs[i].equals(tab)) { %><b><%= edit.getTabTitle(tabs[i]) %></b> <% }
		else { %><a href="<%= base %>&tab=<%= tabs[i] %>"><%= edit.getTabTitle(tabs[i]) %></a> <% }
	}
%>
</p>
<% if (display != null) { %>
<div class="preview"><%= "Text".equals(tab) ? "<pre>" + BroadcastUtil.escapeEntity((String) display.get(0)) + "</pre>" : display.get(0) %></div>
<form method="post" action="editContentBottom.jsp">
<input type="hidden" name="moniker" value="<%= BroadcastUtil.escapeEntity(edit.getMoniker()) %>">
<input type="hidden" name="row" value="<%= edit.getRow() == null ? "" : BroadcastUtil.escapeEntity(edit.getRow()) %>">
<input type="hidden" name="tab" value="<%= tab %>">
<input type="hidden" name="saveEditor" value="true">
<textarea name="<%= tab.toLowerCase() %>" rows="20" cols="100"><%= BroadcastUtil.escapeEntity((String) display.get(1)) %></textarea>
<%
	// The other parts go back unchanged, so a save keeps them.
	for (int i = 0; i < tabs.length; i++)
	{
		if (tabs[i].equals(tab) || !content.containsKey(tabs[i])) continue;
%><input type="hidden" name="<%= tabs[i].toLowerCase() %>" value="<%= BroadcastUtil.escapeEntity((String) ((List) content.get(tabs[i])).get(1)) %>">
<%
	}
%>
<br><input type="submit" value="Save">
</form>
<% } %>
</body>
</html>
