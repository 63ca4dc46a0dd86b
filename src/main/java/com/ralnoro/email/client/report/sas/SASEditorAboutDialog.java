/*
 * Specializes the shared About dialog for the SAS editor by supplying its own title, product name
 * and header image, all except the image taken from the inherited bundle. Either constructor sets
 * the title after the base dialog is built.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.monitor.AboutDialog;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * About dialog for the SAS editor.
 */
public class SASEditorAboutDialog extends AboutDialog
{
  private static final long serialVersionUID = 1L;


  /** Creates a new <code>SASEditorAboutDialog</code> instance. */
  public SASEditorAboutDialog(Frame parent)
  {
    super(parent);

    setTitle(bundle.getProperty("AboutDialog6.Title.txt"));
  }
  public SASEditorAboutDialog(Frame parent,BulkEmailServer s)
  {
    super(parent,s);
    setTitle(bundle.getProperty("AboutDialog6.Title.txt"));
  }
  /**
   * Returns the formal product name shown in the dialog.
   */
  public String getFormalName()
  {
    return bundle.getProperty("AboutDialog6.FormalName.txt");
  }

  public ImageIcon getImage()
  {
    try {
      // The image is loaded by path through XMLUtility. Any exception there yields null, meaning
      // no image.
      ImageIcon ic=new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_header_information.gif"));
	  return ic;
    } catch (Exception e) {
      return null;
    }
  }
}
