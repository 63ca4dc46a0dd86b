// Stand-in for the Clickatell SMS HTTP gateway (cannot be reached): answers sendmsg with "ID: <id>" and querymsg with "ID: <id> Status: <nnn>", the text ClickatellDecoder and AspResponseDecoder parse.
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on localhost at the given port:
 * <ul>
 * <li>/http/sendmsg - takes the message (parameters "to", comma-separated or repeated, and "text"),
 *     keeps it in memory and answers "ID: &lt;id&gt;" (one line "ID: &lt;id&gt; To: &lt;number&gt;" per
 *     recipient when there are several), or "ERR: 105, Invalid Destination Address" when no "to" is
 *     given.</li>
 * <li>/http/querymsg - looks up "apimsgid" and answers "ID: &lt;id&gt; Status: 003" (accepted and
 *     delivered to this gateway) for a message it took, "ID: &lt;id&gt; Status: 001" (message unknown)
 *     otherwise.</li>
 * </ul>
 * The decoders query http://api.clickatell.com/http/querymsg; run the server JVM with
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=&lt;port&gt; to send those queries here (the path is the same).
 * Credentials (user, password, api_id) are accepted as given.
 */
public class ClickatellGateway
{
  /** message id -> recipient */
  private final Map<String, String> m_messages = new ConcurrentHashMap<String, String>();

  public void start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/http/sendmsg", this::sendmsg);
    server.createContext("/http/querymsg", this::querymsg);
    server.start();
    System.out.println("NOTE: SMS gateway stand-in (ID/Status answers) listening on localhost:" + port);
  }

  private void sendmsg(HttpExchange ex) throws IOException
  {
    GatewayRequest r = new GatewayRequest(ex);
    List<String> to = r.getList("to");
    if (to.isEmpty())
    {
      GatewayRequest.answer(ex, "text/plain", "ERR: 105, Invalid Destination Address");
      return;
    }
    StringBuilder out = new StringBuilder();
    for (String number : to)
    {
      String id = UUID.randomUUID().toString().replace("-", "");
      m_messages.put(id, number);
      if (to.size() == 1)
        out.append("ID: ").append(id);
      else
        out.append("ID: ").append(id).append(" To: ").append(number).append("\n");
    }
    GatewayRequest.answer(ex, "text/plain", out.toString());
  }

  private void querymsg(HttpExchange ex) throws IOException
  {
    GatewayRequest r = new GatewayRequest(ex);
    String id = r.get("apimsgid");
    if (id == null)
      id = "";
    id = id.trim();
    String status = m_messages.containsKey(id) ? "003" : "001";
    GatewayRequest.answer(ex, "text/plain", "ID: " + id + " Status: " + status);
  }

  public static void main(String[] args) throws Exception
  {
    new ClickatellGateway().start(Integer.parseInt(args[0]));
  }
}
