package com.ralnoro.email.rmi;

import java.util.Properties;
import java.util.Vector;

/**
 * Proxy that represents a broadcast group.
 *
 */
public class GroupProxyImpl implements ResourceGroupProxy
{
    private static final long serialVersionUID = 1L;
	private String m_name = "";
	private String m_path  = "";
	private long m_modified = 0L;
	private BulkEmailBroadcastGroup m_group;
	private Vector m_sub_proxies = null;
	private Properties m_group_props = null;
	private long m_count = -1;
	
	/**
	 * Constructs a new ResourceGroupProxy with its associated
	 * remote object.
	 * 
	 * @param group The group associated with this proxy.
	 */
	public GroupProxyImpl(String name, String path, long modified, BulkEmailBroadcastGroup group, Properties props)
	{
		m_name = name;
		m_path = path;
		m_modified = modified;
		m_group = group;
		m_group_props = props;
	}
	
	/**
	 * Retrieves the name of this proxy.
	 * 
	 * @return The name of this proxy.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Retrieves the path of this proxy.
	 * 
	 * @return The path of this proxy.
	 */
	public String getGroupPath()
	{
		return m_path;	
	}
	
	/**
	 * Retrieves the last modified date.
	 * 
	 * @return The last modified date.
	 */
	public long getLastModified()
	{
		return m_modified;	
	}
	
	/**
	 * Gets the remote group that this proxy represents.
	 * 
	 * @return The remote group to which this proxy is related.
	 */
	public BulkEmailBroadcastGroup getRemoteGroup()
	{
		return m_group;	
	}
	
	/**
	 * Retrieves the child proxies of this proxy.
	 * 
	 * @return The child proxies.
	 */
	public Vector getSubGroupProxies()
	{
		return m_sub_proxies;	
	}
	
	/**
	 * Sets the child proxies of this proxy. 
	 * 
	 * @param v The vector of proxies.
	 */
	public void setSubGroupProxies(Vector v)
	{
		m_sub_proxies = v;	
	}

	/**
	 * Retrieves the proxy's properties.
	 * 
	 * @return The properties for this proxy.
	 */
	public Properties getProperties()
	{
		return m_group_props;
	}
	
	public long getMemberCount()
	{
		if (m_count == -1)
		{
			try
			{
				m_count = m_group.getMemberCount();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return m_count;
	}
}
