<%@ page import="com.ralnoro.email.rmi.*,com.ralnoro.email.servlets.CachedConnection,com.ralnoro.email.security.SecurityUtils,com.ralnoro.email.server.BulkEmailUtils,com.ralnoro.email.aol.AolContentTidyLinkEditor,java.io.*" trimDirectiveWhitespaces="true" %><%--
  The web version of a broadcast as FileBroadcastImpl.getWebTestUrl names it: s is the server
  (host:port, plain or encoded as a password), id is "1:<moniker without Broadcast_>:<part>", part
  1 HTML, 2 text, 3 AOL, 4 mobile. It is formatted as the tracking app's pub formats it, but also
  for a broadcast that is not web-enabled, and without merge data, so that it can be tried out.
--%><%
	String server = SecurityUtils.decodePassword(request.getParameter("s"));
	String[] parts = request.getParameter("id").split(":");
	String moniker = "Broadcast_" + parts[1];
	String ct = parts.length > 2 ? parts[2] : "1";
	if (ct.equals("2"))
		ct = "text";
	else if (ct.equals("3"))
		ct = "aol";
	else if (ct.equals("4"))
		ct = "wap";
	else
		ct = "html";
	CachedConnection cc = CachedConnection.getCachedConnection(server);
	BulkEmailServer s = cc.getConnection();
	try
	{
		InputStream is = new BulkEmailServerStreamAdapter(s.getQuickPreview(moniker, ct + ";nop;wpubp"));
		response.setContentType("text/html;charset=utf-8");
		if (ct.equals("text"))
		{
			StringBuilder bf = new StringBuilder(BulkEmailUtils.getStreamString(is, "UTF-8"));
			AolContentTidyLinkEditor.fixupLinks(bf);
			is = new ByteArrayInputStream(("<html><body><pre>" + bf.toString().trim() + "</pre></body></html>").getBytes("UTF-8"));
		}
		BulkEmailUtils.copyStream(is, response.getOutputStream());
	}
	finally
	{
		cc.releaseConnection();
	}
%>
