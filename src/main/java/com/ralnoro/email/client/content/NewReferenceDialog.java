/*
 * A modal dialog asks for a reference name and an optional default value, then inserts a $$VAR_ or
 * $$VAL_ token into a JEditorPane. The variableReference flag given at construction picks the
 * label, the title and the prefix. The constructor builds and packs the layout, makes OK the
 * default button, centers the dialog on its parent, hooks Escape on every nested component and
 * shows it, blocking until it closes. OK inserts the token and closes, while Cancel, Escape or
 * closing the window discard the input. No preferences are read or stored.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JEditorPane;

public class NewReferenceDialog extends ClientDialog implements ActionListener {	
private static final long serialVersionUID = 1L;

Properties m_props = EmailServerClientUtils.getProperties();			 
	
	private javax.swing.JLabel label = null;
	private javax.swing.JTextField entry = null;
	private javax.swing.JLabel defaultValLabel = null;
	private javax.swing.JTextField defaultValEntry = null;
	private javax.swing.JButton okButton = null;
	private javax.swing.JButton cancelButton = null;
	private javax.swing.JPanel buttonPanel = null;
	
	JEditorPane pane = null;
	
	/**
	 * Set by the constructor before initComponents reads it, and read again in makeXmlUpdate for
	 * the prefix.
	 */
	boolean variableReference = true;

	
	/**
	 * 
	 * Constructor for dialog box, based on a parent
	 * 
	 * @param parent
	 */
	public NewReferenceDialog(Dialog parent, JEditorPane pane, boolean variableReference)
	{
		super(parent, true);
		this.pane = pane;
		this.variableReference = variableReference;
		// Components must exist before setDefaultButton, pack() and addKeyListeners use them.
		initComponents();
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		pack();		
		
		Point start = parent.getLocation();		
		// center it on the source dialog
		Dimension screenSize = parent.getSize();
		Dimension size = getSize();
		// Same centering as InsertDialog: a 600x400 parent at (100,50) and a 200x100 dialog give
		// (300,200).
		setLocation(start.x + screenSize.width/2 - size.width/2,
					start.y + screenSize.height/2 - size.height/2);
		addKeyListeners(this, new cKeyHandler());		
		show();
	}
	
	
	private void initComponents()
	{		
		GridBagConstraints gbc = new GridBagConstraints();
		
		// initialize main dialog box properties
		if ( variableReference )
		{
			label = new javax.swing.JLabel(m_props.getProperty("VariableReferenceName.txt"));
			setTitle(m_props.getProperty("VariableReferenceNameTitle.txt"));
		}
		else
		{
			label = new javax.swing.JLabel(m_props.getProperty("ValueReferenceName.txt"));
			setTitle(m_props.getProperty("ValueReferenceNameTitle.txt"));
		}
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				dispose();
			}
		});

			
		// The column count of 35 sets each text field's preferred width, and pack() uses it.
		entry = new javax.swing.JTextField(35);
		defaultValLabel = new javax.swing.JLabel(m_props.getProperty("DefaultValue.txt"));
		defaultValEntry = new javax.swing.JTextField(35);
		
		okButton = new javax.swing.JButton(EmailServerClientUtils.okString());		
		cancelButton = new javax.swing.JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new javax.swing.JPanel();
		
		Dimension ok_dim = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();
		if ( ok_dim.getWidth() > cancel_dim.getWidth() )
		{
			cancelButton.setPreferredSize(ok_dim);
		}
		else
		{
			okButton.setPreferredSize(cancel_dim);
		}
			   
	
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		// The accessible description follows whichever label variableReference chose.
		getAccessibleContext().setAccessibleDescription(label.getText());
		getContentPane().setLayout(new GridBagLayout());
		
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(label, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(entry, gbc);
			
		// The WEST anchor stays set for the later rows because the constraints object is reused.
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(defaultValLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,5,5,5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		getContentPane().add(defaultValEntry, gbc);
		
		gbc.fill = GridBagConstraints.HORIZONTAL;		   
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 3;
		getContentPane().add(buttonPanel, gbc);
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
    }

	
	/**
	 * OK always inserts and then closes, whatever the fields contain; Cancel closes without
	 * touching the pane.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if ( e.getSource() == okButton )
		{
			makeXmlUpdate();
			this.setVisible(false);
			this.dispose();
		}
		else if ( e.getSource() == cancelButton )
		{
			this.setVisible(false);
			this.dispose();
		}
		
	}

	/**
	 * This handles actually pushing the appropriate reference into the content
	 * 
	 * $$VAR_varname$$
	 * $$VAR_varname(default value)$$
	 * 
	 * $$VAL_ is used instead of $$VAR_ for a value reference.
	 *
	 */
	private void makeXmlUpdate()
	{
		// Both fields are trimmed first. Name " first " with default "Sir" gives
		// $$VAR_first(Sir)$$, an empty default gives $$VAR_first$$, and a value reference uses
		// $$VAL_ instead.
		String xml = "";
		String variable = entry.getText().trim();
		String value = defaultValEntry.getText().trim();
		
		int pos = pane.getCaretPosition();
		int s = pane.getSelectionStart();
		int e = pane.getSelectionEnd();
		// A selection is replaced: it is deleted, leaving the clipboard as it was, and insertion
		// starts where it began.
		if ( s != e )
		{
			pane.replaceSelection("");
			pos = s;
		}
		
		if ( variable.equals("") )
		{
		}
		
		if ( variableReference )
			xml = "$$VAR_";
		else
			xml = "$$VAL_";
		
		xml += variable;
		
		// A default made only of spaces trims to empty, so it yields the form without parentheses.
		if ( !value.equals("") )
			xml += "(" + value + ")";
		
		xml += "$$";
		
		
		try {
			pane.getDocument().insertString(pos, xml, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The caret returns to the start of the token. A failed insert is only printed, and the
		// dialog still closes.
		pane.setCaretPosition(pos);
	}
		
	
	
	/**
	 * Escape disposes the dialog without inserting anything; other keys pass through unhandled.
	 */
	protected class cKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
        		int eKeyCode = e.getKeyCode();
        		switch (eKeyCode)
        		{
        			case KeyEvent.VK_ESCAPE:
        				dispose();
        				break;
        		}
        }
    }

	/**
	 * Adds the handler recursively to every descendant of the container but not to the container
	 * itself, so Escape works whatever field has focus.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for ( int iComp = 0; iComp < nComps; iComp++ )
		{
			aComps[iComp].addKeyListener(keyHandler);
			if ( aComps[iComp] instanceof Container )
			{
				addKeyListeners((Container)aComps[iComp], keyHandler);
			}
		}
	}
}
