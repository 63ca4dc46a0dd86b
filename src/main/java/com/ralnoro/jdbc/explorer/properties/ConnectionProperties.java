/*
 * Shows a non-resizable dialog for viewing and editing one named connection, with a
 * ConnectionTabber in the centre and right-aligned OK and Cancel buttons below. The constructor
 * loads the shared resource bundle into the static m_props before initWindow builds the tabber,
 * because the tabber and its tabs copy that bundle when created. OK asks the tabber to apply the
 * changes and closes the dialog only if it agrees. Cancel and Escape close it without applying
 * anything. post centres the dialog on its parent, shows it and returns okPressed.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.explorer.JDBCExplorer;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.ClientDialog;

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
import java.sql.Connection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ConnectionProperties extends ClientDialog implements Serializable, ActionListener {

	private static final long serialVersionUID = 1L;

	private ConnectionTabber tabber = null;
	/**
	 * Set only in doOK when the tabber accepts the changes; post returns it.
	 */
	boolean okPressed = false;
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	/**
	 * Static and read by the tabber and general tab at their construction; it is reassigned each
	 * time a dialog is built.
	 */
	protected static ResourceBundle m_props = null;
	private JFrame m_parent = null;
	private JDBCNamedConnection m_connection = null;
	private Connection m_jdbc_connection = null;
	private JDBCNamedConnectionManager m_connection_mgr = null;
	private ExplorerConsole m_console = null;

	public ConnectionProperties(JFrame parent, ExplorerConsole console, JDBCNamedConnection connection,
			JDBCNamedConnectionManager mgr, Connection jdbc_connection) {
		super(parent);
		setResizable(false);
		try {
			// Set the console...for later...
			m_console = console;

			// Set the connection and jdbc-connection...
			m_connection = connection;
			m_connection_mgr = mgr;
			m_jdbc_connection = jdbc_connection;

			// Create the bundle
			m_props = JDBCUtils.getResourceBundle(JDBCExplorer.class);
			this.m_parent = parent;
			initWindow();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void initWindow() {
		JPanel buttonPanel = new JPanel();
		okBtn = new JButton(m_props.getString("OK.txt"));
		cancelBtn = new JButton(m_props.getString("Cancel.txt"));
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		// The wider button's preferred size is copied to the other so both match. For example,
		// with OK at 60 pixels and Cancel at 75, OK is given Cancel's size.
		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancelBtn.setPreferredSize(ok_dim);
		} else {
			okBtn.setPreferredSize(cancel_dim);
		}
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		tabber = new ConnectionTabber(m_jdbc_connection, m_connection, m_connection_mgr, m_console);

		Container contentPane = this.getContentPane();
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		//Set Frame title text
		setWindowTitle();

		setSize(520, 450);
		// Runs after all components are added, so the Escape handler reaches every nested
		// component and works from whichever one has focus.
		addKeyListeners(this, new cKeyHandler());
		// Pressing Enter triggers OK through the default button.
		getRootPane().setDefaultButton(okBtn);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
	}

	private void setWindowTitle() {
		try {
			this.setTitle(m_console.formatMessage("PropertiesTit.txt", m_connection.getName()));
		} catch (Exception e) {
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okBtn) {
			doOK();
		} else if (source == cancelBtn) {
			this.setVisible(false);
			this.dispose();
		}
	}

	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				setVisible(false);
				dispose();
				break;
			}
		}
	}

	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			// The method recurses into each child that is a Container, so it walks the whole
			// component tree below the dialog.
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	private void doOK() {
		boolean dismiss = tabber.doOK();
		// When the tabber returns false, the dialog stays open so the user can correct the values.
		if (dismiss) {
			okPressed = true;
			this.setVisible(false);
			this.dispose();
		}
	}

	public boolean post() {
		this.setLocationRelativeTo(this.m_parent);
		setVisible(true);
		return okPressed;
	}

}
