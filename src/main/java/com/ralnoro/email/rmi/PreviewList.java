package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Vector;

/**
 * Data structure for previewing distribution lists.
 * 
 */
public class PreviewList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Vector m_addresses = new Vector();
    
    private String m_name = null;
  
    /**
     * Constructor that takes a name and comma delimited string of addresses 
     * 
     * @param name Name of distribution list
     * @param addrs Comma delimited string of addresses
     */
    public PreviewList(String name, String addrs)
    {
        String[] addresses = addrs.split(",");
        
        // decode encoded spaces in the name
        m_name = name.replaceAll("%20", " ");
        
        try
        {
            for(int i = 0; i < addresses.length; ++i )
            {
                m_addresses.add(addresses[i]);
            }
        }
        catch(Exception e)
        {
            // ignored
        }
    }
    
    /**
     * Return the name
     * 
     * @return Name of distribution list
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Returns vector of addresses in the preview list
     * 
     * @return Vector of addresses in the list
     */
    public Vector getAddresses()
    {
        return m_addresses;
    }
    
    /**
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return m_name;
    }
}
