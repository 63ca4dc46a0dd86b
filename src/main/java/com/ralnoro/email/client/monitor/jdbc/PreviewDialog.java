/*
 * Modal dialog that collects a preview address and a JDBC table for sending a preview of a
 * broadcast, and checks both before accepting them. A JDBCTableSelectionPanel, seeded from the
 * broadcast's provider and table and given the OK button, handles the choice of connection and
 * table. The address field is prefilled from stored preferences, which keep separate keys for SMS
 * and other broadcasts. doOK validates the address, the connection, the table's columns and, for
 * type 4 broadcasts that have a response table, the tracking links; it then sets execute and
 * closes the panel's connection. The caller reads the outcome after post returns.
 */
package com.ralnoro.email.client.monitor.jdbc;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PreviewDialog extends ClientDialog
	implements ActionListener {

	private static final long serialVersionUID = 1L;
	private boolean			execute	= false;

	private JLabel          	addrLabel	= null;
	private JTextField      	addrField	= null;
	private JFrame				m_parent;
	private JButton         	okBtn;
	private JButton         	cancelBtn;
	private JLabel        	    topLine;

	private BulkEmailServer		m_server	= null;

	Properties					m_props	= EmailServerClientUtils
												.getProperties();

	private JDBCTableSelectionPanel	m_src_panel	= null;
	private BulkEmailBroadcast	m_broadcast	= null;

	public PreviewDialog(JFrame parent, BulkEmailServer server,
		 BulkEmailBroadcast broadcast) {
		super(parent);
		okBtn = new JButton(EmailServerClientUtils.okString());
		// The OK button is created here rather than in initWindow because the selection panel
		// receives it at construction.
		m_src_panel = new JDBCTableSelectionPanel(okBtn,
			new java.awt.Dimension(520, 215), BulkEmailUtils
			.castProvider(broadcast.getProvider()), broadcast.getTable());
		m_broadcast = broadcast;
		m_parent = parent;
		m_server = server;
		setResizable(false);
		setModal(true);
		initWindow();
	}

	private void initWindow() {
		EmailServerClientUtils.setLookAndFeel(this);

		JPanel buttonPanel = new JPanel();
		JPanel topPanel = new JPanel();
		JPanel offsetPanel = new JPanel();

		addrLabel = new JLabel(m_props.getProperty("PreviewAddress.txt"));
		addrField = new JTextField(40);
		// The SMS key defaults to an empty field, while the other key defaults to a sample
		// address.
		if (m_broadcast instanceof BulkEmailSMSBroadcast)
			addrField.setText(ContentEditor.m_prefs.get(
				"ce.previewdlg.previewSMSAddress", ""));
		else
			addrField.setText(ContentEditor.m_prefs.get(
				"ce.previewdlg.previewAddress", "myUserid@mydomain"));
		String v = addrField.getText();
		// The whole prefilled text is selected so that typing replaces it outright.
		addrField.setSelectionStart(0);
		addrField.setSelectionEnd(v.length());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());
		if (m_broadcast instanceof BulkEmailSMSBroadcast)
			topLine = new JLabel(m_props
				.getProperty("PreviewMessageSMS.txt"));
		else
			topLine = new JLabel(m_props.getProperty("PreviewMessage.txt"));

		java.awt.Dimension ok_dim = okBtn.getPreferredSize();
		java.awt.Dimension cancel_dim = cancelBtn.getPreferredSize();
		if (ok_dim.getWidth() > cancel_dim.getWidth())
			cancelBtn.setPreferredSize(ok_dim);
		else
			okBtn.setPreferredSize(cancel_dim);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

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
		c.insets = new Insets(10, 40, 5, 0);
		topPanel.add(topLine, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(15, 40, 5, 20);
		topPanel.add(addrLabel, c);

		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 40, 5, 40);
		topPanel.add(addrField, c);

		offsetPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 30);
		offsetPanel.add(buttonPanel, c);

		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		Container contentPane = getContentPane();
		contentPane.add(topPanel, BorderLayout.NORTH);
		contentPane.add(m_src_panel, BorderLayout.CENTER);
		contentPane.add(offsetPanel, BorderLayout.SOUTH);

		setWindowTitle();
		setSize(600, 410);
		setLocationRelativeTo(m_parent);
		addKeyListeners(this, new cKeyHandler());

		getRootPane().setDefaultButton(okBtn);

		// OK is enabled when the panel already has a table; with an empty table this line leaves
		// the button in whatever state the selection panel set.
		if (!m_src_panel.getTable().equals(""))
			okBtn.setEnabled(true);
	}

	private void setWindowTitle() {
		try {
			// The title is formatted from the broadcast's name; any failure leaves the title
			// unset.
			setTitle(EmailServerClientUtils.formatMessage("PreviewDialog.txt",
				m_broadcast.getName()));
		} catch (Exception e) {
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okBtn) {
			doOK();
		} 
		else if (source == cancelBtn) {
			setVisible(false);
			dispose();
			// Cancel, Escape and a successful OK all close the panel's connection after dispose; a
			// failed OK keeps it open so the user can retry.
			m_src_panel.closeConnection( );
		}
	}

	protected class cKeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				setVisible(false);
				dispose();
				m_src_panel.closeConnection( );
			}
		}
	}

	/**
	 * Recursively attaches the handler to every component below container, so Escape works from
	 * any focused field.
	 */
	protected void addKeyListeners(Container container,
		cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}

	/**
	 * Each check, in order, shows a message and returns on failure, leaving the dialog open: a
	 * non-blank address, then the connection and table columns, then the address variable's
	 * presence, then the servlet links. Only after all pass does it set execute and close.
	 */
	private void doOK() {
		if (addrField.getText() == null ||
			addrField.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props
				.getProperty("InvalidPreviewAddress.txt"), m_props
				.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		//
		// Save this to preferences for later.
		//
		ContentEditor.m_prefs.put(m_broadcast instanceof BulkEmailSMSBroadcast
			? "ce.previewdlg.previewSMSAddress" : "ce.previewdlg.previewAddress",
			addrField.getText().trim());
		//
		// Test the connection and table setup.
		//
		JDBCDataProvider p = m_src_panel.getProvider();
		try {
			// The provider is tested only when the panel holds no open connection.
			if( m_src_panel.getConnection( ) == null )
				JDBCUtils.testProvider( p );
			java.util.Vector v = null;
			try {
				v = JDBCUtils.getTableColumns( m_src_panel.getConnection( ), m_src_panel.getTable(), true );
			} catch (Exception re) {
				String msg = EmailServerClientUtils.formatMessage("ConnectionError.txt", p
					.getConnectionName(), re.getMessage());
				JOptionPane.showMessageDialog(this, msg, m_props
					.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A null column list is reported with its own message, separate from an exception.
			if (v == null) {
				JOptionPane.showMessageDialog(this, m_props
					.getProperty("NoVar.txt"), m_props
					.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			boolean found = false;
			// This is a case-insensitive linear search for the broadcast's address variable among
			// the column names; for example, an address variable "email" matches a column "EMAIL".
			for (int j = 0; j < v.size(); ++j) {
				if (((String) v.get(j)).equalsIgnoreCase(m_broadcast
					.getAddrVar())) {
					found = true;
					break;
				}
			}
			if (!found) {
				String msg = EmailServerClientUtils.formatMessage("BadAddress.txt", m_broadcast.getAddrVar() ,
					m_src_panel.getTable());
				JOptionPane.showMessageDialog(this, msg, m_props
					.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch (Exception exception) {
			String msg = EmailServerClientUtils.formatMessage("ConnectionError.txt", 
				p.getConnectionName(),
				exception.getMessage());
			JOptionPane.showMessageDialog(this, msg, m_props
				.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Dynamic broadcasts with a response table need the tracking servlets.
		if (m_broadcast.getType( ) == 4) {
			BulkEmailDynamicBroadcast db =
				(BulkEmailDynamicBroadcast) m_broadcast;
			if( !db.getResponseTable( ).equals( "" ) ) {
				try {
					BulkEmailServerConfig config = m_server.getConfigObject();
					String trackerServlet = config.getTrackerHREF( );
					String crumbServlet = config.getCrumbHREF( );
					try {
						// When a link is unreachable, or testing it throws, the user is asked
						// whether to continue. No returns with the dialog still open; Yes falls
						// through to the next check and then to acceptance.
						if (!BulkEmailUtils.testURL(crumbServlet)) {
							if( !showServletUnavail( ) )
								return;
						}
						// The tracker link is tested with a link query parameter attached, not
						// bare.
						String u = trackerServlet + "?link=http://www.company.example";
						if (!BulkEmailUtils.testURL(u)) {
							if( !showServletUnavail( ) )
								return;
						}
					} catch (Exception except) {
						if( !showServletUnavail( ) )
							return;
					}
				} catch (Exception eee) {
					// Failing to fetch the server configuration shows an exception dialog and
					// aborts without asking the user.
					EmailServerClientUtils.postExceptionDialog(this, eee);
					return;
				}
			}
		}
		execute = true;
		setVisible(false);
		dispose();
		m_src_panel.closeConnection( );
	}

	/**
	 * Returns true only when the first option (Yes) is picked. No, or closing the option dialog,
	 * gives false. No is also the preselected option.
	 */
	public boolean showServletUnavail( ) {
		Object[] options = new Object[2];
		options[0] = new String(m_props.getProperty("Yes.txt"));
		options[1] = new String(m_props.getProperty("No.txt"));
		int n = JOptionPane.showOptionDialog(this, m_props
			.getProperty("ServletsUnavail.txt"), m_props
			.getProperty("Note.txt"), JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		if (n == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}

	public boolean post() {
		// show blocks because the dialog is modal; execute is true only when doOK got through
		// every check.
		show();
		return execute;
	}

	public String getTable( ) {
		return m_src_panel.getTable( );
	}
	/**
	 * Builds a new BulkEmailDataProviderImpl on every call from the panel's current JDBC provider,
	 * copying its name, driver, URI, user and password and passing null as the last argument.
	 */
	public BulkEmailDataProvider getProvider( ) {
		JDBCDataProvider p = m_src_panel.getProvider( );
		return new BulkEmailDataProviderImpl(
			p.getConnectionName(), p.getDriver(), p.getURI(),
			p.getUserID(), p.getPassword( ), null );
	}

	public String getPreviewAddress( ) {
		// Returns the raw field text, untrimmed, whereas doOK stores the trimmed text in
		// preferences.
		return addrField.getText( );
	}
}
