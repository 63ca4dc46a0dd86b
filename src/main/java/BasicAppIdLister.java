/*
 * Collects the server properties PossibleAppId1, PossibleAppId2 and so on in order, stopping at
 * the first missing number, so a gap hides all later entries.
 */
import com.ralnoro.email.server.ServerCore;

import java.util.Vector;

public class BasicAppIdLister   {
  // ****************************************************************************
  public static Vector getApplicationIdentifiers()   {
    Vector v = new Vector();
    try   {
      boolean reading = true;
      for (int i = 0; i < 999999 && reading; i++)   {
        String key = "PossibleAppId" + (i + 1);    
        String value = ServerCore.m_server_properties.getProperty(key, null);
        if (value == null) { reading = false; } else { v.add(value); }
      }
    }
    catch(Exception e)   {
      e.printStackTrace();
    }
    return v;
  }
  
}
