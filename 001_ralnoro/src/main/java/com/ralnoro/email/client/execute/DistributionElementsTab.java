/*
 * Shows the SQL tables that feed an e-mail distribution list, and lets the user add, remove and
 * inspect them. The constructor copies the list's elements into m_elements, which the inner table
 * model reads for every row. Add opens a table chooser, rejects a table already present and merges
 * its columns into the parent editor's variables. Remove deletes the selected row, and Details
 * opens a table-properties dialog on a fresh connection. valueChanged keeps m_pos and the button
 * states in step with the selection, and validateData checks the list before the dialog accepts
 * it.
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

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A class that defines the tab on the distribution editor dialog
 *  which allows you to manage the SQL data sources for an
 * e-mail distribution list.
 */
public class DistributionElementsTab extends WAPropertyTab implements ActionListener, ListSelectionListener
{

	private static final long serialVersionUID = 1L; 

	/**
   * The placeholder for properties for this class.
   */
  private Properties m_props = DistributionProperties.m_props;

  /**
   * The parent distribution list editor
   */
  private DistributionEditor m_parent = null;

  /**
   * The table listing the distribution list elements
   */
  private JTable m_table = null;

  /**
   * The distribution list definition.
   */
  private DistributionList m_dlist = null;
  
  /**
   * The collection of DistributionListTableElement objects
   */
  private Vector m_elements = new Vector();
  
  /**
   * Add button
   */
  private JButton m_addBtn = null;
  
  /**
   * Remove button
   */
  private JButton m_removeBtn = null;

  /**
   * Details button
   */
  private JButton m_detailsBtn = null;
  
  /**
   * A data model for the table
   */
  
  private ElementsModel m_model = null;
  
  /**
   * The selected position in the list
   */
  private int m_pos = 0;
  
  /**
   * The scroll pane intance
   */
  private JScrollPane m_sp = null;
  
  /**
   * The top label
   */
  private JLabel m_top_label = null;
  
  /**
   * The separator
   */
  private JSeparator m_sep = null;
  
