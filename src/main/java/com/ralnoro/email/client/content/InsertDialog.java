package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

/**
 * Provide user interface for inserting variable into Content Source.
 */
public class InsertDialog extends ClientDialog implements ActionListener 
{
	private static final long serialVersionUID = 1L;

	Properties m_props = EmailServerClientUtils.getProperties();  // Resource stringtable
	
	private javax.swing.JLabel insertLabel = null;
	
	private javax.swing.JComboBox varCombo = null;
	
	private javax.swing.JRadioButton defaultBtn = null;
	
	private javax.swing.JTextField defaultEntry = null;
	
	private javax.swing.JButton okButton = null;
	
	private javax.swing.JButton cancelButton = null;
	
	private javax.swing.JPanel buttonPanel = null;
	
	private javax.swing.JCheckBox outputEscaping = null;
	
	/** Source of variable list */
	VariableSource varSource = null;
	
	/** Current content source document */
	ContentSourceEditorPane pane = null;
	
	/**
	 * This method calls super's constructor, sets necessary member variables,
	 * and calls initComponents to do the rest of work.
	 * 
	 * @param parent			The parent of this dialog
	 * @param varSrc			The source of variable list
	 * @param pane			The content source document 
	 */
	public InsertDialog (Dialog parent,VariableSource varSrc,ContentSourceEditorPane pane)
	{
		super(parent, true);
		setup(varSrc, pane);
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();

		// Centres the dialog on its parent. A parent at (100,50) sized 600x400 with a 200x100
		// dialog gives (100+300-100, 50+200-50) = (300,200). This relies on setup() having packed
		// the dialog, so getSize() is already its real size.
		this.setLocation(start.x + screenSize.width / 2 - size.width / 2, start.y + screenSize.height / 2 - size.height / 2);		
		// The dialog is modal, so the constructor returns only after the dialog is closed.
		show();
	}

	/**
	 * This method calls super's constructor, sets necessary member variables,
	 * and calls initComponents to do the rest of work.
	 * 
	 * @param parent			The parent of this dialog
	 * @param varSrc			The source of variable list
	 * @param pane			The content source document 
	 */	
	public InsertDialog (Frame parent,VariableSource varSrc,ContentSourceEditorPane pane)
	{
		super(parent, true);
		setup(varSrc, pane);
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();
		
		this.setLocation(start.x + screenSize.width / 2 - size.width / 2, start.y + screenSize.height / 2 - size.height / 2);		
		show();
	}

