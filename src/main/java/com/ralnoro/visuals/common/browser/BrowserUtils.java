package com.ralnoro.visuals.common.browser;

import java.util.prefs.Preferences;

/**
 * Utility class regarding Java Browser
 */
public class BrowserUtils {
  /**
   * Java default browser
   */
  public static final int JAVA_DEFAULT = 1;
  /**
   * Embedded Internet Explorer ActiveX browser
   */
  public static final int INTERNET_EXPLORER = 2;

  private static Preferences m_prefs = Preferences.userNodeForPackage(BrowserUtils.class);

  /**
   * Gets Java Browser Preference from the user preferences
   * @return return value, 1 means Java Default Browser, 2 means INTERNET_EXPLORER.  When no
   *         preference is stored, INTERNET_EXPLORER is returned.
   */
  public static int getBrowserPreference()
  {
    // first check ExplorerCanvas dll exist or not
    try{
       // Loading the native library is used as a probe. If it fails, the Java browser is returned
       // whatever preference is stored.
       System.loadLibrary("ExplorerCanvas");
    }
    catch(UnsatisfiedLinkError le)
    {
      // if no ExplorerCanvas.dll, return
      return JAVA_DEFAULT;
    }
    // With no stored value, the embedded Internet Explorer is the default.
    return m_prefs.getInt("BrowserPreference", INTERNET_EXPLORER);
  }

  /**
   * Any int is stored unchecked, and getBrowserPreference returns it as-is whenever the library
   * loads.
   */
  public static void setBrowserPreference(int preference)
  {
    m_prefs.putInt("BrowserPreference", preference);
  }

  /**
   * Test if embedded Internet Explorer can be used or not
   * @return If embedded Internet Explorer ActiveX is supported or not
   *         true means embedded Internet Explorer ActiveX support
   */
  public static boolean isInternetExplorerSupported()
  {
    // check ExplorerCanvas dll exist or not
    try{
       System.loadLibrary("ExplorerCanvas");
    }
    catch(UnsatisfiedLinkError le)
    {
      // if no ExplorerCanvas.dll, return
      return false;
    }

    return true;
  }
}
