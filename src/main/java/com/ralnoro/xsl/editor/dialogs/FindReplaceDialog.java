/*
 * Builds a FindReplacePanel for the given SourceEditorPane and status field and hosts it in a
 * fixed-size dialog titled from the Replace.txt resource. The constructor then places the dialog,
 * wires Escape handling and shows it.
 */
package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.xsl.editor.SourceEditorPane;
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

import javax.swing.JTextField;

public class FindReplaceDialog extends ClientDialog {

	private static final long serialVersionUID = 1L;

	Properties m_props = Utils.getProperties();

	FindReplacePanel  wfind = null;

	/**
	 * Constructor for FindReplaceDialog.
	 * 
	 * @param parent  Frame
	 *                The parent frame.  
	 *                
	 * @param editorPane SourceEditorPane
	 *                The editor pane that is searched.
	 * 
	 * @param errorField JTextField
	 *                The status field that is cleared when the dialog opens.
	 *                
	 */
	public FindReplaceDialog(Frame parent, SourceEditorPane editorPane, JTextField errorField) {
		super(parent);
		wfind = new FindReplacePanel(this, editorPane, errorField);
		initComponents();
		setResizable(false);
		errorField.setText(" ");
		// pack must run before the sizes below are read, since placement uses the packed dialog
		// size.
		pack();
		Dimension size = this.getSize();
		Dimension screenSize = parent.getSize();
		Point start = null;
		try { 
			// Tries to put the dialog's right edge on the right edge of the editor's parent, level
			// with its top; a negative x centres it within the parent frame's bounds. If the
			// parent's screen location can't be read, setLocationRelativeTo is used instead.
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
		// Runs after initComponents, so the handler reaches every component the dialog now holds.
		addKeyListeners(this, new cKeyHandler());
		this.setVisible(true);
	}
	
	private void initComponents() {
		GridBagConstraints gbc = new GridBagConstraints();

		setTitle(m_props.getProperty("Replace.txt"));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("Replace.txt"));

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
	  
	/**
	 * Escape disposes the dialog from any component that received this handler.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE :
					FindReplaceDialog.this.dispose();
					break;
			}
		}
	};  
	/**
	 * Recurses into each nested container so components at every depth get the same handler.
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
