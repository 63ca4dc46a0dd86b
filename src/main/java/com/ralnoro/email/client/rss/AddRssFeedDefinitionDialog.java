/*
 * Modal Swing form for creating a new RSS feed definition on a bulk email server, or editing one
 * passed in. The constructor builds a two-column grid of labels and text fields, centres the
 * dialog over its parent and, in edit mode, fills the fields from the feed. The caller uses
 * post(), which shows the dialog and returns okPressed. OK runs doOK, which checks title and
 * description, validates the response table through the server's response provider, then adds or
 * updates the definition on the server.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddRssFeedDefinitionDialog extends ClientDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Localized strings looked up by key for the title, labels, buttons and error messages.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();

	private JLabel titleLabel = null;
	private JTextField titleEntry = null;
	private JLabel descLabel = null;
	private JTextField descEntry = null;
	private JLabel responseTableLabel = null;
	private JTextField responseTableEntry = null;
	private JLabel linkLabel = null;
	private JTextField linkEntry = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel buttonPanel = null;

	/**
	 * Becomes true only when doOK succeeds; Cancel clears it, and Escape or closing the window
	 * leave it as it was.
	 */
	boolean okPressed = false;
	private BulkEmailServer m_server = null;

	JDialog parent = null;
	/**
	 * Null selects create mode; otherwise this same object is changed and sent back as an update.
	 */
	private RssFeedDefinition feed = null;

	public AddRssFeedDefinitionDialog(JFrame parent, BulkEmailServer server, RssFeedDefinition feed) {
		super(parent, true);
		this.m_server = server;
		this.feed = feed;

		// initComponents must run first: okButton is null until then, and addKeyListeners only
		// reaches components that already exist.
		initComponents();
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		addKeyListeners(this, new cKeyHandler());
		pack();

		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();
		// Centres on the parent: a parent at (100,100) sized 800x600 and a 400x200 dialog give
		// (100+400-200, 100+300-100) = (300,300).
		setLocation(start.x + screenSize.width / 2 - size.width / 2, start.y + screenSize.height / 2 - size.height / 2);

		// Runs after initComponents, so an edited feed's response table replaces any generated
		// name, even in a disabled field.
		if (feed != null) {
			populateComponents();
		}
	} // constructor

	private void initComponents() {
		GridBagConstraints gbc = new GridBagConstraints();

		if (feed == null) {
			setTitle(m_props.getProperty("CreateFeedDef.txt"));
		} else {
			setTitle(m_props.getProperty("FeedDefProps.txt"));
		}

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});

		responseTableLabel = new JLabel(m_props.getProperty("ResponseTable.txt"));
		responseTableEntry = new JTextField();

		linkLabel = new JLabel(m_props.getProperty("FeedLink.txt"));
		linkEntry = new JTextField();

		titleLabel = new JLabel(m_props.getProperty("FeedTitle.txt"));
		titleEntry = new JTextField(35);

		descLabel = new JLabel(m_props.getProperty("FeedDesc.txt"));
		descEntry = new JTextField(35);

		okButton = new JButton(EmailServerClientUtils.okString());
		cancelButton = new JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new JPanel();

		Dimension ok_dim = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();
		// Both buttons get the preferred size of the wider one, so they match.
		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancelButton.setPreferredSize(ok_dim);
		} else {
			okButton.setPreferredSize(cancel_dim);
		}

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		getContentPane().setLayout(new GridBagLayout());

		// First column labels...

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		getContentPane().add(titleLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(titleEntry, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(descLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		getContentPane().add(descEntry, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 2;
		getContentPane().add(linkLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 2;
		getContentPane().add(linkEntry, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 3;
		getContentPane().add(responseTableLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 3;
		getContentPane().add(responseTableEntry, gbc);

		// Put the buttons in the last row, which spans both columns...

		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Spans both columns so the right-aligned button panel sits under the whole form.
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 4;
		getContentPane().add(buttonPanel, gbc);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// A configured base name yields a generated, fixed response table name
		String rtb = ServerProperties.getProperty(m_server, "ResponseTableBase", null);
		if (rtb != null) {
			// The name is the base plus the current milliseconds in base 36, e.g. base "rss_" at
			// 1295 ms gives "rss_zz". The field is then disabled so the user can't edit it.
			rtb += Long.toString(System.currentTimeMillis(), 36);
			responseTableEntry.setText(rtb);
			responseTableEntry.setEnabled(false);
		}
	}

	private void populateComponents() {
		try {
			titleEntry.setText(feed.getTitle());
			descEntry.setText(feed.getDesc());
			linkEntry.setText(feed.getLink());
			responseTableEntry.setText(feed.getResponseTable());
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	public boolean post() {
		show();
		return (okPressed);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// When doOK fails the dialog stays open so the user can correct the input.
			okPressed = doOK();

			if (okPressed) {
				setVisible(false);
				dispose();
			}
		} else if (e.getSource() == cancelButton) {
			okPressed = false;
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Escape disposes the dialog without changing okPressed.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				AddRssFeedDefinitionDialog.this.dispose();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Recurses into every nested Container so that keys pressed in any child component reach the
	 * handler.
	 */
	protected void addKeyListeners(final Container container, cKeyHandler keyHandler) {
		final Component[] aComps = container.getComponents();
		final int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	public boolean doOK() {
		// Only the response table is trimmed; title, description and link are stored as typed.
		String responseTable = responseTableEntry.getText().trim();
		String title = titleEntry.getText();
		String desc = descEntry.getText();
		String link = linkEntry.getText();

		// Fields are checked in order and only the first empty one is reported before returning
		// false.
		if (title == null || title.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("TitleRequired.txt"), m_props.getProperty("TitleReq.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (desc == null || desc.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("DescRequired.txt"), m_props.getProperty("DescReq.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else {

			// First validate the response table.

			try {
				// A validation failure does not abort by itself: the user is asked whether to
				// continue, and only No or closing the prompt returns false.
				BulkEmailDataProvider p = m_server.getResponseProvider();
				BulkEmailUtils.validateRssResponseTable(p, responseTable);
			} catch (Exception e) {
				Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));

				// Wrap the error text at word breaks after every 72 characters
				String emsg = e.getMessage() != null ? e.getMessage() : e.toString();
				StringBuffer b = new StringBuffer(emsg);
				// At each buffer index that is a multiple of 72, scans forward to the next space
				// and inserts a newline before it. With a space at index 75, the newline goes at
				// 75 and the check resumes past it. With no space left, the newline is appended at
				// the end.
				for (int i = 0; i < b.length(); i++) {
					if (i > 0 && i % 72 == 0) {
						while (i < b.length() && b.charAt(i) != ' ') {
							i++;
						}
						b.insert(i, '\n');
					}
				}
				emsg = b.toString();

				String msg = EmailServerClientUtils.formatMessage("TableValidationError.txt", responseTable, emsg);

				// With custom options the result is the chosen index: 0 for Yes, 1 for No
				// (NO_OPTION), and -1 when the prompt is closed. No is the default.
				int n = JOptionPane.showOptionDialog(this, msg, m_props.getProperty("TableValidationErrorTitle.txt"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

				if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION) {
					return false;
				}
			}
			try {
				RssFeedDefinition rfd = null;
				// In edit mode the caller's feed object is changed in place before the server
				// call. It keeps the new values even if the update then fails.
				if (feed == null) {
					rfd = m_server.newRssFeedDefinition();
				} else {
					rfd = feed;
				}
				rfd.setTitle(title);
				rfd.setDesc(desc);
				rfd.setLink(link);
				rfd.setResponseTable(responseTable);
				try {
					if (feed == null) {
						m_server.addRssFeedDefinition(rfd);
					} else {
						m_server.updateRssFeedDefinition(rfd);
					}
				} catch (Exception e) {
					// A server-side add or update failure is reported and keeps the dialog open,
					// like the outer catch does for failures building the definition.
					EmailServerClientUtils.postExceptionDialog(this, e);
					return false;
				}

			} catch (Exception e1) {
				EmailServerClientUtils.postExceptionDialog(this, e1);
				return false;
			}
			return true;

		}
	}
}