	/**
   * Constructor for the dialog.
   * 
   * @param parent The parent dialog.
	 * @param dlist The distribution list to render.
   */
  public DistributionElementsTab(DistributionEditor parent, DistributionList dlist)
	{
  	super();
		m_parent = parent;
		m_dlist = dlist;
		// populate reads m_dlist, so both fields must be assigned before it runs.
		populate();
	}
  
  
  /**
   * Builds the tab's components and loads the elements of the distribution list.
   */
  private void populate()
  {
  	
  	m_table = new JTable();        
    m_top_label = new JLabel(m_props.getProperty("DistributionListElementsLabel.txt"));
    m_sep = new JSeparator();
  	m_addBtn = new JButton(m_props.getProperty("AddButton.txt"));
  	m_addBtn.addActionListener(this);
  	m_removeBtn = new JButton(m_props.getProperty("RemoveButton.txt"));
  	m_removeBtn.addActionListener(this);
  	m_detailsBtn = new JButton(m_props.getProperty("DetailsButton.txt"));
  	m_detailsBtn.addActionListener(this);
   	// Auto-resize is off so the 175-pixel column widths set below are kept and the scroll pane
   	// scrolls sideways instead.
   	m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    m_sp = new JScrollPane(m_table);
    m_model = new ElementsModel();
    // Setting the model makes the table create its three columns, which the width loop and the
    // icon renderer below depend on.
    m_table.setModel(m_model);
    
    // The single constraints object is reused for every component, so each block resets every
    // field rather than relying on the previous one.
    GridBagConstraints c = new GridBagConstraints();
    setLayout(new GridBagLayout());
    int row = 0;
    c.weightx = 1.0D;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1D;
    c.insets = new Insets(20, 20, 5, 20);
    c.fill = GridBagConstraints.HORIZONTAL;
   	add(m_top_label, c);
   	
   	row++;
    c.weightx = 1.0D;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1D;
    c.insets = new Insets(5, 20, 5, 20);
    c.fill = GridBagConstraints.BOTH;
    add(m_sep, c);
    
    row++;
    // A weight of 6 against the buttons' 1 gives the table most of the extra width, and a height
    // of three rows lets it sit beside all three buttons.
    c.weightx = 6.0D;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 3;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 4D;
    c.insets = new Insets(5, 20, 5, 10);
    c.fill = GridBagConstraints.BOTH;
    add(m_sp, c);
    
  	c.weightx = 1.0D;
    c.gridx = 1;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1D;
    c.fill = GridBagConstraints.HORIZONTAL;
  	c.insets = new Insets(20, 10, 5, 20);
   	add(m_addBtn, c);

   	row++;
   	c.weightx = 1.0D;
    c.gridx = 1;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1D;
    c.fill = GridBagConstraints.HORIZONTAL;
  	c.insets = new Insets(5, 10, 5, 20);
   	add(m_removeBtn, c);
 
  	row++;
   	c.weightx = 1.0D;
    c.gridx = 1;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1D;
    c.fill = GridBagConstraints.HORIZONTAL;
  	// The large bottom inset pushes the three buttons toward the top of the table's area.
  	c.insets = new Insets(5, 10, 150, 20);
   	add(m_detailsBtn, c);
   	
   	
    TableColumn column = null;
    for (int i = 0; i < m_table.getColumnModel().getColumnCount(); i++) 
    {
    	column = m_table.getColumnModel().getColumn(i);
    	column.setPreferredWidth(175);
    }
    m_table.getSelectionModel().addListSelectionListener(this);
    // With single selection, one selected row index is enough to say which element Remove and
    // Details act on.
    m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    try
    {
	    // If the icon cannot be loaded, the exception is ignored and column 0 keeps the default
	    // renderer.
	    ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/DataSet.gif"));
	    IconTableCellRenderer r = new IconTableCellRenderer(ic);
	    m_table.getColumnModel().getColumn(0).setCellRenderer(r);
    }
    catch (Exception e){}
    // m_pos starts at 0, so these buttons stay disabled until valueChanged sees a real selection.
    m_removeBtn.setEnabled(false);
    m_detailsBtn.setEnabled(false);
    
    // The list's element objects are appended to this tab's own vector, so add and remove change
    // m_elements rather than m_dlist's collection.
    for (int i = 0; i < m_dlist.getElements().size(); i++)
    {
    	m_elements.add(m_dlist.getElements().get(i));
    }
  	setPreferredSize(new Dimension(100, 100));
	}
  
