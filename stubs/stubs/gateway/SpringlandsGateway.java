// Stand-in for the Springlands SMS gateway (cannot be reached): answers a send with "result=<code>,...;msg_id=<id>", the text AspResponseDecoder.springlandsDecode parses.
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

/**
 * Listens on localhost at the given port; every path takes a send request (GET or form POST).
 * The recipients are the "to" parameter (comma-separated or repeated). The answer is
 * "result=404;" for a request without parameters, "result=405;" when no recipient is given, and
 * otherwise "result=200,...;msg_id=&lt;id&gt;" with one 200 per recipient. Credentials are accepted
 * as given.
 */
public class SpringlandsGateway
{
  public void start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::send);
    server.start();
    System.out.println("NOTE: SMS gateway stand-in (result=/msg_id= answers) listening on localhost:" + port);
  }

  private void send(HttpExchange ex) throws IOException
  {
    GatewayRequest r = new GatewayRequest(ex);
    if (r.isEmpty())
    {
      GatewayRequest.answer(ex, "text/plain", "result=404;");
      return;
    }
    List<String> to = r.getList("to");
    if (to.isEmpty())
    {
      GatewayRequest.answer(ex, "text/plain", "result=405;");
      return;
    }
    StringBuilder out = new StringBuilder("result=");
    for (int i = 0; i < to.size(); i++)
      out.append(i == 0 ? "" : ",").append("200");
    out.append(";msg_id=").append(UUID.randomUUID().toString().replace("-", ""));
    GatewayRequest.answer(ex, "text/plain", out.toString());
  }

  public static void main(String[] args) throws Exception
  {
    new SpringlandsGateway().start(Integer.parseInt(args[0]));
  }
}
