/*
 * A property tab lists the tables of a distribution list. It lets the user add a table chosen in a
 * JDBC table dialog, remove the selected table or open its table properties. The constructor
 * copies the list's elements into m_elements, which backs the table model, and gathers every
 * table's column names into m_variables. Adding and removing tables also update the parent
 * editor's merged variable list. valueChanged stores the selected row in m_pos, which the remove
 * and details actions read. validateData requires at least one table and asks the user to confirm
 * when the tables' column sets differ.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.explorer.properties.TableProperties;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCNamedConnectionImpl;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Swing panel that is both the button listener and the table selection listener, so one instance
 * handles all of its own events.
 */
public class DistributionElementsTab 
    extends WAPropertyTab
    implements ActionListener,
               ListSelectionListener
{
    private static final long serialVersionUID     = 1L;

    /**
     * Shared property set that supplies every label, column heading and message text on this tab.
     */
    private Properties        m_props              = DistributionProperties.m_props;  

    private DistributionEditor        m_parent     = null;
    private javax.swing.JTable         m_table      = null;
    /**
     * Read only by populate; all later additions and removals act on m_elements instead.
     */
    private DistributionList          m_dlist       = null;
    /**
     * Working list shown by the table; the add, remove and details actions cast each entry to
     * DistributionListTableElement.
     */
    private Vector<Object>                   m_elements   = new Vector<Object>();
    private javax.swing.JButton            m_addBtn     = null;
    private javax.swing.JButton            m_removeBtn  = null;
    private javax.swing.JButton            m_detailsBtn = null;
    private ElementsModel             m_model      = null;
    /**
     * Index of the selected row as refreshed by valueChanged, or -1 when nothing is selected; it
     * starts at 0 but the buttons that read it stay disabled until a row is selected.
     */
    private int                       m_pos        = 0;
    private javax.swing.JScrollPane        m_sp         = null;
    private javax.swing.JLabel             m_top_label  = null;
    private javax.swing.JSeparator         m_sep        = null;
    /**
     * Column names of every current table, one entry per table per column, so a name shared by two
     * tables appears twice; the remove action depends on these duplicates.
     */
    private java.util.Vector m_variables = new Vector();

    /**
     * The parent is used later for its dialog and merged variable list, and the list is read once
     * by populate.
     */
    public DistributionElementsTab(DistributionEditor parent,
                              DistributionList dlist)
    {
        m_parent = parent;
        m_dlist  = dlist;

        populate();
    }

    private void populate()
    {
        // create components

        m_table = new javax.swing.JTable();

        m_top_label = new javax.swing.JLabel(m_props.getProperty("DistributionListElementsLabel.txt"));
        m_sep       = new javax.swing.JSeparator();
        m_addBtn    = new javax.swing.JButton(m_props.getProperty("AddButton.txt"));
        m_addBtn.addActionListener(this);

        m_removeBtn = new javax.swing.JButton(m_props.getProperty("RemoveButton.txt"));
        m_removeBtn.addActionListener(this);
        m_detailsBtn = new javax.swing.JButton(m_props.getProperty("DetailsButton.txt"));
        m_detailsBtn.addActionListener(this);

        // Auto resize is off so the 175 pixel preferred widths set below are kept, and the scroll
        // pane scrolls sideways instead.
        m_table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);

        m_sp = new javax.swing.JScrollPane(m_table);

        // The model reads m_elements directly, so each change to that vector must be followed by
        // fireTableDataChanged.
        m_model = new ElementsModel();
        m_table.setModel(m_model);

        // place components
        GridBagConstraints c = new GridBagConstraints();
        setLayout      (new GridBagLayout());
        int row = 0;

        // label
        c.weightx    = 1.0;
        c.gridx      = 0;
        c.gridy      = row;
        c.gridwidth  = 2;
        c.gridheight = 1;
        c.anchor     = GridBagConstraints.WEST;
        c.weighty    = 1.0;
        c.insets     = new Insets(20,20,5,20);
        c.fill       = GridBagConstraints.HORIZONTAL;
        this              .add(m_top_label,c);

        row++;
        // separator
        c.weightx    = 1.0;
        c.gridx      = 0;
        c.gridy      = row;
        c.gridwidth  = 2;
        c.gridheight = 1;
        c.anchor     = GridBagConstraints.WEST;
        c.weighty    = 1.0;
        c.insets     = new Insets(5,20,5,20);
        c.fill       = GridBagConstraints.BOTH;
        this              .add(m_sep,c);

        row++;
        // table
        c.weightx    = 6.0;
        c.gridx      = 0;
        c.gridy      = row;
        c.gridwidth  = 1;
        c.gridheight = 3;
        c.anchor     = GridBagConstraints.WEST;
        c.weighty    = 4.0;
        c.insets     = new Insets(5,20,5,10);
        c.fill       = GridBagConstraints.BOTH;
        this              .add(m_sp,c);

        // add button
        c.weightx    = 1.0;
        c.gridx      = 1;
        c.gridy      = row;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.anchor     = GridBagConstraints.WEST;
        c.weighty    = 1.0;
        c.fill       = GridBagConstraints.HORIZONTAL;
        c.insets     = new Insets(20,10,5,20);
        this              .add(m_addBtn,c);

        row++;
        // remove button
        c.weightx    = 1.0;
        c.gridx      = 1;
        c.gridy      = row;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.anchor     = GridBagConstraints.WEST;
        c.weighty    = 1.0;
        c.fill       = GridBagConstraints.HORIZONTAL;
        c.insets     = new Insets(5,10,5,20);
        this              .add(m_removeBtn,c);

        row++;
        // details button
        c.weightx    = 1.0;
        c.gridx      = 1;
        c.gridy      = row;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.anchor     = GridBagConstraints.WEST;
        c.weighty    = 1.0;
        c.fill       = GridBagConstraints.HORIZONTAL;
        // The large bottom inset keeps the three buttons grouped at the top of their column.
        c.insets     = new Insets(5,10,150,20);
        this              .add(m_detailsBtn,c);

        TableColumn column = null;
        // The model is already set, so this loop sees its three columns.
        for (int i =0; i < m_table.getColumnModel().getColumnCount(); i++)
        {
            column = m_table.getColumnModel().getColumn(i);
            column.setPreferredWidth(175);
        }

        m_table.getSelectionModel().addListSelectionListener(this);
        m_table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        // If the icon cannot be loaded the exception is ignored and column 0 keeps the default
        // renderer.
        try
        {
            ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/DataSet.gif"));
            IconTableCellRenderer r = new IconTableCellRenderer(ic);
            m_table.getColumnModel().getColumn(0).setCellRenderer(r);
        }
        catch (Exception e)
        {
        }

        // Both stay disabled until valueChanged reports a selected row.
        m_removeBtn.setEnabled(false);
        m_detailsBtn.setEnabled(false);
        
        // Elements are copied one by one so the add and remove actions change m_elements only.
        for (int i = 0; i < m_dlist.getElements().size(); i++)
        {
            m_elements.add(m_dlist.getElements().get(i));
        }

        /* Fill variables vector with variables from data providers */
        try
        {
        	
            // Every element is cast to a table element. A failure here silently skips only the
            // variables of that one table.
            DistributionListTableElement tab = null;
            for (int i = 0; i < m_elements.size(); i++)
            {
            	try
            	{
            	    tab = (DistributionListTableElement) m_elements.get(i);

            	    // Columns are appended even when another table already supplied them, which
            	    // creates the duplicates that m_variables keeps on purpose.
            	    java.util.Vector tempresults = BulkEmailUtils.getTableColumns(tab.getDataProvider(), tab.getTable());
            	    m_variables.addAll(tempresults);
            	}
            	catch (Exception ex)
            	{
            	}
            }      
        }
        catch (Exception e)
        {
        }
        
        setPreferredSize( new Dimension(100,100) );
    } 

    /**
     * Always accepts; the checks live in validateData.
     */
    public boolean doOK()
    {
        return true;
    }

    /**
     * Sets the busy cursor first and resets it in finally, even on the early returns. Connection c
     * is opened only by the details branch and is closed in the same finally block.
     */
    public void actionPerformed(ActionEvent e)
    {
        Connection c = null;
        setBusy(true);
        try
        {
            if (e.getSource() == m_addBtn)
            {
                /* Select dialog to determine table to use */
                JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog( m_parent.getDialog());
                boolean execute = openDlg.post();
                if (execute)
                { 
                    try
                    {
                        // A table counts as a duplicate when its name, driver and URI all match an
                        // existing element, ignoring case. For example, "SALES.CUST" against
                        // "sales.cust" on the same driver and URI shows the warning and adds
                        // nothing.
                        BulkEmailDataProvider p = BulkEmailUtils.castProvider(openDlg.getProvider());
                        for (int i = 0; i < m_elements.size(); i++)
                        {
                            DistributionListTableElement cte = (DistributionListTableElement)m_elements.get(i);
                            if (cte.getTable().equalsIgnoreCase(openDlg.getTable()) &&
                                p.getDriver().equalsIgnoreCase(cte.getDataProvider().getDriver()) &&
                                p.getURI().equalsIgnoreCase(cte.getDataProvider().getURI()))
                            {
                                JOptionPane.showMessageDialog(this,
                                                              EmailServerClientUtils.formatMessage("DistributionTableExists.txt",openDlg.getTable()),
                                                              Utils.errorString(),
                                                              JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                        
                        // Columns are fetched before the element is added, so a failure here
                        // leaves m_elements and the parent untouched.
                        java.util.Vector columns = BulkEmailUtils.getTableColumns(p, openDlg.getTable());
                        m_variables.addAll(columns); 
                        
                        DistributionListTableElement te = new DistributionListTableElement(p, openDlg.getTable() );
                        m_elements.add(te);
                        m_model.fireTableDataChanged();
                        // The parent's merged list takes each column name once, matched by its
                        // string form, so a column shared with an earlier table is not repeated.
                        java.util.Vector mergedColumns = m_parent.getVariables();

                        for (int i = 0; i < columns.size(); i++) // If column does not already exist, add it
                        {
                        	if (DistributionTabber.vectorContains(mergedColumns, columns.get(i).toString()) == false)
                        	{
                        		mergedColumns.add(columns.get(i).toString());
                        	}
                        }
                        
                        m_parent.setVariables(mergedColumns);
                    }
                    catch (Exception ee)
                    {
                        EmailServerClientUtils.postExceptionDialog((JFrame)null, ee);
                    }
                }
            }
            
            else if (e.getSource() == m_removeBtn)
            {
                // Guards against acting with no selected row.
                if (m_pos != -1)
                {
                	DistributionListTableElement table = (DistributionListTableElement)m_elements.get(m_pos);
                	
                	
                	// Columns are read again from the database at removal time.
                	// Vector.remove(Object) drops only the first matching entry, so a column name
                	// that another table also has stays in m_variables.
                	java.util.Vector columns = BulkEmailUtils.getTableColumns(table.getDataProvider(), table.getTable());
                	for (int i = 0; i < columns.size(); i++)
                	{
                		m_variables.remove(columns.get(i));                		
                	}
                	           	                	
                    m_elements.remove(m_pos); 
                    
                    m_model.fireTableDataChanged();

                    // Only the variables taken from the table
                    // recently removed can be removed
                    if (m_elements.size() == 0)
                    {
                    	// With no tables left, the parent's variable list is reset to empty.
                    	m_parent.setVariables(new java.util.Vector());
                    }
                    else
                    {
                    	java.util.Vector mergedColumns = m_parent.getVariables();
                        
                    	for (int i = 0; i < columns.size(); i++)
                    	{
                    		// A name leaves the merged list only if no remaining table still has
                    		// it. For example, with A(id, email) and B(id, name), removing B drops
                    		// one "id" and the only "name" from m_variables. The merged list then
                    		// loses "name" but keeps "id".
                    		if (DistributionTabber.vectorContains(mergedColumns, columns.get(i).toString()) &&
                    		    (DistributionTabber.vectorContains(m_variables, columns.get(i).toString()) == false ))
                    		{
                    			mergedColumns.remove(columns.get(i).toString());
                    		}
                    	}
                                                
                    	m_parent.setVariables(mergedColumns);
                    }
                    
                    // Re-reads the selection after the table is redrawn, so m_pos and the button
                    // states match the new rows.
                    valueChanged(null);
                }
            }
            else if (e.getSource() == m_detailsBtn)
            {
                if (m_pos != -1)
                {
                    DistributionListTableElement te = (DistributionListTableElement)m_elements.get(m_pos); 

                    String[] parts = null;
                    // Names in catalog..table form are split on the double dot, others on a single
                    // dot. "db..orders" gives ["db", "orders"] and "dbo.orders" gives ["dbo",
                    // "orders"]. "a.b.c" gives three parts and gets the parse warning.
                    if (te.getTable().indexOf("..") != -1)
                        parts = te.getTable().split("\\.\\.");
                    else
                        parts = te.getTable().split("\\.");
                    
                    if (parts.length != 2)
                    {
                        JOptionPane.showMessageDialog(this,
                                                      EmailServerClientUtils.formatMessage("ParseError.txt", te.getTable()),
                                                      Utils.errorString(),
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // This connection is passed to the properties dialog and closed in the finally
                    // block.
                    c = JDBCUtils.getDataConnection(BulkEmailUtils.castProvider(te.getDataProvider()));

                    JDBCNamedConnectionImpl nc = 
                            new JDBCNamedConnectionImpl( m_props.getProperty("DistributionElementCon.txt"),
                                                         te.getDataProvider().getDriver(),
                                                         te.getDataProvider().getURI(),
                                                         te.getDataProvider().getUserID(),
                                                         te.getDataProvider().getPassword());
                    // Catalogs count as supported only if getCatalogs returns at least one row; a
                    // null result or any exception counts as no catalogs.
                    boolean m_has_catalogs = false;
                    DatabaseMetaData dbmd = c.getMetaData();
                    java.sql.ResultSet cats = null;
                    try
                    {
                        cats = dbmd.getCatalogs();
                        if (cats != null)
                        {
                            if (cats.next())
                            {
                                m_has_catalogs = true;
                                cats.close();
                                cats = dbmd.getCatalogs(); // reset result set cursor
                            }
                            else
                                m_has_catalogs = false;
                        }
                        else
                            m_has_catalogs = false;
                    }
                    catch (Exception ex)
                    {
                        m_has_catalogs = false;
                    }


                    // The two name parts become the qualifier and table name for a dialog that
                    // shows the element as type "TABLE".
                    TableProperties pdlg =  
                        new TableProperties(Utils.getParentFrame(this),
                                                parts[0],
                                                parts[1],
                                                "TABLE",
                                                m_has_catalogs,
                                                null,
                                                nc,
                                                c);
                    
                    pdlg.setModal(true);
                    pdlg.post();
                 }
            }
        }
        catch (Exception ex)
        {
            EmailServerClientUtils.postExceptionDialog(this, ex);
        }
        finally
        {
            setBusy(false);
            try
            {
                if (c != null)
                    c.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void valueChanged(javax.swing.event.ListSelectionEvent e)
    {
        // getSelectedRow returns -1 when nothing is selected; the event argument is not used, so
        // the remove action can call this with null.
        m_pos = m_table.getSelectedRow();
        if (m_pos != -1)
        {
            m_removeBtn.setEnabled(true);
            m_detailsBtn.setEnabled(true);
        }
        else
        {
            m_removeBtn.setEnabled(false);
            m_detailsBtn.setEnabled(false);
        }
    }

    /**
     * Returns the live working vector, so callers see and share later changes.
     */
    public Vector getElements()
    {
        return m_elements;
    }

    /**
     * Table model that reads m_elements on each call, one row per element.
     */
    private class ElementsModel
        extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        public int getColumnCount()
        {
            // Three columns: table name, a fixed type label and the data provider's URI.
            return 3;
        }

        public int getRowCount()
        {
            return m_elements.size();
        }

        public String getColumnName(int col)
        {
            switch (col)
            {
                case 0:
                    return m_props.getProperty("Name.txt");
                case 1:		
                    return m_props.getProperty("Type.txt");
                case 2:
                    return m_props.getProperty("DistributionTableLocation.txt");
            }

            // Any column index outside 0 to 2 gets an empty heading.
            return "";
        }

        public Object getValueAt(int row, int col)
        {
            Object o = m_elements.get(row);
            if (o instanceof DistributionListTableElement)
            {
                DistributionListTableElement te = (DistributionListTableElement)o;
                switch (col)
                {
                    case 0:
                        return te.getTable();
                    case 1:
                        return m_props.getProperty("DistributionTable.txt");
                    case 2:
                        return te.getDataProvider().getURI();
                }
            }

            // Elements that are not table elements, and columns outside the range, show as empty
            // cells.
            return "";
        }
    }
    
    /**
     * A null cursor makes each component inherit its parent's cursor again, which undoes the wait
     * cursor.
     */
    public void setBusy(boolean busy)
    {
        java.awt.Cursor c = null;
        if (busy)
            c = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
        else
            c = null;

        setCursor(c);
        m_addBtn.setCursor(c);
        m_detailsBtn.setCursor(c);
        m_removeBtn.setCursor(c);
        m_table.setCursor(c);
        m_sp.setCursor(c);
    }

    public boolean validateData()
    {
        // Require at least one element and ask for confirmation if the tables' columns differ
        Vector elist = getElements();
        if (elist.size() == 0)
        {
            JOptionPane.showMessageDialog(this,
            		m_props.getProperty("DistributionListNoElements.txt"),
                    Utils.errorString(),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        try
        {
            Vector columnList = new Vector();
            Vector tableList  = new Vector();
            for (int i = 0; i < elist.size(); i++)
            {
                Object o = elist.get(i);
                if (o instanceof DistributionListTableElement)
                {
                    DistributionListTableElement te = (DistributionListTableElement)o;
                    
                    // Columns are fetched fresh for each table; any failure shows the exception
                    // and makes validation fail.
                    Vector columns = BulkEmailUtils.getTableColumns(te.getDataProvider(), te.getTable());
                    columnList.add(columns);
                    tableList.add(te.getTable());
                }
            }

            // One table leaves nothing to compare, so it passes.
            if (columnList.size() <= 1)
                return true;

            Vector first = (Vector) columnList.get(0);
            boolean differs = false;
            // Each later table is compared only with the first; one mismatch is enough to raise
            // the warning.
            for (int i = 1; i < columnList.size(); i++)
            {
                Vector v = (Vector)columnList.get(i);
                if (!DistributionTabber.compareVectors(first, v))
                    differs = true;
            }

            // if differs, post warning
            if (!differs)
                return true;

            int sel = JOptionPane.showConfirmDialog(this,
            		m_props.getProperty("DistributionListDiffs.txt"),
                                         Utils.warningString(),
                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                         JOptionPane.QUESTION_MESSAGE);

            // Only Yes accepts; No, Cancel or closing the dialog fall through and return false.
            if (sel == JOptionPane.YES_OPTION)
                return true;
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
            return false;
        }

        return false;
    }
}
