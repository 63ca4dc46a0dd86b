/*
 * Holds one modifiable named connection entry: a name, driver, driver provider, URI, user id and a
 * password. The password is stored exactly as given and passed through JDBCUtils.decodePassword on
 * each read. Entries sort by name through compareTo, and the JDBCNamedConnection overload of
 * equals matches on URI instead.
 */
package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;

public class JDBCNamedConnectionImpl implements JDBCNamedConnection, Comparable
{
	private static final long serialVersionUID = 1L;

	private String m_userid ="";
    private String m_password = "";
    private String m_name = "";
    private String m_uri = "";
    private String m_driver="";
    private String m_provider="";
    
    
    public JDBCNamedConnectionImpl(String name, String driver, String provider, String uri, String userid, String password)
    {
    	m_name = name;
    	m_driver = driver;
    	m_provider = provider;
    	m_uri = uri;
    	m_password = password;
    	m_userid = userid;
    }
    /**
     * Same as the six-argument constructor, but sets the provider to an empty string rather than
     * leaving a caller value.
     */
    public JDBCNamedConnectionImpl(String name, String driver, String uri, String userid, String password)
    {
    	m_name = name;
    	m_driver = driver;
    	m_provider = "";
    	m_uri = uri;
    	m_password = password;
    	m_userid = userid;
    }
    /* (non-Javadoc)
     * @see com.ralnoro.jdbc.util.JDBCNamedConnection#getDriver()
     */
    public String getDriver()
    {
        return m_driver;
    }
    
    public void setDriver(String driver)
    {
    	m_driver = driver;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.jdbc.util.JDBCNamedConnection#getURI()
     */
    public String getURI()
    {
        return m_uri;
    }
    public void setURI( String uri)
    {
    	    m_uri = uri;
    }
    /* (non-Javadoc)
     * @see com.ralnoro.jdbc.util.JDBCNamedConnection#getUserid()
     */
    public String getUserid()
    {
        return m_userid;
    }
    public void setUserid( String userid)
    {
    	    m_userid = userid;
    }
    /* (non-Javadoc)
     * @see com.ralnoro.jdbc.util.JDBCNamedConnection#getPassword()
     */
    public String getPassword()
    {
        // Decodes on every call, so setPassword must be given a value decodePassword accepts.
        try
        {
        	return JDBCUtils.decodePassword(m_password);
        }
        catch (Exception ex)
        {
        	// Any decoding failure comes back as an empty password, so callers cannot tell it
        	// apart from a connection with no password.
        	return "";
        }
    }
    public void setPassword(String password)
    {
    	m_password = password;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.jdbc.util.JDBCNamedConnection#getName()
     */
    public String getName()
    {
        return m_name;
    }
        /**
         * @param name
         */
        public void setName(String name)
        {
        	m_name = name;
        }    
    /* (non-Javadoc)
     * @see com.ralnoro.jdbc.util.JDBCNamedConnection#isModifiable()
     */
    public boolean isModifiable()
    {
        // Entries of this class always report that they can be modified.
        return true;
    }
    
	/**
	 * Two entries match when their URIs are equal ignoring case, even if their names differ.
	 */
	public boolean equals(JDBCNamedConnection test_con) 
	{
		return test_con.getURI().equalsIgnoreCase(this.getURI());
	}
	
	public int compareTo(Object o) 
	{
		// Only entries of this class are ordered, by case-sensitive name. Any other object
		// compares as 0, so it sorts as equal.
		if (o instanceof JDBCNamedConnectionImpl)
		{
			JDBCNamedConnectionImpl n = (JDBCNamedConnectionImpl)o; 
			return getName().compareTo(n.getName());
		} 
		else
			return 0;
	}
	public String getDriverProvider() {
		return m_provider;
	}
	public void setDriverProvider(String p) {
		m_provider = p;
	}
}
