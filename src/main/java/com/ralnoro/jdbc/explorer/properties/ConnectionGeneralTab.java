/*
 * Builds a tab that shows one named connection's editable settings (name, driver, URI, user and
 * password) beside read-only driver and database facts taken from the live JDBC connection's
 * metadata. The constructor stores the named connection, the live JDBC connection and the manager.
 * It then calls populate, which creates, fills and lays out every widget in one pass. Later, doOK
 * reads the widgets back, rejects a name that another managed connection already uses, writes
 * changed values into the named connection and reports whether anything changed. Labels come from
 * the static bundle in ConnectionProperties, so that bundle must be loaded before this panel is
 * built.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class ConnectionGeneralTab extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Set to this in populate; every layout call goes through it.
	 */
	private JPanel m_panel = null;

	private JDBCNamedConnection m_connection = null;
	private JDBCNamedConnectionManager m_connection_mgr = null;

	/**
	 * May be null when the connection is not open; it decides both the header icon and whether
	 * metadata is read.
	 */
	protected Connection m_jdbc_connection = null;
	/**
	 * Stays null when there is no live connection or getMetaData fails, and then the metadata
	 * block in populate falls into its catch.
	 */
	private DatabaseMetaData m_metadata = null;

	/**
	 * Copied from the static field when this panel is created, so it holds null unless
	 * ConnectionProperties has already assigned its bundle.
	 */
	private ResourceBundle m_props = ConnectionProperties.m_props;

	private JLabel m_top_label = null;
	private JSeparator m_sep1 = new JSeparator();

	private JLabel m_name_label = null;
	private JTextField m_name_field = null;
	private JLabel m_driver_label = null;
	private JComboBox m_driver_field = null;
	private JLabel m_uri_label = null;
	private JTextField m_uri_field = null;
	private JLabel m_user_label = null;
	private JTextField m_user_field = null;
	private JLabel m_password_label = null;
	private JPasswordField m_password_field = null;

	private JSeparator m_sep2 = new JSeparator();

	private JLabel m_dname_label = null;
	private JTextField m_dname_field = null;
	private JLabel m_dversion_label = null;
	private JTextField m_dversion_field = null;
	private JLabel m_pname_label = null;
	private JTextField m_pname_field = null;
	private JLabel m_pversion_label = null;
	private JTextField m_pversion_field = null;

	public ConnectionGeneralTab(JDBCNamedConnection connection, Connection jdbc_connection,
			JDBCNamedConnectionManager mgr) {
		this.m_connection = connection;
		this.m_jdbc_connection = jdbc_connection;
		this.m_connection_mgr = mgr;
		// populate runs inside the constructor, so every field and widget exists before doOK can
		// be called.
		populate();
	}

	private void populate() {
		ImageIcon icon = null;
		// The icon depends on the connection state; any failure while loading it leaves icon null,
		// and the header then shows only text.
		try {
			if (m_jdbc_connection != null) {
				icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/ServerConnectedBig.gif"));
			} else {
				icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/ServerDiconnectedBig.gif"));
			}
		} catch (Exception e) {
		}
		try {
			if (m_jdbc_connection != null) {
				m_metadata = m_jdbc_connection.getMetaData();
			}
		} catch (Exception e) {
		}

		m_panel = this;

		// The header shows the connection's current name; it does not follow later edits in the
		// name field.
		m_top_label = new JLabel(m_connection.getName());
		if (icon != null) {
			m_top_label.setIcon(icon);
			m_top_label.setIconTextGap(25);
		}

		// Create Labels
		m_name_label = new JLabel(m_props.getString("NameColon.txt"));
		m_driver_label = new JLabel(m_props.getString("DriverColon.txt"));
		m_uri_label = new JLabel(m_props.getString("UriColon.txt"));
		m_user_label = new JLabel(m_props.getString("UserColon.txt"));
		m_password_label = new JLabel(m_props.getString("PasswordColon.txt"));
		m_dname_label = new JLabel(m_props.getString("DriverNameColon.txt"));
		m_dversion_label = new JLabel(m_props.getString("DriverVersionColon.txt"));
		m_pname_label = new JLabel(m_props.getString("DatabaseColon.txt"));
		m_pversion_label = new JLabel(m_props.getString("DatabaseVersionColon.txt"));

		// Create Fields
		m_name_field = new JTextField(30);
		// The driver choices come from JDBCUtils, and the stored driver is selected further down
		// by matching names.
		m_driver_field = new JComboBox(JDBCUtils.getSupportedInstalledDrivers());
		m_uri_field = new JTextField(30);
		m_user_field = new JTextField(30);
		m_password_field = new JPasswordField(30);
		m_dname_field = new JTextField(30);
		m_dname_field.setEditable(false); // Don't allow changes to this
											// value...
		m_dversion_field = new JTextField(30);
		m_dversion_field.setEditable(false); // Don't allow changes to this
												// value...
		m_pname_field = new JTextField(30);
		m_pname_field.setEditable(false); // Don't allow changes to this value...
		m_pversion_field = new JTextField(30);
		m_pversion_field.setEditable(false); // Don't allow changes to this
												// value...

		// Populate the values...
		m_name_field.setText(m_connection.getName());
		m_uri_field.setText(m_connection.getURI());
		m_user_field.setText(m_connection.getUserid());
		m_password_field.setText(m_connection.getPassword());

		// Any exception here, including the one raised when m_metadata is still null, overwrites
		// all four read-only fields with the not-available text, even those an earlier call had
		// already filled.
		try {
			m_dname_field.setText(m_metadata.getDriverName());
			m_dversion_field.setText(m_metadata.getDriverVersion());
			m_pname_field.setText(m_metadata.getDatabaseProductName());
			m_pversion_field.setText(m_metadata.getDatabaseProductVersion());
		} catch (Exception e) {
			m_dname_field.setText(m_props.getString("NotAvailable.txt"));
			m_dversion_field.setText(m_props.getString("NotAvailable.txt"));
			m_pname_field.setText(m_props.getString("NotAvailable.txt"));
			m_pversion_field.setText(m_props.getString("NotAvailable.txt"));
		}

		// The stored driver is compared case-insensitively with each entry's toString. The loop
		// does not stop at the first match, so the last matching entry ends up selected. With no
		// match, the combo keeps its default selection.
		String driver = m_connection.getDriver();
		for (int i = 0; i < m_driver_field.getItemCount(); i++) {
			if (driver.equalsIgnoreCase(m_driver_field.getItemAt(i).toString())) {
				m_driver_field.setSelectedIndex(i);
			}
		}

		// borderSize is the outer margin in pixels, used left of column 0 and right of the last
		// column. heavy is the horizontal weight given to fields and separators.
		int borderSize = 25;
		int heavy = 2;

		// Layout Components
		try {
			// Create the constraints for the layout
			GridBagConstraints c = new GridBagConstraints();

			// GridBagLayout
			m_panel.setLayout(new GridBagLayout());

			// Default Starting Row
			int row = 0;

			// Label #TOP#
			c.weightx = 0.1;
			// The header spans all three columns with no fill, so it keeps its natural size at the
			// left. It has a 10-pixel top inset for the top margin.
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(10, borderSize, 5, 0);
			m_panel.add(m_top_label, c);
			// Each block must advance row after adding, so the next block lands on a new grid row
			// instead of overlapping this one.
			row++;

			// Separator #TOP#
			c.weightx = heavy;
			// Separators span all three columns and fill horizontally, inset by borderSize on both
			// sides, so they line up with the labels' left edge and the fields' right edge.
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(m_sep1, c);
			row++;

			// Name
			c.weightx = 0.1;
			// Every label/field row follows this pattern: the label in column 0 with weight 0.1
			// and no fill, then the field across columns 1–2 with weight heavy and horizontal
			// fill. The fields therefore take most of any extra width.
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			// weighty is 1.0 on every cell, so extra vertical space is spread across all rows
			// rather than pooling at the bottom.
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_name_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_name_field, c);
			row++;

			// Driver
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_driver_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_driver_field, c);
			row++;

			// URI
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_uri_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_uri_field, c);
			row++;

			// USER
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_user_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_user_field, c);
			row++;

			// PASSWORD
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_password_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_password_field, c);
			row++;

			// Separator #BOTTOM#
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(m_sep2, c);
			row++;

			// DRIVER NAME
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_dname_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_dname_field, c);
			row++;

			// DRIVER VERSION
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_dversion_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_dversion_field, c);
			row++;

			// DATABASE NAME
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 5);
			m_panel.add(m_pname_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_pname_field, c);
			row++;

			// DATABASE VERSION
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			// The last row uses a bottom inset of 10 instead of 5, matching the header's top
			// margin.
			c.insets = new Insets(5, borderSize, 10, 5);
			m_panel.add(m_pversion_label, c);
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 10, borderSize);
			m_panel.add(m_pversion_field, c);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true when an accepted rename happened or when driver, URI, user or password differs
	 * from the stored value, and false otherwise. ConnectionTabber uses this result to decide
	 * whether to test and save.
	 */
	public boolean doOK() {
		// Capture our local values...
		String name = m_name_field.getText();
		String driver = m_driver_field.getSelectedItem().toString();
		String uri = m_uri_field.getText();
		String user = m_user_field.getText();
		// getPassword returns a char array, so it is turned into a String for comparison with the
		// stored password.
		String password = new String(m_password_field.getPassword());

		boolean found = false;
		boolean update = false;
		try {
			// The duplicate check runs only when the typed name differs from the current one, so
			// keeping the same name never counts as a duplicate.
			if (!name.equals(m_connection.getName())) {
				int size = m_connection_mgr.getConnections().size();
				// Let's see if the name is a duplicate...
				for (int i = 0; i < size; i++) {
					if (name.equals(((JDBCNamedConnection) m_connection_mgr.getConnections().get(i)).getName())) {
						found = true;
						Exception ex = new Exception(JDBCUtils.formatMessage("ConnExists.txt", name));
						JDBCUtils.postExceptionDialog(this, ex);
					}
				}
				// Use our new name
				if (!found) {
					m_connection.setName(name);
					update = true;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			JDBCUtils.postExceptionDialog(this, e);
		}

		// Now we check the rest of the stuff.
		if (driver.equals(m_connection.getDriver()) && uri.equals(m_connection.getURI())
				&& user.equals(m_connection.getUserid()) && password.equals(m_connection.getPassword())) {

			// No changes...so we can skip the other update...
			if (update) {
				// Only the name changed, and it has already been applied, so a change is still
				// reported.
				return true;
			} else {
				return false;
			}
		} else {
			// Something changed...
			m_connection.setDriver(driver);
			// Once any one value differs, all four are written back together with the driver set
			// just above, so unchanged values are rewritten with the same text.
			m_connection.setURI(uri);
			m_connection.setUserid(user);
			m_connection.setPassword(password);
		}
		return true;

	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

}
