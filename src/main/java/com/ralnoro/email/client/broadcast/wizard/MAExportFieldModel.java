/*
 * A read-only Swing table model that shows the line items of an MA export as rows with three
 * columns: description, output name and format. The constructor and refresh both go through
 * populateTableModelImmediate. It replaces the row vector with the export's line items and fires a
 * data-changed event so that any attached table redraws. Column headers come from the client
 * properties. A cell read that fails returns an empty string instead of throwing.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.ma.MAExport;
import com.ralnoro.email.rmi.ma.MALineItem;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * MAExportFieldModel class A Table Model for MA MAExport fields.
 */
public class MAExportFieldModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the table rows, and each element is cast to MALineItem when it is read. A reload
     * replaces the whole vector rather than editing it in place.
     */
    private Vector m_lineItems;

    private Properties m_props;
    /**
     * Read once at class load from the sem.debug system property. When it is true, the time taken
     * to load the fields is printed to standard output.
     */
    private static boolean m_debug = Boolean.getBoolean("sem.debug");

    /**
     * Constructs a MAExportModel with the provided MA export definition
     * 
     * @param export
     *        export definition
     */
    public MAExportFieldModel(MAExport export)
    {
        m_lineItems = new Vector();
        m_props = EmailServerClientUtils.getProperties();

        try
        {
            // Errors are only printed here, so the constructor still returns a model, which may
            // have zero rows.
            refresh(export);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void refresh(MAExport export) throws Exception
    {
            populateTableModelImmediate(export);
    }

    public void resetTableModel()
    {
        // No change event is fired here; populateTableModelImmediate fires one after it has loaded
        // the new rows.
        m_lineItems = new Vector();
    }

    /**
     * Populates the table model with information from the provided MA export
     * definition
     * 
     * @param export
     * @throws Exception
     */
    public void populateTableModelImmediate(MAExport export)
            throws Exception
    {
        long stime = System.currentTimeMillis();

        resetTableModel();

        // Retrieve the line items from the export
        try
        {
            // If getLineItems throws, or export is null, the empty vector from resetTableModel
            // stays in place and the table shows zero rows.
            m_lineItems = export.getLineItems();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Fired even when loading failed, so an attached table also picks up the cleared state.
        fireTableDataChanged();

        long etime = System.currentTimeMillis();
        if (m_debug)
            System.out
                    .println("NOTE: Total export field read took "
                            + (etime - stime) + " milliseconds.");
    }

    public int getColumnCount()
    {
        return 3;
    }

    public int getRowCount() 
    {        return m_lineItems.size();    }

    public String getColumnName(int col)
    {
        switch (col)
        {
        case 0:
            return m_props.getProperty("Field.txt");
        case 1:
            return m_props.getProperty("OutputName.txt");
        case 2:
            return m_props.getProperty("MAFormat.txt");
        default:
            return "";
        }
    }

    public Object getValueAt(int row, int col)
    {
        try
        {
            // An out-of-range row, or an element that is not an MALineItem, ends up in the catch
            // below and yields an empty string.
            MALineItem maexp = (MALineItem) m_lineItems.get(row);

            switch (col)
            {
            case 0:
                return maexp.getDescription();
            case 1:
                return maexp.getName();
            case 2:
                return maexp.getFormat();
            default:
                return "";
            }
        }
        catch (Exception e)
        {
        }
        return "";
    }
    
    /**
     * Returns the raw line item for a row, or null when the row is at or past the end. A negative
     * row throws inside get, is caught, and also gives null.
     */
    public Object getValueAt(int row) {
    	try{
    		if (m_lineItems.size() <= row) {
    			return null;
    		}
    		return m_lineItems.get(row);
    		}
    	    	catch (Exception e){
    	    	}
    	    	
		return null;
	}

    public boolean isCellEditable(int row, int col)
    {        return false;    }

    public void clear()
    {
        resetTableModel();
    }
}
