/*
 * Declares the callbacks that objects registered through ExplorerCanvas.addExplorerEventListener
 * receive: status, title, navigation, download, progress and command-state changes, quit, a
 * boolean context-menu query, and generic one- and two-string callbacks.
 */
package com.ralnoro.visuals.common.browser;

import java.util.EventListener;

public interface ExplorerEventListener
  extends EventListener {

 public void onStatusTextChange(String status);
 public void onTitleChange(String status);
 public void onDocumentComplete(String status);
 public void onBeforeNavigate2(String url);
 public void onNavigateComplete2(String status);
 public void onDownloadComplete();
 public void onProgressChange(int progress, int max);
 public void onCommandStateChange(int command, boolean enabled);
 public void onQuit();
 public boolean showContextMenu();
 public void oneParamCallBack(String param);
 public void twoParamCallBack(String param1, String param2);

}
