/*
 * A JDialog offering the usual parent, title and modality constructors. On dispose it hides itself
 * and passes itself to ComponentCleaner before the normal disposal.
 */
package com.ralnoro.visuals.common;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class ClientDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	public ClientDialog()
    {
    }

    public ClientDialog (Frame parent)
    {
        super(parent);
    }

    public ClientDialog (Frame parent, boolean modal)
    {
        super(parent, modal);
    }

    public ClientDialog (Frame parent, String title, boolean modal)
    {
        super(parent, title, modal);
    }

    public ClientDialog (Dialog parent)
    {
        super(parent);
    }

    public ClientDialog (Dialog parent, boolean modal)
    {
        super(parent, modal);
    }

    public ClientDialog (Dialog parent, String title, boolean modal)
    {
        super(parent, title, modal);
    }
    
  @Override
  public void dispose() {

    setVisible(false); // just to be sure...
    
    // Overload resolution picks the Dialog version here, so window, window-state, focus and key
    // listeners are removed as well as the child components.
    ComponentCleaner.cleanComponent(this);
    super.dispose();
  }
 
  @Override
   protected void finalize() throws Throwable {
    super.finalize();
  }

}
