/*
 * Caches downloaded attachments by broadcast key, sharing one CachedAttachment per URL within each
 * key. The first lookup registers a listener with BroadcastCacheManager. When the listener
 * releases a key, that key's list is cleared and removed, so the next lookup downloads again.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.rmi.BroadcastCacheListener;
import com.ralnoro.email.rmi.BroadcastCacheManager;

import java.util.Hashtable;
import java.util.Vector;

public class AttachmentManager
{
	private static AttachmentCacheListener m_cache_listener = null;

	private static Hashtable m_cache = new Hashtable();

	/**
	 * Finds an entry by exact URL match in the key's list; on a miss it constructs one, which
	 * downloads the data, and appends it.
	 */
	public static CachedAttachment getAttachment(String key, String url)
			throws Exception
	{
		getAttachmentCacheListener();

		Vector alist = (Vector) m_cache.get(key);

		if (alist == null)
		{
			alist = new Vector();

			m_cache.put(key, alist);
		}

		CachedAttachment attachment = null;

		for (int i = 0; i < alist.size(); ++i)
		{
			CachedAttachment entry = (CachedAttachment) alist.get(i);

			if (entry.getURL().equals(url))
			{
				return entry;
			}
		}

		if (attachment == null)
		{
			attachment = new CachedAttachment(url);

			alist.add(attachment);
		}

		return attachment;
	}

	public static AttachmentCacheListener getAttachmentCacheListener()
	{
		if (m_cache_listener == null)
		{
			m_cache_listener = new AttachmentCacheListener();

			BroadcastCacheManager.addCacheListener(m_cache_listener);
		}
		return m_cache_listener;
	}

	private static class AttachmentCacheListener implements
			BroadcastCacheListener
	{
		public void releaseExtensionCache(String key)
		{
			Vector list = (Vector) m_cache.get(key);

			if (list != null)
			{
				list.clear();
			}

			m_cache.remove(key);
		}
	}

}
