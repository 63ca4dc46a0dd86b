package com.ralnoro.email.rmi;

import com.ralnoro.email.security.SecurityUtils;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

/**
 * The <B>DistributionList</B> object represents a named 
 * collection of elements.
 *
 */
public class DistributionListImpl implements InternalDistributionList, Comparable
{
    private static final long serialVersionUID = 1L;
	private String m_name = "";
    private Vector m_elements = new Vector();
    private Properties m_props = new Properties();
    private Vector m_logical_columns = new Vector();
    private String m_addr_column = "";
    private String m_desc = "";
    private Vector m_tracked_vars = new Vector();
    private String m_response_table = "";
    
    public String getAddressVariable()
    {
        return m_addr_column;
    }

    public void setAddressVariable(String variable)
    {
        m_addr_column = variable;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public Vector getElements()
    {
        return m_elements;
    }

    public void setElements(Vector elements)
    {
        m_elements = elements;
    }

    public Vector getLogicalVariables()
    {
        return m_logical_columns;
    }

    public void setLogicalVariables(Vector columns)
    {
        m_logical_columns = columns;
        try
        {
        	Collections.sort(m_logical_columns);
        }
        catch (Exception e)
        {
        	e.printStackTrace();	
        }
    }

    public String getDescription() 
    {
        return m_desc;
    }

    public void setDescription(String description) 
    {
        m_desc = description;
    }

    public String toString()
    {
        return m_name;
    }

	/**
	 * Method to get response table
	 * 
	 * @return Response table string
	 */
	public String getResponseTable()
	{
		return m_response_table;
	}

	/**
	 * Method to set response table
	 * 
	 * @param table Table to set
	 */
	public void setResponseTable(String table)
	{
		m_response_table = table;
	}

	public Vector getTrackedVariables()
	{
		return m_tracked_vars;
	}

	public void setTrackedVariables(Vector variables)
	{
		m_tracked_vars = variables;
	}

	public long m_types = 1L; 
	
	public long getBroadcastTypes()
	{
		return m_types;
	}

	public void setBroadcastTypes(long types)
	{
		m_types = types;
	}
	
	public int compareTo(Object other)
	{
		return (m_name.toUpperCase().compareTo(other.toString().toUpperCase()));
	}
	public void setProperties(Properties props)
	{
		m_props = props;
	}

	public Properties getProperties()
	{
		return m_props;
	}
	public void setProperty(String key, String val)
	{
		m_props.setProperty(key, val);
	}
	public String getProperty(String key, String def)
	{
		return m_props.getProperty(key, def);
	}
	/**
	 * Can this user (acting in given capacity) read the item
	 * @param usercontext - the user to test for
	 * @return whether or not the user can read this list
	 * @throws RemoteException
	 */
	public boolean canRead(BulkEmailServerUserContext usercontext) throws RemoteException
	{
		return SecurityUtils.canRead(m_props, usercontext);
	}
	/**
	 * Can this user (acting in given capacity) write the item (delete, etc)
	 * @param usercontext - the user to test for
	 * @return whether or not the user can write (delete) the list
	 * @throws RemoteException
	 */
	public boolean canWrite(BulkEmailServerUserContext usercontext) throws RemoteException
	{
		return SecurityUtils.canWrite(m_props, usercontext);
	}
}
