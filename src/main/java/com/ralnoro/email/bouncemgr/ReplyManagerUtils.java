/*
 * Static helpers for the bounce manager screens. They cover localized message text, walking AWT
 * parent chains, centering windows, picking unused category names and escaping markup characters.
 * Resource properties load on the first getProperties call and are cached in a static field shared
 * by every caller. The formatMessage overloads and getUniqueCategoryName read their text from that
 * cache.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ReplyManagerUtils 
{
  /**
   * Shared cache of resource text. It stays null until a load succeeds, so a failed load is tried
   * again on the next getProperties call.
   */
  private static Properties m_props = null;

  public static Properties getProperties()
  {
    try
    {
      if (m_props == null)
      {
        // An instance is made only to get the Class object passed to BulkEmailUtils.getProperties.
        ReplyManagerUtils utils = new ReplyManagerUtils();
        m_props = BulkEmailUtils.getProperties(utils.getClass());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return m_props;
  }

  /**
   * Looks up the pattern under key and fills it with value. Any exception, for example when
   * getProperties returned null, gives an empty string instead of propagating.
   */
  public static String formatMessage(String key, String value)
  {
    try
    {
      Properties props = getProperties();
      return Message.format(props.getProperty(key), value);
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Two-argument form with the same empty-string fallback on any exception.
   */
  public static String formatMessage(String key, String first, String second)
  {
    try
    {
      Properties props = getProperties();
      return Message.format(props.getProperty(key), first, second);
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Three-argument form with the same empty-string fallback on any exception.
   */
  public static String formatMessage(String key, String first, String second, String third)
  {
    try
    {
      Properties props = getProperties();
      return Message.format(props.getProperty(key), first, second, third);
    }
    catch (Exception e)
    {
      return "";
    }
  }

  public static void setLookAndFeel(java.awt.Component component)
  {
    BulkEmailUtils.getLAF();
    SwingUtilities.updateComponentTreeUI(component);
  }

  /**
   * Starts at comp itself, so a JFrame argument returns itself. Otherwise it climbs getParent
   * until the first JFrame, and returns null if the chain ends without one.
   */
  public static JFrame getParentFrame(java.awt.Component comp)
  {
    JFrame parentFrame = null;
    java.awt.Component parent = comp;
    while (parent != null)
    {
      if(parent instanceof JFrame)
      {
        parentFrame = (JFrame)parent;
        // Clearing parent ends the loop as soon as a frame is found, so the nearest enclosing
        // frame wins.
        parent = null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return parentFrame;
  }

  /**
   * Same upward walk as getParentFrame but stops at the nearest Dialog. It returns null when comp
   * is in no dialog.
   */
  public static Dialog getParentDialog(java.awt.Component comp)
  {
    Dialog parentDialog = null;
    java.awt.Component parent = comp;
    while (parent != null)
    {
      if(parent instanceof Dialog)
      {
        parentDialog = (Dialog)parent;
        parent = null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return parentDialog;
  }

  /**
   * Gives comp and every ancestor up to the top-level container the same cursor.
   */
  public static void setCursor(Component comp, Cursor cursor)
  {
    Component parent = comp;
    while (parent != null)
    {
      parent.setCursor(cursor);
      parent = parent.getParent();
    }
  }

  public static void centerWindow(Window window)
  {
    Dimension size = window.getSize();
    java.awt.Toolkit tk = window.getToolkit();
    Dimension screenSize = tk.getScreenSize();

    // Each dimension is halved separately with integer division. A 400x300 window on a 1920x1080
    // screen goes to (960-200, 540-150) = (760, 390).
    window.setLocation ((screenSize.width/2 - size.width/2), (screenSize.height/2 - size.height/2));
  }

  public static void centerDialog(Dialog dialog)
  {
    Dimension size = dialog.getSize();
    java.awt.Toolkit tk = dialog.getToolkit();
    Dimension screenSize = tk.getScreenSize();

    dialog.setLocation ((screenSize.width/2 - size.width/2),
                        (screenSize.height/2 - size.height/2));
  }

  /**
   * Tries the NewCategory.txt text alone, then with 1, 2, 3 and so on appended, until no category
   * in config has that name. If the base text N and N1 are both taken, the loop returns N2.
   */
  public static String getUniqueCategoryName(BulkEmailBounceConfig config)
  {
    String uniqueName;

    int count = 1;
    for (uniqueName = getProperties().getProperty("NewCategory.txt");
         categoryExists(uniqueName, config);
         uniqueName = getProperties().getProperty("NewCategory.txt") + count++)
    {
    }

    return uniqueName;
  }

  /**
   * Matches catName against getCategory() of each list entry. An entry whose check throws is
   * logged and skipped, so the search goes on. A null catName throws on every entry and ends up
   * returning false.
   */
  public static boolean categoryExists(String catName, BulkEmailBounceConfig config)
  {
    Vector cats = config.getCategoryList();
    for (int i = 0; i < cats.size(); i++)
    {
      try
      {
        if (catName.equals(((BounceCategory)cats.get(i)).getCategory()))
          return true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return false;
  }

  public static void setMeFile(BulkEmailBounceMessageImpl message, java.io.File file)
  {
    message.setFile(file);
  }

  /**
   * Ampersands must be replaced first. Otherwise the & inside &lt; and &gt; would become &amp;lt;
   * and &amp;gt;. A null input gives an empty string.
   */
  public static String escape(String text)
  {
    if(text == null)
    {
      return "";
    }
    
    // replaceAll takes regular expressions, but &, < and > are not regex metacharacters, and the
    // replacements contain no $ or backslash, so each swap is literal.
    String result = text.replaceAll("&", "&amp;");
    result = result.replaceAll("<", "&lt;");
    result = result.replaceAll(">", "&gt;");
    return result;
  }
}
