/*
 * Builds the Swing panel where a user views and edits an ASP broadcast's parameters. On
 * construction it gathers candidate variable names, builds the shared editor widgets, looks up the
 * broadcast's ASP provider by type name, and fills an AspParameterModel with the provider's admin
 * or regular parameter list. The value column uses the inner VarCellEditor and VarCellRenderer,
 * which choose a combo box, a masked password field or an expression field for each row from that
 * row's AspParameter. validateData commits any open edit and checks required values, and
 * saveUserInput copies each value into the broadcast.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.VariableSource;
import com.ralnoro.email.client.monitor.ExpressionField;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.util.EventObject;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel showing the ASP parameters of a broadcast in an editable table.
 */
public class AspParameterTablePanel extends JPanel implements CellEditorListener,
VariableSource {
	private static final long serialVersionUID = 1L;
	private JScrollPane scrollPane;
	private JTable m_parameterTable;
	private Properties m_props;
	private AspParameterModel model = null;
	private JComboBox varCombo = null;
	private ExpressionField varEntry = null;
	private JPasswordField varPassword = null;
	private VarCellEditor varCellEditor = null;
	private VarCellRenderer varCellRenderer = null;
	private AspBroadcast m_broadcast = null;
	private BulkEmailServer m_server = null;
	/**
	 * Selects the provider's admin parameters instead of its regular ones.
	 */
	private boolean m_admin = false;

	public AspParameterTablePanel(BulkEmailServer besIface,
			AspBroadcast broadcast, boolean admin) {
		m_props = EmailServerClientUtils.getProperties();
		m_broadcast = broadcast;
		m_server = besIface;
		m_admin = admin;

		// initialize creates the scroll pane that layoutWidgets adds, so it must run first.
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_parameterTable = new JTable();

		// The editor widgets must exist before populateList installs the cell editor that returns
		// them.
		this.createTableCellEditors();
		populateList();

		scrollPane = new JScrollPane(m_parameterTable);
		scrollPane.setPreferredSize(new Dimension(480, 280));
	}

	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();

		setLayout(new GridBagLayout());
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);

		add(scrollPane, c);
	}

	/**
	 * Providers are matched by name, ignoring case. Returns null when none matches or the lookup
	 * fails. A null provider makes populateList throw, and the table is left empty.
	 */
	public static AspProvider getAspProvider(BulkEmailServer besIface,
			String aspProviderName) {

		try {
			AspProviderManager aspProviderMgr = besIface
			.getAspProviderManager();
			java.util.Vector aspProviders = aspProviderMgr.getAspProviders();
			for (int i = 0; i < aspProviders.size(); i++) {
				String pn = ((AspProvider) aspProviders.get(i)).getName();
				if (pn.equalsIgnoreCase(aspProviderName))
					return (AspProvider) aspProviders.get(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static DistributionList getDistributionList(BulkEmailServer besIface, String distListName) throws Exception {

		// Matches each list's toString, ignoring case, and returns null when none matches; server
		// errors propagate to the caller.
		java.util.Vector dls = besIface.getDistributionLists();
		for(int i = 0; i < dls.size(); i++) {
			if(dls.get(i).toString().equalsIgnoreCase(distListName))
				return (DistributionList) dls.get(i);
		}

		return null;
	}

	/**
	 * Names come from the first source that yields a non-null list: the logical variables of the
	 * list named by the broadcast's DistributionList property, then the columns of the broadcast's
	 * table, then the broadcast's own variables. Errors are printed and fall through, so a
	 * property naming no known list makes dl null and the next source is tried.
	 */
	private Vector getTableVariableList() {
		Vector variables = null;
		String distList = m_broadcast.getProperty("DistributionList", null);
		DistributionList dl = null;

		try { // First try to get variable from distribution list.
			if (distList != null) {
				dl = getDistributionList(m_server, distList);
				variables = dl.getLogicalVariables();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try { // If no variables were returned, query table for columns
			if (variables == null && m_broadcast.getTable() != null) {
				BulkEmailDataProvider dp = m_broadcast.getProvider();
				Connection m_connection = null;
				if (m_connection == null)
					m_connection = BulkEmailUtils.getDataConnection(dp);

				String table = m_broadcast.getTable();
				// The finally block closes the connection even when reading the columns fails.
				try {
					variables = JDBCUtils.getTableColumns(m_connection, table,
							true);
				} finally {
					if (m_connection != null)
						m_connection.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (variables == null) {
			variables = m_broadcast.getBroadcastVariables();
		}

		return variables;
	}

	private void populateList() {
		String aspTypeName = m_broadcast.getAspTypeName();
		com.ralnoro.email.rmi.asp.AspProvider aspProvider = AspParameterTablePanel
		.getAspProvider(m_server, aspTypeName);

		try {
			Vector parms = null;
			if (m_admin)
				parms = aspProvider.getAdminParms();
			else
				parms = aspProvider.getParms();

			// The variable list is fetched again here for the model, separately from the fetch
			// that filled the combo box.
			model = new AspParameterModel(parms, getTableVariableList(),
					m_broadcast, m_server);
			m_parameterTable.setModel(model);

			// Change Column widths
			TableColumn column = null;
			// Column 3 keeps its default width.
			for (int i = 0; i < m_parameterTable.getColumnModel()
			.getColumnCount(); i++) {
				column = m_parameterTable.getColumnModel().getColumn(i);
				switch (i) {
				case 0:
					column.setPreferredWidth(200);
					break;

				case 1:
					column.setPreferredWidth(300);
					break;

				case 2:
					column.setPreferredWidth(75);
					break;
				}
			}

			// After we've created the model we will set the editors.
			varCellEditor = new VarCellEditor(true);
			// One editor and one renderer serve every row of the value column, and each makes its
			// choice per row from that row's AspParameter.
			varCellRenderer = new VarCellRenderer();
			varCellEditor.addCellEditorListener(this);
			TableColumn col = m_parameterTable.getColumnModel()
			.getColumn(1);
			col.setCellEditor(varCellEditor);
			col.setCellRenderer(varCellRenderer);
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback model is built without a variable list, and no custom editor or
			// renderer is installed on this path.
			model = new AspParameterModel(new Vector(), m_broadcast, m_server);
			m_parameterTable.setModel(model);
		}
	}

	public void saveUserInput() {
		AspParameter ap = null;

		// Each row's trimmed value is stored under its HTTP parameter name from column 2, and the
		// address-variable row also sets the broadcast's address variable, so ' Email ' saves as
		// 'Email' in both places.
		for (int row = 0; row < model.getRowCount(); row++) {
			Object o = model.getObjectAt(row);
			ap = (AspParameter) o;
			String parm = model.getValueAt(row, 2).toString();
			String val = model.getValueAt(row, 1).toString().trim();
			m_broadcast.addParm(parm, val);

			try {
				if (ap.isAddressVar())
					m_broadcast.setAddrVar(val);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean validateData() {

		AspParameter ap = null;

		// Stop editing on a change of tabs or close of dialog
		TableCellEditor ce = m_parameterTable.getCellEditor();
		if (ce != null)
			ce.stopCellEditing();

		// Validate that all required parameters have been filled out
		for (int row = 0; row < model.getRowCount(); row++) {
			Object o = model.getObjectAt(row);
			ap = (AspParameter) o;
			String val = model.getValueAt(row, 1).toString();
			String name = model.getValueAt(row,0).toString();
			// Whitespace-only values count as empty; the first empty required row shows an error
			// naming its label and ends the check with false.
			if (val == null || val.trim().length() == 0) {
				try {
					if (ap.isRequired()) {
						JOptionPane.showMessageDialog(this,
								EmailServerClientUtils.formatMessage(
										"SpecifyParameter.txt",
										name),
										m_props.getProperty("ParameterRequired.txt"),
										JOptionPane.ERROR_MESSAGE);
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public String getHelpTopic() {
		return getClass().getName();
	}

	/**
	 * Specialized cell editor for the value cells in the table allowing
	 * drop-down selection of the address variable.
	 */
	public class VarCellEditor extends AbstractCellEditor implements
	TableCellEditor {
		private static final long serialVersionUID = 1L;
		/**
		 * Records which widget the last call returned, so getCellEditorValue reads from that same
		 * widget.
		 */
		private Object activeEditor = null;
		/**
		 * populateList passes true; with false, the address-variable row gets a disabled text
		 * field instead of the combo box.
		 */
		private boolean editable = true;

		public VarCellEditor(boolean editable) {
			this.editable = editable;
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int col) {

			AspParameter ap = null;
			Object o = ((AspParameterModel) table.getModel()).getObjectAt(row);
			ap = (AspParameter) o;
			String val = (String) table.getModel().getValueAt(row, col);

			try {
				// The combo box is returned without being set to the cell's value; it keeps its
				// own selection, first set from the broadcast's address variable in
				// createTableCellEditors.
				if (ap.isAddressVar() && editable) {
					activeEditor = varCombo;
					return varCombo;
				} else {
					if (ap.isAddressVar()) {
						varEntry.setEnabled(editable);
					} else if (ap.isPassword()) {
						activeEditor = varPassword;
						varPassword.setText(val);
						return varPassword;
					} else
						varEntry.setEnabled(true);

					activeEditor = varEntry;
					varEntry.setText(val);
					return varEntry;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Default to text entry field if error occurs
				return varEntry;
			}
		}

		public Object getCellEditorValue() {
			if (activeEditor == varCombo)
				return varCombo.getSelectedItem();
			else if (activeEditor == varPassword)
				return new String(varPassword.getPassword());
			else
				return varEntry.getText();
		}

		public boolean isCellEditable(EventObject event) {
			// Any event, including a single click, starts editing, while the model limits editing
			// to the value column.
			return true;
		}
	}

	/**
	 * Helper method to populate the VarCellEditor with the combo box, text
	 * entry, and password fields
	 */
	private void createTableCellEditors() {
		// Get a list of logical variables for the combo box.
		// In case we don't have those we'll get the table variables as well.
		java.util.Vector vars = this.getTableVariableList();

		// Setup the combo box for the editable combo box.
		String lastAddrVar = null;
		// Clearing first lets a repeat call rebuild the combo box without duplicate items.
		if (varCombo != null)
			varCombo.removeAllItems();

		lastAddrVar = m_broadcast.getAddrVar();

		int selpos = 0;
		// The panel is passed as the field's VariableSource, and its getVariables returns the same
		// table variable list.
		varEntry = new ExpressionField(this, lastAddrVar, false);
		varPassword = new JPasswordField();
		if (varCombo == null)
			varCombo = new JComboBox();
		varCombo.setEnabled(true);
		for (int i = 0; i < vars.size(); i++) {
			// An exact, case-sensitive match sets the selected index, so vars [id, email] with
			// address variable 'email' selects index 1; with no match, index 0 is selected.
			if (vars.get(i).equals(lastAddrVar))
				selpos = i;
			varCombo.addItem(vars.get(i));
		}
		try {
			// With an empty list, index 0 is invalid and the exception is ignored.
			varCombo.setSelectedIndex(selpos);
		} catch (Exception e) {
		}
	}

	public Vector getVariables() {
		return getTableVariableList();
	}

	/**
	 * Custom TableCellRenderer which renders value cells in a text field,
	 * masking password values.
	 */
	public class VarCellRenderer extends JTextField implements
	TableCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			AspParameter ap = null;
			Object o = ((AspParameterModel) table.getModel()).getObjectAt(row);
			ap = (AspParameter) o;
			String val = (String) table.getModel().getValueAt(row, column);

			try {
				// A password renders as one asterisk per character, so a six-character password
				// shows '******'.
				if (ap.isPassword()) {
					String pw = "";
					for (int i = 0; i < val.length(); i++)
						pw = pw + "*";
					this.setText(pw);
				} else
					this.setText(val);
			} catch (Exception e) {
				e.printStackTrace();
				this.setText(val);
			}
			return this;
		}
	}

	/**
	 * No action is needed here because JTable itself writes the edited value into the model.
	 */
	public void editingStopped(ChangeEvent e) {
	}

	public void editingCanceled(ChangeEvent e) {
	}
}
