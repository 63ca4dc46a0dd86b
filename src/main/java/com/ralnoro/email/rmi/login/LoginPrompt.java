/*
 * Shows a modal Swing dialog that collects a server host, user id and password, tries to open a
 * BulkEmailServer connection with them, and keeps the outcome for the caller. Either constructor
 * loads localized text into m_props and then calls post, which builds the widgets with initialize,
 * places them with layoutWidgets and blocks in setVisible until a successful OK, Cancel or Escape
 * closes the dialog. The getters are meant to be read after the constructor returns. Server and
 * user of a successful login are stored in user Preferences and become the defaults of the next
 * prompt.
 */
package com.ralnoro.email.rmi.login;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailTextResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * The <code>LoginPrompt</code> class is a utility class which creates a
 * frame and asks for the userid and password to be used to log into an
 * {@link BulkEmailConnection##BulkEmail} repository.

 **/

public class LoginPrompt implements ActionListener {
	/**
	 * Modal dialog; disposing it is what lets post return to the constructor.
	 */
	private JDialog m_dialog;
	private JLabel m_header;
	private JLabel m_iconLabel;
	private ImageIcon m_icon;
	private JLabel m_server;
	private JTextField server_entry;
	private JLabel m_userid;
	private JTextField userid_entry;
	private JLabel m_password;
	private JPasswordField password_entry;
	private JButton ok_button;
	private JButton cancel_button;
	private JPanel button_panel;
	private JPanel m_panel;
	private Properties m_props;
	/**
	 * Server shown in the server field; filled from the argument, the stored last server or
	 * "localhost".
	 */
	private String m_server_name;
	private String m_userid_parm;
	/**
	 * Stays null unless doOK obtained a non-null connection.
	 */
	private BulkEmailServer m_connection;
	/**
	 * Null after a successful login; otherwise the cancel text or the message of the last failed
	 * connect.
	 */
	private String m_last_error = null;
	private String m_title = null;
	private String m_msg = null;
	/**
	 * Owner of the dialog; when null, post creates a hidden owner frame and disposes it
	 * afterwards.
	 */
	private JFrame m_frame = null;
	/**
	 * Node keyed by the package of the runtime class; holds "last.server" and "last.user".
	 */
	private Preferences m_prefs = Preferences.userNodeForPackage(this.getClass());

	/**
	 * Any of the three arguments may be null; a null password leaves the field empty, while null
	 * server or user fall back to stored defaults in initialize.
	 */
	public LoginPrompt (String server, String userid, String password) {
		try {
			// If the resources cannot be loaded, an empty Properties is used, so every label and
			// message looked up later is null.
			m_props = new BulkEmailTextResources(Locale.getDefault(), BulkEmailConnection.class);
		} catch (Exception e) {
			e.printStackTrace();
			m_props = new Properties();
		}

		try {
			// A failed icon load is only printed; initialize tries the same resource again when
			// m_icon is still null.
			m_icon = new ImageIcon(urlFromFile("com/ralnoro/email/rmi/res/LockClosed.gif"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_msg = m_props.getProperty("LoginHeader.txt");
		m_title = m_props.getProperty("LoginPrompt.txt");
		post(server, userid, password);
	}

	/**
	 * Does not return until the modal dialog has been hidden or disposed.
	 */
	private void post(String server, String userid, String password) {
		//====================================================================
		// Initialize the class variables with the properties file.
		//====================================================================
		try {
			m_props = new BulkEmailTextResources(Locale.getDefault(), BulkEmailConnection.class);
		} catch (Exception e) {
			e.printStackTrace();
			m_props = new Properties();
		}
		m_server_name = server;
		m_userid_parm = userid;
		//====================================================================
		// create the dialog which provides the user_id and password fields.
		//====================================================================
		initialize();
		if (password != null) password_entry.setText(password);
		layoutWidgets();
		// Recorded before m_frame is filled in, so only a frame created here is disposed at the
		// end.
		boolean ownFrame = (m_frame == null);
		if (m_frame == null) {
			m_frame = new JFrame(m_title);
			// The owner frame sits off screen at 5 by 5 pixels, giving the modal dialog an owner
			// and carrying the icon while staying out of view.
			m_frame.setBounds(-1000, -1000, 5, 5);
			m_frame.setIconImage(m_icon.getImage());
			m_frame.setVisible(true);
		}
		m_dialog = new JDialog(m_frame, true); // true = modal
		m_dialog.setTitle(m_title);
		m_dialog.setModal(true);
		m_dialog.getContentPane().add(m_panel);
		m_dialog.setSize(new Dimension(450,260));
		m_dialog.getRootPane().setDefaultButton(ok_button);
		m_dialog.setResizable(false);
		// Must run after the panel is added so that every nested field receives the Escape
		// handler.
		addKeyListeners(m_dialog, new cKeyHandler());
		// A null reference centres the dialog on the screen.
		m_dialog.setLocationRelativeTo(null);
		// Selecting the prefilled text lets the first keystroke replace it.
		server_entry.selectAll();
		userid_entry.selectAll();
		// Initial focus goes to the first empty field, in the order server, user id, password;
		// with "localhost" prefilled and no stored user, the cursor starts in the user id field.
		FocusTraversalPolicy customPolicy = new LayoutFocusTraversalPolicy() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getInitialComponent(Window w) {
			    String s = server_entry.getText();
			    String u = userid_entry.getText();
				if (s == null || s.equals("")) return server_entry;
				if (u == null || u.equals("")) return userid_entry;
				return password_entry;
		    }
		};
		m_dialog.setFocusTraversalPolicy(customPolicy);
		// Blocks here, as the dialog is modal, until doOK, Cancel or Escape disposes it.
		m_dialog.setVisible(true);
		// The off-screen owner frame is hidden and disposed here; a frame passed in by the caller
		// is left alone.
		if (ownFrame) {
			m_frame.setVisible(false);
			m_frame.dispose();
		}
    }

	/**
	 * The caller's frame is used as owner and left open; a null icon is replaced by the default
	 * lock icon in initialize, and server, user and password start from stored defaults.
	 */
	public LoginPrompt (JFrame frame, String title, String msg, ImageIcon ic) {
		//====================================================================
		// set up parameters
		//====================================================================
		m_title = title;
		m_icon = ic;
		m_frame = frame;
		m_msg = msg;
		//====================================================================
		// Create the properties file object for easy reference.
		//====================================================================
		try {
			m_props = new BulkEmailTextResources(Locale.getDefault(), BulkEmailConnection.class);
		} catch (Exception e) {
			e.printStackTrace();
			m_props = new Properties();
		}
		//====================================================================
		// Post it
		//====================================================================
		post(null, null, null);
	}

	/**
	 * Create the dialog which prompts the user for the user id &amp; password for
	 * logging on.
	 */
	protected void initialize() {
		//====================================================================
		// layout the panel...
		//====================================================================
		m_panel = new JPanel();
		m_header = new JLabel(m_msg);
		//====================================================================
		// Fall back to the default lock icon if none was supplied.
		//====================================================================
		if (m_icon == null) {
			try {
				m_icon = new ImageIcon(urlFromFile("com/ralnoro/email/rmi/res/LockClosed.gif"));
			} catch (Exception e) {
				// Sorry, no icon.
			}
		}
		m_iconLabel = new JLabel(m_icon);
		// This label is a fixed string, unlike the other labels, which come from the resources.
		m_server = new JLabel("Server:");
		server_entry = new JTextField();
		m_userid = new JLabel(m_props.getProperty("CredentialUser.txt"));
		userid_entry = new JTextField();
		m_password = new JLabel(m_props.getProperty("CredentialPassword.txt"));
		password_entry = new JPasswordField();
		ok_button = new JButton(m_props.getProperty("CredentialOK.txt"));
		ok_button.addActionListener(this);
		cancel_button = new JButton(m_props.getProperty("CredentialCancel.txt"));
		cancel_button.addActionListener(this);
		button_panel = new JPanel();
		//====================================================================
		// Put the last/default server name entry in the server_entry
		//====================================================================
		if (m_server_name == null || m_server_name.equals("")) m_server_name = m_prefs.get("last.server", "");
		if (m_server_name == null || m_server_name.equals("")) m_server_name = "localhost";
		server_entry.setText(m_server_name);
		//====================================================================
		// Put the last/default user name entry in the userid_entry
		//====================================================================
		if (m_userid_parm == null || m_userid_parm.equals("")) m_userid_parm = m_prefs.get("last.user", "");
		if (m_userid_parm != null)
			userid_entry.setText(m_userid_parm);
	}

	/**
	 * Buttons are told apart by identity; Cancel records the cancel text so callers can tell it
	 * apart from a success, where m_last_error stays null.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == ok_button) {
			//============================================================
			//	Try to connect to the BulkEmail repository with the user id and password
			// specified in the input fields on the screen.
			//============================================================
			doOK();
		} else if (source == cancel_button) {
			m_last_error = m_props.getProperty("LoginCancelled.txt");
			m_dialog.setVisible(false);
			m_dialog.dispose();
		}
	}

	/**
	 * On success the dialog is hidden, the host reported by the connection info (not the typed
	 * text) and the typed user are saved, and disposal releases post. On an exception an error box
	 * is shown and the dialog stays open for another try. If the factory returns null without
	 * throwing, nothing is recorded and the dialog stays open.
	 */
	protected void doOK(){
		try {
			m_connection = BulkEmailClientConnectionFactory.getServerConnection(server_entry.getText(),
					userid_entry.getText(),
					new String(password_entry.getPassword()), false);
			if (m_connection != null){
				m_dialog.setVisible(false);
				m_prefs.put("last.server", m_connection.getConnectionInfo().getServerHost());
				m_prefs.put("last.user", userid_entry.getText());
				m_dialog.dispose();
				return;
			}
		} catch (Exception ee) {
			JOptionPane.showMessageDialog(m_dialog,
					ee.getMessage(),
					m_props.getProperty("CredentialError.txt"),
					JOptionPane.ERROR_MESSAGE);
			m_last_error = ee.getMessage();
		}
	}

	/**
	 * Column 0 holds the icon across five rows, column 1 the labels, column 2 the fields; the
	 * header spans row 0, the fields use rows 2 to 4 and the buttons row 5.
	 */
	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();
		Dimension ok_dim = ok_button.getPreferredSize();
		Dimension cancel_dim = cancel_button.getPreferredSize();
		// Both buttons get the wider preferred size; with OK at 60 pixels and Cancel at 75, OK is
		// widened to 75.
		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancel_button.setPreferredSize(ok_dim);
		} else {
			ok_button.setPreferredSize(cancel_dim);
		}
		button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		button_panel.add(ok_button);
		button_panel.add(cancel_button);
		m_panel.setLayout(new GridBagLayout());
		c.weightx = 0.3;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 5;
		c.anchor = GridBagConstraints.CENTER;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_iconLabel, c);
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);
		c.weightx = 0.3;
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_server, c);
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// A right inset equal to the icon width mirrors the icon column on the left, and it relies
		// on m_icon having been set.
		c.insets = new Insets(5, 0, 5, m_icon.getIconWidth());
		m_panel.add(server_entry, c);
		c.weightx = 0.3;
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_userid, c);
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, m_icon.getIconWidth());
		m_panel.add(userid_entry, c);
		c.weightx = 0.3;
		c.gridx = 1;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_password, c);
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, m_icon.getIconWidth());
		m_panel.add(password_entry, c);
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 5;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, m_icon.getIconWidth());
		m_panel.add(button_panel, c);
		m_panel.validate();
	}

	/** Key event handler (one class for all key events) */
	protected class cKeyHandler extends KeyAdapter {
	/** Escape cancels the login and closes the dialog */
		@Override
		public void keyPressed(KeyEvent e) {

			// Escape behaves like the Cancel button, recording the cancel text and closing the
			// dialog.
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				m_last_error = m_props.getProperty("LoginCancelled.txt");
				m_dialog.setVisible(false);
				m_dialog.dispose();
				break;
			default:
				break;
			}
		}
	}
	/** Add key listener to all components within container */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		// Every Swing component is a Container, so the recursion reaches every component in the
		// tree, whatever holds focus.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			// Activate this component
			aComps[iComp].addKeyListener(keyHandler);
			// Recurse into containers
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * Read after the constructor returns; null after cancel, Escape or any failed attempt.
	 */
	public BulkEmailServer getConnection() {
		return m_connection;
	}

	public String getLastError() {
		return m_last_error;
	}

	/**
	 * Returns the typed text, which may differ from the host saved in the preferences after a
	 * successful login.
	 */
	public String getServer() {
		return server_entry.getText();
	}

	public String getUserid() {
		return userid_entry.getText();
	}

	/**
	 * Copies the password characters into a new String on each call.
	 */
	public String getPassword() {
		return new String(password_entry.getPassword());
	}

	/**
	 * A utility function that works out the URL from an entry in the file path
	 * and returns that URL.
	 */
	private static URL urlFromFile(String file) throws IOException {
		URL url = null;
	    // first try the system class path
	    url = ClassLoader.getSystemResource(file);
	    if (url == null) {
	        // otherwise fall back to a file URL
	        url = new URL("file:///" + file);
	    }
	    return url;
	}

}
