package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientFileChooser;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

/**
 * <p>Creates a button dedicated to prompts for either open or save file manipulations
 *  on a text component that's supplied when button is constructed.  They are provided
 *  as convenience to avoid custom plumbing for each instance...
 */
public class BrowseButton extends JButton implements ActionListener {
  private static final long serialVersionUID = 1L;

  // IVar's ...
  private int m_mode = 0;                       // open/save mode (default is open)
  private JTextComponent m_companion = null;    // what gets set to chosen file name
  private String m_defdir = null;               // default dir
  private Properties m_props = EmailServerClientUtils.getProperties();
  private String m_deffile = null;              // default file name (rarely used)
  /**
   * FILES_ONLY applies until setFileSelectionMode changes it.
   */
  private int m_smode = JFileChooser.FILES_ONLY;// selection mode

  /**
   * Constructor taking the button title, default directory, open/save mode
   * and the text component that receives the chosen file name.
   */
  public BrowseButton(String title, String defdir, int mode, JTextComponent companion) {
    super(title);
    this.m_mode  = mode;
    this.m_defdir = defdir;
    this.m_companion = companion;
    this.addActionListener(this);
  }

  /** 
   * <p>Mechanism by which a component is signaled that an event has occurred
   */
  public void actionPerformed(ActionEvent e) {
    // get modifier masks for this event instance (shift key)
    int shifted = e.getModifiers() & 1;

    // The low bit of the modifiers is the shift mask. When shift is held, the AWT FileDialog is
    // used instead of the Swing chooser.
    String uFile = null;
    int returnVal = 0;
    String title = null;

    if (m_mode == JFileChooser.OPEN_DIALOG) {
      title = m_props.getProperty("FileOpen.txt");
    }
    else {
      title = m_props.getProperty("FileSave.txt");
    }

    // get a File object representing the file name in the adjacent component
    File cfile = new File(this.m_companion.getText());

    // make this as robust as we can!!!
    if (cfile.getPath().length() > 0) {
      // Every selection mode takes the companion's current text as the starting directory,
      // replacing the directory given to the constructor. Empty text keeps the constructor's directory.
      switch(m_smode) {
        case JFileChooser.FILES_ONLY:
        case JFileChooser.DIRECTORIES_ONLY:
        default:
          this.m_defdir = cfile.getPath();
          break;
      }
    }

    // have to revert to AWT/native look-n-feel if shift modifier down
    if (shifted != 0) {
      // normalize mode for AWT code
      int mode = (m_mode == JFileChooser.OPEN_DIALOG ? FileDialog.LOAD : FileDialog.SAVE);

      // just revert to AWT  place...
      FileDialog fd = new FileDialog(getParentFrame(this), title, mode);
      // now based on what kind of coin we have, poke the right details in...
      if (this.m_deffile != null) {
        // The default file name is applied only to the AWT dialog. The Swing chooser path never
        // reads it.
        fd.setFile(this.m_deffile);
      }
      fd.setDirectory(this.m_defdir);
      fd.show();
      // getFile is null when the AWT dialog is cancelled. FILES_ONLY joins the directory and the
      // file name, and every other mode keeps only the directory.
      if (fd.getFile() != null) {
        switch (this.m_smode) {
          case JFileChooser.FILES_ONLY:
            uFile = EmailServerClientUtils.joinPath(fd.getDirectory(), fd.getFile());
            break;
          default:
            uFile = fd.getDirectory();
            break;
        }
      }
    }
    else {
      // create a dialog box the default way...
      JFileChooser chooser = new ClientFileChooser(this);
      chooser.setDialogTitle(title);
      chooser.setDialogType(m_mode);
      chooser.setFileSelectionMode(this.m_smode);
      if (m_defdir != null) {
        chooser.setSelectedFile(new File(m_defdir));
      }
      // The chooser's parent is the nearest enclosing Frame or Dialog, or null when there is none.
      returnVal = (m_mode == JFileChooser.OPEN_DIALOG ? chooser.showOpenDialog(getParentComponent(this))
                                                      : chooser.showSaveDialog(getParentComponent(this)));
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // what we do here really doesn't much matter since distinct from how
        // the AWT FileDialog works
        if (m_smode == JFileChooser.FILES_ONLY) {
          File file = chooser.getSelectedFile();
          uFile = file.getPath();
        }
        else {
          File file = chooser.getSelectedFile();
          uFile = file.getPath();
        }
      }
    }

    // The companion text changes only when something was chosen. Cancelling leaves it as it was.
    if (uFile != null) {
      this.m_companion.setText(uFile);
    }
  }

  /**
   * <p>Obtain the parent (top-most) java.awt.Frame object given a child component
   * @param comp is the child component to work from
   * @return a valid Frame or null if not found
   */
  public Frame getParentFrame(Component comp) {
    Frame parentFrame = null;
    Component parent = comp;

    // The climb stops at the first Frame. Without a Frame ancestor, the result is null.
    while (parent != null) {
      if (parent instanceof Frame) {
        parentFrame = (Frame)parent;
        parent = null;
      }
      else {
        parent = parent.getParent();
      }
    }
    return parentFrame;
  }

  /**
   * <p>Obtain the parent java.awt.Component object given a child component
   * @param comp is the child component to work from
   * @return a valid Component or null if not found
   */
  public Component getParentComponent(Component comp) {
    Component parentFrame = null;
    Component parent = comp;

    while (parent != null) {
      // Unlike getParentFrame, a Dialog also ends the climb, so a chooser opened from a dialog is
      // owned by that dialog.
      if (parent instanceof Frame ||
         parent instanceof Dialog) {
        parentFrame = parent;
        parent = null;
      }
      else {
        parent = parent.getParent();
      }
    }
    return parentFrame;
  }

  // set default file mechanism...
  // rarely used
  public void setDefaultFile(String defaultFile) {
    this.m_deffile = defaultFile;
    return;
  }

  // set file selection mode - i.e. FILES_ONLY, DIRS_ONLY, etc...
  public void setFileSelectionMode(int mode) {
    this.m_smode = mode;
    return;
  }

}
