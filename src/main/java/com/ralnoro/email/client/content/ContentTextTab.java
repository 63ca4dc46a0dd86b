package com.ralnoro.email.client.content;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.undo.UndoManager;

/**
 * 
 * It handles text contents for email messages
 * 
 */
public class ContentTextTab
    extends JPanel
    implements CaretListener, FocusListener 
{

  private static final long                serialVersionUID = 1L;
  
  /** Editor pane for displaying text text */
  protected ContentSourceEditorPane               textArea = null;
  protected ContentOutputEditorPane renderedTextArea = null;
  /** Split pane */
  protected JSplitPane                     splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  /** Server */
  protected BulkEmailServer                m_server = null;

  /** Broadcast */
  protected BulkEmailBroadcast             m_broadcast = null;
  /** Temp file for text */
  private File                             m_temp_file = null;
  private File                             m_out_file = null;
  /** Undo handler*/
  private UndoHandler undoHandler;
  
  /** UndoManager */
  private UndoManager                     undo = new UndoManager();
  /** Reference to content editor */
  protected ContentEditor                 ceditor = null;
  /** Preference key of the split width */
  private String                          m_split_key = null;
  /** Suffix of the temp file for the source */
  private String                          m_suffix = null;
  
  private JEditorPane textAreaWithFocusLast = null;

  
  /**
   * Constructor
   * 
   * @param broadcast BulkEmailBroadcast
   */
  public ContentTextTab(BulkEmailServer emailServer,
      BulkEmailBroadcast broadcast, ContentEditor ce)
    throws Exception
  {
    this(emailServer, broadcast, ce, "text/plain", "ce.text.splitwidth", "txt");
  }//constructor

  /**
   * Constructor for a tab whose panes hold another content type
   * 
   * @param type content type of the source and rendered panes
   * @param splitKey preference key of the split width
   * @param suffix suffix of the temp file for the source
   */
  protected ContentTextTab(BulkEmailServer emailServer,
      BulkEmailBroadcast broadcast, ContentEditor ce,
      String type, String splitKey, String suffix)
    throws Exception
  {
    m_split_key   = splitKey;
    m_suffix      = suffix;
    textArea      = new ContentSourceEditorPane(type, ce);
    renderedTextArea = new ContentOutputEditorPane();
    m_broadcast   = broadcast;
    m_server      = emailServer;
    ceditor = ce;
    undoHandler   = new UndoHandler(undo, ce, textArea);
    // The handler is paused before the first setSource and resumed only after init() loads the
    // stored text, so the initial load happens while it is paused.
    undoHandler.pause();
    textArea.setUndoHandler(undoHandler);
    textArea.setEditable(true);
    textArea.setSource("");
    
    //create main window
    JScrollPane sp = new JScrollPane(textArea);
    renderedTextArea.setEditable(false);
    renderedTextArea.setContentType(type);
    JScrollPane sp2 = new JScrollPane(renderedTextArea);
    JPanel leftPanel = new JPanel();
    leftPanel.setLayout(new BorderLayout());
    leftPanel.add(sp,BorderLayout.CENTER);
    JPanel rightPanel = new JPanel();
    rightPanel.setLayout(new BorderLayout());
    rightPanel.add(sp2,BorderLayout.CENTER);
    splitPane.setLeftComponent(leftPanel);
    splitPane.setRightComponent(rightPanel);
    // Restores the width that savePreferences stores under the same key, falling back to 425 when
    // none is stored.
    splitPane.setDividerLocation(ceditor.getPreferences().getInt(splitKey, 425));
    splitPane.setOneTouchExpandable(true);
    setLayout(new BorderLayout());
    add(BorderLayout.CENTER, splitPane);

    // Init and resume
    init();
    undoHandler.resume();

    // Add listeners
    textArea.addCaretListener(this);
    textArea.addFocusListener(this);
    renderedTextArea.addFocusListener(this);
    renderedTextArea.addCaretListener(this);

	  // Popup menu properties
	  TextPanePopup tePopup  = new TextPanePopup(textArea, ceditor);
	  TextPanePopup rtePopup = new TextPanePopup(renderedTextArea, ceditor);
	  textArea.addMouseListener(tePopup);
	  renderedTextArea.addMouseListener(rtePopup);

  }//constructor

  
  /**
   * Focuslost
   */
  public void focusLost(FocusEvent e){

    // Paste is disabled only when focus moves from the source pane to the read-only rendered pane.
    // Leaving for any other component keeps it enabled.
    if (e.getSource() == textArea){
          if (renderedTextArea.hasFocus())
              ceditor.setPasteState(false);
          else
              ceditor.setPasteState(true);
      }
  }

  /**
   * Focusgained
   */
  public void focusGained(FocusEvent e){
    // Records which pane had focus last, so selectAll() can still target it after focus moves
    // elsewhere. This listener is registered only on the two editor panes.
    textAreaWithFocusLast = (JEditorPane) e.getSource(); 

    if (e.getSource() == textArea){
          ceditor.setPasteState(this.canPaste());
      }
  }
  
 
  /**
   * CaretEvent
   */
  public void caretUpdate(CaretEvent ce){

        JEditorPane source = null;
        // get selection data
        int start = ce.getDot();
        int end = ce.getMark();
        if (ce.getSource() instanceof JEditorPane){
            source = (JEditorPane) ce.getSource();
        }
        
        
        // The dot differs from the mark only when text is selected. Copy is allowed in either
        // pane, but cut only in the editable source pane.
        if (start != end){ // something is selected
          ceditor.setCopyState(true);
          if (source == textArea)
            ceditor.setCutState(true);
          else
            ceditor.setCutState(false);
        }
        else {
          ceditor.setCutState(false);
          ceditor.setCopyState(false);
        }
    }

  /**
   * Init the editor pane
   */
  public void init()
      throws Exception
  {

    textArea.setSource("");
    if (m_broadcast == null) return;
    
    String name = m_broadcast.getTextPart();
    // An empty part name leaves the editor with the empty source set above.
    if (name.equals("")) return;

    String content = "";
    try {
      BulkEmailServerRemoteStream stream = m_server.getServerStream(name);
              
      ByteArrayOutputStream copy = new ByteArrayOutputStream();
      BulkEmailUtils.copyStream(
          new BulkEmailServerStreamAdapter(stream),
          copy);

      // The bytes are decoded with the broadcast's text encoding. If reading or decoding fails,
      // the error is printed and passed on to the caller.
      content = new String(copy.toByteArray(),
          m_broadcast.getTextEncoding());
    } catch (Exception e){
      e.printStackTrace();
      throw e;
    }

    textArea.setSource(content);
    // Moving the caret to the start makes the pane open at the top of the loaded text.
    textArea.setCaretPosition(0);

  }//init

  
  /**
   * Set the rendered text
   */
  public void setRenderedText(String text){
    renderedTextArea.setText(text);
    renderedTextArea.setCaretPosition(0);
    // save rendered text file for preview
    try {
      if (m_out_file == null) {
        // The prefix is "bes_" plus the current time in base 36, so at 1000 ms it would be
        // "bes_rs". createTempFile needs a prefix of at least three characters, and "bes_" alone
        // meets that. The file is created once, overwritten on each call and removed when the JVM
        // exits.
        m_out_file = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36),"txt");
        m_out_file.deleteOnExit();
      }
      ContentHtmlTab.writeToFile(renderedTextArea, m_out_file);
    } catch (Exception e){
      e.printStackTrace();
    }
  }
  
  
  /**
   * clear the text area content
   */
  public void clear(){
    textArea.setText("");
  }

  
  /**
   * This method will return a temp file containing the
   * current contents on display, as it could become
   * part of the emailed files.
   */
  public File getTempFile()
      throws Exception
  {
    if (m_temp_file == null) {
      // This file is separate from m_out_file, so the source and rendered text never share a file.
      // It is rewritten on every call.
      m_temp_file = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36),m_suffix);
      m_temp_file.deleteOnExit();
    }
    ContentHtmlTab.writeToFile(textArea, m_temp_file);
    textArea.refresh();  // force the parsing of variable tokens
    
    return m_temp_file;
  }
  

  /**
   * returns the text editor pane
   */
  public ContentSourceEditorPane getEditorPane(){
    return textArea;
  }

  /**
   * returns the rendered editor pane
   */
  public PrintableEditorPane getRenderedPane(){
    return renderedTextArea;
  }

  
  /**
   * undo a change
   */
  public void undo(){
    try {
      // UndoManager.undo() throws CannotUndoException when nothing is left to undo. That case is
      // ignored, and the undo state is left unchanged.
      undo.undo();
      ceditor.setUndoState(undo.canUndo());
    } catch (Exception e){   
      //ignore
    }
  }

  /**
   * can undo?
   */
  public boolean canUndo(){
    return undo.canUndo();
  }

  
  /**
   * can copy?
   */
  public boolean canCopy(){
    if (textArea.hasFocus() && textArea.getSelectedText() != null)
            return true;
    else if (renderedTextArea.hasFocus() && renderedTextArea.getSelectedText() != null)
      return true;
    else 
      return false;
  }

  /**
   * Can cut?
   */
  public boolean canCut(){
    if (textArea.hasFocus() && textArea.getSelectedText() != null)
            return true;
    else 
      return false;
  }
  
  /**
   * Can Paste?
   */
  public boolean canPaste(){
    if (textArea.hasFocus()){
        // Only the editable source pane accepts paste, and only while the system clipboard holds
        // something.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable trans = clipboard.getContents(null);
        if (trans != null) // is something there to paste
            return true;
        else 
          return false;
    }
    else
        return false;
  }

  
  /**
   * cut selection
   */
  public void cut(){
    textArea.cut();
  }

  
  /**
   * Copy
   */
  public void copy(){
    // A focused pane wins. Otherwise whichever pane still holds a selection is copied, checking
    // the source pane first.
    if (textArea.hasFocus())
        textArea.copy();
    else if (renderedTextArea.hasFocus())
        renderedTextArea.copy();
    else if (textArea.getSelectedText() != null)
        textArea.copy();
    else if (renderedTextArea.getSelectedText() != null)
        renderedTextArea.copy();
  }
  
  
  /**
   * Select all text
   */
  public void selectAll(){
	JEditorPane selectOnThisOne = null;
    if (textAreaWithFocusLast != null){
       selectOnThisOne = textAreaWithFocusLast;
    }  
    else {
    	// Before either pane has gained focus, select all targets the source pane.
    	selectOnThisOne = textArea;
    }
    selectOnThisOne.selectAll();
    selectOnThisOne.requestFocus();
    textAreaWithFocusLast = selectOnThisOne;   
}

  
  /**
   * Paste
   */
  public void paste(){
    textArea.paste();
  }

  /**
   * Returns the UndoHandler for this text handler
   * 
   * @return com.ralnoro.email.client.content.UndoHandler the undoHandler
   */
protected UndoHandler getUndoHandler()
{
  return undoHandler;
}

/**
 * Refresh editor pane from preview
 */
protected void refresh(){
  textArea.refresh();
}

public void savePreferences(){
  ceditor.getPreferences().putInt(m_split_key, splitPane.getDividerLocation());
}

  /**
  * Writes the rendered text to a temp file and returns it
  */
  public File getRenderedFile(){
        try {
            // m_out_file is shared with setRenderedText, so both write the same file. On failure
            // the error is printed and the current m_out_file, possibly null, is still returned.
            if (m_out_file == null) {
                m_out_file = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36),"txt");
                m_out_file.deleteOnExit();
            }
            ContentHtmlTab.writeToFile(renderedTextArea, m_out_file);
        } catch (Exception e){
            e.printStackTrace();
        }
        return m_out_file;
  }


   


}//ContentTextTab
