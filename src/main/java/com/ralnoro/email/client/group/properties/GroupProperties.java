package com.ralnoro.email.client.group.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The <code>GroupProperties</code> is a property sheet of sorts that
 * lets users edit group properties
 */
public class GroupProperties extends ClientDialog implements Serializable, ActionListener {
	private static final long serialVersionUID = 1L;

	private PropertiesTabber tabber = null;
	private BulkEmailServer emailServer = null;
	private JFrame m_monitor;
	private BulkEmailBroadcastGroup m_group;
	private JButton okBtn = null;
	private JButton cancelBtn = null;

	Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Constructor for the class
	 * 
	 * @param monitor
	 *            The frame that owns this dialog
	 * @param server
	 *            The BulkEmailServer to which we are connected
	 * @param group
	 *            The group we are editing
	 */
	public GroupProperties(JFrame monitor, BulkEmailServer server, BulkEmailBroadcastGroup group) {
		super(monitor);

		long startTime = System.currentTimeMillis();

		this.m_monitor = monitor;
		this.m_group = group;
		this.emailServer = server;

		try {
			this.initWindow();
		} catch (Exception e) {
			e.printStackTrace();
		}

		long endTime = System.currentTimeMillis();

		// Build time is printed only when the monitor's debug flag is on.
		if (BulkEmailMonitor.m_debug) {
			System.out.println("NOTE: Properties sheet initialization took " + (endTime-startTime) + " milliseconds");
		}

	}

	/**
	 * Builds the interface and listeners, adding them all to the window
	 * pane
	 */
	private void initWindow() throws Exception {
		if (this.m_group == null) {
			// With no group given, the server is asked for one with a null argument before any tab
			// is built.
			this.m_group = this.emailServer.getBroadcastGroup(null);
		}

		EmailServerClientUtils.setLookAndFeel(this);

		JPanel buttonPanel = new JPanel();

		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		// Both buttons get the wider button's preferred size, height included, so they match.
		Dimension max_dim = cancel_dim;

		if (ok_dim.getWidth() > max_dim.getWidth()) {
			max_dim = ok_dim;
		}
		cancelBtn.setPreferredSize(max_dim);
		okBtn.setPreferredSize(max_dim);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

		// add action listeners
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		// Created only after m_group is resolved above.
		tabber = new PropertiesTabber(emailServer, m_group);

		Container contentPane = this.getContentPane();
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		this.setWindowTitle();
		this.setSize(535, 430);
		this.setLocationRelativeTo(m_monitor);

		// Walks only the components present now, so this must follow filling the content pane.
		// Anything added later won't close on Escape.
		this.addKeyListeners(this, new cKeyHandler());
		// Enter triggers OK.
		this.getRootPane().setDefaultButton(okBtn);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
	}

	/**
	 * Sets the title of the window from the group's name
	 */
	private void setWindowTitle() {
		try {
			this.setTitle(EmailServerClientUtils.formatMessage(
					"PropertiesFor.txt", this.m_group.getName()));
		} catch (Exception e) {}
	}

	/**
	 * Listener for button clicks (namely OK and Cancel for this window)
	 * 
	 * @param e
	 *            ActionEvent that has occurred
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okBtn) {
			// The dialog stays open only if the tabs report that OK failed.
			if (this.doOK()) {
				this.setVisible(false);
				this.dispose();
			}
		} else if (source == this.cancelBtn) {
			this.setVisible(false);
			this.dispose();
		}
	}

	/**
	 * Escape closes without saving, like Cancel.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int keyCode = e.getKeyCode();
			switch (keyCode) {
				case KeyEvent.VK_ESCAPE :
					GroupProperties.this.setVisible(false);
					GroupProperties.this.dispose();
					break;
			}
		}
	}

	/**
	 * Recurses into nested containers so every descendant gets the same handler.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] components = container.getComponents();

		int componentCount = components.length;

		for (int i = 0; i < componentCount; i++) {
			components[i].addKeyListener(keyHandler);
			if (components[i] instanceof Container) {
				this.addKeyListeners((Container) components[i], keyHandler);
			}
		}
	}

	/**
	 * Wrapper to enable the individual tabs to know whether OK was
	 * clicked
	 */
	private boolean doOK() {
		return this.tabber.doOK();
	}

	/**
	 * Release any resources we hold
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * Accessor to get the moniker of the group we are working with
	 * 
	 * @return The moniker of the group we are working with.
	 */
	public String getMoniker() {
		try {
			return this.m_group.getMoniker();
		} catch (Exception e) {
			e.printStackTrace();
			// An empty moniker keeps the equalsIgnoreCase call in getGroupProperties from hitting
			// null.
			return "";
		}
	}

	/**
	 * Static method to return a dialog so that we don't duplicate by
	 * trying to edit the same object
	 * 
	 * @param moniker
	 *            The moniker for which we are looking
	 * @return The GroupProperties having the same group or null if no such
	 *         group is being edited
	 */
	public static GroupProperties getGroupProperties(String moniker) {
		// Matching ignores case and skips hidden dialogs, and the first match wins. A null moniker
		// never matches, so null is returned.
		Vector dialogs = Utils.getAllDialogs();
		Object o;
		GroupProperties gp;

		try {
			for (int i = 0; i < dialogs.size(); i++) {
				o = dialogs.get(i);
				if (o instanceof GroupProperties) {
					gp = (GroupProperties) o;
					if (gp.getMoniker().equalsIgnoreCase(moniker) && gp.isVisible()) {
						return gp;
					}
				}
			}

			return null;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
