/*
 * Shows a small modal dialog that asks for a domain name and writes a reply address built from it
 * into a text field supplied by the caller. The constructor builds every component through
 * initWindow, and post() then shows the dialog and blocks until it is closed, because the dialog
 * is modal. OK, Enter through the default button, Cancel and Escape all close and dispose the
 * dialog, and only the OK path changes the address field.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InsertReplyDomainDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	// Dialog managed objects

	protected Component m_parent;//Parent for positioning.
	protected JButton okBtn=null;
	protected JButton cancelBtn=null;
	protected JLabel directions=null;
	protected JLabel domainLabel=null;
	protected JTextField domainValue=null;
	/**
	 * The caller's field; only doOK writes to it, and it replaces the field's whole text.
	 */
	private JTextField m_addressField=null;
	/**
	 * Loaded when the instance is created, before the constructor body runs, so initWindow can
	 * read every label text from it; a key that is absent gives a null text.
	 */
	protected Properties m_props=EmailServerClientUtils.getProperties();



	/**
	 * Constructs the dialog for entering a reply domain into the given address field.
	 */
	public InsertReplyDomainDialog(Dialog parent, JTextField addressField) {
		super(parent);
		m_parent = parent;
		m_addressField=addressField;
		setResizable(false);
		setModal(true);
		initWindow();
	}

	/**
	 * Initialize window and components
	 */

	private void initWindow() {
		// GridBagHelper
		GridBagConstraints c = new GridBagConstraints();
		// button panel
		JPanel buttonPanel = new JPanel();
		// compensated button panel
		JPanel offsetPanel = new JPanel();
		// components

		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(
				m_props.getProperty("Cancel.txt"));
		directions = new JLabel(m_props.getProperty("EnterDomainName.txt"));
		domainLabel=new JLabel(m_props.getProperty("Domain.txt"));
		// Selecting the sample text means the first keystroke replaces it rather than adding to
		// it.
		domainValue=new JTextField("domain.com");
		domainValue.selectAll();

		// main content panel
		JPanel mainPanel = new JPanel();
		// layout manager
		mainPanel.setLayout(new GridBagLayout());
		
		// Row index in the main panel's grid: row 0 holds the directions, row 1 the label and the
		// entry field side by side.
		int row=0;
		int sideMargins=25;

		// directions
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = (row);
		// Spanning both columns lets the directions run above the label and the field together.
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(10,sideMargins,0,0);
		mainPanel.add(directions,c);
		row++;
		
		// domain label
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = (row);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(0,sideMargins,0,0);
		mainPanel.add(domainLabel,c);
		// domain entry
		c.weightx = 10;
		c.gridx = 1;
		c.gridy = (row);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(0,0,0,sideMargins);
		mainPanel.add(domainValue,c);

		// main panel positioning
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(10,sideMargins,5,sideMargins);

		// button panel offset
		c = new GridBagConstraints();
		offsetPanel.setLayout(new GridBagLayout());
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(0,0,0,20);
		offsetPanel.add(buttonPanel,c);
		// adjust button size
		Dimension ok_dim=okBtn.getPreferredSize();
		Dimension cancel_dim=cancelBtn.getPreferredSize();
		// Gives both buttons the larger preferred size so they match: with OK 50 wide and Cancel
		// 75 wide, OK takes Cancel's whole dimension, height included, and equal widths also take
		// the else branch.
		if ( ok_dim.getWidth() >cancel_dim.getWidth()) {
			cancelBtn.setPreferredSize(ok_dim);
		} else {
			okBtn.setPreferredSize(cancel_dim);
		}
		// add buttons to panel
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

		// add listeners
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		// window placement
		Container contentPane = getContentPane();
		contentPane.add(mainPanel, "Center");
		contentPane.add(offsetPanel, "South");
		setWindowTitle(m_props.getProperty("InsertDomain.txt"));
		setSize(280,180);
		setLocationRelativeTo(m_parent);

		// Runs after every component has been added, so each component present now gets the Escape
		// handler; components added later would not.
		addKeyListeners(this, new cKeyHandler());
		// set the OK button as the default for the dialog
		this.getRootPane().setDefaultButton(okBtn);

	}

	
	// Private methods 
	private void setWindowTitle(String title) {
		setTitle(title);
	}
	

	public void setWindowMessage(String msg) {
	}


	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Buttons are told apart by identity; events from any other source do nothing.
		if (source == okBtn) {
			doOK();
		} else if (source == cancelBtn) {
			setVisible(false);
			dispose();
		}
	}


	/**
	 * KeyHandler class to process any key events
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			// Escape closes the dialog the same way as Cancel, leaving the address field
			// unchanged.
			case KeyEvent.VK_ESCAPE:
				setVisible(false);
				dispose();
				break;
			default:
			}
		}
	}

	/**
	 * Add key listeners for each component of the container (dialog)
	 * 
	 * @param container
	 * @param keyHandler
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		// Recurses into each nested container and attaches the same handler instance at every
		// level, so Escape works whichever of these components has focus.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}


	private void doOK() {
		// Build the reply address from the entered domain
		String domain = domainValue.getText().trim();
		// The domain is placed after an XSL value-of expression for the moniker, so "example.org"
		// becomes <xsl:value-of select="$moniker"/>@example.org; an empty entry still yields the
		// expression followed by a bare @.
		domain="<xsl:value-of select=\"$moniker\"/>@"+domain;
		m_addressField.setText(domain);
		setVisible(false);
		dispose();
	}


	/**
	 * Blocks in show() until the modal dialog is disposed, then returns true whichever button or
	 * key closed it, so the result does not tell OK from Cancel.
	 */
	public boolean post() {
		boolean execute=true;
		show();
		return execute;
	}

	
	
}
