/*
 * Shows a distribution list's logical variables in a one-column table whose selected rows are the
 * tracked variables, next to a combo box that names the address variable. The constructor stores
 * the editor and list and calls populate. populate builds the widgets, loads the list's logical
 * variables through setVariables, then selects the rows whose names match the list's tracked
 * variables. setVariables can be called again later to replace the variable list, keeping the row
 * selection and address choice where names still match. validateData reads its values back through
 * the DistributionEditor parent rather than from this tab's fields, and checks the address
 * variable against the columns of the list's table elements.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Tab for selection of variables for recording info about each 
 * delivery of email.
 *
 */
public class DistributionVariablesTab extends WAPropertyTab implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JLabel m_top_label = null;
	private JSeparator m_sep = new JSeparator();
	/**
	 * Shares the static property set of DistributionProperties, so every label and message here is
	 * looked up by key in that one table.
	 */
	private Properties m_props = DistributionProperties.m_props;
	private DistributionEditor m_parent = null;
	private JTable m_table = null;
	private DistributionList m_dlist = null;
	/**
	 * Backing data for both the table model and the address combo; setVariables replaces it with
	 * the caller's Vector, so the table shows whatever Vector was last passed in.
	 */
	private Vector m_varlist = new Vector();
	private VariablesModel m_model = new VariablesModel();
	private JLabel m_addr_label = null;
	private JComboBox m_addr_field = null;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param dlist
	 */
	public DistributionVariablesTab(DistributionEditor parent, DistributionList dlist) {
		super();
		m_parent = parent;
		m_dlist = dlist;
		populate();
	}

	/**
	 * Lay out component
	 */
	private void populate() {
		m_top_label = new JLabel(m_props.getProperty("DistributionTrackedVars.txt"));
		m_addr_label = new JLabel(m_props.getProperty("DistributionListAddrVar.txt"));
		m_addr_field = new JComboBox();
		m_table = new JTable();
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		JScrollPane sp = new JScrollPane(m_table);
		m_table.setModel(m_model);
		// The combo and table must exist before this call, because setVariables reads the table
		// selection and refills the combo; nothing is selected yet, so only the address variable
		// stored in the list is restored here.
		setVariables(m_dlist.getLogicalVariables());
		m_table.addMouseListener(new VariablesPopup(this));
		
		// Four grid rows span three columns: the heading, the separator, the address label beside
		// its combo box (which takes the remaining two columns), and the scrolled table.
		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());
		int row = 0;
		
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 0.5;
		c.insets = new Insets(10,20,5,20);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(m_top_label,c);

		row++;
		
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.insets = new Insets(5,20,5,20);
		c.fill = GridBagConstraints.BOTH;
		add(m_sep,c);

		row++;
		
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.insets = new Insets(5,20,5,20);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(m_addr_label,c);
	
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.insets = new Insets(5,20,5,20);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(m_addr_field,c);

		row++;

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// A weighty of 10, against 0.5 and 1.0 for the rows above, gives the table most of any
		// extra vertical space.
		c.weighty = 10.0;
		c.insets = new Insets(5,20,20,20);
		c.fill = GridBagConstraints.BOTH;
		add(sp,c);

		try {
			// If the icon cannot be loaded, the exception is dropped and column 0 keeps the
			// table's default renderer.
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeCharacter.gif"));
			IconTableCellRenderer r = new IconTableCellRenderer(ic);
			m_table.getColumnModel().getColumn(0).setCellRenderer(r);
		} catch (Exception e) {
		}
		
		// Tracked variables come from the list itself, not the current selection; matching trims
		// names and ignores case, so a stored "Email " selects the row "email".
		Vector trkCols = m_dlist.getTrackedVariables();
		if (trkCols != null) {
			m_table.clearSelection();
			for (int i = 0; i < m_varlist.size(); i++) {
				String s = ((String) m_varlist.get(i)).trim();
				if (inTrackedColList(s, trkCols))
					m_table.getSelectionModel().addSelectionInterval(i,i);
			}
		}
	}

	/**
	 * Determine whether value is in the supplied vector of strings
	 */
	private boolean inTrackedColList(String val, Vector trackedCols) {
		// Linear scan that trims each tracked entry but not val, so callers trim val first; the
		// comparison ignores case, and an empty trackedCols gives false.
		for (int i = 0; i < trackedCols.size(); i++) {
			String trkedCol = ((String) trackedCols.get(i)).trim();
			if (val.equalsIgnoreCase(trkedCol))
				return true;
		}
		return false;
	}
	/** 
	 * Called when save occurs
	 */
	public boolean doOK() {
		// Accepts unconditionally; the checks live in validateData.
		return true;
	}

	/**
	 * Handle action events generated from the gui
	 */
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Table model for logical variables
	 *
	 */
	private class VariablesModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Get the number of cols
		 */
		public int getColumnCount() {
			return 1;
		}

		/**
		 * get the number of rows
		 */
		public int getRowCount() {
			// Reads m_varlist on every call rather than holding a copy, which is why setVariables
			// fires fireTableDataChanged after swapping the Vector.
			return m_varlist.size();
		}
		
		/**
		 * getColumnName
		 */
		public String getColumnName(int col) {
			// Same header text for any column index, taken from the property table.
			return m_props.getProperty("DistributionListVars.txt");
			
		}

		/**
		 * Get the value at row/col
		 */
		public Object getValueAt(int row, int col) {
			// col is ignored because the model has a single column.
			return m_varlist.get(row);
		}
		
	}
	

	/**
	 * Get list of variables
	 * 
	 * @return
	 */
	public Vector getVariables() {
		return m_varlist;
	}
	
	/**
	 * Set the list of variables
	 * 
	 * @param v
	 */
	public void setVariables(Vector v) {
		// Captures the selected names before m_varlist is replaced, because afterwards the old row
		// indices would point into the new, differently sorted list.
		Vector trkCols = getSelectedVariables();
		m_varlist = v;
		// Collections.sort sorts the caller's Vector in place, since m_varlist now refers to it;
		// entries must be mutually Comparable, as Strings are.
		Collections.sort(m_varlist);
		m_model.fireTableDataChanged();
		if (trkCols != null) {
			m_table.clearSelection();
			for (int i = 0; i < m_varlist.size(); i++) {
				String s = ((String) m_varlist.get(i)).trim();
				if (inTrackedColList(s, trkCols))
					m_table.getSelectionModel().addSelectionInterval(i,i);
			}
		}
		// The current combo choice is kept across reloads; only when nothing is chosen yet, as on
		// the first call from populate, does the list's stored address variable apply.
		Object cv = m_addr_field.getSelectedItem();
		int selpos = -1;
		if (cv == null)
			cv = m_dlist.getAddressVariable();
		m_varlist = v;
		Collections.sort(m_varlist);
		m_addr_field.removeAllItems();
		// A blank first entry allows no address to be chosen, so combo indices run one ahead of
		// m_varlist: with [email, name] and cv "EMAIL", selpos is 0 and index 1 is selected.
		m_addr_field.addItem("");
		for (int i = 0; i < m_varlist.size(); i++) {
			if ((cv != null) && (cv.toString().equalsIgnoreCase(m_varlist.get(i).toString())))
				selpos = i;
			m_addr_field.addItem(m_varlist.get(i));
		}
		if (selpos != -1) 
			m_addr_field.setSelectedIndex(selpos + 1);
	}

	/**
	 * Get selected logical variables
	 * 
	 * @return
	 */
	protected Vector getSelectedVariables() {
		// Maps each selected row back to the m_varlist entry whose text equals the cell text
		// ignoring case, taking the first match; with no selection the result is an empty Vector,
		// not null.
		Vector v = new Vector();
		int rows[] = m_table.getSelectedRows();
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < m_varlist.size(); j++) {
					if (m_table.getValueAt(rows[i], 0).toString().equalsIgnoreCase(m_varlist.get(j).toString())) {
						v.add(m_model.getValueAt(j, 0));
						break;
					}
				}
			}
		}
		return v;
	}

	/**
	 * Get address variable for distribution list (e.g. email name address)
	 * 
	 * @return
	 */
	protected String getAddressVariable() {
		// Returns the chosen item as text; picking the blank first entry yields an empty string,
		// which validateData rejects.
		return m_addr_field.getSelectedItem().toString();
	}
	
    /**
     * Validate data that has been entered
     */
    public boolean validateData() {

		// Inputs come through the parent editor; in DistributionWizard these calls land back on
		// this tab and on the elements tab.
		Vector elist = m_parent.getElements();
		Vector tracked_vars = m_parent.getSelectedVariables();
		// Checks run in order: too many tracked variables (asks the user), none tracked, no
		// address variable, then every table element's columns must contain it; the first failure
		// returns false. With the default threshold "3", four selected variables raise the
		// question.
		String warnTh = ServerProperties.getProperty(m_parent.getServerInterface(), "TrackedVariableWarningThreshold", "3");

		if (tracked_vars.size() > Integer.parseInt(warnTh)) {
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			// showOptionDialog returns the index of the chosen option, and "No" sits at index 1,
			// which equals JOptionPane.NO_OPTION; it is also the preselected default.
			int n = JOptionPane.showOptionDialog(this, m_props.getProperty("TrkVarWarn.txt"), m_props.getProperty("Client.Warning.txt"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			if (n == JOptionPane.NO_OPTION)
				return false;
		}

		if (tracked_vars.size() == 0) {
        	JOptionPane.showMessageDialog(this, m_props.getProperty("NoTrackVarsError.txt"), Utils.errorString(), JOptionPane.WARNING_MESSAGE);
    		return false;
		}
		
		String addrvar = m_parent.getAddressVariable();		
		if ((addrvar == null) || (addrvar.trim().length() == 0)) {
        	JOptionPane.showMessageDialog(this, m_props.getProperty("DistributionListNoAddrVar.txt"), Utils.errorString(), JOptionPane.WARNING_MESSAGE);
    		return false;
		} else {
			try {
				Vector columnList = new Vector();
				Vector tableList = new Vector();
				// Only DistributionListTableElement entries are checked; columnList and tableList
				// are filled in step, so index i in one matches index i in the other.
				for (int i = 0; i< elist.size(); i++) {
					Object o = elist.get(i);
					if (o instanceof DistributionListTableElement) {
						DistributionListTableElement te = (DistributionListTableElement) o;
						Vector columns = BulkEmailUtils.getTableColumns(te.getDataProvider(), te.getTable());
						columnList.add(columns);
						tableList.add(te.getTable());
					}
				}
				for (int i = 0; i< columnList.size(); i++) {
					Vector v = (Vector) columnList.get(i);
					// The first table lacking the address variable stops the scan, and its name
					// and the variable are placed into the formatted warning.
					if (!(DistributionTabber.vectorContains(v, addrvar))) {
						String t = tableList.get(i).toString();
			        	JOptionPane.showMessageDialog(this, EmailServerClientUtils.formatMessage("DistributionListMissingAddrVar.txt", t, addrvar), Utils.errorString(), JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				
			} catch (Exception e) {
				// Any exception while fetching columns is shown in an exception dialog and fails
				// validation.
				EmailServerClientUtils.postExceptionDialog(this,e);
				return false;
			}
		}

		return true;
    }


	/**
	 * Exposes the live table rather than a copy, so callers act on the on-screen selection
	 * directly.
	 */
	protected JTable getTable() {
		return m_table;
	}

}
