package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JTextField;

/**
 *  Dialog that hosts the find panel for searching the editor and rendered panes.
 */
public class FindDialog extends ClientDialog {
	
	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();
    
	FindPanel wfind = null;
    
   /**
    * 
    * @param parent
    */
    public FindDialog(Frame parent, JEditorPane editorPane, JEditorPane renderedPane, 
    			Object whoHadFocus, JTextField errorField) {

        // The constructor positions and shows the dialog itself, so callers do not call show().
        super(parent);
	wfind = new FindPanel(this, editorPane, renderedPane, whoHadFocus, errorField);
	initComponents();
	setResizable(false);
	errorField.setText(" ");
	// Packs before getSize so the placement maths uses the laid-out size.
	pack();
	Dimension size = getSize();
	Dimension screenSize = parent.getSize();
	Point start = null;
	try {
		// When the rendered pane had focus, the dialog is placed at the top right of the editor
		// pane's container. Otherwise it goes at the top left of the rendered pane's container.
		if (whoHadFocus == renderedPane) { // look in source code
			start = editorPane.getParent().getLocationOnScreen();
			Dimension d = editorPane.getParent().getSize();
			Dimension dd = getSize();
			// Right-aligns the dialog. For example, a container at x=100 that is 500 wide and a
			// dialog 300 wide give xpos 300.
			int xpos = start.x + (d.width - dd.width);
			if (xpos >= 0) 
				setLocation(xpos, start.y);
			else {
				// Centres on the parent frame. A frame at (0,0) of 800x600 and a dialog of 300x100
				// give (250,250).
				start = parent.getLocation();
				setLocation(start.x + screenSize.width/2 - size.width/2, start.y + screenSize.height/2 - size.height/2);
			}
		}
		else {
			start = renderedPane.getParent().getLocationOnScreen();
			Dimension wholeScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Places the dialog only if its right edge stays within the screen width; otherwise it
			// is centred on the parent.
			if (start.x + this.getWidth() <= wholeScreenSize.width)
				setLocation(start.x, start.y);
			else {
				start = parent.getLocation();
				setLocation(start.x + screenSize.width/2 - size.width/2, start.y + screenSize.height/2 - size.height/2);
			}
		}
	}
	catch (Exception e) {
		setLocationRelativeTo(parent);
	}
	// Must run after initComponents so every child created there gets Escape handling.
	addKeyListeners(this, new cKeyHandler());
	show();
    }

    /** This method is called from within the constructor to initialize the UI.
     * 
     */
    private void initComponents() {
	GridBagConstraints gbc = new GridBagConstraints();

	// Set up the localized title of the dialog
	setTitle(m_props.getProperty("Find.txt"));

	// Set up the close window behavior.  This window is closed when the
	// user clicks on the X or presses escape.  The X button can not be
	// disabled, so we have to handle the Windows  Closing event.
	addWindowListener(new WindowAdapter() {
	    // The dialog is disposed, not hidden, so each find opens a new instance.
	    public void windowClosing(WindowEvent event) {
		dispose();
	    }
	});

	// Set the accessibility description of the window
	getAccessibleContext().setAccessibleDescription(
	    m_props.getProperty("Find.txt"));
	
	//
	// Layout the content panel
	//
	getContentPane().setLayout(new GridBagLayout());

	gbc.fill = GridBagConstraints.BOTH;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.insets = new Insets(5, 5, 5, 5);

	gbc.gridx = 0;
	gbc.gridy = 0;
	getContentPane().add(wfind, gbc);
    }

	/**
	* This handles the logic behind the key sequences.  ESCAPE cancels the
	* window.
	*/
	protected class cKeyHandler extends KeyAdapter{

		/** Handle key pressed
		 * 
		 * @param e The key event that was generated
		 */
		public void keyPressed(KeyEvent e) {

	                int eKeyCode = e.getKeyCode();

	                switch (eKeyCode) {
	                    case KeyEvent.VK_ESCAPE : {
					dispose();
					break;
		                }
				default:
					break;
				}
		}
	}
	
	/*
     * Method to add key listeners to all components in the dialog since escape behavior
     * should be implemented regardless of which component is in focus.
     */

	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {

		    aComps[iComp].addKeyListener(keyHandler);

		    // Every Swing component is a Container, so this recursion covers the whole component
		    // tree.
		    if (aComps[iComp] instanceof Container) {
			addKeyListeners((Container) aComps[iComp],
		            keyHandler);
		    }
		}
	}
}
