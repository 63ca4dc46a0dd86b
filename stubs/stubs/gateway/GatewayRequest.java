// Shared part of the SMS/WAP gateway stand-ins (the real gateways cannot be reached): reads the parameters of one HTTP request.
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of one gateway request: the query string and, for a POST, the form body
 * (application/x-www-form-urlencoded, UTF-8). A name may come more than once.
 */
public class GatewayRequest
{
  private final Map<String, List<String>> m_params = new LinkedHashMap<String, List<String>>();

  public GatewayRequest(HttpExchange ex) throws IOException
  {
    parse(ex.getRequestURI().getRawQuery());
    if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
    {
      InputStream in = ex.getRequestBody();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n = in.read(buf); n != -1; n = in.read(buf))
        body.write(buf, 0, n);
      parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
    }
  }

  private void parse(String raw)
  {
    if (raw == null || raw.length() == 0)
      return;
    for (String pair : raw.split("&"))
    {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      String name = eq == -1 ? pair : pair.substring(0, eq);
      String value = eq == -1 ? "" : pair.substring(eq + 1);
      name = URLDecoder.decode(name, StandardCharsets.UTF_8);
      value = URLDecoder.decode(value, StandardCharsets.UTF_8);
      m_params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
    }
  }

  public boolean isEmpty()
  {
    return m_params.isEmpty();
  }

  /** First value of the parameter, or null. */
  public String get(String name)
  {
    List<String> v = m_params.get(name);
    return (v == null || v.isEmpty()) ? null : v.get(0);
  }

  /** Every value of the parameter, with comma-separated values split apart and blanks dropped. */
  public List<String> getList(String name)
  {
    List<String> out = new ArrayList<String>();
    List<String> v = m_params.get(name);
    if (v != null)
      for (String s : v)
        for (String part : s.split(","))
          if (part.trim().length() > 0)
            out.add(part.trim());
    return out;
  }

  /** Sends a 200 answer with the given body. */
  public static void answer(HttpExchange ex, String contentType, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
    ex.sendResponseHeaders(200, bytes.length);
    OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
