/*
 * Provides a modal dialog for creating or editing a named expression template, pairing a name
 * field with an ExpressionPanel. Each constructor builds the components, sizes and centres the
 * dialog on the ContentEditor, attaches an Escape handler to every nested component and then shows
 * it; the edit constructor also fills the name field first. Changes to the name field re-evaluate
 * whether OK is enabled. On OK the expression is syntax checked with its $$VAR_ and $$VAL_
 * references swapped for placeholder text, the name is checked for blanks and duplicates, and a
 * new ExpressionTemplateImpl is handed to the CustomExpressionDialog to store.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.ExpressionTemplate;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CustomExpressionEditorDialog extends ClientDialog implements ActionListener, DocumentListener, ExpressionParentInterface {

	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	private JLabel nameLabel = null;
	private JTextField nameEntry = null;
	private JPanel namePanel = null;
	
	private ExpressionPanel expressionPanel = null;
	
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel buttonPanel = null;
	
	private ExpressionTemplate template = null;
	
	ContentEditor ceditor = null;
	CustomExpressionDialog ced = null;
	/**
	 * Stays -1 in create mode; the edit constructor stores the list index, and either value is
	 * passed unchanged to updateAndStoreTemplates.
	 */
	int indexOfTemplateBeingEdited = -1;
	/**
	 * Empty in create mode, so a new template with a non-blank name always goes through the
	 * duplicate-name check on OK.
	 */
	String oldName = "";
	
	private boolean m_is_sys_template = false;
	
	
	
	/**
	 * This constructor is used when creating a template.
	 */
	public CustomExpressionEditorDialog(ContentEditor editor, CustomExpressionDialog ced, boolean a_sysTemplate)
    {
		super(editor, true);
		m_is_sys_template = a_sysTemplate;
		
		ceditor = editor;
		this.ced = ced; 
		
		initComponents();
		setResizable(true);
		pack();
		
		Point start = ceditor.getLocation();
		Dimension ss = ceditor.getSize();
		Dimension size = getSize();
		// Centres on the editor: an editor at x=100 and 800 wide, with a dialog 400 wide, gives x
		// = 100 + 400 - 200 = 300.
		setLocation(start.x + ((ss.width/2) - (size.width/2)), start.y + ((ss.height/2) - (size.height/2)));
		
		// Runs after initComponents and pack so the whole component tree exists; components added
		// later would not get the Escape handler.
		addKeyListeners(this, new cKeyHandler());
		show();
	}
	
	/**
	 * This constructor is used when editing a template.  
	 */
	public CustomExpressionEditorDialog(ContentEditor editor, CustomExpressionDialog ced, ExpressionTemplate template, int templateIndex)
    {
		super(editor, true);
		ceditor = editor;
		this.ced = ced; 
		this.template = template;
		indexOfTemplateBeingEdited = templateIndex;
		// Kept so that saving under the unchanged name skips the duplicate check, which would
		// otherwise match the template being edited.
		oldName = template.getName();
		initComponents();
		setResizable(false);
		pack();
		
		Point start = ceditor.getLocation();
		Dimension ss = ceditor.getSize();
		Dimension size = getSize();
		setLocation(start.x + ((ss.width/2) - (size.width/2)), start.y + ((ss.height/2) - (size.height/2)));
		
		addKeyListeners(this,new cKeyHandler());
		
		// setText fires this dialog's document listener, so the OK button state is updated from
		// the loaded name.
		populate(template);
		show();
    }

	/**
	 * Fills the name field from the given template.
	 */
	private void populate(ExpressionTemplate template) {
		nameEntry.setText(template.getName());
	}
	
	/**
	 * Initializes the GUI components and creates listeners.
	 */
	private void initComponents() {
		GridBagConstraints gbc = new GridBagConstraints();
		
		setTitle(m_props.getProperty("EditTemplateTitle.txt"));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
				dispose();
			};
		});


		nameLabel = new JLabel(m_props.getProperty("ExpressionName.txt"));
		nameEntry = new JTextField();
		nameEntry.getDocument().addDocumentListener(this);
		
		namePanel = new JPanel();
		namePanel.setLayout(new GridBagLayout());
		
		okButton    = new JButton(EmailServerClientUtils.okString());
        cancelButton    = new JButton(EmailServerClientUtils.cancelString());
        
        buttonPanel = new JPanel();
        
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();
        
        // Gives both buttons the wider preferred width so they match in the right-aligned row.
        if(ok_dim.getWidth() > cancel_dim.getWidth()) {
            cancelButton.setPreferredSize(ok_dim);
        } else {
            okButton.setPreferredSize(cancel_dim);
        }
        
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
		// template is still null in create mode; this dialog is passed as the panel's parent.
		expressionPanel = new ExpressionPanel(ceditor, template,this);
		
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("EditTemplateTitle.txt"));

		getContentPane().setLayout(new BorderLayout());

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		namePanel.add(nameLabel,gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 100;
		namePanel.add(nameEntry,gbc);

		getContentPane().add(namePanel,"First");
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
	
	/**
	 * OK is enabled only when the trimmed name is non-blank and the panel's expression is
	 * non-empty; any exception from getExpression disables it.
	 */
	public void setButtonStates() {
		if (nameEntry.getText().trim().length() == 0) {
            okButton.setEnabled(false);
		} else {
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
	}

	public void actionPerformed(ActionEvent e) {
		
		if(e.getSource() == okButton) 
		{
			try
			{
				// A syntax error aborts the save and leaves the dialog open with the error shown.
				ContentEditorActions.syntaxCheckSource(syntaxCheckPrep(expressionPanel.getExpression()));
			}
			catch(Exception exc)
			{
				EmailServerClientUtils.postExceptionDialog(this, exc);
				return;
			}
			
			// In edit mode an empty name differs from oldName, so the duplicate check runs on it
			// before the empty-name check below.
			if (!oldName.equals(nameEntry.getText().trim())) 
			{
				if(ced.isDuplicateName(nameEntry.getText().trim())) 
				{
					JOptionPane.showMessageDialog(
							this,
							EmailServerClientUtils.formatMessage("DuplicateTemplate.txt",nameEntry.getText().trim()),
							m_props.getProperty("DupTempTitle.txt"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			if (nameEntry.getText().trim().length() == 0)
			{
				//template expression name field empty - put up a dialog telling the user to
				//specify a name for the expression
				JOptionPane.showMessageDialog(this, 
											m_props.getProperty("SpecifyName.txt"),
											m_props.getProperty("NameRequired.txt"),
											JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try
			{
				ExpressionTemplateImpl template = new ExpressionTemplateImpl(nameEntry.getText().trim(),
																			 expressionPanel.getExpression(),
																			 System.currentTimeMillis());
				
				// An edited template keeps its existing editable flag; a new one is editable
				// unless it was created as a system template.
				if (this.template != null) 
					template.setEditable(this.template.isEditable());
				else
					template.setEditable(!m_is_sys_template);
				
				ced.updateAndStoreTemplates(template,indexOfTemplateBeingEdited);
				
				setVisible(false);
				dispose();
			}
			catch(Exception ex)
			{
				// On failure the exception is printed and shown to the user, and the dialog stays open.
				ex.printStackTrace();
				EmailServerClientUtils.postExceptionDialog(this, ex);
			}
		} else if(e.getSource() == cancelButton) {
			setVisible(false);
			dispose();
		} else if(e.getSource() == nameEntry) {
			if (nameEntry.getText().trim().length() == 0) {
	            okButton.setEnabled(false);
			} else {
	            okButton.setEnabled(true);
	        }
		}
	}
	
	/**
	 * Replaces variable and value references with dummy text so the expression can be syntax checked.
	 */
	private String syntaxCheckPrep(String val)
	{	
		// Worked case: "a $$VAR_x$$ b" finds index 2, the closing $$ at 9, deletes positions 2 to
		// 10 and inserts the placeholder, giving "a testVariableName b". Each loop searches again
		// from the start; the placeholders contain no $$VAR_ or $$VAL_, so each pass removes one
		// reference.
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

	
	/**
	 * Escape disposes the dialog without saving, like Cancel.
	 */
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
	 * Recurses depth first so every descendant, not just direct children, gets the same handler
	 * instance.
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
