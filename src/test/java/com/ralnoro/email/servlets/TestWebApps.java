package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: one embedded Jetty a test JVM, on a free localhost port, with home/mid/tracking at /bess
 * and home/mid/webapp at /sdm (classes from the test class path, JSP through apache-jsp). Starts the
 * TestServer and points its tracker, crumblet, WebAppURL and sem.testlink at these apps through the server's own API
 * (WebPublicationServer=localhost: the web tier reaches the server as localhost).
 */
public class TestWebApps {

  private static Server s_jetty;
  private static String s_base;

  public static synchronized String start() throws Exception {
    if (s_jetty != null)
      return s_base;
    TestServer.start();
    Server jetty = new Server();
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("localhost");
    connector.setPort(0);
    jetty.addConnector(connector);
    HandlerCollection handlers = new HandlerCollection();
    handlers.addHandler(webapp("home/mid/tracking", "/bess"));
    handlers.addHandler(webapp("home/mid/webapp", "/sdm"));
    jetty.setHandler(handlers);
    jetty.start();
    s_base = "http://localhost:" + connector.getLocalPort();
    s_jetty = jetty;

    // the server registers itself with the tracking tier (its self id) by this host name
    System.setProperty("WebPublicationServer", "localhost");
    BulkEmailServer server = TestServer.login("webapps", "");
    BulkEmailServerConfig config = server.getConfigObject(true);
    config.setTrackerHREF(s_base + "/bess/redir");
    config.setCrumbHREF(s_base + "/bess/crumblet");
    server.setConfigObject(config);
    Properties p = server.getServerProperties();
    p.setProperty("WebAppURL", s_base + "/sdm/");
    p.setProperty("sem.testlink", s_base + "/sdm/logon.jsp");
    server.setServerProperties(p);
    return s_base;
  }

  private static WebAppContext webapp(String dir, String path) throws Exception {
    WebAppContext ctx = new WebAppContext(new File(dir).getAbsolutePath(), path);
    ctx.setParentLoaderPriority(true);
    ctx.setTempDirectory(Files.createTempDirectory("jetty" + path.substring(1)).toFile());
    ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*apache-jsp[^/]*\\.jar$");
    ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    ctx.addBean(new ServletContextHandler.Initializer(ctx, new JettyJasperInitializer()), true);
    ctx.setThrowUnavailableOnStartupException(true);
    return ctx;
  }

  /** GET (or POST when body is not null) without following redirects. */
  public static HttpURLConnection request(String pathAndQuery, String body, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(start() + pathAndQuery).openConnection();
    c.setInstanceFollowRedirects(false);
    if (cookie != null)
      c.setRequestProperty("Cookie", cookie);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
    }
    return c;
  }

  public static String body(HttpURLConnection c) throws Exception {
    InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    if (in == null)
      return "";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
    in.close();
    return out.toString("UTF-8");
  }

  public static String get(String pathAndQuery) throws Exception {
    return body(request(pathAndQuery, null, null));
  }
}
