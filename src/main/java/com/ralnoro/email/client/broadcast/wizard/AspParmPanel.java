/*
 * Shows the current ASP provider's parameters in a three-column table so the user can give each a
 * value, and writes those values into the shared NewBroadcastInfo. The table is rebuilt only when
 * a broadcast update mentions "AspType". At that point populateList installs a new
 * AspParameterModel and a VarCellEditor on column 1, and createTableCellEditors refills the shared
 * combo box and creates a fresh ExpressionField for that editor to hand out. validateData ends any
 * open edit and rejects blank required values, and onNext copies each row into the broadcast and
 * then notifies the wizard with "AspParm". The model field stays null until the first "AspType"
 * update, so validation and saving depend on that update having happened.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.VariableSource;
import com.ralnoro.email.client.monitor.ExpressionField;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EventObject;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Wizard property panel that allows the user to specify values for parameters
 * supplied by ASP providers.
 */
public class AspParmPanel extends WAPropertyTab implements
		NewBroadcastInfoChangeListener, CellEditorListener, VariableSource {

	private static final long serialVersionUID = 1L;

	private JLabel m_header;

	private JSeparator m_separator;

	private WAPanel m_panel;

	private JScrollPane scrollPane;

	private JTable m_parameterTable;

	private Properties m_props;

	private NewBroadcastInfo newBroadcast;

	private com.ralnoro.email.client.broadcast.wizard.BroadcastWizard m_wizard = null;

	private WizardPreferences m_prefs = null;

	private AspParameterModel model = null;

	private JComboBox varCombo = null;

	private ExpressionField varEntry = null;

	private VarCellEditor varCellEditor = null;

	/**
	 * Reads the wizard's broadcast and preferences before building the widgets; the table has no
	 * AspParameterModel until onNewBroadcastUpdated runs.
	 */
	public AspParmPanel (BroadcastWizard wizard) {
		m_wizard = wizard;
		m_props = EmailServerClientUtils.getProperties();
		newBroadcast = wizard.getNewBroadcast();
		m_prefs = m_wizard.getWizardPreferences();
		initialize();
		layoutWidgets();
	}

	protected void initialize () {
		m_header = new JLabel(m_props.getProperty("SpecifyAspParms.txt"));
		m_header.setPreferredSize(new Dimension(500,80));

		m_separator = new JSeparator();

		m_panel = new WAPanel();

		m_parameterTable = new JTable();

		scrollPane = new JScrollPane(m_parameterTable);
		scrollPane.setPreferredSize(new Dimension(500,300));
	}

	/**
	 * The constraints object is reused, so weightx stays 1.0 for every widget; the table is placed
	 * at gridy 3, which leaves grid row 2 empty.
	 */
	protected void layoutWidgets () {
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(scrollPane, c);

		add(m_panel);
	}

	/**
	 * Any update name containing "AspType" rebuilds both the table model and the combo and text
	 * field the cell editor returns, so they follow the newly chosen provider.
	 */
	public void onNewBroadcastUpdated (String updatedPart) {
		if (updatedPart.indexOf("AspType") > -1) {
			populateList();
			createTableCellEditors();
		}
	}

	private void populateList () {

		AspProvider aspProvider = newBroadcast.getAspProvider();
		try {

			java.util.Vector parms = aspProvider.getParms();
			// When the address variable is not being edited, the model gets the broadcast's single
			// email address variable; otherwise it gets the whole table variable list.
			if (!newBroadcast.getEditingAddrVar()) {
				model = new AspParameterModel(parms,
					newBroadcast.getEmailAddressVar());
			} else {
				model = new AspParameterModel(parms, newBroadcast
				.getTableVariableList());
			}
			m_parameterTable.setModel(model);
			TableColumn column = null;
			// Preferred widths are 200, 300 and 75 for columns 0 to 2; any further column keeps
			// its default width.
			for (int i = 0; i < m_parameterTable.getColumnModel()
				.getColumnCount(); i++) {
				column = m_parameterTable.getColumnModel().getColumn(i);
				switch (i) {
					case 0 :
						column.setPreferredWidth(200);
						break;
					case 1 :
						column.setPreferredWidth(300);
						break;
					case 2 :
						column.setPreferredWidth(75);
						break;
					default :
						break;
				}
			}

			// The editing flag decides whether address-variable rows are edited with the combo box
			// or shown in a disabled text field.
			varCellEditor = new VarCellEditor(newBroadcast
				.getEditingAddrVar());
			varCellEditor.addCellEditorListener(this);
			TableColumn col = 
				m_parameterTable.getColumnModel().getColumn(1);
			col.setCellEditor(varCellEditor);

		} catch (Exception e) {
			e.printStackTrace();
			model = new AspParameterModel(new Vector());
			m_parameterTable.setModel(model);
		}
	}

	public void onNext () {
		saveUserInput();
		if (m_wizard != null) {
			m_wizard.fireNewBroadcastChangedListener("AspParm");
		}
	}

	/**
	 * Column 2 supplies the parameter key and column 1 the trimmed value; the row whose parameter
	 * is the address variable also sets the broadcast's email address variable.
	 */
	private void saveUserInput () {
		for (int row = 0; row < model.getRowCount(); row++) {
			Object o = model.getObjectAt(row);
			AspParameter ap = (AspParameter) o;
			String parm = model.getValueAt(row, 2).toString();
			String val = model.getValueAt(row, 1).toString().trim();
			newBroadcast.addParm(parm, val);
			try {
				if (ap.isAddressVar()) {
					newBroadcast.setEmailAddressVar(val);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean validateData () {
		// Stopping the active editor first commits a half-typed value to the model, so the check
		// below sees it.
		TableCellEditor ce = m_parameterTable.getCellEditor();
		if (ce != null) {
			ce.stopCellEditing();
		}
		for (int row = 0; row < model.getRowCount(); row++) {
			Object o = model.getObjectAt(row);
			AspParameter ap = (AspParameter) o;
			String val = model.getValueAt(row, 1).toString();
			String name = model.getValueAt(row, 0).toString();
			// Only blank values after trimming are checked, and only a required parameter stops
			// validation, at the first such row, with a dialog naming it.
			if ((val == null || val.trim().length() == 0)) {
				try {
					if (ap.isRequired()) {
						JOptionPane.showMessageDialog(
								this,
								EmailServerClientUtils.formatMessage(
										"SpecifyParameter.txt", name),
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

	public String getHelpTopic () {
		return getClass().getName();
	}

	public void editingStopped (ChangeEvent e) {}

	public void editingCanceled (ChangeEvent e) {}

	/**
	 * Editor for column 1 that hands out the panel's shared varCombo or varEntry; activeEditor
	 * records which one was returned so getCellEditorValue reads from the same component.
	 */
	public class VarCellEditor extends AbstractCellEditor implements
		TableCellEditor {

		private static final long serialVersionUID = 1L;

		private Object activeEditor = null;

		private boolean editable = true;

		public VarCellEditor (boolean editable) {
			this.editable = editable;
		}

		public Component getTableCellEditorComponent (JTable table,
			Object value, boolean isSelected, int row, int col) {
			Object o = ((AspParameterModel) table.getModel())
				.getObjectAt(row);
			AspParameter ap = (AspParameter) o;
			String val = (String) table.getModel().getValueAt(row, col);
			try {
				// An address-variable row gets the combo when editable, or a disabled text field
				// when not; every other row gets an enabled text field preloaded with the cell's
				// current value.
				if (ap.isAddressVar() && editable) {
					activeEditor = varCombo;
					return varCombo;
				} else if (ap.isAddressVar()) {
					varEntry.setEnabled(editable);
				} else {
					varEntry.setEnabled(true);
				}
				activeEditor = varEntry;
				varEntry.setText(val);
				return varEntry;
			} catch (Exception e) {
				e.printStackTrace();
				return varEntry;
			}
		}

		/**
		 * Compared by identity, so before any edit (activeEditor null) the text field's content is
		 * returned.
		 */
		public Object getCellEditorValue () {
			if (activeEditor == varCombo) {
				return varCombo.getSelectedItem();
			} else {
				return varEntry.getText();
			}
		}

		public boolean isCellEditable (EventObject event) {
			return true;
		}
	}

	/**
	 * The combo is created once and refilled on each call, while varEntry is replaced each time;
	 * preselection uses the broadcast's address variable, or the saved preference when that is
	 * blank.
	 */
	private void createTableCellEditors () {
		Vector vars = newBroadcast.getTableVariableList();

		if (varCombo != null) {
			varCombo.removeAllItems();
		}
		String lastAddrVar = null;

		lastAddrVar = newBroadcast.getEmailAddressVar();

		if (lastAddrVar == null || lastAddrVar.trim().length() == 0) {
			lastAddrVar = m_prefs.getLastAddrVar();					
		}

		int selpos = 0;
		varEntry = new ExpressionField(this, "", false);
		if (varCombo == null) {
			varCombo = new JComboBox();
		}
		if (!newBroadcast.getEditingAddrVar()) {
			varCombo.setEnabled(false);
		} else {
			varCombo.setEnabled(true);
		}
		// selpos ends on the last match, e.g. vars [a, b, a] with lastAddrVar a gives index 2; no
		// match leaves index 0.
		for (int i = 0; i < vars.size(); i++) {
			if (vars.get(i).equals(lastAddrVar)) {
				selpos = i;
			}
			varCombo.addItem(vars.get(i));
		}
		// With an empty variable list, index 0 is out of range and the exception is ignored,
		// leaving the combo with no selection.
		try {
			varCombo.setSelectedIndex(selpos);
		} catch (Exception e) {
		}

	}
	
	/**
	 * Supplies the variable list to the ExpressionField, which is constructed with this panel as
	 * its source.
	 */
	public Vector getVariables () {
		return newBroadcast.getTableVariableList();
	}

	/**
	 * Returns "wappy" if any admin or regular parameter of the ASP provider
	 * is a WAP URL, otherwise "noWappy".
	 */
	public String getConditionState () {
		// Both parameter lists are scanned in full; a null provider or any exception leaves the
		// result at "noWappy".
		String condition = "noWappy";
		try {
			AspProvider p = m_wizard.getNewBroadcast().getAspProvider();
			if (p != null) {
				Vector parms = p.getAdminParms();
				java.util.ListIterator iterator = parms.listIterator();
				while (iterator.hasNext()) {
					AspParameter pm = (AspParameter) iterator.next();
					if (pm.isWapUrl()) {
						condition = "wappy";
					}
				}
				parms = p.getParms();
				iterator = parms.listIterator();
				while (iterator.hasNext()) {
					AspParameter pm = (AspParameter) iterator.next();
					if (pm.isWapUrl()) {
						condition = "wappy";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return condition;
	}
}
