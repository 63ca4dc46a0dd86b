/*
 * Shows the notification addresses of a BulkEmailServerConfig as a six-column Swing table: the
 * address, then one Boolean flag for each of five events. The data lives in six parallel Vectors,
 * one per column, whose element i all describe the same row, and num_rows tracks their shared
 * length. refresh clears the vectors, rebuilds them from the config's lists and notifies
 * listeners. deleteRow, addElement and setValueAt then edit the vectors in place. No method here
 * writes edits back to the config.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model holding the notification addresses and the events each one is notified about
 *
 */
public class NotifyListModel extends AbstractTableModel 
{
    private static final long serialVersionUID = 1L;
	/**
	 * When true, resetTableModel prints a trace line to standard output.
	 */
	private boolean DEBUG = false;
    /**
     * Parallel column vectors: every add or remove must touch all six, or rows fall out of step
     * and cells show another address's flags.
     */
    private Vector m_name_col   = null;
    private Vector m_add_col    = null;
    private Vector m_start_col  = null;
    private Vector m_finish_col = null;
    private Vector m_cancel_col = null;
    private Vector m_remove_col    = null;
    
    /**
     * Column indexes shared by getValueAt, setValueAt and getColumnName; REMOVE is 4 and CANCEL is
     * 5, so the on-screen order differs from the order the vectors are declared in.
     */
    public final static int NAME = 0;
    public final static int ADD = 1;
    public final static int START = 2;
    public final static int FINISH = 3;
    public final static int REMOVE = 4;
    public final static int CANCEL = 5;
    
    /**
     * Source of the localized column headings.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();
    
    private BulkEmailServerConfig m_config = null;
    
    /**
     * num_rows must equal the size of every column vector; num_cols is fixed at 6 to match indexes
     * 0 to 5.
     */
    private int num_rows = 0;
    private int num_cols = 6;
    
    public NotifyListModel(BulkEmailServerConfig config)
    {
        m_config = config;
        // The model is filled at once, so config must be non-null; populateTableModel dereferences
        // it.
        refresh();
    }
    
    public void refresh()
    {
        // Reset must come before populate because populate only appends; the event afterwards
        // makes attached tables repaint.
        resetTableModel();
        populateTableModel();
        fireTableDataChanged();
    }
    
    public void resetTableModel()
    {
        if (DEBUG)
        {
            System.out.println("Enter NotifyListModel.resetTableModel");
        }
        // Each vector is created on the first call and emptied on later calls.
        if (m_name_col == null)
        {
            m_name_col = new Vector();
        }
        else
        {
            m_name_col.clear();
        }
        
        if (m_add_col == null)
        {
            m_add_col = new Vector();
        }
        else
        {
            m_add_col.clear();
        }
        
        if (m_start_col == null)
        {
            m_start_col = new Vector();
        }
        else
        {
            m_start_col.clear();
        }
        
        if (m_finish_col == null)
        {
            m_finish_col = new Vector();
        }
        else
        {
            m_finish_col.clear();
        }
        
        if (m_cancel_col == null)
        {
            m_cancel_col = new Vector();
        }
        else
        {
            m_cancel_col.clear();
        }
        
        if (m_remove_col == null)
        {
            m_remove_col = new Vector();
        }
        else
        {
            m_remove_col.clear();
        }

        // Keeps the row count in step with the now-empty vectors.
        num_rows = 0;
    }
    
