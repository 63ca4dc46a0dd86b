/*
 * A modal dialog lets the user pick a variable from a VariableSource and optionally give a
 * fallback value and turn off output escaping. It then writes an XSL fragment into a
 * ContentSourceEditorPane. Either constructor runs setup, which builds and packs the layout, hooks
 * Escape on every nested component and makes OK the default button. The constructor then centers
 * the dialog on its parent and shows it. The last variable, default text and check states are read
 * from ContentEditor.m_prefs and written back only on OK, so Cancel, Escape or closing the window
 * leaves them untouched.
 */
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
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;

public class InsertDialog extends ClientDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

/**
 * Localized label and title strings are looked up here by keys such as "InsertVariable.txt".
 */
Properties m_props = EmailServerClientUtils.getProperties();
	
	private javax.swing.JLabel insertLabel = null;
	private javax.swing.JComboBox varCombo = null;
	private javax.swing.JRadioButton defaultBtn = null;
	private javax.swing.JTextField defaultEntry = null;
	private javax.swing.JButton okButton = null;
	private javax.swing.JButton cancelButton = null;
	private javax.swing.JPanel buttonPanel = null;

	private JCheckBox outputEscaping = null;
	
	/**
	 * Supplies the names offered in the combo; populateCombo reads it once while the components
	 * are built.
	 */
	VariableSource varSource = null;
	
	/**
	 * Target editor; its caret and selection decide where makeXmlUpdate puts the fragment.
	 */
	ContentSourceEditorPane pane = null;

	
	/**
	 * Because the dialog is modal and show() is called at the end, construction blocks until the
	 * dialog is closed.
	 */
	public InsertDialog(Dialog parent, VariableSource varSrc, ContentSourceEditorPane pane)
	{
		super(parent, true);
		setup(varSrc, pane);
		
		
		// center 
		Point start = parent.getLocation();		
		Dimension screenSize = parent.getSize();
		Dimension size = getSize();
		// Centers on the parent: a parent at (100,50) sized 600x400 with a 200x100 dialog gives
		// (100+300-100, 50+200-50) = (300,200). The dialog's own size is known only because setup
		// has already called pack().
		setLocation(start.x + screenSize.width/2 - size.width/2,
				start.y + screenSize.height/2 - size.height/2);
		show();
	}
	
	
	/**
	 * Same steps as the Dialog constructor, for a Frame parent.
	 */
	public InsertDialog(Frame parent, VariableSource varSrc, ContentSourceEditorPane pane)
	{
		super(parent, true);
		setup(varSrc, pane);
		
		
		// center 
		Point start = parent.getLocation();		
		Dimension screenSize = parent.getSize();
		Dimension size = getSize();
		setLocation(start.x + screenSize.width/2 - size.width/2,
				start.y + screenSize.height/2 - size.height/2);
		show();
	}
	
	/**
	 * The order matters: initComponents must create okButton and the other components before
	 * pack() sizes them, addKeyListeners walks them and setDefaultButton refers to okButton.
	 */
	private void setup(VariableSource varSrc, ContentSourceEditorPane pane)
	{
		this.varSource = varSrc;
		this.pane = pane;
		initComponents();
		setResizable(false);
		pack();		
		// Every nested component gets the handler, so Escape closes the dialog whichever one has
		// focus.
		addKeyListeners(this, new cKeyHandler());		
		getRootPane().setDefaultButton(okButton);		
	}

	
	private void initComponents()
	{		
		GridBagConstraints gbc = new GridBagConstraints();
		
		// initialize main dialog box properties
		setTitle(m_props.getProperty("InsertVariable.txt"));
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				dispose();
			}
		});

		
		insertLabel = new javax.swing.JLabel(m_props.getProperty("VariableLabel2.txt"));
		varCombo = new javax.swing.JComboBox();
		defaultBtn = new javax.swing.JRadioButton(m_props.getProperty("ProvideDefaultValue.txt"));
		defaultEntry = new javax.swing.JTextField();
		okButton = new javax.swing.JButton(EmailServerClientUtils.okString());		
		cancelButton = new javax.swing.JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new javax.swing.JPanel();
		outputEscaping = new javax.swing.JCheckBox(m_props.getProperty("OutputEscapingOption.txt"));
		
		// Both buttons take the wider preferred size so they look equal: with OK 60 wide and
		// Cancel 75, OK gets Cancel's size. Equal widths also take the else branch, which changes
		// nothing visible.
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
		
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("InsertVariable.txt"));
		getContentPane().setLayout(new GridBagLayout());
		
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(insertLabel, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(varCombo, gbc);
			

		gbc.fill = GridBagConstraints.NONE;
		// The WEST anchor set here stays in force for every later add, because the same
		// constraints object is reused.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(defaultBtn, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = 2;
		getContentPane().add(defaultEntry, gbc);
		
		// Rows 0 to 2 hold the label and combo, the radio button and the text field. The check box
		// takes row 3, and the button panel goes in the next row, 4.
		int y = 3;
		
		if ( outputEscaping != null )
		{	
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(0,5,5,5);
			gbc.gridx = 0;
			gbc.gridy = y++;
			getContentPane().add(outputEscaping, gbc);
		}
			
		gbc.fill = GridBagConstraints.HORIZONTAL;		   
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 0;
		gbc.gridy = y;
		getContentPane().add(buttonPanel, gbc);
		
		defaultBtn.addActionListener(this);
		// Restores the last accepted default text, or the localized "DefaultValue.txt" string the
		// first time.
		defaultEntry.setText(ContentEditor.m_prefs.get("ce.vardlg.default", 
				m_props.getProperty("DefaultValue.txt")));
		defaultBtn.setSelected(ContentEditor.m_prefs.getBoolean("ce.vardlg.usedefault", false));
		if ( outputEscaping != null )
			outputEscaping.setSelected(ContentEditor.m_prefs.getBoolean("ce.vardlg.escaping", false));
		// The text field is usable only while the radio button is on; actionPerformed keeps this
		// in step on each toggle.
		defaultEntry.setEnabled(defaultBtn.isSelected());
		defaultEntry.setEditable(defaultBtn.isSelected());
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		populateCombo();		
    }

	/**
	 * A null or empty variable list leaves the combo empty but editable, so a name can be typed.
	 * Otherwise every name is added and the one equal to the saved "ce.vardlg.var" is preselected.
	 * The first is chosen when none match, and the last match wins when a name repeats.
	 */
	private void populateCombo()
	{
		if ( varSource.getVariables() == null || varSource.getVariables().size() == 0 )
		{
			varCombo.setEditable(true);
		}
		else
		{
			String lastVar = ContentEditor.m_prefs.get("ce.vardlg.var", "");
			Vector vars = varSource.getVariables();
			int selpos = 0;
			for ( int i = 0; i < vars.size(); i++ )
			{
				if ( vars.get(i).equals(lastVar))
					selpos = i;
				varCombo.addItem(vars.get(i));
			}
			varCombo.setSelectedIndex(selpos);
		}
		
	}

	/**
	 * The radio button only toggles the text field, OK inserts and saves preferences before
	 * closing, and Cancel just closes.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if ( e.getSource() == defaultBtn )
		{
			defaultEntry.setEnabled( defaultBtn.isSelected() );
			defaultEntry.setEditable( defaultBtn.isSelected() );
		}
		else if ( e.getSource() == okButton )
		{
			// Without a variable name there is nothing to insert, so the dialog stays open.
			if ( varCombo.getSelectedItem() == null )
				return;
			// Insertion happens before the preferences are stored; the null check above guarantees
			// a selected item for both steps.
			makeXmlUpdate();
			ContentEditor.m_prefs.put("ce.vardlg.default", defaultEntry.getText());
			ContentEditor.m_prefs.put("ce.vardlg.var", 
					varCombo.getSelectedItem().toString());
			
			ContentEditor.m_prefs.putBoolean("ce.vardlg.usedefault", defaultBtn.isSelected());
			if ( outputEscaping != null )
				ContentEditor.m_prefs.putBoolean("ce.vardlg.escaping", outputEscaping.isSelected());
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
	 * This handles actually pushing the appropriate XML into the content
	 * 
	 *
	 */
	private void makeXmlUpdate()
	{
		
		String xml = composeXml();
		
		// A selection is replaced: it is deleted, leaving the clipboard as it was, and the text
		// goes in at the selection start.
		int pos = pane.getCaretPosition();
		int s = pane.getSelectionStart();
		int e = pane.getSelectionEnd();
		if ( s != e )
		{
			pane.replaceSelection("");
			pos = s;
		}
		// If the insert throws, the trace is printed and actionPerformed still saves preferences
		// and closes the dialog.
		try {
			pane.getDocument().insertString(pos, xml, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The caret goes back to the start of the inserted fragment, not after it.
		pane.setCaretPosition(pos);
	}

		
	/**
	 * Without a default the fragment is a single value-of. With one, a choose tests whether the
	 * variable's string value is non-empty and otherwise emits the default text. For variable name
	 * and default Friend it gives when test='string(name)' with value-of select='name', and
	 * otherwise Friend. Names and text are placed as typed.
	 */
	private String composeXml()
	{
		String xml = "";
		String oe = "";
		if ( outputEscaping != null && outputEscaping.isSelected() )
		{
			// The trailing space keeps the attribute separate from the following select attribute.
			oe = "disable-output-escaping=\"yes\" ";
		}
		if ( defaultBtn.isSelected() )
		{
			
			xml = "<xsl:choose>\n" +
				  "<xsl:when test='string(" + varCombo.getSelectedItem().toString() + ")'>\n" +
				  "     <xsl:value-of " + oe + "select='" + varCombo.getSelectedItem().toString() + "'/>\n" +
				  "</xsl:when>\n" +
				  "     <xsl:otherwise>" + defaultEntry.getText() + "" +
				  "</xsl:otherwise>\n" +
				  "</xsl:choose>";			 		
		}
		else
		{			
			xml = "<xsl:value-of " + oe + "select='" + varCombo.getSelectedItem().toString() + "'/>";
		}


		
		return xml;
	}

	
	/**
	 * Escape disposes the dialog without inserting or saving preferences; all other keys are
	 * ignored.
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
	 * Walks the tree depth first and adds the handler to each child and grandchild, but not to the
	 * container passed in. It runs once after the components are built, so components added later
	 * get no handler.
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
