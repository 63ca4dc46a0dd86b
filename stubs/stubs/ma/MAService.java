// Stand-in for the marketing-automation web services (cannot be had): the utility servlet MAUtils calls (sessions, business contexts, export definitions, ci_common) and the customer-intelligence model service (Status, CHBulkUpdate, RHBulkInsert) that CIExtension and the ebtool ciproxy command post to.
package stubs.ma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Listens on localhost at the given port.
 * <p>
 * <b>/ma</b> is the utility servlet (set MAWebAppURL to http://localhost:&lt;port&gt;/ma). Its
 * "action" parameter selects:
 * <ul>
 * <li>getSession - a new session id, as &lt;sessionid&gt;;</li>
 * <li>releaseSession - forgets the session;</li>
 * <li>test - &lt;ConnectionSuccessful/&gt;;</li>
 * <li>listBusinessContexts / listExportDefinitions - &lt;MABusinessContexts/&gt; and &lt;MAExports/&gt;:
 *     this stand-in holds no marketing data, so both lists are empty; a session it did not issue
 *     gives &lt;error&gt;;</li>
 * <li>ci_common - &lt;ci_common&gt;&lt;mawebserviceurl&gt; naming the /ci/ service below on the host the
 *     request came to.</li>
 * </ul>
 * Credentials (user, password, U, P) are accepted as given.
 * <p>
 * <b>/ci/</b> is the model service. CHBulkUpdate (contact history) and RHBulkInsert (response
 * history) take BULK_UPD_DATA_LOCATION and BULK_UPD_XMLMAP_LOCATION, answer an EXECUTION_TICKET and
 * then, in the background, read both locations as XML documents: the ticket's status goes from
 * status.pending through status.executing to status.completed, or status.failed when a location
 * cannot be read or is not XML. Status?EXECUTION_TICKET=t answers the EXECUTION_STATUS_KEY of the
 * ticket (an unknown ticket gets an ERROR element and no status) and forgets it when DISPOSE=true.
 */
public class MAService
{
  private final Set<String> m_sessions = ConcurrentHashMap.newKeySet();
  /** ticket -> status */
  private final Map<String, String> m_tickets = new ConcurrentHashMap<String, String>();

  public void start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/ma", this::utility);
    server.createContext("/ci/", this::model);
    server.start();
    System.out.println("NOTE: Marketing automation stand-in listening on localhost:" + port
        + " (utility /ma, model service /ci/)");
  }

  // ---------------------------------------------------------------- utility servlet

  private void utility(HttpExchange ex) throws IOException
  {
    Map<String, String> p = params(ex);
    String action = p.getOrDefault("action", "");
    String session = p.get("session");
    String body;
    if (action.equals("getSession"))
    {
      String id = UUID.randomUUID().toString();
      m_sessions.add(id);
      body = "<sessionid>" + id + "</sessionid>";
    }
    else if (action.equals("releaseSession"))
    {
      if (session != null)
        m_sessions.remove(session);
      body = "<released/>";
    }
    else if (action.equals("test"))
      body = "<ConnectionSuccessful/>";
    else if (action.equals("listBusinessContexts") || action.equals("listExportDefinitions"))
    {
      if (session != null && !m_sessions.contains(session))
        body = "<error>Unknown session</error>";
      else if (action.equals("listBusinessContexts"))
        body = "<MABusinessContexts></MABusinessContexts>";
      else
        body = "<MAExports></MAExports>";
    }
    else if (action.equals("ci_common"))
    {
      String host = ex.getRequestHeaders().getFirst("Host");
      if (host == null)
        host = "localhost:" + ex.getLocalAddress().getPort();
      body = "<ci_common><mawebserviceurl>http://" + host + "/ci/</mawebserviceurl></ci_common>";
    }
    else
      body = "<error>Unknown action</error>";
    answer(ex, body);
  }

  // ---------------------------------------------------------------- model service

  private void model(HttpExchange ex) throws IOException
  {
    Map<String, String> p = params(ex);
    String path = ex.getRequestURI().getPath();
    String op = path.substring(path.lastIndexOf('/') + 1);
    StringBuilder body = new StringBuilder("<Response>");
    if (op.equals("CHBulkUpdate") || op.equals("RHBulkInsert"))
    {
      String data = p.get("BULK_UPD_DATA_LOCATION");
      String map = p.get("BULK_UPD_XMLMAP_LOCATION");
      if (data == null || data.length() == 0)
        body.append("<ERROR>BULK_UPD_DATA_LOCATION is missing</ERROR>");
      else if (map == null || map.length() == 0)
        body.append("<ERROR>BULK_UPD_XMLMAP_LOCATION is missing</ERROR>");
      else
      {
        String ticket = UUID.randomUUID().toString();
        m_tickets.put(ticket, "status.pending");
        Thread t = new Thread(() -> load(ticket, data, map), "MA stand-in " + op + " " + ticket);
        t.setDaemon(true);
        t.start();
        body.append("<EXECUTION_TICKET>").append(ticket).append("</EXECUTION_TICKET>");
      }
    }
    else if (op.equals("Status"))
    {
      String ticket = p.getOrDefault("EXECUTION_TICKET", "");
      String status = m_tickets.get(ticket);
      if (status == null)
        body.append("<ERROR>Unknown ticket</ERROR>");
      else
      {
        body.append("<EXECUTION_STATUS_KEY>").append(status).append("</EXECUTION_STATUS_KEY>");
        if ("true".equalsIgnoreCase(p.get("DISPOSE")))
          m_tickets.remove(ticket);
      }
    }
    else
      body.append("<ERROR>Unknown request</ERROR>");
    body.append("</Response>");
    answer(ex, body.toString());
  }

  /** Reads the data and map documents a bulk request names and records the outcome on its ticket. */
  private void load(String ticket, String data, String map)
  {
    m_tickets.replace(ticket, "status.executing");
    String status = "status.completed";
    try
    {
      for (String location : new String[] { data, map })
      {
        InputStream in = new URL(location).openStream();
        try
        {
          DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        finally
        {
          in.close();
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("NOTE: Marketing automation stand-in, ticket " + ticket + " failed: " + e);
      status = "status.failed";
    }
    m_tickets.replace(ticket, status);
  }

  // ---------------------------------------------------------------- helpers

  /** Query string and, for a POST, the form body. */
  private static Map<String, String> params(HttpExchange ex) throws IOException
  {
    Map<String, String> p = new HashMap<String, String>();
    parse(ex.getRequestURI().getRawQuery(), p);
    if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
    {
      InputStream in = ex.getRequestBody();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n = in.read(b); n != -1; n = in.read(b))
        buf.write(b, 0, n);
      parse(new String(buf.toByteArray(), StandardCharsets.ISO_8859_1), p);
    }
    return p;
  }

  private static void parse(String raw, Map<String, String> p)
  {
    if (raw == null)
      return;
    for (String pair : raw.split("&"))
    {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = URLDecoder.decode(eq == -1 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
      p.putIfAbsent(name, value);
    }
  }

  private static void answer(HttpExchange ex, String xml) throws IOException
  {
    byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    ex.sendResponseHeaders(200, bytes.length);
    OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }

  public static void main(String[] args) throws Exception
  {
    new MAService().start(Integer.parseInt(args[0]));
  }
}
