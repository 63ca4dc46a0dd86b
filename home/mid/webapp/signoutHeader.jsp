<%@ page import="com.ralnoro.email.webapps.*" trimDirectiveWhitespaces="true" %><%--
  The Sign Out control that SasReportServlet includes in its page banner: who is logged on where,
  and a button back to the logon page. The servlet has already taken the response's output stream,
  so this writes to that stream rather than to the page writer.
--%><%
	java.io.PrintStream ps = new java.io.PrintStream(response.getOutputStream(), true, "UTF-8");
	ps.println("<div class=\"signout\">");
	if (session.getAttribute("user_display_name") != null)
		ps.println(BroadcastUtil.escapeEntity((String) session.getAttribute("user_display_name")) + " @ "
				+ BroadcastUtil.escapeEntity(String.valueOf(session.getAttribute("server"))));
	ps.println("<input class=\"button\" type=\"button\" value=\"Sign Out\" onclick=\"top.location.href='logon.jsp'\">");
	ps.println("</div>");
	ps.flush();
%>
