/*
 * Swing panel that places an ExplorerCanvas in the centre of a BorderLayout and registers itself
 * as that canvas's event listener. When it is built with a non-blank URL, it loads that URL once,
 * on whichever of navigate-complete and download-complete arrives second. Every other callback
 * does nothing, and showContextMenu returns false.
 */
package com.ralnoro.visuals.common.browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ExplorerPanel extends JPanel implements ExplorerEventListener {
 private static final long serialVersionUID = 1L;
 protected ExplorerCanvas canvas;

 /**
  * navdone and downdone record whether each completion event has arrived at least once. Once both
  * are true, no later event loads anything.
  */
 protected boolean navdone = false;
 protected boolean downdone = false;
 /**
  * Stays empty when the no-arg constructor is used, so the trim checks below block the deferred
  * load. A blank or whitespace-only URL is treated the same way.
  */
 protected String urlString = "";

 /**
  * Create a explorer panel
  */
 public ExplorerPanel(String urlString) {
	 super();
    canvas = new ExplorerCanvas(false);
    setLayout(new BorderLayout());
    add(canvas, BorderLayout.CENTER);
    canvas.addExplorerEventListener(this);
    this.urlString = urlString;
  }
 
	public ExplorerCanvas getCanvas() {
		return canvas;
	}
 
  /**
   * Create a explorer panel
   */
  public ExplorerPanel() {
	 super();
     canvas = new ExplorerCanvas(false);
     setLayout(new BorderLayout());
     add(canvas, BorderLayout.CENTER);
     canvas.addExplorerEventListener(this);
   }

  public void showit(boolean val){
	  canvas.setVisible(val);
  }
  public void loadit(String str){
    canvas.setURL(str);
  }
  
  //ExplorerEventListener methods
  @Override
  public void onStatusTextChange(String status) {
  }
  @Override
  public void onTitleChange(String status) {
  }
  @Override
  public void onDocumentComplete(String status) {
  }
  @Override
  public void onBeforeNavigate2(String url) {
  }
  @Override
  public void onNavigateComplete2(String status) {
    // Trace: download completes first, then navigation: downdone is already true and navdone is
    // still false, so the URL loads here. Had navigation come first, the load would happen in
    // onDownloadComplete instead.
    if ((downdone) && (!navdone) && (urlString.trim().length() > 0)) {
      loadit(urlString);
    }
    navdone = true;
  }
  @Override
  public void onDownloadComplete() {
    if ((navdone) && (!downdone) && (urlString.trim().length() > 0)) {
      loadit(urlString);
    }
    downdone = true;
  }
  @Override
  public void onProgressChange(int progress, int max) {
  }
  @Override
  public void onCommandStateChange(int command, boolean enabled) {
  }
  @Override
  public void onQuit() {
  }
  @Override
  public boolean showContextMenu() {
    return false;
  }
  @Override
  public void oneParamCallBack(String param) {
  }
  @Override
  public void twoParamCallBack(String param1, String param2) {
  }

}
