/*
 * Tabbed pane with general, variables, elements and security pages for one distribution list. doOK
 * checks the pages in a fixed order and stops at the first failure; only then does it copy the
 * edited values into the DistributionList given to the constructor. The elements and address
 * variable come from the parent dialog rather than from a tab. The static helpers compare vectors
 * of names ignoring case.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.group.properties.SecurityTab;
import com.ralnoro.email.rmi.DistributionList;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JTabbedPane;

/**
 *  Tabbed pane holding the pages of DistributionProperties.
 */
public class DistributionTabber extends JTabbedPane {
    
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shares the parent dialog's static text table, so it must be filled before a tabber is built.
	 */
	private Properties m_props = DistributionProperties.m_props;
	
    private DistributionProperties m_parent = null;
    private DistributionList       m_dlist  = null;
    
    protected DistributionGeneralTab   m_general   = null;
    protected DistributionVariablesTab m_variables = null;
    protected DistributionElementsTab  m_elements  = null;
    
    protected SecurityTab   m_security   = null;

    public DistributionTabber(DistributionProperties parent,DistributionList dlist) {

        m_parent = parent;
        m_dlist = dlist;

        m_general   = new DistributionGeneralTab(parent,dlist);
        m_variables = new DistributionVariablesTab(parent,dlist);
        m_elements  = new DistributionElementsTab(parent,dlist);
        m_security  = new SecurityTab(parent.getServerInterface(),dlist);

        addTab(m_props.getProperty("DistributionListGeneral.txt"),m_general);
        addTab(m_props.getProperty("DistributionListVariables.txt"),m_variables);
        addTab(m_props.getProperty("DistributionListElements.txt"),m_elements);
        addTab(m_props.getProperty("Group.SecurityTabTitle.txt"),m_security);
    }

    /**
     * Returns false without touching m_dlist if any check fails; the security page's doOK runs
     * last.
     */
    public boolean doOK() {
        
        if (!m_general.validateData()) return false;
        if (!m_elements.validateData()) return false;
        if (!m_variables.validateData()) return false;
        if (!m_security.doOK()) return false;

        m_dlist.setElements(m_parent.getElements());
        m_dlist.setAddressVariable(m_parent.getAddressVariable());
        m_dlist.setName(m_general.getListName());
        m_dlist.setDescription(m_general.getListDescription());
        m_dlist.setLogicalVariables(m_variables.getVariables());
        m_dlist.setResponseTable(m_general.getResponseTable());
        m_dlist.setTrackedVariables(m_variables.getSelectedVariables());
        m_dlist.setBroadcastTypes(m_general.getBroadcastTypes());

        return true;
    }

    public Vector getVariables() {
        return m_variables.getVariables();
    }

    public void setVariables(Vector v) {
        m_variables.setVariables(v);
    }

    /**
     * Compares each element's toString with e, ignoring case.
     */
    protected static boolean vectorContains(Vector v,String e) {
        for (int i=0;i<v.size();i++) {
            String s = v.get(i).toString();
            if (s.equalsIgnoreCase(e)) return true;
        }

        return false;
    }

    /**
     * True when the sizes are equal and every v1 entry occurs in v2; duplicates are not counted,
     * so ["a","a"] against ["a","b"] gives true.
     */
    protected static boolean compareVectors(Vector v1,Vector v2) {
        if (v1.size() != v2.size()) return false;
        for (int i=0;i<v1.size();i++) {
            if (vectorContains(v2,v1.get(i).toString()) == false) return false;
        }
        return true;
        
    }
}
