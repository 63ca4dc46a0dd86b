/*
 * Provides a modal dialog that edits the expression held in a caller's JTextField, checked against
 * a VariableSource. It builds an ExpressionPanel seeded with the field's current text, centres
 * itself on the parent dialog, adds an Escape handler to every nested component and shows itself.
 * OK is enabled only while the panel has a non-empty expression. On OK the expression is syntax
 * checked with $$VAR_ and $$VAL_ references replaced by placeholder text, and only when the check
 * passes is it written back into the caller's field.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExpressionDialog extends ClientDialog implements ActionListener, DocumentListener, ExpressionParentInterface {

	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	private ExpressionPanel expressionPanel = null;
	
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel buttonPanel = null;
	
	/**
	 * The caller's own field: it supplies the starting text and receives the result on OK.
	 */
	private JTextField expressionField = null;
	
	//'interface' to variable source to validate against
	private VariableSource varSource = null;
	
	
	public ExpressionDialog(Dialog parent, VariableSource varSrc, JTextField expressionField)
    {
		super(parent, true);
		
		this.expressionField = expressionField;
		this.varSource = varSrc;
		
		initComponents();
		setResizable(false);
		pack();
		
		Point start = parent.getLocation();
		Dimension ss = parent.getSize();
		Dimension size = getSize();
		// Centres on the parent: a parent at y=50 and 600 high, with a dialog 300 high, gives y =
		// 50 + 300 - 150 = 200.
		setLocation(start.x + ((ss.width/2) - (size.width/2)), start.y + ((ss.height/2) - (size.height/2)));
		
		addKeyListeners(this, new cKeyHandler());
		show();
	}
	
	/**
	 * Initializes the GUI components and creates listeners.
	 */
	private void initComponents() {
		
		setTitle(m_props.getProperty("XSLHelperTitle.txt"));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
				dispose();
			};
		});

		okButton    = new JButton(EmailServerClientUtils.okString());
        cancelButton    = new JButton(EmailServerClientUtils.cancelString());
        
        buttonPanel = new JPanel();
        
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();
        
        // Both buttons take the wider preferred size so they line up evenly.
        if(ok_dim.getWidth() > cancel_dim.getWidth()) {
            cancelButton.setPreferredSize(ok_dim);
        } else {
            okButton.setPreferredSize(cancel_dim);
        }
        
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
		expressionPanel = new ExpressionPanel(varSource, expressionField.getText(), this);
		// Sets OK's initial state from the seeded text, so an empty starting field opens with OK
		// disabled.
		setButtonStates();
		
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("XSLHelperTitle.txt"));

		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(expressionPanel, "Center");
		getContentPane().add(buttonPanel, "Last");

		okButton.addActionListener(this);
        cancelButton.addActionListener(this);
	}
	
	public void removeUpdate(DocumentEvent e) {
		setButtonStates();
	}

	public void insertUpdate(DocumentEvent e) {
		setButtonStates();
	}

	public void changedUpdate(DocumentEvent e) {
		setButtonStates();
	}
	
	public void setButtonStates() {
			try 
			{
				if (expressionPanel.getExpression().length() == 0) {
		            okButton.setEnabled(false);
		        } else {
		          okButton.setEnabled(true);
		        }
			}
			catch(Exception e)
			{
				okButton.setEnabled(false);
			}
	}

	public void actionPerformed(ActionEvent e) {
		
		if(e.getSource() == okButton) 
		{
			try
			{
				ContentEditorActions.syntaxCheckSource(syntaxCheckPrep(expressionPanel.getExpression()));
				// Runs only if the syntax check did not throw, so a failed check leaves the
				// caller's field unchanged and the dialog open.
				expressionField.setText(expressionPanel.getExpression());
			}
			catch(Exception exc)
			{
				EmailServerClientUtils.postExceptionDialog(this, exc);
				return;
			}
			
			setVisible(false);
			dispose();
		} else if(e.getSource() == cancelButton) {
			setVisible(false);
			dispose();
		}
	}
	
	/**
	 * Replaces variable and value references with dummy text so the expression can be syntax checked.
	 */
	private String syntaxCheckPrep(String val)
	{		
		StringBuffer newVal = new StringBuffer(val);

		int index = newVal.indexOf("$$VAR_");
        
        while (index > -1) {
        	int endIndex = newVal.indexOf("$$",index+6);
        	newVal.delete(index,endIndex+2);
        	newVal.insert(index, "testVariableName");
            index = newVal.indexOf("$$VAR_");
        }
        
        index = newVal.indexOf("$$VAL_");
        
        while (index > -1) {
        	int endIndex = newVal.indexOf("$$",index+6);
        	newVal.delete(index,endIndex+2);
            newVal.insert(index, "testValue");
            index = newVal.indexOf("$$VAL_");
        }
        
        return new String(newVal);
	}

	
	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			
			switch(eKeyCode) {
				case KeyEvent.VK_ESCAPE:
					dispose();
					break;
			}
		}
	}
	
	/**
	 * Walks the container tree recursively so Escape closes the dialog whichever component has
	 * focus.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();
		int nComps         = aComps.length;
		
		for(int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			
			if( aComps[iComp]instanceof Container ) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}


}
