/*
 * Shows a modal, fixed-size editor for one ASP provider, with a tab panel built from the provider
 * in the center and OK and Cancel buttons at the bottom right. OK asks the tab panel to accept its
 * edits. If it does, the provider is added to the manager when the dialog was opened for a new
 * one, or updated otherwise. Cancel, Escape and a successful save all hide and dispose the dialog.
 * Both constructors store the provider, manager and mode before building the window, because the
 * tab panel is created from the provider.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The PropertiesDialog is a ClientDialog that is used to display a number of
 * Tabs used to edit the various properties of an ASP Provider.
 */

public class PropertiesDialog extends ClientDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private AspPropertiesTabber tabber = null;

	private JButton okBtn = null;
	private JButton cancelBtn = null;

	private Properties m_props = EmailServerClientUtils.getProperties();
	AspProviderManager m_aspMgr = null;
	AspProvider m_asp = null;

	/**
	 * Chooses between addAspProvider and updateAspProvider in doOK.
	 */
	boolean m_isNewAsp = false; // is asp being created?

	public PropertiesDialog(JFrame parent, AspProviderManager aspMgr, AspProvider ap, boolean isNewAsp) {
		super(parent);

		m_asp = ap;
		m_aspMgr = aspMgr;
		m_isNewAsp = isNewAsp;
		setResizable(false);
		setModal(true);
		initWindow();

		// Centering runs after initWindow has set the size to 600 by 500, so the placement uses
		// the final dimensions.
		setLocationRelativeTo(parent);
	}

	public PropertiesDialog(Dialog parent, AspProviderManager aspMgr, AspProvider ap, boolean isNewAsp) {
		super(parent);
		m_asp = ap;
		m_isNewAsp = isNewAsp;
		m_aspMgr = aspMgr;
		setResizable(false);
		setModal(true);
		initWindow();
		setLocationRelativeTo(parent);
	}

	private void initWindow() {
		EmailServerClientUtils.setLookAndFeel(this);

		JPanel buttonPanel = new JPanel();
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		// Gives both buttons the wider preferred size: OK at 60 pixels and Cancel at 80 makes OK
		// 80 wide, and equal widths copy Cancel's size to OK.
		if (ok_dim.getWidth() > cancel_dim.getWidth())
			cancelBtn.setPreferredSize(ok_dim);
		else
			okBtn.setPreferredSize(cancel_dim);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		try {
			tabber = new AspPropertiesTabber(m_asp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Container contentPane = getContentPane();
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setWindowTitle();
		setSize(600, 500);

		// Runs after every component is added, because addKeyListeners only walks the components
		// present when it is called.
		addKeyListeners(this, new cKeyHandler());
		// Enter triggers OK, so it goes through the same doOK checks as a click.
		this.getRootPane().setDefaultButton(okBtn);
	}

	private void setWindowTitle() {
		try {
			setTitle(m_props.getProperty("AspProviderProperties.txt"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		if (source == okBtn) {
			doOK();
		} else if (source == cancelBtn) {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Key handler shared by every component; only Escape is acted on, and it closes the dialog
	 * without calling doOK.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {

			case KeyEvent.VK_ESCAPE:
				PropertiesDialog.this.setVisible(false);
				PropertiesDialog.this.dispose();
				break;
			}

		}
	}

	/**
	 * Attaches the handler to each descendant component depth first, so Escape closes the dialog
	 * whichever component holds focus.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * The provider is saved only when the tabber's doOK returns true. Otherwise the dialog stays
	 * open. A failed add or update is printed and reported, and the dialog stays open.
	 */
	private void doOK() {
		boolean done = tabber.doOK();
		if (done) {
			try {

				if (m_isNewAsp)
					m_aspMgr.addAspProvider(m_asp);
				else
					m_aspMgr.updateAspProvider(m_asp);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.toString(), m_props.getProperty("AspProviderProperties.txt"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			setVisible(false);
			dispose();
		}
	}

}
