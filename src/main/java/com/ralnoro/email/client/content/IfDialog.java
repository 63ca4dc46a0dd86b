/*
 * Shows a dialog that wraps the editor pane's current selection in an xsl:if element, testing a
 * chosen variable against a typed value. Each constructor calls setup, which builds the widgets
 * through initComponents and populateCombo, registers the Escape handler and packs; the
 * constructor then centres the dialog over its parent and shows it. Pressing OK runs
 * makeXmlUpdate, stores the chosen variable and value in ContentEditor.m_prefs so the next dialog
 * starts with them, and disposes. Cancel, Escape and closing the window dispose without editing or
 * saving anything.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IfDialog extends ClientDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	private JLabel     varLabel      = null;
	private JComboBox  varCombo      = null;
	private JLabel     valueLabel     = null;
	private JTextField valueEntry      = null;
	private JButton    okButton      = null;
	private JButton    cancelButton  = null;
	private JPanel     buttonPanel    = null;
	
	JDialog parent = null;
	VariableSource varSource = null;
	ContentSourceEditorPane pane = null;
	
	/**
	 * Centres on the parent using the size that pack gave in setup: with the parent at x=100 and
	 * 800 wide and the dialog 300 wide, x = 100 + 400 - 150 = 350.
	 */
	public IfDialog(Dialog parent, VariableSource varSrc, ContentSourceEditorPane pane)
	{
		super( parent, true);
		setup(varSrc, pane);
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();
		this.setLocation(start.x + screenSize.width / 2 - size.width / 2,
				start.y + screenSize.height / 2 - size.height / 2);
		show();
	}
	
	public IfDialog(Frame parent, VariableSource varSrc, ContentSourceEditorPane pane)
	{
		super( parent, true);
		setup(varSrc, pane);
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();
		this.setLocation(start.x + screenSize.width / 2 - size.width / 2,
				start.y + screenSize.height / 2 - size.height / 2);
		show();
	}
	
	/**
	 * initComponents must run before setDefaultButton, because okButton is created there.
	 * addKeyListeners must run after the widgets are added so that it can reach them. pack comes
	 * last so the constructors read the final size.
	 */
	private void setup(VariableSource varSrc, ContentSourceEditorPane pane)
	{
		varSource = varSrc;
		this.pane = pane;
		initComponents();
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		addKeyListeners(this, new cKeyHandler());
		pack();
	}
	
	private void initComponents()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		 
		setTitle(m_props.getProperty("InsertIfStatement.txt"));
		addWindowListener(new WindowAdapter() {
			  public void windowClosing(WindowEvent event) {
				  dispose();
			  }
		  });
		
		//Create all the components
		varLabel = new JLabel(m_props.getProperty("VariableLabel.txt"));
		varCombo = new JComboBox();
		valueLabel = new JLabel(m_props.getProperty("ValueLabel.txt"));
		valueEntry = new JTextField();
		// Pre-fills the value that was last confirmed with OK, or the default text when no
		// preference is stored yet.
		valueEntry.setText(ContentEditor.m_prefs.get("ce.ifdlg.value", m_props.getProperty("DefaultIfValue.txt")));
		okButton = new JButton(EmailServerClientUtils.okString());
		cancelButton = new JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new JPanel();
		
		Dimension ok_dim = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();
		
		// Gives both buttons the preferred size of the wider one, so the pair stays the same size
		// whatever the label lengths are.
		if (ok_dim.getWidth() > cancel_dim.getWidth())
			cancelButton.setPreferredSize(ok_dim);
		else
			okButton.setPreferredSize(cancel_dim);
		
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		//Setup the dialog
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("InsertIfStatement.txt"));

		getContentPane().setLayout(new GridBagLayout());
		//Add in all the components with constraints
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;                             //One column.
		gbc.gridheight = 1;                             //One row.
		gbc.insets = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(varLabel, gbc);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;                             //One column.
		gbc.gridheight = 1;                             //One row.
		gbc.insets = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(varCombo, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;                             //1 column.
		gbc.gridheight = 1;                             //1 row.
		gbc.insets = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(valueLabel, gbc);
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;                             //One column.
		gbc.gridheight = 1;                             //One row.
		gbc.insets = new Insets( 0, 5, 5, 5);                   //Top, left, bottom, right
		gbc.gridx = 1;
		gbc.gridy = 1;
		getContentPane().add(valueEntry, gbc);
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;                             //Two columns.
		gbc.gridheight = 1;                             //One row.
		gbc.insets = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
		gbc.gridx = 0;
		gbc.gridy = 3;
		getContentPane().add(buttonPanel, gbc);
		
		//Add all action listeners
		okButton.addActionListener( this);
		cancelButton.addActionListener( this);
		
		populateCombo();
	}
	
	/**
	 * With no variables the combo starts empty and editable, so the user can type a name.
	 * Otherwise every variable is listed and the last one confirmed is preselected; when several
	 * entries match it, the last match wins, and with no match index 0 is chosen.
	 */
	private void populateCombo()
	{
		if ((varSource.getVariables() == null) || (varSource.getVariables().size() == 0))
		{
			varCombo.setEditable(true);
		}
		else
		{
			String lastVar = ContentEditor.m_prefs.get("ce.ifdlg.variable", "");
			Vector vars = varSource.getVariables();
			int selpos = 0;
			for (int i =0; i < vars.size(); i++)
			{
				if (vars.get(i).equals(lastVar))
					selpos = i;
				
				varCombo.addItem(vars.get(i));
			}
			varCombo.setSelectedIndex(selpos);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if ( e.getSource() == okButton) 
		{
			// Stops with the dialog still open when nothing is selected, such as an editable combo
			// that is left blank; makeXmlUpdate would otherwise fail on toString of null.
			if (varCombo.getSelectedItem() == null)
				return;
			makeXmlUpdate();
			setVisible( false);
			// Preferences are written only on OK and after the edit, so cancelling keeps the
			// previous values.
			ContentEditor.m_prefs.put("ce.ifdlg.value", valueEntry.getText());
			ContentEditor.m_prefs.put("ce.ifdlg.variable", varCombo.getSelectedItem().toString());

			dispose();
		}
		else if ( e.getSource() == cancelButton) 
		{
			setVisible( false);
			dispose();
		}
	}
	
	/**
	 * For variable x, value a and selection 10..20, inserts "</xsl:if>\n" at 20 and then the
	 * opening tag at 10. The end is inserted first because inserting at 10 first would shift the
	 * old offset 20. With an empty selection, both tags land at the same offset and the opening
	 * tag ends up in front.
	 */
	private void makeXmlUpdate()
	{
		String beforexml = "";
		String afterxml = "";
		String variable = varCombo.getSelectedItem().toString().trim();
		String value = "";
		int beforepos = pane.getSelectionStart();
		int afterpos = pane.getSelectionEnd();
		
		
		value = valueEntry.getText().trim();
		// A blank value is replaced with the literal "element" rather than producing an empty
		// test.
		if (value.equals(""))
			value = "element";
		
		beforexml = "<xsl:if test=\"" + variable + "='" + value + "'" + "\">\n";
		afterxml = "</xsl:if>\n";
		try {
			pane.getDocument().insertString(afterpos, afterxml, null);
			pane.getDocument().insertString(beforepos, beforexml, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Puts the caret just after the opening tag, at the first character of the wrapped
		// selection.
		pane.setCaretPosition(beforepos+beforexml.length());
	}
	
	protected class cKeyHandler extends KeyAdapter 
	{
	    public void keyPressed(KeyEvent e) 
	    {
		    int eKeyCode = e.getKeyCode();

		    switch(eKeyCode)
		    {
		    case KeyEvent.VK_ESCAPE:
		    	dispose();
		        break;

		    default:

		        break;

		    } /* end-of-switch */

	    } /* end-of-method keyPressed */

	} /* end-of-inner-class cKeyHandler */
	
	/**
	 * Walks the component tree depth-first and attaches the same handler to every component it
	 * finds, so Escape works whichever widget has focus. Components added after setup get no
	 * handler.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) 
	{
		 Component aComps[] = container.getComponents();

		 int nComps = aComps.length;

		 for (int iComp=0; iComp<nComps; iComp++) 
		 {
			aComps[iComp].addKeyListener(keyHandler);	

			if (aComps[iComp] instanceof Container) 
			{
			    addKeyListeners((Container)aComps[iComp], keyHandler);
			} /* end-if */

		 } /* end-for */

	} /* end-of-method addKeyListeners */
}
