/*
 * The preferences node comes from the runtime class's package, so frames of different classes in
 * one package share entries unless subclasses change the key fields. Restoring happens only while
 * m_auto_size is true, and setVisible reads back width, height and position only.
 */
package com.ralnoro.visuals.common;

import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Frame that stores its size and location in the user preferences
 * when disposed and restores them when shown.
 */
public class ClientFrame extends JFrame 
{
	private static final long serialVersionUID = 1L;
	private Preferences m_prefs = Preferences.userNodeForPackage(this.getClass());
    
    protected String m_width_key = "width";
    protected String m_height_key = "height";
    protected String m_x_key = "x";
    protected String m_y_key = "y";
    protected String m_state_key = "state";
    
    protected boolean m_auto_size = true;


  @Override
  public void dispose() {
    
    m_prefs.putInt(m_width_key,this.getWidth());
    m_prefs.putInt(m_height_key,this.getHeight());
    m_prefs.putInt(m_x_key,this.getX());
    m_prefs.putInt(m_y_key,this.getY());
    m_prefs.putInt(m_state_key,this.getExtendedState());
    
    setVisible(false); // just to be sure...
    // Overload resolution picks the Frame version, so window and key listeners are removed too.
    ComponentCleaner.cleanComponent(this);
    super.dispose();
  }
  
  @Override
  public void setVisible(boolean b){
        
    if (b) {
      if (m_auto_size) {
        // Each stored value falls back to the current one, so the first show keeps whatever bounds
        // were set before it.
        int width = m_prefs.getInt(m_width_key,this.getWidth());
        int height = m_prefs.getInt(m_height_key,this.getHeight());
        int x = m_prefs.getInt(m_x_key,this.getX());
        int y = m_prefs.getInt(m_y_key,this.getY());
      
        this.setBounds(x,y,width,height);
        super.setVisible(true);
      } else {
        super.setVisible(true);
      }
    }
    else {
      super.setVisible(false);
    }
    
  }
    
  
  public void setAutoSize(boolean value){
    m_auto_size = value;
  }
    
}
