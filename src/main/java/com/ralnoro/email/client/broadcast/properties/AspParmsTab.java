/*
 * Places an AspParameterTablePanel as the only content of a tab, filling it in both directions.
 * verifyValid delegates to the panel's validation, and doOK saves the entered values into the
 * broadcast.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class AspParmsTab extends JPanel {
	private static final long serialVersionUID = 1L;
	private BulkEmailBroadcast broadcast = null;
	private BulkEmailServer m_server = null;
	private AspParameterTablePanel parmPanel = null;
	private boolean admin = false;

	public AspParmsTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, boolean admin) {
		this.m_server = emailServer;
		this.broadcast = broadcast;
		this.admin = admin;
		populate();
	}

	public class InitThread extends Thread {
		public void run() {
			// Calls populate again, which builds a new panel and adds it to this tab.
			populate();
		}
	}

	private void populate() {
		try {
			// The broadcast must be an AspBroadcast; any other type throws, the error is printed,
			// and parmPanel stays null.
			parmPanel = new AspParameterTablePanel(this.m_server,(AspBroadcast)this.broadcast, admin);

			GridBagConstraints c = new GridBagConstraints();

			this.setLayout(new GridBagLayout());
			int row = 0;

			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(10, 10, 10, 10);
			this.add(parmPanel, c);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean verifyValid(){
		return this.parmPanel.validateData();
	}

	protected boolean variablesChanged() {
		return true;
	}

	public boolean doOK() {
		// Input is saved without validating first, so verifyValid is a separate step.
		this.parmPanel.saveUserInput();
		return true;
	}
}
