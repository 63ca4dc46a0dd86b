/*
 * Takes apart a component tree by recursively cleaning and removing each child and clearing the
 * layout manager. The Frame and Dialog overloads also remove window, window-state, window-focus
 * and key listeners. The overload is picked by static type, and the recursion passes children as
 * Component, so listener removal applies only to the window passed in directly.
 */
package com.ralnoro.visuals.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.KeyListener;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import javax.swing.RootPaneContainer;

public class ComponentCleaner {

  
  public static void cleanComponent(Component baseComponent) {
    
    // Null input is ignored.
    if (baseComponent == null) return;
    
    if ( baseComponent instanceof Container ) {

      // For a RootPaneContainer, the window's own children are cleaned recursively, and each
      // removal, like the layout reset, is applied to its content pane.
      if ( baseComponent instanceof RootPaneContainer ) {
        
        Container cont = (Container) baseComponent;
        int numChildren = cont.getComponentCount();
        // The snapshot array keeps indices stable while children are removed inside the loop.
        Component[] childComponents = cont.getComponents();
        
        for( int i = 0; i < numChildren; i++ ){
          cleanComponent( childComponents[i] );
          ((RootPaneContainer) cont).getContentPane().remove( childComponents[i] );
        }
        ((RootPaneContainer) cont).getContentPane().setLayout( null );
      } else {
        Container cont = (Container) baseComponent;
        int numChildren = cont.getComponentCount();
        Component[] childComponents = cont.getComponents();
        
        for( int i = 0; i < numChildren; i++ ){
          cleanComponent( childComponents[i] );
          cont.remove( childComponents[i] );
        }  
        
        // Clearing the layout drops this container's reference to its layout manager.
        cont.setLayout(null);
        
      }
      
    } 
    
  }
  
  /**
   * Cleans the component tree first, then removes every window, window-state, window-focus and key
   * listener registered on the frame.
   */
  public static void cleanComponent(Frame f) {
    cleanComponent((Component)f);

    WindowListener[] wlist = f.getWindowListeners();
    if (wlist != null) {
      for(int i=0; i<wlist.length; i++) {
        f.removeWindowListener(wlist[i]);
      }
    }
    WindowStateListener[] slist = f.getWindowStateListeners();
    if (slist != null) {
      for(int i=0; i<slist.length; i++) {
        f.removeWindowStateListener(slist[i]);
      }
    }
    WindowFocusListener[] flist = f.getWindowFocusListeners();
    if (flist != null) {
      for(int i=0; i<flist.length; i++) {
        f.removeWindowFocusListener(flist[i]);
      }
    }
    KeyListener[] klist = f.getKeyListeners();
    if (klist != null) {
      for(int i=0; i<klist.length; i++) {
        f.removeKeyListener(klist[i]);
      }
    }
  }
  
  /**
   * Same steps as the Frame overload, applied to a Dialog.
   */
  public static void cleanComponent(Dialog f) {
    cleanComponent((Component)f);

    WindowListener[] wlist = f.getWindowListeners();
    if (wlist != null) {
      for(int i=0; i<wlist.length; i++) {
        f.removeWindowListener(wlist[i]);
      }
    }
    WindowStateListener[] slist = f.getWindowStateListeners();
    if (slist != null) {
      for(int i=0; i<slist.length; i++) {
        f.removeWindowStateListener(slist[i]);
      }
    }
    WindowFocusListener[] flist = f.getWindowFocusListeners();
    if (flist != null) {
      for(int i=0; i<flist.length; i++) {
        f.removeWindowFocusListener(flist[i]);
      }
    }
    KeyListener[] klist = f.getKeyListeners();
    if (klist != null) {
      for(int i=0; i<klist.length; i++) {
        f.removeKeyListener(klist[i]);
      }
    }
  }
  
}
