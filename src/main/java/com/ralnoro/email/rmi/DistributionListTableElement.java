/*
 * A serializable holder that pairs a BulkEmailDataProvider with a table name. The constructor sets
 * both values through the setters, and either one may be null.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;

public class DistributionListTableElement implements Serializable
{
    private static final long serialVersionUID = 1L;
	private BulkEmailDataProvider m_provider = null;
    private String m_table = null;

    public void setDataProvider(BulkEmailDataProvider provider)
    {
        m_provider = provider;
    }

    public BulkEmailDataProvider getDataProvider()
    {
        return m_provider;
    }

    public void setTable(String table)
    {
        m_table = table;
    }

    public String getTable()
    {
        return m_table;
    }

    public DistributionListTableElement(BulkEmailDataProvider provider, String table)
    {
        setDataProvider(provider);
        setTable(table);
    }
}
