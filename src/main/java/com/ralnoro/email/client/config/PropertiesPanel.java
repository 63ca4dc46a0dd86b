/*
 * A Swing panel for viewing and editing the properties of a bulk email server in a table, filtered
 * by a group combo box. initialize builds a parameter model from the server and wraps it in a
 * PropertyTableSorter. Every cast of the table model elsewhere depends on that sorter. A single
 * VarCellEditor and VarCellRenderer serve the value column. The editor hands out one of a set of
 * shared components, built once in createVarCombo, and records it in activeEditor so
 * getCellEditorValue can read it back, validate it and return it. doOK commits any pending edit,
 * gathers every value that differs from its default into one Properties set and sends it to the
 * server in one call.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * The panel listens to its own cell editor and to the group combo box. Because the editor
 * components are fields shared by every row, only one cell can be edited at a time.
 */
public class PropertiesPanel extends JPanel implements CellEditorListener,
ItemListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Gates console tracing in this class and its inner classes; doOK instead checks the sem.debug
	 * system property.
	 */
	private boolean DEBUG = false;
	private JLabel m_property_label = new JLabel();
	private JLabel m_select_group_label = new JLabel();
	private JPanel m_panel = new JPanel();
	private JPanel m_scrolled_panel = new JPanel();

	private BulkEmailServer m_emailServer;
	private JScrollPane m_scrollpane;

	private JComboBox m_group_list;

	/**
	 * Supplies the label texts, looked up by key.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();

	private PropertiesParameterModel m_model = null;
	private JTable m_parameterTable;
	/**
	 * These components are created once in createVarCombo and reused for every row; VarCellEditor
	 * returns whichever one matches the row's type.
	 */
	private JComboBox varCombo = null; // (boolean type)
	private JComboBox overrideCombo = null; // (boolean override type)
	private JComboBox driverCombo = null; // (JDBC Driver type)
	private JComboBox choiceCombo = null; // (choice type)
	private JComboBox uriCombo = null; // (URI type)
	private JTextField varEntry = null; // editable text field
	private JTextField intEntry = null; // editable (integer) text field
	private JPasswordField passwordEntry = null; // editable password field
	private JTextField emailAddressEntry = null; // editable email address
													// field
	private VarCellEditor varCellEditor = null;
	private VarCellRenderer varCellRenderer = null;
	/**
	 * Both colors are captured from the renderer's defaults in initialize; VarCellRenderer uses
	 * them to shade each value cell by whether it is editable.
	 */
	private Color m_editable_color;
	private Color m_not_editable_color;

	/**
	 * initialize must run before layoutWidgets, because layoutWidgets adds the label, combo box
	 * and scroll pane that initialize creates.
	 */
	public PropertiesPanel(BulkEmailServer server,
			BulkEmailServerConfig emailClient) {
		m_emailServer = server;
		initialize();
		layoutWidgets();
	}

	/**
	 * The table model is the sorter, not the raw model, so getTable, doOK, the editor and the
	 * renderers can all cast getModel() to PropertyTableSorter.
	 */
	protected void initialize() {
		m_model = new PropertiesParameterModel(m_emailServer);
		PropertyTableSorter sorter = new PropertyTableSorter(m_model);
		sorter.setSortingStatus(0, 0);
		m_parameterTable = new JTable();
		m_parameterTable.setModel(sorter);
		sorter.setTableHeader(m_parameterTable.getTableHeader());

		m_scrollpane = new JScrollPane(m_parameterTable);
		m_scrollpane.setPreferredSize(new Dimension(500, 300));

		m_property_label.setText(m_props
				.getProperty("AdvancedServerProperties.txt")); //$NON-NLS-1$
		PropertiesPopup m_popup = new PropertiesPopup(m_parameterTable, this);
		// add the listener for right Clicks
		m_parameterTable.addMouseListener(m_popup);

		m_parameterTable.getTableHeader().setReorderingAllowed(false);
		// Must run before any edit starts: getTableCellEditorComponent calls methods on these
		// components right away and would fail on a null one.
		createVarCombo();
		m_parameterTable.setRowHeight(m_parameterTable.getRowHeight() + 5);
		TableColumn column = null;
		// Sets preferred widths for up to four columns; any column past index 3 keeps its default
		// width.
		for (int i = 0; i < m_parameterTable.getColumnModel().getColumnCount(); i++) {
			column = m_parameterTable.getColumnModel().getColumn(i);
			switch (i) {
			case 0:
				column.setPreferredWidth(265);
				break;
			case 1:
				column.setPreferredWidth(250);
				break;
			case 2:
				column.setPreferredWidth(50);
				break;
			case 3:
				column.setPreferredWidth(140);
				break;
			}
		}
		varCellEditor = new VarCellEditor(true);
		varCellRenderer = new VarCellRenderer();

		// The renderer's initial background becomes the editable shade, and its disabled text
		// color becomes the non-editable background.
		m_editable_color = varCellRenderer.getBackground();
		m_not_editable_color = varCellRenderer.getDisabledTextColor();

		varCellEditor.addCellEditorListener(this);
		// Column 1 of our JTable, "Value", takes custom input
		// for different types.
		TableColumn valueColumn = m_parameterTable.getColumnModel().getColumn(1);
		valueColumn.setCellEditor(varCellEditor);
		valueColumn.setCellRenderer(varCellRenderer);

		m_select_group_label.setText(m_props.getProperty("DisplaySelectedGroup.txt")); //$NON-NLS-1$
		// The group list is sorted in place before it becomes the combo box's item list.
		Vector groups = m_model.getGroupList();
		Collections.sort(groups);
		m_group_list = new JComboBox(groups);
		// The listener is added before the preference is selected. If the preference differs from
		// the first item, which the combo selects by default, this selection fires
		// itemStateChanged and the table shows that group at once. If it is the first item, no
		// event fires.
		m_group_list.addItemListener(this);
		m_group_list.setSelectedItem(m_model.getGroupPreference());
	}

	/**
	 * Lays out four rows on one reused GridBagConstraints: the title label, a separator, the group
	 * label beside the combo box, and the table spanning both columns. Every field that matters is
	 * reassigned before each add so no setting leaks from the previous component.
	 */
	protected void layoutWidgets() {
		int heavy = 10;
		int row = 0;
		GridBagConstraints constraints = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());
		m_scrolled_panel.setLayout(new GridBagLayout());
		constraints.weightx = heavy;
		constraints.weighty = 1;
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(10, 5, 0, 0);
		m_panel.add(m_property_label, constraints);

		row++;
		constraints.weightx = heavy;
		constraints.weighty = 1;
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(20, 5, 20, 0);
		JSeparator m_separator = new JSeparator();
		m_separator.setForeground(m_panel.getForeground());
		m_panel.add(m_separator, constraints);

		row++;

		constraints.weightx = 1;
		constraints.weighty = 1;

		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(10, 5, 0, 0);
		m_panel.add(m_select_group_label, constraints);

		// With weights 1 and 10, GridBag gives extra width in proportion: of 110 spare pixels, the
		// label gets about 10 and the combo box about 100.
		constraints.weightx = heavy;
		constraints.weighty = 1;
		constraints.gridx = 1;
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(15, 5, 0, 5);
		m_panel.add(m_group_list, constraints);
		row++;

		constraints.weightx = heavy;
		constraints.weighty = 1;
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weighty = 1;
		// BOTH lets the table's scroll pane grow in height as well as width when the panel is
		// resized.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(10, 5, 20, 5);

		m_panel.add(m_scrollpane, constraints);

		add(m_panel);
	}

	public boolean doOK() {

		try {
			String property = null;
			Object value = null;
			String defaultValue = null;

			Properties server_props = new Properties();
			// Commits an in-progress edit first, so the value being typed is in the model before
			// any row is read.
			varCellEditor.stopCellEditing();

			PropertyTableSorter ts = (PropertyTableSorter) m_parameterTable
					.getModel();

			// Boolean.getBoolean reads a JVM system property, not an entry of m_props.
			if (Boolean.getBoolean("sem.debug")) {
				System.out.println("totalRowCount is :" + ts.getTotalRowCount());
			}
			// Each index up to getTotalRowCount supplies a name, value and default through the
			// sorter's index-based accessors.
			for (int i = 0; i < ts.getTotalRowCount(); i++) {

				property = ts.getPropertyNameAt(i);
				value = ts.getPropertyValueAt(i);
				// A null default is kept as null, so no value matches it.
				defaultValue = ts.getDefaultValueAt(i);
				defaultValue = (defaultValue == null) ? null : defaultValue.trim();
				if (Boolean.getBoolean("sem.debug")) {
					System.out.println("property: " + property + " value: "
							+ value + " defaultValue: " + defaultValue
							+ " index = " + i);
				}
				// Both sides are trimmed and compared ignoring case. A value of " 25 " against
				// default "25" is not stored, and "TRUE" against "true" is not stored. A value of
				// "x" against a null default is stored, and an empty or blank value is never
				// stored.
				if ((value != null)
						&& (value.toString().trim().length() != 0)
						&& !value.toString().trim().equalsIgnoreCase(defaultValue)) {

					// the value differs from the default, so store it
					server_props.setProperty(property, value.toString());
				}
				else {
					// server_props starts empty, so this lookup only finds an entry stored by an
					// earlier row with the same name.
					String temp = server_props.getProperty(property);
					// the value is empty or the default, so remove this
					// property from the list of server properties to be
					// overridden.
					if ((temp != null) && (temp.length() != 0)) {
						if (Boolean.getBoolean("sem.debug")) {
							System.out.println("removing server property :"
									+ property);
						}
						server_props.remove(property);
					}
				}
				// a "false" ShowSuppressed is not stored as an override
				if (property.equals("ShowSuppressed")) { //$NON-NLS-1$
					// The match is exact and case-sensitive, so "False" stays stored whenever it
					// differs from the default.
					if ((value != null) && value.toString().equals("false")) {
						server_props.remove(property);
					}
				}

			}
			try {
				// The whole set goes to the server in one call; any property absent from it is
				// sent as not overridden. A failure here makes the method return false.
				ServerProperties.setProperties(m_emailServer, server_props);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		catch (Exception e) {
			// Any other exception is printed and the method returns false.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Cell editor for the value column; picks an editor component by the
	// type of the property in the row.

	public class VarCellEditor extends AbstractCellEditor implements
	TableCellEditor {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the shared component returned by the last getTableCellEditorComponent call.
		 * getCellEditorValue compares it by identity against each field to decide how to read the
		 * value back.
		 */
		private Object activeEditor = null;

		public VarCellEditor(boolean editable) {
		}

		// returns the editor to use when someone clicks on one of our
		// "variable"
		// labels in column 1.
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int col) {

			// The text comes from column 1 of the sorter, not from the value argument. The type
			// checks below run in order and the first match wins, so a row that passes several
			// checks gets the earliest editor.
			PropertyTableSorter ts = (PropertyTableSorter) table.getModel();
			String val = ts.getValueAt(row, 1).toString();

			if (ts.isBooleanValue(row)) {
				activeEditor = varCombo;
				varCombo.setSelectedItem(val);
				if (!ts.isCellEditable(row, col)) {
					varCombo.setEditable(false);
				}

				return varCombo;
			}
			else if (ts.isBooleanOverrideValue(row)) {
				activeEditor = overrideCombo;
				overrideCombo.setSelectedItem(val);
				if (!ts.isCellEditable(row, col)) {
					overrideCombo.setEditable(false);
				}

				return overrideCombo;
			}
			else if (ts.isJDBCDriverValue(row)) {
				activeEditor = driverCombo;
				driverCombo.setSelectedItem(val);
				if (!ts.isCellEditable(row, col)) {
					driverCombo.setEditable(false);
				}
				return driverCombo;
			}
			else if (ts.isTableURIValue(row)) {
				activeEditor = uriCombo;
				uriCombo.setSelectedItem(val);
				if (!ts.isCellEditable(row, col)) {
					uriCombo.setEditable(false);
				}
				return uriCombo;
			}
			else if (ts.isPasswordValue(row)
					&& !ServerProperties.getBoolean(m_emailServer,
					"ShowPasswordText")) {
				// When ShowPasswordText is true, a password row skips this branch and falls to the
				// email, integer, choice or plain text checks, so it is edited as visible text.
				passwordEntry.setEnabled(true);
				activeEditor = passwordEntry;
				passwordEntry.setText(val);
				if (!ts.isCellEditable(row, col)) {
					passwordEntry.setEditable(false);
				}
				return passwordEntry;
			}
			else if (ts.isEmailAddressValue(row)) {
				emailAddressEntry.setEnabled(true);
				activeEditor = emailAddressEntry;
				emailAddressEntry.setText(val);
				if (!ts.isCellEditable(row, col)) {
					emailAddressEntry.setEditable(false);
				}
				return emailAddressEntry;
			}
			else if (ts.isIntegerValue(row)) {
				intEntry.setEnabled(true);
				// The row's bounds and default are copied onto the shared field, so
				// getCellEditorValue clamps against this row's limits and falls back to this row's
				// default.
				activeEditor = intEntry;
				((IntTextField) intEntry).setMax(ts.getMax(row));
				((IntTextField) intEntry).setMin(ts.getMin(row));
				intEntry.setText(val);
				String defVal = ts.getDefaultValue(row);
				((IntTextField) intEntry).setInitialValue(defVal);
				if (!ts.isCellEditable(row, col)) {
					intEntry.setEditable(false);
				}
				return intEntry;

			}
			else if (ts.isChoice(row)) {
				// The shared combo box is emptied and refilled for this row. An empty choice list
				// gets one empty item, so the later setSelectedIndex(0) always has an item to
				// pick.
				Vector choices = ts.getChoices(row);
				choiceCombo.removeAllItems();
				if (choices.size() == 0) {
					choiceCombo.addItem("");
				}
				else {
					for (int i = 0; i < choices.size(); i++) {
						choiceCombo.addItem(choices.get(i));
					}
				}
				activeEditor = choiceCombo;
				choiceCombo.setSelectedItem(val);
				// Editability is first set from the row's choice flag, then forced off when the
				// cell itself is not editable.
				if (!ts.isChoiceEditable(row)) {
					choiceCombo.setEditable(false);
				}
				else {
					choiceCombo.setEditable(true);
				}
				if (!ts.isCellEditable(row, col)) {
					choiceCombo.setEditable(false);
				}
				// With choices [a, b] and value "c": an editable combo box adds "c" as a third
				// item and shows it, while a non-editable one shows "a".
				if (choiceCombo.isEditable()) {
					if (!choices.contains(val)) {
						choiceCombo.addItem(val);
					}
					choiceCombo.setSelectedItem(val);
				}
				else {
					if (!choices.contains(val)) {
						choiceCombo.setSelectedIndex(0);// the first a priori
						// choice is the default
						// (could be different from
						// the default in the server)
					}
				}
				return choiceCombo;
			}
			else {
				varEntry.setEnabled(true);
				activeEditor = varEntry;
				varEntry.setText(val);
				if (!ts.isCellEditable(row, col)) {
					varEntry.setEditable(false);
				}
				return varEntry;
			}
		}

		// returns the value of the cell
		public Object getCellEditorValue() {
			// flush what the user has entered and return the value

			PropertyTableSorter ts = (PropertyTableSorter) m_parameterTable
					.getModel();
			// returns on the first pass as long as the table has rows
			for (int i = 0; i < ts.getRowCount(); i++) {
				// Each branch reads its value from the component that was handed out for this
				// edit.
				if ((activeEditor == varCombo)) {
					return varCombo.getSelectedItem();
				}
				else if ((activeEditor == overrideCombo)) {
					return overrideCombo.getSelectedItem();
				}
				else if ((activeEditor == uriCombo)) {
					return uriCombo.getSelectedItem();
				}
				else if ((activeEditor == driverCombo)) {
					return driverCombo.getSelectedItem();
				}
				else if ((activeEditor == intEntry)) {

					// Blank text is replaced by the row default, with a beep. With min 1 and max
					// 100, "0" becomes "1" and "250" becomes "100". A bound left at
					// Integer.MIN_VALUE or Integer.MAX_VALUE means that side has no limit.
					if (intEntry.getText().length() == 0) {
						intEntry
						.setText(((IntTextField) intEntry).getInitialValue());
						Toolkit.getDefaultToolkit().beep();
					}
					else {
						try {
							int temp = Integer.valueOf(intEntry.getText())
							.intValue();
							int max = ((IntTextField) intEntry).getMax();
							int min = ((IntTextField) intEntry).getMin();
							if ((min != Integer.MIN_VALUE) && (temp < min)) {
								intEntry.setText("" + min);
								Toolkit.getDefaultToolkit().beep();
							}
							else if ((max != Integer.MAX_VALUE) && (temp > max)) {
								intEntry.setText("" + max);
								Toolkit.getDefaultToolkit().beep();
							}
						}
						catch (NumberFormatException nfe) {
							if (DEBUG) {
								System.out.println(nfe.getMessage());
							}
							// A lone "-", which the document accepts at offset 0, or a number
							// outside the int range fails to parse and is reset to the row
							// default.
							intEntry.setText(((IntTextField) intEntry)
									.getInitialValue());
							Toolkit.getDefaultToolkit().beep();
						}
					}
					return intEntry.getText();
				}
				else if ((activeEditor == passwordEntry)) {
					return (new String(passwordEntry.getPassword()));
				}
				else if ((activeEditor == emailAddressEntry)) {
					// Blank input returns an empty string. A malformed address beeps and shows the
					// error dialog; the typed text is kept only if the dialog returns true, and
					// otherwise the value becomes empty.
					if (emailAddressEntry.getText().trim().length() > 0) {
						try {
							EmailServerClientUtils
							.checkEmailAddress(emailAddressEntry
									.getText().trim());
							return (new String(emailAddressEntry.getText()));
						}
						catch (AddressException addressException) {
							Toolkit.getDefaultToolkit().beep();
							if (DEBUG) {
								System.out.println("Bad EmailAddress: "
										+ addressException.getMessage());
							}
							if (EmailServerClientUtils
									.displayEmailAddressErrorDialog(
											m_emailServer, emailAddressEntry
											.getParent(),
											addressException,
											emailAddressEntry.getText())) {
								return (new String(emailAddressEntry
										.getText()));
							}
							return (new String(""));
						}
					}
					else {
						return (new String(""));
					}
				}
				else if ((activeEditor == choiceCombo)) {
					// In an editable combo box, the typed text may not yet be the selected item.
					// If the two differ ignoring case, the typed text is selected so that it is
					// the value returned.
					if (choiceCombo.isEditable()) {
						if (DEBUG) {
							System.out
							.println("choiceCombo.getEditor().getItem(): "
									+ choiceCombo.getEditor().getItem());
						}
						if (!(choiceCombo.getSelectedItem().toString())
								.equalsIgnoreCase(choiceCombo.getEditor()
										.getItem().toString())) {
							choiceCombo.setSelectedItem(choiceCombo.getEditor()
									.getItem());
						}
					}
					if (DEBUG) {
						System.out.println("choiceCombo.getSelectedItem(): "
								+ choiceCombo.getSelectedItem());
					}
					return choiceCombo.getSelectedItem();

				}
				else {
					return varEntry.getText();
				}
			}
			// only reached when the table has no rows
			return null;

		}
	}

	public void editingCanceled(ChangeEvent evt) {
	}

	public void editingStopped(ChangeEvent evt) {

	}

	/**
	 * Builds every shared editor component and fills their item lists. Both boolean combos get
	 * "true" and "false", and the override combo also gets an empty entry. The driver combo gets
	 * the installed JDBC drivers, and the URI combo gets named-connection URIs plus sample URIs
	 * for recognised drivers.
	 */
	private void createVarCombo() {
		String[] blank = new String[] { "" };
		String[] s = new String[] { Boolean.TRUE.toString(),Boolean.FALSE.toString() };

		int j = 0;

		{
			varCombo = new JComboBox();
			overrideCombo = new JComboBox();

			varEntry = new JTextField();
			intEntry = new IntTextField();
			passwordEntry = new JPasswordField();
			emailAddressEntry = new JTextField();
			choiceCombo = new JComboBox();
		}

		if (varCombo == null) {
			varCombo = new JComboBox();
		}

		if (overrideCombo == null) {
			overrideCombo = new JComboBox();
		}
		if (uriCombo == null) {
			uriCombo = new JComboBox();
		}
		if (choiceCombo == null) {
			choiceCombo = new JComboBox();
		}

		varCombo.setEditable(false);
		overrideCombo.setEditable(false);
		uriCombo.setEditable(true);
		choiceCombo.setEditable(true);

		varEntry.setEditable(true);
		intEntry.setEditable(true);
		passwordEntry.setEditable(true);
		emailAddressEntry.setEditable(true);

		// ShowPasswordText is read once here for the echo character, while the editor and the
		// renderer query it again on each call.
		if (!ServerProperties.getBoolean(m_emailServer, "ShowPasswordText")) {
			passwordEntry.setEchoChar('*');
		}
		else {
			passwordEntry.setEchoChar('0');
		}

		for (j = 0; j < s.length; j++) {
			varCombo.addItem(s[j]);
			overrideCombo.addItem(s[j]);
		}

		overrideCombo.addItem(blank[0]);

		// The empty item is always added last, so with no installed drivers the driver combo holds
		// only that item.
		Vector installedDrivers = JDBCUtils.getSupportedInstalledDrivers();
		if (installedDrivers.size() > 0) {
			driverCombo = new JComboBox(installedDrivers);
		}
		else {
			driverCombo = new JComboBox();
		}
		driverCombo.addItem(blank[0]);
		driverCombo.setEditable(false);
		// Each named connection's URI is added only if no existing item equals it. If any manager
		// call throws, the trace is printed, whatever was already added stays, and the driver
		// templates below are still appended.
		try {
			Vector managers = JDBCNamedConnectionFactory
			.getInstalledConnectionManagers();
			for (int i = 0; i < managers.size(); i++) {
				JDBCNamedConnectionManager mgr = (JDBCNamedConnectionManager) managers
				.get(i);
				Vector connections = mgr.getConnections();
				for (int connectionIndex = 0; connectionIndex < connections
				.size(); connectionIndex++) {
					JDBCNamedConnection conName = (JDBCNamedConnection) connections
					.get(connectionIndex);
					boolean found = false;
					for (int itemIndex = 0; itemIndex < uriCombo.getItemCount(); itemIndex++) {

						if (uriCombo.getItemAt(itemIndex).toString().equals(
								conName.getURI())) {
							found = true;
						}
					}
					if (!found) {
						uriCombo.addItem(conName.getURI());
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// For each installed driver whose class name matches one listed here, a sample localhost
		// URI is appended. These additions skip the duplicate check used above.
		for (int driverIndex = 0; driverIndex < installedDrivers.size(); driverIndex++) {
			if (DEBUG) {
				System.out.println(installedDrivers.get(driverIndex)
						.toString());
			}
			if (installedDrivers.get(driverIndex).toString().equals(
			"com.ralnoro.net.sharenet.ShareNetDriver")) {

				uriCombo.addItem("jdbc:sharenet://localhost:5010/");

			}
			else if (installedDrivers.get(driverIndex).toString().equals(
			"com.mysql.jdbc.Driver")) {

				uriCombo.addItem("jdbc:mysql://localhost:3306/");

			}
			else if (installedDrivers.get(driverIndex).toString().equals(
			"com.ralnoro.rio.MVADriver")) {

				uriCombo.addItem("jdbc:sasiom://localhost:5307/");

			}
			else if (installedDrivers.get(driverIndex).toString().equals(
			"com.ibm.db2.jcc.DB2Driver")) {

				uriCombo.addItem("jdbc:db2://localhost:50000/DATABASE");

			}
			else if (installedDrivers.get(driverIndex).toString().equals(
			"oracle.jdbc.driver.OracleDriver")) {

				uriCombo
				.addItem("jdbc:oracle:thin:@localhost:1521:database");

			}
			else if (installedDrivers.get(driverIndex).toString().equals(
			"com.microsoft.jdbc.sqlserver.SQLServerDriver")) {

				uriCombo.addItem("jdbc:microsoft:sqlserver://localhost:1433");

			}
			else if (installedDrivers.get(driverIndex).toString().equals(
			"com.ralnoro.tkts.TKTSDriver")) {

				uriCombo
				.addItem("jdbc:sastkts://localhost:2171?constring=xxx");

			}
		}
		// The empty URI entry goes last, after both the named connections and the driver
		// templates.
		uriCombo.addItem(blank[0]);

	}

	/**
	 * A text field that carries per-row bounds and a fallback value for integer editing. Its
	 * document rejects non-digit input, and its bounds start at the full int range, meaning
	 * unbounded.
	 */
	private class IntTextField extends JTextField implements DocumentListener {
		private static final long serialVersionUID = 1L;
		private int m_max = Integer.MAX_VALUE;
		private int m_min = Integer.MIN_VALUE;
		private String m_initialValue = "";

		public IntTextField() {
			setMax(Integer.MAX_VALUE);
			setMin(Integer.MIN_VALUE);
			setInitialValue("");
		}

		public void setMax(int val) {
			m_max = val;
		}

		public void setMin(int val) {
			m_min = val;
		}

		public int getMax() {
			return m_max;
		}

		public int getMin() {
			return m_min;
		}

		public void setInitialValue(String val) {
			m_initialValue = val;
		}

		public String getInitialValue() {
			return m_initialValue;
		}

		/**
		 * JTextField's constructor calls this method, so the digit filter is installed from the
		 * start.
		 */
		protected Document createDefaultModel() {
			Document doc = new IntDocument();
			doc.addDocumentListener(this);
			return doc;
		}

		private class IntDocument extends PlainDocument {
			private static final long serialVersionUID = 1L;

			public void insertString(int offs, String text,
					AttributeSet attributes)
			throws BadLocationException {
				if (DEBUG) {
					System.out.println("in insertString in IntDocument, offset is : "
							+ offs);
				}
				// accept digits only, unless the text starts with "-" at offset 0
				for (int i = 0; i < text.length(); i++) {
					// Typing "12" anywhere passes, while "a" is rejected with a beep. "-5" typed
					// at offset 0 passes, but "-" at offset 2 is rejected.
					if (!Character.isDigit(text.charAt(i))
							&& !(text.startsWith("-", 0) && offs == 0)) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
				}

				super.insertString(offs, text, attributes);
			}
		}

		public void changedUpdate(DocumentEvent evt) {
		}

		public void insertUpdate(DocumentEvent evt) {
		}

		public void removeUpdate(DocumentEvent evt) {
		}
	}

	/**
	 * One text field is reused to paint every value cell. When ShowPasswordText is false, password
	 * text is masked with one "*" per character, so "abc" shows as "***"; an empty or null value
	 * is set as is.
	 */
	public class VarCellRenderer extends JTextField implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			PropertyTableSorter ts = (PropertyTableSorter) table.getModel();
			String val = (String) ts.getValueAt(row, column);
			if (!ts.isCellEditable(row, column)) {
				setBackground(m_not_editable_color);
			}
			else {
				setBackground(m_editable_color);
			}
			if (DEBUG) {
				String propertyName = ts.getPropertyName(row);
				String propertyName2 = ts.getPropertyNameAt(row);
				String propertyValue = ts.getPropertyValueAt(row);
				System.out.print("In VarCellRenderer, row " + row);
				System.out.print(" getPropertyName returned: " + propertyName);
				System.out
				.print(" getPropertyNameAt returned: " + propertyName2);
				System.out.print(" getPropertyValueAt returned:"
						+ propertyValue);

				System.out.print(" value is: " + value.toString());
				System.out.println(" getValueAt returned: " + val);

			}
			// ShowPasswordText is queried on the server for each painted password cell.
			try {
				// mask passwords unless they are to be shown as text
				if (ts.isPasswordValue(row)
						&& !ServerProperties.getBoolean(m_emailServer,
						"ShowPasswordText")) {
					if ((val != null) && (val.length() > 0)) {
						StringBuffer strbuf = new StringBuffer();
						for (int i = 0; i < val.length(); i++) {
							strbuf.append("*");
						}
						setText(strbuf.toString());
					}
					else {
						setText(val);
					}
				}
				else {
					setText(val);
				}
			}
			catch (Exception e) {
				// If the check throws, the cell falls back to showing the plain value.
				e.printStackTrace();
				setText(val);
			}
			return this;
		}
	}

	public class PropertyCellRenderer extends JLabel implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// Always shows the text of column 0 of the given row, whatever column the renderer is
			// attached to.
			PropertyTableSorter ts = (PropertyTableSorter) table.getModel();
			String val = null;
			if (DEBUG) {
				System.out.println("In PropertyCellRenderer row is " + row
						+ " col is " + column);
			}
			val = (String) ts.getValueAt(row, 0);
			if (DEBUG) {
				System.out.println("In PropertyCellRenderer val is " + val);
			}
			setText(val);
			return this;
		}
	}

	/**
	 * The cast holds because initialize sets a PropertyTableSorter as the table model.
	 */
	public PropertyTableSorter getTable() {
		return (PropertyTableSorter) m_parameterTable.getModel();
	}

	public void stopEditing() {
		// here we need to update the table(model) with the values in
		// the editor component
		varCellEditor.stopCellEditing();
	}

	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED events from the group combo act. Pending edits are committed first, so the
		// edited value is stored before the sorter changes which rows are shown.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (e.getSource() == m_group_list) {
				stopEditing();
				String selected_group = m_group_list.getSelectedItem()
				.toString();
				getTable().displaySelectedGroup(selected_group);
				if (DEBUG) {
					System.out.println("Selected group: " + selected_group);
				}
			}

		}
		else if (e.getStateChange() == ItemEvent.DESELECTED) {
			if (e.getSource() == driverCombo) {
			}
		}
	}

	/**
	 * Searches the visible rows in view order for a name that starts with the given text, ignoring
	 * case. The first match is selected, scrolled into view and focused, and the method returns
	 * true. For example, "smtp" picks the first row whose name begins with "SMTP". A null or blank
	 * name, or no match, returns false.
	 */
	public boolean selectProperty(String name) {
		if ((name != null) && (name.trim().length() > 0)) {
			String propertyName = name.trim();
			int num_rows = m_parameterTable.getModel().getRowCount();
			for (int i = 0; i < num_rows; i++) {
				String item = (String) m_parameterTable.getModel().getValueAt(
						i, 0);
				if (item.toLowerCase().startsWith(propertyName.toLowerCase())) {
					m_parameterTable.setRowSelectionInterval(i, i);
					// scroll the matching row into view
					Rectangle rect = m_parameterTable.getCellRect(i, 0, true);

					m_parameterTable.scrollRectToVisible(rect);
					m_parameterTable.requestFocus();
					return true;
				}
			}
		}
		else {
			return false;
		}
		return false;
	}

	public void refreshGroupList() {
		Vector groups = m_model.getGroupList();
		Collections.sort(groups);
		// Adding the first item to the emptied combo box selects it and fires a SELECTED event, so
		// the table briefly shows that group before the preference is selected again.
		m_group_list.removeAllItems();
		for (int i = 0; i < groups.size(); i++) {
			m_group_list.addItem(groups.get(i));
		}
		m_group_list.setSelectedItem(m_model.getGroupPreference());
	}
}
