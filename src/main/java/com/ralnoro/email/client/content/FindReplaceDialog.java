package com.ralnoro.email.client.content;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.Utils;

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
 * Find and replace dialog with localization and Accessibility infrastructure.
 */
public class FindReplaceDialog extends ClientDialog {

	private static final long serialVersionUID = 1L;

	// ==================================================
	// Member Variables to hold the GUI representation
	// ==================================================
	FindReplacePanel	wfind;

	// ==================================================
	// Member Variables to hold the Properties file object
	// and its associated helper methods
	// ==================================================
	Properties					m_props 			= Utils.getProperties();


	/**
     * Constructor
	 */
	public FindReplaceDialog(Frame parentFrame, ContentSourceEditorPane editor, JTextField errorField, JEditorPane renderedPane) {
		super(parentFrame);

		wfind = null;

		// The panel receives only the source editor, not the rendered pane.
		wfind = new FindReplacePanel(this, editor, errorField);

		initComponents ();
        
		setResizable(false);

        errorField.setText(" ");
        
		// Make sure the user can see as much of the screen of the
		// text component as possible.  If we can see the text component,
		// then put the find window at the text component's location.
		pack(); // This allows get size to work accurately.
		
		// Read after pack so the size reflects the laid-out contents.
		Dimension size = getSize();
        Dimension screenSize = parentFrame.getSize();
        Point 		loc;
        
        loc = null;
        
        try 
        {
	        // Throws if renderedPane is null or not showing on screen; the catch then places the
	        // dialog relative to the parent frame.
	        loc = renderedPane.getParent().getLocationOnScreen();
				
	        Dimension 	wholeScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	        
			// Only the horizontal fit is checked; the vertical position is taken as is.
			if ((loc.x+getWidth())<=wholeScreenSize.width) 
			{
			    // Place the find window at the text component's location
				setLocation(loc.x,loc.y);
			} 
			else
			{
			    // Center the find window over the parent frame
			    loc = parentFrame.getLocation();
			    // Centres using the parent frame size. For example, a 800x600 frame at (100,50)
			    // and a 400x200 dialog give (300,250).
			    setLocation(
			    	loc.x + (screenSize.width/2) - (size.width/2), 
			    	loc.y + (screenSize.height/2)-(size.height/2));
			}
        } 
        catch (Exception e)
        {
        	setLocationRelativeTo(parentFrame);
        }
		
		// Runs after the panel is added so every nested component gets the handler, and Escape
		// closes the dialog wherever focus is.
		addKeyListeners(this, new cKeyHandler());

		show();
	}	// End of Constructor


	private void initComponents() {
		GridBagConstraints	gbc	= new GridBagConstraints();
		
		setTitle(m_props.getProperty("Replace.txt"));
		
		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent winEvt) {
				dispose();
			}
		});

		getAccessibleContext().setAccessibleDescription(m_props.getProperty("Replace.txt"));

		getContentPane().setLayout(new GridBagLayout());
		
		gbc.fill		= GridBagConstraints.BOTH;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.weightx		= 1.0f;
		gbc.weighty		= 1.0f;
		gbc.insets		= new Insets(5, 5, 5, 5);
		gbc.gridx		= 0;
		gbc.gridy		= 0;
		
		getContentPane().add(wfind, gbc);
	}


	/**
	 * Keyboard navigation event listener
	 */
	protected class cKeyHandler extends KeyAdapter {
		/**
         * Handle key events
		 * @param	e			Key event
		 */
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
				// 27 is the key code of KeyEvent.VK_ESCAPE.
				case 27:		// Handle the Escape key
					dispose();
					break;
			}
		}	// End of keyPressed()
	}	// End of Class cKeyHandler


	/**
     * Add a KeyListener to all nested components within specified Container
	 *
	 * @param	container	Container within which to add KeyListener
	 * @param	keyHandler	KeyListener to add
	 */
	protected void addKeyListeners(Container container, FindReplaceDialog.cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		
		for (int iComp=0; iComp < nComps; iComp++) 
		{
			aComps[iComp].addKeyListener(keyHandler);
			
			if (aComps[iComp] instanceof Container) 
			{
				// Recurses so components nested at any depth also receive the listener.
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}    	// End of addKeyListeners()
}
