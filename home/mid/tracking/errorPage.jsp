<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector,com.ralnoro.email.servlets.*" %>
<%-- Shown by the crumblet servlet after test=true, in debug mode, when the tracking tier collected errors:
     lists the collected exceptions. --%>
<html>
<head><title>Tracking tier test</title></head>
<body>
<b>The tracking tier reported errors:</b>
<pre>
<%
	Vector exceptions = ServletUtils.getExceptionCollector().getExceptions();
	for (int i = 0; i < exceptions.size(); i++)
	{
		CollectedException ce = (CollectedException) exceptions.get(i);
		out.println(new java.util.Date(ce.getTimeStamp()) + " " + ce.getException());
	}
%>
</pre>
</body>
</html>