  /**
   * Processes the OK method from the managing dialog.
   * @return true if the performance was successful, false otherwise.
   * @see com.ralnoro.workspace.WAPropertyTab#doOK()
   */
  @Override
  public boolean doOK()
	{
		// Accepts without writing anything back; the edited elements are reachable through
		// getElements.
		return true;
	}

	
  /**
   * Processes the action performed methods.
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
	public void actionPerformed(ActionEvent e)
	{
		// Declared outside the try so the finally block can close the connection that the Details
		// branch opens.
		Connection c = null;
		// The wait cursor is set before any branch runs, and the finally block restores it even
		// after an early return.
		this.setBusy(true);
		try
    {
			if (e.getSource() == m_addBtn)
			{
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(m_parent.getDialog());
				boolean execute = openDlg.post();

				// Nothing is added unless post returns true.
				if (execute)
				{
					try
					{
						BulkEmailDataProvider p  = BulkEmailUtils.castProvider(openDlg.getProvider());
						// A table counts as a duplicate when its name, driver and URI all match an
						// existing element, ignoring case; for example, "hr.staff" on the same
						// driver and URI as "HR.Staff" is refused.
						for (int i = 0; i < m_elements.size(); i++)
						{
							DistributionListTableElement cte = (DistributionListTableElement)m_elements.get(i);
							if ((cte.getTable().equalsIgnoreCase(openDlg.getTable())) &&
									  (p.getDriver().equalsIgnoreCase(cte.getDataProvider().getDriver())) &&
									    (p.getURI().equalsIgnoreCase(cte.getDataProvider().getURI())))
							{
								JOptionPane.showMessageDialog(this, EmailServerClientUtils.formatMessage("DistributionTableExists.txt", openDlg.getTable()), Utils.errorString(), JOptionPane.WARNING_MESSAGE);
					      return;
							}
						}
    		  // Columns are read before the element is added, so if the column lookup throws, the
    		  // list is left unchanged.
    		  Vector columns = BulkEmailUtils.getTableColumns(p, openDlg.getTable());
    		  DistributionListTableElement te = new DistributionListTableElement(p, openDlg.getTable());
    		  m_elements.add(te);
    			m_model.fireTableDataChanged();
    			// Each new column name is appended unless vectorContains finds it already present;
    			// for example, variables [EMAIL, NAME] merged with columns [EMAIL, PHONE] become
    			// [EMAIL, NAME, PHONE].
    			Vector mergedColumns = m_parent.getVariables();
    		  for (int i = 0; i < columns.size(); i++)
    		  {
    		  	if (!DistributionTabber.vectorContains(mergedColumns, columns.get(i).toString()))
    		  		mergedColumns.add(columns.get(i).toString());
    		  }
    		  m_parent.setVariables(mergedColumns);
					}
					catch (Exception ee)
					{
	          // Errors from the add path are shown here and do not reach the outer handler.
	          EmailServerClientUtils.postExceptionDialog((JFrame)null,ee);
					}
				}
				return;
			}
			
			if ((e.getSource() == m_removeBtn) && (m_pos != -1))
			{
				m_elements.remove(m_pos);
				m_model.fireTableDataChanged();
				// Variables are cleared only when the last element goes; removing one of several
				// tables leaves its columns in the variable list.
				if (m_elements.size() == 0)
				{
					m_parent.setVariables(new Vector());
				}
				// Re-reads the selection after the model change so m_pos and the button states
				// match the table again; the null event is not used.
				valueChanged(null);
				return;
			}
			
			if ((e.getSource() == m_detailsBtn) && (m_pos != -1))
			{
				DistributionListTableElement te = (DistributionListTableElement)m_elements.get(m_pos);
				//
				// resolve the schema/table name
				//
				String parts[] = null;
				// A name in the form "db..orders" splits on the double dot into ["db", "orders"],
				// and "sales.orders" splits on the single dot. A name such as "db.dbo.orders"
				// gives three parts and is rejected below.
				if ((te.getTable().indexOf("..")) != -1)
					parts = te.getTable().split("\\.\\.");
				else
					parts = te.getTable().split("\\.");
				if (parts.length != 2)
				{
					JOptionPane.showMessageDialog(this, EmailServerClientUtils.formatMessage("ParseError.txt", te.getTable()), Utils.errorString(), JOptionPane.WARNING_MESSAGE);
		      return;
				}
	      // A new connection is opened for each Details click and closed in the finally block.
	      c = JDBCUtils.getDataConnection(BulkEmailUtils.castProvider(te.getDataProvider()));
	      JDBCNamedConnectionImpl nc = new JDBCNamedConnectionImpl(m_props.getProperty("DistributionElementCon.txt"), te.getDataProvider().getDriver(), te.getDataProvider().getURI(), te.getDataProvider().getUserID(), te.getDataProvider().getPassword());
	      boolean m_has_catalogs = false;
	  		DatabaseMetaData dbmd = c.getMetaData();
	  		ResultSet cats = null;
	  		try
	  		{
	  			// The catalog list is probed once: any row means catalogs are used, while a null
	  			// result, an empty result or an exception all mean they are not.
	  			cats = dbmd.getCatalogs();
	  			if (cats != null)
	  			{
	  				if (cats.next())
	  				{
	  					m_has_catalogs = true;
	  					cats.close();
	  					cats = dbmd.getCatalogs();
	  				}
	  				else
	  				{
	  					m_has_catalogs = false;
	  				}
	  			}
	  			else
	  				m_has_catalogs = false;
	  		}
	  		catch (Exception ee)
	  		{
	  			m_has_catalogs = false;
	  		}

		    // parts[0] is passed as the qualifier and parts[1] as the table name, together with
		    // the open connection c.
		    TableProperties pdlg = new TableProperties(Utils.getParentFrame(this), parts[0], parts[1], "TABLE", m_has_catalogs, null, nc, c);
		    pdlg.setModal(true);
		    pdlg.post();
			}
    }
    catch (Exception ex)
    {
    	// Any exception from the Details path, including a failed connection, is reported against
    	// this tab.
    	EmailServerClientUtils.postExceptionDialog(this, ex);
    }
    finally
    {
    	this.setBusy(false);
    	try
      {
	    	// Errors while closing the connection are ignored so they cannot hide an earlier
	    	// error.
	    	if (c != null)
	    		c.close();
      }
      catch (Exception ignore){}
    }
  }


	/**
	 * The value changed method.
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(ListSelectionEvent e)
  {
  	// getSelectedRow returns -1 when nothing is selected. That value disables both buttons and
  	// makes actionPerformed skip the remove and details branches.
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
	 * An accessor to get the m_elements attribute.
	 * @return The m_elements value.
	 */
	public Vector getElements()
	{
		// Returns the same vector the table model reads, not a copy.
		return m_elements;
	}