    public void populateTableModel()
    {
        // Fill out the Name column
        Vector name = m_config.getNotificationList();
        
        // Each event list holds the addresses that get that event; they are matched against the
        // notification list below.
        Vector add = m_config.getAddNotifyList();
        
        Vector start = m_config.getStartNotifyList();
        
        Vector finish = m_config.getFinishNotifyList();
        
        Vector cancel = m_config.getCancelNotifyList();
        
        Vector remove = m_config.getRemoveNotifyList();
        
        // When all five event lists are empty, every address is shown with all five flags checked;
        // for example, names [a, b] with empty event lists give two fully checked rows.
        if ((add.size() == 0) && (start.size() == 0) && (finish.size() == 0) && (cancel.size() == 0) && remove.size() == 0)
        {
            // Assume user wants this notification for ALL events
			for (int i = 0; i < name.size(); ++i)
			{
			    m_name_col.add(name.get(i));
				m_add_col.add(Boolean.valueOf(true));
				m_start_col.add(Boolean.valueOf(true));
				m_finish_col.add(Boolean.valueOf(true));
				m_cancel_col.add(Boolean.valueOf(true));
                m_remove_col.add(Boolean.valueOf(true));
				++num_rows;
			}
			// Returning here skips the membership checks below.
			return;
        }

        // OK, something in one of the other columns must be there, this determines which cells
        // have checked boxes in each of the remaining columns.
        
        for (int i = 0; i < name.size(); ++i)
        {
            m_name_col.add(name.get(i));
            ++num_rows;
            
            // Each flag comes from Vector.contains, which uses equals: with names [a, b] and add
            // list [b], row a gets false and row b gets true. An address in an event list but not
            // in the notification list gets no row.
            if (add.contains(name.get(i)))
            {
                m_add_col.add(Boolean.valueOf(true));
            }
            else
            {
                m_add_col.add(Boolean.valueOf(false));
            }

            if (start.contains(name.get(i)))
            {
                m_start_col.add(Boolean.valueOf(true));
            }
            else
            {
                m_start_col.add(Boolean.valueOf(false));
            }

            if (finish.contains(name.get(i)))
            {
                m_finish_col.add(Boolean.valueOf(true));
            }
            else
            {
                m_finish_col.add(Boolean.valueOf(false));
            }

            if (remove.contains(name.get(i)))
            {
                m_remove_col.add(Boolean.valueOf(true));
            }
            else
            {
                m_remove_col.add(Boolean.valueOf(false));
            }

            if (cancel.contains(name.get(i)))
            {
                m_cancel_col.add(Boolean.valueOf(true));
            }
            else
            {
                m_cancel_col.add(Boolean.valueOf(false));
            }        
        }
    }

        
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return(num_cols);
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
        return(num_rows);
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col)
    {
        // Returns null while the model is unpopulated or the row is past the end.
        if (m_name_col == null || m_add_col == null || m_start_col == null || m_finish_col == null || m_cancel_col == null || m_remove_col == null ||
            row >= m_name_col.size())
        {
            return(null);
        }
        
        switch(col)
        {
            case NAME:
                return(m_name_col.get(row));
            case ADD:
                return(m_add_col.get(row));
            case START:
                return(m_start_col.get(row));
            case FINISH:
                return(m_finish_col.get(row));
            case REMOVE:
                return(m_remove_col.get(row));
            case CANCEL:
                return(m_cancel_col.get(row));		
            default:
                break;
        }
        return(null);
    }

    /**
     * JTable uses this method to determine the default renderer/
     * editor for each cell.  If we didn't implement this method,
     * then the last column would contain text ("true"/"false"),
     * rather than a check box.
     */
    public Class getColumnClass(int c)
    {
        // An empty model has no sample cell, so null is returned. Otherwise row 0 decides the
        // class, and populate and addElement always put Booleans in columns 1 to 5, which JTable
        // draws as check boxes.
        if(num_rows <= 0) {
            return(null);
        }
        return getValueAt(0, c).getClass();
    }

    /**
     * Delete a row - used when the customer decides to delete an email address
     * from the tracking list
     *
     */
    public void deleteRow(int row)
    {
        // Out-of-range rows are ignored and fire no event.
        if (row < 0 || row >= num_rows)
        {
            return;
        }
        
        // The same index is removed from all six vectors to keep them aligned.
        m_name_col.remove(row);
        m_add_col.remove(row);
        m_start_col.remove(row);
        m_finish_col.remove(row);
        m_cancel_col.remove(row);
        m_remove_col.remove(row);
        
        num_rows--;
        
        if (num_rows == 0)
        {
            resetTableModel();
        }
        fireTableDataChanged();
    }
    
    
    /**
     * Returns the number of rows in the tracking list
     *
     */
    public int size()
    {
        return num_rows;
    }

    /**
     * Add an element, used when the customer wants to add someone to the tracking list
     * @param value is just the email address of the user to be added
     */
    public void addElement(String value)
    {
        // A new address starts with every event checked, like the case where all event lists are
        // empty in populateTableModel.
        m_name_col.add(value);
        m_add_col.add(Boolean.valueOf(true));
        m_start_col.add(Boolean.valueOf(true));
        m_finish_col.add(Boolean.valueOf(true));
        m_cancel_col.add(Boolean.valueOf(true));
        m_remove_col.add(Boolean.valueOf(true));
        
        num_rows++;
        
        fireTableDataChanged();
    }
    
    /**
     * Used by the email tracking JTable to set the column heading
     * based on locale sensitive properties/
     *
     */
    public String getColumnName(int col)
    {
        // Headings are looked up by key; any unknown column gets an empty string.
        switch(col)
        {
            case NAME:
                return (m_props.getProperty("Scheduling.EmailAddress.txt"));
            case ADD:
                return (m_props.getProperty("Scheduling.Add.txt"));
            case START:
                return (m_props.getProperty("Scheduling.Start.txt"));
            case FINISH:
                return (m_props.getProperty("Scheduling.Finish.txt"));
			case REMOVE:
			    return (m_props.getProperty("Scheduling.Remove.txt"));
            case CANCEL:
                return (m_props.getProperty("Scheduling.Cancel.txt"));
            default:
                return "";
        }
    }


    /**
     * Only the address column is locked; all five flag columns can be toggled.
     */
    public boolean isCellEditable(int row, int col)
    {
        // The email address column is read-only
        if (col == NAME)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * The value goes straight into that column's vector; setElementAt throws
     * ArrayIndexOutOfBoundsException for a row outside the vector.
     */
    public void setValueAt(Object value, int row, int col)
    {
        switch(col)
        {
            case NAME:
                m_name_col.setElementAt(value, row);
                break;
            case ADD:
                m_add_col.setElementAt(value, row);
                break;
            case START:
                m_start_col.setElementAt(value, row);
                break;
            case FINISH:
                m_finish_col.setElementAt(value, row);
                break;
			case REMOVE:
                m_remove_col.setElementAt(value, row);
                break;
            case CANCEL:
                m_cancel_col.setElementAt(value, row);
                break;
        }
        // A cell event is fired first, then a full data-changed event.
        fireTableCellUpdated(row, col);
        fireTableDataChanged();
    }
}
