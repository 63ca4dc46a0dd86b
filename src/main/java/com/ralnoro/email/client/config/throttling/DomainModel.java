package com.ralnoro.email.client.config.throttling;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Two-column table of throttled domains: column 0 is the domain name (read-only), column 1 its
 * maximum (editable). Rows follow the sorted key list.
 */
public class DomainModel extends DefaultTableModel {


	private Vector m_keys = new Vector(); // Domain keys
	private Properties	m_dom_props = new Properties();
	private static final long serialVersionUID = 1L;
	private Properties m_props;

	
	
	public DomainModel()
	{
		super();
		m_props = EmailServerClientUtils.getProperties();
	}
	
	public int getColumnCount()
	{
		return 2;
	}
	
	public int getRowCount()
	{
	    if ( m_keys == null )
	      return 0;
	    return m_keys.size();
	}
	
	public String getColumnName(int col)
	{
	    // Return the column names
	    // based on the column id passed
	    switch ( col )
	    {
	      case 0:
	        return m_props.getProperty("DomainNoColon.txt");
	      case 1:
	        return m_props.getProperty("Maximum.txt");
		    default:
		        return "";
	    }
	}
	  public Object getValueAt(int row, int col)
	  {
		    // Return the cell value based on the
		    // ordinal row and column number passed

		    // Get the key associated with the given row
		    String key = (String) m_keys.get(row);

		    switch ( col )
		    {
		      case 0:
		        // Names are shown in lower case even though DomainPanel stores them upper case, so
		        // the displayed text may differ from the stored key.
		        return key.toLowerCase();
		      case 1:
		        return m_dom_props.getProperty(key,"");  // (java.lang.String)
		    }
		    return "";
	  }
	  
	  public void setValueAt(Object aValue,
	                         int row,
	                         int col)
	  {
	    // Set the value of the attribute specified by the
	    // given row and column.

	    // Get the key associated with the given row
	    String key = (String) m_keys.get(row);
	    
	  	switch ( col )
	    {
	      case 0: 
	    	  return; // NO change to the name of domain
	      case 1:
	    	  try 
	    	  {
	    		  // Parsing only validates. Non-numeric text such as "abc" keeps the old value.
	    		  // "250" is stored unchanged as text.
	    		  Long.parseLong(aValue.toString());
	    		  
	    	  }
	    	  catch (Exception ex)
	    	  {
	    		  // Just keep the value
	    		  aValue = m_dom_props.getProperty(key);
	    	  }

	    	  m_dom_props.setProperty(key,aValue.toString());
	        break;
	    }
	  }
	  
	  public boolean isCellEditable(int row, int col)
	  {
	    // Determine which attributes can be modified
	    switch ( col )
	    {
	      case 0:
	        return false;
	      case 1: 
	        return true;
	      
	    }
	    return false;
	  }

	  
	  
	  public void setProperties(Properties props)
	  {
		  // The caller's Properties object is kept, not copied, so cell edits write straight into
		  // it.
		  m_dom_props = props;
		  m_keys.clear();
		  
		  if ( m_dom_props!= null )
		  {
			  Enumeration e = m_dom_props.keys();
			  
			  // Could be none
			  while ( e.hasMoreElements() )
			  {
				  String key = e.nextElement().toString();
				  m_keys.add(key);
			  }
		  }
		  // Sorting gives a stable alphabetical row order, since row indexes are resolved through
		  // m_keys.
		  Collections.sort(m_keys);

		  this.fireTableDataChanged();
		  
	  }

}
