/*
 * Lists the first-column values of a given JDBC ResultSet in a modal multi-select list and returns
 * the chosen entries as one comma-separated string. The main constructor stores the result set and
 * the uppercased term. Then initWindow reads every row through populate, builds the list, buttons
 * and Escape handling, and titles the dialog with the term. OK stays disabled until valueChanged
 * sees a selection. post() blocks while the modal dialog is visible and returns execute, which
 * doOK sets from whether anything is selected.
 */
package com.ralnoro.jdbc.util.selectors;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JDBCSelectTableDialog extends JDialog implements ActionListener,
		ListSelectionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by doOK; it stays false when the dialog is closed with Cancel, Escape or the window
	 * frame.
	 */
	protected boolean execute = false;

	protected Component m_parent;

	protected JButton okBtn = null;
	protected JButton cancelBtn = null;
	protected JPanel topPanel = new JPanel();
	protected JLabel topLine = null;

	protected ResourceBundle m_bundle = JDBCUtils.getResourceBundle();

	private JScrollPane m_scroll_pane = null;
	private JList m_list = null;
	/**
	 * Filled by populate before the list is created, then handed to the JList as its data.
	 */
	private Vector m_contents = new Vector();
	private ResultSet m_rs = null;
	private String m_term = "";

	protected boolean verify = true;

	/** Last Table selected */
	protected String lastTableKey = "lastTableSelected";

	/** Name of Last Select Connection */
	protected String lastConnectionKey = "lastConnectionForSelection";

	/** Name of last Manager selected */
	protected String lastManagerKey = "lastManagerForSelection";

	protected static Preferences m_prefs = Preferences
			.userNodeForPackage(JDBCSelectTableDialog.class);

	public JDBCSelectTableDialog(JDBCNamedConnection connection,
			ResultSet resultSet, boolean has_catalogs, String term,
			Connection jdbc_connection) {
		super();

		okBtn = new JButton(m_bundle.getString("OK.txt"));

		m_rs = resultSet;

		this.m_parent = null;
		// term must not be null, or toUpperCase throws before any layout is built.
		this.m_term = term.toUpperCase();
		this.setResizable(false);
		this.setModal(true);
		initWindow();
		JDBCUtils.centerDialog(this);
	}

	public JDBCSelectTableDialog(JFrame parent) {
		super();

	}

	private void initWindow() {
		// Must come first so that m_contents holds every row when the JList is built from it.
		populate();

		m_list = new JList(m_contents);
		m_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_list.addListSelectionListener(this);
		m_scroll_pane = new JScrollPane(m_list);

		JPanel buttonPanel = new JPanel();
		JPanel offsetPanel = new JPanel();
		cancelBtn = new JButton(m_bundle.getString("Cancel.txt"));
		topLine = new JLabel(m_bundle.getString("SelectTableMessage.txt") + " "
				+ m_term);

		GridBagConstraints c = new GridBagConstraints();

		topPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 22, 5, 0);
		topPanel.add(topLine, c);

		c = new GridBagConstraints();
		offsetPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		offsetPanel.add(buttonPanel, c);

		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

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

		// Starts disabled because nothing is selected yet; valueChanged enables it.
		okBtn.setEnabled(false);

		Container contentPane = getContentPane();

		contentPane.add(topPanel, BorderLayout.NORTH);
		contentPane.add(m_scroll_pane, BorderLayout.CENTER);
		contentPane.add(offsetPanel, BorderLayout.SOUTH);

		setWindowTitle(JDBCUtils.formatMessage("SelectTable.fmt", m_term));

		setSize(500, 350);
		setLocationRelativeTo(m_parent);
		addKeyListeners(this, new cKeyHandler());

		/*
		 * Make the OK button the default (will be clicked if user presses
		 * enter)
		 */
		getRootPane().setDefaultButton(okBtn);

	}

	private void setWindowTitle(String title) {
		setTitle(title);
	}

	public void setWindowMessage(String msg) {
		topLine.setText(msg);
	}

	/**
	 * Unlike the open dialog, neither button closes anything; nothing here closes the ResultSet it
	 * was given.
	 */
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		if (source == okBtn)
			doOK();
		else if (source == cancelBtn) {
			this.setVisible(false);
			dispose();
		}
	}

	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode;

			eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE: // When escape is pressed

				JDBCSelectTableDialog.this.setVisible(false);
				JDBCSelectTableDialog.this.dispose();

				break;

			default:
				break;
			}
		}
	}/* class cKeyHandler */

	/**
	 * Same depth-first walk as in the open dialog: every component present at the time of the call
	 * gets the Escape handler.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps;
		int nComps;

		aComps = container.getComponents();
		nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {

			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * Closes the dialog whether or not a row is selected; with no selection it beeps and post()
	 * returns false.
	 */
	private void doOK() {

		int index = m_list.getSelectedIndex();

		if (index == -1) {
			execute = false;
			Toolkit.getDefaultToolkit().beep();
		} else
			execute = true;

		this.setVisible(false);

		this.dispose();

	}// doOK

	public boolean post() {

		this.setVisible(true);

		return execute;
	}

	/**
	 * Joins the selected values in list order with commas, so TABLE_A and TABLE_B give
	 * "TABLE_A,TABLE_B". An empty first value is left out but its comma is kept, so "" and B give
	 * ",B". With no selection it beeps and returns "".
	 */
	public String getTable() {

		int i = 0;

		Object[] stuff = m_list.getSelectedValues();
		if (stuff != null && stuff.length > 0) {

			StringBuffer buffer = new StringBuffer();
			String t = (String) stuff[0];
			if (t != null && t.length() > 0)
				buffer.append(t);

			for (i = 1; i < stuff.length; i++) {
				buffer.append(",");
				buffer.append((String) stuff[i]);
			}

			return buffer.toString();

		} else {
			Toolkit.getDefaultToolkit().beep();
			return "";
		}
	}

	/**
	 * This dialog keeps no provider, so this always returns null.
	 */
	public JDBCDataProvider getProvider() {

		JDBCDataProvider p;

		p = null;
		return p;
	}

	/**
	 * Reads column 1 of every remaining row. On SQLException the stack trace is printed and the
	 * list keeps the rows read so far.
	 */
	private void populate() {
		try {

			while (m_rs.next()) {
				m_contents.add(m_rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Acts only once a selection change has settled, enabling OK when at least one row is selected
	 * and disabling it when the selection becomes empty.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			if (m_list.getSelectedIndex() == -1)
				okBtn.setEnabled(false);
			else
				okBtn.setEnabled(true);
		}

	}

}// class
