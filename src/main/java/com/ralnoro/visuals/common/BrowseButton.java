/*
 * A button that opens a file or directory picker and writes the chosen path into a companion text
 * component. Each click first takes the companion's current text as the starting location. Holding
 * Shift shows an AWT FileDialog; otherwise a ClientFileChooser appears. m_mode picks open or save,
 * m_smode picks files or directories, and dialog titles come from the FileOpen.txt and
 * FileSave.txt properties. A cancelled dialog leaves the companion text untouched.
 */
package com.ralnoro.visuals.common;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

public class BrowseButton extends JButton
    implements ActionListener
{
  private static final long serialVersionUID = 1L;


  /**
   * Dialog type; any value other than JFileChooser.OPEN_DIALOG is treated as a save dialog. The
   * default 0 equals OPEN_DIALOG.
   */
  private int  m_mode       = 0;
  private JTextComponent m_companion = null;
  /**
   * Starting location; replaced on each click by the companion text when that text is non-empty.
   */
  private String   m_defdir     = null;
  
  private Properties m_props = Utils.getProperties();
  private String   m_deffile = null;
  
  /**
   * Selection mode; the default 0 equals JFileChooser.FILES_ONLY.
   */
  private int  m_smode      = 0;
 
  public BrowseButton(String title, String defdir, int mode, JTextComponent companion)
  {
    super(title);
    m_mode = mode;
    m_defdir = defdir;
    m_companion = companion;
    addActionListener(this);
  }
 
public void actionPerformed(ActionEvent e)
  {
    // Non-zero only when Shift was held during the click that fired this event.
    int shifted = e.getModifiers() & InputEvent.SHIFT_MASK;
    String uFile = null;
    int returnVal = 0;
    String title = null;

    if (m_mode == JFileChooser.OPEN_DIALOG) title = m_props.getProperty("FileOpen.txt");
    else             title = m_props.getProperty("FileSave.txt");
    
     // Start from the path currently in the companion field
    File cfile = new File(m_companion.getText());
    // Both switch branches store the same path; empty companion text keeps the previous m_defdir,
    // which may be the constructor value.
    if (cfile.getPath().length() > 0) {
      switch(m_smode) {
      case JFileChooser.FILES_ONLY:
        m_defdir = cfile.getPath();
        break;
      default:
        m_defdir = cfile.getPath();
        break;
      }
    }

    if (shifted != 0) { // Shift key pressed, use AWT dialog
      int mode = (m_mode == JFileChooser.OPEN_DIALOG) ? FileDialog.LOAD : FileDialog.SAVE;
      FileDialog fd = new FileDialog(getParentFrame(this), title, mode);
      if (m_deffile != null) fd.setFile(m_deffile);
      fd.setDirectory(m_defdir);
      fd.setVisible(true);
      // getFile is null on cancel. In files-only mode the directory and name are joined, e.g.
      // "/tmp/" and "a.txt" give "/tmp/a.txt". Other modes keep only the directory, "/tmp/".
      if (fd.getFile() != null) {
        switch(m_smode) {
        case JFileChooser.FILES_ONLY:
          uFile = joinPath(fd.getDirectory(),fd.getFile() );
          break;
        default:
          uFile = fd.getDirectory();
          break;
        }
      }
    }
    else {
      JFileChooser chooser = new ClientFileChooser(this);
      chooser.setDialogTitle(title);
      chooser.setDialogType(m_mode);
      chooser.setFileSelectionMode(m_smode);
      // Selecting the stored path makes the chooser open in its directory with that entry
      // preselected.
      if (m_defdir != null) chooser.setSelectedFile(new File(m_defdir));

      returnVal = (m_mode == JFileChooser.OPEN_DIALOG) ? chooser.showOpenDialog(getParentComponent(this))
                                                       : chooser.showSaveDialog(getParentComponent(this));

      // Both branches take the selected path. ClientFileChooser.getSelectedFile also saves that
      // path's parent as the last-used directory.
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        if (m_smode == JFileChooser.DIRECTORIES_ONLY) {
          File file = chooser.getSelectedFile();
          uFile = file.getPath();
        }
        else {
          File file = chooser.getSelectedFile();
          uFile = file.getPath();
        }
      }
    }
    
    if (uFile != null) m_companion.setText(uFile);
}

  /**
   * Walks up the parent chain to the first Frame and returns it, or null if no ancestor is a
   * Frame.
   */
  public Frame getParentFrame(Component comp)
  {
    Frame parentFrame = null;
    Component parent = comp;
    while (parent != null) {
      if (parent instanceof Frame) {
        parentFrame = (Frame)parent;
        parent = null;
      }
      else parent = parent.getParent();
    }
    return parentFrame;
  }
  
  
  /**
   * Like getParentFrame but also stops at a Dialog, so the chooser is parented to the nearest
   * enclosing window of either kind.
   */
  public Component getParentComponent(Component comp) {
    Component parentFrame = null;
    Component parent = comp;
    while (parent != null) {
      if ((parent instanceof Frame) || (parent instanceof Dialog)) {
        parentFrame = parent;
        parent = null;
      }
      else parent = parent.getParent();
    }
    return parentFrame;
  }   
  
  
  public void setDefaultFile(String df)
  {
    m_deffile = df;
  }
  
  
  public void setFileSelectionMode(int mode)
  {
      // JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
      m_smode = mode;     
  }
  
  /**
   * Strips every trailing separator from path1 and every leading separator from path2, then joins
   * them with exactly one separator. On Unix, "/tmp//" and "/a" give "/tmp/a". Both arguments must
   * be non-null.
   */
  public static String joinPath(String path1, String path2)
  {
  
      String sPath = "";
      String sTemp1 = path1;
      String sTemp2 = path2;
  
      while( sTemp1.endsWith( java.io.File.separator ) )
          sTemp1 = sTemp1.substring(0,sTemp1.length()-1 );
  
      while( sTemp2.startsWith( java.io.File.separator ) )
          sTemp2 = sTemp2.substring(1,sTemp2.length() );
  
      sPath = sTemp1 + java.io.File.separator + sTemp2;
  
      return sPath;
  
  }
  
}
