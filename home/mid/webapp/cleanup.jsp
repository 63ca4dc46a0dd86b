<%@ page contentType="text/plain; charset=UTF-8" import="com.ralnoro.email.servlets.BulkEmailServerWebOperate" trimDirectiveWhitespaces="true" %><%--
  The server's cleanup (CleanupThread) asks the studio to clean up too: the stale temporary and
  publication files of this web application are deleted in the background, as the tracking app's
  operate?action=cleanup does.
--%><%
	BulkEmailServerWebOperate.web_cleanup();
%>
OK