	/**
	 * The table model listing the elements of the distribution list.
	 */
	private class ElementsModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			// The three columns are the table name, a fixed type label and the data provider's
			// URI.
			return 3;
		}

		/**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
    	return m_elements.size();
    }
    
    /**
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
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
    	// A column index outside 0 to 2 gets an empty heading.
    	return "";
    }
    
    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col)
    {
    	Object o = m_elements.get(row);
    	// Entries that are not table elements show empty cells in every column.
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
    	return "";
    }
	}


	/**
   * Set the working cursor
   * @param busy The busy indicator
   */
  public void setBusy(boolean busy)
  {
  	// A null cursor makes each component fall back to its parent's cursor, which ends the wait
  	// state.
  	Cursor c = null;

      if (busy)
      {
              c = new Cursor(Cursor.WAIT_CURSOR);
      }
      else
      {
              c = null;
      }
      this.setCursor(c);
      // Each child component is set directly so the wait cursor also shows over the buttons, the
      // table and the scroll pane.
      m_addBtn.setCursor(c);
      m_detailsBtn.setCursor(c);
      m_removeBtn.setCursor(c);
      m_table.setCursor(c);
      m_sp.setCursor(c);
  }


  /**
   * Perform a sanity check on all of the screens data for a user-friendly user experience.
   * @see com.ralnoro.workspace.WAPropertyTab#validateData()
   */
  public boolean validateData()
  {
		Vector elist = getElements();
		// An empty list is refused with a warning before any database is queried.
		if (elist.size() == 0)
		{
			JOptionPane.showMessageDialog(this, m_props.getProperty("DistributionListNoElements.txt"), Utils.errorString(), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		try
		{
			Vector columnList = new Vector();
			Vector tableList = new Vector();
			
			for (int i = 0; (i < elist.size()); i++)
			{
				Object o = elist.get(i);
				if (o instanceof DistributionListTableElement)
				{
					DistributionListTableElement te = (DistributionListTableElement)o;
					// Each table's columns are read from its own data source; any failure shows an
					// error and fails validation.
					Vector columns = BulkEmailUtils.getTableColumns(te.getDataProvider(), te.getTable());
					columnList.add(columns);
					tableList.add(te.getTable());
				}
			}
			// Every table's columns are compared with the first table's. For example, with three
			// tables where only the third differs, the user is asked whether to continue: Yes
			// passes, while No or Cancel fails.
			if (columnList.size() > 1)
			{
				Vector first = (Vector)columnList.get(0);
				boolean differs = false;
				for (int i = 1; i < columnList.size(); i++)
				{
					Vector v = (Vector)columnList.get(i);
					if (!DistributionTabber.compareVectors(first, v))
					{
						differs = true;
					}
				}
				if (differs)
				{
					int sel = JOptionPane.showConfirmDialog(this, m_props.getProperty("DistributionListDiffs.txt"), Utils.warningString(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (sel == JOptionPane.YES_OPTION)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
		// A single table, or several tables whose columns all match, passes without a prompt.
		return true;
	}
	
}
