/*
 * Turns a raw reply from a message-sending gateway into a readable status line. A reply that
 * starts with "ID:" is treated as a message ID: decode extracts it, queries a remote HTTP status
 * endpoint, reads the whole body through getStreamString and copyStream, and maps the status code
 * with deciperClickatellStatus. Any other reply goes to springlandsDecode, which turns result
 * codes into text and appends the msg_id part. When the lookup fails or nothing is recognised, the
 * reply comes back unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class AspResponseDecoder   {

  // ***********************************************************************
  public static String decode(String response)   {
    // Only replies whose very first characters are "ID:" take the remote lookup path.
    if (response.indexOf("ID:") == 0)   {
      try   {
        // Strip out ID
        String audidStripped = response.replaceAll("ID: ", "");
        // Keep only the ID, drop the rest of the response
        String[] parts = audidStripped.split(" ");
        // The ID is the first space-separated token after every "ID: " is removed, so "ID: abc12
        // To: 4477" yields "abc12".
        audidStripped = parts[0];

        int clickatellIndicator = response.indexOf("ID:");
        if (clickatellIndicator > -1)   {
          // These are JVM-wide system properties, so the empty proxy settings affect every later
          // connection in the process, not only this query.
          System.getProperties().put("proxyHost", "");
          System.getProperties().put("proxyPort", "");

          String url = "http://api.clickatell.com/http/querymsg?user=&password=&api_id=&apimsgid=" + audidStripped;
          URL u = new URL(url);
          // getStreamString returns null when reading fails; the indexOf below then throws, the
          // catch prints it, and decode returns the raw reply.
          String value = getStreamString(u.openStream(), "UTF-8");

          int statloc = value.indexOf("Status:");
          // Skips the seven characters of "Status:" and the space after them, so "Status: 004"
          // leaves "004" for the lookup.
          value = value.substring(statloc + 8);

          value = deciperClickatellStatus(value, audidStripped);
          return value;
        }
      }
        catch (Exception e)   {
          e.printStackTrace();
System.out.println(e.getMessage());
        }
    } else   {
      return springlandsDecode(response);
    }
    return response;
  }
  // ***********************************************************************
  public static String springlandsDecode(String response)   {
    String decoded = "";

    // String result is the section from "result=" to the end of the matching ";"
    int resultIdx = response.indexOf("result=");
    if (resultIdx > -1)   {
      int resultEndIdx = response.indexOf(";", resultIdx);
      if (resultEndIdx < 0) { resultEndIdx = response.length(); }
      String result = response.substring(resultIdx, resultEndIdx);
      // Each comma piece is tested against every code, so "result=200,401;msg_id=9" gives "200 :
      // Success ; 401 : Authentication Failed ; msg_id=9".
      String[] vals = result.split(",");
      for (int i = 0; i < vals.length; i++)   {
        if (vals[i].indexOf("200") > -1) { decoded += "200 : Success ; "; }
        if (vals[i].indexOf("401") > -1) { decoded += "401 : Authentication Failed ; "; }
        if (vals[i].indexOf("402") > -1) { decoded += "402 : Insufficient Credit ; "; }
        if (vals[i].indexOf("403") > -1) { decoded += "403 : Account Suspended ; "; }
        if (vals[i].indexOf("404") > -1) { decoded += "404 : Empty URL ; "; }
        if (vals[i].indexOf("405") > -1) { decoded += "405 : Invalid TO Address ; "; }
        if (vals[i].indexOf("409") > -1) { decoded += "409 : Invalid List ; "; }
        if (vals[i].indexOf("500") > -1) { decoded += "500 : Internal Gateway Error ; ";}
      }
    }
    // String msg is the section from "msg_id=" to the end
    int idIdx = response.indexOf("msg_id=");
    if (idIdx > -1)   {
      decoded += response.substring(idIdx);
    }
    if (decoded.length() == 0) { return response; }
    return decoded;
  }
  // ***********************************************************************
  public static String deciperClickatellStatus(String statusNumber, String id)   {
    // Codes are tried in ascending order and may appear anywhere in the text, so the first one
    // found in that order wins; text with none of them returns unchanged and without the ID.
    if (statusNumber.indexOf("001") > -1) { return "001 - Message unknown, ID=" + id; }
    if (statusNumber.indexOf("002") > -1) { return "002 - Message queued, ID=" + id; }
    if (statusNumber.indexOf("003") > -1) { return "003 - Delivered, ID=" + id; }
    if (statusNumber.indexOf("004") > -1) { return "004 - Received by recipient, ID=" + id; }
    if (statusNumber.indexOf("005") > -1) { return "005 - Error with message, ID=" + id; }
    if (statusNumber.indexOf("006") > -1) { return "006 - User cancelled message delivery, ID=" + id; }
    if (statusNumber.indexOf("007") > -1) { return "007 - Error delivering message, ID=" + id; }
    if (statusNumber.indexOf("008") > -1) { return "008 - OK, ID=" + id; }
    if (statusNumber.indexOf("009") > -1) { return "009 - Routing error, ID=" + id; }
    if (statusNumber.indexOf("010") > -1) { return "010 - Message expired, ID=" + id; }
    if (statusNumber.indexOf("011") > -1) { return "011 - Message queued for later delivery, ID=" + id; }
    if (statusNumber.indexOf("012") > -1) { return "012 - Out of credit, ID=" + id; }
    return statusNumber;
  }

  // ********************************************************************************************
  public static String getStreamString(InputStream in, String encoding)   {
    try   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copyStream(in, out);
      return new String(out.toByteArray(), encoding);
    } catch (Exception e)   {
      e.printStackTrace();
    }
    return null;
  }
  // ********************************************************************************************
  public static void copyStream(InputStream in, OutputStream out) throws Exception   {
    int size = 20 * 1024;
    byte[] buffer = new byte[size];
    int i = 0;
    i = in.read(buffer);
    try   {
      while (i != -1)   {
        out.write(buffer, 0, i);
        i = in.read(buffer);
      }
    } catch (Exception e)   {
      // Both streams are closed before the exception is rethrown; on success they are closed after
      // the loop, so callers must not reuse them.
      e.printStackTrace();
      in.close();
      out.close();
      throw e;
    }

    in.close();
    out.close();
  }
  // ********************************************************************************************
  public static void main(String[] args)   {
  }
}
