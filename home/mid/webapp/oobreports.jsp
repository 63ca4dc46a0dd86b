<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.webapps.*,com.ralnoro.email.client.*,com.ralnoro.email.rmi.*,java.util.*,java.net.URLEncoder,java.net.URLDecoder" %>
<%-- The adapter (SAS) report jobs of a broadcast, an RSS feed (moniker) or a group (group, the
     group path URL-encoded twice, and gmoniker, empty for the top level), as
     SASOOBAdapter.getAvailableJobs lists them for lcl; each job links to SasReportServlet, which
     runs it. The monitor and the RSS console open this page with internal=true. --%>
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
	Locale lcl = BroadcastUtil.getLocale(request);
	String moniker = support.getMoniker();
	if (moniker != null && (moniker.length() == 0 || moniker.equalsIgnoreCase("null")))
		moniker = null;
	// SasReportServlet decodes group once more, so it is passed on as it came.
	String group = request.getParameter("group");
	String gmoniker = request.getParameter("gmoniker");
	String type;
	String title;
	Vector jobs;
	BulkEmailServer s = support.getSDMServer();
	try
	{
		if (moniker == null)
		{
			type = "group";
			title = group == null ? "\\" : URLDecoder.decode(group, "UTF-8");
		}
		else if (moniker.startsWith("Broadcast"))
		{
			type = "broadcast";
			title = s.getBroadcast(moniker).getName();
		}
		else
		{
			type = "rss";
			title = s.getRssFeedDefinition(moniker).getTitle();
		}
		jobs = SASOOBAdapter.getAvailableJobs(s, type, lcl);
	}
	finally
	{
		support.closeSDMServer();
	}
	String base = "SasReportServlet?server=" + URLEncoder.encode(support.getServer(), "UTF-8")
		+ "&user=" + URLEncoder.encode(support.getUser(), "UTF-8")
		+ "&password=" + URLEncoder.encode(support.getSecurityUtilEncodedPassword(), "UTF-8")
		+ "&lcl=" + URLEncoder.encode(lcl.toString(), "UTF-8");
	if (moniker != null)
		base += "&moniker=" + URLEncoder.encode(moniker, "UTF-8");
	else
		base += "&group=" + URLEncoder.encode(group == null ? "\\" : group, "UTF-8")
			+ "&gid=" + URLEncoder.encode(gmoniker == null ? "" : gmoniker, "UTF-8");
%>
<html>
<head><title><%= BroadcastUtil.escapeEntity(title) %></title></head>
<body>
<h2><%= BroadcastUtil.escapeEntity(title) %></h2>
<ul>
<%
	for (int i = 0; jobs != null && i < jobs.size(); i++)
	{
		SASOOBAdapterJob job = (SASOOBAdapterJob) jobs.get(i);
%><li><a href="<%= BroadcastUtil.escapeEntity(base + "&job=" + URLEncoder.encode(job.getJob(), "UTF-8")) %>"><%= BroadcastUtil.escapeEntity(job.getJobDesc()) %></a></li>
<%
	}
%>
</ul>
</body>
</html>
