<%@ page import="com.ralnoro.email.rmi.*,com.ralnoro.email.servlets.CachedConnection,com.ralnoro.email.security.SecurityUtils,com.ralnoro.email.server.BulkEmailUtils,java.io.InputStream,java.net.URLDecoder" trimDirectiveWhitespaces="true" %><%--
  The resource p (its path, URL-encoded twice) of server s (host:port, plain or encoded as a
  password) as RemoteFile.getResourceTestUrl names it: sent like the tracking app's ResourceLoader
  sends it, a link as a redirect, but also when the resource is not web-enabled, so that the
  desktop programs can preview and import it. id is not read.
--%><%
	String server = SecurityUtils.decodePassword(request.getParameter("s"));
	String path = URLDecoder.decode(request.getParameter("p"), "UTF-8");
	CachedConnection cc = CachedConnection.getCachedConnection(server);
	BulkEmailServer s = cc.getConnection();
	try
	{
		RemoteFile rf = s.getResourceFile(path);
		InputStream is = new BulkEmailServerStreamAdapter(s.getServerStream(rf.getUrl()));
		if (rf.getType().equalsIgnoreCase("link"))
			response.setHeader("Refresh", "0; URL=" + BulkEmailUtils.getStreamString(is, "UTF-8"));
		else
		{
			String cs = rf.getProperties().getProperty("TextEncoding", null);
			if (rf.getMimeType().indexOf("text") != -1 && cs != null)
				response.setContentType(rf.getMimeType() + ";charset=" + cs);
			else
				response.setContentType(rf.getMimeType());
			BulkEmailUtils.copyStream(is, response.getOutputStream());
		}
	}
	finally
	{
		cc.releaseConnection();
	}
%>
