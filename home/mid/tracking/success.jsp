<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by the crumblet servlet after test=true when the tracking tier recorded without errors. --%>
<html>
<head><title>Tracking tier test</title></head>
<body>
<b>Success: the tracking tier is working.</b>
</body>
</html>
