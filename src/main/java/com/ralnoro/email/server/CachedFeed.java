package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.InternalRssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.io.File;
import java.util.Hashtable;

/**
 * The CachedFeed is shared amongst arm connections so that we only bind and keep around one copy of an RSS or ATOM stream at a time
 *
 */
public class CachedFeed
{
	/**
	 * Process-wide cache keyed by feed moniker. Entries stay until removeCachedFeed; nothing here
	 * expires them.
	 */
	private static Hashtable m_feeds = new Hashtable();

	private RssFeedDefinition m_feed = null;
	private File m_rss_file = null;
	private File m_atom_file = null;
	private boolean m_binding = false;
	private BulkEmailServer m_server = null;
	private static boolean m_debug = Boolean.getBoolean("sem.debug");
	
	/** 
	 * Creates the cached feed and binds it right away
	 */
	public CachedFeed(BulkEmailServer server, RssFeedDefinition f) 
		throws Exception
	{
		m_server = server;
		m_feed = f;

		// A failing bind throws from the constructor, so no entry is cached for it.
		bind();
	}
	
	public static synchronized CachedFeed getCachedFeed(BulkEmailServer server, String moniker)
		throws Exception
	{
		boolean m_debug = Boolean.getBoolean("sem.debug");
		Object o = m_feeds.get(moniker);
		if (o != null)
		{
			if (m_debug) System.out.println("NOTE: Existing cached feed found for " + moniker);
			return (CachedFeed)o;
		}
		
		// not in the cache, find the feed and create a new cached stream		
		RssFeedDefinition f = server.getRssFeedDefinition(moniker);
		CachedFeed cf = new CachedFeed(server, f);
		
		// store in cache and return in the object
		m_feeds.put(moniker, cf);
		if (m_debug) System.out.println("NOTE: Created a new cache entry for " + moniker);
		return cf;
	}
	
	public static void removeCachedFeed(BulkEmailServer server, String moniker)
		throws Exception
	{
		m_feeds.remove(moniker);
	}
	
	public File getAtomFile()
		throws Exception
	{
		// Readers poll the flag with 2-second waits; a finished bind's notifyAll ends a wait
		// early.
		while (m_binding)
		{			
			// while it is binding, wait for a bit
			if (m_debug) System.out.println("NOTE: Cached feed is currently binding - getAtomFile()");
			synchronized (this)
			{
				wait(2000);
			}			
		}
		return m_atom_file;
	}
	
	public File getRssFile()
		throws Exception
	{
		while (m_binding)
		{
			// while it is binding, wait for a bit
			if (m_debug) System.out.println("NOTE: Cached feed is currently binding - getRssFile().");
			synchronized(this)
			{		
				wait(2000);
			}				
		}
		return m_rss_file;
	}
	
	public void bind()
		throws Exception
	{
		// so only bind if you aren't binding already, don't want to do all of this at once
		
		synchronized (this)
		{
			if (m_binding)
			{
				if (m_debug) System.out.println("NOTE: Cached feed is currently binding - bind().");
				wait(2000);
				return;
			}
			m_binding = true;
		}
		try
		{
			// The old files are kept so they are deleted only after the new ones are assigned;
			// readers never see a gap between them.
			File old_rss = m_rss_file;
			File old_atom = m_atom_file;

			// The definition is fetched again on each bind so changes to the feed are picked up.
			m_feed = m_server.getRssFeedDefinition(m_feed.getMoniker());
			InternalRssFeedDefinition ifeed = (InternalRssFeedDefinition)m_feed;
			
			if (m_debug) System.out.println("NOTE: Generating feed bindings now.");
		
			// setup for the local case, do it remotely if you're in remote mode later
			if (m_server == ServerCore.getInternalConnection())
			{
				m_rss_file = ifeed.getActiveFeed("rss");
				m_atom_file = ifeed.getActiveFeed("atom");
			}
			else
			{	
				m_rss_file = ifeed.getActiveFeed(m_server, "rss");
				m_atom_file = ifeed.getActiveFeed(m_server, "atom");
			}
			try
			{	//clean up so unbounded use won't flood file system
				if (m_debug) System.out.println("NOTE: Deleting previously bound files.");
				// Delete failures are ignored, so old files may remain.
				if (old_rss != null) if (!old_rss.delete()) {}
				if (old_atom != null) if (!old_atom.delete()) {}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_binding = false;
			synchronized (this)
			{
				if (m_debug) System.out.println("NOTE: Finished bind successfully.");
				notifyAll();
			}
		}
		catch (Exception e)
		{
			// The flag must be cleared and waiters woken on failure too, or the getters would loop
			// forever.
			m_binding = false;
			synchronized (this)
			{
				if (m_debug) System.out.println("NOTE: Finished bind unsuccessfully.");
				notifyAll();
			}
			throw e;
		}
	}
}
