/*
 * Table model over one KeyItem's properties: column 0 is the property name and column 1 its value.
 * setKey rebuilds a sorted list of names from the item's Properties and fires a full data change.
 * Values are read from that same Properties object, so edits through setValueAt go straight into
 * the KeyItem and mark it modified.
 */
package com.ralnoro.email.client.keys;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class PropertiesModel extends DefaultTableModel
{
    private Vector m_keys = new Vector();
    private KeyItem m_item = null;
    private Properties m_props = new Properties();

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    public 
    PropertiesModel()
    {
    }

    public int
    getColumnCount()
    {
        return 2;
    }

    public int
	getRowCount()
    {
        if ( m_keys == null )
        {
            return 0;
        }

        return m_keys.size();
    }

    public String
	getColumnName(int col)
    {
        switch ( col )
        {
            case 0:
                return "Property";
            case 1:
                return "Value";
            default:
                return "";
        }
    }

    public Object
	getValueAt(int row, int col)
    {
    	String key = (String) m_keys.get(row);
    	
        switch ( col )
        {
            case 0:
                return key;
            case 1:
                // Read live from the item's properties, so changes show after the next repaint.
                return m_props.getProperty( key, "" );
            default:
                return "";
        }
    }

    public void
	setValueAt(Object aValue, int row, int col)
    {
    	String key = (String) m_keys.get(row);
    	
        switch ( col )
        {
            case 0:
                return;
            case 1:
            	// m_item is non-null whenever rows exist, since rows come only from its
            	// properties; setProperty also sets its modified flag.
            	m_item.setProperty( key, aValue.toString() );
                break;
        }
    }

    public boolean
	isCellEditable(int row, int col)
    {
    	String key = (String) m_keys.get(row);
    	
        switch ( col )
        {
            case 0 :
                return false;
            case 1 :
                // "Created" is read-only in any letter case, matching the Delete menu rule in
                // KeyDetails.
                return ! key.equalsIgnoreCase( "Created" );
            default :
                return false;
        }
    }

    public void 
    setKey( KeyItem item )
    {
    	m_keys.clear();
    	
    	m_item = item;
    	// A null item leaves m_props null, so no names are added and the table has zero rows.
    	m_props = null;
    	if ( m_item != null )
    	{
    		m_props = item.getProperties();
    	}
    	
        if ( m_props != null )
        {
        	Enumeration e = m_props.keys();
        	
        	while ( e.hasMoreElements() )
        	{
        		String key = e.nextElement().toString();
        		m_keys.add( key );
        	}
        }
	    
        // Strings sort case-sensitively, so upper case comes first; e.g. "abc", "Description",
        // "Created" becomes "Created", "Description", "abc".
        Collections.sort( m_keys ); 
        
    	fireTableDataChanged();
    }
    
    public KeyItem 
    getKey()
    {
    	return m_item;
    }
}
