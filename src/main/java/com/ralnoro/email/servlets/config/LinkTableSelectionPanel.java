/*
 * Lets the user pick the JDBC connection and table that hold links, plus an optional error page,
 * as one tab of the servlet configuration wizard. The widgets are built from the wizard's saved
 * Preferences. The table selector is added to the layout only if it was created, and every later
 * use of it checks for null. validateData requires a chosen table, checks it through
 * BulkEmailUtils.validateTable and a query on the selector's connection, then saves the choices to
 * Preferences and ConfigurationInfo. onNext tells listeners with the key "LinkTableSelection".
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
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
 * Used to capture the Link table definition. Mail from
 * Web Email Servlet Configuration
 */
public class LinkTableSelectionPanel extends WAPropertyTab implements
		ActionListener {
	private static final long serialVersionUID = 1L;
	// all the widgets
	private WAPanel m_panel;
	private JDBCTableSelectionPanel m_table_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	// props for internationalization
	private Properties m_props;
	private ConfigurationInfo m_info;
	private ServletConfigurationWizard m_wizard;
	/**
	 * Controls whether the error page label and field can be used, though validateData reads the
	 * page text whatever its state.
	 */
	private JCheckBox m_errorPageDirections;
	private JLabel m_errorPageLabel;
	private JTextField m_errorPage;

	public LinkTableSelectionPanel(ServletConfigurationWizard wizard,
			ConfigurationInfo info) {
		m_wizard = wizard;
		m_info = info;
		m_props = ServletUtils.getProperties();

		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_panel = new WAPanel();
		try {
			Preferences prefs = ServletConfigurationWizard
					.getWizardPreferences().m_prefs;
			// the last place this instance was stored in the reg is used
			String m = prefs.get("LinkJDBCManager", "My connections");
			String p = prefs.get("LinkJDBCProvider", "Default Connection");
			String t = prefs.get("LinkTable", "");
			m_table_panel = new JDBCTableSelectionPanel(null, new Dimension(
					450, 205), m, // connection manager name
					p, // connection provider name
					t // table
					);
		} catch (Exception e) {
			// If building the selector fails, only the trace is printed and m_table_panel stays
			// null; the null checks in layoutWidgets, validateData and close rely on this.
			e.printStackTrace();
		}

		m_header = new JLabel(m_props.getProperty("LinkTableHeader.txt"));
		m_separator = new JSeparator();
		m_errorPageDirections = new JCheckBox(m_props
				.getProperty("ErrorPageDirections.txt"));
		m_errorPageDirections.addActionListener(this);
		m_errorPageLabel = new JLabel(m_props.getProperty("ErrorPage.txt"));
		m_errorPage = new JTextField();

		// Called with null once the widgets exist, because actionPerformed reads them; the box is
		// never preselected here, so the error page starts disabled.
		this.actionPerformed(null);
	}

	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		int row = 0;
		// modify main widget panel to display correctly
		JPanel errorPanel = new JPanel();
		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		Border modeBorder = BorderFactory.createTitledBorder(etched, m_props
				.getProperty("ErrorPageOptions.txt"));
		errorPanel.setBorder(modeBorder);
		errorPanel.setLayout(new GridBagLayout());

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 7, 5, 0);
		errorPanel.add(m_errorPageDirections, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 7, 5, 7);
		errorPanel.add(m_errorPageLabel, c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// A weight of 100 against the label's 1 gives the field far more of the row's spare width.
		c.weightx = 100.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 7, 8, 7);
		errorPanel.add(m_errorPage, c);

		// Row counting starts again for the outer panel's grid, and weightx is set back from 100
		// to 1 just below.
		row = 0;

		c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 0, 0, 0);
		if (m_table_panel != null)
			m_panel.add(m_table_panel, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(errorPanel, c);

		add(m_panel);
	}

	/**
	 * A communication mechanism to tell the other panels listening that the
	 * connection table may of changed.
	 */
	public void onNext() {
		if (m_wizard != null)
			m_wizard.fireConfigChangedListener("LinkTableSelection");
	}

	/**
	 * Tests to see if the link table exists. If it does not, prompt the user.
	 */
	public boolean validateData() {
		try {
			Preferences prefs = ServletConfigurationWizard
					.getWizardPreferences().m_prefs;
			// A null selector counts as a missing choice and shows the same message.
			if (m_table_panel == null
					|| m_table_panel.getSelectedConnectionManager() == null
					|| m_table_panel.getProvider() == null
					|| m_table_panel.getTable() == null
					|| m_table_panel.getTable().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, m_props
						.getProperty("LinkTableMustExist.txt"));
				return false;
			}
			JDBCDataProvider p = m_table_panel.getProvider();
			BulkEmailDataProviderImpl bdpi = new BulkEmailDataProviderImpl(
					p.getConnectionName(), p.getDriver(), p.getURI(), p
							.getUserID(), p.getPassword());

			String table = m_table_panel.getTable();
			// Table checking is left to BulkEmailUtils.validateTable, using a provider built from
			// the selector's JDBC fields.
			BulkEmailUtils.validateTable(bdpi, table);
			String page = m_errorPage.getText();

			// This query has no WHERE clause and its result is never read; it runs on the
			// selector's connection, and any failure goes to the catch.
			String sql = "select * from " + table;
			Statement stmt = m_table_panel.getConnection().createStatement();
			try {
				stmt.execute(sql);
			} finally {
				stmt.close();
			}
			prefs.put("LinkJDBCManager", m_table_panel
					.getSelectedConnectionManager().getName());
			prefs.put("LinkJDBCProvider", m_table_panel.getProvider()
					.getConnectionName());
			prefs.put("LinkTable", m_table_panel.getTable());
			// The error page text is saved and passed to ConfigurationInfo whether or not the
			// checkbox is selected.
			prefs.put("ErrorPage", page);

			// stick these values into the configuration info object.
			m_info.setLinkProvider(p);
			m_info.setLinkTable(table);
			m_info.setErrorPage(page);
		} catch (Exception e) {
			// Any exception, from the table checks through the saves, is shown in a dialog and
			// makes validation return false.
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
		return true;
	}

	/**
	 * Closed out the connection to the database when not need any longer.
	 */
	public void close() {
		if (m_table_panel != null)
			m_table_panel.closeConnection();
	}

	/**
	 * Enables the error page label and field, and makes the field editable, only while the
	 * checkbox is selected; evt is never read.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (this.m_errorPageDirections.isSelected()) {
			m_errorPage.setEnabled(true);
			m_errorPageLabel.setEnabled(true);
			m_errorPage.setEditable(true);
		} else {
			m_errorPage.setEnabled(false);
			m_errorPageLabel.setEnabled(false);
			m_errorPage.setEditable(false);
		}
	}
}
