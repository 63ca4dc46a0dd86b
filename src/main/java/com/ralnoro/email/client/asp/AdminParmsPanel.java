/*
 * Builds a Swing panel that shows an ASP provider's administrative parameters in a five-column
 * table, with Add, Modify and Remove buttons beside it, and writes the edited list back to the
 * provider. The constructor fetches the parameter vector from the provider once, wraps it in a
 * ParameterModel, and installs checkbox renderers and editors on columns 3 and 4. Add and Modify
 * open a ParmPropertiesDialog on a parameter object, and Remove deletes entries by name. All three
 * then rebuild the model from the shared m_parms vector. validateData and
 * doValidationForAuthMethod check the table rows and show an error dialog on the first problem
 * they find. doOK commits any open cell edit, lowercases the username and password names for
 * authentication method 2, and sends the model's parameters to the provider.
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
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AdminParmsPanel extends JPanel implements ActionListener,
        ListSelectionListener, CellEditorListener {
    private static final long serialVersionUID = 1L;
    /**
     * m_model is our customized ParameterModel
     */
    private ParameterModel m_model;

    private JLabel m_header_label = new JLabel();

    private JTable m_parm_table = new JTable();

    private JButton m_add_button = new JButton();

    private JButton m_modify_button = new JButton();

    private JButton m_remove_button = new JButton();

    private JPanel buttonPanel = new JPanel();

    private JScrollPane scrollPane = null;

    /**
     * Source of every label and message text shown by this panel, looked up by key.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();

    private AspProvider m_asp = null;

    /**
     * Parameter list read from the provider and shared with ParmPropertiesDialog. It stays null if
     * the fetch throws, and Add creates it on demand.
     */
    private Vector m_parms = null;

    // True when the provider's admin parameters could not be retrieved
    private boolean m_parms_fetch_failed = false;

    /**
     * Single checkbox returned by every BoolCellEditor for whichever boolean cell is being edited;
     * one component is enough because a JTable edits one cell at a time.
     */
    private JCheckBox chkbox = new JCheckBox();

    /**
     * initialize must run before layoutWidgets, because layoutWidgets adds scrollPane, which is
     * still null until initialize creates it.
     */
    public AdminParmsPanel(AspProvider ap) {
        m_asp = ap;
        initialize();
        layoutWidgets();
    }

    protected void initialize() {
        m_header_label
                .setText(m_props.getProperty("AspProviderDefinitionAdminParm.txt"));
        m_add_button.setText(m_props.getProperty("SMTP.Add.txt"));
        m_modify_button.setText(m_props.getProperty("ModifyButton.txt"));
        m_remove_button.setText(m_props.getProperty("SMTP.Remove.txt"));
        GridBagConstraints c = new GridBagConstraints();
        buttonPanel.setLayout(new GridBagLayout());
        c.weightx = 1.;
        c.weighty = 1.;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        buttonPanel.add(m_add_button, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        buttonPanel.add(m_modify_button, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        buttonPanel.add(m_remove_button, c);
        m_add_button.addActionListener(this);
        m_modify_button.addActionListener(this);
        m_remove_button.addActionListener(this);
        scrollPane = new JScrollPane(m_parm_table);
        // With auto-resize off, the preferred widths set in populate are kept, and the table
        // scrolls horizontally inside scrollPane instead of shrinking its columns.
        m_parm_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        m_parm_table.getSelectionModel().addListSelectionListener(this);
        // The failure flag makes doOK return false without calling setAdminParms. populate still
        // runs below with m_parms left null.
        try {
            m_parms = m_asp.getAdminParms();
        } catch (Exception e) {
            m_parms_fetch_failed = true;
            e.printStackTrace();
        }
        populate();
        setButtonStates();
    }

    /**
     * Replacing the model through setModel makes JTable recreate its columns, so the renderers,
     * editors and widths below are reapplied on every call, including after each add, modify or
     * remove.
     */
    private void populate() {
        try {
            m_model = new ParameterModel(m_parms, true);
            m_parm_table.setModel(m_model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BoolCellRenderer boolCellRenderer = new BoolCellRenderer();
        BoolCellEditor boolCellEditor = new BoolCellEditor();
        // Columns 3 and 4 hold Boolean values; both share one renderer instance and one editor
        // instance.
        TableColumn col = m_parm_table.getColumnModel().getColumn(3);
        col.setCellRenderer(boolCellRenderer);
        col.setCellEditor(boolCellEditor);
        col = m_parm_table.getColumnModel().getColumn(4);
        col.setCellRenderer(boolCellRenderer);
        col.setCellEditor(boolCellEditor);
        TableColumn column = null;
        // Preferred widths add up to 80+100+152+50+60 = 442 pixels; any column past index 4 keeps
        // the default width.
        for (int i = 0; i < m_parm_table.getColumnModel().getColumnCount(); i++) {
            column = m_parm_table.getColumnModel().getColumn(i);
            switch (i) {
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

    /**
     * Places the header across row 0, then the table and the button stack side by side in row 1.
     * With weightx 100 against 1, about 100 of every 101 spare horizontal pixels go to the table.
     */
    protected void layoutWidgets() {
        int row = 0;
        int heavy = 100;
        GridBagConstraints c = new GridBagConstraints();
        setLayout(new GridBagLayout());
        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 25, 10, 10);
        add(m_header_label, c);
        row++;
        c.weightx = heavy;
        // weighty 3 against the header's 1 gives the table row three quarters of any extra height.
        c.weighty = 3.;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 25, 20, 10);
        add(scrollPane, c);
        c.weightx = 1.;
        c.weighty = 1.;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(30, 0, 30, 20);
        add(buttonPanel, c);
    }

    /**
     * Stops any cell edit first, so a checkbox still being edited is written into the model before
     * getParameters reads it. Returns true only after setAdminParms completes without throwing.
     */
    public boolean doOK() {
        TableCellEditor ce = m_parm_table.getCellEditor();
        if (ce != null) {
            ce.stopCellEditing();
        }
        if (m_parms_fetch_failed) return false;
        try {
            // changeParamsToLowerCase renames the same parameter objects held in this list before
            // it is sent.
            Vector list = m_model.getParameters();
            changeParamsToLowerCase(list);// parameter names must be lowercase for authentication method 2
            m_asp.setAdminParms(list);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Returns false when the parameters could not be retrieved or saving failed; the failure is
        // printed.
        return true;
    }

    /**
     * If the authentication method is 2 then the username and password
     * parameter names are changed to lower case.
     */
    private void changeParamsToLowerCase(Vector list) throws RemoteException {
        // Only names that already match case-insensitively are trimmed and lowercased: " UserName
        // " becomes "username", and other names are left as they are. A RemoteException from the
        // provider call propagates to doOK, which treats it as a failed save.
        if (2 == m_asp.getAuthenticationMethod()) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                AspParameter parameter = (AspParameter) iterator.next();
                if ("username".equalsIgnoreCase(parameter.getName().trim())) {
                    parameter.setName(parameter.getName().trim().toLowerCase());
                } else if ("password".equalsIgnoreCase(parameter.getName().trim())) {
                    parameter.setName(parameter.getName().trim().toLowerCase());
                }
            }
        }
    }

    /**
     * Modify and Remove act on the selected row, so they are enabled only while at least one row
     * is selected; Add is never disabled here.
     */
    private void setButtonStates() {
        int[] selected_rows = new int[0];
        if (m_parm_table != null) {
            selected_rows = m_parm_table.getSelectedRows();
        }
        if (selected_rows.length > 0) {
            m_modify_button.setEnabled(true);
            m_remove_button.setEnabled(true);
        } else {
            m_modify_button.setEnabled(false);
            m_remove_button.setEnabled(false);
        }
    }

    public void valueChanged(ListSelectionEvent le) {
        setButtonStates();
    }

    // ActionListener's actionPerformed method
    public void actionPerformed(ActionEvent e) {
        // The row is read before dispatch and used only by Modify, which setButtonStates enables
        // only while a row is selected.
        int row = m_parm_table.getSelectedRow();
        JButton b = (JButton) e.getSource();
        if (b == m_add_button) {
            Dialog d = EmailServerClientUtils.getParentDialog(this);
            try {
                // The new parameter joins m_parms only when the dialog returns true; on cancel it
                // is discarded.
                AspParameterImpl ap = new AspParameterImpl();
                ParmPropertiesDialog window = new ParmPropertiesDialog(d, ap,
                        m_parms, true);
                boolean ok = window.post();
                if (ok) {
                    if (m_parms == null)
                        m_parms = new Vector();
                    m_parms.add(ap);
                    populate();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } else if (b == m_remove_button) {
            removeSelectedParameter();
        } else if (b == m_modify_button) {
            // The dialog edits the selected parameter object in place, so on OK populate only
            // needs to re-read the same vector.
            AspParameter parm = (AspParameter) ((ParameterModel) m_parm_table
                    .getModel()).getObjectAt(row);
            Dialog d = EmailServerClientUtils.getParentDialog(this);
            try {
                ParmPropertiesDialog window = new ParmPropertiesDialog(d, parm,
                        m_parms, true);
                boolean ok = window.post();
                if (ok) {
                    populate();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        // Rebuilding the model can change the selection, so the button states are refreshed after
        // every action.
        setButtonStates();
    }

    /**
     * Commits any open edit, then scans rows in order. The first row whose name (column 0) or
     * label (column 1) is empty after trimming, for example "  ", shows its error dialog and
     * returns false.
     */
    public boolean validateData() {
        TableCellEditor ce = m_parm_table.getCellEditor();
        if (ce != null) {
            ce.stopCellEditing();
        }
        ParameterModel paramModel = (ParameterModel) m_parm_table.getModel();
        int numRows = paramModel.getRowCount();
        for (int i = 0; i < numRows; i++) {
            if (((String) paramModel.getValueAt(i, 0)).trim().length() == 0) {
                JOptionPane.showMessageDialog(this, m_props
                        .getProperty("SpecifyParmName.txt"), m_props
                        .getProperty("ParmNameRequired.txt"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (((String) paramModel.getValueAt(i, 1)).trim().length() == 0) {
                JOptionPane.showMessageDialog(this, m_props
                        .getProperty("SpecifyLabel.txt"), m_props
                        .getProperty("LabelRequired.txt"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * If the authentication method is 2 then the username and password
     * parameters are mandatory.
     * 
     * @return true if the parameters are valid for the authentication method
     */
    public boolean doValidationForAuthMethod() {
        // Methods other than 2 pass at once. For method 2, both names must appear; they are
        // matched trimmed and without regard to case, so " Password" counts. Any exception,
        // including a failed remote call, is printed and returns false without a dialog.
        try {
            if (2 != m_asp.getAuthenticationMethod()) {
                return true;
            }
            ParameterModel paramModel = (ParameterModel) m_parm_table.getModel();
            boolean usernameFound = false;
            boolean passwordFound = false;
            for (int i = 0; i < paramModel.getRowCount(); i++) {
                String paramName = ((String) paramModel.getValueAt(i, 0)).trim();
                if ("username".equalsIgnoreCase(paramName)) {
                    usernameFound = true;
                } else if ("password".equalsIgnoreCase(paramName)) {
                    passwordFound = true;
                }
            }
            if (usernameFound && passwordFound) {
                return true;
            }
            JOptionPane.showMessageDialog(
                    this,
                    m_props.getProperty("UsernamePasswordRequired.txt"),
                    m_props.getProperty("RequiredParameters.txt"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every entry in m_parms whose name equals the selected one ignoring case. Example:
     * with [a, A, b] and "a" selected, i=0 removes a, i-- keeps the index at 0 so the shifted A is
     * checked next and removed, leaving [b].
     */
    private void removeSelectedParameter() {
        int row = m_parm_table.getSelectedRow();
        AspParameter parm = (AspParameter) ((ParameterModel) m_parm_table
                .getModel()).getObjectAt(row);
        AspParameter ap;
        for (int i = 0; i < m_parms.size(); i++) {
            ap = (AspParameter) m_parms.get(i);
            try {
                if (ap.getName().equalsIgnoreCase(parm.getName())) {
                    m_parms.removeElementAt(i);
                    i--;
                    populate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the value from the model rather than from the value argument, and expects a non-null
     * Boolean. The same checkbox instance is reconfigured and returned for every cell it paints.
     */
    public class BoolCellRenderer extends JCheckBox implements
            TableCellRenderer {

        private static final long serialVersionUID = 1L;

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Boolean val = (Boolean) table.getModel()
                    .getValueAt(row, column);
            JCheckBox rc = this;
            rc.setSelected(val.booleanValue());
            rc.setHorizontalAlignment(SwingConstants.CENTER);
            return rc;
        }
    }

    /**
     * Edits through the outer panel's shared chkbox. getCellEditorValue hands the model the string
     * "true" or "false" rather than a Boolean.
     */
    public class BoolCellEditor extends AbstractCellEditor implements
            TableCellEditor {

        private static final long serialVersionUID = 1L;

        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int col) {
            Boolean val = (Boolean) table.getModel()
                    .getValueAt(row, col);
            chkbox.setSelected(val.booleanValue());
            chkbox.setHorizontalAlignment(SwingConstants.CENTER);
            return chkbox;
        }

        public Object getCellEditorValue() {
            return new Boolean(chkbox.isSelected()).toString();
        }
    }

    public void editingStopped(ChangeEvent e) {
    }

    public void editingCanceled(ChangeEvent e) {
    }

    /**
     * Returns the same vector the panel edits, including additions and removals not yet saved; it
     * is null if the fetch failed and nothing has been added.
     */
    public Vector getParms() {
        return m_parms;
    }
}
