/*
 * Looks up the delivery status of a sent message on a remote HTTP status endpoint and turns it
 * into a readable line. decode builds the query from credentials held in system properties, reads
 * the body with getStreamString and copyStream, and maps the status code with
 * deciperClickatellStatus. When no "ID:" marker is present or any step throws, the original
 * response is returned.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ClickatellDecoder   {
  // ***********************************************************************
  public static String decode(String response)   {
    try   {
      // Strip out ID
      String audidStripped = response.replaceAll("ID: ", "");

      // The marker may appear anywhere in the response, not only at the start.
      int clickatellIndicator = response.indexOf("ID:");
      if (clickatellIndicator > -1)   {
        
        // Unset properties become empty strings rather than null, so the query URL is always
        // built.
        String appid= System.getProperty("ClickatellDecoderAppId", "");
        String user = System.getProperty("ClickatellDecoderUser", "");
        String password = System.getProperty("ClickatellDecoderPassword", "");
      
        String url = "http://api.clickatell.com/http/querymsg?api_id=" + appid + 
                                             "&user=" + user + "&password=" + password + "&apimsgid=" + audidStripped;
      
        URL u = new URL(url);
        String value = getStreamString(u.openStream(), "UTF-8");
        int statloc = value.indexOf("Status:");
        // Skips "Status:" and the following space; "Status: 003" leaves "003", which maps to "003
        // - Delivered, ID=abc12".
        value = value.substring(statloc + 8);
        value = deciperClickatellStatus(value, audidStripped);
        return value;
      }
    } catch (Exception e)   {
    }
    return response;
  }
  // ***********************************************************************
  public static String deciperClickatellStatus(String statusNumber, String id)   {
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
    // Text matching none of the twelve codes is returned as is, without the ID.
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
      e.printStackTrace();
      in.close();
      out.close();
      throw e;
    }

    in.close();
    out.close();
  }
}
