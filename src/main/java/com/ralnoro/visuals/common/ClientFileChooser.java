/*
 * A JFileChooser that remembers the last used directory under the key "bes.chooser.lastdir" in the
 * preferences node of the owner's package. It starts there and saves it again whenever a selection
 * is read back through getSelectedFile or getSelectedFiles. When the UseFileDialog system property
 * is true and a parent frame is found, the open and save dialogs use an AWT FileDialog. That
 * result is stored as both the selected file and the selected files, so either getter returns it.
 * Otherwise the usual Swing dialog is shown.
 */
package com.ralnoro.visuals.common;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

public class ClientFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;
	/**
	 * Node is chosen by the owner's package, so owners in one package share one remembered
	 * directory.
	 */
	protected Preferences m_prefs = null;
	/**
	 * Set only in the constructor; used as the starting directory of the AWT dialogs.
	 */
	private File currentDirectory = null;
	
	Properties m_props = Utils.getProperties();
	
  /**
   * Creates a chooser that starts in the last directory stored in the
   * preferences of the owner's package. Errors while reading the
   * preferences are printed and otherwise ignored.
   * 
   * @param owner
   */
  public ClientFileChooser(Object owner) {
    // owner must be non-null; this call sits outside the try, so a null owner throws.
    m_prefs = Preferences.userNodeForPackage(owner.getClass());

    try{
    // "." is used when nothing has been stored yet.
    currentDirectory = new File(m_prefs.get("bes.chooser.lastdir", "."));
    setCurrentDirectory(currentDirectory);
    } catch ( Exception e) {
      e.printStackTrace();
    }

  }
  
    @Override
    public File[] getSelectedFiles() {
      File[] sel = super.getSelectedFiles();
      try{
      // Only the first file's parent is remembered.
      if (sel != null && sel.length > 0){
        if ( sel[0].getParentFile() != null ) {
          m_prefs.put("bes.chooser.lastdir", sel[0].getParentFile().getAbsolutePath());
        }
      }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return sel;
    }
  
    @Override
    public File getSelectedFile()
    {
      // Each call with a file that has a parent overwrites the stored directory, not only the call
      // after a dialog closes.
      File sel = super.getSelectedFile();
      try{
        if (sel != null){
          if ( sel.getParentFile() != null ) {
            m_prefs.put("bes.chooser.lastdir", sel.getParentFile().getAbsolutePath());
          }
        }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return sel;
    }
 
  @Override
  public int showOpenDialog(Component parent) {
    
    // True only when the system property exists and equals "true", ignoring case.
    boolean host_dialog = Boolean.getBoolean("UseFileDialog");
    if (host_dialog){
      Frame f;

      f = Utils.getParentFrame(parent);

      // With no frame found, the Swing dialog below is used instead.
      if ( f != null ){
        FileDialog fd = new FileDialog(f, m_props.getProperty("FileOpen.txt"), FileDialog.LOAD);
      
        if(currentDirectory != null) fd.setDirectory(currentDirectory.getAbsolutePath());
      
        Utils.centerDialog(fd);
        fd.setVisible(true);
        String selectedFile = fd.getFile();
        // A null file name means the user cancelled.
        if (selectedFile == null) return JFileChooser.CANCEL_OPTION;
        String selectedDir = fd.getDirectory();
        
        File file = new File(Utils.joinPath(selectedDir,selectedFile) );
        
        // Both the single and the multiple selection are set, so callers using either getter see
        // the chosen file.
        this.setSelectedFile(file);
        File[] files = new File[1];
        files[0]=file;
        this.setSelectedFiles(files);
        return JFileChooser.APPROVE_OPTION;
      }          
    }
    
    return super.showOpenDialog(parent);
  }
  
  @Override
  public int showSaveDialog(Component parent) {

    // Same flow as showOpenDialog, with a SAVE dialog and the FileSave.txt title.
    boolean host_dialog = Boolean.getBoolean("UseFileDialog");

    if (host_dialog){
      Frame f;

      f = Utils.getParentFrame(parent);

      if ( f != null ){
        FileDialog fd = new FileDialog(f, m_props.getProperty("FileSave.txt"), FileDialog.SAVE);
        if(currentDirectory != null) fd.setDirectory(currentDirectory.getAbsolutePath());
      
        Utils.centerDialog(fd);
        fd.setVisible(true);
        String selectedFile = fd.getFile();
        if (selectedFile == null) return JFileChooser.CANCEL_OPTION;
        String selectedDir = fd.getDirectory();

        File file = new File( Utils.joinPath(selectedDir,selectedFile) );

        this.setSelectedFile(file);
        File[] files = new File[1];
        files[0]=file;
        this.setSelectedFiles(files);
        return JFileChooser.APPROVE_OPTION;
      }          
    }
    return super.showSaveDialog(parent);
  }
 
}
