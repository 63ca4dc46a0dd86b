/*
 * Builds the Swing panel that edits a bulk e-mail server configuration's delivery defaults: the
 * retry count, simulate mode with its test delay, opt-out application, UTF-8 mode, the transfer
 * encoding, and a one-column table of send servers. The constructor runs initialize, layoutWidgets
 * and then populate, so every widget exists and is laid out before the config values are loaded
 * into it. The server list lives in the vector of the table's EmailServerModel; addServer,
 * removeServer and editServer change that vector and then rebuild the model. The Add, Edit and
 * Delete buttons reach the ServersPopup as text commands. storeValues copies widget values into a
 * NewConfigInfo for the wizard, while doOK writes them straight into the config object.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.config.smtp.SettingsDialog;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.send.JavaMailServer;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * This is the delivery defaults panel of WorkSpace's bulk e-mail manager
 * configuration wizard.
 */

public class SendPanel extends JPanel implements ActionListener,
		ListSelectionListener {

	private static final long serialVersionUID = 1L;
	private JLabel m_sendHeader_label = new JLabel();
	private JLabel m_retries_label = new JLabel();
	private JSpinner m_retries = new JSpinner();
	/**
	 * Created only in populate's non-null-config branch, so it stays null when the panel is built
	 * without a config.
	 */
	private SpinnerNumberModel retrySpinnerModel;
	private JCheckBox m_mode = new JCheckBox();
	private JLabel m_mode_label = new JLabel();
	/**
	 * Created in both branches of populate, so the delay spinner always gets a model with the
	 * range 1 to 10000000.
	 */
	private SpinnerNumberModel testDelaySpinnerModel;
	private JLabel m_testdelay_label = new JLabel();
	private JSpinner m_testdelay = new JSpinner();
	/**
	 * Built with this panel as its argument; it listens for mouse events on the table and scroll
	 * pane and also receives the button commands from actionPerformed.
	 */
	private ServersPopup m_popup = null;
	private JTable m_serverTable = new JTable();
	private JScrollPane m_scrollPane;
	private JPanel m_panel = new JPanel();
	/**
	 * Must be non-null when the constructor runs, because initialize reads the opt-out flag from
	 * it before populate's null check.
	 */
	private BulkEmailServerConfig m_config = null;
	private Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * Holds the inverse of the config flag: selected means the UTF-8 mode is stored as false (see
	 * populate, storeValues and doOK).
	 */
	private JCheckBox m_utf8_mode = new JCheckBox();
	private JLabel m_ct_label = new JLabel();
	private JComboBox m_encodings = new JComboBox();
	private JButton addButton = null;
	private JButton editButton = null;
	private JButton deleteButton = null;
	private JCheckBox m_apply_optouts = new JCheckBox();

	/**
	 * Constructor for the SendPanel object
	 * 
	 * @param config
	 *            server configuration object
	 */
	public SendPanel(BulkEmailServerConfig config) {

		// Assigned before initialize because initialize already reads m_config.
		m_config = config;

		initialize();
		layoutWidgets();
		populate();
	}

	/**
	 * Initialize the send panel's various widgets.
	 */
	protected void initialize() {

		m_panel.setPreferredSize(new Dimension(500, 425));

		m_sendHeader_label.setText(m_props.getProperty("SendDefaults.txt"));
		m_retries_label.setText(m_props.getProperty("Retries.txt"));
		m_mode.setText(m_props.getProperty("Simulate.txt"));
		m_testdelay_label.setText(m_props.getProperty("Delay.txt"));
		m_apply_optouts.setText(m_props.getProperty("AutoOptOut.txt"));
		m_apply_optouts.setSelected(m_config.getOptOutApplication());

		// Toggling simulate mode enables or disables the test delay controls in actionPerformed.
		m_mode.addActionListener(this);
		// Row selection changes drive valueChanged, which enables or disables Edit and Delete.
		m_serverTable.getSelectionModel().addListSelectionListener(this);
		m_scrollPane = new JScrollPane(m_serverTable);

		m_scrollPane.setPreferredSize(new Dimension(300, 100));

		m_serverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		addButton = new JButton(m_props.getProperty("SMTP.Add.txt"));
		addButton.addActionListener(this);

		deleteButton = new JButton(m_props.getProperty("SMTP.Remove.txt"));
		deleteButton.addActionListener(this);

		editButton = new JButton(m_props.getProperty("SMTP.Edit.txt"));
		editButton.addActionListener(this);

		// The listener is added to both the scroll pane and the table, so clicks on the empty
		// viewport below the rows also reach the popup.
		m_popup = new ServersPopup(this);
		m_scrollPane.addMouseListener(m_popup);
		m_serverTable.addMouseListener(m_popup);

		m_ct_label.setText(m_props.getProperty("TransferEncoding.txt"));
		m_utf8_mode.setText(m_props.getProperty("UTF8Mode.txt"));
		// populate picks from this list by a case-insensitive match, so a stored "BASE64" selects
		// "base64"; a stored value with no match leaves the first item, "8bit", selected.
		m_encodings.addItem("8bit");
		m_encodings.addItem("7bit");
		m_encodings.addItem("base64");
		m_encodings.addItem("quoted-printable");
		m_encodings.addItem("binary");

		// Sets the starting button state: no row is selected yet, so getSelectedRow gives -1 and
		// Edit and Delete start disabled. The event argument is never read.
		valueChanged(null);
		
		// Any failure loading the icon or reaching column 0 is swallowed; refreshServerTable
		// installs the renderer again after every model change.
		try {
			ImageIcon ic = new ImageIcon(XMLUtility
			.urlFromFile("com/ralnoro/email/client/res/MailServer.gif"));
			IconTableCellRenderer r = new IconTableCellRenderer(ic);
			m_serverTable.getColumnModel().getColumn(0).setCellRenderer(r);
		} catch (Exception e) {}
	
	}

	/**
	 * Loads the config into the widgets; with no config it shows an empty server table, simulate
	 * off and a delay of 1.
	 */
	private void populate() {
		if (m_config != null) {
			try {
				// Every item is checked without a break, so the last case-insensitive match wins.
				for (int i = 0; i < m_encodings.getItemCount(); i++) {
					if (m_encodings.getItemAt(i).toString()
							.equalsIgnoreCase(m_config.getTransferEncoding()))
						m_encodings.setSelectedIndex(i);
				}
			} catch (Exception e) {
			}
			// Inverted on purpose to match how storeValues and doOK write the flag back.
			m_utf8_mode.setSelected(!m_config.getUTF8Mode());
			// SpinnerNumberModel rejects a starting value outside 1 to 1000 with
			// IllegalArgumentException, so a stored retry count of 0 would make this throw.
			retrySpinnerModel = new SpinnerNumberModel(new Integer(m_config
					.getSendRetrys()), new Integer(1), new Integer(1000),
					new Integer(1));
			m_retries.setModel(retrySpinnerModel);

			// On a grid node, simulate is forced on and hidden, and a label with the controller
			// delay text takes its place; the delay stays editable.
			if (m_config != null
					&& m_config.getServerMode() == BulkEmailConstants.SERVER_GRID_NODE) {
				m_mode.setSelected(true);
				m_mode.setVisible(false);
				m_mode_label.setVisible(true);
				m_mode_label.setText(m_props
						.getProperty("Controller.Delay.txt"));

				m_testdelay.setEnabled(true);
				m_testdelay_label.setEnabled(true);
			} else {
				m_mode_label.setVisible(false);

				// A send mode equal to neither constant leaves the checkbox unselected and the
				// delay controls in their default enabled state.
				if (m_config.getSendMode() == BulkEmailConstants.SEND_MODE_NORMAL) {
					m_mode.setSelected(false);
					m_testdelay.setEnabled(false);
					m_testdelay_label.setEnabled(false);
				} else if (m_config.getSendMode() == BulkEmailConstants.SEND_MODE_SIMULATE) {
					m_testdelay.setEnabled(true);
					m_testdelay_label.setEnabled(true);

					m_mode.setSelected(true);
				}
			}

			// Same range rule as the retry spinner: a stored delay below 1 or above 10000000
			// throws here.
			testDelaySpinnerModel = new SpinnerNumberModel(new Integer(
					m_config.getTestDelay()), new Integer(1), new Integer(
					10000000), new Integer(1));
			m_testdelay.setModel(testDelaySpinnerModel);

			Vector v = m_config.getEmailServers();
			refreshServerTable(v);
		} else {
			Vector v = new Vector();
			refreshServerTable(v);

			m_mode.setSelected(false);
			m_testdelay.setEnabled(false);
			m_testdelay_label.setEnabled(false);

			testDelaySpinnerModel = new SpinnerNumberModel(new Integer(1),
					new Integer(1), new Integer(10000000), new Integer(1));
			m_testdelay.setModel(testDelaySpinnerModel);
		}
	}

	/**
	 * Repopulates the server table based upon the given record set.
	 */
	public void refreshServerTable(Vector v) {

		// A fresh model is built on every call. Its own vector is a new object that receives the
		// elements of v, so passing the current model's vector in, as addServer does, does not get
		// emptied by the model's reset.
		EmailServerModel model = new EmailServerModel(v);

		// setModel rebuilds the table's columns, dropping earlier widths and renderers, which is
		// why both are applied again below.
		m_serverTable.setModel(model);

		TableColumn column = null;

		// The model reports one column, so only the case 0 width of 110 takes effect.
		for (int i = 0; i < m_serverTable.getColumnModel().getColumnCount(); i++) {
			column = m_serverTable.getColumnModel().getColumn(i);

			switch (i) {
			case 0:
				column.setPreferredWidth(110);
				break;
			case 1:
				column.setPreferredWidth(366);
				break;
			}
		}
		try {
			ImageIcon ic = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/email/client/res/MailServer.gif"));
			IconTableCellRenderer r = new IconTableCellRenderer(ic);
			m_serverTable.getColumnModel().getColumn(0).setCellRenderer(r);
		} catch (Exception e) {}

	
	}

	/**
	 * Lay out the widgets for the send panel.
	 */
	protected void layoutWidgets() {

		// row restarts at 0 for each sub-panel; heavy is the weight given to the columns and rows
		// that should grow.
		int row = 0;
		int heavy = 10;

		// One constraints object is reused for every add, and any field not reset carries over.
		// For example, the weightx of 100 set for the scroll pane still applies to the three
		// buttons until it is set to 1 for the button panel.
		GridBagConstraints c = new GridBagConstraints();

		JPanel serverPanel = new JPanel();
		serverPanel.setLayout(new GridBagLayout());
		row = 0;

		// The table spans grid columns 0 to 2 so the button panel can sit beside it at gridx 3.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 100;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 5, 5, 5);
		serverPanel.add(m_scrollPane, c);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		row = 0;

		// Add, Edit and Delete stack vertically in rows 0, 1 and 2 of their own panel.
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		buttonPanel.add(addButton, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		buttonPanel.add(editButton, c);
		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		buttonPanel.add(deleteButton, c);

		// fill NONE keeps the button panel at its preferred size instead of stretching it beside
		// the table.
		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 5, 5, 5);
		serverPanel.add(buttonPanel, c);

		m_panel.setLayout(new GridBagLayout());

		Border etched, modeBorder;
		etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		modeBorder = BorderFactory.createTitledBorder(etched, m_props
				.getProperty("EmailServers.txt"));
		serverPanel.setBorder(modeBorder);

		serverPanel.setPreferredSize(new Dimension(500, 100));

		row = 0;

		// Main rows from top to bottom: header 0, retries 1, simulate 2, grid-node label 3, delay
		// 4, opt-outs 5, encoding 6, servers 7.
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 5, 10, 5);
		m_panel.add(m_sendHeader_label, c);
		row++;

		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_retries_label, c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_retries, c);
		row++;

		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_mode, c);
		row++;

		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_mode_label, c);
		row++;

		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The left inset of 25 indents the delay label under the simulate checkbox that controls
		// it.
		c.insets = new Insets(0, 25, 0, 5);
		m_panel.add(m_testdelay_label, c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_testdelay, c);
		row++;

		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 10, 5);
		m_panel.add(m_apply_optouts, c);
		row++;

		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_ct_label, c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_encodings, c);
		row++;

		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// weighty of heavy (10) against 1 for every other row gives the server box most of any
		// extra height.
		c.weighty = heavy;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 5, 5, 5);
		m_panel.add(serverPanel, c);

		// The laid-out inner panel is the only child added to this panel.
		add(m_panel);
	}

	/**
	 * Event handler for certain widgets on the send panel.
	 * 
	 * @param e
	 *            action event
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		// Keeps the delay controls enabled only while simulate mode is checked, the same rule
		// populate applies.
		if (source == m_mode) {
			if (m_mode.isSelected()) {
				m_testdelay.setEnabled(true);
				m_testdelay_label.setEnabled(true);
			} else {
				m_testdelay.setEnabled(false);
				m_testdelay_label.setEnabled(false);
			}
		}
		// Each button sends a fixed command string to ServersPopup.processCommand with an id of 1,
		// and the popup carries out the work.
		if (source == addButton) {
			XMLCommandEvent evt = new XMLCommandEvent(source,
					1, "_add_");
			m_popup.processCommand(evt);
		}
		if (source == editButton) {
			XMLCommandEvent evt = new XMLCommandEvent(source,
					1, "_edit_");
			m_popup.processCommand(evt);
		}
		if (source == deleteButton) {
			XMLCommandEvent evt = new XMLCommandEvent(source,
					1, "_delete_");
			m_popup.processCommand(evt);
		}
	}

	/**
	 * Table model for the email server information.
	 */
	class EmailServerModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * num_rows is kept equal to the vector's size by resetTableModel and populateTableModel.
		 */
		Vector emailServerRecs = new Vector();
		int num_rows = 0;

		/**
		 * Constructor for the EmailServerModel object
		 * 
		 * @param recs
		 *            record set
		 */
		public EmailServerModel(Vector recs) {
			refresh(recs);
		}

		/**
		 * Refresh the table with a new record set.
		 * 
		 * @param recs
		 *            record set
		 */
		public void refresh(Vector recs) {
			// Clearing first makes a refresh replace the rows instead of appending to them.
			resetTableModel();
			populateTableModel(recs);
		}

		/**
		 * Reset the table to empty.
		 */
		public void resetTableModel() {
			emailServerRecs.clear();
			num_rows = 0;
		}

		/**
		 * Gets the list of all email servers
		 * 
		 * @return list of email servers
		 */
		public Vector getEmailServers() {
			return emailServerRecs;
		}

		/**
		 * Load the table model with the given record set.
		 * 
		 * @param recs
		 *            record set
		 */
		public void populateTableModel(Vector recs) {
			// Each element is cast to SendServer. A bad element throws, and the exception is
			// printed, keeping the rows added so far; if the third element is not a SendServer,
			// two rows remain and num_rows is 2.
			try {
				if (recs != null && recs.size() > 0) {
					for (int j = 0; j < recs.size(); j++) {
						SendServer l = (SendServer) recs.get(j);
						// Inserting at num_rows appends, so rows keep the input order.
						emailServerRecs.add(num_rows, l);
						num_rows++;
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}

		/**
		 * Get the number of columns
		 * 
		 * @return number of columns
		 */
		public int getColumnCount() {
			// A single column holds the host name; the icon renderer set by the panel goes on it.
			return 1;
		}

		/**
		 * Gets the number of rows
		 * 
		 * @return number of rows
		 */
		public int getRowCount() {
			return num_rows;
		}

		/**
		 * Gets the name of the specified column.
		 * 
		 * @param col
		 *            column index
		 * @return column name
		 */
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return m_props.getProperty("Config.SendHost.txt");
			default:
				return "";
			}
		}

		/**
		 * Get the value at the specified cell.
		 * 
		 * @param row
		 *            row index
		 * @param col
		 *            column index
		 * @return value at cell
		 */
		public Object getValueAt(int row, int col) {
			// Rows past the end, or any column but 0, give an empty string; column 0 shows the
			// server's mail.smtp.host property, which may be null if it is unset.
			if (emailServerRecs != null && row < emailServerRecs.size()) {
				SendServer l = (SendServer) emailServerRecs.get(row);

				Properties p = l.getServerProperties();

				switch (col) {
				case 0:
					return p.getProperty("mail.smtp.host");
				}
			}

			return "";
		}

		/**
		 * Set the value at the specified cell; the table is read-only, so
		 * this does nothing.
		 * 
		 * @param value
		 *            object value
		 * @param row
		 *            row index
		 * @param col
		 *            column index
		 */
		public void setValueAt(Object value, int row, int col) {
		}

		/**
		 * Is the specified cell editable.
		 * 
		 * @param row
		 *            row index
		 * @param col
		 *            column index
		 * @return true cell is editable, otherwise false if cell is read-only
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}

	/**
	 * Validate the data that has been entered at the wizard panel.
	 * 
	 * @return true if data is valid, otherwise false
	 */
	public boolean validateData() {
		// No checks are made, so the wizard step always passes.
		return true;
	}

	/**
	 * Store the data that has been entered at the wizard panel in a new
	 * configuration object.
	 * 
	 * @param newConfig
	 *            new configuration object
	 */
	public void storeValues(NewConfigInfo newConfig) {
		// The spinner value is turned to text and parsed back into an int.
		newConfig.setSendRetries(new Integer(m_retries.getValue().toString())
				.intValue());
		if (m_mode.isSelected())
			newConfig.setSendMode(BulkEmailConstants.SEND_MODE_SIMULATE);
		else
			newConfig.setSendMode(BulkEmailConstants.SEND_MODE_NORMAL);
		newConfig.setSendTestDelay(new Integer(m_testdelay.getValue()
				.toString()).intValue());

		if (m_serverTable != null) {
			// getEmailServers returns the model's own vector, so the wizard holds the same list
			// the table shows.
			newConfig.setEmailServer(((EmailServerModel) m_serverTable
					.getModel()).getEmailServers());
		}
		// These three settings go to the panel's config object, not to newConfig.
		m_config.setUTF8Mode(!m_utf8_mode.isSelected());
		m_config.setTransferEncoding(m_encodings.getSelectedItem().toString());
		m_config.setOptOutApplication(m_apply_optouts.isSelected());
	}

	/**
	 * OK handler.
	 */
	public void doOK() {
		// Writes every setting straight into the config object passed to the constructor.
		if (m_mode.isSelected())
			m_config.setSendMode(BulkEmailConstants.SEND_MODE_SIMULATE);
		else
			m_config.setSendMode(BulkEmailConstants.SEND_MODE_NORMAL);
		m_config.setSendRetrys(new Integer(m_retries.getValue().toString())
				.intValue());
		m_config.setTestDelay(new Integer(m_testdelay.getValue().toString())
				.intValue());
		m_config.setEmailServers(((EmailServerModel) m_serverTable.getModel())
				.getEmailServers());
		m_config.setUTF8Mode(!m_utf8_mode.isSelected());
		m_config.setTransferEncoding(m_encodings.getSelectedItem().toString());
		m_config.setOptOutApplication(m_apply_optouts.isSelected());
	}

	/**
	 * Appends to the current model's vector and rebuilds the table so the new row appears at the
	 * end.
	 */
	public void addServer(SendServer s) {
		Vector v = ((EmailServerModel) m_serverTable.getModel())
				.getEmailServers();
		v.add(s);
		refreshServerTable(v);
	}

	/**
	 * pos must be a valid row index or Vector.remove throws; this method does not check, and only
	 * the disabled Delete button stops removal of the last server.
	 */
	public void removeServer(int pos) {
		Vector v = ((EmailServerModel) m_serverTable.getModel())
				.getEmailServers();
		v.remove(pos);
		refreshServerTable(v);
	}

	/**
	 * Opens the settings dialog on a copy of the server at pos and copies the results back only
	 * when the dialog returns true, then checks the whole list for provider warnings.
	 */
	public void editServer(int pos) {

		Vector v = ((EmailServerModel) m_serverTable.getModel())
				.getEmailServers();

		SendServer l = (SendServer) v.get(pos);

		// Cloning the properties lets a cancelled dialog leave the stored server untouched.
		Properties pcopy = (Properties) l.getServerProperties().clone();

		JavaMailServer copy = new JavaMailServer(pcopy, l.getUserid(), l
				.getPassword());

		Dialog d = EmailServerClientUtils.getParentDialog(this);

		SettingsDialog cdlg = new SettingsDialog(d, copy);

		boolean ok = cdlg.post();

		if (ok) {
			// The edits go into the existing object, so the vector keeps the same element at the
			// same position.
			l.setServerProperties(copy.getServerProperties());
			l.setUserid(copy.getUserid());
			l.setPassword(copy.getPassword());

			refreshServerTable(v);

			// Fetched again because the rebuilt model holds a new vector.
			v = ((EmailServerModel) m_serverTable.getModel()).getEmailServers();

			// Each warning shows at most once per edit: the first when any server's sem.provider
			// contains "sas", the second when two neighbouring servers' providers differ, ignoring
			// case. For providers "a", "a", "b", the second warning fires at index 2.
			String lastProvider = null;
			boolean once1 = false;
			boolean once2 = false;
			for (int i = 0; i < v.size(); i++) {
				l = (SendServer) v.get(i);

				if (l.getServerProperties().getProperty("sem.provider", "")
						.indexOf("sas") != -1) {
					if (!once1)
						JOptionPane.showMessageDialog(this, m_props
								.getProperty("SMTPSpooler.txt"),
								EmailServerClientUtils.warningString(),
								JOptionPane.WARNING_MESSAGE);
					once1 = true;
				}

				if (lastProvider != null
						&& !lastProvider.equalsIgnoreCase(l
								.getServerProperties().getProperty(
										"sem.provider", ""))) {
					if (!once2)
						JOptionPane.showMessageDialog(this, m_props
								.getProperty("SMTPHomoRequired.txt"),
								EmailServerClientUtils.warningString(),
								JOptionPane.WARNING_MESSAGE);
					once2 = true;
				}

				lastProvider = l.getServerProperties().getProperty(
						"sem.provider", "");
			}
		}
	}

	public JTable getTable() {
		return m_serverTable;
	}

	/**
	 * Edit needs a selected row; Delete also needs more than one row, so with a single server
	 * selected Edit is enabled and Delete is not.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int pos = m_serverTable.getSelectedRow();

		if (pos == -1) {
			deleteButton.setEnabled(false);
			editButton.setEnabled(false);
		} else {
			deleteButton.setEnabled(m_serverTable.getModel().getRowCount() > 1);
			editButton.setEnabled(true);
		}

	}
}
