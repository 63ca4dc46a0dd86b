<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.rmi.*" %>
<%-- The content of broadcast moniker with the click count of each tracked link (ResponseReport);
     event picks the clicks counted (all, allp, wall, rall, mall, tall). Each count links to
     linkProgress.jsp. --%>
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
	BulkEmailServer s = support.getSDMServer();
	try
	{
		ResponseReport report = new ResponseReport();
		report.createReport(s, support.getMoniker(), request.getParameter("event"), null, null, request);
		out.print(report.getModifiedHtml());
	}
	finally
	{
		support.closeSDMServer();
	}
%>