	/** 
	 * internal method to set varSource and pane member variables and calls
	 * some other methods to do other work.
	 * @param varSrc				The source of variable list
	 * @param pane					The content source document 
	 */
	private void setup(VariableSource varSrc,ContentSourceEditorPane pane) {
		this.varSource = varSrc;
		this.pane = pane;

		initComponents();
		setResizable(false);		
		this.pack();		
		// Must run after initComponents() so every component exists. Escape then closes the dialog
		// whichever component has focus.
		this.addKeyListeners(this, new cKeyHandler());
		// Enter triggers OK.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Set up all the components that will be on this <code>ClientDialog</code>
	 * and position them approriately.   All positioning is done using
	 * <code>GridBagLayout</code> and <code>GridBagConstraints</code>.
	 */
	private void initComponents()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		
		setTitle(m_props.getProperty("InsertVariable.txt"));
		
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent event){
					// Closing from the window frame behaves like Cancel.
					dispose();
				};
			});
		
		insertLabel = new javax.swing.JLabel(m_props.getProperty("VariableLabel2.txt"));
		
		varCombo = new javax.swing.JComboBox();
		
		defaultBtn = new javax.swing.JRadioButton(m_props.getProperty("ProvideDefaultValue.txt"));
		
		defaultEntry = new javax.swing.JTextField();
		
		okButton = new javax.swing.JButton(EmailServerClientUtils.okString());
		
		cancelButton = new javax.swing.JButton(EmailServerClientUtils.cancelString());
		
		buttonPanel = new javax.swing.JPanel();

		outputEscaping = new javax.swing.JCheckBox(m_props.getProperty("OutputEscapingOption.txt"));
		
		Dimension ok_dim = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();
		// Both buttons get the larger button's whole preferred size, height included, so they
		// match.
		if(ok_dim.getWidth() > cancel_dim.getWidth())
			cancelButton.setPreferredSize(ok_dim);
		else
			okButton.setPreferredSize(cancel_dim);
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("InsertVariable.txt"));
		
		//Start of Layout
		getContentPane().setLayout(new GridBagLayout());
		//Label
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new java.awt.Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 0;				
		getContentPane().add(insertLabel, gbc);
		
		//Variable Combobox
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new java.awt.Insets(5,5,5,5);
		gbc.gridx = 1;
		gbc.gridy = 0;				
		getContentPane().add(varCombo, gbc);

		//Default radio button
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new java.awt.Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 1;				
		getContentPane().add(defaultBtn, gbc);
		
		//Default value entry field
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new java.awt.Insets(0,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 2;		
		getContentPane().add(defaultEntry, gbc);
		
		// Tracks the next free row, so the buttons land below the optional checkbox.
		int y=3;
		//Add Output escaping checkbox, if supported
		if (outputEscaping!=null) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new java.awt.Insets(0,5,5,5);
			gbc.gridx = 0;
			gbc.gridy = y;		
			getContentPane().add(outputEscaping, gbc);
			y++;
		}
		
		
		//OK Cancel Buttons
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new java.awt.Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = y;							
		getContentPane().add(buttonPanel, gbc);
		
		
		//end of Layout
				
		defaultBtn.addActionListener(this);		
		
		// Restores the previous choices from preferences. The fallbacks are the resource default
		// text and "no default".
		defaultEntry.setText(ContentEditor.m_prefs.get("ce.vardlg.default", m_props.getProperty("DefaultValue.txt")) );
		defaultBtn.setSelected(ContentEditor.m_prefs.getBoolean("ce.vardlg.usedefault", false));
		//Setup Output escaping checkbox
		if (outputEscaping!=null) {
			//Read default
			outputEscaping.setSelected(ContentEditor.m_prefs.getBoolean("ce.vardlg.escaping", false));
		}
		
		// enables the default entry field only if the default radio button is selected
		defaultEntry.setEnabled(defaultBtn.isSelected());
		// The entry field accepts input only while the default button is selected.
		defaultEntry.setEditable(defaultBtn.isSelected());
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);	
		
		populateCombo();
	}
	/**
	 * This method reads the list of available variables from the variable 
	 * source and populates a combobox for the user to select from.
	 */
	private void populateCombo() {
		if (varSource.getVariables()!=null && varSource.getVariables().size() != 0) {
			String lastVar = ContentEditor.m_prefs.get("ce.vardlg.var", "");
			Vector vars = varSource.getVariables();
			int selpos = 0;
			for(int i=0;i<vars.size();i++) {
				// Preselects the variable used last time. If a name repeats, the last match wins.
				// If nothing matches, the first item is selected.
				if (vars.get(i).equals(lastVar)) {
					selpos = i;
				}
				varCombo.addItem(vars.get(i));
			}
			varCombo.setSelectedIndex(selpos);
		} else {
			// With no variables to offer, the user types a name into the combo instead.
			varCombo.setEditable(true);
		}

	}
	/**
	 * Handle action event for this dialog.
	 * 
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == defaultBtn) {
				defaultEntry.setEnabled(defaultBtn.isSelected());
				defaultEntry.setEditable(defaultBtn.isSelected());
		} else if (e.getSource()==okButton ) {
			if (varCombo.getSelectedItem()==null)
				return;
			// Compose Xml and insert into Content Source Document
			makeXmlUpdate();
			// save selected default in preferences
			ContentEditor.m_prefs.put("ce.vardlg.default",defaultEntry.getText());
			// Preferences are saved only after the XML has been inserted, and only on OK.
			ContentEditor.m_prefs.put("ce.vardlg.var",varCombo.getSelectedItem().toString());
			ContentEditor.m_prefs.putBoolean("ce.vardlg.usedefault",defaultBtn.isSelected());
			if (outputEscaping!=null)
				ContentEditor.m_prefs.putBoolean("ce.vardlg.escaping",outputEscaping.isSelected());
			// close the dialog
			this.setVisible(false);
			this.dispose();
		} else if (e.getSource()==cancelButton ) {
			// Cancel inserts nothing and leaves preferences unchanged.
			this.setVisible(false);
			this.dispose();
		}
	}

	/**
	 * Compose and insert the xml for this variable into the Content Source
	 * Document.
	 */
	private void makeXmlUpdate() {
		String xml = composeXml();
		// If there is anything selected, delete it and save the insertion position
		int pos = pane.getCaretPosition();
		int s = pane.getSelectionStart();
		int e = pane.getSelectionEnd();
		// A non-empty selection is replaced. replaceSelection("") removes it, and the insert then goes at the
		// selection start, because text after that point has shifted left.
		if  (s!=e) {
			pane.replaceSelection("");
			pos = s;
		}
		
		try {
			pane.getDocument().insertString(pos, xml, null);
		} catch (Exception ex) {ex.printStackTrace();}
		
		// The caret ends at the start of the inserted XML, not after it.
		pane.setCaretPosition(pos);
	}
	
	private String composeXml() {
		String xml = "";
		String oe = "";
		//Compose Xml into a String
		if (outputEscaping!=null && outputEscaping.isSelected()) {
			// The trailing space keeps this attribute apart from the select attribute that follows
			// it.
			oe = "disable-output-escaping=\"yes\" ";
		}
		if (defaultBtn.isSelected()) {
		  // With a default, the xsl:choose emits the variable only when string() of it is
		  // non-empty. An empty or absent value falls through to the default text.
		  xml = "<xsl:choose>\n"+
					   "<xsl:when test='string("+varCombo.getSelectedItem().toString()+")'>\n" +
					   "     <xsl:value-of " + oe + "select='"+varCombo.getSelectedItem().toString()+"'/>\n" +
					   "</xsl:when>\n" +
					   "     <xsl:otherwise>"+defaultEntry.getText()+"</xsl:otherwise>\n"+
					   "</xsl:choose>";
		 } else {
			xml = "<xsl:value-of " + oe + "select='"+varCombo.getSelectedItem().toString()+"'/>";
		 }
		return xml;
	}
	/**
	 * InsertDialog KeyAdapter
	 *
	 * This will be used to filter out which keys strokes will be used when
	 * this dialog is active.
	 */
	protected class cKeyHandler extends KeyAdapter {
		/**
		 * Override this method, as we only care about particular keys
		 * and not for the ones that don't matter
		 */
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE :
					// Escape disposes the dialog like Cancel, without inserting or saving
					// preferences.
					dispose();
					break;
				default :
					break;
			}
		}
	}

	/** 
	 * Recursively adds the listener passed as a parameter to all
	 * components that exist for this container.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component aComps[] = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			// Every descendant gets the same handler instance, so it registers one shared listener
			// on each component.
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}
	
	
	
}
