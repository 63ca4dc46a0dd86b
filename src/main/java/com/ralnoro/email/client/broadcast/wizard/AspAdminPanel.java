/*
 * Lets the user fill in the admin parameters of the broadcast's ASP provider in a table and writes
 * them into the shared broadcast info. When an update naming AspType arrives, the table model is
 * rebuilt from the provider's parameters and the value column gets a custom editor and renderer.
 * The editor components are then created fresh, including an editable combo of table variables for
 * address parameters. validateData commits any open edit and checks that required values are
 * present. onNext copies each row's value under its HTTP parameter name and announces AspAdmin to
 * the wizard.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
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
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AspAdminPanel extends WAPropertyTab implements NewBroadcastInfoChangeListener, CellEditorListener 
{
	private static final long serialVersionUID = 1L;
	private JLabel m_header;
    private JSeparator m_separator;
    private WAPanel m_panel;
    private JScrollPane scrollPane;
    private JTable m_parameterTable;
    
    private Properties m_props;
    private NewBroadcastInfo newBroadcast;
    private BroadcastWizard m_wizard = null;
    /**
     * Supplies the last address variable used, which is taken when the broadcast names none.
     */
    private WizardPreferences m_prefs = null;
    
    /**
     * Rebuilt on each AspType update; its columns 0 to 2 hold label, value and HTTP parameter
     * name.
     */
    private AspParameterModel model = null;
    /**
     * Handed out by the value-column editor. The combo is kept and refilled, while the text and
     * password fields are replaced on each AspType update.
     */
    private JComboBox varCombo = null;
    private JTextField varEntry = null;
    private JPasswordField varPassword = null;
    
    private VarCellEditor varCellEditor = null;
    private VarCellRenderer varCellRenderer = null;
    
    public AspAdminPanel(BroadcastWizard wizard) 
    {
    	m_wizard = wizard;
    	m_props = EmailServerClientUtils.getProperties();
        newBroadcast = wizard.getNewBroadcast();
        m_prefs = m_wizard.getWizardPreferences();
        initialize();
        layoutWidgets();
    }
    
    /**
     * Builds the widgets only; the table gets its model later, on an AspType update.
     */
    protected void initialize(){
    	m_header = new JLabel(m_props.getProperty("SpecifyAspAdminParms.txt"));
    	m_header.setPreferredSize(new Dimension(500, 80));
    	
    	m_separator = new JSeparator();
    	
        m_panel = new WAPanel();
        
        m_parameterTable = new JTable();
        scrollPane = new JScrollPane (m_parameterTable);

        scrollPane.setPreferredSize( new Dimension (450,300));
    }
    
    protected void layoutWidgets()
    {
    	GridBagConstraints c = new GridBagConstraints();         
        m_panel.setLayout(new GridBagLayout());

        c.weightx = 1.0;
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
 	   
 	    add (m_panel);
    }

	public void onNewBroadcastUpdated(String updatedPart) {
		// populateList installs the editor before createTableCellEditors builds the components it
		// hands out. This order works because the editor reads those fields only when a cell is
		// actually edited.
		if (updatedPart.indexOf("AspType") > -1) {
			populateList();
			createTableCellEditors();
		}
	}
	
	private void populateList() 
	{
		AspProvider aspProvider = newBroadcast.getAspProvider(); 
		
		try {
			Vector adminParms = aspProvider.getAdminParms();
	        // Built from the parameters alone, so every value cell starts at the parameter's
	        // default value.
	        model = new AspParameterModel(adminParms);
	        m_parameterTable.setModel(model);
	        
	        TableColumn column = null;
	        
	        // Widths 200, 300 and 75 go to the label, value and parameter-name columns.
	        for (int i = 0; i < m_parameterTable.getColumnModel().getColumnCount(); i++) {
	            column = m_parameterTable.getColumnModel().getColumn(i);
	            
	            switch(i) {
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
	        
  	        varCellEditor = new VarCellEditor();
  	        varCellRenderer = new VarCellRenderer();
  	        varCellEditor.addCellEditorListener(this);
  	      	      	
  	        // Only the value column, the one the model lets the user edit, gets the per-row editor
  	        // and renderer.
  	        TableColumn col = m_parameterTable.getColumnModel().getColumn(1);
  	        col.setCellEditor(varCellEditor);
  	        col.setCellRenderer(varCellRenderer);
		}
		catch (Exception e) {
			e.printStackTrace();
			model = new AspParameterModel(new Vector());
			m_parameterTable.setModel(model);
		}
	}

	public void onNext() {
		saveUserInput();
		// The wizard hears AspAdmin after the values are stored, so listeners see the new admin
		// parameters.
		if (m_wizard != null) 
			m_wizard.fireNewBroadcastChangedListener("AspAdmin");
	}

	private void saveUserInput() 
	{
		// Each row's value from column 1 is stored under its HTTP parameter name from column 2,
		// not under the display label.
		for (int row = 0; row<model.getRowCount(); row++) {
			String parm = model.getValueAt(row, 2).toString();
			String val = model.getValueAt(row, 1).toString();
			
			newBroadcast.addAdminParm(parm, val);
		}
	}

	public boolean validateData() 
	{
		// An open edit is stopped first so the text being typed reaches the model before the
		// checks read it.
		TableCellEditor ce = m_parameterTable.getCellEditor();
		if (ce != null)
			ce.stopCellEditing();
		
		for (int row = 0; row<model.getRowCount(); row++) {
			Object o = model.getObjectAt(row);
			AspParameter ap = (AspParameter)o;
			
			String val = model.getValueAt(row, 1).toString();
			String name = model.getValueAt(row, 0).toString();
			
			// Empty or blank values fail only for required parameters. The first such row shows an
			// error naming its label and ends the check with false.
			if (val == null || val.trim().length() == 0) {
				try {
					if (!ap.isRequired())
						continue;
				
					JOptionPane.showMessageDialog(this,
					   	EmailServerClientUtils.formatMessage("SpecifyParameter.txt", name),
					   	m_props.getProperty("ParameterRequired.txt"),
					   	JOptionPane.ERROR_MESSAGE);
					
					return false;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}

	@Override
	public String getHelpTopic() {
		return getClass().getName();
	}
	
	public void editingStopped(ChangeEvent e) {
	}

	public void editingCanceled(ChangeEvent e) {
	}
	
	public class VarCellEditor extends AbstractCellEditor implements TableCellEditor 
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Remembers which component was handed out last, so getCellEditorValue reads from that
		 * same one.
		 */
		private Object activeEditor = null;

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int col) 
		{	
	        Object o = ((AspParameterModel)table.getModel()).getObjectAt(row);
	        AspParameter ap = (AspParameter)o;
	        String val = (String)table.getModel().getValueAt(row, col);

	        try {
	        	// Address parameters get the shared combo as it is, showing its current selection
	        	// rather than the cell's value. Passwords and plain values get their field filled
	        	// from the cell.
	        	if (ap.isAddressVar()) {
	        		activeEditor = varCombo;
	        		return varCombo;
	        	}
	        	else if (ap.isPassword()) {
	        		activeEditor = varPassword;
	        		varPassword.setText(val);
	        		return varPassword;
	        	}
	        	else {
	        		activeEditor = varEntry;
	        		varEntry.setText(val);
	        		return varEntry;
	        	}
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	return varEntry;
	        }
		}

		public Object getCellEditorValue() {
			if (activeEditor == varCombo)
				return (varCombo.getSelectedItem());
			else if (activeEditor == varPassword)
				return new String(varPassword.getPassword());
			else
				return (varEntry.getText());
		}
		
		public boolean isCellEditable(EventObject event) {
			return true;
		}
	}
	
	private void createTableCellEditors()
	{
		if (varCombo != null)
			varCombo.removeAllItems();
		
	    String lastAddrVar = null;
	    
	    // The broadcast's own address variable wins; the saved preference is used only when that
	    // is null or blank.
	    lastAddrVar = newBroadcast.getEmailAddressVar();
	    if (lastAddrVar == null || lastAddrVar.trim().length() == 0)
	    	lastAddrVar = m_prefs.getLastAddrVar();
	    
	    int selpos = 0;

		// Text and password fields are made anew on each call, while the combo is reused after
		// being emptied.
		this.varEntry = new JTextField();
		this.varPassword = new JPasswordField();

		if (varCombo == null)
			varCombo = new JComboBox();
		
		// Editable, so the user may type a variable that is not in the list.
		varCombo.setEditable(true);
		Vector vars = newBroadcast.getTableVariableList();
		for (int i=0; i<vars.size(); i++) {
			// The match is exact and case-sensitive, and with duplicates the last match wins; no
			// match leaves index 0. For example, [a, EMAIL, b] with EMAIL gives 1.
			if (vars.get(i).equals(lastAddrVar))
				selpos = i;
			
			varCombo.addItem(vars.get(i));
		}
		
		// With an empty variable list index 0 is out of range, JComboBox throws, and the exception
		// is dropped, leaving nothing selected.
		try {
			varCombo.setSelectedIndex(selpos);
		}
		catch (Exception csp) {
			
		}
	}
	
	/**
	 * A single text field instance paints every value cell and has its text reset on each call.
	 */
	public class VarCellRenderer extends JTextField implements TableCellRenderer 
	{
		private static final long serialVersionUID = 1L;
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) 
		{
	        Object o = ((AspParameterModel)table.getModel()).getObjectAt(row);
	        AspParameter ap = (AspParameter)o;
	        String val = (String)table.getModel().getValueAt(row, column);
	        
	        
	        try {
	        	// Passwords are masked with one asterisk per character, so abc shows as ***, while
	        	// other values show as they are.
	        	if (ap.isPassword()) {
	        		String pw = "";
	        		for (int i=0; i<val.length(); i++)
	        			pw += "*";
	        		
	        		this.setText(pw);
	        	}
	        	else 
	        		this.setText(val);
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	this.setText(val);
	        }
	        
	        return this;
		}
	}
}
