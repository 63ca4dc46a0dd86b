<%@ page contentType="text/html; charset=UTF-8" import="com.ralnoro.email.servlets.*" %>
<%-- The JMS test page (BulkEmailServerTestJMS sends the browser here): checks the JNDI context and
     sends a test message to the queue and the topic given (JMSTestUtilities). --%>
<%
	String context = request.getParameter("jndicontext");
	String uri = request.getParameter("jmsuri");
	String factory = request.getParameter("jmsfactory");
	String queue = request.getParameter("jmsqueue");
	String topic = request.getParameter("jmstopic");
%>
<html>
<head><title>JMS test</title></head>
<body>
<h1>JMS test</h1>
<p><%= ServletUtils.getProperties().getProperty("JMSHeader.txt") %></p>
<form method="post" action="jmsmain.jsp">
<table>
<tr><td>JNDI context factory</td><td><input name="jndicontext" size="60" value="<%= context == null ? "" : context %>"></td></tr>
<tr><td>Provider URI</td><td><input name="jmsuri" size="60" value="<%= uri == null ? "" : uri %>"></td></tr>
<tr><td>Connection factory</td><td><input name="jmsfactory" size="60" value="<%= factory == null ? "" : factory %>"></td></tr>
<tr><td>Queue</td><td><input name="jmsqueue" size="60" value="<%= queue == null ? "" : queue %>"></td></tr>
<tr><td>Topic</td><td><input name="jmstopic" size="60" value="<%= topic == null ? "" : topic %>"></td></tr>
</table>
<input type="submit" value="Test">
</form>
<ul>
<%
	if ("POST".equals(request.getMethod()))
	{
		if (context != null && context.length() == 0) context = null;
		if (uri != null && uri.length() == 0) uri = null;
		out.println(JMSTestUtilities.getContextFailure(context, uri));
		if (queue != null && queue.length() > 0)
			out.println(JMSTestUtilities.validateQueue(context, uri, queue, factory));
		if (topic != null && topic.length() > 0)
			out.println(JMSTestUtilities.validateTopic(context, uri, factory, topic));
	}
%>
</ul>
</body>
</html>
