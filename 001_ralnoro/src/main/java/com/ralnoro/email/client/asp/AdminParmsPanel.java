/*
 * A Swing panel that lists an ASP provider's admin parameters in a table and lets the user add,
 * modify and remove them. initialize fetches the parameters into the m_parms vector, and populate
 * wraps that vector in a fresh ParameterModel with check-box columns and fixed widths. Each button
 * action changes m_parms, directly or through ParmPropertiesDialog, then calls populate again and
 * refreshes which buttons are enabled. validateData checks the rows, and doOK stops editing and
 * writes the model's parameters back through setAdminParms.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.rmi.asp.AspParameterImpl;
import com.ralnoro.email.rmi.asp.AspProvider;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class AdminParmsPanel extends JPanel
                             implements ActionListener,
                                        ListSelectionListener,
                                        CellEditorListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Replaced on every populate call; doOK and validateData read the current rows from it.
	 */
	private ParameterModel m_model;

	private JLabel m_header_label = new JLabel();

	private JTable m_parm_table = new JTable();

	private JButton m_add_button = new JButton();
	private JButton m_modify_button = new JButton();
	private JButton m_remove_button = new JButton();
	private JPanel buttonPanel = new JPanel();
	private JScrollPane scrollPane = null;

	private Properties  m_props = EmailServerClientUtils.getProperties();

	private AspProvider m_asp = null;
	/**
	 * Shared with the model and ParmPropertiesDialog; it stays null when the fetch fails or
	 * returns null, and the add action creates it on demand.
	 */
	private Vector m_parms = null;

	// True when the provider's admin parameters could not be retrieved
	private boolean m_parms_fetch_failed = false;


	/**
	 * initialize must run before layoutWidgets, because scrollPane stays null until initialize
	 * creates it.
	 */
	public AdminParmsPanel(AspProvider ap) {
		super();
		m_asp = ap;
		initialize();
		layoutWidgets();

	}

	protected void initialize() {

		m_header_label.setText(m_props.getProperty("AspProviderDefinitionAdminParm.txt"));
		m_add_button.setText(m_props.getProperty("SMTP.Add.txt"));
		m_modify_button.setText(m_props.getProperty("ModifyButton.txt"));
		m_remove_button.setText(m_props.getProperty("SMTP.Remove.txt"));
		
		// One constraints object is reused for all three buttons; only gridy changes, which stacks
		// Add, Modify and Remove in a single column.
		GridBagConstraints c = new GridBagConstraints();

		buttonPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,0,0);

		//row 1
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		buttonPanel.add(m_add_button,c);

		//row 2
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		buttonPanel.add(m_modify_button,c);

		//row 3
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		buttonPanel.add(m_remove_button,c);

		

		m_add_button.addActionListener(this);
		m_modify_button.addActionListener(this);
		m_remove_button.addActionListener(this);


		scrollPane = new JScrollPane(m_parm_table);
		// With auto-resize off, the widths set in populate are kept and the scroll pane scrolls
		// horizontally instead of squeezing columns.
		m_parm_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);


		m_parm_table.getSelectionModel().addListSelectionListener(this);

		// On failure the flag is set and populate still runs with a null vector; the flag later
		// stops doOK from writing anything back.
		try {
			m_parms = m_asp.getAdminParms();
		}
		catch (Exception e) {
			m_parms_fetch_failed = true;
			e.printStackTrace();
		}

		populate();

		// No row is selected yet, so Modify and Remove start disabled.
		setButtonStates();

	}

	/**
	 * setModel rebuilds the table's columns from the new model, which drops custom renderers,
	 * editors and widths, so they are applied again after every model swap.
	 */
	private void populate() {

		try {
			m_model = new ParameterModel(m_parms,true);
			m_parm_table.setModel(m_model );
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		BoolCellRenderer boolCellRenderer = new BoolCellRenderer();
		BoolCellEditor boolCellEditor = new BoolCellEditor();

		//  Columns 3 and 4 hold booleans shown as check boxes
		TableColumn col = m_parm_table.getColumnModel().getColumn(3);
		// The same renderer and editor instances serve both boolean columns.
		col.setCellRenderer(boolCellRenderer);
		col.setCellEditor(boolCellEditor);

		col = m_parm_table.getColumnModel().getColumn(4);
		col.setCellRenderer(boolCellRenderer);
		col.setCellEditor(boolCellEditor);

		

		TableColumn column = null;
		// Preferred widths add up to 80+100+152+50+60 = 442 pixels; any column past index 4 keeps
		// its default width.
		for (int i = 0; i < m_parm_table.getColumnModel().getColumnCount(); i++) {
		    column = m_parm_table.getColumnModel().getColumn(i);
		    switch(i) {
		    	case 0:
		    	    column.setPreferredWidth(80);
		    	    break;
		    	case 1:
		    	    column.setPreferredWidth(100);
		    	    break;
		    	case 2:
		    	    column.setPreferredWidth(152);
		    	    break;
		    	case 3:
		    	    column.setPreferredWidth(50);
		    	    break;
		    	case 4:
		    	    column.setPreferredWidth(60);
		    	    break;
		    }
		}
	}



	protected void layoutWidgets() {

		int row = 0;
		// With weightx 100 on the table and 1 on the button panel, 101 extra pixels of width give
		// 100 to the table and 1 to the buttons.
		int heavy = 100;
		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());

		//row 1
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,25,10,10);
		add(m_header_label,c);

		row++;

		//row 2
		c.weightx = heavy;
		// A row's weight is the largest weighty among its cells, so extra height is split 1:3
		// between the header row and the table row.
		c.weighty = 3;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,25,20,10);
		add(scrollPane,c);

		c.weightx = 1;
		c.weighty = 1;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(30,0,30,20);
		add(buttonPanel,c);

		
	}
	


	/**
	 * Stops any cell edit in progress and stores the parameters in the provider.
	 * @return true if the parameters were stored, false otherwise
	 */
	public boolean doOK() {

		// Stopping the editor commits a pending cell value into the model before its parameters
		// are read.
		TableCellEditor ce = m_parm_table.getCellEditor();
		if (ce != null)
			ce.stopCellEditing();

		// After a failed fetch, setAdminParms is never called.
		if (m_parms_fetch_failed) return false;

		try {
			// Errors are printed and the method returns false.
			m_asp.setAdminParms(m_model.getParameters());

		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void setButtonStates() {
		int selected_rows[] = new int[0];
		// The Add button is never disabled here; Modify and Remove need at least one selected row.
		if (m_parm_table != null)
			selected_rows = m_parm_table.getSelectedRows();

		if (selected_rows.length > 0) {
			m_modify_button.setEnabled(true);
			m_remove_button.setEnabled(true);
		}
		else {
			m_modify_button.setEnabled(false);
			m_remove_button.setEnabled(false);
		}
	}

	/**
	 * The ListSelectionListener method
	 */
	public void valueChanged(ListSelectionEvent le) {
		setButtonStates();
	}


	/**
	 * The ActionListener method
	 */
	public void actionPerformed(ActionEvent e) {

		// Read before dispatch; it is -1 with no selection, but Modify and Remove are disabled
		// then.
		int row = m_parm_table.getSelectedRow();
		JButton b = (JButton) e.getSource();
		if (b == m_add_button) {
			Dialog d = (java.awt.Dialog)EmailServerClientUtils.getParentDialog(this);
			try {
				// A blank parameter is filled in by the dialog and appended only when post returns
				// true; a cancelled dialog leaves m_parms unchanged.
				AspParameterImpl ap = new AspParameterImpl();
				ParmPropertiesDialog window = new ParmPropertiesDialog(d, ap, m_parms, true);
				boolean ok = window.post();
				if (ok) {
						if (m_parms == null)
							m_parms = new Vector();
						m_parms.add(ap);
						populate();
				}
			}
			catch (Exception ee) {
			    ee.printStackTrace();
			}

		}
		else if (b == m_remove_button) {
			this.removeSelectedParameter();

		}
		else if (b == m_modify_button) {

			// No element of m_parms is replaced; the table is only rebuilt from the vector after
			// the dialog returns true.
			AspParameter parm = (AspParameter)((ParameterModel)m_parm_table.getModel()).getObjectAt(row);
			Dialog d = (java.awt.Dialog)EmailServerClientUtils.getParentDialog(this);
			try {
				ParmPropertiesDialog window = new ParmPropertiesDialog(d, parm, m_parms, true);
				boolean ok = window.post();
				if (ok)
					populate();
			}
			catch (Exception ee) {
			    ee.printStackTrace();
			}
		}
		// populate may clear the selection, so button states are recomputed after every action.
		setButtonStates();

	}

	/**
	 * Stops any edit, then checks each row in order; the first row with a blank column 0 or column
	 * 1 shows an error dialog and returns false, with column 0 checked first.
	 */
	public boolean validateData() {

		TableCellEditor ce = m_parm_table.getCellEditor();
		if (ce != null)
			ce.stopCellEditing();

		ParameterModel pm = (ParameterModel)m_parm_table.getModel();
		int numRows = pm.getRowCount();
		for (int i = 0 ; i < numRows ; i++) {
			
			// Trimming first means a value of "   " counts as empty and is rejected.
			if (((String)pm.getValueAt(i,0)).trim().length() == 0) {
		    	JOptionPane.showMessageDialog(this,
						m_props.getProperty("SpecifyParmName.txt"),
						m_props.getProperty("ParmNameRequired.txt"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (((String)pm.getValueAt(i,1)).trim().length() == 0) {
		    	JOptionPane.showMessageDialog(this,
						m_props.getProperty("SpecifyLabel.txt"),
						m_props.getProperty("LabelRequired.txt"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Every entry whose name matches the selected one ignoring case is removed, so "Host" and
	 * "HOST" both go; an exception on one entry is printed and the loop goes on.
	 */
	private void removeSelectedParameter() {
		int row = m_parm_table.getSelectedRow();
		AspParameter parm = (AspParameter)((ParameterModel)m_parm_table.getModel()).getObjectAt(row);
		for (int i = 0 ; i < m_parms.size() ; i++) {
			AspParameter ap = (AspParameter)m_parms.get(i);
			try {
				if (ap.getName().equalsIgnoreCase(parm.getName())) {
					m_parms.removeElementAt(i);
					// Stepping back keeps the index on the element that shifted into the removed
					// slot, so it is not skipped.
					i--;
					populate();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//Custom renderer for boolean columns
    public class BoolCellRenderer extends javax.swing.JCheckBox
                              implements javax.swing.table.TableCellRenderer {
		private static final long serialVersionUID = 1L;
		// contructor
        public BoolCellRenderer() {
            super();
        }
        // set cell state according to its content
        public java.awt.Component getTableCellRendererComponent
                    (javax.swing.JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
            // Reads the value from the model rather than the value argument and reuses this one
            // check box for every cell.
            Boolean val = (Boolean)table.getModel().getValueAt(row, column);
            setSelected(val.booleanValue());
            setHorizontalAlignment(SwingConstants.CENTER);
            return this;
        }
    }

    //Custom editor for Boolean columns
    public class BoolCellEditor extends javax.swing.AbstractCellEditor
                                implements javax.swing.table.TableCellEditor {
		private static final long serialVersionUID = 1L;
		// contructor
        public BoolCellEditor() {
            super();
        }
        // set editor state acording to cell content
        public Component getTableCellEditorComponent(javax.swing.JTable table,
                            Object value, boolean isSelected, int row, int col) {
            // All editor instances share the outer class's single chkbox field.
            Boolean val = (Boolean)table.getModel().getValueAt(row, col);
            chkbox.setSelected(val.booleanValue());
            chkbox.setHorizontalAlignment(SwingConstants.CENTER);
            return chkbox;
        }
        // save editor value into table
        public Object getCellEditorValue() {
            // The value is the String "true" or "false", not a Boolean, so the model's setValueAt
            // receives a string.
            return new Boolean(chkbox.isSelected()).toString();
        }
    }

    /**
     * Initialized when the panel is constructed, so it exists before any cell editing starts.
     */
    private JCheckBox chkbox = new JCheckBox();



	//Called when editing is completed.
	public void editingStopped(ChangeEvent e) {
	}

	//Called when editing is canceled.
	public void editingCanceled(ChangeEvent e) {
	}

	/**
	 * @return The parameters in the form of a vector of AspParameters
	 */
	public Vector getParms() {
		// Returns the panel's own vector, which is null when none was fetched and nothing was
		// added.
		return m_parms;
	}




}
