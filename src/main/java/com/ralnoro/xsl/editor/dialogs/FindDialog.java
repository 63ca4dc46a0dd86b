/*
 * Wraps a FindPanel for the given editor pane and status field in a fixed-size dialog, then places
 * and shows it, all from the constructor. The panel is built first so initComponents can add it,
 * and pack runs before any size is read. The Escape handler is attached to every descendant only
 * after the layout holds them, so Escape closes the dialog whichever child has focus.
 */
package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.xsl.editor.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JTextField;

public class FindDialog extends ClientDialog {

	private static final long serialVersionUID = 1L;

	Properties m_props = Utils.getProperties();

	FindPanel  wfind = null;

	/**
	 * Constructor for FindDialog.
	 * 
	 * @param parent  Frame
	 *                The parent frame.  
	 *                
	 * @param editorPane JEditorPane
	 *                The editor pane that is searched.
	 * 
	 * @param errorField JTextField
	 *                The status field that is cleared when the dialog opens
	 *                and after a successful search.
	 *                
	 */
	public FindDialog(Frame parent, JEditorPane editorPane, JTextField errorField) {
		super(parent);
		wfind = new FindPanel(this, editorPane, errorField);
		initComponents();
		setResizable(false);
		errorField.setText(" ");
		pack();
		Dimension size = this.getSize();
		Dimension screenSize = parent.getSize();
		Point start = null;
		try { 
			// Aligns the dialog's right edge with the right edge of the editor's parent and its
			// top with that parent's top; a parent at x=100 and 800 wide with a 400-wide dialog
			// gives xpos 500. A negative xpos centres the dialog within the parent frame instead.
			// Any exception, such as the parent not yet being on screen, falls back to
			// setLocationRelativeTo.
			start = editorPane.getParent().getLocationOnScreen();
			Dimension d = editorPane.getParent().getSize();
			Dimension dd = this.getSize();
			int xpos = start.x + (d.width - dd.width); 
			if( xpos >= 0 ) {
				this.setLocation(xpos, start.y);
			} else {
				start = parent.getLocation();
				this.setLocation(start.x + (screenSize.width / 2) - (size.width / 2),
						start.y + (screenSize.height / 2) - (size.height / 2));
			}
		} catch (Exception e) {
			this.setLocationRelativeTo(parent);
		}
		addKeyListeners(this, new cKeyHandler());
		this.setVisible(true);
	}
	
	private void initComponents() {
		GridBagConstraints gbc = new GridBagConstraints();

		setTitle(m_props.getProperty("Find.txt"));
		// Closing from the window frame disposes the dialog rather than only hiding it.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("Find.txt"));

		getContentPane().setLayout(new GridBagLayout());

		gbc.fill 		= GridBagConstraints.BOTH;
		gbc.gridwidth 	= 1;
		gbc.gridheight 	= 1;
		gbc.weightx 	= 1.0d;
		gbc.weighty 	= 1.0d;
		gbc.insets 		= new Insets(5, 5, 5, 5);
		gbc.gridx 		= 0;
		gbc.gridy 		= 0;

		getContentPane().add(wfind, gbc);
	}
	  
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE :
					FindDialog.this.dispose();
					break;
			}
		}
	};  
	/**
	 * Walks the component tree depth first, giving each component and each nested container's
	 * children the same handler.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for(int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container)aComps[iComp], keyHandler);
		}
	}
}
