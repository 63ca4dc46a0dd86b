<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.contenteditor.client.*,java.util.*" %>
<%-- The recipient table of broadcast moniker as an editable grid, a window of 250 rows at a time
     (EditContentSupport). Changed cells are posted back and sent to the server with the next
     window; action 1 and 4 page back and forward. Each row links to the content previewed with it. --%>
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
	edit.createModifiedRowList(request);
	RecipientTableDO table = edit.getRecipientTable();
	edit.setTableName(table.getRecipientTableName());
	List columns = edit.getSortedColumnPreference(table.getColumnMetadata());
	List rows = table.getRecipients();
	String moniker = edit.getMoniker();
%>
<html>
<head>
<title><%= BroadcastUtil.escapeEntity(edit.getBroadcastName()) %></title>
<script type="text/javascript">
function changed(cell, rowId)
{
	if (cell.name.indexOf("_changed") == -1) cell.name = cell.name + "_changed";
	var row = document.getElementById("rowId_" + rowId);
	if (row.name.indexOf("_edited") == -1) row.name = row.name + "_edited";
}
</script>
</head>
<body>
<% if (table.isError() || (rows.size() == 0 && edit.isShowNoTableMessage())) { %>
<p class="error">The broadcast has no recipient table to show.</p>
<% } %>
<form method="post" action="editContentTop.jsp">
<input type="hidden" name="moniker" value="<%= BroadcastUtil.escapeEntity(moniker) %>">
<input type="hidden" name="tableName" value="<%= BroadcastUtil.escapeEntity(String.valueOf(table.getRecipientTableName())) %>">
<input type="hidden" name="startIndex" value="<%= table.getStartIndex() %>">
<input type="hidden" name="endIndex" value="<%= table.getEndIndex() %>">
<p>Rows <%= table.getStartIndex() %> to <%= table.getEndIndex() %> of <%= table.getTotalRows() %>
<button type="submit" name="action" value="1">Previous</button>
<button type="submit" name="action" value="2">Save</button>
<button type="submit" name="action" value="4">Next</button>
<button type="submit" name="restore" value="true">Restore</button></p>
<table border="1" cellspacing="0" cellpadding="2">
<tr><th></th>
<%
	for (int c = 0; c < columns.size(); c++)
	{
		RecipientCellDO col = (RecipientCellDO) columns.get(c);
		if (!col.isDisplayable()) continue;
%><th><%= BroadcastUtil.escapeEntity(col.getColumnName()) %></th><%
	}
%>
</tr>
<%
	for (int r = 0; r < rows.size(); r++)
	{
		RecipientRowDO row = (RecipientRowDO) rows.get(r);
		String id = row.getRowId();
%>
<tr><input type="hidden" id="rowId_<%= id %>" name="rowId_<%= id %>" value="<%= id %>">
<td><a href="<%= edit.createEditorURL() %>&row=<%= id %>">Preview</a></td>
<%
		for (int c = 0; c < row.getTotalColumns(); c++)
		{
			RecipientCellDO cell = row.getColumnData(c);
			if (!cell.isDisplayable()) continue;
			// The column names go with the first row; a posted cell finds its name by its index.
			if (r == 0) { %><input type="hidden" name="columnName_<%= cell.getColumnIndex() %>" value="<%= BroadcastUtil.escapeEntity(cell.getColumnName()) %>"><% }
%><td><input name="columnId_<%= id %>_<%= cell.getColumnIndex() + 1 %>" value="<%= cell.getData() == null ? "" : BroadcastUtil.escapeEntity(cell.getData()) %>" onchange="changed(this, '<%= id %>')"></td><%
		}
%>
</tr>
<%
	}
%>
</table>
</form>
<p><a href="<%= edit.createEditorURL() %>">Content</a></p>
</body>
</html>
