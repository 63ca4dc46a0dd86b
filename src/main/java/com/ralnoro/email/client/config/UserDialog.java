/*
 * Shows a modal dialog for editing a user's id, password and authorization level, and writes the
 * edits back into the given user context when OK is pressed. Each constructor first creates a
 * hidden off-screen frame as the owner. It then builds the widgets, lays them out and fills them
 * from the user, in that order. The post() method shows the dialog, blocks until it closes,
 * disposes that frame and returns whether OK succeeded. The combo box index 0..3 maps to
 * authorization levels 1..4 in both directions.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * A simple dialog to edit a user id, password and authorization level.
 */
public class UserDialog extends ClientDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Edited in place: doOK writes the id, password and level straight into this object, so the
	 * caller sees the changes through its own reference.
	 */
	private BulkEmailServerUserContext	m_user = null;

	/**
	 * Loaded once when the class initializes and shared by every instance; it supplies every
	 * label, title and message text.
	 */
	private static Properties			m_props = com.ralnoro.email.client.EmailServerClientUtils.getProperties();

	// BUTTONS
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	/**
	 * This starts as false and becomes true only on OK. It is the value post()
	 * returns.
	 */
	private boolean ok = false;

	// TEXT
	private JPanel m_user_panel = new JPanel();
	private JLabel m_user_label = null;
	/**
	 * Width is given in columns; 23 sets the preferred width that the grid layout starts from.
	 */
	private JTextField m_user_entry = new JTextField(23);
	private JLabel m_pass_label = null;
	private JPasswordField m_pass_entry = new JPasswordField(23);
	private JLabel m_verify_label = null;
	private JPasswordField m_verify_entry = new JPasswordField(23);
	private JLabel m_auth_label = null;
	private JComboBox m_auth_cbox = new JComboBox();
	private JLabel m_auth_desc = new JLabel();

	// CONTAINERS
	private JPanel topPanel = null;
	private JPanel buttonPanel = null;

	// WINDOW PROPERTIES
	private static Frame m_fake_parent = null;

	// USER DATA
	private boolean m_newuser = false;

	/**
	 * Constructor
	 */
	public UserDialog(BulkEmailServerUserContext user) {
		// The dialog's owner must exist before the superclass constructor runs, so the throwaway
		// frame is made inline here.
		super(makeFakeParent());
		m_user = user;
		setResizable(false);
		setModal(true);
		setLocationRelativeTo(null);
		// initialize must come first because it creates the buttons and labels that dolayout
		// places; populate then overwrites the defaults initialize set.
		initialize();
		dolayout();
		populate();
	}

	/**
	 * The parent is used only to centre the dialog; newuser set to true suppresses the success
	 * message in doOK.
	 */
	public UserDialog(Dialog parent, BulkEmailServerUserContext user, boolean newuser) {
		super(makeFakeParent());
		m_user = user;
		m_newuser = newuser;
		setResizable(false);
		setModal(true);
		initialize();
		dolayout();
		populate();
		setLocationRelativeTo(parent);
	}

	/**
	 * The frame sits at -1000,-1000 with a 1x1 size, so it is visible but off screen. Its only job
	 * is to own the dialog and carry the icon. It is stored in a static field, so constructing a
	 * second dialog before the first is posted replaces the reference post() disposes.
	 */
	public static Frame makeFakeParent() {
		JFrame parent = new JFrame(m_props.getProperty("UserDialog.Title.txt"));
		parent.setBounds(-1000, -1000, 1, 1);
		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailUserManager.gif"));
			parent.setIconImage(ic.getImage());
		} catch (Exception e) { }
		parent.setVisible(true);
		m_fake_parent = parent;
		return parent;
	}

	/**
	 * INITIALIZE
	 */
	private void initialize() {
		buttonPanel = new JPanel();
		topPanel = new JPanel();
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));

		// make both buttons the same size
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		// The wider preferred size wins. For example, if OK measures 60 wide and Cancel 80, OK
		// takes Cancel's size. On a tie the else branch copies Cancel's size onto OK.
		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancelBtn.setPreferredSize(ok_dim);
		} else {
			okBtn.setPreferredSize(cancel_dim);
		}

		// put the buttons in a panel
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		setWindowTitle();
		setSize(350, 250);

		// auth level combo
		m_auth_cbox.addItem(m_props.getProperty("UserDialog.Level1.txt"));
		m_auth_cbox.addItem(m_props.getProperty("UserDialog.Level2.txt"));
		m_auth_cbox.addItem(m_props.getProperty("UserDialog.Level3.txt"));
		m_auth_cbox.addItem(m_props.getProperty("UserDialog.Level4.txt"));
		// The listener is attached after this default selection, so this first setSelectedIndex
		// call cannot reach authChanged.
		m_auth_cbox.setSelectedIndex(0);
		m_auth_cbox.addActionListener(this);

		// make the ok button the default button
		getRootPane().setDefaultButton(okBtn);

		// labels
		m_user_label = new JLabel(m_props.getProperty("UserDialog.User.txt"));
		m_pass_label = new JLabel(m_props.getProperty("UserDialog.Password.txt"));
		m_verify_label = new JLabel(m_props.getProperty("UserDialog.Confirm.txt"));
		m_auth_label = new JLabel(m_props.getProperty("UserDialog.AuthLevel.txt"));
	}

	/**
	 * POPULATE with the user data
	 */
	private void populate() {
		m_user_entry.setText(m_user.getUserId());
		m_pass_entry.setText(m_user.getPassword());
		m_verify_entry.setText(m_user.getPassword());

		// A level outside 1..4 matches no case and leaves the index at 0 from initialize. The
		// explicit authChanged call below still keeps the description in step with whatever is
		// selected.
		switch (m_user.getAuthLevel()) {
		case 1:
			m_auth_cbox.setSelectedIndex(0);
			break;
		case 2:
			m_auth_cbox.setSelectedIndex(1);
			break;
		case 3:
			m_auth_cbox.setSelectedIndex(2);
			break;
		case 4:
			m_auth_cbox.setSelectedIndex(3);
			break;
		}
		authChanged();
		// Selecting each field's whole text means typing replaces the old value instead of
		// appending to it.
		m_user_entry.setSelectionStart(0);
		m_user_entry.setSelectionEnd(m_user.getUserId().length());
		m_pass_entry.setSelectionStart(0);
		m_pass_entry.setSelectionEnd(m_user.getPassword().length());
		m_verify_entry.setSelectionStart(0);
		m_verify_entry.setSelectionEnd(m_user.getPassword().length());
	}

	/**
	 * DO THE LAYOUT
	 */
	private void dolayout() {
		int heavy = 10;
		Container contentPane = getContentPane();
		GridBagConstraints c = new GridBagConstraints();

		// #1 Create all sub-panels w/GridBagLayout
		topPanel.setLayout(new GridBagLayout());
		m_user_panel.setLayout(new GridBagLayout());

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_user_label, c);
		// One constraints object is reused for every cell, so any field not reset carries over.
		// Entry columns get weight 10 against 1.0 for labels, so the extra width goes to the text
		// fields.
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_user_entry, c);

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_pass_label, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_pass_entry, c);

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_verify_label, c);
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_verify_entry, c);

		// auth level
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_auth_label, c);
		c.gridx = 1;
		c.gridy = 3;
		// The combo box spans two columns, so it can extend as far as the description row below
		// it.
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.add(m_auth_cbox, c);

		// auth description
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The description spans both columns, and its larger left inset indents it under the label
		// column.
		c.insets = new Insets(5, 25, 5, 5);
		m_user_panel.add(m_auth_desc, c);

		// Put top panel altogther
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		m_user_panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		topPanel.add(m_user_panel, c);

		// #2 Add top panel and bottom button panel to content pane
		contentPane.add(topPanel, "Center");
		contentPane.add(buttonPanel, "South");

		// #3 General control and layout tasks
		EmailServerClientUtils.setLookAndFeel(this);
		// Runs after every component has been added, because it walks the tree as it is now.
		// Components added later would not respond to Escape.
		addKeyListeners(this, new cKeyHandler());
	}

	/**
	 * SET THE WINDOW TITLE from resources
	 */
	private void setWindowTitle() {
		try {
			setTitle(m_props.getProperty("UserDialog.Title.txt"));
		} catch (Exception e) {
			// keep the current title
		}
	}

	/**
	 * OK AND CANCEL
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okBtn) {
			doOK();
		} else if (source == cancelBtn) {
			ok = false;
			setVisible(false);
			dispose();
		}
		// Checked separately from the button branches; for the combo box it only refreshes the
		// description text and never closes the dialog.
		if (source == m_auth_cbox) {
			authChanged();
		}
	}

	/**
	 * AUTHLEVEL COMBO BOX HAS CHANGED
	 */
	private void authChanged() {
		// An index of -1 (nothing selected) matches no case and leaves the description empty.
		int pos = m_auth_cbox.getSelectedIndex();
		String desc = "";
		switch (pos) {
		case 0:
			desc = m_props.getProperty("UserDialog.AuthLevel1.txt");
			break;
		case 1:
			desc = m_props.getProperty("UserDialog.AuthLevel2.txt");
			break;
		case 2:
			desc = m_props.getProperty("UserDialog.AuthLevel3.txt");
			break;
		case 3:
			desc = m_props.getProperty("UserDialog.AuthLevel4.txt");
			break;
		}
		m_auth_desc.setText(desc);
	}

	/**
	 * A KEY HANDLER
	 */
	protected class cKeyHandler extends KeyAdapter {
		/**
		 * Escape behaves exactly like Cancel: post() returns false and the user object is left
		 * untouched.
		 */
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				ok = false;
				setVisible(false);
				dispose();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Add key listeners to components
	 * 
	 * @param container  parent container
	 * @param keyHandler the listener we're adding
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		// Recurses depth first into every nested container, so the handler is on whichever
		// descendant has focus when Escape is pressed.
		Component aComps[] = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * for the "doOK" event
	 */
	private void doOK() {
		String p = "";
		String v = "";

		// first, check they match
		if (m_pass_entry.getPassword() != null) {
			p = new String(m_pass_entry.getPassword());
		}
		if (m_verify_entry.getPassword() != null) {
			v = new String(m_verify_entry.getPassword());
		}

		// On a mismatch nothing is written and the dialog stays open with ok still false, so the
		// user can correct the fields.
		if (p.equals(v)) {
			m_user.setUserId(m_user_entry.getText());
			m_user.setPassword(p);
			int pos = m_auth_cbox.getSelectedIndex();
			// The level is the index plus one; for example, index 2 gives level 3. The starting
			// value 1 covers an index of -1.
			int level = 1;
			switch (pos) {
			case 0:
				level = 1;
				break;
			case 1:
				level = 2;
				break;
			case 2:
				level = 3;
				break;
			case 3:
				level = 4;
				break;
			}
			m_user.setAuthLevel(level);
			ok = true;
			setVisible(false);
			dispose();

			// The confirmation appears only when editing an existing user. It is shown after
			// dispose, so it comes up once the editor has closed.
			if (!m_newuser)
				// TELL THEM WE CHANGED THEIR PASSWORD
				JOptionPane.showMessageDialog(this, m_props.getProperty("PasswordChanged.txt"),
						m_props.getProperty("Success.txt"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			String err = m_props.getProperty("UserDialog.PassNoMatch.txt");
			JOptionPane.showMessageDialog(this, err, com.ralnoro.email.client.EmailServerClientUtils.errorString(),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * SHOW DIALOG modally, get results
	 */
	public boolean post() {
		// The dialog is modal, so show() blocks until OK, Cancel or Escape hides it. Only then are
		// the fake frame and its static reference cleared.
		show();
		m_fake_parent.dispose();
		m_fake_parent = null;
		return ok;
	}

}
