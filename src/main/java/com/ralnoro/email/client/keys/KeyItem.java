/*
 * Holds one registered key: its id, the properties fetched from the server when it is built, and
 * its creation time. setProperty and clearProperty edit those properties and set a modified flag
 * that KeysListing.doOK checks before saving. compareTo orders items by creation time.
 */
package com.ralnoro.email.client.keys;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.sql.Timestamp;
import java.util.Properties;

public class KeyItem
implements Comparable
{
	private String m_key;
	private Properties m_props = null;
	private Timestamp m_creation_date = null;
    private boolean m_modified = false;
    
	public
    KeyItem( BulkEmailServer server, String key ) throws Exception
    {
		m_key = key;
		m_props = server.getRegisteredAppIdProperties( m_key );
		// "Created" holds milliseconds as text; a missing value gives time 0, and non-numeric text
		// makes the constructor throw.
		m_creation_date = new Timestamp(Long.parseLong(m_props.getProperty( "Created", "0" )));
	}

    public String
    toString()
    {
    	return m_key;
    }

    public String 
    getKey()
    {
    	return m_key;
    }
    
    public Properties
    getProperties()
    {
    	return m_props;
    }
    
    public String 
    getDescription()
    {
    	return m_props.getProperty( "Description", "" );
    }
    
    public Timestamp
    getCreatedDate()
    {
    	return m_creation_date;
    }

    public void
    setProperty( String p, String v )
    {
        // The flag is never cleared, so a saved item is sent again on each later save.
        m_modified = true;
        m_props.setProperty( p, v );
    }

    public void 
    clearProperty( String p )
    {
        m_modified = true;
        m_props.remove( p );
    }

    public boolean
    isModified()
    {
        return m_modified;
    }

    public int 
    compareTo(Object o)
    {
        KeyItem item = (KeyItem)o;
        // Uses the date fixed at construction; throws ClassCastException for anything other than a
        // KeyItem.
        return ( m_creation_date.compareTo( item.getCreatedDate() ) );
    }
}
