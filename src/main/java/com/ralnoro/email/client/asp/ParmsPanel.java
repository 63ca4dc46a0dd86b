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

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table of a provider's parameters with Add, Modify and Remove buttons. m_parms is the same Vector
 * the edit dialogs check for duplicates, and doOK writes the table's parameters back to the
 * provider.
 */
public class ParmsPanel extends JPanel 
implements ActionListener, ListSelectionListener, CellEditorListener {
  
  private static final long serialVersionUID = 1L;
  private JLabel m_header_label = new JLabel();
  private ParameterModel m_model;
  private JTable m_parm_table = new JTable();
  private JButton m_add_button = new JButton();
  private JButton m_modify_button = new JButton();
  private JButton m_remove_button = new JButton();
  private JPanel buttonPanel = new JPanel();
  private JScrollPane scrollPane = null;
  private Properties m_props = EmailServerClientUtils.getProperties();
  
  // ASP provider currently in view
  private AspProvider m_asp = null;
  
  // List of AspParameter objects for m_asp
  private Vector m_parms = null;
  
  // True when the provider's parameters could not be retrieved
  private boolean m_parms_fetch_failed = false;
  
  /**
   * One checkbox serves as the editor component for all three boolean columns. JTable edits only
   * one cell at a time.
   */
  private JCheckBox chkbox = new JCheckBox();
  
  public ParmsPanel(AspProvider ap) {
    m_asp = ap;
    initialize();
    layoutWidgets();
  }
  
  /**
   * This method initializes this component
   */
  protected void initialize() {
    
    m_header_label.setText(
        m_props.getProperty("AspProviderDefinitionParm.txt"));
    m_add_button.setText(m_props.getProperty("SMTP.Add.txt"));
    m_modify_button.setText(m_props.getProperty("ModifyButton.txt"));
    m_remove_button.setText(m_props.getProperty("SMTP.Remove.txt"));

    // Create the button panel for the right hand side of the panel
    GridBagConstraints c = new GridBagConstraints();

    buttonPanel.setLayout(new GridBagLayout());
    // Row 1, column 0
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 0);
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    buttonPanel.add(m_add_button, c);

    // Row 2, column 0
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    buttonPanel.add(m_modify_button, c);

    // Row 3, column 0
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    buttonPanel.add(m_remove_button, c);

    // Add listeners
    m_add_button.addActionListener(this);
    m_modify_button.addActionListener(this);
    m_remove_button.addActionListener(this);

    // The scroll pane is created here because the constructor calls layoutWidgets after
    // initialize, and layoutWidgets adds it.
    scrollPane = new JScrollPane(m_parm_table);
    
    // Tell the table to not automatically resize its columns 
    m_parm_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    m_parm_table.getSelectionModel().addListSelectionListener(this);
    
    // Retrieve parameters for the provider
    try {
      // If this throws, m_parms stays null and the model is built from null.
      m_parms = m_asp.getParms();
    }
    catch(Exception e) {
      m_parms_fetch_failed = true;
      e.printStackTrace();
    }
    
    populate();
    setButtonStates();
  }
  
  /**
   * Rebuilds the model from m_parms. It runs after each add, modify and remove so the table
   * matches the Vector.
   */
  private void populate() {
    // Set the model onto the table and define cell renderers and
    // editors for the Boolean cells
    try {      
      m_model = new ParameterModel(m_parms, false);
      // setModel rebuilds the table's columns, so the renderers, editors and widths below must be
      // set again after every call.
      m_parm_table.setModel(m_model);
      
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    
    BoolCellRenderer boolCellRenderer = new BoolCellRenderer();
    BoolCellEditor boolCellEditor = new BoolCellEditor();
    
    // Set table renderer/editors
    TableColumn col;
        
    // Columns 3 to 5 hold Boolean values. The renderer and editor cast cell values to Boolean.
    col = m_parm_table.getColumnModel().getColumn(3);
    col.setCellRenderer(boolCellRenderer);
    col.setCellEditor(boolCellEditor);
        
    col = m_parm_table.getColumnModel().getColumn(4);
    col.setCellRenderer(boolCellRenderer);
    col.setCellEditor(boolCellEditor);
    
    col = m_parm_table.getColumnModel().getColumn(5);
    col.setCellRenderer(boolCellRenderer);
    col.setCellEditor(boolCellEditor);

    TableColumn column = null;
    for (int i=0; i<m_parm_table.getColumnModel().getColumnCount(); i++) {
      column = m_parm_table.getColumnModel().getColumn(i);
      switch(i) {
        case(0):column.setPreferredWidth(80);break;  // Column "Name"
        case(1):column.setPreferredWidth(100); break; // Column "Label"
        case(2):column.setPreferredWidth(152); break;
        case(3):column.setPreferredWidth(55); break;
        case(4):column.setPreferredWidth(55); break; // Column "Address"
      }
    }
  }
  
  protected void layoutWidgets() {
    
    int row = 0;
    // The table's column gets weight 100 against 1.0 for the button column, so it takes nearly all
    // extra width.
    int heavy = 100;
    
    GridBagConstraints c = new GridBagConstraints();
    
    setLayout(new GridBagLayout());
    
    // Row 1
    c.weightx = heavy;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 3;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 25, 10, 10);
    add(m_header_label, c);
    
    // Row 2, column 0
    ++row;
    c.weightx = heavy;
    c.weighty = 3.0;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 25, 20, 10);
    add(scrollPane, c);

    // Row 2, column 1
    c.weightx = 1.0;
    c.weighty = 1.0;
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
   * Returns false when the parameters could not be retrieved or writing them back fails.
   */
  public boolean doOK() {
    // Stop any cell editing that may now be happening, so we do
    // not lose any data.
    TableCellEditor ce = m_parm_table.getCellEditor();
    // Stopping the edit commits the cell value into the model before the model's parameters are
    // read.
    if(ce!=null) ce.stopCellEditing();
    
    if(m_parms_fetch_failed) return false;
    
    // Set the information back onto the provider object
    try {
      m_asp.setParms(m_model.getParameters());
    }
    catch(Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Set enable/disable state of buttons.
   */
  private void setButtonStates() {
    // The empty default means a null table counts as nothing selected.
    int [] selected_rows = new int [0];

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
   * Called to update the enabled/disabled state of buttons.
   * @param le
   */
  public void valueChanged(ListSelectionEvent le) {
    setButtonStates();
  }
  
  /**
   * Handle button press events 
   */
  public void actionPerformed(ActionEvent e) {
    
    // The row is -1 when nothing is selected. setButtonStates keeps Modify and Remove disabled in
    // that case.
    int row = m_parm_table.getSelectedRow();
    JButton b = (JButton)e.getSource();
    
    if(b == m_add_button) {
      // Create a new ParameterProperties dialog - 
      // initialize with info from the list of parameters
      // and a new, empty parameter object to receive user input.
      // If OK is pressed, add the new parameter to the parameters list.
      Dialog d = EmailServerClientUtils.getParentDialog(this);
      try {
        // The new parameter is not yet in m_parms while the dialog checks for duplicates. It is
        // added only when OK succeeds.
        AspParameterImpl ap = new AspParameterImpl();
        ParmPropertiesDialog window = 
          new ParmPropertiesDialog(d, ap, m_parms, false);
        boolean ok = window.post();
        if(ok) {
          // User clicked OK in the properties sheet - add the
          // new parameter to the list of parameters for the provider
          if(m_parms==null) {
            // m_parms is null when the provider returned none or the fetch failed. It is created
            // on the first add.
            m_parms = new Vector();
          }
          m_parms.add(ap);
          populate();
        }
      }
      catch(Exception ee) {
        ee.printStackTrace();
      }
    }
    else if(b == m_remove_button) {
      removeSelectedParameter();
    }
    else if(b == m_modify_button) {
      // The dialog edits this object in place, so after OK only a rebuild of the table is needed.
      AspParameter parm = (AspParameter) 
      ((ParameterModel)m_parm_table.getModel()).getObjectAt(row);
      Dialog d = EmailServerClientUtils.getParentDialog(this);
      try {
        ParmPropertiesDialog window = 
          new ParmPropertiesDialog(d, parm, m_parms, false);
        boolean ok = window.post();
        if(ok) {
          populate();
        }
      }
      catch(Exception ee) {
        ee.printStackTrace();
      }
    }
    setButtonStates();
  }
  
  /**
   * Ensures the provider parameters are correctly specified.
   * @return true if data is correctly specified, false otherwise.
   */
  public boolean validateData() {
    // Stop any cell editing that may now be happening, so we do
    // not lose any data.
    TableCellEditor ce = m_parm_table.getCellEditor();
    if(ce!=null) ce.stopCellEditing();
    
    int addressVarFound = 0;
    
    ParameterModel pm = (ParameterModel)m_parm_table.getModel();
    int numRows = pm.getRowCount();
    for(int i=0; i<numRows; i++) {
      // Column 0 is the name, column 1 the label and column 4 the address flag. They are cast to
      // String and Boolean.
      if(((String)pm.getValueAt(i, 0)).trim().length()==0) {
        // Name is empty - alert the user
        JOptionPane.showMessageDialog(
            this,
            m_props.getProperty("SpecifyParmName.txt"),
            m_props.getProperty("ParmNameRequired.txt"),
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      if(((String)pm.getValueAt(i, 1)).trim().length()==0) {
        // Label is empty - alert the user
        JOptionPane.showMessageDialog(
            this,
            m_props.getProperty("SpecifyLabel.txt"),
            m_props.getProperty("LabelRequired.txt"),
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      if(((Boolean)pm.getValueAt(i, 4)).booleanValue()) {
        // One of the parameters has been marked 'specify address'
        ++addressVarFound;
      }
    }
    
    // Make sure one and one only of the parameters has been selected as the
    // 'address' field for the provider.
    // If none have been selected, offer a warning but do not prevent the 
    // user from continuing.
    if(addressVarFound==0) {
      JOptionPane.showMessageDialog(
          this,
          m_props.getProperty("AddressRecommeded.txt"),
          m_props.getProperty("ParameterWarning.txt"),
          JOptionPane.ERROR_MESSAGE);
    }
    
    // If more than one of the parameters has been marked as the 'address' 
    // field for the provider,  alert the user and do not allow continuation.
    else if(addressVarFound>1) {
      JOptionPane.showMessageDialog(
          this,
          m_props.getProperty("OneAddress.txt"),
          m_props.getProperty("Error.txt"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    return true;
  }
  
  public class BoolCellRenderer extends JCheckBox
  implements TableCellRenderer {
    private static final long serialVersionUID = 1L;
    public BoolCellRenderer() {
      super();
    }
    public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus, int row,
      int column) {
      // A single checkbox renders every cell, so its state is set again on each call.
      Boolean val = (Boolean)table.getModel().getValueAt(row,column);
      setSelected(val.booleanValue());
      setHorizontalAlignment(JCheckBox.CENTER);
      return this;
    }
  }
  
  public class BoolCellEditor extends AbstractCellEditor 
  implements TableCellEditor{
    private static final long serialVersionUID = 1L;
    public BoolCellEditor() {
      super();
    }
    public Component getTableCellEditorComponent(JTable table,
      Object value, boolean isSelected, int row, int col) {
      Boolean val = (Boolean)table.getModel().getValueAt(row,col);
      chkbox.setSelected(val.booleanValue());
      chkbox.setHorizontalAlignment(JCheckBox.CENTER);
      return chkbox;
    }
    public Object getCellEditorValue() {
      // JTable hands this value to the model when editing stops.
      return new Boolean(chkbox.isSelected());
    }
  }
  
  public void editingStopped(ChangeEvent e) {
  }
  
  public void editingCanceled(ChangeEvent e) {
  }
  
  /**
   * Remove the parameter that represents the row the user
   * wants to remove.
   */
  private void removeSelectedParameter() {
      // Matches by name ignoring case, the same rule the edit dialog uses to reject duplicates.
      int row = m_parm_table.getSelectedRow();
      AspParameter parm = (AspParameter) 
        ((ParameterModel)m_parm_table.getModel()).getObjectAt(row);
      for(int i=0; i<m_parms.size(); i++) {
        AspParameter ap = (AspParameter)m_parms.get(i);
        try {
          if(ap.getName().equalsIgnoreCase(parm.getName())) {
            m_parms.removeElementAt(i);
            populate();
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
  }
  
  /**
   * Return the Vector of AspParameter objects
   * @return the parameters of the provider
   */
  public Vector getParms() {
    return m_parms;
  }


}
