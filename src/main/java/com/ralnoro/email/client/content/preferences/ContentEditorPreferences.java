package com.ralnoro.email.client.content.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 *  Preferences dialog for Content Editor.  Utilizes ContentEditorPreferencesTabber
 */
public class ContentEditorPreferences extends ClientDialog
							 implements Serializable, ActionListener {
	private static final long serialVersionUID = 1L;
	private ContentEditorPreferencesTabber tabber = null;
	private javax.swing.JButton okBtn = null;
	private javax.swing.JButton cancelBtn = null;
	Properties m_props = EmailServerClientUtils.getProperties();
	/** the parent frame */
    private JFrame m_parent = null;
	private ContentEditor ceditor = null;

	/** Constructor */
  public ContentEditorPreferences(javax.swing.JFrame parent, ContentEditor ced) {
    super(parent);
	ceditor = ced;

    m_parent = parent;

    initWindow();
  }

  /** Initialize this class */
  private void initWindow() {

  	EmailServerClientUtils.setLookAndFeel(this);

    JPanel buttonPanel = new javax.swing.JPanel();
    okBtn = new JButton(EmailServerClientUtils.okString());
    cancelBtn = new JButton(EmailServerClientUtils.cancelString());
    // Set the ok and cancel buttons to the same preferred size
    Dimension ok_dim = okBtn.getPreferredSize();
    Dimension cancel_dim = cancelBtn.getPreferredSize();
    if (ok_dim.getWidth() > cancel_dim.getWidth()) {
    	cancelBtn.setPreferredSize(ok_dim);
    } else {
    	okBtn.setPreferredSize(cancel_dim);
    }
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okBtn);
    buttonPanel.add(cancelBtn);

    okBtn.addActionListener(this);
    cancelBtn.addActionListener(this);

    tabber = new ContentEditorPreferencesTabber(ceditor);

    // The tabbed preferences and the button row
    Container contentPane = getContentPane();

    contentPane.add(tabber, java.awt.BorderLayout.CENTER);
    contentPane.add(buttonPanel, java.awt.BorderLayout.SOUTH);

    setWindowTitle();

    setSize(400, 350);
    setResizable(true);

    // This pops the dialog in the center of the owner frame
    Point start = m_parent.getLocation();
    Dimension  screenSize = m_parent.getSize();
    Dimension  size = this.getSize();
    setLocation(start.x+  (screenSize.width/2) - (size.width/2),
		  start.y + (screenSize.height/2) - (size.height/2));

    // Add key listener to dialog and all components inside
    addKeyListeners(this, new cKeyHandler());
    // Give ok button as default so it gets triggered by enter
    this.getRootPane().setDefaultButton(okBtn);
    this.addWindowListener
  	(new WindowAdapter()
  		{
  			public void windowClosing(WindowEvent e)
  			{
  				ContentEditorPreferences.this.setVisible(false);
  				ContentEditorPreferences.this.dispose();
  				EmailServerClientUtils.exitCheck();
		    }
		} );
  }

  /** Key handler used by key listeners; Escape closes the dialog **/
  protected class cKeyHandler extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      int eKeyCode = e.getKeyCode();
      switch (eKeyCode) {
          case KeyEvent.VK_ESCAPE:
              ContentEditorPreferences.this.setVisible(false);
  				ContentEditorPreferences.this.dispose();
  				EmailServerClientUtils.exitCheck();
              break;
      }
    }
  }

  /**
     * Adds an arbitrary key listener to all children of given container
   */
  protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
    Component[] aComps = container.getComponents();
    int nComps = aComps.length;
    for (int iComp = 0;  iComp < nComps;  iComp++) {
	  aComps[iComp].addKeyListener(keyHandler);
      if (aComps[iComp] instanceof Container) {
        addKeyListeners((Container) aComps[iComp], keyHandler);
      }
    }
  }

  private void setWindowTitle() {
	try {
  		this.setTitle(m_props.getProperty("Preferences.txt"));
	} catch (Exception e) {
	}
  }

  /** Main method for testing */
  public static void main(String[] args) {

  	// For testing only
	ContentEditorPreferences p = new ContentEditorPreferences((javax.swing.JFrame) null, null);
    p.show();
  }

  /** Handle OK and Cancel button actions */
  public void actionPerformed( ActionEvent e ) {
	Object source = e.getSource();
	if (source == okBtn) {
        boolean dismiss = doOK();
        if (dismiss) {
			EmailServerClientUtils.exitCheck();
		}
	} else if (source == cancelBtn) {
		this.setVisible(false);
  		this.dispose();
		EmailServerClientUtils.exitCheck();
	}
  }

  /** Handle OK button actions */
  private boolean doOK() {
	boolean dismiss = tabber.doOK();
	if (dismiss) {
		this.setVisible(false);
  		this.dispose();
		ceditor.processFontPreferences();
	}

	return dismiss;
  }

}
