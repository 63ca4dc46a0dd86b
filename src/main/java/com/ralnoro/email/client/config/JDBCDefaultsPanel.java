/*
 * Lets the user edit the default JDBC driver, URI and table name in three text fields, laid out as
 * a label/field grid under a heading. The fields start filled from the BulkEmailServerConfig
 * passed in, or empty when it is null. Values leave the panel by two routes: storeValues copies
 * them into a NewConfigInfo for the wizard, and doOK writes them back into the original config
 * object.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JDBCDefaultsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel				m_jdbcOptions_label=new JLabel();
	private JLabel				m_driver_label=new JLabel();
	private JTextField			m_driver=new JTextField();

	private JLabel				m_uri_label=new JLabel();
	private JTextField			m_uri=new JTextField();

	private JLabel				m_table_label=new JLabel();
	private JTextField			m_table=new JTextField();

	private JPanel m_panel=new JPanel();
	private BulkEmailServerConfig m_config=null;
	private Properties m_props=EmailServerClientUtils.getProperties();

	public JDBCDefaultsPanel(BulkEmailServerConfig config) {
		m_config=config;
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_panel.setPreferredSize(new Dimension(500, 300));

		m_jdbcOptions_label.setText(m_props.getProperty("JDBCDefaultOptions.txt"));

		m_driver_label.setText(m_props.getProperty("Driver.txt"));
		m_uri_label.setText(m_props.getProperty("URI.txt"));
		m_table_label.setText(m_props.getProperty("Table.txt"));

		// With a null config the text fields keep their empty initial text.
		if (m_config!=null) {
			m_driver.setText(m_config.getJDBCDriver());
			m_table.setText(m_config.getJDBCDefaultTable());
			m_uri.setText(m_config.getJDBCUri());
		}
	}

	protected void layoutWidgets() {
		// row is incremented before each use, so the heading lands on grid row 1 and the three
		// label/field pairs on rows 2 to 4.
		int row=0;
		// Fields get weightx 10 against 1 for labels, so most extra width goes to the text fields.
		int heavy=10;

		// One constraints object is reused for every component, which is why each block resets all
		// its fields before the add.
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		row+=1;
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		// The heading spans both the label column and the field column.
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_jdbcOptions_label,c);

		row+=1;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_driver_label,c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_driver,c);

		row+=1;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL ;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_uri_label,c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL ;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_uri,c);

		row+=1;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL ;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_table_label,c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL ;
		c.insets = new Insets(5,0,5,0);  //top, left, bottom, right
		m_panel.add(m_table,c);

		add(m_panel);
	}

	// no checks are made; the data is always accepted
	public boolean validateData() {
		return true;
	}

	// store into the new config object
	public void storeValues(NewConfigInfo newConfig) {
			// Copies the raw field texts as typed; nothing here trims or checks them.
			newConfig.setJDBCdriver(m_driver.getText());
			newConfig.setJDBCtable(m_table.getText());
			newConfig.setJDBCURI(m_uri.getText());
	}

	public void doOK() {
		// Writes into the config given to the constructor, so it needs that config to be non-null,
		// unlike initialize, which tolerates null.
		m_config.setJDBCDefaultTable(m_table.getText());
		m_config.setJDBCDriver(m_driver.getText());
		m_config.setJDBCUri(m_uri.getText());
	}
}
