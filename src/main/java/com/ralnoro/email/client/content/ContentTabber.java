package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.browser.ExplorerCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed pane holding the variables, html, text, aol and mobile content tabs
 */
public class ContentTabber 
    extends JTabbedPane
{
  private static final long serialVersionUID = 1L;

  ContentEditor                m_ce = null;
  ContentVariablesTab          variablesTab = null;
  ContentHtmlTab               htmlTab = null;
  MobileTab                    mobileTab = null;
  AolTab                       aolTab = null;
  ContentTextTab               textTab = null;
  Properties                   m_props = EmailServerClientUtils.getProperties();
  BulkEmailBroadcast           m_broadcast;
  BulkEmailServer              m_server;
  private Boolean              m_aol5;
  private Exception            m_init_error = null;


  /**
   * Constructor
   * 
   * @param emailServer BulkEmailServer
   * @param broadcast BulkEmailBroadcast
   * @param ce ContentEditor
   * @throws Exception
   */
  public ContentTabber(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce)
  throws Exception
  {
    m_broadcast = broadcast;
    m_ce = ce;
    m_server = emailServer;
    // Boolean.valueOf yields true only for "true" in any letter case, and a missing property falls
    // back to "false". The unboxed value decides whether init() adds the AOL tab.
    m_aol5 = Boolean.valueOf(ServerProperties.getProperty(m_server, "Aol5Supported", "false"));
    setTabPlacement(JTabbedPane.TOP);

    variablesTab   = new ContentVariablesTab(emailServer, broadcast, ce);
    
    // Each helper thread is joined before the next one starts, so the tabs are built one at a
    // time. Every tab field has been assigned, or left null, before init() reads it. If a tab
    // constructor fails inside its thread, the error is printed and thrown here, so the editor
    // does not open with that part missing or empty.
    Thread ht = new InitHtmlThread();
    ht.start();
    ht.join();
    Thread at = new InitAolThread();
    at.start();
    at.join();
    Thread tt = new InitTextThread();
    tt.start();
    tt.join();
    Thread mt = new InitMobileThread();
    mt.start();
    mt.join();
    if (m_init_error != null)
      throw m_init_error;

    init();


    addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        try
        {
            ContentTabber tabber = (ContentTabber)evt.getSource();
            
            // This runs before the menu states are recomputed for the newly selected tab.
            variablesTab.stopCellEditing();

            // Properties for all panes
            updateLineNums();
            tabber.canPrint();
            tabber.canInsert();
            tabber.canFind();
            tabber.canUndo();
            tabber.canCopy();
            tabber.canPaste();
            tabber.canCut();
            tabber.canSelectAll();
            tabber.canGoTo();
            tabber.canInclude();          
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
      }
    });//changelistener
    

    // The Runnable is posted to the event queue, so run() executes later on the event dispatch
    // thread, after the constructor returns. start() is not called on it, so no separate thread
    // runs.
    SwingUtilities.invokeLater(new KludgeThread());

  }//constructor

  
  /**
   * Update line and column numbers for status bar
   */
  protected void updateLineNums(){
    if (inVariablesTab())
      m_ce.noNums();
    else
      getActiveEditorPane().setLineColNums();
  }
  
  /**
   * Find
   */
  protected void canFind(){
    if (inVariablesTab())
      m_ce.setFindState(false);
    else
      m_ce.setFindState(true);
  }

  protected void canPrint(){
    if (inVariablesTab())
      m_ce.setPrintState(false);
    else 
      m_ce.setPrintState(true);
  }

  /**
   * Insert
   */
  protected void canInsert(){
    if (inVariablesTab())
      m_ce.setInsertState(false);
    else
      m_ce.setInsertState(true);
  }
  
  /**
   * Include
   */
  protected void canInclude(){
    if (inVariablesTab())
      m_ce.setIncludeState(false);
    else
      m_ce.setIncludeState(true);
  }

  /**
   * Undo
   */
  protected void canUndo(){
    if (inVariablesTab())
        m_ce.setUndoState(false);
    else
        if (inHtmlTab())
            m_ce.setUndoState(htmlTab.canUndo());
        else if (inTextTab())
            m_ce.setUndoState(textTab.canUndo());
        else if (inMobileTab())
            m_ce.setUndoState(mobileTab.canUndo());
        else
            m_ce.setUndoState(aolTab.canUndo());
  }
  
  
  
  
  /**
   * Is content changed?
   */
  protected boolean contentChanged(){
    if (htmlTab.getUndoHandler().hasChangesSinceLastSave())
        return true;
    if (textTab.getUndoHandler().hasChangesSinceLastSave())
        return true;
    if (aolTab.getUndoHandler().hasChangesSinceLastSave())
        return true;
    if (mobileTab != null && mobileTab.getUndoHandler().hasChangesSinceLastSave())
        return true;
    
    return false;
  }
  
  /**
   * Tell undohandlers mail has been saved
   */
  protected void saved(){
    htmlTab.getUndoHandler().saved();
    textTab.getUndoHandler().saved();
    aolTab.getUndoHandler().saved();
    if (mobileTab != null)
      mobileTab.getUndoHandler().saved();
  }
  
  /**
   * Cut
   */
  protected void canCut(){
    if (inVariablesTab())
        m_ce.setCutState(false);
    else
        if (inHtmlTab())
            m_ce.setCutState(htmlTab.canCut());
        else if (inTextTab())
            m_ce.setCutState(textTab.canCut());
        else if (inMobileTab())
            m_ce.setCutState(mobileTab.canCut());
        else
            m_ce.setCutState(aolTab.canCut());
  }

  /**
   * Copy
   */
  protected void canCopy(){
    if (inVariablesTab())
        m_ce.setCopyState(false);
    else
        if (inHtmlTab())
            m_ce.setCopyState(htmlTab.canCopy());
        else if (inTextTab())
            m_ce.setCopyState(textTab.canCopy());
        else if (inMobileTab())
            m_ce.setCopyState(mobileTab.canCopy());
        else
            m_ce.setCopyState(aolTab.canCopy());
  }
  
  /**
   * Paste
   */
  protected void canPaste(){
    if (inVariablesTab())
      m_ce.setPasteState(false);
    else
      if (inHtmlTab())
          m_ce.setPasteState(htmlTab.canPaste());
      else 
        if (inTextTab())
            m_ce.setPasteState(textTab.canPaste());
        else if (inMobileTab())
            m_ce.setPasteState(mobileTab.canPaste());
        else
            m_ce.setPasteState(aolTab.canPaste());
  }
  
  /**
   * Go to
   */
  protected void canGoTo(){
    if (inVariablesTab())
      m_ce.setGoToState(false);
    else
      m_ce.setGoToState(true);
    
  }

  /**
   * Select all
   */
  protected void canSelectAll()
  {
    if (inVariablesTab())
        m_ce.setSelectAllState(false);
    else
        m_ce.setSelectAllState(true);
  }
  
  /**
   * is in html tab?
   */
  public boolean inHtmlTab(){
    Component component = this.getSelectedComponent();
    if (component instanceof ContentHtmlTab)
        return true;
    else
      return false;
  }
  
  /**
   * Are we in the Text tab?
   */
  public boolean inTextTab(){
    Component component = this.getSelectedComponent();
    if (component instanceof ContentTextTab)
      return true;
    else
      return false;
  }
  
  /**
   * Are we in the AOL tab?
   */
  public boolean inAolTab(){
    Component component = this.getSelectedComponent();
    if (component instanceof AolTab)
      return true;
    else
      return false;
  }
  
  /**
   * Are we in the variables tab?
   */
  public boolean inVariablesTab(){
    Component component = this.getSelectedComponent();
    if (component instanceof ContentVariablesTab)
      return true;
    else
      return false;
  }

  /**
   * Are we in the Mobile Tab?
   */
  public boolean inMobileTab(){
    // mobileTab is null for broadcasts that are not a MultiChannelBroadcast, and then no selected
    // tab can be the mobile tab.
    if (mobileTab == null)
      return false;
    
    Component component = this.getSelectedComponent();
    if (component instanceof MobileTab)
      return true;
    else
      return false;
  }

  /**
   * Call init on all the tabs
   */
  public void init(){
    removeAll();

    // removeAll() runs first, so a second call to init() rebuilds the tabs instead of appending
    // duplicates. With no broadcast the pane stays empty, and the minimum size and menu states
    // below are not set.
    if (m_broadcast == null) return;

    // Variables, HTML, Text and Mobile tabs
    if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {
      // Tabs are added as Variables, HTML, Text, Mobile, so index 1 below selects the HTML tab.
      addTab(m_props.getProperty("Variables.txt"), variablesTab);
      
      // add HTML and Text editors initially
      addTab(m_props.getProperty("HTML.txt"), htmlTab);
      addTab(m_props.getProperty("Text.txt"), textTab);

      // add mobile Tab
      addTab(m_props.getProperty("Mobile.txt"), mobileTab);
      setSelectedIndex(1);
      htmlTab.getEditorPane().requestFocus();
      htmlTab.showit(true);
  }
    
    // Variables, HTML, Text and optional AOL tabs
    else if (m_broadcast.getType() == BulkEmailConstants.DYNAMIC) {
      // The AOL tab is appended last and only when Aol5Supported is true, so index 1 is still the
      // HTML tab.
      addTab(m_props.getProperty("Variables.txt"), variablesTab);
      
      // add HTML and Text editors initially
      addTab(m_props.getProperty("HTML.txt"), htmlTab);
      addTab(m_props.getProperty("Text.txt"), textTab);
      if (m_aol5) addTab(m_props.getProperty("AOLRichText.txt"), aolTab);
      setSelectedIndex(1);
      htmlTab.getEditorPane().requestFocus();
      htmlTab.showit(true);
    }
    
    
  // SMS
  else if (m_broadcast.getType() == BulkEmailConstants.SMS) {
        // Only Variables and the text tab are added here, so index 1 selects the text tab.
        addTab(m_props.getProperty("Variables.txt"), variablesTab);
        addTab(m_props.getProperty("SMSText.txt"), textTab);
        setSelectedIndex(1);
        hideTabsExceptText();
  }

    // Variables and plain content tabs
  else if (m_broadcast.getType() == BulkEmailConstants.ASP) {
        addTab(m_props.getProperty("Variables.txt"), variablesTab);
        addTab(m_props.getProperty("Content.txt"), textTab);
        setSelectedIndex(1);
        hideTabsExceptText();
  }
  
  // EMail Message
  else {
      // This layout has no variables tab, so HTML sits at index 0.
      addTab(m_props.getProperty("HTML.txt"), htmlTab);
      addTab(m_props.getProperty("Text.txt"), textTab);
      if (m_aol5) addTab(m_props.getProperty("AOLRichText.txt"), aolTab);
      setSelectedIndex(0);
      htmlTab.getEditorPane().requestFocus();
      htmlTab.showit(true);
    }
    
    setMinimumSize(new Dimension(890,500));  
    
    // Menu states are set here for the tab selected above. Later tab switches update them through
    // the change listener.
    canFind();
    canPaste();
    canSelectAll();
  }
  
  /**
   * Turn off tabs visibility except for the text tab.
   */
  private void hideTabsExceptText(){
    // htmlTab is not added for these types, but it is hidden so that the visibility checks in
    // undo() and getActiveEditorPane() skip it and reach the text tab.
    htmlTab.setVisible(false);
    if (aolTab != null)
      aolTab.setVisible(false);
    if (mobileTab != null)
      mobileTab.setVisible(false);
  }

  /**
   * Clears content preview.
   */
  public void clear(){
    variablesTab.clear();
    htmlTab.clear();
    textTab.clear();
    aolTab.clear();
  }
  
  /**
   * Retrieves temp file containing edited text content
   */
  protected File getEditedTextContent()
  throws Exception
  {
    return textTab.getTempFile();
  }

  /**
   * Retrieves temp file containing edited html content
   */
  protected File getEditedHtmlContent()
  throws Exception
  {
    return htmlTab.getTempFile();
  }

  /**
   * Retrieves temp file containing edited aol content
   */
  protected File getEditedAolContent()
  throws Exception
  {
    return aolTab.getTempFile();
  }

  /**
   * Retrieves temp file containing edited mobile content
   */
  protected File getEditedMobileContent()
    throws Exception
  {
    if (mobileTab == null)
      return null;
    
    return mobileTab.getTempFile();
  }

  /**
   * Gets the sample data lines
   */
  protected String getSampleData(){
    return variablesTab.getXMLvariableStringBuffer().toString();
  }

  /**
   * Sets the rendered text in all tabs
   */
  public void setRenderedText(String text, String html, String aol, String mobile) {
    htmlTab.setRenderedText(html);
    textTab.setRenderedText(text);
    aolTab.setRenderedText(aol);
    if (mobileTab != null)
      mobileTab.setRenderedText(mobile);
  }

  /**
   * Implements the Undo command.
   */
  public void undo(){
    // For types 6 and 8 only the text tab is added, so undo goes straight to it without consulting
    // visibility.
    if (m_broadcast.getType() == BulkEmailConstants.SMS
        ||
        m_broadcast.getType() == BulkEmailConstants.ASP) {
      textTab.undo();
      return;
    }

    // Uses the same visibility order as getActiveEditorPane(). mobileTab is checked for null
    // because it exists only for a MultiChannelBroadcast.
    if (htmlTab.isVisible())
      htmlTab.undo();
    else if (textTab.isVisible())
      textTab.undo();
    else if (mobileTab != null && mobileTab.isVisible())
      mobileTab.undo();
    else
      aolTab.undo();
  }
  
  /**
   * returns active editor pane
   * @return ContentSourceEditorPane the visible editor pane
   */
  public ContentSourceEditorPane getActiveEditorPane(){
    // JTabbedPane shows only the selected tab's component, so isVisible() identifies the selected
    // tab. The checks run html, text, then mobile, and anything else falls through to the AOL
    // pane.
    if (htmlTab.isVisible())
        return getHtmlTabEditorPane();
    if (textTab.isVisible())
        return getTextTabEditorPane();
    if (mobileTab != null && mobileTab.isVisible())
        return getMobileTabEditorPane();
    return getAolTabEditorPane();
  }
  
  /**
   * returns active rendered pane
   * @return ContentOutputEditorPane the visible editor pane
   */
  public ContentOutputEditorPane getActiveRenderedPane(){
    if (htmlTab.isVisible())
        return getHtmlTabRenderedPane();
    if (textTab.isVisible())
        return getTextTabRenderedPane();
    if (mobileTab != null && mobileTab.isVisible())
        return getMobileTabRenderedPane();
    return getAolTabRenderedPane();
  }
  
  
  /**
   * Get editor panes
   */
  public ContentSourceEditorPane getHtmlTabEditorPane(){ return htmlTab.getEditorPane(); }
  public ContentSourceEditorPane getTextTabEditorPane(){ return textTab.getEditorPane(); }
  public ContentSourceEditorPane getAolTabEditorPane() { return aolTab.getEditorPane(); }
  public ContentSourceEditorPane getMobileTabEditorPane() {
    if (mobileTab == null)
      return null;
    return mobileTab.getEditorPane();
  }

  /**
   * Get rendered panes
   */
  public ContentOutputEditorPane getHtmlTabRenderedPane(){ return  (ContentOutputEditorPane) htmlTab.getRenderedPane(); }
  public ContentOutputEditorPane getTextTabRenderedPane(){ return  (ContentOutputEditorPane) textTab.getRenderedPane();}
  public ContentOutputEditorPane getAolTabRenderedPane(){ return  (ContentOutputEditorPane) aolTab.getRenderedPane();}
  public ContentOutputEditorPane getMobileTabRenderedPane(){
    if (mobileTab == null)
      return null;
    return  (ContentOutputEditorPane) mobileTab.getRenderedPane();
  }
  
  /**
  * Get the rendered html file
  */
  public File getRenderedHtmlFile(){
    return htmlTab.getRenderedFile();
  }
  
  /**
   * Retrieves the variables vector containing defined variable names
   */
  public Vector getVariables() {
    // Returns null instead of throwing when the variables tab was never built.
    return variablesTab != null
      ? variablesTab.getVariables()
      : null;
  }//getVariables


  /**
   * Reinitialize the variables tab
   */
  public void reinit(BulkEmailBroadcast b){
    variablesTab.init(b);
  }
  
  /**
   * Refresh html tab
   */
  public void refreshHtmlTab(){
      htmlTab.refresh();
  }
  /**
   * Refresh text tab
   */
  public void refreshTextTab(){
      textTab.refresh();
  }
  /**
   * Refresh Mobile tab
   */
  public void refreshMobileTab(){
    if (mobileTab != null)
      mobileTab.refresh();
  }

  
  /**
   * Save the preferences of all tabs
   * 
   */
  public void savePreferences()
  {
    textTab.savePreferences();
    htmlTab.savePreferences();
    aolTab.savePreferences();
    if (mobileTab != null)
      mobileTab.savePreferences();
  }//savePreferences()

  /**
  * Get the rendered text file
  */
  public File getRenderedTextFile(){
    return textTab.getRenderedFile();
  }
  public File getRenderedAolFile(){
    return aolTab.getRenderedFile();
  }
  public File getRenderedMobileFile(){
    if (mobileTab == null)
      return null;
    return mobileTab.getRenderedFile();
  }

  /**
   * get the ExplorerCanvas object used in the html tab
   */
  public ExplorerCanvas getExplorerCanvas(){
    if (htmlTab.explorerPanel == null)
      return null;
    else 
      return htmlTab.explorerPanel.getCanvas();
  }
  
  /**
   * Close down ( for the sake of clean exit)
   */
  public void close(){
    // getExplorerCanvas() returns null when the html tab has no explorer panel.
    // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. Both are
    // printed and swallowed, so close() does not throw for them.
    try {
      ExplorerCanvas canvas = getExplorerCanvas();
      if (canvas != null)
        canvas.close();
    } catch (UnsatisfiedLinkError linkError){
      linkError.printStackTrace();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Returns the ContentEditor
   */
  public ContentEditor getContentEditor(){
      return m_ce;
  }
  
  /**
   * Handle next row event
   */
  protected void nextRow(){
    variablesTab.nextRow();
  
  }
    /**
   * Handle previous row event
   */
  protected void previousRow(){
    variablesTab.previousRow();
  }
  

  
  
  
///////////////////////////////////
///////////////////////////////////
///////////////////////////////////
  
  private class InitAolThread
  extends Thread
{
  public void run(){
    try {
    aolTab              = new AolTab(m_server, m_broadcast, m_ce);
    } catch (Exception e){
      e.printStackTrace();
      m_init_error = e;
    }
  }
}


private class InitTextThread
extends Thread
{
public void run(){
  try {
    textTab                 = new ContentTextTab(m_server, m_broadcast, m_ce);
  } catch (Exception e){
    e.printStackTrace();
    m_init_error = e;
  }
}
}

private class InitHtmlThread
extends Thread
{
public void run(){
  try {
    htmlTab              = new ContentHtmlTab(m_server, m_broadcast, m_ce);
  } catch (Exception e){
    e.printStackTrace();
    m_init_error = e;
  }
}
}

private class InitMobileThread
extends Thread
{
public void run(){
  try {
    // mobileTab is built only for a MultiChannelBroadcast and stays null otherwise, which every
    // mobile accessor checks.
    if (m_broadcast instanceof MultiChannelBroadcast) {
      mobileTab = new MobileTab(m_server, m_broadcast, m_ce);
    }
  } catch (Exception e){
    e.printStackTrace();
    m_init_error = e;
  }
}
}



/**
 * Kludge Thread!
 * 
 * Forces a hard refresh of the html tab
 *
 */
private class KludgeThread
      extends Thread
{
  public void run(){
    try {
      htmlTab.refreshHard();
    } catch (Exception e){
      e.printStackTrace();
    }
  }
}


}//ContentTabber.java
