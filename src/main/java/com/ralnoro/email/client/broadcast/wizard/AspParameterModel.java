package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspParameter;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for ASP provider parameters.
 */
public class AspParameterModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    private Vector m_col0 = null;
    private Vector m_col1 = null;
    private Vector m_col2 = null;
    private Vector m_col3 = null;
    
    private int num_rows = 0;
    private Vector parameters = null;
    private Properties m_props;
    
    private Vector vars = null;
    private String emailAddressVarFromDistList = "";
    
    public AspParameterModel(Vector parms, Vector vars) {
        m_props = EmailServerClientUtils.getProperties();
        
        this.parameters = parms;
        this.vars = vars;
        refresh(parms);
    }
    
    public AspParameterModel(Vector parms, String emailAddressVarFromDistList) {
    	m_props = EmailServerClientUtils.getProperties();
        this.parameters = parms;
        this.emailAddressVarFromDistList = emailAddressVarFromDistList;
        refresh(parms);
    }
    
    public AspParameterModel(Vector parms) {
        m_props = EmailServerClientUtils.getProperties();
        parameters = parms;
        refresh(parms);
    }
    
    /**
     * Reloads the model from the given parameters.
     * 
     * @param parms
     * 			  Vector of parameters.
     */
    public void refresh (Vector parms){
    	parameters = parms;
    	resetTableModel();
    	populateTableModel(parms);
    }
    
    /**
     * This function is used to clear the table model. 
     */
    public void resetTableModel(){
    	if (m_col0 == null)
    		m_col0 = new Vector();
    	else
    		m_col0.clear();
    	
    	if (m_col1 == null)
    		m_col1 = new Vector();
    	else
    		m_col1.clear();
    	
    	if (m_col2 == null)
    		m_col2 = new Vector();
    	else
    		m_col2.clear();
    	
    	if (m_col3 == null)
    		m_col3 = new Vector();
    	else
    		m_col3.clear();
    	
        num_rows = 0;
    }
    
    /**
     * Populates the supplied parameters into the model.
     * 
     * @param parms to add into the model
     */
    public void populateTableModel(Vector parms) {
        try {
            if (parms != null && parms.size() > 0) {
                for (int j=0; j<parms.size(); j++) {
                    AspParameter p = (AspParameter)parms.get(j);	
                    
                    m_col0.add(num_rows, p.getLabel());
                    
                    // Sets the value column for an address variable parameter. A variable named by
                    // the distribution list always wins. Otherwise, when a non-empty variable list is
                    // supplied, the default is kept only if it matches a listed variable ignoring
                    // case, and the first listed variable is used if it does not.
                    if (vars == null) {
                        if (p.isAddressVar()) {
                        	// Appending without an index is equivalent here, because each column's
                        	// size always equals num_rows at this point.
                        	if (emailAddressVarFromDistList.equalsIgnoreCase(""))
                        		m_col1.add(num_rows, p.getDefaultValue());
                        	else
                        		m_col1.add(emailAddressVarFromDistList);
                        }
                        else
                            m_col1.add(num_rows, p.getDefaultValue());
                    }
                    else {
                           if (p.isAddressVar()) {
                           	if (emailAddressVarFromDistList.equalsIgnoreCase("")) {
	                        	boolean valueInVarList = false;
	                        	
	                        	for (int i=0; i<vars.size(); i++) {
	                        		if (((String)vars.get(i)).equalsIgnoreCase(p.getDefaultValue()))
	                        				valueInVarList = true;
	                        	}
	                        	
	                        	if (valueInVarList || vars.isEmpty())
	                        		m_col1.add(num_rows, p.getDefaultValue());
	                        	else
	                        		m_col1.add((String)vars.get(0));
                           	}
                           	else
                           		m_col1.add(emailAddressVarFromDistList);
                        }
                           else
                        	   m_col1.add(p.getDefaultValue());
                    }
                    
                    m_col2.add(num_rows, p.getName());
                    // The flag is stored as the string "true" or "false".
                    m_col3.add(num_rows, (Boolean.valueOf(p.isRequired())).toString());
                    
                    num_rows++;
                }
            }
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // Only three columns are exposed. The required flag in m_col3 is stored but never shown.
        return 3;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return num_rows;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int col) {

        switch(col) {
        case 0:
            return m_props.getProperty("Name.txt");
        case 1:
            return m_props.getProperty("Value.txt");
        case 2:
            return m_props.getProperty("HttpParm.txt");
        case 3:
            return m_props.getProperty("ParmRequired.txt");
        default:
            return "";
        }
    }

    /**
     * Update the contents of a cell.
     * 
     * @param value
     * @param row
     * @param col
     */
    public void setValueAt(Object value, int row, int col) {
        if (col == 0) {
            m_col0.setElementAt(value, row);
        }
        else if (col == 1) {
            m_col1.setElementAt(value, row);
        }
        else if (col == 2) {
            m_col2.setElementAt(value, row);
        }
        else if (col == 3) {
            m_col3.setElementAt(value, row);
        }
        
        fireTableCellUpdated(row, col);
    }

    public Object getValueAt(int row, int col) {
        // Out-of-range rows and unknown columns read as an empty string rather than throwing.
        if (m_col0 == null || 
                m_col1 == null ||
                m_col2 == null ||
                m_col3 == null)
            return "";

        if (row < m_col0.size()) {
            switch(col) {
            case 0:
                return m_col0.get(row);
            case 1:
                return m_col1.get(row);
            case 2:
                return m_col2.get(row);
            case 3:
                return m_col3.get(row);
            }
        }

        return "";
    }
    
    /**
     * Return the parameter object associated with 
     * a particular row on the table.  
     * 
     * @param row
     * @return the parameter at that row, or null.
     */
    public Object getObjectAt(int row){
    	// Returns null for a row past the end of the parameter list.
    	if (row < parameters.size())
    		return parameters.get(row);
    	else
    		return null;
    }


    /**
     * Only the value column can be edited.
     */
    public boolean isCellEditable(int row, int col) {
        if (col == 1)
            return true;
        else
            return false;
    }
    
    /**
     * Unlike resetTableModel, this assumes the column vectors already exist.
     */
    public void clear() {
        m_col0.clear();
        m_col1.clear();
        m_col2.clear();
        m_col3.clear();
        
        num_rows = 0;
    }
}
