/*
 * Adapts the shared about dialog for the reply manager. It sets the title and formal name from the
 * inherited bundle and supplies its own image.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.client.monitor.AboutDialog;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * The reply manager about dialog.
 */
public class ReplyMgrAboutDialog extends AboutDialog 
{
  private static final long serialVersionUID = 1L;

  public ReplyMgrAboutDialog(Frame parent) 
  {
    super(parent);

    setTitle(bundle.getProperty("AboutDialog2.Title.txt"));
  }

  public ReplyMgrAboutDialog(Frame parent, BulkEmailServer server) 
  {
    // Passes the server through to the base dialog, then sets the same reply-manager title as the
    // one-argument constructor.
    super(parent, server);
    
    setTitle(bundle.getProperty("AboutDialog2.Title.txt"));
  }  

  /**
   * Get the formal name.
   */
  public String getFormalName() 
  {
    return bundle.getProperty("AboutDialog2.FormalName.txt");
  }
  
  public ImageIcon getImage() 
  {
    ImageIcon ic = null;
    // If the image resource can't be found or loaded, the exception is swallowed and getImage
    // returns null.
    try
    {
      ic = new javax.swing.ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_data_table.gif"));
    }
    catch (Exception e)
    {
    }
    return ic;
  }
}
