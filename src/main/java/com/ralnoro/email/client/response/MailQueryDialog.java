/*
 * A modal dialog that mails the contents of a JTable as a CSV, HTML or XML attachment to one
 * address. Each constructor builds the form, sizes it, centres it on the parent frame and shows
 * it, so it returns only after the dialog closes. On OK, the address and chosen format are saved
 * in the parent's preferences and the table is written to a temp file. A message is then built on
 * the server's preview mail session and sent over SMTP; a failure is shown in an error dialog and
 * leaves this dialog open. The optional broadcast only changes the subject line.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.writers.CSVTableWriter;
import com.ralnoro.jdbc.util.writers.HTMLTableWriter;
import com.ralnoro.jdbc.util.writers.TableWriter;
import com.ralnoro.jdbc.util.writers.XMLTableWriter;
import com.ralnoro.visuals.common.ClientDialog;
import com.sun.mail.smtp.SMTPTransport;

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
import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class MailQueryDialog extends ClientDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();
	private JLabel previewAddressLabel = null;
	private JTextField previewAddressEntry = null;
	private JLabel sendLabel = null;
	private JComboBox sendCombo = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel buttonPanel = null;
	/**
	 * Null when the three-argument constructor is used; the subject is then the plain
	 * query-results text.
	 */
	private BulkEmailBroadcast m_broadcast = null;
	JDialog parent = null;
	JTable m_table = null;
	QueryWindow m_parent = null;
	BulkEmailServer m_server = null;

	public MailQueryDialog(QueryWindow parent, BulkEmailServer server,
			BulkEmailBroadcast broadcast, JTable table) {
		super(parent.getFrame(), true);
		m_server = server;
		m_parent = parent;
		m_table = table;
		m_broadcast = broadcast;
		initComponents();
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		addKeyListeners(this, new cKeyHandler());
		// pack must come before the centring, so that getSize returns the laid-out size.
		pack();

		// Center the dialog
		Point start = m_parent.getFrame().getLocation();
		Dimension screenSize = ((m_parent.getFrame())).getSize();
		Dimension size = getSize();
		// For example, a frame at (100, 50) of size 800x600 and a 400x200 dialog give (100 + 400 -
		// 200, 50 + 300 - 100) = (300, 250).
		setLocation(start.x + (screenSize.width / 2) - (size.width / 2),
				start.y + (screenSize.height / 2) - (size.height / 2));
		System.gc();
		// The dialog is modal, so show blocks here until dispose.
		show();
	}

	/**
	 * Same as the other constructor except that no broadcast is kept, so m_broadcast stays null.
	 */
	public MailQueryDialog(QueryWindow parent, BulkEmailServer server,
			JTable table) {
		super(parent.getFrame(), true);
		m_server = server;
		m_parent = parent;
		m_table = table;
		initComponents();
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		addKeyListeners(this, new cKeyHandler());
		pack();

		// Center the dialog
		Point start = m_parent.getFrame().getLocation();
		Dimension screenSize = ((m_parent.getFrame())).getSize();
		Dimension size = getSize();
		setLocation(start.x + (screenSize.width / 2) - (size.width / 2),
				start.y + (screenSize.height / 2) - (size.height / 2));
		System.gc();
		show();
	}

	private void initComponents() {
		GridBagConstraints gbc = new GridBagConstraints();
		setTitle(m_props.getProperty("MailQueryTitle.txt"));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
		sendLabel = new JLabel(m_props.getProperty("Format.txt"));
		sendCombo = new JComboBox();
		previewAddressLabel = new JLabel(m_props
				.getProperty("PreviewAddress.txt"));
		previewAddressEntry = new JTextField(40);
		previewAddressEntry.setText(m_parent.getPreferences().get(
				"previewAddress", System.getProperty("user.name")));
		// Selecting the text lets the first keystroke replace it.
		previewAddressEntry.selectAll();
		okButton = new JButton(EmailServerClientUtils.okString());
		cancelButton = new JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new JPanel();
		Dimension ok_dim = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();

		// The narrower button takes the wider one's preferred size, so both buttons end up the
		// same width.
		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancelButton.setPreferredSize(ok_dim);
		} else {
			okButton.setPreferredSize(cancel_dim);
		}

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		getAccessibleContext().setAccessibleDescription(
				m_props.getProperty("PreviewTitle.txt"));
		getContentPane().setLayout(new GridBagLayout());
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(previewAddressLabel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(previewAddressEntry, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(sendLabel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		getContentPane().add(sendCombo, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		// Row 2 holds nothing, so the buttons sit directly below the format row.
		gbc.gridy = 3;
		getContentPane().add(buttonPanel, gbc);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		populateCombo();
	}

	/**
	 * The order of the items fixes the indexes that actionPerformed switches on: 0 CSV, 1 HTML, 2
	 * XML.
	 */
	private void populateCombo() {
		sendCombo.setEditable(false);
		sendCombo.addItem(m_props.getProperty("CSVFormat.txt"));
		sendCombo.addItem(m_props.getProperty("HTMLFormat.txt"));
		sendCombo.addItem(m_props.getProperty("XMLFormat.txt"));
		int selpos = m_parent.getPreferences().getInt("LastFormat", 0);
		sendCombo.setSelectedIndex(selpos);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			String paddr = previewAddressEntry.getText();
			// An empty or blank address returns with nothing saved or sent, and the dialog stays
			// open.
			if (paddr == null)
				return;
			paddr = paddr.trim();
			if (paddr.length() == 0)
				return;
			// Both preferences are stored before the send, so they are kept even if sending fails.
			m_parent.getPreferences().put("previewAddress", paddr);
			int selpos = sendCombo.getSelectedIndex();
			m_parent.getPreferences().putInt("LastFormat", selpos);
			File f = null;
			TableWriter writer = null;
			String aname = "";
			try {
				// Index 1 is HTML and 2 is XML; any other index, including -1 when nothing is
				// selected, falls to CSV.
				switch (selpos) {
				case 1: // HTML
					f = File.createTempFile("query", ".html");
					// The temp file is removed when the JVM exits, not when the mail has been
					// sent.
					f.deleteOnExit();
					writer = new HTMLTableWriter(f);
					// This is the attachment's name in the mail, separate from the temp file's
					// generated name.
					aname = "query.html";
					break;
				case 2: // XML
					f = File.createTempFile("query", ".xml");
					f.deleteOnExit();
					writer = new XMLTableWriter(f);
					aname = "query.xml";
					break;
				case 0:
				default: // CSV
					f = File.createTempFile("query", ".csv");
					f.deleteOnExit();
					writer = new CSVTableWriter(f);
					aname = "query.csv";
					break;
				}
				writer.writeAllRows(m_props.getProperty("QueryResults.txt"), m_table);
				BulkEmailServerConfig c = m_server.getConfigObject();
				Session mailSession = BulkEmailUtils.getPreviewSession(c);
				InternetAddress to = new InternetAddress(paddr);
				String user = m_server.getConnectionInfo().getClientUser();
				String fa = EmailServerClientUtils.formatMessage(
						"EmailFrom.txt", user);
				InternetAddress from = null;
				// If the sender formatted from the client user name is not a valid address, the
				// same template is tried with admin@localhost. If that also fails, the outer catch
				// handles it.
				try {
					from = new InternetAddress(fa);
				} // if invalid address format, use admin
				catch (Exception ae) {
					fa = EmailServerClientUtils.formatMessage(
							"EmailFrom.txt", "admin@localhost");
					from = new InternetAddress(fa);
				}
				String subject = m_props.getProperty("QueryResults.txt");
				if (m_broadcast != null) {
					subject = EmailServerClientUtils.formatMessage(
							"MailQuerySubject.txt", m_broadcast.getName());
				}

				MimeMessage message = new MimeMessage(mailSession);
				// Sets the same display name again with UTF-8 as its charset, so non-ASCII names
				// are encoded in the header.
				from.setPersonal(from.getPersonal(), "UTF-8");
				message.setFrom(from);

				message.addRecipient(Message.RecipientType.TO, to);
				message.setSubject(subject, "UTF-8");
				// Create a related multi-part to combine the parts
				MimeMultipart mp = new MimeMultipart();
				mp.setSubType("related");
				// Create and fill first body part
				MimeBodyPart mbp1 = new MimeBodyPart(); // the text part
				// An empty text part goes first and the file attachment second.
				mbp1.setText("");

				// Create and fill second body part with the query file
				MimeBodyPart mbp2 = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(f.getAbsolutePath());
				mbp2.setDataHandler(new DataHandler(fds));
				mbp2.setFileName(aname);

				// Add the parts to the Multipart
				mp.addBodyPart(mbp1);
				mp.addBodyPart(mbp2);
				
				// Add the Multipart to the message
				message.setContent(mp);
				
				// The static send uses the message's own session. The dialog closes only after a
				// successful send.
				SMTPTransport.send(message);
				dispose();
			} catch (Exception ex) {
				// The error is shown over this dialog, which stays open so the user can change the
				// address or format and try again.
				EmailServerClientUtils.postExceptionDialog(this, ex);
				return;
			}
		} else if (e.getSource() == cancelButton)
			dispose();
	}

	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
			// Because addKeyListeners puts this handler on every component, Escape closes the
			// dialog whichever one has focus.
			case KeyEvent.VK_ESCAPE:
				dispose();
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Walks the component tree depth first and adds the handler to each component found.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				// recursive call
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
}
