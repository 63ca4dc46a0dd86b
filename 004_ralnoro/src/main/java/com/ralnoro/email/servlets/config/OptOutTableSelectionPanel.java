/*
 * Lets the user pick a JDBC connection and table for opt-out records, plus an optional redirect
 * URL, as one tab of the servlet configuration wizard. The constructor builds the widgets from
 * values saved in the wizard's Preferences, lays them out, then calls actionPerformed so the URL
 * widgets match the restored checkbox. When the wizard validates the tab, validateData tests the
 * URL if redirect is on, checks that a table is chosen, and creates the table through
 * validateTable if a probe fails. It then probes the table again and writes the choices back to
 * Preferences and to the shared ConfigurationInfo. onNext announces the change to listeners under
 * the key "OptOutTableSelection".
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Used to capture the Opt-out table definition. Mail from Web Email Servlet
 * Configuration
 */
public class OptOutTableSelectionPanel extends WAPropertyTab implements
		ActionListener {
	private static final long serialVersionUID = 1L;
	// all the widgets
	private WAPanel m_panel;

	/**
	 * Holds the manager, provider and table choices; its connection is used for the probe in
	 * validateData and released in close.
	 */
	private JDBCTableSelectionPanel m_table_panel;
	private JLabel m_header;
	private JSeparator m_separator;

	/**
	 * When checked, validateData tests and stores the redirect link, and actionPerformed enables
	 * the URL label and field.
	 */
	private JCheckBox m_define_redir = null;
	private JLabel m_url = null;
	private JTextField m_redir_link = null;

	// props for internationalization
	private Properties m_props;
	private ConfigurationInfo m_info;
	private ServletConfigurationWizard m_wizard;

	public OptOutTableSelectionPanel(ServletConfigurationWizard wizard,
			ConfigurationInfo info) {
		m_wizard = wizard;
		m_info = info;
		m_props = ServletUtils.getProperties();

		initialize();
		layoutWidgets();
		// Passing null works because actionPerformed never reads the event; this makes the URL
		// widgets match the checkbox state restored from Preferences.
		this.actionPerformed(null);
	}

	protected void initialize() {
		m_panel = new WAPanel();
		try {
			Preferences prefs = ServletConfigurationWizard
					.getWizardPreferences().m_prefs;

			// the last place this instance was stored in the reg is used
			String m = prefs.get("OptOutJDBCManager", "My connections");
			String p = prefs.get("OptOutJDBCProvider", "Default Connection");
			String t = prefs.get("OptOutTable", "");
			m_table_panel = new JDBCTableSelectionPanel(null, new Dimension(
					450, 205), m, // connection manager name
					p, // connection provider name
					t // table
					);

			m_header = new JLabel(m_props.getProperty("OptOutTableHeader.txt"));
			m_separator = new JSeparator();
			m_define_redir = new JCheckBox(m_props
					.getProperty("OptOutRedirect.txt"));
			m_define_redir.addActionListener(this);
			m_url = new JLabel(m_props.getProperty("URL.txt"));
			m_redir_link = new JTextField();

			// validateData stores this flag with Boolean.toString, and Preferences.getBoolean
			// parses that "true" or "false" text back.
			if (prefs.getBoolean("OptOutRedirect", false))
				m_define_redir.setSelected(true);
			else
				m_define_redir.setSelected(false);
			m_redir_link.setText(prefs.get("OptOutRedirectLink", ""));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		int row = 0;
		// modify main widget panel to display correctly
		JPanel errorPanel = new JPanel();
		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		Border modeBorder = BorderFactory.createTitledBorder(etched, m_props
				.getProperty("OptOutNotifyOptions.txt"));
		errorPanel.setBorder(modeBorder);
		errorPanel.setLayout(new GridBagLayout());

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 7, 0, 0);
		row++;
		errorPanel.add(m_define_redir, c);

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 7, 0, 0);
		errorPanel.add(m_url, c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// The label's weightx was never set and stays 0, so this weight of 20 gives the text field
		// all the spare width in that row.
		c.weightx = 20.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 7, 8, 20);
		errorPanel.add(m_redir_link, c);

		// The outer panel has its own grid, so row counting starts again here; the outer rows
		// below use fixed values 0 to 3.
		row = 0;

		// weightx would otherwise carry over the field's 20, so it is set back to 1 for the outer
		// panel's cells.
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 0, 0, 0);
		m_panel.add(m_table_panel, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 0, 0);
		m_panel.add(errorPanel, c);

		add(m_panel);
	}

	/**
	 * A communication mechanism to tell the other panels listening that the
	 * connection table may of changed.
	 */
	public void onNext() {
		// With no wizard, no listeners are told.
		if (m_wizard != null)
			m_wizard.fireConfigChangedListener("OptOutTableSelection");
	}

	/**
	 * Tests to see if the opt-out table exists. If it does not, it is created.
	 */
	public boolean validateData() {
		try {
			// Runs before any database work; if testURL throws, the catch below shows the error
			// and returns false.
			if (m_define_redir.isSelected())

				BulkEmailUtils.testURL(m_redir_link.getText().trim());

			Preferences prefs = ServletConfigurationWizard
					.getWizardPreferences().m_prefs;
			// A missing manager or provider, or a blank table name, stops here with a message
			// rather than an exception; trimming makes a name of only spaces count as blank.
			if (m_table_panel.getSelectedConnectionManager() == null
					|| m_table_panel.getProvider() == null
					|| m_table_panel.getTable() == null
					|| m_table_panel.getTable().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, m_props
						.getProperty("OptOutTableMustExist.txt"));
				return false;
			}
			JDBCDataProvider p = m_table_panel.getProvider();
			// Copies the chosen provider's name, driver, URI, user and password into a
			// BulkEmailDataProvider, so that validateTable can open its own connection.
			BulkEmailDataProviderImpl bdpi = new BulkEmailDataProviderImpl(
					p.getConnectionName(), p.getDriver(), p.getURI(), p
							.getUserID(), p.getPassword());

			BulkEmailDataProvider dp = bdpi;

			String table = m_table_panel.getTable();
			validateTable(dp, table);
			// The condition 1=2 never holds, so the query checks that the table can be read
			// without fetching any rows; it runs on the selection panel's connection, after
			// validateTable has run on a separate one.
			String sql = "select * from " + table + " where (1=2)";
			Statement st = m_table_panel.getConnection().createStatement();
			try {
				st.execute(sql);
			} finally {
				st.close();
			}
			// Preferences are written only after every check has passed, so a failed validation
			// keeps the earlier saved choices.
			prefs.put("OptOutJDBCManager", m_table_panel
					.getSelectedConnectionManager().getName());
			prefs.put("OptOutJDBCProvider", m_table_panel.getProvider()
					.getConnectionName());
			prefs.put("OptOutTable", m_table_panel.getTable());
			prefs.put("OptOutRedirect", Boolean.toString(m_define_redir
					.isSelected()));
			// The raw link text is saved even when redirect is off, so it reappears next time;
			// ConfigurationInfo gets an empty link instead in that case.
			prefs.put("OptOutRedirectLink", m_redir_link.getText());
			// stick these values into the configuration info object.
			m_info.setOptOutProvider(p);
			m_info.setOptOutTable(table);
			m_info.setOptOutRedirect(m_define_redir.isSelected());
			if (m_define_redir.isSelected())
				m_info.setOptOutRedirectLink(m_redir_link.getText());
			else
				m_info.setOptOutRedirectLink("");
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
		return true;
	}

	/**
	 * Closed out the connection to the database when not need any longer.
	 */
	public void close() {
		m_table_panel.closeConnection();
	}

	// Checks that the opt-out table can be queried and creates it if not.
	protected void validateTable(BulkEmailDataProvider p, String table)
			throws Exception {
		// Opens a fresh connection from p, separate from the selection panel's, and closes it in
		// the finally block.
		Connection c = BulkEmailUtils.getDataConnection(p);
		Statement s = c.createStatement();
		try {
			// Any exception from this probe, not only a missing table, is taken to mean the table
			// is absent and leads to CREATE TABLE.
			ResultSet rs = s.executeQuery("select * from " + table
					+ " where(1=2)");
			rs.close();
		} catch (Exception e) {
			StringBuffer createString = new StringBuffer();
			// The new table has three varchar columns: BESSTIME and BESSEVENT of length 32, and
			// ADDRESS of length 256.
			createString
					.append("CREATE TABLE "
							+ table
							+ " (BESSTIME varchar(32),BESSEVENT varchar(32),ADDRESS varchar(256)) ");
			// Only when the connection's class name contains HPT4Connection is " no partition "
			// appended to the statement.
			if (c.getClass().toString().indexOf("HPT4Connection") != -1) {
				createString.append(" no partition ");
			}
			// If the create fails too, its exception leaves the method after finally closes the
			// statement and the connection.
			s.execute(createString.toString());
		} finally {

			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Enables the URL label and field, and makes the field editable, only while the redirect
	 * checkbox is selected; evt is ignored.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (this.m_define_redir.isSelected()) {
			m_url.setEnabled(true);
			m_redir_link.setEnabled(true);
			m_redir_link.setEditable(true);
		} else {
			m_url.setEnabled(false);
			m_redir_link.setEnabled(false);
			m_redir_link.setEditable(false);
		}
	}
}
