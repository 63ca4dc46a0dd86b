// Stand-in for the Air2Web SMS/WAP gateway (cannot be reached): answers a send with an XML reply holding <code>nnn</code>, the form Air2WebDecoder parses.
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on localhost at the given port; every path takes a send request (GET or form POST) with
 * the recipients in "to" (comma-separated or repeated), the message in "body" and an optional
 * "reply_to". The answer's code is 998 (invalid request) without a recipient, 992 (invalid body)
 * without a message body, 994 (invalid reply_to) for a reply_to given empty, and 100 (successful)
 * otherwise, with a message id. Credentials are accepted as given. The requests taken are kept in
 * memory, in the order they came.
 */
public class Air2WebGateway
{
  private final List<GatewayRequest> m_received = new CopyOnWriteArrayList<GatewayRequest>();

  public void start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::send);
    server.start();
    System.out.println("NOTE: SMS/WAP gateway stand-in (<code> answers) listening on localhost:" + port);
  }

  private void send(HttpExchange ex) throws IOException
  {
    GatewayRequest r = new GatewayRequest(ex);
    m_received.add(r);
    List<String> to = r.getList("to");
    String body = r.get("body");
    String replyTo = r.get("reply_to");
    String code;
    String id = null;
    if (to.isEmpty())
      code = "998";
    else if (body == null || body.length() == 0)
      code = "992";
    else if (replyTo != null && replyTo.trim().length() == 0)
      code = "994";
    else
    {
      code = "100";
      id = UUID.randomUUID().toString().replace("-", "");
    }
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
    out.append("<code>").append(code).append("</code>");
    if (id != null)
      out.append("<msg_id>").append(id).append("</msg_id>");
    out.append("</response>\n");
    GatewayRequest.answer(ex, "text/xml", out.toString());
  }

  /** The requests taken so far. */
  public List<GatewayRequest> getReceived()
  {
    return m_received;
  }

  public static void main(String[] args) throws Exception
  {
    new Air2WebGateway().start(Integer.parseInt(args[0]));
  }
}
