package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BroadcastCacheListener;

/**
 * Class OptOutCacheListener releases the cached opt out table
 * of a given identifier.
 * 
 */
public class OptOutCacheListener implements BroadcastCacheListener
{
    public OptOutCacheListener()
    {
    	super();
    }
    
    /**
     * Release the local table that caches the email addresses opted out
     * under the given identifier.
     *
     * @param	jid     The JID as an identifier of a cached table.
     */
    public void		    releaseExtensionCache(String jid)
    {
	InternalOptOutFilter.getHashtable().remove(jid);
    }
}
