<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The tracking tier's test page (BulkEmailServletsTest sends the browser here): runs the
     tier's own checks. --%>
<html>
<head><title>Tracking tier test</title></head>
<body>
<h1>Tracking tier test</h1>
<ul>
<li><a href="crumblet?test=true">Record a test response</a> (shows success.jsp, or the collected errors)</li>
<li><a href="operate?action=status">Response collector status</a></li>
<li><a href="testjms">JMS test</a></li>
<li><a href="config">Server configuration</a></li>
</ul>
</body>
</html>
